package com.lanveria.speech;

/**
 * Copy of one PCM frame taken when it is queued, so the recorder can reuse its read buffer.
 */
final class PcmChunk {
	short[] samples = new short[160]; // one frame is 160 samples
	int length;
}
