import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless mode, with memory record stores
public abstract class MidletHarness {
    protected TrialMidlet midlet;

    protected TrialMidlet start() {
        Headless.main(new String[] {"--usesystemclassloader", "TrialMidlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        return midlet = (TrialMidlet) MIDletBridge.getCurrentMIDlet();
    }

    // Ends the MIDlet as the phone does and starts it again, with the same record stores
    protected TrialMidlet restart() {
        midlet.destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return midlet = (TrialMidlet) MIDletBridge.getCurrentMIDlet();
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
        try {
            for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
                Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out waiting for " + what);
    }

    @After
    public void end() {
        if (midlet != null && midlet.controller != null)
            midlet.destroyApp(true);
    }
}
