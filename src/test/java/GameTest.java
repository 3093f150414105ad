/*
 * Exercises the game canvas inside the harness. Some tests send key codes to the running game
 * thread and poll for the effect. Others stop that thread with pauseApp, write the brick grid and
 * ball array by hand, call updateGame directly, then check score, lives, grid and stored settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest extends MidletHarness {
    @Test
    public void loadingEndsAndAKeyOpensTheMenu() {
        GameCanvas canvas = menu(true);
        assertEquals(midlet.strings[40], current().getTitle());
        assertEquals(midlet.strings[28], canvas.mainMenu.getString(0));
    }

    @Test
    public void playStartsLevelOneAndTheKeysMoveAndLaunch() {
        GameCanvas canvas = play(menu(true));
        assertEquals(2, canvas.getState());
        assertEquals(1, canvas.level);
        assertEquals(3, canvas.lives);
        assertEquals(0, canvas.score);
        assertTrue(canvas.bricksLeft > 0);
        assertEquals(1, canvas.heldBallSide);
        assertEquals(0, canvas.ballCount);

        canvas.keyPressed(-4);
        waitFor("paddle moving right", () -> canvas.paddleX > 1024);
        canvas.keyReleased(-4);
        canvas.keyPressed(-5);
        waitFor("ball launched", () -> canvas.ballCount == 1 && canvas.heldBallSide == 0);
        canvas.keyReleased(-5);
    }

    // One brick at column 3, row 5, and one far away; the ball flies up into the first
    private void ballUnderBrick(GameCanvas canvas, int brick) {
        // Clearing the grid first makes bricksLeft = 2 match the two non-zero cells, and the far
        // brick at index 0 keeps one brick standing after the hit.
        java.util.Arrays.fill(canvas.brickGrid, (byte) 0);
        canvas.brickGrid[43] = (byte) brick;
        canvas.brickGrid[0] = 1;
        canvas.bricksLeft = 2;
        // x = 3*256+128 = 896, midway between 768 and 1024; y puts the ball's edge 10 units below
        // 6*256 = 1536, and dy = -20 carries it up past that line in one update.
        oneBall(canvas, 3 * 256 + 128, 6 * 256 + canvas.ballRadiusY + 10, -20);
    }

    private void oneBall(GameCanvas canvas, int x, int y, int dy) {
        // For ball 0, indices 0 to 3 hold x, y, the x step and the y step; heldBallSide 0 matches
        // the state after a launch.
        canvas.heldBallSide = 0;
        canvas.ballCount = 1;
        canvas.ballStates[0] = x;
        canvas.ballStates[1] = y;
        canvas.ballStates[2] = 0;
        canvas.ballStates[3] = dy;
    }

    @Test
    public void ballClearsBricksAndStrongBricksLoseALevel() {
        GameCanvas canvas = playPaused(true);
        ballUnderBrick(canvas, 1);
        // With the game thread stopped, only this call moves the ball; a brick of value 1 is
        // removed and scores 10.
        canvas.updateGame(83);
        assertEquals(0, canvas.brickGrid[43]);
        assertEquals(10, canvas.score);
        assertEquals(1, canvas.bricksLeft);
        assertTrue(canvas.ballStates[3] > 0);

        ballUnderBrick(canvas, 17);
        canvas.score = 0;
        canvas.updateGame(83);
        // A brick of value 17 stays: it drops to 9, scores 5 and bricksLeft stays 2.
        assertEquals(9, canvas.brickGrid[43]);
        assertEquals(5, canvas.score);
        assertEquals(2, canvas.bricksLeft);
    }

    @Test
    public void lastBallLostCostsALifeAndHoldsANewBall() {
        GameCanvas canvas = playPaused(true);
        // The ball starts 5 units short of 2816 + fieldHeightScaled - ballRadiusY and moves down
        // 30, so one update carries it past.
        oneBall(canvas, 200, 2816 + canvas.fieldHeightScaled - canvas.ballRadiusY - 5, 30);
        canvas.updateGame(83);
        assertEquals(0, canvas.ballCount);
        assertEquals(2, canvas.lives);
        assertEquals(1, canvas.heldBallSide);
    }

    @Test
    public void fireWithNoBricksLeftStartsAndStoresTheNextLevel() {
        GameCanvas canvas = playPaused(true);
        canvas.score = 120;
        canvas.bricksLeft = 0;
        // The fire press is acted on by the next updateGame, which with bricksLeft 0 starts level
        // 2.
        canvas.keyPressed(-5);
        canvas.updateGame(83);
        assertEquals(2, canvas.level);
        assertTrue(canvas.bricksLeft > 0);
        assertEquals("2", midlet.getSetting("lvl"));
        assertEquals("3", midlet.getSetting("liv"));
        assertEquals("120", midlet.getSetting("sco"));
    }

    @Test
    public void aHitPlaysItsSoundOnlyWithSoundOn() {
        GameCanvas canvas = playPaused(true);
        ballUnderBrick(canvas, 1);
        canvas.updateGame(83);
        int slot;
        // Stops at the first slot whose sound id is 81, or at playerCount if none matches.
        for (slot = 0; slot < canvas.playerCount && canvas.playerSounds[slot] != 81; slot++)
            ;
        assertTrue(slot < canvas.playerCount);
        assertNotNull(canvas.players[slot]);
        midlet.destroyApp(true);

        canvas = playPaused(false);
        ballUnderBrick(canvas, 1);
        canvas.updateGame(83);
        assertEquals(10, canvas.score);
        assertEquals(0, canvas.playerCount);
    }
}
