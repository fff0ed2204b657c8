/*
 * Stand-in for the app's native library libMOG (the natives of com.belretro.jni). Downloads plain
 * HTTP/1.1 URLs on a native thread into files scrambled with the key (XOR with the key's bytes by
 * absolute file offset), and streams such files back unscrambled through a loopback HTTP server
 * (Range requests; a file still downloading is served as its bytes arrive).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <sys/stat.h>

/* MogDownloader.State order and MogDownloader.MOG_ERROR_* codes */
enum { PAUSED, CONNECTING, DOWNLOADING, ERROR, DONE };
enum { E_NETWORK = -90002, E_PROTOCOL = -90003, E_NO_SPACE = -90004 };

typedef struct handle {
    struct handle *next;
    int id, refs, downloader, fd, sock, gen, state, error;
    char *path, *key, *url;
    long long written, total, speed; /* total is -1 while unknown */
} handle;

typedef struct { int fd, pos, len; char buf[16384]; } reader;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER; /* broadcast when bytes or states change */
static handle *handles;
static int next_id = 1, server_port, *url_ids, url_count, url_cap;

static handle *find(int id) {
    handle *h = handles;
    while (h && h->id != id) h = h->next;
    return h;
}

static void unref(handle *h) {
    if (--h->refs) return;
    if (h->fd >= 0) close(h->fd);
    free(h->path); free(h->key); free(h->url); free(h);
}

static int running(handle *h) {
    return h->state == CONNECTING || h->state == DOWNLOADING;
}

/* Stops a running download: its thread sees another generation and leaves the handle alone. */
static void stop(handle *h) {
    h->gen++;
    if (h->sock >= 0) shutdown(h->sock, SHUT_RDWR);
    if (running(h)) h->state = PAUSED;
    h->speed = 0;
    pthread_cond_broadcast(&cv);
}

static void wait_a_bit(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec++;
    pthread_cond_timedwait(&cv, &mu, &t);
}

static void scramble(const char *key, char *b, size_t n, long long off) {
    size_t k = strlen(key);
    for (size_t i = 0; i < n; i++) b[i] ^= key[(off + i) % k];
}

