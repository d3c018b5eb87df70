/* Stand-in for the webcam and its driver (no webcam where libcamera is built and tested).
 * The device is a binary PPM file (P6, maxval 255), the scene the camera sees, at the device
 * path with $CAMERA_ROOT put in front when set. Each capture reads it again and scales it to
 * the capture size by nearest neighbour. The controls are only kept and handed back; the user
 * settings are a saved copy of them, and the factory settings are WB_AUTO with all else 0. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXCAM 8
enum { WB, RED, BLUE, LED_ON, LED_OFF, QUALITY, CONTOUR, BACKLIGHT, FLICKER, NOISE, GAIN, SHUTTER, NCTL };

typedef struct
{
    int used, width, height, fps;
    int ctl[NCTL], user[NCTL];
    char path[4096];
} cam_t;

static cam_t cams[MAXCAM];

/* The scene's pixels as 0xRRGGBB, or NULL when path is no such PPM */
static int *read_ppm(const char *path, int *w, int *h)
{
    FILE *f = fopen(path, "rb");
    int max, *pix = NULL;
    unsigned char c[3];
    if (f == NULL)
        return NULL;
    if (fscanf(f, "P6 %d %d %d", w, h, &max) == 3 && max == 255 && *w > 0 && *h > 0 && fgetc(f) != EOF) {
        pix = malloc(sizeof(int) * *w * *h);
        for (int i = 0; pix != NULL && i < *w * *h; i++) {
            if (fread(c, 1, 3, f) != 3) {
                free(pix);
                pix = NULL;
            } else {
                pix[i] = c[0] << 16 | c[1] << 8 | c[2];
            }
        }
    }
    fclose(f);
    return pix;
}

#define FN(type, name) JNIEXPORT type JNICALL Java_orc_camera_Camera_camera_1##name
#define GET(name, field) FN(jint, get_1##name)(JNIEnv *env, jclass cls, jint ref) { return cams[ref].field; }
#define SET(name, index) FN(void, set_1##name)(JNIEnv *env, jclass cls, jint ref, jint v) { cams[ref].ctl[index] = v; }

FN(void, get_1factory)(JNIEnv *env, jclass cls, jint ref)
{
    memset(cams[ref].ctl, 0, sizeof(cams[ref].ctl));
    cams[ref].ctl[WB] = 4;
}

FN(void, set_1user)(JNIEnv *env, jclass cls, jint ref)
{
    memcpy(cams[ref].user, cams[ref].ctl, sizeof(cams[ref].ctl));
}

FN(void, get_1user)(JNIEnv *env, jclass cls, jint ref)
{
    memcpy(cams[ref].ctl, cams[ref].user, sizeof(cams[ref].ctl));
}

FN(jint, open)(JNIEnv *env, jclass cls, jstring devname)
{
    const char *dev = (*env)->GetStringUTFChars(env, devname, NULL);
    const char *root = getenv("CAMERA_ROOT");
    char path[4096];
    int ref = 0, w, h, *pix;
    snprintf(path, sizeof(path), "%s%s", root ? root : "", dev);
    (*env)->ReleaseStringUTFChars(env, devname, dev);
    while (ref < MAXCAM && cams[ref].used)
        ref++;
    if (ref == MAXCAM || (pix = read_ppm(path, &w, &h)) == NULL)
        return -1;
    free(pix);
    // the scene's size at 30 fps; controls and user settings start as the factory's
    cams[ref] = (cam_t) { 1, w, h, 30, { 4 }, { 4 } };
    strcpy(cams[ref].path, path);
    return ref;
}

FN(void, close)(JNIEnv *env, jclass cls, jint ref)
{
    cams[ref].used = 0;
}

FN(void, capture)(JNIEnv *env, jclass cls, jint ref, jintArray buf)
{
    cam_t *c = &cams[ref];
    int w, h, *pix = read_ppm(c->path, &w, &h);
    if (pix == NULL)
        return;
    jint *out = (*env)->GetIntArrayElements(env, buf, NULL);
    for (int y = 0; y < c->height; y++)
        for (int x = 0; x < c->width; x++)
            out[y * c->width + x] = pix[y * h / c->height * w + x * w / c->width];
    (*env)->ReleaseIntArrayElements(env, buf, out, 0);
    free(pix);
}

FN(void, set_1capture_1settings)(JNIEnv *env, jclass cls, jint ref, jint width, jint height, jint fps)
{
    cams[ref].width = width;
    cams[ref].height = height;
    cams[ref].fps = fps;
}

GET(width, width)
GET(height, height)
GET(fps, fps)

/* Keeps red and blue only in manual mode (3), so that other modes keep the manual gains */
FN(void, set_1white_1balance)(JNIEnv *env, jclass cls, jint ref, jint mode, jint red, jint blue)
{
    cams[ref].ctl[WB] = mode;
    if (mode == 3) {
        cams[ref].ctl[RED] = red;
        cams[ref].ctl[BLUE] = blue;
    }
}

/* Channel 0 the mode, 1 red, 2 blue */
FN(jint, get_1white_1balance)(JNIEnv *env, jclass cls, jint ref, jint channel)
{
    return cams[ref].ctl[WB + channel];
}

FN(void, set_1led)(JNIEnv *env, jclass cls, jint ref, jint on, jint off)
{
    cams[ref].ctl[LED_ON] = on;
    cams[ref].ctl[LED_OFF] = off;
}

GET(led_1on, ctl[LED_ON])
GET(led_1off, ctl[LED_OFF])
SET(quality, QUALITY)
GET(quality, ctl[QUALITY])
SET(contour, CONTOUR)
GET(contour, ctl[CONTOUR])
SET(backlight, BACKLIGHT)
GET(backlight, ctl[BACKLIGHT])
SET(flicker, FLICKER)
GET(flicker, ctl[FLICKER])
SET(noisereduction, NOISE)
GET(noisereduction, ctl[NOISE])
SET(gain, GAIN)
GET(gain, ctl[GAIN])
SET(shutter, SHUTTER)
