/*
 * Stand-in for the phone's backlight (com.nokia.mid.ui.DeviceControl, a device API that no
 * registry serves). It only prints the level it is given. Never packed into the MIDlet jar.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights " + num + " " + level);
	}
}
