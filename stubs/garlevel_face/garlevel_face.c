/*
 * A stand-in for the native library garlevel_face (the vendor's card and face detector, which
 * can't be had). It implements every native method of com.garlevel.face and calls the Java
 * bridges as the screens expect, computing all it answers from the frame it is given; it reads
 * no model file. State is global: the screens use one detector of each kind at a time.
 *
 * Cards (OCR, OCRBank, OCRDrive, OCRVehicle): the NV21 frame is turned upright as a back camera
 * at 90 degrees gives it (upright (x, y) = frame (y, height-1-x)). Inside the ROI the largest
 * region brighter than the Otsu threshold is the card, and each of its sides with a clear step
 * down to the background is an edge. lightType is -1 when the card is dim, focusScore is how
 * steep the edge steps are (100 for a one-pixel step), exposure the share of saturated card
 * cells. A card with four edges, about 1.58:1 and solid, is valid; when it is also bright and
 * sharp enough (focusScore >= rate) it is cropped into a Bitmap and handed to detSuccess with
 * cardType from setType (0 front, with the largest patch of its right part that stands out from
 * the card as the portrait; 1 back).
 * Faces (FaceAr): the frame is turned upright as a front camera at 270 degrees gives it (upright
 * (x, y) = frame (width-1-y, x)). Inside the clip, the largest region brighter than the Otsu
 * threshold is the face (box, size; count of such regions); FaceUtil looks for it the same way
 * in an ARGB image as it stands. Against the first face after setType, the action is done when
 * the face's centre moves by a fifth of its size to the left (type 3), to the right (4), or both
 * ways (2, shake), when a part of its eye band changes (1, blink) or of its mouth band (5,
 * smile). lipDetect gives a new face crop each time the mouth band changes from the one it last
 * gave.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CELLS 160   /* grid cells across the upright image */
#define MIN_CONTRAST 40
#define BAND_CHANGE 30   /* luminance change of one band cell */

typedef struct { const unsigned char *f; const jint *argb; int w, h, front; } Frame;
typedef struct { int x0, y0, x1, y1, n; } Blob;      /* cells [x0,x1) x [y0,y1) */
typedef struct { unsigned char *g; int step, gw, gh, rx0, ry0, rx1, ry1, t, lo, hi, mean, count; Blob b; } Scan;

/* Luminance of upright pixel (x, y). */
static int Y(const Frame *fr, int x, int y) {
    if (fr->argb) {
        int c = fr->argb[y * fr->w + x];
        return (((c >> 16) & 255) * 77 + ((c >> 8) & 255) * 150 + (c & 255) * 29) >> 8;
    }
    return fr->front ? fr->f[x * fr->w + fr->w - 1 - y] : fr->f[(fr->h - 1 - x) * fr->w + y];
}

static int upright_w(const Frame *fr) { return fr->argb ? fr->w : fr->h; }
static int upright_h(const Frame *fr) { return fr->argb ? fr->h : fr->w; }

static int clamp255(float v) { return v < 0 ? 0 : v > 255 ? 255 : (int) v; }

/* ARGB of the upright NV21 pixels [x0,x1) x [y0,y1). */
static void fill_argb(const Frame *fr, int x0, int y0, int x1, int y1, jint *out) {
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) {
            int sx = fr->front ? fr->w - 1 - y : y, sy = fr->front ? x : fr->h - 1 - x;
            int l = fr->f[sy * fr->w + sx], uv = fr->w * fr->h + (sy / 2) * fr->w + (sx & ~1);
            int v = fr->f[uv] - 128, u = fr->f[uv + 1] - 128;
            *out++ = (jint) (0xff000000u | clamp255(l + 1.402f * v) << 16
                             | clamp255(l - 0.344f * u - 0.714f * v) << 8 | clamp255(l + 1.772f * u));
        }
}

/* Bitmap.createBitmap(pixels, w, h, config). */
static jobject new_bitmap(JNIEnv *env, const jint *px, int w, int h, jobject config) {
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID m = (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bc, m, arr, w, h, config);
}

static jobject crop_bitmap(JNIEnv *env, const Frame *fr, int x0, int y0, int x1, int y1, jobject config) {
    jint *px = malloc(sizeof(jint) * (x1 - x0) * (y1 - y0));
    fill_argb(fr, x0, y0, x1, y1, px);
    jobject b = new_bitmap(env, px, x1 - x0, y1 - y0, config);
    free(px);
    return b;
}

