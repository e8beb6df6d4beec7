package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils: hands out the DirectGraphics of a Graphics.
public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
