/*
 * libgalsatra: G729Coder's natives over libbcg729. One frame is 80 samples (10 ms at 8 kHz) and
 * 10 encoded bytes. encode and decode take every whole frame they are given and return the bytes
 * or samples written. A channel is made on first use, so a call before initialise is safe.
 */
#include <jni.h>
#include <pthread.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

#define FRAME_SAMPLES 80
#define FRAME_BYTES 10

static bcg729EncoderChannelContextStruct *encoder;
static bcg729DecoderChannelContextStruct *decoder;
static int encoderVad;
static pthread_mutex_t encoderLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t decoderLock = PTHREAD_MUTEX_INITIALIZER;

static void openEncoder(int vad)
{
    if (encoder != NULL)
        closeBcg729EncoderChannel(encoder);
    encoder = initBcg729EncoderChannel((uint8_t) vad);
    encoderVad = vad;
}

JNIEXPORT void JNICALL Java_uk_co_galsatra_dialer_G729Coder_initializeEncoder(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&encoderLock);
    openEncoder(0);
    pthread_mutex_unlock(&encoderLock);
}

JNIEXPORT void JNICALL Java_uk_co_galsatra_dialer_G729Coder_initializeDecoder(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&decoderLock);
    if (decoder != NULL)
        closeBcg729DecoderChannel(decoder);
    decoder = initBcg729DecoderChannel();
    pthread_mutex_unlock(&decoderLock);
}

JNIEXPORT jint JNICALL Java_uk_co_galsatra_dialer_G729Coder_encode(JNIEnv *env, jclass cls, jint vadEnabled,
        jshortArray samples, jint sampleCount, jbyteArray output)
{
    jint frames, written = 0, i;
    jshort *in;
    jbyte *out;
    uint8_t length;

    if (samples == NULL || output == NULL || sampleCount <= 0)
        return 0;
    if (sampleCount > (*env)->GetArrayLength(env, samples))
        sampleCount = (*env)->GetArrayLength(env, samples);
    frames = sampleCount / FRAME_SAMPLES;
    if (frames > (*env)->GetArrayLength(env, output) / FRAME_BYTES)
        frames = (*env)->GetArrayLength(env, output) / FRAME_BYTES;
    in = (*env)->GetShortArrayElements(env, samples, NULL);
    out = (*env)->GetByteArrayElements(env, output, NULL);
    pthread_mutex_lock(&encoderLock);
    if (encoder == NULL || encoderVad != (vadEnabled != 0))
        openEncoder(vadEnabled != 0);
    for (i = 0; i < frames; i++) {
        length = 0;
        bcg729Encoder(encoder, in + i * FRAME_SAMPLES, (uint8_t *) out + written, &length);
        written += length;
    }
    pthread_mutex_unlock(&encoderLock);
    (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_uk_co_galsatra_dialer_G729Coder_decode(JNIEnv *env, jclass cls, jbyteArray encoded,
        jint encodedCount, jshortArray samples)
{
    jint frames, i;
    jbyte *in;
    jshort *out;

    if (encoded == NULL || samples == NULL || encodedCount <= 0)
        return 0;
    if (encodedCount > (*env)->GetArrayLength(env, encoded))
        encodedCount = (*env)->GetArrayLength(env, encoded);
    frames = encodedCount / FRAME_BYTES;
    if (frames > (*env)->GetArrayLength(env, samples) / FRAME_SAMPLES)
        frames = (*env)->GetArrayLength(env, samples) / FRAME_SAMPLES;
    in = (*env)->GetByteArrayElements(env, encoded, NULL);
    out = (*env)->GetShortArrayElements(env, samples, NULL);
    pthread_mutex_lock(&decoderLock);
    if (decoder == NULL)
        decoder = initBcg729DecoderChannel();
    for (i = 0; i < frames; i++)
        bcg729Decoder(decoder, (uint8_t *) in + i * FRAME_BYTES, FRAME_BYTES, 0, 0, 0, out + i * FRAME_SAMPLES);
    pthread_mutex_unlock(&decoderLock);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, samples, out, 0);
    return frames * FRAME_SAMPLES;
}
