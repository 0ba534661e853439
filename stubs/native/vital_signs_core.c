/*
 * Stand-in for the native vital-signs core that SessionUtils loads: the natives of
 * ai.velteren.sdk.processing.SDKDriverImpl and SessionUtils.is_dev_mode, computing from their input.
 */
#include <jni.h>
#include <float.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

enum { MSG_DONE = 3, MSG_HEART_RATE = 4, MSG_SNR = 8 };   /* CoreMessage types */
enum { LICENSE_ERROR = 0, LICENSE_EXIT = 4 };            /* LicenseMessage types */
/* The licence server stand-in's one answer, and what a start that must verify the licence gets. */
#define LICENSE_NOT_ACTIVATED 2001
#define LICENSE_ANSWER_NS 500000000L   /* how long after a measurement's start the refusal comes */
#define LICENSE_REPORT_NS 200000000L   /* how long a stop lets the licence thread report a refusal */
#define VS_PULSE_RATE 1
#define VS_RRI 32
#define MODE_MEASURING 1
#define LIVE_MIN_SECONDS 5.0
#define LIVE_WINDOW_SECONDS 10.0
#define LIVE_PERIOD_SECONDS 1.0
#define POLL_WAIT_NS 50000000L
#define MIN_BEAT_SECONDS 0.3     /* beats closer than this are one beat (200 bpm) */

typedef struct { double t, v[3]; } sample;

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;        /* signalled on new signal, on the licence fields and on terminate_core */
    int mode, enforce_license, measuring, terminated, license_sent;
    /* a measurement's refusal: pending until read_license hands it out, at license_due or at once
     * when the measurement stops first; license_waiting while the licence thread waits for one */
    int license_pending, license_now, license_waiting;
    struct timespec license_due;
    jlong enabled;
    char **ppg_ids;
    int n_ppg_ids;
    sample *s;                  /* the measurement's signal: time (s) and up to 3 channels */
    int n, cap, nch;
    double last_live;
    struct { int type; double value; } queue[2];
    int queued;
} core;

typedef struct { double pulse, snr; int n_rri; double *rri_t; int *rri_ms; } analysis;

static struct {
    jclass bitmap, result, rect, message, license, results, pulse, vs_rri, rri, list, dbl, integer, system;
    jmethodID bm_width, bm_height, bm_pixels, result_init, rect_init, message_init, license_init, results_init,
            pulse_init, vs_rri_init, rri_init, list_init, list_add, dbl_of, int_of, get_property;
} J;

static jclass global_class(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    return c ? (*env)->NewGlobalRef(env, c) : NULL;
}

/* A lookup failure is cleared, so that loading fails with UnsatisfiedLinkError as SessionUtils expects. */
static jint load_failed(JNIEnv *env) {
    (*env)->ExceptionClear(env);
    return JNI_ERR;
}

#define CLS(var, name) if (!(J.var = global_class(env, name))) return load_failed(env)
#define MID(var, cls, name, sig) if (!(J.var = (*env)->GetMethodID(env, J.cls, name, sig))) return load_failed(env)
#define SMID(var, cls, name, sig) if (!(J.var = (*env)->GetStaticMethodID(env, J.cls, name, sig))) return load_failed(env)

