/*
 * Drives a map character built on a sprite sheet: it picks which sheet cell to draw, walks one
 * step at a time inside a bounds rectangle, and tests each step against walls and the scene's
 * sprite layer, sidestepping when possible. Movement comes from four drivers that each set
 * direction and moving and then call walkStep: a PathTracker (followPath), a scripted turn target
 * (walkToTurn), a goal point (followGoal), or the caller directly. When this sprite is the party
 * leader it also records a trail of past positions, counts steps toward random encounters, and
 * handles take-off and landing. setSheet must run before any frame method, because computeCell
 * divides by columns.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Sprite {
	public Image sheet;
	/**
	 * Position within the current direction's row of frameMap; frameCol and frameRow hold the
	 * sheet cell derived from it.
	 */
	private byte frameIndex;
	private byte frameCol;
	private byte frameRow;
	/**
	 * 0 moves down (y grows), 1 up, 2 left, 3 right, as walkStep applies them; it also selects the
	 * frameMap row.
	 */
	public byte direction;
	private byte columns;
	private byte rows;
	/**
	 * One row per direction listing sheet cell indices; when null, the frame index is used
	 * directly as the cell.
	 */
	private byte[][] frameMap;
	public short cellWidth;
	public short cellHeight;
	public String imagePath;
	public Rect attackBox;
	public byte[] rawData;
	/**
	 * Strip of width step that the hit box would enter on the next step; walkStep sets it, and
	 * isPathBlocked and findDodge read it.
	 */
	public Rect nextBox;
	/**
	 * -1 means no countdown is running; walkStep draws a new count on the leader's next step.
	 */
	public int encounterSteps = -1;
	public Enemy owner;
	public byte[][] frames;
	public int frameTicks;
	public byte step;
	public boolean blocked;
	/**
	 * walkStep keeps the sprite inside leftBound..rightBound and topBound..bottomBound unless the
	 * scene has noClip.
	 */
	public short leftBound;
	public short topBound;
	public short rightBound;
	public short bottomBound;
	public boolean patrolling;
	public PathTracker pathTracker;
	public boolean pathValid;
	public long pathPeriod;
	public long pathSeed;
	public boolean wanderOnFail;
	public boolean moving;
	public String label;
	/**
	 * Rows of {x, y, direction} with the newest at index 0; shiftTrail pushes the leader's
	 * position before each step.
	 */
	public short[][] trail;
	public int mapLeft;
	public byte[] extraData;
	public byte hold;
	public byte startDir;
	public short turnX;
	public short turnY;
	public byte turnDir;
	public boolean turning;
	public boolean turnPending;
	public byte animSpeed;
	/**
	 * Together with wanderOnFail, keeps the walk cycle animating while blocked instead of showing
	 * frame 0.
	 */
	public boolean stayOnBlock;
	/**
	 * When set, walkStep skips the collision test and always walks straight.
	 */
	public boolean forceWalk;
	public byte spawnType;
	public boolean triggered;
	/**
	 * Each stat getter adds two entries of this array, one from indices 4 to 14 and one from 16 to
	 * 24.
	 */
	public int[] stats;
	public Animation animation;
	public byte turnDelay;
	public byte layer;
	public short spawnId;
	public short goalX;
	public short goalY;
	/**
	 * While set, walkStep does no encounter counting; in this class only land clears it.
	 */
	public boolean goalSet;
	public boolean animating;
	public boolean flying;
	// Battle command: 0 attack, 1 skill, 2 item, 3 skip; targets >= 10 are enemy slots
	public byte actionType;
	public byte[] targets;
	public byte selectedSkill;
	public byte selectedItem;
	public int lastHp;
	public int lastMp;
	public short yOffset;

	public Enemy(Image sheet, int width, int height) {
		this.setSheet(sheet, width, height);
		this.reset();
	}

	/**
	 * Sets only the cell size; columns stays 0, so computeCell would divide by zero until setSheet
	 * is called.
	 */
	public Enemy(int width, int height) {
		this.cellWidth = (short) width;
		this.cellHeight = (short) height;
	}

	/**
	 * step is pixels per move, and animSpeed 3 advances a frame every third tick. A path period or seed
	 * of -1 means unset.
	 */
	public final void reset() {
		this.step = 3;
		this.direction = 0;
		this.leftBound = 0;
		this.topBound = 0;
		this.pathSeed = -1L;
		this.pathPeriod = -1L;
		this.animSpeed = 3;
		this.pathValid = false;
	}

	/**
	 * Offsets are relative to x,y, which paint treats as the bottom centre. For example,
	 * setAttackSize(16, 20) gives (-8, -20, 16, 20), covering x-8..x+8 and y-20..y.
	 */
	public final void setAttackBox(int offsetX, int offsetY, int width, int height) {
		this.attackBox = new Rect();
		this.attackBox.x = (short)offsetX;
		this.attackBox.y = (short)offsetY;
		this.attackBox.width = (short)width;
		this.attackBox.height = (short)height;
	}

	public void setFrame(int frame) {
		this.frameIndex = (byte)frame;
		this.computeCell();
	}

	/**
	 * Directions past the last sheet row fall back to row 0. frameMap must already be built.
	 */
	public final int frameCount() {
		return this.direction <= this.rows - 1?this.frameMap[this.direction].length:this.frameMap[0].length;
	}

	/**
	 * Wraps to 1 rather than 0, so frame 0 stays out of the walk cycle. With 4 frames the sequence
	 * is 0,1,2,3,1,2,3; with a single frame the index goes to 1, which is at least the count, and
	 * then back to 0.
	 */
	public void nextFrame() {
		if(BattleCanvas.checkConst1()) {
			return;
		}

		byte previous = this.frameIndex;
		++this.frameIndex;
		if(this.frameIndex >= this.frameCount()) {
			if(this.frameIndex >= 2) {
				this.frameIndex = 1;
			} else {
				this.frameIndex = 0;
			}
		}

		if(previous != this.frameIndex) {
			this.computeCell();
		}

	}

	/**
	 * Leaves frameCol and frameRow unchanged when direction has no sheet row.
	 */
	private void computeCell() {
		if(BattleCanvas.checkConst1()) {
			return;
		}

		if(this.direction <= this.rows - 1) {
			// without a frame map the frame index is the cell index
			byte cell;
			// Example with 4 columns: cell 6 gives col 6 % 4 = 2 and row 6 / 4 = 1.
			byte col = (byte)((cell = this.frameMap != null && this.frameMap[this.direction] != null ? this.frameMap[this.direction][this.frameIndex] : this.frameIndex) % this.columns);
			byte row = (byte)(cell / this.columns);
			this.frameCol = col;
			this.frameRow = row;
		}
	}

	public void paint(Graphics g) {
		if(this.visible) {
			// width and height equal the cell size set by setSheet. With the HCENTER|BOTTOM
			// anchor, x,y marks the sprite's feet.
			g.drawRegion(this.sheet, this.frameCol * this.width, this.frameRow * this.height, this.width, this.height, 0, this.x, this.y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public final void setSheet(Image sheet, int frameWidth, int frameHeight) {
		this.sheet = sheet;
		this.cellWidth = (short)frameWidth;
		this.cellHeight = (short)frameHeight;
		// Integer division drops any partial cell at the sheet's right or bottom edge.
		this.columns = (byte)(sheet.getWidth() / frameWidth);
		this.rows = (byte)(sheet.getHeight() / frameHeight);
		this.frameCol = (byte)(0 % this.columns);
		this.frameRow = (byte)(0 / this.columns);
		this.frameIndex = 0;
		this.width = this.cellWidth;
		this.height = this.cellHeight;
	}

	/**
	 * The fallback is the same 14x14 box that setAttackEnabled(true) installs: centred on x and
	 * ending at y.
	 */
	public final Rect getHitBox() {
		Rect hitBox;
		if(this.attackBox != null) {
			hitBox = new Rect(this.x + this.attackBox.x, this.y + this.attackBox.y, this.attackBox.width, this.attackBox.height);
		} else {
			hitBox = new Rect(this.x - 7, this.y - 14, 14, 14);
		}

		return hitBox;
	}

	/**
	 * Returns a zero-size point at the facing edge. Directions 1 to 3 read attackBox, so it must
	 * be set.
	 */
	public final Rect getFrontBox() {
		if(BattleCanvas.checkConst0()) {
			return null;
		}

		Rect front;
		switch(this.direction) {
		case 0:
			front = new Rect(this.x, this.y, 0, 0);
			return front;
		case 1:
			front = new Rect(this.x, this.y + this.attackBox.y, 0, 0);
			return front;
		case 2:
			front = new Rect(this.x + this.attackBox.x, this.y + this.attackBox.y + this.attackBox.height / 2, 0, 0);
			return front;
		case 3:
			front = new Rect(this.x + this.attackBox.x + this.attackBox.width, this.y + this.attackBox.y + this.attackBox.height / 2, 0, 0);
			return front;
		default:
			return null;
		}
	}

	public final void setAttackSize(int width, int height) {
		if(width > 0 && height > 0) {
			this.setAttackBox(-width / 2, -height, width, height);
		} else {
			this.attackBox = null;
		}

	}

	public void setAttackEnabled(boolean enabled) {
		if(enabled) {
			this.setAttackBox(-7, -14, 14, 14);
		} else {
			this.attackBox = null;
		}

	}

	/**
	 * A box the same size as the hit box, placed next to it on the facing side. Example: hit box
	 * (93,86,14,14) facing right gives (107,86,14,14). Directions outside 0..3 return null.
	 */
	public final Rect getBlockBox() {
		Rect box = null;
		Rect hitBox = this.getHitBox();
		switch(this.direction) {
		case 0:
			box = new Rect(hitBox.x, hitBox.y + hitBox.height, hitBox.width, 0 + hitBox.height);
			break;
		case 1:
			box = new Rect(hitBox.x, hitBox.y - hitBox.height - 0, hitBox.width, 0 + hitBox.height);
			break;
		case 2:
			box = new Rect(hitBox.x - hitBox.width - 0, hitBox.y, 0 + hitBox.width, hitBox.height);
			break;
		case 3:
			box = new Rect(hitBox.x + hitBox.width, hitBox.y, 0 + hitBox.width, hitBox.height);
		}

		return box;
	}

	/**
	 * The order is: bounds test builds nextBox, then the collision test, then a sidestep or a
	 * straight step, then the frame advance, then the encounter countdown. Nothing happens unless
	 * moving is true.
	 */
	public final void walkStep() {
		if(this.moving) {
			Rect hitBox = this.getHitBox();
			this.nextBox = null;
			switch(this.direction) {
			case 0:
				// Example: bottomBound 240 with step 3 allows a downward step only while y < 237.
				if(this.y < this.bottomBound - this.step || Game.instance.scene.noClip) {
					this.nextBox = new Rect(hitBox.x, hitBox.y + hitBox.height, hitBox.width, this.step);
				}
				break;
			case 1:
				if(this.y > this.topBound + hitBox.height || Game.instance.scene.noClip) {
					this.nextBox = new Rect(hitBox.x, hitBox.y - this.step, hitBox.width, this.step);
				}
				break;
			case 2:
				if(this.x - this.width / 2 > this.leftBound || Game.instance.scene.noClip) {
					this.nextBox = new Rect(hitBox.x - this.step, hitBox.y, this.step, hitBox.height);
				}
				break;
			case 3:
				if(this.x < this.rightBound - this.width / 2 || Game.instance.scene.noClip) {
					this.nextBox = new Rect(hitBox.x + hitBox.width, hitBox.y, this.step, hitBox.height);
				}
			}

			// At a bound the sprite stands on frame 0, unless stayOnBlock or wanderOnFail keeps it
			// animating every animSpeed ticks.
			if(this.nextBox == null) {
				if(!this.stayOnBlock && !this.wanderOnFail) {
					this.setFrame(0);
				} else if(Game.instance.tick % this.animSpeed == 0) {
					this.nextFrame();
				}

				return;
			}

			boolean walkStraight = false;
			if(!this.forceWalk) {
				this.blocked = this.isPathBlocked();
				if(this.blocked) {
					Point dodge;
					if((dodge = this.findDodge()) != null) {
						// The sidestep is taken only if the shifted position still lies inside the
						// bounds, or noClip is on.
						if(this.y + this.step * dodge.y > this.topBound + hitBox.height && this.y + this.step * dodge.y < this.bottomBound && this.x + this.step * dodge.x > this.leftBound + this.width / 2 && this.x + this.step * dodge.x < this.rightBound - this.width / 2 || Game.instance.scene.noClip) {
							// Only the leader records trail entries, and only when the shift is
							// non-zero.
							if((this.step * dodge.x != 0 || this.step * dodge.y != 0) && this == GameState.party[GameState.leaderIndex]) {
								this.shiftTrail();
							}

							super.move(this.step * dodge.x, this.step * dodge.y);
							if(Game.instance.tick % this.animSpeed == 0) {
								this.nextFrame();
							}

							return;
						}
					} else if(this.turnPending) {
						this.turnPending = false;
						this.turning = false;
						Game.instance.scene.setEventState(6);
						this.setFrame(0);
						return;
					}

					// This is also reached when a sidestep was found but fell outside the bounds.
					if(!this.stayOnBlock && !this.wanderOnFail) {
						this.setFrame(0);
					} else if(Game.instance.tick % this.animSpeed == 0) {
						this.nextFrame();
					}
				} else {
					walkStraight = true;
				}
			} else {
				walkStraight = true;
			}

			if(walkStraight) {
				// shiftTrail runs before the move, so trail[0] holds the position the leader is
				// leaving.
				if(this == GameState.party[GameState.leaderIndex]) {
					this.shiftTrail();
				}

				switch(this.direction) {
				case 0:
					super.move(0, this.step);
					break;
				case 1:
					super.move(0, -this.step);
					break;
				case 2:
					super.move(-this.step, 0);
					break;
				case 3:
					super.move(this.step, 0);
					break;
				default:
					break;
				}

				if(Game.instance.tick % this.animSpeed == 0) {
					this.nextFrame();
				}

				// Encounters count only the leader's unobstructed steps, with a positive encounter
				// rate, no noClip and no goal walk.
				if(this == GameState.party[GameState.leaderIndex] && GameState.encounterRate > 0 && !Game.instance.scene.noClip && !this.goalSet) {
					// The first qualifying step only draws the count. For example, difficulty 0
					// with an extra of 20 gives 120 further steps.
					if(this.encounterSteps == -1) {
						Random random = new Random();
						random.setSeed(BattleCanvas.currentTimeMillisOrZero());
						// random extra delay of 0..50 steps
						int extra = Math.abs(random.nextInt()) / 42949672;
						if(GameState.difficulty == 0) {
							this.encounterSteps = 100 + extra;
						} else {
							this.encounterSteps = 50 + extra;
						}
					} else {
						// Each step decrements the count. The step that finds 0 resets it to -1
						// and starts a battle only in scene mode 2 and outside a scripted turn.
						if(this.encounterSteps > 0) {
							--this.encounterSteps;
							return;
						}

						this.encounterSteps = -1;
						if(Game.instance.scene.mode == 2 && !Game.instance.scene.noClip && !this.turning && !this.turnPending) {
							Game.instance.scene.startEncounter();
						}
					}
				}
			}

		}
	}

	/**
	 * Tests nextBox only when the sprite has an attack box; otherwise collides receives null.
	 */
	public final boolean isPathBlocked() {
		if(!this.moving) {
			return false;
		} else {
			Rect area = null;
			if(this.attackBox != null) {
				area = this.nextBox;
			}
			return this.collides(area);
		}
	}

	/**
	 * Walls are checked first. Then four passes over the sprite layer check types 2 and 3, closed
	 * type 5 levers, and, if characterCollision is on, type 1 characters. A missing layer or
	 * sprites array ends each pass with no hit.
	 */
	private boolean collides(Rect area) {
		if(Walls.hits(area)) {
			return true;
		} else {
			int i = 0;

			scan:
			while(true) {
				if(Game.instance.scene.spriteLayer == null || Game.instance.scene.spriteLayer.sprites == null || i >= Game.instance.scene.spriteLayer.sprites.length) {
					i = 0;

					while(true) {
						if(Game.instance.scene.spriteLayer == null || Game.instance.scene.spriteLayer.sprites == null || i >= Game.instance.scene.spriteLayer.sprites.length) {
							i = 0;

							while(true) {
								if(Game.instance.scene.spriteLayer == null || Game.instance.scene.spriteLayer.sprites == null || i >= Game.instance.scene.spriteLayer.sprites.length) {
									if(GameMIDlet.instance.characterCollision) {
										i = 0;

										while(true) {
											if(Game.instance.scene.spriteLayer == null || Game.instance.scene.spriteLayer.sprites == null || i >= Game.instance.scene.spriteLayer.sprites.length) {
												break scan;
											}

											// Skips this sprite itself and any pair where both
											// sprites are in the party, so followers never block
											// the leader.
											if(Game.instance.scene.spriteLayer.sprites[i] != this && Game.instance.scene.spriteLayer.sprites[i].type == 1 && (!GameState.isInParty(this) || !GameState.isInParty(Game.instance.scene.spriteLayer.sprites[i]))) {
												Rect other = Game.instance.scene.spriteLayer.sprites[i].getHitBox();
												if(CollisionUtil.intersects(other, area)) {
													return true;
												}
											}

											++i;
										}
									}
									break scan;
								}

								// Type 5 sprites are cast to Lever, and they block only while
								// their frame equals Lever.STATE_CLOSED.
								if(Game.instance.scene.spriteLayer.sprites[i].type == 5 && ((Lever)Game.instance.scene.spriteLayer.sprites[i]).frameIndex == Lever.STATE_CLOSED && CollisionUtil.intersects(Game.instance.scene.spriteLayer.sprites[i].getHitBox(), area)) {
									return true;
								}

								++i;
							}
						}

						if(Game.instance.scene.spriteLayer.sprites[i].type == 3 && CollisionUtil.intersects(Game.instance.scene.spriteLayer.sprites[i].getHitBox(), area)) {
							return true;
						}

						++i;
					}
				}

				if(Game.instance.scene.spriteLayer.sprites[i].type == 2 && CollisionUtil.intersects(Game.instance.scene.spriteLayer.sprites[i].getHitBox(), area)) {
					return true;
				}

				++i;
			}

			return false;
		}
	}

	/**
	 * Shifts nextBox 3 px sideways across the walking axis and returns a unit vector that walkStep
	 * multiplies by step. Right and down are tried before left and up, and null means both sides
	 * are blocked. nextBox must be non-null.
	 */
	private Point findDodge() {
		if(this.direction != 2 && this.direction != 3) {
			if(this.direction == 1 || this.direction == 0) {
				Rect next = this.nextBox;
				Rect right = new Rect(next.x + 3, next.y, next.width, next.height);
				Rect left = new Rect(next.x - 3, next.y, next.width, next.height);
				if(!this.collides(right)) {
					return new Point(1, 0);
				}

				if(!this.collides(left)) {
					return new Point(-1, 0);
				}
			}
		} else {
			Rect next = this.nextBox;
			Rect down = new Rect(next.x, next.y + 3, next.width, next.height);
			Rect up = new Rect(next.x, next.y - 3, next.width, next.height);
			if(!this.collides(down)) {
				return new Point(0, 1);
			}

			if(!this.collides(up)) {
				return new Point(0, -1);
			}
		}

		return null;
	}

	/**
	 * Only patrolling sprites without a valid path start one. Any running tracker is stopped
	 * first. The tracker is confined to the bounds rectangle, and values of -1 are left unset.
	 */
	public final void startPath() {
		if(this.patrolling && !this.pathValid) {
			// Example: bounds 10, 20, 110, 220 give Rect(10, 20, 100, 200).
			Rect area = new Rect(this.leftBound, this.topBound, this.rightBound - this.leftBound, this.bottomBound - this.topBound);
			Point origin = new Point(this.x, this.y);
			if(this.pathTracker != null) {
				this.pathTracker.stop();
				this.pathTracker = null;
			}

			this.pathTracker = new PathTracker(area, origin);
			if(this.owner != null) {
				this.pathTracker.owner = this;
			}

			this.pathTracker.owner = this;
			if(this.pathPeriod != -1L) {
				this.pathTracker.period = this.pathPeriod;
			}

			if(this.pathSeed != -1L) {
				this.pathTracker.seed = this.pathSeed;
			}

			this.pathTracker.start();
		}
	}

	/**
	 * Clearing pathValid lets a later startPath create a fresh tracker.
	 */
	public final void stopPath() {
		this.pathValid = false;
		if(this.pathTracker != null) {
			this.pathTracker.stop();
		}

		this.pathTracker = null;
	}

	/**
	 * Runs only while some part of the sprite is inside the camera view. The x axis is resolved
	 * first, and a target within step on both axes sets moving false, so walkStep then does
	 * nothing. Example: a target 2 px to the left with step 3 is treated as reached on x.
	 */
	public final void followPath() {
		if(this.pathTracker != null && this.x + this.width / 2 > Game.instance.scene.cameraX && this.y > Game.instance.scene.cameraY && this.x - this.width / 2 < Game.instance.scene.cameraX + Game.instance.getWidth() && this.y - this.height < Game.instance.scene.cameraY + Game.instance.getHeight()) {
			Point target = this.pathTracker.target;
			if(target.x - this.x < -this.step) {
				this.setDirection(2);
				this.moving = true;
			} else if(target.x - this.x > this.step) {
				this.setDirection(3);
				this.moving = true;
			} else if(target.y - this.y < -this.step) {
				this.setDirection(1);
				this.moving = true;
			} else if(target.y - this.y > this.step) {
				this.setDirection(0);
				this.moving = true;
			} else {
				this.moving = false;
			}

			this.walkStep();
		}
	}

	/**
	 * Recomputes the sheet cell only on a real change; frameIndex is kept across turns.
	 */
	public void setDirection(int newDirection) {
		if(this.direction != newDirection) {
			this.direction = (byte)newDirection;
			this.computeCell();
		}

		this.direction = (byte)newDirection;
	}

	/**
	 * Clamps the start direction to the last sheet row and maps each row to consecutive cells.
	 * With 4 columns, row 1 becomes {4, 5, 6, 7}.
	 */
	public void initFrames(int startDirection) {
		if(BattleCanvas.checkConst0()) {
			return;
		}

		if(startDirection > this.rows - 1) {
			startDirection = this.rows - 1;
		}

		this.direction = (byte)startDirection;
		this.frameMap = new byte[this.rows][];

		int row;
		int col;
		for(row = 0; row < this.rows; ++row) {
			this.frameMap[row] = new byte[this.columns];

			for(col = 0; col < this.columns; ++col) {
				this.frameMap[row][col] = (byte)(row * this.columns + col);
			}
		}

		this.computeCell();
	}

	/**
	 * Builds (party size - 1) * followerSpacing + 1 entries laid out behind the leader, opposite
	 * to its facing. Example: 3 members, spacing 5, facing down at y=100 with step 3 gives 11
	 * entries at y 100, 97, 94, and so on.
	 */
	public final void saveTrail() {
		this.trail = null;
		GameState.updateFollowerSpacing(this.step);
		this.trail = new short[(GameState.party.length - 1) * GameState.followerSpacing + 1][3];
		this.trail[0][0] = this.x;
		this.trail[0][1] = this.y;
		this.trail[0][2] = this.direction;

		for(int i = 1; i < this.trail.length; ++i) {
			this.trail[i][0] = this.trail[i - 1][0];
			this.trail[i][1] = this.trail[i - 1][1];
			this.trail[i][2] = this.trail[i - 1][2];
			switch(this.direction) {
			case 0:
				this.trail[i][1] = (short)(this.trail[i - 1][1] - this.step);
				break;
			case 1:
				this.trail[i][1] = (short)(this.trail[i - 1][1] + this.step);
				break;
			case 2:
				this.trail[i][0] = (short)(this.trail[i - 1][0] + this.step);
				break;
			case 3:
				this.trail[i][0] = (short)(this.trail[i - 1][0] - this.step);
			}
		}

	}

	/**
	 * Resizes the trail to the current party size and spacing. Only the head entry is kept; the
	 * rest are laid out again behind the current position. trail must be non-null.
	 */
	public final void rebuildTrail() {
		GameState.updateFollowerSpacing(this.step);
		short[][] newTrail = new short[(GameState.party.length - 1) * GameState.followerSpacing + 1][3];
		newTrail[0][0] = this.trail[0][0];
		newTrail[0][1] = this.trail[0][1];
		newTrail[0][2] = this.trail[0][2];

		for(int i = 1; i < newTrail.length; ++i) {
			newTrail[i][0] = this.x;
			newTrail[i][1] = this.y;
			newTrail[i][2] = this.direction;
			switch(this.direction) {
			case 0:
				newTrail[i][1] = (short)(newTrail[i - 1][1] - this.step);
				break;
			case 1:
				newTrail[i][1] = (short)(newTrail[i - 1][1] + this.step);
				break;
			case 2:
				newTrail[i][0] = (short)(newTrail[i - 1][0] + this.step);
				break;
			case 3:
				newTrail[i][0] = (short)(newTrail[i - 1][0] - this.step);
			}
		}

		this.trail = null;
		this.trail = newTrail;
	}

	/**
	 * Drops the oldest entry, stores the current position at index 0, then calls
	 * GameState.syncPartyPositions. It does nothing before saveTrail has built a trail.
	 */
	public final void shiftTrail() {
		if(this.trail != null) {
			for(int i = this.trail.length - 1; i > 0; --i) {
				this.trail[i][0] = this.trail[i - 1][0];
				this.trail[i][1] = this.trail[i - 1][1];
				this.trail[i][2] = this.trail[i - 1][2];
			}

			this.trail[0][0] = this.x;
			this.trail[0][1] = this.y;
			this.trail[0][2] = this.direction;
			GameState.syncPartyPositions();
		}
	}

	/**
	 * Only paths not ending in ".png" load an animation, using "/battle/role/" and stats[0]. For
	 * ".png" paths, animation is left null.
	 */
	public final void loadImage() {
		this.animation = null;
		if(!this.imagePath.toLowerCase().endsWith(".png")) {
			AnimationSet frames = ResourceLoader.loadAnimation(this.imagePath, "/battle/role/", this.stats[0]);
			this.animation = new Animation(frames);
		}

	}

	/**
	 * Example: stats[4]=120 and stats[16]=30 give 150.
	 */
	public final int getMaxHp() {
		return this.stats[4] + this.stats[16];
	}

	public final int getAttack() {
		if(BattleCanvas.checkConst1()) {
			return 0;
		} else {
			return this.stats[6] + this.stats[17];
		}
	}

	public final int getDefense() {
		return this.stats[8] + this.stats[18];
	}

	public final int getSpeed() {
		if(BattleCanvas.checkConst0()) {
			return 0;
		} else {
			return this.stats[9] + this.stats[19];
		}
	}

	public final int getMagic() {
		if(BattleCanvas.checkConst0()) {
			return 0;
		} else {
			return this.stats[11] + this.stats[21];
		}
	}

	public final int getLuck() {
		return this.stats[10] + this.stats[20];
	}

	public final int getCrit() {
		return this.stats[12] + this.stats[22];
	}

	public final int getEvade() {
		return this.stats[13] + this.stats[23];
	}

	public final int getResist() {
		return this.stats[14] + this.stats[24];
	}

	/**
	 * Walks toward turnX,turnY, x axis first. Once within one step on both axes it stops, faces
	 * turnDir if that is 0 to 3, and calls setEventState(6).
	 */
	public final void walkToTurn() {
		if(this.turnPending) {
			if(this.turnX - this.x < -this.step) {
				this.setDirection(2);
				this.moving = true;
			} else if(this.turnX - this.x > this.step) {
				this.setDirection(3);
				this.moving = true;
			} else if(this.turnY - this.y < -this.step) {
				this.setDirection(1);
				this.moving = true;
			} else if(this.turnY - this.y > this.step) {
				this.setDirection(0);
				this.moving = true;
			} else {
				this.moving = false;
				this.setFrame(0);
				this.turnPending = false;
				this.turning = false;
				this.forceWalk = false;
				if(this.turnDir >= 0 && this.turnDir <= 3) {
					this.setDirection(this.turnDir);
					System.out.println(String.valueOf(new StringBuffer().append(this.id).append("人物转向").append(this.turnDir)));
				}

				Game.instance.scene.setEventState(6);
			}

			// Also runs on the arrival tick, but moving is false by then, so the sprite does not
			// step.
			this.walkStep();
		}
	}

	/**
	 * Arms walkToTurn. A finalDirection outside 0..3 leaves the facing at arrival unchanged.
	 */
	public final void setTurn(int targetX, int targetY, int finalDirection) {
		this.turnX = (short)targetX;
		this.turnY = (short)targetY;
		this.turnDir = (byte)finalDirection;
		this.turning = true;
		this.turnPending = true;
	}

	/**
	 * Sets a goal at the map edge in the facing direction. Example: facing right with mapWidth 480
	 * and cellWidth 24 gives goal x 468. Facing up stops at cellHeight, so the whole body stays on
	 * the map.
	 */
	public final void patrolStep() {
		switch(this.direction) {
		case 0:
			this.setGoal(this.x, Game.instance.scene.mapHeight);
			break;
		case 1:
			this.setGoal(this.x, this.cellHeight);
			break;
		case 2:
			this.setGoal(this.cellWidth / 2, this.y);
			break;
		case 3:
			this.setGoal(Game.instance.scene.mapWidth - this.cellWidth / 2, this.y);
		}

	}

	public final void setGoal(int targetX, int targetY) {
		this.goalX = (short)targetX;
		this.goalY = (short)targetY;
		this.goalSet = true;
	}

	/**
	 * On arrival goalSet stays true, and the sprite keeps animating in place.
	 */
	public final void followGoal() {
		if(this.goalSet) {
			if(this.goalX - this.x < -this.step) {
				this.setDirection(2);
				this.moving = true;
				this.walkStep();
			} else if(this.goalX - this.x > this.step) {
				this.setDirection(3);
				this.moving = true;
				this.walkStep();
			} else if(this.goalY - this.y < -this.step) {
				this.setDirection(1);
				this.moving = true;
				this.walkStep();
			} else if(this.goalY - this.y > this.step) {
				this.setDirection(0);
				this.moving = true;
				this.walkStep();
			} else if(Game.instance.tick % this.animSpeed == 0) {
				this.nextFrame();
			}
		} else {
			if(this.flying) {
				if(Game.instance.tick % this.animSpeed == 0) {
					this.nextFrame();
				}
			}
		}
	}

	/**
	 * Works on the party leader, which must be an AnimatedActor. Step becomes 2 on the world map
	 * and 5 elsewhere, and followers are hidden. The leader moves from the sprite layer to the top
	 * layer, and forceWalk lets it ignore collisions.
	 */
	public final void takeOff() {
		if(!GameState.allowFly || Game.instance.scene.busy || !Game.instance.scene.ready) {
			return;
		}

		System.gc();

		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		this.forceWalk = true;
		this.flying = true;
		AnimationSet frames;
		if(GameState.currentScene == GameState.worldmapScene) {
			frames = TileLoader.loadAnimation(GameState.roleSmallFlyBodies[0], GameState.roleSmallFlyBodies[1]);
			GameState.party[GameState.leaderIndex].step = 2;
		} else {
			frames = TileLoader.loadAnimation(GameState.roleFlyBodies[0], GameState.roleFlyBodies[1]);
			GameState.party[GameState.leaderIndex].step = 5;
		}

		((AnimatedActor)GameState.party[GameState.leaderIndex]).setFrame(0);
		((AnimatedActor)GameState.party[GameState.leaderIndex]).animations = frames;
		((AnimatedActor)GameState.party[GameState.leaderIndex]).setAttackEnabled(true);

		int i;
		for(i = 0; i < GameState.party.length; ++i) {
			if(i != GameState.leaderIndex) {
				GameState.party[i].visible = false;
			}
		}

		if(Game.instance.scene.spriteLayer != null) {
			Game.instance.scene.spriteLayer.remove(GameState.party[GameState.leaderIndex]);
		}

		if(Game.instance.scene.topLayer != null) {
			Game.instance.scene.topLayer.add(GameState.party[GameState.leaderIndex]);
		}

		ScreenManager.setScreen(0);
	}

	/**
	 * Refuses to land while the current hit box overlaps a wall or a blocking sprite.
	 */
	public final void landIfClear() {
		if(!GameState.allowFly || Game.instance.scene.busy || !Game.instance.scene.ready) {
			return;
		}

		if(this.collides(this.getHitBox())) {
			return;
		}

		this.land();
		ScreenManager.setScreen(1);
		System.gc();

		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back on foot: field body, step and followers. Game.enterScene also calls it, so no scene
	 * starts in flight.
	 */
	public final void land() {
		this.forceWalk = false;
		this.flying = false;
		this.goalSet = false;
		AnimationSet frames;
		int i;
		if(GameState.currentScene == GameState.worldmapScene) {
			frames = TileLoader.loadAnimation(GameState.roleSmallBodies[0], GameState.roleSmallBodies[1]);
			GameState.party[GameState.leaderIndex].step = 1;
		} else {
			// roleBodies is indexed by id − 1, so id must start at 1.
			frames = TileLoader.loadAnimation(GameState.roleBodies[this.id - 1][0], GameState.roleBodies[this.id - 1][1]);
			GameState.party[GameState.leaderIndex].step = 3;

			// Outside the world map, followers are stacked on the leader and shown again; on the
			// world map their visibility is not changed here.
			for(i = 0; i < GameState.party.length; ++i) {
				if(i != GameState.leaderIndex) {
					GameState.party[i].setPosition(GameState.party[GameState.leaderIndex].x, GameState.party[GameState.leaderIndex].y);
					GameState.party[i].visible = true;
				}
			}
		}

		((AnimatedActor)GameState.party[GameState.leaderIndex]).setFrame(0);
		((AnimatedActor)GameState.party[GameState.leaderIndex]).animations = frames;
		((AnimatedActor)GameState.party[GameState.leaderIndex]).setAttackEnabled(true);
		// Undoes takeOff's layer move, so the leader again collides and sorts with other sprites.
		if(Game.instance.scene.topLayer != null) {
			Game.instance.scene.topLayer.remove(GameState.party[GameState.leaderIndex]);
		}

		if(Game.instance.scene.spriteLayer != null) {
			Game.instance.scene.spriteLayer.add(GameState.party[GameState.leaderIndex]);
		}
	}

	/**
	 * Plays once without looping and calls setEventState(2) once the last frame is reached.
	 */
	public void advanceAnimation() {
		if(this.animating) {
			if(this.frameIndex < this.frameCount() - 1) {
				this.nextFrameClamped();
			} else {
				// While animating stays true, this event is sent again on every later call.
				Game.instance.scene.setEventState(2);
			}
		}
	}

	/**
	 * Stops on the last frame instead of wrapping as nextFrame does.
	 */
	public void nextFrameClamped() {
		byte previous;
		if((previous = this.frameIndex) < this.frameCount() - 1) {
			++this.frameIndex;
		}

		if(previous != this.frameIndex) {
			this.computeCell();
		}
	}

}
