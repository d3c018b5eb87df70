/* libcamera's pixel conversions: each works in place on packed 0xRRGGBB pixels */
#include <jni.h>

static int pack(int a, int b, int c)
{
    return a << 16 | b << 8 | c;
}

static int max3(int r, int g, int b)
{
    int m = r > g ? r : g;
    return m > b ? m : b;
}

static int min3(int r, int g, int b)
{
    int m = r < g ? r : g;
    return m < b ? m : b;
}

/* Hue (a full turn is 256), saturation and value */
JNIEXPORT void JNICALL Java_orc_camera_Camera_rgb_1to_1hsv(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height)
{
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < width * height; i++) {
        int r = p[i] >> 16 & 255, g = p[i] >> 8 & 255, b = p[i] & 255;
        int max = max3(r, g, b), d = max - min3(r, g, b), h = 0, s = 0;
        if (d > 0) {
            // hue in sixths of a turn, times d: red 0 (or 6), green 2, blue 4
            int sixths = max == r ? 6 * d + g - b : max == g ? 2 * d + b - r : 4 * d + r - g;
            h = (256 * sixths + 3 * d) / (6 * d) % 256;
            s = 255 * d / max;
        }
        p[i] = pack(h, s, max);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}

/* Red and green as parts of r + g + b, then the value */
JNIEXPORT void JNICALL Java_orc_camera_Camera_rgb_1to_1rgv(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height)
{
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < width * height; i++) {
        int r = p[i] >> 16 & 255, g = p[i] >> 8 & 255, b = p[i] & 255, sum = r + g + b;
        if (sum > 0)
            p[i] = pack(255 * r / sum, 255 * g / sum, max3(r, g, b));
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}

/* Channel 0 is the high byte, 1 the middle, 2 the low; it becomes a grey */
JNIEXPORT void JNICALL Java_orc_camera_Camera_channel_1select(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height, jint channel)
{
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < width * height; i++) {
        int v = p[i] >> (16 - 8 * channel) & 255;
        p[i] = pack(v, v, v);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}
