/*
 * Enumerates three lock states; this type carries no behavior.
 */
package com.elvora.driver;

public enum LockState
{
    Invalid,
    Normal,
    Locked
}
