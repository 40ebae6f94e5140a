/*
 * Boots the game in two steps. The first startApp records the MIDlet and hands off to a
 * BattleCanvas splash. startGame later loads the config and scene text, shows a MainCanvas and
 * runs it on its own thread. destroyApp goes through shutdown, which ends that loop and stops the
 * music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash, then starts the main canvas. Holds the config flags.
 */
public final class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public boolean cutMapImg, cutSpLibImg, cutImg, useBackLayerCache, cacheFullScene, useEnemyFlash,
			unloadBeforeBattle, clearBackLayerCache, moreSleep, allowDebug, useAreaCopy, allowMusic,
			notUseMusicClose, characterCollision;
	public String model;
	public boolean musicOn;
	public boolean debug;
	public boolean pointerEnabled;

	protected void startApp() {
		// A MIDlet resumed after a pause gets startApp again, so this guard stops a second canvas
		// from starting.
		if (instance == null) {
			instance = this;
			new BattleCanvas(this).start2();
		}
	}

	//闪屏结束
	public void finishSplash() {
		System.gc();
	}

	public void startGame() {
		GameState.loadConfig();
		GameState.loadSceneText();
		MainCanvas canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	//离开游戏时停止主循环和音乐
	public void shutdown() {
		if (MainCanvas.screen != null) {
			MainCanvas.screen.running = false;
			MainCanvas.screen.session.stopMusic();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		shutdown();
	}
}
