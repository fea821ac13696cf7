/*
 * JNI glue between NativeRimeBridge (ime/engine/rime/NativeRimeBridge.kt) and Debian's librime.
 *
 * One global session, as RimeBridge expects. The Kotlin side calls from Dispatchers.IO threads and
 * Rime sessions are not thread-safe, so every call holds one lock.
 *
 * Packed results, as RimeBridge.kt reads them:
 *   typeText / backspace: [input still to convert, its preedit, "1" while composing, candidates...]
 *   selectCandidate:      [committed text, input still to convert, next candidates...]
 * After a partial selection Rime keeps the chosen words as a confirmed segment; the "input still to
 * convert" is only what follows them, which is what the engine keeps as its raw input.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <rime_api.h>

#define SCHEMA_ID "rime_ice_mobile"
#define KEY_BACKSPACE 0xff08
#define MAX_INPUT 1024

static RimeApi *rime;
static RimeSessionId session;
static int setup_done, running;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* essay.txt ("phrase<TAB>weight" lines), heaviest first: librime has no prediction of its own. */
typedef struct { char *text; int weight; } Phrase;
static Phrase *essay;
static size_t essay_len;

typedef struct { char **items; size_t len; } List;

static void list_add(List *list, const char *text)
{
    list->items = realloc(list->items, (list->len + 1) * sizeof(char *));
    list->items[list->len++] = strdup(text ? text : "");
}

static void list_free(List *list)
{
    for (size_t i = 0; i < list->len; i++) free(list->items[i]);
    free(list->items);
}

static int list_has(const List *list, const char *text)
{
    for (size_t i = 0; i < list->len; i++)
        if (strcmp(list->items[i], text) == 0) return 1;
    return 0;
}

/* UTF-8 to UTF-16 by hand: NewStringUTF wants modified UTF-8, which differs beyond the BMP. */
static jstring new_string(JNIEnv *env, const char *s)
{
    size_t n = strlen(s), len = 0;
    jchar *buf = malloc((n + 1) * sizeof(jchar));
    for (size_t i = 0; i < n;) {
        unsigned char c = s[i++];
        unsigned int cp = c, extra = 0;
        if (c >= 0xF0) { cp = c & 0x07; extra = 3; }
        else if (c >= 0xE0) { cp = c & 0x0F; extra = 2; }
        else if (c >= 0xC0) { cp = c & 0x1F; extra = 1; }
        for (; extra > 0 && i < n; extra--) cp = (cp << 6) | (s[i++] & 0x3F);
        if (cp >= 0x10000) {
            cp -= 0x10000;
            buf[len++] = 0xD800 + (cp >> 10);
            buf[len++] = 0xDC00 + (cp & 0x3FF);
        } else {
            buf[len++] = cp;
        }
    }
    jstring result = (*env)->NewString(env, buf, len);
    free(buf);
    return result;
}

