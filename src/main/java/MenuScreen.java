/*
 * Drives the game's front menus as a state machine in which state holds the current screen, 0 to
 * 8, and -1 means the menu has finished. queueState blocks canvas input and queues a change. The
 * next update applies it through applyPendingState, which runs the old state's leave step and then
 * the new state's enter step; these release and retain ImageCache images and set MessageBanner
 * texts. The public press and release handlers mostly raise canvas select or cancel flags, and
 * update later consumes them and passes the last key to handleKeyHeld or handleKeyUp. paint draws
 * whichever screen state names.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * State numbers, as paint and the handlers use them: 0 main menu, 1 play menu, 2 options, 3 help
 * list, 4 credits list (optionally auto-scrolling), 5 language select, 6 sound question, 7 quit
 * confirmation, 8 new game confirmation; any other value, including -1, draws nothing.
 */
public final class MenuScreen {
    private GameScreen canvas = null;
    /**
     * Cursor row for states 0, 1 and 2. One field serves all three menus, so applyPendingState
     * saves it when leaving states 0 and 2 and restores it when entering them again.
     */
    private byte selectedIndex = 0;
    /**
     * Copied from selectedIndex when leaving state 0 and copied back on re-entry, so the main menu
     * reopens on the row last used there.
     */
    private byte savedMainIndex = 0;
    /**
     * Same save and restore as savedMainIndex, for the options menu in state 2.
     */
    private byte savedOptionIndex = 0;
    /**
     * Highlighted row of the language screen; an index into GameText.languageNames and the first
     * index of GameText.uiStrings, seeded from the active language when state 5 is entered.
     */
    private int listIndex = 0;
    /**
     * Set by a select press and cleared on its release; while it is set, up and down no longer
     * move the cursor in states 0 and 1, and key -6 does nothing in state 8.
     */
    private boolean keyLocked = false;

    /**
     * -2 means nothing is queued; update applies any other value and then resets it to -2, and -1
     * is a valid target that ends the menu.
     */
    private int pendingState = -2;

    private final String[] mainItems = new String[5];
    private final String[] playItems = new String[2];
    private final String[] optionItems = new String[2];

    /**
     * Index of the first of the five visible list lines; it moves only in steps of 5 from 0, so it
     * is always a multiple of 5.
     */
    private byte scrollOffset = 0;
    private String[] currentList = null;
    private byte scrollDirection = 0;
    /**
     * Flipped on every tick in state 3, and in state 4 when not auto-scrolling, so the page frames
     * that drawList draws blink.
     */
    private boolean scrollVisible = true;

    /**
     * Starts at -1 so the first applyPendingState runs no leave step.
     */
    private byte state = -1;
    private String title;
    /**
     * Static, so one value is shared by every MenuScreen; only the constructor sets it, and
     * leaving state 4 or reaching the last credits page clears it.
     */
    private static boolean autoScrolling = false;

    /**
     * Set to 4 when states 2 and 5 are entered or a key is handled there, then counted down once
     * per tick; those ticks ignore input until it reaches 0, and drawCursor uses its parity to
     * pick a frame. applyPendingState resets it to 0.
     */
    private byte blinkTimer = 0;

    /**
     * The canvas is suspended before the first state is entered; applyPendingState lifts the
     * suspension once that state is in place. With autoScroll true the menu opens on the credits
     * list and turns its pages without any key.
     */
    public MenuScreen(GameScreen canvas, boolean autoScroll) {
        this.canvas = canvas;
        this.canvas.setSuspended(true);
        // Item labels are built once here and rebuilt only when a language is chosen in
        // confirmLanguageRelease.
        loadLocalizedText(canvas.getLanguageIndex());

        // switchToState sets the state before the constructor returns. In the auto case
        // autoScrolling is set first, so from the first paint drawList hides the page frames and
        // drawScrollableList hides the banner.
        if (!autoScroll) {
            switchToState(0);
        } else {
            autoScrolling = true;
            switchToState(4);
        }
    }

    // ---- Entry handlers for each state ----

    private void enterMainMenu() {
        // Each enter step retains the image ids its screen draws before calling
        // ImageCache.refreshImages; the leave step for the same state releases ids when
        // applyPendingState moves away.
        ImageCache.retain(32);
        ImageCache.retain(20);
        ImageCache.retain(22);
        ImageCache.refreshImages();
        // The main menu leaves the first banner text empty, while the other menus put uiStrings
        // entry 10 there.
        MessageBanner.setTexts("", GameText.uiStrings[canvas.getLanguageIndex()][12]);
    }

    private void enterPlayMenu() {
        ImageCache.retain(32);
        ImageCache.refreshImages();
        MessageBanner.setTexts(GameText.uiStrings[canvas.getLanguageIndex()][10], GameText.uiStrings[canvas.getLanguageIndex()][12]);
    }

    private void enterOptionsMenu() {
        ImageCache.retain(32);
        ImageCache.refreshImages();
        // Starting blinkTimer at 4 makes tickOptionsMenu ignore input for the first four ticks
        // while the cursor alternates frames.
        blinkTimer = 4;
        MessageBanner.setTexts(GameText.uiStrings[canvas.getLanguageIndex()][10], GameText.uiStrings[canvas.getLanguageIndex()][12]);
        canvas.setFrameDelay(200);
    }

    private void enterListMenu() {
        ImageCache.retain(20);
        ImageCache.refreshImages();
        // Each list screen opens on its first page with its page frames visible.
        scrollOffset = 0;
        scrollVisible = true;
        title = GameText.uiStrings[canvas.getLanguageIndex()][30];
        // drawList and the scroll handlers index this array directly and read its length to bound
        // scrolling.
        currentList = GameText.helpStrings[canvas.getLanguageIndex()];
        MessageBanner.setTexts(GameText.uiStrings[canvas.getLanguageIndex()][10], "");
        canvas.setFrameDelay(200);
    }

