/*
 * Opens RULES from the main menu and checks that the list shown is the first help text.
 * scrollOffset then moves five lines a press. It stays 0 going up from the start and stops at the
 * text's length minus five going down. From there it goes back five, and the left soft key returns
 * to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 3: RULES shows the help text five lines a page, 2/8 page, the left soft key goes back. */
public class RulesTest {
    @Test
    public void rulesPageByFiveAndGoBack() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.toMainMenu();
        MenuScreen menu = canvas.menuScreen;

        Game.keys('8', '8', '5');
        Game.await("the rules", () -> Game.state(menu) == 3);
        assertSame(GameText.helpStrings[0], Game.field(menu, "currentList"));

        Game.keys('2');
        assertEquals("no page before the first", 0, offset(menu));
        Game.keys('8');
        assertEquals(5, offset(menu));
        // Five more presses run past the end, so the offset has to stop at the last page.
        for (int i = 0; i < 5; i++) {
            Game.keys('8');
        }
        assertEquals("the last page stays the last", GameText.helpStrings[0].length - 5, offset(menu));
        Game.keys('2');
        assertEquals(GameText.helpStrings[0].length - 10, offset(menu));

        Game.keys(Game.LEFT_SOFT);
        Game.await("the main menu", () -> Game.state(menu) == 0);
    }

    private static int offset(MenuScreen menu) throws Exception {
        return Game.number(menu, "scrollOffset");
    }
}
