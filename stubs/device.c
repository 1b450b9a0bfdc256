/*
 * Stand-in for the board's firmware, not the firmware itself: the natives of the library's Java
 * classes, done with the host's resources. The board's settings are kept in memory for the life of
 * the process; names go to the host's resolver and the Ethernet address is a host interface's.
 * The JVM loads it with -agentpath and finds the natives of java.base classes here by their JNI
 * names.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netpacket/packet.h>

/* TININet's general option numbers that the stand-in itself reads */
#define ETHERNET 0
#define ADRS_FAMILY 10
#define PREFER_IPV6 2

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
