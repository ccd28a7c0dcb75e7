/*
 * Calls MessageBanner's static methods directly, with no game started. handleKey says whether the
 * banner takes a key, and consumeKey reports a taken key once. A soft key counts only with a label
 * on its side, and a hidden banner takes keys without leaving them pending. Showing or hiding,
 * clearing the texts or clearing the centre flag drops what was pending.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MessageBanner's soft-key and centre-key flags, which decide whether a key reaches the screen. */
public class MessageBannerTest {
    @Test
    public void softKeysCountOnlyWithALabelAndArePendingOnceUnlessHidden() {
        MessageBanner.setHidden(false);
        MessageBanner.setTexts("", "SELECT");
        // Key codes: -6 and -7 are the left and right soft keys, as in Game, and 53 and 49 are the
        // characters 5 and 1.
        assertFalse("no left label", MessageBanner.handleKey(-6));
        assertFalse(MessageBanner.consumeKey(-6));
        assertTrue(MessageBanner.handleKey(-7));
        assertTrue(MessageBanner.consumeKey(-7));
        assertFalse("consumed once", MessageBanner.consumeKey(-7));
        assertFalse("not a soft key", MessageBanner.handleKey(53));

        MessageBanner.setTexts("BACK", "SELECT");
        MessageBanner.setHidden(true);
        assertTrue("handled while hidden", MessageBanner.handleKey(-6));
        assertFalse("but not pending", MessageBanner.consumeKey(-6));

        MessageBanner.setHidden(false);
        MessageBanner.handleKey(-6);
        MessageBanner.setHidden(false);
        assertFalse("showing or hiding drops a pending key", MessageBanner.consumeKey(-6));
        MessageBanner.handleKey(-7);
        MessageBanner.clearTexts();
        assertFalse(MessageBanner.consumeKey(-7));
        assertFalse(MessageBanner.handleKey(-7));
    }

    @Test
    public void centreKeyCountsOnlyWhileTheCentreTextShows() {
        MessageBanner.setHidden(false);
        MessageBanner.showCenterText("");
        assertFalse(MessageBanner.handleKey(49));
        MessageBanner.showCenterText("1-MENU");
        assertTrue(MessageBanner.handleKey(49));
        assertTrue(MessageBanner.consumeKey(49));
        assertFalse(MessageBanner.consumeKey(49));
        MessageBanner.handleKey(49);
        MessageBanner.clearCenterPending();
        assertFalse(MessageBanner.consumeKey(49));
    }
}
