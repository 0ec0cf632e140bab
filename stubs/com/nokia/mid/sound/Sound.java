/*
 * Stand-in for the Nokia Sound API's Sound (no registry serves that API). The phone's sound
 * device is not rebuilt: this makes no sound, it only keeps the state that the game reads.
 * See README, "stubs/".
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private byte[] data;
    private int state;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = STOPPED;
    }

    public void play(int loops) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
