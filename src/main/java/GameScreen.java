/*
 * Runs the game on one full-screen canvas with its own loop thread, holding one active sub-screen
 * picked by an int id (1 start, 2 menu, 3 map, 4 level; 0 boots the start screen, 5 opens the menu
 * in its other mode, -1 exits, -2 means no target). Each frame the thread calls the active
 * screen's update. A false result marks that screen done, and switchScreen then frees it and
 * builds the one named by setNextScreen. Paint and key callbacks go to the same screen, and keys
 * are taken one at a time, from press to matching release. Hiding the canvas shows a pause view
 * until key 5 is released.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends FullCanvas implements Runnable {
    private MIDlet midlet;
    public StartScreen startScreen = null;
    public MenuScreen menuScreen = null;
    public MapScreen mapScreen = null;
    public LevelScreen levelScreen = null;
    public SoundPlayer sound = null;
    /**
     * Id of the active sub-screen; it starts at 0 so the first frame builds the start screen.
     */
    private int currentScreen = 0;
    /**
     * Requested target id; -2 means none, and switchScreen puts it back to -2 after each switch.
     */
    private int nextScreen = -2;
    /**
     * Set when the active screen's update returns false; a switch happens only while this is set.
     */
    private boolean switchPending = false;
    /**
     * While set, painting and key handling stop; it is changed from outside through setSuspended.
     */
    private boolean suspended = false;
    /**
     * True during a screen swap, so key callbacks and the hideNotify screen hooks leave the
     * half-built screens alone.
     */
    private boolean transitioning = false;
    private boolean inputBlocked = false;
    /**
     * Cleared during a swap; paint and repaintIfVisible do nothing while it is false.
     */
    private boolean visible;
    /**
     * Set by hideNotify; while set, the pause view is drawn instead of the screen, and only the
     * release of key 5 is acted on.
     */
    private boolean hidden;
    /**
     * Once set, the loop thread ends, and resumeThread and pauseThread no longer change running.
     */
    private boolean stopped;
    private boolean loadFailed;
    private boolean soundOn;
    private boolean cheatEnabled;
    private boolean cheatEntry;
    private String cheatCode;
    private byte languageIndex;
    /**
     * True from an accepted key press until its matching release, so a second key pressed in the
     * meantime is ignored.
     */
    private boolean keyHandled;
    private int lastKey;
    /**
     * Pending select and cancel requests, raised by triggerSelect and triggerCancel and cleared by
     * the consume methods; while either is pending, key presses are dropped.
     */
    private boolean selectPressed;
    private boolean cancelPressed;
    private boolean needsRepaint;
    private Thread gameThread = null;
    /**
     * Controls the inner frame loop in run; when false, the thread waits on gameThread until
     * resumeThread.
     */
    private boolean running;
    /**
     * Skips the pacing sleep on the first frame after start or resume.
     */
    private boolean firstFrame;
    /**
     * Target frame length in milliseconds; 0 means frames run back to back.
     */
    private long frameDelay;
    /**
     * Slot 0 holds the start time of the current frame and slot 1 the time the last frame's work
     * took.
     */
    private long[] frameTimes;
    private boolean painting;
    public static int[][] colors;

    public GameScreen(MIDlet midlet) {
        this.visible = true;
        this.hidden = false;
        this.stopped = false;
        this.loadFailed = false;
        this.soundOn = false;
        this.cheatEnabled = false;
        this.cheatEntry = false;
        this.cheatCode = "";
        this.languageIndex = 0;
        this.keyHandled = false;
        this.lastKey = 0;
        this.selectPressed = false;
        this.cancelPressed = false;
        this.needsRepaint = false;
        this.running = true;
        this.firstFrame = true;
        this.frameDelay = 0L;
        this.frameTimes = new long[]{0L, 0L, 0L};
        this.painting = false;
        this.midlet = midlet;
        // A null result marks the load as failed and leaves languageIndex at 0; otherwise byte 1
        // picks the text set used by uiStrings.
        byte[] saveBytes = SaveStore.loadState();
        if (saveBytes == null) {
            this.loadFailed = true;
        } else {
            this.languageIndex = saveBytes[1];
        }

        // Requests slots 19 and 45 ahead of loadImages; slot 45 then serves as the font image, and
        // slot 19 must be loaded before SpriteLayout is first used.
        ImageCache.retain(19);
        ImageCache.retain(45);
        ImageCache.loadImages();
        FontRenderer.loadFontWithSpacing(ImageCache.images[45], false, 1);
        // Default alignment; drawCheatBanner changes it and sets it back to these values.
        FontRenderer.setAlignment(3, 3);
        Progress.setWorld((byte) 1);
        Progress.setStage((byte) 1);
        // The thread starts last, after every field above is set, since run reads them at once.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Ends both loops in run by clearing running and setting stopped, then stops sound and drops
     * every screen and cached image; run calls it when the exit id -1 is reached.
     */
    private void releaseResources() {
        this.running = false;
        this.stopped = true;
        if (this.sound != null) {
            this.sound.stop();
            this.sound = null;
        }

        this.startScreen = null;
        this.menuScreen = null;
        this.mapScreen = null;
        this.levelScreen = null;
        ImageCache.clearImages();
    }

    public final void setLanguageIndex(int language) {
        this.languageIndex = (byte) language;
    }

    public final void setNextScreen(int screenId) {
        this.nextScreen = screenId;
    }

    public final void setLoadFailed(boolean failed) {
        this.loadFailed = failed;
    }

    public final void setSuspended(boolean suspended) {
        // The banner is hidden and shown together with the canvas. On suspend, any held key and
        // pending select or cancel are cleared, so no half-finished input fires on return.
        MessageBanner.setHidden(suspended);
        this.suspended = suspended;
        if (this.suspended) {
            this.keyHandled = false;
            this.selectPressed = false;
            this.cancelPressed = false;
            // 9999 makes the release of the key that was down no longer match lastKey.
            this.lastKey = 9999;
        }
    }

    /**
     * Runs after every frame's update but acts only when the active screen reported done and a
     * new, different target is set. The old screen is freed and garbage collected before the next
     * one is built, so the two never hold memory at the same time.
     */
    private void switchScreen() {
        if (!this.switchPending || this.nextScreen == -2 || this.currentScreen == this.nextScreen) {
            return;
        }

        // Painting is hidden and keys are blocked for the whole swap, and held input is dropped so
        // it cannot reach the new screen.
        this.visible = false;
        this.transitioning = true;
        this.keyHandled = false;
        this.selectPressed = false;
        this.cancelPressed = false;
        this.lastKey = 9999;

        switch (this.currentScreen) {
            case 1:
                this.startScreen.dispose();
                this.startScreen = null;
                break;
            case 2:
                this.menuScreen.dispose();
                this.menuScreen = null;
                break;
            case 3:
                MapScreen.unloadImages();
                this.mapScreen = null;
                break;
            case 4:
                LevelScreen.unloadGameImages();
                this.levelScreen = null;
        }

        System.gc();
        this.currentScreen = this.nextScreen;
        this.nextScreen = -2;
        this.switchPending = false;

        switch (this.currentScreen) {
            case 1:
                this.startScreen = new StartScreen(this);
                break;
            case 2:
                this.menuScreen = new MenuScreen(this, false);
                break;
            case 4:
                this.levelScreen = new LevelScreen(this);
                break;
            // Id 5 builds the menu with its flag set and is then stored as 2, so every other
            // dispatch treats it as the menu.
            case 5:
                this.menuScreen = new MenuScreen(this, true);
                this.currentScreen = 2;
        }

        // For the exit id -1 the canvas stays invisible and blocked; the next frame in run handles
        // the exit.
        if (this.currentScreen != -1) {
            this.visible = true;
            this.transitioning = false;
        }

        this.repaintIfVisible();
    }

    /**
     * Raises a select request for the active screen to take with consumeSelect, and wakes the loop
     * if it is paused so the request is seen.
     */
    public final void triggerSelect() {
        this.selectPressed = true;
        if (!this.running) {
            this.resumeThread();
        }
    }

    public final void triggerCancel() {
        this.cancelPressed = true;
        if (!this.running) {
            this.resumeThread();
        }
    }

    public final void setInputBlocked(boolean blocked) {
        this.inputBlocked = blocked;
    }

    public final byte getLanguageIndex() {
        return this.languageIndex;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final boolean isLoadFailed() {
        return this.loadFailed;
    }

    public final boolean isSoundOn() {
        return this.soundOn;
    }

    public final void requestRepaint() {
        this.needsRepaint = true;
    }

    public final boolean isCheatEnabled() {
        return this.cheatEnabled;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final int getLastKey() {
        return this.lastKey;
    }

    /**
     * Returns true once per request and clears it, so one trigger is acted on by at most one
     * caller.
     */
    public final boolean consumeSelect() {
        if (this.selectPressed) {
            this.selectPressed = false;
            return true;
        } else {
            return false;
        }
    }

    public final boolean consumeCancel() {
        if (this.cancelPressed) {
            this.cancelPressed = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * serviceRepaints makes the pending paint finish before this returns, so callers continue with
     * the new frame drawn.
     */
    public final void repaintIfVisible() {
        if (!this.visible || this.suspended) {
            return;
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws fixed colour bands across 128 pixels: colors[0] for y 0 to 63, one colour from y 64
     * down, a 5-pixel stripe at y 64 to 68 and a band at y 96 to 127 on top.
     */
    public static void drawBackground(Graphics g) {
        g.setColor(colors[0][0], colors[0][1], colors[0][2]);
        g.fillRect(0, 0, 128, 64);
        g.setColor(48, 144, 198);
        g.fillRect(0, 64, 128, 96);
        g.setColor(32, 127, 182);
        g.fillRect(0, 64, 128, 5);
        g.setColor(32, 161, 207);
        g.fillRect(0, 96, 128, 32);
    }

    /**
     * The 128 by 128 area is cleared to a dark fill before the screen draws, and the cheat banner
     * goes on last so it shows over any screen.
     */
    public final void paint(Graphics g) {
        if (!this.visible || this.suspended) {
            return;
        }

        this.painting = true;
        g.setClip(0, 0, 128, 128);
        g.setColor(20, 28, 74);
        g.fillRect(0, 0, 128, 128);
        ImageCache.resetClip(g);
        this.drawScreen(g);
        this.drawCheatBanner(g);
        this.painting = false;
    }

    private void drawScreen(Graphics g) {
        if (this.suspended) {
            return;
        }

        this.painting = true;
        if (this.hidden) {
            this.drawPauseMenu(g);
        } else {
            switch (this.currentScreen) {
                case 1:
                    this.startScreen.paint(g);
                    break;
                case 2:
                    this.menuScreen.paint(g);
                    break;
                case 3:
                    this.mapScreen.paint(g);
                    break;
                case 4:
                    this.levelScreen.paint(g);
            }

            // The repaint request is taken as met once a screen has painted.
            if (this.needsRepaint) {
                this.needsRepaint = false;
            }
        }

        this.painting = false;
    }

    /**
     * Draws strings 4, 5 and 6 of the current language's set at x 64, one character height apart
     * around y 64; with a character height of 8 the y values are 52, 60 and 68.
     */
    private void drawPauseMenu(Graphics g) {
        ImageCache.resetClip(g);
        g.setColor(116, 181, 253);
        g.fillRect(0, 0, 128, 128);
        FontRenderer.drawString(g, GameText.uiStrings[this.languageIndex][4], 64, 64 - FontRenderer.getCharHeight() - FontRenderer.getCharHeight() / 2);
        FontRenderer.drawString(g, GameText.uiStrings[this.languageIndex][5], 64, 64 - FontRenderer.getCharHeight() / 2);
        FontRenderer.drawString(g, GameText.uiStrings[this.languageIndex][6], 64, 64 + FontRenderer.getCharHeight() - FontRenderer.getCharHeight() / 2);
    }

    /**
     * Outlines a box in white, then black, at the top of a 128-wide area centred in the canvas; on
     * a 128-pixel-wide canvas the outer box spans x 2 to 126.
     */
    private void drawCheatBanner(Graphics g) {
        if (!this.cheatEnabled) {
            return;
        }

        g.setColor(255, 255, 255);
        g.drawRect(0 + this.getWidth() / 2 - 64 + 2, 0 + this.getHeight() / 2 - 64 + 2, 124, FontRenderer.getCharHeight() + 4);
        g.setColor(0, 0, 0);
        g.drawRect(0 + this.getWidth() / 2 - 64 + 3, 0 + this.getHeight() / 2 - 64 + 3, 122, FontRenderer.getCharHeight() + 2);
        // The alignment is changed only for the label and set back to the default (3, 3) right
        // after, since all other text uses it.
        FontRenderer.setAlignment(1, 3);
        FontRenderer.drawString(g, "CHEAT ENABLE", this.getWidth() / 2 - 64 + 64, this.getHeight() / 2 - 64 + 4);
        FontRenderer.setAlignment(3, 3);
    }

    /**
     * The outer loop lasts until stopped. The inner loop runs one frame per pass while running,
     * and between runs the thread waits for resumeThread.
     */
    public final void run() {
        while (!this.stopped) {
            while (this.running) {
                if (this.firstFrame) {
                    this.firstFrame = false;
                } else {
                    try {
                        // Sleeps the target delay minus the last frame's work time, never below 0:
                        // with an 80 ms delay and a 30 ms frame it sleeps 50 ms, and after a 100
                        // ms frame it does not sleep.
                        Thread.sleep(Math.max(0L, this.frameDelay - this.frameTimes[1]));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                this.frameTimes[0] = System.currentTimeMillis();
                switch (this.currentScreen) {
                    case -1:
                        // releaseResources clears running and sets stopped, so both loops end
                        // after this frame.
                        this.releaseResources();
                        this.midlet.notifyDestroyed();
                        break;
                    case 0:
                        // The boot id 0 builds the start screen here directly, without going
                        // through switchScreen.
                        this.startScreen = new StartScreen(this);
                        this.currentScreen = 1;
                        break;
                    case 1:
                        // A false update means the screen is done; the switch happens below, once
                        // a target is also set.
                        if (!this.startScreen.update()) {
                            this.switchPending = true;
                        }
                        break;
                    case 2:
                        if (!this.menuScreen.update()) {
                            this.switchPending = true;
                        }
                        break;
                    case 3:
                        if (!this.mapScreen.update()) {
                            this.switchPending = true;
                        }
                        break;
                    case 4:
                        if (!this.levelScreen.update()) {
                            this.switchPending = true;
                        }
                }

                this.switchScreen();
                // The work time recorded here sets the length of the next frame's sleep.
                this.frameTimes[1] = System.currentTimeMillis() - this.frameTimes[0];
            }

            if (!this.stopped) {
                // The first frame after a resume runs without the pacing sleep.
                this.firstFrame = true;

                try {
                    synchronized (this.gameThread) {
                        // A resume that came before this point has already notified.
                        if (!this.running) {
                            this.gameThread.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        this.midlet.notifyDestroyed();
    }

    public final void setFrameDelay(long ms) {
        this.frameDelay = ms;
    }

    public final void sleepFor(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * running is set before notify, in the same monitor that run checks, so a resume that comes
     * before the wait is not lost; after stop it has no effect.
     */
    public final void resumeThread() {
        if (!this.running && !this.stopped) {
            this.running = true;
            synchronized (this.gameThread) {
                this.gameThread.notify();
            }
        }
    }

    /**
     * Only clears running; the thread finishes its current frame and then waits.
     */
    public final void pauseThread() {
        if (this.running && !this.stopped) {
            this.running = false;
        }
    }

    /**
     * Accepts keys 1 to 9, '#', the codes -5, -6 and -7, and any key the device maps to a
     * direction; key 0 and '*' are not listed, so they pass only through that direction mapping.
     */
    private boolean isGameKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                return true;
            default:
                switch (this.getGameAction(key)) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        return true;
                    case 3:
                    default:
                        return false;
                }
        }
    }

    /**
     * Drops the press while input is blocked, a swap or suspend is in progress, another key is
     * still down, or a select or cancel is pending.
     */
    protected final void keyPressed(int key) {
        if (this.inputBlocked) {
            return;
        }
        if (this.transitioning) {
            return;
        }
        if (this.suspended) {
            return;
        }
        if (this.keyHandled) {
            return;
        }
        if (this.selectPressed || this.cancelPressed) {
            return;
        }
        if (!this.isGameKey(key)) {
            return;
        }
        // From here until the matching release, no other key press is accepted.
        this.keyHandled = true;
        this.lastKey = key;
        // '#' on the play screen starts code entry; up to four digits, then '#' toggles the cheat
        if (this.cheatEntry) {
            switch (key) {
                case Canvas.KEY_POUND:
                    // Example: '#', 3, 3, 7, 6, '#' on the menu turns the cheat on, and the same
                    // sequence again turns it off; any other code just ends entry.
                    if (this.cheatCode.equals("3376")) {
                        this.cheatEnabled = !this.cheatEnabled;
                    }
                    this.cheatEntry = false;
                    break;
                case Canvas.KEY_NUM0:
                    // A fifth digit ends entry without being added, so the code never grows past
                    // four digits.
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "0";
                    break;
                case Canvas.KEY_NUM1:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "1";
                    break;
                case Canvas.KEY_NUM2:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "2";
                    break;
                case Canvas.KEY_NUM3:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "3";
                    break;
                case Canvas.KEY_NUM4:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "4";
                    break;
                case Canvas.KEY_NUM5:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "5";
                    break;
                case Canvas.KEY_NUM6:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "6";
                    break;
                case Canvas.KEY_NUM7:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "7";
                    break;
                case Canvas.KEY_NUM8:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "8";
                    break;
                case Canvas.KEY_NUM9:
                    if (this.cheatCode.length() == 4) {
                        this.cheatEntry = false;
                        break;
                    }
                    this.cheatCode = this.cheatCode + "9";
                    break;
                default:
                    // Any other game key, such as a direction, cancels entry.
                    this.cheatEntry = false;
            }

            this.repaintIfVisible();
        } else if (this.currentScreen == 2 && key == Canvas.KEY_POUND) {
            this.cheatEntry = true;
            this.cheatCode = "";
        }

        // Keys used for cheat entry are passed on as well. If the banner takes the key and is
        // hidden afterwards, the press ends here; otherwise the canvas is repainted and the key
        // goes on to the screen.
        if (MessageBanner.handleKey(key)) {
            if (MessageBanner.isHidden()) {
                return;
            }

            this.repaintIfVisible();
        }

        // While paused, only the release of key 5 matters, so presses are not forwarded.
        if (this.hidden) {
            return;
        } else {
            switch (this.currentScreen) {
                // Screens 0 and 1 take no presses; the start screen reacts on release.
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    this.menuScreen.handleKeyPressed(key);
                    break;
                case 3:
                    this.mapScreen.keyPressed(key);
                    break;
                case 4:
                    this.levelScreen.onKeyPressed(key);
            }
        }
    }

    /**
     * Acts only on the release of the key whose press was accepted; each path that gets past the
     * banner check clears keyHandled at the end, so the next press is accepted.
     */
    protected final void keyReleased(int key) {
        if (this.inputBlocked) {
            return;
        }
        if (this.transitioning) {
            return;
        }
        if (this.suspended) {
            return;
        }
        if (!this.keyHandled) {
            return;
        }
        if (this.lastKey != key) {
            return;
        }
        if (this.cancelPressed) {
            return;
        }

        if (MessageBanner.consumeKey(key)) {
            if (MessageBanner.isHidden()) {
                return;
            }

            this.repaintIfVisible();
        }

        if (this.hidden) {
            // While paused, only key 5 resumes: it clears hidden, shows the banner, repaints and
            // restarts the loop.
            if (key == Canvas.KEY_NUM5) {
                this.hidden = false;
                MessageBanner.setHidden(false);
                this.repaintIfVisible();
                this.resumeThread();
            }
        } else {
            switch (this.currentScreen) {
                case 1:
                    // The start screen gets its key on release, through its keyPressed.
                    this.startScreen.keyPressed(key);
                    break;
                case 2:
                    this.menuScreen.handleKeyReleased(key);
                    break;
                case 3:
                    this.mapScreen.keyReleased(key);
                    break;
                case 4:
                    this.levelScreen.onKeyReleased(key);
            }
        }

        this.keyHandled = false;
    }

    /**
     * Enters the pause view once per hide: it clears held input, hides the banner and calls the
     * active screen's hide hook. The loop thread keeps running.
     */
    protected final void hideNotify() {
        if (this.stopped) {
            return;
        }
        if (this.hidden) {
            return;
        }
        this.selectPressed = false;
        this.cancelPressed = false;
        this.keyHandled = false;
        this.lastKey = 9999;
        MessageBanner.setHidden(true);
        this.hidden = true;
        // During a swap the screen fields may be null or half built, so the hooks are skipped.
        if (this.transitioning) {
            return;
        }

        switch (this.currentScreen) {
            case 1:
                return;
            case 2:
                this.menuScreen.resume();
                return;
            case 3:
                this.mapScreen.clearKeyHold();
                return;
            case 4:
                this.levelScreen.onHide();
        }
    }

    /**
     * Only asks for a repaint; leaving the pause view still needs the release of key 5.
     */
    protected final void showNotify() {
        this.needsRepaint = true;
    }

    /**
     * Clears running without setting stopped, so the thread finishes its frame and waits for
     * resumeThread; unlike pauseThread it acts even after stop, and it skips the next pacing
     * sleep.
     */
    public final void stopGame() {
        this.running = false;
        this.firstFrame = true;
        this.painting = false;
    }

    static {
        String[] blankStrings = new String[]{"", "", "", "", "", "", "", "", "", ""};
        // colors[0] is the sky colour drawBackground uses for the top band.
        int[] skyColor = new int[]{143, 216, 246};
        int[] paleColor = new int[]{185, 229, 241};
        colors = new int[][]{skyColor, paleColor};
    }
}
