/*
 * Stand-in for the host's native side, not the host itself. It implements the native methods of
 * InDesignGraphics2D, PMInputStream and NativeByteBufferOutputStream, and the few host calls that
 * HostStandIn needs: open and close a port, open and release a stream over a file, allocate, read
 * and free a buffer.
 *
 * A port is a record: every drawing call appends one line with its name and arguments, and
 * closePort hands the text back. A stream holds a file's bytes in memory with a reference count.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SEEK_FROM_START 1
#define SEEK_FROM_CURRENT 2
#define SEEK_FROM_END 4

typedef struct {
    char *text;
    size_t length;
    size_t capacity;
} Port;

typedef struct {
    unsigned char *data;
    jlong length;
    jlong position;
    int references;
    char *path;
    jlong lastModified;
} Stream;

typedef struct {
    char *name;
} HostFont;

#define HANDLE(p) ((jlong) (intptr_t) (p))
#define POINTER(h) ((void *) (intptr_t) (h))

static void record(Port *port, const char *format, ...) {
    va_list args;
    va_start(args, format);
    int needed = vsnprintf(NULL, 0, format, args);
    va_end(args);
    if (port->length + needed + 2 > port->capacity) {
        port->capacity = 2 * (port->length + needed + 2);
        port->text = realloc(port->text, port->capacity);
    }
    va_start(args, format);
    vsnprintf(port->text + port->length, needed + 1, format, args);
    va_end(args);
    port->length += needed;
    port->text[port->length++] = '\n';
    port->text[port->length] = '\0';
}

static jlong longField(JNIEnv *env, jobject self, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, name, "J"));
}

/* The port of an InDesignGraphics2D, from its graphicsPort field; NULL writes nothing. */
static Port *portOf(JNIEnv *env, jobject self) {
    return POINTER(longField(env, self, "graphicsPort"));
}

#define RECORD(...) do { Port *port = portOf(env, self); if (port) record(port, __VA_ARGS__); } while (0)

/* The stream of a PMInputStream, from its ownedStreamPtr field. */
static Stream *streamOf(JNIEnv *env, jobject self) {
    return POINTER(longField(env, self, "ownedStreamPtr"));
}

static void release(Stream *stream) {
    if (stream && --stream->references == 0) {
        free(stream->data);
        free(stream->path);
        free(stream);
    }
}

/* ---- InDesignGraphics2D ---- */

#define G2D(name) Java_com_evlaro_common_InDesignGraphics2D_##name

JNIEXPORT void JNICALL G2D(newPath)(JNIEnv *env, jobject self) { RECORD("newPath"); }
JNIEXPORT void JNICALL G2D(closePath)(JNIEnv *env, jobject self) { RECORD("closePath"); }
JNIEXPORT void JNICALL G2D(gSave)(JNIEnv *env, jobject self) { RECORD("gSave"); }
JNIEXPORT void JNICALL G2D(gRestore)(JNIEnv *env, jobject self) { RECORD("gRestore"); }
JNIEXPORT void JNICALL G2D(fill)(JNIEnv *env, jobject self) { RECORD("fill"); }
JNIEXPORT void JNICALL G2D(eoFill)(JNIEnv *env, jobject self) { RECORD("eoFill"); }
JNIEXPORT void JNICALL G2D(stroke)(JNIEnv *env, jobject self) { RECORD("stroke"); }
JNIEXPORT void JNICALL G2D(clip)(JNIEnv *env, jobject self) { RECORD("clip"); }
JNIEXPORT void JNICALL G2D(eoClip)(JNIEnv *env, jobject self) { RECORD("eoClip"); }

JNIEXPORT void JNICALL G2D(moveTo)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    RECORD("moveTo %g %g", x, y);
}

JNIEXPORT void JNICALL G2D(lineTo)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    RECORD("lineTo %g %g", x, y);
}

JNIEXPORT void JNICALL G2D(curveTo)(JNIEnv *env, jobject self, jfloat x1, jfloat y1,
                                    jfloat x2, jfloat y2, jfloat x3, jfloat y3) {
    RECORD("curveTo %g %g %g %g %g %g", x1, y1, x2, y2, x3, y3);
}

JNIEXPORT void JNICALL G2D(curveToV)(JNIEnv *env, jobject self, jfloat x2, jfloat y2,
                                     jfloat x3, jfloat y3) {
    RECORD("curveToV %g %g %g %g", x2, y2, x3, y3);
}

