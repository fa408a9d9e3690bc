/*
 * Stand-in for the pangea native graphics engine (libpangea.so), the JNI library behind every
 * `native` method of com.weather.pangea.graphics. The real engine draws map tiles, radar and
 * particles with OpenGL ES; it is not in the repository and cannot run on a JVM. This stand-in
 * draws nothing. It hands out non-zero handles from a counter, keeps the state the Java side reads
 * back (loaded/added flags, times, texture handles, particle settings), backs NativeBuffer with
 * real native memory, and calls back into Java where the engine would: onTextureCreated once tile
 * data is set, onAddedToLayer, onUniformDataCreated on compile, the TextureCreatedCallback once a
 * texture is made, and, each frame (draw), the queued Runnables and onRenderComplete.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_weather_pangea_graphics_##cls##_##name

enum kind { FREE, LIBRARY, GRAPHICS, SHADER, UNIFORMS, TEXTURE, MESH, RENDER_TARGET, PRIMITIVE, LAYER, TILE, PARTICLES };

typedef struct {
    enum kind kind;
    jlong owner;        /* library of a graphics; graphics of a layer, shader, texture, target */
    jlong layer;        /* layer a tile was added to */
    int dirty;          /* graphics: needs update(); layer: changed since the last frame */
    int paused;         /* library */
    int loaded, added;  /* tile */
    jlong time, next_time, after_next_time, render_time;
    jlong texture;      /* tile texture, texture of a render target */
    int width, height, lod, count, ready;
    float opacity, transition;
    jint shader, motion_shader, palette;
    float max_duration, emission_rate;    /* particles */
    jlong max_particles;
    jint interpolation;
    jobject callback;   /* render target: RenderTarget awaiting onRenderComplete */
} Obj;

typedef struct Event {
    jlong graphics;
    jobject runnable;
    struct Event *next;
} Event;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static Obj *objs;
static jlong capacity;
static jlong next_handle = 1;
static Event *events;
static __thread jlong last_library; /* MapGraphics creates its library, then its graphics */

/* Returns a new zeroed object's handle; the mutex must be held. */
static jlong new_obj(enum kind kind, jlong owner) {
    if (next_handle >= capacity) {
        jlong grown = capacity ? capacity * 2 : 1024;
        Obj *moved = realloc(objs, (size_t) grown * sizeof(Obj));
        if (moved == NULL) {
            return 0;
        }
        memset(moved + capacity, 0, (size_t) (grown - capacity) * sizeof(Obj));
        objs = moved;
        capacity = grown;
    }
    jlong handle = next_handle++;
    memset(&objs[handle], 0, sizeof(Obj));
    objs[handle].kind = kind;
    objs[handle].owner = owner;
    return handle;
}

/* The live object of that kind, or NULL; the mutex must be held. */
static Obj *get(jlong handle, enum kind kind) {
    if (handle <= 0 || handle >= next_handle || objs[handle].kind != kind) {
        return NULL;
    }
    return &objs[handle];
}

static jlong create(enum kind kind, jlong owner) {
    pthread_mutex_lock(&mutex);
    jlong handle = new_obj(kind, owner);
    pthread_mutex_unlock(&mutex);
    return handle;
}

static void release(JNIEnv *env, jlong handle, enum kind kind) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(handle, kind);
    jobject callback = NULL;
    if (o != NULL) {
        callback = o->callback;
        if (kind == TILE && o->texture) {
            objs[o->texture].kind = FREE;
        }
        o->kind = FREE;
    }
    pthread_mutex_unlock(&mutex);
    if (callback) {
        (*env)->DeleteGlobalRef(env, callback);
    }
}

static void mark_dirty(jlong handle, enum kind kind) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(handle, kind);
    if (o) {
        o->dirty = 1;
    }
    pthread_mutex_unlock(&mutex);
}

static void call_void(JNIEnv *env, jobject target, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (method != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, target, method, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) {
        (*env)->ThrowNew(env, c, msg);
    }
}

/*
 * One frame of a graphics object: runs the events queued for it, completes its render targets
 * and clears its layers' change flags.
 */
static void frame(JNIEnv *env, jlong graphics) {
    for (;;) {
        Event *event = NULL;
        pthread_mutex_lock(&mutex);
        for (Event **e = &events; *e; e = &(*e)->next) {
            if ((*e)->graphics == graphics) {
                event = *e;
                *e = event->next;
                break;
            }
        }
        pthread_mutex_unlock(&mutex);
        if (event == NULL) {
            break;
        }
        call_void(env, event->runnable, "run", "()V");
        (*env)->DeleteGlobalRef(env, event->runnable);
        free(event);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
    }
    for (jlong h = 1;; h++) {
        jobject target = NULL;
        pthread_mutex_lock(&mutex);
        int more = h < next_handle;
        Obj *o = more ? &objs[h] : NULL;
        if (o && o->kind == LAYER && o->owner == graphics) {
            o->dirty = 0;
        } else if (o && o->kind == RENDER_TARGET && o->owner == graphics && o->count > 0) {
            o->ready = 1;
            target = o->callback;
            o->callback = NULL;
        }
        pthread_mutex_unlock(&mutex);
        if (!more) {
            break;
        }
        if (target) {
            call_void(env, target, "onRenderComplete", "()V");
            (*env)->DeleteGlobalRef(env, target);
            if ((*env)->ExceptionCheck(env)) {
                return;
            }
        }
    }
}

