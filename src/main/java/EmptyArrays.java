/**
 * Shared zero-length arrays kept in two separate fields.
 */
public final class EmptyArrays {
    public static final int[] emptyIntsA = new int[0];
    public static final int[] emptyIntsB = new int[0];
}
