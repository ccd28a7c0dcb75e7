/*
 * Drives one game through the menus from a fresh in-memory start: a first PLAY reaches world 1
 * stage 1, and finishing that stage saves world 1 stage 2. A second PLAY then offers a choice. The
 * test checks that CONTINUE resumes stage 2, that NO on the delete warning leaves record 2 of the
 * game store as it was, and that YES resets it to world 1 stage 1 and starts that stage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: a first game loads world 1 stage 1; with progress saved past it PLAY offers CONTINUE and
 * NEW GAME, and NEW GAME asks before it starts over.
 */
public class PlayMenuTest {
    @Test
    public void playContinuesOrStartsOverAfterSavedProgress() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.toMainMenu();
        Game.keys('5');
        // Level 0 is the loading bar, so the level screen exists before level 1 is reached.
        Game.await("the loading bar", () -> canvas.levelScreen != null && Game.level() == 0);
        Game.await("world 1 stage 1 in play", () -> Game.level() == 1);
        // Record 2 of the game store holds the world, then the stage.
        assertArrayEquals(new byte[] {1, 1}, Game.record("game", 2));

        Game.walk('6', 1, 3);
        Game.keys(Game.RIGHT_SOFT);
        assertTrue(Game.result());
        Game.keys(Game.RIGHT_SOFT);
        Game.await("stage 2 in play", () -> Game.level() == 1 && Game.cells()[34] != 0);
        toMainMenu(canvas);

        Game.keys('5');
        Game.await("CONTINUE and NEW GAME", () -> Game.state(canvas.menuScreen) == 1);
        Game.keys('5');
        Game.await("stage 2 in play", () -> canvas.levelScreen != null && Game.level() == 1);
        assertEquals(2, Progress.getStage());
        toMainMenu(canvas);

        // Held in a local so the waits below all read the same menu object.
        MenuScreen menu = canvas.menuScreen;
        Game.keys('5', '8', '5');
        Game.await("THE CURRENT GAME WILL BE DELETED", () -> Game.state(menu) == 8);
        Game.keys(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.state(menu) == 0);
        // Still world 1 stage 2, the progress saved before the warning.
        assertArrayEquals("NO keeps the progress", new byte[] {1, 2}, Game.record("game", 2));

        Game.keys('5', '8', '5');
        Game.await("THE CURRENT GAME WILL BE DELETED", () -> Game.state(menu) == 8);
        // The left soft key answers YES here, the other key from the NO pressed above.
        Game.keys(Game.LEFT_SOFT);
        Game.await("world 1 stage 1 in play", () -> canvas.levelScreen != null && Game.level() == 1);
        assertEquals(1, Progress.getStage());
        assertArrayEquals(new byte[] {1, 1}, Game.record("game", 2));
    }

    /** In a level: 1, MAIN MENU, YES. */
    private static void toMainMenu(GameScreen canvas) throws Exception {
        Game.keys('1', '5', Game.LEFT_SOFT);
        // The menu screen is checked for null first, since the wait can begin while the level is
        // still showing.
        Game.await("the main menu", () -> canvas.menuScreen != null && Game.state(canvas.menuScreen) == 0);
    }
}
