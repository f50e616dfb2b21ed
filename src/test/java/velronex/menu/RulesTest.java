/*
 * Checks the rules that GameCanvas applies, one at a time, by calling its update, landing and key
 * methods directly, so that every number can be traced call by call. Each test builds a separate
 * canvas on level 1 through level(), places the player with reflection and reads the fields that
 * the calls change. The covered rules are the row layout of the level file, the two-byte highscore
 * record, speeding up and the push at the level end, landing, ledges and ladders, enemy patrols
 * and snowballs, and blocks and items. The last test uses the live game to check Exit and No from
 * a pause.
 */
package velronex.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules that the jobs rest on, each tick called by the test on a game of level 1 whose own loop
 * idles.
 */
public class RulesTest {

    private static GameCanvas level() throws Exception {
        // Phone.menu keeps the MIDlet running with the main menu showing, so this extra canvas is
        // never the current screen.
        Phone.menu();
        GameCanvas game = new GameCanvas();
        game.restartGame();
        game.gameState = 0;
        return game;
    }

    private static void place(GameCanvas game, int x, int y) {
        Phone.set(game, "playerX", x);
        Phone.set(game, "playerY", y);
    }

    @Test
    public void levelFileRowsFollowTheLayout() throws Exception {
        GameCanvas game = level();
        // Platform and ledge rows hold x, y and width, and a ladder row holds x, y and height,
        // which is why a landing on the ladder top ends at 40 + 40 = 80.
        assertArrayEquals(new int[] {0, 40, 600}, ((int[][]) Phone.field(game, "platforms"))[0]);
        assertArrayEquals(new int[] {200, 70, 64}, ((int[][]) Phone.field(game, "ledges"))[0]);
        assertArrayEquals(new int[] {360, 40, 40}, ((int[][]) Phone.field(game, "ladders"))[0]);
        int[][] items = (int[][]) Phone.field(game, "items");
        // A block (type 0) keeps the kind of item it holds in a fifth slot.
        assertArrayEquals(new int[] {290, 110, 0, 0, 1}, items[0]);
        // A coin (type 1) has no fifth slot, so its row holds four values.
        assertArrayEquals(new int[] {450, 40, 0, 1}, items[1]);
        // Image and step come from the high nibbles; the state starts at 0.
        assertArrayEquals(new int[] {900, 40, 900, 40, 1, 0, 5, 4, 0}, ((int[][]) Phone.field(game, "enemies"))[0]);
    }