static jobjectArray to_array(JNIEnv *env, List *list)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray array = (*env)->NewObjectArray(env, list->len, string_class, NULL);
    for (size_t i = 0; i < list->len; i++) {
        jstring item = new_string(env, list->items[i]);
        (*env)->SetObjectArrayElement(env, array, i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    list_free(list);
    return array;
}

static void add_candidates(List *out, RimeSessionId id, int start, int max)
{
    RimeCandidateListIterator it = {0};
    if (max <= 0 || start < 0 || !rime->candidate_list_from_index(id, &it, start)) return;
    for (int n = 0; n < max && rime->candidate_list_next(&it); n++)
        list_add(out, it.candidate.text);
    rime->candidate_list_end(&it);
}

static void type_keys(RimeSessionId id, const char *keys)
{
    for (; *keys; keys++) rime->process_key(id, (unsigned char) *keys, 0);
}

/* A commit Rime made while typing would otherwise be read by the next selection as its own. */
static void drop_commit(void)
{
    RIME_STRUCT(RimeCommit, commit);
    if (rime->get_commit(session, &commit)) rime->free_commit(&commit);
}

/*
 * The current segment and all after it (confirmed words stand before sel_start as Chinese text):
 * its letters into `pending`, its preedit into `display`. Returns whether Rime is composing.
 */
static int read_pending(char *pending, char *display)
{
    RIME_STRUCT(RimeContext, ctx);
    int composing = 0;
    size_t n = 0;
    pending[0] = display[0] = 0;
    if (!rime->get_context(session, &ctx)) return 0;
    if (ctx.composition.preedit && ctx.composition.length > 0) {
        const char *p = ctx.composition.preedit + ctx.composition.sel_start;
        snprintf(display, MAX_INPUT, "%s", p);
        for (; *p && n + 1 < MAX_INPUT; p++)
            if (*p >= 'a' && *p <= 'z') pending[n++] = *p;
        pending[n] = 0;
        composing = 1;
    }
    rime->free_context(&ctx);
    return composing;
}

static jobjectArray panel(JNIEnv *env, int max)
{
    List out = {0};
    char pending[MAX_INPUT], display[MAX_INPUT];
    int composing = read_pending(pending, display);
    list_add(&out, pending);
    list_add(&out, display);
    list_add(&out, composing ? "1" : "0");
    add_candidates(&out, session, 0, max);
    return to_array(env, &out);
}

static int heavier_first(const void *a, const void *b)
{
    return ((const Phrase *) b)->weight - ((const Phrase *) a)->weight;
}

static void load_essay(const char *dir)
{
    char path[4096], line[512];
    snprintf(path, sizeof path, "%s/essay.txt", dir);
    FILE *file = fopen(path, "r");
    if (!file) return;
    while (fgets(line, sizeof line, file)) {
        char *tab = strchr(line, '\t');
        if (!tab) continue;
        *tab = 0;
        essay = realloc(essay, (essay_len + 1) * sizeof(Phrase));
        essay[essay_len].text = strdup(line);
        essay[essay_len++].weight = atoi(tab + 1);
    }
    fclose(file);
    qsort(essay, essay_len, sizeof(Phrase), heavier_first);
}

static void shut_down(void)
{
    if (!running) return;
    if (session) rime->destroy_session(session);
    rime->finalize();
    running = 0;
    session = 0;
    for (size_t i = 0; i < essay_len; i++) free(essay[i].text);
    free(essay);
    essay = NULL;
    essay_len = 0;
}

/* A session still open when the process exits (a service destroyed while its worker still typed)
 * crashes in librime's own teardown (~Poet). Registered after each session is created, this handler
 * closes Rime before the destructors of what librime built up to then run. */
static void shut_down_at_exit(void)
{
    shut_down();
}

#define JNI(name) JNICALL Java_com_talvirix_keyboard_ime_engine_rime_NativeRimeBridge_##name

JNIEXPORT jboolean JNI(nativeInit)(JNIEnv *env, jobject self, jstring shared_dir, jstring user_dir)
{
    const char *shared = (*env)->GetStringUTFChars(env, shared_dir, NULL);
    const char *user = (*env)->GetStringUTFChars(env, user_dir, NULL);
    pthread_mutex_lock(&lock);
    shut_down();
    rime = rime_get_api();
    RIME_STRUCT(RimeTraits, traits);
    traits.shared_data_dir = shared;
    traits.user_data_dir = user;
    traits.distribution_name = "Katip";
    traits.distribution_code_name = "katip";
    traits.distribution_version = "1";
    traits.app_name = "rime.katip";
    traits.min_log_level = 2;
    traits.log_dir = "";
    /* setup starts logging, which may only happen once per process; initialize takes new dirs. */
    if (!setup_done) {
        rime->setup(&traits);
        setup_done = 1;
    }
    rime->initialize(&traits);
    running = 1;
    /* Compiles the schema and dictionaries into user_dir/build when they are new or changed. */
    if (rime->start_maintenance(True)) rime->join_maintenance_thread();
    session = rime->create_session();
    atexit(shut_down_at_exit);
    jboolean ok = session && rime->select_schema(session, SCHEMA_ID);
    if (ok) load_essay(shared);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, shared_dir, shared);
    (*env)->ReleaseStringUTFChars(env, user_dir, user);
    return ok;
}

