/*
 * Drives one grid character on a board 11 cells wide, with 12-pixel cells, as a timed state
 * machine. The request methods only record intent in nextMode, queued and pending. tryEnter and
 * tryLeave start an action. update() must then run each tick to turn that intent into actions,
 * checking the LevelScreen for passable cells, and to advance frames by elapsed time.
 * advanceFrame() moves col and row when a step ends and picks the follow-up action, refresh()
 * turns the frame into pixel offsets, and paint() draws the carried AnimatedActor and a slice of
 * an ImageCache strip from that shared state.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker {
	private LevelScreen world;
	/**
	 * Milliseconds per frame. changeState gives states 2 and 3 runDelay and the other states
	 * walkDelay, except state 5, which keeps the previous delay.
	 */
	private static long walkDelay = 80L;
	private static long runDelay = 60L;
	private long stepDelay;
	private byte col;
	private byte row;
	private byte state;
	/**
	 * Set to 1 by onAdvance so the current walk step ends with reset() instead of continuing; each
	 * request method that sets nextMode clears it.
	 */
	private byte pending;
	private byte mode;
	private byte nextMode;
	/**
	 * Mode to adopt when a vertical run ends in state 10; -1 means none.
	 */
	private byte queued;
	private AnimatedActor sprite;
	private boolean exitFlag;
	/**
	 * Holds the previous tick's timestamp, the latest timestamp and the milliseconds accumulated
	 * toward the next frame.
	 */
	private long[] times;
	private byte requested;
	private int shift;
	private int frameOffset;
	// Frame sequence per state; its length is the number of animation steps.
	private static final byte[][] frameCounts = new byte[][] {null, {1}, {2, 2, 1, 1}, {2, 2, 1, 1}, {4, 4, 5, 5}, {4, 4, 5, 5}, {3, 3, 3, 3, 3}, {3, 3, 3, 3}, {3, 3, 3, 3}, {1, 1, 3}, {3, 1, 1}};
	/**
	 * True while an action animates. Only changeState sets it and only reset clears it, so
	 * update() starts new actions only while it is false.
	 */
	private boolean timing;
	/**
	 * Index into frameCounts[state]; refresh derives offsetX and offsetY from it.
	 */
	private int frame;
	private int offsetX;
	private int offsetY;
	private boolean chainable;

	public Walker(LevelScreen world) {
		this.stepDelay = walkDelay;
		this.col = 0;
		this.row = 0;
		this.state = 0;
		this.pending = 0;
		this.mode = 0;
		this.nextMode = 0;
		this.queued = -1;
		this.sprite = null;
		this.exitFlag = false;
		this.times = new long[]{0L, 0L, 0L};
		this.requested = 0;
		this.shift = 0;
		this.frameOffset = 0;
		this.timing = false;
		this.frame = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.chainable = true;
		this.world = world;
	}

	/**
	 * Places the walker at a cell in the resting state 1, with mode 7 for columns 0 to 5 and mode
	 * 3 otherwise.
	 */
	public final void start(byte col, byte row) {
		this.col = col;
		this.row = row;
		this.pending = 0;
		this.nextMode = 0;
		if (col < 6) {
			this.state = 1;
			this.mode = 7;
		} else {
			this.state = 1;
			this.mode = 3;
		}

		this.refresh();
	}

	/**
	 * Ends any action and returns to state 1. Modes 2 and 4 collapse to 3, modes 6 and 8 collapse
	 * to 7, and other modes are kept. Because nextMode is cleared, a held direction must be
	 * requested again before update() starts another action.
	 */
	private void reset() {
		this.state = 1;
		switch(this.mode) {
		case 2:
		case 4:
			this.mode = 3;
			break;
		case 6:
		case 8:
			this.mode = 7;
			break;
		case 3:
		case 5:
		case 7:
		}

		this.pending = 0;
		this.nextMode = 0;
		this.frame = 0;
		this.timing = false;
		this.refresh();
	}

	/**
	 * Starts an action from frame 0 with a fresh timer and frame delay; unlike setState it does
	 * not mirror the frame.
	 */
	private void changeState(byte newState) {
		this.frame = 0;
		this.setStateNoTimer(newState);
		this.timing = true;
		// The idle time before this action does not count toward its first frame.
		this.times[1] = System.currentTimeMillis();
		this.refresh();
		switch(this.state) {
		case 1:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			this.stepDelay = walkDelay;
			break;
		case 2:
		case 3:
			this.stepDelay = runDelay;
			break;
		case 5:
		}

		if (this.state == 9) {
			this.chainable = true;
		}

	}

	/**
	 * Swaps to the opposite direction's state mid-step by mirroring the frame, so the animation
	 * plays back from the matching point. Example: state 2 at frame 1 becomes state 3 at frame 4 -
	 * 1 - 1 = 2. The accumulated time is zeroed so the new frame gets a full delay.
	 */
	private void setState(byte newState) {
		this.state = newState;
		this.frame = frameCounts[this.state].length - this.frame - 1;
		this.times[1] = System.currentTimeMillis();
		this.times[2] = 0L;
		this.refresh();
	}

	/**
	 * Switches state at frame 0 but leaves timing and the timestamps alone, so the running action
	 * continues on the same clock.
	 */
	private void setStateNoTimer(byte newState) {
		this.frame = 0;
		this.state = newState;
	}

	/**
	 * Each moving state covers one 12-pixel cell over its frames, 12 / length pixels per frame.
	 * States 2 to 5 have 4 frames, so frame 2 gives offsetX 6 in state 2 and 2 * 3 - 12 = -6 in
	 * state 3.
	 */
	private void refresh() {
		switch(this.state) {
		case 0:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			this.frameOffset = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			break;
		case 1:
			if (this.hasSprite()) {
			}

			this.frameOffset = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			break;
		case 2:
			if (this.hasSprite()) {
			}

			this.frameOffset = 0;
			this.offsetX = this.frame * (12 / frameCounts[this.state].length);
			this.offsetY = 0;
			break;
		case 3:
			if (this.hasSprite()) {
			}

			this.frameOffset = 0;
			this.offsetX = this.frame * (12 / frameCounts[this.state].length) - 12;
			this.offsetY = 0;
			break;
		case 4:
			this.frameOffset = 0;
			this.offsetX = 0;
			this.offsetY = this.frame * (12 / frameCounts[this.state].length);
			break;
		case 5:
			this.frameOffset = 0;
			this.offsetX = 0;
			this.offsetY = this.frame * (12 / frameCounts[this.state].length) - 12;
			break;
		default:
		}

		// The first frame of state 6 is drawn 4 pixels wider and further left, which paint()
		// applies through shift.
		if (this.state == 6 && this.frame == 0) {
			this.shift = 4;
		} else {
			this.shift = 0;
		}

	}

	/**
	 * Row-major cell number on a board 11 columns wide; col 3, row 2 gives 25.
	 */
	public final int index() {
		return this.row * 11 + this.col;
	}

	public final byte getMode() {
		return this.mode;
	}

	public final byte getCol() {
		return this.col;
	}

	public final byte getRow() {
		return this.row;
	}

	public final int getPixelX() {
		// Each cell is 12 pixels; the extra -2 matches the -2 used for the clipped image in
		// paint().
		return this.col * 12 + this.offsetX - 2;
	}

	public final int getPixelY() {
		return this.row * 12 + 0 + this.offsetY;
	}

	/**
	 * True only in state 1, the resting state that start() and reset() set.
	 */
	public final boolean isMoving() {
		if (this.state == 1) {
			return true;
		}
		return false;
	}

	public final boolean hasSprite() {
		if (this.sprite == null) {
			return false;
		}
		return true;
	}

	/**
	 * Draws nothing for modes 0, 1 and 5. Modes 2 to 4 use strip 28, counting frames from its
	 * right edge, and subtract offsetX; modes 6 to 8 use strip 29, counting from its left edge.
	 * Rows are drawn three cells lower, and the strip height is subtracted so its bottom edge sits
	 * 17 pixels below the top of cell row + 3.
	 */
	public final void paint(Graphics g) {
		switch(this.mode) {
		case 2:
		case 3:
			if (this.sprite != null) {
				this.sprite.paintAt(g, this.col * 12 - this.offsetX - this.shift, (this.row + 3) * 12 + 0 + 5 - ImageCache.images[28].getHeight() + 12 - this.offsetY, this.mode, this.frame, this.state, this.col, this.row + 3);
			}

			// Example: state 2 at frame 0 has frame number 2, so the slice starts 24 pixels left
			// of the strip's right edge. shift widens the slice leftwards.
			ImageCache.drawImageClipped(g, ImageCache.images[28], ImageCache.images[28].getWidth() - (frameCounts[this.state][this.frame] + this.frameOffset) * 12 - this.shift, 0, 12 + this.shift, 19, this.col * 12 - this.offsetX - this.shift - 2, (this.row + 3) * 12 + 0 + 5 - ImageCache.images[28].getHeight() + 12 - this.offsetY, 0);
			return;
		case 4:
			if (this.sprite != null) {
				this.sprite.paintAt(g, this.col * 12 - this.offsetX - this.shift, (this.row + 3) * 12 + 0 + 5 - ImageCache.images[28].getHeight() + 12 + this.offsetY, this.mode, this.frame, this.state, this.col, this.row + 3);
			}

			ImageCache.drawImageClipped(g, ImageCache.images[28], ImageCache.images[28].getWidth() - (frameCounts[this.state][this.frame] + this.frameOffset) * 12 - this.shift, 0, 12 + this.shift, 19, this.col * 12 - this.offsetX - this.shift - 2, (this.row + 3) * 12 + 0 + 5 - ImageCache.images[28].getHeight() + 12 + this.offsetY, 0);
			break;
		case 6:
		case 7:
			if (this.sprite != null) {
				this.sprite.paintAt(g, this.col * 12 + this.offsetX, (this.row + 3) * 12 + 0 + 5 - ImageCache.images[29].getHeight() + 12 + this.offsetY, this.mode, this.frame, this.state, this.col, this.row + 3);
			}

			// Here frame number n starts at (n - 1) * 12, so number 2 starts at x 12.
			ImageCache.drawImageClipped(g, ImageCache.images[29], (frameCounts[this.state][this.frame] + this.frameOffset - 1) * 12, 0, 12 + this.shift, 19, this.col * 12 + this.offsetX - 2, (this.row + 3) * 12 + 0 + 5 - ImageCache.images[29].getHeight() + 12 + this.offsetY, 0);
			return;
		case 8:
			if (this.sprite != null) {
				this.sprite.paintAt(g, this.col * 12 + this.offsetX, (this.row + 3) * 12 + 0 + 5 - ImageCache.images[29].getHeight() + 12 - this.offsetY, this.mode, this.frame, this.state, this.col, this.row + 3);
			}

			ImageCache.drawImageClipped(g, ImageCache.images[29], (frameCounts[this.state][this.frame] + this.frameOffset - 1) * 12, 0, 12 + this.shift, 19, this.col * 12 + this.offsetX - 2, (this.row + 3) * 12 + 0 + 5 - ImageCache.images[29].getHeight() + 12 - this.offsetY, 0);
			return;
		default:
			break;
		}
	}

	/**
	 * While idle, the requested mode starts a climb (state 9) or a walk (state 2), or turns the
	 * walker, or is dropped when the LevelScreen reports the way blocked. While animating, only a
	 * request for the opposite direction has an effect.
	 */
	public final void update() {
		this.requested = this.nextMode;
		if (!this.timing) {
			if (this.requested != 0) {
				switch(this.requested) {
				case 2:
				case 8:
					if (this.world.canMoveUp()) {
						this.changeState((byte)9);
					} else {
						this.requested = 0;
					}
					break;
				case 3:
					// Walking needs the walker already in mode 3. From any other mode the request
					// only turns it, through reset() and the mode assignment below, without
					// moving.
					if (this.mode == 3) {
						if (this.world.canMoveLeft()) {
							this.changeState((byte)2);
						} else {
							this.requested = 0;
						}
					} else {
						this.reset();
					}
					break;
				case 4:
				case 6:
					if (this.world.canMoveDown()) {
						this.changeState((byte)9);
					} else {
						this.requested = 0;
					}
					break;
				case 7:
					if (this.mode == 7) {
						if (this.world.canMoveRight()) {
							this.changeState((byte)2);
						} else {
							this.requested = 0;
						}
					} else {
						this.reset();
					}
					break;
				default:
					break;
				}

				// A blocked request leaves mode unchanged; otherwise, a turn included, mode takes
				// the requested value.
				if (this.requested != 0) {
					this.mode = this.requested;
					this.requested = 0;
				}
			}
		} else if (this.requested != 0) {
			// A reversal while animating turns the current step around.
			switch(this.requested) {
			case 2:
			case 8:
				// Vertical modes pair 4 with 2 and 6 with 8. The state flips between 4 and 5, with
				// setState mirroring the frame.
				if (this.mode == 4) {
					this.mode = 2;
					if (this.state == 4) {
						this.setState((byte)5);
					} else {
						this.setState((byte)4);
					}
				} else if (this.mode == 6) {
					this.mode = 8;
					if (this.state == 4) {
						this.setState((byte)5);
					} else {
						this.setState((byte)4);
					}
				}
				break;
			case 3:
				if (this.mode == 7) {
					this.mode = 3;
					if (this.state == 2) {
						this.setState((byte)3);
					} else {
						this.setState((byte)2);
					}
				}
				break;
			case 4:
			case 6:
				if (this.mode == 2) {
					this.mode = 4;
					if (this.state == 4) {
						this.setState((byte)5);
					} else {
						this.setState((byte)4);
					}
				} else if (this.mode == 8) {
					this.mode = 6;
					if (this.state == 4) {
						this.setState((byte)5);
					} else {
						this.setState((byte)4);
					}
				}
				break;
			case 7:
				if (this.mode == 3) {
					this.mode = 7;
					if (this.state == 2) {
						this.setState((byte)3);
					} else {
						this.setState((byte)2);
					}
				}
				break;
			default:
				break;
			}
		}

		// Adds the time since the last tick and advances at most one frame per tick, discarding
		// leftover time. Example: with stepDelay 80 and ticks 50 ms apart, the sum reaches 100 on
		// the second tick, one frame advances and the sum restarts at 0.
		if (this.timing) {
			this.times[0] = this.times[1];
			this.times[1] = System.currentTimeMillis();
			this.times[2] += this.times[1] - this.times[0];
			if (this.times[2] >= this.stepDelay) {
				this.advanceFrame();
				this.refresh();
				this.times[2] = 0L;
			}
		}
	}

	/**
	 * Steps one frame. When the state's sequence is finished it applies that state's effect:
	 * moving col or row, chaining into the next step, or finishing through reset().
	 */
	private void advanceFrame() {
		++this.frame;
		// The neighbour refresh for a flagged exit runs once, at frame 2 of state 6; clearing
		// exitFlag stops it repeating.
		if (this.state == 6 && this.frame == 2 && this.exitFlag) {
			this.world.refreshNeighbors();
			this.exitFlag = false;
		}

		if (this.frame == frameCounts[this.state].length) {
			switch(this.state) {
			case 1:
			case 7:
			case 10:
				this.reset();
				break;
			// Only state 2 changes col when it completes. State 3 starts a cell away through its
			// negative offset and ends on the cell, so its col stays put.
			case 2:
				if (this.mode == 3) {
					--this.col;
				} else {
					++this.col;
				}

				// A pending stop wins over a direction change in nextMode, which wins over
				// continuing in the same mode while the LevelScreen allows it.
				if (this.pending == 1) {
					this.reset();
					break;
				}
				if (this.nextMode != this.mode) {
					this.mode = this.nextMode;
					this.frame = 0;
					break;
				}
				if (this.mode == 3) {
					if (this.world.canMoveLeft()) {
						this.frame = 0;
					} else {
						this.reset();
					}
				} else if (this.world.canMoveRight()) {
					this.frame = 0;
				} else {
					this.reset();
				}
				break;
			case 3:
				if (this.pending == 1) {
					this.reset();
					break;
				}
				if (this.nextMode != this.mode) {
					this.mode = this.nextMode;
					this.setStateNoTimer((byte)2);
				} else if (this.mode == 3) {
					if (this.world.canMoveLeft()) {
						this.setStateNoTimer((byte)2);
					} else {
						this.reset();
					}
				} else if (this.world.canMoveRight()) {
					this.setStateNoTimer((byte)2);
				} else {
					this.reset();
				}
				break;
			// States 4 and 5 carry on while the next cell is passable and isSolidBelow() is false
			// or chainable is false; otherwise they finish in state 10. Only state 4 moves row and
			// applies a queued mode.
			case 4:
				if (this.mode != 4 && this.mode != 6) {
					--this.row;
					if (this.world.canMoveUp() && (!this.world.isSolidBelow() || !this.chainable)) {
						this.frame = 0;
					} else {
						this.setStateNoTimer((byte)10);
						if (this.queued > -1) {
							this.mode = this.queued;
							this.queued = -1;
						}
					}
				} else {
					++this.row;
					if (this.world.canMoveDown() && (!this.world.isSolidBelow() || !this.chainable)) {
						this.frame = 0;
					} else {
						this.setStateNoTimer((byte)10);
						if (this.queued > -1) {
							this.mode = this.queued;
							this.queued = -1;
						}
					}
				}
				break;
			case 5:
				if (this.mode != 4 && this.mode != 6) {
					if (this.world.canMoveUp() && (!this.world.isSolidBelow() || !this.chainable)) {
						this.setStateNoTimer((byte)4);
					} else {
						this.setStateNoTimer((byte)10);
					}
				} else if (this.world.canMoveDown() && (!this.world.isSolidBelow() || !this.chainable)) {
					this.setStateNoTimer((byte)4);
				} else {
					this.setStateNoTimer((byte)10);
				}
				break;
			case 6:
				this.world.completeExit();
				this.reset();
				break;
			// Ends a put-down. With a piece at the cursor, the carried sprite is left at this
			// cell, the cursor piece becomes the carried one, and the pick-up animation (state 7)
			// follows. Otherwise the carried sprite is dropped here and released.
			case 8:
				if (this.world.hasPieceAtCursor()) {
					this.sprite.setPosition(this.col, this.row);
					this.sprite = this.world.swapPiece();
					this.changeState((byte)7);
				} else {
					this.world.dropPiece();
					this.sprite.setPosition(this.col, this.row);
					this.sprite = null;
					this.reset();
				}
				break;
			// State 9 leads into a vertical run and hands over to state 4 at frame 0 on the same
			// clock.
			case 9:
				this.setStateNoTimer((byte)4);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Makes the current walk step (state 2 or 3) end with reset() instead of continuing.
	 */
	public final void onAdvance() {
		this.pending = 1;
	}

	/**
	 * Requests mode 3. Ignored in states 6 to 8. In states 9 and 10 it only queues mode 3 for the
	 * end of the vertical run; in states 4 and 5 it queues it and also sets nextMode.
	 */
	public final void requestUp() {
		switch(this.state) {
		case 0:
		case 1:
		case 2:
		case 3:
		default:
			break;
		case 4:
		case 5:
			this.chainable = true;
			this.queued = 3;
			break;
		case 6:
		case 7:
		case 8:
			return;
		case 9:
		case 10:
			this.queued = 3;
			return;
		}

		this.nextMode = 3;
		this.pending = 0;
	}

	/**
	 * Same as requestUp, with mode 7.
	 */
	public final void requestDown() {
		switch(this.state) {
		case 0:
		case 1:
		case 2:
		case 3:
		default:
			break;
		case 4:
		case 5:
			this.chainable = true;
			this.queued = 7;
			break;
		case 6:
		case 7:
		case 8:
			return;
		case 9:
		case 10:
			this.queued = 7;
			return;
		}

		this.nextMode = 7;
		this.pending = 0;
	}

	/**
	 * Ignored while walking and in states 6 to 10. Modes 2 to 4 request mode 2 and modes 6 to 8
	 * request mode 8; other modes leave nextMode as it is.
	 */
	public final void requestLeft() {
		switch(this.state) {
		case 0:
		case 1:
		default:
			break;
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			return;
		case 4:
		case 5:
			this.chainable = true;
		}

		switch(this.mode) {
		case 0:
		case 1:
		case 5:
		default:
			break;
		case 2:
			this.nextMode = 2;
			break;
		case 3:
			this.nextMode = 2;
			break;
		case 4:
			this.nextMode = 2;
			break;
		case 6:
			this.nextMode = 8;
			break;
		case 7:
			this.nextMode = 8;
			break;
		case 8:
			this.nextMode = 8;
		}

		this.pending = 0;
	}

	/**
	 * Mirror of requestLeft: modes 2 to 4 request 4 and modes 6 to 8 request 6.
	 */
	public final void requestRight() {
		switch(this.state) {
		case 0:
		case 1:
		default:
			break;
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			return;
		case 4:
		case 5:
			this.chainable = true;
		}

		switch(this.mode) {
		case 0:
		case 1:
		case 5:
		default:
			break;
		case 2:
			this.nextMode = 4;
			break;
		case 3:
			this.nextMode = 4;
			break;
		case 4:
			this.nextMode = 4;
			break;
		case 6:
			this.nextMode = 6;
			break;
		case 7:
			this.nextMode = 6;
			break;
		case 8:
			this.nextMode = 6;
		}

		this.pending = 0;
	}

	/**
	 * Empty-handed with a piece at the cursor, it starts the pick-up animation (state 7) and takes
	 * the piece. When carrying, it starts the put-down (state 8) if the cursor is free or holds a
	 * piece, and advanceFrame settles drop or swap when that ends.
	 */
	public final void tryEnter() {
		if (!this.hasSprite() && this.world.hasPieceAtCursor()) {
			this.changeState((byte)7);
			this.sprite = this.world.takePiece();
		} else if (this.hasSprite() && (this.world.isCursorFree() || this.world.hasPieceAtCursor())) {
			this.changeState((byte)8);
		}
	}

	/**
	 * Works only from the resting state 1. A neighbouring piece sets exitFlag so advanceFrame
	 * refreshes neighbours midway through the exit animation, and the LevelScreen completes the
	 * exit when it ends.
	 */
	public final void tryLeave() {
		if (this.isMoving()) {
			if (this.world.hasNeighborPiece()) {
				this.exitFlag = true;
			}

			this.changeState((byte)6);
		}
	}
}
