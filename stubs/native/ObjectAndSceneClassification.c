/*
 * Stands in for the device's native engine libObjectAndSceneClassification, which
 * com.samsung.android.vision.imageclassification.ObjectAndSceneClassifier loads and calls.
 * It needs no model data: it scores an image by its mean brightness and its spread (standard
 * deviation), each against a few category prototypes below. SCProcess reads the grey pixels it is
 * given; SCProcessJpeg reads the file's bytes and decodes the luma coefficients of every 8x8 block
 * (of a baseline JPEG; of a progressive one, the first scan's DC only): the DC gives the block's
 * mean, the AC energy the spread within it.
 * Results go out as the class reads them: class names at [0, 26), their scores as decimal strings
 * at [26, 52), best first, and a score of 0 after the last one.
 * Return codes: 0 done, 1 illegal argument, 2 internal error / unreadable image, 3 out of memory,
 * 4 (SCProcessJpeg only) no class found.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CLASS_MAX_NUM 26

/* Category prototypes: engine class name, mean brightness and spread, both as shares of 255. */
static const struct { const char *name; double mean, spread; } PROTOTYPES[] = {
	{"nightscene", 0.10, 0.08}, {"forest", 0.30, 0.15}, {"scenery", 0.50, 0.20},
	{"coast", 0.60, 0.12}, {"building", 0.50, 0.30}, {"document", 0.75, 0.35},
	{"snow", 0.88, 0.05}};
#define PROTOTYPE_NUM (sizeof(PROTOTYPES) / sizeof(PROTOTYPES[0]))
#define RADIUS 0.35

static char *model_dir = NULL;

/* Writes the prototypes near (mean, spread) into out, best first; returns how many were written. */
static int put_results(JNIEnv *env, jobjectArray out, double mean, double spread)
{
	int score[PROTOTYPE_NUM], order[PROTOTYPE_NUM], n = 0;
	char text[16];
	for (int i = 0; i < (int) PROTOTYPE_NUM; i++) {
		double d = hypot(mean / 255 - PROTOTYPES[i].mean, spread / 255 - PROTOTYPES[i].spread);
		score[i] = (int) (1000 * (1 - d / RADIUS));
		if (score[i] <= 0)
			continue;
		int j = n++;
		for (; j > 0 && score[order[j - 1]] < score[i]; j--)
			order[j] = order[j - 1];
		order[j] = i;
	}
	for (int j = 0; j < n; j++) {
		snprintf(text, sizeof(text), "%d.%03d", score[order[j]] / 1000, score[order[j]] % 1000);
		(*env)->SetObjectArrayElement(env, out, j, (*env)->NewStringUTF(env, PROTOTYPES[order[j]].name));
		(*env)->SetObjectArrayElement(env, out, CLASS_MAX_NUM + j, (*env)->NewStringUTF(env, text));
	}
	if (n < CLASS_MAX_NUM)
		(*env)->SetObjectArrayElement(env, out, CLASS_MAX_NUM + n, (*env)->NewStringUTF(env, "0"));
	return n;
}

JNIEXPORT jint JNICALL Java_com_samsung_android_vision_imageclassification_ObjectAndSceneClassifier_SCInit(
		JNIEnv *env, jclass cls, jobject assetManager, jstring modelDataDir)
{
	if (assetManager == NULL || modelDataDir == NULL)
		return 1;
	const char *dir = (*env)->GetStringUTFChars(env, modelDataDir, NULL);
	free(model_dir);
	model_dir = strdup(dir);
	(*env)->ReleaseStringUTFChars(env, modelDataDir, dir);
	return model_dir == NULL ? 2 : 0;
}

