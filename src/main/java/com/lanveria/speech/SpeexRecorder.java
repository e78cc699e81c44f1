/*
 * Captures microphone audio as 16-bit mono PCM on its own thread and feeds it to a SpeexEncoder.
 * The constructor picks the first sample rate from a fixed list that the device accepts and builds
 * the encoder at that rate. start() sets the running flag and launches run(), which starts the
 * encoder, registers per-second time reports and reads 160-sample frames until the flag is
 * cleared. Each frame goes to the encoder's queue, and its loudness is sent to the listener as a
 * 0–7 volume whenever it changes.
 */
package com.lanveria.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lanveria.speech.log.SpeechLog;

import java.io.FileOutputStream;

/**
 * Speex录音线程
 * 麦克风采集声音，输出pcm数据
 */
public final class SpeexRecorder implements Runnable {

    private final Object lock = new Object();
    
    private volatile boolean running;
    /**
     * Set only by stop(); it lets the wait at the start of run() end when stop() comes before the
     * thread gets going.
     */
    private volatile boolean stopped;
    private AudioRecord audioRecord;
    private SpeexEncoder encoder;
    SpeechListener listener;
    
    /**
     * Defaults to 0 until setMaxRecordingTime() is called, which SpeechController does before
     * start().
     */
    int maxRecordingTime;
    
    /**
     * Instantiates a new SpeexRecorder
     * 
     * @param output Speex文件输出流
     */
    public SpeexRecorder(FileOutputStream output) {
        
        if (output == null) {
            throw new NullPointerException("FileOutputStream is null in SpeexEncoder");
        }
        
        audioRecord = createAudioRecord();
        if (audioRecord == null) {
            throw new IllegalStateException ("AudioRecord cann't be initialized.");
        }
        
        // create the encoder thread
        SpeechLog.info("CDH", "SpeexRecorder sampleRate:" + audioRecord.getSampleRate());
        encoder = new SpeexEncoder(output, audioRecord.getSampleRate());
    }
    
    final void setMaxRecordingTime(int maxRecordingTime) {
        if (maxRecordingTime > 0) {
            this.maxRecordingTime = maxRecordingTime;
        } else {
            // A zero or negative limit becomes Integer.MAX_VALUE notifications, which in practice
            // means no limit.
            this.maxRecordingTime = Integer.MAX_VALUE;
        }
    }
    
    final void setListener(SpeechListener listener) {
        this.listener = listener;
        encoder.setListener(listener);
    }
    
