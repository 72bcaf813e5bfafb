/*
 * Drives a serial device through a native library: the static block loads it, and openPort checks
 * read/write permission, takes a file descriptor from the native open, wraps it in streams and
 * starts a reader thread. Buffers given to queueData are queued and the listener is notified; read
 * pops them. write discards anything queued, reopens the port if needed and writes under
 * writeLock. closePort stops the keep-alive monitor, pauses writing and closes streams and
 * descriptor under that same lock, so a write never overlaps a close. read, clearQueue and write
 * wait at most 250 ms for their lock and then give up without error.
 */
package com.elvora.driver;

import android.content.Context;
import android.util.Log;

import com.elvora.control.core.QSApp;
import com.elvora.util.AppLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SerialDataComm implements DataChannel {

    static final int WAIT_TIMEOUT_MS = 5000;
    static final int POLL_INTERVAL_MS = 50;
    FileInputStream inputStream;
    /**
     * setHeaderSize accepts only 1 or 2; other values leave this unchanged.
     */
    int headerSize = 1;
    AppLogger logger = null;
    /**
     * Guards receivedQueue.
     */
    private final Lock queueLock = new ReentrantLock();
    /**
     * Guards writing to and closing the port.
     */
    final Lock writeLock = new ReentrantLock();
    final Condition writeCondition = writeLock.newCondition();
    private static final int LOCK_TIMEOUT_MS = 250;
    private SerialReadThread readerThread;
    private String portPath = "";
    private int baudRate = 0;
    private DataListener listener = null;
    private byte[] lastBuffer = null;
    private FileOutputStream outputStream;
    /**
     * open or closed
     */
    private boolean portOpen = false;
    private FileDescriptor mFD;
    /**
     * True once both streams exist, false as soon as closePort starts.
     */
    boolean streamReady = false;
    /**
     * Raw list of byte[] items; read casts each one and skips null or empty entries.
     */
    private ArrayList receivedQueue = new ArrayList();
    private static final int BUFFER_SIZE =
            1024;
    private static final int HEADER_SIZE_1 = 1;
    private static final int HEADER_SIZE_2 = 2;
    /**
     * Cleared by pause, set again by resume and at the end of closePort.
     */
    boolean writeAllowed = true;
    /**
     * Reset to 0 on each queued buffer, successful write, pause and monitor start.
     */
    long idleMillis = 0;
    Thread monitorThread = null;
    Object monitorLock = new Object();
    /**
     * Set by startMonitor when it notifies monitorLock, cleared by pause and stopMonitor.
     */
    boolean monitorSignaled = false;
    /**
     * True from the start of closePort until the next successful openPort.
     */
    boolean closing = false;

   static {
        // Loads the native library from the app's private files directory; a failure is only
        // logged, so the later native open fails and is caught in openPort.
        try {
            Context ctx = QSApp.getAppContext();
            File filesDir = ctx.getFilesDir();
            File libraryFile = new File(filesDir.getAbsoluteFile() + "/"
                    + "libserial_port.so");
            System.load(libraryFile.getAbsolutePath());
        } catch (Throwable e) {
            Log.e("UEI.SmartControl.ZTE", e.toString());
        }
    }

    /**
     * Opens the port at once; only a failed permission check reaches the caller as an IOException.
     */
    public SerialDataComm(String path, int baud) throws IOException {
        logger = AppLogger.getInstance();
        portPath = path;
        baudRate = baud;
        openPort();
    }

    final void queueData(byte[] buf) {
        try {
            queueLock.lock();
            try {
                idleMillis = 0;
                receivedQueue.add(buf);
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException(e);
            } finally {
                queueLock.unlock();
            }
            // The listener is called after queueLock is released, so a listener that calls read
            // can take the lock.
            if (listener != null) {
                listener.onData(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
    }

    private void openPort() throws IOException {
        logger.developer("open serial port: " + portPath + " - " + baudRate);
        File driver = null;
        try {
            driver = new File(portPath);
        } catch (Exception e) {
            logger.logException(e);
        }
        if (driver == null || !driver.canRead() || !driver.canWrite()) {
            logger.error("no permission on read/write serial port!");
            throw new IOException("no permission on read/write serial port!");
        }

        try {
            mFD = open(driver.getAbsolutePath(), baudRate);
            // This IOException, like any native failure, is caught by the Throwable handler below,
            // so the caller sees no exception and isOpen stays false.
            if (mFD == null) {
                logger.error("native open serial port returns null");
                throw new IOException("native open serial port returns null");
            }

            inputStream = new FileInputStream(mFD);
            outputStream = new FileOutputStream(mFD);
            streamReady = true;
            readerThread = new SerialReadThread(this);
            readerThread.start();
            // Set last, so isOpen turns true only after both streams and the reader thread exist.
            portOpen = true;
            closing = false;
        } catch (Throwable ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }

    private static native FileDescriptor open(String path, int baudRate);

    @Override
    public int getBaudRate() {
        return baudRate;
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.Serial;
    }

    @Override
    public String getName() {
        return "UEISerial";
    }

    @Override
    public void disconnect() {
        closePort();
    }

    @Override
    public void setHeaderSize(int size) {
        if (size == HEADER_SIZE_1 || size == HEADER_SIZE_2) {
            headerSize = size;
            logger.info("Setting serial record hearder size = " + headerSize);
        }
    }

    @Override
    public void setListener(DataListener lis) {
        listener = lis;
    }

    @Override
    public void setAutoClose(boolean autoCloseEnabled) {
        // false does nothing; true closes the port at once.
        if (autoCloseEnabled) {
            closePort();
            return;
        }
    }

    final void clearQueue() {
        try {
            // If the lock isn't obtained within 250 ms, the queue is left as it is.
            if (queueLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                try {
                    if (receivedQueue != null) {
                        receivedQueue.clear();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.logException(ex);
                } finally {
                    queueLock.unlock();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }

    @Override
    public boolean isOpen() {
        // Both checks are needed: closePort clears portOpen and nulls mFD in its finally block.
        return portOpen && mFD != null;
    }

    /**
     * Closes the port and opens it again with the given path, baud rate and
     * header size.
     *
     * @return always false
     */
    @Override
    public boolean reconfigure(String portName, int baudRate, int headerSize) {
        setHeaderSize(headerSize);

        portPath = portName;
        this.baudRate = baudRate;
        // Any open failure is only logged and the method returns false regardless, so callers must
        // check isOpen.
        closePort();
        try {
            openPort();
        } catch (Exception e) {
            logger.logException(e);
        }
        return false;
    }

    @Override
    public boolean write(byte[] data) {
        // Pending received buffers are dropped before sending, so a later read returns only data
        // queued after this write.
        clearQueue();
        boolean written = false;
        if (ensureOpen()) {

            try {
                // Waits up to 250 ms for a close or another write to finish; on timeout nothing is
                // written and false is returned.
                if (writeLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    try {
                        if (outputStream != null) {
                            outputStream.write(data);
                            logger.developer("Serial write: " + data.length);
                            idleMillis = 0;
                            written = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.logException(e);
                    } finally {
                        writeLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.logException(e);
            }
        }
        return written;
    }

    @Override
    public byte[] read() {
        byte[] data = null;
        try {
            if (queueLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                try {
                    // skip null and empty buffers until a non-empty one is found
                    boolean valid = false;
                    // Null or empty entries are removed while searching: a queue of [empty, A]
                    // yields A and ends empty.
                    while (receivedQueue.size() > 0 && !valid) {
                        data = (byte[]) receivedQueue.get(0);
                        receivedQueue.remove(0);
                        valid = data != null && data.length != 0;
                    }
                    if (!valid) {
                        data = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logException(e);
                } finally {
                    queueLock.unlock();
                }
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            logger.logException(e1);
        }
        return data;
    }

    @Override
    public String getPortPath() {
        return portPath;
    }

    @Override
    public void reopen() throws IOException {
        closePort();
        openPort();
    }

    @Override
    public void removeListener(DataListener dataListener) {
        // Clears the single listener whatever argument is passed.
        listener = null;
    }

    @Override
    public boolean ensureOpen() {
        // Reopens with the stored path and baud rate; a SecurityException is printed but not
        // logged.
        if (!isOpen()) {
            try {
                openPort();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
                logger.logException(e1);
            }

        }

        return isOpen();
    }

    @Override
    public void closePort() {
        // The flag is set and monitorLock waiters are woken before the call blocks on writeLock.
        closing = true;
        stopMonitor();
        try {
            // Blocks until a write in progress releases the lock, unlike write, which gives up
            // after 250 ms.
            writeLock.lock();
            portOpen = false;
            streamReady = false;
            // Clears writeAllowed and wakes threads waiting on writeCondition's object monitor.
            pause();
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (mFD != null) {
                // Native close runs after both streams are closed.
                close();
            }
            readerThread = null;
        } catch (Exception e1) {
            e1.printStackTrace();
            logger.logException(e1);
        } finally {
            // Cleared even when a close step failed, so isOpen reports closed and ensureOpen opens
            // anew.
            mFD = null;
            inputStream = null;
            outputStream = null;
            writeLock.unlock();
            // Leaves writeAllowed true even though pause cleared it above.
            writeAllowed = true;
        }
        logger.info("Serial port is closed.");
    }

    public native void close();

    @Override
    public synchronized void resume() {
        try {
            writeAllowed = true;
            startMonitor();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }

    @Override
    public synchronized void pause() {
        writeAllowed = false;
        try {
            synchronized (writeCondition) {
                writeCondition.notifyAll();
            }
            idleMillis = 0;
            monitorSignaled = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }

    private void startMonitor() {
        // Only one monitor thread is created; later calls just signal it again through
        // monitorLock.
        if (monitorThread == null) {
            logger.developer(" +++ Serial ailve");
            monitorThread = new SerialKeepAliveThread(this);
            monitorSignaled = false;
            idleMillis = 0;
            monitorThread.setPriority(Thread.MIN_PRIORITY);
            monitorThread.start();
        }

        // notify to start or restart it
        synchronized (monitorLock) {
            monitorSignaled = true;
            monitorLock.notifyAll();
        }
    }

    /**
     * Wakes monitorLock waiters with monitorSignaled false and drops the thread reference without
     * interrupting or joining it, so the next startMonitor creates a new thread.
     */
    private void stopMonitor() {
        monitorSignaled = false;
        try {
            logger.developer(" ---  Serial closed");
            synchronized (monitorLock) {
                monitorLock.notifyAll();
            }
            if (monitorThread != null) {
                synchronized (monitorLock) {
                    monitorLock.notifyAll();
                }
                monitorThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
