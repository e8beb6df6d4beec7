package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (not shipped with MIDP): a Canvas in full-screen mode.
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
