import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: winning world 6 stage 4 resets progress and scrolls the credits, then the main menu. */
public class FinalStageTest {
    @Test
    public void lastStageResetsProgressAndScrollsTheCredits() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.toMainMenu();
        Game.keys('#', '3', '3', '7', '6', '#');
        Game.playFirstLevel();
        Game.keys('9');
        assertTrue(Game.result());
        Game.keys(Game.RIGHT_SOFT);
        Game.await("world 6 stage 4 in play", () -> Game.level() == 1 && Game.cells() != null);
        assertEquals(6, Progress.getWorld());
        assertEquals(4, Progress.getStage());

        Game.keys('3');
        assertTrue(Game.result());
        Game.keys(Game.RIGHT_SOFT);
        Game.await("the credits", () -> canvas.playScreen != null && Game.state(canvas.playScreen) == 4);
        MenuScreen menu = canvas.playScreen;
        assertSame(GameText.creditsStrings[0], Game.field(menu, "currentList"));
        assertEquals(1, Progress.getWorld());
        assertEquals(1, Progress.getStage());
        assertArrayEquals(new byte[] {1, 1}, Game.record("game", 2));

        Game.await("the credits to move on by themselves", () -> Game.number(menu, "scrollOffset") == 5);
        long end = System.currentTimeMillis() + 60000;
        while (Game.state(menu) == 4 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("the main menu after the last page", 0, Game.state(menu));
    }
}
