import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless mode, with memory record stores
public abstract class MidletHarness {
    protected TrialMidlet midlet;

    protected TrialMidlet start() {
        return start("TrialMidlet");
    }

    protected TrialMidlet start(String midletClass) {
        // The system class loader lets nested test MIDlets load by name; the manifest serves as
        // the JAD properties.
        Headless.main(new String[] {"--usesystemclassloader", midletClass, "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        return midlet = (TrialMidlet) MIDletBridge.getCurrentMIDlet();
    }

    // Ends the MIDlet as the phone does and starts it again, with the same record stores
    protected TrialMidlet restart() {
        // The record stores are kept in memory across this, so stored data outlives the restart.
        midlet.destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return midlet = (TrialMidlet) MIDletBridge.getCurrentMIDlet();
    }

    // Starts, answers the sound choice list, waits for loading to end and opens the menu with a key
    protected GameCanvas menu(boolean sound) {
        start();
        // strings[8] turns sound on, and strings[9] turns it off.
        select(midlet, (List) shown(midlet.strings[4]), midlet.strings[sound ? 8 : 9]);
        return openMenu();
    }

    protected GameCanvas openMenu() {
        waitFor("loading", () -> midlet.controller.loaded);
        // Any key ends the loading screen; -5 is fire.
        midlet.controller.keyPressed(-5);
        midlet.controller.keyReleased(-5);
        shown(midlet.strings[40]);
        return midlet.controller;
    }

    // Chooses Play (or Continue) from the menu
    protected GameCanvas play(GameCanvas canvas) {
        // playLabel is Play or Continue, whichever the menu shows.
        select(canvas, canvas.mainMenu, canvas.playLabel);
        shown(null);
        waitFor("game", () -> canvas.getState() == 2);
        return canvas;
    }

    // Plays, then stops the game thread so that a test drives updateGame itself
    protected GameCanvas playPaused(boolean sound) {
        GameCanvas canvas = play(menu(sound));
        // pauseApp stops the game thread; the sleep lets a frame in progress finish.
        midlet.pauseApp();
        sleep(300);
        return canvas;
    }

    protected void select(CommandListener listener, List list, String item) {
        // If the item is missing, the selection stays as it was and the assertion names the item.
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(item))
                list.setSelectedIndex(i, true);
        assertEquals(item, list.getString(list.getSelectedIndex()));
        // Sends the select command as the phone would.
        listener.commandAction(List.SELECT_COMMAND, list);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    // Waits (the display changes through the event queue) until the shown screen has the title, null for the canvas
    protected Displayable shown(String title) {
        waitFor("screen " + title, () -> current() != null && (title == null ? current() == midlet.controller : title.equals(current().getTitle())));
        return current();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // At most 200 waits of 50 ms, about 10 seconds; the check after the loop gives the last
        // wait its turn.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            sleep(50);
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out waiting for " + what);
    }

    @After
    public void end() {
        // A MIDlet whose canvas was never made has nothing for this to end.
        if (midlet != null && midlet.controller != null)
            midlet.destroyApp(true);
    }
}
