package velronex.menu;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it builds the game canvas and the menu once, and the menu's splash
 * leads on to the main menu.
 */
public class GameMidlet extends MIDlet {
    public static Display display;

    public static GameCanvas gameCanvas;

    public static MenuCanvas navigator;

    private boolean started = false;

    public void startApp() {
        // A startApp after pauseApp finds everything built and keeps the screen that was showing.
        if (started) {
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        // The game canvas must exist before the splash thread of MenuCanvas ends.
        gameCanvas = new GameCanvas();
        navigator = new MenuCanvas(this);
        display.setCurrent(navigator);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * notifyDestroyed does not call destroyApp, so it is run first here; the tests end the MIDlet
     * through this method before they start it again.
     */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