static void throw(JNIEnv *env, const char *what, const char *why) {
    char msg[1024];
    snprintf(msg, sizeof msg, "%s: %s", what, why);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

static void spawn(void *(*fn)(void *), void *arg) {
    pthread_t t;
    if (!pthread_create(&t, NULL, fn, arg)) pthread_detach(t);
}

/* ---- reading HTTP from a socket ---- */

static int rd_fill(reader *r) {
    if (r->pos) { memmove(r->buf, r->buf + r->pos, r->len - r->pos); r->len -= r->pos; r->pos = 0; }
    if (r->len == sizeof r->buf) return -1;
    int n = recv(r->fd, r->buf + r->len, sizeof r->buf - r->len, 0);
    if (n > 0) r->len += n;
    return n;
}

/* The next line without its CRLF (valid until the next read), or NULL. */
static char *rd_line(reader *r) {
    for (;;) {
        char *s = r->buf + r->pos, *nl = memchr(s, '\n', r->len - r->pos);
        if (nl) {
            *nl = 0;
            if (nl > s && nl[-1] == '\r') nl[-1] = 0;
            r->pos = nl + 1 - r->buf;
            return s;
        }
        if (rd_fill(r) <= 0) return NULL;
    }
}

static int send_all(int s, const char *b, size_t n) {
    while (n) {
        ssize_t w = send(s, b, n, MSG_NOSIGNAL);
        if (w <= 0) return 0;
        b += w; n -= w;
    }
    return 1;
}

/* ---- downloader ---- */

static int dial(const char *host, const char *port) {
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai, *a;
    int s = -1;
    if (getaddrinfo(host, port, &hints, &ai)) return -1;
    for (a = ai; a; a = a->ai_next) {
        if ((s = socket(a->ai_family, a->ai_socktype, a->ai_protocol)) < 0) continue;
        if (!connect(s, a->ai_addr, a->ai_addrlen)) break;
        close(s);
        s = -1;
    }
    freeaddrinfo(ai);
    return s;
}

static int parse_url(const char *url, char *host, char *port, const char **path) {
    strcpy(port, "80");
    if (sscanf(url, "http://%255[^/:?#]:%15[0-9]", host, port) < 1) return 0;
    *path = strchr(url + 7, '/');
    if (!*path) *path = "/";
    return 1;
}

/* Sets the state unless the download was stopped meanwhile. */
static void set_state(handle *h, int gen, int state, int error) {
    pthread_mutex_lock(&mu);
    if (h->gen == gen) {
        h->state = state;
        h->error = error;
        if (state == DONE) h->total = h->written;
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
}

typedef struct { handle *h; int gen; } job;

static void *download(void *arg) {
    handle *h = ((job *)arg)->h;
    int gen = ((job *)arg)->gen, s = -1, status = 0, chunked = 0, seen = 0, ok = 0;
    char host[256], port[16], *url, *line, req[4096];
    const char *path = "/";
    long long off, clen = -1, crstart = -1, crtotal = -1, left;
    struct timespec t0, t;
    reader *r = calloc(1, sizeof *r);
    free(arg);

    pthread_mutex_lock(&mu);
    url = strdup(h->url);
    off = h->written;
    pthread_mutex_unlock(&mu);
    parse_url(url, host, port, &path);

    if ((s = dial(host, port)) < 0) { set_state(h, gen, ERROR, E_NETWORK); goto out; }
    pthread_mutex_lock(&mu);
    int current = h->gen == gen;
    if (current) h->sock = s; /* so that pause can break off the transfer */
    pthread_mutex_unlock(&mu);
    if (!current) goto out;
    struct timeval tv = { 30, 0 };
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);

    int n = snprintf(req, sizeof req, "GET %s HTTP/1.1\r\nHost: %s:%s\r\nConnection: close\r\n", path, host, port);
    if (off > 0) n += snprintf(req + n, sizeof req - n, "Range: bytes=%lld-\r\n", off);
    n += snprintf(req + n, sizeof req - n, "\r\n");
    r->fd = s;
    if (n >= (int)sizeof req || !send_all(s, req, n)) { set_state(h, gen, ERROR, E_NETWORK); goto out; }

    if (!(line = rd_line(r)) || sscanf(line, "HTTP/%*d.%*d %d", &status) != 1) {
        set_state(h, gen, ERROR, line || r->len ? E_PROTOCOL : E_NETWORK);
        goto out;
    }
    while ((line = rd_line(r)) && *line) {
        if (!strncasecmp(line, "Content-Length:", 15)) clen = atoll(line + 15);
        else if (!strncasecmp(line, "Transfer-Encoding:", 18)) chunked = strcasestr(line, "chunked") != NULL;
        else if (!strncasecmp(line, "Content-Range:", 14)) {
            char *slash = strchr(line, '/');
            sscanf(line + 14, " bytes %lld", &crstart);
            if (slash && slash[1] != '*') crtotal = atoll(slash + 1);
        }
    }
    if (!line) { set_state(h, gen, ERROR, E_PROTOCOL); goto out; }
    if (status == 416 && off > 0 && crtotal == off) { set_state(h, gen, DONE, 0); goto out; }
    if (status != 200 && (status != 206 || crstart != off)) { set_state(h, gen, ERROR, E_PROTOCOL); goto out; }

    pthread_mutex_lock(&mu);
    if (h->gen != gen) { pthread_mutex_unlock(&mu); goto out; }
    if (status == 200) { off = h->written = 0; ftruncate(h->fd, 0); }
    h->total = status == 206 && crtotal >= 0 ? crtotal : clen >= 0 && !chunked ? off + clen : -1;
    h->state = DOWNLOADING;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);

    clock_gettime(CLOCK_MONOTONIC, &t0);
    for (left = chunked ? 0 : clen;;) {
        if (chunked && left == 0) { /* the CRLF ending the previous chunk, then the next chunk's size */
            if ((seen++ && !rd_line(r)) || !(line = rd_line(r))) break;
            if (!(left = strtoll(line, NULL, 16))) { ok = 1; break; }
        }
        if (left == 0) { ok = 1; break; }
        if (r->pos == r->len && rd_fill(r) <= 0) { ok = left < 0; break; }
        size_t chunk = r->len - r->pos;
        if (left > 0 && (long long)chunk > left) chunk = left;

        pthread_mutex_lock(&mu);
        if (h->gen != gen) { pthread_mutex_unlock(&mu); goto out; }
        scramble(h->key, r->buf + r->pos, chunk, h->written);
        if (pwrite(h->fd, r->buf + r->pos, chunk, h->written) != (ssize_t)chunk) {
            h->state = ERROR;
            h->error = E_NO_SPACE;
            pthread_cond_broadcast(&cv);
            pthread_mutex_unlock(&mu);
            goto out;
        }
        h->written += chunk;
        clock_gettime(CLOCK_MONOTONIC, &t);
        long long ms = (t.tv_sec - t0.tv_sec) * 1000LL + (t.tv_nsec - t0.tv_nsec) / 1000000;
        h->speed = (h->written - off) * 1000 / (ms > 0 ? ms : 1);
        pthread_cond_broadcast(&cv);
        pthread_mutex_unlock(&mu);
        r->pos += chunk;
        if (left > 0) left -= chunk;
    }
    set_state(h, gen, ok ? DONE : ERROR, ok ? 0 : E_NETWORK);

out:
    pthread_mutex_lock(&mu);
    if (h->sock == s) h->sock = -1;
    if (h->gen == gen) h->speed = 0;
    unref(h);
    pthread_mutex_unlock(&mu);
    if (s >= 0) close(s);
    free(url);
    free(r);
    return NULL;
}