JNIEXPORT void JNICALL G2D(setLineWidth)(JNIEnv *env, jobject self, jfloat width) {
    RECORD("setLineWidth %g", width);
}

JNIEXPORT void JNICALL G2D(setLineCap)(JNIEnv *env, jobject self, jint cap) {
    RECORD("setLineCap %d", cap);
}

JNIEXPORT void JNICALL G2D(setLineJoin)(JNIEnv *env, jobject self, jint join) {
    RECORD("setLineJoin %d", join);
}

JNIEXPORT void JNICALL G2D(setMiterLimit)(JNIEnv *env, jobject self, jfloat limit) {
    RECORD("setMiterLimit %g", limit);
}

JNIEXPORT void JNICALL G2D(setDash)(JNIEnv *env, jobject self, jint count, jfloatArray dashes,
                                    jfloat phase) {
    Port *port = portOf(env, self);
    if (!port) {
        return;
    }
    jfloat *values = (*env)->GetFloatArrayElements(env, dashes, NULL);
    char list[512] = "";
    for (jint i = 0; i < count && strlen(list) < sizeof list - 32; i++) {
        snprintf(list + strlen(list), sizeof list - strlen(list), " %g", values[i]);
    }
    (*env)->ReleaseFloatArrayElements(env, dashes, values, JNI_ABORT);
    record(port, "setDash %d%s phase %g", count, list, phase);
}

JNIEXPORT void JNICALL G2D(setOpacity)(JNIEnv *env, jobject self, jfloat value, jboolean fillOnly) {
    RECORD("setOpacity %g %s", value, fillOnly ? "true" : "false");
}

JNIEXPORT void JNICALL G2D(setRgbColor)(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b) {
    RECORD("setRgbColor %g %g %g", r, g, b);
}

JNIEXPORT void JNICALL G2D(setCmykColor)(JNIEnv *env, jobject self, jfloat c, jfloat m, jfloat y,
                                         jfloat k) {
    RECORD("setCmykColor %g %g %g %g", c, m, y, k);
}

/* Records the placement and the pixel count, and the first pixel as ARGB. */
JNIEXPORT void JNICALL G2D(image)(JNIEnv *env, jobject self, jintArray argb, jint x, jint y,
                                  jint width, jint height, jdoubleArray transform) {
    Port *port = portOf(env, self);
    if (!port) {
        return;
    }
    jsize pixels = (*env)->GetArrayLength(env, argb);
    jint first = 0;
    if (pixels > 0) {
        (*env)->GetIntArrayRegion(env, argb, 0, 1, &first);
    }
    jdouble m[6];
    (*env)->GetDoubleArrayRegion(env, transform, 0, 6, m);
    record(port, "image %d %d %d %d [%g %g %g %g %g %g] pixels %d first %08x",
           x, y, width, height, m[0], m[1], m[2], m[3], m[4], m[5], (int) pixels, (unsigned) first);
}

