/* wtdmmp: the native calls of NativeNetwork, on POSIX sockets and poll(2). */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/socket.h>

#define MAX_NETWORKS 256
#define CHUNK 65536
#define FN(name) JNICALL Java_com_oblario_dmmp_client_transport_winsock_NativeNetwork_##name

enum { FREE, LISTENING, CONNECTING, OPEN };
/* the lists of a NetworkChange, in the order its constructor takes them */
enum { OPENED, CLOSED, ACCEPTED, ACCEPTED_FROM, ERRORED, ERROR_IDS, READ, AVAILABLE, LISTS };

typedef struct { int fd, state, err; } conn;
typedef struct { int max, *list[LISTS], count[LISTS]; conn *c; struct pollfd *pfd; } network;

static network *networks[MAX_NETWORKS];

static network *find(jint h) { return h >= 0 && h < MAX_NETWORKS ? networks[h] : NULL; }

static conn *get(jint h, jint id) {
    network *n = find(h);
    return n && id >= 0 && id < n->max && n->c[id].state != FREE ? &n->c[id] : NULL;
}

static int free_slot(network *n) {
    for (int id = 0; id < n->max; id++) if (n->c[id].state == FREE) return id;
    return -1;
}

static void drop(conn *c) { close(c->fd); c->state = FREE; }

static void push(network *n, int list, int value) { n->list[list][n->count[list]++] = value; }

JNIEXPORT jint FN(init)(JNIEnv *env, jobject self, jint max) {
    for (int h = 0; h < MAX_NETWORKS; h++) {
        if (networks[h]) continue;
        network *n = networks[h] = calloc(1, sizeof *n);
        n->max = max;
        n->c = calloc(max, sizeof *n->c);
        n->pfd = calloc(max, sizeof *n->pfd);
        n->list[0] = calloc((size_t) max * LISTS, sizeof (int));
        for (int l = 1; l < LISTS; l++) n->list[l] = n->list[0] + l * max;
        return h;
    }
    return -1;
}

JNIEXPORT jint FN(shutdown)(JNIEnv *env, jobject self, jint h) {
    network *n = find(h);
    if (!n) return -1;
    for (int id = 0; id < n->max; id++) if (n->c[id].state != FREE) drop(&n->c[id]);
    free(n->c); free(n->pfd); free(n->list[0]); free(n);
    networks[h] = NULL;
    return 0;
}