/* ---- loopback playback server ---- */

/* Bytes of the file ready to serve; *more is set while its download still runs. Under mu. */
static long long ready(int id, int fd, int *more) {
    handle *h = find(id);
    struct stat st;
    *more = h && h->downloader && running(h);
    if (h && h->downloader) return h->written;
    return fstat(fd, &st) ? 0 : st.st_size;
}

static void *serve(void *arg) {
    int c = (intptr_t)arg, id = 0, fd = -1, more, ranged = 0;
    unsigned n;
    char method[8], ext[16] = "", head[512], buf[65536], *line, *key = NULL;
    long long a = 0, b = -1, avail, total, end;
    reader *r = calloc(1, sizeof *r);
    r->fd = c;

    if (!(line = rd_line(r)) || sscanf(line, "%7s /%u.%15[A-Za-z0-9]", method, &n, ext) < 2) goto out;
    while ((line = rd_line(r)) && *line)
        if (!strncasecmp(line, "Range:", 6)) ranged = sscanf(line + 6, " bytes=%lld-%lld", &a, &b) >= 1;

    pthread_mutex_lock(&mu);
    handle *h = n < (unsigned)url_count ? find(url_ids[n]) : NULL;
    if (h && (fd = open(h->path, O_RDONLY)) >= 0) { id = h->id; key = strdup(h->key); }
    for (;;) { /* the length is known once the download has its answer */
        avail = ready(id, fd, &more);
        h = find(id);
        total = more ? h->total : avail;
        if (fd < 0 || !more || h->state != CONNECTING) break;
        wait_a_bit();
    }
    pthread_mutex_unlock(&mu);
    if (fd < 0) {
        send_all(c, head, snprintf(head, sizeof head, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
        goto out;
    }

    const char *type = !strcasecmp(ext, "mp3") ? "audio/mpeg"
            : !strcasecmp(ext, "m4a") || !strcasecmp(ext, "mp4") ? "audio/mp4" : "application/octet-stream";
    const char *status = "200 OK";
    char range[96] = "", length[48] = "";
    if (ranged && a < 0) a = total + a > 0 ? total + a : 0; /* a suffix range: the last -a bytes */
    if (total < 0 || !ranged) { /* the whole file; while its length is unknown, to the end of the download */
        a = 0;
        end = total;
    } else if (a < total) {
        status = "206 Partial Content";
        end = b < a || b >= total ? total : b + 1;
        snprintf(range, sizeof range, "Content-Range: bytes %lld-%lld/%lld\r\n", a, end - 1, total);
    } else {
        status = "416 Range Not Satisfiable";
        end = a;
        snprintf(range, sizeof range, "Content-Range: bytes */%lld\r\n", total);
    }
    if (end >= 0) snprintf(length, sizeof length, "Content-Length: %lld\r\n", end - a);
    int len = snprintf(head, sizeof head, "HTTP/1.1 %s\r\n%s%sContent-Type: %s\r\nAccept-Ranges: bytes\r\n"
            "Connection: close\r\n\r\n", status, range, length, type);
    if (!send_all(c, head, len) || !strcmp(method, "HEAD")) goto out;

    for (long long pos = a; end < 0 || pos < end;) {
        pthread_mutex_lock(&mu);
        while ((avail = ready(id, fd, &more)) <= pos && more) wait_a_bit();
        pthread_mutex_unlock(&mu);
        if (avail <= pos) break;
        long long want = avail - pos < (long long)sizeof buf ? avail - pos : (long long)sizeof buf;
        if (end >= 0 && want > end - pos) want = end - pos;
        ssize_t got = pread(fd, buf, want, pos);
        if (got <= 0) break;
        scramble(key, buf, got, pos);
        if (!send_all(c, buf, got)) break;
        pos += got;
    }
out:
    if (fd >= 0) close(fd);
    close(c);
    free(key);
    free(r);
    return NULL;
}

static void *accept_loop(void *arg) {
    for (;;) {
        int c = accept((intptr_t)arg, NULL, NULL);
        if (c >= 0) spawn(serve, (void *)(intptr_t)c);
        else usleep(100000);
    }
    return NULL;
}

/* Under mu. */
static int start_server(void) {
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    socklen_t sl = sizeof sa;
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s < 0 || bind(s, (struct sockaddr *)&sa, sl) || listen(s, 16) || getsockname(s, (struct sockaddr *)&sa, &sl)) {
        if (s >= 0) close(s);
        return 0;
    }
    server_port = ntohs(sa.sin_port);
    spawn(accept_loop, (void *)(intptr_t)s);
    return 1;
}

/* ---- JNI ---- */

static jint create(JNIEnv *env, jstring jpath, jstring jkey, int downloader, int resume) {
    if (!jpath || !jkey || !(*env)->GetStringUTFLength(env, jkey)) {
        throw(env, "MOG_ERROR_INVALID_PARAMETERS", "path and key are required");
        return 0;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL), *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    int fd = downloader ? open(path, O_RDWR | O_CREAT | (resume ? 0 : O_TRUNC), 0644) : open(path, O_RDONLY), id = 0;
    if (fd < 0) {
        throw(env, path, strerror(errno));
    } else {
        handle *h = calloc(1, sizeof *h);
        h->path = strdup(path);
        h->key = strdup(key);
        h->downloader = downloader;
        h->refs = 1;
        h->sock = -1;
        h->total = -1;
        if (downloader) {
            h->fd = fd;
            h->written = lseek(fd, 0, SEEK_END);
        } else {
            h->fd = -1;
            close(fd);
        }
        pthread_mutex_lock(&mu);
        id = h->id = next_id++;
        if (!next_id) next_id = 1;
        h->next = handles;
        handles = h;
        pthread_mutex_unlock(&mu);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    return id;
}

static void destroy(int id) {
    pthread_mutex_lock(&mu);
    handle **p = &handles;
    while (*p && (*p)->id != id) p = &(*p)->next;
    if (*p) {
        handle *h = *p;
        *p = h->next;
        stop(h);
        unref(h);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jstring JNICALL Java_com_belretro_jni_NativeMOG__1jni_1generateCryptoKey(JNIEnv *env, jclass cls) {
    unsigned char raw[16];
    char hex[33];
    if (getrandom(raw, sizeof raw, 0) != sizeof raw) return NULL;
    for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", raw[i]);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jint JNICALL Java_com_belretro_jni_MogDownloader__1jni_1create(JNIEnv *env, jobject self,
        jstring path, jstring key, jboolean resume) {
    return create(env, path, key, 1, resume);
}

JNIEXPORT jint JNICALL Java_com_belretro_jni_MogFile__1jni_1create(JNIEnv *env, jobject self, jstring path, jstring key) {
    return create(env, path, key, 0, 0);
}

JNIEXPORT void JNICALL Java_com_belretro_jni_MogDownloader__1jni_1destroy(JNIEnv *env, jobject self, jint id) {
    destroy(id);
}

JNIEXPORT void JNICALL Java_com_belretro_jni_MogFile__1jni_1destroy(JNIEnv *env, jobject self, jint id) {
    destroy(id);
}

JNIEXPORT void JNICALL Java_com_belretro_jni_MogDownloader__1jni_1setUrl(JNIEnv *env, jobject self, jint id, jstring jurl) {
    char host[256], port[16];
    const char *path, *url = jurl ? (*env)->GetStringUTFChars(env, jurl, NULL) : NULL;
    if (!url || !parse_url(url, host, port, &path)) {
        throw(env, "MOG_ERROR_INVALID_URL", url ? url : "null");
    } else {
        pthread_mutex_lock(&mu);
        handle *h = find(id);
        if (h) { free(h->url); h->url = strdup(url); }
        pthread_mutex_unlock(&mu);
        if (!h) throw(env, "MOG_ERROR_INVALID_PARAMETERS", "no such downloader");
    }
    if (url) (*env)->ReleaseStringUTFChars(env, jurl, url);
}

JNIEXPORT void JNICALL Java_com_belretro_jni_MogDownloader__1jni_1start(JNIEnv *env, jobject self, jint id, jint priorityOffset) {
    pthread_mutex_lock(&mu);
    handle *h = find(id);
    int ok = h && h->url;
    if (ok && !running(h)) {
        job *j = malloc(sizeof *j);
        pthread_t t;
        j->h = h;
        j->gen = h->gen;
        h->state = CONNECTING;
        h->error = 0;
        h->refs++;
        if ((ok = !pthread_create(&t, NULL, download, j))) {
            pthread_detach(t);
        } else {
            h->state = PAUSED;
            h->refs--;
            free(j);
        }
    }
    pthread_mutex_unlock(&mu);
    if (!ok) throw(env, "MOG_ERROR_INVALID_PARAMETERS", "no such downloader, no URL or no thread");
}

JNIEXPORT void JNICALL Java_com_belretro_jni_MogDownloader__1jni_1pause(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    handle *h = find(id);
    if (h && running(h)) stop(h);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_com_belretro_jni_MogDownloader__1jni_1getState(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    handle *h = find(id);
    int state = h ? h->state : ERROR;
    pthread_mutex_unlock(&mu);
    return state;
}

JNIEXPORT jint JNICALL Java_com_belretro_jni_MogDownloader__1jni_1getError(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    handle *h = find(id);
    int error = h ? h->error : -20000;
    pthread_mutex_unlock(&mu);
    return error;
}

JNIEXPORT jfloat JNICALL Java_com_belretro_jni_MogDownloader__1jni_1getDownloadProgress(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    handle *h = find(id);
    float progress = !h ? 0 : h->state == DONE ? 1 : h->total > 0 ? (float)h->written / h->total : 0;
    pthread_mutex_unlock(&mu);
    return progress;
}

JNIEXPORT jint JNICALL Java_com_belretro_jni_MogDownloader__1jni_1getDownloadSpeed(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&mu);
    handle *h = find(id);
    int speed = h ? (int)h->speed : 0;
    pthread_mutex_unlock(&mu);
    return speed;
}

JNIEXPORT jstring JNICALL Java_com_belretro_jni_MogTrack__1jni_1getNewPlaybackUrl(JNIEnv *env, jobject self, jint id, jstring jext) {
    char url[128];
    const char *ext = jext ? (*env)->GetStringUTFChars(env, jext, NULL) : NULL;
    pthread_mutex_lock(&mu);
    int ok = find(id) && (server_port || start_server());
    if (ok && url_count == url_cap) {
        int *grown = realloc(url_ids, (url_cap * 2 + 16) * sizeof *url_ids);
        if ((ok = grown != NULL)) { url_ids = grown; url_cap = url_cap * 2 + 16; }
    }
    if (ok) {
        url_ids[url_count] = id;
        snprintf(url, sizeof url, "http://127.0.0.1:%d/%d.%.16s", server_port, url_count++, ext ? ext : "");
    }
    pthread_mutex_unlock(&mu);
    if (ext) (*env)->ReleaseStringUTFChars(env, jext, ext);
    if (!ok) throw(env, "MOG_ERROR_INVALID_PARAMETERS", "no such track, or no playback server");
    return ok ? (*env)->NewStringUTF(env, url) : NULL;
}
