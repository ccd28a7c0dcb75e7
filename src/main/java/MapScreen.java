/*
 * Drives a map screen on a 128x128 canvas where a sprite walks between numbered nodes, and runs
 * the transition effects around it. Each node owns a triple in tilePositions (kind, x, y), and the
 * constant tables give each node's two forward neighbours, its parents and its row bounds. Key
 * handlers and the per-frame routines only record a wanted state through requestState. update()
 * applies that state at the start of the next frame: it runs the old state's save step and the new
 * state's setup, then calls the new state's per-frame routine. paint() draws whatever the walk,
 * reveal, bar and circle fields currently hold. Leaving the screen sets the canvas's next screen
 * and moves to state -1, where update() returns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * States: -1 makes update() return false, 1 waits for input, 2 walks, 3 runs the clear sequence, 4
 * closes the bars and 5 shrinks the circle; 0 is tested only in requestState, and nextState -2
 * means no change is pending.
 */
public final class MapScreen {
    /**
     * Column per zero-based node index in image 25's strip; paintBoard multiplies the entry by 16
     * to pick the 16-pixel-wide cell.
     */
    private static final byte[] tileKinds = new byte[]{9, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 9, 9, 9, 9, 9, 9, 4};
    /**
     * Two forward neighbours per node, at (node-1)*2 and (node-1)*2+1: the first is taken when
     * direction is not 4, the second when it is. Node 1 leads to 2 and 3, node 2 to 4 and 5. No
     * entry is below 2, so placeTiles can use index 0 to mean no slot.
     */
    private static final int[] nodePairs = new int[]{2, 3, 4, 5, 5, 6, 7, 8, 8, 9, 9, 10, 11, 12, 12, 13, 13, 14, 14, 15, 11, 11, 12, 12, 18, 19, 14, 14, 15, 15, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22};
    /**
     * Indexed by node-2: for node n, parentNodes[n-2] is the parent that nodes n and n+1 share,
     * and parentNodes[n-3] the one that n-1 and n share. For example, nodes 4 and 5 share
     * parentNodes[2] = 2. For row-edge nodes such as 2, 4 and 7, the n-2 entry is their only
     * parent.
     */
    private static final int[] parentNodes = new int[]{1, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8, 9, 10, 10, 11, 12, 13, 14, 15, 15, 19};
    /**
     * First and last node of each node's row, at (node-1)*2 and +1; node 5 gives 4 and 6. Sideways
     * moves stop at these.
     */
    private static final int[] branchLimits = new int[]{1, 1, 2, 3, 2, 3, 4, 6, 4, 6, 4, 6, 7, 10, 7, 10, 7, 10, 7, 10, 11, 15, 11, 15, 11, 15, 11, 15, 11, 15, 18, 19, 18, 19, 18, 19, 18, 19, 18, 19, 18, 19, 22, 22};
    /**
     * Nine decorations stored as (sprite frame, x, y) triples in map coordinates.
     */
    private static final int[] decorPositions = new int[]{0, -5, 133, 0, 166, 200, 0, 37, 261, 0, 111, 306, 2, 185, 131, 2, 143, 267, 2, 38, 317, 3, 2, 206, 3, 169, 328};
    /**
     * Triple per node at (node-1)*3: kind, x, y. Kind -1 is not drawn, kinds 0 to 4 draw the
     * shared reveal frame, 5 and up draw a fixed tile, and 6 adds overlays and opens the paths
     * that the turn methods test.
     */
    private int[] tilePositions;
    /**
     * One-based node the sprite stands on; the sprite is drawn at this node's position plus
     * offsetX/offsetY until a walk arrives.
     */
    private int currentNode;
    /**
     * Node being walked to. After a completed walk it equals currentNode, which tryTurnThree and
     * tryTurnFour rely on when they step it by one.
     */
    private int targetNode;
    private int spriteOffsetX;
    private int spriteOffsetY;
    private boolean animating;
    private int nextState;
    /**
     * [0] holds the previous and [1] the latest currentTimeMillis, and [2] the milliseconds
     * accumulated toward the next tick; movePiece and advanceStep share these.
     */
    private long[] timers;
    /**
     * advanceStep stage: 0 opens the bars, 2 scrolls and reveals, 1 scrolls back and closes the
     * bars, and any other value ends the sequence.
     */
    private byte phase;
    private int stepCounter;
    /**
     * Camera offset, kept equal to the negated coordinates of the point it follows, so that point
     * draws at screen (47, 46).
     */
    private int scrollX;
    private int scrollY;
    /**
     * Negated current walk position in map coordinates; movePiece copies it into scrollX/scrollY
     * only inside its camera limits.
     */
    private int moveX;
    private int moveY;
    private byte moveKind;
    /**
     * 3 after a walk toward smaller x, 4 toward larger or equal x; it picks the sprite sheet and
     * which neighbour the turn methods prefer.
     */
    private byte direction;
    /**
     * After the first tick it stays between 2 and 6, wrapping 7 back to 3; arrival resets it to 0.
     */
    private byte moveStep;
    /**
     * Only its length is read here, as moveStep's upper bound.
     */
    private static final byte[] animFrames = new byte[]{7, 6, 1, 2, 3, 4, 5};
    /**
     * Sprite displacement from currentNode's tile during a walk; arrival resets it to zero when
     * currentNode moves to the target.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Walk frame from 0 to 3; each frame is 12 pixels wide in the sprite sheets.
     */
    private int animFrame;
    /**
     * True from the setup call of a movePiece walk or a placeTiles reveal until it ends; both test
     * it to run their setup only once.
     */
    private boolean moving;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int deltaX;
    private int deltaY;
    /**
     * Signed count of vertical 6-pixel steps, from deltaY / 6.
     */
    private int stepCount;
    private int stepIndex;
    /**
     * Circle radius in pixels for state 5; it starts at 96 and drops by 10 per frame.
     */
    private int radius;
    /**
     * Per-degree outline offsets, allocated only by enterRouteState, which is why paint() calls
     * paintWipe in state 5 alone.
     */
    private int[][] circlePoints;
    /**
     * Height of the top and bottom bars paint() draws; 0 draws none.
     */
    private int wipeHeight;
    /**
     * Pixels scrolled down during the clear sequence; phase 1 undoes them one per frame.
     */
    private int wipeCounter;
    private int spriteFrameX;
    private int spriteFrameY;
    /**
     * Reveal frame of the tile being revealed, from 0 to 5; reaching 6 ends placeTiles.
     */
    private int pieceStep;
    /**
     * Zero-based node indexes of up to two tiles that placeTiles reveals; 0 means none.
     */
    private int slotA;
    private int slotB;
    /**
     * Milliseconds the direction key has been held since the last repeat; a repeat fires at 500.
     */
    private long holdTime;
    /**
     * Held direction: 0 none, 1 for 2/UP, 2 for 8/DOWN, 3 for 4/LEFT, 4 for 6/RIGHT, as keyPressed
     * maps them.
     */
    private byte pressedKey;
    /**
     * [0] holds the previous and [1] the latest timestamp used to grow holdTime.
     */
    private long[] frameTimes;
    private GameScreen canvas;
    private int state;
    /**
     * Cycles from 0 to 9 in states 2 to 5 and is not otherwise read here.
     */
    private int tick;

