/*
 * Checks the menus, dialogs and persistence around the game canvas. Tests hand commands or list
 * selections to the MIDlet or canvas, then wait for the display to show a given title, since
 * screen changes arrive through the event queue. restart keeps the record stores, so high scores,
 * the saved game and the sound setting are checked across a new start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class MenuTest extends MidletHarness {
    private Form form(String title) {
        waitFor("form " + title, () -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    private String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    // The held ball is the last one: with no lives left the next frame ends the game
    private TextBox gameOver(GameCanvas canvas, int score) {
        canvas.score = score;
        canvas.lives = 0;
        canvas.heldBallSide = 0;
        // The name prompt is a TextBox titled strings[19], and it appears only once the game
        // thread has run a frame with no lives left.
        return (TextBox) shown(midlet.strings[19]);
    }

    @Test
    public void gameOverAsksForANameAndStoresTheTable() {
        GameCanvas canvas = play(menu(false));
        TextBox box = gameOver(canvas, 70);
        assertNull(midlet.getSetting("lvl"));
        box.setString("Al");
        midlet.commandAction(midlet.okCommand, box);
        waitFor("alert", () -> current() instanceof Alert);
        assertEquals(midlet.strings[23], ((Alert) current()).getString());
        // A two-letter name is refused with an alert and the table stays empty; the same box can
        // then be submitted again.
        assertEquals(0, midlet.entryCount);

        box.setString("Alice");
        midlet.commandAction(midlet.okCommand, box);
        assertEquals("1. Alice 70\n", text(form(midlet.strings[2])));
        assertEquals(1, midlet.entryCount);
        // The stored record named strings[40] + "RSHS7" holds the same bytes that toBytes produces
        // from the table in memory.
        assertEquals(new String(midlet.toBytes()), new String(midlet.readRecord(midlet.strings[40] + "RSHS7")));

        canvas.commandAction(canvas.okCommand, current());
        shown(midlet.strings[40]);
        assertEquals(midlet.strings[28], canvas.mainMenu.getString(0));

        box = gameOver(play(canvas), 90);
        // Back on the name prompt skips entry, so the table still shows only the earlier 70.
        midlet.commandAction(midlet.backCommand, box);
        assertEquals("1. Alice 70\n", text(form(midlet.strings[2])));
    }

    @Test
    public void theTableKeepsFiveInScoreOrder() {
        menu(false);
        int[] scores = {30, 50, 10, 40, 20, 60};
        // Six inserts into a five-entry table: 10 falls off, leaving 60, 50, 40, 30, 20 in
        // descending order.
        for (int i = 0; i < scores.length; i++)
            midlet.insertEntry(scores[i], "P" + scores[i]);
        assertEquals(5, midlet.entryCount);
        assertEquals("P60", midlet.entryNames[0]);
        assertEquals("P20", midlet.entryNames[4]);
        // A score equal to the lowest kept entry is not inserted.
        assertFalse(midlet.insertEntry(20, "Low"));
        // tryAddEntry(5) returns 3 and leaves the menu on screen, since 5 is below every kept
        // score.
        assertEquals(3, midlet.tryAddEntry(5));
        assertEquals(midlet.strings[40], current().getTitle());
    }

    @Test
    public void highScoresAreStillThereAfterARestart() {
        menu(false);
        midlet.insertEntry(120, "Alice");
        midlet.saveState(midlet.toBytes());
        restart();
        GameCanvas canvas = menuAfterRestart();
        select(canvas, canvas.mainMenu, midlet.strings[2]);
        assertEquals("1. Alice 120\n", text(form(midlet.strings[2])));
    }

    // With the Sound setting off the start goes to the loading screen at once
    private GameCanvas menuAfterRestart() {
        shown(null);
        return openMenu();
    }

    @Test
    public void aSavedGameContinuesAfterARestartAndNewGameStartsOver() {
        GameCanvas canvas = play(menu(false));
        canvas.score = 150;
        canvas.lives = 2;
        // nextLevel stores level 2 with lives 2 and score 150, which the restart below finds.
        canvas.nextLevel();
        restart();
        canvas = menuAfterRestart();
        // With a saved game, the first menu entry becomes strings[14] rather than strings[28].
        assertEquals(midlet.strings[14], canvas.mainMenu.getString(0));
        select(canvas, canvas.mainMenu, midlet.strings[34]);
        // strings[34] opens a form offering resume and new game; resume returns to the menu, and
        // play then continues the saved game.
        canvas.commandAction(canvas.resumeCommand, form(midlet.strings[34]));
        shown(midlet.strings[40]);

        play(canvas);
        assertEquals(2, canvas.level);
        assertEquals(2, canvas.lives);
        assertEquals(150, canvas.score);

        canvas.keyPressed(-7);
        shown(midlet.strings[40]);
        select(canvas, canvas.mainMenu, midlet.strings[34]);
        canvas.commandAction(canvas.newGameCommand, form(midlet.strings[34]));
        shown(null);
        waitFor("new game", () -> midlet.controller.level == 1);
        assertEquals(3, canvas.lives);
        assertEquals(0, canvas.score);
    }

    @Test
    public void rightSoftKeyLeavesTheGameAndContinueGoesOn() {
        GameCanvas canvas = play(menu(false));
        canvas.score = 40;
        canvas.keyPressed(-7);
        shown(midlet.strings[40]);
        // After leaving a game, the first menu entry reads strings[1], and choosing it keeps score
        // and level.
        assertEquals(midlet.strings[1], canvas.mainMenu.getString(0));
        play(canvas);
        assertEquals(40, canvas.score);
        assertEquals(1, canvas.level);
    }

    @Test
    public void soundSettingFlipsAndIsKeptAfterExit() {
        GameCanvas canvas = menu(true);
        select(canvas, canvas.mainMenu, midlet.strings[20]);
        List toggles = (List) shown(midlet.strings[20]);
        // menuIcons[6] marks the sound toggle as on; selecting strings[5] swaps it to menuIcons[5]
        // and clears soundOn.
        assertSame(canvas.menuIcons[6], toggles.getImage(0));
        select(canvas, toggles, midlet.strings[5]);
        assertSame(canvas.menuIcons[5], toggles.getImage(0));
        assertFalse(midlet.soundOn);
        canvas.commandAction(canvas.okCommand, toggles);
        shown(midlet.strings[40]);
        // Exiting through the menu stores the setting, so the restarted MIDlet skips the sound
        // choice and goes straight to state 7 with option 0 off.
        select(canvas, canvas.mainMenu, midlet.strings[10]);

        restart();
        shown(null);
        assertEquals(7, midlet.controller.getState());
        assertFalse(midlet.controller.isOptionOn(0));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndReturn() {
        GameCanvas canvas = menu(false);
        select(canvas, canvas.mainMenu, midlet.strings[3]);
        assertEquals(midlet.strings[39], text(form(midlet.strings[3])));
        canvas.commandAction(canvas.okCommand, current());
        shown(midlet.strings[40]);
        select(canvas, canvas.mainMenu, midlet.strings[11]);
        assertEquals(midlet.strings[36] + "1.0.0\n(2004/08/23 14:38h)", text(form(midlet.strings[11])));
        canvas.commandAction(canvas.okCommand, current());
        shown(midlet.strings[40]);
    }

    @Test
    public void exitEndsTheMidlet() {
        GameCanvas canvas = menu(false);
        select(canvas, canvas.mainMenu, midlet.strings[10]);
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        // Exit also stops the loader thread and stores cfg as "0" for this sound-off run.
        assertNull(canvas.loaderThread);
        assertEquals("0", midlet.getSetting("cfg"));
    }

    @Test
    public void pauseStopsTheGameAndStartAppReturnsToTheMenu() {
        GameCanvas canvas = play(menu(false));
        midlet.pauseApp();
        // pauseApp drops the game thread; startApp then shows the menu with the continue entry
        // strings[1] first.
        assertNull(canvas.gameThread);
        midlet.startApp();
        shown(midlet.strings[40]);
        assertEquals(midlet.strings[1], canvas.mainMenu.getString(0));
    }

    private void keys(GameCanvas canvas, int... codes) {
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            canvas.keyReleased(codes[i]);
        }
    }

    @Test
    public void hiddenKeyCodeSkipsAndClearsTheLevel() {
        GameCanvas canvas = play(menu(false));
        // The first eight keys are the same each time; a final 8 moves to the next level and a
        // final 9 drops bricksLeft to 0.
        keys(canvas, '*', '4', '3', '6', '6', '4', '6', '4', '8');
        assertEquals(2, canvas.level);
        keys(canvas, '*', '4', '3', '6', '6', '4', '6', '4', '9');
        assertEquals(0, canvas.bricksLeft);
        // With one 4 left out, the sequence does nothing and the level stays 2.
        keys(canvas, '*', '4', '3', '6', '6', '4', '6', '8');
        assertEquals(2, canvas.level);

        // Mid-frame the game thread holds the canvas: the code waits for the frame to end
        Thread keyThread = new Thread(() -> keys(canvas, '*', '4', '3', '6', '6', '4', '6', '4', '8'));
        synchronized (canvas) {
            keyThread.start();
            sleep(300);
            // While the test holds the canvas lock, the key thread waits, so the level is still 2
            // after 300 ms; it changes only after the block ends.
            assertEquals(2, canvas.level);
        }
        waitFor("next level", () -> canvas.level == 3);
    }
}
