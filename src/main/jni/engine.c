/* The native engine: the catalogue server's URLs.
 * SERVER is the environment variable ENGINE_SERVER, else http://localhost:8080. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static const char *server(void)
{
	const char *value = getenv("ENGINE_SERVER");
	return value && *value ? value : "http://localhost:8080";
}

/* format takes SERVER, then the texts of first, second and third, in that order */
static jobject url(JNIEnv *env, const char *format, jstring first, jstring second, jstring third)
{
	jstring args[3] = { first, second, third };
	const char *text[3] = { "", "", "" };
	for (int i = 0; i < 3; i++)
		if (args[i])
			text[i] = (*env)->GetStringUTFChars(env, args[i], NULL);
	int size = snprintf(NULL, 0, format, server(), text[0], text[1], text[2]) + 1;
	char *buffer = malloc(size);
	snprintf(buffer, size, format, server(), text[0], text[1], text[2]);
	for (int i = 0; i < 3; i++)
		if (args[i])
			(*env)->ReleaseStringUTFChars(env, args[i], text[i]);
	jstring result = (*env)->NewStringUTF(env, buffer);
	free(buffer);
	return result;
}

JNIEXPORT jobject JNICALL Java_com_galdanix_android_engine_Engine_GetSearchXML(JNIEnv *env, jclass cls, jstring app)
{
	return url(env, "%s/search?app=%s", app, NULL, NULL);
}

JNIEXPORT jobject JNICALL Java_com_galdanix_android_engine_Engine_GetStreamVideo(JNIEnv *env, jclass cls, jstring episode, jstring id, jstring app)
{
	return url(env, "%s/video/%s/%s.mp4?app=%s", id, episode, app);
}

JNIEXPORT jobject JNICALL Java_com_galdanix_android_engine_Engine_UrlGetAdd(JNIEnv *env, jclass cls, jstring id)
{
	return url(env, "%s/list?id=%s", id, NULL, NULL);
}

JNIEXPORT jobject JNICALL Java_com_galdanix_android_engine_Engine_UrlGetMobId(JNIEnv *env, jclass cls, jstring id)
{
	return url(env, "%s/key?id=%s", id, NULL, NULL);
}
