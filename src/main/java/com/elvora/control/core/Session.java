/*
 * One device-type entry with a display name, category letter codes and a kind. index stays 0 until
 * CodeIds.loadDeviceTypes assigns it, and enabled starts true.
 */
package com.elvora.control.core;

public class Session {
	
	public DeviceKind type = DeviceKind.None;
	public boolean active = false;
	public int index = 0;
	public boolean enabled = true;
	public String name;
	public String[] codes;
	
	public Session(String sessionName, String[] categories, DeviceKind kind)
	{
		name = sessionName;
		codes = categories;
		type = kind;
	}
}