static jobject argb_8888(JNIEnv *env) {
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    return (*env)->GetStaticObjectField(env, cc,
            (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
}

static void setZ(JNIEnv *env, jobject o, const char *n, int v) {
    (*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), n, "Z"), (jboolean) (v != 0));
}
static void setI(JNIEnv *env, jobject o, const char *n, int v) {
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), n, "I"), v);
}
static void setF(JNIEnv *env, jobject o, const char *n, float v) {
    (*env)->SetFloatField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), n, "F"), v);
}

/* Largest 4-connected component of cells brighter than t in the scan's region; count gets the
 * components of at least minCells and a quarter of the largest. */
static Blob largest(Scan *s, int minCells) {
    int rw = s->rx1 - s->rx0, rh = s->ry1 - s->ry0, n = rw * rh, ncomp = 0;
    int *queue = malloc(sizeof(int) * n), *sizes = malloc(sizeof(int) * n);
    unsigned char *seen = calloc(n, 1);
    Blob best = {0, 0, 0, 0, 0};
#define IN(c) (s->g[(s->ry0 + (c) / rw) * s->gw + s->rx0 + (c) % rw] > s->t)
    for (int c0 = 0; c0 < n; c0++) {
        if (seen[c0] || !IN(c0)) continue;
        Blob b = {rw, rh, 0, 0, 0};
        int head = 0, tail = 0;
        queue[tail++] = c0;
        seen[c0] = 1;
        while (head < tail) {
            int c = queue[head++], x = c % rw, y = c / rw;
            int nb[4] = {x > 0 ? c - 1 : -1, x < rw - 1 ? c + 1 : -1, y > 0 ? c - rw : -1, y < rh - 1 ? c + rw : -1};
            b.n++;
            if (x < b.x0) b.x0 = x;
            if (x >= b.x1) b.x1 = x + 1;
            if (y < b.y0) b.y0 = y;
            if (y >= b.y1) b.y1 = y + 1;
            for (int k = 0; k < 4; k++)
                if (nb[k] >= 0 && !seen[nb[k]] && IN(nb[k])) {
                    seen[nb[k]] = 1;
                    queue[tail++] = nb[k];
                }
        }
        sizes[ncomp++] = b.n;
        if (b.n > best.n) best = b;
    }
#undef IN
    s->count = 0;
    for (int i = 0; i < ncomp; i++)
        if (sizes[i] >= minCells && sizes[i] * 4 >= best.n) s->count++;
    if (best.n < minCells) best.n = 0;
    best.x0 += s->rx0; best.x1 += s->rx0; best.y0 += s->ry0; best.y1 += s->ry0;
    free(queue); free(sizes); free(seen);
    return best;
}

/* Samples the upright image on the grid, takes the Otsu threshold of the region [x0,x1) x
 * [y0,y1) (pixels; an empty one means the whole image) and finds its largest bright part. */
static void scan(const Frame *fr, int x0, int y0, int x1, int y1, Scan *s) {
    int uw = upright_w(fr), uh = upright_h(fr), hist[256] = {0}, n = 0;
    double sum = 0, sb = 0, wb = 0, best = -1;
    s->step = (uw + CELLS - 1) / CELLS;
    s->gw = uw / s->step;
    s->gh = uh / s->step;
    s->g = malloc(s->gw * s->gh);
    for (int j = 0; j < s->gh; j++)
        for (int i = 0; i < s->gw; i++)
            s->g[j * s->gw + i] = (unsigned char) Y(fr, i * s->step + s->step / 2, j * s->step + s->step / 2);
    if (x1 <= x0 || y1 <= y0) { x0 = 0; y0 = 0; x1 = uw; y1 = uh; }
    s->rx0 = x0 < 0 ? 0 : x0 / s->step;
    s->ry0 = y0 < 0 ? 0 : y0 / s->step;
    s->rx1 = x1 / s->step > s->gw ? s->gw : x1 / s->step;
    s->ry1 = y1 / s->step > s->gh ? s->gh : y1 / s->step;
    s->t = 255; s->lo = s->hi = s->mean = 0; s->count = 0;
    memset(&s->b, 0, sizeof(Blob));
    if (s->rx1 - s->rx0 < 4 || s->ry1 - s->ry0 < 4) return;
    for (int j = s->ry0; j < s->ry1; j++)
        for (int i = s->rx0; i < s->rx1; i++) { hist[s->g[j * s->gw + i]]++; n++; sum += s->g[j * s->gw + i]; }
    s->mean = (int) (sum / n);
    for (int i = 0; i < 256; i++) {
        wb += hist[i];
        if (wb == 0) continue;
        if (wb == n) break;
        sb += (double) i * hist[i];
        double mb = sb / wb, mf = (sum - sb) / (n - wb), v = wb * (n - wb) * (mf - mb) * (mf - mb);
        if (v > best) { best = v; s->t = i; s->lo = (int) mb; s->hi = (int) mf; }
    }
    if (s->hi - s->lo >= MIN_CONTRAST)
        s->b = largest(s, (s->rx1 - s->rx0) * (s->ry1 - s->ry0) / 100 + 1);
}

