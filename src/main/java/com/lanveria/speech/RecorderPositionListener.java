/*
 * Counts periodic AudioRecord notifications and reports each count to the recorder's listener as
 * recording time. It stops the recorder once the count reaches maxRecordingTime.
 */
package com.lanveria.speech;

import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;

import com.lanveria.speech.log.SpeechLog;

final class RecorderPositionListener implements OnRecordPositionUpdateListener {
	
	private SpeexRecorder recorder;
	private int periodCount;
	
	RecorderPositionListener(SpeexRecorder recorder) {
        this.recorder = recorder;
    }

	public void onPeriodicNotification(AudioRecord recorder) {
        SpeechLog.info("CDH", "Recorder onPeriodicNotification");
        ++periodCount;
        if (this.recorder.listener != null) {
        	this.recorder.listener.timeConsuming(SpeechListener.RECORDING, periodCount, null);
        }
        // The notification period is set to the sample rate, so each count is about one second; a
        // limit of 60 stops recording at the sixtieth notification.
        if (periodCount >= this.recorder.maxRecordingTime) {
        	SpeechLog.info("CDH", "Recorder: reach recording max time");
        	this.recorder.stop();
        }
    }

    public void onMarkerReached(AudioRecord recorder) {
    }
}
