/*
 * Background thread that keeps calling the canvas's asynchronous load step until its progress
 * reaches 100, printing any exception that stops it.
 */
package unnamed;

public final class GameThread extends Thread {

    @Override
	public final void run() {
        try {
            while (GameCanvas.getLoadStep() < 100) {
                GameCanvas.runAsyncLoad();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