/* ---------------------------------------------------------------- cards */

static struct { int type, roi[4], found, exposure; } card;

/* How steep the change is from p0 over n pixels: the largest one-pixel change over the whole
 * change (1 for a one-pixel step). horiz: a is x and p runs down y, else a is y and p runs along x */
static float steep(const Frame *fr, int horiz, int a, int p0, int dir, int n) {
    int maxd = 0, pe = p0 + n * dir;
    for (int p = p0; p != pe; p += dir) {
        int diff = abs(horiz ? Y(fr, a, p + dir) - Y(fr, a, p) : Y(fr, p + dir, a) - Y(fr, p, a));
        if (diff > maxd) maxd = diff;
    }
    int whole = horiz ? Y(fr, a, pe) - Y(fr, a, p0) : Y(fr, pe, a) - Y(fr, p0, a);
    return whole > 0 ? (maxd > whole ? 1.f : (float) maxd / whole) : 0;
}

/* One side of the card, looked at in 8 places along its middle: walking inwards from the cell
 * just outside the box, a bright cell within a few cells (the card may be tilted) after dark
 * ones is a hit. Returns the share of hits; *sharp gets their mean steepness from the last dark
 * cell's centre to the cell after the first bright one. side: 0 top, 1 bottom, 2 left, 3 right */
static float side(const Frame *fr, const Scan *s, int side, float *sharp) {
    const Blob *b = &s->b;
    int st = s->step, horiz = side < 2, from = horiz ? b->x0 : b->y0, len = horiz ? b->x1 - b->x0 : b->y1 - b->y0;
    int out = side == 0 ? b->y0 - 1 : side == 1 ? b->y1 : side == 2 ? b->x0 - 1 : b->x1;
    int dir = side == 0 || side == 2 ? 1 : -1, lim = horiz ? s->gh : s->gw, hits = 0;
    *sharp = 0;
    if (out < (horiz ? s->ry0 : s->rx0) || out >= (horiz ? s->ry1 : s->rx1)) return 0;
    for (int k = 1; k <= 8; k++) {
        int a = from + len / 5 + (len * 3 / 5) * k / 9;
        for (int d = 0, c = out; d <= len / 6 + 2 && c + dir >= 0 && c + dir < lim; d++, c += dir) {
            if ((horiz ? s->g[c * s->gw + a] : s->g[a * s->gw + c]) > s->t) {
                if (d > 0) {
                    hits++;
                    *sharp += steep(fr, horiz, a * st + st / 2, (c - dir) * st + st / 2, dir, 2 * st);
                }
                break;
            }
        }
    }
    if (hits) *sharp /= hits;
    return hits / 8.f;
}

