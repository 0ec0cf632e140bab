/*
 * Stand-in for the Nokia UI API's FullCanvas (no registry serves that API): a Canvas that
 * covers the whole display, written from this game's use of it. See README, "stubs/".
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
