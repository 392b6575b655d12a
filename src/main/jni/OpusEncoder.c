/*
 * Native side of OpusEncoder.java on libopus. The Java class uses one encoder at a time, so it is
 * kept here with the frame size and the output limit that nativeCreateOpusEncoder was given.
 */
#include <jni.h>
#include <opus/opus.h>

static OpusEncoder *encoder = NULL;
static int frameSamples = 0;
static int outputMaxSize = 0;

JNIEXPORT jboolean JNICALL Java_org_apache_cordova_ovcaudiorecord_OpusEncoder_nativeCreateOpusEncoder(
        JNIEnv *env, jobject self, jint sampleRate, jint channels, jint frameSizeInMs, jint maxSize) {
    int error;
    /* The application (2049, OPUS_APPLICATION_AUDIO) is the Java class's encoderApplication. */
    jint application = (*env)->GetIntField(env, self,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "encoderApplication", "I"));
    if (encoder != NULL) {
        opus_encoder_destroy(encoder);
    }
    encoder = opus_encoder_create(sampleRate, channels, application, &error);
    frameSamples = sampleRate * frameSizeInMs / 1000;
    outputMaxSize = maxSize;
    return error == OPUS_OK;
}

/* Encodes one frame of frameSamples samples per channel; returns the packet's byte count. */
JNIEXPORT jint JNICALL Java_org_apache_cordova_ovcaudiorecord_OpusEncoder_nativeOpusEncode(
        JNIEnv *env, jobject self, jshortArray pcm, jbyteArray out) {
    jsize capacity = (*env)->GetArrayLength(env, out);
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    int size = opus_encode(encoder, samples, frameSamples, (unsigned char *) bytes,
            capacity < outputMaxSize ? capacity : outputMaxSize);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    return size;
}

JNIEXPORT jboolean JNICALL Java_org_apache_cordova_ovcaudiorecord_OpusEncoder_nativeReleaseOpusEncoder(
        JNIEnv *env, jobject self) {
    if (encoder != NULL) {
        opus_encoder_destroy(encoder);
        encoder = NULL;
    }
    return JNI_TRUE;
}
