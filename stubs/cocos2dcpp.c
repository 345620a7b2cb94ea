/*
 * Stand-in for libcocos2dcpp.so, the game itself (cocos2d-x engine and game in C++), which is not
 * part of this project. It does only what TimestampService declares: init keeps the game's
 * writable folder; call, while the game runs in the background, reads <folder>/timestamps, lines
 * "TL|JH|KJ|DJ <epoch milliseconds>" (when stamina, crystal cores, tech points and items are
 * full), posts notifyTL/JH/KJ/DJ for each time that has passed and writes the file back without
 * those lines.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>

static char folder[4096];

JNIEXPORT void JNICALL Java_org_cocos2dx_service_TimestampService_init(JNIEnv *env, jclass cls,
		jstring path) {
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(folder, sizeof folder, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_service_TimestampService_call(JNIEnv *env, jclass cls,
		jobject context) {
	static const char *kinds[] = { "TL", "JH", "KJ", "DJ" };
	jclass commons = (*env)->FindClass(env, "org/cocos2dx/common/Commons");
	jmethodID background = (*env)->GetStaticMethodID(env, commons, "isGameBackgroundRunning",
			"(Landroid/content/Context;)Z");
	if (!(*env)->CallStaticBooleanMethod(env, commons, background, context)) {
		return;
	}
	char file[4200], line[256], kind[8], method[16], kept[65536] = "";
	snprintf(file, sizeof file, "%s/timestamps", folder);
	FILE *f = fopen(file, "r");
	if (f == NULL) {
		return;
	}
	struct timeval tv;
	gettimeofday(&tv, NULL);
	long long now = tv.tv_sec * 1000LL + tv.tv_usec / 1000, when;
	while (fgets(line, sizeof line, f)) {
		int passed = sscanf(line, "%7s %lld", kind, &when) == 2 && when <= now;
		for (int i = 0; passed && i < 4; i++) {
			if (strcmp(kind, kinds[i]) == 0) {
				snprintf(method, sizeof method, "notify%s", kind);
				jmethodID notify = (*env)->GetStaticMethodID(env, cls, method,
						"(Landroid/content/Context;)V");
				(*env)->CallStaticVoidMethod(env, cls, notify, context);
				if ((*env)->ExceptionCheck(env)) {
					fclose(f);
					return;
				}
				line[0] = '\0';
			}
		}
		strncat(kept, line, sizeof kept - strlen(kept) - 1);
	}
	fclose(f);
	f = fopen(file, "w");
	if (f != NULL) {
		fputs(kept, f);
		fclose(f);
	}
}
