package com.elvora.driver;

/**
 * Reads size-prefixed packets from the owner's input stream and queues them; runs until
 * interrupted, until the stream is no longer ready, or until an exception.
 */
class SerialReadThread extends Thread {

    final SerialDataComm owner;

    SerialReadThread(SerialDataComm comm) {
        owner = comm;
    }

    @Override
    public void run() {
        super.run();
        try {
            final int TOTAL_MAX = 1024;
            byte[] tmp = new byte[TOTAL_MAX];
            // bytes of a following packet already read into tmp with the last one
            int pending = 0;
            while (!isInterrupted() && owner.streamReady) {
                try {
                    int numRead = 0;
                    int size = 0;
                    int allRead = 0;
                    // A null stream ends the thread rather than waiting for one.
                    if (owner.inputStream == null) return;

                    // while writing is allowed, wait on the write condition
                    // before reading again
                    if (owner.writeAllowed) {
                        try {
                            synchronized (owner.writeCondition) {
                                owner.writeCondition.wait();
                            }
                            owner.clearQueue(); // drain anything queued before the wait
                            pending = 0;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            owner.logger.logException(ex);
                            interrupt();
                        }
                        continue;
                    }
                    int avail = owner.inputStream.available();
                    // The one-second limit for completing a packet counts from here, before the
                    // first read.
                    long start = System.currentTimeMillis();

                    if (avail > 0 || pending > 0) {
                        numRead = pending + (avail > 0 ? owner.inputStream.read(tmp, pending, tmp.length - pending) : 0);
                        pending = 0;

                        // the first headerSize bytes (1 or 2) hold the size
                        // of the rest of the packet
                        if (owner.headerSize == 1)
                            size = tmp[0] & 0xff;
                        else if (owner.headerSize == 2)
                            size = (tmp[0] & 0xff) << 8 & 0xff00 | (tmp[1] & 0xff) & 0xff;
                        // With a two-byte header 0x01 0x02 the size is 258, so 260 bytes are
                        // expected. A header size other than 1 or 2 leaves size 0, and nothing is
                        // queued.
                        allRead = size + owner.headerSize;

                        if (numRead > 0 && size > 0 && allRead > numRead) {
                            // not all the expected data is there yet, wait a
                            // bit for the rest of it, or until we timeout
                            while (numRead < allRead && numRead < tmp.length) {
                                // more data could have arrived since the initial
                                // check, make sure we don't block if that's the case
                                if (owner.inputStream.available() > 0)
                                    numRead += owner.inputStream.read(tmp, numRead, tmp.length-numRead);
                                else {
                                    try {
                                        Thread.sleep(5);
                                    } catch (Exception ex) {
                                        interrupt();
                                        break;
                                    }
                                }
                                if (System.currentTimeMillis() - start > 1000) {
                                    break;
                                }
                            }
                        }

                        if (size > 0) {
                            // pass on the packet, complete or not
                            byte[] result = new byte[Math.min(allRead, tmp.length)];
                            System.arraycopy(tmp, 0, result, 0, result.length);
                            owner.queueData(result);
                            if (numRead > allRead) {
                                pending = numRead - allRead;
                                System.arraycopy(tmp, allRead, tmp, 0, pending);
                            }
                        }
                    }
                    else {
                        // nothing to read, sleep a bit
                        try {
                            Thread.sleep(5);
                        } catch (Exception ex) {
                            interrupt();
                        }
                    }
                } catch (Exception e) {
                    owner.logger.info("Serial port read interrupted.");
                    // Any exception here, including an interrupted read, ends the thread.
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            owner.logger.logException(ex);
        }
    }
}
