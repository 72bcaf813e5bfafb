/*
 * Lists the link kinds a data channel can report: unknown, serial or TCP.
 */
package com.elvora.driver;

public enum ConnectionType {
    Unknown, Serial, TCP
}
