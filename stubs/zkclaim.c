/* Stand-in for the native claim prover (libzkclaim). It proves nothing: the receipt is the
 * input followed by a 64-bit FNV-1a digest of it, so another input gives another receipt. */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jbyteArray JNICALL Java_com_prisavan_kaspachat_ZkClaim_prove(
        JNIEnv *env, jclass cls, jbyteArray input) {
    jsize n = (*env)->GetArrayLength(env, input);
    jbyte receipt[n + 8];
    (*env)->GetByteArrayRegion(env, input, 0, n, receipt);
    uint64_t digest = 0xcbf29ce484222325ULL;
    for (jsize i = 0; i < n; i++) {
        digest = (digest ^ (uint8_t) receipt[i]) * 0x100000001b3ULL;
    }
    for (int i = 0; i < 8; i++) receipt[n + i] = (jbyte) (digest >> (56 - 8 * i));
    jbyteArray out = (*env)->NewByteArray(env, n + 8);
    (*env)->SetByteArrayRegion(env, out, 0, n + 8, receipt);
    return out;
}
