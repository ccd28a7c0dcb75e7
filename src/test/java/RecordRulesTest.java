/*
 * Tests the save rules directly on the running MIDlet's record stores. In the game store, record 1
 * holds the best stars and record 2 the current world and stage, while the states store holds the
 * settings. Each test starts from deleted stores and blank star arrays, so loadGame writes fresh
 * records. advanceStage is traced through a step within a world, a step past stage four into the
 * next world, and the stop after world six.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Progress.advanceStage and SaveStore's records, on the running MIDlet's record stores. */
public class RecordRulesTest {
    /**
     * The blank star array: 0 first and last, -1 in the fourteen between; the tests read index
     * world minus one as that world's best stage.
     */
    private static final byte[] FRESH = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};

    @BeforeClass
    public static void startTheMidlet() throws Exception {
        // Started once for the whole class; the tests share this MIDlet and only reset its stores
        // and arrays.
        Game.start("memory");
    }

    @Before
    public void emptyStores() throws Exception {
        for (String name : new String[] {"states", "game"}) {
            try {
                // Deleting both stores makes the next loadGame act as on a first run.
                RecordStore.deleteRecordStore(name);
            } catch (Exception none) {
                // not made yet
            }
        }
        // Copied in place so the static arrays start blank before loadGame runs.
        System.arraycopy(FRESH, 0, Progress.stageStars, 0, 16);
        System.arraycopy(FRESH, 0, Progress.bestStars, 0, 16);
        SaveStore.loadGame();
    }

    @Test
    public void advanceStageMovesOnWithinAWorldAcrossStageFourAndStopsAfterWorldSix() throws Exception {
        Progress.setWorld((byte) 2);
        Progress.setStage((byte) 2);
        // From world 2 stage 2, the stage becomes 3, bestStars[1] takes the finished stage 2, and
        // both records are written at once.
        assertTrue(Progress.advanceStage());
        assertEquals(3, Progress.getStage());
        assertEquals(2, Progress.bestStars[1]);
        assertArrayEquals(new byte[] {2, 3}, Game.record("game", 2));
        assertArrayEquals(Progress.bestStars, Game.record("game", 1));

        Progress.setStage((byte) 4);
        // Finishing stage 4 sets bestStars[1] to 4, moves to world 3 stage 1, and marks that world
        // reached with 1 in bestStars[2].
        assertTrue(Progress.advanceStage());
        assertEquals(3, Progress.getWorld());
        assertEquals(1, Progress.getStage());
        assertEquals(4, Progress.bestStars[1]);
        assertEquals("the next world is reached", 1, Progress.bestStars[2]);
        assertArrayEquals(new byte[] {3, 1}, Game.record("game", 2));

        Progress.setWorld((byte) 6);
        Progress.setStage((byte) 4);
        // After world 6 stage 4, false comes back, yet the stage still moves to 5 and is saved.
        assertFalse("no world after the sixth", Progress.advanceStage());
        assertEquals(6, Progress.getWorld());
        assertEquals(5, Progress.getStage());
        assertArrayEquals(new byte[] {6, 5}, Game.record("game", 2));
    }

    @Test
    public void bestStageOnlyRises() {
        Progress.setWorld((byte) 1);
        Progress.setStage((byte) 3);
        Progress.advanceStage();
        Progress.setStage((byte) 1);
        Progress.advanceStage();
        // stageStars keeps the last finish, 1, while bestStars keeps 3 because a lower finish does
        // not replace it.
        assertEquals("the stage last finished", 1, Progress.stageStars[0]);
        assertEquals("the best stays", 3, Progress.bestStars[0]);
    }

    @Test
    public void firstLoadWritesFreshRecordsAndResetGameStartsOver() throws Exception {
        assertArrayEquals(FRESH, Game.record("game", 1));
        assertArrayEquals(new byte[] {1, 1}, Game.record("game", 2));

        Progress.setWorld((byte) 4);
        Progress.setStage((byte) 2);
        byte[] stars = FRESH.clone();
        stars[3] = 2;
        SaveStore.saveGame(stars);
        // Changed before loading to show that loadGame restores the world from record 2.
        Progress.setWorld((byte) 1);
        assertArrayEquals(stars, SaveStore.loadGame());
        assertEquals("progress comes back from record 2", 4, Progress.getWorld());
        assertEquals(2, Progress.getStage());

        SaveStore.resetGame();
        assertEquals(1, Progress.getWorld());
        assertEquals(1, Progress.getStage());
        assertArrayEquals(FRESH, Game.record("game", 1));
        assertArrayEquals(new byte[] {1, 1}, Game.record("game", 2));
    }

    @Test
    public void settingsHoldOneTwoByteRecord() throws Exception {
        assertNull("nothing saved yet", SaveStore.loadState());
        SaveStore.saveState(new byte[] {1, 3, 9});
        // Only the first two of the three bytes are kept.
        assertArrayEquals(new byte[] {1, 3}, SaveStore.loadState());
        SaveStore.saveState(new byte[] {0, 4});
        assertArrayEquals(new byte[] {0, 4}, SaveStore.loadState());
        RecordStore states = RecordStore.openRecordStore("states", false);
        // The second save replaced the record rather than adding one.
        assertEquals(1, states.getNumRecords());
        states.closeRecordStore();
    }
}
