/*
 * Exercises SpeechController under Robolectric only through its callbacks: a listener turns each
 * callback into a string in events, a shadowed microphone returns the 440 Hz test tone with 20 ms
 * per read, and PlayedAudioTrack collects every sample written to the speaker. Recording runs on
 * the recorder's own thread, so tests poll events with await instead of asserting right after a
 * call. notifyPeriod fires the device's periodic position notification by hand and idles the main
 * looper, which is how the tests advance the elapsed-time events.
 */
package com.lanveria.speech;

import static com.lanveria.speech.SpeechListener.PLAYING;
import static com.lanveria.speech.SpeechListener.RECORDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SpeechControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final SpeechController controller = SpeechController.getInstance();
	/**
	 * Copy-on-write so await can scan the list while callbacks append to it from other threads.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * The AudioRecord the controller last read from, kept so notifyPeriod can post events to that
	 * exact object.
	 */
	private final AtomicReference<AudioRecord> microphone = new AtomicReference<>();
	/**
	 * Counts microphone reads; read k of size n starts the tone at sample k*n, so the signal stays
	 * continuous across reads.
	 */
	private final AtomicInteger reads = new AtomicInteger();

	@Before
	public void setUp() {
		controller.setSpeechListener(new SpeechListener() {
			public void recordingVolume(int volume) {
				events.add("volume " + volume);
			}

			public void timeConsuming(int type, int timeConsuming, Object userData) {
				events.add("time " + type + " " + timeConsuming + " " + userData);
			}

			public void recordOver(int sampleRate) {
				events.add("recordOver " + sampleRate);
			}

			public void playOver(Object userData) {
				events.add("playOver " + userData);
			}
		});
		// a microphone that hears the test tone and blocks 20 ms a read, as a real one does
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				microphone.set(record);
				System.arraycopy(SpeexTest.tone(reads.getAndIncrement() * size, size), 0, data, offset, size);
				sleep(20);
				return size;
			}
		});
		// These shadow fields are static and outlive a test, so each test starts with an empty
		// speaker.
		PlayedAudioTrack.played = new short[0];
		PlayedAudioTrack.lastTrack = null;
	}

	@Test
	public void debugModeTurnsTheLogOnAndOff() {
		controller.setDebug(true);
		controller.stopPlay();
		// stopPlay logs through SpeechLog under the tag that logged filters on; clearing ShadowLog
		// makes the next check see only the call made with debug off.
		assertTrue(logged("SpeechController stopPlay()"));
		ShadowLog.clear();
		controller.setDebug(false);
		controller.stopPlay();
		assertFalse(logged("SpeechController stopPlay()"));
	}

	@Test
	public void recordsTheMicrophoneIntoWholeFrames() throws Exception {
		File file = folder.newFile();
		controller.startRecord(new FileOutputStream(file));
		await("time " + RECORDING + " 0 null");
		// A volume event means at least one frame was read before the stop.
		await("volume 5");
		controller.stopRecord();
		await("recordOver 8000");
		// Each 160-sample frame encodes to 20 bytes, so a file of whole frames has a length that
		// is a multiple of 20.
		assertEquals(0, file.length() % 20);
		// One frame per read, within 1 for a read in flight at the stop: 12 reads allow 220, 240
		// or 260 bytes.
		assertEquals(reads.get(), file.length() / 20, 1);
	}

	@Test
	public void recordingStopsByItselfAtTheMaximumTime() throws Exception {
		controller.setRecordingMaxTime(2);
		// The expectations below need recording to stop at time 2, so passing 0 must leave the
		// earlier limit in place.
		controller.setRecordingMaxTime(0);
		controller.startRecord(new FileOutputStream(folder.newFile()));
		await("volume 5");
		// One AudioRecord period notification (what 3) counts as one elapsed-time unit.
		notifyPeriod(AudioRecord.class, microphone.get(), 3);
		await("time " + RECORDING + " 1 null");
		assertTrue(controller.recorder.isRunning());
		notifyPeriod(AudioRecord.class, microphone.get(), 3);
		await("time " + RECORDING + " 2 null");
		assertFalse(controller.recorder.isRunning());
		await("recordOver 8000");
	}

	@Test
	public void aStopRightAfterAStartEndsAndAStartRightAfterAStopRecords() throws Exception {
		controller.startRecord(new FileOutputStream(folder.newFile()));
		// Stopping before the thread runs must still end with recordOver rather than leave the
		// recorder hanging.
		controller.recorder.stop(); // before the recorder's thread is under way
		await("recordOver 8000");
		controller.startRecord(new FileOutputStream(folder.newFile()));
		controller.stopRecord();
		controller.startRecord(new FileOutputStream(folder.newFile()));
		await("volume 5");
		// Cleared so the final await cannot be met by an earlier recordOver.
		events.clear();
		controller.stopRecord();
		await("recordOver 8000");
	}

	@Test
	public void playsAFileToItsEnd() throws Exception {
		// 25 frames of 160 samples, 500 ms at 8000 Hz.
		controller.play(new FileInputStream(toneFile(25)), 8000, "data");
		await("time " + PLAYING + " 0 data");
		notifyPeriod(AudioTrack.class, PlayedAudioTrack.lastTrack, 4);
		await("time " + PLAYING + " 1 data");
		await("playOver data");
		// 25 * 160 = 4000 samples: every decoded frame reached the speaker.
		assertEquals(25 * 160, PlayedAudioTrack.played.length);
		// Samples 1600 to 3999, the last 300 ms, must carry the tone's pitch and loudness.
		SpeexTest.assertSameTone(Arrays.copyOfRange(PlayedAudioTrack.played, 1600, 4000));
	}

	@Test
	public void playRejectsANullStreamAndAnUnsupportedRate() throws Exception {
		assertThrows(NullPointerException.class, () -> controller.play(null, 8000, null));
		FileInputStream input = new FileInputStream(toneFile(1));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> controller.play(input, 3000, null));
		assertTrue(e.getMessage(), e.getMessage().endsWith(" 48000"));
	}

	@Test
	public void stopPlayAndANewPlayEndTheEarlierPlayback() throws Exception {
		// 250 frames of 20 ms each.
		File file = toneFile(250); // 5 s
		controller.play(new FileInputStream(file), 8000, "first");
		await("time " + PLAYING + " 0 first");
		// Starting a new play while one is playing must end the first with its own playOver.
		controller.play(new FileInputStream(file), 8000, "second");
		await("playOver first");
		await("time " + PLAYING + " 0 second");
		// Lets part of the second file play before stopping.
		sleep(100);
		controller.stopPlay();
		await("playOver second");
		// played holds both runs together, so a total below 40000 samples shows neither ran to its
		// end.
		assertTrue(PlayedAudioTrack.played.length < 250 * 160);
	}

	private boolean logged(String msg) {
		return ShadowLog.getLogsForTag("CDH").stream().anyMatch(log -> log.msg.equals(msg));
	}

	/** Waits up to 2 s, less than the 5 s that the longest test file plays. */
	private void await(String event) {
		// Polls every 5 ms; the failure message lists every event seen.
		for (long end = System.currentTimeMillis() + 2000; !events.contains(event); sleep(5)) {
			assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
		}
	}

	/** What the device does each notification period: what is NEW_POS, 3 for AudioRecord, 4 for AudioTrack. */
	private static void notifyPeriod(Class<?> type, Object device, int what) throws Exception {
		// The static hook the platform calls for device events; reflection lets the test fire it
		// with a weak reference to the device.
		Method post = type.getDeclaredMethod("postEventFromNative",
				Object.class, int.class, int.class, int.class, Object.class);
		post.setAccessible(true);
		post.invoke(null, new WeakReference<>(device), what, 0, 0, null);
		// Runs the message posted to the main looper so the listener's callback has fired before
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File toneFile(int frames) throws IOException {
		File file = folder.newFile();
		Speex speex = new Speex();
		speex.init(8000);
		// Larger than the 20 bytes a frame encodes to.
		byte[] encoded = new byte[160];
		try (FileOutputStream output = new FileOutputStream(file)) {
			for (int i = 0; i < frames; i++) {
				// Writes only the number of bytes encode returns.
				output.write(encoded, 0, speex.encode(SpeexTest.tone(i * 160, 160), 0, encoded, 160));
			}
		}
		speex.close();
		return file;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Turned unchecked so the helper can run inside loops and callbacks without a throws
			// clause.
			throw new IllegalStateException(e);
		}
	}
}
