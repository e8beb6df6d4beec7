package unnamed;

import javax.microedition.lcdui.Graphics;

// Particles: small debris bursts in world space (e.g. when an actor is killed); drawn over the actors.
public final class Particles {
    private static final int MAX = 48;

    // 8.8 world position and velocity, ticks left, colour
    private static final int[] px = new int[MAX];
    private static final int[] py = new int[MAX];
    private static final int[] vx = new int[MAX];
    private static final int[] vy = new int[MAX];
    private static final int[] life = new int[MAX];
    private static final int[] color = new int[MAX];

    // count particles flying out of world pixel (x, y)
    public static final void emit(int x, int y, int count, int rgb) {
        for (int i = 0; i < MAX && count > 0; i++) {
            if (life[i] <= 0) {
                px[i] = x << 8;
                py[i] = y << 8;
                vx[i] = GraphicsUtil.random(-512, 512);
                vy[i] = GraphicsUtil.random(-1024, -256);
                life[i] = GraphicsUtil.random(8, 16);
                color[i] = rgb;
                count--;
            }
        }
    }

    // moves the live particles one tick and draws them
    public static final void draw(Graphics g) {
        for (int i = 0; i < MAX; i++) {
            if (life[i] > 0) {
                life[i]--;
                px[i] += vx[i];
                py[i] += vy[i];
                vy[i] += 96;
                g.setColor(color[i]);
                g.fillRect((px[i] >> 8) - Camera.viewX, (py[i] >> 8) - Camera.viewY, 2, 2);
            }
        }
    }

    public static final void clear() {
        for (int i = 0; i < MAX; i++) {
            life[i] = 0;
        }
    }
}
