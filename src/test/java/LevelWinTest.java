/*
 * Plays world 1 stage 1 with one step right and the right soft key, then checks the win banner by
 * counting white pixels on row 32. NEXT must load stage 2 and save it as {1, 2} in record 2 of the
 * "game" store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** World 1 stage 1 is won by one step right and a push; NEXT loads stage 2 and saves it. */
public class LevelWinTest {
    @Test
    public void stepAndPushWinsTheFirstStageAndNextLoadsTheSecond() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.toMainMenu();
        LevelScreen level = Game.playFirstLevel();

        Game.walk('6', 1, 3);
        Game.keys(Game.RIGHT_SOFT);
        assertTrue("the driver fell last", Game.result());
        assertEquals("YOU WIN: two words of three 5-px glyphs overlapping by one", 26, Game.whiteOnRow(32));
        assertEquals(2, Progress.getStage());

        Game.keys(Game.RIGHT_SOFT);
        Game.await("stage 2 in play", () -> Game.level() == 1 && Game.cells()[34] != 0);
        assertEquals(1, Progress.getWorld());
        assertEquals(2, Progress.getStage());
        assertArrayEquals(new byte[] {1, 2}, Game.record("game", 2));
        // The same LevelScreen object serves the next stage.
        assertTrue(canvas.levelScreen == level);
    }
}
