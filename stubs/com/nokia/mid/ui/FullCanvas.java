/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that turns on
 * full-screen mode when it is built, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand does not throw here.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
