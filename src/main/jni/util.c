/*
 * libutil: the native side of cn.brivovia.gamemanagerhd.util.NativeUtil.
 *
 *   fileExists(path)     true for an existing file or folder, false for null or a missing path
 *   lastAccessTime(path) the file's last access time (st_atime) in seconds, 0 on error
 *   getMd5(s)            MD5 of the string's UTF-8 bytes as 32 lower-case hex digits; null for null
 *   getMd5Treated(s)     the same digest for input that may be missing: null is treated as ""
 *                        (signDataSync passes BrivoViaClientApplication.deviceInfo, which is null
 *                        until the async init has run), so it never returns null
 *
 * Portable C only; MD5 (RFC 1321) is written out here so nothing else is linked.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* ---- MD5 ---- */

typedef struct {
	uint32_t state[4];
	uint64_t length;          /* bytes hashed so far */
	unsigned char block[64];
	size_t used;              /* bytes waiting in block */
} md5_ctx;

static const uint32_t md5_k[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};

static const unsigned char md5_r[64] = {
	7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
	5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
	4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
	6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void md5_init(md5_ctx *c) {
	c->state[0] = 0x67452301;
	c->state[1] = 0xefcdab89;
	c->state[2] = 0x98badcfe;
	c->state[3] = 0x10325476;
	c->length = 0;
	c->used = 0;
}

static void md5_block(md5_ctx *c, const unsigned char *p) {
	uint32_t m[16], a = c->state[0], b = c->state[1], cc = c->state[2], d = c->state[3];
	int i;
	for (i = 0; i < 16; i++) {
		m[i] = (uint32_t) p[i * 4] | ((uint32_t) p[i * 4 + 1] << 8)
			| ((uint32_t) p[i * 4 + 2] << 16) | ((uint32_t) p[i * 4 + 3] << 24);
	}
	for (i = 0; i < 64; i++) {
		uint32_t f, t;
		int g;
		if (i < 16) {
			f = (b & cc) | (~b & d);
			g = i;
		} else if (i < 32) {
			f = (d & b) | (~d & cc);
			g = (5 * i + 1) & 15;
		} else if (i < 48) {
			f = b ^ cc ^ d;
			g = (3 * i + 5) & 15;
		} else {
			f = cc ^ (b | ~d);
			g = (7 * i) & 15;
		}
		t = d;
		d = cc;
		cc = b;
		f = a + f + md5_k[i] + m[g];
		b = b + ((f << md5_r[i]) | (f >> (32 - md5_r[i])));
		a = t;
	}
	c->state[0] += a;
	c->state[1] += b;
	c->state[2] += cc;
	c->state[3] += d;
}

static void md5_update(md5_ctx *c, const unsigned char *p, size_t n) {
	c->length += n;
	while (n > 0) {
		size_t take = 64 - c->used;
		if (take > n) {
			take = n;
		}
		memcpy(c->block + c->used, p, take);
		c->used += take;
		p += take;
		n -= take;
		if (c->used == 64) {
			md5_block(c, c->block);
			c->used = 0;
		}
	}
}

static void md5_final(md5_ctx *c, unsigned char out[16]) {
	uint64_t bits = c->length * 8;
	unsigned char pad = 0x80, zero = 0, len[8];
	int i;
	md5_update(c, &pad, 1);
	while (c->used != 56) {
		md5_update(c, &zero, 1);
	}
	for (i = 0; i < 8; i++) {
		len[i] = (unsigned char) (bits >> (8 * i));
	}
	md5_update(c, len, 8);
	for (i = 0; i < 16; i++) {
		out[i] = (unsigned char) (c->state[i / 4] >> (8 * (i % 4)));
	}
}

/* ---- Java strings ---- */

/*
 * The string as standard UTF-8 (GetStringUTFChars gives the JVM's modified form, which differs
 * for U+0000 and characters outside the BMP). The caller frees the result; NULL if out of memory.
 */
static unsigned char *to_utf8(JNIEnv *env, jstring s, size_t *outLen) {
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *chars = (*env)->GetStringChars(env, s, NULL);
	unsigned char *buf;
	size_t len = 0;
	jsize i;
	if (chars == NULL) {
		return NULL;
	}
	buf = (unsigned char *) malloc((size_t) n * 3 + 1);
	if (buf == NULL) {
		(*env)->ReleaseStringChars(env, s, chars);
		return NULL;
	}
	for (i = 0; i < n; i++) {
		uint32_t cp = chars[i];
		if (cp >= 0xd800 && cp <= 0xdbff && i + 1 < n && chars[i + 1] >= 0xdc00 && chars[i + 1] <= 0xdfff) {
			cp = 0x10000 + ((cp - 0xd800) << 10) + (chars[i + 1] - 0xdc00);
			i++;
		}
		if (cp < 0x80) {
			buf[len++] = (unsigned char) cp;
		} else if (cp < 0x800) {
			buf[len++] = (unsigned char) (0xc0 | (cp >> 6));
			buf[len++] = (unsigned char) (0x80 | (cp & 0x3f));
		} else if (cp < 0x10000) {
			buf[len++] = (unsigned char) (0xe0 | (cp >> 12));
			buf[len++] = (unsigned char) (0x80 | ((cp >> 6) & 0x3f));
			buf[len++] = (unsigned char) (0x80 | (cp & 0x3f));
		} else {
			buf[len++] = (unsigned char) (0xf0 | (cp >> 18));
			buf[len++] = (unsigned char) (0x80 | ((cp >> 12) & 0x3f));
			buf[len++] = (unsigned char) (0x80 | ((cp >> 6) & 0x3f));
			buf[len++] = (unsigned char) (0x80 | (cp & 0x3f));
		}
	}
	(*env)->ReleaseStringChars(env, s, chars);
	buf[len] = '\0';
	*outLen = len;
	return buf;
}

static jstring md5_hex(JNIEnv *env, const unsigned char *data, size_t len) {
	static const char digits[] = "0123456789abcdef";
	unsigned char digest[16];
	char hex[33];
	md5_ctx c;
	int i;
	md5_init(&c);
	md5_update(&c, data, len);
	md5_final(&c, digest);
	for (i = 0; i < 16; i++) {
		hex[i * 2] = digits[digest[i] >> 4];
		hex[i * 2 + 1] = digits[digest[i] & 15];
	}
	hex[32] = '\0';
	return (*env)->NewStringUTF(env, hex);
}

/* ---- natives ---- */

/* stat() of a Java path; -1 for null. */
static int stat_path(JNIEnv *env, jstring path, struct stat *st) {
	unsigned char *p;
	size_t len;
	int rc;
	if (path == NULL) {
		return -1;
	}
	p = to_utf8(env, path, &len);
	if (p == NULL) {
		return -1;
	}
	rc = stat((const char *) p, st);
	free(p);
	return rc;
}

JNIEXPORT jboolean JNICALL Java_cn_brivovia_gamemanagerhd_util_NativeUtil_fileExists(JNIEnv *env, jclass cls, jstring path) {
	struct stat st;
	(void) cls;
	return stat_path(env, path, &st) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_cn_brivovia_gamemanagerhd_util_NativeUtil_lastAccessTime(JNIEnv *env, jclass cls, jstring path) {
	struct stat st;
	(void) cls;
	return stat_path(env, path, &st) == 0 ? (jlong) st.st_atime : 0;
}

JNIEXPORT jstring JNICALL Java_cn_brivovia_gamemanagerhd_util_NativeUtil_getMd5(JNIEnv *env, jclass cls, jstring s) {
	unsigned char *data;
	size_t len = 0;
	jstring result;
	(void) cls;
	if (s == NULL) {
		return NULL;
	}
	data = to_utf8(env, s, &len);
	if (data == NULL) {
		return NULL;
	}
	result = md5_hex(env, data, len);
	free(data);
	return result;
}

JNIEXPORT jstring JNICALL Java_cn_brivovia_gamemanagerhd_util_NativeUtil_getMd5Treated(JNIEnv *env, jclass cls, jstring s) {
	if (s == NULL) {
		return md5_hex(env, (const unsigned char *) "", 0);
	}
	return Java_cn_brivovia_gamemanagerhd_util_NativeUtil_getMd5(env, cls, s);
}