/* Classes are looked up here, on the loading thread, as the core's own threads could not find them. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    CLS(bitmap, "android/graphics/Bitmap");
    CLS(result, "ai/velteren/sdk/processing/CoreProcessResult");
    CLS(rect, "android/graphics/Rect");
    CLS(message, "ai/velteren/sdk/processing/CoreMessage");
    CLS(license, "ai/velteren/sdk/license/LicenseMessage");
    CLS(results, "ai/velteren/sdk/api/vital_signs/VitalSignsResults");
    CLS(pulse, "ai/velteren/sdk/api/vital_signs/vitals/VitalSignPulseRate");
    CLS(vs_rri, "ai/velteren/sdk/api/vital_signs/vitals/VitalSignRRI");
    CLS(rri, "ai/velteren/sdk/api/vital_signs/vitals/RRI");
    CLS(list, "java/util/ArrayList");
    CLS(dbl, "java/lang/Double");
    CLS(integer, "java/lang/Integer");
    CLS(system, "java/lang/System");
    MID(bm_width, bitmap, "getWidth", "()I");
    MID(bm_height, bitmap, "getHeight", "()I");
    MID(bm_pixels, bitmap, "getPixels", "([IIIIIII)V");
    MID(result_init, result, "<init>", "(Landroid/graphics/Rect;I[D[ILjava/lang/Double;)V");
    MID(rect_init, rect, "<init>", "(IIII)V");
    MID(message_init, message, "<init>", "(ILjava/lang/Object;)V");
    MID(license_init, license, "<init>", "(ILjava/lang/Object;)V");
    MID(results_init, results, "<init>", "(Ljava/util/List;)V");
    MID(pulse_init, pulse, "<init>", "(Ljava/lang/Integer;)V");
    MID(vs_rri_init, vs_rri, "<init>", "(Ljava/util/List;Lai/velteren/sdk/api/vital_signs/VitalSignConfidence;)V");
    MID(rri_init, rri, "<init>", "(DI)V");
    MID(list_init, list, "<init>", "()V");
    MID(list_add, list, "add", "(Ljava/lang/Object;)Z");
    SMID(dbl_of, dbl, "valueOf", "(D)Ljava/lang/Double;");
    SMID(int_of, integer, "valueOf", "(I)Ljava/lang/Integer;");
    SMID(get_property, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return JNI_VERSION_1_6;
}

static core *core_of(jlong handle) { return (core *) (intptr_t) handle; }

/* The real-time clock ns from now, as pthread_cond_timedwait takes it. */
static struct timespec after(long ns) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec += (t.tv_nsec + ns) / 1000000000L;
    t.tv_nsec = (t.tv_nsec + ns) % 1000000000L;
    return t;
}

static int passed(struct timespec t) {
    struct timespec now = after(0);
    return now.tv_sec > t.tv_sec || (now.tv_sec == t.tv_sec && now.tv_nsec >= t.tv_nsec);
}

/* ---- signal analysis ---- */

/* Centred moving mean over a time window: out[i] is the mean of x[j] with |t_j - t_i| <= half. */
static void moving_mean(const sample *s, const double *x, int n, double half, double *out) {
    int lo = 0, hi = 0;
    double sum = 0;
    for (int i = 0; i < n; i++) {
        while (hi < n && s[hi].t <= s[i].t + half) sum += x[hi++];
        while (s[lo].t < s[i].t - half) sum -= x[lo++];
        out[i] = sum / (hi - lo);
    }
}

/* Band-passes one channel: the baseline (a 1.5 s mean) taken off, then smoothed over 0.1 s. */
static void filter(const sample *s, int n, int ch, double *tmp, double *y) {
    for (int i = 0; i < n; i++) tmp[i] = s[i].v[ch];
    moving_mean(s, tmp, n, 0.75, y);
    for (int i = 0; i < n; i++) tmp[i] -= y[i];
    moving_mean(s, tmp, n, 0.05, y);
}

/*
 * Spectrum over the pulse band, 0.5 to 4 Hz in 0.05 Hz bins (a DFT at the samples' own times). Returns
 * the power within 0.1 Hz of the strongest frequency and of its harmonic over the rest of the band;
 * *total gets the band's whole power.
 */
static double band_snr(const sample *s, const double *y, int n, double *total) {
    enum { K = 71 };
    double re[K] = {0}, im[K] = {0}, p[K], sig = 0, noise = 0;
    for (int i = 0; i < n; i++) {
        double t = s[i].t - s[0].t, a = -2 * M_PI * 0.5 * t, d = -2 * M_PI * 0.05 * t;
        double wr = cos(a), wi = sin(a), dr = cos(d), di = sin(d);
        for (int k = 0; k < K; k++) {
            re[k] += y[i] * wr;
            im[k] += y[i] * wi;
            double r = wr * dr - wi * di;
            wi = wr * di + wi * dr;
            wr = r;
        }
    }
    int best = 0;
    for (int k = 0; k < K; k++) {
        p[k] = re[k] * re[k] + im[k] * im[k];
        if (p[k] > p[best]) best = k;
    }
    int harmonic = 10 + 2 * best;   /* the bin of twice the strongest frequency */
    for (int k = 0; k < K; k++) {
        if (abs(k - best) <= 2 || abs(k - harmonic) <= 2) sig += p[k];
        else noise += p[k];
    }
    *total = sig + noise;
    return sig / (noise > 0 ? noise : DBL_MIN);
}

