/**
 * Cosine and sine per degree as 16.16 fixed-point factors, for the ring and circle outlines.
 * Both tables are empty here.
 */
public final class EmptyArrays {
    public static final int[] cosines = new int[0];
    public static final int[] sines = new int[0];
}
