package com.lanveria.speech;

/**
 * 录音播放监听接口
 */
public interface SpeechListener {
	
	/**
	 * Value passed as the type argument of timeConsuming().
	 */
	public static final int RECORDING = 1;
	public static final int PLAYING = 2;
	
    /**
     * 录音执行中调用此方法，此方法在子线程中执行
     * @param volume 音量大小，范围：0-7
     */
	public void recordingVolume(int volume);
	/**
	 * 录音或播放执行中调用此方法，此方法在子线程中执行
	 * @param type RECORDING或PLAYING
	 * @param timeConsuming 已用时 s
	 * @param userData 播放时传入的userData，录音时为null
	 */
	public void timeConsuming(int type, int timeConsuming, Object userData);
    /**
     * 录音完成调用此方法，此方法在子线程中执行
     * @param sampleRate
     */
    public void recordOver(int sampleRate);
    
    /**
     * 播放完成调用此方法，此方法在子线程中执行
     * @param userData
     */
    public void playOver(Object userData);
}