    /**
     * Setting holdTime to the 500 ms threshold makes the first updatePlay retry the held direction
     * at once, so one walk chains into the next without a new press. The banner texts appear only
     * when no key is held. The 200 ms frame delay replaces the 20 ms used by the animated states.
     */
    private void enterPlayState() {
        if (this.pressedKey == 0) {
            MessageBanner.setTexts(GameText.uiStrings[this.canvas.getLanguageIndex()][10], GameText.uiStrings[this.canvas.getLanguageIndex()][20]);
        }

        this.frameTimes[1] = System.currentTimeMillis();
        this.holdTime = 500L;
        this.canvas.setFrameDelay(200L);
    }

    /**
     * Clears the banner and sets the 20 ms frame delay; enterClearState and enterOverState do
     * exactly the same.
     */
    private void enterWaitState() {
        MessageBanner.setTexts("", "");
        this.tick = 0;
        this.canvas.setFrameDelay(20L);
    }

    private void enterClearState() {
        MessageBanner.setTexts("", "");
        this.tick = 0;
        this.canvas.setFrameDelay(20L);
    }

    private void enterOverState() {
        MessageBanner.setTexts("", "");
        this.tick = 0;
        this.canvas.setFrameDelay(20L);
    }

    /**
     * Allocates the outline buffer paintWipe needs and starts the circle at radius 96.
     */
    private void enterRouteState() {
        MessageBanner.setTexts("", "");
        this.circlePoints = new int[360][2];
        this.radius = 96;
        this.tick = 0;
        this.canvas.setFrameDelay(20L);
    }

    /**
     * Releases the five images the board and sprite drawing read (24, 25, 26, 28 and 29) before
     * refreshing the cache.
     */
    public static void unloadImages() {
        ImageCache.release(24);
        ImageCache.release(25);
        ImageCache.release(26);
        ImageCache.release(28);
        ImageCache.release(29);
        ImageCache.refreshImages();
    }

    /**
     * Runs when state 2 ends, so the recorded world is the node the walk reached.
     */
    private void commitLevel() {
        Progress.setWorld(this.getLevelCode());
        SaveStore.saveGame(Progress.bestStars);
    }

    /**
     * Runs when state 3 ends.
     */
    private static void refreshBoard() {
        SaveStore.saveGame(Progress.bestStars);
    }

    /**
     * Runs when state 4 ends: it resets the stage to 1 and saves.
     */
    private static void resetBoard() {
        Progress.setStage((byte)1);
        SaveStore.saveGame(Progress.bestStars);
    }

    /**
     * Only records the target; changeState applies it at the start of the next update(). When
     * called from state 0, input stays blocked until changeState unblocks it. resumeThread wakes
     * the loop so that the next update runs.
     */
    private void requestState(int target) {
        if (this.state == 0) {
            this.canvas.setInputBlocked(true);
        }

        this.nextState = target;
        this.canvas.resumeThread();
    }

    /**
     * Order: the old state's save step (states 2, 3 and 4), then the switch, then the new state's
     * setup, then the pending marker is cleared. Input is unblocked for every target except -1.
     * Finally the screen is repainted and the thread is resumed if it is not running.
     */
    private void changeState() {
        if (this.state != this.nextState) {
            if (this.state == -1) {
                this.canvas.setSuspended(true);
                this.canvas.setInputBlocked(true);
            }

            switch(this.state) {
                case 2:
                    this.commitLevel();
                    break;
                case 3:
                    refreshBoard();
                    break;
                case 4:
                    resetBoard();
            }

            this.state = this.nextState;
            switch(this.state) {
                case 1:
                    this.enterPlayState();
                    break;
                case 2:
                    this.enterWaitState();
                    break;
                case 3:
                    this.enterClearState();
                    break;
                case 4:
                    this.enterOverState();
                    break;
                case 5:
                    this.enterRouteState();
            }

            // -2 is the nothing-pending value that update() tests.
            this.nextState = -2;
            if (this.state != -1) {
                this.canvas.setInputBlocked(false);
            }

            this.canvas.repaintIfVisible();
            if (!this.canvas.isRunning()) {
                this.canvas.resumeThread();
            }

        }
    }

    /**
     * Frame f selects the 35x37 cell at ((f mod 3)*35, (f/3)*37) in image 24; any value outside 0
     * to 4 keeps the previous cell.
     */
    private void setSpriteFrame(int frame) {
        switch(frame) {
            case 0:
                this.spriteOffsetX = 0;
                this.spriteOffsetY = 0;
                break;
            case 1:
                this.spriteOffsetX = 35;
                this.spriteOffsetY = 0;
                break;
            case 2:
                this.spriteOffsetX = 70;
                this.spriteOffsetY = 0;
                break;
            case 3:
                this.spriteOffsetX = 0;
                this.spriteOffsetY = 37;
                break;
            case 4:
                this.spriteOffsetX = 35;
                this.spriteOffsetY = 37;
        }

    }

    /**
     * Every node past 15 maps to code 16, just as getLevelValue reads stageStars[15] for them.
     */
    private byte getLevelCode() {
        return this.currentNode > 15 ? 16 : (byte)this.currentNode;
    }

    private int getLevelValue() {
        return this.currentNode > 15 ? Progress.stageStars[15] : Progress.stageStars[this.currentNode - 1];
    }

