/*
 * Works the main menu through MenuScreen's selectedIndex, state and listIndex. Key 2 at PLAY wraps
 * to the last item, and two presses of 8 land on LANGUAGE. Choosing the last language must set the
 * canvas's language, save {0, 5} in record 1 of "states" and rebuild mainItems from that
 * language's strings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the main menu cycles with 2/8, and LANGUAGE changes every text and saves the choice. */
public class MainMenuTest {
    @Test
    public void menuCyclesAndLanguageChoiceChangesTheTextsAndIsSaved() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.toMainMenu();
        MenuScreen menu = canvas.menuScreen;

        Game.keys('2');
        assertEquals("2 from PLAY wraps to QUIT", 4, selected(menu));
        Game.keys('8', '8');
        assertEquals("LANGUAGE", 1, selected(menu));

        Game.keys('5');
        Game.await("the language list", () -> Game.state(menu) == 5);
        Game.keys('2');
        assertEquals("2 from the first language wraps to the last", 5, Game.number(menu, "listIndex"));
        Game.keys('5');
        Game.await("the main menu", () -> Game.state(menu) == 0);

        assertEquals(5, canvas.getLanguageIndex());
        assertArrayEquals(new byte[] {0, 5}, Game.record("states", 1));
        String[] items = (String[]) Game.field(menu, "mainItems");
        for (int i = 0; i < items.length; i++) {
            // The main items, in order, are ui strings 20, 29, 26, 27 and 22 of the chosen
            // language.
            assertEquals(GameText.uiStrings[5][new int[] {20, 29, 26, 27, 22}[i]], items[i]);
        }
    }

    private static int selected(MenuScreen menu) throws Exception {
        return Game.number(menu, "selectedIndex");
    }
}