static int by_value(const void *a, const void *b) {
    double d = *(const double *) a - *(const double *) b;
    return (d > 0) - (d < 0);
}

/*
 * Finds the beats in the channel that carries the pulse best (highest band SNR) and from them the pulse
 * (60 / mean beat interval) and the RR intervals. Returns 0 when there are too few beats.
 */
static int analyse(const sample *s, int n, int nch, analysis *a) {
    memset(a, 0, sizeof *a);
    if (n < 8) return 0;
    double *tmp = malloc(n * sizeof(double)), *y = malloc(n * sizeof(double));
    double *beats = malloc(n * sizeof(double)), *iv = malloc(n * sizeof(double)), *sorted = malloc(n * sizeof(double));
    double power[3], ratio[3], max_power = 0;
    for (int ch = 0; ch < nch; ch++) {
        filter(s, n, ch, tmp, y);
        ratio[ch] = band_snr(s, y, n, &power[ch]);
        if (power[ch] > max_power) max_power = power[ch];
    }
    int best = -1;
    for (int ch = 0; ch < nch; ch++)    /* a flat channel (rounding residue only) is no candidate */
        if (power[ch] >= 1e-9 * max_power && max_power > 0 && (best < 0 || ratio[ch] > ratio[best])) best = ch;
    int nb = 0, ni = 0, kept = 0;
    if (best >= 0) {
        filter(s, n, best, tmp, y);
        a->snr = 10 * log10(ratio[best]);
        /* The sharper side of the waveform (by skewness) is taken as the beat. */
        double m3 = 0;
        for (int i = 0; i < n; i++) m3 += y[i] * y[i] * y[i];
        if (m3 < 0) for (int i = 0; i < n; i++) y[i] = -y[i];
        for (int i = 1; i + 1 < n; i++) {
            if (y[i] <= 0 || y[i] < y[i - 1] || y[i] <= y[i + 1]) continue;
            int peak = 1;
            for (int j = i - 1; peak && j >= 0 && s[i].t - s[j].t < MIN_BEAT_SECONDS; j--) peak = y[j] <= y[i];
            for (int j = i + 1; peak && j < n && s[j].t - s[i].t < MIN_BEAT_SECONDS; j++) peak = y[j] < y[i];
            if (!peak) continue;
            /* vertex of the parabola through the peak and its neighbours */
            double off = 0.5 * (y[i - 1] - y[i + 1]) / (y[i - 1] - 2 * y[i] + y[i + 1]);
            beats[nb++] = s[i].t + off * (s[i + 1].t - s[i - 1].t) / 2;
        }
        for (int k = 0; k + 1 < nb; k++) iv[ni++] = beats[k + 1] - beats[k];
    }
    if (ni >= 2) {
        /* intervals far from the median are missed or extra beats */
        memcpy(sorted, iv, ni * sizeof(double));
        qsort(sorted, ni, sizeof(double), by_value);
        double median = sorted[ni / 2], sum = 0;
        a->rri_t = malloc(ni * sizeof(double));
        a->rri_ms = malloc(ni * sizeof(int));
        for (int k = 0; k < ni; k++) {
            if (fabs(iv[k] - median) > 0.3 * median) continue;
            sum += iv[k];
            a->rri_t[kept] = beats[k + 1];
            a->rri_ms[kept++] = (int) lround(iv[k] * 1000);
        }
        a->n_rri = kept;
        if (kept >= 2) a->pulse = 60 * kept / sum;
    }
    free(tmp); free(y); free(beats); free(iv); free(sorted);
    return kept >= 2;
}

static void free_analysis(analysis *a) {
    free(a->rri_t);
    free(a->rri_ms);
}

/* Called with the lock held: while measuring, queues the pulse and SNR of the last seconds once a second. */
static void live_update(core *c) {
    if (!(c->mode & MODE_MEASURING) || !(c->enabled & VS_PULSE_RATE) || c->n < 2) return;
    double last = c->s[c->n - 1].t;
    if (last - c->s[0].t < LIVE_MIN_SECONDS || last < c->last_live + LIVE_PERIOD_SECONDS) return;
    c->last_live = last;
    int from = c->n - 1;
    while (from > 0 && c->s[from - 1].t >= last - LIVE_WINDOW_SECONDS) from--;
    analysis a;
    if (analyse(c->s + from, c->n - from, c->nch, &a)) {
        c->queue[0].type = MSG_HEART_RATE;
        c->queue[0].value = a.pulse;
        c->queue[1].type = MSG_SNR;
        c->queue[1].value = a.snr;
        c->queued = 2;
    }
    free_analysis(&a);
}

