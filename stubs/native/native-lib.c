/*
 * Stand-in for the voice engine behind JniService's native methods (libnative-lib.so), which can't
 * be had here. It recognises and plays no speech: it remembers what the app tells it and calls
 * the registered callbacks when VoiceCloud (stubs/host), playing the voice cloud's part, makes it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define SERVICE(name) Java_com_jaltatia_vantage_avenger_service_JniService_##name
#define CLOUD(name) Java_com_jaltatia_vantage_avenger_standin_VoiceCloud_##name
#define MAX_CALLBACKS 16
#define MAX_STREAMS 16

typedef struct {
    jobject callbacks[MAX_CALLBACKS];
    jobject focus[MAX_CALLBACKS];
} Registry;

static Registry dialogCallbacks, cardCallbacks, alarmCallbacks;
static jobject indicatorCallback, volumeCallback;
static int initialized, dialogActive, micOn, speechConfirmation, wakewordConfirmation, doNotDisturb;
static int firmwareVersion, lastCallId = -1, lastCallState = -1;
static int volumes[MAX_STREAMS];
static char accessToken[8192], timeZone[256], lastCommand[64];

static void copyString(JNIEnv *env, jstring value, char *target, size_t size) {
    target[0] = '\0';
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(target, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static void add(JNIEnv *env, Registry *registry, jobject callback, jobject focus) {
    int free = -1;
    for (int i = 0; i < MAX_CALLBACKS; i++) {
        if (registry->callbacks[i] == NULL) {
            if (free < 0) free = i;
        } else if ((*env)->IsSameObject(env, registry->callbacks[i], callback)) {
            return;
        }
    }
    if (callback != NULL && free >= 0) {
        registry->callbacks[free] = (*env)->NewGlobalRef(env, callback);
        registry->focus[free] = focus == NULL ? NULL : (*env)->NewGlobalRef(env, focus);
    }
}

static void removeAt(JNIEnv *env, Registry *registry, int i) {
    (*env)->DeleteGlobalRef(env, registry->callbacks[i]);
    if (registry->focus[i] != NULL) (*env)->DeleteGlobalRef(env, registry->focus[i]);
    registry->callbacks[i] = NULL;
    registry->focus[i] = NULL;
}

static void removeCallback(JNIEnv *env, Registry *registry, jobject callback) {
    for (int i = 0; i < MAX_CALLBACKS; i++) {
        if (registry->callbacks[i] != NULL && (*env)->IsSameObject(env, registry->callbacks[i], callback)) {
            removeAt(env, registry, i);
        }
    }
}

static void clear(JNIEnv *env, Registry *registry) {
    for (int i = 0; i < MAX_CALLBACKS; i++) {
        if (registry->callbacks[i] != NULL) removeAt(env, registry, i);
    }
}

static void setSingle(JNIEnv *env, jobject *slot, jobject callback) {
    if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
    *slot = callback == NULL ? NULL : (*env)->NewGlobalRef(env, callback);
}

static void removeAll(JNIEnv *env) {
    clear(env, &dialogCallbacks);
    clear(env, &cardCallbacks);
    clear(env, &alarmCallbacks);
    setSingle(env, &indicatorCallback, NULL);
    setSingle(env, &volumeCallback, NULL);
}

/* Calls a no-argument void method on every callback of the registry; stops at a Java exception. */
static void notifyAll(JNIEnv *env, Registry *registry, const char *method) {
    for (int i = 0; i < MAX_CALLBACKS && !(*env)->ExceptionCheck(env); i++) {
        jobject callback = registry->callbacks[i];
        if (callback != NULL) {
            jclass type = (*env)->GetObjectClass(env, callback);
            (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, type, method, "()V"));
            (*env)->DeleteLocalRef(env, type);
        }
    }
}

