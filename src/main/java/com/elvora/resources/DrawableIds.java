/*
 * Holds one fixed integer id for a drawable icon.
 */
package com.elvora.resources;

public final class DrawableIds {

    public DrawableIds() {
    }

    public static final int drawableIcon = 0x7f020000;
}
