/*
 * Stand-in for the board's firmware, not the firmware itself: the natives of the library's Java
 * classes, done with the host's resources. The board's settings, interface table, commit state, ARP
 * cache and PHY registers are kept in memory for the life of the process; sockets are the host's
 * sockets, names go to the host's resolver, the Ethernet address starts as a host interface's, and
 * ARP requests are answered from the host's interfaces and neighbour table. ARPAnnounce announces
 * nothing: the stand-in is on no network of its own, so it has no address to tell other stations.
 * The JVM loads it with -agentpath and finds the natives of java.base classes here by their JNI
 * names.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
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

/* TININet's interface table layout; a slot whose name is empty is free */
#define MAX_NETWORK_INTERFACES 4
#define INTERFACE_DATA_LENGTH 86
#define INTERFACE_FLAGS_OFFS 0
#define INTERFACE_TYPE_OFFS 1
#define INTERFACE_IP4ADDR_OFFS 2
#define INTERFACE_IP4SUBNET_OFFS 18
#define INTERFACE_IP4PREFIX_OFFS 22
#define INTERFACE_GATEWAY_OFFS 23
#define INTERFACE_NAME_LEN_OFFS 56
#define INTERFACE_NAME_OFFS 57
#define INTERFACE_PID_OFFS 82
#define INTERFACE_TCP_MSS 83
#define INTERFACE_TCP_RETRY 85
#define INTERFACE_IPV4 0x02
#define INTERFACE_DEFAULT 0x04
#define INTERFACE_ETHERNET 0x01
static jbyte interfaces[MAX_NETWORK_INTERFACES][INTERFACE_DATA_LENGTH];

/* offsets and sizes of the per-interface options, by TININet's option numbers */
static const int interfaceOffset[] = {23, 2, 18, 22, 39, 55, 83, 0};
static const int interfaceSize[] = {16, 16, 4, 1, 16, 1, 2, 1};
#define SUBNET_MASK 2

/* the commit state: 0xFF uncommitted, 0x55 committed, 0 restore disabled */
#define COMMITTED 0x55
static int commitState = 0xFF;

/* the ARP cache, in TININet's 12-byte entries: flags, TTL, Ethernet address, IPv4 address */
#define ARP_CACHE_ENTRY_LENGTH 12
#define ARP_ENTRIES 32
static jbyte arpCache[ARP_ENTRIES][ARP_CACHE_ENTRY_LENGTH];
static int arpCount;

/* the PHY registers and the IGMP report type */
static unsigned short mii[32][32];
static int igmpReportType;

