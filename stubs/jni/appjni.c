/*
 * Stand-in for the game's native library libappJni.so (the Cocos2d-x game's C++ side and the
 * app's JNI helper, not part of this tree). Built by the pom with gcc into target/libappJni.so.
 *
 * UserAppEnv.jniCall(param, obj):
 *   "0"  returns UserAppEnv.appContext (the application);
 *   "1"  app init (UserApp), "2" networked app init (NetUserApp): recorded, returns null;
 *   "3"  encodes obj.toString() for the servers. ENCODING RULE (the hot-patch stand-in server
 *        decodes by the same rule): the UTF-8 bytes of the string written as lowercase hex, two
 *        digits per byte, nothing else ("aé" -> "61c3a9"). Null obj -> null.
 *   other values: logged, returns null.
 *
 * The game's callbacks (every native of com.weltaria.game.UserGameHelper and BluetoothGameHelper)
 * record what they get: each keeps its last arguments as text, joined by '|' (byte arrays as
 * lowercase hex), and logs the call to stderr as "[game-native] name(args)". The gold total lives
 * here: nativeChangeUserGold adds its value and returns the new total, nativeGetTotalUserGold
 * returns it. nativeIsInstallVersion answers UserApp.isFirstStartVer(null): the game counts a run
 * of a version not started before as the install version. nativeGameSocket connects over TCP to
 * ip:port, sends the message's UTF-8 bytes, closes its sending side and returns the whole reply
 * (until the peer closes; "" when the connection fails). nativeGameStaticSocket and
 * nativeGameDisconnectStaticSocket are declared but never called: not here.
 *
 * For tests only: static native String last(String name) of a class com.weltaria.game.NativeCalls
 * (declared in the test sources) answers the recorded arguments of callback `name`, or null when
 * it was never called.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_RECORDS 64
#define IO_TIMEOUT_SEC 5

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
	char name[64];
	char *args;
} records[MAX_RECORDS];
static int record_count = 0;
static jint gold_total = 0;

/* ---------- recording ---------- */

static void record(const char *name, const char *args) {
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < record_count; i++) {
		if (strcmp(records[i].name, name) == 0) break;
	}
	if (i == record_count && record_count < MAX_RECORDS) {
		snprintf(records[i].name, sizeof(records[i].name), "%s", name);
		records[i].args = NULL;
		record_count++;
	}
	if (i < record_count) {
		free(records[i].args);
		records[i].args = strdup(args);
	}
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "[game-native] %s(%s)\n", name, args);
}

/* Appends one argument as text to buf (separated by '|'); buf grows as needed. */
static void append(char **buf, const char *text) {
	size_t old = *buf ? strlen(*buf) : 0;
	size_t add = strlen(text) + (old ? 1 : 0);
	*buf = realloc(*buf, old + add + 1);
	if (old) (*buf)[old++] = '|';
	else (*buf)[0] = 0;
	strcpy(*buf + old, text);
}

