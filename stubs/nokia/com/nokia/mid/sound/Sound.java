/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound (no registry serves it).
 * The tone is the phone's speaker: this plain stand-in keeps it silent.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(int frequency, long duration) {
    }

    /**
     * play makes no sound here, unlike Nokia's Sound, which plays the tone.
     */
    public void play(int loop) {
    }
}