/* a successful change of a setting or of the table leaves a committed configuration uncommitted */
static void changed(void)
{
    if (commitState == COMMITTED)
        commitState = 0xFF;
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

/*
 * Finds a host interface by name and by MAC (either may be NULL) that has all the flags of want
 * and none of avoid, and copies its MAC to mac when that is not NULL; false when there is none.
 */
static int hostInterface(const char *name, const jbyte *match, unsigned want, unsigned avoid,
        jbyte *mac)
{
    struct ifaddrs *ifs, *i;
    const unsigned char *a;
    int found = 0;

    if (getifaddrs(&ifs) != 0)
        return 0;
    for (i = ifs; i != NULL && !found; i = i->ifa_next) {
        if (i->ifa_addr == NULL || i->ifa_addr->sa_family != AF_PACKET)
            continue;
        a = ((struct sockaddr_ll *) i->ifa_addr)->sll_addr;
        found = (name == NULL || strcmp(name, i->ifa_name) == 0)
                && (match == NULL || memcmp(match, a, 6) == 0)
                && (i->ifa_flags & want) == want && (i->ifa_flags & avoid) == 0;
        if (found && mac != NULL)
            memcpy(mac, a, 6);
    }
    freeifaddrs(ifs);
    return found;
}

/*
 * Gets or sets a field of size bytes from or to buf. A 16-byte address field gives a 4-byte buffer
 * its IPv4 part, and stores a 4-byte value in the IPv4-compatible form. False, with an IOException
 * thrown, for a value too long for the field, and with a NullPointerException for no buffer.
 */
static int getSetField(JNIEnv *env, jbyteArray buf, jbyte *field, int size, jboolean set)
{
    jsize len;
    int at;

    if (buf == NULL) {
        throwNew(env, "java/lang/NullPointerException", "No value");
        return 0;
    }
    len = (*env)->GetArrayLength(env, buf);
    at = size == 16 && len == 4 ? 12 : 0;

    if (!set) {
        (*env)->SetByteArrayRegion(env, buf, 0, len < size - at ? len : size - at, field + at);
        return 1;
    }
    if (len > size) {
        throwNew(env, "java/io/IOException", "Value too long for the network option");
        return 0;
    }
    memset(field, 0, size);
    (*env)->GetByteArrayRegion(env, buf, 0, len, field + at);
    changed();
    return 1;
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
    if (option < 0 || option >= (int) (sizeof generalSize / sizeof generalSize[0]))
        throwNew(env, "java/io/IOException", "Unknown network option");
    else
        getSetField(env, buf, general[option], generalSize[option], set);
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

/* keeps a new host socket as an open handle with no SO_TIMEOUT; -1, with an exception thrown,
   when the host gave none or one past the handles kept */
static jint keepHandle(JNIEnv *env, int fd)
{
    if (fd < 0) {
        throwErrno(env);
        return -1;
    }
    if (fd >= MAX_HANDLES) {
        close(fd);
        throwNew(env, "java/net/SocketException", "Too many open sockets");
        return -1;
    }
    opened[fd] = 1;
    timeout[fd] = 0;
    return fd;
}

static jint socketCreate(JNIEnv *env, jboolean stream)
{
    int off = 0;
    int fd = keepHandle(env, socket(AF_INET6, stream ? SOCK_STREAM : SOCK_DGRAM, 0));

    if (fd >= 0)
        setsockopt(fd, IPPROTO_IPV6, IPV6_V6ONLY, &off, sizeof off);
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
    s = keepHandle(env, accept(fd, (struct sockaddr *) &sa, &len));
    if (s >= 0)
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

/* the slot of the interface named, or of the default interface when name is NULL; -1 for none */
static int findInterface(JNIEnv *env, jbyteArray name)
{
    jbyte b[25];
    jsize len = name == NULL ? 0 : (*env)->GetArrayLength(env, name);
    int i;

    if (len > 25)
        return -1;
    if (name != NULL)
        (*env)->GetByteArrayRegion(env, name, 0, len, b);
    for (i = 0; i < MAX_NETWORK_INTERFACES; i++) {
        jbyte *slot = interfaces[i];
        if (slot[INTERFACE_NAME_LEN_OFFS] == 0)
            continue;
        if (name == NULL ? (slot[INTERFACE_FLAGS_OFFS] & INTERFACE_DEFAULT) != 0
                : slot[INTERFACE_NAME_LEN_OFFS] == len && memcmp(slot + INTERFACE_NAME_OFFS, b, len) == 0)
            return i;
    }
    return -1;
}

/* the IPv4 prefix of a subnet mask: its count of one bits */
static int prefixOf(const jbyte *mask)
{
    int bits = 0, i;

    for (i = 0; i < 32; i++)
        bits += (mask[i / 8] >> (i % 8)) & 1;
    return bits;
}

/* moves INTERFACE_DEFAULT to the slot given */
static void makeDefault(int slot)
{
    int i;

    for (i = 0; i < MAX_NETWORK_INTERFACES; i++)
        interfaces[i][INTERFACE_FLAGS_OFFS] &= ~INTERFACE_DEFAULT;
    interfaces[slot][INTERFACE_FLAGS_OFFS] |= INTERFACE_DEFAULT;
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_getSetNetworkOptionNative(JNIEnv *env, jclass c,
        jbyteArray name, jbyteArray buf, jint option, jboolean set)
{
    int slot = findInterface(env, name);
    jbyte *field;

    if (slot < 0 || option < 0 || option >= (int) (sizeof interfaceSize / sizeof interfaceSize[0])) {
        throwNew(env, "java/io/IOException", slot < 0 ? "No such interface" : "Unknown network option");
        return;
    }
    field = interfaces[slot] + interfaceOffset[option];
    if (getSetField(env, buf, field, interfaceSize[option], set) && set && option == SUBNET_MASK)
        interfaces[slot][INTERFACE_IP4PREFIX_OFFS] = prefixOf(field);
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_addInterfaceNative(JNIEnv *env, jclass c,
        jbyteArray name, jbyteArray ip, jbyteArray subnetMask, jbyteArray gateway, jbyte type, jbyte flags,
        jint pid, jint mtu, jint tcpTimeout)
{
    jsize len = (*env)->GetArrayLength(env, name);
    jsize maskLen = (*env)->GetArrayLength(env, subnetMask);
    int slot = findInterface(env, name);
    jbyte *entry;

    if (len > 25) {
        throwNew(env, "java/lang/IllegalArgumentException", "Interface name too long");
        return;
    }
    /* the slot of that name, or else the first free one */
    if (slot < 0)
        for (slot = 0; slot < MAX_NETWORK_INTERFACES && interfaces[slot][INTERFACE_NAME_LEN_OFFS] != 0;
                slot++)
            ;
    if (slot == MAX_NETWORK_INTERFACES) {
        throwNew(env, "java/lang/IllegalStateException", "No free network interface slot");
        return;
    }
    entry = interfaces[slot];
    memset(entry, 0, INTERFACE_DATA_LENGTH);
    entry[INTERFACE_FLAGS_OFFS] = flags & ~INTERFACE_DEFAULT;
    entry[INTERFACE_TYPE_OFFS] = type;
    (*env)->GetByteArrayRegion(env, ip, 0, 16, entry + INTERFACE_IP4ADDR_OFFS);
    (*env)->GetByteArrayRegion(env, subnetMask, maskLen == 16 ? 12 : 0, 4,
                               entry + INTERFACE_IP4SUBNET_OFFS);
    entry[INTERFACE_IP4PREFIX_OFFS] = prefixOf(entry + INTERFACE_IP4SUBNET_OFFS);
    (*env)->GetByteArrayRegion(env, gateway, 0, 16, entry + INTERFACE_GATEWAY_OFFS);
    entry[INTERFACE_NAME_LEN_OFFS] = len;
    (*env)->GetByteArrayRegion(env, name, 0, len, entry + INTERFACE_NAME_OFFS);
    entry[INTERFACE_PID_OFFS] = pid;
    entry[INTERFACE_TCP_MSS] = mtu >> 8;
    entry[INTERFACE_TCP_MSS + 1] = mtu;
    entry[INTERFACE_TCP_RETRY] = tcpTimeout;
    if (flags & INTERFACE_DEFAULT)
        makeDefault(slot);
    changed();
}

JNIEXPORT jboolean JNICALL Java_com_fenlavan_tininet_TININet_getInterfaceInfo(JNIEnv *env, jclass c,
        jint slot, jbyteArray table)
{
    if (slot < 0 || slot >= MAX_NETWORK_INTERFACES || interfaces[slot][INTERFACE_NAME_LEN_OFFS] == 0)
        return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, table, 0, INTERFACE_DATA_LENGTH, interfaces[slot]);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_removeInterfaceEntry(JNIEnv *env, jclass c,
        jbyteArray name)
{
    int slot = findInterface(env, name);

    if (slot >= 0) {
        memset(interfaces[slot], 0, INTERFACE_DATA_LENGTH);
        changed();
    }
}

JNIEXPORT jboolean JNICALL Java_com_fenlavan_tininet_TININet_setDefaultInterface(JNIEnv *env, jclass c,
        jbyteArray name)
{
    int slot = findInterface(env, name);

    if (slot < 0)
        return JNI_FALSE;
    makeDefault(slot);
    changed();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_tininet_TININet_getNetCommitState(JNIEnv *env, jclass c)
{
    return commitState;
}

/* 0x55 commits, 0 disables restore; 1 while restore is disabled, 2 when already committed, 3 for
   any other flag */
JNIEXPORT jint JNICALL Java_com_fenlavan_tininet_TININet_commitNetState(JNIEnv *env, jclass c, jint opts)
{
    if (opts == 0) {
        commitState = 0;
        return 0;
    }
    if (opts != COMMITTED)
        return 3;
    if (commitState == 0)
        return 1;
    if (commitState == COMMITTED)
        return 2;
    commitState = COMMITTED;
    return 0;
}

/* answers an ARP request from the host: the MAC of its interface that holds the IPv4 address, or
   else its neighbour table */
JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_ARPRequest(JNIEnv *env, jclass c, jbyteArray ip)
{
    jbyte addr[4], mac[6];
    char line[256], text[64], host[64], hw[64];
    struct ifaddrs *ifs, *i;
    unsigned int m[6];
    int found = 0, k;
    FILE *arp;

    (*env)->GetByteArrayRegion(env, ip, (*env)->GetArrayLength(env, ip) == 16 ? 12 : 0, 4, addr);
    if (getifaddrs(&ifs) == 0) {
        for (i = ifs; i != NULL && !found; i = i->ifa_next)
            if (i->ifa_addr != NULL && i->ifa_addr->sa_family == AF_INET
                    && memcmp(&((struct sockaddr_in *) i->ifa_addr)->sin_addr, addr, 4) == 0)
                found = hostInterface(i->ifa_name, NULL, 0, 0, mac);
        freeifaddrs(ifs);
    }
    inet_ntop(AF_INET, addr, text, sizeof text);
    arp = found ? NULL : fopen("/proc/net/arp", "r");
    while (arp != NULL && !found && fgets(line, sizeof line, arp) != NULL) {
        if (sscanf(line, "%63s %*s %*s %63s", host, hw) == 2 && strcmp(host, text) == 0
                && sscanf(hw, "%x:%x:%x:%x:%x:%x", &m[0], &m[1], &m[2], &m[3], &m[4], &m[5]) == 6) {
            for (k = 0; k < 6; k++)
                mac[k] = m[k];
            found = 1;
        }
    }
    if (arp != NULL)
        fclose(arp);
    if (!found)
        return;
    for (k = 0; k < arpCount && memcmp(arpCache[k] + 8, addr, 4) != 0; k++)
        ;
    /* a full cache gives up its last entry */
    if (k == ARP_ENTRIES)
        k = ARP_ENTRIES - 1;
    else if (k == arpCount)
        arpCount++;
    arpCache[k][0] = 0;
    arpCache[k][1] = 20;
    memcpy(arpCache[k] + 2, mac, 6);
    memcpy(arpCache[k] + 8, addr, 4);
}

/* tells other stations our address: the stand-in is on no network of its own, so it tells none */
JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_ARPAnnounce(JNIEnv *env, jclass c)
{
}

JNIEXPORT jint JNICALL Java_com_fenlavan_tininet_TININet_getARPCacheSizeNative(JNIEnv *env, jclass c)
{
    return arpCount * ARP_CACHE_ENTRY_LENGTH;
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_getARPCacheTableNative(JNIEnv *env, jclass c,
        jbyteArray table)
{
    jsize len = (*env)->GetArrayLength(env, table);
    int size = arpCount * ARP_CACHE_ENTRY_LENGTH;

    (*env)->SetByteArrayRegion(env, table, 0, len < size ? len : size, &arpCache[0][0]);
}

/* the link while the host interface with the Ethernet address is up and running, and whether socket
   data went out or came in since the previous call */
JNIEXPORT jint JNICALL Java_com_fenlavan_tininet_TININet_getEthernetStatus(JNIEnv *env, jclass c)
{
    int status = hostInterface(NULL, general[ETHERNET], IFF_UP | IFF_RUNNING, 0, NULL) ? 0x01 : 0;

    if (sent > 0)
        status |= 0x02;
    if (received > 0)
        status |= 0x04;
    sent = received = 0;
    return status;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_tininet_TININet_readMII(JNIEnv *env, jclass c, jint phy, jint reg)
{
    if (phy < 0 || phy > 31 || reg < 0 || reg > 31) {
        throwNew(env, "java/lang/IllegalArgumentException", "PHY address or register out of range");
        return 0;
    }
    return mii[phy][reg];
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_writeMII(JNIEnv *env, jclass c, jint phy, jint reg,
        jint value)
{
    if (phy < 0 || phy > 31 || reg < 0 || reg > 31)
        throwNew(env, "java/lang/IllegalArgumentException", "PHY address or register out of range");
    else
        mii[phy][reg] = value;
}

JNIEXPORT void JNICALL Java_com_fenlavan_tininet_TININet_setIGMPReportType(JNIEnv *env, jclass c, jint type)
{
    if (type != 18 && type != 22)
        throwNew(env, "java/lang/IllegalArgumentException", "Unknown IGMP report type");
    else
        igmpReportType = type;
}

/* a 36-byte entry for each connected TCP socket: its local sockAddr, then its remote one */
JNIEXPORT jbyteArray JNICALL Java_com_fenlavan_tininet_TININet_getConnectionTable(JNIEnv *env, jclass c)
{
    static jbyte table[MAX_HANDLES][36];
    struct sockaddr_in6 local, remote;
    socklen_t len;
    int fd, type, n = 0;
    jbyteArray result;

    for (fd = 0; fd < MAX_HANDLES; fd++) {
        len = sizeof type;
        if (!opened[fd] || getsockopt(fd, SOL_SOCKET, SO_TYPE, &type, &len) != 0 || type != SOCK_STREAM)
            continue;
        len = sizeof remote;
        if (getpeername(fd, (struct sockaddr *) &remote, &len) != 0)
            continue;
        len = sizeof local;
        getsockname(fd, (struct sockaddr *) &local, &len);
        fromHost((struct sockaddr *) &local, table[n]);
        memcpy(table[n] + 16, &local.sin6_port, 2);
        fromHost((struct sockaddr *) &remote, table[n] + 18);
        memcpy(table[n] + 34, &remote.sin6_port, 2);
        n++;
    }
    result = (*env)->NewByteArray(env, n * 36);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, n * 36, &table[0][0]);
    return result;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    jbyte *eth0 = interfaces[0];

    /* the Ethernet address starts as the MAC of the first non-loopback interface that is up */
    hostInterface(NULL, NULL, IFF_UP, IFF_LOOPBACK, general[ETHERNET]);
    /* slot 0 is eth0, never configured */
    eth0[INTERFACE_FLAGS_OFFS] = INTERFACE_DEFAULT | INTERFACE_IPV4;
    eth0[INTERFACE_TYPE_OFFS] = INTERFACE_ETHERNET;
    eth0[INTERFACE_NAME_LEN_OFFS] = 4;
    memcpy(eth0 + INTERFACE_NAME_OFFS, "eth0", 4);
    eth0[INTERFACE_TCP_MSS] = 1460 >> 8;
    eth0[INTERFACE_TCP_MSS + 1] = 1460 & 0xff;
    eth0[INTERFACE_TCP_RETRY] = (jbyte) 128;
    return 0;
}
