/*
 * Stand-in for the board's firmware, not the firmware itself: the natives of the library's Java
 * classes, done with the host's resources. The board's settings are kept in memory for the life of
 * the process; sockets are the host's sockets, names go to the host's resolver and the Ethernet
 * address is a host interface's.
 * The JVM loads it with -agentpath and finds the natives of java.base classes here by their JNI
 * names.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <netinet/tcp.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netpacket/packet.h>

/* TININet's general option numbers that the stand-in itself reads */
#define ETHERNET 0
#define ADRS_FAMILY 10
#define PREFER_IPV6 2

/* socket option numbers of PlainSocketImpl and DatagramSocket */
#define SOCKET_OPTION_TCP_NODELAY 0
#define SOCKET_OPTION_SO_TIMEOUT 2
#define SOCKET_OPTION_SO_BINDADDR 3

/* the handles of open sockets, their SO_TIMEOUT in milliseconds, and the socket bytes sent and
   received since getEthernetStatus last looked */
#define MAX_HANDLES 4096
static char opened[MAX_HANDLES];
static int timeout[MAX_HANDLES];
static long sent, received;

/* sizes of the general options, by TININet's option numbers */
static const int generalSize[] = {6, 16, 16, 16, 16, 46, 4, 4, 46, 46, 4, 1};
static jbyte general[12][46];

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    struct ifaddrs *ifs, *i;
    /* the Ethernet address starts as the MAC of the first non-loopback interface that is up */
    if (getifaddrs(&ifs) == 0) {
        for (i = ifs; i != NULL; i = i->ifa_next) {
            if (i->ifa_addr != NULL && i->ifa_addr->sa_family == AF_PACKET
                    && (i->ifa_flags & IFF_UP) && !(i->ifa_flags & IFF_LOOPBACK)) {
                memcpy(general[ETHERNET], ((struct sockaddr_ll *) i->ifa_addr)->sll_addr, 6);
                break;
            }
        }
        freeifaddrs(ifs);
    }
    return 0;
}

/* a big-endian int, as ArrayUtils writes it */
static int getInt(const jbyte *p)
{
    return (p[0] & 0xff) << 24 | (p[1] & 0xff) << 16 | (p[2] & 0xff) << 8 | (p[3] & 0xff);
}

static void throwNew(JNIEnv *env, const char *name, const char *message)
{
    jclass c = (*env)->FindClass(env, name);
    if (c != NULL)
        (*env)->ThrowNew(env, c, message);
}

/* 16 address bytes from a host address: IPv4, and IPv4-mapped IPv6, as ::a.b.c.d */
static void fromHost(const struct sockaddr *sa, jbyte *addr)
{
    memset(addr, 0, 16);
    if (sa->sa_family == AF_INET) {
        memcpy(addr + 12, &((const struct sockaddr_in *) sa)->sin_addr, 4);
    } else {
        const struct in6_addr *a = &((const struct sockaddr_in6 *) sa)->sin6_addr;
        if (IN6_IS_ADDR_V4MAPPED(a))
            memcpy(addr + 12, a->s6_addr + 12, 4);
        else
            memcpy(addr, a->s6_addr, 16);
    }
}

JNIEXPORT jboolean JNICALL Java_com_fenlavan_system_TINIOS_isCurrentUserAdmin(JNIEnv *env, jclass c)
{
    return geteuid() == 0;
}

