/* Stand-in for the embedded tor library (libkaspachat_tor). It starts no tor, which can't
 * reach its network here: it runs Debian's microsocks, a plain SOCKS5 proxy, on a free port
 * of 127.0.0.1, so requests go out directly. fallbackHost (where tor would connect when its
 * network is blocked) is not used. */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

static char error[256];
static char port_arg[12];
static volatile pid_t child;
static volatile int exited, exit_status;

/* Forks microsocks and waits for it. The child dies with the thread that forked it, so this
 * thread stays for as long as the child runs. */
static void *run(void *unused) {
    pid_t pid = fork();
    if (pid == 0) {
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        int null = open("/dev/null", O_RDWR);
        dup2(null, 0);
        dup2(null, 1);
        dup2(null, 2);
        execlp("microsocks", "microsocks", "-i", "127.0.0.1", "-p", port_arg, (char *) NULL);
        _exit(127);
    }
    int status = -1;
    if (pid > 0) {
        child = pid;
        waitpid(pid, &status, 0);
    }
    exit_status = status;
    exited = 1;
    return NULL;
}

static struct sockaddr_in loopback(int port) {
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port)};
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    return a;
}

/* A port of 127.0.0.1 that nothing holds now, or -1. */
static int free_port(void) {
    int s = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in a = loopback(0);
    socklen_t n = sizeof a;
    int ok = s >= 0 && bind(s, (struct sockaddr *) &a, n) == 0
        && getsockname(s, (struct sockaddr *) &a, &n) == 0;
    if (s >= 0) close(s);
    return ok ? ntohs(a.sin_port) : -1;
}

static int accepts(int port) {
    int s = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in a = loopback(port);
    int ok = s >= 0 && connect(s, (struct sockaddr *) &a, sizeof a) == 0;
    if (s >= 0) close(s);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_prisavan_kaspachat_TorBridge_start(
        JNIEnv *env, jclass cls, jstring cacheDir, jstring fallbackHost) {
    const char *dir = (*env)->GetStringUTFChars(env, cacheDir, NULL);
    struct stat st;
    int made = mkdir(dir, 0700) == 0 || errno == EEXIST;
    if (made && (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode))) {
        made = 0;
        errno = ENOTDIR;
    }
    int why = errno;
    (*env)->ReleaseStringUTFChars(env, cacheDir, dir);
    if (!made) {
        snprintf(error, sizeof error, "cannot make the cache directory: %s", strerror(why));
        return -1;
    }

    int port = free_port();
    if (port <= 0) {
        snprintf(error, sizeof error, "no free port: %s", strerror(errno));
        return -1;
    }
    snprintf(port_arg, sizeof port_arg, "%d", port);
    exited = 0;
    child = 0;
    pthread_t thread;
    if (pthread_create(&thread, NULL, run, NULL) != 0) {
        snprintf(error, sizeof error, "cannot start a thread");
        return -1;
    }
    pthread_detach(thread);
    for (int i = 0; i < 500 && !exited; i++) {
        if (accepts(port)) return port;
        usleep(10000);
    }
    if (!exited && child > 0) kill(child, SIGKILL);
    if (exited && WIFEXITED(exit_status) && WEXITSTATUS(exit_status) == 127) {
        snprintf(error, sizeof error, "microsocks is not installed");
    } else {
        snprintf(error, sizeof error, "microsocks did not start on port %d", port);
    }
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_prisavan_kaspachat_TorBridge_error(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, error);
}