static void dialogState(JNIEnv *env, const char *method) {
    dialogActive = strcmp(method, "onIdle") != 0 && strcmp(method, "onFinished") != 0;
    notifyAll(env, &dialogCallbacks, method);
}

static void command(const char *name) {
    snprintf(lastCommand, sizeof lastCommand, "%s", name);
}

#define COMMAND(name) JNIEXPORT void JNICALL SERVICE(name)(JNIEnv *env, jobject thiz) { command(#name); }

/* JniService's native methods */

JNIEXPORT jint JNICALL SERVICE(initializeJNI)(JNIEnv *env, jobject thiz, jstring configFilePath, jobject level) {
    char path[4096];
    copyString(env, configFilePath, path, sizeof path);
    FILE *config = fopen(path, "r");
    if (config == NULL) {
        return -1;
    }
    fclose(config);
    initialized = 1;
    return 0;
}

JNIEXPORT void JNICALL SERVICE(destroyNative)(JNIEnv *env, jobject thiz) {
    removeAll(env);
    initialized = 0;
    dialogActive = 0;
}

JNIEXPORT void JNICALL SERVICE(addCardCallback)(JNIEnv *env, jobject thiz, jobject callback, jobject focus) {
    add(env, &cardCallbacks, callback, focus);
}

JNIEXPORT void JNICALL SERVICE(removeCardCallback)(JNIEnv *env, jobject thiz, jobject callback) {
    removeCallback(env, &cardCallbacks, callback);
}

JNIEXPORT void JNICALL SERVICE(addAlarmCallback)(JNIEnv *env, jobject thiz, jobject callback) {
    add(env, &alarmCallbacks, callback, NULL);
}

JNIEXPORT void JNICALL SERVICE(removeAlarmCallback)(JNIEnv *env, jobject thiz, jobject callback) {
    removeCallback(env, &alarmCallbacks, callback);
}

JNIEXPORT void JNICALL SERVICE(addDialogStateCallback)(JNIEnv *env, jobject thiz, jobject callback) {
    add(env, &dialogCallbacks, callback, NULL);
}

JNIEXPORT void JNICALL SERVICE(removeDialogStateCallback)(JNIEnv *env, jobject thiz, jobject callback) {
    removeCallback(env, &dialogCallbacks, callback);
}

JNIEXPORT void JNICALL SERVICE(removeAllCallbacks)(JNIEnv *env, jobject thiz) {
    removeAll(env);
}

JNIEXPORT void JNICALL SERVICE(setNotificationIndicatorCallback)(JNIEnv *env, jobject thiz, jobject callback) {
    setSingle(env, &indicatorCallback, callback);
}

JNIEXPORT void JNICALL SERVICE(setVolumeChangeCallBack)(JNIEnv *env, jobject thiz, jobject callback) {
    setSingle(env, &volumeCallback, callback);
}

JNIEXPORT void JNICALL SERVICE(microphoneToggle)(JNIEnv *env, jobject thiz) {
    micOn = !micOn;
}

