/*
 * libcrashlog: the native side of cn.brivovia.gamemanagerhd.err.NativeCrashLogger.
 *
 *   setErrorDir(dir)  remembers the folder for native crash reports. On Android it also installs
 *   handlers for SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT and SIGSTKFLT that write a report named
 *   <milliseconds>.stacktrace into that folder (CrashReporter lists *.stacktrace there, posts the
 *   newest and deletes them), then hand the signal on to the handler that was there before.
 *
 * Built for the host (no __ANDROID__), it only records the folder: the JVM that runs the tests
 * uses SIGSEGV itself, so its handlers must not be replaced.
 */
#include <jni.h>
#include <string.h>

static char errorDir[1024];

#ifdef __ANDROID__
#include <fcntl.h>
#include <stdint.h>
#include <signal.h>
#include <time.h>
#include <unistd.h>

static const int crashSignals[] = { SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT, SIGSTKFLT };
#define SIGNAL_COUNT ((int) (sizeof(crashSignals) / sizeof(crashSignals[0])))
static struct sigaction oldActions[SIGNAL_COUNT];
static int installed;

/* Only async-signal-safe calls below: no malloc, no stdio. */
static size_t put_str(char *buf, size_t pos, size_t cap, const char *s) {
	while (*s && pos + 1 < cap) {
		buf[pos++] = *s++;
	}
	buf[pos] = '\0';
	return pos;
}

static size_t put_num(char *buf, size_t pos, size_t cap, unsigned long long v, int base) {
	char tmp[32];
	int n = 0;
	do {
		tmp[n++] = "0123456789abcdef"[v % base];
		v /= base;
	} while (v && n < (int) sizeof(tmp));
	while (n > 0 && pos + 1 < cap) {
		buf[pos++] = tmp[--n];
	}
	buf[pos] = '\0';
	return pos;
}

static void on_crash(int sig, siginfo_t *info, void *context) {
	char path[1200], text[256];
	size_t n;
	struct timespec ts;
	int fd, i;
	clock_gettime(CLOCK_REALTIME, &ts);
	n = put_str(path, 0, sizeof(path), errorDir);
	n = put_str(path, n, sizeof(path), "/");
	n = put_num(path, n, sizeof(path), (unsigned long long) ts.tv_sec * 1000ULL + (unsigned long long) (ts.tv_nsec / 1000000), 10);
	put_str(path, n, sizeof(path), ".stacktrace");
	fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
	if (fd >= 0) {
		n = put_str(text, 0, sizeof(text), "Native crash: signal ");
		n = put_num(text, n, sizeof(text), (unsigned long long) sig, 10);
		n = put_str(text, n, sizeof(text), ", code ");
		n = put_num(text, n, sizeof(text), (unsigned long long) (info ? info->si_code : 0), 10);
		n = put_str(text, n, sizeof(text), ", fault address 0x");
		n = put_num(text, n, sizeof(text), (unsigned long long) (uintptr_t) (info ? info->si_addr : 0), 16);
		n = put_str(text, n, sizeof(text), ", pid ");
		n = put_num(text, n, sizeof(text), (unsigned long long) getpid(), 10);
		n = put_str(text, n, sizeof(text), ", tid ");
		n = put_num(text, n, sizeof(text), (unsigned long long) gettid(), 10);
		n = put_str(text, n, sizeof(text), "\n");
		write(fd, text, n);
		close(fd);
	}
	/* Hand on to the previous handler (the system's debuggerd/default). */
	for (i = 0; i < SIGNAL_COUNT; i++) {
		if (crashSignals[i] == sig) {
			sigaction(sig, &oldActions[i], NULL);
			break;
		}
	}
	(void) context;
	raise(sig);
}

static void install_handlers(void) {
	struct sigaction sa;
	int i;
	if (installed) {
		return;
	}
	memset(&sa, 0, sizeof(sa));
	sigemptyset(&sa.sa_mask);
	sa.sa_sigaction = on_crash;
	sa.sa_flags = SA_SIGINFO | SA_ONSTACK;
	for (i = 0; i < SIGNAL_COUNT; i++) {
		sigaction(crashSignals[i], &sa, &oldActions[i]);
	}
	installed = 1;
}
#endif

JNIEXPORT void JNICALL Java_cn_brivovia_gamemanagerhd_err_NativeCrashLogger_setErrorDir(JNIEnv *env, jclass cls, jstring dir) {
	const char *p;
	(void) cls;
	if (dir == NULL) {
		return;
	}
	p = (*env)->GetStringUTFChars(env, dir, NULL);
	if (p == NULL) {
		return;
	}
	strncpy(errorDir, p, sizeof(errorDir) - 1);
	errorDir[sizeof(errorDir) - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, dir, p);
#ifdef __ANDROID__
	install_handlers();
#endif
}