/* ---- NativeBuffer, HalfFloat ---- */

jobject FN(NativeBuffer, allocateBuffer)(JNIEnv *env, jclass cls, jint size) {
    if (size < 0) {
        throw_new(env, "java/lang/IllegalArgumentException", "buffer size cannot be negative");
        return NULL;
    }
    void *memory = calloc(1, size > 0 ? (size_t) size : 1);
    if (memory == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "native buffer allocation failed");
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, memory, size);
}

void FN(NativeBuffer, deallocateBuffer)(JNIEnv *env, jclass cls, jobject buffer) {
    free((*env)->GetDirectBufferAddress(env, buffer));
}

/* IEEE-754 binary32 to binary16, rounding to nearest even. */
static jshort to_half(float value) {
    uint32_t f;
    memcpy(&f, &value, sizeof f);
    uint32_t sign = (f >> 16) & 0x8000u;
    int32_t exponent = (int32_t) ((f >> 23) & 0xFF) - 127 + 15;
    uint32_t mantissa = f & 0x7FFFFFu;
    if (((f >> 23) & 0xFF) == 0xFF) {
        return (jshort) (sign | 0x7C00u | (mantissa ? 0x200u | (mantissa >> 13) : 0));
    }
    if (exponent >= 31) {
        return (jshort) (sign | 0x7C00u);
    }
    if (exponent <= 0) {
        if (exponent < -10) {
            return (jshort) sign;
        }
        mantissa |= 0x800000u;
        uint32_t shift = (uint32_t) (14 - exponent);
        uint32_t half = mantissa >> shift;
        uint32_t rest = mantissa & ((1u << shift) - 1);
        uint32_t midpoint = 1u << (shift - 1);
        if (rest > midpoint || (rest == midpoint && (half & 1u))) {
            half++;
        }
        return (jshort) (sign | half);
    }
    uint32_t half = sign | ((uint32_t) exponent << 10) | (mantissa >> 13);
    uint32_t rest = mantissa & 0x1FFFu;
    if (rest > 0x1000u || (rest == 0x1000u && (half & 1u))) {
        half++; /* may carry into the exponent, up to infinity, as it should */
    }
    return (jshort) half;
}

jshort FN(HalfFloat, toHalfFloat)(JNIEnv *env, jclass cls, jfloat input) {
    return to_half(input);
}

void FN(HalfFloat, nativeToHalfFloat)(JNIEnv *env, jclass cls, jfloat value, jobject destination, jint position) {
    jshort *shorts = (*env)->GetDirectBufferAddress(env, destination);
    if (shorts == NULL || position < 0 || position >= (*env)->GetDirectBufferCapacity(env, destination)) {
        throw_new(env, "java/lang/IllegalArgumentException", "destination is not a direct buffer with room at position");
        return;
    }
    shorts[position] = to_half(value);
}

/* ---- MapGraphics and its library ---- */

jlong FN(MapGraphics, NativeLibrary_1create)(JNIEnv *env, jclass cls) {
    last_library = create(LIBRARY, 0);
    return last_library;
}

void FN(MapGraphics, NativeLibrary_1destroy)(JNIEnv *env, jclass cls, jlong library) {
    release(env, library, LIBRARY);
}

static void set_paused(jlong library, int paused) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(library, LIBRARY);
    if (o) {
        o->paused = paused;
    }
    pthread_mutex_unlock(&mutex);
}

void FN(MapGraphics, NativeLibrary_1pause)(JNIEnv *env, jclass cls, jlong library) {
    set_paused(library, 1);
}

void FN(MapGraphics, NativeLibrary_1resume)(JNIEnv *env, jclass cls, jlong library) {
    set_paused(library, 0);
}

void FN(MapGraphics, NativeLibrary_1update)(JNIEnv *env, jclass cls, jlong library, jfloat minu, jfloat minv,
        jfloat maxu, jfloat maxv, jfloat zoom) {
    /* the visible window only matters for drawing */
}

