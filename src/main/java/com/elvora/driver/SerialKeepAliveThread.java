/*
 * Runs an idle watchdog for a SerialDataComm, reading and writing the owner's idleMillis, closing
 * and monitorSignaled fields. Each tick waits on monitorLock. When monitorSignaled is false, the
 * thread blocks until notified and then restarts the idle count. Under writeLock it adds one tick
 * and closes the port once the timeout is reached. The thread exits on closing, an interrupt, a
 * failed wait or the timeout, and always clears owner.monitorThread.
 */
package com.elvora.driver;

/**
 * Closes the port when idleMillis reaches 5000; it grows by 50 per tick, so that is 100 ticks
 * without a reset.
 */
class SerialKeepAliveThread extends Thread {

    /**
     * Supplies every lock, flag and timer this thread uses.
     */
    final SerialDataComm owner;

    SerialKeepAliveThread (SerialDataComm comm) {
        owner = comm;
    }
    @Override
    public void run() {
        super.run();
        try {
            try {
                owner.logger.developer(" +++ Serial alive thread START");
                // The loop ends once the timer reaches the timeout, which happens in the same pass
                // that calls closePort.
                while (!isInterrupted() && owner.idleMillis < SerialDataComm.WAIT_TIMEOUT_MS) {
                    if (owner.closing) break;
                    try {
                        synchronized (owner.monitorLock) {
                            // Waits up to 50 ms; a notify on monitorLock ends the tick early.
                            owner.monitorLock.wait(SerialDataComm.POLL_INTERVAL_MS);
                        }
                    } catch (Exception ex) {
                        // an interrupt asks the thread to stop
                        break;
                    }
                    // Without a signal, this wait has no timeout; it returns only on a notify or
                    // an interrupt, and the idle count then starts again from 0.
                    if (!owner.monitorSignaled) {
                        try {
                            synchronized (owner.monitorLock) {
                                owner.monitorLock.wait();
                            }
                            owner.idleMillis = 0;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            owner.logger.logException(ex);
                            break;
                        }
                    }
                    // The closing check, the timer update and closePort all run under owner.writeLock.
                    owner.writeLock.lock();
                    try {
                        // closing is rechecked under the lock because it may have been set during
                        // the waits.
                        if (!owner.closing) {
                            owner.idleMillis += SerialDataComm.POLL_INTERVAL_MS;
                            if (owner.idleMillis >= SerialDataComm.WAIT_TIMEOUT_MS) {
                                owner.logger.developer("Keep alive thread expired!");
                                owner.closePort();
                            }
                        } else {
                            owner.logger.developer(" +++ Serial alive _disconnectRequest true");
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        owner.logger.logException(ex);
                    } finally {
                        owner.writeLock.unlock();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                owner.logger.logException(ex);
            }
        } finally {
            owner.logger.developer(" +++ Serial alive thread EXIT");
            // Runs on every exit path, including after an exception.
            owner.monitorThread = null;
        }
    }
}
