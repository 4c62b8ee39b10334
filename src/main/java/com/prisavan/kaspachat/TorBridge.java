package com.prisavan.kaspachat;

/** JNI bridge to the native tor library.
 *
 * One instance for the whole app; callers synchronize on this class.
 */
final class TorBridge {
    private TorBridge() {}

    /** Returns the SOCKS port to point at 127.0.0.1, or a value <= 0 on failure. */
    static native int start(String cacheDir, String fallbackHost);

    /** The reason the last start failed. */
    static native String error();

    static {
        // This runs when the class is first used. Unlike ZkClaim, a load failure is not caught
        // here.
        System.loadLibrary("kaspachat_tor");
    }
}
