/*
 * Declares static native functions in the webrtc_apm library and loads that library once, in a
 * static initializer, when the class is first initialized.
 */
package com.quavito.audio;

public class Apm {
    /** Load native library. */
    static {
        try {
            System.loadLibrary("webrtc_apm");
        } catch (UnsatisfiedLinkError ule) {
        	
        	
        	// The error is printed, not rethrown, so later native calls throw
        	// UnsatisfiedLinkError.
        	System.out.println("loadLibrary(webrtc_amp,"+ule.getMessage());
        }

    }

    public static native int Create(int channels);

    public static native int Free(int handle);

    public static native int Farend(int handle, byte[] samples, int len);

    public static native int Process(int handle, byte[] near, byte[] far,
                                     int bytesOfNear, int bytesOfFar);
}
