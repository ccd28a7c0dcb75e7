public final class World1Stages {
    public byte[][] tiles;
    public byte[][] actors;

    /**
     * Row i of tiles and row i of actors describe the same stage; each stage's actors need exactly
     * one code 1 and one code 9.
     */
    public World1Stages() {
        // Each row is one stage's tile list; rows are read as flat byte lists of varying length.
        this.tiles = new byte[][]{{44, 2, 11}, {44, 2, 5, 49, 3, 72, 1, 73, 2, 4}, {28, 4, 38, 1, 39, 9, 40, 2, 4, 50, 10, 55, 2, 7, 62, 3}, {18, 4, 28, 1, 29, 9, 30, 2, 31, 3, 40, 10, 50, 1, 51, 2, 4, 56, 1, 57, 2, 3, 60, 3}};
        // Actor rows are laid out like the tile rows, four sets with varying lengths.
        this.actors = new byte[][]{{33, 1, 35, 2, 36, 2, 37, 2, 38, 2, 39, 2, 40, 2, 41, 2, 42, 9}, {33, 1, 34, 2, 35, 2, 36, 2, 37, 2, 62, 2, 63, 2, 64, 9}, {29, 2, 30, 2, 31, 2, 44, 1, 45, 9, 46, 2, 47, 2, 48, 2}, {17, 2, 18, 2, 19, 2, 20, 2, 43, 1, 45, 9, 46, 2, 47, 2, 48, 2, 49, 2}};
    }
}