    /**
     * Returns count*(count+1)/2 + 1; if row r holds r nodes, this is the first node of row
     * count+1. Here 4 gives 11, 5 gives 16 and 6 gives 22, so nodes 11 to 15 form the fifth row.
     */
    private static int sumTriangular(int count) {
        int sum = 0;
        int step = 1;

        for(int index = 0; index < count; ++index) {
            sum += step;
            ++step;
        }

        ++sum;
        return sum;
    }

    /**
     * Drawing order sets what covers what: board first, then the two bars of wipeHeight, then the
     * circle mask in state 5, then the banner on top in state 1. The board is drawn only while
     * animating is true, and updateShrink clears it before leaving.
     */
    public final void paint(Graphics graphics) {
        if (this.animating) {
            this.paintBoard(graphics);
        }

        ImageCache.resetClip(graphics);
        graphics.setColor(20, 28, 74);
        graphics.fillRect(0, 0, 128, this.wipeHeight);
        graphics.fillRect(0, 128 - this.wipeHeight, 128, 128);
        if (this.state == 5) {
            this.paintWipe(graphics);
        }

        if (this.state == 1) {
            MessageBanner.paint(graphics);
        }

    }

    /**
     * The anchor is the sprite's screen position plus 6 on each axis, using the same formula as
     * the sprite drawing in paintBoard. The first four rectangles cover everything outside the
     * circle's bounding square. Each of the four loops then walks one 90-degree arc of the table
     * and fills a strip starting at each outline point.
     */
    private void paintWipe(Graphics graphics) {
        int anchorX = this.tilePositions[(this.currentNode - 1) * 3 + 1] + this.scrollX + 47 + this.offsetX + 12 + 6;
        int anchorY = this.tilePositions[(this.currentNode - 1) * 3 + 2] + this.scrollY + 46 + this.offsetY - 5 + 6;
        ImageCache.resetClip(graphics);
        graphics.setColor(20, 28, 74);

        // Circle outline scaled from 16.16 fixed-point lookup tables
        for(int index = 0; index < 360; ++index) {
            this.circlePoints[index][0] = this.radius * EmptyArrays.cosines[index] >> 16;
            this.circlePoints[index][1] = this.radius * EmptyArrays.sines[index] >> 16;
        }

        graphics.setColor(20, 28, 74);
        graphics.fillRect(0, 0, 128, anchorY - this.radius);
        graphics.fillRect(0, anchorY + this.radius, 128, 128);
        graphics.fillRect(0, anchorY - this.radius, anchorX - this.radius, this.radius * 2);
        graphics.fillRect(anchorX + this.radius, anchorY - this.radius, 128, this.radius * 2);

        for(int index = 270; index < 359; ++index) {
            graphics.fillRect(anchorX + this.circlePoints[index][0], anchorY + this.circlePoints[index][1], anchorX + this.radius, this.circlePoints[index + 1][1] - this.circlePoints[index][1]);
        }

        for(int index = 0; index < 90; ++index) {
            graphics.fillRect(anchorX + this.circlePoints[index][0], anchorY + this.circlePoints[index][1], anchorX + this.radius, this.circlePoints[index + 1][1] + this.circlePoints[index][1] - 1);
        }

        for(int index = 90; index < 180; ++index) {
            graphics.fillRect(anchorX + this.circlePoints[index][0] - this.radius, anchorY + this.circlePoints[index][1], this.radius, this.circlePoints[index + 1][1] + this.circlePoints[index][1] - 1);
        }

        for(int index = 180; index < 270; ++index) {
            graphics.fillRect(anchorX + this.circlePoints[index][0] - this.radius, anchorY + this.circlePoints[index][1], this.radius, this.circlePoints[index][1] - this.circlePoints[index + 1][1] + 1);
        }

    }

