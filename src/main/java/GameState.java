/*
 * Holds the whole game session in static fields, along with the code that builds, changes and
 * saves it. A new game is built from text tables (actor, scene, role, item, crystal, equip) read
 * through CollisionUtil. A saved game is restored from two record stores. One holds a small header
 * record with key items, coins, difficulty and bag sizes. The other holds the full record, which
 * saveGame writes and readGame reads in the same field order. Party members are created from role
 * rows, their stats are cached per role in RoleState, and followers are placed on the leader's
 * trail.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every member is static, so there is one session per process and any screen can read or change it
 * directly; methods here rely on the fields below being set in the right order (for example party
 * before leaderIndex is used).
 */
public final class GameState {
	/**
	 * Screen size in pixels, used by drawTip and drawProgressBar for clipping and centring.
	 */
	public static short screenWidth = 240;
	public static short screenHeight = 320;
	/**
	 * Story stage; loadScene looks up the scene key "phase" plus this value, and saveGame writes
	 * it as the first byte of the record.
	 */
	public static byte phase = 1;
	public static String sceneName;
	public static byte defaultScene;
	public static byte currentScene;
	/**
	 * Enemy ids for the loaded scene, taken either from the scene table row or from
	 * ErrandMenu.enemyList while an errand is active.
	 */
	public static byte[] sceneEnemies;
	public static byte enemyCount;
	public static boolean allowFly;
	public static String music;
	public static String battleBack;
	/**
	 * Party sprites in order; addToParty grows it by one and removeFromParty shrinks it by one, so
	 * its length is always the member count.
	 */
	public static Enemy[] party;
	/**
	 * Role ids of the party, persisted by saveGame and replayed through addPartyMember on load;
	 * addToParty never adds an id twice.
	 */
	public static byte[] partyIds;
	/**
	 * Rows of {itemId, count}; addItem keeps count at 99 or below and removeItem deletes rows
	 * whose count reaches 0.
	 */
	public static short[][] items;
	public static short[] equipIds;
	/**
	 * Index into party of the leader whose trail the followers walk; several methods index
	 * party[leaderIndex] without a bounds check.
	 */
	public static byte leaderIndex;
	/**
	 * Pixel gap wanted between party members; updateFollowerSpacing turns it into followerSpacing,
	 * a number of trail steps.
	 */
	public static byte followerDistance = 15;
	public static byte followerSpacing = 0;
	public static int money;
	/**
	 * Rows of 9 shorts per owned crystal as built by addCrystal: [0] crystal table index, [1] set
	 * to 1, [2] base, [3] skill id, [4] and [5] level, [6] 0, [7] carried flag, [8] 20.
	 */
	public static short[][] crystals;
	/**
	 * When true, addHp skips the 999 cap on current and maximum value.
	 */
	public static boolean unlimitedStats;
	public static boolean uncappedDamage;
	/**
	 * Bag slots holding positions in equipIds, -1 meaning empty; removeEquipId shifts them down so
	 * they keep pointing at the same entries.
	 */
	public static byte[] bagSlots;
	public static byte bagSize = 1;
	public static byte[] flags;
	public static short[] specialItems;
	public static short[] rareItems;
	public static short[] trophies;
	public static short[] secrets;
	/**
	 * Lazily loaded equip table: column 0 is the effect code and column 1 a secondary value,
	 * indexed by equip id minus 1.
	 */
	public static short[][] equipEffects;
	public static short[][] equipAddSubs;
	public static short[] unlockedIds;
	public static String[] roleNames;
	public static String[] roleFaces;
	public static String[][] roleBodies;
	public static String[] roleSmallBodies;
	public static String[] roleFlyBodies;
	public static String[] roleSmallFlyBodies;
	/**
	 * Per-role stat cache keyed by roleId; loadRoleState reuses an entry's stats array, and
	 * saveGame writes every entry.
	 */
	public static RoleState[] roleStates;
	/**
	 * Set by readGame after loading any store other than the win store.
	 */
	public static boolean isOldSave;
	public static boolean hasNewSave;
	public static String battleMusic = null;
	public static String winMusic = null;
	public static String loseMusic = null;
	public static int battleVolume = 100;
	public static int winVolume = 100;
	public static int loseVolume = 100;
	/**
	 * Store holding the full save record written by saveGame.
	 */
	public static String saveStoreName = "TalesOfHero";
	/**
	 * Store holding the single header record written by writeHeaderRecord and read before either
	 * load path.
	 */
	public static String smsSaveStoreName = "TalesOfHeroSms";
	public static String winSaveStoreName = "TalesOfHeroWin";
	public static String[] itemNames;
	public static byte[] itemTypes;
	public static byte[] itemTargets;
	public static String[] itemNotes;
	public static int[] itemBuyPrices;
	public static byte[] itemIcons;
	/**
	 * Read from the scene table only while still 0, so a value restored by readGame is not
	 * overwritten by loadScene.
	 */
	public static short liveBackScene;
	public static byte liveBackPos;
	public static short worldmapScene;
	public static boolean useTouchScreen;
	public static byte errandActive;
	/**
	 * One flag per scene, nonzero once visited; its length is the divisor in visitedPercent.
	 */
	public static byte[] visitedScenes;
	/**
	 * One flag per crystal table index, set by addCrystal and counted by crystalOwnedPercent.
	 */
	public static byte[] crystalOwned;
	/**
	 * Stays 0 until loadNewGame hands out the starting coins, then 1; it is kept in the header
	 * record so the grant happens only once.
	 */
	public static byte initialized;
	public static int coins;
	public static byte difficulty;
	public static short levelCap = 30;
	public static byte saveVersion = 0;
	/**
	 * Key item bytes, written to both the header record and the full record.
	 */
	public static byte[] keyItems;
	public static String[] crystalNames;
	public static byte[] crystalTypes;
	public static byte[] crystalSeries;
	public static byte[][] crystalBases;
	public static short[][] crystalSubs;
	public static String[] crystalNotes;
	public static int[] crystalBuyPrices;
	public static byte[][] compoundCrystals;
	public static byte[][] seriesLists;
	/**
	 * Bag slots holding row indexes into crystals, -1 meaning empty; removeCrystal shifts them
	 * down when a row is removed.
	 */
	public static short[] bagSlotIds;
	public static byte bagSlotCount = 2;
	/**
	 * One reward entry per errand text file; resetState sizes it by counting errand files.
	 */
	public static short[] errandRewarded;
	// shop category labels, set by GameMenuScreen when the shop opens
	public static String[] shopCategories;
	public static byte[] mapFlags;
	public static byte[] areaFlags;
	/**
	 * Shared generator for crystal skill and level rolls in randomBetween.
	 */
	public static Random random = new Random();
	public static String[] tips;
	/**
	 * Tip text scrolling across the screen, or null when no tip is shown; tipX is its current left
	 * edge.
	 */
	public static String currentTip;
	public static short tipX;
	// Exp multiplier, and the battles left at that rate
	public static int expMultiple = 1;
	public static int expBattlesLeft;
	// Errands taken, and the one in progress (0 none)
	public static byte[] acceptedIds;
	public static byte currentErrand;
	// >0 arms the leader's encounter countdown; set by the scene
	public static int encounterRate;
	// Saving is allowed only while 0
	public static byte saveState;

