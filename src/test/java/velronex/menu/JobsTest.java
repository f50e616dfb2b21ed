/*
 * Drives the MIDlet through Phone as a player would: the splash and menu, starting a level, keypad
 * movement, snowballs, coins and blocks, lost lives, level progression, pause, the exit dialog,
 * instructions, the stored highscore and quitting. The tests share one emulated MIDlet and its
 * static screens, so each begins with Phone.restart, Phone.menu, Phone.choose or Phone.play, which
 * reach the main menu or live play from whatever screen an earlier test left. Fields are read and
 * written by reflection, and waits poll with time limits because the game loop and setCurrent act
 * on other threads.
 */
package velronex.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played through GameMidlet as the phone starts it. */
public class JobsTest {

    @Test
    public void launchShowsTheSplashThenTheMainMenu() throws Exception {
        // Restart rather than menu, so firstScreen and splashMillis are taken from a fresh launch;
        // the first screen is the MenuCanvas itself, and its main menu List becomes current only
        // after the splash.
        Phone.restart();
        assertSame(GameMidlet.navigator, Phone.firstScreen);
        // Timing starts before Headless.main, so at least 5.9 seconds must pass between launch and
        // the main menu.
        assertTrue(Phone.splashMillis >= 5900);
        List menu = GameMidlet.navigator.mainMenu;
        assertEquals("VelroNex", menu.getTitle());
        String items = "";
        for (int i = 0; i < menu.size(); i++) {
            items += menu.getString(i) + ";";
        }
        // Each item is followed by ';', so this checks order and count together; indexes 0 to 3
        // are what choose selects in the other tests.
        assertEquals("Start Game;Instructions;Highscore;Exit;", items);
    }

    @Test
    public void startGameShowsLevelOneThenPlays() throws Exception {
        Phone.choose(0);
        GameCanvas game = GameMidlet.gameCanvas;
        // Just after Start Game, state 7 is the level banner, over a fresh game: level index 0,
        // player on the ground at y 40, three lives and no score.
        assertEquals(7, game.gameState);
        assertEquals(0, Phone.get(game, "levelIndex"));
        assertEquals(40, Phone.get(game, "playerY"));
        assertEquals(3, Phone.get(game, "lives"));
        assertEquals(0, Phone.get(game, "score"));
        assertEquals("Exit Pause", Phone.commands(game));
        Phone.shows(game, 1000);
        // Without any input, the banner gives way to state 1, play, within three seconds.
        Phone.waitFor(() -> game.gameState == 1, 3000);
    }

    @Test
    public void keypadRunsAndJumps() throws Exception {
        GameCanvas game = Phone.play();
        // 54 is the MIDP key code of keypad 6; while it is held the speed climbs to 6, and the
        // extra 300 ms shows it stays there.
        game.keyPressed(54);
        Phone.waitFor(() -> Phone.get(game, "velocityX") == 6, 2000);
        Thread.sleep(300);
        assertEquals(6, Phone.get(game, "velocityX"));
        game.keyReleased(54);
        game.keyPressed(52);
        Phone.waitFor(() -> Phone.get(game, "velocityX") == -6, 2000);
        game.keyReleased(52);
        Phone.waitFor(() -> Phone.get(game, "velocityX") == 0, 2000);
        int x = Phone.get(game, "playerX");
        // Keypad 3 jumps; y grows upward from the ground at 40, so y above 70 shows the jump, and
        // y 40 with airborne false shows the landing, by which time x has also grown.
        game.keyPressed(51);
        Phone.waitFor(() -> Phone.get(game, "playerY") > 70, 2000);
        game.keyReleased(51);
        Phone.waitFor(() -> Phone.get(game, "playerY") == 40 && !(Boolean) Phone.field(game, "airborne"), 3000);
        assertTrue(Phone.get(game, "playerX") > x);
    }

    @Test
    public void snowballKillsAnEnemy() throws Exception {
        GameCanvas game = Phone.play();
        // From 860, keypad 5 throws a snowball at the first enemy, which starts at 900; its slot 5
        // turning non-zero marks the hit, worth 10 points.
        Phone.moveTo(game, 860);
        game.keyPressed(53);
        int[][] enemies = (int[][]) Phone.field(game, "enemies");
        Phone.waitFor(() -> enemies[0][5] != 0, 3000);
        assertEquals(10, Phone.get(game, "score"));
    }

    @Test
    public void coinsAndBlocksGiveTheirItems() throws Exception {
        GameCanvas game = Phone.play();
        // At 450 the player overlaps the coin in items[1], and a score of 11 shows it was taken.
        Phone.moveTo(game, 450);
        Phone.waitFor(() -> Phone.get(game, "score") == 11, 2000);
        // At 290 the player is under the block in items[0], whose underside is at 110; keypad 2
        // sends the player up into it.
        Phone.moveTo(game, 290);
        game.keyPressed(50);
        int[][] items = (int[][]) Phone.field(game, "items");
        // The block struck from below rises by the height of the coin it releases.
        Phone.waitFor(() -> items[0][2] == 12, 3000);
    }