    /**
     * Every map coordinate is shifted by the scroll plus (47, 46). The layers, in order:
     * background, decorations, node tiles, a light band with 23x23 markers along nodes 11 to 15,
     * overlays on kind-6 nodes, star badges, and the walker last so it sits on top.
     */
    private void paintBoard(Graphics graphics) {
        graphics.setColor(58, 125, 188);
        graphics.fillRect(0, 0, 128, 128);

        for(int index = 0; index < decorPositions.length / 3; ++index) {
            this.setSpriteFrame(decorPositions[index * 3]);
            ImageCache.drawImageClipped(graphics, ImageCache.images[24], this.spriteOffsetX, this.spriteOffsetY, 35, 37, decorPositions[index * 3 + 1] + this.scrollX + 47, decorPositions[index * 3 + 2] + this.scrollY + 46, 0);
        }

        // Skips the final triple. Every kind below 5 uses spriteFrameX/Y, so all unrevealed tiles
        // show the current reveal frame together.
        for(int index = 0; index < this.tilePositions.length / 3 - 1; ++index) {
            if (this.tilePositions[index * 3] != -1) {
                if (this.tilePositions[index * 3] >= 5) {
                    ImageCache.drawImageClipped(graphics, ImageCache.images[24], 35, 37, 35, 37, this.tilePositions[index * 3 + 1] + this.scrollX + 47, this.tilePositions[index * 3 + 2] + this.scrollY + 46, 0);
                } else {
                    ImageCache.drawImageClipped(graphics, ImageCache.images[24], this.spriteFrameX, this.spriteFrameY, 35, 37, this.tilePositions[index * 3 + 1] + this.scrollX + 47, this.tilePositions[index * 3 + 2] + this.scrollY + 46, 0);
                }
            }
        }

        graphics.setColor(255, 244, 243);
        ImageCache.resetClip(graphics);
        // Band 2500 wide and 500 high whose lower edge sits 31 pixels (-45 + 14) above node 12's
        // drawn y, starting 500 pixels left of node 11's x; it is far larger than the screen.
        graphics.fillRect(this.tilePositions[(sumTriangular(4) - 1) * 3 + 1] + this.scrollX + 47 - 500, this.tilePositions[sumTriangular(4) * 3 + 2] + this.scrollY + 46 - 45 + 14 - 500, 2500, 500);

        for(int index = sumTriangular(4) - 1; index < sumTriangular(5) - 1; ++index) {
            ImageCache.drawImageClipped(graphics, ImageCache.images[24], 121, 13, 23, 23, this.tilePositions[index * 3 + 1] + this.scrollX + 47 - 19 + 27, this.tilePositions[index * 3 + 2] + this.scrollY + 46 - 45 + 14, 0);
        }

        // Every kind-6 node gets the 42x27 overlay; only nodes 1 to 10 also get the 21x13 one in
        // the next loop.
        for(int index = 0; index < this.tilePositions.length / 3; ++index) {
            if (this.tilePositions[index * 3] == 6) {
                ImageCache.drawImageClipped(graphics, ImageCache.images[24], 70, 37, 42, 27, this.tilePositions[index * 3 + 1] + this.scrollX + 47 - 3, this.tilePositions[index * 3 + 2] + this.scrollY + 46 - 21, 0);
            }
        }

        for(int index = 0; index < sumTriangular(4) - 1; ++index) {
            if (this.tilePositions[index * 3] == 6) {
                ImageCache.drawImageClipped(graphics, ImageCache.images[24], 123, 0, 21, 13, this.tilePositions[index * 3 + 1] + this.scrollX + 47 + 8, this.tilePositions[index * 3 + 2] + this.scrollY + 46 - 37, 0);
            }
        }

        // Badges for kind 5 and up: indexes 0 to 14 read bestStars at their own index, index 21
        // reads bestStars[15], and indexes 15 to 20 get none. Three stars shows image 26; anything
        // else shows the tileKinds column of image 25.
        for(int index = 0; index < sumTriangular(6); ++index) {
            if (this.tilePositions[index * 3] >= 5) {
                if (index < sumTriangular(5) - 1) {
                    if (Progress.bestStars[index] == 3) {
                        ImageCache.drawImageClipped(graphics, ImageCache.images[26], 0, 0, ImageCache.images[26].getWidth(), ImageCache.images[26].getHeight(), this.tilePositions[index * 3 + 1] + this.scrollX + 47 + 15, this.tilePositions[index * 3 + 2] + this.scrollY + 46 - 2, 0);
                    } else {
                        ImageCache.drawImageClipped(graphics, ImageCache.images[25], tileKinds[index] * 16, 0, 16, ImageCache.images[25].getHeight(), this.tilePositions[index * 3 + 1] + this.scrollX + 47 + 10, this.tilePositions[index * 3 + 2] + this.scrollY + 46 - 6, 0);
                    }
                } else if (index == sumTriangular(6) - 1) {
                    if (Progress.bestStars[15] == 3) {
                        ImageCache.drawImageClipped(graphics, ImageCache.images[26], 0, 0, ImageCache.images[26].getWidth(), ImageCache.images[26].getHeight(), this.tilePositions[index * 3 + 1] + this.scrollX + 47 + 15, this.tilePositions[index * 3 + 2] + this.scrollY + 46 - 2, 0);
                    } else {
                        ImageCache.drawImageClipped(graphics, ImageCache.images[25], tileKinds[index] * 16, 0, 16, ImageCache.images[25].getHeight(), this.tilePositions[index * 3 + 1] + this.scrollX + 47 + 10, this.tilePositions[index * 3 + 2] + this.scrollY + 46 - 6, 0);
                    }
                }
            }
        }

        // Direction 3 reads image 28 from its right edge, so frame f starts at x = width -
        // (f+1)*12; any other direction reads image 29 from the left.
        if (this.direction == 3) {
            ImageCache.drawImageClipped(graphics, ImageCache.images[28], ImageCache.images[28].getWidth() - (this.animFrame + 1) * 12, 0, 12, 19, this.tilePositions[(this.currentNode - 1) * 3 + 1] + this.scrollX + 47 + this.offsetX + 12, this.tilePositions[(this.currentNode - 1) * 3 + 2] + this.scrollY + 46 + this.offsetY - 5, 0);
        } else {
            ImageCache.drawImageClipped(graphics, ImageCache.images[29], this.animFrame * 12, 0, 12, 19, this.tilePositions[(this.currentNode - 1) * 3 + 1] + this.scrollX + 47 + this.offsetX + 12, this.tilePositions[(this.currentNode - 1) * 3 + 2] + this.scrollY + 46 + this.offsetY - 5, 0);
        }

    }

    /**
     * A pending state is applied before dispatch, so this frame runs the new state's routine.
     * State -1 returns false; every other state returns true, including 0, which has no routine.
     */
    public final boolean update() {
        if (this.nextState != -2) {
            this.changeState();
        }

        switch(this.state) {
            case -1:
                return false;
            case 1:
                this.updatePlay();
                break;
            case 2:
                this.updateMoveStart();
                break;
            case 3:
                this.updateClearWait();
                break;
            case 4:
                this.updateWipe();
                break;
            case 5:
                this.updateShrink();
        }

        return true;
    }

    /**
     * Auto-repeat: while a direction is held, the time between frames is added to holdTime, and
     * each time it reaches 500 ms the same turn method is tried again.
     */
    private void updatePlay() {
        this.frameTimes[0] = this.frameTimes[1];
        this.frameTimes[1] = System.currentTimeMillis();
        if (this.pressedKey != 0) {
            this.holdTime += this.frameTimes[1] - this.frameTimes[0];
            if (this.holdTime >= 500L) {
                this.holdTime = 0L;
                switch(this.pressedKey) {
                    case 1:
                        if (this.tryTurnOne()) {
                            this.requestState(2);
                        }
                        break;
                    case 2:
                        if (this.tryTurnTwo()) {
                            this.requestState(2);
                        }
                        break;
                    case 3:
                        if (this.tryTurnThree()) {
                            this.requestState(2);
                        }
                        break;
                    case 4:
                        if (this.tryTurnFour()) {
                            this.requestState(2);
                        }
                }
            }
        }

        this.canvas.repaintIfVisible();
    }

