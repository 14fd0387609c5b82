/*
 * Stand-in for the native library `sodiumjni` that the served org.libsodium.jni Java classes load
 * (their jar holds no native part): the SodiumJNI natives that the SDK (SodiumWrapper, SecretBox)
 * and the backend stand-in reach, each calling the system's sodium library.
 *
 * Arrays are copied in and out through JNI. An array shorter than the call needs, or a negative
 * length, answers -1 (libsodium's failure code) instead of touching memory past its end.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux sodiumjni.c -lsodium
 *        -o libsodiumjni.so
 */
#include <jni.h>
#include <sodium.h>

#define MAX_ARRAYS 5

/* The byte arrays one call holds; released together by finish(). */
typedef struct {
    JNIEnv *env;
    int count;
    int bad;
    jbyteArray arrays[MAX_ARRAYS];
    jbyte *elements[MAX_ARRAYS];
    jint modes[MAX_ARRAYS];
} Arrays;

static unsigned char empty[1];

/*
 * Gives the elements of `array`, which must hold at least `need` bytes; output arrays are copied
 * back on release, input arrays are not.
 */
static unsigned char *take(Arrays *a, jbyteArray array, jlong need, int output)
{
    JNIEnv *env = a->env;
    jbyte *elements;

    if (a->bad) {
        return NULL;
    }
    if (array == NULL || need < 0 || (*env)->GetArrayLength(env, array) < need) {
        a->bad = 1;
        return NULL;
    }
    if ((*env)->GetArrayLength(env, array) == 0) {
        return empty;
    }
    elements = (*env)->GetByteArrayElements(env, array, NULL);
    if (elements == NULL) {
        a->bad = 1;
        return NULL;
    }
    a->arrays[a->count] = array;
    a->elements[a->count] = elements;
    a->modes[a->count] = output ? 0 : JNI_ABORT;
    a->count++;
    return (unsigned char *) elements;
}

static jint finish(Arrays *a, jint result)
{
    while (a->count > 0) {
        a->count--;
        (*a->env)->ReleaseByteArrayElements(a->env, a->arrays[a->count], a->elements[a->count],
                                            a->modes[a->count]);
    }
    return a->bad ? -1 : result;
}

/* Writes a length output into element 0 of `lengths` (left alone when null or empty). */
static void put_length(JNIEnv *env, jintArray lengths, unsigned long long value)
{
    jint v = (jint) value;

    if (lengths != NULL && (*env)->GetArrayLength(env, lengths) > 0) {
        (*env)->SetIntArrayRegion(env, lengths, 0, 1, &v);
    }
}

#define CONSTANT(name, value) \
    JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_##name(JNIEnv *env, jclass cls) \
    { \
        return (jint) (value); \
    }

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_sodium_1init(JNIEnv *env, jclass cls)
{
    return sodium_init();
}