/* One frame for every card detector; kind 0 OCR, 1 bank, 2 licences. Returns 1 for a valid card. */
static int card_det(JNIEnv *env, jobject self, jbyteArray data, int w, int h, jobject info, float rate, jobject config, int kind) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    Frame fr = {(const unsigned char *) bytes, NULL, w, h, 0};
    Scan s;
    scan(&fr, card.roi[0], card.roi[1], card.roi[0] + card.roi[2], card.roi[1] + card.roi[3], &s);
    Blob *b = &s.b;
    int edges[4] = {0}, all = 0, valid = 0, take = 0, bw = b->x1 - b->x0, bh = b->y1 - b->y0, light;
    float focus = 0, bright = 0, exposure = 0;
    jobject cardBmp = NULL, faceBmp = NULL;
    if (b->n) {
        int nf = 0, sat = 0;
        for (int k = 0; k < 4; k++) {
            float sharp;
            edges[k] = side(&fr, &s, k, &sharp) >= 0.8f;
            if (edges[k]) { focus += sharp; nf++; }
        }
        focus = nf ? 100 * focus / nf : 0;
        for (int j = b->y0; j < b->y1; j++)
            for (int i = b->x0; i < b->x1; i++)
                if (s.g[j * s.gw + i] > s.t) { bright += s.g[j * s.gw + i]; sat += s.g[j * s.gw + i] >= 250; }
        bright /= b->n;
        exposure = 100.f * sat / b->n;
        all = edges[0] && edges[1] && edges[2] && edges[3];
        valid = all && bw * 100 >= bh * 135 && bw * 100 <= bh * 185 && b->n * 10 >= bw * bh * 6;
        take = valid && bright >= 90 && focus >= rate;
    }
    light = (b->n ? bright : s.mean) < 90 ? -1 : 1;
    card.found = valid;
    card.exposure = (int) exposure;
    if (take) {
        int st = s.step;
        cardBmp = crop_bitmap(env, &fr, b->x0 * st, b->y0 * st, b->x1 * st, b->y1 * st, config);
        if (card.type == 0 && kind != 1) {
            /* the portrait: in the right 45% of the card, the largest patch that stands out from
             * the card's brightness, else all of that part */
            Scan p = s;
            p.g = malloc(s.gw * s.gh);
            for (int i = 0; i < s.gw * s.gh; i++) p.g[i] = abs(s.g[i] - (int) bright) > 25 ? 255 : 0;
            p.t = 127;
            p.rx0 = b->x0 + bw * 55 / 100; p.rx1 = b->x1 - 1; p.ry0 = b->y0 + 1; p.ry1 = b->y1 - 1;
            Blob f = largest(&p, (p.rx1 - p.rx0) * (p.ry1 - p.ry0) / 10 + 1);
            free(p.g);
            if (!f.n) { f.x0 = p.rx0; f.y0 = p.ry0; f.x1 = p.rx1; f.y1 = p.ry1; }
            faceBmp = crop_bitmap(env, &fr, (f.x0 > p.rx0 ? f.x0 - 1 : f.x0) * st, (f.y0 > p.ry0 ? f.y0 - 1 : f.y0) * st,
                                  (f.x1 < p.rx1 ? f.x1 + 1 : f.x1) * st, (f.y1 < p.ry1 ? f.y1 + 1 : f.y1) * st, config);
        }
    }
    free(s.g);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    setZ(env, info, "topEdge", edges[0]);
    setZ(env, info, "bottomEdge", edges[1]);
    setZ(env, info, "leftEdge", edges[2]);
    setZ(env, info, "rightEdge", edges[3]);
    setZ(env, info, "isNeedFocus", all && focus < rate);
    setI(env, info, "lightType", light);
    setI(env, info, "cardType", card.type);
    setF(env, info, "focusScore", focus);
    setF(env, info, "brightScore", bright);
    setF(env, info, "exposure", exposure);
    if (take) {
        jclass c = (*env)->GetObjectClass(env, self);
        setZ(env, info, card.type == 0 ? "isHasFront" : "isHasBack", 1);
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "detSuccessScore", "(FFF)V"), focus, bright, exposure);
        if (kind == 1)
            (*env)->CallBooleanMethod(env, self, (*env)->GetMethodID(env, c, "detSuccess", "(Landroid/graphics/Bitmap;FFF)Z"),
                                      cardBmp, focus, bright, exposure);
        else
            (*env)->CallBooleanMethod(env, self, (*env)->GetMethodID(env, c, "detSuccess",
                                      "(ILandroid/graphics/Bitmap;Landroid/graphics/Bitmap;FFF)Z"),
                                      card.type, cardBmp, faceBmp, focus, bright, exposure);
    }
    return valid;
}

/* init keeps the ROI, which the screens may set before their worker gets to init. */
static void card_init(void) { card.type = card.found = card.exposure = 0; }

static void card_release(void) { memset(&card, 0, sizeof(card)); }

static void card_roi(int x, int y, int w, int h) { card.roi[0] = x; card.roi[1] = y; card.roi[2] = w; card.roi[3] = h; }

/* The ROI (upright preview pixels) in view pixels; the sizes come long side first, and
 * orientation 1 means the view is upright. */
