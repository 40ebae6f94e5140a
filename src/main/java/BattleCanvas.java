/*
 * Runs a turn-based battle screen and, through its MIDlet constructor, a timed splash screen. For
 * a battle, startIntro loads two sword images and runs loadBattle on a worker thread while
 * paintBattle draws a loading bar. Once loading reports 100, each paintBattle call draws one frame
 * chosen by battlePhase, and nextTurn walks the speed-sorted turnOrder, preparing each actor or
 * enemy action and arming a countdown that updateCountdown advances every second tick. The draw
 * methods apply damage, statuses and rewards when frameCounter reaches frames named in the loaded
 * step tables. For the splash, the static block reads a bundle that loadStrings decrypts with RC4
 * and checks with SHA-1, and run shows its image for a fixed number of frames before handing
 * control to the MIDlet. Target codes below 10 name party members, and 10 plus i names enemy i.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas implements Runnable {

	/**
	 * 0 keeps paintBattle in the loading intro. paintBattle sets it to 1 once introDone is set and
	 * the shown progress has reached 100, and no code in this class sets it back to 0.
	 */
	public byte battleState;
	public boolean introDone;
	/**
	 * Percent milestones written by loadBattle as it works: 0, 20, 30, 50, 70, 90 and finally 100.
	 * If an enemy section is missing, loadBattle returns while this is still 50.
	 */
	private byte loadProgress;
	/**
	 * The value the intro actually draws. paintBattle moves it toward loadProgress in steps of 10,
	 * so a jump from 30 to 100 takes seven painted frames to show in full.
	 */
	private byte shownProgress;
	/**
	 * Loading art for the intro only. paintBattle clears both references when the intro ends, and
	 * uses GameState.drawProgressBar instead if either image is missing.
	 */
	public Image swordImage;
	public Image swordRedImage;

	/**
	 * Call this before paintBattle runs with battleState 0. The anonymous Runnable starts its own
	 * thread from its initializer, so this method returns at once while loadBattle runs in the
	 * background. loadBattle's boolean result is not read here. The intro still ends only after
	 * loadProgress reaches 100, and loadBattle writes that value as its last step.
	 */
	public final void startIntro() {
		new Runnable() {
			public Thread thread;
			private final BattleCanvas outer;

			{
				this.outer = BattleCanvas.this;
				thread = null;
				BattleCanvas.this.swordImage = CollisionUtil
						.loadImage("/sys/sword.ps");
				BattleCanvas.this.swordRedImage = CollisionUtil
						.loadImage("/sys/swordred.ps");// 剑影
				thread = new Thread(this);
				thread.start();
			}

			public final void run() {
				// Fills every battle table and updates loadProgress, which the paint thread reads
				// at the same time to animate the bar.
				outer.loadBattle();
				// The extra 200 ms delays introDone only when GameMIDlet.instance.moreSleep is
				// set.
				if (GameMIDlet.instance.moreSleep) {
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// paintBattle leaves the intro only once this flag is set and shownProgress has
				// reached 100.
				outer.introDone = true;
			}
		};
	}

	/**
	 * Copied from GameState by the no-argument constructor. drawActorAttack uses half of each to
	 * aim area skills at the screen centre.
	 */
	public short screenWidth;
	public short screenHeight;
	/**
	 * Drawing mode read by paintBattle and drawHud. 1 is the command menu, 2 a party member
	 * acting, 3 an enemy acting, 4 the victory messages, 5 the defeat messages, 6 the numbers from
	 * round-end poison, 7 the game-over image and 8 the revive prompt.
	 */
	public byte battlePhase;
	/**
	 * Sub-menu shown in phase 1. 0 is the four-command list, 1 the attack target, 2 the skill
	 * list, 21 the skill target, 3 the item list and 31 the item target.
	 */
	public byte menuMode;
	private Image backgroundImage;
	private Image fingerImage;
	private Image panelImage;
	private Image consumeImage;
	private Image mpApImage;
	private Image unselectedImage;
	/**
	 * Cursor animation for the selected menu cell. drawSelection returns the next frame to show,
	 * which is kept in cursorFrame, and a negative return restarts it at 0.
	 */
	private AnimationSet selectionAnim;
	private byte cursorFrame;
	private Image smallIconImage;
	private Image arrowImage;
	private Image whiteNumberImage;
	private Image blackNumberImage;
	private Image addDelImage;
	/**
	 * 13 by 13 tiles cut from /sys/item_icon.ps by loadBattleImages and indexed through
	 * GameState.itemIcons.
	 */
	private Image[] itemIcons;
	/**
	 * Three font lines plus 5 pixels, raised by loadBattle to at least 64.
	 */
	private short panelHeight;
	private Image battleBarImage;
	private Image gameOverImage;
	private Image[] enemyImages;
	private String[] enemyNames;
	/**
	 * One row per enemy in this battle. [0] HP, [2] attack, [3] defence, [4] magic defence, [5]
	 * speed, [6] money, [7] exp, [8] crystal exp and [9] SP come from the data list. [10] is the
	 * HP at turn start, and [11] is 1 while the sprite is visible. [12] is an attack modifier with
	 * [13] turns left, and [14]/[15] and [16]/[17] are further value/turns pairs.
	 */
	public int[][] enemyStats;
	private String[] enemyDisplayNames;
	/**
	 * enemyItems, enemyItemTypes and enemyItemRates are parallel per-enemy drop lists: item id,
	 * its kind (1 crystal, 2 equipment, 3 item) and a chance out of 1000. endBattle and the steal
	 * skill read them.
	 */
	private byte[][] enemyItems;
	private byte[][] enemyItemTypes;
	private short[][] enemyItemRates;
	private String[] enemyImageNames;
	private byte[][] enemySkills;
	/**
	 * Seven status slots per enemy, each holding a level in [0] (0 means inactive) and turns left
	 * in [1]. Slot 3 scales damage taken through applyMultiplier, slot 4 deals poison at each
	 * round end, and a set slot 5 stops the enemy from choosing skills.
	 */
	private byte[][][] enemyBuffs;
	/**
	 * Animation clock advanced every second paint tick. Idle and pose frames take it modulo each
	 * animation's frameCount.
	 */
	private byte animTick;
	public boolean battleActive;
	public byte menuCursor;
	private int frameCounter;
	/**
	 * White silhouettes of the current action's target images, one int array per target in target
	 * order. nextTurn builds them when GameMIDlet.instance.useEnemyFlash is set, and
	 * drawActorAttack draws them on hit frames.
	 */
	public int[][] enemyPixelData;
	/**
	 * enemyOffsetX, actorOffsetX and actorOffsetY are temporary draw offsets that make a sprite
	 * lunge or shake during scripted attack frames. The attack code sets them and resets them to
	 * 0.
	 */
	public byte[] enemyOffsetX;
	public byte[] actorOffsetX;
	public byte[] actorOffsetY;
	/**
	 * hpBarWidth, mpBarWidth and apBarWidth are each a current value scaled to barMaxWidth (56)
	 * pixels, recomputed on every drawActorStatus call.
	 */
	public short barMaxWidth;
	public short hpBarWidth;
	public short mpBarWidth;
	public short apBarWidth;
	/**
	 * One Timer shared by every defeat blink, so their tasks run on a single timer thread.
	 * releaseBattle cancels it and drops it.
	 */
	public Timer flashTimer;
	/**
	 * Alternates between 0 and 3 every third tick. Adding it to finger positions and arrow x makes
	 * the pointers bob.
	 */
	public byte bobOffset;
	/**
	 * Victory lines built by endBattle. drawHud shows the one at resultIndex, and the level-up
	 * marker line is drawn as the level-up panel.
	 */
	public String[] resultMessages;
	public short resultIndex;
	public String[] loseMessages;
	public byte loseIndex;
	public byte enemyTurnIndex;
	public byte targetActorIndex;
	/**
	 * Rows of {id, speed} sorted by descending speed. An id below 10 is a party index, and 10 plus
	 * i is enemy i.
	 */
	public short[][] turnOrder;
	public byte enemyCount;
	/**
	 * Party indices taken from turnOrder in speed order. The menu starts with the first living
	 * one.
	 */
	public byte[] actorOrder;
	public byte actorCursor;
	/**
	 * Screen positions of the enemy sprites' bottom centres, read from battlepos.txt for the
	 * rolled enemy count.
	 */
	public short[] enemyX;
	public short[] enemyY;
	/**
	 * Index of the turnOrder entry being played. nextTurn treats a value at or past the end as the
	 * end of the round.
	 */
	public byte turnIndex;
	public short[] actorX;
	public short[] actorY;
	/**
	 * partyFled is copied into retreatFlag at each round end. While retreatFlag is set, nextTurn
	 * forces every living party member to attack enemy 0 with a plain attack and restarts the
	 * order without showing the menu.
	 */
	public boolean partyFled;
	public boolean retreatFlag;
	/**
	 * The party. stats[0] level, [1] exp, [2] exp needed, [3] HP, [4]+[16] max HP, [5] MP,
	 * [6]+[17] max MP, [7] AP, [8]+[18] max AP, [9] to [14] growth stats and [15] SP. frames holds
	 * level/turn status slots, targets uses the target codes, actionType is 0 attack, 1 skill, 2
	 * item or 3 skip, and rawData lists skill ids.
	 */
	public Enemy[] actors;
	public byte activeActorIndex;

	/**
	 * Wraps at 127 so the byte never becomes negative, which would make the modulo frame index
	 * negative.
	 */
	private void advanceAnimTick() {
		this.animTick++;
		if (this.animTick >= 127) {
			this.animTick = 0;
		}
	}

	private void toggleBob() {
		if (this.bobOffset == 0) {
			this.bobOffset = 3;
			return;
		}
		this.bobOffset = 0;
	}

	/**
	 * Columns of /txt/skill.txt, indexed by skill id minus 1. They hold the animation file number,
	 * the direction flag (2 mirrors the party animation), the type (1 magic, 2 physical, 3 heal, 4
	 * cure, 5 drain, 6 status, 7 combo, 8 steal or money), the aim (1 enemies, 2 allies), MP and
	 * AP costs, the range (1 single, 2 all), the damage percent and a flat revise value.
	 */
	private byte[] skillFiles;
	public byte[] skillDirections;
	public byte[] skillTypes;
	public byte[] skillAims;
	public short[] skillMp;
	public short[] skillAp;
	public byte[] skillRanges;
	public short[] skillDamages;
	public int[] skillRevise;
	public byte battleSubState;
	/**
	 * Columns of /txt/enemyskill.txt, indexed by enemy skill id minus 1: the name shown while the
	 * skill plays, the animation file number, the effect type used by useSkill in phase 3, and a
	 * power value that is damage for most types and turns for statuses.
	 */
	public String[] enemySkillNames;
	private byte[] enemySkillFiles;
	private byte[] enemySkillTypes;
	private int[] enemySkillDamages;

	/**
	 * itemCursor indexes usableItemIndices. When there are more than five items, drawHud shows the
	 * five starting at itemPageOffset.
	 */
	public byte itemCursor;
	public byte itemPageOffset;
	public String[] equipNames;
	public short[][] equipEffects;
	/**
	 * enemyActionType is 0 for a plain attack and 1 for a skill. enemySkillId is a 1-based row of
	 * the enemy skill table.
	 */
	public byte enemyActionType;
	public byte enemySkillId;

	/**
	 * Config ids of this battle's enemies, 1-based as in the enemy.txt section names. The
	 * item-on-enemy path passes them to applyItemEffect.
	 */
	private byte[] enemyIds;

	/**
	 * When set, loadBattle fights exactly these enemy ids in order instead of rolling a count and
	 * drawing from GameState.sceneEnemies.
	 */
	public byte[] forcedEnemyIds;
	/**
	 * Party indices in draw order, from the drawOrder list in battlepos.txt, or {0} for a single
	 * member.
	 */
	public byte[] playerActorIds;

	/**
	 * Parses /txt/skill.txt only once. skillTypes doubles as the loaded flag, so per-frame callers
	 * such as drawHud and drawEnemyAttack can call this every frame at no cost.
	 */
	private void loadSkillTable() {
		if (this.skillTypes == null) {
			String cfg = CollisionUtil.readText("/txt/skill.txt");
			this.skillFiles = CollisionUtil.parseBytes(cfg,
					"skillFile:", "end", "=");
			this.skillDirections = CollisionUtil.parseBytes(cfg,
					"skillDirection:", "end", "=");
			this.skillTypes = CollisionUtil.parseBytes(cfg,
					"skillType:", "end", "=");
			this.skillAims = CollisionUtil.parseBytes(cfg,
					"skillAim:", "end", "=");
			this.skillMp = CollisionUtil.parseShortMulti(cfg, "skillMP:",
					"end", "=");
			this.skillAp = CollisionUtil.parseShortMulti(cfg, "skillAP:",
					"end", "=");
			this.skillRanges = CollisionUtil.parseBytes(cfg,
					"skillRange:", "end", "=");
			this.skillDamages = CollisionUtil.parseShortMulti(cfg,
					"skillDamage:", "end", "=");
			this.skillRevise = CollisionUtil.parseInts(cfg,
					"skillRevise:", "end", "=");
		}
	}

	/**
	 * Loaded only when loadBattle meets an enemy with a skill list, so battles without enemy
	 * skills never read this file. enemySkillNames is the loaded flag.
	 */
	private void loadEnemySkillTable() {
		if (this.enemySkillNames == null) {
			String cfg = CollisionUtil.readText("/txt/enemyskill.txt");
			this.enemySkillNames = CollisionUtil.parseStrings(cfg,
					"skillName:", "end", "=");
			this.enemySkillFiles = CollisionUtil.parseBytes(cfg,
					"skillFile:", "end", "=");
			this.enemySkillTypes = CollisionUtil.parseBytes(cfg,
					"skillType:", "end", "=");
			this.enemySkillDamages = CollisionUtil.parseInts(cfg,
					"skillDamage:", "end", "=");
		}
	}

	/**
	 * Equipment names are needed only for drop, steal and errand prize messages, so this loads on
	 * first use, with equipEffects as the flag.
	 */
	private void loadEquipTable() {
		if (this.equipEffects == null) {
			String cfg = CollisionUtil.readText("/txt/equip.txt");
			this.equipNames = CollisionUtil.parseStrings(cfg,
					"equipName:", "end", "=");
			this.equipEffects = CollisionUtil.parseShortTable(cfg,
					"equipEffect:", "end", "=");
		}
	}

	/**
	 * damageApplied makes each action's effect happen once even though its frame is painted
	 * several times. flashStarted does the same for starting defeat blinks.
	 */
	public boolean damageApplied;
	public boolean flashStarted;
	public boolean hasQuestReward;
	/**
	 * loadBattle recomputes these three from the font. The constructor values only stand until
	 * then.
	 */
	public byte buttonsPerRow;
	public short buttonWidth;
	public short buttonHeight;
	/**
	 * textColor 16777215 is 0xFFFFFF (white). infoColor 0 is black and is overridden by textColor
	 * before drawing.
	 */
	public int infoColor;
	public int textColor;

	/**
	 * Battle-side constructor. It only sets defaults, so actors must be assigned and either
	 * forcedEnemyIds or GameState.sceneEnemies made available before startIntro, because
	 * loadBattle reads actors.length first.
	 */
	public BattleCanvas() {
		this.introDone = false;
		this.screenWidth = GameState.screenWidth;
		this.screenHeight = GameState.screenHeight;
		this.battleActive = false;
		this.barMaxWidth = 56;
		this.enemyCount = 0;
		this.enemyX = null;
		this.enemyY = null;
		this.buttonsPerRow = 2;
		this.buttonWidth = 75;
		this.buttonHeight = 82;
		this.infoColor = 0;
		this.textColor = 16777215;
		this.messageShowing = false;
		this.messageScrollX = 0;
		this.missed = false;
		this.enemySkillUsed = false;
		this.usingSkill = false;
		ScreenManager.setScreen(0);
	}

	/**
	 * Walks the bytes from last to first, each step multiplying by 147 and XORing the signed byte.
	 * For "A" that is 147*147 = 21609, then 21609 ^ 65 = 21544. The bytes come from the platform
	 * default encoding, and on any exception the partial hash is returned.
	 */
	private static final int hashString(String str) {
		byte[] bytes = str.getBytes();
		int hash = 147;
		try {
			int i = bytes.length;
			while (i > 0) {
				i--;
				hash = hash * 147 ^ bytes[i];
			}
			return hash;
		} catch (Exception exception) {
			return hash;
		}
	}

	/**
	 * 0 while the splash is running. run raises it to 1 when the splash time is used up, and
	 * several static helpers return empty results until then.
	 */
	private static int trialState;

	/**
	 * Returns 0 until the splash has finished, so every Random seeded through it gets seed 0 until
	 * then and repeats the same sequence.
	 */
	public static long currentTimeMillisOrZero() {
		if (BattleCanvas.trialState >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * With a class, this delegates to that class's getResourceAsStream. Without one, it makes the
	 * path absolute and resolves it through String's class, so "a.txt" becomes "/a.txt". It
	 * returns null while trialState is 0.
	 */
	public static InputStream openResource(Class cls, String path) {
		if (BattleCanvas.trialState >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(path);
			}
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			return "".getClass().getResourceAsStream(path);
		}
		return null;
	}

	private static int keyConst0 = -531976851;
	private static long keyConst1 = 1249314696L;
	private static int keyConst2 = 19526;
	private static long keyConst3 = -1597112596L;
	private static int keyConst4 = -531976851;
	private static long keyConst5 = 466154551L;
	private static int keyConst6 = -1620181059;
	private static long keyConst7 = 1319798952L;
	private static int keyConst8 = -1597112596;
	private static long keyConst9 = -1634563036L;
	private static int keyConst10 = 299178279;
	private static long keyConst11 = -1477866064L;
	private static int keyConst12 = -745015639;
	private static long keyConst13 = -1867857405L;
	private static int keyConst14 = 19526;

	/**
	 * True when keyConst15 differs from the hash of stringTable[15] minus elapsedMillis, compared
	 * as longs. The result depends on loadStrings having filled that entry and paint having passed
	 * it through decodeString.
	 */
	public static boolean checkConst0() {
		return BattleCanvas.keyConst15 != hashString(BattleCanvas.stringTable[15])
				- BattleCanvas.elapsedMillis;
	}

	private static long keyConst15 = 987902690L;
	private static int keyConst16 = -106482985;
	private static long keyConst17 = 19526L;
	private static int keyConst18 = 19526;
	private static long keyConst19 = 318171201L;

	/**
	 * Each char becomes (char - 1) XOR its index, so at index 0 it only drops by one, and from
	 * index 1 on the low bits are also flipped by the position. Two consecutive calls on the same
	 * text give different results, and paint applies it exactly once per table entry.
	 */
	private String decodeString(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		int counter = (char) 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ((chars[i] - 1) ^ counter++);
		}
		return new String(chars);
	}

	/**
	 * Builds a 16-byte key from the first 8 bytes of each of two decoded strings and decrypts the
	 * static bundle with it. Any failure, including a decoded string shorter than 8 bytes, returns
	 * null instead of throwing.
	 */
	private byte[] loadBundleData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(this.decodeString("3dh53542").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decodeString("3222=a4g").getBytes(), 0, key, 8, 8);
			return this.decryptBundle(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Holds the raw bundle from the static block until loadStrings replaces it with the decrypted
	 * payload and then clears it. 1083 bytes are allocated up front.
	 */
	private static byte[] data;

	/**
	 * The bundle is a marker byte and 7 salt bytes, then an RC4 body. The decrypted body holds a
	 * big-endian size, a -1 marker, the payload and a 20-byte SHA-1. Fewer than 36 bytes, a wrong
	 * marker, a digest mismatch or a marker other than -1 all throw IllegalArgumentException. A
	 * 1083-byte bundle gives 1075 decrypted bytes, a digest over the first 1055 and a 1047-byte
	 * payload.
	 */
	private byte[] decryptBundle(byte[] key, byte[] bundle) {
		int bundleLength = bundle.length;
		if (bundleLength >= 36 && bundle[0] == this.rc4KeyByte) {
			this.digestReset();
			// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the 16-byte key, so the
			// salt changes the keystream without changing the key.
			this.digestUpdate(bundle, 1, 7);
			this.digestUpdate(key, 0, key.length);
			this.rc4Init(this.digestResult());
			byte[] plain = new byte[bundleLength - 8];
			this.rc4Crypt(bundle, 8, plain, 0, bundleLength - 8);
			// The check covers the 8 header bytes plus every decrypted byte except the last 20,
			// which must equal that digest byte for byte.
			this.digestReset();
			this.digestUpdate(bundle, 0, 8);
			this.digestUpdate(plain, 0, bundleLength - 28);
			byte[] digest = this.digestResult();
			for (int i = 0; i < 20; i++) {
				if (digest[i] != plain[(bundleLength - 28) + i]) {
					throw new IllegalArgumentException();
				}
			}
			// size can be larger than the copied length, leaving zeros at the end of result. If it
			// is smaller, arraycopy throws and loadBundleData returns null.
			int size = BattleCanvas.readInt(plain, 0);
			int marker = BattleCanvas.readInt(plain, 4);
			byte[] result = new byte[size];
			if (marker == -1) {
				System.arraycopy(plain, 8, result, 0, bundleLength - 36);
				return result;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Required value of the first bundle byte. It is not part of the RC4 key input, which starts
	 * at byte 1, but the integrity digest covers it.
	 */
	private byte rc4KeyByte = 2;

	/**
	 * Big-endian read of four bytes, each masked to 0..255 first. The bytes 00 00 01 02 give 258.
	 */
	private static int readInt(byte[] b, int i) {
		return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16
				| (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
	}

	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;

	/**
	 * RC4 key schedule. Java bytes are signed, but every sum is masked with 0xff, so the index
	 * arithmetic works modulo 256 exactly as with unsigned bytes.
	 */
	private void rc4Init(byte key[]) {
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}

		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + rc4State[i] + key[i % key.length]) & 0xff;
			byte t = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = t;
		}

		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * XORs count bytes with the RC4 keystream. i and j persist in rc4I and rc4J, so consecutive
	 * calls continue one stream, and encrypting and decrypting are the same operation.
	 */
	private void rc4Crypt(byte input[], int inPos, byte output[], int outPos, int count) {
		int i = rc4I;
		int j = rc4J;

		for (int n = 0; n < count; n++) {
			i = (i + 1) & 0xff;
			j = (j + rc4State[i]) & 0xff;
			byte t = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = t;
			output[outPos + n] = (byte) (input[inPos + n] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xff]);
		}

		rc4I = i;
		rc4J = j;
	}

	/**
	 * SHA-1 chaining values A to E, updated by each digestBlock and written out by digestFinish.
	 */
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int digestE;
	private long digestLength; // message length in bits
	private int digestPos; // bytes pending in the buffer
	private byte[] digestBuffer; // 512-bit message block
	private int[] digestWords;

	/**
	 * Loads the SHA-1 starting values and allocates fresh buffers. A new digest must begin here
	 * because digestFinish sets both buffers to null.
	 */
	private final void digestReset() {
		digestA = 0x67452301;
		digestB = 0xefcdab89;
		digestC = 0x98badcfe;
		digestD = 0x10325476;
		digestE = 0;
		digestLength = 0L;
		digestPos = 0;
		digestE = 0xc3d2e1f0;
		digestBuffer = new byte[64];
		digestWords = new int[80];
	}

	/**
	 * Big-endian store, the inverse of readInt.
	 */
	private static void writeInt(byte[] b, int offset, int v) {
		b[offset] = (byte) (v >>> 24);
		b[offset + 1] = (byte) (v >>> 16);
		b[offset + 2] = (byte) (v >>> 8);
		b[offset + 3] = (byte) v;
	}

	/**
	 * One SHA-1 compression of the 64 bytes at xOff. Sixteen big-endian words are expanded to
	 * eighty by XOR and a one-bit left rotate, then four 20-round stages with their own constants
	 * and mixing functions update A to E. It also adds 512 to the bit length, so callers never
	 * count processed blocks themselves.
	 */
	private void digestBlock(byte[] x, int xOff) {
		final int K1 = 0x5a827999;
		final int K2 = 0x6ed9eba1;
		final int K3 = 0x8f1bbcdc;
		final int K4 = 0xca62c1d6;

		int AA;
		int BB;
		int CC;
		int DD;
		int EE;

		final int HH[] = digestWords;

		int i;
		for (i = 0; i < 16; i++) {
			// The first byte needs no mask because shifting it left by 24 discards every
			// sign-extension bit.
			HH[i] = x[xOff] << 24 | (x[xOff + 1] & 0xff) << 16
					| (x[xOff + 2] & 0xff) << 8 | (x[xOff + 3] & 0xff);

			xOff += 4;
		}

		for (i = 16; i < 80; i++) {
			int t = HH[i - 3] ^ HH[i - 8] ^ HH[i - 14] ^ HH[i - 16];
			HH[i] = t << 1 | t >>> 31;
		}

		AA = digestA;
		BB = digestB;
		CC = digestC;
		DD = digestD;
		EE = digestE;

		for (i = 0; i < 20; i++) {
			int t = ((AA << 5) | (AA >>> 27)) + ((BB & CC) | ((~BB) & DD))
					+ EE + HH[i] + K1;
			EE = DD;
			DD = CC;
			CC = (BB << 30) | (BB >>> 2);
			BB = AA;
			AA = t;
		}

		for (; i < 40; i++) {
			int t = ((AA << 5) | (AA >>> 27)) + (BB ^ CC ^ DD) + EE + HH[i]
					+ K2;
			EE = DD;
			DD = CC;
			CC = (BB << 30) | (BB >>> 2);
			BB = AA;
			AA = t;
		}

		for (; i < 60; i++) {
			int t = ((AA << 5) | (AA >>> 27))
					+ ((BB & CC) | (BB & DD) | (CC & DD)) + EE + HH[i] + K3;
			EE = DD;
			DD = CC;
			CC = (BB << 30) | (BB >>> 2);
			BB = AA;
			AA = t;
		}

		for (; i < 80; i++) {
			int t = ((AA << 5) | (AA >>> 27)) + (BB ^ CC ^ DD) + EE + HH[i]
					+ K4;
			EE = DD;
			DD = CC;
			CC = (BB << 30) | (BB >>> 2);
			BB = AA;
			AA = t;
		}

		digestA += AA;
		digestB += BB;
		digestC += CC;
		digestD += DD;
		digestE += EE;
		digestLength += 512L;
	}

	/**
	 * Pads as SHA-1 requires: a 0x80 byte, zeros up to byte 56, then the 64-bit bit length. With
	 * 60 bytes buffered the 0x80 byte leaves pos at 61, so that block is zero-filled and
	 * compressed and a second block carries the length. Afterwards the buffer is null, so a repeat
	 * call rewrites the same 20 bytes without padding again.
	 */
	private final void digestFinish(byte[] b, int offset) {
		final byte[] block = digestBuffer;
		if (block != null) {
			int pos = digestPos;

			// Bits already compressed plus the buffered bytes times 8. It is computed before the
			// 0x80 byte moves pos on.
			long t = digestLength + (pos << 3);

			block[pos++] = (byte) 0x80;

			if (pos > 56) {
				while (pos < 64) {
					block[pos++] = 0;
				}
				digestBlock(block, 0);
				pos = 0;
			}

			while (pos < 56) {
				block[pos++] = 0;
			}

			writeInt(block, 56, (int) (t >> 32));
			writeInt(block, 60, (int) t);

			digestBlock(block, 0);

			digestBuffer = null;
			digestWords = null;
		}

		writeInt(b, offset, digestA);
		writeInt(b, offset + 4, digestB);
		writeInt(b, offset + 8, digestC);
		writeInt(b, offset + 12, digestD);
		writeInt(b, offset + 16, digestE);
	}

	/**
	 * Finishes the current digest into a new 20-byte array. digestReset must run before the next
	 * digest.
	 */
	private final byte[] digestResult() {
		byte[] result = new byte[20];
		digestFinish(result, 0);
		return result;
	}

	/**
	 * Tops up a partly filled buffer first, then compresses whole 64-byte blocks straight from the
	 * input, then buffers what is left. With 60 bytes buffered and 10 new ones, 4 complete a block
	 * and 6 are kept.
	 */
	private final void digestUpdate(byte[] b, int offset, int length) {
		if (digestPos > 0) {
			int free = 64 - digestPos;
			if (length >= free) {
				System.arraycopy(b, offset, digestBuffer, digestPos, free);
				digestBlock(digestBuffer, 0);
				digestPos = 0;
				offset += free;
				length -= free;
			}
		}

		while (length >= 64) {
			digestBlock(b, offset);
			offset += 64;
			length -= 64;
		}

		System.arraycopy(b, offset, digestBuffer, digestPos, length);
		digestPos += length;
	}

	/**
	 * Gives the current screen of this MIDlet's display, but only after the splash has raised
	 * trialState; before that it returns null.
	 */
	public static Displayable getCurrentDisplayable() {
		Displayable now = Display.getDisplay(BattleCanvas.midlet).getCurrent();
		if (now == null) {
			return null;
		}
		if (BattleCanvas.trialState < 1) {
			return null;
		}
		return Display.getDisplay(BattleCanvas.midlet).getCurrent();
	}

	/**
	 * Called once by run after the splash time is used up.
	 */
	private void incrementTrial() {
		BattleCanvas.trialState++;
	}

	/**
	 * Decrypts the bundle and splits the payload: its first 80 bytes become 20 table entries and
	 * the rest is a splash image. A missing image or any exception ends the MIDlet through
	 * notifyDestroyed, and data is cleared either way.
	 */
	private void loadStrings() {
		try {
			data = loadBundleData();
			int offset = 0;
			for (int i = 0; i < stringTable.length; i++) {
				// Each entry starts as the decimal text of a big-endian int. paint later runs
				// decodeString over each entry once.
				stringTable[i] = new StringBuffer()
						.append("")
						.append(((data[offset] & 0xFF) << 24)
								| ((data[offset + 1] & 0xFF) << 16)
								| ((data[offset + 2] & 0xFF) << 8)
								| (data[offset + 3] & 0xFF)).toString();
				offset += 4;
			}

			// Decodes the image from byte 80 to the end of the payload.
			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (splashImage == null) {
				BattleCanvas.midlet.notifyDestroyed();
			}
		} catch (Exception exception) {
			data = null;
			BattleCanvas.midlet.notifyDestroyed();
		}
	}

	private static MIDlet midlet;

	/**
	 * Counts table entries already passed through decodeString by paint, up to 20.
	 */
	private int splashFrames = 0;

	private static String[] stringTable;

	private Image splashImage;
	private int frameMillis;
	private long totalRunMillis;
	/**
	 * Simulated splash time. run adds frameMillis for each shown frame, and the checkConst methods
	 * subtract it from their hashes.
	 */
	private static long elapsedMillis;

	/**
	 * Static accessor that lets the defeat-blink TimerTask clear an enemy's image from the timer
	 * thread.
	 */
	public static Image[] getEnemyImages(BattleCanvas canvas) {
		return canvas.enemyImages;
	}

	static {
		// Runs when the class loads, before either constructor. It allocates the 20-entry table
		// and the bundle buffer, sets the two turn kinds and reads /_bb through String's class.
		// Failures are ignored here, and a bad or missing bundle later fails the checks in
		// decryptBundle, so loadStrings ends the MIDlet.
		BattleCanvas.stringTable = new String[20];
		BattleCanvas.data = new byte[1083];
		BattleCanvas.trialState = 0;
		BattleCanvas.KIND_PLAYER = 1;
		BattleCanvas.KIND_ENEMY = 2;
		try {
			InputStream resource = "".getClass().getResourceAsStream("/_bb");
			resource.read(BattleCanvas.data);
			resource.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the text in black at the four one-pixel neighbours, then in white on top, giving a
	 * black outline. It leaves the colour set to white.
	 */
	private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
		g.setColor(0);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Hands control back to the MIDlet: first finishSplash, then startGame. Either one may throw,
	 * and run swallows it.
	 */
	public void notifyExit() throws Exception {
		((GameMIDlet) BattleCanvas.midlet).finishSplash();
		((GameMIDlet) BattleCanvas.midlet).startGame();
	}

	private void tickEmpty() {
	}

	/**
	 * Splash-side constructor. It decrypts the bundle before the canvas is shown, then switches to
	 * full screen and makes this canvas current. The timed loop starts only when start2 is called.
	 */
	public BattleCanvas(MIDlet midlet) {
		this.frameMillis = 64;
		this.totalRunMillis = 2048L;
		BattleCanvas.elapsedMillis = 0L;
		BattleCanvas.midlet = midlet;
		loadStrings();
		((Canvas) this).setFullScreenMode(true);
		Display.getDisplay(BattleCanvas.midlet).setCurrent(this);
	}

	/**
	 * Repaints the splash until elapsedMillis reaches totalRunMillis, then raises trialState and
	 * hands over to the MIDlet.
	 */
	public void run() {
		while (BattleCanvas.elapsedMillis < this.totalRunMillis) {
			// While the canvas is hidden the loop spins without sleeping or counting time, so the
			// splash length is measured in shown frames only.
			if (!((Displayable) this).isShown()) {
				continue;
			}
			long startMillis = System.currentTimeMillis();
			tickEmpty();
			((Canvas) this).repaint();
			((Canvas) this).serviceRepaints();

			// Each shown frame counts as exactly frameMillis however long it really took, so 2048
			// / 64 gives 32 frames. A fast frame sleeps for the rest of its 64 ms, and a slow one
			// does not sleep.
			int spent = (int) (System.currentTimeMillis() - startMillis);
			if (spent < frameMillis) {
				try {
					Thread.sleep(frameMillis - spent);
				} catch (Exception ex) {
				}
				elapsedMillis += frameMillis;
			} else {
				elapsedMillis += frameMillis;
			}
		}
		// Raising trialState before notifyExit turns on real time seeds, resource opening and
		// getCurrentDisplayable for the rest of the program.
		incrementTrial();
		try {
			this.notifyExit();
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts run on a new thread. Call it once the canvas has been constructed and shown.
	 */
	public void start2() {
		new Thread(this).start();
	}

	/**
	 * Draws only while the splash is running, and decodes one table entry per painted frame. After
	 * trialState rises, this canvas draws nothing.
	 */
	public void paint(Graphics graphics) {
		if (BattleCanvas.trialState < 1) {
			if (splashFrames < 20) {
				// With 20 entries and 32 splash frames, every entry is decoded before run ends the
				// splash, provided each repaint reaches paint.
				BattleCanvas.stringTable[splashFrames] = decodeString(BattleCanvas.stringTable[splashFrames]);
				splashFrames++;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, ((Canvas) this).getWidth(),
					((Canvas) this).getHeight());
			graphics.setColor(16777215);
			if (splashImage != null) {
				graphics.drawImage(splashImage, ((Canvas) this).getWidth() / 2,
						((Canvas) this).getHeight() / 2, Graphics.HCENTER
								| Graphics.VCENTER);
			}
			return;
		}
	}

	public static boolean checkConst1() {
		return BattleCanvas.keyConst11 != hashString(BattleCanvas.stringTable[11])
				- BattleCanvas.elapsedMillis;
	}

	public static boolean checkConst2() {
		return BattleCanvas.keyConst12 != hashString(BattleCanvas.stringTable[12])
				- BattleCanvas.elapsedMillis;
	}

	/**
	 * A battle can start only when enemies are either forced by the caller or can be drawn from
	 * GameState.sceneEnemies.
	 */
	public final boolean hasEnemyData() {
		if (this.forcedEnemyIds == null && GameState.sceneEnemies == null) {
			return false;
		}
		return true;
	}

	/**
	 * Turn kinds for updateCountdown, assigned 1 and 2 in the static block.
	 */
	private static byte KIND_PLAYER;
	private static byte KIND_ENEMY;
	/**
	 * turnPending is set when an action's animation starts. pendingKind says whose, which decides
	 * whether a defeat blink may hold the countdown.
	 */
	private boolean turnPending;
	private byte pendingKind;
	/**
	 * True while any defeat blink is running. updateCountdown holds a party action's countdown
	 * until the last blink clears this flag.
	 */
	public boolean flashing;
	/**
	 * A top-bar message drawn by drawFloatingMessage for messageTimer frames and scrolled by
	 * messageScrollX when wider than the screen.
	 */
	public boolean messageShowing;
	public String floatingMessage;
	public short messageTimer;
	public short messageScrollX;
	/**
	 * Set by the damage rolls and read by drawDamageNumbers, which colours enemy losses yellow
	 * instead of red.
	 */
	public boolean criticalHit;
	/**
	 * When set, drawDamageNumbers shows "miss" over the targeted party member instead of HP
	 * changes. drawEnemyAttack resets it and nextTurn clears it every turn.
	 */
	public boolean missed;
	public boolean enemySkillUsed;
	public Image buffImage;
	/**
	 * The most recent level-up: old level, new level and eight gains, drawn over the lvup image at
	 * the positions in levelUpPositions.
	 */
	public short[] levelUpStats;
	public Image levelUpImage;
	public short[][] levelUpPositions;
	/**
	 * True while a combo skill runs its two chained skills. Each chained call refunds its own MP
	 * and AP before paying them again, so only the combo's cost is spent.
	 */
	public boolean usingSkill;
	/**
	 * Per-round poison damage to the leader, set by the enemy skill that poisons and read by
	 * checkSkillBuffs.
	 */
	public int enemyPoisonAmount;
	public Image cloudCursorImage;
	/**
	 * 0 selects the yes option of the revive prompt and 1 the no option. drawReviveConfirm and
	 * onConfirm read it.
	 */
	public byte confirmChoice;

	/**
	 * Builds all battle state for the current party and enemy source. It returns false only when
	 * an enemy id has no section in enemy.txt, and leaves loadProgress at 50 in that case.
	 */
	public final boolean loadBattle() {
		// Collects garbage and pauses before loading the large tables and images.
		System.gc();
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.loadBattleItems();
		this.loadBattleSkills();
		if (this.battleBarImage == null) {
			this.battleBarImage = CollisionUtil.loadImage("/battle/zd_tiao.ps");
		}
		if (GameMIDlet.instance.debug) {
			System.out.println("\u6218\u6597\u573a\u666f\u521d\u59cb\u5316");
		}

		this.loadProgress = 0;
		// Button size comes from the width of one glyph. At 12 pixels per glyph that is 15 + 48 +
		// 5 = 68 wide and 90 high, so a 240-pixel screen fits 3 buttons per row.
		this.buttonWidth = (short) (15 + CollisionUtil.font
				.stringWidth("\u5b57") * 4 + 5);
		this.buttonsPerRow = (byte) (GameState.screenWidth / this.buttonWidth);
		this.buttonHeight = (short) (15 + CollisionUtil.font
				.stringWidth("\u5b57") * 4 + 27);
		this.loadProgress = 20;

		// A name ending in .png or .ps is loaded as a full path. Any other name is looked up under
		// /battlemap/.
		if (GameState.battleBack != null) {
			if (!GameState.battleBack.toLowerCase().endsWith(".png")
					&& !GameState.battleBack.toLowerCase().endsWith(".ps")) {
				this.backgroundImage = CollisionUtil.loadImageInDir(
						GameState.battleBack, "/battlemap/");
			} else {
				this.backgroundImage = CollisionUtil
						.loadImage(GameState.battleBack);
			}
		}

		this.loadProgress = 30;

		this.actorOffsetX = new byte[this.actors.length];
		this.actorOffsetY = new byte[this.actors.length];
		this.fingerImage = CollisionUtil.loadImage("/battle/finger.ps");
		String posCfg = CollisionUtil.readText("/txt/battlepos.txt");
		String posTeam = CollisionUtil.extractSection(posCfg, "team:",
				"teamEnd");
		String posEnemy = CollisionUtil.extractSection(posCfg, "enemy:",
				"enemyEnd");
		this.actorX = new short[this.actors.length];
		this.actorY = new short[this.actors.length];
		this.playerActorIds = null;
		// One member uses the single x and y fields of amount1 and draws alone. Two to four
		// members read position arrays and a drawOrder list from their section. Any other party
		// size leaves playerActorIds null.
		if (this.actors.length == 1) {
			String section = CollisionUtil.extractSection(posTeam, "amount1:",
					"amount1End");
			this.actorX[0] = CollisionUtil.parseShortField(section, "x");
			this.actorY[0] = CollisionUtil.parseShortField(section, "y");
			this.playerActorIds = new byte[] { 0 };
		} else if (this.actors.length == 2) {
			String section = CollisionUtil.extractSection(posTeam, "amount2:",
					"amount2End");
			this.actorX = CollisionUtil.parseShortArray(section, "x");
			this.actorY = CollisionUtil.parseShortArray(section, "y");
			this.playerActorIds = CollisionUtil.parseByteArray(section,
					"drawOrder");
		} else if (this.actors.length == 3) {
			String section = CollisionUtil.extractSection(posTeam, "amount3:",
					"amount3End");
			this.actorX = CollisionUtil.parseShortArray(section, "x");
			this.actorY = CollisionUtil.parseShortArray(section, "y");
			this.playerActorIds = CollisionUtil.parseByteArray(section,
					"drawOrder");
		} else if (this.actors.length == 4) {
			String section = CollisionUtil.extractSection(posTeam, "amount4:",
					"amount4End");
			this.actorX = CollisionUtil.parseShortArray(section, "x");
			this.actorY = CollisionUtil.parseShortArray(section, "y");
			this.playerActorIds = CollisionUtil.parseByteArray(section,
					"drawOrder");
		}
		// Without forced ids the enemy count is rolled. abs(nextInt()) / 21474836 gives 0 to 100:
		// 67 and above keeps GameState.enemyCount, 34 to 66 removes one, 1 to 33 removes two, and
		// 0 fights a single enemy. Removals never go below the base count of one or two. With a
		// count of 3 and a roll of 50, two enemies appear.
		Random rnd = null;
		if (this.forcedEnemyIds == null) {
			rnd = new Random();
			rnd.setSeed(BattleCanvas.currentTimeMillisOrZero());
			int randomValue;
			if ((randomValue = Math.abs(rnd.nextInt()) / 21474836) > 66) {
				this.enemyCount = GameState.enemyCount;
			} else if (randomValue > 33) {
				if (GameState.enemyCount > 1) {
					this.enemyCount = (byte) (GameState.enemyCount - 1);
				} else {
					this.enemyCount = GameState.enemyCount;
				}
			} else if (randomValue > 0) {
				if (GameState.enemyCount > 2) {
					this.enemyCount = (byte) (GameState.enemyCount - 2);
				} else {
					this.enemyCount = GameState.enemyCount;
				}
			} else {
				this.enemyCount = 1;
			}
		} else {
			this.enemyCount = (byte) this.forcedEnemyIds.length;
		}
		// Enemy positions come from the amountN section matching the count. A count above 4 leaves
		// enemyX and enemyY unset.
		if (this.enemyCount == 1) {
			String section = CollisionUtil.extractSection(posEnemy,
					"amount1:", "amount1End");
			this.enemyX = CollisionUtil.parseShortArray(section, "x");
			this.enemyY = CollisionUtil.parseShortArray(section, "y");
		} else if (this.enemyCount == 2) {
			String section = CollisionUtil.extractSection(posEnemy,
					"amount2:", "amount2End");
			this.enemyX = CollisionUtil.parseShortArray(section, "x");
			this.enemyY = CollisionUtil.parseShortArray(section, "y");
		} else if (this.enemyCount == 3) {
			String section = CollisionUtil.extractSection(posEnemy,
					"amount3:", "amount3End");
			this.enemyX = CollisionUtil.parseShortArray(section, "x");
			this.enemyY = CollisionUtil.parseShortArray(section, "y");
		} else if (this.enemyCount == 4) {
			String section = CollisionUtil.extractSection(posEnemy,
					"amount4:", "amount4End");
			this.enemyX = CollisionUtil.parseShortArray(section, "x");
			this.enemyY = CollisionUtil.parseShortArray(section, "y");
		}
		String enemyCfg = CollisionUtil.readText("/txt/enemy.txt");
		this.enemyNames = CollisionUtil.parseStrings(enemyCfg,
				"enemyName:", "end", "=");
		// Each per-enemy table is sized to the rolled count, and every enemy gets seven two-value
		// status slots.
		this.enemyStats = new int[this.enemyCount][];
		this.enemyDisplayNames = new String[this.enemyCount];
		this.enemyItems = new byte[this.enemyCount][];
		this.enemyItemTypes = new byte[this.enemyCount][];
		this.enemyItemRates = new short[this.enemyCount][];
		this.enemyImages = new Image[this.enemyCount];
		this.enemyImageNames = new String[this.enemyCount];
		this.enemySkills = new byte[this.enemyCount][];
		this.enemyOffsetX = new byte[this.enemyCount];
		this.enemyBuffs = new byte[this.enemyCount][7][2];
		this.enemyIds = new byte[this.enemyCount];
		this.loadProgress = 50;

		for (int i = 0; i < this.enemyCount; i++) {
			byte enemyId;
			if (this.forcedEnemyIds == null) {
				// Scales a fresh random value by span to choose an index into
				// GameState.sceneEnemies, so repeated ids are possible.
				int span = Integer.MAX_VALUE / GameState.sceneEnemies.length;
				int pick = Math.abs(rnd.nextInt()) / span;
				enemyId = GameState.sceneEnemies[pick];
			} else {
				enemyId = this.forcedEnemyIds[i];
			}

			// A missing enemy section stops loading with false, so the remaining tables stay
			// partly filled.
			String cfg;
			if ((cfg = CollisionUtil.extractSection(enemyCfg, "enemy"
					+ enemyId + ":", "enemy" + enemyId + "End")) == null) {
				return false;
			}
			this.enemyIds[i] = enemyId;
			int[] values = CollisionUtil.parseInts(cfg, "data:",
					"dataEnd", "=");
			// The row gets eight spare columns for runtime state, so indices up to 17 exist only
			// if the data list has at least ten values.
			this.enemyStats[i] = new int[values.length + 8];
			System.arraycopy(values, 0, this.enemyStats[i], 0, values.length);
			// Column 10 starts as the full HP, which is the turn-start snapshot, and column 11 = 1
			// makes the sprite visible.
			this.enemyStats[i][10] = this.enemyStats[i][0];
			this.enemyStats[i][11] = 1;

			this.enemyItems[i] = CollisionUtil.parseByteArray(cfg, "item");
			this.enemyItemTypes[i] = CollisionUtil.parseByteArray(cfg,
					"itemtype");
			this.enemyItemRates[i] = CollisionUtil.parseShortArray(cfg,
					"itemrnd");
			this.enemySkills[i] = CollisionUtil.parseBytes(cfg,
					"skill:", "end", "=");
			if (this.enemySkills[i] != null) {
				this.loadEnemySkillTable();
			}
			// Enemy ids are 1-based, so id 3 takes the third entry of the name list.
			this.enemyDisplayNames[i] = this.enemyNames[enemyId - 1];
			this.enemyImageNames[i] = CollisionUtil.getString(cfg, "img");
			// An enemy whose image name matches an earlier one reuses that Image instead of
			// loading it again.
			for (int j = 0; j < i; j++) {
				if (this.enemyImageNames[i].equals(this.enemyImageNames[j])) {
					this.enemyImages[i] = this.enemyImages[j];
				}
			}
			if (this.enemyImages[i] == null) {
				this.enemyImages[i] = CollisionUtil
						.loadImage(this.enemyImageNames[i]);
			}
		}

		this.loadProgress = 70;
		this.loadSkillTable();
		GameState.loadCrystalTable();
		String actorCfg = CollisionUtil.readText("/txt/actor.txt");
		// Every member reads the same "actor:" section, so all of them get the same battleAni path
		// before loading their animation.
		for (int i = 0; i < this.actors.length; i++) {
			String actorSection = CollisionUtil.extractSection(actorCfg,
					"actor:", "end");
			this.actors[i].imagePath = CollisionUtil.getString(actorSection,
					"battleAni");
			this.actors[i].loadImage();
		}
		// Party rows use getEvade as speed and enemy rows column 5. With members at 5 and 9 and
		// one enemy at 7, sorting gives member 1, enemy 10, member 0, so actorOrder is {1, 0}.
		this.turnOrder = new short[this.enemyCount + this.actors.length][2];
		for (int i = 0; this.actors != null && i < this.actors.length; i++) {
			this.turnOrder[i][0] = (short) i;
			this.turnOrder[i][1] = (short) this.actors[i].getEvade();
		}
		int base = this.actors.length;
		for (int i = 0; i < this.enemyCount; i++) {
			this.turnOrder[base + i][0] = (short) (10 + i);
			this.turnOrder[base + i][1] = (short) this.enemyStats[i][5];
		}
		sortTurnOrder(this.turnOrder);
		this.actorOrder = new byte[this.actors.length];
		int count = 0;
		for (int i = 0; i < this.turnOrder.length; i++) {
			if (this.turnOrder[i][0] < 10) {
				this.actorOrder[count] = (byte) this.turnOrder[i][0];
				count++;
			}
		}
		// Starts the menu on the fastest member. If that one is dead the first living member in
		// speed order is used, and if all are dead the first stays selected.
		this.actorCursor = 0;
		this.activeActorIndex = this.actorOrder[this.actorCursor];
		if (this.actors[this.activeActorIndex].stats[3] <= 0) {
			for (int i = 0; i < this.actorOrder.length; i++) {
				if (this.actors[this.actorOrder[i]].stats[3] > 0) {
					this.actorCursor = (byte) i;
					this.activeActorIndex = this.actorOrder[this.actorCursor];
					break;
				}
			}
		}

		this.loadProgress = 90;
		this.partyFled = false;
		this.retreatFlag = false;
		this.panelHeight = (short) (CollisionUtil.font.getHeight() * 3 + 5);
		if (this.panelHeight < 64) {
			this.panelHeight = 64;
		}
		if (GameMIDlet.instance.debug) {
			System.out.println("\u6218\u6597\u573a\u666f\u521d\u59cb\u5316\u5b8c\u6210");
		}
		// Loading always ends on the command menu. Battle music starts only if music is on and a
		// track is named.
		this.battlePhase = 1;
		if (GameMIDlet.instance.musicOn && GameState.battleMusic != null
				&& !GameState.battleMusic.equals("")) {
			if (MainCanvas.screen.session.musicPlayer == null) {
				MainCanvas.screen.session.musicPlayer = new MusicPlayer();
			}
			MainCanvas.screen.session.musicPlayer.setMusic(GameState.battleMusic);
			MainCanvas.screen.session.musicPlayer.setVolume(GameState.battleVolume);
			MainCanvas.screen.session.musicPlayer.play();
		}
		// Written last because the intro waits for 100 before leaving.
		this.loadProgress = 100;
		return true;
	}

	/**
	 * Collects the bag positions of items whose type is 3, the ones usable in battle, into
	 * usableItemIndices, or null when there are none. A bag with types 1, 3, 3 gives {1, 2}.
	 * GameState.loadItemTable runs first because itemTypes is read.
	 */
	public final void loadBattleItems() {
		GameState.loadItemTable();
		byte count = 0;
		byte[] indices = null;
		if (GameState.items != null) {
			indices = new byte[GameState.items.length];
			for (int i = 0; i < GameState.items.length; i++) {
				if (GameState.itemTypes[GameState.items[i][0] - 1] == 3) {
					indices[count] = (byte) i;
					count++;
				}
			}
		}
		if (count > 0) {
			this.usableItemIndices = new byte[count];
			for (int i = 0; i < count; i++) {
				this.usableItemIndices[i] = indices[i];
			}
			return;
		}
		this.usableItemIndices = null;
	}

	/**
	 * Rebuilds the skill list from the crystals in the equipped bag slots, skipping slots set to
	 * -1. counterMultiplier is reset first, and when several counter crystals are present the last
	 * one found wins.
	 */
	public final void loadBattleSkills() {
		byte count = 0;
		byte[] skillIds = null;
		this.counterMultiplier = 0;
		if (GameState.bagSlotIds != null) {
			skillIds = new byte[GameState.bagSlotIds.length];
			for (int i = 0; i < GameState.bagSlotIds.length; i++) {
				if (GameState.bagSlotIds[i] != -1) {
					// Crystal ids below 77 map to skill id crystal + 1. Crystals 78, 79 and 80 add
					// no skill and set counterMultiplier to 1, 2 or 4. Crystal 77 does neither.
					if (GameState.crystals[GameState.bagSlotIds[i]][0] < 77) {
						skillIds[count] = (byte) (GameState.crystals[GameState.bagSlotIds[i]][0] + 1);
						count++;
					} else if (GameState.crystals[GameState.bagSlotIds[i]][0] == 78) {
						this.counterMultiplier = 1;
					} else if (GameState.crystals[GameState.bagSlotIds[i]][0] == 79) {
						this.counterMultiplier = 2;
					} else if (GameState.crystals[GameState.bagSlotIds[i]][0] == 80) {
						this.counterMultiplier = 4;
					}
				}
			}
		}
		if (count > 0) {
			this.crystalSkillIds = new byte[count];
			for (int i = 0; i < count; i++) {
				this.crystalSkillIds[i] = skillIds[i];
			}
		} else {
			this.crystalSkillIds = null;
		}

		// Only the first party member gets this list as rawData, which the skill menu and useSkill
		// index with selectedSkill.
		this.actors[0].rawData = this.crystalSkillIds;
	}

	private byte counterMultiplier;

	public byte[] usableItemIndices;

	public byte[] crystalSkillIds;

	private String actorConfig;

	public String enemyAttackText;

	/**
	 * Tears down a battle: stops drawing, drops the resource cache and enemy images, and clears
	 * each member's animation, targets and choices. It also cancels any running blink timer so no
	 * task touches the cleared arrays.
	 */
	public final void releaseBattle() {
		this.battleActive = false;
		ResourceLoader.cache = null;
		this.enemyImages = null;

		for (int i = 0; this.actors != null && i < this.actors.length; i++) {
			this.actors[i].animation = null;
			this.actors[i].imagePath = null;
			this.actors[i].actionType = 0;
			this.actors[i].targets = null;
			this.actors[i].selectedSkill = 0;
			this.actors[i].selectedItem = 0;
		}

		if (this.flashTimer != null) {
			this.flashTimer.cancel();
			this.flashTimer = null;
		}
		System.gc();
	}

	/**
	 * Frames, counted by frameCounter, on which a party action flashes or shakes its enemy
	 * targets.
	 */
	public byte[] damageFlashFrames;

	public Image actEffectImage;
	public AnimationSheet actEffectSprite;

	/**
	 * Rows of {frame, animation, source frame, x percent, x offset, y percent, y offset}. They
	 * move the acting member from its own spot toward its target while a party action plays.
	 */
	public byte[][] actStepFrames;

	/**
	 * Rows of {frame, animation, x percent, x offset, y percent, y offset} that place the effect
	 * sprite along the line from actor to target.
	 */
	public byte[][] effectSteps;

	/**
	 * Rows of {frame, y offset} that show damage numbers. The first row's frame minus 1 is when
	 * the effect is applied, and the last row's frame plus 1 is when defeat blinks start.
	 */
	public byte[][] headNumSteps;

	/**
	 * Damage that enemy plain attacks dealt while a counter crystal was equipped. The next attack
	 * or damaging skill adds it, times counterMultiplier, and then empties it.
	 */
	private int accumulatedDamage;

	/**
	 * With battleState 0 this draws the loading intro and sleeps 30 ms per frame. Afterwards it
	 * clears the screen, runs the timers and draws the parts each battlePhase needs.
	 */
	public final void paintBattle(Graphics graphics) {
		if (this.battleState == 0) {
			graphics.setColor(0);
			// 清除整个绘图区域，避免残影。
			graphics.setClip(0, 0, MainCanvas.screen.width, MainCanvas.screen.height);
			graphics.fillRect(0, 0, MainCanvas.screen.getWidth(),
					MainCanvas.screen.getHeight());
			graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			graphics.setColor(16777215);

			if (this.swordImage != null && this.swordRedImage != null) {
				// The red sword is clipped to shownProgress percent of its width. For an 80-pixel
				// image at 50 that is 40 pixels, which reads as a progress bar.
				graphics.setClip(GameState.screenWidth / 2
						- this.swordRedImage.getWidth() / 2,
						GameState.screenHeight / 2 - this.swordRedImage.getHeight() / 2,
						this.swordRedImage.getWidth() * this.shownProgress / 100,
						this.swordRedImage.getHeight());
				graphics.drawImage(this.swordRedImage, GameState.screenWidth / 2,
						GameState.screenHeight / 2, 3);
				graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				graphics.drawImage(this.swordImage, GameState.screenWidth / 2,
						GameState.screenHeight / 2, 3);
			} else {
				GameState.drawProgressBar(graphics, this.shownProgress);
			}

			// The shown progress chases loadProgress by at most 10 per frame and never passes it.
			if (this.shownProgress < this.loadProgress) {
				this.shownProgress += 10;
				if (this.shownProgress > this.loadProgress) {
					this.shownProgress = this.loadProgress;
				}
			}

			// The intro ends only when the worker has finished and the shown bar is full, so the
			// bar always reaches its end on screen. Both counters are reset for the next battle.
			if (this.introDone && this.shownProgress >= 100) {
				this.loadProgress = 0;
				this.shownProgress = 0;
				this.swordRedImage = null;
				this.swordImage = null;
				this.battleState = 1;
				this.battleActive = true;
			}
			try {
				Thread.sleep(30L);
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}

		if (!this.battleActive) {
			return;
		}
		graphics.setColor(0);
		// 清除整个绘图区域，避免残影。
		graphics.setClip(0, 0, MainCanvas.screen.width, MainCanvas.screen.height);
		graphics.fillRect(0, 0, MainCanvas.screen.getWidth(),
				MainCanvas.screen.getHeight());
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		// Turn countdowns and the animation clock advance on even ticks and the pointer bob every
		// third tick, so they run slower than the paint rate.
		if (MainCanvas.screen.tick % 2 == 0) {
			this.updateCountdown();
		}
		if (MainCanvas.screen.tick % 2 == 0) {
			this.advanceAnimTick();
		}
		if (MainCanvas.screen.tick % 3 == 0) {
			this.toggleBob();
		}

		// The game-over phase draws only its image on black.
		if (this.battlePhase != 7) {
			this.drawBackground(graphics);
		}

		// Phase 2 draws enemies first so the acting party member is on top, phase 3 draws the
		// party first so the attacking enemy is on top.
		switch (this.battlePhase) {
		case 1:
			this.drawEnemies(graphics);
			this.drawActors(graphics);// 角色
			this.drawBuffIcons(graphics);
			break;
		case 2:
			this.drawEnemies(graphics);
			this.drawActors(graphics);// 角色
			this.drawActorAttack(graphics);
			this.drawBuffIcons(graphics);
			break;
		case 3:
			this.drawActors(graphics);// 角色
			this.drawEnemies(graphics);
			this.drawEnemyAttack(graphics);
			this.drawBuffIcons(graphics);
			break;
		case 4:
			this.drawActors(graphics);// 角色
			break;
		case 5:
			this.drawActors(graphics);
			this.drawEnemies(graphics);
			break;
		// Round-end poison numbers stay for 20 painted frames. resetAfterTurn then either ends the
		// battle or reopens the menu.
		case 6:
			this.drawEnemies(graphics);
			this.drawActors(graphics);// 角色
			this.drawDamageNumbers(graphics, 1);
			this.drawBuffIcons(graphics);
			this.frameCounter++;
			if (this.frameCounter == 20) {
				resetAfterTurn();
				this.frameCounter = 0;
			}
			break;
		case 7:
			if (this.gameOverImage == null) {
				this.gameOverImage = CollisionUtil.loadImage("/sys/gameover.ps");
			}
			graphics.drawImage(this.gameOverImage, GameState.screenWidth >> 1,
					GameState.screenHeight >> 1, 3);
			break;
		case 8:
			this.drawActors(graphics);// 角色
			this.drawEnemies(graphics);
			this.drawReviveConfirm(graphics);
			break;
		default:
			break;
		}

		if (this.battlePhase != 7) {
			this.drawHud(graphics);
			this.drawFloatingMessage(graphics);
		}
	}

	/**
	 * Anchor 17 is TOP | HCENTER, so the bar hangs from the top centre.
	 */
	private void drawTopBar(Graphics graphics) {
		if (this.battleBarImage != null) {
			graphics.drawImage(this.battleBarImage, GameState.screenWidth >> 1, 0, 17);
		}
	}

	/**
	 * Anchor 36 is BOTTOM | LEFT, so the panel sits on the bottom edge.
	 */
	private void drawPanel(Graphics graphics) {
		graphics.drawImage(this.panelImage, 0, GameState.screenHeight, 36);
	}

	/**
	 * Unless GameState.unlimitedStats is set, this clamps HP to 999 and trims the HP bonus so base
	 * plus bonus stays at most 999. It then prints HP, MP and AP as current over maximum, plus the
	 * level.
	 */
	private void drawActorStatus(Graphics graphics, Enemy role) {
		if (!GameState.unlimitedStats) {
			if (role.stats[3] > 999) {
				role.stats[3] = 999;
			}
			if (role.stats[4] + role.stats[16] > 999) {
				role.stats[16] = 999 - role.stats[4];
			}
		}
		CollisionUtil.drawNumber(graphics, role.stats[3], 66, GameState.screenHeight - 48,
				this.whiteNumberImage, 4, 5, 24);
		CollisionUtil.drawNumber(graphics, role.stats[4] + role.stats[16], 94,
				GameState.screenHeight - 48, this.whiteNumberImage, 4, 5, 24);
		CollisionUtil.drawNumber(graphics, role.stats[5], 66, GameState.screenHeight - 32,
				this.whiteNumberImage, 4, 5, 24);
		CollisionUtil.drawNumber(graphics, role.stats[6] + role.stats[17], 94,
				GameState.screenHeight - 32, this.whiteNumberImage, 4, 5, 24);
		CollisionUtil.drawNumber(graphics, role.stats[7], 66, GameState.screenHeight - 16,
				this.whiteNumberImage, 4, 5, 24);
		CollisionUtil.drawNumber(graphics, role.stats[8] + role.stats[18], 94,
				GameState.screenHeight - 16, this.whiteNumberImage, 4, 5, 24);
		CollisionUtil.drawNumber(graphics, role.stats[0], GameState.screenWidth - 5,
				GameState.screenHeight - 68, this.whiteNumberImage, 4, 5, 24);
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		// Each bar is current times 56 over maximum. The part from that width to 56 is painted
		// black over the bar art, so 30 of 120 HP gives 14 pixels and black from x 51 to 93.
		this.hpBarWidth = (short) (role.stats[3] * this.barMaxWidth / (role.stats[4] + role.stats[16]));
		this.mpBarWidth = (short) (role.stats[5] * this.barMaxWidth / (role.stats[6] + role.stats[17]));
		this.apBarWidth = (short) (role.stats[7] * this.barMaxWidth / (role.stats[8] + role.stats[18]));
		graphics.setColor(0);
		if (this.hpBarWidth != this.barMaxWidth) {
			graphics.drawLine(37 + this.hpBarWidth, GameState.screenHeight - 40, 37
					+ this.barMaxWidth, GameState.screenHeight - 40);
			graphics.drawLine(37 + this.hpBarWidth, GameState.screenHeight - 39, 37
					+ this.barMaxWidth, GameState.screenHeight - 39);
			graphics.drawLine(37 + this.hpBarWidth, GameState.screenHeight - 38, 37
					+ this.barMaxWidth, GameState.screenHeight - 38);
		}
		if (this.mpBarWidth != this.barMaxWidth) {
			graphics.drawLine(37 + this.mpBarWidth, GameState.screenHeight - 24, 37
					+ this.barMaxWidth, GameState.screenHeight - 24);
			graphics.drawLine(37 + this.mpBarWidth, GameState.screenHeight - 23, 37
					+ this.barMaxWidth, GameState.screenHeight - 23);
			graphics.drawLine(37 + this.mpBarWidth, GameState.screenHeight - 22, 37
					+ this.barMaxWidth, GameState.screenHeight - 22);
		}
		if (this.apBarWidth != this.barMaxWidth) {
			graphics.drawLine(37 + this.apBarWidth, GameState.screenHeight - 8, 37
					+ this.barMaxWidth, GameState.screenHeight - 8);
			graphics.drawLine(37 + this.apBarWidth, GameState.screenHeight - 7, 37
					+ this.barMaxWidth, GameState.screenHeight - 7);
			graphics.drawLine(37 + this.apBarWidth, GameState.screenHeight - 6, 37
					+ this.barMaxWidth, GameState.screenHeight - 6);
		}
	}

	/**
	 * Collects garbage and sleeps 200 ms with moreSleep, else 100 ms. Interruptions are only
	 * printed.
	 */
	private static void pauseBriefly() {
		System.gc();
		if (GameMIDlet.instance.moreSleep) {
			try {
				Thread.sleep(200L);
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		try {
			Thread.sleep(100L);
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Picks the animation script for the active member's action and loads its effect sprite and
	 * step tables. A plain attack uses the member's "attack:" block or the shared default, a skill
	 * uses its own skill file, and an item uses its item animation block or the default.
	 */
	private void prepareActorAction() {
		BattleCanvas.pauseBriefly();
		String text = null;
		if (this.actors[this.activeActorIndex].actionType == 0) {
			if (this.actorConfig == null) {
				this.actorConfig = CollisionUtil.readText("/txt/actor.txt");
			}
			String actorSection;
			if ((text = CollisionUtil.extractSection(actorSection = CollisionUtil
					.extractSection(this.actorConfig, "actor:", "end"),
					"attack:", "attackEnd")) == null) {
				text = CollisionUtil.extractSection(this.actorConfig,
						"attackDefault:", "attackDefaultEnd");
			}
		} else if (this.actors[this.activeActorIndex].actionType == 1) {
			// rawData holds skill ids, so the file number comes from skillFiles at that id minus
			// 1.
			byte skillId = this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill];
			text = CollisionUtil.extractSection(
					CollisionUtil.readText("/txt/skill"
							+ this.skillFiles[skillId - 1] + ".txt"), "skill"
							+ this.skillFiles[skillId - 1] + ":", "skill"
							+ this.skillFiles[skillId - 1] + "End");
		} else if (this.actors[this.activeActorIndex].actionType == 2) {
			// The item is the one under the menu cursor, itemCursor.
			String cfg = CollisionUtil.readText("/txt/item.txt");
			short itemId = GameState.items[this.usableItemIndices[this.itemCursor]][0];
			if ((text = CollisionUtil.extractSection(cfg, "item" + itemId
					+ "Ani:", "item" + itemId + "AniEnd")) == null) {
				text = CollisionUtil.extractSection(cfg, "itemDefaultAni:",
						"itemDefaultAniEnd");
			}
		}

		int animFlag = 0;
		AnimationSet anim = null;
		// actEffect lists the effect file first and its base path second.
		String[] parts = CollisionUtil.getStringList(text, "actEffect");
		int efW = CollisionUtil.parseInt(text, "actEffectWidth");
		int efH = CollisionUtil.parseInt(text, "actEffectHeight");

		if (parts != null) {
			if (!parts[0].toLowerCase().endsWith(".png")
					&& !parts[0].toLowerCase().endsWith(".ps")) {
				if (parts[0].toLowerCase().endsWith(".ani")) {
					animFlag = 1;
					(anim = new AnimationSet()).load(parts[0]);
					anim.setBasePath(parts[1]);
					// Skills whose direction value is 2 flip the effect animation horizontally.
					if (this.actors[this.activeActorIndex].actionType == 1) {
						byte id = this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill];
						if (this.skillDirections[id - 1] == 2) {
							System.out.println("\u6280\u80fd" + id + "\u5de6\u53f3\u7ffb\u8f6c");
							anim.mirrored = true;
						} else {
							System.out.println("\u6280\u80fd" + id + "\u4e0d\u7ffb\u8f6c");
						}
					}
					if (GameMIDlet.instance.allowDebug) {
						anim.print();
					}
				}
			} else {
				animFlag = 0;
				this.actEffectImage = CollisionUtil.loadImage(parts[0]);
			}
		}
		// An animation set wins. Otherwise a sheet is cut from actEffectImage using the frame
		// width and height given in the script.
		if (animFlag != 0) {
			this.actEffectSprite = new AnimationSheet(anim);
		} else {
			this.actEffectSprite = new AnimationSheet(this.actEffectImage, efW, efH);
		}

		// Skills fall back to the actStep table of skill.txt when their own script has none. Other
		// actions keep whatever their script gives.
		if (text != null) {
			if (this.actors[this.activeActorIndex].actionType == 1) {
				this.actStepFrames = CollisionUtil.parseByteArray2D(text,
						"actStep:", "actStepEnd", "=");
				this.effectSteps = CollisionUtil.parseByteArray2D(text,
						"effectStep:", "effectStepEnd", "=");
				this.headNumSteps = CollisionUtil.parseByteArray2D(text,
						"headNum:", "headNumEnd", "=");
				this.damageFlashFrames = CollisionUtil.parseByteArray(text,
						"damageFlash");
				if (this.actStepFrames == null) {
					this.actStepFrames = CollisionUtil.parseByteArray2D(
							CollisionUtil.readText("/txt/skill.txt"),
							"actStep:", "actStepEnd", "=");
				}
			} else {
				this.actStepFrames = CollisionUtil.parseByteArray2D(text,
						"actStep:", "actStepEnd", "=");
				this.effectSteps = CollisionUtil.parseByteArray2D(text,
						"effectStep:", "effectStepEnd", "=");
				this.headNumSteps = CollisionUtil.parseByteArray2D(text,
						"headNum:", "headNumEnd", "=");
				this.damageFlashFrames = CollisionUtil.parseByteArray(text,
						"damageFlash");
			}
		}
		System.gc();
	}

	/**
	 * Same as prepareActorAction for the enemy on turn: the plain attack script is read once and
	 * kept in enemyAttackText, and skills use their own file. Only effect and number steps are
	 * loaded, because drawEnemyAttack moves the enemy on fixed frames.
	 */
	private void prepareEnemyAction() {
		pauseShort();
		String str = null;
		int animFlag = 0;
		AnimationSet anim = null;
		if (this.enemyActionType == 0) {
			if (this.enemyAttackText == null) {
				str = CollisionUtil.extractSection(
						CollisionUtil.readText("/txt/enemy.txt"), "attack:",
						"attackEnd");
				this.enemyAttackText = str;
			} else {
				str = this.enemyAttackText;
			}
		} else if (this.enemyActionType == 1) {
			str = CollisionUtil.extractSection(
					CollisionUtil.readText("/txt/skill"
							+ this.enemySkillFiles[this.enemySkillId - 1]
							+ ".txt"), "skill"
							+ this.enemySkillFiles[this.enemySkillId - 1]
							+ ":", "skill"
							+ this.enemySkillFiles[this.enemySkillId - 1]
							+ "End");
		}
		String[] parts = CollisionUtil.getStringList(str, "actEffect");
		int efW = CollisionUtil.parseInt(str, "actEffectWidth");
		int efH = CollisionUtil.parseInt(str, "actEffectHeight");
		// Here any name other than .png or .ps is loaded as an animation set.
		if (parts != null) {
			if (!parts[0].toLowerCase().endsWith(".png")
					&& !parts[0].toLowerCase().endsWith(".ps")) {
				animFlag = 1;
				(anim = new AnimationSet()).load(parts[0]);
				anim.setBasePath(parts[1]);
				// Mirrors when the skill table entry at the enemy skill's file number has
				// direction 1, the opposite value from the party side.
				if (this.enemyActionType == 1
						&& this.skillDirections[this.enemySkillFiles[this.enemySkillId - 1] - 1] == 1) {
					anim.mirrored = true;
				}
				if (GameMIDlet.instance.allowDebug) {
					anim.print();
				}
			} else {
				animFlag = 0;
				this.actEffectImage = CollisionUtil.loadImage(parts[0]);
			}
		}
		if (animFlag != 0) {
			this.actEffectSprite = new AnimationSheet(anim);
		} else {
			this.actEffectSprite = new AnimationSheet(this.actEffectImage, efW, efH);
		}
		this.effectSteps = CollisionUtil.parseByteArray2D(str,
				"effectStep:", "effectStepEnd", "=");
		this.headNumSteps = CollisionUtil.parseByteArray2D(str,
				"headNum:", "headNumEnd", "=");
		System.gc();
		if (GameMIDlet.instance.moreSleep) {
			try {
				Thread.sleep(200L);
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	private void pauseShort() {
		pauseBriefly();
	}

	/**
	 * Loads the menu art once, keyed on panelImage. drawHud calls it every phase-1 frame, so the
	 * first menu frame pays the cost.
	 */
	private void loadBattleImages() {
		if (this.panelImage == null) {
			System.gc();
			if (GameMIDlet.instance.moreSleep) {
				try {
					Thread.sleep(400L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.panelImage = CollisionUtil.loadImage("/battle/zhandoujiemian.ps");
			this.consumeImage = CollisionUtil.loadImage("/battle/xiaohao.ps");
			this.unselectedImage = CollisionUtil.loadImage("/battle/weixuanzhong.ps");
			this.mpApImage = CollisionUtil.loadImage("/battle/mpap.ps");
			this.selectionAnim = new AnimationSet("/battle/xuanze.ani");
			this.arrowImage = CollisionUtil.loadImage("/battle/lrjt.ps");
			this.selectionAnim.setBasePath("/battle/");
			this.smallIconImage = CollisionUtil.loadImage("/battle/xiaotubiao.ps");
			this.addDelImage = CollisionUtil.loadImage("/sys/adddel.ps");
			this.whiteNumberImage = CollisionUtil.loadImage("/sys/white_number.ps");
			this.blackNumberImage = CollisionUtil.loadImage("/sys/black_number.ps");
			if (this.itemIcons == null) {
				Image imgSheet;
				// The icon sheet is cut into 13-pixel tiles numbered across each row. A 130 by 26
				// sheet gives 10 per row and 20 icons, with column 3 of row 1 at index 13.
				byte iconsPerRow = (byte) ((imgSheet = CollisionUtil
						.loadImage("/sys/item_icon.ps")).getWidth() / 13);
				byte iconRows = (byte) (imgSheet.getHeight() / 13);
				this.itemIcons = new Image[iconsPerRow * iconRows];
				for (int col = 0; col < iconsPerRow; col++) {
					for (int row = 0; row < iconRows; row++) {
						this.itemIcons[col + row * iconsPerRow] = Image
								.createImage(imgSheet, col * 13, row * 13, 13, 13, 0);
					}
				}
			}
		}
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * Plays the turnOrder entry at turnIndex or ends the round. It checks for a wiped party
	 * (revive prompt or defeat) and for defeated enemies (victory) first, snapshots HP and MP for
	 * the damage numbers, and recurses through dead or skipped entries until an action starts or
	 * the round ends.
	 */
	public final void nextTurn() {
		ScreenManager.setScreen(0);
		MainCanvas.screen.session.showMenu = false;
		MainCanvas.screen.session.battleMode = true;
		MainCanvas.screen.session.showDialog = false;
		this.menuMode = 0;
		this.battleSubState = 0;

		// HP below zero is clamped first so the totals are not skewed by negative values.
		int actorHpTotal = 0;
		for (int i = 0; i < this.actors.length; i++) {
			if (this.actors[i].stats[3] < 0) {
				this.actors[i].stats[3] = 0;
			}
			actorHpTotal += this.actors[i].stats[3];
		}
		if (actorHpTotal <= 0) {
			if (!MainCanvas.screen.session.skipRevive) {
				this.battlePhase = 8;
				return;
			}
			this.endBattleLose();
			return;
		}
		// Defeated enemies lose all their statuses so none of them tick or draw.
		int enemyHpTotal = 0;
		for (int i = 0; i < this.enemyStats.length; i++) {
			if (this.enemyStats[i][0] <= 0) {
				this.enemyStats[i][0] = 0;
				for (int j = 0; j < this.enemyBuffs[i].length; j++) {
					this.enemyBuffs[i][j][0] = 0;
					this.enemyBuffs[i][j][1] = 0;
				}
			}
			enemyHpTotal += this.enemyStats[i][0];
		}
		if (enemyHpTotal <= 0) {
			this.endBattle();
			return;
		}
		this.damageApplied = false;
		this.flashStarted = false;
		this.flashing = false;
		this.enemySkillUsed = false;
		this.enemyPixelData = null;
		this.missed = false;
		System.gc();
		// The snapshots of enemy HP and party HP and MP give drawDamageNumbers the before values
		// for this turn.
		for (int i = 0; i < this.enemyStats.length; i++) {
			this.enemyStats[i][10] = this.enemyStats[i][0];
		}
		for (int i = 0; i < this.actors.length; i++) {
			this.actors[i].lastHp = this.actors[i].stats[3];
			this.actors[i].lastMp = this.actors[i].stats[5];
		}

		if (this.turnIndex < this.turnOrder.length) {
			this.frameCounter = 0;
			if (this.turnOrder[this.turnIndex][0] < 10) {
				this.activeActorIndex = (byte) this.turnOrder[this.turnIndex][0];
				if (this.actors[this.activeActorIndex].stats[3] > 0) {
					// While retreating, each living member attacks enemy 0 with a plain attack
					// whatever it chose.
					if (this.retreatFlag) {
						this.actors[this.activeActorIndex].actionType = 0;
						this.actors[this.activeActorIndex].targets = new byte[] { 10 };
					}
					// A member with no chosen targets skips its turn as action 3.
					if (this.actors[this.activeActorIndex].targets == null) {
						this.actors[this.activeActorIndex].actionType = 3;
						this.actors[this.activeActorIndex].targets = new byte[] { 10 };
					}
					if (this.actors[this.activeActorIndex].actionType != 3) {
						// A plain attack always hits one enemy. Several targets shrink to enemy 0,
						// and a party target becomes enemy 0.
						if (this.actors[this.activeActorIndex].actionType == 0) {
							if (this.actors[this.activeActorIndex].targets.length > 1) {
								this.actors[this.activeActorIndex].targets = new byte[] { 10 };
							}
							if (this.actors[this.activeActorIndex].targets.length == 1
									&& this.actors[this.activeActorIndex].targets[0] < 10) {
								this.actors[this.activeActorIndex].targets[0] = 10;
							}
						}
						// A single enemy target that is already dead moves to a living enemy. The
						// loop does not stop early, so with enemy 0 dead and enemies 1 and 2 alive
						// the target becomes 12.
						if (this.actors[this.activeActorIndex].targets.length == 1
								&& this.actors[this.activeActorIndex].targets[0] >= 10
								&& this.enemyStats[this.actors[this.activeActorIndex].targets[0] - 10][0] <= 0) {
							for (int i = 0; i < this.enemyCount; i++) {
								if (this.enemyStats[i][0] > 0) {
									this.actors[this.activeActorIndex].targets[0] = (byte) (10 + i);
								}
							}
						}
						// Dead enemies are dropped from the target list.
						if (this.actors[this.activeActorIndex].targets.length >= 1
								&& this.actors[this.activeActorIndex].targets[0] >= 10) {
							byte[] aliveTargets = null;
							for (int i = 0; i < this.actors[this.activeActorIndex].targets.length; i++) {
								if (this.enemyStats[this.actors[this.activeActorIndex].targets[i] - 10][0] > 0) {
									aliveTargets = CollisionUtil.appendByte(aliveTargets,
											this.actors[this.activeActorIndex].targets[i]);
								}
							}
							this.actors[this.activeActorIndex].targets = aliveTargets;
						}
						if (this.actors[this.activeActorIndex].targets[0] >= 10) {
							// One white silhouette is built per target, and targets sharing an
							// image name share the array. Fully transparent pixels stay
							// transparent.
							if (GameMIDlet.instance.useEnemyFlash) {
								this.enemyPixelData = new int[this.actors[this.activeActorIndex].targets.length][];
								for (int i = 0; i < this.actors[this.activeActorIndex].targets.length; i++) {
									for (int j = 0; j < i; j++) {
										if (this.enemyImageNames[this.actors[this.activeActorIndex].targets[i] - 10]
												.equals(this.enemyImageNames[this.actors[this.activeActorIndex].targets[j] - 10])) {
											this.enemyPixelData[i] = this.enemyPixelData[j];
										}
									}
									if (this.enemyPixelData[i] == null) {
										this.enemyPixelData[i] = new int[this.enemyImages[this.actors[this.activeActorIndex].targets[i] - 10]
												.getWidth()
												* this.enemyImages[this.actors[this.activeActorIndex].targets[i] - 10]
														.getHeight()];
										this.enemyImages[this.actors[this.activeActorIndex].targets[i] - 10]
												.getRGB(this.enemyPixelData[i], 0,
														this.enemyImages[this.actors[this.activeActorIndex].targets[i] - 10].getWidth(),
														0, 0,
														this.enemyImages[this.actors[this.activeActorIndex].targets[i] - 10].getWidth(),
														this.enemyImages[this.actors[this.activeActorIndex].targets[i] - 10].getHeight());
										// opaque pixels become white for the hit flash
										for (int j = 0; j < this.enemyPixelData[i].length; j++) {
											// The mask keeps the alpha byte, and a nonzero alpha
											// makes the pixel opaque white.
											if ((this.enemyPixelData[i][j] & ~0xffffff) >> 24 != 0) {
												this.enemyPixelData[i][j] = -1;
											}
										}
									}
								}
							}
							// After loading the script, enterActorAttack arms a 20-step countdown,
							// and drawActorAttack plays the action on the following frames.
							this.prepareActorAction();
							this.battlePhase = 2;
							BattleCanvas.collectGarbage();
							this.enterActorAttack();
							return;
						}
						this.enemyPixelData = null;
						this.prepareActorAction();
						this.battlePhase = 2;
						BattleCanvas.collectGarbage();
						this.enterActorAttack();
						return;
					}
					this.turnIndex++;
					this.frameCounter = 0;
					this.nextTurn();
					return;
				}
				this.turnIndex++;
				this.frameCounter = 0;
				this.nextTurn();
				return;
			}
			this.enemyPixelData = null;
			// Enemy turn. A dead enemy is skipped, otherwise it chooses a party target and an
			// action.
			this.enemyTurnIndex = (byte) (this.turnOrder[this.turnIndex][0] - 10);
			if (this.enemyStats[this.enemyTurnIndex][0] > 0) {
				Random rnd = new Random();
				rnd.setSeed(BattleCanvas.currentTimeMillisOrZero());
				// Scales a random value into a party index. A dead pick is replaced by the first
				// living member.
				int span = Integer.MAX_VALUE / this.actors.length;
				this.targetActorIndex = (byte) (Math.abs(rnd.nextInt()) / span);
				if (this.actors[this.targetActorIndex].stats[3] <= 0) {
					for (int i = 0; i < this.actors.length; i++) {
						if (this.actors[i].stats[3] > 0) {
							this.targetActorIndex = (byte) i;
							break;
						}
					}
				}
				// An enemy with skills rolls 0 to 100 from an unseeded Random. Below 25 it picks
				// one of its skills, but a status in its slot 5 turns that into a plain attack.
				if (this.enemySkills[this.enemyTurnIndex] != null) {
					Random skillRnd = new Random();
					int roll = Math.abs(skillRnd.nextInt()) / 21474836;
					if (GameMIDlet.instance.debug) {
						System.out.println("\u654c\u4eba\u6280\u80fd\u6982\u7387\u6570\u5b57=" + roll);
					}
					if (roll < 25) {
						int skillSpan = Integer.MAX_VALUE / this.enemySkills[this.enemyTurnIndex].length;
						int pick = Math.abs(skillRnd.nextInt()) / skillSpan;
						this.enemySkillId = this.enemySkills[this.enemyTurnIndex][pick];
						if (this.enemyBuffs[this.enemyTurnIndex][5][0] == 0) {
							this.enemyActionType = 1;
							System.out.println("\u654c\u4eba\u4f7f\u7528\u6280\u80fd");
						} else {
							this.enemyActionType = 0;
						}
					} else {
						this.enemyActionType = 0;
					}
				} else {
					this.enemyActionType = 0;
				}
				this.prepareEnemyAction();
				this.battlePhase = 3;
				BattleCanvas.collectGarbage();
				this.enterEnemyAttack();
				return;
			}
			this.turnIndex++;
			this.frameCounter = 0;
			this.nextTurn();
			return;
		}

		// Round end. The item list is refreshed, the enemy modifiers and statuses tick down
		// (poison can switch to phase 6), and either a retreat round starts at once or the menu
		// returns.
		this.loadBattleItems();
		this.tickBuffs();
		this.checkSkillBuffs();
		if (this.partyFled) {
			this.retreatFlag = true;
		} else {
			this.retreatFlag = false;
		}
		if (this.retreatFlag) {
			this.turnIndex = 0;
			this.frameCounter = 0;
			this.nextTurn();
			return;
		}
		// Phase 6 keeps the poison numbers on screen, and resetAfterTurn reopens the menu after 20
		// frames.
		if (this.battlePhase != 6) {
			this.battlePhase = 1;
			this.menuMode = 0;
			this.turnIndex = 0;
			this.frameCounter = 0;
			this.actorCursor = 0;
			this.activeActorIndex = this.actorOrder[this.actorCursor];
			if (this.actors[this.activeActorIndex].stats[3] <= 0) {
				for (int i = 0; i < this.actorOrder.length; i++) {
					if (this.actors[this.actorOrder[i]].stats[3] > 0) {
						this.actorCursor = (byte) i;
						this.activeActorIndex = this.actorOrder[this.actorCursor];
						break;
					}
				}
			}
			this.menuCursor = 0;
		}
	}

	/**
	 * For each living enemy, the modifier pairs (12,13), (14,15) and (16,17) lose one turn per
	 * round end, and the value is cleared once the turns are already 0. A modifier set with 2
	 * turns survives two round ends and is cleared at the third.
	 */
	private void tickBuffs() {
		for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; i++) {
			if (this.enemyStats[i][0] > 0) {
				if (this.enemyStats[i][13] > 0) {
					this.enemyStats[i][13]--;
					System.out.println("\u653b\u51fb\u4fee\u6b63\u503c="
							+ this.enemyStats[i][12]);
					System.out.println("\u653b\u51fb\u4fee\u6b63\u5269\u4f59\u56de\u5408="
							+ this.enemyStats[i][13]);
				} else {
					this.enemyStats[i][12] = 0;
				}
				if (this.enemyStats[i][15] > 0) {
					this.enemyStats[i][15]--;
				} else {
					this.enemyStats[i][14] = 0;
				}
				if (this.enemyStats[i][17] > 0) {
					this.enemyStats[i][17]--;
				} else {
					this.enemyStats[i][16] = 0;
				}
			}
		}
	}

	/**
	 * Called every second tick while an action plays. After 20 counted steps it moves to the next
	 * turnOrder entry. For a party action a running defeat blink holds the count, so the turn
	 * waits for the blink to end.
	 */
	private void updateCountdown() {
		if (this.turnPending) {
			if (this.pendingKind == KIND_PLAYER) {
				if (this.frameCounter >= 20) {
					this.turnPending = false;
					BattleCanvas.pauseBriefly();
					this.frameCounter = 0;
					this.turnIndex++;
					nextTurn();
					return;
				}
				if (this.flashing) {
					return;
				}
			} else {
				if (this.pendingKind != KIND_ENEMY) {
					return;
				}
				if (this.frameCounter >= 20) {
					this.turnPending = false;
					pauseShort();
					this.frameCounter = 0;
					this.turnIndex++;
					nextTurn();
					return;
				}
			}
			this.frameCounter++;
		}
	}

	/**
	 * Arms the countdown if the active member is still alive, otherwise the turn is skipped at
	 * once.
	 */
	private void enterActorAttack() {
		if (this.actors[this.activeActorIndex].stats[3] > 0) {
			this.frameCounter = 0;
			this.pendingKind = KIND_PLAYER;
			this.turnPending = true;
			return;
		}
		this.frameCounter = 0;
		this.turnIndex++;
		nextTurn();
	}

	private void enterEnemyAttack() {
		if (this.enemyStats[this.enemyTurnIndex][0] > 0) {
			this.frameCounter = 0;
			this.pendingKind = KIND_ENEMY;
			this.turnPending = true;
			return;
		}
		this.frameCounter = 0;
		this.turnIndex++;
		nextTurn();
	}

	private void drawBackground(Graphics graphics) {
		if (this.backgroundImage != null) {
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
		}
	}

	/**
	 * Draws the left and right menu arrows around count 14-pixel cells, nudged outward by one
	 * pixel on bob frames. With startX 110 and four cells they sit at 100 and 162.
	 */
	private void drawArrows(Graphics graphics, int startX, int count) {
		if (this.arrowImage == null) {
			return;
		}
		if (this.bobOffset == 0) {
			graphics.drawRegion(this.arrowImage, 0, 0, 13, 9, 0, startX - 10,
					GameState.screenHeight - 52, 20);
			graphics.drawRegion(this.arrowImage, 13, 0, 13, 9, 0,
					startX - 4 + count * 14, GameState.screenHeight - 52, 20);
			return;
		}
		graphics.drawRegion(this.arrowImage, 0, 0, 13, 9, 0, startX - 11,
				GameState.screenHeight - 52, 20);
		graphics.drawRegion(this.arrowImage, 13, 0, 13, 9, 0,
				startX - 3 + count * 14, GameState.screenHeight - 52, 20);
	}

	/**
	 * Phase 1 draws the status panel and the current menu mode. Phases 4 and 5 show the result or
	 * defeat line, and phases 2, 3 and 6 show only the panel. Panel numbers always come from the
	 * first party member.
	 */
	private void drawHud(Graphics graphics) {
		if (!this.battleActive) {
			return;
		}
		if (this.battlePhase == 1) {
			this.loadBattleImages();
		}
		if (this.battlePhase == 1) {
			this.drawTopBar(graphics);
			this.drawPanel(graphics);
			this.drawActorStatus(graphics, this.actors[0]);
			graphics.setColor(0);
			// Four commands, each with its icon column in smallIconImage given by imgUnits at the
			// same position.
			String[] items = { "\u653b\u51fb", "\u9b54\u77f3", "\u9053\u5177",
					"\u9003\u8dd1" };
			byte[] imgUnits = { 2, 3, 1, 0 };

			// The header names the active member with one suffix when alive and another when dead.
			if (this.menuMode == 0) {
				graphics.setColor(this.textColor);
				graphics.drawString(items[this.menuCursor], 122,
						GameState.screenHeight - 28, 20);
				if (this.actors[this.activeActorIndex].stats[3] > 0) {
					graphics.drawString(this.actors[this.activeActorIndex].label
							+ "\u884c\u52a8\u4e2d", GameState.screenWidth / 2, 3, 17);
				} else {
					graphics.drawString(this.actors[this.activeActorIndex].label
							+ "\u6b7b\u4ea1", GameState.screenWidth / 2, 3, 17);
				}
				this.drawArrows(graphics, 110, items.length);
				for (int i = 0; i < items.length; i++) {
					if (i == this.menuCursor) {
						this.cursorFrame = (byte) this.selectionAnim.drawSelection(
								graphics, 0, this.cursorFrame, 117 + i * 14,
								GameState.screenHeight - 47);
						if (this.cursorFrame < 0) {
							this.cursorFrame = 0;
						}
					} else {
						graphics.drawImage(this.unselectedImage, 110 + i * 14,
								GameState.screenHeight - 54, 20);
					}
					graphics.drawRegion(this.smallIconImage, imgUnits[i] * 8, 0, 8,
							8, 0, 113 + i * 14, GameState.screenHeight - 51, 20);
				}
			} else if (this.menuMode == 1) {
				// Attack targeting. A dead target moves to the first living enemy, and the name
				// and a bobbing finger above its sprite are shown.
				if (this.actors[this.activeActorIndex].stats[3] > 0) {
					boolean found = true;
					if (this.actors[this.activeActorIndex].targets != null
							&& this.actors[this.activeActorIndex].targets[0] >= 10) {
						if (this.enemyStats[this.actors[this.activeActorIndex].targets[0] - 10][0] <= 0) {
							found = false;
							for (int i = 0; i < this.enemyStats.length; i++) {
								if (this.enemyStats[i][0] > 0) {
									this.actors[this.activeActorIndex].targets[0] = (byte) (i + 10);
									found = true;
									break;
								}
							}
						}
						if (found) {
							graphics.setColor(this.textColor);
							graphics.drawString(
									this.enemyDisplayNames[this.actors[this.activeActorIndex].targets[0] - 10],
									GameState.screenWidth / 2, 3, 17);
							graphics.drawImage(this.fingerImage,
									this.enemyX[this.actors[this.activeActorIndex].targets[0] - 10],
									this.enemyY[this.actors[this.activeActorIndex].targets[0] - 10]
											- this.enemyImages[this.actors[this.activeActorIndex].targets[0] - 10].getHeight()
											+ this.bobOffset, 33);
						}
					}
				}
				this.drawArrows(graphics, 110, items.length);
				for (int i = 0; i < items.length; i++) {
					if (i == this.menuCursor) {
						this.selectionAnim.drawSelection(graphics, 0,
								this.cursorFrame, 117 + i * 14,
								GameState.screenHeight - 47);
					} else {
						graphics.drawImage(this.unselectedImage, 110 + i * 14,
								GameState.screenHeight - 54, 20);
					}
					graphics.drawRegion(this.smallIconImage, imgUnits[i] * 8, 0, 8,
							8, 0, 113 + i * 14, GameState.screenHeight - 51, 20);
				}
				graphics.setColor(this.textColor);
				graphics.drawString(items[this.menuCursor], 122,
						GameState.screenHeight - 28, 20);
				this.drawEnemyHp(graphics);
			} else if (this.menuMode == 2) {
				// Skill list of the active member. The cost badge shows MP when the skill costs
				// MP, otherwise AP, and sits higher on touch screens.
				this.loadSkillTable();
				if (this.actors[this.activeActorIndex].rawData != null) {
					graphics.drawImage(this.consumeImage, GameState.screenWidth - 3,
							GameState.screenHeight - 2, 40);
					if (this.skillMp[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1] != 0) {
						if (GameState.useTouchScreen) {
							graphics.drawRegion(this.mpApImage, 0, 0, 14, 7, 0,
									GameState.screenWidth - 36, GameState.screenHeight - 38, 20);
							CollisionUtil.drawNumber(graphics,
									this.skillMp[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
									GameState.screenWidth - 5, GameState.screenHeight - 38,
									this.whiteNumberImage, 4, 5, 24);
						} else {
							graphics.drawRegion(this.mpApImage, 0, 0, 14, 7, 0,
									GameState.screenWidth - 36, GameState.screenHeight - 12, 20);
							CollisionUtil.drawNumber(graphics,
									this.skillMp[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
									GameState.screenWidth - 5, GameState.screenHeight - 12,
									this.whiteNumberImage, 4, 5, 24);
						}
					} else if (this.skillAp[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1] != 0) {
						if (GameState.useTouchScreen) {
							graphics.drawRegion(this.mpApImage, 14, 0, 14, 7, 0,
									GameState.screenWidth - 36, GameState.screenHeight - 38, 20);
							CollisionUtil.drawNumber(graphics,
									this.skillAp[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
									GameState.screenWidth - 5, GameState.screenHeight - 38,
									this.whiteNumberImage, 4, 5, 24);
						} else {
							graphics.drawRegion(this.mpApImage, 14, 0, 14, 7, 0,
									GameState.screenWidth - 36, GameState.screenHeight - 12, 20);
							CollisionUtil.drawNumber(graphics,
									this.skillAp[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
									GameState.screenWidth - 5, GameState.screenHeight - 12,
									this.whiteNumberImage, 4, 5, 24);
						}
					}
					// Centres n cells of 14 pixels in a 116-pixel area starting at x 84. Three
					// skills give (116 - 42) / 2 = 37, so startX is 121.
					int startX = 84 + (116 - this.actors[this.activeActorIndex].rawData.length * 14) / 2;
					this.drawArrows(graphics, startX,
							this.actors[this.activeActorIndex].rawData.length);
					for (int i = 0; i < this.actors[this.activeActorIndex].rawData.length; i++) {
						if (i == this.actors[this.activeActorIndex].selectedSkill) {
							this.cursorFrame = (byte) this.selectionAnim.drawSelection(
									graphics, 0, this.cursorFrame, startX + 7 + i * 14,
									GameState.screenHeight - 47);
							if (this.cursorFrame < 0) {
								this.cursorFrame = 0;
							}
						} else {
							graphics.drawImage(this.unselectedImage, startX + i * 14,
									GameState.screenHeight - 54, 20);
						}
						// Skill icons use column 2 plus the crystal's series.
						graphics.drawRegion(this.smallIconImage,
								(2 + GameState.crystalSeries[this.actors[this.activeActorIndex].rawData[i] - 1]) * 8,
								0, 8, 8, 0, startX + 3 + i * 14, GameState.screenHeight - 51, 20);
					}
					graphics.setColor(this.textColor);
					graphics.drawString(
							GameState.crystalNotes[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
							GameState.screenWidth / 2, 3, 17);
					graphics.drawString(
							GameState.crystalNames[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
							122, GameState.screenHeight - 30, 20);
				}
			} else if (this.menuMode == 21) {
				// Skill targeting. Enemy-aimed skills get fingers over each target and the enemy
				// HP readout, and ally-aimed skills get fingers over the chosen members.
				if (this.actors[this.activeActorIndex].rawData != null) {
					if (this.skillAims[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1] == 1) {
						if (this.actors[this.activeActorIndex].stats[3] > 0) {
							if (this.actors[this.activeActorIndex].targets.length == 1) {
								if (this.actors[this.activeActorIndex].targets[0] >= 10
										&& this.enemyStats[this.actors[this.activeActorIndex].targets[0] - 10][0] <= 0) {
									for (int i = 0; i < this.enemyStats.length; i++) {
										if (this.enemyStats[i][0] > 0) {
											this.actors[this.activeActorIndex].targets[0] = (byte) (i + 10);
											break;
										}
									}
								}
								graphics.setColor(this.textColor);
								graphics.drawString(
										this.enemyDisplayNames[this.actors[this.activeActorIndex].targets[0] - 10],
										GameState.screenWidth / 2, 3, 17);
							}
							for (int i = 0; i < this.actors[this.activeActorIndex].targets.length; i++) {
								graphics.drawImage(this.fingerImage,
										this.enemyX[this.actors[this.activeActorIndex].targets[i] - 10],
										this.enemyY[this.actors[this.activeActorIndex].targets[i] - 10]
												- this.enemyImages[this.actors[this.activeActorIndex].targets[i] - 10].getHeight()
												+ this.bobOffset, 33);
							}
						}
						this.drawEnemyHp(graphics);
					} else if (this.skillAims[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1] == 2) {
						for (int i = 0; i < this.actors[this.activeActorIndex].targets.length; i++) {
							graphics.drawImage(this.fingerImage,
									this.actorX[this.actors[this.activeActorIndex].targets[i]],
									this.actorY[this.actors[this.activeActorIndex].targets[i]]
											- this.actors[this.actors[this.activeActorIndex].targets[i]].yOffset
											+ this.bobOffset, 33);
						}
						graphics.setColor(this.textColor);
						graphics.drawString(
								GameState.crystalNotes[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
								GameState.screenWidth / 2, 3, 17);
					}
					int startX = 84 + (116 - this.actors[this.activeActorIndex].rawData.length * 14) / 2;
					this.drawArrows(graphics, startX,
							this.actors[this.activeActorIndex].rawData.length);
					for (int i = 0; i < this.actors[this.activeActorIndex].rawData.length; i++) {
						if (i == this.actors[this.activeActorIndex].selectedSkill) {
							this.selectionAnim.drawSelection(graphics, 0,
									this.cursorFrame, startX + 7 + i * 14,
									GameState.screenHeight - 47);
						} else {
							graphics.drawImage(this.unselectedImage, startX + i * 14,
									GameState.screenHeight - 54, 20);
						}
						graphics.drawRegion(this.smallIconImage,
								(2 + GameState.crystalSeries[this.actors[this.activeActorIndex].rawData[i] - 1]) * 8,
								0, 8, 8, 0, startX + 3 + i * 14, GameState.screenHeight - 51, 20);
					}
					graphics.setColor(this.textColor);
					graphics.drawString(
							GameState.crystalNames[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
							122, GameState.screenHeight - 30, 20);
				}
			} else if (this.menuMode == 3) {
				// Item list. With more than five items, a window of five starting at
				// itemPageOffset is shown, otherwise all are centred. The name, icon, description
				// and count of the item under the cursor follow.
				GameState.loadItemTable();
				if (this.usableItemIndices != null) {
					if (this.usableItemIndices.length > 5) {
						this.drawArrows(graphics, 107, 5);
						for (int i = 0; i < 5; i++) {
							if (i + this.itemPageOffset == this.itemCursor) {
								this.cursorFrame = (byte) this.selectionAnim.drawSelection(
										graphics, 0, this.cursorFrame, 114 + i * 14,
										GameState.screenHeight - 47);
								if (this.cursorFrame < 0) {
									this.cursorFrame = 0;
								}
							} else {
								graphics.drawImage(this.unselectedImage, 107 + i * 14,
										GameState.screenHeight - 54, 20);
							}
							graphics.drawRegion(this.smallIconImage, 72, 0, 8, 8, 0,
									110 + i * 14, GameState.screenHeight - 51, 20);
						}
					} else {
						int startX = 84 + (116 - this.usableItemIndices.length * 14) / 2;
						this.drawArrows(graphics, startX, this.usableItemIndices.length);
						for (int i = 0; i < this.usableItemIndices.length; i++) {
							if (i == this.itemCursor) {
								this.cursorFrame = (byte) this.selectionAnim.drawSelection(
										graphics, 0, this.cursorFrame, startX + 7 + i * 14,
										GameState.screenHeight - 47);
								if (this.cursorFrame < 0) {
									this.cursorFrame = 0;
								}
							} else {
								graphics.drawImage(this.unselectedImage, startX + i * 14,
										GameState.screenHeight - 54, 20);
							}
							graphics.drawRegion(this.smallIconImage, 72, 0, 8, 8, 0,
									startX + 3 + i * 14, GameState.screenHeight - 51, 20);
						}
					}
					graphics.setColor(this.textColor);
					graphics.drawString(
							GameState.itemNotes[GameState.items[this.usableItemIndices[this.itemCursor]][0] - 1],
							GameState.screenWidth / 2, 3, 17);
					graphics.drawString(
							GameState.itemNames[GameState.items[this.usableItemIndices[this.itemCursor]][0] - 1],
							122, GameState.screenHeight - 30, 20);
					graphics.drawImage(
							this.itemIcons[GameState.itemIcons[GameState.items[this.usableItemIndices[this.itemCursor]][0] - 1]],
							107, GameState.screenHeight - 26, 20);
					graphics.drawRegion(this.addDelImage, 14, 0, 7, 7, 0,
							122 + CollisionUtil.font.stringWidth(GameState.itemNames[GameState.items[this.usableItemIndices[this.itemCursor]][0] - 1]),
							GameState.screenHeight - 24, 20);
					CollisionUtil.drawNumber(graphics,
							GameState.items[this.usableItemIndices[this.itemCursor]][1],
							122 + CollisionUtil.font.stringWidth(GameState.itemNames[GameState.items[this.usableItemIndices[this.itemCursor]][0] - 1]) + 10,
							GameState.screenHeight - 24, this.whiteNumberImage, 4, 5, 20);
				}
			} else if (this.menuMode == 31) {
				// Item targeting. A party target gets a finger and the item's description, and an
				// enemy target is handled as in skill targeting.
				if (this.actors[this.activeActorIndex].targets[0] < 10) {
					graphics.setColor(this.textColor);
					graphics.drawImage(this.fingerImage,
							this.actorX[this.actors[this.activeActorIndex].targets[0]],
							this.actorY[this.actors[this.activeActorIndex].targets[0]]
									- this.actors[this.actors[this.activeActorIndex].targets[0]].yOffset
									+ this.bobOffset, 33);
					graphics.drawString(
							GameState.itemNotes[GameState.items[this.usableItemIndices[this.itemCursor]][0] - 1],
							GameState.screenWidth / 2, 3, 17);
					return;
				}
				if (this.actors[this.activeActorIndex].targets[0] >= 10
						&& this.actors[this.activeActorIndex].stats[3] > 0) {
					if (this.actors[this.activeActorIndex].targets.length == 1) {
						if (this.actors[this.activeActorIndex].targets[0] >= 10
								&& this.enemyStats[this.actors[this.activeActorIndex].targets[0] - 10][0] <= 0) {
							for (int i = 0; i < this.enemyStats.length; i++) {
								if (this.enemyStats[i][0] > 0) {
									this.actors[this.activeActorIndex].targets[0] = (byte) (i + 10);
									break;
								}
							}
						}
						graphics.setColor(this.textColor);
						graphics.drawString(
								this.enemyDisplayNames[this.actors[this.activeActorIndex].targets[0] - 10],
								GameState.screenWidth / 2, 3, 17);
					}
					for (int i = 0; i < this.actors[this.activeActorIndex].targets.length; i++) {
						graphics.setColor(this.textColor);
						graphics.drawImage(this.fingerImage,
								this.enemyX[this.actors[this.activeActorIndex].targets[i] - 10],
								this.enemyY[this.actors[this.activeActorIndex].targets[i] - 10]
										- this.enemyImages[this.actors[this.activeActorIndex].targets[i] - 10].getHeight()
										+ this.bobOffset, 33);
					}
				}
			}
		} else if (this.battlePhase == 4) {
			// Victory phase. The level-up marker line is drawn as the level-up panel, and any
			// other line is printed in the top bar.
			this.drawTopBar(graphics);
			graphics.setColor(this.textColor);
			if (this.resultMessages != null
					&& this.resultIndex < this.resultMessages.length) {
				if (this.resultMessages[this.resultIndex].equals("\u5347\u7ea7")) {
					this.drawLevelUp(graphics);
					return;
				}
				graphics.drawString(this.resultMessages[this.resultIndex],
						GameState.screenWidth / 2, 3, 17);
				return;
			}
			if (GameMIDlet.instance.debug) {
				System.out.println("wininfo\u4e3a\u7a7a");
				return;
			}
		} else if (this.battlePhase == 5) {
			this.drawTopBar(graphics);
			graphics.setColor(this.infoColor);
			if (this.loseMessages != null
					&& this.loseIndex < this.loseMessages.length) {
				graphics.setColor(this.textColor);
				graphics.drawString(this.loseMessages[this.loseIndex],
						GameState.screenWidth / 2, 3, 17);
				return;
			}
			if (GameMIDlet.instance.debug) {
				System.out.println("loseInfo\u4e3a\u7a7a");
				return;
			}
		} else {
			if (this.battlePhase == 2) {
				this.drawPanel(graphics);
				this.drawActorStatus(graphics, this.actors[0]);
				return;
			}
			if (this.battlePhase == 3) {
				this.drawPanel(graphics);
				this.drawActorStatus(graphics, this.actors[0]);
				return;
			}
			if (this.battlePhase == 6) {
				this.drawPanel(graphics);
				this.drawActorStatus(graphics, this.actors[0]);
			}
		}
	}

	/**
	 * Draws the level-up panel centred on screen, with the old and new level in white and the
	 * eight gains in black.
	 */
	private void drawLevelUp(Graphics graphics) {
		if (this.levelUpStats != null && this.levelUpPositions != null) {
			if (this.levelUpImage == null) {
				this.levelUpImage = CollisionUtil.loadImage("/battle/lvup.ps");
			}
			int originX = (GameState.screenWidth >> 1) - (this.levelUpImage.getWidth() >> 1);
			int originY = (GameState.screenHeight >> 1) - (this.levelUpImage.getHeight() >> 1);
			graphics.drawImage(this.levelUpImage, originX, originY, 20);
			CollisionUtil.drawNumber(graphics, this.levelUpStats[0], originX
					+ this.levelUpPositions[0][0], originY
					+ this.levelUpPositions[0][1], this.whiteNumberImage, 4, 5, 20);
			CollisionUtil.drawNumber(graphics, this.levelUpStats[1], originX
					+ this.levelUpPositions[1][0], originY
					+ this.levelUpPositions[1][1], this.whiteNumberImage, 4, 5, 20);
			for (int i = 2; i < this.levelUpStats.length; i++) {
				CollisionUtil.drawNumber(graphics, this.levelUpStats[i], originX
						+ this.levelUpPositions[i][0], originY
						+ this.levelUpPositions[i][1], this.blackNumberImage, 4, 5, 20);
			}
		}
	}

	/**
	 * A message wider than the screen scrolls left one pixel per frame and restarts at the right
	 * edge. A 300-pixel message on a 240 screen restarts once the scroll passes -70. messageTimer
	 * counts down once per frame, so 50 shows it for 50 frames.
	 */
	private void drawFloatingMessage(Graphics graphics) {
		if (!this.battleActive) {
			return;
		}
		if (this.messageShowing && this.floatingMessage != null) {
			this.drawTopBar(graphics);
			graphics.setColor(this.textColor);
			if (CollisionUtil.font.stringWidth(this.floatingMessage) > GameState.screenWidth) {
				graphics.drawString(this.floatingMessage, this.messageScrollX, 3, 20);
				this.messageScrollX--;
				if (CollisionUtil.font.stringWidth(this.floatingMessage)
						- GameState.screenWidth + 10 < -this.messageScrollX) {
					this.messageScrollX = GameState.screenWidth;
				}
			} else {
				graphics.drawString(this.floatingMessage, GameState.screenWidth / 2, 3, 17);
			}
			this.messageTimer--;
			if (this.messageTimer <= 0) {
				this.messageShowing = false;
				this.floatingMessage = null;
				this.messageScrollX = 0;
			}
		}
	}

	/**
	 * The victory phase shows the winning pose 9 for the living and pose 7 for the dead. Otherwise
	 * every member is drawn in draw order, and the acting member in phase 2 follows actStepFrames.
	 */
	private void drawActors(Graphics graphics) {
		if (!this.battleActive) {
			return;
		}
		if (this.battlePhase == 4) {
			for (int i = 0; i < this.playerActorIds.length; i++) {
				if (this.actors[this.playerActorIds[i]].stats[3] > 0) {
					this.actors[this.playerActorIds[i]].animation.setAnimation(9);
					this.actors[this.playerActorIds[i]].animation.setFrame(this.animTick
							% this.actors[this.playerActorIds[i]].animation.frameCount);
					this.actors[this.playerActorIds[i]].animation.draw(graphics,
							this.actorX[this.playerActorIds[i]],
							this.actorY[this.playerActorIds[i]]);
				} else {
					this.actors[this.playerActorIds[i]].animation.setAnimation(7);
					this.actors[this.playerActorIds[i]].animation.setFrame(this.animTick
							% this.actors[this.playerActorIds[i]].animation.frameCount);
					this.actors[this.playerActorIds[i]].animation.draw(graphics,
							this.actorX[this.playerActorIds[i]],
							this.actorY[this.playerActorIds[i]]);
				}
			}
			return;
		}

		for (int i = 0; this.playerActorIds != null && i < this.playerActorIds.length; i++) {
			if (this.battlePhase == 2 && this.playerActorIds[i] == this.activeActorIndex) {
				// Each step row matching the current frame draws the member with animation 0 as
				// usual, or with its own animation placed between itself and the target.
				for (int step = 0; this.actStepFrames != null
						&& step < this.actStepFrames.length; step++) {
					if (this.actStepFrames[step][0] == this.frameCounter) {
						byte aniId = this.actStepFrames[step][1];
						byte srcFrame = this.actStepFrames[step][2];
						byte xRatio = this.actStepFrames[step][3];
						byte xOffset = this.actStepFrames[step][4];
						byte yRatio = this.actStepFrames[step][5];
						byte yOffset = this.actStepFrames[step][6];
						if (aniId == 0) {
							this.drawActor(graphics, this.playerActorIds[i]);
						} else {
							short srcX;
							short srcY;
							int dstX;
							short dstY;
							if (this.actors[this.activeActorIndex].targets[0] < 10) {
								srcX = this.actorX[this.activeActorIndex];
								srcY = this.actorY[this.activeActorIndex];
								dstX = this.actorX[this.actors[this.activeActorIndex].targets[0]];
								dstY = this.actorY[this.actors[this.activeActorIndex].targets[0]];
							} else {
								srcX = this.actorX[this.activeActorIndex];
								srcY = this.actorY[this.activeActorIndex];
								dstX = this.enemyX[this.actors[this.activeActorIndex].targets[0] - 10]
										+ this.enemyImages[this.actors[this.activeActorIndex].targets[0] - 10].getWidth() / 2;
								dstY = this.enemyY[this.actors[this.activeActorIndex].targets[0] - 10];
							}
							this.actors[this.activeActorIndex].animation.setAnimation(aniId);
							this.actors[this.activeActorIndex].animation.setFrame(srcFrame);
							// Placement is the source plus the given percent of the distance plus
							// an offset. From x 40 toward 200 at 50 percent with offset -10, the
							// member is drawn at 110.
							this.actors[this.activeActorIndex].animation.draw(graphics,
									srcX + (dstX - srcX) * xRatio / 100 + xOffset,
									srcY + (dstY - srcY) * yRatio / 100 + yOffset);
						}
					}
				}
				if (this.actStepFrames == null) {
					this.drawActor(graphics, this.playerActorIds[i]);
					continue;
				}
				// Until the last step frame has passed, the acting member appears only where a
				// step row draws it, so frames without a row leave it hidden.
				if (this.frameCounter <= this.actStepFrames[this.actStepFrames.length - 1][0]) {
					continue;
				}
			}
			this.drawActor(graphics, this.playerActorIds[i]);
		}
	}

	/**
	 * Living members use idle animation 0 plus the shake offsets, and the dead use animation 7
	 * without offsets. The fourth value of the first frame box becomes yOffset, which places
	 * fingers and numbers above the sprite.
	 */
	private void drawActor(Graphics graphics, int index) {
		if (this.actors[index].stats[3] > 0) {
			this.actors[index].animation.setAnimation(0);
			this.actors[index].animation.setFrame(this.animTick
					% this.actors[index].animation.frameCount);
			this.actors[index].animation.draw(graphics, this.actorX[index]
					+ this.actorOffsetX[index], this.actorY[index]
					+ this.actorOffsetY[index]);
			short[] frameBox;
			if ((frameBox = this.actors[index].animation.animations.getFrameData(0, 0, 0, 0, 0)) != null) {
				this.actors[index].yOffset = frameBox[3];
			}
			return;
		}
		this.actors[index].animation.setAnimation(7);
		this.actors[index].animation.setFrame(this.animTick
				% this.actors[index].animation.frameCount);
		this.actors[index].animation.draw(graphics, this.actorX[index],
				this.actorY[index]);
		short[] frameBox;
		if ((frameBox = this.actors[index].animation.animations.getFrameData(2, 0, 0, 0, 0)) != null) {
			this.actors[index].yOffset = frameBox[3];
		}
	}

	/**
	 * Plays the active member's action: the hit flash or shake, the effect sprite, the damage
	 * numbers and the skill name. On the frame before the first number row the effect is applied
	 * once, and after the last row defeat blinks start.
	 */
	private void drawActorAttack(Graphics graphics) {
		if (!this.battleActive) {
			return;
		}
		if (this.actors[this.activeActorIndex].stats[3] > 0) {
			if (GameMIDlet.instance.useEnemyFlash) {
				for (int i = 0; this.damageFlashFrames != null
						&& i < this.damageFlashFrames.length; i++) {
					if (this.damageFlashFrames[i] == this.frameCounter) {
						for (int j = 0; this.enemyPixelData != null
								&& j < this.enemyPixelData.length; j++) {
							if (this.enemyPixelData[j] != null
									&& this.actors[this.activeActorIndex].targets[j] >= 10) {
								// The silhouette is drawn over the sprite's bounding box. The
								// sprite is anchored bottom-centre, so the box starts half a width
								// left and a full height up.
								graphics.drawRGB(this.enemyPixelData[j], 0,
										this.enemyImages[this.actors[this.activeActorIndex].targets[j] - 10].getWidth(),
										this.enemyX[this.actors[this.activeActorIndex].targets[j] - 10]
												+ this.enemyOffsetX[this.actors[this.activeActorIndex].targets[j] - 10]
												- this.enemyImages[this.actors[this.activeActorIndex].targets[j] - 10].getWidth() / 2,
										this.enemyY[this.actors[this.activeActorIndex].targets[j] - 10]
												- this.enemyImages[this.actors[this.activeActorIndex].targets[j] - 10].getHeight(),
										this.enemyImages[this.actors[this.activeActorIndex].targets[j] - 10].getWidth(),
										this.enemyImages[this.actors[this.activeActorIndex].targets[j] - 10].getHeight(),
										true);
							}
						}
					}
				}
			} else if (this.actors[this.activeActorIndex].targets[0] >= 10) {
				// Without silhouettes, hit frames shift the targets 3 pixels left, and the frame
				// after the last hit frame puts them back.
				for (int i = 0; this.damageFlashFrames != null
						&& i < this.damageFlashFrames.length; i++) {
					if (this.damageFlashFrames[i] == this.frameCounter) {
						for (int j = 0; j < this.actors[this.activeActorIndex].targets.length; j++) {
							this.enemyOffsetX[this.actors[this.activeActorIndex].targets[j] - 10] = -3;
						}
					}
				}
				if (this.damageFlashFrames != null
						&& this.frameCounter == this.damageFlashFrames[this.damageFlashFrames.length - 1] + 1) {
					for (int i = 0; i < this.actors[this.activeActorIndex].targets.length; i++) {
						this.enemyOffsetX[this.actors[this.activeActorIndex].targets[i] - 10] = 0;
					}
				}
			}
			// The effect aims at a single party target, at the actor itself for several party
			// targets, at the screen centre for skills not limited to one enemy, and otherwise at
			// the first enemy target.
			if (this.actors[this.activeActorIndex].targets[0] < 10) {
				if (this.actors[this.activeActorIndex].targets.length <= 1) {
					this.drawActionEffect(graphics, this.actorX[this.activeActorIndex],
							this.actorY[this.activeActorIndex],
							this.actorX[this.actors[this.activeActorIndex].targets[0]],
							this.actorY[this.actors[this.activeActorIndex].targets[0]]);
				} else {
					this.drawActionEffect(graphics, this.actorX[this.activeActorIndex],
							this.actorY[this.activeActorIndex],
							this.actorX[this.activeActorIndex],
							this.actorY[this.activeActorIndex]);
				}
			} else if (this.actors[this.activeActorIndex].actionType == 1
					&& this.skillRanges[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1] != 1) {
				this.drawActionEffect(graphics, this.actorX[this.activeActorIndex],
						this.actorY[this.activeActorIndex], this.screenWidth / 2,
						this.screenHeight / 2);
			} else {
				this.drawActionEffect(graphics, this.actorX[this.activeActorIndex],
						this.actorY[this.activeActorIndex],
						this.enemyX[this.actors[this.activeActorIndex].targets[0] - 10],
						this.enemyY[this.actors[this.activeActorIndex].targets[0] - 10]);
			}
			this.drawDamageNumbers(graphics, 1);
			if (this.actors[this.activeActorIndex].actionType == 1
					&& this.frameCounter >= 1 && this.frameCounter <= 6) {
				this.drawTopBar(graphics);
				graphics.setColor(this.textColor);
				graphics.drawString(
						GameState.crystalNames[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1],
						GameState.screenWidth / 2, 3, 17);
			}
			if (this.headNumSteps != null
					&& this.frameCounter == this.headNumSteps[0][0] - 1
					&& !this.damageApplied) {
				if (this.actors[this.activeActorIndex].actionType == 0) {
					// The getSpeed value works as a critical chance out of 1000, since the roll
					// runs from 0 to 1000. A value of 50 crits about 5 percent of the time.
					int critRate = this.actors[this.activeActorIndex].getSpeed();
					Random rnd = new Random();
					rnd.setSeed(BattleCanvas.currentTimeMillisOrZero());
					if (Math.abs(rnd.nextInt()) / 2147483 <= critRate) {
						this.criticalHit = true;
					} else {
						this.criticalHit = false;
					}
					// Variance is 0 to 10 percent. With attack 60 against defence 20 the base is
					// 40, and a variance of 5 adds 2, giving 42, or 84 on a critical. A result of
					// 0 or less becomes 1 before the critical doubling.
					int variance = Math.abs(new Random().nextInt()) / 214748364;
					int base;
					int damage;
					if ((damage = (base = this.actors[this.activeActorIndex].getAttack()
							- this.enemyStats[this.actors[this.activeActorIndex].targets[0] - 10][3])
							* variance / 100 + base) <= 0) {
						damage = 1;
					}
					if (this.criticalHit) {
						damage *= 2;
					}
					// Counter crystals add the damage taken from plain enemy attacks, times
					// counterMultiplier. 40 taken with multiplier 2 adds 80, and the store is then
					// emptied.
					if (this.counterMultiplier != 0) {
						damage += this.accumulatedDamage * this.counterMultiplier;
						this.accumulatedDamage = 0;
					}
					if (this.enemyBuffs[this.actors[this.activeActorIndex].targets[0] - 10][3][0] != 0) {
						damage = BattleCanvas.applyMultiplier(damage,
								this.enemyBuffs[this.actors[this.activeActorIndex].targets[0] - 10][3][0]);
					}
					// Damage is capped at 9999 unless GameState.uncappedDamage is set.
					if (!GameState.uncappedDamage && damage > 9999) {
						damage = 9999;
					}
					this.enemyStats[this.actors[this.activeActorIndex].targets[0] - 10][0] -= damage;
				} else if (this.actors[this.activeActorIndex].actionType == 1) {
					// Skills do nothing while the actor's status slot 5 is set. Missing MP or AP
					// shows a 50-frame message instead, and skill 33 also needs at least 1000
					// money.
					if (this.actors[this.activeActorIndex].frames[5][0] == 0) {
						if (this.actors[this.activeActorIndex].stats[5] >= this.skillMp[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1]) {
							if (this.actors[this.activeActorIndex].stats[7] >= this.skillAp[this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] - 1]) {
								if (this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill] == 33) {
									if (GameState.money >= 1000) {
										this.useSkill(this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill]);
									}
								} else {
									this.useSkill(this.actors[this.activeActorIndex].rawData[this.actors[this.activeActorIndex].selectedSkill]);
								}
							} else {
								MainCanvas.screen.session.battle.floatingMessage = "AP\u4e0d\u8db3";
								MainCanvas.screen.session.battle.messageTimer = 50;
								MainCanvas.screen.session.battle.messageShowing = true;
							}
						} else {
							MainCanvas.screen.session.battle.floatingMessage = "MP\u4e0d\u8db3";
							MainCanvas.screen.session.battle.messageTimer = 50;
							MainCanvas.screen.session.battle.messageShowing = true;
						}
					}
				} else if (this.actors[this.activeActorIndex].actionType == 2) {
					// An item used on party members goes to GameState.useItem with every chosen
					// member, if any of that item is left.
					if (this.actors[this.activeActorIndex].targets[0] < 10) {
						if (GameMIDlet.instance.debug) {
							System.out.println("roles[" + this.activeActorIndex
									+ "].choosedItem="
									+ this.actors[this.activeActorIndex].selectedItem);
						}
						if (this.usableItemIndices != null
								&& this.actors[this.activeActorIndex].selectedItem < this.usableItemIndices.length
								&& GameState.items[this.usableItemIndices[this.actors[this.activeActorIndex].selectedItem]][1] > 0) {
							System.out.println("\u9053\u5177"
									+ GameState.items[this.usableItemIndices[this.actors[this.activeActorIndex].selectedItem]][0]
									+ "\u7684\u6570\u91cf="
									+ GameState.items[this.usableItemIndices[this.actors[this.activeActorIndex].selectedItem]][1]);
							Vector targetList = new Vector(1, 1);
							for (int i = 0; this.actors[this.activeActorIndex].targets != null
									&& i < this.actors[this.activeActorIndex].targets.length; i++) {
								targetList.addElement(this.actors[this.actors[this.activeActorIndex].targets[i]]);
							}
							if (targetList.size() > 0) {
								Enemy[] targets = new Enemy[targetList.size()];
								targetList.copyInto(targets);
								System.out.println("\u4f7f\u7528\u9053\u5177"
										+ GameState.items[this.usableItemIndices[this.actors[this.activeActorIndex].selectedItem]][0]);
								GameState.useItem(targets,
										GameState.items[this.usableItemIndices[this.actors[this.activeActorIndex].selectedItem]][0]);
							}
						}
						this.actors[this.activeActorIndex].selectedItem = 0;
					} else if (this.actors[this.activeActorIndex].targets[0] >= 10) {
						if (this.usableItemIndices != null
								&& this.actors[this.activeActorIndex].selectedItem < this.usableItemIndices.length
								&& GameState.items[this.usableItemIndices[this.actors[this.activeActorIndex].selectedItem]][1] > 0) {
							this.applyItemEffect(
									this.enemyIds[this.actors[this.activeActorIndex].targets[0] - 10],
									GameState.items[this.usableItemIndices[this.actors[this.activeActorIndex].selectedItem]][0]);
						}
						this.actors[this.activeActorIndex].selectedItem = 0;
					}
				}
				this.damageApplied = true;
			}
			// Every enemy that lost HP this turn and is now at 0 or below starts a blink on the
			// shared timer.
			if (this.headNumSteps != null
					&& this.frameCounter == this.headNumSteps[this.headNumSteps.length - 1][0] + 1
					&& !this.flashStarted) {
				for (int i = 0; i < this.enemyStats.length; i++) {
					if (this.enemyStats[i][0] < this.enemyStats[i][10]
							&& this.enemyStats[i][0] <= 0) {
						final int[] flashRow = this.enemyStats[i];
						final byte flashSlot = (byte) i;
						// blinks the defeated enemy, then removes its image
						TimerTask task = new TimerTask() {
							public int[] row = flashRow;
							public byte slot = flashSlot;
							public byte ticks;
							public short blink;
							private final BattleCanvas outer;

							{
								this.outer = BattleCanvas.this;
								blink = 1;
							}

							public final void run() {
								row[11] = blink;
								blink = (short) (1 - blink);
								ticks++;
								// The task toggles visibility every 50 ms. On its 11th run it
								// cancels itself, hides the enemy for good, drops its image and
								// clears flashing.
								if (ticks > 10) {
									cancel();
									row[11] = 0;
									BattleCanvas.getEnemyImages(outer)[slot] = null;
									outer.flashing = false;
								}
							}
						};
						if (this.flashTimer == null) {
							this.flashTimer = new Timer();
						}
						this.flashTimer.schedule(task, 0L, 50L);
						this.flashing = true;
					}
				}
				this.flashStarted = true;
			}
		}
	}

	/**
	 * While an enemy target is chosen in menu modes 1 or 21, its active statuses stack down the
	 * left edge, and the leader's statuses stack down the right edge. Rows are 12 pixels apart
	 * below the top bar.
	 */
	private void drawBuffIcons(Graphics graphics) {
		byte enemyRow = 0;
		if (this.battlePhase == 1
				&& (this.menuMode == 21 || this.menuMode == 1)
				&& this.actors[this.activeActorIndex].targets != null
				&& this.actors[this.activeActorIndex].targets[0] >= 10
				&& this.enemyStats[this.actors[this.activeActorIndex].targets[0] - 10][0] > 0) {
			for (byte buff = 0; buff < this.enemyBuffs[this.actors[this.activeActorIndex].targets[0] - 10].length; buff++) {
				if (this.enemyBuffs[this.actors[this.activeActorIndex].targets[0] - 10][buff][0] != 0) {
					if (this.battleBarImage == null) {
						this.drawBuffIcon(graphics, buff, 2,
								CollisionUtil.font.getHeight() + 2 + enemyRow * 12);
					} else {
						this.drawBuffIcon(graphics, buff, 2,
								this.battleBarImage.getHeight() + 2 + enemyRow * 12);
					}
					enemyRow++;
				}
			}
		}
		byte playerRow = 0;
		if (this.actors[GameState.leaderIndex].frames != null) {
			for (byte buff = 0; buff < this.actors[GameState.leaderIndex].frames.length; buff++) {
				if (this.actors[GameState.leaderIndex].frames[buff][0] != 0) {
					if (this.battleBarImage == null) {
						this.drawBuffIcon(graphics, buff, GameState.screenWidth - 12,
								CollisionUtil.font.getHeight() + 2 + playerRow * 12);
					} else {
						this.drawBuffIcon(graphics, buff, GameState.screenWidth - 12,
								this.battleBarImage.getHeight() + 2 + playerRow * 12);
					}
					playerRow++;
				}
			}
		}
	}

	/**
	 * Maps status slots 0 to 5 to 10 by 10 cells of buff.ps. Other slots draw nothing.
	 */
	private void drawBuffIcon(Graphics graphics, byte buff, int x, int y) {
		if (this.buffImage == null) {
			this.buffImage = CollisionUtil.loadImage("/battle/buff.ps");
		}
		switch (buff) {
		case 0:
			graphics.drawRegion(this.buffImage, 30, 0, 10, 10, 0, x, y, 20);
			break;
		case 1:
			graphics.drawRegion(this.buffImage, 50, 0, 10, 10, 0, x, y, 20);
			break;
		case 2:
			graphics.drawRegion(this.buffImage, 40, 0, 10, 10, 0, x, y, 20);
			break;
		case 3:
			graphics.drawRegion(this.buffImage, 0, 0, 10, 10, 0, x, y, 20);
			break;
		case 4:
			graphics.drawRegion(this.buffImage, 10, 0, 10, 10, 0, x, y, 20);
			break;
		case 5:
			graphics.drawRegion(this.buffImage, 20, 0, 10, 10, 0, x, y, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Ends the phase-6 pause. Poison may have finished the last enemy, which means victory,
	 * otherwise the menu reopens on the first living member in speed order.
	 */
	private void resetAfterTurn() {
		int enemyHpTotal = 0;
		for (int i = 0; i < this.enemyStats.length; i++) {
			if (this.enemyStats[i][0] <= 0) {
				this.enemyStats[i][0] = 0;
				for (int j = 0; j < this.enemyBuffs[i].length; j++) {
					this.enemyBuffs[i][j][0] = 0;
					this.enemyBuffs[i][j][1] = 0;
				}
			}
			enemyHpTotal += this.enemyStats[i][0];
		}
		if (enemyHpTotal <= 0) {
			this.endBattle();
			return;
		}
		this.battlePhase = 1;
		this.menuMode = 0;
		this.turnIndex = 0;
		this.frameCounter = 0;
		this.actorCursor = 0;
		this.activeActorIndex = this.actorOrder[this.actorCursor];
		if (this.actors[this.activeActorIndex].stats[3] <= 0) {
			for (int i = 0; i < this.actorOrder.length; i++) {
				if (this.actors[this.actorOrder[i]].stats[3] > 0) {
					this.actorCursor = (byte) i;
					this.activeActorIndex = this.actorOrder[this.actorCursor];
					break;
				}
			}
		}
		this.menuCursor = 0;
	}

	/**
	 * Draws the effect sprite for every effectSteps row whose frame equals frameCounter, placed
	 * between source and target by percent and offset.
	 */
	private void drawActionEffect(Graphics graphics, int srcX, int srcY, int dstX,
			int dstY) {
		if (this.actEffectSprite == null) {
			return;
		}
		for (int step = 0; this.effectSteps != null
				&& step < this.effectSteps.length; step++) {
			if (this.effectSteps[step][0] == this.frameCounter) {
				byte aniId = this.effectSteps[step][1];
				byte xRatio = this.effectSteps[step][2];
				byte xOffset = this.effectSteps[step][3];
				byte yRatio = this.effectSteps[step][4];
				byte yOffset = this.effectSteps[step][5];
				this.actEffectSprite.setAnimation(aniId);
				this.actEffectSprite.draw(graphics, srcX + (dstX - srcX) * xRatio / 100
						+ xOffset, srcY + (dstY - srcY) * yRatio / 100 + yOffset);
			}
		}
	}

	/**
	 * side 1 follows a party action or round-end poison: enemy losses in red (yellow on a
	 * critical), party HP gains in green, HP losses in red and MP gains in light blue. side 2
	 * follows an enemy action: enemy heals in green, and party gains sit 10 pixels lower than
	 * losses so both can show.
	 */
	private void drawDamageNumbers(Graphics graphics, int side) {
		for (int step = 0; this.headNumSteps != null
				&& step < this.headNumSteps.length; step++) {
			if (this.headNumSteps[step][0] == this.frameCounter) {
				byte rise = this.headNumSteps[step][1];
				if (side == 1) {
					for (int i = 0; i < this.enemyStats.length; i++) {
						try {
							if (this.enemyStats[i][0] < this.enemyStats[i][10]) {
								if (this.criticalHit) {
									graphics.setColor(16776960);
								} else {
									graphics.setColor(16711680);
								}
								if (this.enemyImages[i] != null) {
									graphics.drawString(
											String.valueOf(this.enemyStats[i][0] - this.enemyStats[i][10]),
											this.enemyX[i],
											this.enemyY[i] - this.enemyImages[i].getHeight() + rise, 33);
								}
							}
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
					for (int i = 0; i < this.actors.length; i++) {
						if (this.actors[i].stats[3] > this.actors[i].lastHp) {
							graphics.setColor(65280);
							graphics.drawString("+" + String.valueOf(this.actors[i].stats[3] - this.actors[i].lastHp),
									this.actorX[i], this.actorY[i] - this.actors[i].yOffset + rise, 33);
						} else if (this.actors[i].stats[3] < this.actors[i].lastHp) {
							graphics.setColor(16711680);
							graphics.drawString(String.valueOf(this.actors[i].stats[3] - this.actors[i].lastHp),
									this.actorX[i], this.actorY[i] - this.actors[i].yOffset + rise, 33);
						}
						if (this.actors[i].stats[5] > this.actors[i].lastMp) {
							graphics.setColor(61695);
							graphics.drawString("+" + String.valueOf(this.actors[i].stats[5] - this.actors[i].lastMp),
									this.actorX[i], this.actorY[i] - this.actors[i].yOffset + rise, 33);
						}
					}
				}
				if (side == 2) {
					for (int i = 0; i < this.enemyStats.length; i++) {
						if (this.enemyStats[i][0] > this.enemyStats[i][10]) {
							graphics.setColor(65280);
							graphics.drawString("+" + String.valueOf(this.enemyStats[i][0] - this.enemyStats[i][10]),
									this.enemyX[i], this.enemyY[i] - this.enemyImages[i].getHeight() + rise, 33);
						}
					}
					for (int i = 0; i < this.actors.length; i++) {
						if (this.missed) {
							graphics.setColor(61695);
							graphics.drawString("miss", this.actorX[this.targetActorIndex],
									this.actorY[this.targetActorIndex]
											- this.actors[this.targetActorIndex].yOffset + rise, 33);
						} else {
							if (this.actors[i].stats[3] > this.actors[i].lastHp) {
								graphics.setColor(65280);
								graphics.drawString("+" + String.valueOf(this.actors[i].stats[3] - this.actors[i].lastHp),
										this.actorX[i], this.actorY[i] - this.actors[i].yOffset + 10 + rise, 33);
							} else if (this.actors[i].stats[3] < this.actors[i].lastHp) {
								graphics.setColor(16711680);
								graphics.drawString(String.valueOf(this.actors[i].stats[3] - this.actors[i].lastHp),
										this.actorX[i], this.actorY[i] - this.actors[i].yOffset + rise, 33);
							}
							if (this.actors[i].stats[5] > this.actors[i].lastMp) {
								graphics.setColor(61695);
								graphics.drawString("+" + String.valueOf(this.actors[i].stats[5] - this.actors[i].lastMp),
										this.actorX[i], this.actorY[i] - this.actors[i].yOffset + 10 + rise, 33);
							} else if (this.actors[i].stats[5] < this.actors[i].lastMp) {
								graphics.setColor(61695);
								graphics.drawString(String.valueOf(this.actors[i].stats[5] - this.actors[i].lastMp),
										this.actorX[i], this.actorY[i] - this.actors[i].yOffset + rise, 33);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws only enemies marked visible in column 11 that still have an image, so blinking and
	 * defeated enemies disappear.
	 */
	private void drawEnemies(Graphics graphics) {
		if (!this.battleActive) {
			return;
		}
		for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; i++) {
			if (this.enemyStats[i][11] == 1 && this.enemyImages[i] != null) {
				graphics.drawImage(this.enemyImages[i], this.enemyX[i]
						+ this.enemyOffsetX[i], this.enemyY[i], 33);
			}
		}
	}

	/**
	 * Fixed enemy timeline. Frame 1 lunges 3 pixels, frame 2 lunges 5 and applies the effect once,
	 * frames 3 to 7 shake the target, and frame 8 resets every offset. The skill name shows for
	 * frames 1 to 6.
	 */
	private void drawEnemyAttack(Graphics graphics) {
		if (!this.battleActive) {
			return;
		}
		this.loadSkillTable();
		if (this.enemyStats[this.enemyTurnIndex][0] > 0) {
			if (this.frameCounter == 1) {
				this.enemyOffsetX[this.enemyTurnIndex] = 3;
			}
			if (this.enemyActionType == 0) {
				if (this.frameCounter == 2 && !this.damageApplied) {
					this.enemyOffsetX[this.enemyTurnIndex] = 5;
					this.missed = false;
					if (!this.missed) {
						Random rnd = new Random();
						rnd.setSeed(BattleCanvas.currentTimeMillisOrZero());
						int variance = Math.abs(rnd.nextInt()) / 214748364;
						int base;
						// Damage is attack plus the column-12 modifier minus the target's getLuck
						// value, plus 0 to 10 percent of that. Attack 50, modifier -5 and luck 15
						// give 30, and variance 10 adds 3.
						int damage = (base = this.enemyStats[this.enemyTurnIndex][2]
								+ this.enemyStats[this.enemyTurnIndex][12]
								- this.actors[this.targetActorIndex].getLuck())
								* variance / 100 + base;
						if (this.actors[this.targetActorIndex].frames[3][0] != 0) {
							damage = BattleCanvas.applyMultiplier(damage, (byte) 4);
						}
						// Status slot 3 doubles the damage, and slot 2 removes a quarter per
						// level: 80 damage at level 2 becomes 80 - 20 * 2 = 40.
						if (this.actors[this.targetActorIndex].frames[2][0] != 0) {
							damage -= damage / 4 * this.actors[this.targetActorIndex].frames[2][0];
						}
						if (damage <= 0) {
							damage = 1;
						}
						this.actors[this.targetActorIndex].stats[3] -= damage;
						// Damage taken is banked for the counter crystals while counterMultiplier is
						// set.
						if (this.counterMultiplier != 0) {
							this.accumulatedDamage += damage;
						}
						if (this.actors[this.targetActorIndex].stats[3] < 0) {
							this.actors[this.targetActorIndex].stats[3] = 0;
						}
					}
					this.damageApplied = true;
				} else if (this.frameCounter >= 3 && this.frameCounter <= 7) {
					if (!this.missed) {
						this.actorOffsetX[this.targetActorIndex] = 6;
					} else {
						this.actorOffsetY[this.targetActorIndex] = -4;
					}
				} else if (this.frameCounter == 8) {
					this.enemyOffsetX[this.enemyTurnIndex] = 0;
					this.actorOffsetX[this.targetActorIndex] = 0;
					this.actorOffsetY[this.targetActorIndex] = 0;
				}
				if (!this.missed) {
					this.drawActionEffect(graphics, this.enemyX[this.enemyTurnIndex],
							this.enemyY[this.enemyTurnIndex],
							this.actorX[this.targetActorIndex],
							this.actorY[this.targetActorIndex]);
				}
			} else if (this.enemyActionType == 1) {
				// Skills go through useSkill in phase 3, which always aims at the party leader.
				if (this.frameCounter == 2 && !this.damageApplied) {
					this.enemyOffsetX[this.enemyTurnIndex] = 5;
					this.enemySkillUsed = true;
					this.useSkill(this.enemySkillId);
					this.damageApplied = true;
				} else if (this.frameCounter >= 3 && this.frameCounter <= 7) {
					if (this.enemySkillUsed) {
						this.actorOffsetX[this.targetActorIndex] = 6;
					}
				} else if (this.frameCounter == 8) {
					this.enemyOffsetX[this.enemyTurnIndex] = 0;
					this.actorOffsetX[this.targetActorIndex] = 0;
					this.actorOffsetY[this.targetActorIndex] = 0;
				}
				if (this.enemySkillUsed) {
					this.drawActionEffect(graphics, this.enemyX[this.enemyTurnIndex],
							this.enemyY[this.enemyTurnIndex],
							this.actorX[this.targetActorIndex],
							this.actorY[this.targetActorIndex]);
				}
			}
			if (this.enemyActionType == 1 && this.frameCounter >= 1
					&& this.frameCounter <= 6) {
				this.drawTopBar(graphics);
				graphics.setColor(this.textColor);
				graphics.drawString(this.enemySkillNames[this.enemySkillId - 1],
						GameState.screenWidth / 2, 3, 17);
			}
			this.drawDamageNumbers(graphics, 2);
		}
	}

	/**
	 * Shown only while the first member's status slot 6 is 1. It prints that member's first
	 * target's HP, capped on screen at 99999, just below the top bar.
	 */
	private void drawEnemyHp(Graphics graphics) {
		if (this.actors[0].frames[6][0] == 1 && this.enemyStats != null) {
			if (this.enemyStats[this.actors[0].targets[0] - 10][0] > 99999) {
				if (this.battleBarImage == null) {
					CollisionUtil.drawNumber(graphics, 99999, 5,
							CollisionUtil.font.getHeight() + 1,
							this.whiteNumberImage, 4, 5, 20);
					return;
				}
				CollisionUtil.drawNumber(graphics, 99999, 5,
						this.battleBarImage.getHeight() + 1,
						this.whiteNumberImage, 4, 5, 20);
				return;
			}
			if (this.battleBarImage == null) {
				CollisionUtil.drawNumber(graphics,
						this.enemyStats[this.actors[0].targets[0] - 10][0], 5,
						CollisionUtil.font.getHeight() + 1,
						this.whiteNumberImage, 4, 5, 20);
				return;
			}
			CollisionUtil.drawNumber(graphics,
					this.enemyStats[this.actors[0].targets[0] - 10][0], 5,
					this.battleBarImage.getHeight() + 1,
					this.whiteNumberImage, 4, 5, 20);
		}
	}

	/**
	 * Moves through the four commands, wrapping from 0 to 3 and from 3 back to 0.
	 */
	public final void selectPrevItem() {
		if (this.menuCursor <= 0) {
			this.menuCursor = 3;
			return;
		}
		this.menuCursor--;
	}

	public final void selectNextItem() {
		if (this.menuCursor >= 3) {
			this.menuCursor = 0;
			return;
		}
		this.menuCursor++;
	}

	/**
	 * Builds the victory messages and rewards, then switches to phase 4. Totals come from every
	 * enemy row. Living members gain SP and exp, level up and lose their statuses, and equipped
	 * crystals share the crystal exp.
	 */
	private void endBattle() {
		if (GameMIDlet.instance.musicOn) {
			MainCanvas.screen.session.stopMusic();
			if (GameState.winMusic != null && !GameState.winMusic.equals("")) {
				if (MainCanvas.screen.session.musicPlayer == null) {
					MainCanvas.screen.session.musicPlayer = new MusicPlayer();
				}
				MainCanvas.screen.session.musicPlayer.setMusic(GameState.winMusic);
				MainCanvas.screen.session.musicPlayer.setLoopCount(1);
				MainCanvas.screen.session.musicPlayer.setVolume(GameState.winVolume);
				MainCanvas.screen.session.musicPlayer.play();
			}
		}
		Vector messages = new Vector();
		int expTotal = 0;
		int moneyTotal = 0;
		int stoneExpTotal = 0;
		int spTotal = 0;
		for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; i++) {
			expTotal += this.enemyStats[i][7];
			moneyTotal += this.enemyStats[i][6];
			stoneExpTotal += this.enemyStats[i][8];
			spTotal += this.enemyStats[i][9];
		}
		System.out.println("GameState.expBattlesLeft:" + GameState.expBattlesLeft);
		System.out.println("GameData.expMultiple:" + GameState.expMultiple);
		// Both exp totals are multiplied by GameState.expMultiple, while SP and money are not.
		int exp = expTotal * GameState.expMultiple;
		int stoneExp = stoneExpTotal * GameState.expMultiple;
		messages.addElement(new String("\u6218\u6597\u80dc\u5229"));
		messages.addElement(new String("\u83b7\u5f97\u7ecf\u9a8c\u503c" + exp));
		messages.addElement(new String("\u83b7\u5f97\u9b54\u77f3\u7ecf\u9a8c\u503c" + stoneExp));
		int bonusMoney = 0;
		this.loadSkillTable();
		GameState.loadItemTable();
		for (int i = 0; i < this.actors.length; i++) {
			if (this.actors[i].stats[3] > 0) {
				this.actors[i].stats[15] += spTotal;
				messages.addElement(new String("\u83b7\u5f97SP" + spTotal));
				// Actors at or above GameState.levelCap gain no exp, but still collect SP.
				if (this.actors[i].stats[0] < GameState.levelCap) {
					this.actors[i].stats[1] += exp;
				}
				this.levelUpActor((byte) i, messages);
				for (int j = 0; j < this.actors[i].frames.length; j++) {
					this.actors[i].frames[j][0] = 0;
					this.actors[i].frames[j][1] = 0;
				}
				GameMenuScreen.recalculateRoleStats(this.actors[i]);
			}
		}
		BattleCanvas.distributeMagicExp(stoneExp, messages);
		GameState.updateRoleStates(this.actors);
		// Errand prizes are listed only when an errand is active and this battle carries its
		// reward. Money prizes only add to the shown total.
		if (GameState.currentErrand != 0 && this.hasQuestReward) {
			if (MainCanvas.screen.session.questState == null) {
				return;
			}
			if (ErrandMenu.prizeList != null) {
				for (int i = 0; i < ErrandMenu.prizeList.length; i++) {
					String prizeName = null;
					if (ErrandMenu.prizeList[i][0].equals("\u6539\u53d8\u91d1\u94b1")) {
						bonusMoney = Integer.parseInt(ErrandMenu.prizeList[i][1]);
					} else if (ErrandMenu.prizeList[i][0].equals("\u83b7\u53d6\u9053\u5177")) {
						GameState.loadItemTable();
						prizeName = GameState.itemNames[Integer.parseInt(ErrandMenu.prizeList[i][1]) - 1];
					} else if (ErrandMenu.prizeList[i][0].equals("\u83b7\u53d6\u88c5\u5907")) {
						this.loadEquipTable();
						prizeName = this.equipNames[Integer.parseInt(ErrandMenu.prizeList[i][1]) - 1];
					} else if (ErrandMenu.prizeList[i][0].equals("\u83b7\u53d6\u9b54\u77f3")) {
						GameState.loadCrystalTable();
						prizeName = GameState.crystalNames[Integer.parseInt(ErrandMenu.prizeList[i][1]) - 1];
					} else if (ErrandMenu.prizeList[i][0].equals("\u88c5\u5907\u680f\u589e\u52a0")) {
						if (GameState.errandRewarded[GameState.currentErrand - 1] == 0) {
							messages.addElement(new String("\u88c5\u5907\u680f\u589e\u52a0"));
						}
					} else if (ErrandMenu.prizeList[i][0].equals("\u9b54\u77f3\u680f\u589e\u52a0")) {
						if (GameState.errandRewarded[GameState.currentErrand - 1] == 0) {
							messages.addElement(new String("\u9b54\u77f3\u680f\u589e\u52a0"));
						}
					} else if (ErrandMenu.prizeList[i][0].equals("\u7b49\u7ea7\u7a81\u7834")
							&& GameState.errandRewarded[GameState.currentErrand - 1] == 0) {
						short breakLevel = (short) Integer.parseInt(ErrandMenu.prizeList[i][1]);
						if (GameState.levelCap < breakLevel) {
							messages.addElement(new String("\u7b49\u7ea7\u7a81\u7834" + breakLevel));
						}
					}
					if (prizeName != null) {
						messages.addElement(new String("\u83b7\u5f97" + prizeName));
					}
				}
			}
		}
		messages.addElement(new String("\u83b7\u5f97\u91d1\u5e01" + (moneyTotal + bonusMoney)));
		// The errand's money comes with ErrandMenu.applyPrizes, with its other prizes.
		GameState.money += moneyTotal;
		// Each listed drop with a rate entry drops when a 0 to 1000 roll is at most the rate, so
		// 250 drops about a quarter of the time. A drop without a rate entry always drops.
		Random rnd = new Random();
		rnd.setSeed(BattleCanvas.currentTimeMillisOrZero());
		for (int i = 0; this.enemyItems != null && i < this.enemyItems.length; i++) {
			for (int j = 0; this.enemyItems[i] != null && j < this.enemyItems[i].length; j++) {
				boolean drop = true;
				if (this.enemyItemRates[i] != null && j < this.enemyItemRates[i].length) {
					if (Math.abs(rnd.nextInt()) / 2147483 <= this.enemyItemRates[i][j]) {
						drop = true;
					} else {
						drop = false;
					}
				}
				if (drop) {
					boolean listed = false;
					String dropName = "";
					switch (this.enemyItemTypes[i][j]) {
					case 1:
						GameState.loadCrystalTable();
						dropName = GameState.crystalNames[this.enemyItems[i][j] - 1];
						GameState.addCrystal(this.enemyItems[i][j] - 1);
						break;
					case 2:
						this.loadEquipTable();
						dropName = this.equipNames[this.enemyItems[i][j] - 1];
						GameState.addEquipId(this.enemyItems[i][j]);
						break;
					case 3:
						GameState.loadItemTable();
						dropName = GameState.itemNames[this.enemyItems[i][j] - 1];
						GameState.addItem(this.enemyItems[i][j], 1);
						break;
					default:
						break;
					}
					// Drops with the same name are listed once but granted each time.
					for (int k = 0; k < messages.size(); k++) {
						if (((String) messages.elementAt(k)).equals("\u83b7\u5f97" + dropName)) {
							listed = true;
						}
					}
					if (!listed) {
						messages.addElement(new String("\u83b7\u5f97" + dropName));
					}
				}
			}
		}
		// The remaining multiplier notice appears only when one to five boosted battles are left.
		if (GameState.expBattlesLeft > 0 && GameState.expBattlesLeft < 6) {
			messages.addElement(new String(GameState.expMultiple
					+ "\u500d\u7ecf\u9a8c\u5269\u4f59"
					+ GameState.expBattlesLeft + "\u573a"));
		}
		if (messages.size() > 0) {
			this.resultMessages = new String[messages.size()];
			messages.copyInto(this.resultMessages);
		}
		this.resultIndex = 0;
		this.battlePhase = 4;
	}

	/**
	 * Raises the level while exp is at least the threshold. The shape row of levelup.txt holds
	 * {min level, max level, shape id} triples, and the last range containing the level chooses
	 * the gains block, with shape 1 as the default.
	 */
	private void levelUpActor(byte index, Vector messages) {
		String levelup;
		short[][] shape = CollisionUtil.parseShortTable(
				levelup = CollisionUtil.readText("/txt/levelup.txt"),
				"shape:", "shapeend", "=");
		short shapeId = 1;
		while (this.actors[index].stats[1] >= this.actors[index].stats[2]) {
			for (int i = 0; i < shape[0].length; i += 3) {
				if (this.actors[index].stats[0] >= shape[0][i]
						&& this.actors[index].stats[0] <= shape[0][i + 1]) {
					shapeId = shape[0][i + 2];
				}
			}
			String gains = CollisionUtil.extractSection(levelup, "shape"
					+ shapeId + ":", "shape" + shapeId + "end");
			// Exp is set to exactly the threshold it reached, so any excess is dropped. The new
			// threshold is 10L² + 80L, which is 330 at level 3, so when stats[2] already follows
			// this formula one battle raises at most one level.
			this.actors[index].stats[1] = this.actors[index].stats[2];
			this.actors[index].stats[0]++;
			this.actors[index].stats[2] = 10 * this.actors[index].stats[0]
					* this.actors[index].stats[0] + 80 * this.actors[index].stats[0];
			this.actors[index].stats[4] += CollisionUtil.parseInt(gains, "HP");
			// Each level-up refills HP, MP and AP to their new maximums, base plus bonus.
			this.actors[index].stats[3] = this.actors[index].stats[4]
					+ this.actors[index].stats[16];
			this.actors[index].stats[6] += CollisionUtil.parseInt(gains, "MP");
			this.actors[index].stats[5] = this.actors[index].stats[6]
					+ this.actors[index].stats[17];
			this.actors[index].stats[8] += CollisionUtil.parseInt(gains, "AP");
			this.actors[index].stats[7] = this.actors[index].stats[8]
					+ this.actors[index].stats[18];
			this.actors[index].stats[9] += CollisionUtil.parseInt(gains, "STR");
			this.actors[index].stats[10] += CollisionUtil.parseInt(gains, "DEX");
			this.actors[index].stats[11] += CollisionUtil.parseInt(gains, "MAG");
			this.actors[index].stats[12] += CollisionUtil.parseInt(gains, "INT");
			this.actors[index].stats[13] += CollisionUtil.parseInt(gains, "SPEED");
			this.actors[index].stats[14] += CollisionUtil.parseInt(gains, "CRI");
			// The panel stats are overwritten on each pass, so only the last level-up is shown.
			this.levelUpStats = new short[10];
			this.levelUpStats[0] = (short) (this.actors[index].stats[0] - 1);
			this.levelUpStats[1] = (short) this.actors[index].stats[0];
			this.levelUpStats[2] = CollisionUtil.parseShortField(gains, "HP");
			this.levelUpStats[3] = CollisionUtil.parseShortField(gains, "MP");
			this.levelUpStats[4] = CollisionUtil.parseShortField(gains, "AP");
			this.levelUpStats[5] = CollisionUtil.parseShortField(gains, "STR");
			this.levelUpStats[6] = CollisionUtil.parseShortField(gains, "DEX");
			this.levelUpStats[7] = CollisionUtil.parseShortField(gains, "MAG");
			this.levelUpStats[8] = CollisionUtil.parseShortField(gains, "INT");
			this.levelUpStats[9] = CollisionUtil.parseShortField(gains, "CRI");
			this.levelUpPositions = CollisionUtil.parseShortTable(levelup,
					"zuobiao:", "zuobiaoEnd", "=");
			messages.addElement(new String(this.actors[index].label
					+ "\u5347\u7ea7\u5230" + this.actors[index].stats[0] + "\u7ea7"));
			// Without moreSleep a single marker line stands for the panel, and with it each gain
			// gets its own line.
			if (!GameMIDlet.instance.moreSleep) {
				messages.addElement(new String("\u5347\u7ea7"));
				continue;
			}
			messages.addElement(new String("\u751f\u547d\u589e\u52a0"
					+ CollisionUtil.parseInt(gains, "HP")));
			messages.addElement(new String("\u9b54\u6cd5\u589e\u52a0"
					+ CollisionUtil.parseInt(gains, "MP")));
			messages.addElement(new String("\u6280\u529b\u589e\u52a0"
					+ CollisionUtil.parseInt(gains, "AP")));
			messages.addElement(new String("\u529b\u91cf\u589e\u52a0"
					+ CollisionUtil.parseInt(gains, "STR")));
			messages.addElement(new String("\u654f\u6377\u589e\u52a0"
					+ CollisionUtil.parseInt(gains, "DEX")));
			messages.addElement(new String("\u9b54\u529b\u589e\u52a0"
					+ CollisionUtil.parseInt(gains, "MAG")));
			messages.addElement(new String("\u667a\u529b\u589e\u52a0"
					+ CollisionUtil.parseInt(gains, "INT")));
			messages.addElement(new String("\u66b4\u51fb\u7387\u589e\u52a0"
					+ CollisionUtil.parseInt(gains, "CRI")));
		}
	}

	/**
	 * Splits the crystal exp evenly over every equipped slot. Only crystals with column 7 equal to
	 * 1 grow, each by column 8 times the share over 20. With 300 exp and 3 slots the share is 100,
	 * and a rate of 4 gives 20.
	 */
	private static void distributeMagicExp(int totalExp, Vector messages) {
		short[] levelCaps = { 200, 400, 700, 1100 };
		int equippedCount = 0;
		if (GameState.bagSlotIds != null) {
			for (int i = 0; i < GameState.bagSlotIds.length; i++) {
				if (GameState.bagSlotIds[i] != -1) {
					equippedCount++;
				}
			}
			if (equippedCount != 0) {
				int share = totalExp / equippedCount;
				for (int i = 0; i < GameState.bagSlotIds.length; i++) {
					if (GameState.bagSlotIds[i] != -1
							&& GameState.crystals[GameState.bagSlotIds[i]][7] == 1) {
						if (GameState.crystals[GameState.bagSlotIds[i]][1] < 5) {
							GameState.crystals[GameState.bagSlotIds[i]][6] += GameState.crystals[GameState.bagSlotIds[i]][8]
									* share / 20;
							// Reaching the cap for the current level (200, 400, 700, 1100) clamps
							// the exp, raises the level and adds the column-5 bonus to column 4.
							// Level 5 is the top and is only reported.
							if (GameState.crystals[GameState.bagSlotIds[i]][6] >= levelCaps[GameState.crystals[GameState.bagSlotIds[i]][1] - 1]) {
								GameState.crystals[GameState.bagSlotIds[i]][6] = levelCaps[GameState.crystals[GameState.bagSlotIds[i]][1] - 1];
								GameState.crystals[GameState.bagSlotIds[i]][1]++;
								GameState.crystals[GameState.bagSlotIds[i]][4] += GameState.crystals[GameState.bagSlotIds[i]][5];
								messages.addElement(new String(
										GameState.crystalNames[GameState.crystals[GameState.bagSlotIds[i]][0]]
												+ "\u5230"
												+ GameState.crystals[GameState.bagSlotIds[i]][1]
												+ "\u7ea7"));
							}
						} else {
							messages.addElement(new String(
									GameState.crystalNames[GameState.crystals[GameState.bagSlotIds[i]][0]]
											+ "\u5df2\u9876\u7ea7"));
						}
					}
				}
				return;
			}
			System.out.println("\u89d2\u8272\u672a\u88c5\u5907\u4efb\u4f55\u9b54\u77f3\u65e0\u9b54\u77f3\u7ecf\u9a8c");
		}
	}

	/**
	 * Gapped insertion sort ending in a gap-1 pass, ordering rows by descending speed. Rows of
	 * equal speed are not swapped.
	 */
	private void sortTurnOrder(short[][] order) {
		int bound;
		for (int gap = (bound = order.length + 1) / 2; gap > 0; gap /= 2) {
			for (int i = gap; i < bound; i++) {
				int j = i - gap;
				while (j >= gap) {
					if (compareSpeed(order[j - 1], order[j + gap - 1]) > 0) {
						short[] swap = order[j - 1];
						order[j - 1] = order[j + gap - 1];
						order[j + gap - 1] = swap;
						j -= gap;
						continue;
					}
					j = 0;
				}
			}
		}
	}

	/**
	 * Returns 1 when the first row is slower, so the sort swaps and puts the faster row first.
	 */
	private static byte compareSpeed(short[] first, short[] second) {
		if (first[1] < second[1])
			return 1;
		if (first[1] > second[1])
			return -1;
		return 0;
	}

	/**
	 * Items are matched by name. The first named item takes 5 percent of each living enemy's
	 * current HP (250 loses 12). The second gives each living enemy without a modifier -10 percent
	 * attack for 2 turns (attack 45 gives -4). enemyId is only printed.
	 */
	private void applyItemEffect(int enemyId, int itemId) {
		GameState.loadItemTable();
		if (GameState.itemNames[itemId - 1].equals("\u624b\u96f7")) {
			if (GameMIDlet.instance.debug) {
				System.out.println("\u5bf9\u654c\u4eba" + enemyId + "\u624b\u96f7");
			}
			for (int i = 0; i < this.enemyStats.length; i++) {
				if (this.enemyStats[i][0] > 0) {
					this.enemyStats[i][0] -= this.enemyStats[i][0] * 5 / 100;
					if (this.enemyStats[i][0] < 0) {
						this.enemyStats[i][0] = 0;
					}
				}
			}
		} else if (GameState.itemNames[itemId - 1].equals("\u50ac\u6cea\u5f39")) {
			if (GameMIDlet.instance.debug) {
				System.out.println("\u5bf9\u654c\u4eba" + enemyId + "\u50ac\u6cea\u5f39");
			}
			for (int i = 0; i < this.enemyStats.length; i++) {
				if (this.enemyStats[i][0] > 0 && this.enemyStats[i][12] == 0) {
					this.enemyStats[i][12] = -this.enemyStats[i][2] * 10 / 100;
					this.enemyStats[i][13] = 2;
				}
			}
		}
		// Battle items (type 3) are used up, as in GameState.useItem.
		if (GameState.itemTypes[itemId - 1] == 3) {
			GameState.removeItem(itemId, 1);
		}
	}

	/**
	 * In phase 2 this applies a party skill by skillTypes, after paying its MP and AP. In phase 3
	 * it applies enemy skill skillId to the party leader. Nothing happens if the cost cannot be
	 * paid.
	 */
	private void useSkill(int skillId) {
		if (this.battlePhase == 2) {
			String skillName = GameState.crystalNames[skillId - 1];
			System.out.println("\u4f7f\u7528" + skillName);
			if (this.usingSkill) {
				this.actors[this.activeActorIndex].stats[5] += this.skillMp[skillId - 1];
				this.actors[this.activeActorIndex].stats[7] += this.skillAp[skillId - 1];
			}
			if (this.actors[this.activeActorIndex].stats[5] >= this.skillMp[skillId - 1]
					&& this.actors[this.activeActorIndex].stats[7] >= this.skillAp[skillId - 1]) {
				this.actors[this.activeActorIndex].stats[5] -= this.skillMp[skillId - 1];
				this.actors[this.activeActorIndex].stats[7] -= this.skillAp[skillId - 1];
				// The critical and variance rolls work as in the plain attack, and every damaging
				// branch below uses the same rolls.
				int critRate = this.actors[this.activeActorIndex].getSpeed();
				Random rnd = new Random();
				rnd.setSeed(BattleCanvas.currentTimeMillisOrZero());
				if (Math.abs(rnd.nextInt()) / 2147483 <= critRate) {
					this.criticalHit = true;
				} else {
					this.criticalHit = false;
				}
				int variance = Math.abs(new Random().nextInt()) / 214748364;
				int target;
				switch (this.skillTypes[skillId - 1]) {
				// 魔法攻击
				case 1:
					// Magic damage is magic times the damage percent over 100 plus revise, plus
					// variance, minus magic defence, with at least 1. Magic 80, percent 150 and
					// revise 20 give 140, plus 7 at variance 5, minus defence 50 gives 97.
					if (this.skillAims[skillId - 1] == 1) {
						if (this.skillRanges[skillId - 1] == 1) {
							target = this.actors[this.activeActorIndex].targets[0] - 10;
							int base;
							int raw = (base = this.actors[this.activeActorIndex].getMagic()
									* this.skillDamages[skillId - 1] / 100
									+ this.skillRevise[skillId - 1]) * variance / 100 + base;
							if (this.criticalHit) {
								raw *= 2;
							}
							System.out.println("damage" + this.skillDamages[skillId - 1]);
							System.out.println("revise" + this.skillRevise[skillId - 1]);
							System.out.println("\u4f24\u5bb3\u524d" + raw);
							System.out.println("\u602a\u7269MDEF" + this.enemyStats[target][4]);
							int damage;
							if (raw <= this.enemyStats[target][4]) {
								damage = 1;
							} else {
								damage = raw - this.enemyStats[target][4];
							}
							if (this.counterMultiplier != 0) {
								damage += this.accumulatedDamage * this.counterMultiplier;
							}
							if (this.enemyBuffs[target][3][0] != 0) {
								damage = BattleCanvas.applyMultiplier(damage, this.enemyBuffs[target][3][0]);
							}
							if (!GameState.uncappedDamage && damage > 9999) {
								damage = 9999;
							}
							System.out.println("\u5177\u4f53\u4f24\u5bb3" + damage);
							this.enemyStats[target][0] -= damage;
						} else if (this.skillRanges[skillId - 1] == 2) {
							for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; i++) {
								int base;
								int raw = (base = this.actors[this.activeActorIndex].getMagic()
										* this.skillDamages[skillId - 1] / 100
										+ this.skillRevise[skillId - 1]) * variance / 100 + base;
								if (this.criticalHit) {
									raw *= 2;
								}
								int damage;
								if (raw <= this.enemyStats[i][4]) {
									damage = 1;
								} else {
									damage = raw - this.enemyStats[i][4];
								}
								if (this.counterMultiplier != 0) {
									damage += this.accumulatedDamage * this.counterMultiplier;
								}
								if (this.enemyBuffs[i][3][0] != 0) {
									damage = BattleCanvas.applyMultiplier(damage, this.enemyBuffs[i][3][0]);
								}
								if (!GameState.uncappedDamage && damage > 9999) {
									damage = 9999;
								}
								this.enemyStats[i][0] -= damage;
							}
						}
						if (this.counterMultiplier != 0) {
							this.accumulatedDamage = 0;
						}
					}
					break;
				// 物理攻击
				case 2:
					// Physical damage is the same with getAttack and defence. Crystals of type 8
					// ignore defence.
					if (this.skillAims[skillId - 1] == 1) {
						if (this.skillRanges[skillId - 1] == 1) {
							target = this.actors[this.activeActorIndex].targets[0] - 10;
							int base;
							int damage = (base = this.actors[this.activeActorIndex].getAttack()
									* this.skillDamages[skillId - 1] / 100
									+ this.skillRevise[skillId - 1]) * variance / 100 + base;
							if (this.criticalHit) {
								damage *= 2;
							}
							if (GameState.crystalTypes[skillId - 1] != 8) {
								if (damage <= this.enemyStats[target][3]) {
									damage = 1;
								} else {
									damage -= this.enemyStats[target][3];
								}
							}
							if (this.counterMultiplier != 0) {
								damage += this.accumulatedDamage * this.counterMultiplier;
							}
							if (this.enemyBuffs[target][3][0] != 0) {
								damage = BattleCanvas.applyMultiplier(damage, this.enemyBuffs[target][3][0]);
							}
							if (!GameState.uncappedDamage && damage > 9999) {
								damage = 9999;
							}
							this.enemyStats[target][0] -= damage;
						} else if (this.skillRanges[skillId - 1] == 2) {
							for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; i++) {
								int base;
								int damage = (base = this.actors[this.activeActorIndex].getAttack()
										* this.skillDamages[skillId - 1] / 100
										+ this.skillRevise[skillId - 1]) * variance / 100 + base;
								if (this.criticalHit) {
									damage *= 2;
								}
								if (GameState.crystalTypes[skillId - 1] != 8) {
									if (damage <= this.enemyStats[i][3]) {
										damage = 1;
									} else {
										damage -= this.enemyStats[i][3];
									}
								}
								if (this.counterMultiplier != 0) {
									damage += this.accumulatedDamage * this.counterMultiplier;
								}
								if (this.enemyBuffs[i][3][0] != 0) {
									damage = BattleCanvas.applyMultiplier(damage, this.enemyBuffs[i][3][0]);
								}
								if (!GameState.uncappedDamage && damage > 9999) {
									damage = 9999;
								}
								this.enemyStats[i][0] -= damage;
							}
						}
						if (this.counterMultiplier != 0) {
							this.accumulatedDamage = 0;
						}
					}
					break;
				// 治疗
				case 3:
					// Heals the user by attack plus magic times the percent over 200 plus revise,
					// plus variance. Attack 40, magic 60, percent 100 and revise 10 heal 60,
					// capped at max HP and then at 999 unless stats are unlimited.
					if (this.skillAims[skillId - 1] == 2 && this.skillRanges[skillId - 1] == 1) {
						int base;
						int heal = (base = (this.actors[this.activeActorIndex].getAttack()
								+ this.actors[this.activeActorIndex].getMagic())
								* this.skillDamages[skillId - 1] / 200
								+ this.skillRevise[skillId - 1]) * variance / 100 + base;
						System.out.println("damage" + this.skillDamages[skillId - 1]);
						System.out.println("revise" + this.skillRevise[skillId - 1]);
						System.out.println("\u56de\u8840\u91cf" + heal);
						if (this.actors[this.activeActorIndex].stats[3] + heal > this.actors[this.activeActorIndex].stats[4]
								+ this.actors[this.activeActorIndex].stats[16]) {
							this.actors[this.activeActorIndex].stats[3] = this.actors[this.activeActorIndex].stats[4]
									+ this.actors[this.activeActorIndex].stats[16];
						} else {
							this.actors[this.activeActorIndex].stats[3] += heal;
						}
						if (!GameState.unlimitedStats && this.actors[this.activeActorIndex].stats[3] > 999) {
							this.actors[this.activeActorIndex].stats[3] = 999;
							if (this.actors[this.activeActorIndex].stats[4]
									+ this.actors[this.activeActorIndex].stats[16] > 999) {
								this.actors[this.activeActorIndex].stats[16] = 999
										- this.actors[this.activeActorIndex].stats[4];
							}
						}
					}
					this.criticalHit = false;
					break;
				// Matched by name or id: 68 clears status slot 4, 69 clears slot 3, and 70 clears
				// both.
				case 4:
					if (this.skillAims[skillId - 1] == 2 && this.skillRanges[skillId - 1] == 1) {
						if (!skillName.equals("\u9a71\u6bd2\u672f") && skillId != 68) {
							if (!skillName.equals("\u9a71\u5492\u672f") && skillId != 69) {
								if (skillName.equals("\u51c0\u5316\u672f") || skillId == 70) {
									this.actors[this.activeActorIndex].frames[4][0] = 0;
									this.actors[this.activeActorIndex].frames[4][1] = 0;
									this.actors[this.activeActorIndex].frames[3][0] = 0;
									this.actors[this.activeActorIndex].frames[3][1] = 0;
								}
							} else {
								this.actors[this.activeActorIndex].frames[3][0] = 0;
								this.actors[this.activeActorIndex].frames[3][1] = 0;
							}
						} else {
							this.actors[this.activeActorIndex].frames[4][0] = 0;
							this.actors[this.activeActorIndex].frames[4][1] = 0;
						}
					}
					this.criticalHit = false;
					break;
				// Drain skills compute magic damage. Ids 57 to 59 take it from the enemy and heal
				// the user, and ids 60 to 62 add it to the user's MP without hurting the enemy.
				// Both caps apply.
				case 5:
					if (this.skillAims[skillId - 1] == 1) {
						if (this.skillRanges[skillId - 1] == 1) {
							target = this.actors[this.activeActorIndex].targets[0] - 10;
							int base;
							int raw;
							int damage;
							if ((raw = (base = this.actors[this.activeActorIndex].getMagic()
									* this.skillDamages[skillId - 1] / 100
									+ this.skillRevise[skillId - 1]) * variance / 100 + base)
									<= this.enemyStats[target][4]) {
								damage = 1;
							} else {
								damage = raw - this.enemyStats[target][4];
							}
							if (this.counterMultiplier != 0) {
								damage += this.accumulatedDamage * this.counterMultiplier;
							}
							if (this.enemyBuffs[target][3][0] != 0) {
								damage = BattleCanvas.applyMultiplier(damage, this.enemyBuffs[target][3][0]);
							}
							if (!GameState.uncappedDamage && damage > 9999) {
								damage = 9999;
							}
							if (skillId != 57 && skillId != 58 && skillId != 59) {
								if (skillId == 60 || skillId == 61 || skillId == 62) {
									if (this.actors[this.activeActorIndex].stats[5] + damage > this.actors[this.activeActorIndex].stats[6]
											+ this.actors[this.activeActorIndex].stats[17]) {
										this.actors[this.activeActorIndex].stats[5] = this.actors[this.activeActorIndex].stats[6]
												+ this.actors[this.activeActorIndex].stats[17];
									} else {
										this.actors[this.activeActorIndex].stats[5] += damage;
									}
								}
							} else {
								this.enemyStats[target][0] -= damage;
								if (this.actors[this.activeActorIndex].stats[3] + damage > this.actors[this.activeActorIndex].stats[4]
										+ this.actors[this.activeActorIndex].stats[16]) {
									this.actors[this.activeActorIndex].stats[3] = this.actors[this.activeActorIndex].stats[4]
											+ this.actors[this.activeActorIndex].stats[16];
								} else {
									this.actors[this.activeActorIndex].stats[3] += damage;
								}
								if (!GameState.unlimitedStats) {
									if (this.actors[this.activeActorIndex].stats[3] > 999) {
										this.actors[this.activeActorIndex].stats[3] = 999;
									}
									if (this.actors[this.activeActorIndex].stats[4]
											+ this.actors[this.activeActorIndex].stats[16] > 999) {
										this.actors[this.activeActorIndex].stats[16] = 999
												- this.actors[this.activeActorIndex].stats[4];
									}
								}
							}
						}
						if (this.counterMultiplier != 0) {
							this.accumulatedDamage = 0;
						}
					}
					this.criticalHit = false;
					break;
				// Ally-aimed shields set a level and revise turns on the user: ids 71, 73 and 75
				// set slot 2 to levels 1 to 3, ids 72, 74 and 76 set slot 1, and 77 sets both to
				// 3.
				case 6:
					if (this.skillAims[skillId - 1] == 2) {
						if (this.skillRanges[skillId - 1] == 1) {
							if (!skillName.equals("\u521d\u7ea7\u7269\u76fe") && skillId != 71) {
								if (!skillName.equals("\u521d\u7ea7\u9b54\u76fe") && skillId != 72) {
									if (!skillName.equals("\u4e2d\u7ea7\u7269\u76fe") && skillId != 73) {
										if (!skillName.equals("\u4e2d\u7ea7\u9b54\u76fe") && skillId != 74) {
											if (!skillName.equals("\u9ad8\u7ea7\u7269\u76fe") && skillId != 75) {
												if (!skillName.equals("\u9ad8\u7ea7\u9b54\u76fe") && skillId != 76) {
													if (skillName.equals("\u795e\u5723\u62a4\u76fe") || skillId == 77) {
														this.actors[this.activeActorIndex].frames[2][0] = 3;
														this.actors[this.activeActorIndex].frames[2][1] = (byte) this.skillRevise[skillId - 1];
														this.actors[this.activeActorIndex].frames[1][0] = 3;
														this.actors[this.activeActorIndex].frames[1][1] = (byte) this.skillRevise[skillId - 1];
													}
												} else {
													this.actors[this.activeActorIndex].frames[1][0] = 3;
													this.actors[this.activeActorIndex].frames[1][1] = (byte) this.skillRevise[skillId - 1];
												}
											} else {
												this.actors[this.activeActorIndex].frames[2][0] = 3;
												this.actors[this.activeActorIndex].frames[2][1] = (byte) this.skillRevise[skillId - 1];
											}
										} else {
											this.actors[this.activeActorIndex].frames[1][0] = 2;
											this.actors[this.activeActorIndex].frames[1][1] = (byte) this.skillRevise[skillId - 1];
										}
									} else {
										this.actors[this.activeActorIndex].frames[2][0] = 2;
										this.actors[this.activeActorIndex].frames[2][1] = (byte) this.skillRevise[skillId - 1];
									}
								} else {
									this.actors[this.activeActorIndex].frames[1][0] = 1;
									this.actors[this.activeActorIndex].frames[1][1] = (byte) this.skillRevise[skillId - 1];
								}
							} else {
								this.actors[this.activeActorIndex].frames[2][0] = 1;
								this.actors[this.activeActorIndex].frames[2][1] = (byte) this.skillRevise[skillId - 1];
							}
						}
					} else if (this.skillAims[skillId - 1] == 1 && this.skillRanges[skillId - 1] == 1) {
						target = this.actors[this.activeActorIndex].targets[0] - 10;
						if (!skillName.equals("\u521d\u7ea7\u731b\u6bd2") && skillId != 10) {
							if (!skillName.equals("\u4e2d\u7ea7\u731b\u6bd2") && skillId != 11) {
								if (!skillName.equals("\u9ad8\u7ea7\u731b\u6bd2") && skillId != 12) {
									if (!skillName.equals("\u521d\u7ea7\u8bc5\u5492") && skillId != 13) {
										if (!skillName.equals("\u4e2d\u7ea7\u8bc5\u5492") && skillId != 14) {
											if (!skillName.equals("\u9ad8\u7ea7\u8bc5\u5492") && skillId != 15) {
												if (skillName.equals("\u6c89\u9ed8\u672f") || skillId == 16) {
													this.enemyBuffs[target][5][0] = 1;
													this.enemyBuffs[target][5][1] = (byte) this.skillRevise[skillId - 1];
												}
											} else {
												this.enemyBuffs[target][3][0] = 3;
												this.enemyBuffs[target][3][1] = (byte) this.skillRevise[skillId - 1];
											}
										} else {
											this.enemyBuffs[target][3][0] = 2;
											this.enemyBuffs[target][3][1] = (byte) this.skillRevise[skillId - 1];
										}
									} else {
										this.enemyBuffs[target][3][0] = 1;
										this.enemyBuffs[target][3][1] = (byte) this.skillRevise[skillId - 1];
									}
								} else {
									this.enemyBuffs[target][4][0] = 3;
									this.enemyBuffs[target][4][1] = 2;
								}
							} else {
								this.enemyBuffs[target][4][0] = 2;
								this.enemyBuffs[target][4][1] = 2;
							}
						} else {
							this.enemyBuffs[target][4][0] = 1;
							this.enemyBuffs[target][4][1] = 2;
						}
					}
					this.criticalHit = false;
					break;
				case 7:
					// combo skill: the damage and revise columns hold the skill ids to chain
					if (this.skillAims[skillId - 1] == 1) {
						if (this.skillRanges[skillId - 1] == 1) {
							this.usingSkill = true;
							this.useSkill(this.skillDamages[skillId - 1]);
							this.useSkill(this.skillRevise[skillId - 1]);
							this.usingSkill = false;
						}
						break;
					}
					if (this.skillAims[skillId - 1] == 2) {
						this.usingSkill = true;
						this.useSkill(this.skillDamages[skillId - 1]);
						this.useSkill(this.skillRanges[skillId - 1]);
						this.usingSkill = false;
					}
					break;
				// Skill 32 steals, and skill 33 spends 1000 money to hit all enemies with
				// attack-based damage with no variance and no critical.
				case 8:
					if (!skillName.equals("\u5077\u7a83") && skillId != 32) {
						if ((skillName.equals("\u5343\u91d1\u4e00\u63b7") || skillId == 33)
								&& this.skillAims[skillId - 1] == 1
								&& this.skillRanges[skillId - 1] == 2
								&& GameState.money >= 1000) {
							for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; i++) {
								int raw;
								int damage;
								if ((raw = this.actors[this.activeActorIndex].getAttack()
										* this.skillDamages[skillId - 1] / 100
										+ this.skillRevise[skillId - 1]) <= this.enemyStats[i][3]) {
									damage = 1;
								} else {
									damage = raw - this.enemyStats[i][3];
								}
								this.enemyStats[i][0] -= damage;
							}
							GameState.money -= 1000;
						}
					} else {
						boolean stolen = false;
						byte victim = (byte) (this.actors[this.activeActorIndex].targets[0] - 10);
						int thiefLevel = this.actors[0].stats[0];
						int victimSpeed = this.enemyStats[victim][5];
						Random stealRnd = new Random();
						stealRnd.setSeed(BattleCanvas.currentTimeMillisOrZero());
						for (int i = 0; this.enemyItems[victim] != null
								&& i < this.enemyItems[victim].length; i++) {
							if (!stolen) {
								// Each listed drop has a chance out of 1000 of level * (10000 /
								// speed) * rate / ((level + speed) * 1000). Level 10, speed 20 and
								// rate 300 give 50, about 5 percent. Only the first success
								// counts.
								int chance = thiefLevel * (10000 / victimSpeed)
										* this.enemyItemRates[victim][i]
										/ ((thiefLevel + victimSpeed) * 1000);
								int roll = Math.abs(stealRnd.nextInt()) / 2147483;
								System.out.println("\u5077\u5230\u7269\u54c1" + i
										+ "\u7684\u51e0\u7387\uff1a" + chance
										+ "\u968f\u673a\u6570\uff1a" + roll);
								if (chance > roll) {
									stolen = true;
									switch (this.enemyItemTypes[victim][i]) {
									case 1:
										GameState.loadCrystalTable();
										GameState.addCrystal(this.enemyItems[victim][i] - 1);
										this.messageShowing = true;
										this.floatingMessage = "\u5077\u5230"
												+ GameState.crystalNames[this.enemyItems[victim][i] - 1];
										this.messageTimer = 50;
										break;
									case 2:
										this.loadEquipTable();
										GameState.addEquipId(this.enemyItems[victim][i]);
										this.messageShowing = true;
										this.floatingMessage = "\u5077\u5230"
												+ this.equipNames[this.enemyItems[victim][i] - 1];
										this.messageTimer = 50;
										break;
									case 3:
										GameState.loadItemTable();
										GameState.addItem(this.enemyItems[victim][i], 1);
										this.messageShowing = true;
										this.floatingMessage = "\u5077\u5230"
												+ GameState.itemNames[this.enemyItems[victim][i] - 1];
										this.messageTimer = 50;
										break;
									default:
										break;
									}
								}
							}
						}
						if (!stolen) {
							// Failing that, money is taken with chance level * 100 / (level +
							// speed) percent, 33 for level 10 and speed 20.
							int moneyChance = thiefLevel * 100 / (thiefLevel + this.enemyStats[victim][5]);
							int roll = Math.abs(stealRnd.nextInt()) / 21474836;
							System.out.println("\u5077\u5230\u94b1\u7684\u51e0\u7387:"
									+ moneyChance + "% \u968f\u673a\u6570\uff1a" + roll);
							if (moneyChance > roll) {
								stolen = true;
								// The amount is 20 to 50 percent of the enemy's money: a 35
								// percent take of 200 gives 70.
								int percent = 20 + Math.abs(stealRnd.nextInt()) / 71582788;
								int amount = this.enemyStats[victim][6] * percent / 100;
								System.out.println("\u5077\u5230" + percent + "%\u7684\u94b1" + amount);
								GameState.money += amount;
								this.messageShowing = true;
								this.floatingMessage = "\u5077\u5230" + amount + "\u5143";
								this.messageTimer = 50;
							}
						}
						if (!stolen) {
							this.messageShowing = true;
							this.floatingMessage = "\u5077\u7a83\u5931\u8d25";
							this.messageTimer = 50;
						}
					}
					if (this.counterMultiplier != 0) {
						this.accumulatedDamage = 0;
					}
					this.criticalHit = false;
					break;
				default:
					break;
				}
				// After its type effect, skill 24 costs its MP a second time and takes a quarter
				// of the target's current HP, so 400 drops by 100. The user heals by the HP
				// removed, capped at base max HP without the bonus.
				if (skillName.equals("\u65e0\u53cc\u5996\u59ec") || skillId == 24) {
					target = this.actors[this.activeActorIndex].targets[0] - 10;
					this.actors[this.activeActorIndex].stats[5] -= this.skillMp[skillId - 1];
					int hpBefore = this.enemyStats[target][0];
					this.enemyStats[target][0] -= this.enemyStats[target][0] / 4;
					if (this.enemyStats[target][0] < 0) {
						this.enemyStats[target][0] = 0;
					}
					if (hpBefore > this.enemyStats[target][0]) {
						this.actors[this.activeActorIndex].stats[3] += hpBefore - this.enemyStats[target][0];
						if (this.actors[this.activeActorIndex].stats[3] > this.actors[this.activeActorIndex].stats[4]) {
							this.actors[this.activeActorIndex].stats[3] = this.actors[this.activeActorIndex].stats[4];
						}
					}
				}
				return;
			}
		} else if (this.battlePhase == 3) {
			String enemySkillName = this.enemySkillNames[skillId - 1];
			System.out.println("\u654c\u4eba\u4f7f\u7528" + enemySkillName);
			this.floatingMessage = enemySkillName;
			if (this.enemySkillTypes[skillId - 1] == 1) {
				// Magic-type damage minus the leader's resist. Power 100 at variance -4 with
				// resist 20 gives 76.
				int variance = new Random().nextInt() / 214748364;
				int damage = this.enemySkillDamages[skillId - 1]
						+ this.enemySkillDamages[skillId - 1] * variance / 100
						- this.actors[GameState.leaderIndex].getResist();
				if (this.actors[GameState.leaderIndex].frames[3][0] != 0) {
					damage = BattleCanvas.applyMultiplier(damage, (byte) 4);
				}
				// Slot-1 shields leave 75, 50 or 25 percent of the damage: 80 becomes 60, 40 or
				// 20.
				switch (this.actors[GameState.leaderIndex].frames[1][0]) {
				case 1:
					damage -= damage >> 2;
					break;
				case 2:
					damage >>= 1;
					break;
				case 3:
					damage >>= 2;
					break;
				default:
					break;
				}
				if (damage <= 0) {
					damage = 1;
				}
				this.actors[GameState.leaderIndex].stats[3] -= damage;
				return;
			}
			if (this.enemySkillTypes[skillId - 1] == 2) {
				int variance = new Random().nextInt() / 214748364;
				int damage = this.enemySkillDamages[skillId - 1]
						+ this.enemySkillDamages[skillId - 1] * variance / 100
						- this.actors[GameState.leaderIndex].getLuck();
				if (this.actors[GameState.leaderIndex].frames[3][0] != 0) {
					damage = BattleCanvas.applyMultiplier(damage, (byte) 4);
				}
				switch (this.actors[GameState.leaderIndex].frames[2][0]) {
				case 1:
					damage -= damage >> 2;
					break;
				case 2:
					damage >>= 1;
					break;
				case 3:
					damage >>= 2;
					break;
				default:
					break;
				}
				if (damage <= 0) {
					damage = 1;
				}
				this.actors[GameState.leaderIndex].stats[3] -= damage;
				return;
			}
			// Statuses from enemy skills are blocked by any bagged equipment with effect 4, or
			// with the effect matching that status: 5 for slot 3, 7 for slot 5, 6 for poison. The
			// skill's power value becomes the turn count, except poison, which lasts 10 rounds and
			// uses the power as damage.
			if (this.enemySkillTypes[skillId - 1] == 3) {
				boolean applies = true;
				if (GameState.bagSlots != null) {
					for (int i = 0; i < GameState.bagSlots.length; i++) {
						if (GameState.bagSlots[i] != -1
								&& (GameState.getEquipEffect(GameState.equipIds[GameState.bagSlots[i]]) == 5
										|| GameState.getEquipEffect(GameState.equipIds[GameState.bagSlots[i]]) == 4)) {
							applies = false;
						}
					}
				}
				if (applies) {
					this.actors[GameState.leaderIndex].frames[3][0] = 1;
					this.actors[GameState.leaderIndex].frames[3][1] = (byte) this.enemySkillDamages[skillId - 1];
				}
				return;
			}
			if (this.enemySkillTypes[skillId - 1] == 4) {
				boolean applies = true;
				if (GameState.bagSlots != null) {
					for (int i = 0; i < GameState.bagSlots.length; i++) {
						if (GameState.bagSlots[i] != -1
								&& (GameState.getEquipEffect(GameState.equipIds[GameState.bagSlots[i]]) == 7
										|| GameState.getEquipEffect(GameState.equipIds[GameState.bagSlots[i]]) == 4)) {
							applies = false;
						}
					}
				}
				if (applies) {
					this.actors[GameState.leaderIndex].frames[5][0] = 1;
					this.actors[GameState.leaderIndex].frames[5][1] = (byte) this.enemySkillDamages[skillId - 1];
				}
				return;
			}
			if (this.enemySkillTypes[skillId - 1] == 5) {
				boolean applies = true;
				if (GameState.bagSlots != null) {
					for (int i = 0; i < GameState.bagSlots.length; i++) {
						if (GameState.bagSlots[i] != -1
								&& (GameState.getEquipEffect(GameState.equipIds[GameState.bagSlots[i]]) == 6
										|| GameState.getEquipEffect(GameState.equipIds[GameState.bagSlots[i]]) == 4)) {
							applies = false;
						}
					}
				}
				if (applies) {
					this.actors[GameState.leaderIndex].frames[4][0] = 1;
					this.actors[GameState.leaderIndex].frames[4][1] = 10;
					this.enemyPoisonAmount = this.enemySkillDamages[skillId - 1];
				}
				return;
			}
			// Heals the acting enemy by at least 1. Its HP is not capped here.
			if (this.enemySkillTypes[skillId - 1] == 6) {
				int variance = new Random().nextInt() / 214748364;
				int heal;
				if ((heal = this.enemySkillDamages[skillId - 1]
						+ this.enemySkillDamages[skillId - 1] * variance / 100) <= 0) {
					heal = 1;
				}
				this.enemyStats[this.enemyTurnIndex][0] += heal;
				return;
			}
			// Sets the leader's HP to exactly 1.
			if (this.enemySkillTypes[skillId - 1] == 7) {
				this.actors[GameState.leaderIndex].stats[3] = 1;
			}
		}
	}

	/**
	 * Target codes of every living enemy in slot order. HP {0, 50, 20} gives {11, 12}.
	 */
	public final byte[] getAliveEnemyIds() {
		int aliveCount = 0;
		for (int i = 0; i < this.enemyStats.length; i++) {
			if (this.enemyStats[i][0] > 0) {
				aliveCount++;
			}
		}
		byte[] alive = new byte[aliveCount];
		int idx = 0;
		for (int i = 0; i < this.enemyStats.length; i++) {
			if (this.enemyStats[i][0] > 0) {
				alive[idx] = (byte) (i + 10);
				idx++;
			}
		}
		return alive;
	}

	/**
	 * Status damage scaling: level 1 is 125 percent, 2 is 150, 3 is 175 and 4 doubles. Any other
	 * level gives 0, so 80 at level 2 becomes 120.
	 */
	private static int applyMultiplier(int value, byte level) {
		int result = 0;
		switch (level) {
		case 1:
			result = value * 125 / 100;
			break;
		case 2:
			result = value * 150 / 100;
			break;
		case 3:
			result = value * 175 / 100;
			break;
		case 4:
			result = value * 2;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Poison levels 1 to 3 use skill rows 9 to 11, the poison skills 10 to 12, with the active
	 * member's magic and a 0 to 10 percent variance. Other levels deal 0.
	 */
	private int calcPoisonDamage(byte level) {
		this.loadSkillTable();
		int damage = 0;
		Random rnd = new Random();
		rnd.setSeed(BattleCanvas.currentTimeMillisOrZero());
		int variance = Math.abs(rnd.nextInt()) / 214748364;
		switch (level) {
		case 1: {
			int base;
			damage = (base = this.actors[this.activeActorIndex].getMagic()
					* this.skillDamages[9] / 100 + this.skillRevise[9]) * variance / 100 + base;
			break;
		}
		case 2: {
			int base;
			damage = (base = this.actors[this.activeActorIndex].getMagic()
					* this.skillDamages[10] / 100 + this.skillRevise[10]) * variance / 100 + base;
			break;
		}
		case 3: {
			int base;
			damage = (base = this.actors[this.activeActorIndex].getMagic()
					* this.skillDamages[11] / 100 + this.skillRevise[11]) * variance / 100 + base;
			break;
		}
		default:
			break;
		}
		return damage;
	}

	/**
	 * Round-end status pass for every enemy, then for the leader's slots 1 to 5. Poison switches
	 * to phase 6 so its numbers show, and other statuses just count down their turns.
	 */
	private void checkSkillBuffs() {
		for (int i = 0; this.enemyBuffs != null && i < this.enemyBuffs.length; i++) {
			for (int buff = 0; buff < this.enemyBuffs[i].length; buff++) {
				if (this.enemyBuffs[i][buff][0] != 0) {
					if (buff == 4) {
						int poison = this.calcPoisonDamage(this.enemyBuffs[i][buff][0]);
						if (this.enemyBuffs[i][3][0] != 0) {
							poison = BattleCanvas.applyMultiplier(poison, this.enemyBuffs[i][3][0]);
						}
						if (!GameState.uncappedDamage && poison > 9999) {
							poison = 9999;
						}
						// Poison never kills: it leaves at least 1 HP, so HP 30 hit for 45 ends at
						// 1.
						if (poison >= this.enemyStats[i][0]) {
							poison = Math.max(this.enemyStats[i][0] - 1, 0);
						}
						this.enemyStats[i][0] -= poison;
						// An enemy poison with 2 turns hits at three round ends, and the third hit
						// also clears it.
						if (this.enemyBuffs[i][buff][1] > 0) {
							this.enemyBuffs[i][buff][1]--;
							System.out.println("\u654c\u519b" + i + " " + buff
									+ "\u53f7BUFF\u6bd2\u53bb " + poison
									+ " \u70b9\u4f24\u5bb3 \u6301\u7eed\u56de\u5408\u51cf\u5c11");
							this.criticalHit = false;
							this.battlePhase = 6;
						} else {
							this.enemyBuffs[i][buff][0] = 0;
							System.out.println("\u654c\u519b" + i + " " + buff
									+ "\u53f7BUFF\u6301\u7eed\u56de\u5408\u7ed3\u675f");
						}
					} else if (this.enemyBuffs[i][buff][1] > 0) {
						this.enemyBuffs[i][buff][1]--;
						System.out.println("\u654c\u519b" + i + " " + buff
								+ "\u53f7BUFF\u6301\u7eed\u56de\u5408\u51cf\u5c11");
					} else {
						this.enemyBuffs[i][buff][0] = 0;
						System.out.println("\u654c\u519b" + i + " " + buff
								+ "\u53f7BUFF\u6301\u7eed\u56de\u5408\u7ed3\u675f");
					}
				}
			}
		}
		// Leader poison takes enemyPoisonAmount, doubled under slot 3, at least 1 and never
		// lethal, and clears once its count of 10 runs out.
		for (int buff = 1; buff < 6; buff++) {
			int poison = this.enemyPoisonAmount;
			if (this.actors[GameState.leaderIndex].frames[buff][0] != 0) {
				if (buff == 4) {
					if (this.actors[GameState.leaderIndex].frames[3][0] != 0) {
						poison = BattleCanvas.applyMultiplier(this.enemyPoisonAmount, (byte) 4);
					}
					if (poison <= 0) {
						poison = 1;
					}
					if (poison >= this.actors[GameState.leaderIndex].stats[3]) {
						poison = Math.max(this.actors[GameState.leaderIndex].stats[3] - 1, 0);
					}
					this.actors[GameState.leaderIndex].stats[3] -= poison;
					this.actors[GameState.leaderIndex].frames[4][1]--;
					if (this.actors[GameState.leaderIndex].frames[4][1] == 0) {
						this.actors[GameState.leaderIndex].frames[4][0] = 0;
					}
					this.battlePhase = 6;
				} else if (this.actors[GameState.leaderIndex].frames[buff][1] > 0) {
					this.actors[GameState.leaderIndex].frames[buff][1]--;
				} else {
					this.actors[GameState.leaderIndex].frames[buff][0] = 0;
				}
			}
		}
	}

	/**
	 * Starts the defeat phase with one message, or three when an errand is active, and stores the
	 * party state.
	 */
	private void endBattleLose() {
		if (GameMIDlet.instance.allowMusic) {
			MainCanvas.screen.session.stopMusic();
			if (GameMIDlet.instance.musicOn && GameState.loseMusic != null
					&& !GameState.loseMusic.equals("")) {
				if (MainCanvas.screen.session.musicPlayer == null) {
					MainCanvas.screen.session.musicPlayer = new MusicPlayer();
				}
				MainCanvas.screen.session.musicPlayer.setMusic(GameState.loseMusic);
				MainCanvas.screen.session.musicPlayer.setLoopCount(1);
				MainCanvas.screen.session.musicPlayer.setVolume(GameState.loseVolume);
				MainCanvas.screen.session.musicPlayer.play();
			}
		}
		if (GameState.currentErrand == 0)
			this.loseMessages = new String[] { "\u6218\u6597\u5931\u8d25" };
		else
			this.loseMessages = new String[] { "\u6218\u6597\u5931\u8d25",
					"\u4efb\u52a1\u672a\u80fd\u5b8c\u6210", "\u81ea\u52a8\u56de\u57ce" };
		this.loseIndex = 0;
		this.battlePhase = 5;
		GameState.updateRoleStates(this.actors);
	}

	/**
	 * Shows the revive prompt only while item 21 is owned. Otherwise the battle is lost at once.
	 * The box is sized to the wrapped question plus one line, and the cursor sits left of the
	 * chosen option.
	 */
	private void drawReviveConfirm(Graphics graphics) {
		if (GameState.countItem(21) > 0) {
			if (this.cloudCursorImage == null)
				this.cloudCursorImage = CollisionUtil.loadImage("/sys/cloudCursor.ps");
			String[] lines;
			short height = (short) (((lines = CollisionUtil.wrapText(
					"\u662f\u5426\u4f7f\u7528\u51e4\u51f0\u4e4b\u5c3e",
					GameState.screenWidth - 15)).length + 1)
					* CollisionUtil.font.getHeight() + 10);
			// The box is centred vertically on screen.
			short y = (short) (GameState.screenHeight - height >> 1);
			graphics.setColor(0, 91, 178);
			graphics.fillRoundRect(0, y, GameState.screenWidth, height, 6, 6);
			graphics.setColor(204, 207, 239);
			graphics.drawRoundRect(0, y, GameState.screenWidth, height, 6, 6);
			graphics.drawRoundRect(1, y + 1, GameState.screenWidth, height, 6, 6);
			graphics.setColor(this.textColor);
			for (byte b = 0; b < lines.length; b++) {
				graphics.drawString(lines[b], GameState.screenWidth >> 1, y + 5
						+ CollisionUtil.font.getHeight() * b, 17);
			}
			short choiceY = (short) (y + 5 + CollisionUtil.font.getHeight() * lines.length);
			graphics.drawString("\u662f", 0 + (GameState.screenWidth >> 2), choiceY, 17);
			graphics.drawString("\u5426", GameState.screenWidth - (GameState.screenWidth >> 2),
					choiceY, 17);
			switch (this.confirmChoice) {
			case 0:
				graphics.drawImage(this.cloudCursorImage, 0
						+ (GameState.screenWidth >> 2) - 10, choiceY + 4, 24);
				return;
			case 1:
				graphics.drawImage(this.cloudCursorImage, GameState.screenWidth
						- (GameState.screenWidth >> 2) - 10, choiceY + 4, 24);
				break;
			default:
				break;
			}
			return;
		}
		this.endBattleLose();
	}

	/**
	 * Yes spends one item 21 to restore the leader to full HP and reopen the menu. No, or having
	 * none of the item, loses the battle.
	 */
	public final void onConfirm() {
		switch (this.confirmChoice) {
		case 0:
			if (GameState.countItem(21) > 0) {
				this.actors[GameState.leaderIndex].stats[3] = this.actors[GameState.leaderIndex].stats[4]
						+ this.actors[GameState.leaderIndex].stats[16];
				GameState.removeItem(21, 1);
				this.battlePhase = 1;
				resetToMenu();
				return;
			}
			this.endBattleLose();
			return;
		case 1:
			this.endBattleLose();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears every leader status after a revive, then continues an auto-retreat round or reopens
	 * the menu on the first living member, as resetAfterTurn does.
	 */
	private void resetToMenu() {
		for (int i = 0; i < this.actors[GameState.leaderIndex].frames.length; i++) {
			this.actors[GameState.leaderIndex].frames[i][0] = 0;
			this.actors[GameState.leaderIndex].frames[i][1] = 0;
		}
		if (this.partyFled) {
			this.retreatFlag = true;
		} else {
			this.retreatFlag = false;
		}
		if (this.retreatFlag) {
			this.turnIndex = 0;
			this.frameCounter = 0;
			nextTurn();
			return;
		}
		this.battlePhase = 1;
		this.menuMode = 0;
		this.turnIndex = 0;
		this.frameCounter = 0;
		this.actorCursor = 0;
		this.activeActorIndex = this.actorOrder[this.actorCursor];
		if (this.actors[this.activeActorIndex].stats[3] <= 0) {
			for (int i = 0; i < this.actorOrder.length; i++) {
				if (this.actors[this.actorOrder[i]].stats[3] > 0) {
					this.actorCursor = (byte) i;
					this.activeActorIndex = this.actorOrder[this.actorCursor];
					break;
				}
			}
		}
		this.menuCursor = 0;
	}

}