    private void enterCreditsList() {
        ImageCache.retain(20);
        ImageCache.refreshImages();
        scrollOffset = 0;
        scrollVisible = true;
        title = GameText.uiStrings[canvas.getLanguageIndex()][31];
        // The credits state shares drawList and scrollOffset with the help list; only the title
        // and the string table differ.
        currentList = GameText.creditsStrings[canvas.getLanguageIndex()];
        MessageBanner.setTexts(GameText.uiStrings[canvas.getLanguageIndex()][10], "");
        canvas.setFrameDelay(200);
    }

    private void enterLanguageMenu() {
        ImageCache.retain(20);
        ImageCache.retain(32);
        ImageCache.refreshImages();
        blinkTimer = 4;
        // The language screen opens with the active language in its middle row.
        listIndex = canvas.getLanguageIndex();
        MessageBanner.setTexts(GameText.uiStrings[canvas.getLanguageIndex()][10], GameText.uiStrings[canvas.getLanguageIndex()][12]);
        canvas.setFrameDelay(200);
    }

    /**
     * None of the three question states, 6 to 8, retains images of its own; their enter steps only
     * refresh images and set banner texts 7 and 8.
     */
    private void enterSoundQuestion() {
        ImageCache.refreshImages();
        MessageBanner.setTexts(GameText.uiStrings[canvas.getLanguageIndex()][7], GameText.uiStrings[canvas.getLanguageIndex()][8]);
    }

    private void enterQuitConfirm() {
        ImageCache.refreshImages();
        MessageBanner.setTexts(GameText.uiStrings[canvas.getLanguageIndex()][7], GameText.uiStrings[canvas.getLanguageIndex()][8]);
    }

    private void enterNewGameConfirm() {
        ImageCache.refreshImages();
        MessageBanner.setTexts(GameText.uiStrings[canvas.getLanguageIndex()][7], GameText.uiStrings[canvas.getLanguageIndex()][8]);
    }

    public final void dispose() {
        // queueState still calls into the canvas, so the finishing state must be queued before the
        // reference is dropped.
        queueState(-1);
        canvas = null;
    }

    // ---- Leave handlers for each state ----

    private void leaveMainMenu() {
        // Called from applyPendingState before state changes; like the other leave steps it
        // releases image ids by number through ImageCache.
        ImageCache.release(32);
        ImageCache.release(20);
        ImageCache.release(22);
        ImageCache.release(21);
    }

    private static void leavePlayMenu() {
        ImageCache.release(32);
        ImageCache.release(13);
        ImageCache.release(21);
        ImageCache.release(20);
    }

    private void leaveOptionsMenu() {
        ImageCache.release(21);
        ImageCache.release(32);
    }

    private void leaveListMenu() {
        ImageCache.release(21);
        ImageCache.release(20);
    }

    private void leaveAutoScroll() {
        // Leaving state 4 by any route ends auto-scrolling, so opening the credits again from the
        // main menu shows the page frames and accepts keys.
        autoScrolling = false;
        ImageCache.release(21);
        ImageCache.release(20);
    }

    private void leaveLanguageMenu() {
        ImageCache.release(20);
        ImageCache.release(32);
    }

    private void leaveSoundQuestion() {
        ImageCache.release(21);
    }

    private void leaveQuitConfirm() {
        ImageCache.release(21);
    }

    private void leaveNewGameConfirm() {
        ImageCache.release(21);
    }

    // ---- Navigation ----

    private void queueState(int next) {
        // Input stays blocked from here until applyPendingState enters a state other than -1, so
        // keys pressed during the change do not reach the old screen; the change itself waits for
        // the next update.
        canvas.setInputBlocked(true);
        pendingState = next;
        canvas.resumeThread();
    }

    /**
     * Applies a state at once instead of on the next update. pendingState keeps the value, so when
     * that update applies it again, applyPendingState finds state already equal and only clears
     * blinkTimer.
     */
    private void switchToState(int next) {
        pendingState = next;
        applyPendingState();
    }

    private void applyPendingState() {
        // blinkTimer is cleared before the early return, so even a request for the current state
        // stops a blink in progress; the enter steps of states 2 and 5 set it again afterwards.
        blinkTimer = 0;

        if (state == pendingState) return;

        // The canvas stays suspended while images are released and retained, and is resumed only
        // after the new state has been entered.
        canvas.setSuspended(true);

        switch (state) {
            case 0:
                // The cursor is saved before the leave step because the next menu reuses
                // selectedIndex.
                savedMainIndex = selectedIndex;
                leaveMainMenu();
                break;
            case 1:
                leavePlayMenu();
                break;
            case 2:
                savedOptionIndex = selectedIndex;
                leaveOptionsMenu();
                break;
            case 3:
                leaveListMenu();
                break;
            case 4:
                leaveAutoScroll();
                break;
            case 5:
                leaveLanguageMenu();
                break;
            case 6:
                leaveSoundQuestion();
                break;
            case 7:
                leaveQuitConfirm();
                break;
            case 8:
                leaveNewGameConfirm();
                break;
            default:
                break;
        }

        state = (byte) pendingState;

        switch (state) {
            case 0:
                enterMainMenu();
                // Restoring after enterMainMenu returns the cursor to the row used to leave:
                // choosing row 2 opens the help list, and closing it with key -6 brings the main
                // menu back on row 2.
                selectedIndex = savedMainIndex;
                break;
            case 1:
                enterPlayMenu();
                break;
            case 2:
                enterOptionsMenu();
                selectedIndex = savedOptionIndex;
                break;
            case 3:
                enterListMenu();
                break;
            case 4:
                enterCreditsList();
                break;
            case 5:
                enterLanguageMenu();
                break;
            case 6:
                enterSoundQuestion();
                break;
            case 7:
                enterQuitConfirm();
                break;
            case 8:
                enterNewGameConfirm();
                break;
            default:
                break;
        }

        // For state -1 the canvas stays suspended and input stays blocked.
        if (state != -1) {
            canvas.setSuspended(false);
            canvas.setInputBlocked(false);
        }

        canvas.repaintIfVisible();
        if (!canvas.isRunning()) {
            canvas.resumeThread();
        }
    }

