/*
 * Declares an empty class with no fields or methods.
 */
package com.elvora.actable;

public class Owner {
}