    /**
     * When movePiece reports arrival, each case checks whether the held direction could move again
     * from the new node. If it cannot, keyReleased clears pressedKey; the state is still 2, so
     * none of keyReleased's state-1 actions run. enterPlayState then shows the banner instead of
     * repeating.
     */
    private void updateMoveStart() {
        if (this.movePiece()) {
            this.animFrame = 0;
            switch(this.pressedKey) {
                case 1:
                    if (this.tilePositions[(this.currentNode - 1) * 3] != 6) {
                        this.keyReleased(this.canvas.getLastKey());
                    }
                    break;
                case 2:
                    if (!this.hasTurnTwo()) {
                        this.keyReleased(this.canvas.getLastKey());
                    }
                    break;
                case 3:
                    // Same test as tryTurnThree: the node is not the first in its row, and the
                    // parent it shares with node n-1 is kind 6.
                    if (this.currentNode == branchLimits[(this.currentNode - 1) * 2] || this.tilePositions[(parentNodes[this.currentNode - 3] - 1) * 3] != 6) {
                        this.keyReleased(this.canvas.getLastKey());
                    }
                    break;
                case 4:
                    if (this.currentNode == branchLimits[(this.currentNode - 1) * 2 + 1] || this.tilePositions[(parentNodes[this.currentNode - 2] - 1) * 3] != 6) {
                        this.keyReleased(this.canvas.getLastKey());
                    }
            }

            this.requestState(1);
        }

        ++this.tick;
        if (this.tick == 10) {
            this.tick = 0;
        }

        this.canvas.repaintIfVisible();
    }

    /**
     * Saves once the sequence ends; leaving state 3 then saves again through refreshBoard.
     */
    private void updateClearWait() {
        ++this.tick;
        if (this.tick == 10) {
            this.tick = 0;
        }

        if (this.advanceStep()) {
            SaveStore.saveGame(Progress.bestStars);
            this.requestState(1);
        }

        this.canvas.repaintIfVisible();
    }

    /**
     * From 96 the radius goes 86, 76, and so on down to 6, then -4, so the screen changes on the
     * tenth frame. animating is cleared first so paint() stops drawing the board.
     */
    private void updateShrink() {
        ++this.tick;
        if (this.tick == 10) {
            this.tick = 0;
        }

        this.shrinkRadius();
        if (this.radius <= 0) {
            this.canvas.repaintIfVisible();
            this.animating = false;
            this.canvas.setNextScreen(4);
            this.requestState(-1);
        } else {
            this.canvas.repaintIfVisible();
        }

    }

    /**
     * Starting from wipeHeight 0, the bars meet after 66 frames, when 66*2 = 132 exceeds 130.
     */
    private void updateWipe() {
        ++this.tick;
        if (this.tick == 10) {
            this.tick = 0;
        }

        this.canvas.repaintIfVisible();
        if (this.expandWipe()) {
            this.canvas.setNextScreen(5);
            this.requestState(-1);
        }

    }

    /**
     * Runs the sequence only when the current node is below 11 or every stage has three stars;
     * otherwise it reports done at once. Phase 0 opens the bars 2 pixels per frame up to 12. Phase
     * 2 scrolls down and then reveals, and phase 1 scrolls back and closes the bars. The next call
     * resets phase to 0 and returns true.
     */
    private boolean advanceStep() {
        if (this.currentNode < sumTriangular(4) || Progress.allStagesThreeStars()) {
            switch(this.phase) {
                case 0:
                    this.wipeHeight += 2;
                    if (this.wipeHeight >= 12) {
                        this.phase = 2;
                    }
                    break;
                case 1:
                    // Scroll the board back before closing the bars
                    if (this.wipeCounter != 0) {
                        --this.wipeCounter;
                        --this.scrollY;
                    } else {
                        this.wipeHeight -= 2;
                        if (this.wipeHeight <= 0) {
                            this.phase = -1;
                        }
                    }
                    break;
                case 2:
                    // When all stages have three stars, the scroll is 55 pixels, and after 500 ms
                    // node 13's kind (index 36 = 12*3) becomes 6 instead of the usual reveal.
                    if (Progress.allStagesThreeStars()) {
                        if (this.wipeCounter < 55) {
                            ++this.wipeCounter;
                            ++this.scrollY;
                        } else {
                            // A zero timestamp marks the first timed frame; seeding it keeps the
                            // first delta small instead of the whole millisecond clock.
                            if (this.timers[1] == 0L) {
                                this.timers[1] = System.currentTimeMillis();
                            }

                            this.timers[0] = this.timers[1];
                            this.timers[1] = System.currentTimeMillis();
                            this.timers[2] += this.timers[1] - this.timers[0];
                            if (this.timers[2] >= 500L) {
                                this.tilePositions[36] = 6;
                                this.phase = 1;
                                this.timers[2] = 0L;
                            }
                        }
                    } else if (this.wipeCounter < 27) {
                        ++this.wipeCounter;
                        ++this.scrollY;
                    } else {
                        if (this.timers[1] == 0L) {
                            this.timers[1] = System.currentTimeMillis();
                        }

                        this.timers[0] = this.timers[1];
                        this.timers[1] = System.currentTimeMillis();
                        this.timers[2] += this.timers[1] - this.timers[0];
                        // placeTiles advances once every 75 ms until it reports done.
                        if (this.timers[2] >= 75L) {
                            if (this.placeTiles()) {
                                this.phase = 1;
                            }

                            this.timers[2] = 0L;
                        }
                    }
                    break;
                default:
                    this.phase = 0;
                    return true;
            }

            return false;
        } else {
            return true;
        }
    }

    private boolean expandWipe() {
        ++this.wipeHeight;
        return this.wipeHeight * 2 > 130;
    }

    private void shrinkRadius() {
        this.radius -= 10;
    }