static void card_frame(JNIEnv *env, int srcW, int srcH, int dstW, int dstH, int orientation, jobject rect) {
    int x = card.roi[0], y = card.roi[1], w = card.roi[2], h = card.roi[3];
    if (w <= 0 || h <= 0) { x = 0; y = 0; w = orientation == 1 ? dstH : dstW; h = orientation == 1 ? dstW : dstH; }
    float sx = orientation == 1 ? (float) srcH / dstH : (float) srcW / dstW;
    float sy = orientation == 1 ? (float) srcW / dstW : (float) srcH / dstH;
    (*env)->CallVoidMethod(env, rect, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, rect), "set", "(IIII)V"),
                           (int) (x * sx), (int) (y * sy), (int) ((x + w) * sx), (int) ((y + h) * sy));
}

#define CARD_CLASS(C, KIND) \
JNIEXPORT void JNICALL Java_com_garlevel_face_##C##_init(JNIEnv *e, jobject o, jstring a, jstring b, jstring d) { card_init(); } \
JNIEXPORT void JNICALL Java_com_garlevel_face_##C##_setRoi(JNIEnv *e, jobject o, jint x, jint y, jint w, jint h) { card_roi(x, y, w, h); } \
JNIEXPORT void JNICALL Java_com_garlevel_face_##C##_releaseRoi(JNIEnv *e, jobject o) { card_roi(0, 0, 0, 0); } \
JNIEXPORT void JNICALL Java_com_garlevel_face_##C##_release(JNIEnv *e, jobject o) { card_release(); } \
JNIEXPORT void JNICALL Java_com_garlevel_face_##C##_getFrame(JNIEnv *e, jobject o, jint sw, jint sh, jint dw, jint dh, jint ori, jobject r) \
    { card_frame(e, sw, sh, dw, dh, ori, r); } \
JNIEXPORT jboolean JNICALL Java_com_garlevel_face_##C##_cardDet(JNIEnv *e, jobject o, jbyteArray d, jint w, jint h, jobject i, jfloat rate, jobject cfg) \
    { return (jboolean) card_det(e, o, d, w, h, i, rate, cfg, KIND); }

CARD_CLASS(OCRBank, 1)
CARD_CLASS(OCRDrive, 2)
CARD_CLASS(OCRVehicle, 2)

JNIEXPORT void JNICALL Java_com_garlevel_face_OCRDrive_setType(JNIEnv *e, jobject o, jint t) { card.type = t; }
JNIEXPORT void JNICALL Java_com_garlevel_face_OCRVehicle_setType(JNIEnv *e, jobject o, jint t) { card.type = t; }

JNIEXPORT void JNICALL Java_com_garlevel_face_OCR_init(JNIEnv *e, jobject o, jstring a, jstring b, jstring d) { card_init(); }
JNIEXPORT void JNICALL Java_com_garlevel_face_OCR_setType(JNIEnv *e, jobject o, jint t) { card.type = t; }
JNIEXPORT void JNICALL Java_com_garlevel_face_OCR_setRoi(JNIEnv *e, jobject o, jint x, jint y, jint w, jint h) { card_roi(x, y, w, h); }
JNIEXPORT void JNICALL Java_com_garlevel_face_OCR_release(JNIEnv *e, jobject o) { card_release(); }
JNIEXPORT void JNICALL Java_com_garlevel_face_OCR_clearCache(JNIEnv *e, jobject o) { card.found = 0; card.exposure = 0; }

JNIEXPORT jint JNICALL Java_com_garlevel_face_OCR_cardEdgeDetect(JNIEnv *e, jobject o, jbyteArray d, jint w, jint h, jobject i, jfloat rate, jint level) {
    return card_det(e, o, d, w, h, i, rate, argb_8888(e), 0);
}

/* 2 when over a third of the last card's cells are saturated, 1 for a card, 0 for none. */
JNIEXPORT jint JNICALL Java_com_garlevel_face_OCR_cardDetect(JNIEnv *e, jobject o, jobject cfg) {
    return card.exposure > 33 ? 2 : card.found;
}

/* ---------------------------------------------------------------- faces */

#define SIG 32   /* 8 x 4 band means */

static pthread_mutex_t face_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int type, clip[4], has, cx, size, base, bcx, bsize, minDx, maxDx, lipHas, lipFresh, cw, ch, fw, fh;
    float eye[SIG], mouth[SIG], beye[SIG], bmouth[SIG], lip[SIG];
    jint *crop;
    unsigned char *frame;
} face;

