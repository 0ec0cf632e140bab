/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves that API), written from this
 * game's use of it. See README, "stubs/".
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
