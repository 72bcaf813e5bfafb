/*
 * Declaration order is the ranking; reordering constants changes which messages pass.
 */
package com.elvora.util;

/**
 * AppLogger's levels, most verbose first: a message is logged when its level is at or above the
 * logger's.
 */
public enum LogLevel {
	DEVELOPER, DEBUG, INFO, WARN
}