JNIEXPORT jobjectArray JNI(nativeTypeText)(JNIEnv *env, jobject self, jstring text, jint max)
{
    const char *keys = (*env)->GetStringUTFChars(env, text, NULL);
    pthread_mutex_lock(&lock);
    type_keys(session, keys);
    drop_commit();
    jobjectArray result = panel(env, max);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, text, keys);
    return result;
}

JNIEXPORT jobjectArray JNI(nativeBackspace)(JNIEnv *env, jobject self, jint max)
{
    pthread_mutex_lock(&lock);
    rime->process_key(session, KEY_BACKSPACE, 0);
    drop_commit();
    jobjectArray result = panel(env, max);
    pthread_mutex_unlock(&lock);
    return result;
}

/* Stateless: a session of its own, so the user's composition stays as it is. */
JNIEXPORT jobjectArray JNI(nativeQueryCandidates)(JNIEnv *env, jobject self, jstring input, jint start, jint max)
{
    const char *keys = (*env)->GetStringUTFChars(env, input, NULL);
    List out = {0};
    pthread_mutex_lock(&lock);
    RimeSessionId query = rime->create_session();
    if (query && rime->select_schema(query, SCHEMA_ID)) {
        type_keys(query, keys);
        add_candidates(&out, query, start, max);
    }
    if (query) rime->destroy_session(query);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, input, keys);
    return to_array(env, &out);
}

JNIEXPORT jobjectArray JNI(nativeGetSessionCandidates)(JNIEnv *env, jobject self, jint start, jint max)
{
    List out = {0};
    pthread_mutex_lock(&lock);
    add_candidates(&out, session, start, max);
    pthread_mutex_unlock(&lock);
    return to_array(env, &out);
}

/*
 * A selection that covers the rest of the input makes Rime commit the whole phrase (earlier
 * partial selections included); one that covers only the start commits nothing yet, so the chosen
 * candidate is returned with the input left after it.
 */
JNIEXPORT jobjectArray JNI(nativeSelectCandidate)(JNIEnv *env, jobject self, jint index, jint max)
{
    List out = {0}, chosen = {0};
    pthread_mutex_lock(&lock);
    add_candidates(&chosen, session, index, 1);
    drop_commit();
    if (chosen.len == 1 && rime->select_candidate(session, index)) {
        RIME_STRUCT(RimeCommit, commit);
        if (rime->get_commit(session, &commit)) {
            list_add(&out, commit.text);
            list_add(&out, "");
            rime->free_commit(&commit);
        } else {
            char pending[MAX_INPUT], display[MAX_INPUT];
            read_pending(pending, display);
            list_add(&out, chosen.items[0]);
            list_add(&out, pending);
            add_candidates(&out, session, 0, max);
        }
    }
    pthread_mutex_unlock(&lock);
    list_free(&chosen);
    return to_array(env, &out);
}

/*
 * Phrases of essay.txt that go on from the end of the committed text: the longest ending (up to
 * four characters) that starts some phrase is used, and each association is the rest of a phrase,
 * heaviest first. Shorter endings are not tried then: after 谢谢 they would offer 谢你.
 */
JNIEXPORT jobjectArray JNI(nativePredict)(JNIEnv *env, jobject self, jstring previous, jint max)
{
    const char *text = (*env)->GetStringUTFChars(env, previous, NULL);
    size_t text_len = strlen(text);
    List out = {0};
    pthread_mutex_lock(&lock);
    for (int chars = 4; chars >= 1 && out.len == 0; chars--) {
        const char *tail = text + text_len;
        for (int counted = 0; counted < chars && tail > text;) {
            tail--;
            if ((*tail & 0xC0) != 0x80) counted++;
        }
        size_t tail_len = strlen(tail);
        for (size_t i = 0; i < essay_len && (jint) out.len < max; i++) {
            const char *phrase = essay[i].text;
            if (strncmp(phrase, tail, tail_len) == 0 && phrase[tail_len] && !list_has(&out, phrase + tail_len))
                list_add(&out, phrase + tail_len);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, previous, text);
    return to_array(env, &out);
}

JNIEXPORT void JNI(nativeReset)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (session) rime->clear_composition(session);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNI(nativeDestroy)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    shut_down();
    pthread_mutex_unlock(&lock);
}
