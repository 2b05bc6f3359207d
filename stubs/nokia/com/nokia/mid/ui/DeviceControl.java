/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl (no registry serves it).
 * Vibration and the backlight are the phone's hardware: this plain stand-in does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Neither vibrates nor sets the backlight here, unlike on Nokia phones.
     */
    public static void startVibra(int frequency, long duration) {
    }

    public static void setLights(int light, int level) {
    }
}