void FN(MapGraphics, NativeLibrary_1draw)(JNIEnv *env, jclass cls, jlong library) {
    for (jlong h = 1;; h++) {
        pthread_mutex_lock(&mutex);
        int more = h < next_handle;
        Obj *lib = get(library, LIBRARY);
        int draw = more && lib && !lib->paused && objs[h].kind == GRAPHICS && objs[h].owner == library;
        pthread_mutex_unlock(&mutex);
        if (!more) {
            break;
        }
        if (draw) {
            frame(env, h);
            if ((*env)->ExceptionCheck(env)) {
                return;
            }
        }
    }
}

jlong FN(MapGraphics, create)(JNIEnv *env, jclass cls) {
    return create(GRAPHICS, last_library);
}

void FN(MapGraphics, destroy)(JNIEnv *env, jclass cls, jlong graphics) {
    pthread_mutex_lock(&mutex);
    Event *dropped = NULL;
    for (Event **e = &events; *e;) {
        if ((*e)->graphics == graphics) {
            Event *event = *e;
            *e = event->next;
            event->next = dropped;
            dropped = event;
        } else {
            e = &(*e)->next;
        }
    }
    pthread_mutex_unlock(&mutex);
    while (dropped) {
        Event *next = dropped->next;
        (*env)->DeleteGlobalRef(env, dropped->runnable);
        free(dropped);
        dropped = next;
    }
    release(env, graphics, GRAPHICS);
}

jboolean FN(MapGraphics, needsUpdate)(JNIEnv *env, jclass cls, jlong graphics) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(graphics, GRAPHICS);
    jboolean dirty = o && o->dirty;
    for (Event *e = events; e && !dirty; e = e->next) {
        dirty = e->graphics == graphics;
    }
    pthread_mutex_unlock(&mutex);
    return dirty;
}

void FN(MapGraphics, update)(JNIEnv *env, jclass cls, jlong graphics) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(graphics, GRAPHICS);
    if (o) {
        o->dirty = 0;
    }
    pthread_mutex_unlock(&mutex);
}

void FN(MapGraphics, draw)(JNIEnv *env, jclass cls, jlong graphics) {
    frame(env, graphics);
}

void FN(MapGraphics, setScreenBounds)(JNIEnv *env, jclass cls, jlong graphics, jfloat top, jfloat right,
        jfloat bottom, jfloat left) {
    mark_dirty(graphics, GRAPHICS);
}

jint FN(MapGraphics, setWorldBounds)(JNIEnv *env, jclass cls, jlong graphics, jfloat top, jfloat right,
        jfloat bottom, jfloat left) {
    mark_dirty(graphics, GRAPHICS);
    return 0;
}

void FN(MapGraphics, setLod)(JNIEnv *env, jclass cls, jlong graphics, jint lod) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(graphics, GRAPHICS);
    if (o) {
        o->lod = lod;
        o->dirty = 1;
    }
    pthread_mutex_unlock(&mutex);
}

void FN(MapGraphics, queueEvent)(JNIEnv *env, jclass cls, jlong graphics, jobject runnable) {
    Event *event = malloc(sizeof(Event));
    if (event == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "cannot queue event");
        return;
    }
    event->graphics = graphics;
    event->runnable = (*env)->NewGlobalRef(env, runnable);
    event->next = NULL;
    pthread_mutex_lock(&mutex);
    Event **tail = &events;
    while (*tail) {
        tail = &(*tail)->next;
    }
    *tail = event;
    pthread_mutex_unlock(&mutex);
}

static void set_layer_graphics(jlong graphics, jlong layer, int add) {
    pthread_mutex_lock(&mutex);
    Obj *g = get(graphics, GRAPHICS);
    Obj *l = get(layer, LAYER);
    if (g && l) {
        l->owner = add ? graphics : 0;
        g->dirty = 1;
    }
    pthread_mutex_unlock(&mutex);
}

void FN(MapGraphics, addLayer)(JNIEnv *env, jclass cls, jlong graphics, jlong layer) {
    set_layer_graphics(graphics, layer, 1);
}

void FN(MapGraphics, removeLayer)(JNIEnv *env, jclass cls, jlong graphics, jlong layer) {
    set_layer_graphics(graphics, layer, 0);
}

jint FN(MapGraphics, addShader)(JNIEnv *env, jclass cls, jlong graphics, jlong shader) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(shader, SHADER);
    if (o) {
        o->owner = graphics;
    }
    pthread_mutex_unlock(&mutex);
    return o ? (jint) shader : -1;
}

/* Gives the Java placeholder texture its reference. */
static jint new_texture(JNIEnv *env, jlong graphics, int width, int height, jobject texture) {
    jint ref = (jint) create(TEXTURE, graphics);
    pthread_mutex_lock(&mutex);
    objs[ref].width = width;
    objs[ref].height = height;
    pthread_mutex_unlock(&mutex);
    if (texture) {
        call_void(env, texture, "setTextureRef", "(I)V", ref);
    }
    return ref;
}

