/*
 * Plays world 1 stage 1 and works the in-level menu through the level screen's screenState and
 * menuIndex. RULES opens the help list, which scrolls with 8 and closes with the left soft key. On
 * ARE YOU SURE? the right soft key returns to the menu and the left one carries out the choice.
 * MAIN MENU leaves the level, and QUIT on a second level ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: the in-level menu (key 1): MAIN MENU, RULES, QUIT, and the left soft key back to play. */
public class InLevelMenuTest {
    @Test
    public void inLevelMenuShowsRulesAsksBeforeLeavingAndQuits() throws Exception {
        GameScreen canvas = Game.start("memory");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Game.toMainMenu();
        LevelScreen level = Game.playFirstLevel();

        Game.keys('1');
        Game.await("the in-level menu", () -> Game.level() == 4);
        Game.keys('8');
        assertEquals("RULES", 2, index(level));
        Game.keys('5');
        Game.await("the rules", () -> Game.level() == 7);
        assertSame(GameText.helpStrings[0], Game.field(level, "menuItems"));
        Game.keys('8');
        assertEquals(5, Game.number(level, "listScroll"));
        Game.keys(Game.LEFT_SOFT);
        Game.await("the in-level menu", () -> Game.level() == 4);
        Game.keys(Game.LEFT_SOFT);
        Game.await("play", () -> Game.level() == 1);

        // Key 1 opens the menu at MAIN MENU, index 0, so 2 steps back past the start to the last
        // item, index 4.
        Game.keys('1', '2');
        assertEquals("2 from MAIN MENU wraps to QUIT", 4, index(level));
        Game.keys('5');
        Game.await("ARE YOU SURE?", () -> Game.level() == 5);
        Game.keys(Game.RIGHT_SOFT);
        Game.await("the in-level menu", () -> Game.level() == 4);
        Game.keys('8');
        assertEquals("8 from QUIT wraps to MAIN MENU", 0, index(level));
        Game.keys('5');
        Game.await("ARE YOU SURE?", () -> Game.level() == 5);
        Game.keys(Game.LEFT_SOFT);
        Game.await("the main menu", () -> canvas.menuScreen != null && Game.state(canvas.menuScreen) == 0);

        LevelScreen next = Game.playFirstLevel();
        Game.keys('1', '2', '5');
        Game.await("ARE YOU SURE?", () -> Game.level() == 5);
        assertEquals(4, index(next));
        Game.keys(Game.LEFT_SOFT);
        // The MIDlet's context turns null once it has ended, which is how the test sees QUIT take
        // effect.
        Game.await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    private static int index(LevelScreen level) throws Exception {
        return Game.number(level, "menuIndex");
    }
}
