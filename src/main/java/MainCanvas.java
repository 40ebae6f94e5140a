import java.util.Vector;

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
		stage = session = scene = new Game();
		screen = Game.instance = Game.app = this;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			step();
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
			if (stage.state == 1 && (stage.errandMenu == null || !stage.errandMenu.visible)) {
				stage.updateField(keys);
			}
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
			KeyHandler.handleKey(key);
		} else if (stage.errandMenu != null && stage.errandMenu.visible) {
			errandKey(action);
		} else if (stage.ready && stage.state == 1) {
			Enemy leader = GameState.party[GameState.leaderIndex];
			if (action == 8) {
				stage.useFront();
			} else if (action == KeyMapper.fireKey) {
				stage.menu = new GameMenuScreen();
				stage.state = 3;
			} else if (action == KeyMapper.altFireKey && GameState.allowFly) {
				if (leader.chasing) {
					leader.switchToField();
				} else {
					leader.switchToBattle();
				}
			} else if (action == KeyMapper.altFireKey && stage.mode != 2) {
				stage.errandMenu = new ErrandMenu();
				stage.errandMenu.visible = true;
			}
		}
	}

	private void errandKey(int action) {
		ErrandMenu m = stage.errandMenu;
		if (action == 1) {
			m.moveUp();
		} else if (action == 6) {
			m.moveDown();
		} else if (action == KeyMapper.fireKey) {
			m.cancel();
		} else if (action == 8 || action == KeyMapper.altFireKey) {
			if (m.menuLevel == 4 && m.promptChoice == 0) {
				// 接受任务，前往任务地图
				GameState.acceptedIds = CollisionUtil.appendByte(GameState.acceptedIds, m.errandId);
				GameState.legacyFlag = 1;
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
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(GameState.saveStoreName)) {
				return true;
			}
		}
		return false;
	}

	private void titleKey(int action) {
		if (action == 1 || action == 6) {
			titleCursor = hasSave() ? 1 - titleCursor : 0;
		} else if (action == 8 || action == KeyMapper.altFireKey) {
			GameState.resetState();
			stage.resetStage();
			if (titleCursor == 0) {
				GameState.loadNewGame();
				GameState.saveRevision = GameState.defaultScene;
				stage.setPhase(2);
				stage.enterScene(GameState.defaultScene, 1);
			} else {
				GameState.loadSavedGame();
				stage.setPhase(2);
				stage.enterScene(GameState.saveRevision, 1);
				RoleState rs = GameState.findRoleState(GameState.party[GameState.leaderIndex].id);
				GameState.party[GameState.leaderIndex].setPosition(rs.posX, rs.posY);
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
			g.setColor(i == titleCursor ? 0xffff00 : 0xffffff);
			g.drawString(items[i], screenWidth / 2, screenHeight / 2 + i * 24, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void battleKey(int action) {
		BattleCanvas b = stage.battle;
		if (b.battlePhase == 4) {
			if (++b.resultIndex >= b.resultMessages.length) {
				stage.endBattle(true);
			}
		} else if (b.battlePhase == 5) {
			if (++b.loseIndex >= b.loseMessages.length) {
				stage.endBattle(false);
			}
		} else if (b.battlePhase == 7) {
			stage.battle = null;
			stage.startScreen();
		} else if (b.battlePhase == 8) {
			if (action == 2 || action == 5) {
				b.confirmChoice = (byte) (1 - b.confirmChoice);
			} else if (action == 8) {
				b.onConfirm();
			}
		}
	}
}
