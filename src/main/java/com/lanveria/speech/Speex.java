package com.lanveria.speech;

/**
 * Speex编解码器，调用JNI实现
 */
public class Speex {

    /**
     * Loads the native library on every call. A load failure is only printed, so the following
     * native open() call then fails.
     */
    public final void init(int sampleRate) {
        /*
         * Load the library against which all other speex library function calls will be made
         */
    	try {
    		System.loadLibrary ("voice");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	    // The compression level is always 4 here.
	    open (4, sampleRate);
	}

	public native int open(int compression, int sampleRate);

    public native int decode(byte[] encoded, short[] lin, int size);

    public native int encode(short[] lin, int offset, byte[] encoded, int size);

    public native void close();
}
