/*
 * Stand-in for the FineAssist JVM agent library, whose vendor binaries can't be had. It holds
 * only what com.fr.jvm.assist.FineAssist calls: the attach entry point, forceGC through JVMTI's
 * ForceGarbageCollection, and signature. The build compiles it with gcc for this machine into
 * the resource FineAssist loads (/com/fr/jvm/assist/FineAssist_<arch>.so).
 */
#include <jni.h>
#include <jvmti.h>

static jvmtiEnv *jvmti = NULL;

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    if (jvmti != NULL) {
        return JNI_OK;
    }
    return (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) == JNI_OK ? JNI_OK : JNI_ERR;
}

/* 0 when the collection ran, else the JVMTI error code (-1 when the agent was not attached). */
JNIEXPORT jint JNICALL Java_com_fr_jvm_assist_FineAssist_forceGC(JNIEnv *env, jclass clazz) {
    if (jvmti == NULL) {
        return -1;
    }
    return (jint) (*jvmti)->ForceGarbageCollection(jvmti);
}

/* Answers once the library is linked; the value is the library's version. */
JNIEXPORT jint JNICALL Java_com_fr_jvm_assist_FineAssist_signature(JNIEnv *env, jclass clazz) {
    return 1;
}