/* Means of 8 x 4 cells over the part [fx0,fx1) x [fy0,fy1) (hundredths) of the box. */
static void band(const Frame *fr, int x0, int y0, int bw, int bh, int fx0, int fx1, int fy0, int fy1, float *out) {
    for (int j = 0; j < 4; j++)
        for (int i = 0; i < 8; i++) {
            int ax = x0 + bw * (fx0 * 8 + (fx1 - fx0) * i) / 800, bx = x0 + bw * (fx0 * 8 + (fx1 - fx0) * (i + 1)) / 800;
            int ay = y0 + bh * (fy0 * 4 + (fy1 - fy0) * j) / 400, by = y0 + bh * (fy0 * 4 + (fy1 - fy0) * (j + 1)) / 400;
            float sum = 0;
            int n = 0;
            for (int y = ay; y < by || y == ay; y++)
                for (int x = ax; x < bx || x == ax; x++) { sum += Y(fr, x, y); n++; }
            out[j * 8 + i] = sum / n;
        }
}

/* The largest change of one cell between two bands. */
static float band_diff(const float *a, const float *b) {
    float d = 0;
    for (int i = 0; i < SIG; i++)
        if (fabsf(a[i] - b[i]) > d) d = fabsf(a[i] - b[i]);
    return d;
}

static void face_reset(void) {
    free(face.crop);
    free(face.frame);
    memset(&face, 0, sizeof(face));
}

JNIEXPORT void JNICALL Java_com_garlevel_face_FaceAr_init(JNIEnv *e, jobject o, jstring a, jstring b, jstring d,
                                                          jint l, jint t, jint r, jint bo) {
    pthread_mutex_lock(&face_lock);
    face_reset();
    face.clip[0] = l; face.clip[1] = t; face.clip[2] = r; face.clip[3] = bo;
    pthread_mutex_unlock(&face_lock);
}

JNIEXPORT void JNICALL Java_com_garlevel_face_FaceAr_release(JNIEnv *e, jobject o) {
    pthread_mutex_lock(&face_lock);
    face_reset();
    pthread_mutex_unlock(&face_lock);
}

JNIEXPORT void JNICALL Java_com_garlevel_face_FaceAr_setType(JNIEnv *e, jobject o, jint t) {
    pthread_mutex_lock(&face_lock);
    face.type = t;
    face.base = 0;
    face.lipHas = 0;
    pthread_mutex_unlock(&face_lock);
}

