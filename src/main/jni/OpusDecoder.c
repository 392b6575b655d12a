/*
 * Native side of OpusDecoder.java on libopus. The Java class uses one decoder at a time and creates
 * it again on every beginning-of-stream page, so a new one replaces the one kept here.
 */
#include <jni.h>
#include <opus/opus.h>

static OpusDecoder *decoder = NULL;
static int decoderChannels = 1;

JNIEXPORT jboolean JNICALL Java_org_apache_cordova_ovcaudiorecord_OpusDecoder_nativeCreateOpusDecoder(
        JNIEnv *env, jobject self, jint sampleRate, jint channels, jint frameSize) {
    int error;
    if (decoder != NULL) {
        opus_decoder_destroy(decoder);
    }
    decoder = opus_decoder_create(sampleRate, channels, &error);
    decoderChannels = channels;
    return error == OPUS_OK;
}

/* Decodes one packet into out; returns the sample count over all channels, or libopus's error. */
JNIEXPORT jint JNICALL Java_org_apache_cordova_ovcaudiorecord_OpusDecoder_nativeOpusDecode(
        JNIEnv *env, jobject self, jbyteArray packet, jshortArray out) {
    jsize length = (*env)->GetArrayLength(env, packet);
    jsize space = (*env)->GetArrayLength(env, out) / decoderChannels;
    jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
    jshort *samples = (*env)->GetShortArrayElements(env, out, NULL);
    int decoded = opus_decode(decoder, (const unsigned char *) data, length, samples, space, 0);
    (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, samples, 0);
    return decoded > 0 ? decoded * decoderChannels : decoded;
}

JNIEXPORT jboolean JNICALL Java_org_apache_cordova_ovcaudiorecord_OpusDecoder_nativeReleaseOpusDecoder(
        JNIEnv *env, jobject self) {
    if (decoder != NULL) {
        opus_decoder_destroy(decoder);
        decoder = NULL;
    }
    return JNI_TRUE;
}
