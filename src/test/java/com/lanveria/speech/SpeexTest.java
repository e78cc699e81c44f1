/*
 * Checks the Speex round trip at 8000 Hz: tone builds the 440 Hz sine that SpeechControllerTest
 * also plays and records, and assertSameTone judges decoded samples by zero-crossing rate and RMS
 * level, since a lossy codec does not return exact values.
 */
package com.lanveria.speech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Runs in Robolectric's sandbox like the other tests that load "voice", which loads in one class
 * loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeexTest {

	static final double HZ = 440, AMPLITUDE = 8000;

	/** n samples of the test tone at 8000 Hz, from sample start on. */
	static short[] tone(int start, int n) {
		short[] samples = new short[n];
		for (int i = 0; i < n; i++) {
			// Continuous across calls: tone(160, 160) picks up where tone(0, 160) ends.
			samples[i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * HZ * (start + i) / 8000));
		}
		return samples;
	}

	static void assertSameTone(short[] samples) {
		int crossings = 0;
		double energy = 0;
		for (int i = 1; i < samples.length; i++) {
			if ((samples[i - 1] < 0) != (samples[i] < 0)) {
				crossings++;
			}
			energy += (double) samples[i] * samples[i];
		}
		// A sine crosses zero twice per cycle, so crossings * 8000 / (2 * length) gives the pitch:
		// 88 crossings in 800 samples is 440 Hz, within 22 Hz.
		assertEquals("pitch", HZ, crossings * 4000.0 / samples.length, HZ / 20);
		// A sine's RMS is amplitude / sqrt(2), about 5657, here within 2000.
		assertEquals("loudness", AMPLITUDE / Math.sqrt(2), Math.sqrt(energy / samples.length), AMPLITUDE / 4);
	}

	@Test
	public void framesEncodeTo20BytesAndDecodeBackToTheTone() {
		Speex speex = new Speex();
		speex.init(8000);
		byte[] encoded = new byte[160];
		short[] frame = new short[160];
		short[] decoded = new short[1600];
		for (int i = 0; i < 10; i++) {
			assertEquals(20, speex.encode(tone(i * 160, 160), 0, encoded, 160));
			assertEquals(160, speex.decode(encoded, frame, 20));
			System.arraycopy(frame, 0, decoded, i * 160, 160);
		}
		// Zero lengths encode and decode nothing.
		assertEquals(0, speex.encode(frame, 0, encoded, 0));
		assertEquals(0, speex.decode(encoded, frame, 0));
		speex.close();
		// Checks only the last five frames, after the decoder has taken in the first five.
		assertSameTone(Arrays.copyOfRange(decoded, 800, 1600));
	}
}