/* Listens on, or starts connecting to, host:port; a connect that fails at once is told at the next poll. */
static jint start(JNIEnv *env, jint h, jstring host, jshort port, int listening) {
    network *n = find(h);
    struct addrinfo hints = { .ai_flags = listening ? AI_PASSIVE : 0, .ai_socktype = SOCK_STREAM }, *ai;
    char service[8];
    int id, fd, rc, one = 1;
    if (!n || (id = free_slot(n)) < 0) return -1;
    snprintf(service, sizeof service, "%u", (unsigned short) port);
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    rc = getaddrinfo(name, service, &hints, &ai);
    (*env)->ReleaseStringUTFChars(env, host, name);
    if (rc) return -1;
    fd = socket(ai->ai_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    if (listening) {
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        rc = bind(fd, ai->ai_addr, ai->ai_addrlen) || listen(fd, SOMAXCONN) ? -1 : 0;
    } else {
        rc = connect(fd, ai->ai_addr, ai->ai_addrlen) && errno != EINPROGRESS ? errno : 0;
    }
    freeaddrinfo(ai);
    if (rc < 0) { close(fd); return -1; }
    n->c[id] = (conn) { fd, listening ? LISTENING : CONNECTING, rc };
    return id;
}

JNIEXPORT jint FN(acceptConnections)(JNIEnv *env, jobject self, jint h, jstring host, jshort port) {
    return start(env, h, host, port, 1);
}

JNIEXPORT jint FN(openConnection)(JNIEnv *env, jobject self, jint h, jstring host, jshort port) {
    return start(env, h, host, port, 0);
}

JNIEXPORT jint FN(closeConnection)(JNIEnv *env, jobject self, jint h, jint id) {
    conn *c = get(h, id);
    if (!c) return -1;
    drop(c);
    return 0;
}

JNIEXPORT jobject FN(poll)(JNIEnv *env, jobject self, jint h, jlong timeout) {
    network *n = find(h);
    char *data = NULL;
    size_t size = 0;
    int wait = (int) timeout;
    if (!n) return NULL;
    for (int id = 0; id < n->max; id++) {
        conn *c = &n->c[id];
        n->pfd[id] = (struct pollfd) { c->state != FREE ? c->fd : -1, c->state == CONNECTING ? POLLOUT : POLLIN, 0 };
        if (c->state != FREE && c->err) wait = 0;
    }
    for (int l = 0; l < LISTS; l++) n->count[l] = 0;
    poll(n->pfd, n->max, wait);
    for (int id = 0; id < n->max; id++) {
        conn *c = &n->c[id];
        if (c->state == FREE || !(n->pfd[id].revents || c->err)) continue;
        if (c->state == LISTENING) {
            for (int fd; (fd = accept4(c->fd, NULL, NULL, SOCK_NONBLOCK | SOCK_CLOEXEC)) >= 0; ) {
                int slot = free_slot(n);
                if (slot < 0) { close(fd); continue; }
                n->c[slot] = (conn) { fd, OPEN, 0 };
                push(n, ACCEPTED, slot);
                push(n, ACCEPTED_FROM, id);
            }
        } else if (c->state == CONNECTING && !c->err) {
            socklen_t len = sizeof c->err;
            getsockopt(c->fd, SOL_SOCKET, SO_ERROR, &c->err, &len);
            if (!c->err) { c->state = OPEN; push(n, OPENED, id); }
        } else if (!c->err) {
            char *grown = realloc(data, size + CHUNK);
            ssize_t got = recv(c->fd, (data = grown) + size, CHUNK, 0);
            if (got > 0) { push(n, READ, id); push(n, AVAILABLE, (int) got); size += got; }
            else if (got == 0) { push(n, CLOSED, id); drop(c); }
            else if (errno != EAGAIN && errno != EWOULDBLOCK) c->err = errno;
        }
        if (c->state != FREE && c->err) { push(n, ERRORED, id); push(n, ERROR_IDS, c->err); drop(c); }
    }
    jvalue args[LISTS + 1] = { 0 };
    for (int l = 0; l < LISTS; l++) {
        if (!n->count[l]) continue;
        args[l].l = (*env)->NewIntArray(env, n->count[l]);
        (*env)->SetIntArrayRegion(env, args[l].l, 0, n->count[l], n->list[l]);
    }
    if (size) {
        jclass cache = (*env)->FindClass(env, "com/oblario/dmmp/client/transport/winsock/NativeMemoryCache");
        jmethodID get = (*env)->GetStaticMethodID(env, cache, "getByteArray", "(I)[B");
        args[LISTS].l = (*env)->CallStaticObjectMethod(env, cache, get, (jint) size);
        (*env)->SetByteArrayRegion(env, args[LISTS].l, 0, size, (jbyte *) data);
    }
    free(data);
    jclass change = (*env)->FindClass(env, "com/oblario/dmmp/client/transport/winsock/NetworkChange");
    return (*env)->NewObjectA(env, change, (*env)->GetMethodID(env, change, "<init>", "([I[I[I[I[I[I[I[I[B)V"), args);
}

JNIEXPORT void FN(write)(JNIEnv *env, jobject self, jint h, jint id, jbyteArray data, jint offset, jint len) {
    conn *c = get(h, id);
    if (!c || c->err) return;
    jbyte *bytes = malloc(len);
    (*env)->GetByteArrayRegion(env, data, offset, len, bytes);
    for (jint done = 0; done < len && !(*env)->ExceptionCheck(env); ) {
        ssize_t sent = send(c->fd, bytes + done, len - done, MSG_NOSIGNAL);
        if (sent >= 0) done += sent;
        else if (errno == EAGAIN || errno == EWOULDBLOCK) poll(&(struct pollfd) { c->fd, POLLOUT, 0 }, 1, -1);
        else { c->err = errno; break; }
    }
    free(bytes);
}

JNIEXPORT jstring FN(getConnectionIP)(JNIEnv *env, jobject self, jint h, jint id) {
    conn *c = get(h, id);
    struct sockaddr_storage peer;
    socklen_t len = sizeof peer;
    char text[NI_MAXHOST];
    if (!c || getpeername(c->fd, (struct sockaddr *) &peer, &len)
        || getnameinfo((struct sockaddr *) &peer, len, text, sizeof text, NULL, 0, NI_NUMERICHOST)) return NULL;
    return (*env)->NewStringUTF(env, text);
}
