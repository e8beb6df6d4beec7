package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics: the extended graphics of one MIDP Graphics.
// The game only keeps a reference (GameCanvas.directGraphics) and calls none of its drawing members.
public final class DirectGraphics {
    public final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }
}