    @Test
    public void lostLivesRespawnThenEndTheGameWithItsHighscore() throws Exception {
        MenuCanvas menu = Phone.menu();
        GameCanvas game = Phone.play();
        // The 200 ms at 500 lets a landing store 500 as the respawn x; at 630, beyond the ground
        // that ends at 600, the player falls.
        Phone.moveTo(game, 500);
        Thread.sleep(200);
        Phone.moveTo(game, 630);
        // State 2 with message 0 is the life-lost banner; play then resumes with one life fewer at
        // the stored respawn x.
        Phone.banner(game, 2, 0);
        Phone.waitFor(() -> game.gameState == 1, 3000);
        assertEquals(2, Phone.get(game, "lives"));
        assertEquals(500, Phone.get(game, "playerX"));
        // With one life left and a score above the stored best, the next fall shows state 3 with
        // message 1, ends the game, saves the score and returns to the main menu.
        int best = menu.highscore + 100;
        Phone.set(game, "lives", 1);
        Phone.set(game, "score", best);
        Phone.moveTo(game, 630);
        Phone.banner(game, 3, 1);
        Phone.waitFor(() -> menu.highscore == best, 5000);
        Phone.shows(menu.mainMenu, 1000);
    }

    @Test
    public void levelsFollowUntilTheGameIsCompleted() throws Exception {
        MenuCanvas menu = Phone.menu();
        GameCanvas game = Phone.play();
        // The level 1 platform array is kept to show that the next level loads other rows.
        Object firstLevel = Phone.field(game, "platforms");
        // From index 8 at x 4790 the level is finished; state 4 with message 2 is its banner, then
        // state 7 introduces index 9 with the player back at x 10.
        Phone.set(game, "levelIndex", 8);
        Phone.moveTo(game, 4790);
        Phone.banner(game, 4, 2);
        Phone.waitFor(() -> game.gameState == 7, 3000);
        assertEquals(9, Phone.get(game, "levelIndex"));
        assertNotSame(firstLevel, Phone.field(game, "platforms"));
        assertEquals(10, Phone.get(game, "playerX"));
        int best = menu.highscore + 50;
        // The score is set during the banner, so finishing the last level at 5090 is what stores
        // it.
        Phone.set(game, "score", best);
        Phone.waitFor(() -> game.gameState == 1, 3000);
        Phone.moveTo(game, 5090);
        // State 8 with message 5 follows the last level and, like the game-over banner, stores the
        // highscore and leads back to the menu.
        Phone.banner(game, 8, 5);
        Phone.waitFor(() -> menu.highscore == best, 5000);
        Phone.shows(menu.mainMenu, 1000);
    }

    @Test
    public void pauseStopsPlayUntilPressedAgain() throws Exception {
        GameCanvas game = Phone.play();
        Command pause = (Command) Phone.field(game, "pauseCommand");
        // Keypad 6 stays held through the pause: after 200 ms for a tick in flight, x stays fixed
        // while paused and grows again once the same command resumes.
        game.keyPressed(54);
        game.commandAction(pause, game);
        assertEquals(game.statePaused, game.gameState);
        Thread.sleep(200);
        int x = Phone.get(game, "playerX");
        Thread.sleep(300);
        assertEquals(x, Phone.get(game, "playerX"));
        game.commandAction(pause, game);
        Phone.waitFor(() -> Phone.get(game, "playerX") > x, 2000);
        game.keyReleased(54);
    }

    @Test
    public void exitAsksAndYesReturnsToTheMenu() throws Exception {
        GameCanvas game = Phone.play();
        Command exit = (Command) Phone.field(game, "exitCommand");
        // Exit opens state 5 with Yes and No soft keys; No restores play with Exit and Pause, and
        // Yes leaves for the main menu.
        game.commandAction(exit, game);
        assertEquals(5, game.gameState);
        assertEquals("Yes No", Phone.commands(game));
        game.commandAction((Command) Phone.field(game, "noCommand"), game);
        assertEquals(1, game.gameState);
        assertEquals("Exit Pause", Phone.commands(game));
        game.commandAction(exit, game);
        game.commandAction((Command) Phone.field(game, "yesCommand"), game);
        Phone.shows(GameMidlet.navigator.mainMenu, 1000);
    }

    @Test
    public void instructionsShowAndBackReturns() throws Exception {
        Phone.choose(1);
        Phone.waitFor(() -> GameMidlet.display.getCurrent() instanceof Form, 1000);
        Form form = (Form) GameMidlet.display.getCurrent();
        assertEquals("Instructions", form.getTitle());
        Command back = (Command) Phone.field(GameMidlet.navigator, "backCommand");
        // The navigator's Back command takes the Instructions form back to the main menu.
        GameMidlet.navigator.commandAction(back, form);
        Phone.shows(GameMidlet.navigator.mainMenu, 1000);
    }

    @Test
    public void highscoreSurvivesARestartAndShows() throws Exception {
        // Saving before the restart makes the value come back from the record store; the Alert
        // shows it, and the main menu returns no sooner than about two seconds later.
        int best = Phone.menu().highscore + 300;
        GameMidlet.navigator.saveHighscore(best);
        Phone.restart();
        Phone.choose(2);
        Phone.waitFor(() -> GameMidlet.display.getCurrent() instanceof Alert, 1000);
        assertEquals("Highscore is " + best, ((Alert) GameMidlet.display.getCurrent()).getString());
        long shown = System.currentTimeMillis();
        Phone.shows(GameMidlet.navigator.mainMenu, 3000);
        assertTrue(System.currentTimeMillis() - shown >= 1900);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameMidlet midlet = Phone.menu().midlet;
        Phone.choose(3);
        // After Exit calls notifyDestroyed, the emulator's current MIDlet is no longer the one
        // that was running.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
