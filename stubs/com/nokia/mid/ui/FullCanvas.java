/*
 * Stands in for the phone's Nokia UI library: a canvas shown full screen. The soft keys reach
 * keyPressed as -6 (left) and -7 (right), as MicroEmulator's default device already sends them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
