/*
 * Lists the two pulse kinds; Pulse maps M to Mark and any other letter to Space.
 */
package com.elvora.actable;

public enum PulseType {
    Mark,
    Space
}