    @Test
    public void highscoreIsTwoBytesAndOnlyAHigherScoreReplacesIt() throws Exception {
        MenuCanvas menu = Phone.menu();
        menu.highscore = 0;
        // 999 is below the stored 1000 and is ignored; the store keeps a single record, the bytes
        // 3 and 232 (3 × 256 + 232 = 1000), which loadHighscore reads back after the field is
        // zeroed.
        menu.saveHighscore(1000);
        menu.saveHighscore(999);
        assertEquals(1000, menu.highscore);
        RecordStore store = RecordStore.openRecordStore("emdb", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(new byte[] {3, (byte) 232}, store.enumerateRecords(null, null, false).nextRecord());
        store.closeRecordStore();
        menu.highscore = 0;
        menu.loadHighscore();
        assertEquals(1000, menu.highscore);
    }

    @Test
    public void runningSpeedsUpToSixAndTheLevelEndPushesRight() throws Exception {
        GameCanvas game = level();
        Phone.set(game, "rightHeld", true);
        // With right held, each tick adds 1 to the speed up to 6 and then adds the speed to x, so
        // eight ticks from 10 end at 10 + 1 + 2 + 3 + 4 + 5 + 6 + 6 + 6 = 49.
        for (int tick = 0; tick < 8; tick++) {
            game.updatePlayer();
        }
        assertEquals(6, Phone.get(game, "velocityX"));
        assertEquals(10 + 1 + 2 + 3 + 4 + 5 + 6 + 6 + 6, Phone.get(game, "playerX"));
        Phone.set(game, "rightHeld", false);
        Phone.set(game, "leftHeld", true);
        Phone.set(game, "velocityX", 0);
        // Near the level end at 2400 - 88, eight ticks with left held still leave a speed of +5,
        // so the player is pushed right.
        place(game, 2400 - 88, 40);
        for (int tick = 0; tick < 8; tick++) {
            game.updatePlayer();
        }
        assertEquals(5, Phone.get(game, "velocityX"));
    }

    @Test
    public void fallsLandOnPlatformsLedgesAndLadderTops() throws Exception {
        GameCanvas game = level();
        game.updateEnemies();
        // x, y before the tick, the surface it lands on
        int[][] falls = {{100, 45, 40}, {230, 90, 78}, {368, 90, 80}};
        // Each fall ends on the top of its surface: the ground at 40, the ledge row at y 70 giving
        // 78, and the ladder top at 80, and each landing stores its x as the respawn point.
        for (int[] fall : falls) {
            place(game, fall[0], fall[1]);
            Phone.set(game, "fallFrames", 15);
            game.checkLanding();
            assertEquals(fall[2], Phone.get(game, "playerY"));
            assertFalse((Boolean) Phone.field(game, "airborne"));
            assertEquals(fall[0], Phone.get(game, "respawnX"));
        }
        // At 630 nothing lies below, so after two calls the player is airborne and y has dropped
        // from 40 to 39.
        place(game, 630, 40);
        game.checkLanding();
        game.checkLanding();
        assertTrue((Boolean) Phone.field(game, "airborne"));
        assertEquals(39, Phone.get(game, "playerY"));
    }

    @Test
    public void ledgesStopARisingHeadAndLaddersStopSidewaysMoves() throws Exception {
        GameCanvas game = level();
        Phone.set(game, "jumpStep", 0);
        place(game, 230, 50);
        // Rising 10 from y 50 under the ledge that spans x 200 to 264 stops the head at 70 - 16 +
        // 1 = 55 and sets jumpStep to 9; at x 300, clear of the ledge, y reaches 60.
        game.moveVertical(10);
        assertEquals(70 - 16 + 1, Phone.get(game, "playerY"));
        assertEquals(9, Phone.get(game, "jumpStep"));
        place(game, 300, 50);
        game.moveVertical(10);
        assertEquals(60, Phone.get(game, "playerY"));

        Phone.set(game, "jumpStep", 10);
        Phone.set(game, "rightHeld", true);
        Phone.set(game, "velocityX", 6);
        place(game, 350, 40);
        // At ground level the ladder at 360 stops a move right from 350 at 352; at y 80, level
        // with its top, the move is not blocked and x reaches 356, and from 388 a move left stops
        // at 383.
        game.updatePlayer();
        assertEquals(360 - 8, Phone.get(game, "playerX"));
        place(game, 350, 80);
        game.updatePlayer();
        assertEquals(356, Phone.get(game, "playerX"));
        Phone.set(game, "rightHeld", false);
        Phone.set(game, "leftHeld", true);
        Phone.set(game, "velocityX", -6);
        place(game, 388, 40);
        game.updatePlayer();
        assertEquals(360 + 16 - 1 + 8, Phone.get(game, "playerX"));
    }

    @Test
    public void enemiesPatrolKillOnTouchAndDieByOneSnowball() throws Exception {
        GameCanvas game = level();
        int[] enemy = ((int[][]) Phone.field(game, "enemies"))[0];
        // Span 40 in steps of 4 with phase 5: out to 940 and back in 41 ticks.
        int[][] patrol = {{36, 900}, {15, 940}, {17, 936}, {34, 904}};
        // tickCount picks the point in the patrol, and each row gives the x that one updateEnemies
        // call then gives the enemy.
        for (int[] tick : patrol) {
            Phone.set(game, "tickCount", tick[0]);
            game.updateEnemies();
            assertEquals(tick[1], enemy[0]);
        }
        place(game, 920, 40);
        // Touching the enemy at 920 sets deathPhase to 0, and the next checkLanding puts the
        // respawn x at 10.
        game.updateEnemies();
        assertEquals(0, Phone.get(game, "deathPhase"));
        game.checkLanding();
        assertEquals(10, Phone.get(game, "respawnX"));

        Phone.set(game, "deathPhase", -1);
        place(game, 850, 40);
        // Keypad 5 starts a snowball at x 8; a press while it is at 40 leaves it there, so a new
        // throw waits for the snowball in flight.
        game.keyPressed(53);
        assertEquals(8, Phone.get(game, "projectileX"));
        Phone.set(game, "projectileX", 40);
        game.keyPressed(53);
        assertEquals(40, Phone.get(game, "projectileX"));
        // An origin 4 left of the enemy makes the next update a hit: 10 points, projectileX set to
        // 176, and after six more updates the enemy's state is -1.
        Phone.set(game, "projectileOriginX", enemy[0] - 4);
        Phone.set(game, "projectileX", 0);
        game.updateEnemies();
        assertEquals(10, Phone.get(game, "score"));
        assertEquals(176, Phone.get(game, "projectileX"));
        for (int tick = 0; tick < 6; tick++) {
            game.updateEnemies();
        }
        assertEquals(-1, enemy[5]);
    }

    @Test
    public void blocksReleaseTheirItemAndItemsScoreOrKill() throws Exception {
        GameCanvas game = level();
        int[] block = ((int[][]) Phone.field(game, "items"))[0];
        // Only a player top that meets the underside exactly strikes the block.
        place(game, 290, 110 - 16);
        game.updateItems();
        assertEquals(0, block[2]);
        // At 110 - 15 the strike starts, and 14 updates raise the block's third value to 12.
        place(game, 290, 110 - 15);
        for (int tick = 0; tick < 14; tick++) {
            game.updateItems();
        }
        assertEquals(12, block[2]);
        // At 290, 110 the released coin adds 11; the item at 520 adds 25, and the one at 760 adds
        // nothing and sets deathPhase to 0.
        place(game, 290, 110);
        game.updateItems();
        assertEquals(11, Phone.get(game, "score"));
        place(game, 520, 40);
        game.updateItems();
        assertEquals(36, Phone.get(game, "score"));
        place(game, 760, 40);
        game.updateItems();
        assertEquals(36, Phone.get(game, "score"));
        assertEquals(0, Phone.get(game, "deathPhase"));
    }

    @Test
    public void noAfterExitFromAPauseResumesPlay() throws Exception {
        GameCanvas game = Phone.play();
        game.commandAction((Command) Phone.field(game, "pauseCommand"), game);
        game.commandAction((Command) Phone.field(game, "exitCommand"), game);
        game.commandAction((Command) Phone.field(game, "noCommand"), game);
        // Exit chosen from a pause, then No, leads to state 1, play, not back to the pause.
        assertEquals(1, game.gameState);
    }
}
