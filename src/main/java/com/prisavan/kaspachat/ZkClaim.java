package com.prisavan.kaspachat;

/**
 * JNI bridge to the native claim prover.
 */
final class ZkClaim {

    // The prover needs libc++_shared loaded first. A missing library leaves
    // the prover unavailable instead of failing class initialization.
    private static boolean loaded;
    static {
        try {
            // zkclaim depends on libc++_shared, so that library must be loaded first.
            System.loadLibrary("c++_shared");
            System.loadLibrary("zkclaim");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            // Left false; callers check available() and report it.
        }
    }

    static boolean available() { return loaded; }

    /**
     * @param input the 800-byte input
     * @return the receipt, or null if the proof did not succeed
     */
    static native byte[] prove(byte[] input);
}
