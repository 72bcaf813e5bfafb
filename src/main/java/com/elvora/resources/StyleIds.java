/*
 * Empty holder class for style ids; it has only a constructor.
 */
package com.elvora.resources;

public final class StyleIds {

    public StyleIds() {
    }
}
