import javax.microedition.lcdui.Graphics;

/**
 * The play session: stage state (title, field, menu), the field world of the current scene and
 * the battle in progress. Game.instance and Game.app are the main canvas that owns it.
 */
public final class Game {
	public static MainCanvas instance;
	public static MainCanvas app;

	// 0 title, 2 in game
	public int phase;
	// 0 leaving, 1 field, 3 menu
	public int state = 1;
	public GameMenuScreen menu;
	public int saveFlag;
	public int exitFlag;
	public MusicPlayer musicPlayer;
	public boolean showMenu, battleMode, showDialog, skipRevive;
	public BattleCanvas battle;

	// World of the current scene
	public boolean noClip, busy, ready;
	public int mode;
	public int layoutMode;
	public int cameraX, cameraY;
	public short mapWidth, mapHeight;
	public Layer spriteLayer, topLayer;
	public ErrandMenu errandMenu;
	// 进行中的任务：接取时设置，领奖或战败时清除
	public ErrandMenu questState;
	// Event state reported by sprites: 0 free play, 2 animation done, 6 scripted walk done
	public int eventState;
	private short[][] starts;
	private short[][] exits;

	public void setPhase(int phase) {
		this.phase = phase;
	}

	//回到标题画面
	public void startScreen() {
		phase = 0;
		state = 1;
		stopMusic();
	}

	public void resetStage() {
		menu = null;
		battle = null;
		errandMenu = null;
		ready = false;
		spriteLayer = null;
		topLayer = null;
		Walls.walls = null;
	}

	public void startMusic() {
		if (GameMIDlet.instance.musicOn && GameState.music != null) {
			if (musicPlayer == null) {
				musicPlayer = new MusicPlayer();
			}
			musicPlayer.setMusic(GameState.music);
			musicPlayer.setLoopCount(-1);
			musicPlayer.setVolume(100);
			musicPlayer.play();
		}
	}