JNIEXPORT jboolean JNICALL Java_java_net_InetAddress_resolveNative(JNIEnv *env, jclass c,
        jstring host, jbyteArray address)
{
    struct addrinfo hints, *res, *p, *pick = NULL;
    jbyte addr[16];
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    int first = getInt(general[ADRS_FAMILY]) == PREFER_IPV6 ? AF_INET6 : AF_INET;
    int err;

    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    err = getaddrinfo(name, NULL, &hints, &res);
    (*env)->ReleaseStringUTFChars(env, host, name);
    if (err != 0)
        return JNI_FALSE;
    for (p = res; p != NULL && pick == NULL; p = p->ai_next)
        if (p->ai_family == first)
            pick = p;
    for (p = res; p != NULL && pick == NULL; p = p->ai_next)
        if (p->ai_family == AF_INET || p->ai_family == AF_INET6)
            pick = p;
    if (pick != NULL) {
        fromHost(pick->ai_addr, addr);
        (*env)->SetByteArrayRegion(env, address, 0, 16, addr);
    }
    freeaddrinfo(res);
    return pick != NULL;
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_getSetGeneralNetworkOptionNative(JNIEnv *env,
        jclass c, jbyteArray buf, jint option, jboolean set)
{
    jsize len = (*env)->GetArrayLength(env, buf);
    int size;

    if (option < 0 || option >= (int) (sizeof generalSize / sizeof generalSize[0])) {
        throwNew(env, "java/io/IOException", "Unknown network option");
        return;
    }
    size = generalSize[option];
    if (!set) {
        (*env)->SetByteArrayRegion(env, buf, 0, len < size ? len : size, general[option]);
        return;
    }
    if (len > size) {
        throwNew(env, "java/io/IOException", "Value too long for the network option");
        return;
    }
    memset(general[option], 0, size);
    /* a 4-byte address is stored in the IPv4-compatible form */
    (*env)->GetByteArrayRegion(env, buf, 0, len, general[option] + (size == 16 && len == 4 ? 12 : 0));
}

/* the exception for the host's errno: BindException for an address in use, else SocketException */
static void throwErrno(JNIEnv *env)
{
    throwNew(env, errno == EADDRINUSE ? "java/net/BindException" : "java/net/SocketException",
             strerror(errno));
}

/* the host's address for an 18-byte sockAddr: ::a.b.c.d becomes ::ffff:a.b.c.d, but for :: and ::1 */
static void toHost(JNIEnv *env, jbyteArray sockAddr, struct sockaddr_in6 *sa)
{
    jbyte b[18];
    static const jbyte zero[12];

    (*env)->GetByteArrayRegion(env, sockAddr, 0, 18, b);
    memset(sa, 0, sizeof *sa);
    sa->sin6_family = AF_INET6;
    memcpy(sa->sin6_addr.s6_addr, b, 16);
    memcpy(&sa->sin6_port, b + 16, 2);
    if (memcmp(b, zero, 12) == 0 && getInt(b + 12) != 0 && getInt(b + 12) != 1)
        sa->sin6_addr.s6_addr[10] = sa->sin6_addr.s6_addr[11] = 0xff;
}

/* the 18-byte sockAddr for a host address */
static void fromHostSockAddr(JNIEnv *env, const struct sockaddr_in6 *sa, jbyteArray sockAddr)
{
    jbyte b[18];

    fromHost((const struct sockaddr *) sa, b);
    memcpy(b + 16, &sa->sin6_port, 2);
    (*env)->SetByteArrayRegion(env, sockAddr, 0, 18, b);
}

/* waits until the socket can be read, for at most its SO_TIMEOUT; false with an exception thrown */
static int readable(JNIEnv *env, int fd)
{
    struct pollfd p;
    int n;

    p.fd = fd;
    p.events = POLLIN;
    n = poll(&p, 1, timeout[fd] > 0 ? timeout[fd] : -1);
    if (n == 0)
        throwNew(env, "java/net/SocketTimeoutException", "Receive timed out");
    else if (n < 0)
        throwErrno(env);
    return n > 0;
}

static jint socketCreate(JNIEnv *env, jboolean stream)
{
    int off = 0;
    int fd = socket(AF_INET6, stream ? SOCK_STREAM : SOCK_DGRAM, 0);

    if (fd < 0) {
        throwErrno(env);
        return -1;
    }
    if (fd >= MAX_HANDLES) {
        close(fd);
        throwNew(env, "java/net/SocketException", "Too many open sockets");
        return -1;
    }
    setsockopt(fd, IPPROTO_IPV6, IPV6_V6ONLY, &off, sizeof off);
    opened[fd] = 1;
    timeout[fd] = 0;
    return fd;
}

static jint socketBind(JNIEnv *env, jint fd, jbyteArray name)
{
    struct sockaddr_in6 sa;
    socklen_t len = sizeof sa;

    toHost(env, name, &sa);
    if (bind(fd, (struct sockaddr *) &sa, sizeof sa) != 0
            || getsockname(fd, (struct sockaddr *) &sa, &len) != 0) {
        throwErrno(env);
        return -1;
    }
    return ntohs(sa.sin6_port);
}

static void socketClose(jint fd)
{
    if (fd >= 0 && fd < MAX_HANDLES && opened[fd]) {
        opened[fd] = 0;
        close(fd);
    }
}

static jbyteArray getOption(JNIEnv *env, jint fd, jint option, jbyteArray result)
{
    struct sockaddr_in6 sa;
    socklen_t len = sizeof sa;
    jbyte b[16];
    int on;

    switch (option) {
    case SOCKET_OPTION_TCP_NODELAY:
        /* the Java side reads a zero byte as no delay on */
        len = sizeof on;
        if (getsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, &len) != 0)
            break;
        b[0] = on ? 0 : 1;
        (*env)->SetByteArrayRegion(env, result, 0, 1, b);
        return result;
    case SOCKET_OPTION_SO_TIMEOUT:
        b[0] = timeout[fd] >> 24;
        b[1] = timeout[fd] >> 16;
        b[2] = timeout[fd] >> 8;
        b[3] = timeout[fd];
        (*env)->SetByteArrayRegion(env, result, 0, 4, b);
        return result;
    case SOCKET_OPTION_SO_BINDADDR:
        if (getsockname(fd, (struct sockaddr *) &sa, &len) != 0)
            break;
        fromHost((struct sockaddr *) &sa, b);
        (*env)->SetByteArrayRegion(env, result, 0, 16, b);
        return result;
    default:
        throwNew(env, "java/net/SocketException", "Unknown socket option");
        return NULL;
    }
    throwErrno(env);
    return NULL;
}

