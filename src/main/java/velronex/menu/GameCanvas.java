/*
 * Runs a side-scrolling platform game on a MIDP canvas. A thread started by the constructor ticks
 * about every 80 ms, moving clouds, enemies, the player and items, then repainting; key and
 * softkey handlers only set flags and state that the next tick reads. restartGame or nextLevel
 * must run before play, because they load the level arrays from a resource, rebuild the ground and
 * stair strips and place the player on the first platform. gameState steps the loop through intro,
 * play, lost life, level clear and the end states. World y grows upward, and a world y is drawn at
 * screen row cameraY + screenBottom + 1 - y.
 */
package velronex.menu;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    private final String licenseNotice = "(C) GAMESTUDIO.EXAMPLE 2003, Licensed to Sample Publisher for distribution.";
    /**
     * Most of these are sheets of equal-sized frames that drawing slices by clipping; the
     * constructor derives each frame size from the sheet dimensions.
     */
    private Image spriteSheet, topBarImage, groundTiles, stairTiles, ladderImage, digitImage, palmImage, fireImage, itemImage, cloudImage, backgroundImage;
    private Image[] enemyImages;
    /**
     * Read once in the constructor from the canvas size; every layout and camera calculation uses
     * these cached values.
     */
    public int screenWidth, screenHeight;
    private Thread gameThread;

    /**
     * Codes for gameState. The run loop acts only on intro, playing and the timed end states, so
     * none, paused and the exit prompt freeze the world while the thread keeps sleeping.
     */
    private final int stateNone = 0;
    private final int statePlaying = 1;
    private final int stateLost = 2;
    private final int stateGameOver = 3;
    private final int stateLevelClear = 4;
    private final int stateExitPrompt = 5;
    public final int statePaused = 6;
    private final int stateIntro = 7;
    private final int stateComplete = 8;

    /**
     * Upward pixels added on each tick of a jump, one entry per tick. A full jump rises 10 + 9 +
     * ... + 1 = 55 pixels over ten ticks unless moveVertical stops it under a ledge.
     */
    private final int[] jumpSpeeds = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Index of the next jumpSpeeds entry. A value equal to jumpSpeeds.length means no jump is
     * running; keyPressed requires that before starting a jump, and checkLanding requires it
     * before applying gravity.
     */
    private int jumpStep;
    /**
     * Pixels the player drops on the current falling tick. checkLanding adds one per airborne
     * tick, so falls accelerate, and resets it to 0 on landing.
     */
    private int fallFrames = 0;
    private int levelIndex = 0;
    public int gameState = stateNone;
    /**
     * State to return to when a pause or the exit prompt is dismissed; commandAction writes it
     * only when leaving a non-paused state.
     */
    public int savedState = stateNone;

    private boolean jumpRequested = false;
    private boolean fallingFlag = false;
    /**
     * leftHeld and rightHeld come from the LEFT/RIGHT actions and keys 4 and 6, the Alt pair from
     * keys 1 and 3; updatePlayer treats both pairs the same.
     */
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean leftAltHeld = false;
    private boolean rightAltHeld = false;
    private boolean unusedFlag = false;
    /**
     * True while checkLanding finds no support under a falling player; a jump cannot start while
     * it is set.
     */
    private boolean airborne = false;
    /**
     * Recomputed each tick by updateEnemies: false while playerX lies inside any live enemy's
     * patrol range. checkLanding records a respawn point only while it is true.
     */
    private boolean clearAhead = false;

    private Random random = new Random();
    private int score;
    private int lives;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final String[] messages = {"Oops!", "Game Over", "Level Completed!", "Pause", "Are you sure?", "Game Completed!"};
    /**
     * Countdown that run lowers by 100 per tick, so messageDuration of 1500 shows a message for 15
     * ticks. While it is above 0, drawWorld overlays messages[messageIndex].
     */
    private int messageTimer = 0;
    private int messageIndex = 0;
    private final int messageDuration = 1500;
    private final int initialLives = 3;
    private final int maxLives = 3;

    private final int enemyLimit = 5;

    /**
     * 0 facing right, 1 facing left; it is used as a multiplier that picks the left-facing frames
     * (offset 3 when walking, 6 when jumping or dying).
     */
    private int facingLeft = 0;
    private int walkFrame = 0;
    private int frameWidth, frameHeight;

    private int spriteFrame = 0;
    private int tickCount = 0;
    private int groundWidth, groundHeight;

    /**
     * Finish x for each level. updatePlayer stops reading steering keys at length - screenWidth/2,
     * and run clears the level once playerX reaches length + frameWidth/2; the array size sets the
     * number of levels.
     */
    private int[] levelLengths = {2400, 2700, 3000, 3300, 3600, 3900, 4200, 4500, 4800, 5100};
    /**
     * Level geometry filled by loadLevel; a platform row is x, top y, width. Every update and draw
     * loop scans these tables in index order and stops at the first entry starting beyond the area
     * of interest, so each table must be sorted by ascending x (enemies by their patrol start
     * [2]).
     */
    private int[][] platforms = new int[0][];
    /**
     * Palm rows: centre x and top y, drawn with a two-thirds parallax.
     */
    private int[][] palms = new int[0][];
    /**
     * Ledge rows: x, underside y, width; the standable top is y + stairTileHeight.
     */
    private int[][] ledges = new int[0][];
    /**
     * Ladder rows: x, bottom y, height. updatePlayer treats them as walls, and checkLanding lets
     * the player stand on their tops.
     */
    private int[][] ladders = new int[0][];
    /**
     * Item rows: x, y, state, type, plus a fifth kind slot present only when the type is 0.
     */
    private int[][] items = new int[0][];
    /**
     * Enemy rows: current x, y, patrol start, patrol span, image index, state (0 live, 1 to 6
     * dying, -1 gone), phase offset, step size, animation frame.
     */
    private int[][] enemies = new int[0][];

    /**
     * playerX is the horizontal centre of the sprite; playerY is the world row of the sprite's
     * feet.
     */
    private int playerX, playerY;
    /**
     * Where loseLife puts the player back. It is set to the level start by restartGame and
     * nextLevel, and moved by checkLanding to each landing made while clearAhead is true.
     */
    private int respawnY, respawnX;
    /**
     * cameraX is the world x at the screen's left edge; cameraY is the world row just below the
     * bottom screen row, so world row cameraY + 1 is drawn at screenBottom.
     */
    private int cameraX, cameraY;
    /**
     * Set equal to screenHeight in the constructor; all world-to-screen row conversions are based
     * on it.
     */
    private int screenBottom;
    private int grassWidth, grassHeight;
    private int palmWidth, palmHeight;
    private int enemyWidth, enemyHeight;
    private int fireWidth, fireHeight;
    private int stairTileWidth, stairTileHeight;
    private int stairStripWidth;
    private int ledgeCapWidth, ledgeEndWidth, ledgeCapHeight, ledgeTileHeight;
    private int cloudWidth, cloudHeight;

    // each entry: x, y, dx, dy
    private int[][] clouds;
    private final int cloudCount = 5;

    /**
     * Copy of palms.length taken by restartGame and nextLevel; drawWorld iterates palms only up to
     * this count.
     */
    private int palmCount;
    private int itemWidth, itemHeight;

    private int ladderWidth, ladderHeight, savedLadderHeight, digitHeight, digitWidth;
    /**
     * World position the current shot started from. projectileX is the shot's horizontal offset
     * from that origin; any offset outside plus or minus screenWidth/2 means no shot is active,
     * and screenWidth itself is written to mean none.
     */
    private int projectileOriginX, projectileOriginY;
    private int projectileX;
    /**
     * Horizontal pixels moved per tick; updatePlayer keeps it between -6 and 6.
     */
    private int velocityX;
    /**
     * -1 while the player is alive; 0 starts the death animation, and run increments it once per
     * tick from then on.
     */
    private int deathPhase;
    private InputStream levelStream;

    /**
     * Exit and Pause are shown during play; Yes and No replace them while the exit prompt is up.
     */
    private Command exitCommand;
    private Command pauseCommand;
    private Command yesCommand;
    private Command noCommand;

    private Image ledgeImage;
    
    private Image messageImage;
    private Image grassImage;


    /**
     * Moves each cloud by its own dx and dy, first respawning any that left the view. A cloud is
     * respawned when it is more than 5 px left of the camera, more than 20 px beyond the right
     * edge, or more than 50 px below the view bottom. It then reappears 10 px past the right edge
     * at a random height. Example with screenHeight 208: y runs from cameraY + 52 to cameraY +
     * 259, dx from -2 to -5, and dy from 0 to -2, so clouds drift left and sink.
     */
    public void moveClouds() {
        for (int i = 0; i < cloudCount; ++i) {
            if (clouds[i][0] < cameraX - 5 || clouds[i][0] > cameraX + screenWidth + 20 || clouds[i][1] < cameraY - 50) {
                clouds[i][0] = cameraX + screenWidth + 10;
                clouds[i][1] = cameraY + screenHeight / 4 + randomInt(screenHeight);
                clouds[i][2] = -2 - randomInt(4);
                clouds[i][3] = -randomInt(3);
            }
            clouds[i][0] += clouds[i][2];
            clouds[i][1] += clouds[i][3];
        }
    }

    /**
     * Replaces every level table with the data for levelIndex. The tables are emptied first, so if
     * the resource is missing or a read throws, the catch leaves the sections not yet read empty
     * rather than holding the previous level. Setting each cloud's x to -10 puts it left of
     * cameraX - 5 while the camera starts at 0, so moveClouds respawns all of them on the first
     * playing tick.
     */
    public void loadLevel() {
        for (int i = 0; i < cloudCount; ++i) {
            clouds[i][0] = -10;
        }
        platforms = new int[0][0];
        palms = new int[0][0];
        ledges = new int[0][0];
        ladders = new int[0][0];
        items = new int[0][0];
        enemies = new int[0][0];
        // File layout: each section is a 16-bit count followed by that many records, in the order
        // platforms, palms, ledges, ladders, items, enemies; the order must match the writer
        // exactly.
        try {
            levelStream = getClass().getResourceAsStream("/l/l" + levelIndex);
            // Counts and coordinates are big-endian shorts; bytes 0 and 3 give three platform
            // rows.
            int platformCount = readShort();
            platforms = new int[platformCount][3];
            for (int i = 0; i < platformCount; ++i) {
                platforms[i][0] = readShort();
                platforms[i][1] = readShort();
                platforms[i][2] = readShort();
            }
            int palmTotal = readShort();
            palms = new int[palmTotal][2];
            for (int i = 0; i < palmTotal; ++i) {
                palms[i][0] = readShort();
                palms[i][1] = readShort();
            }
            int ledgeTotal = readShort();
            ledges = new int[ledgeTotal][3];
            for (int i = 0; i < ledgeTotal; ++i) {
                ledges[i][0] = readShort();
                ledges[i][1] = readShort();
                ledges[i][2] = readShort();
            }
            int ladderTotal = readShort();
            ladders = new int[ladderTotal][3];
            for (int i = 0; i < ladderTotal; ++i) {
                ladders[i][0] = readShort();
                ladders[i][1] = readShort();
                ladders[i][2] = readShort();
            }
            int itemTotal = readShort();
            // Item rows have different lengths: low nibble 0 adds a fifth slot holding the high
            // nibble, so code must only read [4] when [3] is 0.
            items = new int[itemTotal][];
            for (int i = 0; i < itemTotal; ++i) {
                int itemX = readShort();
                int itemY = readShort();
                // Low nibble is the item type, high nibble the kind a type-0 block holds. Byte 48
                // gives type 0 with kind 3 in a five-slot row; byte 5 gives a type-5 touch item in
                // a four-slot row.
                int flagByte = levelStream.read();
                if (flagByte % 16 == 0) {
                    items[i] = new int[5];
                }
                else {
                    items[i] = new int[4];
                }
                items[i][0] = itemX;
                items[i][1] = itemY;
                items[i][2] = 0;
                items[i][3] = flagByte % 16;
                if (flagByte % 16 == 0) {
                    items[i][4] = flagByte / 16;
                }
            }
            int enemyTotal = readShort();
            enemies = new int[enemyTotal][9];
            for (int i = 0; i < enemyTotal; ++i) {
                // Four shorts (x, y, patrol start, patrol span), then three bytes. The high and
                // low nibbles of the first byte become the image index and the state, the second
                // byte is the phase offset, and the nibbles of the third become the step size and
                // the animation frame.
                enemies[i][0] = readShort();
                enemies[i][1] = readShort();
                enemies[i][2] = readShort();
                enemies[i][3] = readShort();
                int flagByte = levelStream.read();
                enemies[i][4] = flagByte / 16;
                enemies[i][5] = flagByte % 16;
                enemies[i][6] = levelStream.read();
                int flagByte2 = levelStream.read();
                enemies[i][7] = flagByte2 / 16;
                enemies[i][8] = flagByte2 % 16;
            }
            levelStream.close();
        } catch (Exception ioe) {
        }
        // After loading, every item and enemy starts in state 0 (untouched, alive), whatever low
        // nibble was read into enemies[i][5].
        for (int i = 0; i < items.length; ++i) {
            items[i][2] = 0;
        }
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i][5] = 0;
        }
    }

    // Reads a big-endian 16-bit value from the level stream
    public int readShort()
            throws Exception {
        // First byte is the high byte: bytes 1 and 44 give 1 * 256 + 44 = 300. read returns -1 at
        // end of stream, so truncated data yields negative counts, which make the array allocation
        // in loadLevel throw into its catch.
        return levelStream.read() * 256 + levelStream.read();
    }

    /**
     * Prerenders two wide strips for the current level so drawWorld can tile platforms and ledges
     * with few drawImage calls. The ground strip is four ground tiles wide, with a grass row on
     * top and ground tiles below. The stair strip is ten stair tiles in a row. screenBottom and
     * levelIndex must already be set, since they fix the strip height and which half of the ground
     * tile shows.
     */
    public void buildLevelImages() {
        Image groundTile = null;
        try {
            groundTile = Image.createImage("/img/ground.png");
            grassImage = Image.createImage("/img/green.png");
        } catch (Exception ioe) {
        }
        grassWidth = grassImage.getWidth();
        grassHeight = grassImage.getHeight();
        groundWidth = groundTile.getWidth() * 4;
        // The strip height reaches one row past screenBottom below its grass, so one copy covers a
        // platform from its top to the screen bottom whenever the platform top is on screen.
        groundHeight = screenBottom + 1 + grassHeight;
        // The strip is created on the first call and reused, so later levels draw over the same
        // image; its size depends only on the image sizes and screenBottom, which stay the same
        // between levels.
        if (groundTiles == null) {
            groundTiles = Image.createImage(groundWidth, groundHeight);
        }
        Graphics graphics = groundTiles.getGraphics();
        for (int i = 0; i < 4; ++i) {
            graphics.drawImage(grassImage, i * grassWidth, 0, 20);
        }
        // Fills the strip in bands half a tile tall, with one spare band. Each band is clipped to
        // half a tile, and on odd levels the tile is drawn half its height higher, so the band
        // shows the tile's lower half. Example: tile height 16, level index 1; band i is clipped
        // to rows grassHeight + 8i to grassHeight + 8i + 7 and shows tile rows 8 to 15.
        for (int i = 0; i < groundHeight / (groundTile.getHeight() / 2) + 1; ++i) {
            for (int col = 0; col < 4; ++col) {
                graphics.setClip(col * groundTile.getWidth(), grassHeight + i * (groundTile.getHeight() / 2), groundTile.getWidth(), groundTile.getHeight() / 2);
                graphics.drawImage(groundTile, col * groundTile.getWidth(), grassHeight + i * (groundTile.getHeight() / 2) - levelIndex % 2 * (groundTile.getHeight() / 2), 20);
            }
        }
        // Only the composed strips are kept; the source tiles are released after drawing.
        grassImage = null;
        groundTile = null;
        Image stairImage = null;
        try {
            stairImage = Image.createImage("/img/stair.png");
        } catch (Exception ignored) {
        }
        stairTileWidth = stairImage.getWidth();
        stairTileHeight = stairImage.getHeight();
        // drawWorld steps across a ledge's middle in units of this width, one strip per drawImage.
        stairStripWidth = stairTileWidth * 10;
        stairTiles = Image.createImage(stairStripWidth, stairTileHeight);
        graphics = stairTiles.getGraphics();
        for (int i = 0; i < 10; ++i) {
            graphics.drawImage(stairImage, i * stairTileWidth, 0, 20);
        }
        stairImage = null;
        graphics = null;
    }

    public void saveLadderHeight() {
        savedLadderHeight = ladderHeight;
    }

    /**
     * Starts a new game at level 0. It resets score, lives, motion flags and the camera, places
     * the player at x 10 on top of platforms[0], and enters the intro state so run shows "Level 1"
     * for messageDuration. platforms must hold at least one row, or indexing platforms[0] throws.
     */
    public void restartGame() {
        // Removes all four commands before adding Pause and Exit, so a restart after the exit
        // prompt neither leaves Yes/No showing nor adds a command twice.
        removeCommand(yesCommand);
        removeCommand(noCommand);
        removeCommand(pauseCommand);
        removeCommand(exitCommand);
        addCommand(pauseCommand);
        addCommand(exitCommand);
        levelIndex = 0;
        loadLevel();
        loadBackground();
        score = 0;
        lives = initialLives;
        velocityX = 0;
        jumpRequested = false;
        leftAltHeld = false;
        rightHeld = false;
        leftHeld = false;
        rightAltHeld = false;
        fallingFlag = false;
        spriteFrame = 0;
        airborne = false;
        messageTimer = 0;
        // Equal to jumpSpeeds.length means not jumping, so gravity applies and a jump can start.
        jumpStep = jumpSpeeds.length;
        cameraX = 0;
        playerX = 10;
        respawnX = 10;
        respawnY = platforms[0][1];
        playerY = respawnY;
        // Camera rule shared with run and updatePlayer: keep the player's top near mid-screen.
        // Example: screenBottom 208, frameHeight 30, playerY 100; 100 is not below 74, so cameraY
        // = 26, and the feet are drawn at row 26 + 209 - 100 = 135.
        if (playerY < screenBottom / 2 - frameHeight) {
            cameraY = 0;
        }
        else {
            cameraY = playerY - screenBottom / 2 + frameHeight;
        }
        // screenWidth lies outside plus or minus screenWidth/2, so no shot is active at the start.
        projectileX = screenWidth;
        palmCount = palms.length;
        buildLevelImages();
        deathPhase = -1;
        gameState = stateIntro;
        messageTimer = messageDuration;
    }

    /**
     * Called by run once the level-clear message ends. After the last level (index
     * levelLengths.length - 1) it shows "Game Completed!" and sets the complete state, which run
     * later turns into a high-score save and the main menu. Otherwise it advances levelIndex and
     * repeats restartGame's per-level reset, keeping score, lives and the softkeys.
     */
    public void nextLevel() {
        if (levelIndex == levelLengths.length - 1) {
            gameState = stateComplete;
            messageIndex = 5;
            messageTimer = messageDuration;
            repaint();
            serviceRepaints();
        }
        else {
            levelIndex++;
            loadLevel();
            loadBackground();
            velocityX = 0;
            jumpRequested = false;
            leftAltHeld = false;
            rightHeld = false;
            leftHeld = false;
            rightAltHeld = false;
            fallingFlag = false;
            spriteFrame = 0;
            airborne = false;
            messageTimer = 0;
            jumpStep = jumpSpeeds.length;
            cameraX = 0;
            playerX = 10;
            respawnX = 10;
            respawnY = platforms[0][1];
            playerY = respawnY;
            if (playerY < screenBottom / 2 - frameHeight) {
                cameraY = 0;
            }
            else {
                cameraY = playerY - screenBottom / 2 + frameHeight;
            }
            projectileX = screenWidth;
            palmCount = palms.length;
            buildLevelImages();
            deathPhase = -1;
            gameState = stateIntro;
            messageTimer = messageDuration;
        }
    }

    /**
     * Picks back0, back1 or back2 as levelIndex cycles through threes. If the image fails to load
     * it stays null, and drawWorld then skips the background.
     */
    private void loadBackground() {
        backgroundImage = null;
        try {
            backgroundImage = Image.createImage("/img/back" + levelIndex % 3 + ".png");
        }
        catch (Exception e) {
        }
    }

    /**
     * Game loop, one tick per pass. The end states wait for messageTimer to reach 0 before acting,
     * the intro repaints until its timer ends, and play advances the world. States with no branch
     * (none, paused, exit prompt) only sleep and count the timer down. The outer loop re-enters
     * the inner one after any exception, so a failing tick is skipped rather than ending the
     * thread.
     */
    @Override
    public void run() {
        while (true) {
            try {
                while (true) {
                    long startTime = System.currentTimeMillis();
                    if (gameState == stateLevelClear && messageTimer <= 0) {
                        nextLevel();
                    } else if (gameState == stateComplete && messageTimer <= 0) {
                        // The state is set to none before the navigator calls, so later ticks idle
                        // instead of saving the score again.
                        gameState = stateNone;
                        GameMidlet.navigator.saveHighscore(score);
                        GameMidlet.navigator.showMainMenu();
                    } else if (gameState == stateGameOver && messageTimer <= 0) {
                        gameState = stateNone;
                        GameMidlet.navigator.saveHighscore(score);
                        GameMidlet.navigator.showMainMenu();
                    } else if (gameState == stateLost && messageTimer <= 0) {
                        loseLife();
                    } else if (gameState == stateIntro) {
                        if (messageTimer <= 0) {
                            gameState = statePlaying;
                        } else {
                            repaint();
                            serviceRepaints();
                        }
                    } else if (gameState == statePlaying) {
                        // Wraps the counter to keep it small; it drives the enemy, shot and walk
                        // animations.
                        tickCount = (tickCount + 1) % 1000000;
                        // Dropping more than frameHeight below world row 0 costs a life; this is
                        // also how the death animation ends.
                        if (playerY < -frameHeight) {
                            gameState = stateLost;
                            messageIndex = 0;
                            messageTimer = messageDuration;
                        }
                        // Enemies move and test contact with the player's current position before
                        // the player moves, so a hit starts the death animation within the same
                        // tick; items are checked after the player moves.
                        moveClouds();
                        updateEnemies();
                        // While deathPhase runs, the player is dying: y changes by 6 - phase each
                        // tick (rises then falls), ignoring input and collisions, until playerY <
                        // -frameHeight.
                        if (deathPhase != -1) {
                            // With the rule described above, phases 0 to 6 lift the player 6 + 5 +
                            // ... + 0 = 21 pixels, then the drop grows by one pixel each tick.
                            playerY += 6 - deathPhase;
                            // Phases 0 and 1 show the standing frame, phases 2 to 7 frames 6 to 8
                            // (12 to 14 when facing left), and later phases frame 9 (15).
                            if (deathPhase / 2 == 0) {
                                spriteFrame = facingLeft * 3;
                            } else if (deathPhase / 2 < 4) {
                                spriteFrame = 6 + facingLeft * 6 + deathPhase / 2 - 1;
                            } else {
                                spriteFrame = 6 + facingLeft * 6 + 3;
                            }
                            deathPhase++;
                            if (playerY < screenBottom / 2 - frameHeight) {
                                cameraY = 0;
                            } else {
                                cameraY = playerY - screenBottom / 2 + frameHeight;
                            }
                        } else {
                            updatePlayer();
                        }
                        updateItems();
                        // Crossing the end of the level shows "Level Completed!"; the level-clear
                        // branch then calls nextLevel once the timer runs out.
                        if (playerX >= levelLengths[levelIndex] + frameWidth / 2) {
                            messageTimer = messageDuration;
                            messageIndex = 2;
                            gameState = stateLevelClear;
                        }
                        repaint();
                        serviceRepaints();
                    }
                    long endTime = System.currentTimeMillis();
                    // One tick consumes 100 of the timer, so a message lasts messageDuration / 100
                    // ticks.
                    if (messageTimer > 0) {
                        messageTimer -= 100;
                    }
                    // Aims for 80 ms per tick: work taking 30 ms leaves a 50 ms sleep, and work
                    // over 70 ms still sleeps 10 ms so other threads get time.
                    if (endTime - startTime > 70L) {
                        Thread.sleep(10L);
                        continue;
                    }
                    Thread.sleep(80L - (endTime - startTime));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Takes the absolute value of a random int modulo bound; bound must not be zero, since % by
     * zero throws.
     */
    public int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Called by run when the "Oops!" timer ends. With lives left, it clears motion and the death
     * animation and returns the player to the last safe landing point. At zero, it shows "Game
     * Over" for twice messageDuration (30 ticks), after which run saves the score and opens the
     * menu. Starting from initialLives 3, the third call reaches zero.
     */
    public void loseLife() {
        --lives;
        if (lives > 0) {
            airborne = false;
            messageTimer = 0;
            playerY = respawnY;
            playerX = respawnX;
            jumpRequested = false;
            leftAltHeld = false;
            rightHeld = false;
            leftHeld = false;
            rightAltHeld = false;
            fallingFlag = false;
            velocityX = 0;
            deathPhase = -1;
            gameState = statePlaying;
        } else {
            messageIndex = 1;
            messageTimer = messageDuration * 2;
            gameState = stateGameOver;
            repaint();
            serviceRepaints();
        }
    }

    public void drawMessage(Graphics g, int messageIndex) {
        // Centres the message panel image on screen, then the text on top of it; anchor 20 is TOP
        // | LEFT.
        g.drawImage(messageImage, (screenWidth - messageImage.getWidth()) / 2, (screenHeight - messageImage.getHeight()) / 2, 20);
        g.setFont(font);
        g.setColor(0);
        if (gameState == stateIntro) {
            // During the intro the panel shows "Level N" with N = levelIndex + 1 in place of a
            // messages entry.
            String levelText = "Level " + Integer.toString(levelIndex + 1);
            g.drawString(levelText, (screenWidth - font.stringWidth(levelText)) / 2, (screenHeight - font.getHeight()) / 2, 20);
        } else {
            g.drawString(messages[messageIndex], (screenWidth - font.stringWidth(messages[messageIndex])) / 2, (screenHeight - font.getHeight()) / 2, 20);
        }
    }

    /**
     * Clips to one frame at the player's screen position and offsets the whole sheet so that frame
     * lands there; the column is spriteFrame % 6 and the row spriteFrame / 6. The jump and fall
     * frames are 2 px taller and drawn 2 px higher. Third-row frames sit 2 px lower in the sheet,
     * which is why the constructor splits sheet height minus 4 into three rows. Example: frame 16
     * is column 4 with source rows 2 * frameHeight + 2 onward; frame 10 is column 4 with source
     * rows frameHeight onward.
     */
    public void drawPlayer(Graphics graphics) {
        if (spriteFrame == 10 || spriteFrame == 11 || spriteFrame == 16 || spriteFrame == 17) {
            graphics.setClip(playerX - cameraX - frameWidth / 2, cameraY + screenBottom + 1 - playerY - frameHeight - 2, frameWidth, frameHeight + 2);
            graphics.drawImage(spriteSheet, playerX - cameraX - frameWidth / 2 - frameWidth * (spriteFrame % 6), cameraY + screenBottom + 1 - playerY - frameHeight - 2 - frameHeight * (spriteFrame / 6) - 2 * (spriteFrame / 12), 0);
        } else {
            graphics.setClip(playerX - cameraX - frameWidth / 2, cameraY + screenBottom + 1 - playerY - frameHeight, frameWidth, frameHeight);
            graphics.drawImage(spriteSheet, playerX - cameraX - frameWidth / 2 - frameWidth * (spriteFrame % 6), cameraY + screenBottom + 1 - playerY - frameHeight - frameHeight * (spriteFrame / 6), 0);
        }
        // Restores the full-screen clip, which the following drawImage calls expect.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Raises the player by delta, unless the head would pass the underside of a ledge spanning
     * playerX. In that case the head stops at the ledge row, and jumpStep is set to the last step
     * so updatePlayer's increment ends the jump. Only ledges block from below. Example: ledge y
     * 100, frameHeight 30, playerY 65, delta 8; the head row goes from 94 to 102 and crosses 100,
     * so playerY becomes 71.
     */
    public void moveVertical(int delta) {
        for (int idx = 0; idx < ledges.length && ledges[idx][0] < playerX + frameWidth / 2; ++idx) {
            if (ledges[idx][0] + ledges[idx][2] > playerX && ledges[idx][0] <= playerX && playerY + frameHeight - 1 < ledges[idx][1] && playerY + frameHeight - 1 + delta >= ledges[idx][1]) {
                playerY = ledges[idx][1] - frameHeight + 1;
                jumpStep = jumpSpeeds.length - 1;
                return;
            }
        }
        playerY += delta;
    }

    /**
     * Collects the highest support top that the player is at or above and that this tick's fall of
     * fallFrames would reach or pass, across ledge tops, ladder tops and platform tops. When no
     * jump is running, the player then either lands on it or falls. Example: playerY 120,
     * fallFrames 5, platform top 117; 120 >= 117 and 115 <= 117, so the player lands at 117. With
     * no support, playerY becomes 115 and fallFrames becomes 6.
     */
    public void checkLanding() {
        int landingY = -1;
        for (int idx = 0; idx < ledges.length && ledges[idx][0] < playerX + frameWidth / 2; ++idx) {
            // A ledge is one stair tile thick, so it is stood on at y + stairTileHeight, not at
            // the y that moveVertical bumps against.
            if (ledges[idx][0] + ledges[idx][2] > playerX && ledges[idx][0] <= playerX && playerY >= ledges[idx][1] + stairTileHeight && playerY - fallFrames <= ledges[idx][1] + stairTileHeight && landingY < ledges[idx][1] + stairTileHeight) {
                landingY = ledges[idx][1] + stairTileHeight;
            }
        }
        for (int idx = 0; idx < ladders.length && ladders[idx][0] < playerX + frameWidth / 2; ++idx) {
            // Ladder tops accept the player's centre up to a third of a frame beyond either side,
            // wider than the centre-only test used for ledges and platforms.
            if (ladders[idx][0] + ladderWidth + frameWidth / 3 > playerX && ladders[idx][0] - frameWidth / 3 <= playerX && playerY >= ladders[idx][1] + ladders[idx][2] && playerY - fallFrames <= ladders[idx][1] + ladders[idx][2] && landingY < ladders[idx][1] + ladders[idx][2]) {
                landingY = ladders[idx][1] + ladders[idx][2];
            }
        }
        for (int idx = 0; idx < platforms.length && platforms[idx][0] < playerX + frameWidth / 2; ++idx) {
            if (platforms[idx][0] + platforms[idx][2] > playerX && platforms[idx][0] <= playerX && playerY >= platforms[idx][1] && playerY - fallFrames <= platforms[idx][1] && landingY < platforms[idx][1]) {
                landingY = platforms[idx][1];
            }
        }
        // While a jump is running, support is ignored and moveVertical alone moves the player
        // vertically.
        if (jumpStep >= jumpSpeeds.length) {
            if (landingY == -1) {
                playerY -= fallFrames;
                airborne = true;
                fallFrames++;
            } else {
                playerY = landingY;
                // A landing becomes the respawn point only when no live enemy patrols over
                // playerX, so a lost life does not restart inside a patrol.
                if (clearAhead) {
                    respawnY = landingY;
                    respawnX = playerX;
                }
                airborne = false;
                fallFrames = 0;
            }
        }
    }

    /**
     * Advances every enemy once per tick. A live enemy may mark the player's spot as unsafe, may
     * be hit by the shot or touch the player, and moves along its patrol. Dying enemies count
     * states 1 to 6 for their animation, then become -1 and are skipped by both update and
     * drawing.
     */
    public void updateEnemies() {
        clearAhead = true;
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i][5] != -1) {
                if (enemies[i][5] == 0) {
                    if (enemies[i][2] <= playerX && playerX <= enemies[i][2] + enemies[i][3]) {
                        clearAhead = false;
                    }
                    // An active shot whose box overlaps the enemy kills it for 10 points and is
                    // used up by resetting projectileX to the inactive value; a shot hit takes
                    // precedence over contact in the same tick.
                    if (projectileX > -screenWidth / 2 && projectileX < screenWidth / 2 && projectileOriginX + projectileX < enemies[i][0] + enemyWidth && projectileOriginX + projectileX + fireWidth > enemies[i][0] && projectileOriginY < enemies[i][1] + enemyHeight && projectileOriginY + fireHeight > enemies[i][1]) {
                        enemies[i][5] = 1;
                        score += 10;
                        projectileX = screenWidth;
                    } else if (deathPhase == -1 && playerX - frameWidth / 2 < enemies[i][0] + enemyWidth && playerX + frameWidth / 2 > enemies[i][0] && playerY < enemies[i][1] + enemyHeight && playerY + frameHeight > enemies[i][1]) {
                        deathPhase = 0;
                    }
                    // Each patrol cycle lasts 4n + 1 ticks, where n = span / step, and the enemy
                    // moves one step every two ticks. Example: span 40, step 10, so n = 4 and a
                    // cycle is 17 ticks. At frame 5, 5 / 2 = 2 is at most 4, so x = start + 20
                    // with animation 1 + 3 = 4. At frame 12, 12 / 2 = 6 is over 4, so x = start +
                    // 10 * (8 - 6) = start + 20 with animation 0.
                    int frame = (tickCount + enemies[i][6]) % (4 * (enemies[i][3] / enemies[i][7]) + 1);
                    // Walking frames run 0, 1, 2, 1 as frame % 4 goes from 0 to 3.
                    enemies[i][8] = (frame % 4 != 3) ? frame % 4 : 1;
                    if (frame / 2 <= enemies[i][3] / enemies[i][7]) {
                        enemies[i][0] = enemies[i][2] + enemies[i][7] * (frame / 2);
                        // Adding 3 selects the second row of the enemy sheet while moving away
                        // from the patrol start; the return leg uses the first row.
                        enemies[i][8] += 3;
                    } else {
                        enemies[i][0] = enemies[i][2] + enemies[i][7] * (2 * (enemies[i][3] / enemies[i][7]) - frame / 2);
                    }
                } else if (enemies[i][5] < 6) {
                    enemies[i][5]++;
                } else {
                    enemies[i][5] = -1;
                }
            }
        }
    }

    /**
     * Item state [2]: 0 untouched, counts up during its animation, -1 consumed. Type [3] 0 is a
     * block that rises, releasing the item kind held in [4]; other types are picked up by touch.
     */
    public void updateItems() {
        for (int i = 0; i < items.length; ++i) {
            if (items[i][2] != -1) {
                if (items[i][3] == 0) {
                    if (items[i][2] == 0) {
                        // A block is struck when playerY + frameHeight - 1 equals the block's y,
                        // the same relation moveVertical sets against a ledge's y when it stops a
                        // rising head.
                        if (playerY == items[i][1] - frameHeight + 1 && playerX + frameWidth / 2 >= items[i][0] && items[i][0] + itemWidth >= playerX - frameWidth / 2) {
                            items[i][2] = 1;
                        }
                    } else if (items[i][2] < itemHeight) {
                        items[i][2]++;
                    } else if (items[i][2] == itemHeight) {
                        // Once fully raised, the contents wait in the slot one item height above
                        // the block until the player's box overlaps that slot.
                        if (playerY + frameHeight >= items[i][1] + itemHeight && items[i][1] + itemHeight * 2 >= playerY && playerX + frameWidth / 2 >= items[i][0] && items[i][0] + itemWidth >= playerX - frameWidth / 2) {
                            // Kind 2 kills the player, kind 1 scores 11 and kinds above 2 score
                            // 25; kind 0 only runs the pickup animation.
                            if (items[i][4] == 2) {
                                deathPhase = 0;
                            }
                            if (items[i][4] == 1) {
                                score += 11;
                            } else if (items[i][4] > 2) {
                                score += 25;
                            }
                            // itemHeight+1 to itemHeight+3 are the pickup animation frames, after
                            // which the item is removed.
                            items[i][2] = itemHeight + 1;
                        }
                    } else if (items[i][2] < itemHeight + 3) {
                        items[i][2]++;
                    } else {
                        items[i][2] = -1;
                    }
                } else if (items[i][2] == 0) {
                    // Touch items use the same type effects as block kinds, then run animation
                    // states 1 to 5 before being removed.
                    if (playerY + frameHeight >= items[i][1] && items[i][1] + itemHeight >= playerY && playerX + frameWidth / 2 >= items[i][0] && items[i][0] + itemWidth >= playerX - frameWidth / 2) {
                        if (items[i][3] == 2) {
                            deathPhase = 0;
                        }
                        if (items[i][3] == 1) {
                            score += 11;
                        } else if (items[i][3] > 2) {
                            score += 25;
                        }
                        items[i][2] = 1;
                    }
                } else if (items[i][2] > 0) {
                    if (items[i][2] != 5) {
                        items[i][2]++;
                    } else {
                        items[i][2] = -1;
                    }
                }
            }
        }
    }

    /**
     * One tick of player movement, in this order: velocity from the held keys, ladders as walls,
     * the horizontal move, horizontal camera, jump rise, landing or gravity, vertical camera, then
     * the sprite frame. The jump must run before checkLanding, which skips gravity while jumpStep
     * is below jumpSpeeds.length.
     */
    public void updatePlayer() {
        // Within the last half-screen the keys are ignored and velocity rises by one per tick
        // until it reaches at least 5, so the player runs off the end. Example: level length 2400
        // and screenWidth 176 give an auto-run from x 2312.
        if (playerX < levelLengths[levelIndex] - screenWidth / 2) {
            if (rightHeld || rightAltHeld) {
                // Holding right from rest gives velocities 1, 2, up to 6 over six ticks, and
                // releasing decays it by one per tick. Holding both directions adds and subtracts
                // one, leaving the velocity unchanged.
                if (velocityX < 6) {
                    velocityX++;
                }
            } else if (velocityX > 0 && !leftHeld && !leftAltHeld) {
                velocityX--;
            }
            if (leftHeld || leftAltHeld) {
                if (velocityX > -6) {
                    velocityX--;
                }
            } else if (velocityX < 0 && !rightHeld && !rightAltHeld) {
                velocityX++;
            }
        } else if (velocityX < 5) {
            velocityX++;
        }
        if (velocityX < 0) {
            facingLeft = 1;
        } else if (velocityX > 0) {
            facingLeft = 0;
        }
        boolean blocked = false;
        // The scan bound uses the position after this move, so a ladder the move would reach is
        // included.
        for (int idx = 0; idx < ladders.length && ladders[idx][0] < playerX + velocityX + frameWidth / 2; ++idx) {
            if (playerY < ladders[idx][1] + ladders[idx][2] && ladders[idx][1] < playerY + frameHeight) {
                if (velocityX > 0) {
                    // Moving right, the player is stopped flush against the ladder's left edge
                    // only if the right edge starts at or before the ladder's middle. Moving left
                    // uses the mirror test against the ladder's right edge.
                    if (playerX + frameWidth / 2 <= ladders[idx][0] + ladderWidth / 2 && ladders[idx][0] <= playerX + velocityX + frameWidth / 2) {
                        blocked = true;
                        playerX = ladders[idx][0] - frameWidth / 2;
                    }
                } else if (velocityX < 0) {
                    if (playerX - frameWidth / 2 >= ladders[idx][0] + ladderWidth / 2 && ladders[idx][0] + ladderWidth - 1 >= playerX + velocityX - frameWidth / 2) {
                        blocked = true;
                        playerX = ladders[idx][0] + ladderWidth - 1 + frameWidth / 2;
                    }
                }
            }
        }
        if (!blocked) {
            playerX += velocityX;
        }
        // Centres the camera on the player, clamped to 0 at the start and so the view never passes
        // the level length.
        if (playerX < screenWidth / 2) {
            cameraX = 0;
        } else {
            cameraX = playerX - screenWidth / 2;
        }
        if (cameraX + screenWidth > levelLengths[levelIndex]) {
            cameraX = levelLengths[levelIndex] - screenWidth;
        }
        if (jumpStep < jumpSpeeds.length) {
            moveVertical(jumpSpeeds[jumpStep]);
            jumpStep++;
        }
        checkLanding();
        if (playerY < screenBottom / 2 - frameHeight) {
            cameraY = 0;
        } else {
            cameraY = playerY - screenBottom / 2 + frameHeight;
        }
        // Walk frames cycle through offsets 1, 0, 2, 0 as walkFrame goes 1, 2, 3, 0; a standing
        // player keeps offset 0.
        spriteFrame = facingLeft * 3;
        if (velocityX != 0) {
            walkFrame = (walkFrame + 1) % 4;
            if (walkFrame < 3) {
                spriteFrame += walkFrame % 2;
            } else if (walkFrame == 3) {
                spriteFrame += 2;
            }
        }
        // Jump and fall frames (10 and 11, or 16 and 17 facing left) replace the walk frame.
        if (jumpStep < jumpSpeeds.length) {
            spriteFrame = 10 + facingLeft * 6;
        } else if (airborne) {
            spriteFrame = 11 + facingLeft * 6;
        }
    }

    /**
     * Paints back to front: background, palms, platforms, clouds, ledges, ladders, items, enemies,
     * shot, player, status bar, then messages. Besides drawing, it advances an active shot by 6 px
     * per paint.
     */
    private void drawWorld(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            // The background scrolls at half the camera speed and is drawn twice to wrap
            // seamlessly. Example: cameraX 300 and width 176 give 150 % 176 = 150, so copies at
            // -150 and 26.
            graphics.drawImage(backgroundImage, -(cameraX / 2 % screenWidth), 0, 0);
            graphics.drawImage(backgroundImage, screenWidth - cameraX / 2 % screenWidth, 0, 0);
        }
        // Palms move at two-thirds of the camera in both x and y, so they appear behind the
        // platforms. A palm that starts left of the screen is clipped to its visible width.
        for (int idx = 0; idx < palmCount && palms[idx][0] - palmWidth / 2 < 2 * cameraX / 3 + screenWidth; ++idx) {
            if (palms[idx][0] + palmWidth / 2 > 2 * cameraX / 3) {
                if (palms[idx][0] - palmWidth / 2 - 2 * cameraX / 3 < 0) {
                    graphics.setClip(0, 0, palmWidth + palms[idx][0] - palmWidth / 2 - 2 * cameraX / 3, screenHeight);
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                graphics.drawImage(palmImage, palms[idx][0] - palmWidth / 2 - 2 * cameraX / 3, 2 * cameraY / 3 + screenBottom - palms[idx][1] + 1, 0);
            }
        }
        for (int idx = 0; idx < platforms.length && platforms[idx][0] < cameraX + screenWidth; ++idx) {
            // Only platforms whose top is above the view bottom are drawn. The ground strip is
            // repeated every groundWidth pixels from the platform's x to its end or the screen
            // edge, clipped to the platform width.
            if (platforms[idx][0] + platforms[idx][2] > cameraX && platforms[idx][1] > cameraY) {
                int tileX = platforms[idx][0];
                if (platforms[idx][0] - cameraX < 0) {
                    graphics.setClip(0, cameraY + screenBottom - platforms[idx][1] + 1, platforms[idx][2] + platforms[idx][0] - cameraX, platforms[idx][1]);
                } else {
                    graphics.setClip(platforms[idx][0] - cameraX, cameraY + screenBottom - platforms[idx][1] + 1 - grassHeight, platforms[idx][2], platforms[idx][1]);
                }
                while (tileX < platforms[idx][0] + platforms[idx][2] && tileX < cameraX + screenWidth) {
                    if (tileX + groundWidth > cameraX) {
                        graphics.drawImage(groundTiles, tileX - cameraX, cameraY + screenBottom - platforms[idx][1] + 1, 20);
                    }
                    tileX += groundWidth;
                }
                // When one strip does not reach the bottom of the screen, a second row is drawn
                // below it. It is shifted up by grassHeight so its grass row falls above the clip
                // and only ground shows.
                if (cameraY + screenBottom - platforms[idx][1] + 1 + groundTiles.getHeight() < screenHeight) {
                    int tileX2 = platforms[idx][0];
                    if (platforms[idx][0] - cameraX < 0) {
                        graphics.setClip(0, cameraY + screenBottom - platforms[idx][1] + 1 + groundTiles.getHeight(), platforms[idx][2] + platforms[idx][0] - cameraX, platforms[idx][1]);
                    } else {
                        graphics.setClip(platforms[idx][0] - cameraX, cameraY + screenBottom - platforms[idx][1] + 1 + groundTiles.getHeight(), platforms[idx][2], platforms[idx][1]);
                    }
                    while (tileX2 < platforms[idx][0] + platforms[idx][2] && tileX2 < cameraX + screenWidth) {
                        if (tileX2 + groundWidth > cameraX) {
                            graphics.drawImage(groundTiles, tileX2 - cameraX, cameraY + screenBottom - platforms[idx][1] + 1 - grassHeight + groundTiles.getHeight(), 20);
                        }
                        tileX2 += groundWidth;
                    }
                }
            }
        }
        for (int i = 0; i < cloudCount; i++) {
            if (clouds[i][0] + cloudWidth > cameraX && clouds[i][0] < cameraX + screenWidth && clouds[i][1] + cloudHeight >= cameraY && clouds[i][1] < cameraY + screenHeight) {
                if (clouds[i][0] - cameraX < 0) {
                    graphics.setClip(0, cameraY + screenBottom - clouds[i][1] - cloudHeight + 1, cloudWidth + clouds[i][0] - cameraX, cloudHeight);
                } else {
                    graphics.setClip(clouds[i][0] - cameraX, cameraY + screenBottom - clouds[i][1] - cloudHeight + 1, cloudWidth, cloudHeight);
                }
                graphics.drawImage(cloudImage, clouds[i][0] - cameraX, cameraY + screenBottom - clouds[i][1] - cloudHeight + 1, 0);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A ledge is drawn from the left half of slr.png as its left cap, stair strips across the
        // middle, and the image again placed so that its right half ends at the ledge's right
        // edge. The middle clip stops endWidth short of the end so the strips do not cover the
        // right end.
        for (int idx = 0; idx < ledges.length && ledges[idx][0] < cameraX + screenWidth; ++idx) {
            if (ledges[idx][0] + ledges[idx][2] > cameraX && ledges[idx][1] + stairTileHeight - 1 >= cameraY && ledges[idx][1] <= cameraY + screenBottom) {
                int tileX = ledges[idx][0];
                graphics.setClip(tileX - cameraX, cameraY + screenBottom - ledges[idx][1] - stairTileHeight + 1, ledgeCapWidth, stairTileHeight);
                if (tileX + ledgeCapWidth > cameraX) {
                    graphics.drawImage(ledgeImage, tileX - cameraX, cameraY + screenBottom - ledges[idx][1] - stairTileHeight + 1, 0);
                }
                graphics.setClip(tileX - cameraX, cameraY + screenBottom - ledges[idx][1] - stairTileHeight + 1, ledges[idx][2] - ledgeEndWidth, stairTileHeight);
                for (int tileX3 = tileX + ledgeCapWidth; tileX3 < ledges[idx][0] + ledges[idx][2] - ledgeEndWidth && tileX3 < cameraX + screenWidth; tileX3 += stairStripWidth) {
                    if (tileX3 + stairStripWidth > cameraX) {
                        graphics.drawImage(stairTiles, tileX3 - cameraX, cameraY + screenBottom - ledges[idx][1] - stairTileHeight + 1, 0);
                    }
                }
                if (ledges[idx][0] + ledges[idx][2] - ledgeEndWidth - cameraX < screenWidth) {
                    graphics.setClip(ledges[idx][0] - cameraX, cameraY + screenBottom - ledges[idx][1] - stairTileHeight + 1, ledges[idx][2], stairTileHeight);
                    graphics.drawImage(ledgeImage, ledges[idx][0] + ledges[idx][2] - 2 * ledgeEndWidth - cameraX, cameraY + screenBottom - ledges[idx][1] - stairTileHeight + 1, 0);
                }
            }
        }
        for (int idx = 0; idx < ladders.length && ladders[idx][0] < cameraX + screenWidth; ++idx) {
            if (ladders[idx][0] + ladderWidth > cameraX && ladders[idx][1] + ladders[idx][2] - 1 >= cameraY && ladders[idx][1] <= cameraY + screenBottom) {
                graphics.setClip(ladders[idx][0] - cameraX, cameraY + screenBottom - ladders[idx][1] - ladders[idx][2] + 1, ladderWidth, ladders[idx][2]);
                graphics.drawImage(ladderImage, ladders[idx][0] - cameraX, cameraY + screenBottom - ladders[idx][1] - ladders[idx][2] + 1, 0);
            }
        }
        // Item sheet columns are animation steps and rows are kinds: [3] for touch items and [4]
        // for block contents. A rising block is drawn shifted down inside its own clip while its
        // contents show in a clip [2] rows tall above it. Touch items rise 4 px per animation
        // state.
        for (int idx = 0; idx < items.length && items[idx][0] < cameraX + screenWidth; ++idx) {
            if (items[idx][2] != -1 && items[idx][0] + itemWidth > cameraX) {
                if (items[idx][3] == 0) {
                    if (items[idx][2] == 0) {
                        if (items[idx][1] + itemHeight > cameraY && items[idx][1] <= cameraY + screenBottom) {
                            graphics.setClip(items[idx][0] - cameraX, cameraY + screenBottom - items[idx][1] + 1 - itemHeight, itemWidth, itemHeight);
                            graphics.drawImage(itemImage, items[idx][0] - cameraX, cameraY + screenBottom - items[idx][1] + 1 - itemHeight, 0);
                        }
                    } else if (items[idx][2] < itemHeight) {
                        if (items[idx][1] + itemHeight > cameraY && items[idx][1] <= cameraY + screenBottom) {
                            graphics.setClip(items[idx][0] - cameraX, cameraY + screenBottom - items[idx][1] + 1 - itemHeight, itemWidth, itemHeight);
                            graphics.drawImage(itemImage, items[idx][0] - cameraX, cameraY + screenBottom - items[idx][1] + 1 - itemHeight + items[idx][2], 0);
                        }
                        if (items[idx][1] + itemHeight * 2 > cameraY && items[idx][1] + itemHeight <= cameraY + screenBottom) {
                            graphics.setClip(items[idx][0] - cameraX, cameraY + screenBottom - items[idx][1] + 1 - itemHeight - items[idx][2], itemWidth, items[idx][2]);
                            graphics.drawImage(itemImage, items[idx][0] - cameraX, cameraY + screenBottom - items[idx][1] + 1 - itemHeight - itemHeight * items[idx][4] - items[idx][2], 0);
                        }
                    } else if (items[idx][1] + 3 * (items[idx][2] - itemHeight) + itemHeight * 2 - 1 >= cameraY && items[idx][1] + 3 * (items[idx][2] - itemHeight) + itemHeight <= cameraY + screenBottom + 1) {
                        graphics.setClip(items[idx][0] - cameraX, cameraY + screenBottom - items[idx][1] + 1 - 3 * (items[idx][2] - itemHeight) - itemHeight * 2, itemWidth, itemHeight);
                        graphics.drawImage(itemImage, items[idx][0] - cameraX - itemWidth * (items[idx][2] - itemWidth), cameraY + screenBottom - items[idx][1] + 1 - 3 * (items[idx][2] - itemHeight) - itemHeight * 2 - itemHeight * items[idx][4], 0);
                    }
                } else if (items[idx][1] + 4 * items[idx][2] + itemHeight - 1 >= cameraY && items[idx][1] + 3 * items[idx][2] <= cameraY + screenBottom + 1) {
                    graphics.setClip(items[idx][0] - cameraX, cameraY + screenBottom - items[idx][1] + 1 - 4 * items[idx][2] - itemHeight, itemWidth, itemHeight);
                    graphics.drawImage(itemImage, items[idx][0] - cameraX - itemWidth * items[idx][2], cameraY + screenBottom - items[idx][1] + 1 - 4 * items[idx][2] - itemHeight - itemHeight * items[idx][3], 0);
                }
            }
        }
        // Live enemies use animation frame [8] (column [8] % 3, row [8] / 3); dying ones use
        // column (state - 1) / 2 from the third row on. The image comes from enemyImages[[4]], so
        // the image index must be 0 to 2.
        for (int idx = 0; idx < enemies.length && enemies[idx][2] < cameraX + screenWidth; ++idx) {
            if (enemies[idx][5] != -1 && enemies[idx][0] + enemyWidth > cameraX && enemies[idx][1] + enemyHeight > cameraY && enemies[idx][1] <= cameraY + screenBottom) {
                graphics.setClip(enemies[idx][0] - cameraX, cameraY + screenBottom - enemies[idx][1] - enemyHeight, enemyWidth, enemyHeight);
                if (enemies[idx][5] == 0) {
                    graphics.drawImage(enemyImages[enemies[idx][4]], enemies[idx][0] - cameraX - enemyWidth * (enemies[idx][8] % 3), cameraY + screenBottom - enemies[idx][1] - enemyHeight - enemyHeight * (enemies[idx][8] / 3), 20);
                } else {
                    graphics.drawImage(enemyImages[enemies[idx][4]], enemies[idx][0] - cameraX - enemyWidth * ((enemies[idx][5] - 1) / 2), cameraY + screenBottom - enemies[idx][1] - enemyHeight - enemyHeight * 2 - enemyHeight * (enemies[idx][8] / 3), 20);
                }
            }
        }
        // The shot cycles through the three frames of fire.png by tickCount and moves 6 px away
        // from its origin each paint. Example: screenWidth 176 and frameWidth 24, fired right; it
        // starts at offset 12 and goes inactive after 13 paints, when the offset exceeds 88.
        if (projectileX >= -screenWidth / 2 && projectileX <= screenWidth / 2) {
            graphics.setClip(projectileOriginX + projectileX - cameraX, screenBottom + cameraY - projectileOriginY - fireHeight + 1, fireWidth, fireHeight);
            graphics.drawImage(fireImage, projectileOriginX + projectileX - cameraX - fireWidth * (tickCount % 3), screenBottom + cameraY - projectileOriginY - fireHeight + 1, 0);
            if (projectileX < 0) {
                projectileX -= 6;
            } else {
                projectileX += 6;
            }
        }
        drawPlayer(graphics);
        // Status bar: the lives glyph sits at x 25, picked from the ten-glyph digit strip by
        // shifting it left lives * digitWidth.
        graphics.drawImage(topBarImage, 10, 0, 20);
        graphics.setClip(25, 0, digitWidth, digitHeight);
        graphics.drawImage(digitImage, 25 - lives * digitWidth, 0, 20);
        int digitX = 58;
        // Writes score digits from x 58 without leading zeros, using up to four places. Example:
        // score 305 skips the thousands and draws 3, 0 and 5; place 1 is always drawn, so a score
        // of 0 shows a single 0.
        for (int place = 1000; place > 0; place /= 10) {
            if (score >= place || place == 1) {
                graphics.setClip(digitX, 0, digitWidth, digitHeight);
                graphics.drawImage(digitImage, digitX - score / place % 10 * digitWidth, 0, 20);
                digitX += digitWidth;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (messageTimer > 0) {
            drawMessage(graphics, messageIndex);
        }
        // The exit prompt and pause panels are drawn whenever those states hold, independent of
        // messageTimer.
        if (gameState == stateExitPrompt) {
            drawMessage(graphics, 4);
        } else if (gameState == statePaused) {
            drawMessage(graphics, 3);
        }
    }

    /**
     * Renders the same frame as paint onto the given Graphics.
     */
    public void drawFrame(Graphics graphics) {
        paint(graphics);
    }

    public void paint(Graphics graphics) {
        drawWorld(graphics);
    }

    /**
     * Exit saves the current state unless already paused, so dismissing the prompt returns to the
     * state before any pause, then swaps the softkeys to Yes and No. Yes leaves the game marked
     * paused and asks the navigator for the main menu. No restores the saved state and the
     * softkeys. Pause toggles. The repaint at the end is needed because run does not repaint in
     * paused or prompt states.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            if (gameState != statePaused) {
                savedState = gameState;
            }
            gameState = stateExitPrompt;
            removeCommand(pauseCommand);
            removeCommand(exitCommand);
            addCommand(yesCommand);
            addCommand(noCommand);
        } else if (command == yesCommand) {
            gameState = statePaused;
            GameMidlet.navigator.showMainMenu();
        } else if (command == noCommand) {
            gameState = savedState;
            removeCommand(yesCommand);
            removeCommand(noCommand);
            addCommand(pauseCommand);
            addCommand(exitCommand);
        } else if (command == pauseCommand) {
            if (gameState != statePaused) {
                savedState = gameState;
                gameState = statePaused;
            } else {
                gameState = savedState;
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Numeric keys override getGameAction, so 2, 4, 6, 8 and 5 work as directions and fire on any
     * keypad; getGameAction is guarded because MIDP throws for an invalid key code. Keys 1 and 3
     * are forced past the first switch so the second can treat them as a jump combined with a left
     * or right hold.
     */
    protected void keyPressed(int keyCode) {
        int gameAction = -1;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception exception) {
        }
        if (keyCode == KEY_NUM2) {
            gameAction = UP;
        }
        if (keyCode == KEY_NUM4) {
            gameAction = LEFT;
        }
        if (keyCode == KEY_NUM6) {
            gameAction = RIGHT;
        }
        if (keyCode == KEY_NUM8) {
            gameAction = DOWN;
        }
        if (keyCode == KEY_NUM5) {
            gameAction = FIRE;
        }
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            gameAction = -1;
        }
        switch (gameAction) {
            case UP:
                // A jump starts only during play, with the player supported and no jump running;
                // otherwise UP falls through to the key-code switch, which ignores it.
                if (gameState == statePlaying && !airborne && jumpStep == jumpSpeeds.length) {
                    jumpStep = 0;
                    return;
                }
                break;
            case LEFT:
                leftHeld = true;
                return;
            case RIGHT:
                rightHeld = true;
                return;
            case FIRE:
                // A new shot is allowed only when none is active. It starts half a frame ahead of
                // the player's centre in the facing direction, vertically centred on the sprite.
                if (projectileX < -screenWidth / 2 || projectileX > screenWidth / 2) {
                    projectileOriginX = playerX;
                    if (facingLeft == 0) {
                        projectileX = frameWidth / 2;
                    } else {
                        projectileX = -frameWidth / 2;
                    }
                    projectileOriginY = playerY + frameHeight / 2 - fireHeight / 2;
                    return;
                }
                return;
        }
        switch (keyCode) {
            case KEY_NUM1:
                if (gameState == statePlaying && !airborne && jumpStep == jumpSpeeds.length) {
                    jumpStep = 0;
                }
                leftAltHeld = true;
                return;
            case KEY_NUM3:
                if (gameState == statePlaying && !airborne && jumpStep == jumpSpeeds.length) {
                    jumpStep = 0;
                }
                rightAltHeld = true;
                return;
            default:
                return;
        }
    }

    /**
     * Mirrors keyPressed's key mapping but only clears the held-direction flags; UP, DOWN and FIRE
     * have nothing to release.
     */
    protected void keyReleased(int keyCode) {
        int gameAction = -1;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception exception) {
        }
        if (keyCode == KEY_NUM2) {
            gameAction = UP;
        }
        if (keyCode == KEY_NUM4) {
            gameAction = LEFT;
        }
        if (keyCode == KEY_NUM6) {
            gameAction = RIGHT;
        }
        if (keyCode == KEY_NUM8) {
            gameAction = DOWN;
        }
        if (keyCode == KEY_NUM5) {
            gameAction = FIRE;
        }
        switch (gameAction) {
            case LEFT:
                leftHeld = false;
                return;
            case RIGHT:
                rightHeld = false;
                return;
        }
        switch (keyCode) {
            case KEY_NUM1:
                leftAltHeld = false;
                return;
            case KEY_NUM3:
                rightAltHeld = false;
                return;
            default:
                return;
        }
    }

    /**
     * Loads the fixed images, derives frame sizes from the sheet layouts and starts the game
     * thread. The thread idles in stateNone until restartGame sets up a level and adds the
     * softkeys.
     */
    public GameCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        platforms = new int[0][0];
        palms = new int[0][0];
        ledges = new int[0][0];
        ladders = new int[0][0];
        items = new int[0][0];
        enemies = new int[0][0];
        exitCommand = new Command("Exit", Command.SCREEN, 0);
        pauseCommand = new Command("Pause", Command.SCREEN, 1);
        yesCommand = new Command("Yes", Command.SCREEN, 0);
        noCommand = new Command("No", Command.SCREEN, 1);
        enemyImages = new Image[3];
        setCommandListener(this);
        try {
            messageImage = Image.createImage("/img/message.png");
            spriteSheet = Image.createImage("/img/sprites.png");
            digitImage = Image.createImage("/img/digits.png");
            topBarImage = Image.createImage("/img/top.png");
            ladderImage = Image.createImage("/img/stairv.png");
            palmImage = Image.createImage("/img/palm.png");
            itemImage = Image.createImage("/img/stuff.png");
            fireImage = Image.createImage("/img/fire.png");
            enemyImages[0] = Image.createImage("/img/a0.png");
            enemyImages[1] = Image.createImage("/img/a1.png");
            enemyImages[2] = Image.createImage("/img/a2.png");
            ledgeImage = Image.createImage("/img/slr.png");
            cloudImage = Image.createImage("/img/snow.png");
        } catch (Exception ignored) {
        }
        cloudWidth = cloudImage.getWidth();
        cloudHeight = cloudImage.getHeight();
        clouds = new int[cloudCount][4];
        // slr.png is split in half: the left half is the ledge's left cap and the right half its
        // right end.
        ledgeCapWidth = ledgeImage.getWidth() / 2;
        ledgeEndWidth = ledgeImage.getWidth() / 2;
        ledgeCapHeight = ledgeImage.getHeight();
        ledgeTileHeight = ledgeImage.getHeight();
        // Sheet layouts: the player sheet has 6 columns and 3 rows plus 4 px, the enemy sheets 3
        // columns and 4 rows, fire 3 frames, the digits 10 glyphs, and stuff 6 columns and 6 rows.
        frameWidth = spriteSheet.getWidth() / 6;
        frameHeight = (spriteSheet.getHeight() - 4) / 3;
        enemyWidth = enemyImages[0].getWidth() / 3;
        enemyHeight = enemyImages[0].getHeight() / 4;
        fireWidth = fireImage.getWidth() / 3;
        fireHeight = fireImage.getHeight();
        palmWidth = palmImage.getWidth();
        palmHeight = palmImage.getHeight();
        digitWidth = digitImage.getWidth() / 10;
        digitHeight = digitImage.getHeight();
        itemWidth = itemImage.getWidth() / 6;
        itemHeight = itemImage.getHeight() / 6;
        ladderWidth = ladderImage.getWidth();
        ladderHeight = ladderImage.getHeight();
        screenBottom = screenHeight;
        gameThread = new Thread(this);
        gameThread.start();
    }
}