	public void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.close();
		}
	}

	public void setEventState(int n) {
		eventState = n;
	}

	//任务菜单关闭后继续游戏
	public void resumeField() {
		if (errandMenu != null) {
			errandMenu.visible = false;
		}
		state = 1;
		ScreenManager.setScreen(1);
	}

	public void setArea(byte area) {
		enterScene(area, Player.entryPoint);
	}

	/**
	 * Loads scene sc and its map, and puts the party at entry point pos (1-based).
	 */
	public boolean enterScene(int sc, int pos) {
		if (!GameState.loadScene(sc)) {
			return false;
		}
		GameState.currentScene = (byte) sc;
		GameState.visitedScenes[sc - 1] = 1;
		String map = CollisionUtil.readText("/map/" + GameState.sceneName + ".txt");
		mapWidth = CollisionUtil.parseShortField(map, "width");
		mapHeight = CollisionUtil.parseShortField(map, "height");
		mode = CollisionUtil.getByte(map, "mode");
		noClip = CollisionUtil.getByte(map, "noClip") == 1;
		GameState.encounterRate = CollisionUtil.parseInt(map, "encounterRate");
		short[][] w = CollisionUtil.parseShortTable(map, "wall:", "end", "=");
		Walls.walls = new Rect[w == null ? 0 : w.length];
		for (int i = 0; i < Walls.walls.length; i++) {
			Walls.walls[i] = new Rect(w[i][0], w[i][1], w[i][2], w[i][3]);
		}
		starts = CollisionUtil.parseShortTable(map, "start:", "end", "=");
		exits = CollisionUtil.parseShortTable(map, "exit:", "end", "=");
		// 停止旧场景精灵的巡逻计时器
		for (int i = 0; spriteLayer != null && i < spriteLayer.sprites.length; i++) {
			if (spriteLayer.sprites[i] instanceof Enemy) {
				((Enemy) spriteLayer.sprites[i]).stopPath();
			}
		}
		spriteLayer = new Layer();
		topLayer = new Layer();
		String[][] rows = CollisionUtil.parseStringTable(map, "sprite:", "end", "=");
		for (int i = 0; rows != null && i < rows.length; i++) {
			spriteLayer.add(createSprite(rows[i]));
		}
		// event: id=kind,args; an event not played yet runs once
		rows = CollisionUtil.parseStringTable(map, "event:", "end", "");
		for (int i = 0; rows != null && i < rows.length; i++) {
			int eq = rows[i][0].indexOf('=');
			int id = Integer.parseInt(rows[i][0].substring(0, eq));
			if (!GameState.isUnlocked(id)) {
				runEvent(Integer.parseInt(rows[i][0].substring(eq + 1)), rows[i]);
				GameState.addUnlockedId(id);
			}
		}
		Enemy leader = GameState.party[GameState.leaderIndex];
		if (leader.flying) {
			leader.land();
		}
		short[] start = starts[pos > 0 && pos <= starts.length ? pos - 1 : 0];
		leader.setPosition(start[0], start[1]);
		for (int i = 0; i < GameState.party.length; i++) {
			Enemy s = GameState.party[i];
			s.leftBound = 0;
			s.topBound = 0;
			s.rightBound = mapWidth;
			s.bottomBound = mapHeight;
			s.moving = false;
			s.encounterSteps = -1;
			spriteLayer.add(s);
		}
		leader.saveTrail();
		GameState.syncPartyPositions();
		updateCamera();
		eventState = 0;
		ready = true;
		state = 1;
		ScreenManager.setScreen(1);
		GameState.pickTip();
		startMusic();
		return true;
	}

	/**
	 * Kinds: 1 role r joins (1,r); 2 role r leaves (2,r); 3 sprite s walks to x,y and faces d
	 * (3,s,x,y,d); 4 sprite s goes to x,y (4,s,x,y); 5 sprite s patrols (5,s); 6 sprite s plays its
	 * animation once (6,s). s is the row number in the map's sprite: section, which is also the
	 * sprite's place in spriteLayer while the scene is entered.
	 */
	private void runEvent(int kind, String[] r) {
		int a = Integer.parseInt(r[1]);
		Enemy e = kind > 2 ? (Enemy) spriteLayer.sprites[a - 1] : null;
		if (kind == 1) {
			GameState.addPartyMember(a);
		} else if (kind == 2) {
			GameState.removePartyMember(a);
		} else if (kind == 3) {
			e.setTurn(Integer.parseInt(r[2]), Integer.parseInt(r[3]), Integer.parseInt(r[4]));
		} else if (kind == 4) {
			e.setGoal(Integer.parseInt(r[2]), Integer.parseInt(r[3]));
		} else if (kind == 5) {
			e.patrolStep();
		} else {
			e.animating = true;
		}
	}

	// type,x,y,...: 1 character (image,w,h,patrol; an .ani: ani,base,0,patrol), 2 blocker, 5 lever
	private Sprite createSprite(String[] row) {
		int type = Integer.parseInt(row[0]);
		int x = Integer.parseInt(row[1]);
		int y = Integer.parseInt(row[2]);
		Sprite s;
		if (type == 1) {
			Enemy e = row[3].endsWith(".ani") ? new AnimatedActor() : new Enemy(CollisionUtil.loadImage(row[3]), Integer.parseInt(row[4]), Integer.parseInt(row[5]));
			if (e instanceof AnimatedActor) {
				((AnimatedActor) e).animations = TileLoader.loadAnimation(row[3], row[4]);
			}
			e.setAttackEnabled(true);
			e.initFrames(0);
			e.step = 1;
			e.leftBound = (short) (x - 48);
			e.topBound = (short) (y - 48);
			e.rightBound = (short) (x + 48);
			e.bottomBound = (short) (y + 48);
			e.patrolling = Integer.parseInt(row[6]) == 1;
			s = e;
		} else if (type == 5) {
			s = new Lever(CollisionUtil.loadImage(row[3]));
		} else {
			s = new Sprite();
			s.hitWidth = (short) Integer.parseInt(row[3]);
			s.hitHeight = (short) Integer.parseInt(row[4]);
		}
		s.type = (byte) type;
		s.setPosition(x, y);
		if (s instanceof Enemy) {
			((Enemy) s).startPath();
		}
		return s;
	}

	/**
	 * One field tick: the leader walks while a direction key is held, the others run their
	 * trackers, scripted walks, goals and animations; an exit loads the next scene.
	 */
	public void updateField(int keys) {
		Enemy leader = GameState.party[GameState.leaderIndex];
		int dir = (keys & 2) != 0 ? 1 : (keys & 64) != 0 ? 0 : (keys & 4) != 0 ? 2 : (keys & 32) != 0 ? 3 : -1;
		if (dir >= 0) {
			leader.setDirection(dir);
			leader.moving = true;
			leader.walkStep();
		} else if (leader.moving) {
			leader.moving = false;
			leader.setFrame(0);
		}
		Sprite[] all = spriteLayer.sprites;
		for (int i = 0; i < all.length; i++) {
			if (!(all[i] instanceof Enemy) || GameState.isInParty(all[i])) {
				continue;
			}
			Enemy e = (Enemy) all[i];
			if (e.pathTracker != null) {
				e.followPath();
			}
			if (e.turnPending) {
				e.walkToTurn();
			}
			if (e.goalSet) {
				e.followGoal();
			}
			if (e.animating) {
				e.advanceAnimation();
			}
		}
		if (eventState == 2) {
			for (int i = 0; i < all.length; i++) {
				if (all[i] instanceof Enemy) {
					((Enemy) all[i]).animating = false;
				}
			}
			eventState = 0;
		}
		Rect box = leader.getHitBox();
		for (int i = 0; battle == null && exits != null && i < exits.length; i++) {
			short[] e = exits[i];
			if (CollisionUtil.intersects(box, new Rect(e[0], e[1], e[2], e[3]))) {
				enterScene(e[4], e[5]);
				return;
			}
		}
		updateCamera();
	}

	// 镜头跟着队头，不出地图
	private void updateCamera() {
		Enemy leader = GameState.party[GameState.leaderIndex];
		int w = GameState.screenWidth;
		int h = GameState.screenHeight;
		cameraX = Math.max(0, Math.min(leader.x - w / 2, mapWidth - w));
		cameraY = Math.max(0, Math.min(leader.y - h / 2, mapHeight - h));
	}

	//确定键：切换面前的机关
	public void useFront() {
		Rect front = GameState.party[GameState.leaderIndex].getFrontBox();
		for (int i = 0; front != null && i < spriteLayer.sprites.length; i++) {
			Sprite s = spriteLayer.sprites[i];
			// front is a point: one on the lever's edge counts too
			if (s.type == 5 && CollisionUtil.intersects(s.getHitBox(), new Rect(front.x - 1, front.y - 1, 2, 2))) {
				Lever l = (Lever) s;
				l.frameIndex = l.frameIndex == Lever.STATE_CLOSED ? Lever.STATE_OPEN : Lever.STATE_CLOSED;
			}
		}
	}

	public void paintField(Graphics g) {
		int w = GameState.screenWidth;
		int h = GameState.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.translate(-cameraX, -cameraY);
		g.setColor(0x3a6b35);
		g.fillRect(0, 0, mapWidth, mapHeight);
		g.setColor(0x6b5a3a);
		for (int i = 0; Walls.walls != null && i < Walls.walls.length; i++) {
			Rect r = Walls.walls[i];
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		spriteLayer.paint(g);
		topLayer.paint(g);
		g.translate(cameraX, cameraY);
		GameState.drawTip(g);
	}

	/**
	 * Starts a battle: an errand in progress fights its enemies with the boss at bossPos, any
	 * other encounter draws from the scene's pool.
	 */
	public void startEncounter() {
		BattleCanvas b = new BattleCanvas();
		if (GameState.currentErrand != 0 && ErrandMenu.enemyList != null) {
			byte[] ids = ErrandMenu.enemyList;
			if (ErrandMenu.bossId > 0) {
				ids = CollisionUtil.appendByte(ids, ErrandMenu.bossId);
				int p = Math.min(Math.max(ErrandMenu.bossPos - 1, 0), ids.length - 1);
				ids[ids.length - 1] = ids[p];
				ids[p] = ErrandMenu.bossId;
			}
			b.forcedEnemyIds = ids;
			b.hasQuestReward = true;
		}
		b.actors = GameState.getParty();
		if (!b.hasEnemyData()) {
			return;
		}
		GameState.party[GameState.leaderIndex].moving = false;
		stopMusic();
		battle = b;
		b.startIntro();
		ScreenManager.setScreen(0);
	}

	/**
	 * Leaves the battle: a win returns to the field where the party stood (an errand win gives
	 * its prizes), a defeat returns to town with half the money.
	 */
	public void endBattle(boolean won) {
		// A flight gives no prizes.
		boolean fled = battle.partyFled;
		battle.releaseBattle();
		battle = null;
		battleMode = false;
		if (won) {
			if (GameState.currentErrand != 0 && !fled) {
				ErrandMenu.applyPrizes();
				questState = null;
				GameState.errandActive = 0;
				// 场景恢复自己的敌人
				GameState.loadScene(GameState.currentScene);
			}
			ScreenManager.setScreen(1);
			startMusic();
		} else {
			GameState.halveMoneyAndRestore();
			GameState.currentErrand = 0;
			GameState.errandActive = 0;
			questState = null;
			enterScene(GameState.liveBackScene, GameState.liveBackPos);
		}
	}
}
