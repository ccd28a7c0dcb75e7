/*
 * Runs one level of a tile-board game on a 128-pixel canvas as a small screen state machine: the
 * loading, play, settle, result, menu, confirm, ring and rules screens each have enter and exit
 * hooks in applyScreen, plus their own paint, per-frame update and key handlers. A screen change
 * is requested with gotoScreen, which stores nextScreen and blocks input. The change takes effect
 * in the next update, after any select or cancel flag raised by a key handler has been handled.
 * The level lives in two 88-cell arrays, tileCodes for terrain and cellStates for which piece
 * stands where, decoded from the per-world stage tables over six loading frames. The Walker cursor
 * and the AnimatedActor pieces read and change that board through the public query and mutation
 * methods, and saveCells and restoreLevel keep a snapshot so a lost level can resume from it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LevelScreen {
    /**
     * Row offset added when tiles are drawn, so board row 0 appears at tile row 3 on screen.
     */
    private static final byte TOP_OFFSET = 3;
    /**
     * Marker returned by neighborCell for an empty cell and by probeCell for a tile outside sets A
     * and B; callers compare against these marker values, so they must stay distinct from each
     * other.
     */
    private static final byte IN_THRESHOLD = 105;
    /**
     * Marker returned by neighborCell and probeCell when the requested step would leave the 11 by
     * 8 board.
     */
    private static final byte WALL_TILE = 110;
    /**
     * probeCell result for a tile in TileRenderer set A.
     */
    private static final byte GROUND_MIXED = 115;
    /**
     * probeCell result for a tile in TileRenderer set B.
     */
    private static final byte AIR_GROUND = 100;

    /**
     * Screen ids held in screenState and nextScreen; outside this range, -1 in screenState means
     * no level screen is active and -2 in nextScreen means no change is pending.
     */
    private static final byte SCREEN_LOADING = 0;
    private static final byte SCREEN_GAME = 1;
    private static final byte SCREEN_SETTLE = 2;
    private static final byte SCREEN_RESULT = 3;
    private static final byte SCREEN_MENU = 4;
    private static final byte SCREEN_CONFIRM = 5;
    private static final byte SCREEN_RING = 6;
    private static final byte SCREEN_RULES = 7;

    /**
     * Board width; the height is the literal 8 used throughout, giving 88 cells indexed as row *
     * 11 + col.
     */
    private static final byte COL_COUNT = 11;
    /**
     * Number of rows that loading phase 4 places (phase 5 places rows 5 to 7); it also serves as
     * the page size when the rules list scrolls.
     */
    private static final byte ROW_COUNT = 5;

    /**
     * Five menu labels; entries 1 and 3 are filled but never drawn or selectable, because
     * paintMenu and handleMenuKey both step over them.
     */
    private final String[] menuLabels = new String[5];

    /**
     * Terrain code per cell, decoded by loadLevel and later rewritten in place by setTile and
     * markBlocked, which is why restoreLevel decodes the stage again.
     */
    private byte[] tileCodes = null;
    /**
     * Per-cell occupancy. Straight from the stage table it holds kinds (0 empty, 1 walker start,
     * others pieces); once placePiece has run, an occupied cell holds its piece index plus one, so
     * 0 still means empty everywhere.
     */
    private byte[] cellStates = null;
    /**
     * Snapshot of cellStates written by saveCells and copied back by restoreLevel; allocated on
     * first use and kept by releaseLevel.
     */
    private byte[] savedCells = null;
    private Walker cursor;

    /**
     * Pieces in row-major order of their start cells; a kind-6 cell owns two consecutive slots,
     * the second hidden until placeLinkedPiece shows it.
     */
    private AnimatedActor[] pieces = null;
    private byte pieceCount;
    /**
     * Number of cells whose state is non-zero and neither 3 nor 9, counted in loading phase 2 and
     * passed to every AnimatedActor constructor.
     */
    private byte occupancyCount = 0;

    /**
     * Vertical centre of the result text; it starts above the screen and updateResult moves it
     * down 10 pixels per frame.
     */
    private int bannerY = -10;
    /**
     * Reused counter: while loading it is the next free slot in pieces; during play it is the
     * index of the piece taken off the board by takePiece or swapPiece.
     */
    private byte swapIndex;
    /**
     * Loading phase counter read by updateLoading: values 0 to 5 run a phase, and 6 ends loading.
     */
    private int moveCount = 0;

    /**
     * Frame times in milliseconds: [0] is the previous frame, [1] the current one, and [2] the
     * time accumulated toward the next 150 ms menu blink step.
     */
    private long[] timestamps = {0, 0, 0};
    /**
     * Milliseconds a direction has been held since the last repeat; updatePlay fires a repeat at
     * 250.
     */
    private long keyRepeatTime = 0;
    /**
     * Help lines shown on the rules screen, five at a time.
     */
    private String[] menuItems = null;
    private byte menuIndex = 0;
    /**
     * Set while a menu confirm key is down; handleCommand acts only while it is set and clears it,
     * so one press runs at most one command.
     */
    private boolean menuLocked = false;
    /**
     * Countdown for the menu cursor blink; drawCursor picks the frame from its parity.
     */
    private byte blinkTimer = 0;
    private GameScreen game;
    /**
     * Active screen; -1 before the constructor's setScreen and again after a gotoScreen(-1) has
     * been applied.
     */
    private int screenState = -1;
    /**
     * Pending target screen, or -2 for none; update passes a pending value to applyScreen.
     */
    private int nextScreen = -2;
    /**
     * Added to image ids 13 and 16 when the level images are retained and released.
     */
    private int levelOffset = 0;
    /**
     * Index of the first visible help line; it moves in steps of 5.
     */
    private byte listScroll = 0;

    /**
     * Set when key -7 is released during play; updatePlay switches to the settle screen once this
     * flag is set while some piece is active. Being static, it is shared by all instances.
     */
    private static boolean pressHeld = false;
    /**
     * Direction of the last scroll request: -1 up, 1 down, and 0 when the list was already at that
     * end.
     */
    private byte scrollDirection = 0;
    /**
     * Held direction during play: 0 means none, and 1 to 4 select requestLeft, requestRight,
     * requestUp and requestDown on the cursor, both on press and on each repeat.
     */
    private byte keyDirection = 0;
    /**
     * Action the confirm screen asks about: 0 and 1 come from menu rows 0 and 1, and 2 from row 4.
     */
    private byte choice = 0;
    /**
     * Becomes true once the result text has finished sliding in; handleResultKey ignores keys
     * until then.
     */
    private boolean introDone = false;
    /**
     * Set by key -7 on the result screen; updateResult acts on it on a later frame and clears it.
     */
    private boolean exitRequested = false;
    /**
     * Toggled on every rules frame, so the scroll arrows blink at the 200 ms frame rate.
     */
    private boolean listVisible = true;
    /**
     * Set by markWon and cleared by releaseLevel; it picks the result text and the exit path.
     */
    private boolean won = false;
    /**
     * Holds the result of Progress.advanceStage after a win; true loads the next stage, false
     * resets progress to world 1.
     */
    private boolean hasSave = false;
    /**
     * When true, enterPlay skips MessageBanner.hideSlide. It is true at construction and after a
     * win, and the first enterPlay clears it.
     */
    private boolean firstFrame = true;
    private String title;
    /**
     * Radius of the uncovered circle on the ring screen; it grows by 10 each frame.
     */
    private int ringRadius = 0;
    /**
     * Per-degree x and y offsets of the circle edge, refilled by every paintRing.
     */
    private int[][] ringPoints;

    /**
     * The constructor leaves the game suspended until applyScreen for the loading screen releases
     * it.
     */
    public LevelScreen(GameScreen game) {
        this.game = game;
        game.setSuspended(true);
        // The images retained here are released only by the static unloadGameImages.
        loadAssets();
        // setScreen applies the change at once rather than on the next update, so enterLoading
        // runs inside the constructor.
        setScreen(SCREEN_LOADING);
        MessageBanner.setHidden(false);
    }

    private void enterRules() {
        // Retains the arrow strip that paintListItems cuts into four frames.
        ImageCache.retain(20);
        ImageCache.refreshImages();
        listScroll = 0;
        listVisible = true;
        title = GameText.uiStrings[game.getLanguageIndex()][30];
        menuItems = GameText.helpStrings[game.getLanguageIndex()];
        MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][10], "");
        // updateRules toggles the arrows once per frame, so this delay is also the arrow blink
        // period.
        game.setFrameDelay(200);
    }

    /**
     * Turns one stage cell into live objects. Kind 0 is skipped, and kind 1 starts the walker
     * there and empties the cell. Any other kind gets an AnimatedActor in slot swapIndex, and the
     * cell then stores swapIndex + 1. Kind 6 also fills the next slot with a hidden twin. Example:
     * with swapIndex 4 and a cell holding 6, slots 4 and 5 are filled, the cell becomes 5 and
     * swapIndex ends at 6.
     */
    private void placePiece(byte col, byte row) {
        byte kind;
        switch (kind = cellStates[row * COL_COUNT + col]) {
            case 0:
                return;
            case 1:
                cursor.start(col, row);
                cellStates[row * COL_COUNT + col] = 0;
                return;
            default:
                pieces[swapIndex] = new AnimatedActor(swapIndex, kind, col, row, this, occupancyCount);
                cellStates[row * COL_COUNT + col] = (byte) (swapIndex + 1);
                swapIndex++;
                if (kind == 6) {
                    pieces[swapIndex] = new AnimatedActor(swapIndex, kind, col, row, this, occupancyCount);
                    pieces[swapIndex].setVisible(false);
                    swapIndex++;
                }
        }
    }

    /**
     * Retains the ten images 28 to 37 and loads them in a single loadImages call.
     */
    private void loadAssets() {
        setLabels(game.getLanguageIndex());
        ImageCache.retain(28);
        ImageCache.retain(29);
        ImageCache.retain(30);
        ImageCache.retain(31);
        ImageCache.retain(32);
        ImageCache.retain(33);
        ImageCache.retain(37);
        ImageCache.retain(34);
        ImageCache.retain(35);
        ImageCache.retain(36);
        ImageCache.loadImages();
    }

    /**
     * Rebuilds the menu labels for language idx; label 3 joins string 23 with string 24 or 25,
     * depending on whether sound is on.
     */
    private void setLabels(int idx) {
        menuLabels[0] = GameText.uiStrings[idx][38];
        menuLabels[1] = GameText.uiStrings[idx][37];
        menuLabels[2] = GameText.uiStrings[idx][26];
        if (game.isSoundOn()) {
            menuLabels[3] = new StringBuffer().append(GameText.uiStrings[idx][23]).append("").append
                    (GameText.uiStrings[game.getLanguageIndex()][24]).toString();
        } else {
            menuLabels[3] = new StringBuffer().append(GameText.uiStrings[idx][23]).append("").append
                    (GameText.uiStrings[game.getLanguageIndex()][25]).toString();
        }
        menuLabels[4] = GameText.uiStrings[idx][22];
        // Restarts the cursor blink so the rebuilt menu blinks again.
        blinkTimer = 4;
    }

    /**
     * Attaches image 7 to the progress bar and resets the phase counter; with 500 ms frames each
     * of the six phases shows as a separate bar step.
     */
    private void enterLoading() {
        ImageCache.retain(7);
        ImageCache.refreshImages();
        ProgressBar.setIcon(ImageCache.images[7]);
        ProgressBar.setBorderColor(25, 47, 145);
        ProgressBar.setTrackColor(25, 47, 145);
        ProgressBar.setFillColor(142, 213, 232);
        ProgressBar.setProgress(0);
        moveCount = 0;
        MessageBanner.setTexts("", "");
        game.setFrameDelay(500);
    }

    private void enterPlay() {
        keyRepeatTime = 0;
        keyDirection = 0;
        // The banner text depends on whether the cursor reports a sprite (hasSaveState).
        if (hasSaveState()) {
            MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][14], "");
        } else {
            MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][13], GameText.uiStrings[game.getLanguageIndex()][11]);
        }
        MessageBanner.showCenterText(GameText.uiStrings[game.getLanguageIndex()][3]);
        // hideSlide is skipped on the first play entry after construction or after a win, and runs
        // on every later entry.
        if (firstFrame) {
            firstFrame = false;
        } else {
            MessageBanner.hideSlide();
        }
        game.setFrameDelay(15);
        // A fresh timestamp makes the first updatePlay measure a small delta instead of the time
        // spent on the previous screen.
        timestamps[1] = System.currentTimeMillis();
    }

    private static void clearMessage() {
        MessageBanner.setTexts("", "");
    }

    private void enterResult() {
        introDone = false;
        // The stage advances exactly once, when the result screen is entered after a win; the
        // returned flag is kept for updateResult.
        if (won) {
            hasSave = Progress.advanceStage();
        }
        // Only a value at -1 or below is reset. Example: with a character height of 8 the text
        // starts at -8 and reaches 32 after four steps of 10 (2, 12, 22, 32).
        if (bannerY <= -1) {
            bannerY = -FontRenderer.getCharHeight();
        }
        MessageBanner.setTexts("", "");
        // The banner stays hidden while the text slides; updateResult shows it again with the
        // outcome texts.
        MessageBanner.setHidden(true);
        game.setFrameDelay(30);
    }

    private void enterMenu() {
        menuLocked = false;
        keyDirection = 0;
        // Tells the walker the move has ended, so a direction held on entry does not keep acting.
        cursor.onAdvance();
        MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][10], GameText.uiStrings[game.getLanguageIndex()][12]);
        // Zeroing the accumulator and stamping the current time makes the first blink step come
        // 150 ms after entry.
        timestamps[2] = 0;
        timestamps[1] = System.currentTimeMillis();
        ImageCache.refreshImages();
        blinkTimer = 4;
    }

    private void enterConfirm() {
        MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][7], GameText.uiStrings[game.getLanguageIndex()][8]);
        ImageCache.refreshImages();
    }

    /**
     * Allocates the table of 360 per-degree edge offsets that paintRing fills, and starts the
     * radius at 0 so the screen begins fully covered.
     */
    private void enterRingAnim() {
        MessageBanner.showCenterText("");
        MessageBanner.setTexts("", "");
        ringPoints = new int[360][2];
        ringRadius = 0;
        game.setFrameDelay(15);
    }

    /**
     * Counterpart of loadAssets: releases the same ten image ids, then refreshes the cache.
     */
    public static void unloadGameImages() {
        ImageCache.release(28);
        ImageCache.release(29);
        ImageCache.release(30);
        ImageCache.release(31);
        ImageCache.release(32);
        ImageCache.release(33);
        ImageCache.release(37);
        ImageCache.release(34);
        ImageCache.release(35);
        ImageCache.release(36);
        ImageCache.refreshImages();
    }

    private void exitLoading() {
        // The icon is detached from the progress bar before image 7 is released.
        ProgressBar.setIcon(null);
        ImageCache.release(7);
    }

    private static void clearBanner() {
        MessageBanner.showCenterText("");
    }

    private static void exitRules() {
        ImageCache.release(21);
        ImageCache.release(20);
    }

    private static void unloadHeader() {
        ImageCache.release(23);
    }

    private static void unloadPanel() {
        ImageCache.release(21);
    }

    /**
     * Deferred switch: stores the target and blocks input. The next update applies it through
     * applyScreen, which unblocks input again unless the target is -1. Key handlers and per-frame
     * ticks use this form, and setScreen is the immediate one.
     */
    private void gotoScreen(int id) {
        game.setInputBlocked(true);
        nextScreen = id;
        game.resumeThread();
    }

    /**
     * Immediate switch: runs the exit and enter hooks before returning.
     */
    private void setScreen(int id) {
        nextScreen = id;
        applyScreen();
    }

    private void applyScreen() {
        // Returns without clearing nextScreen when the target is already the active screen.
        if (screenState == nextScreen) {
            return;
        }
        // The game stays suspended while the exit and enter hooks change images and state.
        game.setSuspended(true);
        // Exit hooks release what the old screen's enter hook or loading retained; the settle,
        // ring and menu screens have no exit work.
        switch (screenState) {
            case SCREEN_LOADING:
                exitLoading();
                break;
            case SCREEN_GAME:
                clearBanner();
                break;
            case SCREEN_RESULT:
                unloadHeader();
                break;
            case SCREEN_MENU:
                if (nextScreen != SCREEN_RULES) {
                }
                break;
            case SCREEN_CONFIRM:
                unloadPanel();
                break;
            case SCREEN_RULES:
                exitRules();
        }
        screenState = nextScreen;
        // Enter hooks set banner texts, images and the frame delay for the new screen.
        switch (screenState) {
            case SCREEN_LOADING:
                enterLoading();
                break;
            case SCREEN_GAME:
                enterPlay();
                break;
            case SCREEN_SETTLE:
                clearMessage();
                break;
            case SCREEN_RESULT:
                enterResult();
                break;
            case SCREEN_MENU:
                enterMenu();
                break;
            case SCREEN_CONFIRM:
                enterConfirm();
                break;
            case SCREEN_RING:
                enterRingAnim();
                break;
            case SCREEN_RULES:
                enterRules();
        }
        // For target -1 no enter hook runs, input stays blocked and the game stays suspended;
        // update then returns false.
        if (screenState != -1) {
            game.setInputBlocked(false);
            game.setSuspended(false);
        }
        // Cleared only after the hooks, so a gotoScreen made inside a hook would be lost.
        nextScreen = -2;
        game.repaintIfVisible();
        // Wakes the game thread if it is not running, so the new screen gets frames.
        if (!game.isRunning()) {
            game.resumeThread();
        }
    }

    public final void markWon() {
        won = true;
    }

    public final void setPieceFlag(byte linkIdx, byte targetCell) {
        pieces[linkIdx].addMarker(targetCell);
    }

    private boolean cursorFlag() {
        return cursor.isMoving();
    }

    private boolean hasSaveState() {
        return cursor.hasSprite();
    }

    /**
     * Returns true only if canMove() is true for every piece. The loop stores each piece's answer
     * and stops at the first false; with zero pieces it returns true.
     */
    public final boolean allPiecesSettled() {
        boolean allSettled = true;
        int index = 0;
        for (; allSettled && index < pieceCount; allSettled = pieces[index].canMove(), index++) {
        }
        return allSettled;
    }

    /**
     * True as soon as one piece reports isActive; this drives the play-to-settle and
     * settle-to-result transitions.
     */
    private boolean anyPieceMoving() {
        for (int index = 0; index < pieceCount; index++) {
            if (pieces[index].isActive()) {
                return true;
            }
        }
        return false;
    }

    public final byte getPieceType(byte linkIdx) {
        return pieces[linkIdx].getKind();
    }

    public final boolean isPieceHeld(byte linkIdx) {
        return pieces[linkIdx].isAtRest();
    }

    public final boolean isPieceDone(byte linkIdx) {
        return pieces[linkIdx].canMove();
    }

    public final boolean isPieceAt(byte linkIdx, byte colIdx) {
        return pieces[linkIdx].hasMarker(colIdx);
    }

    /**
     * Paints only the active screen; when screenState is -1 nothing is drawn.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case SCREEN_LOADING:
                paintLoading(g);
                return;
            case SCREEN_GAME:
                paintPlay(g);
                return;
            case SCREEN_SETTLE:
                paintSettle(g);
                return;
            case SCREEN_RESULT:
                paintResult(g);
                return;
            case SCREEN_MENU:
                paintMenu(g);
                return;
            case SCREEN_CONFIRM:
                paintConfirm(g);
                return;
            case SCREEN_RING:
                paintRing(g);
                return;
            case SCREEN_RULES:
                paintRules(g);
        }
    }

    /**
     * Image 32 holds 18-pixel-wide frames: an even blinkTimer draws the frame at x 0 and an odd
     * one the frame at x 18. Since blinkTimer counts 4, 3, 2, 1, 0 and then stays at 0, the cursor
     * blinks briefly after each key and then rests on the first frame.
     */
    private void drawCursor(Graphics g, int x, int y) {
        if (blinkTimer % 2 == 0) {
            ImageCache.drawImageClipped(g, ImageCache.images[32], 0, 0, 18, ImageCache.images[32].getHeight(), x, y, 0);
            return;
        }
        ImageCache.drawImageClipped(g, ImageCache.images[32], 18, 0, 18, ImageCache.images[32].getHeight(), x, y, 0);
    }

    /**
     * Draws the 11 by 8 tile board shifted 2 pixels left, then the pieces in two passes so that
     * every piece's first layer lies under any piece's second layer, and finally the cursor on
     * top.
     */
    private void paintBoard(Graphics g) {
        ImageCache.resetClip(g);
        GameScreen.drawBackground(g);
        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < COL_COUNT; col++) {
                TileRenderer.drawTile(g, tileCodes[row * COL_COUNT + col], col, row + TOP_OFFSET, -2, 0);
            }
        }
        for (byte piece = 0; piece < pieceCount; piece++) {
            pieces[piece].paint(g, false);
        }
        for (byte piece = 0; piece < pieceCount; piece++) {
            pieces[piece].paint(g, true);
        }
        cursor.paint(g);
    }

    // Covers everything outside a circle of ringRadius around the cursor.
    private void paintRing(Graphics g) {
        if (game.isHidden()) {
            return;
        }
        // The circle is centred 6 pixels right of and below the cursor's pixel position.
        int pivotX = cursor.getPixelX() + 6;
        int pivotY = cursor.getPixelY() + 6;
        paintPlay(g);
        ImageCache.resetClip(g);
        g.setColor(20, 28, 74);
        // Each edge point is ringRadius times a table entry, shifted right 16 bits.
        for (int angle = 0; angle < 360; angle++) {
            ringPoints[angle][0] = ringRadius * EmptyArrays.cosines[angle] >> 16;
            ringPoints[angle][1] = ringRadius * EmptyArrays.sines[angle] >> 16;
        }
        g.setColor(20, 28, 74);
        // Four rectangles cover everything outside the square of side 2 * ringRadius centred on
        // the pivot.
        g.fillRect(0, 0, 128, pivotY - ringRadius);
        g.fillRect(0, pivotY + ringRadius, 128, 128);
        g.fillRect(0, pivotY - ringRadius, pivotX - ringRadius, ringRadius * 2);
        g.fillRect(pivotX + ringRadius, pivotY - ringRadius, 128, ringRadius * 2);
        // One loop per quarter then fills, degree by degree, the strips between that square and
        // the circle edge.
        for (int angle = 270; angle < 359; angle++) {
            g.fillRect(pivotX + ringPoints[angle][0], pivotY + ringPoints[angle][1], pivotX + ringRadius, ringPoints[angle + 1][1] - ringPoints[angle][1]);
        }
        for (int angle = 0; angle < 90; angle++) {
            g.fillRect(pivotX + ringPoints[angle][0], pivotY + ringPoints[angle][1], pivotX + ringRadius, ringPoints[angle + 1][1] + ringPoints[angle][1] - 1);
        }
        for (int angle = 90; angle < 180; angle++) {
            g.fillRect(pivotX + ringPoints[angle][0] - ringRadius, pivotY + ringPoints[angle][1], ringRadius, ringPoints[angle + 1][1] + ringPoints[angle][1] - 1);
        }
        for (int angle = 180; angle < 270; angle++) {
            g.fillRect(pivotX + ringPoints[angle][0] - ringRadius, pivotY + ringPoints[angle][1], ringRadius, ringPoints[angle][1] - ringPoints[angle + 1][1] + 1);
        }
    }

    /**
     * Fills the whole 128 by 128 screen with the background colour, then draws the bar that
     * updateLoading advances.
     */
    private static void paintLoading(Graphics g) {
        ImageCache.resetClip(g);
        g.setColor(20, 28, 74);
        g.fillRect(0, 0, 128, 128);
        ProgressBar.draw(g);
    }

    /**
     * The help list is drawn over the level board, with the banner painted last on top.
     */
    private void paintRules(Graphics g) {
        paintBoard(g);
        ImageCache.resetClip(g);
        FontRenderer.setAlignment(3, 3);
        MessageBanner.paintSky(g);
        FontRenderer.setAlignment(3, 3);
        paintListItems(g);
        MessageBanner.paint(g);
    }

    private void paintPlay(Graphics g) {
        paintBoard(g);
        MessageBanner.paint(g);
        MessageBanner.paintBanner(g);
    }

    /**
     * The settle screen looks like play; only updateSettle differs, and it ignores movement input.
     */
    private void paintSettle(Graphics g) {
        paintPlay(g);
    }

    /**
     * Draws a box 10 space widths wide centred at x 64, one character high, around bannerY, and
     * prints the outcome in it.
     */
    private void paintResult(Graphics g) {
        paintPlay(g);
        ImageCache.resetClip(g);
        g.setColor(116, 181, 253);
        g.fillRect(64 - FontRenderer.getSpaceWidth() * 5, bannerY - FontRenderer
                .getCharHeight() / 2, FontRenderer.getSpaceWidth() * 10, FontRenderer.getCharHeight());
        if (won) {
            FontRenderer.drawString(g, "YOU WIN", 64, bannerY);
        } else {
            FontRenderer.drawString(g, "YOU LOSE", 64, bannerY);
        }
    }

    /**
     * Draws only rows 0, 2 and 4. Each skip raises the following rows by 17 so they close up:
     * xOffset starts at 16, and the text lands at y 45 for row 0, 62 for row 2 (offset -1) and 79
     * for row 4 (offset -18).
     */
    private void paintMenu(Graphics g) {
        int xOffset = 0;
        MessageBanner.paintSkyAlt(g);
        xOffset += 8;
        xOffset += 8;
        for (byte idx = 0; idx < menuLabels.length; idx++) {
            // Moving idx forward here also advances the loop, so after row 2 the loop reaches 3
            // and skips on to 4.
            if (idx == 1) {
                ++idx;
                xOffset -= 17;
            }
            if (idx == 3) {
                ++idx;
                xOffset -= 17;
            }
            // Row background; when the row is selected, two blinking cursors are placed left and
            // right of it.
            drawMenuRow(g, 31 + idx * 17 - ImageCache.images[19].getHeight() / 4 + xOffset - 3);
            if (idx == menuIndex) {
                drawCursor(g, 64 - (ImageCache.images[19].getWidth() + 8) / 2 - 18 - 6,
                        31 + idx * 17 - ImageCache.images[19].getHeight() / 4 + xOffset - 6);
                drawCursor(g, 64 + (ImageCache.images[19].getWidth() + 8) / 2 + 6,
                        31 + idx * 17 - ImageCache.images[19].getHeight() / 4 + xOffset - 6);
            }
            FontRenderer.drawString(g, menuLabels[idx], 64, 31 + idx * 17 - 2 + xOffset);
        }
        MessageBanner.paint(g);
    }

    /**
     * Stretches image 19 around the centre x 64: the left half plus 2 pixels ends at 64 minus one
     * space width, the right half starts at 64 plus one space width, and two centre slices, each
     * one space wide, fill the gap between them.
     */
    private static void drawMenuRow(Graphics dest, int y) {
        ImageCache.drawImageClipped(dest, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth() / 2 + 2, ImageCache.images[19].getHeight() / 1,
                64 - 2 * FontRenderer.getSpaceWidth() / 2 - ImageCache.images[19].getWidth() / 2 - 2, y, 0);
        ImageCache.drawImageClipped(dest, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - 2, 0, ImageCache.images[19].getWidth() / 2 + 2, ImageCache.images[19].getHeight() / 1,
                64 + 2 * FontRenderer.getSpaceWidth() / 2, y, 0);
        for (int i = 0; i < 2; i++) {
            ImageCache.drawImageClipped(dest, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - FontRenderer.getSpaceWidth() / 2, 0, FontRenderer.getSpaceWidth(), ImageCache.images[19].getHeight() / 1,
                    64 - 2 * FontRenderer.getSpaceWidth() / 2 + i * FontRenderer.getSpaceWidth(), y, 0);
        }
    }

    /**
     * The heading repeats the string of the menu entry that opened the screen (strings 38, 37 or
     * 22, chosen by choice), with the question string below it.
     */
    private void paintConfirm(Graphics g) {
        ImageCache.resetClip(g);
        g.setColor(116, 181, 253);
        g.fillRect(0, 0, 128, 128);
        MessageBanner.paint(g);
        switch (choice) {
            case 0:
                FontRenderer.drawString(g, GameText.uiStrings[game.getLanguageIndex()][38], 64, 21);
                break;
            case 1:
                FontRenderer.drawString(g, GameText.uiStrings[game.getLanguageIndex()][37], 64, 21);
                break;
            case 2:
                FontRenderer.drawString(g, GameText.uiStrings[game.getLanguageIndex()][22], 64, 21);
        }
        FontRenderer.drawString(g, GameText.uiStrings[game.getLanguageIndex()][1], 64, 64);
    }

    /**
     * Shows five help lines starting at listScroll. The up arrow (frame 1 of the four-frame strip)
     * appears when listScroll is above 0, the down arrow (frame 0) while more lines lie below the
     * page, and both blink with listVisible.
     */
    private void paintListItems(Graphics g) {
        if (listVisible) {
            if (listScroll != 0) {
                ImageCache.drawImageClipped(g, ImageCache.images[20], 1 * (ImageCache.images[20]
                        .getWidth() / 4), 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20]
                        .getHeight(), 64 - ImageCache.images[20].getWidth() / 8, 40 - ImageCache
                        .images[20].getHeight() - 6, 0);
            }
            if (listScroll < menuItems.length - 5) {
                // The down arrow sits below five lines of height charHeight - 2, plus an 11-pixel
                // gap.
                int travel = (FontRenderer.getCharHeight() - 2) * 5;
                ImageCache.drawImageClipped(g, ImageCache.images[20], 0 * (ImageCache.images[20]
                        .getWidth() / 4), 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20]
                        .getHeight(), 64 - ImageCache.images[20].getWidth() / 8, 40 + travel + 11, 0);
            }
        }
        // Lines are spaced one character height plus 1 pixel apart.
        for (int index = listScroll; index < menuItems.length && index < listScroll + 5; index++) {
            FontRenderer.drawString(g, menuItems[index], 64, 40 + (index - listScroll) * (FontRenderer
                    .getCharHeight() + 3 - 2));
        }
    }

    /**
     * Per-frame entry point. Flags raised by triggerSelect and triggerCancel are handled first, so
     * a gotoScreen from onSelect or onCancel is applied later in the same call. The active screen
     * then gets its tick. Returns false only while screenState is -1.
     */
    public final boolean update() {
        if (game.consumeSelect()) {
            onSelect(game.getLastKey());
            game.repaintIfVisible();
        }
        if (game.consumeCancel()) {
            onCancel(game.getLastKey());
            game.repaintIfVisible();
        }
        if (nextScreen != -2) {
            applyScreen();
        }
        switch (screenState) {
            case -1:
                ImageCache.refreshImages();
                return false;
            case SCREEN_LOADING:
                updateLoading();
                break;
            case SCREEN_GAME:
                updatePlay();
                break;
            case SCREEN_SETTLE:
                updateSettle();
                break;
            case SCREEN_RESULT:
                updateResult();
                break;
            case SCREEN_MENU:
                updateMenu();
                break;
            case SCREEN_RING:
                updateRing();
                break;
            case SCREEN_RULES:
                updateRules();
        }
        return true;
    }

    /**
     * Runs one loading phase per call and moves to play on the call after the last phase. The bar
     * shows 0, 20, 40, 60, 80 and 100 for phases 0 to 5, and the seventh call, with moveCount 6,
     * requests the game screen.
     */
    private void updateLoading() {
        if (moveCount > 5) {
            gotoScreen(SCREEN_GAME);
        } else {
            loadStage(moveCount);

            ProgressBar.setProgress(20 * moveCount);
            if (moveCount == 5) {
                ProgressBar.setProgress(100);
            }
            moveCount++;
            game.repaintIfVisible();
        }
    }

    /**
     * With growth of 10 per frame, the radius reaches 160 on the sixteenth frame, when play
     * resumes.
     */
    private void updateRing() {
        advanceRing();
        game.repaintIfVisible();
        if (ringRadius >= 160) {
            gotoScreen(SCREEN_GAME);
        }
    }

    private void updateRules() {
        listVisible = !listVisible;
        game.repaintIfVisible();
    }

    /**
     * Implements key repeat: while a direction is held, frame deltas add up in keyRepeatTime, and
     * every 250 ms the same cursor request is issued again. Example: with 100 ms between frames,
     * repeats fire on the third frame after the press, since 300 is the first total of at least
     * 250.
     */
    private void updatePlay() {
        timestamps[0] = timestamps[1];
        timestamps[1] = System.currentTimeMillis();
        if (keyDirection != 0) {
            keyRepeatTime += timestamps[1] - timestamps[0];
            if (keyRepeatTime >= 250) {
                keyRepeatTime = 0;
                switch (keyDirection) {
                    case 1:
                        cursor.requestLeft();
                        break;
                    case 2:
                        cursor.requestRight();
                        break;
                    case 3:
                        cursor.requestUp();
                        break;
                    case 4:
                        cursor.requestDown();
                }
            }
        }
        updatePieces();
        game.repaintIfVisible();
        // A -7 release sets pressHeld; the switch to settle waits until some piece is active, and
        // the flag is cleared then.
        if (pressHeld && anyPieceMoving()) {
            pressHeld = false;
            gotoScreen(SCREEN_SETTLE);
        }
    }

    /**
     * Keeps pieces and cursor running without input until no piece is active and the cursor
     * reports isMoving, then shows the result.
     */
    private void updateSettle() {
        updatePieces();
        game.repaintIfVisible();
        if (!anyPieceMoving() && cursorFlag()) {
            gotoScreen(SCREEN_RESULT);
        }
    }

    /**
     * Three stages: slide the text down 10 pixels per frame to y 32, then show the outcome texts
     * once, then wait for exitRequested from key -7. Pieces keep updating throughout.
     */
    private void updateResult() {
        updatePieces();
        if (bannerY < 32) {
            bannerY += 10;
        } else if (!introDone) {
            if (won) {
                MessageBanner.setTexts("", GameText.uiStrings[game.getLanguageIndex()][16]);
            } else {
                MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][19], GameText.uiStrings[game.getLanguageIndex()][15]);
            }
            MessageBanner.setHidden(false);
            introDone = true;
        } else if (exitRequested) {
            // On a win the level and its images are dropped. If the stage advanced, the next one
            // loads; otherwise progress returns to world 1, stage 1, the save is reset and control
            // goes back to GameScreen with its screen 5.
            if (won) {
                this.firstFrame = true;
                releaseLevel();
                TileRenderer.setTileImage(null);
                ImageCache.release(16 + levelOffset);
                ImageCache.release(13 + levelOffset);
                if (hasSave) {
                    gotoScreen(SCREEN_LOADING);
                } else {
                    Progress.setStage((byte) 1);
                    Progress.setWorld((byte) 1);
                    SaveStore.resetGame();
                    game.setNextScreen(5);
                    gotoScreen(-1);
                }
            } else {
                releaseLevel();
                gotoScreen(SCREEN_LOADING);
            }
            MessageBanner.setHidden(false);
            exitRequested = false;
            return;
        }
        game.repaintIfVisible();
    }

    /**
     * Steps the cursor blink once every 150 ms of accumulated time. Example: from blinkTimer 4,
     * the cursor alternates frames for four steps (about 600 ms) and then rests at 0.
     */
    private void updateMenu() {
        timestamps[0] = timestamps[1];
        timestamps[1] = System.currentTimeMillis();
        timestamps[2] += timestamps[1] - timestamps[0];
        if (timestamps[2] >= 150) {
            timestamps[2] = 0;
            game.repaintIfVisible();
            if (blinkTimer > 0) {
                blinkTimer--;
            }
        }
    }

    /**
     * The cursor updates before the pieces, which then update in index order.
     */
    private void updatePieces() {
        cursor.update();
        for (int x = 0; x < pieceCount; x++) {
            pieces[x].update();
        }
    }

    /**
     * Unblocks the input that openPauseMenu blocked and clears pressHeld.
     */
    public final void completeExit() {
        game.setInputBlocked(false);
        pressHeld = false;
    }

    private void advanceRing() {
        ringRadius += 10;
    }

    /**
     * Clears both arrays, then decodes the stage. A tiles entry is a position, a code and an
     * optional count; a value of 11 or less after the code is a run length, and a position stored
     * with 100 added has 100 subtracted in place. Example: tiles {5, 2, 3, 20, 7} fills cells 5 to
     * 7 with code 2; the count 3 is then skipped, and cell 20 gets code 7. actors is flat position
     * and state pairs.
     */
    private void loadLevel(byte[] tiles, byte[] actors) {
        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < COL_COUNT; col++) {
                tileCodes[row * COL_COUNT + col] = 0;
                cellStates[row * COL_COUNT + col] = 0;
            }
        }

        for (int i = 0; i < tiles.length - 1; i += 2) {
            // A value of 11 or less at a later start was the previous entry's count, so one byte
            // is skipped.
            if (i > 0 && tiles[i] <= COL_COUNT) {
                i++;
            }
            if (tiles[i] >= 100) {
                tiles[i] -= 100;
            }
            if (i + 2 < tiles.length) {
                if (tiles[i + 2] <= COL_COUNT) {
                    for (int j = tiles[i]; j < tiles[i] + tiles[i + 2]; j++) {
                        tileCodes[j] = tiles[i + 1];
                    }
                } else {
                    tileCodes[tiles[i]] = tiles[i + 1];
                }
            } else {
                tileCodes[tiles[i]] = tiles[i + 1];
            }
        }
        for (int i = 0; i < actors.length; i += 2) {
            cellStates[actors[i]] = actors[i + 1];
        }
    }

    /**
     * Loading is spread over successive calls from updateLoading, one phase per frame, so the
     * progress bar can advance between phases. Phases 0..5 must run in order: 2 needs the cell
     * states from 1, and 4 and 5 need the pieces array and cursor from 2.
     */
    private void loadStage(int phase) {
        // Used as the target of the break in each world case, so after decoding control leaves the
        // outer switch and phase 1 ends.
        loadSwitch:
        switch (phase) {
            case 0:
                bannerY = -10;
                return;
            case 1:
                tileCodes = new byte[88];
                cellStates = new byte[88];
                // The world index 0 to 5 picks the stage table class, and the stage index picks
                // the level in it. For any other world index nothing is decoded and both arrays
                // stay all zero.
                switch (Progress.getWorldIndex()) {
                    case 0: {
                        World1Stages stages = new World1Stages();
                        loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                        stages.actors = null;
                        break loadSwitch;
                    }
                    case 1: {
                        World2Stages stages = new World2Stages();
                        loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                        stages.actors = null;
                        break loadSwitch;
                    }
                    case 2: {
                        World3Stages stages = new World3Stages();
                        loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                        stages.actors = null;
                        break loadSwitch;
                    }
                    case 3: {
                        World4Stages stages = new World4Stages();
                        loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                        stages.actors = null;
                        break loadSwitch;
                    }
                    case 4: {
                        World5Stages stages = new World5Stages();
                        loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                        stages.actors = null;
                        break loadSwitch;
                    }
                    case 5: {
                        World6Stages stages = new World6Stages();
                        loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                        stages.actors = null;
                    }
                }
                return;
            case 2:
                // Sizes pieces from the raw kinds: kind 6 needs two slots, and any kind other than
                // 0 and 1 needs one. Example: a row holding 1, 2, 6 and 9 adds 0 + 1 + 2 + 1 = 4
                // pieces and 3 to occupancyCount, since 9 is not counted there.
                pieceCount = 0;
                occupancyCount = 0;
                for (byte row = 0; row < 8; row++) {
                    for (byte col = 0; col < COL_COUNT; col++) {
                        if (cellStates[row * COL_COUNT + col] == 6) {
                            pieceCount += 2;
                        } else if (cellStates[row * COL_COUNT + col] != 0 && cellStates[row * COL_COUNT + col] != 1) {
                            pieceCount++;
                        }
                        if (cellStates[row * COL_COUNT + col] != 0 && cellStates[row * COL_COUNT + col] != 3 && cellStates[row * COL_COUNT + col] != 9) {
                            occupancyCount++;
                        }
                    }
                }
                pieces = new AnimatedActor[pieceCount];
                swapIndex = 0;
                // The walker is created here but placed only when placePiece meets a kind-1 cell
                // in phase 4 or 5.
                cursor = new Walker(this);
                return;
            case 3:
                // Retains the tile image for this level and hands it to TileRenderer.
                ImageCache.retain(16 + levelOffset);
                ImageCache.loadImages();
                TileRenderer.setTileImage(ImageCache.images[16 + levelOffset]);
                return;
            case 4:
                // Placement restarts at slot 0, so pieces fill in row-major order of their cells
                // over phases 4 and 5.
                swapIndex = 0;
                for (byte row = 0; row < ROW_COUNT; row++) {
                    for (byte col = 0; col < COL_COUNT; col++) {
                        placePiece(col, row);
                    }
                }
                return;
            case 5:
                for (byte row = 5; row < 8; row++) {
                    for (byte col = 0; col < COL_COUNT; col++) {
                        placePiece(col, row);
                    }
                }
                System.gc();
        }
    }

    /**
     * Drops the level arrays, pieces and cursor for collection and clears won; savedCells is kept
     * for reuse.
     */
    private void releaseLevel() {
        tileCodes = null;
        cellStates = null;
        pieces = null;
        cursor = null;
        System.gc();
        won = false;
    }

    /**
     * Reacts to the display being hidden. Settle and result pause the game thread; play drops the
     * held direction and ends the cursor's move; the menu unlocks and keeps the thread running.
     */
    public final void onHide() {
        if (screenState == SCREEN_SETTLE || screenState == SCREEN_RESULT) {
            game.pauseThread();
        } else if (screenState == SCREEN_GAME) {
            cursor.onAdvance();
            menuLocked = false;
            keyDirection = 0;
            MessageBanner.clearCenterPending();
        } else if (screenState == SCREEN_MENU) {
            menuLocked = false;
            game.resumeThread();
            keyDirection = 0;
        }
    }

    /**
     * Press handling; only play, menu and rules react to key presses.
     */
    public final void onKeyPressed(int keyCode) {
        switch (screenState) {
            case SCREEN_GAME:
                handleKey(keyCode);
                return;
            case SCREEN_MENU:
                handleMenuKey(keyCode);
                return;
            case SCREEN_RULES:
                handleRulesScrollKey(keyCode);
        }
    }

    /**
     * Handles the select flag that triggerSelect raised during a key press, once the next update
     * has consumed it.
     */
    private void onSelect(int keyCode) {
        switch (screenState) {
            case SCREEN_GAME:
                onPlaySelect();
                return;
            case SCREEN_MENU:
                return;
            case SCREEN_RULES:
                moveListCursor(keyCode);
        }
    }

    private void handleKey(int keyCode) {
        // Codes -6 and -7 are ignored on press; handlePlayKey reacts to them on release.
        if (keyCode != -6 && keyCode != -7) {
            // While a direction is held, further presses are ignored until its release clears
            // keyDirection.
            if (keyDirection == 0) {
                // Key 5 or fire raises the select flag; onPlaySelect handles it in the next
                // update.
                if (keyCode == Canvas.KEY_NUM5 || game.getGameAction(keyCode) == Canvas.FIRE) {
                    game.triggerSelect();
                    return;
                }
                // Keys 2, 4, 6 and 8 map to directions 1, 3, 4 and 2 and to requestLeft,
                // requestUp, requestDown and requestRight. Up, left, right and down game actions
                // map the same way, and updatePlay repeats the same call.
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                        keyDirection = 1;
                        cursor.requestLeft();
                        break;
                    case Canvas.KEY_NUM4:
                        keyDirection = 3;
                        cursor.requestUp();
                        break;
                    case Canvas.KEY_NUM6:
                        keyDirection = 4;
                        cursor.requestDown();
                        break;
                    case Canvas.KEY_NUM8:
                        keyDirection = 2;
                        cursor.requestRight();
                        break;
                    default:
                        switch (game.getGameAction(keyCode)) {
                            case Canvas.UP:
                                keyDirection = 1;
                                cursor.requestLeft();
                                break;
                            case Canvas.LEFT:
                                keyDirection = 3;
                                cursor.requestUp();
                                break;
                            case Canvas.RIGHT:
                                keyDirection = 4;
                                cursor.requestDown();
                                break;
                            case Canvas.DOWN:
                                keyDirection = 2;
                                cursor.requestRight();
                                break;
                        }
                }
                // Restarts the repeat timer so the first repeat comes 250 ms after the press.
                keyRepeatTime = 0;
                timestamps[1] = System.currentTimeMillis();
            }
        }
    }

    /**
     * Clears the held direction and restamps the time, so no stale repeat fires after the select.
     */
    private void onPlaySelect() {
        MessageBanner.setLeftPending();
        game.repaintIfVisible();
        keyDirection = 0;
        keyRepeatTime = 0;
        timestamps[1] = System.currentTimeMillis();
    }

    /**
     * A press only raises the select flag; the scroll itself happens in moveListCursor, which
     * reads the last key in the next update.
     */
    private void handleRulesScrollKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 || game.getGameAction(keyCode) == Canvas.UP || game.getGameAction(keyCode) == Canvas.DOWN) {
            game.triggerSelect();
        }
    }

    private void moveListCursor(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2 || game.getGameAction(keyCode) == Canvas.UP) {
            scrollDirection = -1;
        } else {
            scrollDirection = 1;
        }
        if (scrollDirection == -1 && listScroll > 0) {
            listScroll = (byte) (listScroll - ROW_COUNT);
        } else if (scrollDirection == 1 && listScroll < menuItems.length - ROW_COUNT) {
            listScroll = (byte) (listScroll + ROW_COUNT);
        } else {
            scrollDirection = 0;
        }
    }

    /**
     * Moves the selection over rows 0, 2 and 4, landing twice when the first step hits a skipped
     * row 1 or 3. Example, moving down: 0 to 1 to 2, 2 to 3 to 4, and 4 wraps to 0; moving up: 0
     * to 4, 4 to 3 to 2, 2 to 1 to 0. Key 5, fire, -6 and -7 lock the selection until the release
     * runs the command.
     */
    private void handleMenuKey(int keyCode) {
        if (keyCode != -7 && keyCode != -6) {
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    if (!menuLocked) {
                        // Adding length - 1 before the modulo steps back one row without going
                        // negative.
                        menuIndex = (byte) ((menuIndex + menuLabels.length - 1) % menuLabels.length);
                    }
                    if (menuIndex == 3 || menuIndex == 1) {
                        menuIndex = (byte) ((menuIndex + menuLabels.length - 1) % menuLabels.length);
                    }
                    blinkTimer = 4;
                    game.resumeThread();
                    return;
                case Canvas.KEY_NUM5:
                    if (!menuLocked) {
                        menuLocked = true;
                        blinkTimer = 4;
                        game.resumeThread();
                    }
                    return;
                case Canvas.KEY_NUM8:
                    if (!menuLocked) {
                        menuIndex = (byte) (++menuIndex % menuLabels.length);
                    }
                    if (menuIndex == 3 || menuIndex == 1) {
                        menuIndex = (byte) (++menuIndex % menuLabels.length);
                    }
                    blinkTimer = 4;
                    game.resumeThread();
                    return;
                default:
                    switch (game.getGameAction(keyCode)) {
                        case Canvas.UP:
                            if (!menuLocked) {
                                menuIndex = (byte) ((menuIndex + menuLabels.length - 1) % menuLabels.length);
                            }
                            if (menuIndex == 3 || menuIndex == 1) {
                                menuIndex = (byte) ((menuIndex + menuLabels.length - 1) % menuLabels.length);
                            }
                            blinkTimer = 4;
                            game.resumeThread();
                            return;
                        case Canvas.DOWN:
                            if (!menuLocked) {
                                menuIndex = (byte) (++menuIndex % menuLabels.length);
                            }
                            if (menuIndex == 3 || menuIndex == 1) {
                                menuIndex = (byte) (++menuIndex % menuLabels.length);
                            }
                            blinkTimer = 4;
                            game.resumeThread();
                            return;
                        case Canvas.FIRE:
                            if (!menuLocked) {
                                menuLocked = true;
                                blinkTimer = 4;
                                game.resumeThread();
                            }
                            return;
                        default:
                            return;
                    }
            }
        } else if (!menuLocked) {
            menuLocked = true;
            blinkTimer = 4;
            game.resumeThread();
        }
    }

    /**
     * Release handling, dispatched by the active screen.
     */
    public final void onKeyReleased(int keyCode) {
        switch (screenState) {
            case SCREEN_GAME:
                handlePlayKey(keyCode);
                return;
            case SCREEN_RESULT:
                handleResultKey(keyCode);
                return;
            case SCREEN_MENU:
                handleMenuReleased(keyCode);
                return;
            case SCREEN_CONFIRM:
                handleConfirmKey(keyCode);
                return;
            case SCREEN_RULES:
                handleRulesKey(keyCode);
        }
    }

    /**
     * Handles the cancel flag raised by triggerCancel, once the next update has consumed it; on
     * the menu it runs the locked command.
     */
    private void onCancel(int keyCode) {
        switch (screenState) {
            case SCREEN_GAME:
                handlePlayCancel(keyCode);
                return;
            case SCREEN_RESULT:
                return;
            case SCREEN_MENU:
                confirmMenu();
        }
    }

    private void handleRulesKey(int keyCode) {
        if (keyCode == -6) {
            gotoScreen(SCREEN_MENU);
        }
    }

    /**
     * On release, -6, 1, 5 and fire raise the cancel flag, which handlePlayCancel handles. -7 may
     * make the cursor leave and sets pressHeld. Any other key ends the held direction; a direction
     * key also ends the cursor's move.
     */
    private void handlePlayKey(int keyCode) {
        if (keyCode == -6 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM5 || game.getGameAction(keyCode) == Canvas.FIRE) {
            game.triggerCancel();
        } else if (keyCode == -7) {
            // tryLeave runs only when the cursor has no sprite and reports isMoving; pressHeld is
            // set either way.
            if (!hasSaveState() && cursor.isMoving()) {
                openPauseMenu();
            }
            pressHeld = true;
        } else {
            // With cheats enabled, key 3 wins the current level and key 9 also jumps progress to
            // world 6, stage 3 before showing the result.
            if (game.isCheatEnabled()) {
                if (keyCode == Canvas.KEY_NUM3) {
                    markWon();
                    gotoScreen(SCREEN_RESULT);
                    return;
                } else if (keyCode == Canvas.KEY_NUM9) {
                    markWon();
                    Progress.setStage((byte) 3);
                    Progress.setWorld((byte) 6);
                    gotoScreen(SCREEN_RESULT);
                    return;
                }
            }
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    cursor.onAdvance();
                    break;
                default:
                    switch (game.getGameAction(keyCode)) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                            cursor.onAdvance();
                            keyDirection = 0;
                            return;
                        default:
                            keyDirection = 0;
                            return;
                    }
            }
            keyDirection = 0;
        }
    }

    /**
     * Acts on the cancel flag in play: -6, 5 and fire submit a move, and 1 opens the menu.
     */
    private void handlePlayCancel(int keyCode) {
        if (keyCode == -6) {
            submitMove();
            return;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                MessageBanner.clearCenterPending();
                game.repaintIfVisible();
                // Label 3 is rebuilt so the menu shows the current sound state.
                if (game.isSoundOn()) {
                    menuLabels[3] = new StringBuffer().append(GameText.uiStrings[game.getLanguageIndex()][23]).append("").append
                            (GameText.uiStrings[game.getLanguageIndex()][24]).toString();
                } else {
                    menuLabels[3] = new StringBuffer().append(GameText.uiStrings[game.getLanguageIndex()][23]).append("").append
                            (GameText.uiStrings[game.getLanguageIndex()][25]).toString();
                }
                gotoScreen(SCREEN_MENU);
                // Because gotoScreen is deferred, this reset is in place before enterMenu runs.
                menuIndex = 0;
                break;
            case Canvas.KEY_NUM5:
                submitMove();
                break;
            default:
                switch (game.getGameAction(keyCode)) {
                    case Canvas.FIRE:
                        submitMove();
                        keyDirection = 0;
                        return;
                    default:
                        keyDirection = 0;
                        return;
                }
        }
        keyDirection = 0;
    }

    /**
     * Waits for the slide-in to finish and for any pending exit. -6 after a loss resumes the level
     * from the snapshot, stops any playing sound and resets the text position; -7 hides the banner
     * and requests the exit that updateResult carries out.
     */
    private void handleResultKey(int keyCode) {
        if (!introDone) {
            return;
        }
        if (exitRequested) {
            return;
        }
        if (keyCode == -6) {
            if (!won) {
                if (game.sound != null) {
                    game.sound.stop();
                }
                restoreLevel();
                MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][13], GameText.uiStrings[game.getLanguageIndex()][11]);
                gotoScreen(SCREEN_GAME);
                bannerY = -10;
            }
            return;
        } else if (keyCode == -7) {
            MessageBanner.setHidden(true);
            exitRequested = true;
            return;
        }
    }

    /**
     * -6 returns to play with row 0 selected. -7, 5 and fire raise the cancel flag, whose handler
     * runs the command locked in on the press.
     */
    private void handleMenuReleased(int keyCode) {
        if (keyCode == -6) {
            gotoScreen(SCREEN_GAME);
            menuIndex = 0;
        } else if (keyCode == -7 || keyCode == Canvas.KEY_NUM5 || game.getGameAction(keyCode) == Canvas.FIRE) {
            game.triggerCancel();
        }
    }

    /**
     * Runs from onCancel on the menu screen.
     */
    private void confirmMenu() {
        handleCommand();
    }

    /**
     * -6 carries out the action in choice, and -7 goes back to the menu. The number passed to
     * game.setNextScreen is for GameScreen and is not one of this class's screen ids.
     * gotoScreen(-1) before releaseLevel is harmless, because the switch happens only on the next
     * update.
     */
    private void handleConfirmKey(int keyCode) {
        if (keyCode == -6) {
            switch (choice) {
                case 0:
                    game.setNextScreen(2);
                    ImageCache.release(13 + levelOffset);
                    ImageCache.release(16 + levelOffset);
                    ImageCache.refreshImages();
                    gotoScreen(-1);
                    releaseLevel();
                    return;
                case 1:
                    game.setNextScreen(3);
                    ImageCache.release(13 + levelOffset);
                    ImageCache.release(16 + levelOffset);
                    ImageCache.refreshImages();
                    gotoScreen(-1);
                    releaseLevel();
                    return;
                case 2:
                    releaseLevel();
                    game.setNextScreen(-1);
                    gotoScreen(-1);
                    break;
            }
            return;
        } else if (keyCode == -7) {
            gotoScreen(SCREEN_MENU);
            return;
        }
    }

    /**
     * Clears the banner and, only while the cursor reports isMoving, sets a hint text from the
     * board around the cursor and calls tryEnter.
     */
    private void submitMove() {
        MessageBanner.clearTexts();
        game.repaintIfVisible();
        if (cursorFlag()) {
            if (hasSaveState() && isSolidBelow()) {
                MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][13], GameText.uiStrings[game.getLanguageIndex()][11]);
            } else if (!hasSaveState() && hasPieceAtCursor()) {
                MessageBanner.setTexts(GameText.uiStrings[game.getLanguageIndex()][14], "");
            }
            cursor.tryEnter();
        }
    }

    /**
     * Snapshot used by restoreLevel: each piece saves its position, and cellStates is copied into
     * savedCells, which is sized to the 88-cell board on first use.
     */
    private void saveCells() {
        for (int index = 0; index < pieces.length; index++) {
            pieces[index].savePosition();
        }
        if (savedCells == null) {
            savedCells = new byte[cellStates.length];
        }
        for (int index = 0; index < savedCells.length; index++) {
            savedCells[index] = cellStates[index];
        }
    }

    private void restoreLevel() {
        // Decodes the current stage again into the existing arrays, using the same tables as
        // loading phase 1, to undo terrain changes made during play.
        switch (Progress.getWorldIndex()) {
            case 0: {
                World1Stages stages = new World1Stages();
                loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                stages.actors = null;
                break;
            }
            case 1: {
                World2Stages stages = new World2Stages();
                loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                stages.actors = null;
                break;
            }
            case 2: {
                World3Stages stages = new World3Stages();
                loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                stages.actors = null;
                break;
            }
            case 3: {
                World4Stages stages = new World4Stages();
                loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                stages.actors = null;
                break;
            }
            case 4: {
                World5Stages stages = new World5Stages();
                loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                stages.actors = null;
                break;
            }
            case 5: {
                World6Stages stages = new World6Stages();
                loadLevel(stages.tiles[Progress.getStageIndex()], stages.actors[Progress.getStageIndex()]);
                stages.actors = null;
            }
        }
        // After loadLevel has reset the tiles from the stage table, the cell states are replaced
        // with the snapshot taken by saveCells. The snapshot must exist, which means
        // refreshNeighbors has run at least once this level. The byte loop index holds the
        // 88-cell board.
        for (byte i = 0; i < cellStates.length; i++) {
            cellStates[i] = savedCells[i];
        }
        // Each piece restarts from what its savePosition recorded.
        for (byte i = 0; i < pieces.length; i++) {
            pieces[i].restart();
        }
        System.gc();
    }

    /**
     * Makes the cursor leave and blocks input; completeExit unblocks it.
     */
    private void openPauseMenu() {
        cursor.tryLeave();
        game.setInputBlocked(true);
    }

    /**
     * Lifts the piece under the cursor: its slot goes into swapIndex, and the piece is stopped,
     * hidden and returned while the cell is emptied. The cell must hold a piece, because a 0 would
     * give slot -1.
     */
    public final AnimatedActor takePiece() {
        swapIndex = (byte) (cellStates[cursor.index()] - 1);
        pieces[swapIndex].stop();
        pieces[swapIndex].setVisible(false);
        cellStates[cursor.index()] = 0;
        return pieces[swapIndex];
    }

    /**
     * Puts the piece held in swapIndex back under the cursor and shows it; pair it with an earlier
     * takePiece or swapPiece.
     */
    public final void dropPiece() {
        cellStates[cursor.index()] = (byte) (swapIndex + 1);
        pieces[swapIndex].stop();
        pieces[swapIndex].setVisible(true);
    }

    /**
     * Exchanges the held piece with the one under the cursor. Example: holding slot 3 over a cell
     * storing 8 (slot 7), the cell becomes 4, piece 3 is shown, and slot 7 becomes held, hidden
     * and returned.
     */
    public final AnimatedActor swapPiece() {
        byte piece = (byte) (cellStates[cursor.index()] - 1);
        cellStates[cursor.index()] = (byte) (swapIndex + 1);
        pieces[swapIndex].setVisible(true);
        swapIndex = piece;
        pieces[swapIndex].setVisible(false);
        return pieces[swapIndex];
    }

    /**
     * Saves the snapshot first so a later retry starts from this point. Then, in cursor mode 7,
     * the piece right of the cursor starts down, and in mode 3 the piece left of it starts up.
     * That neighbour cell must hold a piece, which hasNeighborPiece checks.
     */
    public final void refreshNeighbors() {
        saveCells();
        if (cursor.getMode() == 7) {
            pieces[(byte) (cellStates[cursor.index() + 1] - 1)].startDown();
        } else if (cursor.getMode() == 3) {
            pieces[(byte) (cellStates[cursor.index() - 1] - 1)].startUp();
        }
    }

    public final boolean canMoveLeft() {
        // index + 10 is one row down and one column left. Example: the cursor at row 2, column 4
        // (index 26) tests cell 36, which is row 3, column 3.
        if (cursor.getCol() - 1 != -1) {
            return TileRenderer.isInTileSetB(tileCodes[cursor.index() + 10]);
        }
        return false;
    }

    public final boolean canMoveRight() {
        // index + 12 is one row down and one column right, tested against set B.
        if (cursor.getCol() + 1 != COL_COUNT) {
            return TileRenderer.isInTileSetB(tileCodes[cursor.index() + 12]);
        }
        return false;
    }

    public final boolean canMoveUp() {
        // Tests the tile directly above the cursor against set C; row 0 answers false.
        if (cursor.getRow() - 1 != -1) {
            return TileRenderer.isInTileSetC(tileCodes[cursor.index() - COL_COUNT]);
        }
        return false;
    }

    public final boolean isCursorFree() {
        // Tests the tile directly below the cursor against set B.
        if (TileRenderer.isInTileSetB(tileCodes[cursor.index() + COL_COUNT])) {
            return true;
        }
        return false;
    }

    public final boolean canMoveDown() {
        // The board has 8 rows, so there is nothing below row 7.
        if (cursor.getRow() + 1 != 8) {
            return TileRenderer.isInTileSetC(tileCodes[cursor.index() + COL_COUNT]);
        }
        return false;
    }

    /**
     * True when the cursor's cell holds a piece whose kind is not 9.
     */
    public final boolean hasPieceAtCursor() {
        if (cellStates[cursor.index()] != 0 && pieces[(byte) (cellStates[cursor.index()] - 1)].getKind() != 9) {
            return true;
        }
        return false;
    }

    /**
     * True when the cursor's cell is empty and the tile below it belongs to one of TileRenderer's
     * sets.
     */
    public final boolean isSolidBelow() {
        if (cellStates[cursor.index()] == 0 && !TileRenderer.isNotInAnySet(tileCodes[cursor.index() + COL_COUNT])) {
            return true;
        }
        return false;
    }

    public final boolean hasNeighborPiece() {
        // Mode 3 looks left and mode 7 looks right, matching the neighbours that refreshNeighbors
        // starts.
        switch (cursor.getMode()) {
            case 3:
                if (cellStates[cursor.index() - 1] != 0) {
                    return true;
                }
                break;
            case 7:
                if (cellStates[cursor.index() + 1] != 0) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Looks one cell away: direction 0 is up, 2 left, 4 down and 6 right, and any other value
     * looks at the cell itself. Returns 110 at the board edge, the piece index for an occupied
     * cell, or 105 for an empty one, so a caller can tell them apart only while piece indices stay
     * below 105.
     */
    public final byte neighborCell(byte col, byte row, byte direction) {
        switch (direction) {
            case 0:
                if (row == 0) {
                    return WALL_TILE;
                }
                row--;
                break;
            case 2:
                if (col == 0) {
                    return WALL_TILE;
                }
                col--;
                break;
            case 4:
                if (row == 7) {
                    return WALL_TILE;
                }
                row++;
                break;
            case 6:
                if (col == 10) {
                    return WALL_TILE;
                }
                col++;
        }
        byte cell;
        if ((cell = cellStates[row * COL_COUNT + col]) != 0) {
            byte pieceCell;
            return pieceCell = (byte) (cell - 1);
        } else {
            return IN_THRESHOLD;
        }
    }

    /**
     * Classifies the terrain one step away in eight directions: even numbers follow neighborCell,
     * 1 is up-left, 3 down-left, 5 down-right and 7 up-right. A diagonal returns 110 if either
     * coordinate would leave the board. Direction 8 returns the cell's own raw tile code instead
     * of a class.
     */
    public final byte probeCell(byte col, byte row, byte direction) {
        switch (direction) {
            case 1:
                if (row == 0) {
                    return WALL_TILE;
                }
                if (col == 0) {
                    return WALL_TILE;
                }
                col--;
                row--;
                break;
            case 3:
                if (row == 7) {
                    return WALL_TILE;
                }
                if (col == 0) {
                    return WALL_TILE;
                }
                col--;
                row++;
                break;
            case 5:
                if (row == 7) {
                    return WALL_TILE;
                }
                if (col == 10) {
                    return WALL_TILE;
                }
                col++;
                row++;
                break;
            case 7:
                if (row == 0) {
                    return WALL_TILE;
                }
                if (col == 10) {
                    return WALL_TILE;
                }
                col++;
                row--;
                break;
            case 0:
                if (row == 0) {
                    return WALL_TILE;
                }
                row--;
                break;
            case 2:
                if (col == 0) {
                    return WALL_TILE;
                }
                col--;
                break;
            case 4:
                if (row == 7) {
                    return WALL_TILE;
                }
                row++;
                break;
            case 6:
                if (col == 10) {
                    return WALL_TILE;
                }
                col++;
                break;
            case 8:
                return tileCodes[row * COL_COUNT + col];
        }
        byte tile;
        // Set A is tested before set B, so a tile in both classes as set A.
        if (TileRenderer.isInTileSetA(tile = tileCodes[row * COL_COUNT + col])) {
            return GROUND_MIXED;
        } else if (TileRenderer.isInTileSetB(tile)) {
            return AIR_GROUND;
        }
        return IN_THRESHOLD;
    }

    public final void clearCell(byte col, byte row) {
        cellStates[row * COL_COUNT + col] = 0;
    }

    /**
     * Starts a piece according to the kind given: 2 and 6 start it up or down, and 4 starts it
     * moving. Kinds 3 and 5 start pieces of type 3 or 6 moving and any other type up or down. Kind
     * 0 and all other values do nothing.
     */
    public final void activatePiece(byte linkIdx, byte kind) {
        switch (kind) {
            case 0:
                return;
            case 2:
                pieces[linkIdx].startUp();
                return;
            case 3:
                switch (getPieceType(linkIdx)) {
                    case 3:
                    case 6:
                        pieces[linkIdx].startMove();
                        return;
                }
                pieces[linkIdx].startUp();
                return;
            case 4:
                pieces[linkIdx].startMove();
                return;
            case 5:
                switch (getPieceType(linkIdx)) {
                    case 3:
                    case 6:
                        pieces[linkIdx].startMove();
                        return;
                }
                pieces[linkIdx].startDown();
                return;
            case 6:
                pieces[linkIdx].startDown();
                return;
        }
    }

    /**
     * Replaces the tile with its mapped code; when the mapped code is 12 and the tile above is 19,
     * code 31 is written instead. Row 0 never takes that case.
     */
    public final void setTile(byte col, byte row) {
        if (row > 0 && TileRenderer.mapTile(tileCodes[row * COL_COUNT + col]) == 12 && tileCodes[(row - 1) * COL_COUNT + col] == 19) {
            tileCodes[row * COL_COUNT + col] = 31;
        } else {
            tileCodes[row * COL_COUNT + col] = TileRenderer.mapTile(tileCodes[row * COL_COUNT + col]);
        }
    }

    /**
     * A cell blocks if its tile is in set A, or if its tile is in no set while both horizontal
     * neighbours are in set B; edge columns take only the first test.
     */
    public final boolean isBlockedCell(byte col, byte row) {
        byte tile;
        if (TileRenderer.isInTileSetA(tile = tileCodes[row * COL_COUNT + col])) {
            return true;
        } else if (TileRenderer.isNotInAnySet(tile) && col > 0 && col < COL_COUNT - 1
                && TileRenderer.isInTileSetB(tileCodes[row * COL_COUNT + col - 1])
                && TileRenderer.isInTileSetB(tileCodes[row * COL_COUNT + col + 1])
        ) {
            return true;
        }
        return false;
    }

    public final void markBlocked(byte col, byte row) {
        tileCodes[row * COL_COUNT + col] = 2;
    }

    /**
     * linkIdx + 1 is the hidden twin that placePiece created for a kind-6 piece; it is moved to
     * the given cell, both pieces turn, and the twin becomes visible.
     */
    public final void placeLinkedPiece(byte linkIdx, byte col, byte row) {
        pieces[linkIdx + 1].setPosition(col, row);
        pieces[linkIdx].turn();
        pieces[linkIdx + 1].turn();
        pieces[linkIdx + 1].setVisible(true);
    }

    /**
     * Runs the command locked on the menu. Rows 0 and 4 open the confirm screen with choice 0 or
     * 2, and row 2 opens the rules. Row 1 would set choice 1, and row 3 does nothing.
     */
    private void handleCommand() {
        if (menuLocked) {
            menuLocked = false;
            game.repaintIfVisible();
            switch (menuIndex) {
                case 0:
                    choice = 0;
                    gotoScreen(SCREEN_CONFIRM);
                    return;
                case 1:
                    choice = 1;
                    gotoScreen(SCREEN_CONFIRM);
                    return;
                case 2:
                    gotoScreen(SCREEN_RULES);
                    return;
                case 3:
                    return;
                case 4:
                    choice = 2;
                    gotoScreen(SCREEN_CONFIRM);
            }
        }
    }
}
