/*
 * Animates one piece on a grid level 11 columns wide and runs its movement as a state machine
 * chosen by its kind. A start method (startMove, startUp, startDown or turn) picks a state, seeds
 * the timer and sets active. update then advances the frame each time delayMs has elapsed and runs
 * a collision check on reaching frame 1. At the end of the state's pose row it calls
 * dispatchState, whose per-kind step method moves column and row and chooses the next state from
 * LevelScreen cell probes. paint and paintAt draw the current pose triple from a horizontal strip
 * image, and a static toggle shared by every instance alternates visibility across restarts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedActor {

    private LevelScreen level = null;

    /**
     * Kind 2 poses. The row index is the state, and each row is a run of triples: a 1-based frame
     * number in the strip image, then x and y offsets in pixels, so a 9-byte row animates over 3
     * frames. Row 29 instead holds two frame numbers read by paintAt, and row 30 is the state 30
     * animation. paint and update index the current state's row directly, so no state whose row is
     * null may become current.
     */
    private static final byte[][] poseTableA = {
            {1, 0, 0, 2, 5, 0, 4, -5, 0, 3, -12, 0}, {4, -12, 0, 4, -12, 0, 4, -12, 0}, {3, -12, 4, 3, -12, 8, 3, -12, 12},
            {3, -12, 4, 3, -12, 8, 3, -12, 12}, {2, -12, 0, 2, -12, 0, 2, -12, 0}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12},
            {2, 0, 0, 2, 0, 0, 2, 0, 0}, {3, -12, 4, 3, -12, 8, 3, -12, 12}, {3, -12, 4, 3, -12, 8, 3, -12, 12}, {4, 0, 0, 4, 0, 0, 4, 0, 0},
            {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0}, {2, -6, -22, 2, -9, -21, 2, -12, -22, 2, -15, -21}, {4, -6, -22, 4, -3, -21, 4, 0, -22, 4, 3, -21},
            {2, -6, -15, 2, -6, -18, 2, -6, -21, 2, -6, -24}, {4, -6, -15, 4, -6, -18, 4, -6, -21, 4, -6, -24}, {2, -6, -15, 2, -6, -12, 2, -6, -14,
            2, -6, -8}, {4, -6, -15, 4, -6, -12, 4, -6, -14, 4, -6, -8}, null, null, null,
            null, null, null, null, null, {2, 4}, {1, 0, 0, 1, 0, 0, 1, 0, 0}};
    /**
     * Kind 9 poses, laid out like poseTableA but with only states 0 to 12 and 30 filled; row 30
     * has seven triples, so with repeatCount 2 state 30 lasts 14 delay periods.
     */
    private static final byte[][] poseTableB = {
            {1, 0, 0, 2, 5, 0, 4, -5, 0, 3, -12, 0}, {4, -12, 0, 4, -12, 0, 4, -12, 0}, {3, -12, 4, 3, -12, 8, 3, -12, 12},
            {3, -12, 4, 3, -12, 8, 3, -12, 12}, {2, -12, 0, 2, -12, 0, 2, -12, 0}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12},
            {2, 0, 0, 2, 0, 0, 2, 0, 0}, {3, -12, 4, 3, -12, 8, 3, -12, 12}, {3, -12, 4, 3, -12, 8, 3, -12, 12}, {4, 0, 0, 4, 0, 0, 4, 0, 0},
            {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, null, null,
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null,
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0}};
    /**
     * Kind 3 poses for 18-pixel frames with a constant -3 x shift; rows 0, 1 and 7 swap between
     * frames 1 and 4, and row 23, which startMove enters, plays frames 1, 2, 3, 2 in place.
     */
    private static final byte[][] poseTableC = {
            {1, -3, 0, 4, -3, 0, 1, -3, 0}, {4, -3, 0, 1, -3, 0, 4, -3, 0}, null, null,
            null, null, null, {4, -3, 0, 1, -3, 0, 4, -3, 0}, null, null, null, null, null,
            {1, -3, 0, 1, -3, 0, 1, -3, 0, 1, -3, 0, 1, -3, 0}, {1, -3, 0, 1, -3, 0, 1, -3, 0, 1, -3, 0, 1, -3, 0}, {1, -4, -22, 4, -9, -21, 1,
            -13, -22, 4, -17, -21}, {1, -3, -22, 4, 1, -21, 1, 4, -22, 4, 9, -21}, {1, -3, -15, 4, -3, -18, 1, -3, -21, 4, -3, -24}, {1, -3, -15,
            4, -3, -18, 1, -3, -21, 4, -3, -24}, {1, -3, -15, 4, -3, -12, 1, -3, -14, 4, -3, -8}, {1, -3, -15, 4, -3, -12, 1, -3, -14, 4, -3,
            -8}, null, null, {1, -3, 0, 2, -3, 0, 3, -3, 0, 2, -3, 0}, null, null, null, null, null, {1, 1}, {4, -3, 0, 1, -3, 0, 4, -3, 0}};
    /**
     * Kind 5 poses. Rows 21 and 22 slide in 3-pixel steps: row 21 draws x offsets 0, -3, -6, -9,
     * and stepSpecial then lowers column, moving the base 12 pixels left, so the next pass
     * starting at 0 continues the slide at -12; row 22 runs from -12 to -3 before column rises.
     */
    private static final byte[][] poseTableD = {
            {1, 0, 0, 4, -12, 0, 4, -12, 0}, {1, 0, 0, 3, -12, 0, 4, -12, 0}, {2, -6, 4, 3, -6, 8, 2, -6, 12}, {2, -6, 0, 2, -6, 3, 3, -6
            , 6, 3, -6, 9}, {2, -24, 0, 3, -12, 0, 4, -12, 0}, null, {2, -6, 0, 3, -9, 0}, {1, 0, 0, 2, 0, 0, 3, 0, 0}, {3, -6, 4, 2, -6, 8, 3,
            -6, 12}, {3, -6, 0, 3, -6, 3, 2, -6, 6, 2, -6, 9}, {2, -12, 0, 3, 0, 0, 4, 0, 0}, null, {3, -6, 0, 2, -3, 0}, {1, 0, 0, 1, 0, 0,
            1, 0, 0, 1, 0, 0, 1, 0, 0}, {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0}, {2, -6, -22, 2, -9, -21, 2, -12, -22, 2, -15, -21}, {2,
            -6, -22, 2, -3, -21, 2, 0, -22, 2, 3, -21}, {2, -6, -15, 2, -6, -18, 2, -6, -21, 2, -6, -24}, {2, -6, -15, 2, -6, -18, 2, -6,
            -21, 2, -6, -24}, {2, -6, -15, 2, -6, -12, 2, -6, -14, 2, -6, -8}, {2, -6, -15, 2, -6, -12, 2, -6, -14, 2, -6, -8}, {2, 0, 0, 2, -3,
            0, 3, -6, 0, 3, -9, 0}, {3, -12, 0, 3, -9, 0, 2, -6, 0, 2, -3, 0}, null, null, null, null, null, null, {2, 2}, {1, -2, 0, 1, 0, 0, 1,
            1, 0, 1, 0, 0, 1, -2, 0, 1, 0, 0, 1, 1, 0}};
    /**
     * Kind 7 poses. Rows 25 and 26 shake x by 0, -1, -2, -1 while stepTeleport counts cycles; rows
     * 27 and 28 slide x out to -6 or +6 before stepTeleport shifts column.
     */
    private static final byte[][] poseTableE = {
            {1, 0, 0, 2, 5, 0, 4, -5, 0, 1, -12, 0}, {4, -12, 0, 4, -12, 0, 4, -12, 0}, {3, -12, 4, 3, -12, 8, 3, -12, 12},
            {3, -12, 4, 3, -12, 8, 3, -12, 12}, {2, -12, 0, 2, -12, 0, 2, -12, 0}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12},
            {2, 0, 0, 2, 0, 0, 2, 0, 0}, {3, -12, 4, 3, -12, 8, 3, -12, 12}, {3, -12, 4, 3, -12, 8, 3, -12, 12}, {4, 0, 0, 4, 0, 0, 4, 0, 0},
            {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0}, {4, -6, -22, 4, -9, -21, 4, -12, -22, 4, -15, -21}, {2, -6, -22, 2, -3, -21, 2, 0, -22, 2, 3, -21},
            {4, -6, -15, 4, -6, -18, 4, -6, -21, 4, -6, -24}, {2, -6, -15, 2, -6, -18, 2, -6, -21, 2, -6, -24}, {4, -6, -15, 4, -6, -12, 4, -6, -14, 4, -6, -8}, {2, -6, -15, 2, -6, -12, 2, -6, -14, 2, -6, -8},
            null, null, null, null, {1, 0, 0, 1, -1, 0, 1, -2, 0, 1, -1, 0},
            {1, 0, 0, 1, -1, 0, 1, -2, 0, 1, -1, 0}, {1, -2, 0, 1, -4, 0, 1, -6, 0}, {1, 2, 0, 1, 4,
            0, 1, 6, 0}, {4, 2}, {1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0}};
    /**
     * Kind 6 poses; row 23 has two triples, so a startMove lasts two frames before stepWithExit
     * handles state 23.
     */
    private static final byte[][] poseTableF = {
            {1, 0, 0, 2, 5, 0, 4, -5, 0, 1, -12, 0}, {4, -12, 0, 4, -12, 0, 4, -12, 0}, {3, -12, 4, 3, -12, 8, 3, -12, 12},
            {3, -12, 4, 3, -12, 8, 3, -12, 12}, {2, -12, 0, 2, -12, 0, 2, -12, 0}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12},
            {2, 0, 0, 2, 0, 0, 2, 0, 0}, {3, -12, 4, 3, -12, 8, 3, -12, 12}, {3, -12, 4, 3, -12, 8, 3, -12, 12}, {4, 0, 0, 4, 0, 0, 4, 0, 0},
            {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0}, {4, -6, -22, 4, -9, -21, 4, -12, -22, 4, -15, -21}, {2, -6, -22, 2, -3, -21, 2, 0,
            -22, 2, 3, -21}, {4, -6, -15, 4, -6, -18, 4, -6, -21, 4, -6, -24}, {2, -6, -15, 2, -6, -18, 2, -6, -21, 2, -6, -24},
            {4, -6, -15, 4, -6, -12, 4, -6, -14, 4, -6, -8}, {2, -6, -15, 2, -6, -12, 2, -6, -14, 2, -6, -8}, null, null, {3,
            -12, 0, 1, 0, 0}, null, null, null, null, null, {4, 2}, {1, 0, 0, 1, 0, 0, 1, 0, 0}};
    /**
     * Kind 1 poses, installed by turn. Only rows 2 to 4 and 8 to 10, the states turn and stepCross
     * use, plus a single-triple row 30 are filled, all on frame 5.
     */
    private static final byte[][] poseTableG = {
            null, null, {5, -5, -2, 5, -5, -4, 5, -5, -6}, {5, -5, 0, 5, -5, 8, 5, -5, 12}, {5, -5, -4, 5, -5, -2, 5, -5, 0},
            null, null, null, {5, -5, -2, 5, -5, -4, 5, -5, -6}, {5, -5, 4, 5, -5, 8, 5, -5, 12}, {5, -5, -4, 5, -5, -2, 5, -5, 0},
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, {5, 5, 5}, null};
    /**
     * Kind 8 poses for 12-pixel frames, every triple on frame 1, so only the offsets move. Rows 1
     * and 4 slide x by -4, -8, -12 and stepWalk then lowers column, a 12-pixel step that matches
     * the last offset; rows 7 and 10 mirror this, and the fall rows 2, 3, 5, 6, 8, 9, 11 and 12
     * push y down by 4, 8, 12 before row increases.
     */
    private static final byte[][] poseTableH = {
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0}, {1, -4, 0, 1, -8, 0, 1, -12, 0}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0, 12},
            {1, -4, 0, 1, -8, 0, 1, -12, 0}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0, 8, 1, 0,
            12}, {1, 4, 0, 1, 8, 0, 1, 12, 0}, {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 4, 1, 0,
            8, 1, 0, 12}, {1, 4, 0, 1, 8, 0, 1, 12, 0}, {1, 0, 4, 1, 0, 8, 1, 0, 12},
            {1, 0, 4, 1, 0, 8, 1, 0, 12}, {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0}, {1, 0, -22, 1, -3, -21, 1, -6, -22, 1, -14, -21}, {1, 0, -22, 1, 3, -21, 1, 6,
            -22, 1, 14, -21}, {1, 0, -15, 1, 0, -18, 1, 0, -21, 1, 0, -24}, {1, 0, -15, 1, 0, -18, 1, 0, -21, 1, 0, -24},
            {1, 0, -15, 1, 0, -12, 1, 0, -14, 1, 0, -8}, {1, 0, -15, 1, 0, -12, 1, 0, -14, 1, 0, -8}, null,
            null, null, null, null, null, null, null, {1, 1}, {1, 0, 0, 1, 0, 0, 1, 0, 0}};
    /**
     * Kind 4 poses. Rows 2, 3, 5, 6, 8, 9, 11 and 12 lift y by -4, -8, -12, matching stepVertical
     * lowering row; rows 31 and 32 are drawn while the actor is hidden, lifted further by
     * rowOffset.
     */
    private static final byte[][] poseTableI = {
            {1, -12, 0, 2, -12, 3, 4, -12, 3, 1, 0, 0}, {4, -12, 0, 4, -12, 0, 4, -12, 0}, {1, -12, -4, 1, -12, -8, 1, -12,
            -12}, {1, -12, -4, 1, -12, -8, 1, -12, -12}, {2, -12, 0, 2, -12, 0, 2, -12, 0}, {3, 0, -4, 3, 0, -8, 3, 0, -12}, {3, 0, -4, 3,
            0, -8, 3, 0, -12}, {2, 0, 0, 2, 0, 0, 2, 0, 0}, {1, -12, -4, 1, -12, -8, 1, -12, -12}, {1, -12, -4, 1, -12, -8, 1, -12, -12},
            {4, 0, 0, 4, 0, 0, 4, 0, 0}, {3, 0, -4, 3, 0, -8, 3, 0, -12}, {3, 0, -4, 3, 0, -8, 3, 0, -12},
            {1, -12, 0, 1, -12, 0, 1, -12, 0, 1, -12,
            0, 1, -12, 0}, {1, -12, 0, 1, -12, 0, 1, -12, 0, 1, -12, 0, 1, -12, 0}, {4, -6, -11, 4, -9, -8, 4, -12, -11, 4, -15, -8}, {2,
            -6, -11, 2, -3, -8, 2, 0, -11, 2, 3, -8}, {4, -6, -8, 4, -6, -14, 4, -6, -18, 4, -6, -22}, {2, -6, -8, 2, -6, -14, 2, -6, -18,
            2, -6, -22}, {4, -6, -8, 4, -6, -6, 4, -6, -3, 4, -6, 0}, {2, -6, -8, 2, -6, -6, 2, -6, -3, 2, -6, 0},
            null, null, null, null, null, null, null,
            null, {4, 2}, {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0}, {1, -12, -4, 1, -12, -8, 1, -12, -12},
            {3, 0, -4, 3, 0, -8, 3, 0, -12}};

    /**
     * Level code of this actor's own cells: checkCollision ignores a neighbour carrying it, and it
     * is the id passed to placeLinkedPiece, isPieceAt and setPieceFlag.
     */
    private byte ownerId;
    /**
     * Selects pose table, image, step method and collision rules. The constructor sets up kinds 2
     * to 9; kind 1 is reached only through turn, and restart changes it back to 6.
     */
    private byte kind;
    /**
     * Grid column, drawn at column*12 - 2 pixels. update checks collisions only while it is 0 to
     * 10, and stepSpecial deactivates the actor once it has reached -1 or 11.
     */
    private byte column;
    /**
     * Grid row, drawn 12 pixels per row; paint adds 3 while drawing.
     */
    private byte row;

    /**
     * When false, paint draws only the rising states 31 and 32, and canMove reports true.
     */
    private boolean visible = true;
    /**
     * Column and row captured by savePosition at the start of each move; restart returns the actor
     * there.
     */
    private byte[] savedPos = new byte[2];
    /**
     * Read only by stepSpecial state 21, where a value above 20 ends the move instead of reversing
     * it; restart zeroes it.
     */
    private int frameCount = 0;
    /**
     * While true, update advances frames; paint draws the actor only in the pass whose flag equals
     * this value.
     */
    private boolean active = false;
    /**
     * Set by halt and by some stepSpecial branches, cleared by restart and by one stepSpecial
     * branch; canMove and stepDriver read it.
     */
    private boolean stopped = false;
    /**
     * Set when a collision pushed a held piece whose type is not 3. While set, update skips
     * collision checks and the walking and vertical steps end the move at the next decision
     * through enterPause or halt; stepCross, stepTeleport states 25 and 26, and restart clear it.
     */
    private boolean pending = false;
    /**
     * Allocated only for kind 3; -1 marks a free slot and addMarker fills the first one.
     */
    private byte[] markers = null;
    /**
     * Shared by all instances: each restart of a kind 1 or 6 actor flips it, so successive
     * restarts of such actors alternate between shown and hidden.
     */
    private static boolean toggle = true;

    /**
     * Rows risen while hidden in states 31 and 32; paint lifts the drawing by rowOffset*12 pixels.
     */
    private int rowOffset = 0;

    /**
     * Strip of frames frameWidth pixels wide; frame number n starts at x = (n-1)*frameWidth, which
     * paint exposes by clipping.
     */
    private Image image = null;
    /**
     * Strip for triples whose frame number is above 50, counted from 51 and drawn with
     * altFrameHeight.
     */
    private Image altImage = null;
    /**
     * Width of one frame and of the clip: 24, 18 or 12 depending on kind.
     */
    private int frameWidth;
    /**
     * Full height of image; paint bottom-aligns frames to the cell, so any height above 12 extends
     * upward.
     */
    private int frameHeight;
    private int altFrameHeight;
    /**
     * Scratch for paintAt: a source x offset in pixels on its default path, a pose row index (13
     * or 14) on the state 7 and 8 path.
     */
    private int spriteOffset = 0;

    /**
     * [0] previous tick time, [1] latest tick time, [2] milliseconds accumulated toward the next
     * frame. Every start method zeroes [2] and seeds [1], so the first update measures from the
     * start rather than from an old timestamp.
     */
    private long[] timers = {0, 0, 0};
    private byte[][] poses;
    /**
     * Per-state delays read by dispatchState; null, which every constructor branch sets, means 100
     * ms for every state.
     */
    private long[] frameDelays;
    /**
     * Milliseconds between frames; dispatchState refreshes it at each row end.
     */
    private long delayMs = 100;
    /**
     * In state 30 each triple is held for this many delay periods, counted in repeatIndex; zero or
     * less disables the hold.
     */
    private int repeatCount = 2;
    private int repeatIndex = 0;
    /**
     * Current state: indexes poses and picks the branch in the step and collision methods.
     * isAtRest treats 0 and 30 as rest, startMove uses 23, and kind 4 uses 31 and 32 for its
     * hidden rise.
     */
    private byte state = 0;
    /**
     * Index of the triple in poses[state]; -1 and -2 show the first or fourth triple of row 0 for
     * one tick.
     */
    private byte frame = 0;

    /**
     * Passes completed in stepTeleport states 25 and 26; only restart zeroes it.
     */
    private byte counter = 0;


    /**
     * Sets the pose table, frame width and image for kinds 2 to 9. Any other kind leaves image
     * null, so the getHeight call below throws and such actors cannot be built. markerCount only
     * sizes the kind 3 marker array.
     */
    public AnimatedActor(byte ownerId, byte kind, byte column, byte row, LevelScreen level, byte markerCount)
    {
        this.level = level;

        this.ownerId = ownerId;
        this.kind = kind;
        this.column = column;
        this.row = row;

        // Markers start all free (-1), the state hasMarker and addMarker rely on.
        if (this.kind == 3) {
            this.markers = new byte[markerCount];

            for (int idx = 0; idx < this.markers.length; ++idx)
                this.markers[idx] = -1;
        }

        switch (this.kind) {
            case 2:
                poses = poseTableA;
                frameDelays = null;
                frameWidth = 24;
                image = ImageCache.images[31];
                break;
            case 3:
                poses = poseTableC;
                frameDelays = null;
                frameWidth = 18;
                image = ImageCache.images[32];
                break;
            case 4:
                poses = poseTableI;
                frameDelays = null;
                frameWidth = 24;
                image = ImageCache.images[30];
                break;
            case 5:
                poses = poseTableD;
                frameDelays = null;
                frameWidth = 24;
                image = ImageCache.images[34];
                break;
            case 6:
                poses = poseTableF;
                frameDelays = null;
                frameWidth = 24;
                image = ImageCache.images[37];
                break;
            case 7:
                poses = poseTableE;
                frameDelays = null;
                frameWidth = 24;
                image = ImageCache.images[36];
                break;
            case 8:
                poses = poseTableH;
                frameDelays = null;
                frameWidth = 12;
                image = ImageCache.images[33];
                break;
            case 9:
                poses = poseTableB;
                frameDelays = null;
                frameWidth = 24;
                image = ImageCache.images[35];
                break;
            default:
                break;
        }

        frameHeight = image.getHeight();

        frame = 0;

        System.currentTimeMillis();

        ProgressBar.randomInt(9);
    }

    /**
     * Returns the actor to savedPos at rest and clears its movement flags, counters and markers.
     * The result is the cell index row*11 + column; for example, column 4 and row 2 give 26.
     */
    public final byte restart()
    {
        state = 0;
        frame = 0;
        column = savedPos[0];
        row = savedPos[1];
        active = false;
        stopped = false;
        pending = false;

        visible = true;

        // A kind 1 actor left over from turn becomes kind 6 again with poseTableF. With toggle
        // true, the first such restart stays visible and sets toggle false, and the next is hidden
        // and sets it back to true.
        if (kind == 6 || kind == 1) {
            if (!toggle)
                visible = false;

            kind = 6;
            poses = poseTableF;
            toggle = !toggle;
        }

        if (this.kind == 3) {
            for (int idx = 0; idx < this.markers.length; ++idx)
                this.markers[idx] = -1;
        }

        frameCount = 0;
        counter = 0;
        rowOffset = 0;

        return (byte) (row * 11 + column);
    }

    /**
     * Converts the actor to kind 1 with poseTableG and starts a sideways step out of its cell:
     * from state 23 to state 2 one column lower, otherwise to state 8 one column higher. column
     * changes here, before any frame is drawn, and stepCross then handles the fall and the halt.
     */
    public final void turn()
    {
        poses = poseTableG;
        kind = 1;

        if (state == 23) {
            state = 2;
            --column;
        } else {
            state = 8;
            ++column;
        }

        frame = 0;
        timers[2] = 0;
        timers[1] = System.currentTimeMillis();
        active = true;
    }

    public final void setPosition(byte column, byte row) {
        this.column = column;
        this.row = row;
    }

    /**
     * Records the current cell for restart; every start method calls it first.
     */
    public final void savePosition()
    {
        savedPos[0] = column;
        savedPos[1] = row;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * Stores marker in the first free (-1) slot with a linear scan. Only kind 3 has the array, and
     * a free slot must remain, because the scan stops only at a -1; duplicates are stored again.
     */
    public final void addMarker(byte marker)
    {
        int idx;
        for (idx = 0; markers[idx] != -1; ++idx) ;

        markers[idx] = marker;
    }

    /**
     * Ends the animation at rest without setting stopped, unlike halt.
     */
    public final void stop()
    {
        active = false;
        state = 0;
        frame = 0;

        System.currentTimeMillis();

        ProgressBar.randomInt(7);
    }

    public final byte getKind()
    {
        return kind;
    }

    /**
     * Kinds 3 and 8 and hidden actors always report true; any other visible actor reports true
     * only after it has been stopped.
     */
    public final boolean canMove()
    {
        if (kind == 3)
            return true;
        if (kind == 8)
            return true;
        else if (visible)
            return stopped;
        else
            return true;
    }

    /**
     * Kind 3 always reports false, so update pins a kind 3 actor to the last triple whenever a
     * step leaves it outside states 0, 30, 31 and 32.
     */
    public final boolean isActive()
    {
        if (state == 30)
            return false;
        else if (kind == 3)
            return false;
        else
            return active;
    }

    public final boolean isAtRest()
    {
        if (state == 0 || state == 30)
            return true;
        else
            return false;
    }

    /**
     * Linear scan over all slots, so asking for -1 returns true while any slot is still free.
     */
    public final boolean hasMarker(byte marker)
    {
        for (int idx = 0; idx < markers.length; ++idx)
            if (markers[idx] == marker)
                return true;

        return false;
    }

    /**
     * Draws only when active equals flag, letting a caller paint resting and moving actors in
     * separate passes. Frames are bottom-aligned: on the shifted row the clip spans row*12 + 5 -
     * (frameHeight - 12) to row*12 + 17, before the triple's offsets.
     */
    public final void paint(Graphics graphics, boolean flag)
    {
        if (active != flag)
            return;

        // Shifts the drawing three rows (36 pixels) down; the shift is undone at the end, so no
        // return may be added between here and there.
        row += 3;

        if (visible) {
            if (frame == -1) {
                // Frame -1, set by a collision reversal, draws the first triple of row 0 for one
                // tick; update then moves it to 0.
                graphics.setClip(0 + column * 12 - 2 + poses[0][1], 0 + row * 12 + 0 + 5 - (frameHeight - 12) + poses[0][2], frameWidth, frameHeight);
                graphics.drawImage(image, 0 + column * 12 - 2 + poses[0][1] - frameWidth * (poses[0][0] - 1), 0 + row * 12 + 0 + 5 - (frameHeight - 12) + poses[0][2], Graphics.TOP | Graphics.LEFT);
            } else if (frame == -2) {
                // Frame -2 draws the fourth triple of row 0 (bytes 9 to 11); update turns -2 into
                // -1 before incrementing, so it also lasts one tick.
                graphics.setClip(0 + column * 12 - 2 + poses[0][10], 0 + row * 12 + 0 + 5 - (frameHeight - 12) + poses[0][11], frameWidth, frameHeight);
                graphics.drawImage(image, 0 + column * 12 - 2 + poses[0][10] - frameWidth * (poses[0][9] - 1), 0 + row * 12 + 0 + 5 - (frameHeight - 12) + poses[0][11], Graphics.TOP | Graphics.LEFT);
            } else if (poses[state][frame * 3] > 50) {
                // Frame numbers above 50 come from altImage, counted from 51, with altFrameHeight.
                graphics.setClip(0 + column * 12 - 2 + poses[state][frame * 3 + 1], 0 + row * 12 + 0 + 5 - (altFrameHeight - 12) + poses[state][frame * 3 + 2], frameWidth, altFrameHeight);
                graphics.drawImage(altImage, 0 + column * 12 - 2 + poses[state][frame * 3 + 1] - frameWidth * (poses[state][frame * 3] - 51), 0 + row * 12 + 0 + 5 - (altFrameHeight - 12) + poses[state][frame * 3 + 2], Graphics.TOP | Graphics.LEFT);
            } else {
                // Example: column 2, row 1 (drawn as 4), width 24, height 20, triple (3, -12, 4).
                // The clip starts at x = 24 - 2 - 12 = 10 and y = 48 + 5 - 8 + 4 = 49, and the
                // strip is drawn at x = 10 - 48 = -38, so its third frame fills the clip.
                graphics.setClip(0 + column * 12 - 2 + poses[state][frame * 3 + 1], 0 + row * 12 + 0 + 5 - (frameHeight - 12) + poses[state][frame * 3 + 2], frameWidth, frameHeight);
                graphics.drawImage(image, 0 + column * 12 - 2 + poses[state][frame * 3 + 1] - frameWidth * (poses[state][frame * 3] - 1), 0 + row * 12 + 0 + 5 - (frameHeight - 12) + poses[state][frame * 3 + 2], Graphics.TOP | Graphics.LEFT);
            }
        } else if (state == 32 || state == 31) {
            // A hidden kind 4 actor rising in state 31 or 32 is still drawn, lifted rowOffset*12
            // pixels.
            graphics.setClip(0 + column * 12 - 2 + poses[state][frame * 3 + 1], 0 + row * 12 + 0 + 5 - rowOffset * 12 - (frameHeight - 12) + poses[state][frame * 3 + 2], frameWidth, frameHeight);
            graphics.drawImage(image, 0 + column * 12 - 2 + poses[state][frame * 3 + 1] - frameWidth * (poses[state][frame * 3] - 1), 0 + row * 12 + 0 + 5 - rowOffset * 12 - (frameHeight - 12) + poses[state][frame * 3 + 2], Graphics.TOP | Graphics.LEFT);
        }

        if (kind == 4)
        {
            if (state == 0)
            {
                if (frame == 1 || frame == 2)
                {
                    // A kind 4 actor at rest on frame 1 or 2 redraws the tile one row above it, so
                    // that tile covers the actor's overlap. The level is read at the logical row,
                    // without the +3 paint shift.
                    byte tileCode = level.probeCell(column, (byte) (row - 3 - 1), (byte) 8);
                    TileRenderer.drawTile(graphics, tileCode, column, row - 1, -2, 0);
                }
            }
        }

        row -= 3;
    }

    /**
     * Draws the actor at positions the caller gives instead of at its cell; the state parameter
     * shadows the field, which stays unchanged, and only spriteOffset is written. States 7 and 8
     * draw from pose rows 13 and 14 at colPos and rowPos; any other state draws a frame named by
     * row 29 at xPixel and yPixel, adjusted by SpriteLayout.
     */
    public final void paintAt(Graphics graphics, int xPixel, int yPixel, byte direction, int moveX, byte state, int colPos, int rowPos)
    {
        // Directions 2 and 4 fold into 3, and 6 and 8 into 7, so later branches test only for 3.
        switch (direction) {
            case 2:
            case 4:
                direction = 3;
                break;
            case 6:
            case 8:
                direction = 7;
                break;
            default:
                break;
        }

        switch (state) {
            case 7:
                break;
            case 8:
                // State 8 mirrors the step index; for example, moveX 1 becomes 3.
                moveX = 4 - moveX;
                break;
            default:
                // Row 29 holds one frame number per direction. For poseTableA's {2, 4}, direction
                // 3 gives spriteOffset (2-1)*24 = 24, the start of frame 2, and other directions
                // give 72, the start of frame 4.
                if (direction == 3) {
                    spriteOffset = (poses[29][0] - 1) * frameWidth;
                } else {
                    spriteOffset = (poses[29][1] - 1) * frameWidth;
                }

                if (direction == 3) {
                    // Direction 3 anchors at xPixel + 5 minus the kind's first SpriteLayout.frames
                    // entry, the other at xPixel + 9 minus the third; both put the frame bottom at
                    // yPixel plus SpriteLayout.sizes[moveX + 2] plus the kind's y entry.
                    ImageCache.drawImageClipped(graphics, image, 0 + spriteOffset, 0, frameWidth, frameHeight,
                            xPixel + 12 + 1 - 8 - SpriteLayout.frames[kind][0], yPixel - frameHeight + SpriteLayout.sizes[moveX + 2] + SpriteLayout.frames[kind][1],
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    ImageCache.drawImageClipped(graphics, image, 0 + spriteOffset, 0, frameWidth, frameHeight,
                            xPixel + 1 + 8 - SpriteLayout.frames[kind][2], yPixel - frameHeight + SpriteLayout.sizes[moveX + 2] + SpriteLayout.frames[kind][3],
                            Graphics.TOP | Graphics.LEFT);
                }
                // The return keeps this path from reaching the pose-row drawing below.
                return;
        }

        // spriteOffset now holds a pose row index, not a pixel offset.
        if (direction == 3)
            spriteOffset = 13;
        else
            spriteOffset = 14;

        // Source x is 0, so the strip's first frame is shown. moveX picks the triple that supplies
        // both offsets, and the y offset of the current frame's triple is added as well, so moveX
        // and frame must both be below the row's triple count.
        ImageCache.drawImageClipped(graphics, image, 0, 0, frameWidth, frameHeight,
                colPos * 12 - 2 + poses[spriteOffset][moveX * 3 + 1],
                rowPos * 12 + 0 + 5 + poses[spriteOffset][moveX * 3 + 2] - (frameHeight - 12) +
                        poses[spriteOffset][frame * 3 + 2], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances the animation by wall-clock time; it is meant to be called repeatedly and does
     * nothing while inactive.
     */
    public final void update()
    {
        if (active) {
            // Rolls the timestamps and accumulates elapsed time, so the frame rate follows real
            // time rather than how often update is called.
            timers[0] = timers[1];
            timers[1] = System.currentTimeMillis();
            timers[2] += timers[1] - timers[0];

            // Example with delayMs 100 and calls 40 ms apart: the sum goes 40, 80, 120, the frame
            // advances on the third call, and the 20 ms excess is dropped when the sum resets.
            if (timers[2] >= delayMs) {
                // Turning -2 into -1 before the increment makes both special frames end at 0.
                if (frame == -2)
                    frame = -1;

                // In state 30 the frame advances only on every repeatCount-th period; with 2, each
                // triple stays on screen for two delays.
                if (state == 30 && repeatCount > 0) {
                    ++repeatIndex;

                    if (repeatIndex == repeatCount) {
                        ++frame;
                        repeatIndex = 0;
                    }
                } else
                    ++frame;

                // Collisions are checked once per row, on entering its second triple, only for
                // columns 0 to 10, never in state 30 and never while a push is pending. The check
                // may rewrite state and frame, so it runs before the end-of-row test.
                if (column >= 0 && column < 11)
                {
                    if (frame == 1 && state != 30 && !pending) {
                        checkCollision();
                    }
                }

                // Past the last triple: wrap to 0 and let dispatchState move the actor and pick
                // the next state.
                if (frame == poses[state].length / 3) {
                    frame = 0;

                    dispatchState();

                    // A step that halted the actor outside states 0, 30, 31 and 32 leaves it on
                    // the last triple of its new row, the pose it keeps until the next start.
                    if (state != 32 && state != 31 && !isActive() && !isAtRest())
                        frame = (byte) (poses[state].length / 3 - 1);
                }

                timers[2] = 0;
            }
        }
    }

    /**
     * Ends the move at rest showing triple 2 of row 0; isAtRest holds, so update leaves that frame
     * in place.
     */
    private void enterPause()
    {
        halt();
        state = 0;
        frame = 2;
    }

    /**
     * Unlike stop, keeps state and frame and marks the actor stopped, which canMove and stepDriver
     * read.
     */
    private void halt()
    {
        active = false;
        stopped = true;
    }

    /**
     * Runs at each row end: refreshes delayMs for the new state, finishes state 30, or hands off
     * to the step method for the kind. Kinds outside 1 to 9 pass through unchanged.
     */
    private void dispatchState() {
        if (frameDelays == null)
            delayMs = 100;
        else
            delayMs = frameDelays[state];

        // State 30 is a one-shot animation: once its row ends the actor rests at frame 0.
        if (state == 30)
        {
            System.currentTimeMillis();
            ProgressBar.randomInt(7);
            active = false;
            state = 0;
            frame = 0;
            return;
        }

        switch (kind) {
            case 1:
                stepCross();
                break;
            case 2:
                stepWalk();
                break;
            case 3:
                stepSimple();
                break;
            case 4:
                stepVertical();
                break;
            case 5:
                stepSpecial();
                break;
            case 6:
                stepWithExit();
                break;
            case 7:
                stepTeleport();
                break;
            case 8:
                stepEnter();
                break;
            case 9:
                stepDriver();
                break;
            default:
                break;
        }
    }

    /**
     * Kind 9 walks like kind 2 and, once stopped, asks the level whether every piece has settled;
     * if so the level is marked won. stopped stays true until restart, so each later row end
     * repeats the check.
     */
    private void stepDriver() {
        stepWalk();

        if (stopped && level.allPiecesSettled())
            level.markWon();
    }

    /**
     * Walking for kinds 2, 6, 7, 8 and 9. States 1 to 6 move toward lower columns and 7 to 12
     * toward higher ones, in two alternating triads: a sideways step (1, 4, 7, 10), a first fall
     * row (2, 5, 8, 11) and a repeating fall (3, 6, 9, 12). A cell is open when probeCell returns
     * 105, or 115 for any kind but 8. A blocked sideways probe halts, and a blocked fall lands on
     * the other triad's sideways state, or pauses when a push is pending.
     */
    private void stepWalk() {
        switch (state) {
            case 0:
                break;
            case 1:
                // The sideways probe (direction 3) runs from the current cell before column
                // changes, so the step happens only when that probe is open.
                if (level.probeCell((byte) column, (byte) row, (byte) 3) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 3) != 115 || kind == 8)) {
                    halt();
                } else {
                    --column;
                    state = 2;
                }

                break;
            case 2:
                // row increases first, so the direction 4 probe runs from the cell just entered.
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 4) != 115 || kind == 8)) {
                    if (pending)
                        enterPause();
                    else
                        state = 4;
                } else {
                    // Open: keep falling in state 3, which repeats until blocked.
                    state = 3;
                }

                break;
            case 3:
                ++row;
                // With no else branch, state 3 stays current and the next row end falls another
                // row.
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 4) != 115 || kind == 8)) {
                    if (pending)
                        enterPause();
                    else
                        state = 4;
                }

                break;
            case 4:
                if (level.probeCell((byte) column, (byte) row, (byte) 3) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 3) != 115 || kind == 8)) {
                    halt();
                } else {
                    --column;
                    state = 5;
                }

                break;
            case 5:
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 4) != 115 || kind == 8)) {
                    if (pending)
                        enterPause();
                    else
                        state = 1;
                } else {
                    state = 6;
                }

                break;
            case 6:
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 4) != 115 || kind == 8)) {
                    if (pending)
                        enterPause();
                    else
                        state = 1;
                }

                break;
            case 7:
                // Mirror of state 1, probing direction 5 and raising column.
                if (level.probeCell((byte) column, (byte) row, (byte) 5) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 5) != 115 || kind == 8)) {
                    halt();
                } else {
                    ++column;
                    state = 8;
                }

                break;
            case 8:
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 4) != 115 || kind == 8)) {
                    if (pending)
                        enterPause();
                    else
                        state = 10;
                } else {
                    state = 9;
                }

                break;
            case 9:
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 4) != 115 || kind == 8)) {
                    if (pending)
                        enterPause();
                    else
                        state = 10;
                }

                break;
            case 10:
                if (level.probeCell((byte) column, (byte) row, (byte) 5) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 5) != 115 || kind == 8)) {
                    halt();
                } else {
                    ++column;
                    state = 11;
                }

                break;
            case 11:
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 4) != 115 || kind == 8)) {
                    if (pending)
                        enterPause();
                    else
                        state = 7;
                } else {
                    state = 12;
                }

                break;
            case 12:
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && (level.probeCell((byte) column, (byte) row, (byte) 4) != 115 || kind == 8)) {
                    if (pending)
                        enterPause();
                    else
                        state = 7;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 3 never moves: a startMove runs row 23 then row 1, any other state returns to rest at
     * frame 0, and a row end at rest deactivates it.
     */
    private void stepSimple() {
        switch (state) {
            case 0:
                active = false;
                break;
            case 23:
                state = 1;
                break;
            default:
                frame = 0;
                state = 0;
                break;
        }
    }

    private void stepWithExit()
    {
        stepWalk();

        // stepWalk never sets 23, so this branch runs only when the state was already 23 on entry;
        // the piece splits: its hidden partner appears in this cell and the two turn apart.
        if (state == 23)
        {
            // Halting first leaves the actor inactive and stopped, pinned by update to row 23's
            // last triple, before the level places the partner.
            halt();
            level.placeLinkedPiece(ownerId, (byte) column, (byte) row);
        }
    }

    /**
     * Kind 1 finishes the step started by turn: states 2 and 8 check whether the new cell lets it
     * fall, 3 and 9 fall a row per pass, and 4 and 10 halt. Here a cell is open on 105 or 115 with
     * no exception by kind.
     */
    private void stepCross() {
        // Clears any push flag at each row end, so collision checks resume on the next row.
        if (pending)
        {
            pending = false;
        }

        switch (state) {
            // No row change here: turn already moved column, and this probe decides between
            // falling (3) and stopping (4).
            case 2:
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && level.probeCell((byte) column, (byte) row, (byte) 4) != 115)
                    state = 4;
                else
                    state = 3;
                break;
            case 3:
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && level.probeCell((byte) column, (byte) row, (byte) 4) != 115)
                    state = 4;
                break;
            case 4:
                halt();
                break;
            case 8:
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && level.probeCell((byte) column, (byte) row, (byte) 4) != 115)
                    state = 10;
                else
                    state = 9;
                break;
            case 9:
                ++row;
                if (level.probeCell((byte) column, (byte) row, (byte) 4) != 105 && level.probeCell((byte) column, (byte) row, (byte) 4) != 115)
                    state = 10;
                break;
            case 10:
                halt();
                break;
            default:
                break;
        }
    }

    /**
     * Kind 5 moves sideways and falls. States 1, 6 and 21 read neighbour direction 2 and move to
     * lower columns; 7, 12 and 22 read direction 6 and move to higher ones. The falls 2, 3, 8 and
     * 9 advance row until probeCell returns 100 (landing in 6 or 12) or 110 (stopping in 4 or 10).
     * A type 3 neighbour sends the actor the other way, other pieces end the move in 4 or 10 (in
     * states 1, 7, 21 and 22 only when isPieceDone is false), and reaching column -1 or 11
     * deactivates it.
     */
    private void stepSpecial()
    {
        switch (state) {
            case 0:
                break;
            case 1:
                // Already past the low edge: stop animating without touching the level.
                if (column == -1) {
                    active = false;
                } else {
                    byte cellCode = this.level.neighborCell((byte) column, (byte) row, (byte) 2);

                    // 110 marks the actor stopped, but it still steps a column and stays in state
                    // 1.
                    if (cellCode == 110) {
                        stopped = true;
                        --column;
                    } else if (cellCode == 105) {
                        // Open neighbour: a direction 3 probe of 100 picks state 21, anything else
                        // the fall state 2, and either way the actor steps a column.
                        if (this.level.probeCell((byte) column, (byte) row, (byte) 3) == 100) {
                            state = 21;
                            --column;
                        } else {
                            state = 2;
                            --column;
                        }
                    } else if (this.level.getPieceType(cellCode) == 3) {
                        // A type 3 neighbour reverses the actor without moving it.
                        state = 22;
                    } else {
                        // A piece that is not done blocks, ending the move in state 4 on the next
                        // pass; a done piece is passed over.
                        if (!this.level.isPieceDone(cellCode)) {
                            state = 4;
                        } else {
                            --column;
                        }
                    }
                }

                break;
            case 2:
                // Falls one row, then lands in state 6 when the cell probes as 100, or keeps
                // falling in 3.
                ++row;
                if (this.level.probeCell((byte) column, (byte) row, (byte) 4) == 100)
                    state = 6;
                else
                    state = 3;
                break;
            case 3:
                // 110 ends the fall; otherwise it falls once more and lands on 100.
                if (this.level.probeCell((byte) column, (byte) row, (byte) 4) == 110) {
                    state = 4;
                } else {
                    ++row;
                    if (this.level.probeCell((byte) column, (byte) row, (byte) 4) == 100)
                        state = 6;
                }

                break;
            case 4:
                halt();
                break;
            case 5:
                break;
            case 6:
                // After a landing the next neighbour decides again; unlike state 1, a 110 or any
                // piece that is not type 3 ends the move.
                byte cellCode = this.level.neighborCell((byte) column, (byte) row, (byte) 2);

                if (cellCode == 110) {
                    state = 4;
                    stopped = true;
                } else if (cellCode == 105) {
                    if (this.level.probeCell((byte) column, (byte) row, (byte) 3) != 105 && this.level.probeCell((byte) column, (byte) row, (byte) 3) != 115) {
                        --column;
                        state = 21;
                    } else {
                        --column;
                        state = 2;
                    }
                } else {
                    byte code = this.level.getPieceType(cellCode);

                    if (code == 3)
                        state = 22;
                    else {
                        state = 4;
                        stopped = true;
                    }
                }

                break;
            case 7:
                // Mirror of state 1 on the high side, using direction 6.
                if (column == 11) {
                    active = false;
                } else {
                    cellCode = this.level.neighborCell((byte) column, (byte) row, (byte) 6);
                    if (cellCode == 110) {
                        stopped = true;
                        ++column;
                    } else if (cellCode == 105) {
                        if (this.level.probeCell((byte) column, (byte) row, (byte) 5) == 100)
                            state = 22;
                        else
                            state = 8;
                        ++column;
                    } else if (this.level.getPieceType(cellCode) == 3) {
                        state = 21;
                    } else {
                        if (!this.level.isPieceDone(cellCode)) {
                            state = 10;
                            stopped = true;
                        } else
                            ++column;
                    }
                }

                break;
            case 8:
                ++row;
                if (this.level.probeCell((byte) column, (byte) row, (byte) 4) == 100)
                    state = 12;
                else
                    state = 9;
                break;
            case 9:
                if (this.level.probeCell((byte) column, (byte) row, (byte) 4) == 110) {
                    state = 10;
                    stopped = true;
                } else {
                    ++row;
                    if (this.level.probeCell((byte) column, (byte) row, (byte) 4) == 100)
                        state = 12;
                }

                break;
            case 10:
                halt();
                break;
            case 11:
                break;
            case 12:
                cellCode = this.level.neighborCell((byte) column, (byte) row, (byte) 6);
                if (cellCode == 110) {
                    state = 10;
                    stopped = true;
                } else if (cellCode == 105) {
                    if (this.level.probeCell((byte) column, (byte) row, (byte) 5) != 105 && this.level.probeCell((byte) column, (byte) row, (byte) 5) != 115)
                        state = 22;
                    else
                        state = 8;
                    ++column;
                } else {
                    byte code = this.level.getPieceType(cellCode);

                    if (code == 3)
                        state = 21;
                    else {
                        state = 10;
                        stopped = true;
                    }
                }
                break;
            case 21:
                // Continues the slide toward lower columns; every branch that does not break
                // reaches the column decrement below.
                if (column == -1) {
                    active = false;
                } else {
                    cellCode = this.level.neighborCell((byte) column, (byte) row, (byte) 2);

                    if (cellCode == 110)
                        stopped = true;
                    else if (cellCode == 105) {
                        if (this.level.probeCell((byte) column, (byte) row, (byte) 3) != 100)
                            state = 2;
                    } else {
                        byte code = this.level.getPieceType(cellCode);

                        if (code == 3) {
                            // A bounce off a type 3 piece after frameCount passes 20 ends the move
                            // instead of reversing to 22.
                            if (frameCount > 20) {
                                state = 10;
                                stopped = false;
                                break;
                            } else {
                                state = 22;
                                break;
                            }
                        } else {
                            if (!this.level.isPieceDone(cellCode)) {
                                state = 10;
                                break;
                            }
                        }
                    }

                    // Shared step for the 110 case, the open case and a done piece.
                    --column;
                }
                break;
            case 22:
                // Mirror of state 21 toward higher columns.
                if (column == 11) {
                    active = false;
                } else {
                    cellCode = this.level.neighborCell((byte) column, (byte) row, (byte) 6);
                    if (cellCode == 110) {
                        stopped = true;
                    } else if (cellCode == 105) {
                        if (this.level.probeCell((byte) column, (byte) row, (byte) 5) != 100)
                            state = 8;
                    } else {
                        byte code = this.level.getPieceType(cellCode);

                        if (code == 3) {
                            state = 21;
                            break;
                        } else {
                            if (!this.level.isPieceDone(cellCode)) {
                                state = 10;
                                stopped = true;
                                break;
                            }
                        }
                    }

                    ++column;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Kind 4 rises. States 1, 4, 7 and 10 probe sideways (direction 1 toward lower columns, 7
     * toward higher) and step a column; 2, 5, 8 and 11 rise a row, and 3, 6, 9 and 12 keep rising.
     * probeCell 100 lands it on the next sideways state, 105 or 115 keeps it going, and 110 halts
     * it in a first rise row or hides it into the rise 31 or 32 in a repeating one. A pending push
     * halts or pauses it at the next decision.
     */
    private void stepVertical() {
        // The label lets inner cases leave the outer switch directly; inner plain breaks reach the
        // outer break just after, so both end the step the same way.
        sw:
        switch (state) {
            case 1:
                // A push recorded on the previous row stops the actor before any sideways move.
                if (pending) {
                    halt();
                    break;
                }

                switch (level.probeCell(column, row, (byte) 1)) {
                    case 100:
                    case 110:
                        halt();
                        break;
                    case 105:
                    case 115:
                        --column;
                        state = 2;
                        break sw;
                    default:
                        break sw;
                }

                break;
            case 2:
                // row decreases first, so the direction 0 probe runs from the cell just entered.
                --row;

                switch (level.probeCell(column, (byte) row, (byte) 0)) {
                    case 100:
                        if (pending) {
                            enterPause();
                            break;
                        }

                        state = 4;
                        break sw;
                    case 105:
                    case 115:
                        state = 3;
                        break sw;
                    case 110:
                        halt();
                        frame = 1;
                        break;
                    default:
                        break sw;
                }

                break;
            case 3:
                --row;

                switch (level.probeCell(column, row, (byte) 0)) {
                    case 100:
                        if (pending) {
                            enterPause();
                            break;
                        }

                        state = 4;
                        break sw;
                    case 105:
                    case 115:
                        break sw;
                    // 110 during the repeating rise hides the actor and hands it to state 31,
                    // which paint still draws while rowOffset lifts it.
                    case 110:
                        stopped = true;
                        visible = false;
                        state = 31;
                        break;
                    default:
                        break sw;
                }

                break;
            case 4:
                if (pending) {
                    halt();
                    break;
                }

                switch (level.probeCell(column, row, (byte) 1)) {
                    case 100:
                    case 110:
                        halt();
                        break;
                    case 105:
                    case 115:
                        --column;
                        state = 5;
                        break sw;
                    default:
                        break sw;
                }

                break;
            case 5:
                --row;

                switch (level.probeCell(column, row, (byte) 0)) {
                    case 100:
                        if (pending) {
                            enterPause();
                            break;
                        }

                        state = 1;
                        break sw;
                    case 105:
                    case 115:
                        state = 6;
                        break sw;
                    case 110:
                        halt();
                        frame = 1;
                        break;
                    default:
                        break sw;
                }

                break;
            case 6:
                --row;

                switch (level.probeCell(column, row, (byte) 0)) {
                    case 100:
                        if (pending) {
                            enterPause();
                            break;
                        }

                        state = 1;
                        break sw;
                    case 105:
                    case 115:
                        break sw;
                    case 110:
                        stopped = true;
                        visible = false;
                        // State 32 rises two rows instead of four.
                        state = 32;
                        break;
                    default:
                        break;
                }

                break;
            case 7:
                if (pending) {
                    halt();
                    break;
                }

                // Toward higher columns the sideways probe uses direction 7.
                switch (level.probeCell(column, row, (byte) 7)) {
                    case 100:
                    case 110:
                        halt();
                        frame = 2;
                        break;
                    case 105:
                    case 115:
                        ++column;
                        state = 8;
                        break sw;
                    default:
                        break sw;
                }

                break;
            case 8:
                --row;

                switch (level.probeCell(column, row, (byte) 0)) {
                    case 100:
                        if (pending) {
                            enterPause();
                            break;
                        }

                        state = 10;
                        break sw;
                    case 105:
                    case 115:
                        state = 9;
                        break sw;
                    case 110:
                        halt();
                        frame = 1;
                        break;
                    default:
                        break sw;
                }

                break;
            case 9:
                --row;

                switch (level.probeCell(column, row, (byte) 0)) {
                    case 100:
                        if (pending) {
                            enterPause();
                            break;
                        }

                        state = 10;
                        break sw;
                    case 105:
                    case 115:
                        break sw;
                    case 110:
                        stopped = true;
                        visible = false;
                        state = 31;
                        break;
                    default:
                        break sw;
                }
                break;
            case 10:
                if (pending) {
                    halt();
                    break;
                }

                switch (level.probeCell(column, row, (byte) 7)) {
                    case 100:
                    case 110:
                        halt();
                        frame = 2;
                        break;
                    case 105:
                    case 115:
                        ++column;
                        state = 11;
                        break sw;
                    default:
                        break sw;
                }

                break;
            case 11:
                --row;

                switch (level.probeCell(column, row, (byte) 0)) {
                    case 100:
                        if (pending) {
                            enterPause();
                            break;
                        }

                        state = 7;
                        break sw;
                    case 105:
                    case 115:
                        state = 12;
                        break sw;
                    case 110:
                        halt();
                        frame = 1;
                        break;
                    default:
                        break sw;
                }

                break;
            case 12:
                --row;

                switch (level.probeCell(column, row, (byte) 0)) {
                    case 100:
                        if (pending) {
                            enterPause();
                            break;
                        }

                        state = 7;
                        break sw;
                    case 105:
                    case 115:
                        break sw;
                    case 110:
                        stopped = true;
                        visible = false;
                        state = 32;
                        break;
                    default:
                        break sw;
                }

                break;
            // Example: rowOffset goes 1, 2, 3, 4, and at 4 (48 > 36) the actor rests, so state 31
            // rises four rows.
            case 31:
                ++rowOffset;

                if (rowOffset * 12 > 36)
                {
                    active = false;
                    state = 0;
                }

                break;
            case 32:
                ++rowOffset;

                // Here 2 rows (24 > 12) end the rise.
                if (rowOffset * 12 > 12)
                {
                    active = false;
                    state = 0;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Kind 8 walks, but while moving (states 1 to 12) it first asks whether the cell at row + 1 is
     * blocked; if so it marks that cell, moves into it and rests, skipping the walk step.
     */
    private void stepEnter()
    {
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (level.isBlockedCell((byte) column, (byte) (row + 1))) {
                    level.markBlocked((byte) column, (byte) (row + 1));
                    ++row;
                    state = 0;
                    active = false;
                    return;
                }

                break;
            default:
                break;
        }

        stepWalk();
    }

    /**
     * Kind 7 walks, then handles its extra states: 27 and 28 shift a column and enter 25 or 26,
     * which repeat until counter reaches 2 and then continue as fall state 6 or 12 after setTile
     * on the cell at row + 1.
     */
    private void stepTeleport()
    {
        // stepWalk has no case for 25 to 28, so it leaves those states alone.
        stepWalk();

        switch (state) {
            case 25:
                pending = false;
                ++counter;

                // Example right after restart: 27 enters 25, the first pass in 25 makes counter 1,
                // and the second makes it 2 and switches to 6.
                if (counter == 2) {
                    state = 6;
                    level.setTile((byte) column, (byte) (row + 1));
                }
                break;
            case 26:
                pending = false;
                ++counter;
                if (counter == 2) {
                    state = 12;
                    level.setTile((byte) column, (byte) (row + 1));
                }
                break;
            case 27:
                --column;
                state = 25;
                return;
            case 28:
                ++column;
                state = 26;
                return;
            default:
                break;
        }
    }

    /**
     * Begins state 23 in place after saving the cell. checkCollision's state 23 case then pushes
     * held pieces on both sides, and the kind's step method decides what 23 becomes.
     */
    public final void startMove()
    {
        savePosition();

        if (kind == 3) {
            state = 23;
            frame = 0;
            timers[2] = 0;
            timers[1] = System.currentTimeMillis();
            active = true;
        } else {
            state = 23;
            frame = 0;
            timers[2] = 0;
            timers[1] = System.currentTimeMillis();
            active = true;
        }
    }

    /**
     * Starts a move toward lower columns after saving and vacating the cell: state 1 for most
     * kinds, and for kind 4 state 4 or 3 depending on whether the direction 0 probe is 100.
     */
    public final void startUp()
    {
        savePosition();

        // Kind 3 keeps its cell. Every other kind leaves its cell in the level as it starts to
        // move.
        if (kind != 3)
            level.clearCell(column, (byte) row);
        // Kind 7 starts the slide 27 when the direction 2 neighbour is 105 and the direction 3
        // probe is 100.
        if (kind == 7) {
            if (level.neighborCell(column, row, (byte) 2) == 105 && level.probeCell(column, row, (byte) 3) == 100)
                state = 27;
            else
                state = 1;
        } else if (kind != 4) {
            state = 1;
        } else if (level.probeCell(column, row, (byte) 0) == 100) {
            state = 4;
        } else {
            state = 3;
        }

        frame = 0;
        timers[2] = 0;
        timers[1] = System.currentTimeMillis();
        active = true;
    }

    /**
     * Mirror of startUp toward higher columns: state 7, 28 for kind 7, and 10 or 9 for kind 4.
     */
    public final void startDown()
    {
        savePosition();

        if (kind != 3)
            level.clearCell(column, (byte) row);

        if (kind == 7) {
            if (level.neighborCell(column, row, (byte) 6) == 105 && level.probeCell(column, row, (byte) 5) == 100)
                state = 28;
            else
                state = 7;
        } else if (kind != 4) {
            state = 7;
        } else {
            if (level.probeCell(column, row, (byte) 0) == 100)
                state = 10;
            else
                state = 9;
        }

        frame = 0;
        timers[2] = 0;
        timers[1] = System.currentTimeMillis();
        active = true;
    }

    /**
     * Runs on entering a row's second triple. Kind-specific variants and skips come first. The
     * rest reads the neighbour the current state faces and bounces off a type 3 piece by switching
     * to the opposite state. It calls setPieceFlag with ownerId unless isPieceAt already holds, in
     * which case the actor deactivates, then pushes a held piece along dirIdx and records the push
     * in pending.
     */
    private void checkCollision()
    {
        if (kind == 3)
            return;

        if (kind == 4)
        {
            checkCollisionFlag();
            return;
        }

        if (kind == 5) {
            if (state != 4 && state != 10)
                checkCollisionSimple();
            return;
        }

        // Kind 1 checks nothing during its turn step or its halting rows.
        if (kind == 1)
        {
            if (state == 4 || state == 10 || state == 2 || state == 8)
                return;
        }

        if (kind == 7) {
            if (state == 25 || state == 26 || state == 27 || state == 28)
                return;
        }

        boolean moved = false;
        byte cellCode = 0;
        byte dirIdx = 0;

        // Each state maps to a neighbour direction and to the push direction dirIdx passed to
        // activatePiece: low-side sideways rows use 2, falls use neighbour 4 with 3 or 5 by side,
        // and high-side sideways rows use 6. Any other state leaves cellCode 0.
        switch (state) {
            case 1:
            case 4:
            case 21:
                cellCode = level.neighborCell(column, row, (byte) 2);
                dirIdx = 2;
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                cellCode = level.neighborCell(column, row, (byte) 4);
                dirIdx = 3;
                break;
            case 7:
            case 10:
            case 22:
                cellCode = level.neighborCell(column, row, (byte) 6);
                dirIdx = 6;
                break;
            case 8:
            case 9:
            case 11:
            case 12:
                cellCode = level.neighborCell(column, row, (byte) 4);
                dirIdx = 5;
                break;
            // In place, the actor pushes held pieces on both sides, the low side with 3 and the
            // high side with 5; cellCode keeps the high-side code for the checks below.
            case 23:
                byte otherCode;

                if ((otherCode = level.neighborCell(column, row, (byte) 2)) != 105 && otherCode != 110) {
                    if (level.isPieceHeld(otherCode)) {
                        level.activatePiece(otherCode, (byte) 3);
                        moved = true;
                    }
                }

                if ((cellCode = level.neighborCell(column, row, (byte) 6)) != 105 && cellCode != 110) {
                    if (level.isPieceHeld(cellCode)) {
                        level.activatePiece(cellCode, (byte) 5);
                        moved = true;
                    }
                }
                break;
        }

        // A kind 6 actor in state 23 stops after the two-sided push.
        if (kind == 6 && state == 23)
        {
        } else {
            if (cellCode != 105 && cellCode != 110)
            {
                // A type 3 neighbour reverses the move. For example, a kind 2 actor in state 1
                // switches to state 7 with frame -1, so the next tick shows row 0's first triple
                // and the one after starts row 7, without column having changed.
                if (this.level.getPieceType(cellCode) == 3) {
                    switch (state) {
                        case 1:
                            state = 7;
                            frame = -1;
                            break;
                        case 2:
                        case 3:
                            // Kind 1 steps back a column here, undoing turn's shift.
                            if (kind == 1) {
                                ++column;
                                state = 8;
                            } else
                                state = 10;

                            break;
                        case 4:
                            if (kind != 1) {
                                state = 10;
                                frame = -2;
                            }
                            break;
                        case 5:
                        case 6:
                            state = 7;
                            break;
                        case 7:
                            state = 1;
                            frame = -1;
                            break;
                        case 8:
                        case 9:
                            if (kind == 1) {
                                --column;
                                state = 2;
                            } else
                                state = 4;
                            break;
                        case 10:
                            if (kind != 1) {
                                state = 4;
                                frame = -2;
                            }
                            break;
                        case 11:
                        case 12:
                            state = 1;
                            break;
                        default:
                            break;
                    }
                }

                // Own cells are ignored; other cells may be flagged and pushed.
                if (cellCode != ownerId)
                {
                    if (level.getPieceType(cellCode) == 3) {
                        if (!level.isPieceAt(cellCode, ownerId))
                            level.setPieceFlag(cellCode, ownerId);
                        else
                            active = false;
                    }

                    if (level.isPieceHeld(cellCode))
                    {
                        level.activatePiece(cellCode, dirIdx);
                        moved = true;
                    }
                }
            }

            // Pushing a piece that is not type 3 defers the rest of the move: with pending set,
            // later steps pause or halt at the next decision.
            if (moved && this.level.getPieceType(cellCode) != 3)
                pending = moved;
        }
    }

    /**
     * Kind 5's collision check. Besides the usual flag and push, a type 3 neighbour met while
     * falling turns the fall into the slide 22 or 21 and is itself activated with direction 4. A
     * push ends the move at once: sideways states stop in 4 or 10, and falls advance a row and
     * rest at frame 1.
     */
    private void checkCollisionSimple() {
        boolean moved = false;
        byte cellCode = 0;
        byte dirIdx = 0;

        switch (state) {
            case 1:
            case 6:
            case 21:
                cellCode = level.neighborCell(column, row, (byte) 2);
                dirIdx = 2;
                break;
            case 2:
            case 3:
                cellCode = level.neighborCell(column, row, (byte) 4);
                dirIdx = 3;
                break;
            case 7:
            case 12:
            case 22:
                cellCode = level.neighborCell(column, row, (byte) 6);
                dirIdx = 6;
                break;
            case 8:
            case 9:
                cellCode = level.neighborCell(column, row, (byte) 4);
                dirIdx = 5;
                break;
            default:
                break;
        }

        if (cellCode != 105 && cellCode != 110)
        {
            if (level.getPieceType(cellCode) == 3)
            {
                switch (state) {
                    case 2:
                    case 3:
                        state = 22;
                        break;
                    case 8:
                    case 9:
                        state = 21;
                        break;
                }

                level.activatePiece(cellCode, (byte) 4);
            }
        }

        if (cellCode != 105 && cellCode != 110)
        {
            if (level.getPieceType(cellCode) == 3)
            {
                if (!level.isPieceAt(cellCode, ownerId))
                    level.setPieceFlag(cellCode, ownerId);
                else
                    active = false;
            }

            if (level.isPieceHeld(cellCode))
            {
                level.activatePiece(cellCode, dirIdx);
                moved = true;
            }
        }

        // kind is always 5 here, so only the piece type matters.
        if (moved)
            if (kind != 5 || level.getPieceType(cellCode) != 3)
                pending = moved;

        // pending was false on entry, since update only calls the check then, so this reacts only
        // to a push made just now.
        if (pending) {
            switch (state) {
                case 1:
                case 6:
                case 21:
                    state = 4;
                    stopped = true;
                    break;
                case 2:
                case 3:
                case 8:
                case 9:
                    ++row;
                    state = 0;
                    frame = 1;
                    halt();
                    break;
                case 7:
                case 12:
                case 22:
                    state = 10;
                    stopped = true;
                    break;
            }
        }
    }

    /**
     * Kind 4's collision check: it reads neighbour direction 0 while rising, and a bounce off a
     * type 3 piece switches the sideways state and shows special frame -1 or -2 for a tick. The
     * flag check runs only for held pieces, just before the push.
     */
    private void checkCollisionFlag() {
        boolean moved = false;
        int dirIdx = 0;
        byte cellCode;

        switch (state) {
            case 1:
            case 4:
                cellCode = level.neighborCell(column, row, (byte) 2);
                dirIdx = 2;
                break;
            case 2:
            case 5:
                cellCode = level.neighborCell(column, row, (byte) 0);
                dirIdx = 3;
                break;
            case 7:
            case 10:
                cellCode = level.neighborCell(column, row, (byte) 6);
                dirIdx = 6;
                break;
            case 8:
            case 11:
                cellCode = level.neighborCell(column, row, (byte) 0);
                dirIdx = 5;
                break;
            default:
                // Any other state reads direction 0 and keeps dirIdx 0.
                cellCode = level.neighborCell(column, row, (byte) 0);
                break;
        }

        if (cellCode != 105 && cellCode != 110)
        {
            if (level.getPieceType(cellCode) == 3)
            {
                switch (state) {
                    case 1:
                        state = 7;
                        frame = -2;
                        break;
                    case 4:
                        state = 10;
                        frame = -1;
                        break;
                    case 7:
                        state = 1;
                        frame = -2;
                        break;
                    case 10:
                        state = 4;
                        frame = -1;
                        break;
                }
            }

            if (level.isPieceHeld(cellCode))
            {
                if (level.getPieceType(cellCode) == 3)
                {
                    if (!level.isPieceAt(cellCode, ownerId))
                        level.setPieceFlag(cellCode, ownerId);
                    else
                        active = false;
                }

                level.activatePiece(cellCode, (byte) dirIdx);

                moved = true;
            }
        }

        if (moved && this.level.getPieceType(cellCode) != 3)
            pending = moved;
    }

}
