/*
 * Empty holder class in the resources package; it declares no constants.
 */
package com.elvora.resources;

public final class AppConstants {

    public AppConstants() {
    }
}