	/**
	 * Builds a fresh session: header data first, then the visited and crystal arrays, the starting
	 * party, the starting inventory from actor.txt, the bags, leader stats, money and the one-time
	 * coin grant.
	 */
	public static void loadNewGame() {
		// 从存档器里读取有用的个人相关的，平台相关的设置
		readHeaderRecord(smsSaveStoreName);
		System.out.println(initialized);
		System.out.println(coins);

		if (GameMIDlet.instance.debug) {
			System.out.println("读取新游戏数据");
		}
		// These models get a 24-entry visited array. All others use ErrandMenu.visitedSceneCount entries.
		if (GameMIDlet.instance.model.equals("L6") || GameMIDlet.instance.model.equals("L7")
				|| GameMIDlet.instance.model.equals("E398")
				|| GameMIDlet.instance.model.equals("N6230i")
				|| GameMIDlet.instance.model.equals("K1")) {
			visitedScenes = new byte[24];
		} else {
			visitedScenes = new byte[ErrandMenu.visitedSceneCount];
		}

		// 82 flags, one per crystal table index, because addCrystal writes crystalOwned[id] below.
		crystalOwned = new byte[82];

		// 玩家初始携带精灵
		byte[] startParty = { 1 };
		// Must be set before addPartyMember, since addToParty and syncPartyPositions index
		// party[leaderIndex].
		leaderIndex = 0;
		for (int i = 0; i < startParty.length; i++) {
			addPartyMember(startParty[i]);
		}
		phase = 1;

		String actorAll = CollisionUtil.readText("/txt/actor.txt");

		// Starting items, equipment and crystals each come from their own "name:" ... "end"
		// section of actor.txt.
		items = CollisionUtil.parseShortTable(actorAll, "item:", "end", "=");
		equipIds = CollisionUtil.parseShortMulti(actorAll, "equip:", "end", "=");
		byte[] crystalIds = CollisionUtil.parseBytes(actorAll, "crystal:", "end", "=");
		// Cleared so addCrystal starts a new table; crystal ids in actor.txt are 1-based, hence
		// the minus 1 below.
		crystals = null;
		for (int i = 0; i < crystalIds.length; i++) {
			addCrystal(crystalIds[i] - 1);
		}
		// Arrays are created only when missing and when the size is nonzero, then every slot is
		// set to -1, the empty marker.
		if (bagSlots == null && bagSize != 0) {
			bagSlots = new byte[bagSize];
		}
		for (int i = 0; i < bagSlots.length; i++) {
			bagSlots[i] = -1;
		}
		if (bagSlotIds == null && bagSlotCount != 0) {
			bagSlotIds = new short[bagSlotCount];
		}
		for (int i = 0; i < bagSlotIds.length; i++) {
			bagSlotIds[i] = -1;
		}
		byte[] bagIds;
		// The bag section lists 1-based crystal ids. For bag entry i, each crystal row whose
		// stored index plus 1 equals that id puts its row number in bagSlotIds[i] and gets [7] set
		// to 1; for example bag id 3 matches the row whose [0] is 2. When several rows match, the
		// last one stays in the slot.
		if ((bagIds = CollisionUtil.parseBytes(actorAll, "bag:", "end", "=")) != null) {
			for (int i = 0; i < bagIds.length; i++) {
				for (int j = 0; j < crystals.length; j++) {
					if (bagIds[i] == crystals[j][0] + 1) {
						bagSlotIds[i] = (byte) j;
						crystals[j][7] = 1;
					}
				}
			}
		}

		// Stats are recalculated first so bonus slots 16 to 18 are current. Each bonus of 0 or
		// more is then added to the matching current value 3, 5 or 7; for example stats[3] 100
		// with stats[16] 20 gives 120.
		GameMenuScreen.recalculateRoleStats(party[leaderIndex]);

		if (party[leaderIndex].stats[16] >= 0) {
			party[leaderIndex].stats[3] += party[leaderIndex].stats[16];
		}
		if (party[leaderIndex].stats[17] >= 0) {
			party[leaderIndex].stats[5] += party[leaderIndex].stats[17];
		}
		if (party[leaderIndex].stats[18] >= 0) {
			party[leaderIndex].stats[7] += party[leaderIndex].stats[18];
		}

		// Money comes from the plain "money" entry of actor.txt.
		money = CollisionUtil.parseInt(actorAll, "money");

		// Coins are granted only when both stored values are 0; setting initialized to 1 stops a
		// later new game from granting again once the header is saved.
		if (coins == 0 && initialized == 0) {
			coins = 10000;
			initialized = 1;
		}
		if (GameMIDlet.instance.debug) {
			System.out.println("读取新游戏数据完成");
		}
		// A new game starts with the leader inactive; addItem or loadSavedGame turn it on when
		// item 38 is held.
		party[leaderIndex].active = false;
	}

