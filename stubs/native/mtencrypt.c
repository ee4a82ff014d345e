/*
 * Stand-in for libMtEncryptLib, the vendor's native library behind MtEncryptChannel. The vendor's
 * cipher is unknown, so this stand-in passes the text through unchanged: the "cipher text" is the
 * plain text, and the load-cell stand-in reads it as plain SICS.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_mt_retail_platform_weigh_MtEncryptChannel_EnableEncryptChannel(JNIEnv *env, jobject self) {
  (void)env; (void)self;
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_mt_retail_platform_weigh_MtEncryptChannel_DisableEncryptChannel(JNIEnv *env, jobject self) {
  (void)env; (void)self;
  return JNI_TRUE;
}

/* Copies the NUL-terminated text of in into out; returns its length, or -1 when out is too small. */
static jint pass_through(JNIEnv *env, jbyteArray in, jbyteArray out) {
  jsize inLen = (*env)->GetArrayLength(env, in);
  jsize outLen = (*env)->GetArrayLength(env, out);
  jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
  jsize n = 0;
  while (n < inLen && src[n] != 0) n++;
  if (n > outLen) {
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    return -1;
  }
  (*env)->SetByteArrayRegion(env, out, 0, n, src);
  (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
  return n;
}

JNIEXPORT jint JNICALL Java_com_mt_retail_platform_weigh_MtEncryptChannel_GetCipherText(JNIEnv *env, jobject self, jbyteArray plain, jbyteArray cipher) {
  (void)self;
  return pass_through(env, plain, cipher);
}

JNIEXPORT jint JNICALL Java_com_mt_retail_platform_weigh_MtEncryptChannel_GetPlainText(JNIEnv *env, jobject self, jbyteArray cipher, jbyteArray plain) {
  (void)self;
  return pass_through(env, cipher, plain);
}
