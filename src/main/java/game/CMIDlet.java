/*
 * MIDlet entry point that keeps one canvas in a static field, creating it on first start and
 * showing it on every start, and clears both static fields when destroyed.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class CMIDlet extends MIDlet {

    public static GameCanvas gameScreen;
    public static CMIDlet instance;

    public CMIDlet() {
        instance = this;
    }

    @Override
	public final void startApp() {
        // Resuming after a pause reuses the existing canvas instead of building a new one.
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
        }
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    @Override
	public final void pauseApp() {
    }

    @Override
	public final void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
        gameScreen = null;
    }
}
