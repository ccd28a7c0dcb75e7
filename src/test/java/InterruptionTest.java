/*
 * Calls pauseApp on the running MIDlet twice. During play, the painted frame must hold nothing but
 * sky blue and white. On the result screen, the test holds the game thread's monitor, which keeps
 * the paused thread BLOCKED before its wait. The 5 sent at that point must still resume the game,
 * as the following NEXT and the load of stage 2 show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 9: pauseApp shows GAME INTERRUPTED / PRESS 5 / TO RESUME, and only 5 resumes, also when 5
 * comes before the paused game thread has reached its wait.
 */
public class InterruptionTest {
    @Test
    public void hiddenCanvasShowsTheInterruptionAndFiveResumes() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.toMainMenu();
        Game.playFirstLevel();

        ((PenguinFeverMidlet) MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue(canvas.isHidden());
        int[] frame = Game.frame();
        assertEquals("only the sky and three lines of text", 128 * 128, Game.count(frame, 0x74B5FD) + Game.count(frame, 0xFFFFFF));
        assertTrue(Game.count(frame, 0xFFFFFF) > 0);

        Game.keys('6');
        // The penguin starts at column 0, so it still standing there shows key 6 did not walk it.
        assertEquals("keys other than 5 do nothing", 0, Game.number(Game.walker(), "col"));
        Game.keys('5');
        Game.await("the game again", () -> !canvas.isHidden());
        Game.walk('6', 1, 3);

        Game.keys(Game.RIGHT_SOFT);
        assertTrue(Game.result());
        Thread loop = (Thread) Game.field(canvas, "gameThread");
        synchronized (loop) {
            ((PenguinFeverMidlet) MIDletBridge.getCurrentMIDlet()).pauseApp();
            Game.await("the paused loop on its way to wait", () -> loop.getState() == Thread.State.BLOCKED);
            canvas.keyPressed('5');
            canvas.keyReleased('5');
        }
        Game.keys(Game.RIGHT_SOFT);
        Game.await("stage 2 in play", () -> Game.level() == 1 && Game.cells()[34] != 0);
    }
}
