/*
 * Lists seven device kinds, with None first at ordinal 0. Reordering them changes every ordinal.
 */
package com.elvora.control.core;

/**
 * The kind of a device type (Session.type).
 */
public enum DeviceKind {
	None, TV, STB, Audio, DVD_BD, Projector, AirCon
}