/* Called with the lock held. */
static void add_sample(core *c, double t, const double *v, int nch) {
    if (c->n == c->cap) {
        c->cap = c->cap ? 2 * c->cap : 4096;
        c->s = realloc(c->s, c->cap * sizeof(sample));
    }
    c->s[c->n].t = t;
    memcpy(c->s[c->n++].v, v, nch * sizeof(double));
    c->nch = nch;
    pthread_cond_broadcast(&c->cond);
}

/* ---- SDKDriverImpl ---- */

JNIEXPORT jlong JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_init(JNIEnv *env, jclass cls,
        jobject context, jlong load_time, jstring version, jstring assets_folder, jstring files_folder,
        jstring session_folder, jobject license_data, jstring certificate_path, jobjectArray cameras,
        jobjectArray ppg_devices, jobjectArray accelerometers, jobjectArray gyroscopes, jint mode,
        jint camera_index, jint sex, jdouble age, jdouble weight, jboolean encrypt_logs,
        jboolean enforce_license_verification) {
    core *c = calloc(1, sizeof(core));
    pthread_mutex_init(&c->lock, NULL);
    pthread_cond_init(&c->cond, NULL);
    c->mode = mode;
    c->enforce_license = enforce_license_verification;
    /* PPG rows are told from accelerometer and gyroscope rows by their sensor's id. */
    c->n_ppg_ids = (*env)->GetArrayLength(env, ppg_devices);
    c->ppg_ids = calloc(c->n_ppg_ids + 1, sizeof(char *));
    for (int i = 0; i < c->n_ppg_ids; i++) {
        jobject config = (*env)->GetObjectArrayElement(env, ppg_devices, i);
        jclass config_class = (*env)->GetObjectClass(env, config);
        jstring id = (*env)->CallObjectMethod(env, config,
                (*env)->GetMethodID(env, config_class, "getID", "()Ljava/lang/String;"));
        if (id) {
            const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
            c->ppg_ids[i] = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, id, chars);
        }
        (*env)->DeleteLocalRef(env, id);
        (*env)->DeleteLocalRef(env, config_class);
        (*env)->DeleteLocalRef(env, config);
    }
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_terminate(JNIEnv *env, jclass cls, jlong handle) {
    core *c = core_of(handle);
    for (int i = 0; i < c->n_ppg_ids; i++) free(c->ppg_ids[i]);
    free(c->ppg_ids);
    free(c->s);
    pthread_cond_destroy(&c->cond);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

JNIEXPORT jint JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_start(JNIEnv *env, jclass cls, jlong handle,
        jstring folder_name, jlong enabled_vitals, jlong start_timestamp, jstring measurement_metadata) {
    core *c = core_of(handle);
    /* No licence is ever activated, so a start that must verify the licence is refused. */
    if (c->enforce_license) return LICENSE_NOT_ACTIVATED;
    pthread_mutex_lock(&c->lock);
    c->n = 0;
    c->queued = 0;
    c->enabled = enabled_vitals;
    c->last_live = -INFINITY;
    c->measuring = 1;
    /* Every measurement is checked with the licence server, which answers a moment later. */
    c->license_pending = 1;
    c->license_now = 0;
    c->license_due = after(LICENSE_ANSWER_NS);
    pthread_cond_broadcast(&c->cond);
    pthread_mutex_unlock(&c->lock);
    return 0;
}

JNIEXPORT jobject JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_process(JNIEnv *env, jclass cls, jlong handle,
        jstring camera_id, jobject bitmap, jint orientation, jdouble timestamp, jstring frame_metadata) {
    core *c = core_of(handle);
    jint w = (*env)->CallIntMethod(env, bitmap, J.bm_width), h = (*env)->CallIntMethod(env, bitmap, J.bm_height);
    /* the ROI: the centred half of the bitmap's width and height */
    jint rw = (w + 1) / 2, rh = (h + 1) / 2, left = (w - rw) / 2, top = (h - rh) / 2;
    jintArray pixels = (*env)->NewIntArray(env, rw * rh);
    (*env)->CallVoidMethod(env, bitmap, J.bm_pixels, pixels, 0, rw, left, top, rw, rh);
    if ((*env)->ExceptionCheck(env)) return NULL;
    double mean[3] = {0, 0, 0};
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jint i = 0; i < rw * rh; i++) {
        mean[0] += (p[i] >> 16) & 0xff;
        mean[1] += (p[i] >> 8) & 0xff;
        mean[2] += p[i] & 0xff;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
    jint rgb[3];
    for (int k = 0; k < 3; k++) {
        mean[k] /= rw * rh;
        rgb[k] = (jint) lround(mean[k]);
    }
    pthread_mutex_lock(&c->lock);
    if (c->measuring) add_sample(c, timestamp, mean, 3);
    pthread_mutex_unlock(&c->lock);

    jintArray image_rgb = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, image_rgb, 0, 3, rgb);
    jobject roi = (*env)->NewObject(env, J.rect, J.rect_init, left, top, left + rw, top + rh);
    /* validity 0: valid; face angles and distance are not computed */
    return (*env)->NewObject(env, J.result, J.result_init, roi, 0, NULL, image_rgb, NULL);
}

