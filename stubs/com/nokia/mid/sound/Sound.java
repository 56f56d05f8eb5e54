/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no
 * registry serves. A speaker is a device: this makes no sound and prints
 * what the phone would play. Having no tones to time, it takes each loop
 * of a sequence to last one second.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    /** Nominal length of one loop, in ms */
    private static final long LOOP_MILLIS = 1000;

    private byte[] data;
    private int gain = 255;
    /** Time the current play ends, 0 while stopped */
    private long playEnd = 0;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playEnd = 0;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        System.out.println("Sound: playing a tone sequence of " + data.length
                + " bytes at gain " + gain + ", " + loop + " time(s)");
        playEnd = System.currentTimeMillis() + loop * LOOP_MILLIS;
    }

    public void stop() {
        playEnd = 0;
        System.out.println("Sound: stopped");
    }

    public int getState() {
        if (System.currentTimeMillis() < playEnd) {
            return SOUND_PLAYING;
        }
        return SOUND_STOPPED;
    }
}