    /**
     * The first call, while moving is false, captures start and target, sets direction from x, and
     * sets the step count. After that, each 100 ms tick advances the walk frame and one step and
     * updates the camera and sprite offset. The walk ends when the position equals the negated
     * target.
     */
    private boolean movePiece() {
        if (!this.moving) {
            this.targetX = this.tilePositions[(this.targetNode - 1) * 3 + 1];
            this.targetY = this.tilePositions[(this.targetNode - 1) * 3 + 2];
            this.startX = this.tilePositions[(this.currentNode - 1) * 3 + 1];
            this.startY = this.tilePositions[(this.currentNode - 1) * 3 + 2];
            if (this.startX > this.targetX) {
                this.direction = 3;
            } else {
                this.direction = 4;
            }

            this.stepIndex = 0;
            this.deltaX = this.targetX - this.startX;
            this.deltaY = this.targetY - this.startY;
            // Example: deltaY -60 gives stepCount -10, and stepIndex*deltaY/stepCount =
            // 6*stepIndex is positive. Case 1 negates that value into the sprite offset, while
            // case 2 uses it unchanged.
            this.stepCount = this.deltaY / 6;
            this.timers[1] = System.currentTimeMillis();
            this.moving = true;
        }

        this.timers[0] = this.timers[1];
        this.timers[1] = System.currentTimeMillis();
        this.timers[2] += this.timers[1] - this.timers[0];
        if (this.timers[2] >= 100L) {
            ++this.animFrame;
            if (this.animFrame == 4) {
                this.animFrame = 0;
            }

            switch(this.moveKind) {
                case 1:
                    ++this.stepIndex;
                    this.stepX = this.stepIndex * this.deltaX / this.stepCount;
                    this.stepY = this.stepIndex * this.deltaY / this.stepCount;
                    this.offsetX = -this.stepX;
                    this.offsetY = -this.stepY;
                    this.moveX = -this.startX + this.stepX;
                    this.moveY = -this.startY + this.stepY;
                    // abs lets the end test work when stepCount is negative.
                    if (this.stepIndex >= Math.abs(this.stepCount)) {
                        this.moveX = -this.targetX;
                        this.moveY = -this.targetY;
                    }
                    break;
                case 2:
                    ++this.stepIndex;
                    this.stepX = this.stepIndex * this.deltaX / this.stepCount;
                    this.stepY = this.stepIndex * this.deltaY / this.stepCount;
                    this.offsetX = this.stepX;
                    this.offsetY = this.stepY;
                    this.moveX = -this.startX - this.stepX;
                    this.moveY = -this.startY - this.stepY;
                    if (this.stepIndex >= this.stepCount) {
                        this.moveX = -this.targetX;
                        this.moveY = -this.targetY;
                    }
                    break;
                // Sideways walks move 6 pixels per tick toward the target, starting from the moveX
                // left by the previous walk; moveY is seeded from startY if it is still 0.
                case 3:
                    if (this.moveY == 0) {
                        this.moveY = -this.startY;
                    }

                    if (this.moveX < -this.targetX) {
                        this.moveX += 6;
                        this.offsetX -= 6;
                    } else {
                        this.moveX -= 6;
                        this.offsetX += 6;
                    }

                    if (this.moveX >= -this.targetX) {
                        this.moveX = -this.targetX;
                        this.moveY = -this.targetY;
                    }
                    break;
                case 4:
                    if (this.moveY == 0) {
                        this.moveY = -this.startY;
                    }

                    if (this.moveX < -this.targetX) {
                        this.moveX += 6;
                        this.offsetX -= 6;
                    } else {
                        this.moveX -= 6;
                        this.offsetX += 6;
                    }

                    if (this.moveX <= -this.targetX) {
                        this.moveX = -this.targetX;
                        this.moveY = -this.targetY;
                    }
            }

            // The camera follows horizontally only while the position lies between node 16's x +
            // 55 and the next-to-last node's x - 55. It follows vertically only while the position
            // is at least the last node's y + 46 minus image 25's height. Outside these limits the
            // camera holds still and offsetX/offsetY carry the sprite.
            if (-this.moveX >= this.tilePositions[(sumTriangular(5) - 1) * 3 + 1] + 47 + 8 && -this.moveX <= this.tilePositions[this.tilePositions.length - 5] - 47 - 8) {
                this.scrollX = this.moveX;
            }

            if (-this.moveY >= this.tilePositions[this.tilePositions.length - 1] + 46 - ImageCache.images[25].getHeight()) {
                this.scrollY = this.moveY;
            }

            if (this.moveX == -this.targetX && this.moveY == -this.targetY) {
                this.offsetX = 0;
                this.offsetY = 0;
                this.moveStep = 0;
                this.moving = false;
                // Nodes 18 and 19 are waypoints between 13 and 22. Arriving at one sets the far
                // end as the new target and returns false, so state 2 walks the second leg with
                // the same moveKind.
                if (this.targetNode == 18) {
                    if (this.currentNode == 13) {
                        this.currentNode = this.targetNode;
                        this.targetNode = 22;
                    } else {
                        this.currentNode = this.targetNode;
                        this.targetNode = 13;
                    }

                    return false;
                } else if (this.targetNode == 19) {
                    if (this.currentNode == 22) {
                        this.currentNode = this.targetNode;
                        this.targetNode = 13;
                    } else {
                        this.currentNode = this.targetNode;
                        this.targetNode = 22;
                    }

                    return false;
                } else {
                    this.currentNode = this.targetNode;
                    return true;
                }
            }

            ++this.moveStep;
            if (this.moveStep < 2) {
                this.moveStep = 2;
            } else if (this.moveStep >= animFrames.length) {
                this.moveStep = 3;
            }

            this.timers[2] = 0L;
        }

        return false;
    }

