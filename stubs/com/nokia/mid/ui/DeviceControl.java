/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, which no
 * registry serves. A vibrator is a device: this shakes nothing and prints
 * what the phone would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    /** Run the vibrator at the given frequency for duration ms */
    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl: vibrating for " + duration
                + " ms at frequency " + freq);
    }
}
