/*
 * Checks the QUIT confirmation: NO returns to the main menu with pendingState back at -2, and
 * after QUIT is chosen again, YES ends the MIDlet and leaves the canvas with no menu screen.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: QUIT asks ARE YOU SURE?; NO returns to the menu, YES ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitAsksAndYesEndsTheMidlet() throws Exception {
        GameScreen canvas = Game.start("memory");
        // Taken before quitting so the MIDlet's context can still be looked up once it ends.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Game.toMainMenu();
        MenuScreen menu = canvas.menuScreen;

        Game.keys('2', '5');
        Game.await("ARE YOU SURE?", () -> Game.state(menu) == 7);
        Game.keys(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.state(menu) == 0 && Game.number(menu, "pendingState") == -2);
        // Presses '2' until the selection is back on index 4, from which '5' brings up the prompt
        // again.
        while (Game.number(menu, "selectedIndex") != 4) {
            Game.keys('2');
        }

        Game.keys('5');
        Game.await("ARE YOU SURE?", () -> Game.state(menu) == 7);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Game.keys(Game.LEFT_SOFT);
        Game.await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertNull(canvas.menuScreen);
    }
}
