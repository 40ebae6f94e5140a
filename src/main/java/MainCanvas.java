/*
 * Runs the game loop on its own thread while the event thread only queues key codes. Each step
 * drains that queue through handleKey, which routes keys to the title, battle, menu, errand menu
 * or field controls by stage's phase, battle and state. It then paints the one screen those same
 * fields select. Both paths read and change the shared stage and GameState statics, and step is
 * synchronized.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The main canvas and its loop: title, field, menus and battle. Key presses are queued by the
 * event thread and handled by the loop.
 */
public final class MainCanvas extends GameScreen implements Runnable {
	public static MainCanvas screen;
	public int width;
	public int height;
	public int tick;
	// One session: stage, world and scene
	public Game stage;
	public Game session;
	public Game scene;
	public boolean running = true;
	private Vector keyQueue = new Vector();
	private int titleCursor;

	public MainCanvas() {
		width = screenWidth;
		height = screenHeight;
		// All three references point at one Game, and the constructor publishes this canvas
		// through Game's static fields.
		stage = session = scene = new Game();
		screen = Game.instance = Game.app = this;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			step();
			// The frame budget is 60 ms, or 100 ms with moreSleep, minus the time step took; a 70
			// ms step on a 60 ms budget gives -10, so the floor of 5 ms applies.
			long left = (GameMIDlet.instance.moreSleep ? 100 : 60) - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(left, 5));
			} catch (InterruptedException e) {
			}
		}
	}

	//一帧：处理按键，更新，绘制
	public synchronized void step() {
		tick++;
		// Queued keys are handled before the field update and paint, so their effect shows in this
		// same frame.
		while (!keyQueue.isEmpty()) {
			int key = ((Integer) keyQueue.elementAt(0)).intValue();
			keyQueue.removeElementAt(0);
			handleKey(key);
		}
		int keys = consumePressedKeys();
		Graphics g = getBufferGraphics();
		if (stage.phase == 0) {
			paintTitle(g);
		} else if (stage.battle != null) {
			stage.battle.paintBattle(g);
		} else if (stage.state == 3 && stage.menu != null) {
			stage.menu.paint(g);
		} else if (stage.ready) {
			// The field moves only in state 1 with no visible errand menu, so an open errand menu
			// freezes it while still being drawn.
			if (stage.state == 1 && (stage.errandMenu == null || !stage.errandMenu.visible)) {
				stage.updateField(keys);
			}
			// The battle is checked again after the update, so the field is not painted in a frame
			// where one has just been set.
			if (stage.battle == null) {
				stage.paintField(g);
			}
			if (stage.errandMenu != null) {
				stage.errandMenu.render(g);
			}
		}
		repaint();
		serviceRepaints();
	}

	public void keyPressed(int key) {
		super.keyPressed(key);
		// The key is handled later on the loop thread at the next step, not here.
		keyQueue.addElement(new Integer(key));
	}

	public void pointerPressed(int x, int y) {
		KeyHandler.handleTouch(x, y);
	}

	private void handleKey(int key) {
		int action = KeyMapper.toAction(key);
		if (stage.phase == 0) {
			titleKey(action);
		} else if (stage.battle != null) {
			battleKey(action);
		} else if (stage.state == 3) {
			// The game menu is the only screen here that gets the raw key code rather than the
			// mapped action.
			KeyHandler.handleKey(key);
		} else if (stage.errandMenu != null && stage.errandMenu.visible) {
			errandKey(action);
		} else if (stage.ready && stage.state == 1) {
			Enemy leader = GameState.party[GameState.leaderIndex];
			if (action == Canvas.FIRE) {
				stage.useFront();
			} else if (action == KeyMapper.backKey) {
				stage.menu = new GameMenuScreen();
				stage.state = 3;
			} else if (action == KeyMapper.altFireKey && GameState.allowFly) {
				if (leader.flying) {
					leader.landIfClear();
				} else {
					leader.takeOff();
				}
			} else if (action == KeyMapper.altFireKey && stage.mode != 2) {
				stage.errandMenu = new ErrandMenu();
				stage.errandMenu.visible = true;
			}
		}
	}

	private void errandKey(int action) {
		ErrandMenu m = stage.errandMenu;
		if (action == Canvas.UP) {
			m.moveUp();
		} else if (action == Canvas.DOWN) {
			m.moveDown();
		} else if (action == KeyMapper.backKey) {
			m.cancel();
		} else if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
			// Level 4 is the accept prompt, where choice 0 accepts and any other choice cancels.
			if (m.menuLevel == 4 && m.promptChoice == 0) {
				// 接受任务，前往任务地图
				GameState.acceptedIds = CollisionUtil.appendByte(GameState.acceptedIds, m.errandId);
				GameState.errandActive = 1;
				stage.questState = m;
				ErrandMenu.changeScene();
			} else if (m.menuLevel == 4) {
				m.cancel();
			} else {
				m.confirm();
			}
		}
	}

	private boolean hasSave() {
		String[] names = RecordStore.listRecordStores();
		// A null list from listRecordStores ends the loop and counts as no save.
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(GameState.saveStoreName)) {
				return true;
			}
		}
		return false;
	}

	private void titleKey(int action) {
		if (action == Canvas.UP || action == Canvas.DOWN) {
			// With a save, up and down toggle the cursor between 0 and 1; without one it stays at
			// 0.
			titleCursor = hasSave() ? 1 - titleCursor : 0;
		} else if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
			GameState.resetState();
			stage.resetStage();
			if (titleCursor == 0) {
				GameState.loadNewGame();
				stage.setPhase(2);
				stage.enterScene(GameState.defaultScene, 1);
			} else {
				GameState.loadSavedGame();
				stage.setPhase(2);
				stage.enterScene(GameState.currentScene, 1);
				// For a loaded game the leader is placed from its saved role state after the scene
				// is entered, and the trail is saved only after position and direction are set.
				RoleState rs = GameState.findRoleState(GameState.party[GameState.leaderIndex].id);
				GameState.party[GameState.leaderIndex].setPosition(rs.posX, rs.posY);
				GameState.party[GameState.leaderIndex].setDirection(rs.direction);
				GameState.party[GameState.leaderIndex].saveTrail();
				GameState.syncPartyPositions();
			}
		}
	}

	private void paintTitle(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		String[] items = hasSave() ? new String[] { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f" }
				: new String[] { "\u65b0\u6e38\u620f" };
		for (int i = 0; i < items.length; i++) {
			// The selected entry is drawn yellow, the others white.
			g.setColor(i == titleCursor ? 0xffff00 : 0xffffff);
			g.drawString(items[i], screenWidth / 2, screenHeight / 2 + i * 24, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void battleKey(int action) {
		BattleCanvas b = stage.battle;
		// Commands are read only in battle state 1 and phase 1; phases 4 and 5 advance one message
		// per key and end the battle as won or lost after the last one.
		if (b.battleState == 1 && b.battlePhase == 1) {
			commandKey(b, action);
		} else if (b.battlePhase == 4) {
			if (++b.resultIndex >= b.resultMessages.length) {
				stage.endBattle(true);
			}
		} else if (b.battlePhase == 5) {
			if (++b.loseIndex >= b.loseMessages.length) {
				stage.endBattle(false);
			}
		} else if (b.battlePhase == 8) {
			if (action == Canvas.LEFT || action == Canvas.RIGHT) {
				// The choice toggles between 0 and 1.
				b.confirmChoice = (byte) (1 - b.confirmChoice);
			} else if (action == Canvas.FIRE) {
				b.onConfirm();
			}
		}
	}

	// 指令输入，menuMode：0 指令环，1 攻击目标，2 魔石，21 魔石目标，3 道具，31 道具目标
	private void commandKey(BattleCanvas b, int action) {
		Enemy a = b.actors[b.activeActorIndex];
		int dir = action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : 0;
		boolean fire = action == Canvas.FIRE || action == KeyMapper.altFireKey;
		boolean back = action == KeyMapper.backKey;
		int mode = b.menuMode;
		if (mode == 0) {
			if (dir < 0) {
				b.selectPrevItem();
			} else if (dir > 0) {
				b.selectNextItem();
			} else if (fire && b.menuCursor == 0) {
				// Attack starts on the first alive enemy, and skills and items are offered only
				// when their data exists.
				a.targets = new byte[] { b.getAliveEnemyIds()[0] };
				b.menuMode = 1;
			} else if (fire && b.menuCursor == 1 && a.rawData != null) {
				a.selectedSkill = 0;
				b.menuMode = 2;
			} else if (fire && b.menuCursor == 2 && b.usableItemIndices != null) {
				b.itemCursor = 0;
				b.itemPageOffset = 0;
				b.menuMode = 3;
			} else if (fire && b.menuCursor == 3) {
				// 逃跑：立即回到原地，没有奖励
				b.partyFled = true;
				stage.endBattle(true);
			}
		} else if (mode == 1 || mode == 21 || mode == 31) {
			// Left and right retarget only single-target selections; an all-target list is left as
			// built.
			if (dir != 0 && a.targets.length == 1) {
				a.targets[0] = nextAlive(b, a.targets[0], dir);
			} else if (fire) {
				// The action type is 0 for attack, 1 for skill and 2 for item.
				a.actionType = (byte) (mode == 1 ? 0 : mode == 21 ? 1 : 2);
				nextActor(b);
			} else if (back) {
				// Integer division maps back from 21 to 2 and from 31 to 3.
				b.menuMode = (byte) (mode == 1 ? 0 : mode / 10);
			}
		} else if (mode == 2) {
			// Skill ids in rawData start at 1, so id indexes the skill tables from 0.
			int id = a.rawData[a.selectedSkill] - 1;
			if (dir != 0) {
				// The selection wraps; with 3 skills, 0 plus -1 gives (0 - 1 + 3) % 3 = 2.
				a.selectedSkill = (byte) ((a.selectedSkill + dir + a.rawData.length) % a.rawData.length);
			} else if (fire && (a.stats[5] < b.skillMp[id] || a.stats[7] < b.skillAp[id])) {
				b.floatingMessage = a.stats[5] < b.skillMp[id] ? "MP\u4e0d\u8db3" : "AP\u4e0d\u8db3";
				b.messageTimer = 50;
				b.messageShowing = true;
			} else if (fire) {
				// skillAim 1 敌人，2 队友；skillRange 1 单体，2 全体
				boolean all = b.skillRanges[id] == 2;
				a.targets = b.skillAims[id] == 2 ? (all ? partyIds(b) : new byte[] { b.activeActorIndex })
						: all ? b.getAliveEnemyIds() : new byte[] { b.getAliveEnemyIds()[0] };
				b.menuMode = 21;
			} else if (back) {
				b.menuMode = 0;
			}
		} else if (mode == 3) {
			int n = b.usableItemIndices.length;
			if (dir != 0) {
				b.itemCursor = (byte) ((b.itemCursor + dir + n) % n);
				// The page shows five rows, so the offset keeps the cursor within offset to offset
				// + 4; with 8 items, wrapping from 0 to 7 sets the offset to 3.
				if (b.itemCursor < b.itemPageOffset) {
					b.itemPageOffset = b.itemCursor;
				} else if (b.itemCursor > b.itemPageOffset + 4) {
					b.itemPageOffset = (byte) (b.itemCursor - 4);
				}
			} else if (fire) {
				// itemTarget 2：作用于全体敌人，否则作用于队友
				a.selectedItem = b.itemCursor;
				// The first entry of an item row is its id, which starts at 1.
				int item = GameState.items[b.usableItemIndices[b.itemCursor]][0];
				a.targets = GameState.itemTargets[item - 1] == 2 ? b.getAliveEnemyIds() : new byte[] { b.activeActorIndex };
				b.menuMode = 31;
			} else if (back) {
				b.menuMode = 0;
			}
		}
	}

	// 下一个活着的目标（敌人为 10 + 位置）
	private static byte nextAlive(BattleCanvas b, int cur, int dir) {
		// Enemies are encoded as 10 plus their index and party members as their index.
		boolean enemy = cur >= 10;
		int n = enemy ? b.enemyStats.length : b.actors.length;
		int i = enemy ? cur - 10 : cur;
		// The loop moves at least one step and stops at the first living target; if none is alive,
		// n steps bring it back to the start.
		for (int k = 0; k < n; k++) {
			i = (i + dir + n) % n;
			if ((enemy ? b.enemyStats[i][0] : b.actors[i].stats[3]) > 0) {
				break;
			}
		}
		return (byte) (enemy ? i + 10 : i);
	}

	private static byte[] partyIds(BattleCanvas b) {
		byte[] ids = new byte[b.actors.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (byte) i;
		}
		return ids;
	}

	// 下一个活着的队员选择指令；全员选完后开始回合
	private static void nextActor(BattleCanvas b) {
		// The next actor starts again at the command ring with cursor 0.
		b.menuMode = 0;
		b.menuCursor = 0;
		// Actors are chosen in actorOrder, and those with stats[3] at or below 0 are skipped.
		for (int i = b.actorCursor + 1; i < b.actorOrder.length; i++) {
			if (b.actors[b.actorOrder[i]].stats[3] > 0) {
				b.actorCursor = (byte) i;
				b.activeActorIndex = b.actorOrder[i];
				return;
			}
		}
		b.turnIndex = 0;
		b.nextTurn();
	}
}
