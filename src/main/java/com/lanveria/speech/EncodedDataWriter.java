/*
 * Runs a background thread that drains a queue of encoded frames into a file stream, flushing
 * after each write. The encoding thread calls enqueue() to copy each frame in, then calls stop()
 * once no more frames will come. The loop keeps writing until the flag is cleared and the queue is
 * empty. It then closes the stream and reports recordOver with the sample rate to the listener.
 */
package com.lanveria.speech;

import com.lanveria.speech.log.SpeechLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Speex编码数据写入文件线程
 * 负责将编码后的数据写入文件
 */
public final class EncodedDataWriter implements Runnable {

	private volatile boolean running;
	private final Object lock = new Object();
	
	private FileOutputStream output;
	private List<EncodedChunk> queue;
	private int sampleRate;
	private SpeechListener listener;
	
	public EncodedDataWriter(FileOutputStream output, int sampleRate) {
		this.output = output;
		this.sampleRate = sampleRate;
		// A synchronized list, because enqueue() runs on the encoder thread while run() removes
		// from the head on this thread.
		queue = Collections.synchronizedList(new LinkedList<EncodedChunk>());
	}
	
	final void setListener(SpeechListener listener) {
        this.listener = listener;
    }
	
	public final void run() {
		SpeechLog.info("CDH", "写文件开始....");
		while (true) {
			// 线程终止判断条件
			if (!isRunning() && queue.size() <= 0) {
				break;
			}
			// Polls every 20 ms instead of blocking, so a new frame or a stop is noticed within
			// about that delay.
			if (queue.size() == 0) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			EncodedChunk encodedChunk = queue.remove(0);
			try {
				output.write(encodedChunk.data, 0, encodedChunk.length);
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		SpeechLog.info("CDH", "写文件结束....");
		if (listener != null) {
            listener.recordOver(sampleRate);
        }
	}
	
	public final void enqueue(byte[] encodedData, int encodedDataLength) {
		EncodedChunk encodedChunk = new EncodedChunk();
		encodedChunk.length = encodedDataLength;
		// Copies the frame, since the caller reuses its buffer for the next encode; a length above
		// 160 throws ArrayIndexOutOfBoundsException.
		System.arraycopy(encodedData,0, encodedChunk.data, 0, encodedDataLength);
		queue.add(encodedChunk);
	}
	
	private void setRunning(boolean running) {
        synchronized (lock) {
            this.running = running;
        }
    }
	
	private boolean isRunning() {
		synchronized (lock) {
            return running;    
        }
    }
	
	public final void start() {
		setRunning(true);
		new Thread(this).start();
	}
	
	public final void stop() {
		setRunning(false);
	}
}