CONSTANT(crypto_1box_1publickeybytes, crypto_box_publickeybytes())
CONSTANT(crypto_1box_1secretkeybytes, crypto_box_secretkeybytes())
CONSTANT(crypto_1box_1sealbytes, crypto_box_sealbytes())
CONSTANT(crypto_1sign_1bytes, crypto_sign_bytes())
CONSTANT(crypto_1sign_1publickeybytes, crypto_sign_publickeybytes())
CONSTANT(crypto_1sign_1secretkeybytes, crypto_sign_secretkeybytes())

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1box_1keypair(
    JNIEnv *env, jclass cls, jbyteArray jpk, jbyteArray jsk)
{
    Arrays a = {env};
    unsigned char *pk = take(&a, jpk, crypto_box_PUBLICKEYBYTES, 1);
    unsigned char *sk = take(&a, jsk, crypto_box_SECRETKEYBYTES, 1);

    if (a.bad) {
        return finish(&a, -1);
    }
    return finish(&a, crypto_box_keypair(pk, sk));
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1box_1seal(
    JNIEnv *env, jclass cls, jbyteArray jc, jbyteArray jm, jint mlen, jbyteArray jpk)
{
    Arrays a = {env};
    unsigned char *c = take(&a, jc, mlen < 0 ? -1 : (jlong) mlen + crypto_box_SEALBYTES, 1);
    unsigned char *m = take(&a, jm, mlen, 0);
    unsigned char *pk = take(&a, jpk, crypto_box_PUBLICKEYBYTES, 0);

    if (a.bad) {
        return finish(&a, -1);
    }
    return finish(&a, crypto_box_seal(c, m, (unsigned long long) mlen, pk));
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1box_1seal_1open(
    JNIEnv *env, jclass cls, jbyteArray jm, jbyteArray jc, jint clen, jbyteArray jpk,
    jbyteArray jsk)
{
    Arrays a = {env};
    unsigned char *m;
    unsigned char *c;
    unsigned char *pk;
    unsigned char *sk;

    if (clen < (jint) crypto_box_SEALBYTES) {
        return -1;
    }
    m = take(&a, jm, (jlong) clen - crypto_box_SEALBYTES, 1);
    c = take(&a, jc, clen, 0);
    pk = take(&a, jpk, crypto_box_PUBLICKEYBYTES, 0);
    sk = take(&a, jsk, crypto_box_SECRETKEYBYTES, 0);
    if (a.bad) {
        return finish(&a, -1);
    }
    return finish(&a, crypto_box_seal_open(m, c, (unsigned long long) clen, pk, sk));
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1sign_1seed_1keypair(
    JNIEnv *env, jclass cls, jbyteArray jpk, jbyteArray jsk, jbyteArray jseed)
{
    Arrays a = {env};
    unsigned char *pk = take(&a, jpk, crypto_sign_PUBLICKEYBYTES, 1);
    unsigned char *sk = take(&a, jsk, crypto_sign_SECRETKEYBYTES, 1);
    unsigned char *seed = take(&a, jseed, crypto_sign_SEEDBYTES, 0);

    if (a.bad) {
        return finish(&a, -1);
    }
    return finish(&a, crypto_sign_seed_keypair(pk, sk, seed));
}

/* crypto_sign and crypto_sign_ed25519 (the same algorithm): signature followed by message. */
static jint sign_combined(JNIEnv *env, jbyteArray jsm, jintArray jsmlen, jbyteArray jm, jint mlen,
                          jbyteArray jsk)
{
    Arrays a = {env};
    unsigned long long smlen = 0;
    unsigned char *sm = take(&a, jsm, mlen < 0 ? -1 : (jlong) mlen + crypto_sign_BYTES, 1);
    unsigned char *m = take(&a, jm, mlen, 0);
    unsigned char *sk = take(&a, jsk, crypto_sign_SECRETKEYBYTES, 0);
    jint result;

    if (a.bad) {
        return finish(&a, -1);
    }
    result = finish(&a, crypto_sign(sm, &smlen, m, (unsigned long long) mlen, sk));
    put_length(env, jsmlen, smlen);
    return result;
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1sign(
    JNIEnv *env, jclass cls, jbyteArray jsm, jintArray jsmlen, jbyteArray jm, jint mlen,
    jbyteArray jsk)
{
    return sign_combined(env, jsm, jsmlen, jm, mlen, jsk);
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1sign_1ed25519(
    JNIEnv *env, jclass cls, jbyteArray jsm, jintArray jsmlen, jbyteArray jm, jint mlen,
    jbyteArray jsk)
{
    return sign_combined(env, jsm, jsmlen, jm, mlen, jsk);
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1sign_1open(
    JNIEnv *env, jclass cls, jbyteArray jm, jintArray jmlen, jbyteArray jsm, jint smlen,
    jbyteArray jpk)
{
    Arrays a = {env};
    unsigned long long mlen = 0;
    unsigned char *m;
    unsigned char *sm;
    unsigned char *pk;
    jint result;

    if (smlen < (jint) crypto_sign_BYTES) {
        return -1;
    }
    m = take(&a, jm, (jlong) smlen - crypto_sign_BYTES, 1);
    sm = take(&a, jsm, smlen, 0);
    pk = take(&a, jpk, crypto_sign_PUBLICKEYBYTES, 0);
    if (a.bad) {
        return finish(&a, -1);
    }
    result = finish(&a, crypto_sign_open(m, &mlen, sm, (unsigned long long) smlen, pk));
    put_length(env, jmlen, mlen);
    return result;
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1sign_1detached(
    JNIEnv *env, jclass cls, jbyteArray jsig, jintArray jsiglen, jbyteArray jm, jint mlen,
    jbyteArray jsk)
{
    Arrays a = {env};
    unsigned long long siglen = 0;
    unsigned char *sig = take(&a, jsig, crypto_sign_BYTES, 1);
    unsigned char *m = take(&a, jm, mlen, 0);
    unsigned char *sk = take(&a, jsk, crypto_sign_SECRETKEYBYTES, 0);
    jint result;

    if (a.bad) {
        return finish(&a, -1);
    }
    result = finish(&a, crypto_sign_detached(sig, &siglen, m, (unsigned long long) mlen, sk));
    put_length(env, jsiglen, siglen);
    return result;
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1sign_1verify_1detached(
    JNIEnv *env, jclass cls, jbyteArray jsig, jbyteArray jm, jint mlen, jbyteArray jpk)
{
    Arrays a = {env};
    unsigned char *sig = take(&a, jsig, crypto_sign_BYTES, 0);
    unsigned char *m = take(&a, jm, mlen, 0);
    unsigned char *pk = take(&a, jpk, crypto_sign_PUBLICKEYBYTES, 0);

    if (a.bad) {
        return finish(&a, -1);
    }
    return finish(&a, crypto_sign_verify_detached(sig, m, (unsigned long long) mlen, pk));
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1sign_1ed25519_1sk_1to_1pk(
    JNIEnv *env, jclass cls, jbyteArray jpk, jbyteArray jsk)
{
    Arrays a = {env};
    unsigned char *pk = take(&a, jpk, crypto_sign_PUBLICKEYBYTES, 1);
    unsigned char *sk = take(&a, jsk, crypto_sign_SECRETKEYBYTES, 0);

    if (a.bad) {
        return finish(&a, -1);
    }
    return finish(&a, crypto_sign_ed25519_sk_to_pk(pk, sk));
}

/*
 * The NaCl-style secret box: the message starts with ZEROBYTES zero bytes and the box with
 * BOXZEROBYTES zero bytes, both as long as the given length.
 */
JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1secretbox_1xsalsa20poly1305(
    JNIEnv *env, jclass cls, jbyteArray jc, jbyteArray jm, jint mlen, jbyteArray jn,
    jbyteArray jk)
{
    Arrays a = {env};
    unsigned char *c = take(&a, jc, mlen, 1);
    unsigned char *m = take(&a, jm, mlen, 0);
    unsigned char *n = take(&a, jn, crypto_secretbox_xsalsa20poly1305_NONCEBYTES, 0);
    unsigned char *k = take(&a, jk, crypto_secretbox_xsalsa20poly1305_KEYBYTES, 0);

    if (a.bad || mlen < (jint) crypto_secretbox_xsalsa20poly1305_ZEROBYTES) {
        return finish(&a, -1);
    }
    return finish(&a, crypto_secretbox_xsalsa20poly1305(c, m, (unsigned long long) mlen, n, k));
}

JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_crypto_1secretbox_1xsalsa20poly1305_1open(
    JNIEnv *env, jclass cls, jbyteArray jm, jbyteArray jc, jint clen, jbyteArray jn,
    jbyteArray jk)
{
    Arrays a = {env};
    unsigned char *m = take(&a, jm, clen, 1);
    unsigned char *c = take(&a, jc, clen, 0);
    unsigned char *n = take(&a, jn, crypto_secretbox_xsalsa20poly1305_NONCEBYTES, 0);
    unsigned char *k = take(&a, jk, crypto_secretbox_xsalsa20poly1305_KEYBYTES, 0);

    if (a.bad || clen < (jint) crypto_secretbox_xsalsa20poly1305_ZEROBYTES) {
        return finish(&a, -1);
    }
    return finish(&a,
                  crypto_secretbox_xsalsa20poly1305_open(m, c, (unsigned long long) clen, n, k));
}
