/* Stand-in for the kernel's tun device (see stubs/java/stubs/phone/TunPair.java): a packet socket
 * pair keeps one IP packet per read and write, as a tun file descriptor does. */
#include <jni.h>
#include <sys/socket.h>

JNIEXPORT jintArray JNICALL Java_stubs_phone_TunPair_socketPair(JNIEnv *env, jclass cls)
{
	int fds[2];
	if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) != 0)
		return NULL;
	jintArray out = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, out, 0, 2, fds);
	return out;
}
