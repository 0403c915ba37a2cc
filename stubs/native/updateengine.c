/*
 * Stand-in for the native update engine (libupdateengine.so), which is the game engine's own and
 * is not rebuilt here. It checks no update server: the local resource version is reported as both
 * the current and the latest one, and the update ends at once.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The version attribute of <dir>/.version.meta, or -1 where there is none. */
static int read_version(const char *dir)
{
	char path[4096], text[4096];
	snprintf(path, sizeof path, "%s/.version.meta", dir);
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return -1;
	size_t n = fread(text, 1, sizeof text - 1, f);
	fclose(f);
	text[n] = '\0';
	char *root = strstr(text, "?>"); /* skip an XML declaration and its own version */
	char *attr = strstr(root != NULL ? root : text, "version=\"");
	return attr != NULL ? atoi(attr + strlen("version=\"")) : -1;
}

static void notify(JNIEnv *env, jclass cls, const char *name, const char *arg)
{
	if (arg == NULL) {
		(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, name, "()V"));
	} else {
		jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "(Ljava/lang/String;)V");
		(*env)->CallStaticVoidMethod(env, cls, m, (*env)->NewStringUTF(env, arg));
	}
}

JNIEXPORT jint JNICALL
Java_com_tortatix_mini_updateengine_UpdateEngineActivity_getDocResVersion(JNIEnv *env, jclass cls, jstring path)
{
	const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
	int version = read_version(dir);
	(*env)->ReleaseStringUTFChars(env, path, dir);
	return version;
}

JNIEXPORT void JNICALL
Java_com_tortatix_mini_updateengine_UpdateEngineActivity_nativeStartResourceUpdate(JNIEnv *env, jclass cls)
{
	jmethodID out = (*env)->GetStaticMethodID(env, cls, "getAssetsOutDir", "()Ljava/lang/String;");
	jstring dir = (jstring) (*env)->CallStaticObjectMethod(env, cls, out);
	const char *outdir = (*env)->GetStringUTFChars(env, dir, NULL);
	char artres[4096], version[16];
	snprintf(artres, sizeof artres, "%s/artres", outdir);
	(*env)->ReleaseStringUTFChars(env, dir, outdir);
	snprintf(version, sizeof version, "%d", read_version(artres));
	notify(env, cls, "NotifyLocalVersion", version);
	notify(env, cls, "NotifyLatestVersion", version);
	notify(env, cls, "NotifyEnd", NULL);
}

JNIEXPORT void JNICALL
Java_com_tortatix_mini_updateengine_UpdateEngineActivity_nativeContinueResourceUpdate(JNIEnv *env, jclass cls)
{
	notify(env, cls, "NotifyEnd", NULL);
}
