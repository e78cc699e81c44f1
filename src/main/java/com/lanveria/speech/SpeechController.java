/*
 * Keeps a single shared controller that runs one recording and one playback at a time. startRecord
 * builds a SpeexRecorder for the output stream with the current maximum time and listener, and
 * does nothing while a recorder is still running. stopRecord hands the stop to a new thread. play
 * stops any running player before starting a new SpeexPlayer. The listener and time limit are
 * passed only when a session starts, so changing them later affects only the next session.
 */
package com.lanveria.speech;

import com.lanveria.speech.log.SpeechLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 录音播放工具类
 */
public class SpeechController {

    private SpeechListener listener;
    private int recordingMaxTime = 60;//录音最大时长(seconds)
    
    SpeexRecorder recorder;
    
    private SpeexPlayer player;
    
    private static SpeechController instance = new SpeechController();
    
    public static SpeechController getInstance() {
		return instance;
	}

    private SpeechController() {
    }
    
    /**
     * 开启或关闭调试模式
     * @param debug
     */
    public void setDebug(boolean debug) {
        SpeechLog.setDebug(debug);
    }
    
    /**
     * 设置录音最大时长(seconds)，默认60s
     * @param maxRecordingTime
     */
    public void setRecordingMaxTime(int maxRecordingTime) {
        // Zero or negative values are ignored, keeping the previous limit.
        if (maxRecordingTime > 0) {
            this.recordingMaxTime = maxRecordingTime;
        }
    }
    
    /**
     * 设置录音、播放监听接口
     * @param listener
     */
    public void setSpeechListener(SpeechListener listener) {
        this.listener = listener;
    }
    
    /**
     * 开始录音
     */
    public synchronized void startRecord(FileOutputStream output) {
        // A call made while recording leaves the current recorder alone and does not use the new
        // output stream.
        if (recorder == null || !recorder.isRunning()) {
            SpeechLog.info("CDH", "SpeechController startRecord()");
            recorder = new SpeexRecorder(output);
            recorder.setMaxRecordingTime(recordingMaxTime);
            recorder.setListener(listener);
            recorder.start();
        }
    }
    
    /**
     * 停止录音
     */
    public synchronized void stopRecord () {
    	SpeechLog.info("CDH", "SpeechController stopRecord()");
    	// The stop runs on a separate thread, on the recorder taken here. The field is cleared at
    	// once, so a startRecord() right after starts a new recorder that this stop leaves alone.
    	final SpeexRecorder recorder = this.recorder;
    	this.recorder = null;
    	new Thread(){
    		public void run() {
    			if (recorder != null && recorder.isRunning ()) {
                    recorder.stop ();
                }
    		};
    	}.start();        
    }
    
    /**
     * 播放录音
     * @param input
     */
    public void play(final FileInputStream input, final int sampleRate, final Object userData) {
        SpeechLog.info("CDH", "SpeechController play()");
        // stop() only clears the old player's flag, so its thread may still be finishing its last
        // write while the new player starts.
        if (player != null && player.isRunning()) {
            player.stop();
        }
        player = new SpeexPlayer(input, sampleRate);
        player.setListener(listener);
        player.setUserData(userData);
        player.start();
    }
    
    /**
     * 停止播放录音
     */
    public void stopPlay() {
        SpeechLog.info("CDH", "SpeechController stopPlay()");
        if (player != null && player.isRunning()) {
            player.stop();
        }
    }
}
