/*
 * Drives the real game through its key handlers. At the main menu it types a wrong code and then
 * the right one three times, checking the canvas's cheat flag after each try. It then uses the
 * cheat keys in two stages and checks the progress held in memory and in the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: # 3 3 7 6 # at the main menu toggles the cheat; then 3 wins a level and 9 jumps to world 6. */
public class CheatTest {
    @Test
    public void cheatCodeTogglesAndWinsLevels() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.toMainMenu();

        Game.keys('#', '3', '3', '7', '7', '#');
        assertFalse("a wrong code does nothing", canvas.isCheatEnabled());
        Game.keys('#', '3', '3', '7', '6', '#');
        assertTrue(canvas.isCheatEnabled());
        // Counts pure black pixels in a freshly painted frame as the sign that the banner is
        // drawn.
        assertTrue("the banner shows", Game.count(Game.frame(), 0x000000) > 0);
        Game.keys('#', '3', '3', '7', '6', '#');
        assertFalse(canvas.isCheatEnabled());
        Game.keys('#', '3', '3', '7', '6', '#');
        assertTrue(canvas.isCheatEnabled());

        Game.playFirstLevel();
        Game.keys('3');
        assertTrue(Game.result());
        assertEquals(2, Progress.getStage());
        Game.keys(Game.RIGHT_SOFT);
        Game.await("stage 2 in play", () -> Game.level() == 1 && Game.cells()[34] != 0);

        Game.keys('9');
        assertTrue(Game.result());
        assertEquals(6, Progress.getWorld());
        assertEquals(4, Progress.getStage());
        assertArrayEquals(new byte[] {6, 4}, Game.record("game", 2));
    }
}
