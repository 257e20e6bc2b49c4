/*
 * The app's whistle detector, built into both JNI libraries: "native-lib" (4.37, 8 kHz blocks) and
 * "ndk_whistle" (4.31, 44.1 kHz, with a sensitivity of 1..5).
 *
 * A block holds a whistle when it is louder than a floor and one narrow tone between 500 Hz and
 * 4 kHz carries most of its energy. A higher sensitivity lowers both the floor and the share.
 */
#include <jni.h>
#include <math.h>

#define MAX_SAMPLES 4096

static void fft(double *re, double *im, int n)
{
	for (int i = 1, j = 0; i < n; i++) {
		int bit = n >> 1;
		for (; j & bit; bit >>= 1)
			j ^= bit;
		j ^= bit;
		if (i < j) {
			double t = re[i]; re[i] = re[j]; re[j] = t;
			t = im[i]; im[i] = im[j]; im[j] = t;
		}
	}
	for (int len = 2; len <= n; len <<= 1) {
		double angle = -2 * M_PI / len;
		for (int k = 0; k < len / 2; k++) {
			double wr = cos(angle * k), wi = sin(angle * k);
			for (int i = 0; i < n; i += len) {
				double *ar = &re[i + k], *ai = &im[i + k], *br = &re[i + k + len / 2], *bi = &im[i + k + len / 2];
				double tr = *br * wr - *bi * wi, ti = *br * wi + *bi * wr;
				*br = *ar - tr; *bi = *ai - ti;
				*ar += tr; *ai += ti;
			}
		}
	}
}

static int detect(JNIEnv *env, jshortArray samples, int count, double rate, int sensitivity)
{
	jshort block[MAX_SAMPLES];
	double re[MAX_SAMPLES], im[MAX_SAMPLES], mean = 0, energy = 0;
	int n = 256;
	jsize length = (*env)->GetArrayLength(env, samples);

	if (count > length)
		count = length;
	if (count < n)
		return 0;
	while (n * 2 <= count && n * 2 <= MAX_SAMPLES)
		n *= 2;
	(*env)->GetShortArrayRegion(env, samples, 0, n, block);

	for (int i = 0; i < n; i++)
		mean += block[i] / (double) n;
	for (int i = 0; i < n; i++) {
		double x = block[i] - mean;
		energy += x * x;
		re[i] = x * (0.5 - 0.5 * cos(2 * M_PI * i / (n - 1)));
		im[i] = 0;
	}
	if (sqrt(energy / n) < 200.0 * (6 - sensitivity))
		return 0;

	fft(re, im, n);
	double total = 0, band = 0, peak = 0;
	int peakBin = 0, width = (int) ceil(60.0 * n / rate);
	for (int k = 1; k < n / 2; k++) {
		double power = re[k] * re[k] + im[k] * im[k];
		total += power;
		if (k * rate / n >= 500 && k * rate / n <= 4000 && power > peak) {
			peak = power;
			peakBin = k;
		}
	}
	if (peakBin == 0)
		return 0;
	for (int k = peakBin > width ? peakBin - width : 1; k <= peakBin + width && k < n / 2; k++)
		band += re[k] * re[k] + im[k] * im[k];
	return band / total >= 0.9 - 0.1 * sensitivity;
}

JNIEXPORT jint JNICALL Java_com_ZenreVik_WhistleDetectionForegroundService_WhistleProcessAndDetect(
		JNIEnv *env, jobject self, jshortArray sampleData, jint bytesRead)
{
	return detect(env, sampleData, bytesRead, 8000, 3);
}

JNIEXPORT jint JNICALL Java_com_ZenreVik_WhistleDetectorEngine_WhistleProcessAndDetect(
		JNIEnv *env, jobject self, jshortArray samples, jshort sensitivity)
{
	return detect(env, samples, (*env)->GetArrayLength(env, samples), 44100, sensitivity);
}
