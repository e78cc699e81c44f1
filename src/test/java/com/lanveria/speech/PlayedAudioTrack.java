package com.lanveria.speech;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * Test shadow of the speaker: keeps the samples written to an AudioTrack, and takes 20 ms a
 * write as a real speaker takes for a 160-sample frame.
 */
@Implements(AudioTrack.class)
public class PlayedAudioTrack extends ShadowAudioTrack {

	static volatile AudioTrack lastTrack;
	static short[] played = new short[0];

	@RealObject
	private AudioTrack track;

	@Implementation
	@Override
	protected void play() {
		lastTrack = track;
		super.play();
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// Locked on the class because played is static and shared by every track, so concurrent
		// writes must not drop samples.
		synchronized (PlayedAudioTrack.class) {
			short[] all = Arrays.copyOf(played, played.length + size);
			System.arraycopy(data, offset, all, played.length, size);
			played = all;
		}
		try {
			// The sleep is outside the lock, so a track paces like a speaker without holding up
			// other writers.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees the stop request.
			Thread.currentThread().interrupt();
		}
		return size;
	}
}
