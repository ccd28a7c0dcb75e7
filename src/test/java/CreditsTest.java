/*
 * Opens CREDITS from the main menu with keys 2, 2 and 5, and compares the second credits line with
 * the version the MIDlet reads from its descriptor. It then leaves with 8 and the left soft key.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: CREDITS lists the credits, the second line "V " and the MIDlet-Version. */
public class CreditsTest {
    @Test
    public void creditsShowTheVersionFromTheDescriptor() throws Exception {
        GameScreen canvas = Game.start("memory");
        Game.toMainMenu();
        MenuScreen menu = canvas.menuScreen;

        Game.keys('2', '2', '5');
        Game.await("the credits", () -> Game.state(menu) == 4);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        String[] lines = (String[]) Game.field(menu, "currentList");
        assertEquals("V " + midlet.getAppProperty("MIDlet-Version"), lines[1]);
        // Pins the value too, so a missing property, which would read "V null", cannot pass.
        assertEquals("V 1.0.0", lines[1]);

        Game.keys('8', Game.LEFT_SOFT);
        Game.await("the main menu", () -> Game.state(menu) == 0);
    }
}