jint FN(MapGraphics, createTexture)(JNIEnv *env, jclass cls, jlong graphics, jint width, jint height, jint type,
        jint bufferFormat, jint format, jboolean mipmaps, jint minFilter, jint magFilter, jobject data,
        jobject callback, jobject texture) {
    if ((*env)->GetDirectBufferAddress(env, data) == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "texture data must be a direct buffer");
        return -1;
    }
    jint ref = new_texture(env, graphics, width, height, texture);
    if (callback && !(*env)->ExceptionCheck(env)) {
        call_void(env, callback, "onTextureCreated", "(Lcom/weather/pangea/graphics/Texture;)V", texture);
    }
    return ref;
}

jint FN(MapGraphics, createMesh)(JNIEnv *env, jclass cls, jlong graphics) {
    return (jint) create(MESH, graphics);
}

static jint new_render_target(jlong graphics, jlong texture) {
    jint ref = (jint) create(RENDER_TARGET, graphics);
    pthread_mutex_lock(&mutex);
    objs[ref].texture = texture;
    pthread_mutex_unlock(&mutex);
    return ref;
}

jint FN(MapGraphics, createRenderTargetWithoutTexture)(JNIEnv *env, jclass cls, jlong graphics, jint width,
        jint height, jint type, jboolean depth, jobject texture) {
    jint textureRef = new_texture(env, graphics, width, height, texture);
    return new_render_target(graphics, textureRef);
}

jint FN(MapGraphics, createRenderTargetWithTexture)(JNIEnv *env, jclass cls, jlong graphics, jlong texture,
        jboolean depth) {
    return new_render_target(graphics, texture);
}

jint FN(MapGraphics, createRenderTargetWithTextureRef)(JNIEnv *env, jclass cls, jlong graphics, jint texture,
        jboolean depth) {
    return new_render_target(graphics, texture);
}

/* ---- Particle systems ---- */

static jlong new_particles(jlong library) {
    pthread_mutex_lock(&mutex);
    jlong handle = get(library, LIBRARY) ? new_obj(PARTICLES, library) : 0;
    if (handle) {
        objs[handle].max_duration = 1.0f;
        objs[handle].emission_rate = 1.0f;
        objs[handle].max_particles = 1000;
    }
    pthread_mutex_unlock(&mutex);
    return handle;
}

jlong FN(MapGraphics, NativeLibrary_1Particles_1create)(JNIEnv *env, jclass cls, jlong library, jobject assets,
        jstring name) {
    /* the configuration asset must exist */
    jclass assetsClass = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, assetsClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = open ? (*env)->CallObjectMethod(env, assets, open, name) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    call_void(env, stream, "close", "()V");
    (*env)->ExceptionClear(env);
    return new_particles(library);
}

jlong FN(MapGraphics, NativeLibrary_1Particles_1createWithXML)(JNIEnv *env, jclass cls, jlong library, jstring xml) {
    if (xml == NULL || (*env)->GetStringLength(env, xml) == 0) {
        return 0;
    }
    return new_particles(library);
}

void FN(MapGraphics, NativeLibrary_1Particles_1destroy)(JNIEnv *env, jclass cls, jlong library, jlong particles) {
    release(env, particles, PARTICLES);
}

#define PARTICLES_SET(field, value)                 \
    pthread_mutex_lock(&mutex);                     \
    Obj *o = get(particles, PARTICLES);             \
    if (o) {                                        \
        o->field = value;                           \
    }                                               \
    pthread_mutex_unlock(&mutex);

#define PARTICLES_GET(type, field, fallback)        \
    pthread_mutex_lock(&mutex);                     \
    Obj *o = get(particles, PARTICLES);             \
    type value = o ? o->field : fallback;           \
    pthread_mutex_unlock(&mutex);                   \
    return value;

void FN(MapGraphics, NativeLibrary_1Particles_1setMaxDuration)(JNIEnv *env, jclass cls, jlong library,
        jlong particles, jfloat duration) {
    PARTICLES_SET(max_duration, duration)
}

jfloat FN(MapGraphics, NativeLibrary_1Particles_1getMaxDuration)(JNIEnv *env, jclass cls, jlong library,
        jlong particles) {
    PARTICLES_GET(jfloat, max_duration, 0)
}

void FN(MapGraphics, NativeLibrary_1Particles_1setMaxParticleCount)(JNIEnv *env, jclass cls, jlong library,
        jlong particles, jlong count) {
    PARTICLES_SET(max_particles, count)
}

jlong FN(MapGraphics, NativeLibrary_1Particles_1getMaxParticleCount)(JNIEnv *env, jclass cls, jlong library,
        jlong particles) {
    PARTICLES_GET(jlong, max_particles, 0)
}

