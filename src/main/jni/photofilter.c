/*
 * libphotofilter: the native side of cn.brivovia.gamemanagerhd.ui.BitmapBlur.
 *
 *   calcFastBlur(buf, w, h, radius)  a box blur of ARGB pixels, run twice (horizontal then
 *   vertical passes each time, which comes close to a Gaussian); returns a new int[w*h].
 *   Each output pixel is the mean of the (2*radius+1) pixels around it in a row or column, with
 *   the edge pixels repeated past the border. All four channels are blurred.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* One pass along lines: n lines of len pixels, step between pixels of a line, stride between lines. */
static void box_pass(const uint32_t *src, uint32_t *dst, int n, int len, int step, int stride, int r) {
	int line, i, c;
	int div = 2 * r + 1;
	for (line = 0; line < n; line++) {
		const uint32_t *in = src + (size_t) line * stride;
		uint32_t *out = dst + (size_t) line * stride;
		uint32_t sum[4] = { 0, 0, 0, 0 };
		for (i = -r; i <= r; i++) {
			int k = i < 0 ? 0 : (i >= len ? len - 1 : i);
			uint32_t p = in[(size_t) k * step];
			for (c = 0; c < 4; c++) {
				sum[c] += (p >> (c * 8)) & 0xff;
			}
		}
		for (i = 0; i < len; i++) {
			int addIdx = i + r + 1, subIdx = i - r;
			uint32_t pa, ps;
			out[(size_t) i * step] = ((sum[3] / div) << 24) | ((sum[2] / div) << 16) | ((sum[1] / div) << 8) | (sum[0] / div);
			if (addIdx >= len) {
				addIdx = len - 1;
			}
			if (subIdx < 0) {
				subIdx = 0;
			}
			pa = in[(size_t) addIdx * step];
			ps = in[(size_t) subIdx * step];
			for (c = 0; c < 4; c++) {
				sum[c] += ((pa >> (c * 8)) & 0xff) - ((ps >> (c * 8)) & 0xff);
			}
		}
	}
}

JNIEXPORT jintArray JNICALL Java_cn_brivovia_gamemanagerhd_ui_BitmapBlur_calcFastBlur(JNIEnv *env, jclass cls, jintArray buf, jint w, jint h, jint radius) {
	size_t count;
	uint32_t *a, *b;
	jintArray result;
	int pass;
	(void) cls;
	if (buf == NULL || w <= 0 || h <= 0) {
		return (*env)->NewIntArray(env, 0);
	}
	count = (size_t) w * (size_t) h;
	result = (*env)->NewIntArray(env, (jsize) count);
	if (result == NULL) {
		return NULL;
	}
	a = (uint32_t *) malloc(count * sizeof(uint32_t));
	b = (uint32_t *) malloc(count * sizeof(uint32_t));
	if (a == NULL || b == NULL) {
		free(a);
		free(b);
		return result;
	}
	memset(a, 0, count * sizeof(uint32_t));
	{
		jsize have = (*env)->GetArrayLength(env, buf);
		(*env)->GetIntArrayRegion(env, buf, 0, have < (jsize) count ? have : (jsize) count, (jint *) a);
	}
	if (radius > 0) {
		for (pass = 0; pass < 2; pass++) {
			box_pass(a, b, h, w, 1, w, radius);   /* rows */
			box_pass(b, a, w, h, w, 1, radius);   /* columns */
		}
	}
	(*env)->SetIntArrayRegion(env, result, 0, (jsize) count, (const jint *) a);
	free(a);
	free(b);
	return result;
}