static void append_jstring(JNIEnv *env, char **buf, jstring s) {
	if (s == NULL) {
		append(buf, "null");
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	append(buf, c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void append_long(char **buf, long long v) {
	char num[32];
	snprintf(num, sizeof(num), "%lld", v);
	append(buf, num);
}

static char *to_hex(const unsigned char *data, size_t len) {
	static const char digits[] = "0123456789abcdef";
	char *hex = malloc(len * 2 + 1);
	size_t i;
	for (i = 0; i < len; i++) {
		hex[i * 2] = digits[data[i] >> 4];
		hex[i * 2 + 1] = digits[data[i] & 0xf];
	}
	hex[len * 2] = 0;
	return hex;
}

static void record_args(const char *name, char *args) {
	record(name, args ? args : "");
	free(args);
}

/* ---------- Java strings as real UTF-8 ---------- */

/* The UTF-8 bytes of s (malloc'd, *len set); NULL when s is null or on error. */
static unsigned char *utf8_bytes(JNIEnv *env, jstring s, size_t *len) {
	if (s == NULL) return NULL;
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, charset);
	if ((*env)->ExceptionCheck(env) || arr == NULL) return NULL;
	*len = (size_t) (*env)->GetArrayLength(env, arr);
	unsigned char *data = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, arr, 0, (jsize) *len, (jbyte *) data);
	data[*len] = 0;
	return data;
}

static jstring new_utf8_string(JNIEnv *env, const char *data, size_t len) {
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
	return (jstring) (*env)->NewObject(env, cls, init, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

/* ---------- UserAppEnv.jniCall ---------- */

JNIEXPORT jobject JNICALL Java_com_weltaria_common_UserAppEnv_jniCall(JNIEnv *env, jobject thiz, jstring jparam, jobject obj) {
	char cmd[32] = "";
	if (jparam != NULL) {
		const char *p = (*env)->GetStringUTFChars(env, jparam, NULL);
		snprintf(cmd, sizeof(cmd), "%s", p);
		(*env)->ReleaseStringUTFChars(env, jparam, p);
	}
	if (strcmp(cmd, "0") == 0) {
		jclass cls = (*env)->FindClass(env, "com/weltaria/common/UserAppEnv");
		jfieldID fid = (*env)->GetStaticFieldID(env, cls, "appContext", "Landroid/content/Context;");
		return (*env)->GetStaticObjectField(env, cls, fid);
	}
	jstring text = NULL;
	if (obj != NULL) {
		jclass ocls = (*env)->FindClass(env, "java/lang/Object");
		jmethodID toString = (*env)->GetMethodID(env, ocls, "toString", "()Ljava/lang/String;");
		text = (jstring) (*env)->CallObjectMethod(env, obj, toString);
		if ((*env)->ExceptionCheck(env)) return NULL;
	}
	if (strcmp(cmd, "1") == 0 || strcmp(cmd, "2") == 0) {
		char *args = NULL;
		append(&args, cmd);
		append_jstring(env, &args, text);
		record_args("jniCall", args);
		return NULL;
	}
	if (strcmp(cmd, "3") == 0) {
		size_t len = 0;
		unsigned char *data = utf8_bytes(env, text, &len);
		if (data == NULL) return NULL;
		char *hex = to_hex(data, len);
		jstring res = (*env)->NewStringUTF(env, hex);
		free(hex);
		free(data);
		return res;
	}
	fprintf(stderr, "[game-native] jniCall: unknown call \"%s\"\n", cmd);
	return NULL;
}

/* ---------- game callbacks: UserGameHelper ---------- */

static void record_int(const char *name, long long v) {
	char *args = NULL;
	append_long(&args, v);
	record_args(name, args);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_UserGameHelper_nativeAfterShareApp(JNIEnv *env, jclass cls, jint shareId) {
	record_int("nativeAfterShareApp", shareId);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_UserGameHelper_nativeAfterComment(JNIEnv *env, jclass cls) {
	record("nativeAfterComment", "");
}

JNIEXPORT void JNICALL Java_com_weltaria_game_UserGameHelper_nativeAfterVideo(JNIEnv *env, jclass cls, jint videoFlag) {
	record_int("nativeAfterVideo", videoFlag);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_UserGameHelper_nativeSetVideoButtonStatus(JNIEnv *env, jclass cls, jint status) {
	record_int("nativeSetVideoButtonStatus", status);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_UserGameHelper_nativeBackKeyBoard(JNIEnv *env, jclass cls) {
	record("nativeBackKeyBoard", "");
}

JNIEXPORT void JNICALL Java_com_weltaria_game_UserGameHelper_nativeTrackPayResultToServer(JNIEnv *env, jclass cls,
		jstring ordrID, jstring ordrStatus, jstring failMsg, jstring sdkOrdrID, jlong finishDate, jstring receipt) {
	char *args = NULL;
	append_jstring(env, &args, ordrID);
	append_jstring(env, &args, ordrStatus);
	append_jstring(env, &args, failMsg);
	append_jstring(env, &args, sdkOrdrID);
	append_long(&args, finishDate);
	append_jstring(env, &args, receipt);
	record_args("nativeTrackPayResultToServer", args);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_UserGameHelper_nativeLoginCallback(JNIEnv *env, jclass cls, jint error, jstring str) {
	char *args = NULL;
	append_long(&args, error);
	append_jstring(env, &args, str);
	record_args("nativeLoginCallback", args);
}

JNIEXPORT jint JNICALL Java_com_weltaria_game_UserGameHelper_nativeGetTotalUserGold(JNIEnv *env, jclass cls) {
	jint total;
	pthread_mutex_lock(&lock);
	total = gold_total;
	pthread_mutex_unlock(&lock);
	return total;
}

JNIEXPORT jint JNICALL Java_com_weltaria_game_UserGameHelper_nativeChangeUserGold(JNIEnv *env, jclass cls, jint nVal) {
	jint total;
	pthread_mutex_lock(&lock);
	gold_total += nVal;
	total = gold_total;
	pthread_mutex_unlock(&lock);
	record_int("nativeChangeUserGold", nVal);
	return total;
}

JNIEXPORT jboolean JNICALL Java_com_weltaria_game_UserGameHelper_nativeIsInstallVersion(JNIEnv *env, jclass cls) {
	jclass app = (*env)->FindClass(env, "com/weltaria/common/UserApp");
	if (app == NULL) return JNI_FALSE;
	jmethodID first = (*env)->GetStaticMethodID(env, app, "isFirstStartVer", "(Landroid/content/Context;)Z");
	if (first == NULL) return JNI_FALSE;
	jboolean res = (*env)->CallStaticBooleanMethod(env, app, first, NULL);
	record_int("nativeIsInstallVersion", res);
	return res;
}

/* ---------- game socket ---------- */

static int tcp_connect(const char *ip, int port) {
	struct addrinfo hints, *res, *ai;
	char service[16];
	int fd = -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	if (getaddrinfo(ip, service, &hints, &res) != 0) return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) continue;
		struct timeval tv = { IO_TIMEOUT_SEC, 0 };
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv)); /* also bounds connect() on Linux */
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

static int send_all(int fd, const unsigned char *data, size_t len) {
	while (len > 0) {
		ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
		if (n <= 0) return -1;
		data += n;
		len -= (size_t) n;
	}
	return 0;
}

/* Reads until the peer closes (until_eof) or once; returns malloc'd bytes, *len set. */
static char *recv_reply(int fd, int until_eof, size_t *len) {
	size_t cap = 4096;
	char *buf = malloc(cap);
	*len = 0;
	for (;;) {
		if (*len == cap) buf = realloc(buf, cap *= 2);
		ssize_t n = recv(fd, buf + *len, cap - *len, 0);
		if (n <= 0) break;
		*len += (size_t) n;
		if (!until_eof) break;
	}
	return buf;
}

static char *jstring_copy(JNIEnv *env, jstring s) {
	if (s == NULL) return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

JNIEXPORT jstring JNICALL Java_com_weltaria_game_UserGameHelper_nativeGameSocket(JNIEnv *env, jclass cls, jstring msg, jstring ip, jint port) {
	char *host = jstring_copy(env, ip);
	size_t len = 0, rlen = 0;
	unsigned char *data = utf8_bytes(env, msg, &len);
	char *args = NULL;
	append_jstring(env, &args, msg);
	append(&args, host);
	append_long(&args, port);
	record_args("nativeGameSocket", args);
	int fd = tcp_connect(host, port);
	jstring res;
	if (fd < 0 || (data && send_all(fd, data, len) != 0)) {
		fprintf(stderr, "[game-native] nativeGameSocket: no connection to %s:%d\n", host, port);
		res = (*env)->NewStringUTF(env, "");
	} else {
		shutdown(fd, SHUT_WR);
		char *reply = recv_reply(fd, 1, &rlen);
		res = new_utf8_string(env, reply, rlen);
		free(reply);
	}
	if (fd >= 0) close(fd);
	free(data);
	free(host);
	return res;
}

/* ---------- game callbacks: BluetoothGameHelper ---------- */

static void record_str(JNIEnv *env, const char *name, jstring s) {
	char *args = NULL;
	append_jstring(env, &args, s);
	record_args(name, args);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_BluetoothGameHelper_nativeOnOpenBluetoothComplate(JNIEnv *env, jclass cls, jint code) {
	record_int("nativeOnOpenBluetoothComplate", code);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_BluetoothGameHelper_nativeOnConnectNewClient(JNIEnv *env, jclass cls, jstring name) {
	record_str(env, "nativeOnConnectNewClient", name);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_BluetoothGameHelper_nativeOnConnectionServerComplate(JNIEnv *env, jclass cls, jint code, jstring name) {
	char *args = NULL;
	append_long(&args, code);
	append_jstring(env, &args, name);
	record_args("nativeOnConnectionServerComplate", args);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_BluetoothGameHelper_nativeOnCreateServerComplate(JNIEnv *env, jclass cls, jint code) {
	record_int("nativeOnCreateServerComplate", code);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_BluetoothGameHelper_nativeOnDisConnect(JNIEnv *env, jclass cls) {
	record("nativeOnDisConnect", "");
}

JNIEXPORT void JNICALL Java_com_weltaria_game_BluetoothGameHelper_nativeOnReceiveMsgComplate(JNIEnv *env, jclass cls, jbyteArray msg) {
	if (msg == NULL) {
		record("nativeOnReceiveMsgComplate", "null");
		return;
	}
	jsize len = (*env)->GetArrayLength(env, msg);
	unsigned char *data = malloc((size_t) len + 1);
	(*env)->GetByteArrayRegion(env, msg, 0, len, (jbyte *) data);
	record_args("nativeOnReceiveMsgComplate", to_hex(data, (size_t) len));
	free(data);
}

JNIEXPORT void JNICALL Java_com_weltaria_game_BluetoothGameHelper_nativeOnScanDeviceEnd(JNIEnv *env, jclass cls) {
	record("nativeOnScanDeviceEnd", "");
}

JNIEXPORT void JNICALL Java_com_weltaria_game_BluetoothGameHelper_nativeOnScanDevice(JNIEnv *env, jclass cls, jstring deviceName) {
	record_str(env, "nativeOnScanDevice", deviceName);
}

/* ---------- test-only reader of the records ---------- */

JNIEXPORT jstring JNICALL Java_com_weltaria_game_NativeCalls_last(JNIEnv *env, jclass cls, jstring name) {
	char *key = jstring_copy(env, name);
	jstring res = NULL;
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < record_count; i++) {
		if (strcmp(records[i].name, key) == 0 && records[i].args != NULL) {
			res = (*env)->NewStringUTF(env, records[i].args);
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	free(key);
	return res;
}
