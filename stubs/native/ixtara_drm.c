/*
 * Stand-in for libixtara_drm, the native side of co.ixtara.reader.Drm2. The real library and its
 * encryption can't be had here. This one writes the book to the output path as it is, with no
 * encryption, making the missing folders, and returns 16 key bytes made from its inputs.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <sys/stat.h>

static void make_parents(const char *path) {
    char buf[4096];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') { *p = 0; mkdir(buf, 0755); *p = '/'; }
    }
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (!in) return -1;
    make_parents(to);
    FILE *out = fopen(to, "wb");
    if (!out) { fclose(in); return -1; }
    char buf[8192];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    fclose(in);
    fclose(out);
    return 0;
}

/* FNV-1a over each input in turn, spread into 16 bytes. */
static jbyteArray make_key(JNIEnv *env, const char **parts, int count) {
    uint64_t h = 1469598103934665603ULL;
    jbyte key[16];
    for (int i = 0; i < count; i++)
        for (const char *c = parts[i]; *c; c++) { h ^= (unsigned char) *c; h *= 1099511628211ULL; }
    for (int i = 0; i < 16; i++) { h ^= (uint64_t) i; h *= 1099511628211ULL; key[i] = (jbyte) (h >> 56); }
    jbyteArray result = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, result, 0, 16, key);
    return result;
}

static jbyteArray create(JNIEnv *env, jstring book, jstring user, jstring pass, jstring output) {
    const char *parts[4] = {"", "", "", ""};
    jstring strings[4] = {book, user, pass, output};
    for (int i = 0; i < 4; i++)
        if (strings[i]) parts[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
    jbyteArray key = copy_file(parts[0], parts[3]) == 0 ? make_key(env, parts, 3) : NULL;
    for (int i = 0; i < 4; i++)
        if (strings[i]) (*env)->ReleaseStringUTFChars(env, strings[i], parts[i]);
    return key;
}

JNIEXPORT jbyteArray JNICALL Java_co_ixtara_reader_Drm2_createIxtaraFile(
        JNIEnv *env, jclass cls, jstring bookPath, jstring user, jstring pass, jstring outputDir) {
    return create(env, bookPath, user, pass, outputDir);
}

JNIEXPORT jbyteArray JNICALL Java_co_ixtara_reader_Drm2_createSampleFile(
        JNIEnv *env, jclass cls, jstring bookPath, jstring outputDir) {
    return create(env, bookPath, NULL, NULL, outputDir);
}