void FN(MapGraphics, NativeLibrary_1Particles_1setEmissionRate)(JNIEnv *env, jclass cls, jlong library,
        jlong particles, jfloat rate) {
    PARTICLES_SET(emission_rate, rate)
}

jfloat FN(MapGraphics, NativeLibrary_1Particles_1getEmissionRate)(JNIEnv *env, jclass cls, jlong library,
        jlong particles) {
    PARTICLES_GET(jfloat, emission_rate, 0)
}

void FN(MapGraphics, NativeLibrary_1Particles_1setUvScalingFactorsInterpolation)(JNIEnv *env, jclass cls,
        jlong library, jlong particles, jint kind) {
    PARTICLES_SET(interpolation, kind)
}

jint FN(MapGraphics, NativeLibrary_1Particles_1getUvScalingFactorsInterpolation)(JNIEnv *env, jclass cls,
        jlong library, jlong particles) {
    PARTICLES_GET(jint, interpolation, 0)
}

/* Settings that only change how particles are drawn. */
#define PARTICLES_DRAW_SETTING(name, ...) \
    void FN(MapGraphics, NativeLibrary_1Particles_1##name)(JNIEnv *env, jclass cls, jlong library, \
            jlong particles, __VA_ARGS__) {}

PARTICLES_DRAW_SETTING(setSpriteSheet, jobject bitmap)
PARTICLES_DRAW_SETTING(setUv, jobject bitmap)
PARTICLES_DRAW_SETTING(setUvScale, jfloat scale)
PARTICLES_DRAW_SETTING(setUvMapRegion, jfloat minx, jfloat miny, jfloat maxx, jfloat maxy)
PARTICLES_DRAW_SETTING(setTemperaturePalette, jobject bitmap)
PARTICLES_DRAW_SETTING(setTemperatureData, jobject bitmap)
PARTICLES_DRAW_SETTING(setTemperatureMapRegion, jfloat minx, jfloat miny, jfloat maxx, jfloat maxy)
PARTICLES_DRAW_SETTING(setDurationScale, jfloat scale)
PARTICLES_DRAW_SETTING(setEnabled, jboolean enabled)
PARTICLES_DRAW_SETTING(enableZoomDependantVelocity, jboolean enabled)
PARTICLES_DRAW_SETTING(setZoomRangeForZoomDependantVelocity, jfloat zmin, jfloat zmax)
PARTICLES_DRAW_SETTING(enableClipping, jboolean enabled)
PARTICLES_DRAW_SETTING(setClipRegion, jfloat minx, jfloat miny, jfloat maxx, jfloat maxy)
PARTICLES_DRAW_SETTING(enableUvWrapping, jboolean enabled)
PARTICLES_DRAW_SETTING(enableTemperatureWrapping, jboolean enabled)
PARTICLES_DRAW_SETTING(enableUvDebugging, jboolean enabled)
PARTICLES_DRAW_SETTING(setFadeIn, jfloat minage, jfloat maxage)
PARTICLES_DRAW_SETTING(setFadeOut, jfloat minage, jfloat maxage)
PARTICLES_DRAW_SETTING(setMinExtent, jfloat width, jfloat height)
PARTICLES_DRAW_SETTING(setUvScalingFactors, jfloatArray scales)

/* ---- Shaders, textures, meshes, render targets, primitives ---- */

jlong FN(Shader, createNative)(JNIEnv *env, jobject shader) {
    return create(SHADER, 0);
}

jlong FN(RasterShader, createNative)(JNIEnv *env, jobject shader) {
    return create(SHADER, 0);
}

jlong FN(RadarShader, createNative)(JNIEnv *env, jobject shader) {
    return create(SHADER, 0);
}

void FN(Shader, compile)(JNIEnv *env, jclass cls, jlong graphics, jint ref, jobject shader, jstring vertex,
        jstring fragment) {
    pthread_mutex_lock(&mutex);
    int known = get(ref, SHADER) != NULL;
    pthread_mutex_unlock(&mutex);
    if (!known) {
        throw_new(env, "java/lang/IllegalStateException", "unknown shader");
        return;
    }
    call_void(env, shader, "onUniformDataCreated", "(J)V", create(UNIFORMS, graphics));
}

void FN(Shader, destroy)(JNIEnv *env, jclass cls, jlong graphics, jint ref) {
    release(env, ref, SHADER);
}

void FN(Shader, addVertexAttribute)(JNIEnv *env, jclass cls, jlong graphics, jint ref, jstring name, jint count,
        jlong offset) {
}

void FN(Shader, addUniformAttribute)(JNIEnv *env, jclass cls, jlong graphics, jint ref, jstring name, jint count,
        jint type) {
}

void FN(Shader, setUniformTextureIndex)(JNIEnv *env, jclass cls, jlong graphics, jint ref, jlong uniform,
        jint unit, jint index) {
}

