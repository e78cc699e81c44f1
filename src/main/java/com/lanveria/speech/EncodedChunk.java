package com.lanveria.speech;

/**
 * Copy of one encoded frame queued for EncodedDataWriter.
 */
final class EncodedChunk {
	byte[] data = new byte[160];//buffer for one encoded frame
	int length;
}
