/*
 * Runs the encoding stage between the recorder and the file writer. addPcm() copies each PCM frame
 * into a queue. run() starts the native Speex codec and the EncodedDataWriter thread, encodes
 * frames in order and passes each non-empty result to the writer. After stop(), the loop still
 * drains the queue, then closes the codec and stops the writer, which finishes its own queue in
 * turn.
 */
package com.lanveria.speech;

import com.lanveria.speech.log.SpeechLog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Speex编码线程
 * 将录音产生的数据利用Speex编解码器进行编码
 */
public final class SpeexEncoder implements Runnable {

	private final Object lock = new Object();
	
	private volatile boolean running;
	private EncodedDataWriter writer;
	/** 待编码的pcm数据队列 */
	private List<PcmChunk> pcmQueue;
	private int sampleRate;
	
	public SpeexEncoder(FileOutputStream output, int sampleRate) {
		this.writer = new EncodedDataWriter(output, sampleRate);
		this.pcmQueue = Collections.synchronizedList(new ArrayList<PcmChunk>());
		this.sampleRate = sampleRate;
	}
	
	final void setListener(SpeechListener listener) {
        this.writer.setListener(listener);
    }
	
	public final void run() {

		SpeechLog.info("CDH", "编码开始....");
		Speex speexEncoder = new Speex();
		speexEncoder.init(sampleRate);
		writer.start();
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// This buffer is reused for every frame, which works because the writer's enqueue() copies
		// the bytes before the next encode overwrites them.
		byte[] encodedData = new byte[160];
		int encodedDataSize;
		
		while (isRunning() || pcmQueue.size() > 0) {
			if (pcmQueue.size() == 0) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			PcmChunk pcmChunk = pcmQueue.remove(0);
			encodedDataSize = speexEncoder.encode(pcmChunk.samples, 0, encodedData, pcmChunk.length);
			SpeechLog.info("CDH", "SpeexEncoder pcmDataSize:" + pcmChunk.length + " encodedDataSize:" + encodedDataSize);
			// A zero or negative result from the codec writes nothing for that frame.
			if (encodedDataSize > 0) {
				writer.enqueue(encodedData, encodedDataSize);
			}
		}
		speexEncoder.close();
		SpeechLog.info("CDH", "编码结束....");
		writer.stop();
	}
	
	/**
	 * 添加pcm数据到队列
	 * @param pcm
	 * @param pcmDataSize
	 */
	public final void addPcm(short[] pcm, int pcmDataSize) {
		PcmChunk pcmChunk = new PcmChunk();
		synchronized (lock) {
			pcmChunk.length = pcmDataSize;
			// pcmDataSize may be at most 160, the chunk's fixed capacity.
			System.arraycopy(pcm, 0, pcmChunk.samples, 0, pcmDataSize);
			pcmQueue.add(pcmChunk);
		}
	}
	
	private void setRunning(boolean running) {
        synchronized (lock) {
        	this.running = running;
        }
    }
	
	public final void start() {
		setRunning(true);
		new Thread(this).start();
    }
	
	public final void stop() {
		setRunning(false);
    }
	
	private boolean isRunning() {
		synchronized (lock) {
    		return running;
		}
    }
}
