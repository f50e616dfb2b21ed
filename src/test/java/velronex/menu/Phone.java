package velronex.menu;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless mode, with its record stores on disk (under the
 * user.home that the build sets), and reads and sets the game's fields as the tests need.
 */
final class Phone {
    static Displayable firstScreen;

    static long splashMillis;

    private static boolean storeCleared = false;

    static void start() throws Exception {
        long begin = System.currentTimeMillis();
        // "--rms file" keeps record stores on disk between starts; "--usesystemclassloader" loads
        // GameMidlet through the tests' class loader, so the statics read here are the ones the
        // phone sets.
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "velronex.menu.GameMidlet"});
        waitFor(() -> GameMidlet.display.getCurrent() != null, 2000);
        firstScreen = GameMidlet.display.getCurrent();
        // Ten seconds leave room for the splash.
        shows(GameMidlet.navigator.mainMenu, 10000);
        splashMillis = System.currentTimeMillis() - begin;
        // Cleared once per JVM, after the first start: later starts must find what the tests
        // saved.
        if (!storeCleared) {
            // No test depends on a highscore left by an earlier run.
            storeCleared = true;
            try {
                RecordStore.deleteRecordStore("emdb");
            } catch (RecordStoreNotFoundException e) {
            }
            // The menu read the old score when it started, before the store was deleted.
            GameMidlet.navigator.highscore = 0;
        }
    }

    static boolean running() {
        // After exitGame the statics still point at the old objects, so only the MIDlet the
        // emulator runs tells whether the game is alive.
        return GameMidlet.navigator != null && MIDletBridge.getCurrentMIDlet() == GameMidlet.navigator.midlet;
    }

    /** Ends the running MIDlet, if any, and starts it again. */
    static void restart() throws Exception {
        if (running()) {
            GameMidlet.navigator.midlet.exitGame();
        }
        start();
    }

    /** The main menu, reached as a player does: a game that a test left running is left by Exit and Yes. */
    static MenuCanvas menu() throws Exception {
        if (!running()) {
            start();
        }
        GameCanvas game = GameMidlet.gameCanvas;
        if (GameMidlet.display.getCurrent() == game) {
            game.commandAction((Command) field(game, "exitCommand"), game);
            game.commandAction((Command) field(game, "yesCommand"), game);
        }
        shows(GameMidlet.navigator.mainMenu, 3000);
        return GameMidlet.navigator;
    }

    static void choose(int item) throws Exception {
        MenuCanvas menu = menu();
        menu.mainMenu.setSelectedIndex(item, true);
        // setSelectedIndex fires no command, so the select command is sent as the phone would on a
        // key press.
        menu.commandAction(List.SELECT_COMMAND, menu.mainMenu);
    }

    /** Start Game, and waits until the "Level 1" banner gives way to play. */
    static GameCanvas play() throws Exception {
        choose(0);
        GameCanvas game = GameMidlet.gameCanvas;
        shows(game, 1000);
        waitFor(() -> game.gameState == 1, 3000);
        return game;
    }

    /** Puts the player at x on the ground, stopped, between two ticks of the game loop. */
    static void moveTo(GameCanvas game, int x) throws Exception {
        int state = game.gameState;
        // The paused state stops the loop's updates; the wait lets a tick under way end before the
        // fields are written, and the old state comes back after.
        game.gameState = game.statePaused;
        Thread.sleep(200);
        set(game, "playerX", x);
        set(game, "playerY", 40);
        set(game, "velocityX", 0);
        game.gameState = state;
    }

    /** Waits for the game state that shows a banner, and checks which of the messages it shows. */
    static void banner(GameCanvas game, int state, int messageIndex) throws Exception {
        waitFor(() -> game.gameState == state, 5000);
        assertEquals(messageIndex, get(game, "messageIndex"));
    }

    /** Waits until the phone shows the screen, as Display.setCurrent takes effect a moment later. */
    static void shows(Displayable screen, long millis) throws Exception {
        waitFor(() -> GameMidlet.display.getCurrent() == screen, millis);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Failing with AssertionError makes a timeout a test failure.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached within " + millis + " ms");
            }
            Thread.sleep(10);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared by the exact class of owner, not
            // inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int get(Object owner, String name) {
        // Only for int fields; any other type throws ClassCastException.
        return ((Integer) field(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The labels of the soft key commands that a screen offers. */
    static String commands(Displayable screen) {
        try {
            // MIDP offers no public way to list a screen's commands, so the emulator's non-public
            // getCommands is called; labels come in its order.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            StringBuilder labels = new StringBuilder();
            for (Object command : (Vector<?>) getCommands.invoke(screen)) {
                labels.append(labels.length() == 0 ? "" : " ").append(((Command) command).getLabel());
            }
            return labels.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
