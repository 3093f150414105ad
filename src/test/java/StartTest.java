/*
 * Checks the first steps of a start: the sound choice list, the string table loaded at start, and
 * a start whose canvas cannot be made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends MidletHarness {
    @Test
    public void startShowsTheSoundChoiceList() {
        start();
        List list = (List) shown(midlet.strings[4]);
        assertEquals(2, list.size());
        assertEquals(midlet.strings[8], list.getString(0));
        assertEquals(midlet.strings[9], list.getString(1));
    }

    @Test
    public void soundChoiceSetsSoundAndShowsLoading() {
        start();
        select(midlet, (List) shown(midlet.strings[4]), midlet.strings[9]);
        // Choosing strings[9] turns sound off both in the canvas option and in soundOn, and the
        // canvas is in state 7.
        assertFalse(midlet.controller.isOptionOn(midlet.controller.sfxIndex));
        assertFalse(midlet.soundOn);
        assertEquals(7, midlet.controller.getState());
        shown(null);
        // Ended so that the second start below gets a new MIDlet and answers the list again.
        midlet.destroyApp(true);

        start();
        select(midlet, (List) shown(midlet.strings[4]), midlet.strings[8]);
        assertTrue(midlet.soundOn);
        assertEquals(7, midlet.controller.getState());
    }

    @Test
    public void stringsComeFromTheDefaultFile() {
        start();
        assertEquals(41, midlet.strings.length);
        assertEquals("Bricks", midlet.strings[40]);
        assertNull(midlet.strings[0]);
    }

    // The canvas can't be made: the start stops there, and the phone can still end the MIDlet
    public static class NoCanvasMidlet extends TrialMidlet {
        public GameCanvas createController() throws IOException {
            // Failing here leaves controller null, which MidletHarness.end checks before calling
            // destroyApp.
            throw new IOException();
        }
    }

    @Test
    public void aStartWithNoCanvasCanStillBeEnded() {
        start("StartTest$NoCanvasMidlet");
        assertNull(midlet.controller);
        midlet.destroyApp(true);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
