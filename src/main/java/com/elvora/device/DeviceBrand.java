/*
 * Lists the device brands the code tells apart, with Unknown as fallback.
 */
package com.elvora.device;

public enum DeviceBrand
{
	ZTE,
	Unknown
}