void FN(Texture, destroy)(JNIEnv *env, jclass cls, jlong graphics, jint ref) {
    release(env, ref, TEXTURE);
}

jlong FN(Texture, getTextureHandle)(JNIEnv *env, jclass cls, jlong graphics, jint ref) {
    pthread_mutex_lock(&mutex);
    jlong handle = get(ref, TEXTURE) ? ref : 0;
    pthread_mutex_unlock(&mutex);
    return handle;
}

static void set_count(jlong handle, enum kind kind, int count) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(handle, kind);
    if (o) {
        o->count = count;
    }
    pthread_mutex_unlock(&mutex);
}

void FN(Mesh, setBufferVertexData)(JNIEnv *env, jclass cls, jlong graphics, jint mesh, jobject buffer, jint count,
        jint size) {
    set_count(mesh, MESH, count);
}

void FN(Mesh, setBufferIndexData)(JNIEnv *env, jclass cls, jlong graphics, jint mesh, jobject buffer, jint count) {
}

void FN(Mesh, destroy)(JNIEnv *env, jclass cls, jlong graphics, jint mesh) {
    release(env, mesh, MESH);
}

jlong FN(RenderPrimitive, create)(JNIEnv *env, jclass cls, jlong graphics, jint mesh, jint shader,
        jlongArray textures) {
    return create(PRIMITIVE, graphics);
}

void FN(RenderPrimitive, destroy)(JNIEnv *env, jclass cls, jlong primitive) {
    release(env, primitive, PRIMITIVE);
}

void FN(RenderPrimitive, setBlendMode)(JNIEnv *env, jclass cls, jlong primitive, jint mode) {
}

void FN(RenderTarget, initializeCallback)(JNIEnv *env, jclass cls, jlong graphics, jint ref, jobject target) {
    jobject global = (*env)->NewGlobalRef(env, target);
    pthread_mutex_lock(&mutex);
    Obj *o = get(ref, RENDER_TARGET);
    jobject old = o ? o->callback : global;
    if (o) {
        o->callback = global;
    }
    pthread_mutex_unlock(&mutex);
    if (old) {
        (*env)->DeleteGlobalRef(env, old);
    }
}

void FN(RenderTarget, clearCallback)(JNIEnv *env, jclass cls, jlong graphics, jint ref) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(ref, RENDER_TARGET);
    jobject old = o ? o->callback : NULL;
    if (o) {
        o->callback = NULL;
    }
    pthread_mutex_unlock(&mutex);
    if (old) {
        (*env)->DeleteGlobalRef(env, old);
    }
}

void FN(RenderTarget, destroy)(JNIEnv *env, jclass cls, jlong graphics, jint ref) {
    release(env, ref, RENDER_TARGET);
}

void FN(RenderTarget, addRenderPrimitive)(JNIEnv *env, jclass cls, jlong graphics, jint ref, jlong primitive,
        jint order) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(ref, RENDER_TARGET);
    if (o) {
        o->count++;
        o->ready = 0;
    }
    pthread_mutex_unlock(&mutex);
}

jboolean FN(RenderTarget, isReady)(JNIEnv *env, jclass cls, jlong graphics, jint ref) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(ref, RENDER_TARGET);
    jboolean ready = o && o->ready;
    pthread_mutex_unlock(&mutex);
    return ready;
}

/* ---- Layers ---- */

static jlong new_layer(jint shader, jint palette, jlong graphics) {
    pthread_mutex_lock(&mutex);
    jlong handle = new_obj(LAYER, graphics);
    if (handle) {
        objs[handle].shader = shader;
        objs[handle].palette = palette;
        objs[handle].opacity = 1.0f;
        objs[handle].dirty = 1;
        objs[handle].time = objs[handle].render_time = -1;
    }
    pthread_mutex_unlock(&mutex);
    return handle;
}

jlong FN(MapTileLayer, create)(JNIEnv *env, jclass cls) {
    return new_layer(-1, -1, 0);
}

jlong FN(RasterTileLayer, create)(JNIEnv *env, jclass cls, jint shader, jlong graphics) {
    return new_layer(shader, -1, graphics);
}

jlong FN(RadarTileLayer, create)(JNIEnv *env, jclass cls, jint shader, jint palette, jlong graphics) {
    return new_layer(shader, palette, graphics);
}

void FN(Layer, destroy)(JNIEnv *env, jclass cls, jlong layer) {
    release(env, layer, LAYER);
}

jboolean FN(Layer, needsUpdate)(JNIEnv *env, jclass cls, jlong layer) {
    pthread_mutex_lock(&mutex);
    Obj *o = get(layer, LAYER);
    jboolean dirty = o && o->dirty;
    pthread_mutex_unlock(&mutex);
    return dirty;
}

