/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It only puts the canvas in
 * full-screen mode, so that the soft keys reach keyPressed (-6 left, -7 right in MicroEmulator).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand and defines soft-key constants;
 * this stub does neither.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
