/*
 * Stand-in for the native serial-port library (libserial_port.so) that
 * com.elvora.driver.SerialDataComm loads from the app's files folder.
 *
 * It gives the two native methods the class declares:
 *   private static native FileDescriptor open(String path, int baudRate);
 *   public native void close();
 * open() opens the tty read/write without making it the controlling terminal,
 * puts it in raw mode at the given baud rate and returns a java.io.FileDescriptor
 * holding it (null when the open fails). close() closes the descriptor held in
 * the object's mFD field.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libserial_port.so stubs/serial_port.c
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baud)
{
	switch (baud) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL
Java_com_elvora_driver_SerialDataComm_open(JNIEnv *env, jclass cls, jstring path, jint baud)
{
	struct termios cfg;
	speed_t speed = to_speed(baud);
	const char *name;
	jclass fdClass;
	jmethodID ctor;
	jfieldID fdField;
	jobject fdObj;
	int fd;

	(void) cls;
	if (path == NULL || speed == 0)
		return NULL;

	name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return NULL;
	fd = open(name, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;

	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	if (fdClass == NULL) {
		close(fd);
		return NULL;
	}
	ctor = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
	fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
	if (ctor == NULL || fdField == NULL) {
		close(fd);
		return NULL;
	}
	fdObj = (*env)->NewObject(env, fdClass, ctor);
	if (fdObj == NULL) {
		close(fd);
		return NULL;
	}
	(*env)->SetIntField(env, fdObj, fdField, (jint) fd);
	return fdObj;
}

JNIEXPORT void JNICALL
Java_com_elvora_driver_SerialDataComm_close(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID mFD = (*env)->GetFieldID(env, cls, "mFD", "Ljava/io/FileDescriptor;");
	jobject fdObj;
	jclass fdClass;
	jfieldID fdField;
	jint fd;

	if (mFD == NULL)
		return;
	fdObj = (*env)->GetObjectField(env, thiz, mFD);
	if (fdObj == NULL)
		return;
	fdClass = (*env)->GetObjectClass(env, fdObj);
	fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
	if (fdField == NULL)
		return;
	fd = (*env)->GetIntField(env, fdObj, fdField);
	/* The streams sharing this descriptor have usually closed it already (fd -1). */
	if (fd >= 0) {
		close(fd);
		(*env)->SetIntField(env, fdObj, fdField, -1);
	}
}
