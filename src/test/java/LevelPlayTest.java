/*
 * Plays world 1 stage 1 and follows row 3 of the board through cellStates, copied from cells 34 to
 * 43. The penguin takes piece 1 with 5, swaps it for piece 2 and drops piece 2 in the empty column
 * 1. That leaves a gap, so the push with the right soft key loses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 7: walk, take, swap, drop and push; a broken chain loses, the left soft key gives back the
 * board as it was before the push and the right soft key the stage afresh.
 */
public class LevelPlayTest {
    private static final byte[] ROW_3_START = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0};

    @Test
    public void takeSwapDropPushLoseRetryAndRestart() throws Exception {
        Game.start("memory");
        Game.toMainMenu();
        Game.playFirstLevel();
        assertArrayEquals(ROW_3_START, row3());

        Game.walk('4', 0, 3);
        Game.walk('4', 0, 3);
        // A second 4 at column 0 must not move the penguin, and the walker records mode 3.
        assertEquals("no ground past the left edge", 3, Game.number(Game.walker(), "mode"));
        Game.walk('6', 0, 3);
        Game.walk('6', 1, 3);
        Game.walk('6', 2, 3);
        Game.walk('5', 2, 3);
        assertNotNull("carrying the first piece", Game.field(Game.walker(), "sprite"));
        // Cell 35 is where piece 1 stood, so taking it leaves 0.
        assertEquals(0, Game.cells()[35]);

        Game.walk('6', 3, 3);
        Game.walk('5', 3, 3);
        assertEquals("the carried piece stands where the second was", 1, Game.cells()[36]);

        Game.walk('4', 3, 3);
        Game.walk('4', 2, 3);
        Game.walk('4', 1, 3);
        Game.walk('5', 1, 3);
        assertNull(Game.field(Game.walker(), "sprite"));
        // Piece 1 went from column 2 to column 3 and piece 2 from column 3 to column 1, leaving
        // the gap at column 2.
        byte[] beforePush = {2, 0, 1, 3, 4, 5, 6, 7, 8, 0};
        assertArrayEquals(beforePush, row3());

        Game.walk('4', 0, 3);
        Game.walk('6', 0, 3);
        Game.keys(Game.RIGHT_SOFT);
        assertFalse("the gap stops the chain", Game.result());
        assertEquals("YOU LOSE", 13 + 17, Game.whiteOnRow(32));

        Game.keys(Game.LEFT_SOFT);
        Game.await("play again", () -> Game.level() == 1);
        assertArrayEquals(beforePush, row3());

        Game.keys(Game.RIGHT_SOFT);
        assertFalse(Game.result());
        Game.keys(Game.RIGHT_SOFT);
        // Cell 35 back at 1 marks the reload, since the retried board still had 0 there.
        Game.await("the stage afresh", () -> Game.level() == 1 && Game.cells()[35] == 1);
        assertArrayEquals(ROW_3_START, row3());
    }

    private static byte[] row3() throws Exception {
        return Arrays.copyOfRange(Game.cells(), 34, 44);
    }
}