JNIEXPORT jint JNICALL Java_com_garlevel_face_FaceAr_faceDet(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h,
                                                             jobject info, jboolean simple) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    Frame fr = {(const unsigned char *) bytes, NULL, w, h, 1};
    Scan s;
    int done = 0, had;
    pthread_mutex_lock(&face_lock);
    scan(&fr, face.clip[0], face.clip[1], face.clip[2], face.clip[3], &s);
    Blob *b = &s.b;
    int st = s.step, x0 = b->x0 * st, y0 = b->y0 * st, bw = (b->x1 - b->x0) * st, bh = (b->y1 - b->y0) * st;
    had = face.has;
    face.has = b->n > 0;
    if (face.fw != w || face.fh != h) {
        free(face.frame);
        face.frame = malloc(w * h * 3 / 2);
        face.fw = w;
        face.fh = h;
    }
    memcpy(face.frame, bytes, w * h * 3 / 2);
    if (face.has) {
        face.cx = x0 + bw / 2;
        face.size = bw > bh ? bw : bh;
        band(&fr, x0, y0, bw, bh, 15, 85, 25, 45, face.eye);
        band(&fr, x0, y0, bw, bh, 25, 75, 65, 85, face.mouth);
        if (face.type == 6) {
            free(face.crop);
            face.crop = malloc(sizeof(jint) * bw * bh);
            fill_argb(&fr, x0, y0, x0 + bw, y0 + bh, face.crop);
            face.cw = bw;
            face.ch = bh;
            face.lipFresh = 1;
        }
        if (!face.base) {
            face.base = 1;
            face.bcx = face.cx;
            face.bsize = face.size;
            face.minDx = face.maxDx = 0;
            memcpy(face.beye, face.eye, sizeof(face.eye));
            memcpy(face.bmouth, face.mouth, sizeof(face.mouth));
        } else {
            int dx = face.cx - face.bcx, far = face.bsize / 5;
            if (dx < face.minDx) face.minDx = dx;
            if (dx > face.maxDx) face.maxDx = dx;
            done = face.type == 1 ? band_diff(face.eye, face.beye) >= BAND_CHANGE
                 : face.type == 2 ? face.minDx <= -far && face.maxDx >= far
                 : face.type == 3 ? dx <= -far
                 : face.type == 4 ? dx >= far
                 : face.type == 5 ? band_diff(face.mouth, face.bmouth) >= BAND_CHANGE : 0;
            if (done && face.type == 2)
                face.minDx = face.maxDx = 0; /* a shake counts once: the next needs a new one */
        }
    }
    pthread_mutex_unlock(&face_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    int size = bw > bh ? bw : bh;
    setZ(env, info, "hasFace", b->n > 0);
    setI(env, info, "faceCount", b->n ? s.count : 0);
    setI(env, info, "faceX", b->n ? x0 + bw / 2 - size / 2 : 0);
    setI(env, info, "faceY", b->n ? y0 + bh / 2 - size / 2 : 0);
    setI(env, info, "faceSize", b->n ? size : 0);
    setZ(env, info, "isFaceToScreen", b->n && b->x0 > s.rx0 && b->x1 < s.rx1 && b->y0 > s.ry0 && b->y1 < s.ry1);
    free(s.g);
    jclass c = (*env)->GetObjectClass(env, self);
    if (had != (b->n > 0))
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "onDetFace", "(Z)V"), (jboolean) (b->n > 0));
    if (had && !b->n)
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "onLoseFace", "()V"));
    return simple && done ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_garlevel_face_FaceAr_detectFaceSmile(JNIEnv *e, jobject o) {
    pthread_mutex_lock(&face_lock);
    int r = face.has && face.base && band_diff(face.mouth, face.bmouth) >= BAND_CHANGE;
    pthread_mutex_unlock(&face_lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_garlevel_face_FaceAr_lipDetect(JNIEnv *env, jobject o, jobject out, jobject config) {
    jobject bmp = NULL;
    pthread_mutex_lock(&face_lock);
    if (face.has && face.lipFresh) {
        face.lipFresh = 0;
        if (face.lipHas && band_diff(face.mouth, face.lip) >= BAND_CHANGE)
            bmp = new_bitmap(env, face.crop, face.cw, face.ch, config);
        if (!face.lipHas || bmp) memcpy(face.lip, face.mouth, sizeof(face.lip));
        face.lipHas = 1;
    }
    pthread_mutex_unlock(&face_lock);
    if (!bmp) return 0;
    (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, out), "bitmap",
                                                        "Landroid/graphics/Bitmap;"), bmp);
    return 1;
}

JNIEXPORT void JNICALL Java_com_garlevel_face_FaceAr_saveVideo(JNIEnv *env, jobject o, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char name[1024];
    snprintf(name, sizeof(name), "%s.nv21", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&face_lock);
    FILE *f = face.frame ? fopen(name, "wb") : NULL;
    if (f) {
        fwrite(face.frame, 1, face.fw * face.fh * 3 / 2, f);
        fclose(f);
    }
    pthread_mutex_unlock(&face_lock);
}

/* The face (largest bright region) inside the area of an ARGB image, with a tenth of its size
 * as margin, or null. */
JNIEXPORT jintArray JNICALL Java_com_garlevel_face_FaceUtil_findFace(JNIEnv *env, jclass c, jintArray argb, jint w, jint h,
                                                                     jint l, jint t, jint r, jint b) {
    jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
    Frame fr = {NULL, px, w, h, 0};
    Scan s;
    scan(&fr, l, t, r, b, &s);
    (*env)->ReleaseIntArrayElements(env, argb, px, JNI_ABORT);
    free(s.g);
    if (!s.b.n) return NULL;
    int st = s.step, bw = (s.b.x1 - s.b.x0) * st, bh = (s.b.y1 - s.b.y0) * st;
    jint box[4] = {s.b.x0 * st - bw / 10, s.b.y0 * st - bh / 10, s.b.x1 * st + bw / 10, s.b.y1 * st + bh / 10};
    if (box[0] < 0) box[0] = 0;
    if (box[1] < 0) box[1] = 0;
    if (box[2] > w) box[2] = w;
    if (box[3] > h) box[3] = h;
    jintArray res = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, res, 0, 4, box);
    return res;
}
