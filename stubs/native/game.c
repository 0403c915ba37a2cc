/*
 * Stand-in for the native game (libgame.so), which is the game engine's own and is not rebuilt
 * here. It holds JniProxy's native methods and prints what each receives in the app's log (tag
 * "libgame").
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "libgame"), (*env)->NewStringUTF(env, line));
}

static void print_strings(JNIEnv *env, const char *name, jstring *args, int count)
{
	char line[2048];
	size_t n = snprintf(line, sizeof line, "%s(", name);
	for (int i = 0; i < count && n < sizeof line; i++) {
		const char *s = args[i] != NULL ? (*env)->GetStringUTFChars(env, args[i], NULL) : NULL;
		n += snprintf(line + n, sizeof line - n, "%s%s", i > 0 ? ", " : "", s != NULL ? s : "null");
		if (s != NULL)
			(*env)->ReleaseStringUTFChars(env, args[i], s);
	}
	if (n < sizeof line - 1)
		strcat(line, ")");
	say(env, line);
}

static void print_int(JNIEnv *env, const char *name, jint value)
{
	char line[256];
	snprintf(line, sizeof line, "%s(%d)", name, value);
	say(env, line);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
	say(env, "loaded");
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_chuhan_JniProxy_nativeOnLogined(JNIEnv *env, jclass cls, jint status)
{
	print_int(env, "nativeOnLogined", status);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_chuhan_JniProxy_nativeOnPurchaseSuccess(JNIEnv *env, jclass cls,
		jstring billID, jstring packageName, jstring productID, jstring token)
{
	jstring args[] = { billID, packageName, productID, token };
	print_strings(env, "nativeOnPurchaseSuccess", args, 4);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_chuhan_JniProxy_nativeSetMAC(JNIEnv *env, jclass cls, jstring mac)
{
	print_strings(env, "nativeSetMAC", &mac, 1);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_chuhan_JniProxy_nativeSetPostWeiboSuccess(JNIEnv *env, jclass cls)
{
	print_strings(env, "nativeSetPostWeiboSuccess", NULL, 0);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_chuhan_JniProxy_nativeSetScreenShotCompleted(JNIEnv *env, jclass cls)
{
	print_strings(env, "nativeSetScreenShotCompleted", NULL, 0);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_chuhan_JniProxy_nativeOnGuestRegistered(JNIEnv *env, jclass cls, jint status)
{
	print_int(env, "nativeOnGuestRegistered", status);
}

JNIEXPORT void JNICALL Java_com_tortatix_mini_chuhan_JniProxy_nativeOnLogout(JNIEnv *env, jclass cls)
{
	print_strings(env, "nativeOnLogout", NULL, 0);
}
