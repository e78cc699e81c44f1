/*
 * Plays a Speex-encoded file on its own thread. run() opens the native decoder at the given rate
 * and creates a streaming mono 16-bit AudioTrack. It then reads the input in 20-byte blocks,
 * decodes each into PCM and writes it to the track until the file ends or stop() clears the flag.
 * Afterwards it closes the decoder and input, clears the running flag and calls playOver with the
 * caller's userData. Progress reaches the listener through PlayerPositionListener.
 */
package com.lanveria.speech;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanveria.speech.log.SpeechLog;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Speex播放线程
 */
public final class SpeexPlayer implements Runnable {
    
    private int sampleRate;
    private FileInputStream input;
    private volatile boolean running;
    SpeechListener listener;//回调用户接口
    Object userData;
    
    /**
     * Instantiates a new SpeexPlayer.
     *
     * @param input the FileInputStream, the Speex will be play 
     * @param sampleRate 
     * @throws NullPointerException if input is null
     * @throws IllegalArgumentException if sampleRate is out of range
     */
    public SpeexPlayer(FileInputStream input, int sampleRate) {
        if (input == null) {
            throw new NullPointerException("FileInputStream is null in SpeexPlayer");
        }
        // Rejects rates outside 4000 to 48000 Hz at construction, so the thread never starts with
        // such a rate.
        if (sampleRate < 4000 || sampleRate > 48000) {
            throw new IllegalArgumentException("The param, sampleRate must be between 4000 and 48000");
        }
        this.input = input;
        this.sampleRate = sampleRate;
    }
    
    final void setListener(SpeechListener listener) {
        this.listener = listener;
    }
    
    final void setUserData(Object userData) {
        this.userData = userData;
    }
    
    public final void run() {
        
        Speex speexDecoder = new Speex();
        speexDecoder.init(sampleRate);
        int bufSize = AudioTrack.getMinBufferSize(sampleRate, 
                    AudioFormat.CHANNEL_OUT_MONO, 
                    AudioFormat.ENCODING_PCM_16BIT);
        SpeechLog.info("CDH", "AudioTrack minBufferSize:" + bufSize);
        
        // The buffer is eight times the minimum (bufSize << 3); for example, a minimum of 1280
        // bytes gives 10240.
        AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSize << 3,
                AudioTrack.MODE_STREAM);

        // 每播放一定数量的音频帧后触发OnPlaybackPositionUpdateListener.onPeriodicNotification事件
        audioTrack.setPositionNotificationPeriod(audioTrack.getSampleRate ());
        // The notification period equals the sample rate in frames, so with mono audio each
        // periodic callback marks about one second of played audio.
        audioTrack.setPlaybackPositionUpdateListener(new PlayerPositionListener(this));

        // Each read takes up to 20 bytes and hands them to the decoder as one frame; the file
        // holds raw encoded frames with no length markers, as EncodedDataWriter writes them.
        byte[] encodedDataArray = new byte[20];
        short[] pcmDataArray = new short[160];
        int encodedSize, pcmSize;
        
        SpeechLog.info("CDH", "播放开始....");
        audioTrack.setStereoVolume(1.0f, 1.0f);
        audioTrack.play();

        if (listener != null) {
            listener.timeConsuming(SpeechListener.PLAYING, 0, userData);
        }
        
        try {
            while(isRunning() && (encodedSize = input.read(encodedDataArray)) != -1) {
                pcmSize = speexDecoder.decode(encodedDataArray, pcmDataArray, encodedSize);
                SpeechLog.info("CDH", "PcmPlayer play() encodedSize:" + encodedSize + " pcmDataSize:" + pcmSize);
                audioTrack.write(pcmDataArray, 0, pcmSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
            audioTrack.release();
        }
        speexDecoder.close();
        try {
        	input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clears the flag here so that isRunning() reports false after the file ends naturally,
        // not only after stop().
        setRunning(false);
        SpeechLog.info("CDH", "播放结束....");
        if (listener != null) {
            listener.playOver(userData);
        }
    }
    
    private synchronized void setRunning(boolean isRunning) {
        this.running = isRunning;
    }

    public final void start() {
        setRunning(true);
        new Thread(this).start();
    }

    public final void stop() {
        setRunning(false);
    }

    public final synchronized boolean isRunning() {
        return running;
    }
}
