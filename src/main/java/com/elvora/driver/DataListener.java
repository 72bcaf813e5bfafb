package com.elvora.driver;

public interface DataListener {
    /**
     * Called with the channel that received the data.
     *
     * @param dataChannel
     */
    void onData(Object dataChannel);
}