JNIEXPORT void JNICALL G2D(show)(JNIEnv *env, jobject self, jfloat x, jfloat y, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    RECORD("show %g %g %s", x, y, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT jlong JNICALL G2D(selectFont)(JNIEnv *env, jobject self, jstring name, jfloat size,
                                        jint style) {
    if (name == NULL) {
        RECORD("selectFont none");
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    HostFont *font = malloc(sizeof *font);
    font->name = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    RECORD("selectFont %s %g %d", font->name, size, style);
    return HANDLE(font);
}

JNIEXPORT void JNICALL G2D(releaseFont)(JNIEnv *env, jobject self, jlong handle) {
    HostFont *font = POINTER(handle);
    RECORD("releaseFont %s", font ? font->name : "none");
    if (font) {
        free(font->name);
        free(font);
    }
}

/* ---- PMInputStream ---- */

#define PMS(name) Java_com_evlaro_common_io_PMInputStream_##name

JNIEXPORT jboolean JNICALL PMS(isReading)(JNIEnv *env, jclass cls, jlong handle) {
    Stream *stream = POINTER(handle);
    return stream != NULL && stream->data != NULL;
}

JNIEXPORT void JNICALL PMS(releaseStream)(JNIEnv *env, jclass cls, jlong handle) {
    release(POINTER(handle));
}

JNIEXPORT void JNICALL PMS(retain)(JNIEnv *env, jobject self) {
    streamOf(env, self)->references++;
}

JNIEXPORT jint JNICALL PMS(readByte)(JNIEnv *env, jobject self) {
    Stream *stream = streamOf(env, self);
    return stream->position < stream->length ? stream->data[stream->position++] : -1;
}

JNIEXPORT jint JNICALL PMS(readBytes)(JNIEnv *env, jobject self, jbyteArray buffer, jint offset,
                                      jint count) {
    Stream *stream = streamOf(env, self);
    if (stream->position >= stream->length) {
        return -1;
    }
    jlong left = stream->length - stream->position;
    jint n = count < left ? count : (jint) left;
    (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) stream->data + stream->position);
    stream->position += n;
    return n;
}

JNIEXPORT jlong JNICALL PMS(performSeek)(JNIEnv *env, jobject self, jlong offset, jint origin) {
    Stream *stream = streamOf(env, self);
    jlong base;
    switch (origin) {
    case SEEK_FROM_START: base = 0; break;
    case SEEK_FROM_CURRENT: base = stream->position; break;
    case SEEK_FROM_END: base = stream->length; break;
    default: return -1;
    }
    if (base + offset < 0 || base + offset > stream->length) {
        return -1;
    }
    stream->position = base + offset;
    return stream->position;
}

JNIEXPORT jint JNICALL PMS(availableBytes)(JNIEnv *env, jobject self) {
    Stream *stream = streamOf(env, self);
    return (jint) (stream->length - stream->position);
}

JNIEXPORT jstring JNICALL PMS(getPlatformFilename)(JNIEnv *env, jobject self) {
    Stream *stream = streamOf(env, self);
    return stream->path ? (*env)->NewStringUTF(env, stream->path) : NULL;
}

JNIEXPORT jlong JNICALL PMS(getLastModifiedTime)(JNIEnv *env, jobject self) {
    return streamOf(env, self)->lastModified;
}

/* ---- NativeByteBufferOutputStream ---- */

JNIEXPORT jlong JNICALL Java_com_evlaro_common_io_NativeByteBufferOutputStream_writeByte(
        JNIEnv *env, jclass cls, jlong position, jbyte value) {
    *(jbyte *) POINTER(position) = value;
    return position + 1;
}

JNIEXPORT jlong JNICALL Java_com_evlaro_common_io_NativeByteBufferOutputStream_writeBytes(
        JNIEnv *env, jclass cls, jlong position, jbyteArray buffer, jint offset, jint length) {
    (*env)->GetByteArrayRegion(env, buffer, offset, length, POINTER(position));
    return position + length;
}

/* ---- The host's own calls, used by HostStandIn ---- */

#define HOST(name) Java_com_evlaro_stubs_HostStandIn_##name

JNIEXPORT jlong JNICALL HOST(openPort)(JNIEnv *env, jclass cls) {
    return HANDLE(calloc(1, sizeof(Port)));
}

/* Frees the port and returns what was recorded on it. */
JNIEXPORT jstring JNICALL HOST(closePort)(JNIEnv *env, jclass cls, jlong handle) {
    Port *port = POINTER(handle);
    jstring text = (*env)->NewStringUTF(env, port->text ? port->text : "");
    free(port->text);
    free(port);
    return text;
}

/* Reads the file into a new stream that the caller holds once; 0 when it cannot be read. */
JNIEXPORT jlong JNICALL HOST(openStream)(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    Stream *stream = NULL;
    FILE *file = fopen(name, "rb");
    struct stat info;
    if (file && stat(name, &info) == 0) {
        stream = calloc(1, sizeof *stream);
        stream->data = malloc(info.st_size > 0 ? info.st_size : 1);
        stream->length = (jlong) fread(stream->data, 1, info.st_size, file);
        stream->references = 1;
        stream->path = strdup(name);
        stream->lastModified = (jlong) info.st_mtime * 1000;
    }
    if (file) {
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, path, name);
    return HANDLE(stream);
}

JNIEXPORT void JNICALL HOST(releaseStream)(JNIEnv *env, jclass cls, jlong handle) {
    release(POINTER(handle));
}

JNIEXPORT jlong JNICALL HOST(allocateBuffer)(JNIEnv *env, jclass cls, jint size) {
    return HANDLE(calloc(size, 1));
}

JNIEXPORT jbyteArray JNICALL HOST(readBuffer)(JNIEnv *env, jclass cls, jlong address, jint size) {
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, POINTER(address));
    return bytes;
}

JNIEXPORT void JNICALL HOST(freeBuffer)(JNIEnv *env, jclass cls, jlong address) {
    free(POINTER(address));
}