static int is_ppg_sensor(JNIEnv *env, core *c, jstring sensor_id) {
    if (!sensor_id) return 0;
    const char *id = (*env)->GetStringUTFChars(env, sensor_id, NULL);
    int found = 0;
    for (int i = 0; i < c->n_ppg_ids && !found; i++) found = c->ppg_ids[i] && strcmp(c->ppg_ids[i], id) == 0;
    (*env)->ReleaseStringUTFChars(env, sensor_id, id);
    return found;
}

/* Rows are [timestamp, ppg..., ambient]; up to three PPG channels are kept. */
JNIEXPORT void JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_process_1ppg_1data(JNIEnv *env, jclass cls,
        jlong handle, jstring ppg_sensor_id, jobjectArray timestamp_and_ppg, jdouble ambient) {
    core *c = core_of(handle);
    if (!is_ppg_sensor(env, c, ppg_sensor_id)) return;   /* accelerometer and gyroscope rows */
    jsize rows = (*env)->GetArrayLength(env, timestamp_and_ppg);
    pthread_mutex_lock(&c->lock);
    for (jsize i = 0; i < rows && c->measuring; i++) {
        jdoubleArray row = (*env)->GetObjectArrayElement(env, timestamp_and_ppg, i);
        jsize len = (*env)->GetArrayLength(env, row);
        int nch = len - 2 < 3 ? len - 2 : 3;
        double v[4];
        if (nch >= 1) {
            (*env)->GetDoubleArrayRegion(env, row, 0, nch + 1, v);
            add_sample(c, v[0], v + 1, nch);
        }
        (*env)->DeleteLocalRef(env, row);
    }
    pthread_mutex_unlock(&c->lock);
}

/*
 * The licence server stand-in: it refuses when the licence part starts, and again each measurement
 * that starts, once the server's answer is due or the measurement stops; after terminate_core it
 * says exit.
 */
JNIEXPORT jobject JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_read_1license(JNIEnv *env, jclass cls,
        jlong handle) {
    core *c = core_of(handle);
    int type = LICENSE_ERROR;
    pthread_mutex_lock(&c->lock);
    if (!c->license_sent && !c->terminated) {
        c->license_sent = 1;
    } else {
        c->license_waiting = 1;
        pthread_cond_broadcast(&c->cond);
        while (!c->terminated && !(c->license_pending && (c->license_now || passed(c->license_due)))) {
            if (c->license_pending) pthread_cond_timedwait(&c->cond, &c->lock, &c->license_due);
            else pthread_cond_wait(&c->cond, &c->lock);
        }
        c->license_waiting = 0;
        if (c->terminated) type = LICENSE_EXIT;
        else c->license_pending = 0;
        pthread_cond_broadcast(&c->cond);
    }
    pthread_mutex_unlock(&c->lock);
    jobject code = type == LICENSE_ERROR ?
            (*env)->CallStaticObjectMethod(env, J.integer, J.int_of, LICENSE_NOT_ACTIVATED) : NULL;
    return (*env)->NewObject(env, J.license, J.license_init, type, code);
}

