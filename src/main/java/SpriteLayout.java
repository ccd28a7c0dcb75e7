public final class SpriteLayout {
    public static final int[] anchors;
    public static final int[] sizes;
    public static final int[][] frames;

    public SpriteLayout() {
    }

    static {
        // Reads image 19, so it must be loaded before this class is first used, or the read throws.
        ImageCache.images[19].getHeight();
        anchors = new int[]{5, 73, 7, 86};
        sizes = new int[]{15, 5, 3, 4, 5, 4, 3};
        frames = new int[][]{null, null, {12, 0, 18, 0}, {11, 0, 14, 0}, {12, 8, 15, 8}, {12, 1, 18, 1}, {12, 0, 18, 0},
                {12, 0, 18, 0}, {6, 0, 12, 0}};
    }
}
