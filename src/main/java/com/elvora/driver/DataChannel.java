package com.elvora.driver;

import java.io.IOException;

public interface DataChannel {

    ConnectionType getType();

    int getBaudRate();

    /**
     * Human readable type name.
     */
    String getName();

    void setHeaderSize(int headerSize);

    void setListener(DataListener listener);

    /**
     * Closes the port when {@code close} is true.
     */
    void setAutoClose(boolean close);

    boolean isOpen();

    // Re-open with the specified parameters.
    boolean reconfigure(String portName, int baudRate, int headerSize);

    /**
     * SerialDataComm returns true only when the stream write completed.
     */
    boolean write(byte[] buf);

    /**
     * Returns the next received buffer that is not empty, or null.
     */
    byte[] read();

    String getPortPath();

    void reopen() throws IOException;

    /**
     * SerialDataComm clears its listener whatever argument is given.
     */
    void removeListener(DataListener listener);

    boolean ensureOpen();

    void closePort();

    void disconnect();

    void pause();

    void resume();
}
