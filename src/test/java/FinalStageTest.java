/*
 * Uses the cheat to reach world 6 stage 4 and checks one drawing detail there by forcing a piece's
 * animation frame. It then wins with key 3 and follows the game into the credits. Progress must be
 * back at world 1 stage 1, both in memory and in record 2 of the "game" store, and the credits
 * must hand back to the main menu unaided.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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

        // The kind 4 piece at column 2, row 1, resting on frame 1, redraws the tile above it
        // (code 1, brown) over the top of its 20-px sprite (red).
        Object piece = ((Object[]) Game.field(canvas.levelScreen, "pieces"))[Game.cells()[13] - 1];
        Field frame = piece.getClass().getDeclaredField("frame");
        frame.setAccessible(true);
        // The private frame is set by reflection and put back to 0 right after the pixel check,
        // before the stage is played on.
        frame.setByte(piece, (byte) 1);
        // Pixel (23, 50) of the 128-px-wide frame, at index 50 * 128 + 23.
        assertEquals("the tile over the sprite's top", 0x5A3C1E, Game.frame()[50 * 128 + 23]);
        frame.setByte(piece, (byte) 0);

        Game.keys('3');
        assertTrue(Game.result());
        Game.keys(Game.RIGHT_SOFT);
        Game.await("the credits", () -> canvas.menuScreen != null && Game.state(canvas.menuScreen) == 4);
        MenuScreen menu = canvas.menuScreen;
        assertSame(GameText.creditsStrings[0], Game.field(menu, "currentList"));
        assertEquals(1, Progress.getWorld());
        assertEquals(1, Progress.getStage());
        assertArrayEquals(new byte[] {1, 1}, Game.record("game", 2));

        // The offset reaching 5 shows the credits scroll with no key pressed. The loop then allows
        // up to a minute for the last page, after which the state must be 0.
        Game.await("the credits to move on by themselves", () -> Game.number(menu, "scrollOffset") == 5);
        long end = System.currentTimeMillis() + 60000;
        while (Game.state(menu) == 4 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("the main menu after the last page", 0, Game.state(menu));
    }
}
