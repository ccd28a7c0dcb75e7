/*
 * Wins stages 1 and 2 with the cheat key 3 to reach stage 3, waiting after each move until the
 * penguin stands idle. The penguin then presses 2 where it starts at column 0, walks right to
 * column 6, climbs from row 4 to row 2 and comes back down.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the penguin climbs a ladder with 2 and comes back down with 8 (world 1 stage 3). */
public class LadderTest {
    @Test
    public void penguinClimbsUpAndDownALadder() throws Exception {
        Game.start("memory");
        Game.toMainMenu();
        Game.keys('#', '3', '3', '7', '6', '#');
        Game.playFirstLevel();
        for (int stage = 2; stage <= 3; stage++) {
            Game.keys('3');
            Game.result();
            Game.keys(Game.RIGHT_SOFT);
            Game.await("the next stage in play", () -> Game.level() == 1 && Game.cells() != null);
        }
        assertEquals(3, Progress.getStage());

        Game.walk('2', 0, 4);
        for (int col = 1; col <= 6; col++) {
            Game.walk('6', col, 4);
        }
        Game.walk('2', 6, 2);
        Game.walk('8', 6, 4);
    }
}
