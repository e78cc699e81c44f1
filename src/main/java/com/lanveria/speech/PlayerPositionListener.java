package com.lanveria.speech;

import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;

import com.lanveria.speech.log.SpeechLog;

/**
 * Counts periodic AudioTrack notifications and reports the running count to the player's listener
 * as playing time, with the player's userData; marker events are ignored.
 */
final class PlayerPositionListener implements OnPlaybackPositionUpdateListener {
	
	private SpeexPlayer player;
	private int periodCount;
	
	PlayerPositionListener(SpeexPlayer player) {
        this.player = player;
    }
	
	public void onMarkerReached(AudioTrack track) {
    }

    public void onPeriodicNotification(AudioTrack track) {
        SpeechLog.info("CDH", "Play onPeriodicNotification");
        if (player.listener != null) {
            // Pre-increment makes the first report 1, after the 0 sent when playback starts.
            player.listener.timeConsuming(SpeechListener.PLAYING, ++periodCount, player.userData);
        }
    }
}