    // ---- Localization ----

    private void loadLocalizedText(int lang) {
        // Fills the three label arrays from GameText.uiStrings for language lang; drawMainMenu,
        // drawPlayMenu and drawOptionsMenu read only these arrays, so they show a new language
        // only after this runs. mainItems[1] and optionItems[0] both use entry 29.
        mainItems[0] = GameText.uiStrings[lang][20];
        mainItems[1] = GameText.uiStrings[lang][29];
        mainItems[2] = GameText.uiStrings[lang][26];
        mainItems[3] = GameText.uiStrings[lang][27];
        mainItems[4] = GameText.uiStrings[lang][22];

        playItems[0] = GameText.uiStrings[lang][33];
        playItems[1] = GameText.uiStrings[lang][32];

        optionItems[0] = GameText.uiStrings[lang][29];

        // The second options line is text 23 followed by either text 24 or text 25, depending on
        // canvas.isSoundOn(). Its suffix is looked up with the canvas language index, not lang.
        if (canvas.isSoundOn()) {
            optionItems[1] = new StringBuffer().append(GameText.uiStrings[lang][23]).append("").append(GameText.uiStrings[canvas.getLanguageIndex()][24]).toString();
        } else {
            optionItems[1] = new StringBuffer().append(GameText.uiStrings[lang][23]).append("").append(GameText.uiStrings[canvas.getLanguageIndex()][25]).toString();
        }
    }

    // ---- Paint dispatch ----

    public final void paint(Graphics g) {
        // Draws only the current state's screen; state -1 and any other value outside 0 to 8 draw
        // nothing.
        switch (state) {
            case 0:
                drawMainMenu(g);
                break;
            case 1:
                drawPlayMenu(g);
                break;
            case 2:
                drawOptionsMenu(g);
                break;
            case 3:
                drawListScreen(g);
                break;
            case 4:
                drawScrollableList(g);
                break;
            case 5:
                drawLanguageMenu(g);
                break;
            case 6:
                drawSoundQuestion(g);
                break;
            case 7:
                drawQuitConfirm(g);
                break;
            case 8:
                drawNewGameConfirm(g);
                break;
            default:
                break;
        }
    }

    // ---- Shared drawing helpers ----

