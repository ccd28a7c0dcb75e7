/*
 * Calls LevelScreen's private loadLevel by reflection on the level in play and reads back its
 * tileCodes and cellStates. The tests decode hand-made tables, load all 24 stages of the six world
 * classes, and probe the board's edges. Each load replaces the live level's board, so every test
 * shares and changes one level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LevelScreen's level tables: (cell, code) pairs with run lengths and +100 cells, on a live level;
 * and the board's edges on such tables.
 */
public class LevelTablesTest {
    private static LevelScreen level;
    private static Method loadLevel;

    @BeforeClass
    public static void playTheFirstLevel() throws Exception {
        Game.start("memory");
        Game.toMainMenu();
        level = Game.playFirstLevel();
        loadLevel = LevelScreen.class.getDeclaredMethod("loadLevel", byte[].class, byte[].class);
        loadLevel.setAccessible(true);
    }

    /**
     * Clones the array so what a test holds no longer depends on the level's field.
     */
    private static byte[] tiles(byte[] table, byte[] actors) throws Exception {
        loadLevel.invoke(level, table, actors);
        return ((byte[]) Game.field(level, "tileCodes")).clone();
    }

    @Test
    public void pairsRunLengthsAndHundredsDecode() throws Exception {
        // Traced: (12, 5) followed by the count 3 fills cells 12 to 14 with 5, and (40, 7) sets
        // cell 40. The actor pairs put 1 in cell 33 and 9 in cell 35.
        byte[] tiles = tiles(new byte[] {12, 5, 3, 40, 7}, new byte[] {33, 1, 35, 9});
        byte[] expected = new byte[88];
        expected[12] = expected[13] = expected[14] = 5;
        expected[40] = 7;
        assertArrayEquals(expected, tiles);
        assertEquals(1, Game.cells()[33]);
        assertEquals(9, Game.cells()[35]);
        assertEquals("cells not listed are emptied", 0, Game.cells()[44]);

        // Traced: 103 stands for cell 3, (109, 6) with count 2 fills cells 9 and 10, and (13, 1)
        // sets cell 13. An empty actor table is accepted.
        tiles = tiles(new byte[] {103, 4, 109, 6, 2, 13, 1}, new byte[0]);
        expected = new byte[88];
        expected[3] = 4;
        expected[9] = expected[10] = 6;
        expected[13] = 1;
        assertArrayEquals("cells under 12 are written plus 100", expected, tiles);
    }

    @Test
    public void everyStageHasOnePenguinOnGroundAndOneDriver() throws Exception {
        byte[][][][] tables = {
            {new World1Stages().tiles, new World1Stages().actors},
            {new World2Stages().tiles, new World2Stages().actors},
            {new World3Stages().tiles, new World3Stages().actors},
            {new World4Stages().tiles, new World4Stages().actors},
            {new World5Stages().tiles, new World5Stages().actors},
            {new World6Stages().tiles, new World6Stages().actors}};
        for (int world = 0; world < 6; world++) {
            for (int stage = 0; stage < 4; stage++) {
                String name = "stage " + (world + 1) + "-" + (stage + 1);
                byte[] tiles = tiles(tables[world][0][stage], tables[world][1][stage]);
                int starts = 0;
                int drivers = 0;
                for (int cell = 0; cell < 88; cell++) {
                    if (Game.cells()[cell] == 1) {
                        starts++;
                        // Cell state 1 marks the penguin, and the tile one row below it, 11 cells
                        // further on, must be ground.
                        assertTrue(name + ": the penguin stands on ground", TileRenderer.isInTileSetB(tiles[cell + 11]));
                    } else if (Game.cells()[cell] == 9) {
                        drivers++;
                    }
                }
                assertEquals(name, 1, starts);
                assertEquals(name, 1, drivers);
            }
        }
    }

    @Test
    public void checksStopAtTheBoardsEdges() throws Exception {
        // A gap in the last column between ground on its left and ground at the start of the next
        // row has no right neighbour, so it does not block.
        tiles(new byte[] {20, 2, 22, 2}, new byte[0]);
        // 20 is column 9 of row 1 and 22 is column 0 of row 2, so the gap sits at column 10, the
        // last.
        assertFalse(level.isBlockedCell((byte) 10, (byte) 1));

        // A ladder from under the penguin (column 0, row 3) down to the bottom row: the climb
        // ends there.
        tiles(new byte[] {44, 10, 55, 10, 66, 10, 77, 10}, new byte[0]);
        // Code 10 at cells 44, 55, 66 and 77 puts the ladder in column 0 from row 4 to row 7, so 8
        // must leave the penguin at row 7.
        Game.walk('8', 0, 7);
    }
}