/* Returns the next live message, DONE after terminate_core, or null after a short wait with nothing new. */
JNIEXPORT jobject JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_poll_1message(JNIEnv *env, jclass cls,
        jlong handle) {
    core *c = core_of(handle);
    int type = -1;
    double value = 0;
    pthread_mutex_lock(&c->lock);
    for (int waited = 0;; waited = 1) {
        if (c->terminated) {
            type = MSG_DONE;
            break;
        }
        if (!c->queued && c->measuring) live_update(c);
        if (c->queued) {
            type = c->queue[0].type;
            value = c->queue[0].value;
            c->queue[0] = c->queue[1];
            c->queued--;
            break;
        }
        if (waited) break;
        struct timespec until = after(POLL_WAIT_NS);
        pthread_cond_timedwait(&c->cond, &c->lock, &until);
    }
    pthread_mutex_unlock(&c->lock);
    if (type < 0) return NULL;
    jobject v = type == MSG_DONE ? NULL : (*env)->CallStaticObjectMethod(env, J.dbl, J.dbl_of, value);
    return (*env)->NewObject(env, J.message, J.message_init, type, v);
}

JNIEXPORT void JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_terminate_1core(JNIEnv *env, jclass cls,
        jlong handle) {
    core *c = core_of(handle);
    pthread_mutex_lock(&c->lock);
    c->terminated = 1;
    pthread_cond_broadcast(&c->cond);
    pthread_mutex_unlock(&c->lock);
}

static void add(JNIEnv *env, jobject list, jobject item) {
    (*env)->CallBooleanMethod(env, list, J.list_add, item);
    (*env)->DeleteLocalRef(env, item);
}

/* Ends the measurement; the results are computed from its whole signal, as the enabled mask asks. */
JNIEXPORT jobject JNICALL Java_ai_velteren_sdk_processing_SDKDriverImpl_stop(JNIEnv *env, jclass cls, jlong handle,
        jlong enabled_vitals) {
    core *c = core_of(handle);
    analysis a = {0};
    pthread_mutex_lock(&c->lock);
    /* A measurement that stops before its refusal came has it handed out now, while the licence
     * thread waits for it, and that thread gets a moment to report it before the results. */
    if (c->license_pending && c->license_waiting) {
        c->license_now = 1;
        pthread_cond_broadcast(&c->cond);
        while (c->license_pending && !c->terminated) pthread_cond_wait(&c->cond, &c->lock);
        struct timespec until = after(LICENSE_REPORT_NS);
        while (!c->license_waiting && !c->terminated && !passed(until))
            pthread_cond_timedwait(&c->cond, &c->lock, &until);
    }
    c->measuring = 0;
    int ok = (c->mode & MODE_MEASURING) && analyse(c->s, c->n, c->nch, &a);
    pthread_mutex_unlock(&c->lock);
    jobject list = (*env)->NewObject(env, J.list, J.list_init);
    if (ok && (enabled_vitals & VS_PULSE_RATE)) {
        jobject value = (*env)->CallStaticObjectMethod(env, J.integer, J.int_of, (jint) lround(a.pulse));
        add(env, list, (*env)->NewObject(env, J.pulse, J.pulse_init, value));
        (*env)->DeleteLocalRef(env, value);
    }
    if (ok && (enabled_vitals & VS_RRI)) {
        jobject intervals = (*env)->NewObject(env, J.list, J.list_init);
        for (int k = 0; k < a.n_rri; k++)
            add(env, intervals, (*env)->NewObject(env, J.rri, J.rri_init, a.rri_t[k], a.rri_ms[k]));
        add(env, list, (*env)->NewObject(env, J.vs_rri, J.vs_rri_init, intervals, NULL));
        (*env)->DeleteLocalRef(env, intervals);
    }
    free_analysis(&a);
    return (*env)->NewObject(env, J.results, J.results_init, list);
}

/* ---- SessionUtils ---- */

/* Development mode is the system property velteren.dev_mode set to true. */
JNIEXPORT jboolean JNICALL Java_ai_velteren_sdk_session_SessionUtils_is_1dev_1mode(JNIEnv *env, jclass cls) {
    jstring key = (*env)->NewStringUTF(env, "velteren.dev_mode");
    jstring value = (*env)->CallStaticObjectMethod(env, J.system, J.get_property, key);
    if (!value) return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean on = strcasecmp(chars, "true") == 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return on;
}
