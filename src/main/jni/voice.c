/*
 * JNI codec "voice" of com.lanveria.speech.Speex, over libspeex: narrowband, 160-sample frames.
 * Speex holds no native handle, and SpeexEncoder and SpeexPlayer each open, use and close their
 * codec on one thread of their own, so the state is kept per thread.
 */
#include <jni.h>
#include <string.h>
#include <speex/speex.h>

#define FRAME_SIZE 160

static __thread void *enc_state;
static __thread void *dec_state;
static __thread SpeexBits bits;

JNIEXPORT jint JNICALL Java_com_lanveria_speech_Speex_open(JNIEnv *env, jobject obj,
		jint compression, jint sampleRate)
{
	int quality = compression, rate = sampleRate;

	speex_bits_init(&bits);
	enc_state = speex_encoder_init(&speex_nb_mode);
	dec_state = speex_decoder_init(&speex_nb_mode);
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(enc_state, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_decoder_ctl(dec_state, SPEEX_SET_SAMPLING_RATE, &rate);
	return 0;
}

/* Encodes size samples from lin[offset], a short last frame padded with silence. */
JNIEXPORT jint JNICALL Java_com_lanveria_speech_Speex_encode(JNIEnv *env, jobject obj,
		jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
	jshort frame[FRAME_SIZE];
	jbyte *out;
	int i, n;

	speex_bits_reset(&bits);
	for (i = 0; i < size; i += FRAME_SIZE) {
		n = size - i < FRAME_SIZE ? size - i : FRAME_SIZE;
		memset(frame, 0, sizeof(frame));
		(*env)->GetShortArrayRegion(env, lin, offset + i, n, frame);
		speex_encode_int(enc_state, frame, &bits);
	}
	out = (*env)->GetByteArrayElements(env, encoded, NULL);
	n = speex_bits_write(&bits, (char *) out, (*env)->GetArrayLength(env, encoded));
	(*env)->ReleaseByteArrayElements(env, encoded, out, 0);
	return n;
}

/* Decodes the frames in size bytes of encoded, as many as lin holds; returns the samples. */
JNIEXPORT jint JNICALL Java_com_lanveria_speech_Speex_decode(JNIEnv *env, jobject obj,
		jbyteArray encoded, jshortArray lin, jint size)
{
	jshort frame[FRAME_SIZE];
	jbyte *in;
	int n = 0, room = (*env)->GetArrayLength(env, lin);

	in = (*env)->GetByteArrayElements(env, encoded, NULL);
	speex_bits_read_from(&bits, (char *) in, size);
	(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
	while (n + FRAME_SIZE <= room && speex_decode_int(dec_state, &bits, frame) == 0) {
		(*env)->SetShortArrayRegion(env, lin, n, FRAME_SIZE, frame);
		n += FRAME_SIZE;
	}
	return n;
}

JNIEXPORT void JNICALL Java_com_lanveria_speech_Speex_close(JNIEnv *env, jobject obj)
{
	speex_encoder_destroy(enc_state);
	speex_decoder_destroy(dec_state);
	speex_bits_destroy(&bits);
	enc_state = dec_state = NULL;
}