/* Sets one layer field and marks the layer changed. */
#define LAYER_SET(statement)                        \
    pthread_mutex_lock(&mutex);                     \
    Obj *o = get(layer, LAYER);                     \
    if (o) {                                        \
        statement;                                  \
        o->dirty = 1;                               \
    }                                               \
    pthread_mutex_unlock(&mutex);

void FN(Layer, setLod)(JNIEnv *env, jclass cls, jlong layer, jint lod) {
    LAYER_SET(o->lod = lod)
}

/* The callers pass the display time and the time actually rendered. */
void FN(Layer, setCurrentTime)(JNIEnv *env, jclass cls, jlong layer, jlong display_time, jlong render_time) {
    LAYER_SET(o->time = display_time; o->render_time = render_time)
}

void FN(Layer, removeTime)(JNIEnv *env, jclass cls, jlong layer, jlong time) {
    LAYER_SET(
        for (jlong h = 1; h < next_handle; h++) {
            Obj *tile = &objs[h];
            if (tile->kind == TILE && tile->layer == layer && tile->time == time) {
                tile->layer = 0;
                tile->added = 0;
            }
        })
}

void FN(MapTileLayer, setPlaceholderTransitionTime)(JNIEnv *env, jclass cls, jlong layer, jfloat seconds) {
    LAYER_SET(o->transition = seconds)
}

void FN(RasterTileLayer, setShader)(JNIEnv *env, jclass cls, jlong layer, jint shader, jlong graphics) {
    LAYER_SET(o->shader = shader)
}

void FN(RasterTileLayer, setOpacity)(JNIEnv *env, jclass cls, jlong layer, jfloat opacity) {
    LAYER_SET(o->opacity = opacity)
}

void FN(RadarTileLayer, setShader)(JNIEnv *env, jclass cls, jlong layer, jint shader, jlong graphics) {
    LAYER_SET(o->shader = shader)
}

void FN(RadarTileLayer, setMotionShader)(JNIEnv *env, jclass cls, jlong layer, jint shader, jlong graphics) {
    LAYER_SET(o->motion_shader = shader)
}

void FN(RadarTileLayer, setPaletteTexture)(JNIEnv *env, jclass cls, jlong layer, jint texture, jlong graphics) {
    LAYER_SET(o->palette = texture)
}

void FN(RadarTileLayer, setOpacity)(JNIEnv *env, jclass cls, jlong layer, jfloat opacity) {
    LAYER_SET(o->opacity = opacity)
}

void FN(RadarTileLayer, setCurrentAndNextTime)(JNIEnv *env, jclass cls, jlong layer, jlong current, jlong next,
        jlong after_next) {
    LAYER_SET(o->time = current; o->next_time = next; o->after_next_time = after_next)
}

/* Puts a created tile into the layer; the Java tile, when given, is told. */
static void add_tile(JNIEnv *env, jlong layer, jlong tile, jobject mapTile) {
    pthread_mutex_lock(&mutex);
    Obj *l = get(layer, LAYER);
    Obj *t = get(tile, TILE);
    if (l && t) {
        t->layer = layer;
        t->added = 1;
        l->dirty = 1;
    }
    pthread_mutex_unlock(&mutex);
    if (l && t && mapTile) {
        call_void(env, mapTile, "onAddedToLayer", "()V");
    }
}

void FN(MapTileLayer, addMapTile)(JNIEnv *env, jclass cls, jlong layer, jlong tile, jobject mapTile) {
    add_tile(env, layer, tile, mapTile);
}

void FN(MapTileLayer, addMapTileWithPlaceholder)(JNIEnv *env, jclass cls, jlong layer, jlong tile,
        jlong placeholder, jfloat top, jfloat right, jfloat bottom, jfloat left) {
    add_tile(env, layer, tile, NULL);
}

void FN(RadarTileLayer, addMotionTile)(JNIEnv *env, jclass cls, jlong layer, jlong tile, jobject motionTile) {
    add_tile(env, layer, tile, motionTile);
}

/* ---- Tiles ---- */

static jlong new_tile(jint width, jint height, jint zoom, jlong time) {
    pthread_mutex_lock(&mutex);
    jlong handle = new_obj(TILE, 0);
    if (handle) {
        objs[handle].width = width;
        objs[handle].height = height;
        objs[handle].lod = zoom;
        objs[handle].time = time;
    }
    pthread_mutex_unlock(&mutex);
    return handle;
}

jlong FN(RasterTile, create)(JNIEnv *env, jclass cls, jfloat top, jfloat right, jfloat bottom, jfloat left,
        jint width, jint height, jfloat screenTop, jfloat screenRight, jfloat screenBottom, jfloat screenLeft,
        jint zoom, jlong time) {
    return new_tile(width, height, zoom, time);
}