JNIEXPORT jboolean JNICALL SERVICE(isMicrophoneOn)(JNIEnv *env, jobject thiz) {
    return micOn ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL SERVICE(nativeMicrophoneOn)(JNIEnv *env, jobject thiz) {
    micOn = 1;
}

JNIEXPORT void JNICALL SERVICE(microphoneOff)(JNIEnv *env, jobject thiz) {
    micOn = 0;
}

/* A tap opens a dialog: the engine starts listening. */
JNIEXPORT jint JNICALL SERVICE(tap)(JNIEnv *env, jobject thiz) {
    if (!initialized) {
        return -1;
    }
    dialogState(env, "onListening");
    return 0;
}

JNIEXPORT void JNICALL SERVICE(stopForegroundActivity)(JNIEnv *env, jobject thiz) {
    if (dialogActive) {
        dialogState(env, "onIdle");
    }
}

COMMAND(holdToggled)
COMMAND(playbackPlay)
COMMAND(playbackPause)
COMMAND(playbackNext)
COMMAND(playbackPrevious)
COMMAND(playbackSkipForward)
COMMAND(playbackSkipBackward)
COMMAND(playbackShuffle)
COMMAND(playbackLoop)
COMMAND(playbackRepeat)
COMMAND(playbackThumbsUp)
COMMAND(playbackThumbsDown)
COMMAND(acceptCall)
COMMAND(stopCall)

JNIEXPORT void JNICALL SERVICE(setAccessToken)(JNIEnv *env, jobject thiz, jstring token) {
    copyString(env, token, accessToken, sizeof accessToken);
}

JNIEXPORT void JNICALL SERVICE(logout)(JNIEnv *env, jobject thiz) {
    accessToken[0] = '\0';
}

JNIEXPORT void JNICALL SERVICE(setSpeechConfirmation)(JNIEnv *env, jobject thiz, jboolean enabled) {
    speechConfirmation = enabled;
}

JNIEXPORT void JNICALL SERVICE(setWakewordConfirmation)(JNIEnv *env, jobject thiz, jboolean enabled) {
    wakewordConfirmation = enabled;
}

JNIEXPORT void JNICALL SERVICE(setTimeZone)(JNIEnv *env, jobject thiz, jstring zone) {
    copyString(env, zone, timeZone, sizeof timeZone);
}

JNIEXPORT void JNICALL SERVICE(setDoNotDisturbMode)(JNIEnv *env, jobject thiz, jboolean active) {
    doNotDisturb = active;
}

JNIEXPORT void JNICALL SERVICE(setVolume)(JNIEnv *env, jobject thiz, jint stream, jint level) {
    if (stream >= 0 && stream < MAX_STREAMS) volumes[stream] = level;
}

JNIEXPORT void JNICALL SERVICE(onVantageCallStateChanged)(JNIEnv *env, jobject thiz, jint callId, jint state) {
    lastCallId = callId;
    lastCallState = state;
}

JNIEXPORT void JNICALL SERVICE(setFirmwareVersion)(JNIEnv *env, jobject thiz, jint version) {
    firmwareVersion = version;
}

/* VoiceCloud: the voice cloud's side, for runs and tests */

static const char *DIALOG_STATES[][2] = {
    {"idle", "onIdle"}, {"listening", "onListening"}, {"expecting", "onExpecting"},
    {"thinking", "onThinking"}, {"speaking", "onSpeaking"}, {"finished", "onFinished"}};

JNIEXPORT jboolean JNICALL CLOUD(dialogState)(JNIEnv *env, jclass type, jstring name) {
    char state[32];
    copyString(env, name, state, sizeof state);
    for (size_t i = 0; i < sizeof DIALOG_STATES / sizeof DIALOG_STATES[0]; i++) {
        if (strcmp(state, DIALOG_STATES[i][0]) == 0) {
            dialogState(env, DIALOG_STATES[i][1]);
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

JNIEXPORT void JNICALL CLOUD(renderTemplateCard)(JNIEnv *env, jclass type, jstring json) {
    for (int i = 0; i < MAX_CALLBACKS && !(*env)->ExceptionCheck(env); i++) {
        jobject callback = cardCallbacks.callbacks[i];
        if (callback != NULL) {
            jclass callbackType = (*env)->GetObjectClass(env, callback);
            jmethodID method = (*env)->GetMethodID(env, callbackType, "renderTemplateCard",
                    "(Ljava/lang/String;Lcom/jaltatia/vantage/avenger/service/FocusState;)V");
            (*env)->CallVoidMethod(env, callback, method, json, cardCallbacks.focus[i]);
            (*env)->DeleteLocalRef(env, callbackType);
        }
    }
}

JNIEXPORT void JNICALL CLOUD(alarm)(JNIEnv *env, jclass type, jboolean on) {
    notifyAll(env, &alarmCallbacks, on ? "turnOnAlarm" : "turnOffAlarm");
}

JNIEXPORT jboolean JNICALL CLOUD(notificationIndicator)(JNIEnv *env, jclass type, jboolean pending) {
    if (indicatorCallback == NULL) return JNI_FALSE;
    jclass callbackType = (*env)->GetObjectClass(env, indicatorCallback);
    (*env)->CallVoidMethod(env, indicatorCallback,
            (*env)->GetMethodID(env, callbackType, "onNotificationIndicatorChanged", "(Z)V"), pending);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLOUD(volumeChange)(JNIEnv *env, jclass type, jint stream, jint percent) {
    if (volumeCallback == NULL) return JNI_FALSE;
    jclass callbackType = (*env)->GetObjectClass(env, volumeCallback);
    (*env)->CallVoidMethod(env, volumeCallback,
            (*env)->GetMethodID(env, callbackType, "onVolumeChanged", "(II)V"), stream, percent);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLOUD(isInitialized)(JNIEnv *env, jclass type) { return initialized; }
JNIEXPORT jboolean JNICALL CLOUD(isDialogActive)(JNIEnv *env, jclass type) { return dialogActive; }
JNIEXPORT jboolean JNICALL CLOUD(isMicrophoneOn)(JNIEnv *env, jclass type) { return micOn; }
JNIEXPORT jboolean JNICALL CLOUD(speechConfirmation)(JNIEnv *env, jclass type) { return speechConfirmation; }
JNIEXPORT jboolean JNICALL CLOUD(wakewordConfirmation)(JNIEnv *env, jclass type) { return wakewordConfirmation; }
JNIEXPORT jboolean JNICALL CLOUD(doNotDisturb)(JNIEnv *env, jclass type) { return doNotDisturb; }
JNIEXPORT jint JNICALL CLOUD(firmwareVersion)(JNIEnv *env, jclass type) { return firmwareVersion; }
JNIEXPORT jint JNICALL CLOUD(lastCallId)(JNIEnv *env, jclass type) { return lastCallId; }
JNIEXPORT jint JNICALL CLOUD(lastCallState)(JNIEnv *env, jclass type) { return lastCallState; }
JNIEXPORT jstring JNICALL CLOUD(accessToken)(JNIEnv *env, jclass type) { return (*env)->NewStringUTF(env, accessToken); }
JNIEXPORT jstring JNICALL CLOUD(timeZone)(JNIEnv *env, jclass type) { return (*env)->NewStringUTF(env, timeZone); }
JNIEXPORT jstring JNICALL CLOUD(lastCommand)(JNIEnv *env, jclass type) { return (*env)->NewStringUTF(env, lastCommand); }

JNIEXPORT jint JNICALL CLOUD(volume)(JNIEnv *env, jclass type, jint stream) {
    return stream >= 0 && stream < MAX_STREAMS ? volumes[stream] : -1;
}

JNIEXPORT jint JNICALL CLOUD(registered)(JNIEnv *env, jclass type, jstring kind) {
    char name[16];
    copyString(env, kind, name, sizeof name);
    Registry *registry = strcmp(name, "dialog") == 0 ? &dialogCallbacks
            : strcmp(name, "card") == 0 ? &cardCallbacks : &alarmCallbacks;
    int count = 0;
    for (int i = 0; i < MAX_CALLBACKS; i++) count += registry->callbacks[i] != NULL;
    return count;
}

/* Forgets everything, as a new engine would know nothing. */
JNIEXPORT void JNICALL CLOUD(reset)(JNIEnv *env, jclass type) {
    removeAll(env);
    initialized = dialogActive = micOn = speechConfirmation = wakewordConfirmation = doNotDisturb = 0;
    firmwareVersion = 0;
    lastCallId = lastCallState = -1;
    memset(volumes, 0, sizeof volumes);
    accessToken[0] = timeZone[0] = lastCommand[0] = '\0';
}