    /**
     * Setup picks the current node's forward neighbours that are below kind 5 and zeroes their
     * stars. Every second call advances pieceStep and writes it into slotA's kind, or slotB's once
     * slotA is done. At step 5 that slot is finished and a pending slotB restarts from 0. Step 6
     * sets the current node to kind 6 and returns true. With two slots this takes 22 calls, about
     * 1.65 s at 75 ms each.
     */
    private boolean placeTiles() {
        if (!this.moving) {
            if (this.tilePositions[(nodePairs[(this.currentNode - 1) * 2] - 1) * 3] < 5) {
                this.slotA = nodePairs[(this.currentNode - 1) * 2] - 1;
                Progress.stageStars[this.slotA] = 0;
                Progress.bestStars[this.slotA] = 0;
            } else {
                this.slotA = 0;
            }

            if (this.tilePositions[(nodePairs[(this.currentNode - 1) * 2 + 1] - 1) * 3] < 5) {
                this.slotB = nodePairs[(this.currentNode - 1) * 2 + 1] - 1;
                Progress.stageStars[this.slotB] = 0;
                Progress.bestStars[this.slotB] = 0;
            } else {
                this.slotB = 0;
            }

            this.pieceStep = 0;
            this.stepCounter = 0;
            this.moving = true;
        }

        // Same cell table as setSpriteFrame, stored in the fields paintBoard uses for tiles below
        // kind 5.
        switch(this.pieceStep) {
            case 0:
                this.spriteFrameX = 0;
                this.spriteFrameY = 0;
                break;
            case 1:
                this.spriteFrameX = 35;
                this.spriteFrameY = 0;
                break;
            case 2:
                this.spriteFrameX = 70;
                this.spriteFrameY = 0;
                break;
            case 3:
                this.spriteFrameX = 0;
                this.spriteFrameY = 37;
                break;
            case 4:
                this.spriteFrameX = 35;
                this.spriteFrameY = 37;
        }

        ++this.stepCounter;
        if (this.stepCounter == 2) {
            ++this.pieceStep;
            this.stepCounter = 0;
            if (this.slotA != 0) {
                if (this.tilePositions[this.slotA * 3] < 5) {
                    this.tilePositions[this.slotA * 3] = this.pieceStep;
                }
            } else if (this.tilePositions[this.slotB * 3] < 5) {
                this.tilePositions[this.slotB * 3] = this.pieceStep;
            }
        }

        if (this.pieceStep == 5) {
            if (this.slotA != 0) {
                this.slotA = 0;
                if (this.slotB != 0) {
                    this.pieceStep = 0;
                }
            } else if (this.slotB != 0) {
                this.slotB = 0;
            }
        }

        if (this.pieceStep == 6) {
            this.tilePositions[(this.currentNode - 1) * 3] = 6;
            this.moving = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets nodes 1 to 10 and node 13 to kind 6 and the other nodes, including the final one, to
     * kind 5. Gives every stage three stars, then saves.
     */
    private void resetBoardFull() {
        for(int index = 0; index < 10; ++index) {
            this.tilePositions[index * 3] = 6;
        }

        for(int index = 10; index < this.tilePositions.length / 3 - 1; ++index) {
            this.tilePositions[index * 3] = 5;
        }

        this.tilePositions[36] = 6;
        this.tilePositions[this.tilePositions.length - 3] = 5;

        for(int index = 0; index < Progress.stageStars.length; ++index) {
            Progress.stageStars[index] = 3;
            Progress.bestStars[index] = 3;
        }

        SaveStore.saveGame(Progress.bestStars);
    }

    /**
     * Like resetBoardFull, but node 13 stays at kind 5 and the final node's kind is left as it is.
     * Every stage except the last gets three stars, stage index 12 gets two, and the last gets
     * none.
     */
    private void resetBoardPartial() {
        for(int index = 0; index < 10; ++index) {
            this.tilePositions[index * 3] = 6;
        }

        for(int index = 10; index < this.tilePositions.length / 3 - 1; ++index) {
            this.tilePositions[index * 3] = 5;
        }

        for(int index = 0; index < Progress.stageStars.length - 1; ++index) {
            Progress.stageStars[index] = 3;
            Progress.bestStars[index] = 3;
        }

        Progress.stageStars[12] = 2;
        Progress.bestStars[12] = 2;
        Progress.stageStars[Progress.stageStars.length - 1] = 0;
        Progress.bestStars[Progress.stageStars.length - 1] = 0;
        SaveStore.saveGame(Progress.bestStars);
    }

    /**
     * Stops updatePlay's auto-repeat by forgetting the held key.
     */
    public final void clearKeyHold() {
        this.pressedKey = 0;
    }

    /**
     * Acts only in state 1. Resetting frameTimes[1] and holdTime starts the repeat clock at this
     * press, so a repeat needs a full 500 ms of holding. Keys other than the four directions
     * return without changing pressedKey.
     */
    public final void keyPressed(int keyCode) {
        if (this.state == 1) {
            // Cheat keys 1, 3 and 7
            if (this.canvas.isCheatEnabled()) {
                if (keyCode == Canvas.KEY_NUM1) {
                    this.resetBoardFull();
                    SaveStore.saveGame(Progress.bestStars);
                    this.canvas.repaintIfVisible();
                    return;
                }

                if (keyCode == Canvas.KEY_NUM3) {
                    // Gives the current world's stage three stars; level code 16 then goes to the
                    // closing-bars state 4, and any other code to the clear sequence in state 3.
                    Progress.stageStars[Progress.getWorldIndex()] = 3;
                    Progress.bestStars[Progress.getWorldIndex()] = 3;
                    if (this.getLevelCode() == 16) {
                        this.requestState(4);
                        return;
                    }

                    this.requestState(3);
                    return;
                }

                if (keyCode == Canvas.KEY_NUM7) {
                    this.resetBoardPartial();
                    SaveStore.saveGame(Progress.bestStars);
                    this.canvas.repaintIfVisible();
                    return;
                }
            }

            this.frameTimes[1] = System.currentTimeMillis();
            this.holdTime = 0L;
            if (keyCode == Canvas.KEY_NUM2 || this.canvas.getGameAction(keyCode) == Canvas.UP) {
                this.pressedKey = 1;
                if (this.tryTurnOne()) {
                    this.requestState(2);
                }
            } else if (keyCode == Canvas.KEY_NUM8 || this.canvas.getGameAction(keyCode) == Canvas.DOWN) {
                this.pressedKey = 2;
                if (this.tryTurnTwo()) {
                    this.requestState(2);
                }
            } else if (keyCode != Canvas.KEY_NUM4 && this.canvas.getGameAction(keyCode) != Canvas.LEFT) {
                if (keyCode != Canvas.KEY_NUM6 && this.canvas.getGameAction(keyCode) != Canvas.RIGHT) {
                    return;
                }

                this.pressedKey = 4;
                if (this.tryTurnFour()) {
                    this.requestState(2);
                }
            } else {
                this.pressedKey = 3;
                if (this.tryTurnThree()) {
                    this.requestState(2);
                }
            }

        }
    }

    /**
     * pressedKey is cleared even outside state 1, which updateMoveStart relies on. In state 1, key
     * -6 leaves for screen 2, while -7, 5 or FIRE hides the banner and finishes the level.
     */
    public final void keyReleased(int keyCode) {
        this.pressedKey = 0;
        if (this.state == 1) {
            if (keyCode == -6) {
                this.canvas.setNextScreen(2);
                this.requestState(-1);
            }

            if (keyCode == -7 || keyCode == Canvas.KEY_NUM5 || this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
                MessageBanner.setHidden(true);
                this.finishLevel();
            }

        }
    }

    /**
     * Up is allowed only from a kind-6 node. It goes to the second forward neighbour when facing 4
     * and the first otherwise. Node 13's branch gives 19 or 18, the same as its nodePairs entries.
     */
    private boolean tryTurnOne() {
        this.moveKind = 1;
        if (this.currentNode == 13 && this.tilePositions[(this.currentNode - 1) * 3] == 6) {
            if (this.direction == 4) {
                this.targetNode = 19;
            } else {
                this.targetNode = 18;
            }

            return true;
        } else if (this.tilePositions[(this.currentNode - 1) * 3] == 6) {
            if (this.direction == 4) {
                this.targetNode = nodePairs[(this.currentNode - 1) * 2 + 1];
                return true;
            } else {
                this.targetNode = nodePairs[(this.currentNode - 1) * 2];
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Row-edge nodes go down to their single parent. Other nodes find their parents by scanning
     * nodePairs: a hit at an even index fills nodes[1], an odd one fills nodes[0], each as a
     * zero-based index. Facing 4 prefers nodes[1], otherwise nodes[0], and a parent is used only
     * if its kind is 6. Example: node 5 hits index 3 (node 2) and index 4 (node 3), so facing 4
     * tries node 3 first.
     */
    private boolean tryTurnTwo() {
        this.moveKind = 2;
        if (this.currentNode != 1) {
            if (this.currentNode == 22) {
                if (this.direction == 4) {
                    this.targetNode = 19;
                    return true;
                }

                this.targetNode = 18;
                return true;
            }

            if (this.currentNode == 2 || this.currentNode == 4 || this.currentNode == 7 || this.currentNode == 11 || this.currentNode == 3 || this.currentNode == 6 || this.currentNode == 10 || this.currentNode == 15) {
                this.targetNode = parentNodes[this.currentNode - 2];
                return true;
            }

            int[] nodes;
            int found;
            (nodes = new int[2])[0] = -1;
            nodes[1] = -1;
            found = 0;

            int index;
            for(index = 0; index < nodePairs.length && found < 2; ++index) {
                if (nodePairs[index] == this.currentNode) {
                    if (index % 2 == 0) {
                        nodes[1] = index / 2;
                    } else {
                        nodes[0] = index / 2;
                    }

                    ++found;
                }
            }

            if (nodes[0] == -1) {
                nodes[0] = this.currentNode;
            }

            if (nodes[1] == -1) {
                nodes[1] = this.currentNode;
            }

            if (this.direction == 4) {
                if (this.tilePositions[nodes[1] * 3] == 6) {
                    this.targetNode = nodes[1] + 1;
                    return true;
                }

                if (this.tilePositions[nodes[0] * 3] == 6) {
                    this.targetNode = nodes[0] + 1;
                    return true;
                }
            } else {
                if (this.tilePositions[nodes[0] * 3] == 6) {
                    this.targetNode = nodes[0] + 1;
                    return true;
                }

                if (this.tilePositions[nodes[1] * 3] == 6) {
                    this.targetNode = nodes[1] + 1;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same tests as tryTurnTwo without choosing a target, except that node 22 still sets
     * targetNode; updateMoveStart uses it to decide whether down can repeat.
     */
    private boolean hasTurnTwo() {
        if (this.currentNode != 1) {
            if (this.currentNode == 22) {
                if (this.direction == 4) {
                    this.targetNode = 19;
                    return true;
                }

                this.targetNode = 18;
                return true;
            }

            if (this.currentNode == 2 || this.currentNode == 4 || this.currentNode == 7 || this.currentNode == 11 || this.currentNode == 3 || this.currentNode == 6 || this.currentNode == 10 || this.currentNode == 15) {
                return true;
            }

            int[] nodes;
            int found;
            (nodes = new int[2])[0] = -1;
            nodes[1] = -1;
            found = 0;

            int index;
            for(index = 0; index < nodePairs.length && found < 2; ++index) {
                if (nodePairs[index] == this.currentNode) {
                    if (index % 2 == 0) {
                        nodes[1] = index / 2;
                    } else {
                        nodes[0] = index / 2;
                    }

                    ++found;
                }
            }

            if (nodes[0] == -1) {
                nodes[0] = this.currentNode;
            }

            if (nodes[1] == -1) {
                nodes[1] = this.currentNode;
            }

            if (this.direction == 4) {
                if (this.tilePositions[nodes[1] * 3] == 6) {
                    return true;
                }

                if (this.tilePositions[nodes[0] * 3] == 6) {
                    return true;
                }
            } else {
                if (this.tilePositions[nodes[0] * 3] == 6) {
                    return true;
                }

                if (this.tilePositions[nodes[1] * 3] == 6) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * When facing 4, the first press only turns the sprite and returns false. Otherwise targetNode
     * drops by one, provided the node is not its row's first and the parent it shares with node
     * n-1 is kind 6.
     */
    private boolean tryTurnThree() {
        if (this.direction == 4) {
            this.direction = 3;
            return false;
        } else {
            this.moveKind = 3;
            if (this.currentNode != branchLimits[(this.currentNode - 1) * 2] && this.tilePositions[(parentNodes[this.currentNode - 3] - 1) * 3] == 6) {
                --this.targetNode;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * When facing 3, the first press only turns the sprite. Otherwise targetNode rises by one,
     * provided the node is not its row's last and the parent it shares with node n+1 is kind 6.
     */
    private boolean tryTurnFour() {
        if (this.direction == 3) {
            this.direction = 4;
            return false;
        } else {
            this.direction = 4;
            this.moveKind = 4;
            if (this.currentNode != branchLimits[(this.currentNode - 1) * 2 + 1] && this.tilePositions[(parentNodes[this.currentNode - 2] - 1) * 3] == 6) {
                ++this.targetNode;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The stage is the level's star value plus one, wrapping 3 back to 1: 0 gives 1, 1 gives 2, 2
     * gives 3, and 3 gives 1.
     */
    private void finishLevel() {
        if (this.getLevelValue() == 3) {
            Progress.setStage((byte)1);
        } else {
            Progress.setStage((byte)(this.getLevelValue() + 1));
        }

        this.canvas.setNextScreen(4);
        this.requestState(-1);
    }
}
