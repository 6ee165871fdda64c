/*
 * Stand-in for the native library "opx64" that Opus.java loads: the JNI functions
 * it declares, each handing the work to the system's libopus.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FN(name) JNICALL Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
#define ENC(st) ((OpusEncoder *)(intptr_t)(st))
#define DEC(st) ((OpusDecoder *)(intptr_t)(st))

JNIEXPORT jint FN(encoder_1get_1size)(JNIEnv *env, jclass c, jint channels)
{
    return opus_encoder_get_size(channels);
}

JNIEXPORT jlong FN(encoder_1create)(JNIEnv *env, jclass c, jint fs, jint channels)
{
    int err = 0;
    OpusEncoder *st = opus_encoder_create(fs, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? (jlong)(intptr_t)st : 0;
}

JNIEXPORT void FN(encoder_1destroy)(JNIEnv *env, jclass c, jlong st)
{
    if (st) opus_encoder_destroy(ENC(st));
}

#define ENC_SET(name, req) \
JNIEXPORT jint FN(name)(JNIEnv *env, jclass c, jlong st, jint v) \
{ return st ? opus_encoder_ctl(ENC(st), req(v)) : OPUS_BAD_ARG; }
#define ENC_GET(name, req) \
JNIEXPORT jint FN(name)(JNIEnv *env, jclass c, jlong st) \
{ opus_int32 v = 0; if (!st) return OPUS_BAD_ARG; int r = opus_encoder_ctl(ENC(st), req(&v)); return r == OPUS_OK ? v : r; }

ENC_SET(encoder_1set_1bitrate, OPUS_SET_BITRATE)
ENC_GET(encoder_1get_1bitrate, OPUS_GET_BITRATE)
ENC_SET(encoder_1set_1bandwidth, OPUS_SET_BANDWIDTH)
ENC_GET(encoder_1get_1bandwidth, OPUS_GET_BANDWIDTH)
ENC_SET(encoder_1set_1vbr, OPUS_SET_VBR)
ENC_GET(encoder_1get_1vbr, OPUS_GET_VBR)
ENC_SET(encoder_1set_1vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
ENC_GET(encoder_1get_1vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
ENC_SET(encoder_1set_1complexity, OPUS_SET_COMPLEXITY)
ENC_SET(encoder_1set_1inband_1fec, OPUS_SET_INBAND_FEC)
ENC_SET(encoder_1set_1force_1channels, OPUS_SET_FORCE_CHANNELS)
ENC_SET(encoder_1set_1dtx, OPUS_SET_DTX)
ENC_GET(encoder_1get_1dtx, OPUS_GET_DTX)
ENC_SET(encoder_1set_1packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
ENC_SET(encoder_1set_1max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

JNIEXPORT jint FN(encode)(JNIEnv *env, jclass c, jlong st, jbyteArray samples, jint offset,
                          jint sampleCount, jbyteArray out, jint maxBytes)
{
    if (!st || !samples || !out || offset < 0 || sampleCount < 1) return OPUS_BAD_ARG;
    jsize inLen = (*env)->GetArrayLength(env, samples);
    jsize outLen = (*env)->GetArrayLength(env, out);
    if ((jlong)offset + (jlong)sampleCount * 2 > inLen) return OPUS_BAD_ARG;
    if (maxBytes > outLen) maxBytes = outLen;
    jbyte *in = (*env)->GetByteArrayElements(env, samples, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    int r = opus_encode(ENC(st), (const opus_int16 *)(in + offset), sampleCount, (unsigned char *)o, maxBytes);
    (*env)->ReleaseByteArrayElements(env, samples, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return r;
}

JNIEXPORT jint FN(decoder_1get_1size)(JNIEnv *env, jclass c, jint channels)
{
    return opus_decoder_get_size(channels);
}

JNIEXPORT jlong FN(decoder_1create)(JNIEnv *env, jclass c, jint fs, jint channels)
{
    int err = 0;
    OpusDecoder *st = opus_decoder_create(fs, channels, &err);
    return err == OPUS_OK ? (jlong)(intptr_t)st : 0;
}

JNIEXPORT void FN(decoder_1destroy)(JNIEnv *env, jclass c, jlong st)
{
    if (st) opus_decoder_destroy(DEC(st));
}

/* frameSize is limited to what the output array holds (mono 16-bit samples). */
JNIEXPORT jint FN(decode)(JNIEnv *env, jclass c, jlong st, jbyteArray encoded, jint offset,
                          jint size, jbyteArray out, jint frameSize, jint fec)
{
    if (!st || !out || frameSize < 1) return OPUS_BAD_ARG;
    jsize outLen = (*env)->GetArrayLength(env, out);
    if (frameSize > outLen / 2) frameSize = outLen / 2;
    jbyte *in = NULL;
    if (encoded && size > 0) {
        if (offset < 0 || (jlong)offset + size > (*env)->GetArrayLength(env, encoded)) return OPUS_BAD_ARG;
        in = (*env)->GetByteArrayElements(env, encoded, NULL);
    }
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    int r = opus_decode(DEC(st), in ? (const unsigned char *)(in + offset) : NULL, in ? size : 0,
                        (opus_int16 *)o, frameSize, fec);
    if (in) (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return r;
}

JNIEXPORT jint FN(decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong st, jbyteArray frame,
                                             jint offset, jint size)
{
    if (!st || !frame || offset < 0 || size < 1) return OPUS_BAD_ARG;
    if ((jlong)offset + size > (*env)->GetArrayLength(env, frame)) return OPUS_BAD_ARG;
    jbyte *in = (*env)->GetByteArrayElements(env, frame, NULL);
    int r = opus_decoder_get_nb_samples(DEC(st), (const unsigned char *)(in + offset), size);
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    return r;
}

JNIEXPORT jint FN(packet_1get_1bandwidth)(JNIEnv *env, jclass c, jbyteArray data, jint offset)
{
    if (!data || offset < 0 || offset >= (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    jbyte b = 0;
    (*env)->GetByteArrayRegion(env, data, offset, 1, &b);
    return opus_packet_get_bandwidth((const unsigned char *)&b);
}

JNIEXPORT jint FN(packet_1get_1nb_1channels)(JNIEnv *env, jclass c, jbyteArray data, jint offset)
{
    if (!data || offset < 0 || offset >= (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    jbyte b = 0;
    (*env)->GetByteArrayRegion(env, data, offset, 1, &b);
    return opus_packet_get_nb_channels((const unsigned char *)&b);
}

JNIEXPORT jint FN(packet_1get_1nb_1frames)(JNIEnv *env, jclass c, jbyteArray data, jint offset, jint len)
{
    if (!data || offset < 0 || len < 1 || (jlong)offset + len > (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int r = opus_packet_get_nb_frames((const unsigned char *)(in + offset), len);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return r;
}

JNIEXPORT jint FN(get_1version)(JNIEnv *env, jclass c)
{
    int a = 0, b = 0, d = 0;
    sscanf(opus_get_version_string(), "libopus %d.%d.%d", &a, &b, &d);
    return a * 10000 + b * 100 + d;
}
