/*
 * Stand-in for the pangea Mapbox glue library (libpangea-mapbox.so), the JNI library behind
 * com.weather.pangea.graphics.MapboxCustomLayer. The real one hooks the pangea graphics engine
 * into a Mapbox map as a custom style layer whose three native functions the map calls on its
 * GL thread. This stand-in fills MapboxCustomLayer's function pointer fields when loaded, keeps
 * a context per layer, and its functions tell the layer's listener of initialize (onInit) and
 * deinitialize (onDeinit). Its render function draws nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jlong graphics;
    jlong library;
    jlong layer_before;
    jobject listener; /* global reference, or NULL */
} Context;

static JavaVM *vm;

static void notify(void *data, const char *method) {
    Context *context = data;
    JNIEnv *env;
    if (context->listener == NULL) {
        return;
    }
    int attached = 0;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) {
            return;
        }
        attached = 1;
    }
    jclass cls = (*env)->GetObjectClass(env, context->listener);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "(J)V");
    if (id != NULL) {
        (*env)->CallVoidMethod(env, context->listener, id, (jlong) (intptr_t) context);
    }
    (*env)->DeleteLocalRef(env, cls);
    if (attached) {
        (*vm)->DetachCurrentThread(vm);
    }
}

/* The three custom layer functions the map calls. */
static void initialize(void *context) {
    notify(context, "onInit");
}

static void render(void *context, const void *parameters) {
    (void) context;
    (void) parameters;
}

static void deinitialize(void *context) {
    notify(context, "onDeinit");
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    JNIEnv *env;
    vm = javaVm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/weather/pangea/graphics/MapboxCustomLayer");
    if (cls == NULL) {
        return JNI_ERR;
    }
    const char *names[] = {"customLayerInitialize", "customLayerRender", "customLayerDeinitialize"};
    jlong functions[] = {(jlong) (intptr_t) &initialize, (jlong) (intptr_t) &render, (jlong) (intptr_t) &deinitialize};
    for (int i = 0; i < 3; i++) {
        jfieldID field = (*env)->GetStaticFieldID(env, cls, names[i], "J");
        if (field == NULL) {
            return JNI_ERR;
        }
        (*env)->SetStaticLongField(env, cls, field, functions[i]);
    }
    return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_com_weather_pangea_graphics_MapboxCustomLayer_createNativeObject(JNIEnv *env,
        jclass cls, jlong graphics, jlong library, jlong layer_before, jobject listener) {
    Context *context = malloc(sizeof(Context));
    if (context == NULL) {
        return 0;
    }
    context->graphics = graphics;
    context->library = library;
    context->layer_before = layer_before;
    context->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    return (jlong) (intptr_t) context;
}

JNIEXPORT void JNICALL Java_com_weather_pangea_graphics_MapboxCustomLayer_destroyContext(JNIEnv *env, jclass cls,
        jlong handle) {
    Context *context = (Context *) (intptr_t) handle;
    if (context == NULL) {
        return;
    }
    if (context->listener) {
        (*env)->DeleteGlobalRef(env, context->listener);
    }
    free(context);
}