static jbyteArray setOption(JNIEnv *env, jint fd, jint option, jbyteArray value)
{
    jbyte b[4];
    int on;

    (*env)->GetByteArrayRegion(env, value, 0, 4, b);
    switch (option) {
    case SOCKET_OPTION_TCP_NODELAY:
        on = b[0] == 0;
        if (setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof on) != 0) {
            throwErrno(env);
            return NULL;
        }
        return value;
    case SOCKET_OPTION_SO_TIMEOUT:
        timeout[fd] = getInt(b);
        return value;
    }
    throwNew(env, "java/net/SocketException", "Unknown socket option");
    return NULL;
}

JNIEXPORT jint JNICALL Java_java_net_PlainSocketImpl_socketCreateNative(JNIEnv *env, jclass c,
        jint domain, jboolean stream, jint port)
{
    return socketCreate(env, stream);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_socketCreateNative(JNIEnv *env, jclass c,
        jint domain, jboolean stream, jint port)
{
    return socketCreate(env, stream);
}

JNIEXPORT jint JNICALL Java_java_net_PlainSocketImpl_socketBindNative(JNIEnv *env, jclass c,
        jint fd, jbyteArray name, jint namelen)
{
    return socketBind(env, fd, name);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_socketBindNative(JNIEnv *env, jclass c,
        jint fd, jbyteArray name, jint namelen)
{
    return socketBind(env, fd, name);
}

JNIEXPORT void JNICALL Java_java_net_PlainSocketImpl_socketCloseNative(JNIEnv *env, jclass c, jint fd)
{
    socketClose(fd);
}

JNIEXPORT void JNICALL Java_java_net_DatagramSocket_socketCloseNative(JNIEnv *env, jclass c, jint fd)
{
    socketClose(fd);
}

JNIEXPORT jbyteArray JNICALL Java_java_net_PlainSocketImpl_getsockoptNative(JNIEnv *env, jclass c,
        jint fd, jint level, jint option, jbyteArray result, jbyteArray resultLen)
{
    return getOption(env, fd, option, result);
}

JNIEXPORT jbyteArray JNICALL Java_java_net_DatagramSocket_getsockoptNative(JNIEnv *env, jclass c,
        jint fd, jint level, jint option, jbyteArray result, jbyteArray resultLen)
{
    return getOption(env, fd, option, result);
}

JNIEXPORT jbyteArray JNICALL Java_java_net_PlainSocketImpl_setsockoptNative(JNIEnv *env, jclass c,
        jint fd, jint level, jint option, jbyteArray value, jint valueLen)
{
    return setOption(env, fd, option, value);
}

JNIEXPORT jbyteArray JNICALL Java_java_net_DatagramSocket_setsockoptNative(JNIEnv *env, jclass c,
        jint fd, jint level, jint option, jbyteArray value, jint valueLen)
{
    return setOption(env, fd, option, value);
}

JNIEXPORT void JNICALL Java_java_net_PlainSocketImpl_socketConnectNative(JNIEnv *env, jclass c,
        jint fd, jbyteArray name, jint namelen)
{
    struct sockaddr_in6 sa;

    toHost(env, name, &sa);
    if (connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0)
        throwErrno(env);
}

JNIEXPORT void JNICALL Java_java_net_PlainSocketImpl_socketListenNative(JNIEnv *env, jclass c,
        jint fd, jint backlog)
{
    if (listen(fd, backlog) != 0)
        throwErrno(env);
}

JNIEXPORT jint JNICALL Java_java_net_PlainSocketImpl_socketAcceptNative(JNIEnv *env, jclass c,
        jint fd, jbyteArray sockAddr, jint addrLen)
{
    struct sockaddr_in6 sa;
    socklen_t len = sizeof sa;
    int s;

    if (!readable(env, fd))
        return -1;
    s = accept(fd, (struct sockaddr *) &sa, &len);
    if (s < 0) {
        throwErrno(env);
        return -1;
    }
    if (s >= MAX_HANDLES) {
        close(s);
        throwNew(env, "java/net/SocketException", "Too many open sockets");
        return -1;
    }
    opened[s] = 1;
    timeout[s] = 0;
    fromHostSockAddr(env, &sa, sockAddr);
    return s;
}

JNIEXPORT jint JNICALL Java_java_net_PlainSocketImpl_socketAvailableNative(JNIEnv *env, jclass c, jint fd)
{
    int n;

    if (ioctl(fd, FIONREAD, &n) != 0) {
        throwErrno(env);
        return 0;
    }
    return n;
}

/* receives into bytes[offset..offset+length), and the sender into sockAddr when it is given */
static jint receiveBytes(JNIEnv *env, jint fd, jbyteArray bytes, jint length, jint offset,
        jbyteArray sockAddr)
{
    struct sockaddr_in6 sa;
    socklen_t len = sizeof sa;
    jbyte *buf;
    ssize_t n;

    if (!readable(env, fd))
        return -1;
    buf = malloc(length > 0 ? length : 1);
    n = recvfrom(fd, buf, length, 0, (struct sockaddr *) &sa, &len);
    if (n < 0) {
        throwErrno(env);
    } else {
        received += n;
        (*env)->SetByteArrayRegion(env, bytes, offset, n, buf);
        if (sockAddr != NULL)
            fromHostSockAddr(env, &sa, sockAddr);
    }
    free(buf);
    return n;
}

/* sends all of bytes[offset..offset+length), to sockAddr when it is given */
static void sendBytes(JNIEnv *env, jint fd, jbyteArray bytes, jint length, jint offset, jbyteArray sockAddr)
{
    struct sockaddr_in6 sa;
    jbyte *buf = malloc(length > 0 ? length : 1);
    jint done = 0;
    ssize_t n;

    (*env)->GetByteArrayRegion(env, bytes, offset, length, buf);
    if (sockAddr != NULL)
        toHost(env, sockAddr, &sa);
    do {
        n = sockAddr != NULL ? sendto(fd, buf, length, 0, (struct sockaddr *) &sa, sizeof sa)
                : send(fd, buf + done, length - done, MSG_NOSIGNAL);
        if (n < 0) {
            throwErrno(env);
            break;
        }
        sent += n;
        done += n;
    } while (done < length);
    free(buf);
}

JNIEXPORT jint JNICALL Java_java_net_SocketInputStream_socketReadNative(JNIEnv *env, jclass c,
        jint fd, jbyteArray bytes, jint length, jint flags, jint offset)
{
    return receiveBytes(env, fd, bytes, length, offset, NULL);
}

JNIEXPORT void JNICALL Java_java_net_SocketOutputStream_socketWriteNative(JNIEnv *env, jclass c,
        jint fd, jbyteArray bytes, jint length, jint flags, jint offset)
{
    sendBytes(env, fd, bytes, length, offset, NULL);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_socketReceiveNative(JNIEnv *env, jclass c,
        jint fd, jbyteArray bytes, jint length, jint flags, jbyteArray address, jint addrlen)
{
    return receiveBytes(env, fd, bytes, length, 0, address);
}

JNIEXPORT void JNICALL Java_java_net_DatagramSocket_socketSendNative(JNIEnv *env, jclass c,
        jint fd, jbyteArray bytes, jint length, jint flags, jbyteArray address, jint addrlen)
{
    sendBytes(env, fd, bytes, length, 0, address);
}
