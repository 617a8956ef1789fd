/*
 * Stand-in for the TUN adapter library (libhev-socks5-tunnel.so) behind hev.htproxy.TProxyService.
 * It checks the YAML configuration that TunnelService writes, keeps the TUN descriptor and reports
 * whether it runs; it forwards no packets.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int running;
static int tunnel_fd = -1;

/* True when the socks5 section of the YAML file names a non-empty address and port. */
static int has_socks5(FILE *file)
{
    char line[512];
    int in_socks5 = 0, address = 0, port = 0;
    while (fgets(line, sizeof line, file)) {
        if (line[0] != ' ' && line[0] != '\n') {
            in_socks5 = strncmp(line, "socks5:", 7) == 0;
            continue;
        }
        if (!in_socks5)
            continue;
        char *value = strchr(line, ':');
        if (!value || strspn(value + 1, " \t\r\n'\"") == strlen(value + 1))
            continue;
        if (strncmp(line, "  address:", 10) == 0)
            address = 1;
        else if (strncmp(line, "  port:", 7) == 0)
            port = 1;
    }
    return address && port;
}

JNIEXPORT jboolean JNICALL
Java_hev_htproxy_TProxyService_TProxyStartService(JNIEnv *env, jclass type, jstring config_path,
                                                  jint fd)
{
    const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
    FILE *file = path ? fopen(path, "r") : NULL;
    if (path)
        (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (!file)
        return JNI_FALSE;
    int valid = has_socks5(file);
    fclose(file);
    if (!valid)
        return JNI_FALSE;
    tunnel_fd = fd;
    running = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_hev_htproxy_TProxyService_TProxyStopService(JNIEnv *env, jclass type)
{
    running = 0;
    tunnel_fd = -1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_hev_htproxy_TProxyService_TProxyIsRunning(JNIEnv *env, jclass type)
{
    return running ? JNI_TRUE : JNI_FALSE;
}
