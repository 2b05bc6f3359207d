/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas (no registry serves it).
 * A canvas that covers the whole screen: plain MIDP 2.0 full-screen mode does that.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
