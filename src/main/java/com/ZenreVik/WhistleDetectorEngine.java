package com.ZenreVik;

public class WhistleDetectorEngine {

	static {
		// Runs once on first use of the class; a missing library throws UnsatisfiedLinkError.
		System.loadLibrary("ndk_whistle");
	}

	/**
	 * Native whistle detection engine; processes a buffer of audio samples.
	 */
	public native int WhistleProcessAndDetect(short[] samples, short numSamples);
}