    /**
     * The main loop.
     */
    public final void run() {

        SpeechLog.info("CDH", "录音开始....");
        // Blocks until start() sets running and notifies, unless stop() has come first. This guards
        // against the thread running before the flag is set.
        synchronized (lock) {
            while (!running && !stopped) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("SpeexRecorder wait() interrupted!", e);
                }
            }
        }
        encoder.start();

        // set the thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        // 每录制一定数量的音频帧后触发OnRecordPositionUpdateListener接口实现类的onPeriodicNotification事件
        audioRecord.setPositionNotificationPeriod(audioRecord.getSampleRate ());
        // With the period set to the sample rate in frames, the listener fires about once per
        // second of mono audio, the unit used for both time reports and maxRecordingTime.
        audioRecord.setRecordPositionUpdateListener(
                new RecorderPositionListener(this));

        audioRecord.startRecording();
        if (listener != null) {
            listener.timeConsuming(SpeechListener.RECORDING, 0, null);
        }

        short[] pcmDataArray = new short[160];
        int pcmDataSize;
        int volume;
        int preVolume = 0;
        int preSkipCount = 0;
        // 清除音量波动等造成的误差
        int preHandleTimes = 5;
        // 录制音频循环体
        while (running) {
            // Any negative read result ends the thread with an exception; the two named error
            // codes get their own messages.
            if ((pcmDataSize = audioRecord.read (pcmDataArray, 0, pcmDataArray.length)) == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new IllegalStateException ("read() returned AudioRecord.ERROR_INVALID_OPERATION");
            } else if (pcmDataSize == AudioRecord.ERROR_BAD_VALUE) {
                throw new IllegalStateException ("read() returned AudioRecord.ERROR_BAD_VALUE");
            } else if (pcmDataSize < 0) {
                throw new IllegalStateException ("read() returned the error " + pcmDataSize);
            } else {
            	// The first six frames are not measured: preSkipCount goes from 0 to 6 on them, so
            	// measurement starts with the seventh frame. Every frame is still encoded.
            	if (pcmDataSize > 0 && preSkipCount > preHandleTimes) {
	                // 以音频幅值大小表示音量，计算并刷新Volume View
	                double sumVolume = 0.0;
	                double avgVolume = 0.0;
	                int gain = 0;
	                for(int i = 0; i < pcmDataSize; i++) {
	                    sumVolume += Math.abs(pcmDataArray[i]);
	                }
	                // Mean absolute amplitude, then ten times its base-10 logarithm. Example: an
	                // average of 1000 gives gain 30 and volume 3; an average of 5000 gives 36.99,
	                // truncated to 36, and volume 5. An all-zero frame gives log10(0) = -Infinity,
	                // cast to Integer.MIN_VALUE, and volume 0.
	                avgVolume = sumVolume / pcmDataSize;
	                gain = (int)(Math.log10(avgVolume)*10);
	                if (gain < 27) {
	                    volume = 0;
	                } else if (gain <= 28) {
	                    volume = 1;
	                } else if (gain <= 29) {
	                    volume = 2;
	                } else if (gain <= 30) {
	                    volume = 3;
	                } else if (gain <= 33) {
	                    volume = 4;
	                } else if (gain <= 37) {
	                    volume = 5;
	                } else if (gain <= 40) {
	                    volume = 6;
	                } else {
	                    volume = 7;
	                }
	                
	                // Only changes are reported, so a steady level produces one callback;
	                // preVolume starts at 0, so a quiet start sends nothing.
	                if (volume != preVolume) {
	                	preVolume = volume;
	                	if (listener != null) {
	                		listener.recordingVolume(preVolume);
	                	}
	                }
            	} else {
            		preSkipCount++;
            	}
                // addPcm copies the frame, so pcmDataArray can be refilled on the next read.
                encoder.addPcm(pcmDataArray, pcmDataSize);
            }
        }

        audioRecord.stop();
        audioRecord.release();
        SpeechLog.info("CDH", "录音结束....");
        // The encoder is stopped last, so it keeps draining frames already queued before closing
        // its codec.
        encoder.stop();
    }
    
    /**
     * 从AudioRecord支持列表中取实例化一空AudioRecord对象
     * @return AudioRecord
     */
    private static AudioRecord createAudioRecord() {
        
        // variables for the audio source, sample rates and channel configs
        int audioSource = MediaRecorder.AudioSource.MIC;
        // Rates are tried from lowest to highest and the first that initializes is kept, so 8000
        // Hz is used whenever the device accepts it.
        int[] sampleRates = {8000, 11025, 16000, 22050, 44100};
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        AudioRecord audioRecord = null;
        int minBufferSize = 0;
        
        // loop through and set the sample rate to the first one that works, and return the AudioRecord instance
        for (int sampleRate : sampleRates) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            SpeechLog.info("CDH", "AudioRecord minBufferSize:" + minBufferSize);
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE 
                    || minBufferSize == AudioRecord.ERROR) {
                // the recording parameters are not supported by the hardware, 
                // or the implementation was unable to query the hardware for its output properties.
                SpeechLog.error("CDH", "the recording parameters are not supported by the hardware, "
                        + "or the implementation was unable to query the hardware for its output properties."
                        + "[" + minBufferSize + "] sampleRates:" + sampleRates);
                continue;
            }
            audioRecord = new AudioRecord(
                    audioSource,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    minBufferSize << 3);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                return audioRecord;
            } else {
                SpeechLog.error("CDH", "AudioRecord is not initialized properly. sampleRates:" + sampleRates);
                // stop() would throw on an uninitialized AudioRecord
                audioRecord.release();
                audioRecord = null;
            }
        }
        return null;
    }

    /**
     * notify() wakes the run() thread waiting in its opening block; start() calls this before
     * launching the thread, so the wait normally finds running already true.
     */
    private void setRunning(boolean run) {
        synchronized (lock) {
            this.running = run;
            if (this.running) {
                lock.notify();
            }
        }
    }

    public final void start() {
        setRunning(true);
        new Thread(this).start();
    }

    public final void stop() {
        stopped = true;
        setRunning(false);
    }

    public final boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }
}