	/**
	 * Restores a saved session: header record, then the full record, then the party rebuilt from
	 * the restored partyIds.
	 */
	public static void loadSavedGame() {
		readHeaderRecord(smsSaveStoreName);
		// Set before the party is rebuilt, because addToParty works on party[leaderIndex].
		leaderIndex = 0;
		readGame(saveStoreName);
		// addPartyMember finds the id already in partyIds, so it does not append it a second time
		// while this loop walks the array.
		for (int i = 0; i < partyIds.length; i++) {
			addPartyMember(partyIds[i]);
		}
		GameMenuScreen.recalculateRoleStats(party[leaderIndex]);
		// The leader is active only if item 38 is in the restored inventory, the same rule addItem
		// applies when the item is gained.
		party[leaderIndex].active = false;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i][0] == 38) {
					party[leaderIndex].active = true;
				}
			}
		}
	}

	/**
	 * Like loadSavedGame but without reading the header record, and the leader is always made
	 * active.
	 */
	public static void loadDefaultGame() {
		leaderIndex = 0;
		readGame(saveStoreName);
		for (int i = 0; i < partyIds.length; i++) {
			addPartyMember(partyIds[i]);
		}
		GameMenuScreen.recalculateRoleStats(party[leaderIndex]);
		party[leaderIndex].active = true;
	}

	/**
	 * Loads scene-wide defaults, battle music and volumes, role names and pictures, and the tip
	 * list; createRole needs roleNames from here.
	 */
	public static void loadSceneText() {
		String sceneAll = CollisionUtil.readText("/txt/scene.txt");
		defaultScene = CollisionUtil.getByte(sceneAll, "default");
		// The battle music keys are looked up only inside the "battleMusic:" ... "end" section.
		String bgm = CollisionUtil.extractSection(sceneAll, "battleMusic:", "end");
		battleMusic = CollisionUtil.getString(bgm, "inbattle");
		winMusic = CollisionUtil.getString(bgm, "win");
		loseMusic = CollisionUtil.getString(bgm, "lose");
		battleVolume = CollisionUtil.parseInt(bgm, "inbattleVolume");
		winVolume = CollisionUtil.parseInt(bgm, "winVolume");
		loseVolume = CollisionUtil.parseInt(bgm, "loseVolume");

		String roleAll = CollisionUtil.readText("/txt/role.txt");
		roleNames = CollisionUtil.parseStrings(roleAll, "roleName:", "end", "=");
		roleFaces = CollisionUtil.parseStrings(roleAll, "roleFace:", "end", "=");
		roleBodies = CollisionUtil.parseStringTable(roleAll, "roleBody:", "roleBodyEnd", "=");
		tips = CollisionUtil.parseStrings(CollisionUtil.readText("/txt/tip.txt"), "tip:", "end", "=");
		roleFlyBodies = CollisionUtil.getStringList(roleAll, "roleFlyBody");
		roleSmallBodies = CollisionUtil.getStringList(roleAll, "roleSmallBody");
		roleSmallFlyBodies = CollisionUtil.getStringList(roleAll, "roleSmallFlyBody");
	}

	/**
	 * Reads device settings into the MIDlet; each flag becomes true only when its config byte is
	 * exactly 1.
	 */
	public static void loadConfig() {
		String configAll = CollisionUtil.readText("/txt/config.txt");
		// 设置当前平台配置
		GameMIDlet.instance.cutMapImg = CollisionUtil.getByte(configAll, "cutMapImg") == 1;
		GameMIDlet.instance.cutSpLibImg = CollisionUtil.getByte(configAll, "cutSpLibImg") == 1;
		GameMIDlet.instance.cutImg = CollisionUtil.getByte(configAll, "cutImg") == 1;
		GameMIDlet.instance.useBackLayerCache = CollisionUtil.getByte(configAll, "useBackLayerCache") == 1;
		GameMIDlet.instance.cacheFullScene = CollisionUtil.getByte(configAll, "cacheFullScene") == 1;
		GameMIDlet.instance.useEnemyFlash = CollisionUtil.getByte(configAll, "useEnemyFlash") == 1;
		GameMIDlet.instance.unloadBeforeBattle = CollisionUtil.getByte(configAll, "unloadBeforeBattle") == 1;
		GameMIDlet.instance.clearBackLayerCache = CollisionUtil.getByte(configAll, "clearBackLayerCache") == 1;
		GameMIDlet.instance.moreSleep = CollisionUtil.getByte(configAll, "moreSleep") == 1;
		GameMIDlet.instance.allowDebug = CollisionUtil.getByte(configAll, "alowDebug") == 1;
		GameMIDlet.instance.useAreaCopy = CollisionUtil.getByte(configAll, "useAreaCopy") == 1;
		GameMIDlet.instance.allowMusic = CollisionUtil.getByte(configAll, "allowMusic") == 1;
		GameMIDlet.instance.notUseMusicClose = CollisionUtil.getByte(configAll, "notUseMusicClose") == 1;
		GameMIDlet.instance.characterCollision = CollisionUtil.getByte(configAll, "characterCollision") == 1;
		// loadNewGame later compares this model string to pick the size of visitedScenes, so
		// configuration must be loaded first.
		GameMIDlet.instance.model = CollisionUtil.getString(configAll, "model");

		if (GameMIDlet.instance.allowMusic) {
			GameMIDlet.instance.musicOn = true;
		} else {
			GameMIDlet.instance.musicOn = false;
		}

		// Unlike the flags above, any value above 0 turns touch input on.
		useTouchScreen = (CollisionUtil.getByte(configAll, "useTouchScreen") > 0);

		if (GameMIDlet.instance.debug) {
			System.out.println("cutMapImg=" + GameMIDlet.instance.cutMapImg);
			System.out.println("cutSpLibImg=" + GameMIDlet.instance.cutSpLibImg);
			System.out.println("cutImg=" + GameMIDlet.instance.cutImg);
			System.out.println("useBackLayerCache=" + GameMIDlet.instance.useBackLayerCache);
			System.out.println("cacheFullScene=" + GameMIDlet.instance.cacheFullScene);
			System.out.println("useEnemyFlash=" + GameMIDlet.instance.useEnemyFlash);
			System.out.println("unloadBeforeBattle=" + GameMIDlet.instance.unloadBeforeBattle);
			System.out.println("clearBackLayerCache=" + GameMIDlet.instance.clearBackLayerCache);
			System.out.println("moreSleep=" + GameMIDlet.instance.moreSleep);
			System.out.println("useAreaCopy=" + GameMIDlet.instance.useAreaCopy);
			System.out.println("alowDebug=" + GameMIDlet.instance.allowDebug);
			System.out.println("allowMusic=" + GameMIDlet.instance.allowMusic);
		}
		System.gc();

		// 更新键映射
		String keysetAll = CollisionUtil.readText("/txt/keyset.txt");
		// Each key code replaces the current mapping only when nonzero, so a zero entry keeps the
		// existing KeyMapper value.
		byte valueU = CollisionUtil.getByte(keysetAll, "上");
		if (valueU != 0) {
			KeyMapper.up = valueU;
		}
		valueU = CollisionUtil.getByte(keysetAll, "下");
		if (valueU != 0) {
			KeyMapper.down = valueU;
		}
		valueU = CollisionUtil.getByte(keysetAll, "左");
		if (valueU != 0) {
			KeyMapper.left = valueU;
		}
		valueU = CollisionUtil.getByte(keysetAll, "右");
		if (valueU != 0) {
			KeyMapper.right = valueU;
		}
		valueU = CollisionUtil.getByte(keysetAll, "确定");
		if (valueU != 0) {
			KeyMapper.fire = valueU;
		}
		valueU = CollisionUtil.getByte(keysetAll, "左软");
		if (valueU != 0) {
			KeyMapper.leftSoft = valueU;
		}
		valueU = CollisionUtil.getByte(keysetAll, "右软");
		if (valueU != 0) {
			KeyMapper.rightSoft = valueU;
		}
		System.gc();

	}

	/**
	 * Loads scene sc (1-based) and returns false when the scene has no map name for the current
	 * phase. For phase 2 and scene 5, it looks up "phase2" inside the "scene5File" ...
	 * "scene5FileEnd" section and falls back to "phaseAll".
	 */
	public static boolean loadScene(int sc) {
		sceneName = null;
		sceneEnemies = null;

		String sceneAll = CollisionUtil.readText("/txt/scene.txt");
		String allScene;
		allScene = CollisionUtil.extractSection(sceneAll, "scene" + sc + "File", "scene"
				+ sc + "FileEnd");
		// Cleared fields above mean a false return leaves sceneName and sceneEnemies null.
		sceneName = CollisionUtil.getString(allScene, "phase" + phase);
		if (sceneName == null) {
			sceneName = CollisionUtil.getString(allScene, "phaseAll");
		}
		if (sceneName == null) {
			return false;
		} else {
			// During an errand the enemy list comes from ErrandMenu rather than row sc - 1 of the
			// scene enemy table.
			if (errandActive == 0) {
				byte[][] all;
				all = CollisionUtil.parseByteArray2D(sceneAll, "sceneEnemy:", "end", "=");
				sceneEnemies = all[sc - 1];
			} else {
				sceneEnemies = ErrandMenu.enemyList;
			}
			byte[] all;
			// The count, fly flag, music and battle background tables are all indexed by sc - 1,
			// so each must have a row for every scene.
			all = CollisionUtil.parseBytes(sceneAll, "sceneEnemyCount:", "end", "=");
			enemyCount = all[sc - 1];
			int[] flyFlags;
			flyFlags = CollisionUtil.parseInts(sceneAll, "allowFly:", "end", "=");
			allowFly = (flyFlags[sc - 1] == 1);
			String[] so;
			so = CollisionUtil.parseStrings(sceneAll, "music:", "end", "=");
			music = so[sc - 1];
			so = CollisionUtil.parseStrings(sceneAll, "battleBack:", "end", "=");
			battleBack = so[sc - 1];
			// 以下参数在读取到正常数值时，不重复读取。
			if (liveBackScene == 0) {
				liveBackScene = CollisionUtil.parseShortField(sceneAll, "liveBackScene");
			}
			if (liveBackPos == 0) {
				liveBackPos = CollisionUtil.getByte(sceneAll, "liveBackPos");
			}
			worldmapScene = CollisionUtil.parseShortField(sceneAll, "worldmap");
			return true;
		}
	}

	/**
	 * Adds n of item i. The item table is loaded first, and item 38 also activates the leader.
	 */
	public static void addItem(int i, int n) {
		loadItemTable();
		if (i == 38) {
			party[leaderIndex].active = true;
		}

		if (items == null) {
			items = new short[1][2];
			items[0][0] = (short) i;
			items[0][1] = (short) n;
		} else {
			boolean found = false;
			// An existing row is topped up and clamped at 99, for example 95 plus 10 gives 99;
			// only the first matching row is changed.
			for (int z = 0; items != null && z < items.length; z++) {
				if (items[z][0] == i) {
					found = true;
					if ((items[z][1] + n) > 99) {
						items[z][1] = 99;
					} else {
						items[z][1] += n;
					}
					break;
				}
			}
			if (!found) {
				// A new row is capped at 99 as well, then added by copying the rows into an array
				// one longer.
				if (n > 99) {
					n = 99;
				}
				short[][] tmp;

				tmp = new short[items.length + 1][2];
				System.arraycopy(items, 0, tmp, 0, items.length);
				tmp[tmp.length - 1][0] = (short) i;
				tmp[tmp.length - 1][1] = (short) n;
				items = tmp;
			}
		}
	}

	/**
	 * Takes n of item i from matching rows in order until n is used up; if the rows hold fewer,
	 * they all drop to 0 and the rest of n is ignored.
	 */
	public static void removeItem(int i, int n) {
		if (items == null) {
			return;
		}
		for (int z = 0; n > 0 && z < items.length; z++) {
			if (items[z][0] == i) {
				if (items[z][1] >= n) {
					items[z][1] -= n;
					n = 0;
				} else {
					n -= items[z][1];
					items[z][1] = 0;

				}
			}
		}
		// Walks backwards so removing row z does not shift rows still to be checked; every row
		// left at 0 or below is deleted.
		for (int z = items.length - 1; z >= 0; z--) {
			if (items[z][1] <= 0) {
				items = CollisionUtil.removeRow(items, z);
			}
		}
	}

	/**
	 * Appends an equip id; the list is capped at 100 entries and further adds are dropped without
	 * notice.
	 */
	public static void addEquipId(int i) {
		if (equipIds == null) {
			equipIds = new short[1];
			equipIds[0] = (short) i;
		} else if (equipIds.length < 100) {
			short[] tmp;
			tmp = new short[equipIds.length + 1];
			System.arraycopy(equipIds, 0, tmp, 0, equipIds.length);
			tmp[tmp.length - 1] = (short) i;
			equipIds = tmp;
		}
	}

	/**
	 * i is a position in equipIds, not an id. Slots pointing past it move down one so they keep
	 * naming the same equipment; for example slots {2, 5} become {2, 4} when position 3 is
	 * removed. A slot equal to i is left unchanged.
	 */
	public static void removeEquipId(int i) {
		if (bagSlots != null) {
			for (int z = 0; z < bagSlots.length; z++) {
				if (bagSlots[z] > i) {
					bagSlots[z]--; // 被删除装备之后的下标前移
				}
			}
		}
		equipIds = CollisionUtil.removeShortAt(equipIds, i);
	}

	/**
	 * Compares by reference, so only the same sprite object counts as a member.
	 */
	public static boolean isInParty(Sprite s) {
		for (int i = 0; party != null && i < party.length; i++) {
			if (s == party[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Raises stats[3] and caps it at stats[4] plus bonus stats[16]. Unless unlimitedStats is set,
	 * it also caps the value at 999 and trims the bonus so the maximum is at most 999; for example
	 * stats[4] 900 and stats[16] 150 leaves stats[16] at 99.
	 */
	private static void addHp(Enemy s, int n) {
		s.stats[3] += n;
		if (s.stats[3] > s.stats[4] + s.stats[16]) { // 最大血量
			s.stats[3] = s.stats[4] + s.stats[16];
		}
		if (!unlimitedStats) {
			if (s.stats[3] > 999) {
				s.stats[3] = 999;
			}
			if ((s.stats[4] + s.stats[16]) > 999) {
				s.stats[16] = 999 - s.stats[4];
			}
		}
	}

	/**
	 * Caps stats[5] at stats[6] plus bonus stats[17]; there is no 999 limit here.
	 */
	private static void addMp(Enemy s, int n) {
		s.stats[5] += n;
		if (s.stats[5] > s.stats[6] + s.stats[17]) {
			s.stats[5] = s.stats[6] + s.stats[17];
		}
	}

	/**
	 * Caps stats[7] at stats[8] plus bonus stats[18], with no 999 limit.
	 */
	private static void addSp(Enemy s, int n) {
		s.stats[7] += n;
		if (s.stats[7] > s.stats[8] + s.stats[18]) {
			s.stats[7] = s.stats[8] + s.stats[18];
		}
	}

	/**
	 * Loads the item tables once; itemNames being non-null marks them as loaded, and all item
	 * arrays are indexed by item id minus 1.
	 */
	public static void loadItemTable() {
		if (itemNames != null) {
			return;
		}
		String itemAll = CollisionUtil.readText("/txt/item.txt");
		itemNames = CollisionUtil.parseStrings(itemAll, "itemName:", "end", "=");
		itemTypes = CollisionUtil.parseBytes(itemAll, "itemType:", "end", "=");
		itemTargets = CollisionUtil.parseBytes(itemAll, "itemTarget:", "end", "=");
		itemNotes = CollisionUtil.parseStrings(itemAll, "itemNote:", "end", "=");
		itemBuyPrices = CollisionUtil.parseInts(itemAll, "itemBuyPrice:", "end", "=");
		CollisionUtil.extractSection(itemAll, "itemDefaultAni:",
				"itemDefaultAniEnd");
		itemIcons = CollisionUtil.parseBytes(itemAll, "icon:", "end", "=");

		// Also sets the menu's equip and crystal icon indexes from the same item text.
		GameMenuScreen.equipIconIndex = CollisionUtil.getByte(itemAll,
				"equipIcon");
		GameMenuScreen.crystalIconIndex = CollisionUtil.getByte(itemAll,
				"cuihuaIcon");
	}

	/**
	 * Uses item num (1-based) on target[0] only if at least one is held. The effect is chosen by
	 * comparing the item's name with fixed names, and each effect applies only while the target's
	 * stats[3] is above 0.
	 */
	public static void useItem(Enemy[] target, int num) {
		if (countItem(num) > 0) {
			// 基础设置
			loadItemTable();
			// 效果细节
			if (itemNames[num - 1].equals("小型药剂")) {
				if (target[0].stats[3] > 0) {
					addHp(target[0], 200);
				}
			} else if (itemNames[num - 1].equals("中型药剂")) {
				if (target[0].stats[3] > 0) {
					addHp(target[0], 600);
				}
			} else if (itemNames[num - 1].equals("大型药剂")) {
				if (target[0].stats[3] > 0) {
					addHp(target[0], 2000);
				}
			} else if (itemNames[num - 1].equals("极效药剂")) {
				if (target[0].stats[3] > 0) {
					addHp(target[0], 8000);
				}
			} else if (itemNames[num - 1].equals("圣灵药")) {
				if (target[0].stats[3] > 0) {
					addHp(target[0], 10000);
					addMp(target[0], 10000);
					addSp(target[0], 10000);
				}
			} else if (itemNames[num - 1].equals("小回春剂")) {
				if (target[0].stats[3] > 0) {
					addMp(target[0], 50);
				}
			} else if (itemNames[num - 1].equals("中回春剂")) {
				// Restores half the pool maximum stats[6] plus stats[17]; for example 80 plus 20
				// restores 50.
				if (target[0].stats[3] > 0) {
					int amount = (target[0].stats[6] + target[0].stats[17]) / 2;
					addMp(target[0], amount);
				}
			} else if (itemNames[num - 1].equals("大回春剂")) {
				if (target[0].stats[3] > 0) {
					int amount = target[0].stats[6] + target[0].stats[17];
					addMp(target[0], amount);
				}
			} else if (itemNames[num - 1].equals("小瓶晶水")) {
				if (target[0].stats[3] > 0) {
					addSp(target[0], 30);
				}
			} else if (itemNames[num - 1].equals("中瓶晶水")) {
				// Same half-maximum rule for the stats[7] pool, using stats[8] plus stats[18].
				if (target[0].stats[3] > 0) {
					int amount = (target[0].stats[8] + target[0].stats[18]) / 2;
					addSp(target[0], amount);
				}
			} else if (itemNames[num - 1].equals("大瓶晶水")) {
				if (target[0].stats[3] > 0) {
					int amount = target[0].stats[8] + target[0].stats[18];
					addSp(target[0], amount);
				}
			} else if (itemNames[num - 1].equals("净化之水")) {
				// Clears the first two entries of frames rows 3, 4 and 5 of the target.
				if (target[0].stats[3] > 0) {
					target[0].frames[5][0] = 0;
					target[0].frames[5][1] = 0;
					target[0].frames[3][0] = 0;
					target[0].frames[3][1] = 0;
					target[0].frames[4][0] = 0;
					target[0].frames[4][1] = 0;
				}
			} else if (itemNames[num - 1].equals("魔光精华")) {
				if (target[0].stats[3] > 0) {
					target[0].stats[15] += 2000;
				}
			} else if (itemNames[num - 1].equals("兴奋剂")) {
				// Stats are recalculated first. Bonus slots 19 to 22 then each grow by half of
				// base plus bonus; for example stats[9] 40 and stats[19] 0 gives stats[19] 20.
				// frames[0][0] is set to 1.
				if (target[0].stats[3] > 0) {
					GameMenuScreen.recalculateRoleStats(target[0]);
					target[0].stats[19] += (target[0].stats[9] + target[0].stats[19]) / 2;
					target[0].stats[20] += (target[0].stats[10] + target[0].stats[20]) / 2;
					target[0].stats[21] += (target[0].stats[11] + target[0].stats[21]) / 2;
					target[0].stats[22] += (target[0].stats[12] + target[0].stats[22]) / 2;

					target[0].frames[0][0] = 1;
				}
			} else if (itemNames[num - 1].equals("超兴奋剂")) {
				// Same steps, but each bonus grows by the full base plus bonus, so base 40 with
				// bonus 0 gives 40.
				if (target[0].stats[3] > 0) {
					GameMenuScreen.recalculateRoleStats(target[0]);
					target[0].stats[19] += target[0].stats[9] + target[0].stats[19];
					target[0].stats[20] += target[0].stats[10] + target[0].stats[20];
					target[0].stats[21] += target[0].stats[11] + target[0].stats[21];
					target[0].stats[22] += target[0].stats[12] + target[0].stats[22];

					target[0].frames[0][0] = 1;
				}
			}

			// Only items of type 3 are used up; any other type stays in the inventory after use.
			if (itemTypes[num - 1] == 3) {
				System.out.println("道具" + num + "减少1个");
				removeItem(num, 1);
			} else {
				System.out.println("道具" + num + "不减少");
			}
		}
	}

	/**
	 * Adds the counts of every row holding item i, so it still works if the item occupies more
	 * than one row.
	 */
	public static int countItem(int i) {
		int sum = 0;
		for (int z = 0; items != null && z < items.length; z++) {
			if (items[z] != null && items[z][0] == i) {
				sum += items[z][1];
			}
		}
		return sum;
	}

	public static Enemy[] getParty() {
		return party;
	}

	/**
	 * Returns column 0 of the equip effect row for equipId (1-based), loading the table on first
	 * call; ids of 0 or below give 0.
	 */
	public static int getEquipEffect(int equipId) {
		if (equipId <= 0) {
			return 0;
		}
		if (equipEffects == null) {
			String equipAll = CollisionUtil.readText("/txt/equip.txt");
			equipEffects = CollisionUtil.parseShortTable(equipAll, "equipEffect:", "end",
					"=");
		}
		return equipEffects[equipId - 1][0];
	}

	/**
	 * Returns column 1 of the same row, with the same lazy load and the same 0 result for ids of 0
	 * or below.
	 */
	public static int getEquipSecondary(int equipId) {
		if (equipId <= 0) {
			return 0;
		}
		if (equipEffects == null) {
			String equipAll = CollisionUtil.readText("/txt/equip.txt");
			equipEffects = CollisionUtil.parseShortTable(equipAll, "equipEffect:", "end",
					"=");
		}
		return equipEffects[equipId - 1][1];
	}

	/**
	 * Returns an add/sub row only for equipment whose effect code is 6, using the secondary value
	 * as the row index; every other effect, and ids of 0 or below, give null.
	 */
	public static short[] getEquipAddSubs(int equipId) {
		if (equipId <= 0) {
			return null;
		}
		if (equipAddSubs == null) {
			String equipAll = CollisionUtil.readText("/txt/equip.txt");
			equipAddSubs = CollisionUtil.parseShortTable(equipAll, "equipAddSub:", "end", "=");
		}
		switch (getEquipEffect(equipId)) {
		case 6:
			return equipAddSubs[getEquipSecondary(equipId)];
		default:
			return null;
		}
	}

	/**
	 * Records id once; ids of 0 or below are refused, and an id already in the list is not added
	 * again.
	 */
	public static void addUnlockedId(int id) {
		if (id > 0) {
			if (GameMIDlet.instance.debug) {
				System.out.println("加入id=" + id + "的结束事件");
			}
			if (!CollisionUtil.containsShort(unlockedIds, id)) {
				unlockedIds = CollisionUtil.appendShort(unlockedIds, id);
			}
		} else {
			if (GameMIDlet.instance.debug) {
				System.out.println("不能加入id=0的事件");
			}
		}
	}

	public static boolean isUnlocked(int id) {
		// 如果当前事件已经播过
		if (CollisionUtil.containsShort(unlockedIds, id)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the sprite for roleId (1-based) from the roleBody table in role.txt. Column 0 is the
	 * picture name: a .png or .ps file becomes an Enemy with the two numbers in columns 1 and 2,
	 * and a .ani file becomes an AnimatedActor using columns 0 and 1.
	 */
	public static Enemy createRole(int roleId) {
		Enemy s = null;
		String roleDataAll = CollisionUtil.readText("/txt/role.txt");
		String[][] data;
		data = CollisionUtil.parseStringTable(roleDataAll, "roleBody:", "roleBodyEnd", "=");
		if (data[roleId - 1][0].toLowerCase().endsWith(".png")
				|| data[roleId - 1][0].toLowerCase().endsWith(".ps")) {
			s = new Enemy(CollisionUtil.loadImage(data[roleId - 1][0]),
					Integer.parseInt(data[roleId - 1][1]),
					Integer.parseInt(data[roleId - 1][2]));
			s.setAttackEnabled(true);
		} else if (data[roleId - 1][0].toLowerCase().endsWith(".ani")) {
			AnimationSet animationSet;
			animationSet = TileLoader.loadAnimation(data[roleId - 1][0], data[roleId - 1][1]);
			s = new AnimatedActor();
			((AnimatedActor) s).animations = animationSet;
			s.setAttackEnabled(true);
		} else {
			if (GameMIDlet.instance.debug) {
				System.out.println("未知的精灵图片格式：" + data[roleId - 1][0]);
			}

		}
		s.initFrames(0);
		s.id = (byte) roleId;
		// Needs roleNames from loadSceneText; type is set to 1 and loadRoleState then fills in the
		// stats.
		s.label = roleNames[s.id - 1];
		s.type = 1;
		loadRoleState(s);

		return s;
	}

	/**
	 * Gives s its stats, taken from the RoleState cache when an entry with its id exists, or
	 * otherwise from the baseInfo list in actor.txt copied into 25 slots. Role 1 gets spawnType 1
	 * and every other role gets 2.
	 */
	public static void loadRoleState(Enemy s) {
		String actorText = CollisionUtil.readText("/txt/actor.txt");
		String allActor = CollisionUtil.extractSection(actorText, "actor:", "actorend");
		if (allActor != null) {
			RoleState as = findRoleState(s.id);
			// 如果找到对应的数据，从缓存中恢复，如果没有找到数据，默认为新角色加入，读取文本数据
			if (as != null) {
				if (GameMIDlet.instance.debug) {
					System.out.println("角色" + s.id + "从内存数据里获得");
				}
				// The cached array itself is assigned, not copied, so later changes to s.stats
				// also change the RoleState entry.
				s.stats = as.stats;
				s.frames = new byte[7][2];
				if (s.id == 1) {
					s.spawnType = 1;
				} else {
					s.spawnType = 2;
				}
			} else {
				if (GameMIDlet.instance.debug) {
					System.out.println("角色" + s.id + "从文本数据里获得");
				}
				int[] baseInfo = CollisionUtil.parseInts(allActor, "baseInfo:", "end", "=");
				s.stats = new int[25];
				System.arraycopy(baseInfo, 0, s.stats, 0, baseInfo.length);
				s.frames = new byte[7][2];
				if (s.id == 1) {
					s.spawnType = 1;
				} else {
					s.spawnType = 2;
				}
			}
			// Bonus slots 16 to 24 are zeroed on every load. With a cached entry this also clears
			// them in the cache, since the array is shared.
			s.stats[16] = 0;
			s.stats[17] = 0;
			s.stats[18] = 0;
			s.stats[19] = 0;
			s.stats[20] = 0;
			s.stats[21] = 0;
			s.stats[22] = 0;
			s.stats[23] = 0;
			s.stats[24] = 0;

			// Registers or refreshes this role in roleStates so the next save includes it.
			Enemy[] roles = { s };
			updateRoleStates(roles);
		}
	}

	public static void addPartyMember(int roleId) {
		// 加入玩家列表
		addToParty(createRole(roleId));
	}

	/**
	 * Appends s to the party, then either creates the leader's trail (first time) or rebuilds it,
	 * and places followers on it. The role id goes into partyIds only if it is not there yet.
	 */
	public static void addToParty(Enemy s) {
		if (party == null) {
			party = new Enemy[1];
		} else {
			Enemy[] tmp = new Enemy[party.length + 1];
			System.arraycopy(party, 0, tmp, 0, party.length);
			party = tmp;
		}
		party[party.length - 1] = s;
		// Sprites made by createRole already have stats; this covers sprites added without them.
		if (s.stats == null) {
			loadRoleState(s);
		}
		s.stopPath();
		s.patrolling = false;
		// 队头还没有轨迹时创建，否则重建
		if (party[leaderIndex].trail == null) {
			party[leaderIndex].saveTrail();
		} else {
			party[leaderIndex].rebuildTrail();
		}

		syncPartyPositions();

		if (!CollisionUtil.containsByte(partyIds, s.id)) {
			partyIds = CollisionUtil.appendByte(partyIds, s.id);
		}
	}

	/**
	 * Removes the first member whose id matches; nothing happens if none does.
	 */
	public static void removePartyMember(int roleId) {
		for (int i = 0; i < party.length; i++) {
			if (party[i].id == roleId) {
				// 将队伍中其他成员向前移动
				removeFromParty(party[i]);
				break;
			}
		}
	}

	/**
	 * Shifts every member after s one place left, then shortens the array by one by dropping its
	 * last slot. When s is last, no shift happens and dropping that slot removes s. The leader's
	 * trail is then rebuilt for the smaller party.
	 */
	private static void removeFromParty(Enemy s) {
		boolean removeMe = false;
		for (int i = 0; party != null && i < party.length; i++) {
			if (removeMe) {
				if (i < party.length - 1) {
					party[i] = party[i + 1];
				} else {
					party[i] = null;
				}
			} else {
				if (party[i] == s) {
					if (i < party.length - 1) {
						party[i] = party[i + 1];
						removeMe = true;
					}
				}
			}
		}

		Enemy[] tmp = new Enemy[party.length - 1];
		System.arraycopy(party, 0, tmp, 0, party.length - 1);
		party = tmp;
		// 队头还没有轨迹时创建，否则重建
		if (party[leaderIndex].trail == null) {
			party[leaderIndex].saveTrail();
		} else {
			party[leaderIndex].rebuildTrail();
		}

		// The removed sprite is reset to frame 0 and bounded by the current map size, so it can
		// stay on the map outside the party.
		s.initFrames(0);
		s.rightBound = Game.instance.scene.mapWidth;
		s.bottomBound = Game.instance.scene.mapHeight;

		// Only the first matching id is removed from partyIds, matching the one-entry-per-role
		// rule of addToParty.
		for (int i = 0; i < partyIds.length; i++) {
			if (partyIds[i] == s.id) {
				partyIds = CollisionUtil.removeByteAt(partyIds, i);
				break;
			}
		}
		System.gc();
	}

	/**
	 * Followers are placed on the leader's trail at steps spaced followerSpacing apart. The k-th
	 * non-leader (counting from 0) uses trail[(k + 1) * followerSpacing]. With followerSpacing 4, the first
	 * follower takes entry 4 and the second takes entry 8. The trail must be at least that long.
	 */
	public static void syncPartyPositions() {
		int index = 0;
		// index counts only non-leaders, so skipping the leader leaves no gap; each entry gives x,
		// y and direction in columns 0 to 2.
		short[][] t = party[leaderIndex].trail;
		for (int i = 0; party != null && i < party.length; i++) {
			if (i != leaderIndex) {
				party[i].x = t[(index + 1) * followerSpacing][0];
				party[i].y = t[(index + 1) * followerSpacing][1];
				party[i].setDirection(t[(index + 1) * followerSpacing][2]);
				// Followers advance one animation frame every animSpeed game ticks, using their
				// own animSpeed.
				if (Game.instance != null
						&& Game.instance.tick % party[i].animSpeed == 0) {
					party[i].nextFrame();
				}
				index++;
			}
		}
	}

	// 重置游戏状态
	public static void resetState() {
		
		// Clears progress, inventory, party, role cache and errand fields; crystals, bags, coins
		// and the visited and owned flag arrays are not touched here.
		saveVersion = 0;
		errandActive = 0;
		flags = null;

		specialItems = null;
		rareItems = null;
		unlockedIds = null;
		trophies = null;
		secrets = null;

		partyIds = null;
		party = null;
		items = null;
		equipIds = null;
		money = 0;

		roleStates = null;
		acceptedIds = null;
		currentErrand = 0;
		// One reward flag per errand file
		int n = 0;
		// Counts errand files by reading errand1.txt, errand2.txt, and so on until a read gives
		// null; three files give an array of 3.
		while (CollisionUtil.readText("/txt/errand" + (n + 1) + ".txt") != null) {
			n++;
		}
		errandRewarded = new short[n];
	}

	/**
	 * Destroys the MIDlet and then tells the platform it has ended.
	 */
	public static void exitGame() {
		GameMIDlet.instance.destroyApp(true);
		GameMIDlet.instance.notifyDestroyed();
	}

	// Trail steps between followers: followerDistance over step, rounded up.
	public static void updateFollowerSpacing(byte step) {
		// For followerDistance 15 and step 4, quotient 3 and remainder 3 give 4 steps; for step 5
		// the result is exactly 3. step must not be 0.
		byte quotient = (byte) (followerDistance / step);
		byte remainder = (byte) (followerDistance % step);
		if (remainder > 0) {
			followerSpacing = (byte) (quotient + 1);
		} else {
			followerSpacing = quotient;
		}
	}

	/**
	 * Returns the first cache entry with this role id, or null when there is none or the cache is
	 * empty.
	 */
	public static RoleState findRoleState(int id) {
		for (int i = 0; roleStates != null && i < roleStates.length; i++) {
			if (roleStates[i].roleId == id) {
				return roleStates[i];
			}
		}
		return null;
	}

	// 已有角色只更新属性数据，不更新位置和朝向
	public static void updateRoleStates(Enemy[] parties) {
		boolean exist = false;
		for (int i = 0; parties != null && i < parties.length; i++) {
			System.out.println("更新角色" + parties[i].id + "的状态数据");
			exist = false;

			// For a cached role only the stats reference is replaced; position and direction keep
			// their cached values.
			for (int j = 0; roleStates != null && j < roleStates.length; j++) {
				if (roleStates[j].roleId == parties[i].id) {
					exist = true;
					roleStates[j].stats = parties[i].stats;
					System.out.println("技能="
							+ CollisionUtil.joinValues(roleStates[j].skills));
					break;
				}
			}
			if (!exist) {
				// Roles with id 0 or below are never cached; new entries take position and
				// direction from the sprite at that moment.
				if (parties[i].id > 0) {
					System.out.println("添加人物");
					if (roleStates == null) {
						roleStates = new RoleState[1];
					} else {
						RoleState[] tmp = new RoleState[roleStates.length + 1];
						System.arraycopy(roleStates, 0, tmp, 0,
								roleStates.length);
						roleStates = tmp;
					}
					roleStates[roleStates.length - 1] = new RoleState();
					roleStates[roleStates.length - 1].roleId = parties[i].id;
					roleStates[roleStates.length - 1].stats = parties[i].stats;
					roleStates[roleStates.length - 1].posX = parties[i].x;
					roleStates[roleStates.length - 1].posY = parties[i].y;
					roleStates[roleStates.length - 1].direction = parties[i].direction;
					System.out.println("技能="
							+ CollisionUtil
									.joinValues(roleStates[roleStates.length - 1].skills));
				}
			}
		}
	}

	// Closes a store left open by a failed read or write, so that it can be deleted later
	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the header store from scratch by deleting and recreating it, so it holds a single
	 * record. The layout is a key item count byte, the key item bytes, initialized, difficulty,
	 * coins as an int, bagSlotCount and bagSize, and readHeaderRecord reads it in the same order.
	 */
	private static boolean writeHeaderRecord() {
		RecordStore rs = null;
		DataOutputStream dos = null;

		try {
			rs = RecordStore.openRecordStore(smsSaveStoreName, true);
			// 删除旧数据
			rs.closeRecordStore();
			RecordStore.deleteRecordStore(smsSaveStoreName);
			rs = RecordStore.openRecordStore(smsSaveStoreName, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		try {
			dos.writeByte(keyItems != null ? keyItems.length : 0);
			for (int i = 0; keyItems != null && i < keyItems.length; i++) {
				dos.writeByte(keyItems[i]);
			}
			dos.writeByte(initialized);
			dos.writeByte(difficulty);
			dos.writeInt(coins);
			dos.writeByte(bagSlotCount);
			dos.writeByte(bagSize);
			byte[] data = baos.toByteArray();
			// The record is added only after the whole byte array is built, so a write error
			// leaves no partial record behind.
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			closeStore(rs);
			return false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			closeStore(rs);
			return false;
		}
	}

	/**
	 * Reads the first record of the named store into the header fields. It returns false when the
	 * store cannot be opened, has no record, or the data runs short.
	 */
	private static boolean readHeaderRecord(String recordName) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		DataInputStream dis = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				data = rs.getRecord(re.nextRecordId());
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		if (data != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			try {
				// The count is a signed byte read back from what writeHeaderRecord wrote with
				// writeByte.
				byte keyItemLength = dis.readByte();
				keyItems = new byte[keyItemLength];
				for (int i = 0; keyItems != null && i < keyItems.length; i++) {
					keyItems[i] = dis.readByte();
				}

				initialized = dis.readByte();
				difficulty = dis.readByte();
				coins = dis.readInt();

				bagSlotCount = dis.readByte();
				bagSize = dis.readByte();

				rs.closeRecordStore();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				closeStore(rs);
				return false;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			closeStore(rs);
			return false;
		}
	}

	/**
	 * Writes the header record, copies party stats into roleStates, then replaces the save store
	 * with one record. Every field below must stay in the same order and width as readGame reads
	 * them.
	 */
	public static boolean saveGame() {
		writeHeaderRecord();
		updateRoleStates(party);
		boolean success = false;
		RecordStore rs = null;
		DataOutputStream dos = null;

		try {
			rs = RecordStore.openRecordStore(saveStoreName, true);
			// 删除旧数据
			rs.closeRecordStore();
			RecordStore.deleteRecordStore(saveStoreName);
			rs = RecordStore.openRecordStore(saveStoreName, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		try {
			// 游戏流程
			dos.writeByte(phase);
			dos.writeByte(currentScene);
			// Music on or off is stored as 1 or 0.
			dos.writeByte((byte) (GameMIDlet.instance.musicOn ? 1 : 0)); // 放一BOOL值，声音播放设置

			// 游戏标志位
			int flagLen = (flags != null ? flags.length : 0);
			dos.writeShort(flagLen);
			if (flagLen > 0) {
				dos.write(flags);
			}
			
			int sLen = specialItems != null ? specialItems.length : 0;
			dos.writeShort(sLen);
			if (sLen > 0) {
				for (int i = 0; i < sLen; i++) {
					dos.writeShort(specialItems[i]);
				}
			}

			int rLen = rareItems != null ? rareItems.length : 0;
			dos.writeShort(rLen);
			if (rLen > 0) {
				for (int i = 0; i < rLen; i++) {
					dos.writeShort(rareItems[i]);
				}
			}

			int trLen = unlockedIds != null ? unlockedIds.length : 0;
			dos.writeShort(trLen);
			if (trLen > 0) {
				for (int i = 0; i < trLen; i++) {
					dos.writeShort(unlockedIds[i]);
				}
			}
			int tiLen = trophies != null ? trophies.length : 0;
			dos.writeShort(tiLen);
			if (tiLen > 0) {
				for (int i = 0; i < tiLen; i++) {
					dos.writeShort(trophies[i]);
				}
			}
			int seLen = secrets != null ? secrets.length : 0;
			dos.writeShort(seLen);
			if (seLen > 0) {
				for (int i = 0; i < seLen; i++) {
					dos.writeShort(secrets[i]);
				}
			}

			// partyIds must be non-null here; the count and every id are one byte each.
			dos.writeByte(partyIds.length); // 队员
			dos.write(partyIds);

			if (items != null) {
				dos.writeByte(items.length);
				for (int i = 0; i < items.length; i++) {
					// Each item is stored as a one-byte id and a short count, read back the same
					// way.
					dos.writeByte(items[i][0]);
					dos.writeShort(items[i][1]);
				}
			} else {
				dos.writeByte(0);
			}
			// A negative balance is replaced by 99999 before writing, and readGame applies the
			// same rule.
			if (money < 0) {
				money = 99999;
			}
			dos.writeInt(money); // 金钱
			// Crystal rows are written with all their columns; readGame assumes 9 per row, the
			// width addCrystal creates.
			dos.writeShort(crystals != null ? crystals.length : 0); // 水晶
			for (int i = 0; crystals != null && i < crystals.length; i++) {
				for (int j = 0; j < crystals[i].length; j++) {
					dos.writeShort(crystals[i][j]);
				}
			}

			dos.writeShort(equipIds != null ? equipIds.length : 0); // 装备
			for (int i = 0; equipIds != null && i < equipIds.length; i++) {
				dos.writeShort(equipIds[i]);
			}
			dos.writeShort(bagSlotIds != null ? bagSlotIds.length : 0); // 水晶
			for (int i = 0; bagSlotIds != null && i < bagSlotIds.length; i++) {
				dos.writeShort(bagSlotIds[i]);
			}
			dos.writeByte(bagSlots != null ? bagSlots.length : 0); // 主背包
			for (int i = 0; bagSlots != null && i < bagSlots.length; i++) {
				dos.writeByte(bagSlots[i]);
			}
			dos.writeByte(crystalOwned != null ? crystalOwned.length : 0); // 已获得的晶片
			for (int i = 0; crystalOwned != null && i < crystalOwned.length; i++) {
				dos.writeByte(crystalOwned[i]);
			}
			dos.writeByte(visitedScenes != null ? visitedScenes.length : 0); // 已访问的场景
			for (int i = 0; visitedScenes != null && i < visitedScenes.length; i++) {
				dos.writeByte(visitedScenes[i]);
			}
			dos.writeByte(keyItems != null ? keyItems.length : 0); // 标志位
			for (int i = 0; keyItems != null && i < keyItems.length; i++) {
				dos.writeByte(keyItems[i]);
			}
			dos.writeByte(errandActive);
			dos.writeShort(levelCap); // 等级上限
			dos.writeByte(roleStates != null ? roleStates.length : 0);
			for (int i = 0; roleStates != null && i < roleStates.length; i++) {
				dos.writeByte(roleStates[i].roleId);
				System.out.println("写队员id=" + roleStates[i].roleId);

				dos.writeByte(roleStates[i].stats.length);
				for (int j = 0; j < roleStates[i].stats.length; j++) {
					dos.writeInt(roleStates[i].stats[j]);
				}
				// Only the leader's entry gets the live position and direction; other roles keep
				// the values already cached.
				if (roleStates[i].roleId == party[leaderIndex].id) {
					roleStates[i].posX = party[leaderIndex].x;
					roleStates[i].posY = party[leaderIndex].y;
					roleStates[i].direction = party[leaderIndex].direction;
				}
				dos.writeShort(roleStates[i].posX);
				dos.writeShort(roleStates[i].posY);
				dos.writeByte(roleStates[i].direction);
			}

			dos.writeByte(initialized);
			dos.writeByte(difficulty); // 难度
			dos.writeInt(coins); // 游戏币
			dos.writeByte(bagSlotCount);
			dos.writeByte(bagSize);
			dos.writeShort(liveBackScene);// 生活背景
			dos.writeByte(liveBackPos);// 生活背景
			dos.writeByte(saveVersion);
			// 任务奖励与已接任务，接在旧字段之后
			dos.writeByte(errandRewarded != null ? errandRewarded.length : 0);
			for (int i = 0; errandRewarded != null && i < errandRewarded.length; i++) {
				dos.writeByte(errandRewarded[i]);
			}
			dos.writeByte(acceptedIds != null ? acceptedIds.length : 0);
			if (acceptedIds != null) {
				dos.write(acceptedIds);
			}
			byte[] data = baos.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			closeStore(rs);
			return false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			closeStore(rs);
			return false;
		}
		return success;
	}

	/**
	 * Fills the session from the first record of the named store, in the order saveGame writes. A
	 * missing or empty store returns false and leaves the fields as they were.
	 */
	private static boolean readGame(String recordName) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		DataInputStream dis = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				data = rs.getRecord(re.nextRecordId());
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		if (data != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			try {
				phase = dis.readByte();
				currentScene = dis.readByte();
				GameMIDlet.instance.musicOn = (dis.readByte() == 1);

				int flagLen = dis.readShort();
				// Lists with a stored length of 0 keep their current value rather than being set
				// to null, so callers are expected to have cleared them first, as resetState does.
				if (flagLen > 0) {
					flags = new byte[flagLen];
					for (int i = 0; i < flagLen; i++) {
						flags[i] = dis.readByte();
					}
				}
				int specialLen = dis.readShort();
				if (specialLen > 0) {
					specialItems = new short[specialLen];
					for (int i = 0; i < specialLen; i++) {
						specialItems[i] = dis.readShort();
					}
				}

				int rareLen = dis.readShort();
				if (rareLen > 0) {
					rareItems = new short[rareLen];
					for (int i = 0; i < rareLen; i++) {
						rareItems[i] = dis.readShort();
					}
				}
				int trLen = dis.readShort();
				if (trLen < 0) {
					// A negative length is read as 256 minus its size, so -2 becomes 254.
					trLen = 256 - Math.abs(trLen);
				}
				System.out.println(trLen);
				if (trLen > 0) {
					unlockedIds = new short[trLen];
					for (int i = 0; i < trLen; i++) {
						unlockedIds[i] = dis.readShort();
					}
				}
				int tiLen = dis.readShort();
				if (tiLen > 0) {
					trophies = new short[tiLen];
					for (int i = 0; i < tiLen; i++) {
						trophies[i] = dis.readShort();
						System.out.println(i + " " + trophies[i]);
					}
				}
				int seLen = dis.readShort();
				if (seLen > 0) {
					secrets = new short[seLen];
					for (int i = 0; i < seLen; i++) {
						secrets[i] = dis.readShort();
					}
				}
				int partyLen = dis.readByte();
				if (partyLen > 0) {
					partyIds = new byte[partyLen];
					for (int i = 0; i < partyIds.length; i++) {
						partyIds[i] = dis.readByte();
					}
				}
				int itemsLen = dis.readByte();
				if (itemsLen > 0) {
					items = new short[itemsLen][2];
					for (int i = 0; i < items.length; i++) {
						// Item ids were written as one byte, so they come back as signed values.
						items[i][0] = (short) dis.readByte();
						items[i][1] = dis.readShort();
					}
				}
				money = dis.readInt();
				if (money < 0) {
					money = 99999;
				}

				int newCrystals = dis.readShort();
				// Each row is read with 9 columns, the width saveGame gets from rows built by
				// addCrystal.
				crystals = new short[newCrystals][9];
				for (int i = 0; crystals != null && i < crystals.length; i++) {
					for (int j = 0; j < crystals[i].length; j++) {
						crystals[i][j] = dis.readShort();
					}
				}

				int newEquipIds = dis.readShort();
				equipIds = new short[newEquipIds];
				for (int i = 0; equipIds != null && i < equipIds.length; i++) {
					equipIds[i] = dis.readShort();
				}
				int newBagIds = dis.readShort();
				bagSlotIds = new short[newBagIds];
				for (int i = 0; bagSlotIds != null && i < bagSlotIds.length; i++) {
					bagSlotIds[i] = dis.readShort();
				}
				int newBags = dis.readByte();
				bagSlots = new byte[newBags];
				for (int i = 0; bagSlots != null && i < bagSlots.length; i++) {
					bagSlots[i] = dis.readByte();
				}
				int newMaxCrystal = dis.readByte();
				crystalOwned = new byte[newMaxCrystal];
				for (int i = 0; crystalOwned != null && i < crystalOwned.length; i++) {
					crystalOwned[i] = dis.readByte();
				}
				int newMaxScenes = dis.readByte();
				visitedScenes = new byte[newMaxScenes];
				for (int i = 0; visitedScenes != null && i < visitedScenes.length; i++) {
					visitedScenes[i] = dis.readByte();
				}
				int newMaxKeyItem = dis.readByte();
				keyItems = new byte[newMaxKeyItem];
				for (int i = 0; keyItems != null && i < keyItems.length; i++) {
					keyItems[i] = dis.readByte();
				}
				errandActive = dis.readByte();
				levelCap = dis.readShort();
				int roleCount = dis.readByte();
				if (roleCount > 0) {
					roleStates = null;
					roleStates = new RoleState[roleCount];
					for (int i = 0; roleStates != null && i < roleStates.length; i++) {
						roleStates[i] = new RoleState();
						roleStates[i].roleId = dis.readByte();
						// A stored length of 0 leaves stats null for that role.
						int dataLength = dis.readByte();
						if (dataLength > 0) {
							roleStates[i].stats = new int[dataLength];
						}
						for (int j = 0; j < dataLength; j++) {
							roleStates[i].stats[j] = dis.readInt();
						}
						roleStates[i].posX = dis.readShort();
						roleStates[i].posY = dis.readShort();
						roleStates[i].direction = dis.readByte();
					}
				}
				initialized = dis.readByte();
				difficulty = dis.readByte();
				coins = dis.readInt();
				bagSlotCount = dis.readByte();
				bagSize = dis.readByte();
				liveBackScene = dis.readShort();
				liveBackPos = dis.readByte();
				saveVersion = dis.readByte();
				// Reward entries were written as single bytes and are widened back to shorts here.
				errandRewarded = new short[dis.readByte()];
				for (int i = 0; i < errandRewarded.length; i++) {
					errandRewarded[i] = dis.readByte();
				}
				int acceptedLen = dis.readByte();
				acceptedIds = acceptedLen > 0 ? new byte[acceptedLen] : null;
				if (acceptedIds != null) {
					dis.readFully(acceptedIds);
				}
				// A nonzero errandActive makes the loader force currentScene 9 and place the
				// leader's saved state at (95, 120), then clear the flag. roleStates must then
				// hold an entry at leaderIndex.
				if (errandActive != 0) {
					currentScene = 9;
					roleStates[leaderIndex].posX = 95;
					roleStates[leaderIndex].posY = 120;
					errandActive = 0;
				}
				rs.closeRecordStore();
			} catch (IOException e) {
				e.printStackTrace();
				closeStore(rs);
				return false;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return false;
			}
			// Set for the main save store but not the win store; it is never cleared here.
			if (!recordName.equals(winSaveStoreName)) {
				isOldSave = true;
			}
			return true;
		} else {
			closeStore(rs);
			return false;
		}
	}

	/**
	 * Halves money with integer division (99 becomes 49), then sets every member's stats[3] and
	 * stats[5] to base values stats[4] and stats[6], without the bonus slots.
	 */
	public static void halveMoneyAndRestore() {
		money = money / 2;
		for (int i = 0; party != null && i < party.length; i++) {
			if (party[i].stats != null) {
				party[i].stats[3] = party[i].stats[4];
				party[i].stats[5] = party[i].stats[6];
			}
		}
	}

	/**
	 * Always returns false.
	 */
	public static boolean isPaused() {
		return false;
	}

	/**
	 * Searches by equip id value, unlike removeEquipId, which takes a position.
	 */
	public static boolean containsEquipId(int id) {
		for (int i = 0; equipIds != null && i < equipIds.length; i++) {
			if (equipIds[i] == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the crystal tables once; crystalNames being non-null marks them as loaded, and
	 * addCrystal indexes them by the 0-based crystal id.
	 */
	public static void loadCrystalTable() {
		if (crystalNames != null) {
			return;
		}
		String crystalAll = CollisionUtil.readText("/txt/crystal.txt");

		crystalNames = CollisionUtil.parseStrings(crystalAll, "crystalName:", "end", "=");
		crystalTypes = CollisionUtil.parseBytes(crystalAll, "crystalType:", "end", "=");
		crystalSeries = CollisionUtil.parseBytes(crystalAll, "crystalSeries:", "end",
				"=");
		crystalBases = CollisionUtil.parseByteArray2D(crystalAll, "crystalBase:", "end", "=");
		crystalSubs = CollisionUtil.parseShortTable(crystalAll, "crystalSub:", "end", "=");
		crystalNotes = CollisionUtil.parseStrings(crystalAll, "crystalNote:", "end", "=");
		crystalBuyPrices = CollisionUtil.parseInts(crystalAll, "crystalBuyPrice:",
				"end", "=");
		compoundCrystals = CollisionUtil.parseByteArray2D(crystalAll, "compoundCrystal:",
				"end", "=");
		seriesLists = CollisionUtil.parseByteArray2D(crystalAll, "SeriesList:", "end", "=");
	}

	/**
	 * Adds one crystal row for table index id, or starts the table with it. Base comes from column
	 * 0 of crystalBases. Skill comes from column 0 of crystalSubs, replaced by a random 1 to 7
	 * when it is 0. Level is a random value between columns 1 and 2, stored in [4] and [5].
	 */
	public static void addCrystal(int id) {
		loadCrystalTable();
		// 如果目前没有水晶数据，创建
		if (crystals == null) {
			crystals = new short[1][9];
			crystals[0][0] = (short) id;
			crystals[0][1] = 1;
			crystals[0][2] = (short) crystalBases[id][0];
			crystals[0][3] = crystalSubs[id][0];

			if (crystals[0][3] == 0) {
				int skillId = randomBetween(1, 7);
				crystals[0][3] = (short) skillId;
			}
			int skillLevel = randomBetween(crystalSubs[id][1],
					crystalSubs[id][2]);
			crystals[0][4] = (short) skillLevel;
			crystals[0][5] = (short) skillLevel;
			crystals[0][6] = 0;
			crystals[0][7] = 0; // 是否携带
			crystals[0][8] = 20;
		} else if (crystals.length < 255) {
			short[][] tmp = new short[crystals.length + 1][9];
			System.arraycopy(crystals, 0, tmp, 0, crystals.length);
			tmp[tmp.length - 1][0] = (short) id;
			tmp[tmp.length - 1][1] = 1;
			tmp[tmp.length - 1][2] = (short) crystalBases[id][0];
			tmp[tmp.length - 1][3] = crystalSubs[id][0];

			if (tmp[tmp.length - 1][3] == 0) {
				int skillId = randomBetween(1, 7);
				tmp[tmp.length - 1][3] = (short) skillId;
			}
			int skillLevel = randomBetween(crystalSubs[id][1],
					crystalSubs[id][2]);
			tmp[tmp.length - 1][4] = (short) skillLevel;
			tmp[tmp.length - 1][5] = (short) skillLevel;

			tmp[tmp.length - 1][6] = 0;
			tmp[tmp.length - 1][7] = 0; // 是否携带

			tmp[tmp.length - 1][8] = 20;
			crystals = tmp;
		}
		crystalOwned[id] = 1;
	}

	/**
	 * Gives an integer from start to end inclusive. For 3 to 5, the remainder by 3 lies in -2 to
	 * 2, its absolute value in 0 to 2, and adding 3 gives 3 to 5.
	 */
	private static int randomBetween(int start, int end) {
		return Math.abs(random.nextInt() % (end - start + 1)) + start;
	}

	/**
	 * Removes crystal row i and moves down bag slot indexes above i by one, so slots keep naming
	 * the same crystals; a slot equal to i is left unchanged.
	 */
	public static void removeCrystal(int i) {
		if (bagSlotIds != null) {
			for (int z = 0; z < bagSlotIds.length; z++) {
				if (bagSlotIds[z] > i) {
					bagSlotIds[z]--; // 被删除水晶之后的下标前移
				}
			}
		}
		crystals = CollisionUtil.removeRow(crystals, i);
	}

	/**
	 * Whole-number percentage of nonzero visited flags; 6 of 24 gives 25. A null array gives 0.
	 */
	public static int visitedPercent() {
		int noZero = 0;
		if (visitedScenes == null) {
			return 0;
		}
		for (int i = 0; i < visitedScenes.length; i++) {
			if (visitedScenes[i] != 0) {
				noZero++;
			}
		}
		return (noZero * 100) / visitedScenes.length;
	}

	/**
	 * Same count for owned crystal flags; 41 of 82 gives 50.
	 */
	public static int crystalOwnedPercent() {
		int noZero = 0;
		if (crystalOwned == null) {
			return 0;
		}
		for (int i = 0; i < crystalOwned.length; i++) {
			if (crystalOwned[i] != 0) {
				noZero++;
			}
		}
		return (noZero * 100) / crystalOwned.length;
	}

	/**
	 * Picks a tip only when none is showing. The generator is seeded from the clock, and the tip
	 * starts at the right edge of the screen.
	 */
	public static void pickTip() {
		if (currentTip == null && tips != null) {
			Random r = new Random(System.currentTimeMillis());
			int n = 0;
			n = Math.abs(r.nextInt()) % tips.length;
			currentTip = tips[n];
			tipX = screenWidth;
		}
	}

	/**
	 * Draws the tip and moves it 3 pixels left on each call. It sits lower on screen when the
	 * scene layoutMode is 2.
	 */
	public static void drawTip(Graphics g) {
		if (currentTip != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			if (Game.instance.scene.layoutMode == 2) {
				g.drawString(currentTip, tipX, 3 * CollisionUtil.font.getHeight()
						+ 12, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(currentTip, tipX, 2, Graphics.TOP
						| Graphics.LEFT);
			}
			tipX -= 3;
			// The tip is cleared once it has moved fully off the left edge; a 90-pixel-wide tip
			// goes when tipX drops below -90, and tipX goes back to the screen width.
			if (tipX < 0
					&& Math.abs(tipX) > CollisionUtil.font.stringWidth(currentTip)) {
				currentTip = null;
				tipX = screenWidth;
			}
		}
	}

	/**
	 * fillWidth is in pixels. A frame 102 wide leaves room for a fill of 0..100. On a
	 * 240-wide screen, the frame starts at x 69 and the fill starts at x 71.
	 */
	public static void drawProgressBar(Graphics g, int fillWidth) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xa3d1da);
		// Frame is 102 by 6 pixels at half the screen height; on a 320-high screen it starts at y
		// 160 and the 3-pixel-high fill at y 162.
		g.drawRect((screenWidth - 102) >> 1, screenHeight >> 1, 102, 6);
		g.setColor(0x2e749e);
		g.fillRect(((screenWidth - 100) / 2) + 1, (screenHeight / 2) + 2, fillWidth, 3);
	}
}