    private static void drawDivider(Graphics g, int y) {
        // Builds a bar centred on x 64 whose middle is widened to six space widths. The left half
        // of image 19 ends at 64 minus three spaces and the right half starts at 64 plus three
        // spaces. Six one-space slices cut from the image's centre column fill the gap. With a
        // space width of 4 the gap runs from x 52 to 76, with slices at 52, 56 and so on up to 72.
        ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth() / 2, ImageCache.images[19].getHeight() / 1, 64 - 6 * FontRenderer.getSpaceWidth() / 2 - ImageCache.images[19].getWidth() / 2, y, 0);
        ImageCache.drawImageClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2, 0, ImageCache.images[19].getWidth() / 2, ImageCache.images[19].getHeight() / 1, 64 + 6 * FontRenderer.getSpaceWidth() / 2, y, 0);
        for (int i = 0; i < 6; i++) {
            ImageCache.drawImageClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - FontRenderer.getSpaceWidth() / 2, 0, FontRenderer.getSpaceWidth(), ImageCache.images[19].getHeight() / 1, 64 - 6 * FontRenderer.getSpaceWidth() / 2 + i * FontRenderer.getSpaceWidth(), y, 0);
        }
    }

    /**
     * Image 32 holds two 18-pixel frames side by side. An even blinkTimer draws the frame at x 0
     * and an odd one the frame at x 18, so counting down from 4 alternates them on each tick and
     * ends on the first frame at 0.
     */
    private void drawCursor(Graphics g, int x, int y) {
        if (blinkTimer % 2 == 0) {
            ImageCache.drawImageClipped(g, ImageCache.images[32], 0, 0, 18, ImageCache.images[32].getHeight(), x, y, 0);
        } else {
            ImageCache.drawImageClipped(g, ImageCache.images[32], 18, 0, 18, ImageCache.images[32].getHeight(), x, y, 0);
        }
    }

    private void drawList(Graphics g) {
        if (scrollVisible && !autoScrolling) {
            if (scrollOffset != 0) {
                ImageCache.drawImageClipped(g, ImageCache.images[20], 1 * (ImageCache.images[20].getWidth() / 4), 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(), 64 - ImageCache.images[20].getWidth() / 8, 40 - ImageCache.images[20].getHeight() - 6, 0);
            }
            if (scrollOffset < currentList.length - 5) {
                int offset = (FontRenderer.getCharHeight() - 2) * 5;
                ImageCache.drawImageClipped(g, ImageCache.images[20], 0 * (ImageCache.images[20].getWidth() / 4), 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(), 64 - ImageCache.images[20].getWidth() / 8, 40 + offset + 11, 0);
            }
        }
        for (int i = scrollOffset; i < currentList.length && i < scrollOffset + 5; i++) {
            FontRenderer.drawString(g, currentList[i], 64, 40 + (i - scrollOffset) * (FontRenderer.getCharHeight() + 3 - 2));
        }
    }

    // ---- State: main menu ----

    private void drawMainMenu(Graphics g) {
        // Draws a three-row carousel around selectedIndex: previous item, selected item with a
        // cursor on each side, next item, both wrapping around. With five items and selectedIndex
        // 0 the rows read items 4, 0, 1; with selectedIndex 4 they read 3, 4, 0.
        GameScreen.drawBackground(g);

        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so image 22 is centred on x 64 with its
        // top at y 10.
        g.drawImage(ImageCache.images[22], 64, 10, 17);

        ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 1, 64 - ImageCache.images[19].getWidth() / 2, 60 - ImageCache.images[19].getHeight() / 2 + 6, 0);

        if (selectedIndex - 1 >= 0) {
            FontRenderer.drawString(g, mainItems[selectedIndex - 1], 64, 64);
        } else {
            FontRenderer.drawString(g, mainItems[mainItems.length - 1], 64, 64);
        }

        ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 1, 64 - ImageCache.images[19].getWidth() / 2, 77 - ImageCache.images[19].getHeight() / 2 + 4, 0);
        FontRenderer.drawString(g, mainItems[selectedIndex], 64, 79);

        drawCursor(g, 64 - ImageCache.images[19].getWidth() / 2 - 18 - 3, 70);
        drawCursor(g, 64 + ImageCache.images[19].getWidth() / 2 + 3, 70);

        ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 1, 64 - ImageCache.images[19].getWidth() / 2, 94 - ImageCache.images[19].getHeight() / 2 + 2, 0);

        if (selectedIndex + 1 <= mainItems.length - 1) {
            FontRenderer.drawString(g, mainItems[selectedIndex + 1], 64, 94);
        } else {
            FontRenderer.drawString(g, mainItems[0], 64, 94);
        }

        // Frame 1 of image 20 goes at y 51 above the carousel and frame 0 below its third bar.
        ImageCache.drawImageClipped(g, ImageCache.images[20], ImageCache.images[20].getWidth() / 4, 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(), 64 - ImageCache.images[20].getWidth() / 8, 51, 0);
        ImageCache.drawImageClipped(g, ImageCache.images[20], 0, 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(), 64 - ImageCache.images[20].getWidth() / 8, 77 + 2 * (ImageCache.images[19].getHeight() / 2) + 11, 0);

        MessageBanner.paint(g);
    }

    // ---- State: play menu ----

    private void drawPlayMenu(Graphics g) {
        GameScreen.drawBackground(g);

        for (byte i = 0; i < playItems.length; i++) {
            // Rows are 17 pixels apart from y 57, so the two play rows sit at 57 and 74, each on a
            // drawDivider bar; the cursor pair is drawn only on the row equal to selectedIndex.
            int y = 57 + i * 17;
            drawDivider(g, y - ImageCache.images[19].getHeight() / 4);
            FontRenderer.drawString(g, playItems[i], 64, y + ImageCache.images[19].getHeight() / 4 - 2);

            if (i == selectedIndex) {
                drawCursor(g, 64 - ImageCache.images[19].getWidth() / 2 - 18 - 9 - 6, 57 + i * 17 - ImageCache.images[19].getHeight() / 4 - 4);
                drawCursor(g, 64 + ImageCache.images[19].getWidth() / 2 + 9 + 6, 57 + i * 17 - ImageCache.images[19].getHeight() / 4 - 4);
            }
        }

        MessageBanner.paint(g);
    }

    // ---- State: options menu ----

    private void drawOptionsMenu(Graphics g) {
        GameScreen.drawBackground(g);

        for (byte i = 0; i < optionItems.length; i++) {
            int y = 57 + i * 17;

            // Unlike the play menu, each row uses the full width of image 19 instead of
            // drawDivider, and the cursors are centred on the bar using half of image 32's height.
            ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 1, 64 - ImageCache.images[19].getWidth() / 2, y - ImageCache.images[19].getHeight() / 4 + 0, 0);

            if (i == selectedIndex) {
                drawCursor(g, 64 - ImageCache.images[19].getWidth() / 2 - 18 - 3, y - ImageCache.images[19].getHeight() / 4 - ImageCache.images[32].getHeight() / 2 + 0 + 4);
                drawCursor(g, 64 + ImageCache.images[19].getWidth() / 2 + 3, y - ImageCache.images[19].getHeight() / 4 - ImageCache.images[32].getHeight() / 2 + 0 + 4);
            }

            FontRenderer.drawString(g, optionItems[i], 64, y - 2 + 0);
        }

        MessageBanner.paint(g);
    }

    // ---- State: list screen (help) ----

    private void drawListScreen(Graphics g) {
        GameScreen.drawBackground(g);

        FontRenderer.setAlignment(3, 3);
        MessageBanner.paintSky(g);
        FontRenderer.setAlignment(3, 3);

        drawList(g);
        MessageBanner.paint(g);
    }

    // ---- State: scrollable list ----

    private void drawScrollableList(Graphics g) {
        GameScreen.drawBackground(g);

        FontRenderer.setAlignment(3, 3);
        MessageBanner.paintSky(g);
        FontRenderer.setAlignment(3, 3);

        drawList(g);

        // The banner is drawn only when not auto-scrolling; in auto mode, handleScrollReleased
        // still ends the screen on key 5.
        if (!autoScrolling) {
            MessageBanner.paint(g);
        }
    }

    // ---- State: language select ----

    private void drawLanguageMenu(Graphics g) {
        // Same three-row wraparound as the main menu, but over GameText.languageNames around
        // listIndex; with three names and listIndex 0 the rows read names 2, 0, 1.
        GameScreen.drawBackground(g);

        ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 1, 64 - ImageCache.images[19].getWidth() / 2, 45, 0);

        if (listIndex - 1 >= 0) {
            FontRenderer.drawString(g, GameText.languageNames[listIndex - 1], 64, 50);
        } else {
            FontRenderer.drawString(g, GameText.languageNames[GameText.languageNames.length - 1], 64, 50);
        }

        ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 1, 64 - ImageCache.images[19].getWidth() / 2, 59, 0);
        FontRenderer.drawString(g, GameText.languageNames[listIndex], 64, 64);

        drawCursor(g, 64 - ImageCache.images[19].getWidth() / 2 - 18 - 3, 55);
        drawCursor(g, 64 + ImageCache.images[19].getWidth() / 2 + 3, 55);

        ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 1, 64 - ImageCache.images[19].getWidth() / 2, 73, 0);

        if (listIndex + 1 <= GameText.languageNames.length - 1) {
            FontRenderer.drawString(g, GameText.languageNames[listIndex + 1], 64, 78);
        } else {
            FontRenderer.drawString(g, GameText.languageNames[0], 64, 78);
        }

        ImageCache.drawImageClipped(g, ImageCache.images[20], ImageCache.images[20].getWidth() / 4, 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(), 64 - ImageCache.images[20].getWidth() / 8, 39, 0);
        ImageCache.drawImageClipped(g, ImageCache.images[20], 0, 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(), 64 - ImageCache.images[20].getWidth() / 8, 35 + 2 * (ImageCache.images[19].getHeight() / 2) + 34 + 1, 0);

        MessageBanner.paint(g);
    }

    // ---- State: sound question (state 6) ----

    private void drawSoundQuestion(Graphics g) {
        GameScreen.drawBackground(g);
        MessageBanner.paintSky(g);
        MessageBanner.paint(g);
    }

    // ---- State: quit confirmation (state 7) ----

    private void drawQuitConfirm(Graphics g) {
        GameScreen.drawBackground(g);
        MessageBanner.paintSky(g);
        FontRenderer.drawString(g, GameText.uiStrings[canvas.getLanguageIndex()][1], 64, 64);
        MessageBanner.paint(g);
    }

    // ---- State: new game confirmation (state 8) ----

    private void drawNewGameConfirm(Graphics g) {
        GameScreen.drawBackground(g);
        MessageBanner.paintSky(g);
        // Three text lines, uiStrings entries 34 to 36, one character height apart and centred on
        // y 64.
        FontRenderer.drawString(g, GameText.uiStrings[canvas.getLanguageIndex()][34], 64, 64 - FontRenderer.getCharHeight());
        FontRenderer.drawString(g, GameText.uiStrings[canvas.getLanguageIndex()][35], 64, 64);
        FontRenderer.drawString(g, GameText.uiStrings[canvas.getLanguageIndex()][36], 64, 64 + FontRenderer.getCharHeight());
        MessageBanner.paint(g);
    }

    // ---- Per-state tick ----

    public final boolean update() {
        // One tick. At most one pending flag, select or cancel, is consumed and routed with the
        // last key to handleKeyHeld or handleKeyUp. A queued transition is then applied, and the
        // tick for the state now current runs. It returns true while the menu goes on; after state
        // 8's tick, and in state -1, it refreshes images and returns false.
        if (canvas.consumeSelect()) {
            handleKeyHeld(canvas.getLastKey());
            canvas.repaintIfVisible();
        } else if (canvas.consumeCancel()) {
            handleKeyUp(canvas.getLastKey());
            canvas.repaintIfVisible();
        }

        // The transition is applied after the key step, so a state queued by a release in this
        // same call takes effect before that state's tick runs.
        if (pendingState != -2) {
            applyPendingState();
            pendingState = -2;
        }

        switch (state) {
            case 0:
                tickMainMenu();
                return true;
            case 1:
                tickPlayMenu();
                return true;
            case 2:
                tickOptionsMenu();
                return true;
            case 3:
                toggleScrolling();
                return true;
            case 4:
                tickAutoScroll();
                return true;
            case 5:
                tickLanguageMenu();
                return true;
            case 6:
                tickSoundQuestion();
                return true;
            case 7:
                tickQuitConfirm();
                return true;
            case 8:
                tickNewGameConfirm();
                break;
            case -1:
                break;
            default:
                return true;
        }

        ImageCache.refreshImages();
        return false;
    }

    private void tickMainMenu() {
        canvas.repaintIfVisible();
        if (canvas.consumeCancel()) {
            canvas.triggerCancel();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        }
    }

    private void tickPlayMenu() {
        canvas.repaintIfVisible();
        if (canvas.consumeCancel()) {
            canvas.triggerCancel();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        }
    }

    private void tickOptionsMenu() {
        canvas.repaintIfVisible();
        // While blinkTimer is above 0 the tick only counts it down, so input waits until the
        // four-tick blink has ended.
        if (blinkTimer > 0) {
            blinkTimer--;
            return;
        }
        if (canvas.consumeCancel()) {
            canvas.triggerCancel();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        }
    }

    /**
     * State 3's tick only flips scrollVisible and repaints, which makes drawList's page frames
     * blink on each tick.
     */
    private void toggleScrolling() {
        scrollVisible = !scrollVisible;
        canvas.repaintIfVisible();
    }

    /**
     * In auto mode each tick paints the page, sleeps 3000 ms through canvas.sleepFor and moves on
     * five lines. For 12 lines the pages are 0, 5 and 10; page 10 is shown for one more sleep
     * before the switch to the main menu. While canvas.isHidden() is true nothing is painted or
     * advanced. Without auto mode the tick behaves like state 3's.
     */
    private void tickAutoScroll() {
        if (!autoScrolling) {
            scrollVisible = !scrollVisible;
            canvas.repaintIfVisible();
            return;
        }
        if (canvas.isHidden()) {
            return;
        }
        canvas.repaintIfVisible();
        canvas.sleepFor(3000);
        if (scrollOffset < currentList.length - 5) {
            scrollOffset += 5;
        } else {
            autoScrolling = false;
            // switchToState changes the state inside this tick, with no queue and no input
            // blocking.
            switchToState(0);
        }
    }

    private void tickLanguageMenu() {
        if (blinkTimer > 0) {
            canvas.repaintIfVisible();
            blinkTimer--;
            return;
        }
        canvas.repaintIfVisible();
        if (canvas.consumeCancel()) {
            canvas.triggerCancel();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        }
    }

    private void tickSoundQuestion() {
        canvas.repaintIfVisible();
        if (canvas.consumeCancel()) {
            canvas.triggerCancel();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        }
    }

    private void tickQuitConfirm() {
        canvas.repaintIfVisible();
        if (canvas.consumeCancel()) {
            canvas.triggerCancel();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        }
    }

    private void tickNewGameConfirm() {
        canvas.repaintIfVisible();
        if (canvas.consumeCancel()) {
            canvas.triggerCancel();
        } else if (canvas.consumeSelect()) {
            canvas.triggerSelect();
        }
    }

    public final void resume() {
        // Clearing keyLocked lets cursor keys act again before the canvas thread is resumed.
        keyLocked = false;
        canvas.resumeThread();
    }

    // ---- Per-state input handlers ----

    public final void handleKeyPressed(int key) {
        // Entry point for presses. In states 0 to 4 it acts only by raising the select flag, which
        // update later routes with canvas.getLastKey() to handleKeyHeld; state 5 handles its
        // presses itself, and states 6 to 8 react only to releases.
        switch (state) {
            case 0:
                handleMainPressed(key);
                break;
            case 1:
                handlePlayPressed(key);
                break;
            case 2:
                handleOptionsPressed(key);
                break;
            case 3:
                handleListPressed(key);
                break;
            case 4:
                handleScrollPressed(key);
                break;
            case 5:
                handleLanguagePressed(key);
                break;
            default:
                break;
        }
    }

    /**
     * Second half of a press: does the cursor and scroll work for states 0 to 4. State 5 moves its
     * cursor on release instead, in confirmLanguageRelease.
     */
    private void handleKeyHeld(int key) {
        switch (state) {
            case 0:
                handleMainNavigate(key);
                break;
            case 1:
                handlePlayNavigate(key);
                break;
            case 2:
                handleOptionsNavigate(key);
                break;
            case 3:
                handleListScroll(key);
                break;
            case 4:
                handleScrollNavigate(key);
                break;
            case 5:
                break;
            default:
                break;
        }
    }

    /**
     * Select, up and down all raise the same select flag; handleMainNavigate tells them apart from
     * the last key.
     */
    private void handleMainPressed(int key) {
        if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            canvas.triggerSelect();
        } else if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            canvas.triggerSelect();
        } else if (key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) {
            canvas.triggerSelect();
        }
    }

    private void handleMainNavigate(int key) {
        // Select only sets keyLocked; confirmMainRelease acts on the chosen row at release, and up
        // and down are ignored until then.
        if ((key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) && !keyLocked) {
            keyLocked = true;
        } else if ((key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) && !keyLocked) {
            // Adding the length before subtracting keeps the value from going negative, because
            // Java's % keeps the sign of a negative left side: from row 0, (0 + 5 - 1) % 5 gives
            // 4.
            selectedIndex = (byte) ((selectedIndex + mainItems.length - 1) % mainItems.length);
        } else if ((key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) && !keyLocked) {
            // Down wraps the other way: from row 4, the increment gives 5 and 5 % 5 gives 0.
            selectedIndex = (byte) (++selectedIndex % mainItems.length);
        }
    }

    private void handlePlayPressed(int key) {
        if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            canvas.triggerSelect();
        } else if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            canvas.triggerSelect();
        } else if (key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) {
            canvas.triggerSelect();
        }
    }

    /**
     * Same pattern as the main menu over two rows: up from row 0 gives (0 + 1) % 2 = 1, and down
     * from row 1 gives 0.
     */
    private void handlePlayNavigate(int key) {
        if ((key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) && !keyLocked) {
            keyLocked = true;
        } else if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            if (!keyLocked) {
                selectedIndex = (byte) ((selectedIndex + playItems.length - 1) % playItems.length);
            }
        } else if (key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) {
            if (!keyLocked) {
                selectedIndex = (byte) (++selectedIndex % playItems.length);
            }
        }
    }

    private void handleOptionsPressed(int key) {
        if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            canvas.triggerSelect();
        } else if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            canvas.triggerSelect();
        } else if (key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) {
            canvas.triggerSelect();
        }
    }

    /**
     * Every key here restarts the four-tick blink through blinkTimer = 4. Select also sets
     * keyLocked, which advanceOptionsMenu requires before acting.
     */
    private void handleOptionsNavigate(int key) {
        if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            keyLocked = true;
            blinkTimer = 4;
        } else if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            if (!keyLocked) {
                selectedIndex = (byte) ((selectedIndex + optionItems.length - 1) % optionItems.length);
            }
            // With two rows, any up or down that lands on row 1 is stepped once more, so the
            // cursor ends on row 0: from 0, up gives 1 and then 0, and down does the same.
            if (selectedIndex == 1) {
                selectedIndex = (byte) ((selectedIndex + optionItems.length - 1) % optionItems.length);
            }
            blinkTimer = 4;
        } else if (key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) {
            if (!keyLocked) {
                selectedIndex = (byte) (++selectedIndex % optionItems.length);
            }
            if (selectedIndex == 1) {
                selectedIndex = (byte) (++selectedIndex % optionItems.length);
            }
            blinkTimer = 4;
        }
    }

    /**
     * Either direction raises the select flag; handleListScroll then reads the last key to choose
     * the direction.
     */
    private void handleListPressed(int key) {
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.UP || canvas.getGameAction(key) == Canvas.DOWN) {
            canvas.triggerSelect();
        }
    }

    private void handleListScroll(int key) {
        // Any last key other than 2 or up counts as down. With 12 lines, down goes 0, 5, 10 and
        // stops because 10 is not below 12 - 5 = 7; up from 10 goes to 5 and then 0. A list of
        // five lines or fewer never scrolls.
        if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            scrollDirection = -1;
        } else {
            scrollDirection = 1;
        }
        if (scrollDirection == -1 && scrollOffset > 0) {
            scrollOffset -= 5;
        }
        if (scrollDirection == 1 && scrollOffset < currentList.length - 5) {
            scrollOffset += 5;
        }
    }

    private void handleScrollPressed(int key) {
        // Presses are ignored in auto mode; handleScrollReleased then ends the screen on key 5.
        if (autoScrolling) {
            return;
        }
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.UP || canvas.getGameAction(key) == Canvas.DOWN) {
            canvas.triggerSelect();
        }
    }

    /**
     * Same page stepping as handleListScroll, applied to the credits list.
     */
    private void handleScrollNavigate(int key) {
        if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            scrollDirection = -1;
        } else {
            scrollDirection = 1;
        }
        if (scrollDirection == -1 && scrollOffset > 0) {
            scrollOffset -= 5;
        }
        if (scrollDirection == 1 && scrollOffset < currentList.length - 5) {
            scrollOffset += 5;
        }
    }

    /**
     * Key 5 or fire locks the input once. Any of these keys restarts the blink.
     */
    private void handleLanguagePressed(int key) {
        if ((key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) && !keyLocked) {
            keyLocked = true;
            blinkTimer = 4;
        }
        if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            blinkTimer = 4;
        }
        if (key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) {
            blinkTimer = 4;
        }
    }

    // ---- Per-state key release handlers ----

    public final void handleKeyReleased(int key) {
        // Entry point for releases. In states 0 to 2 and 5, select-type keys raise the cancel
        // flag, which update later routes to handleKeyUp with the last key. Key -6 and the states
        // 3, 4 and 6 to 8 act here directly through queueState.
        switch (state) {
            case 0:
                handleMainReleased(key);
                return;
            case 1:
                handlePlayReleased(key);
                return;
            case 2:
                handleOptionsReleased(key);
                return;
            case 3:
                handleListReleased(key);
                return;
            case 4:
                handleScrollReleased(key);
                return;
            case 5:
                handleLanguageReleased(key);
                return;
            case 6:
                handleSoundQuestionReleased(key);
                return;
            case 7:
                handleQuitConfirmReleased(key);
                return;
            case 8:
                handleNewGameConfirmReleased(key);
                return;
            default:
                return;
        }
    }

    /**
     * Second half of a release: confirms the choice for states 0, 1, 2 and 5; the other states
     * have already acted in handleKeyReleased.
     */
    private void handleKeyUp(int key) {
        switch (state) {
            case 0:
                confirmMainRelease();
                return;
            case 1:
                confirmPlayRelease();
                return;
            case 2:
                confirmOptionsRelease();
                return;
            case 3:
            default:
                return;
            case 4:
                return;
            case 5:
                confirmLanguageRelease(key);
                return;
            case 6:
            case 7:
                return;
        }
    }

    private void handleMainReleased(int key) {
        if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            canvas.triggerCancel();
        }
    }

    private void confirmMainRelease() {
        // Clearing keyLocked first lets up and down move the cursor again once this release has
        // been handled.
        keyLocked = false;
        advanceMainMenu();
    }

    private void handlePlayReleased(int key) {
        // Key -6 goes back to the main menu; fire, -7 or 5 raise the cancel flag so
        // confirmPlayRelease acts on the row.
        if (key == -6) {
            selectedIndex = 0;
            queueState(0);
        } else if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            canvas.triggerCancel();
        }
    }

    private void confirmPlayRelease() {
        keyLocked = false;
        advancePlayMenu();
    }

    private void handleOptionsReleased(int key) {
        if (key == -6) {
            selectedIndex = 0;
            queueState(0);
        } else if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            canvas.triggerCancel();
        }
    }

    private void confirmOptionsRelease() {
        // keyLocked is left alone here; advanceOptionsMenu clears it only when a select press set
        // it.
        advanceOptionsMenu();
    }

    private void handleListReleased(int key) {
        if (key == -6) {
            queueState(0);
        }
    }

    private void handleScrollReleased(int key) {
        // Key -6 leaves in either mode; key 5 leaves only while auto-scrolling, which then ends
        // through leaveAutoScroll.
        if (key == -6) {
            queueState(0);
        }
        if (key == Canvas.KEY_NUM5 && autoScrolling) {
            queueState(0);
        }
    }

    private void handleLanguageReleased(int key) {
        // Select, up and down all raise the cancel flag; confirmLanguageRelease then reads the
        // last key to see which it was.
        if (key == -6) {
            queueState(0);
        } else if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            canvas.triggerCancel();
        } else if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            canvas.triggerCancel();
        } else if (key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) {
            canvas.triggerCancel();
        }
    }

    /**
     * Up and down move listIndex with wraparound over GameText.languageCount: from 0, up gives
     * count - 1, and from count - 1, down gives 0. Select makes listIndex the active language,
     * rebuilds the menu labels, saves the sound flag and language, and returns to the main menu.
     */
    private void confirmLanguageRelease(int key) {
        if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            canvas.setLanguageIndex(listIndex);
            loadLocalizedText(listIndex);
            keyLocked = false;

            // The saved layout is 2 bytes: byte 0 is 1 when canvas.isSoundOn() and 0 otherwise, and
            // byte 1 is the language index. handleSoundQuestionReleased writes the same layout.
            byte[] saveBytes = new byte[2];
            if (canvas.isSoundOn()) {
                saveBytes[0] = 1;
            } else {
                saveBytes[0] = 0;
            }
            saveBytes[1] = canvas.getLanguageIndex();
            SaveStore.saveState(saveBytes);

            queueState(0);
        } else if (key == Canvas.KEY_NUM2 || canvas.getGameAction(key) == Canvas.UP) {
            if (listIndex - 1 == -1) {
                listIndex = GameText.languageCount - 1;
            } else {
                listIndex--;
            }
            // The banner is looked up by listIndex rather than the current language index, so it
            // previews the highlighted language before it is confirmed.
            MessageBanner.setTexts(GameText.uiStrings[listIndex][10], GameText.uiStrings[listIndex][12]);
        } else if (key == Canvas.KEY_NUM8 || canvas.getGameAction(key) == Canvas.DOWN) {
            if (listIndex + 1 == GameText.languageCount) {
                listIndex = 0;
            } else {
                listIndex++;
            }
            MessageBanner.setTexts(GameText.uiStrings[listIndex][10], GameText.uiStrings[listIndex][12]);
        }
    }

    private void handleSoundQuestionReleased(int key) {
        // Keys -7 and -6 are handled alike: both save the current sound flag and language and open
        // the options menu; every other key is ignored.
        switch (key) {
            case -7:
            case -6: {
                byte[] saveBytes = new byte[2];

                if (canvas.isSoundOn()) {
                    saveBytes[0] = 1;
                } else {
                    saveBytes[0] = 0;
                }

                saveBytes[1] = canvas.getLanguageIndex();
                SaveStore.saveState(saveBytes);

                queueState(2);
                return;
            }
            default:
                return;
        }
    }

    private void handleQuitConfirmReleased(int key) {
        // Key -6 sets next screen -1 and ends the menu; fire, -7 or 5 return to the main menu.
        if (key == -6) {
            canvas.setNextScreen(-1);
            queueState(-1);
        } else if (key == -7 || key == Canvas.KEY_NUM5 || canvas.getGameAction(key) == Canvas.FIRE) {
            selectedIndex = 0;
            queueState(0);
        }
    }

    private void handleNewGameConfirmReleased(int key) {
        // Key -6 resets the saved game and hands over to screen 4, but only while keyLocked is
        // clear; key -7 returns to the main menu.
        if (key == -6) {
            if (!keyLocked) {
                SaveStore.resetGame();
                canvas.setNextScreen(4);
                queueState(-1);
            }
        } else if (key == -7) {
            queueState(0);
        }
    }

    // ---- Flow advance methods ----

    private void advanceMainMenu() {
        // Acts on the main menu row chosen at release: row 0 starts or continues a game, and rows
        // 1 to 4 queue states 5, 3, 4 and 7.
        switch (selectedIndex) {
            case 0:
                // The play menu keeps selectedIndex when entered, so resetting it here opens that
                // menu on its first row.
                selectedIndex = 0;
                // After a failed load, a fresh 16-byte game record is written before starting:
                // bytes 0 and 15 are 0, and bytes 1 to 14 are -1.
                if (canvas.isLoadFailed()) {
                    canvas.setLoadFailed(false);

                    byte[] saveBytes;
                    (saveBytes = new byte[16])[0] = 0;

                    for (byte i = 1; i < 15; i++) {
                        saveBytes[i] = -1;
                    }

                    saveBytes[15] = 0;
                    SaveStore.saveGame(saveBytes);
                    canvas.setNextScreen(4);
                    queueState(-1);
                } else {
                    copyStars(SaveStore.loadGame());
                    SaveStore.loadGame();

                    // At world 1, stage 1 the menu goes straight to screen 4. At any other point
                    // it opens the play menu (state 1) instead.
                    if (Progress.getWorld() == 1 && Progress.getStage() == 1) {
                        canvas.setNextScreen(4);
                        queueState(-1);
                    } else {
                        queueState(1);
                    }
                }
                break;

            // Entering the language screen sets the cursor to 1 only when sound is on.
            case 1:
                if (canvas.isSoundOn()) {
                    selectedIndex = 1;
                }
                queueState(5);
                break;

            case 2:
                queueState(3);
                break;

            case 3:
                queueState(4);
                break;

            case 4:
                queueState(7);
                break;
        }
    }

    /**
     * Copies the first Progress.stageStars.length bytes into both stageStars and bestStars; bytes
     * must be at least that long, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static void copyStars(byte[] bytes) {
        for (int i = 0; i < Progress.stageStars.length; i++) {
            Progress.stageStars[i] = bytes[i];
            Progress.bestStars[i] = bytes[i];
        }
    }

    /**
     * Row 0 hands over to screen 4 and ends the menu; row 1 asks for confirmation in state 8.
     */
    private void advancePlayMenu() {
        switch (selectedIndex) {
            case 0:
                canvas.setNextScreen(4);
                queueState(-1);
                break;
            case 1:
                queueState(8);
                break;
        }
    }

    private void advanceOptionsMenu() {
        // Acts only after a select press has set keyLocked, and only row 0 has a target, the
        // language screen in state 5.
        if (keyLocked) {
            keyLocked = false;
            switch (selectedIndex) {
                case 0:
                    queueState(5);
                    break;
            }
        }
    }
}
