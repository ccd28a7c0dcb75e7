/*
 * Starts with an empty memory record store, so the canvas reports failed loading and shows the
 * language list. Keys 8 then 5 pick language 1, which must be saved as {0, 1} in record 1 of
 * "states" and used for the main menu's first item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the first start, from the intro bar through the language list to the main menu. */
public class FirstStartTest {
    @Test
    public void firstStartAsksTheLanguageSavesItAndReachesTheMainMenu() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.await("the language list", () -> canvas.startScreen != null && Game.state(canvas.startScreen) == 3);
        assertTrue("no saved settings yet", canvas.isLoadFailed());

        Game.keys('8', '5');
        Game.await("the logo screen", () -> Game.state(canvas.startScreen) == 2);
        assertArrayEquals(new byte[] {0, 1}, Game.record("states", 1));
        assertEquals(1, canvas.getLanguageIndex());
        // Pure yellow pixels in the painted frame are taken as the drawn logo.
        assertTrue("the logo is drawn", Game.count(Game.frame(), 0xFFFF00) > 0);

        Game.keys('5');
        Game.await("the main menu", () -> canvas.menuScreen != null && Game.state(canvas.menuScreen) == 0);
        assertEquals(GameText.uiStrings[1][20], ((String[]) Game.field(canvas.menuScreen, "mainItems"))[0]);
    }
}
