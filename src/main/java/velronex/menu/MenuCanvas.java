/*
 * Runs the splash sequence and the menu screens, and keeps the high score in a record store. The
 * constructor builds the menu list and instructions form, loads the saved score and starts a
 * thread that shows two logos on this canvas before switching to the menu. The state field links
 * the pieces: 0 is the splash, 1 the main list and 3 the instructions form. Both commandAction and
 * showCurrentScreen branch on it.
 */
package velronex.menu;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends Canvas implements Runnable, CommandListener {
    private Image logoImage;

    private Image alertIcon;

    private final String recordName = "emdb";

    private final String[] menuItems = { "Start Game", "Instructions",
                                         "Highscore", "Exit" };

    /**
     * This is written by both the splash thread and the event thread, and read by paint.
     */
    private int state = 0;

    Thread thread;

    GameMidlet midlet;

    // The Menu User Interface  
    public List mainMenu;

    private List extraMenu;

    private List spareMenu;

    private List reserveMenu;

    private Form instructionsForm;

    private Command backCommand = new Command("Back", Command.BACK, 1);

    private Command selectCommand = new Command("Select", Command.OK, 0);

    /**
     * Best score so far, mirrored in the record store as one two-byte record.
     */
    public int highscore = 0;

    private Alert highscoreAlert;

    public MenuCanvas(GameMidlet midlet) {
        this.midlet = midlet;

        mainMenu = new List("VelroNex", List.IMPLICIT, menuItems, null);

        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);

        buildInstructions();

        try {
            // A missing or unreadable logo leaves logoImage null, so the splash paints only white.
            logoImage = Image.createImage("/img/logo.png");
        }
        catch (Exception e) {
        }

        loadHighscore();

        thread = new Thread(this);
        thread.start();
    }

    private void buildInstructions() {
        instructionsForm = new Form("Instructions");
        instructionsForm.append("This is a full version of the VelroNex Xmas edition game.\n\nYour goal is to help VelroNex to collect coins euro coins in order to buy Christmas presents for children.. \nKeys:\nLEFT/RIGHT(4/6) - move left/right\nUP(2) - jump\n(1/3) - jump to the left/right\n5 - throw snowball.\n\nEnjoy VelroNex Xmas edition on your cellular phone!\nIf you have any comments regarding our games, write us : feedback@studio.example\n(C) STUDIO 2003\nwww.studio.example");
        instructionsForm.addCommand(backCommand);
        instructionsForm.setCommandListener(this);
    }

    private void clearInstructions() {
        instructionsForm = null;
    }

    /**
     * Opens the store, creating it if it is absent, and decodes the first record as a 16-bit
     * value; for example, the bytes 1 and 44 give 1*256+44 = 300. If there are no records or an
     * exception is thrown, highscore keeps its current value.
     */
    public void loadHighscore() {
        try {
            RecordStore instance = RecordStore.openRecordStore(recordName, true);
            if(instance.getNumRecords() > 0)
            {
                byte[] rec = instance.enumerateRecords(null, null, false)
                                   .nextRecord();
                // bytes are stored unsigned, high byte first
                highscore = (rec[0] & 0xff) * 256 + (rec[1] & 0xff);
                rec = null;
            }
            instance.closeRecordStore();
            instance = null;
        }
        catch(Exception e) { }
    }

    /**
     * Only a score above the current best is stored. The store is deleted first so that it holds a
     * single record for loadHighscore to read, and a failed delete, as when no store exists yet,
     * is ignored. Scores above 65535 lose their upper bits.
     */
    public void saveHighscore(int scoreFinal) {
        if(scoreFinal > highscore)
        {
            highscore = scoreFinal;
            try {
                RecordStore.deleteRecordStore(recordName);
            }
            catch(Exception e) {}
            try {
                RecordStore instance = RecordStore.openRecordStore(recordName, true);
                byte[] rec = new byte[2];
                rec[0] = (byte) (scoreFinal/256);
                // The cast stores low bytes over 127 as negatives, so 200 becomes -56; the & 0xff
                // in loadHighscore turns it back into 200.
                rec[1] = (byte) (scoreFinal % 256);
                instance.addRecord(rec, 0, 2);
                instance.closeRecordStore();
                rec = null;
                instance = null;
            }
            catch (Exception e) { }
        }
    }

    public void showMainMenu() {
        // The form is rebuilt here because starting a game sets it to null.
        buildInstructions();
        GameMidlet.display.setCurrent(mainMenu);
    }
    public void paint(Graphics g){

          g.setColor(0xffffff); // background
          g.fillRect(0, 0, getWidth(), getHeight());
          // The logo is centred by offsetting half the spare width and height from the top-left
          // anchor. It is read once, as the splash thread may drop it while this paints.
          Image logo = this.logoImage;
          // The logo is drawn only during the splash; once state leaves 0 the canvas shows white.
          if ((this.state == 0) && (logo != null))
            g.drawImage(logo,
                        (this.getWidth() - logo.getWidth()) / 2,
                        (this.getHeight() - logo.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
      }
    /**
     * State 0 has no displayable, so the canvas stays on screen during the splash.
     */
    public void showCurrentScreen() {
        if (state == 1)
            GameMidlet.display.setCurrent(mainMenu);
        else if (state == 3)
            GameMidlet.display.setCurrent(instructionsForm);
    }

    /**
     * Commands are ignored in state 0. In the menu, both the implicit list select and the Select
     * command act on the highlighted item. In the instructions form any command returns to the
     * menu.
     */
    public void commandAction(Command c, Displayable d) {
        switch(state) {
            case 1: {
                        if((c == List.SELECT_COMMAND) || (c == selectCommand)) {
                            int itemIndex = mainMenu.getSelectedIndex();
                            if(itemIndex == 0) {
                                clearInstructions();
                                GameMidlet.gameCanvas.restartGame();
                                GameMidlet.display.setCurrent(GameMidlet.gameCanvas);
                            } else if(itemIndex == 1) {
                                state = 3;
                                showCurrentScreen();
                            } else if(itemIndex == 2) {
                                highscoreAlert = new Alert( "Highscore", "Highscore is " + Integer.toString(highscore), alertIcon, AlertType.INFO);
                                highscoreAlert.setTimeout(2000);
                                // When the 2000 ms timeout ends, the display returns to the main
                                // menu, which was current when the alert was set.
                                GameMidlet.display.setCurrent(highscoreAlert);
                            } else if(itemIndex == 3) {
                                midlet.exitGame();
                            }
                        }
                    }
                    break;
            case 3: {
                        state = 1;
                        showCurrentScreen();
                    }
                    break;
        }
    }

    /**
     * After 3 s the second logo replaces the first and the canvas repaints. After another 3 s the
     * logo is cleared, state becomes 1 and the menu is shown. An interrupted sleep or a failed
     * image load skips straight to the menu.
     */
    public void run() {
        try {
            Thread.sleep(3000L);
            this.logoImage = Image.createImage("/img/applogo.png");
            this.repaint();
            Thread.sleep(3000L);
        }
        catch (Exception e) { }
        this.logoImage = null;
        this.state = 1;
        showCurrentScreen();
        GameMidlet.gameCanvas.saveLadderHeight();
    }

}