jlong FN(RadarTile, create)(JNIEnv *env, jclass cls, jfloat top, jfloat right, jfloat bottom, jfloat left,
        jint width, jint height, jfloat screenTop, jfloat screenRight, jfloat screenBottom, jfloat screenLeft,
        jint zoom, jlong time) {
    return new_tile(width, height, zoom, time);
}

jlong FN(RadarMotionTile, create)(JNIEnv *env, jclass cls, jfloat top, jfloat right, jfloat bottom, jfloat left,
        jint width, jint height, jfloat screenTop, jfloat screenRight, jfloat screenBottom, jfloat screenLeft,
        jint zoom, jlong time, jint x, jint y) {
    return new_tile(width, height, zoom, time);
}

/*
 * Uploads tile data of the given bytes per pixel: the tile gets a texture and counts as loaded.
 * Returns the texture handle, or 0 (with an exception pending) on bad data.
 */
static jlong upload(JNIEnv *env, jlong tile, jobject data, int bytes_per_pixel) {
    jlong capacity_bytes = (*env)->GetDirectBufferCapacity(env, data);
    pthread_mutex_lock(&mutex);
    Obj *t = get(tile, TILE);
    int fits = t && (*env)->GetDirectBufferAddress(env, data) != NULL
            && capacity_bytes == (jlong) t->width * t->height * bytes_per_pixel;
    jlong texture = fits ? new_obj(TEXTURE, 0) : 0;
    if (texture) {
        t = &objs[tile]; /* new_obj may have moved the table */
        if (t->texture) {
            objs[t->texture].kind = FREE;
        }
        t->texture = texture;
        t->loaded = 1;
    }
    pthread_mutex_unlock(&mutex);
    if (!texture) {
        throw_new(env, "java/lang/IllegalArgumentException", "tile data does not fit the tile");
    }
    return texture;
}

void FN(RasterTile, setData)(JNIEnv *env, jclass cls, jlong tile, jobject data, jobject rasterTile) {
    if (upload(env, tile, data, 4)) {
        call_void(env, rasterTile, "onTextureCreated", "()V");
    }
}

void FN(RadarTile, setData)(JNIEnv *env, jclass cls, jlong tile, jobject data, jobject radarTile) {
    jlong texture = upload(env, tile, data, 4);
    if (texture) {
        call_void(env, radarTile, "onTextureCreated", "(J)V", texture);
    }
}

void FN(RadarMotionTile, setData)(JNIEnv *env, jclass cls, jlong tile, jobject data, jobject motionTile) {
    if (upload(env, tile, data, 8)) {
        call_void(env, motionTile, "onTextureCreated", "()V");
    }
}

void FN(RadarTile, replaceTexture)(JNIEnv *env, jobject radarTile, jlong tile, jlong texture, jboolean unmanaged) {
    pthread_mutex_lock(&mutex);
    Obj *t = get(tile, TILE);
    if (t) {
        t->texture = 0; /* the tile no longer owns a texture of its own */
        t->loaded = 1;
    }
    pthread_mutex_unlock(&mutex);
}

void FN(RadarTile, nativeConvertData)(JNIEnv *env, jclass cls, jobject rgba, jobject ir, jobject out, jint width,
        jint height) {
    /* the stand-in keeps the colors as they are */
    memcpy((*env)->GetDirectBufferAddress(env, out), (*env)->GetDirectBufferAddress(env, rgba),
            (size_t) width * height * 4);
}

jlong FN(RadarTileBase, getNextTime)(JNIEnv *env, jclass cls, jlong tile) {
    pthread_mutex_lock(&mutex);
    Obj *t = get(tile, TILE);
    jlong next = t ? t->next_time : 0;
    pthread_mutex_unlock(&mutex);
    return next;
}

void FN(RadarTileBase, setNextTime)(JNIEnv *env, jclass cls, jlong tile, jlong next) {
    pthread_mutex_lock(&mutex);
    Obj *t = get(tile, TILE);
    if (t) {
        t->next_time = next;
    }
    pthread_mutex_unlock(&mutex);
}

jboolean FN(MapTile, isLoaded)(JNIEnv *env, jclass cls, jlong tile) {
    pthread_mutex_lock(&mutex);
    Obj *t = get(tile, TILE);
    jboolean loaded = t && t->loaded;
    pthread_mutex_unlock(&mutex);
    return loaded;
}

jboolean FN(MapTile, needsAdd)(JNIEnv *env, jclass cls, jlong tile) {
    pthread_mutex_lock(&mutex);
    Obj *t = get(tile, TILE);
    jboolean needs = t && t->loaded && !t->added;
    pthread_mutex_unlock(&mutex);
    return needs;
}

void FN(MapTile, destroy)(JNIEnv *env, jclass cls, jlong tile, jlong layer) {
    mark_dirty(layer, LAYER);
    release(env, tile, TILE);
}