JNIEXPORT jint JNICALL Java_com_samsung_android_vision_imageclassification_ObjectAndSceneClassifier_SCExit(
		JNIEnv *env, jobject self)
{
	free(model_dir);
	model_dir = NULL;
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_samsung_android_vision_imageclassification_ObjectAndSceneClassifier_SCGetModelVersion(
		JNIEnv *env, jobject self)
{
	char version[256];
	snprintf(version, sizeof(version), "stand-in 1.0 (%s, %d classes)", model_dir ? model_dir : "-", (int) PROTOTYPE_NUM);
	return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jint JNICALL Java_com_samsung_android_vision_imageclassification_ObjectAndSceneClassifier_SCconvertARGBToGray(
		JNIEnv *env, jobject self, jbyteArray out, jintArray data, jint width, jint height)
{
	if (out == NULL || data == NULL || width <= 0 || height <= 0
			|| (*env)->GetArrayLength(env, out) < width * height || (*env)->GetArrayLength(env, data) < width * height)
		return 1;
	jint *argb = (*env)->GetIntArrayElements(env, data, NULL);
	jbyte *grey = (*env)->GetByteArrayElements(env, out, NULL);
	for (int i = 0; i < width * height; i++) {
		unsigned int c = (unsigned int) argb[i];
		grey[i] = (jbyte) ((299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000);
	}
	(*env)->ReleaseByteArrayElements(env, out, grey, 0);
	(*env)->ReleaseIntArrayElements(env, data, argb, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_samsung_android_vision_imageclassification_ObjectAndSceneClassifier_SCProcess(
		JNIEnv *env, jobject self, jbyteArray grayImg, jint width, jint height, jint scaleRatio, jobjectArray out)
{
	if (grayImg == NULL || out == NULL || width <= 0 || height <= 0
			|| (*env)->GetArrayLength(env, grayImg) < width * height || (*env)->GetArrayLength(env, out) < 2 * CLASS_MAX_NUM)
		return 1;
	if (model_dir == NULL)
		return 2;
	int step = scaleRatio > 1 ? scaleRatio : 1;
	double sum = 0, squares = 0, count = 0;
	jbyte *grey = (*env)->GetByteArrayElements(env, grayImg, NULL);
	for (int y = 0; y < height; y += step)
		for (int x = 0; x < width; x += step) {
			double v = (unsigned char) grey[y * width + x];
			sum += v;
			squares += v * v;
			count++;
		}
	(*env)->ReleaseByteArrayElements(env, grayImg, grey, JNI_ABORT);
	double mean = sum / count;
	put_results(env, out, mean, sqrt(fmax(0, squares / count - mean * mean)));
	return 0;
}

/* A JPEG's entropy-coded data, read bit by bit. */
typedef struct { const unsigned char *p, *end; unsigned int byte; int bits; } Bits;
typedef struct { unsigned char counts[17], symbols[256]; } Huffman;

static int get_bit(Bits *b)
{
	if (b->bits == 0) {
		b->byte = 0;
		/* A marker inside the data (or its end) reads as zero bits; 0xFF 0x00 is a stuffed 0xFF. */
		if (b->p < b->end && !(b->p[0] == 0xFF && (b->p + 1 >= b->end || b->p[1] != 0))) {
			b->byte = *b->p;
			b->p += b->p[0] == 0xFF ? 2 : 1;
		}
		b->bits = 8;
	}
	return (b->byte >> --b->bits) & 1;
}

/* A coefficient (or DC difference) of n bits, sign-extended. */
static int receive(Bits *b, int n)
{
	int v = 0;
	for (int i = 0; i < n; i++)
		v = (v << 1) | get_bit(b);
	return n && v < (1 << (n - 1)) ? v - (1 << n) + 1 : v;
}

static int decode(Bits *b, const Huffman *h)
{
	int code = 0, first = 0, index = 0;
	for (int len = 1; len <= 16; len++) {
		code |= get_bit(b);
		if (code - first < h->counts[len])
			return h->symbols[index + code - first];
		index += h->counts[len];
		first = (first + h->counts[len]) << 1;
		code <<= 1;
	}
	return -1;
}

/* Mean and spread of the luma of the JPEG in data; returns 0, or 2 if it can't be read. */
static int jpeg_luma(const unsigned char *data, long length, double *mean, double *spread)
{
	Huffman tables[2][4];
	int quant[4][64], restart = 0, width = 0, height = 0, ncomp = 0;
	int id[4], hs[4], vs[4], tq[4], hmax = 1, vmax = 1;
	const unsigned char *p = data + 2, *end = data + length;
	memset(tables, 0, sizeof(tables));
	memset(quant, 0, sizeof(quant));
	if (length < 4 || data[0] != 0xFF || data[1] != 0xD8)
		return 2;
	for (;;) {
		while (p < end && *p == 0xFF)
			p++;
		if (p + 3 > end || p[-1] != 0xFF)
			return 2;
		int marker = *p++, n = ((p[0] << 8) | p[1]) - 2;
		const unsigned char *s = p + 2;
		if (marker == 0xD9 || n < 0 || s + n > end)
			return 2;
		if (marker == 0xDB) {
			for (int step; n > 0; s += step, n -= step) {
				step = (s[0] >> 4) ? 129 : 65;
				if (step > n)
					return 2;
				for (int k = 0; k < 64; k++)
					quant[s[0] & 3][k] = (s[0] >> 4) ? ((s[1 + 2 * k] << 8) | s[2 + 2 * k]) : s[1 + k];
			}
		} else if (marker == 0xC4) {
			for (int step; n > 17; s += step, n -= step) {
				Huffman *h = &tables[(s[0] >> 4) & 1][s[0] & 3];
				int total = 0;
				for (int i = 1; i <= 16; i++)
					total += h->counts[i] = s[i];
				step = 17 + total;
				if (step > n || total > 256)
					return 2;
				memcpy(h->symbols, s + 17, total);
			}
		} else if (marker == 0xDD && n >= 2) {
			restart = (s[0] << 8) | s[1];
		} else if (marker == 0xC0 || marker == 0xC1 || marker == 0xC2) {
			if (n < 6 || (ncomp = s[5]) < 1 || ncomp > 4 || n < 6 + 3 * ncomp)
				return 2;
			height = (s[1] << 8) | s[2];
			width = (s[3] << 8) | s[4];
			for (int i = 0; i < ncomp; i++) {
				id[i] = s[6 + 3 * i];
				hs[i] = s[7 + 3 * i] >> 4;
				vs[i] = s[7 + 3 * i] & 15;
				tq[i] = s[8 + 3 * i] & 3;
				if (hs[i] < 1 || vs[i] < 1)
					return 2;
				hmax = hs[i] > hmax ? hs[i] : hmax;
				vmax = vs[i] > vmax ? vs[i] : vmax;
			}
		} else if (marker >= 0xC3 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
			return 2; /* lossless, hierarchical and arithmetic-coded JPEGs */
		} else if (marker == 0xDA) {
			if (n < 6)
				return 2;
			break;
		}
		p = s + n;
	}
	/* The first scan: its components, their tables, the spectral range and the DC point transform. */
	const unsigned char *s = p + 2;
	int ns = s[0], comp[4], dc[4], ac[4], pred[4] = {0, 0, 0, 0};
	if (width <= 0 || height <= 0 || ns < 1 || ns > 4 || s + 4 + 2 * ns > end)
		return 2;
	for (int i = 0; i < ns; i++) {
		for (comp[i] = 0; comp[i] < ncomp && id[comp[i]] != s[1 + 2 * i]; comp[i]++)
			;
		if (comp[i] == ncomp)
			return 2;
		dc[i] = s[2 + 2 * i] >> 4 & 3;
		ac[i] = s[2 + 2 * i] & 3;
	}
	int ss = s[1 + 2 * ns], se = s[2 + 2 * ns], al = s[3 + 2 * ns] & 15;
	if (ss != 0)
		return 2;
	Bits bits = {p + ((p[0] << 8) | p[1]), end, 0, 0};
	/* One block per unit for a single component, else one interleaved MCU per unit. */
	int across = ns == 1 ? ((width * hs[comp[0]] + hmax - 1) / hmax + 7) / 8 : (width + 8 * hmax - 1) / (8 * hmax);
	int down = ns == 1 ? ((height * vs[comp[0]] + vmax - 1) / vmax + 7) / 8 : (height + 8 * vmax - 1) / (8 * vmax);
	double sum = 0, squares = 0, count = 0;
	for (int unit = 0; unit < across * down; unit++) {
		if (restart && unit > 0 && unit % restart == 0) {
			while (bits.p + 1 < end && !(bits.p[0] == 0xFF && bits.p[1] >= 0xD0 && bits.p[1] <= 0xD7))
				bits.p++;
			bits.p += 2;
			bits.bits = 0;
			memset(pred, 0, sizeof(pred));
		}
		for (int i = 0; i < ns; i++)
			for (int k = 0; k < (ns == 1 ? 1 : hs[comp[i]] * vs[comp[i]]); k++) {
				int t = decode(&bits, &tables[0][dc[i]]);
				if (t < 0 || t > 11)
					return 2;
				pred[i] += receive(&bits, t);
				double energy = 0; /* of the AC coefficients: 64 times the variance within the block */
				for (int z = 1; z <= se; z++) {
					int rs = decode(&bits, &tables[1][ac[i]]);
					if (rs < 0)
						return 2;
					if ((rs & 15) == 0 && (rs >> 4) != 15)
						break;
					z += rs >> 4;
					double v = (double) receive(&bits, rs & 15) * quant[tq[comp[i]]][z & 63];
					energy += v * v;
				}
				if (comp[i] == 0) {
					double luma = fmin(255, fmax(0, pred[i] * (double) (1 << al) * quant[tq[0]][0] / 8.0 + 128));
					sum += luma;
					squares += luma * luma + energy / 64;
					count++;
				}
			}
	}
	if (count == 0)
		return 2;
	*mean = sum / count;
	*spread = sqrt(fmax(0, squares / count - *mean * *mean));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_samsung_android_vision_imageclassification_ObjectAndSceneClassifier_SCProcessJpeg(
		JNIEnv *env, jobject self, jobjectArray out, jstring imgPath)
{
	if (out == NULL || imgPath == NULL || (*env)->GetArrayLength(env, out) < 2 * CLASS_MAX_NUM)
		return 1;
	if (model_dir == NULL)
		return 2;
	const char *path = (*env)->GetStringUTFChars(env, imgPath, NULL);
	FILE *file = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, imgPath, path);
	if (file == NULL)
		return 2;
	fseek(file, 0, SEEK_END);
	long length = ftell(file);
	rewind(file);
	unsigned char *data = length > 0 ? malloc(length) : NULL;
	if (data == NULL) {
		fclose(file);
		return length > 0 ? 3 : 2;
	}
	long got = (long) fread(data, 1, length, file);
	fclose(file);
	double mean = 0, spread = 0;
	int result = got == length ? jpeg_luma(data, length, &mean, &spread) : 2;
	free(data);
	if (result != 0)
		return result;
	return put_results(env, out, mean, spread) > 0 ? 0 : 4;
}
