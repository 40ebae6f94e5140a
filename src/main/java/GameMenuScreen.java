/*
 * Holds the menu's cursors and page state, which outside key handling changes through the public
 * methods, and paint redraws the page picked by screenId from that state on every call. Equipment,
 * stone and shop actions write straight into GameState's slot, crystal, item and money tables,
 * then rebuild each role's bonus stats, so every page reads current values. Messages and the save
 * notice count down once per paint call, so their lengths are in frames. The row height and the
 * list sizes are fixed once in the constructor from the font height and the screen height.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu (stage.menu, stage.state 3). KeyHandler drives it; screenId picks the page:
 * 1 ring, 2 role page, 3 role picker, 6 items, 7 item target, 8 equipment, 9 settings,
 * 10 stone compounding (trade), 11 shop. Everything is drawn as plain text into the canvas buffer.
 */
public class GameMenuScreen {
	// set by GameState.loadItemTable (item.txt equipIcon / cuihuaIcon)
	public static byte equipIconIndex;
	public static byte crystalIconIndex;

	public byte screenId = 1;
	public byte subScreen;
	public boolean spritesLoaded;
	public Enemy[] roles;
	public byte selectedRole;
	public byte stoneCursor;
	// items
	public byte itemCursor, itemScroll, menuCols, menuRows;
	public byte highlightTimer, highlightFrame;
	public byte[] targetRoles;
	// equipment: actionState 1 view choice, 2 slot grid, 3 list of pieces
	public byte actionState, slotCursor;
	public short pieceCursor;
	// settings
	public String[] settingsItems, helpLines;
	public byte settingsCursor, settingsPage, linesPerPage, saveNoticeTimer;
	public short helpScroll;
	public boolean saveShown;
	// trade
	public byte subPanel;
	// shop: shopState 0 buy-or-sell, 1 category list, 2 goods and quantity, 3 yes/no
	public byte shopState, shopMode, savedMode, categoryCursor, categoryScroll, shopRows, confirmChoice;
	public short shopCursor, shopScroll;
	/**
	 * Units to buy or sell at once; set back to 1 after each purchase or sale and on every new buy
	 * list.
	 */
	public int quantity = 1;
	/**
	 * Rows of {id, count, unit price}: count is 0 in buy lists and the owned amount in sell lists.
	 */
	public int[][] shopItems;
	/**
	 * Sell limit for each shopItems row; null while a buy list is shown.
	 */
	public int[] ownedCounts;

	/**
	 * The screenId opened by each ring entry, in the same order as RING_LABELS.
	 */
	private static final byte[] RING_SCREENS = { 2, 6, 8, 10, 11, 9 };
	private static final String[] RING_LABELS = { "\u72b6\u6001", "\u7269\u54c1", "\u88c5\u5907", "\u5408\u6210", "\u5546\u5e97", "\u8bbe\u7f6e" };
	private static final String[] STAT_LABELS = { "\u751f\u547d", "\u9b54\u6cd5", "\u4f53\u529b", "\u529b\u91cf", "\u654f\u6377", "\u9b54\u529b", "\u667a\u529b", "\u901f\u5ea6", "\u66b4\u51fb" };
	/**
	 * The stats index of each STAT_LABELS entry's base value; its bonus sits at 16 plus the
	 * entry's position, e.g. entry 7 reads base 13 and bonus 23.
	 */
	private static final byte[] STAT_BASE = { 4, 6, 8, 9, 10, 11, 12, 13, 14 };
	private static String[] equipNames;
	private int ringCursor, equipView, equipTop, tradeTab, tradeCursor, tradeTop, shopCategory;
	private short[] tradeRows;
	private String[] creditLines;
	private String message;
	private short messageTimer;
	private int rowH, top;

	public GameMenuScreen() {
		// roles is the array GameState.party holds at this moment; a later replacement of that
		// array is not seen here.
		roles = GameState.party;
		settingsItems = new String[] { "\u50a8\u5b58\u8fdb\u5ea6", "\u97f3\u4e50\u5f00\u5173", "\u5236\u4f5c\u4eba\u5458", "\u6e38\u620f\u5e2e\u52a9", "\u79bb\u5f00\u6e38\u620f" };
		String help = CollisionUtil.readText("/txt/help.txt");
		helpLines = CollisionUtil.parseStrings(help, "help:", "end", "=");
		if (helpLines == null) helpLines = new String[0];
		creditLines = CollisionUtil.parseStrings(help, "credits:", "end", "=");
		GameState.loadItemTable();
		GameState.loadCrystalTable();
		// equipNames is static, so equip.txt is read only by the first menu that is built.
		if (equipNames == null) equipNames = CollisionUtil.parseStrings(CollisionUtil.readText("/txt/equip.txt"), "equipName:", "end", "=");
		// A row is the font height plus 4 pixels, and content starts below the title bar, which is
		// rowH + 2 high.
		rowH = CollisionUtil.font.getHeight() + 4;
		top = rowH + 6;
		// E.g. font height 16 gives rowH 20 and top 26; on a 208-pixel screen free = 182 / 20 = 9,
		// so menuRows and shopRows are 5 and linesPerPage is 8. The four spare rows hold the note,
		// total and role lines drawn below the lists.
		int free = (GameState.screenHeight - top) / rowH;
		menuCols = 2;
		menuRows = (byte) Math.max(1, free - 4);
		shopRows = (byte) Math.max(1, free - 4);
		linesPerPage = (byte) Math.max(1, free - 1);
		spritesLoaded = true;
	}

	// ---- stats ----

	/**
	 * Rebuilds bonus stats 16..24 (paired with 4,6,8,9..14). Equipment in bagSlots: effect type 6
	 * adds its equipAddSub row to 16.. in order; type 1 adds the secondary value to attack (17),
	 * type 2 to defence (20), type 3 to max HP (16); other types are protections and add nothing.
	 * Carried stones (bagSlotIds) add their value column 4 to the stat picked by column 3 (1..9 ->
	 * 16..24). Current HP/MP/AP are then capped at the new maxima.
	 */
	public static void recalculateRoleStats(Enemy r) {
		// Needs stats up to index 24; a shorter array is left as it is.
		if (r == null || r.stats == null || r.stats.length < 25) return;
		int[] s = r.stats;
		// Bonuses are zeroed first, so repeated calls rebuild them instead of stacking.
		for (int i = 16; i < 25; i++) s[i] = 0;
		// Equipment and stones are read from GameState rather than from r, so every role passed in
		// gets the same bonuses.
		byte[] slots = GameState.bagSlots;
		for (int i = 0; slots != null && GameState.equipIds != null && i < slots.length; i++) {
			// bagSlots holds indexes into equipIds; -1 or any other out-of-range value is an empty
			// slot.
			if (slots[i] < 0 || slots[i] >= GameState.equipIds.length) continue;
			int id = GameState.equipIds[slots[i]];
			int type = GameState.getEquipEffect(id);
			int v = GameState.getEquipSecondary(id);
			if (type == 6) {
				short[] a = GameState.getEquipAddSubs(id);
				for (int j = 0; a != null && j < a.length && j < 9; j++) s[16 + j] += a[j];
			} else if (type == 1) s[17] += v;
			else if (type == 2) s[20] += v;
			else if (type == 3) s[16] += v;
		}
		short[] stones = GameState.bagSlotIds;
		for (int i = 0; stones != null && GameState.crystals != null && i < stones.length; i++) {
			if (stones[i] < 0 || stones[i] >= GameState.crystals.length) continue;
			short[] c = GameState.crystals[stones[i]];
			// E.g. a stone row with column 3 = 4 and column 4 = 12 adds 12 to s[19].
			if (c[3] >= 1 && c[3] <= 9) s[15 + c[3]] += c[4];
		}
		// E.g. for HP with s[4] = 100, s[16] = -20 and s[3] = 90, max is 80 and s[3] becomes 80; a
		// negative max clamps the current value to 0.
		for (int i = 0; i < 3; i++) {
			int cur = 3 + 2 * i, max = s[4 + 2 * i] + s[16 + i];
			if (s[cur] > max) s[cur] = Math.max(0, max);
		}
	}

	private void recalcParty() {
		for (int i = 0; roles != null && i < roles.length; i++) recalculateRoleStats(roles[i]);
	}

	// ---- general ----

	public void selectPreviousItem() { ringCursor = (ringCursor + RING_SCREENS.length - 1) % RING_SCREENS.length; }

	public void selectNextItem() { ringCursor = (ringCursor + 1) % RING_SCREENS.length; }

	/**
	 * Resets the cursors and sub-states of every page, so whichever page opens starts at its first
	 * level; the shop also gets its two fixed category names here.
	 */
	public void openSelectedItem() {
		screenId = RING_SCREENS[ringCursor];
		subScreen = 1;
		selectedRole = 0;
		stoneCursor = 0;
		itemCursor = itemScroll = 0;
		actionState = 1;
		slotCursor = 0;
		equipView = 0;
		settingsPage = 0;
		settingsCursor = 0;
		helpScroll = 0;
		subPanel = 1;
		tradeTab = 0;
		shopState = 0;
		savedMode = shopMode = 0;
		if (screenId == 11) GameState.shopCategories = new String[] { "\u9053\u5177", "\u9b54\u77f3" };
		clearSelection();
	}

	/**
	 * Switches status to role picker and back, and returns from the target picker to the items;
	 * other pages ignore it.
	 */
	public void confirmSelection() {
		if (screenId == 2) screenId = 3;
		else if (screenId == 3) screenId = 2;
		else if (screenId == 7) screenId = 6;
	}

	/**
	 * On the ring, dropping stage.menu and setting state 1 returns play to the field; pickers fall
	 * back to their own page and any other page to the ring.
	 */
	public void goBack() {
		if (screenId == 1) {
			Game.app.stage.menu = null;
			Game.app.stage.state = 1;
			return;
		}
		if (screenId == 3) screenId = 2;
		else if (screenId == 7) screenId = 6;
		else screenId = 1;
	}

	/**
	 * ticks counts paint calls, and a new message replaces one still showing.
	 */
	public void showMessage(String s, short ticks) {
		message = s;
		messageTimer = ticks;
	}

	/**
	 * Drops the arrays this menu holds; the static equipNames and GameState's tables are kept.
	 */
	public void release() {
		roles = null;
		shopItems = null;
		ownedCounts = null;
		helpLines = creditLines = null;
		tradeRows = null;
		targetRoles = null;
		message = null;
	}

	// ---- items ----

	/** Uses the item on the targets (useItem consumes it) and keeps the cursor on the list. */
	public void useItemOn(Enemy[] targets, short itemId) {
		if (targets != null && targets.length > 0) {
			// Only the first target decides: if it has fainted, or if the item's target type is 2,
			// a message appears and nothing is used. Item ids are 1-based here.
			if (targets[0].stats[3] <= 0 || GameState.itemTargets[itemId - 1] == 2) {
				showMessage("\u65e0\u6cd5\u4f7f\u7528", (short) 20);
				return;
			}
			GameState.useItem(targets, itemId);
		}
		// The item list can shrink or vanish after use, so the cursor is pulled back to the last
		// row, or to 0 if nothing is left.
		if (GameState.items == null) itemCursor = 0;
		else if (itemCursor >= GameState.items.length) itemCursor = (byte) (GameState.items.length - 1);
	}

	// ---- equipment (view 0: equipment in bagSlots, view 1: stones in bagSlotIds) ----

	private int slotCount() {
		if (equipView == 0) return GameState.bagSlots == null ? 0 : GameState.bagSlots.length;
		return GameState.bagSlotIds == null ? 0 : GameState.bagSlotIds.length;
	}

	private int slotValue(int i) { return equipView == 0 ? GameState.bagSlots[i] : GameState.bagSlotIds[i]; }

	/**
	 * Slot values are indexes into equipIds or crystals, and -1 marks an empty slot.
	 */
	private void setSlot(int i, int v) {
		if (equipView == 0) GameState.bagSlots[i] = (byte) v;
		else GameState.bagSlotIds[i] = (short) v;
	}

	private int pieceCount() {
		if (equipView == 0) return GameState.equipIds == null ? 0 : GameState.equipIds.length;
		return GameState.crystals == null ? 0 : GameState.crystals.length;
	}

	private String pieceName(int k) {
		if (equipView == 0) {
			int id = GameState.equipIds[k];
			// Equipment ids are 1-based into equipNames; an id without a name is shown as # and
			// the id.
			return equipNames != null && id > 0 && id <= equipNames.length ? equipNames[id - 1] : "#" + id;
		}
		return stoneName(k);
	}

	private static String stoneName(int row) {
		short[] c = GameState.crystals[row];
		// Column 0 of a crystals row is the 0-based stone id, shown 1-based when it has no name;
		// column 1 is the level.
		String n = GameState.crystalNames != null && c[0] < GameState.crystalNames.length ? GameState.crystalNames[c[0]] : "#" + (c[0] + 1);
		return n + " Lv" + c[1];
	}

	public void confirmEquipView() {
		actionState = 2;
		slotCursor = 0;
	}

	/**
	 * Flips between 0 and 1.
	 */
	public void switchEquipView() { equipView = 1 - equipView; }

	public void confirmEquipSlot() {
		if (slotCursor >= slotCount()) { showMessage("\u672a\u5f00\u653e", (short) 20); return; }
		if (pieceCount() == 0) { showMessage("\u6ca1\u6709\u53ef\u88c5\u5907\u7684", (short) 20); return; }
		int v = slotValue(slotCursor);
		// The list opens on the piece the slot already holds, or on the first piece when the slot
		// is empty.
		pieceCursor = (short) (v >= 0 && v < pieceCount() ? v : 0);
		equipTop = 0;
		actionState = 3;
	}

	public void leaveEquipSlots() { actionState = 1; }

	/** Left/right move along a row of three slots; past the row's end they change the role shown. */
	public void previousEquipRole() {
		if (slotCursor % 3 > 0) { slotCursor--; return; }
		// Wraps around, e.g. with 3 roles, left from role 0 goes to role 2; slotCursor stays on
		// column 0.
		if (roles != null && roles.length > 1) selectedRole = (byte) ((selectedRole + roles.length - 1) % roles.length);
	}

	public void nextEquipRole() {
		if (slotCursor % 3 < 2) { slotCursor++; return; }
		if (roles != null && roles.length > 1) selectedRole = (byte) ((selectedRole + 1) % roles.length);
	}

	/** Puts piece k into the slot under the cursor; a piece already in that slot is taken out. */
	public void equipItem(short k) {
		// Ignored when k is not a piece or the cursor is on a closed slot.
		if (k < 0 || k >= pieceCount() || slotCursor >= slotCount()) return;
		int at = -1;
		// Every slot already holding k is emptied, so a piece is never in two slots; picking the
		// piece a slot already holds just empties that slot.
		for (int i = 0; i < slotCount(); i++) {
			if (slotValue(i) == k) { at = i; setSlot(i, -1); }
		}
		if (at != slotCursor) setSlot(slotCursor, k);
		// Stone column 7 is rebuilt as a carried flag: 1 for each stone held in a slot, 0 for the
		// rest.
		if (equipView == 1) {
			for (int i = 0; i < GameState.crystals.length; i++) GameState.crystals[i][7] = 0;
			for (int i = 0; i < slotCount(); i++) if (slotValue(i) >= 0) GameState.crystals[slotValue(i)][7] = 1;
		}
		recalcParty();
		actionState = 2;
	}

	public void leaveEquipList() { actionState = 2; }

	/**
	 * Pieces are laid out two per row, with even indexes on the left and odd ones on the right, so
	 * up and down move by 2.
	 */
	public void equipListLeft() { if (pieceCursor % 2 != 0) pieceCursor--; }

	public void equipListRight() { if (pieceCursor % 2 == 0 && pieceCursor < pieceCount() - 1) pieceCursor++; }

	public void equipListUp() { pieceCursor = (short) Math.max(0, pieceCursor - 2); }

	/**
	 * Down is clamped to the last piece, e.g. with 5 pieces the cursor goes from 3 to 4.
	 */
	public void equipListDown() { pieceCursor = (short) Math.max(0, Math.min(pieceCount() - 1, pieceCursor + 2)); }

	// ---- trade: compound two owned stones (tab = first stone, list = the other stones) ----

	private int stoneCount() { return GameState.crystals == null ? 0 : GameState.crystals.length; }

	public void previousTradeTab() {
		int n = stoneCount();
		// Tabs cycle over all owned stones, and adding n - 1 keeps the index from going negative.
		if (n > 0) tradeTab = (tradeTab + n - 1) % n;
	}

	public void nextTradeTab() {
		int n = stoneCount();
		if (n > 0) tradeTab = (tradeTab + 1) % n;
	}

	public void openTradeList() {
		int n = stoneCount();
		if (n < 2) { showMessage("\u9b54\u77f3\u4e0d\u8db3", (short) 20); return; }
		if (tradeTab >= n) tradeTab = 0;
		tradeRows = new short[n - 1];
		// Every stone except the tab stone, in stock order; e.g. 4 stones with tab 1 give rows 0,
		// 2 and 3.
		for (int i = 0, j = 0; i < n; i++) if (i != tradeTab) tradeRows[j++] = (short) i;
		tradeCursor = tradeTop = 0;
		subPanel = 2;
	}

	public void leaveTradeList() { subPanel = 1; }

	/**
	 * Up and down move by 2 because the list shows two stones per row.
	 */
	public void tradeListUp() { tradeCursor = Math.max(0, tradeCursor - 2); }

	public void tradeListDown() { if (tradeRows != null) tradeCursor = Math.min(tradeRows.length - 1, tradeCursor + 2); }

	public void tradeListLeft() { if (tradeCursor % 2 != 0) tradeCursor--; }

	public void tradeListRight() { if (tradeRows != null && tradeCursor % 2 == 0 && tradeCursor < tradeRows.length - 1) tradeCursor++; }

	/** compoundCrystal row r (0-based result id) holds the two 1-based ingredient ids; -1 if none. */
	private static int recipe(int a, int b) {
		// a and b are 0-based stone ids, and the pair may come in either order; the first matching
		// row wins. E.g. row 5 holding {2, 7} matches a = 1, b = 6 or a = 6, b = 1 and gives
		// result 5.
		byte[][] t = GameState.compoundCrystals;
		for (int r = 0; t != null && r < t.length; r++) {
			byte[] c = t[r];
			// Rows with fewer than two ids, or with a non-positive id, are not recipes.
			if (c == null || c.length < 2 || c[0] <= 0 || c[1] <= 0) continue;
			if ((c[0] == a + 1 && c[1] == b + 1) || (c[0] == b + 1 && c[1] == a + 1)) return r;
		}
		return -1;
	}

	private int tradeResult() {
		if (tradeRows == null || tradeCursor >= tradeRows.length || tradeTab >= stoneCount()) return -1;
		return recipe(GameState.crystals[tradeTab][0], GameState.crystals[tradeRows[tradeCursor]][0]);
	}

	/** Removes both stones (out of the bag if carried) and adds the compound stone. */
	public void confirmTrade() {
		int r = tradeResult();
		if (r < 0) { showMessage("\u4e0d\u80fd\u5408\u6210", (short) 20); return; }
		// a and b are crystals row indexes, not stone ids.
		int a = tradeTab, b = tradeRows[tradeCursor];
		// Slots holding either ingredient are emptied before the stones are removed.
		for (int i = 0; GameState.bagSlotIds != null && i < GameState.bagSlotIds.length; i++) {
			if (GameState.bagSlotIds[i] == a || GameState.bagSlotIds[i] == b) GameState.bagSlotIds[i] = -1;
		}
		// The higher index goes first, so the lower one still names its stone if removal shifts
		// the rows after it.
		GameState.removeCrystal(Math.max(a, b));
		GameState.removeCrystal(Math.min(a, b));
		GameState.addCrystal(r);
		recalcParty();
		// The tab moves to the last stone row, and the message names that stone.
		tradeTab = stoneCount() - 1;
		tradeRows = null;
		subPanel = 1;
		showMessage("\u5408\u6210" + stoneName(tradeTab), (short) 30);
	}

	// ---- shop (category 0 items at itemBuyPrices, 1 stones at crystalBuyPrices) ----

	public static void clearShopSelection() {
		// Static entry for callers that don't hold the menu; does nothing while no menu is open.
		if (Game.app.stage.menu != null) Game.app.stage.menu.clearSelection();
	}

	private void clearSelection() {
		shopItems = null;
		ownedCounts = null;
		quantity = 1;
		confirmChoice = 0;
	}

	public void openBuyList(short category) {
		shopCategory = category;
		int[] prices = category == 0 ? GameState.itemBuyPrices : GameState.crystalBuyPrices;
		int n = 0;
		// E.g. itemBuyPrices {0, 30, 50} gives two rows, {2, 0, 30} and {3, 0, 50}.
		for (int i = 0; prices != null && i < prices.length; i++) if (prices[i] > 0) n++;
		// With nothing for sale, shopState stays as it was.
		if (n == 0) { showMessage("\u6ca1\u6709\u5546\u54c1", (short) 20); return; }
		shopItems = new int[n][];
		for (int i = 0, j = 0; i < prices.length; i++) {
			// item ids are 1-based, stone ids 0-based (as addCrystal takes them)
			if (prices[i] > 0) shopItems[j++] = new int[] { category == 0 ? i + 1 : i, 0, prices[i] };
		}
		ownedCounts = null;
		shopCursor = shopScroll = 0;
		quantity = 1;
		shopState = 2;
	}

	/** Sell list: owned items that have a price, or stones not carried; half the buy price. */
	public void openSellList() {
		// The category comes from categoryCursor; sellItem calls this again to rebuild the list
		// after each sale.
		shopCategory = categoryCursor;
		shopItems = null;
		ownedCounts = null;
		int n = categoryCursor == 0 ? (GameState.items == null ? 0 : GameState.items.length) : stoneCount();
		int[][] rows = new int[n][];
		int k = 0;
		for (int i = 0; i < n; i++) {
			if (categoryCursor == 0) {
				int id = GameState.items[i][0], p = price(0, id);
				// Items rows are {id, count}, and the sell price is half the buy price rounded
				// down, e.g. 45 gives 22.
				if (GameState.items[i][1] > 0 && p > 0) rows[k++] = new int[] { id, GameState.items[i][1], p / 2 };
			} else if (!carried(i)) {
				int p = price(1, GameState.crystals[i][0]);
				if (p > 0) rows[k++] = new int[] { i, 1, p / 2 };
			}
		}
		if (k > 0) {
			shopItems = new int[k][];
			ownedCounts = new int[k];
			for (int i = 0; i < k; i++) { shopItems[i] = rows[i]; ownedCounts[i] = rows[i][1]; }
		}
		// Keeps the cursor on the list after it shrinks; an empty list puts it at 0.
		if (shopCursor >= k) shopCursor = (short) Math.max(0, k - 1);
	}

	private static boolean carried(int row) {
		for (int i = 0; GameState.bagSlotIds != null && i < GameState.bagSlotIds.length; i++) if (GameState.bagSlotIds[i] == row) return true;
		return false;
	}

	private static String itemName(int id) {
		return GameState.itemNames != null && id > 0 && id <= GameState.itemNames.length ? GameState.itemNames[id - 1] : "#" + id;
	}

	private static int price(int category, int id) {
		int[] p = category == 0 ? GameState.itemBuyPrices : GameState.crystalBuyPrices;
		// Item prices are indexed at id - 1 and stone prices at id; an index out of range or a
		// missing table gives 0.
		int i = category == 0 ? id - 1 : id;
		return p != null && i >= 0 && i < p.length ? p[i] : 0;
	}

	public void closeShop() {
		shopState = 0;
		shopCursor = shopScroll = 0;
		clearSelection();
	}

	public void buyItem() {
		if (shopItems == null || shopCursor >= shopItems.length) return;
		int[] row = shopItems[shopCursor];
		int n = quantity;
		// The quantity is cut to what fits: at most 99 of one item, or 255 stones in all. E.g.
		// holding 97 of an item and asking for 5 buys 2.
		if (shopCategory == 0) n = Math.min(n, 99 - GameState.countItem(row[0]));
		else n = Math.min(n, 255 - stoneCount());
		if (n <= 0) { showMessage("\u6570\u91cf\u5df2\u6ee1", (short) 20); return; }
		// Money is checked against the reduced quantity before anything changes.
		if (n * row[2] > GameState.money) { showMessage("\u91d1\u94b1\u4e0d\u8db3", (short) 20); return; }
		GameState.money -= n * row[2];
		if (shopCategory == 0) GameState.addItem(row[0], n);
		else for (int i = 0; i < n; i++) GameState.addCrystal(row[0]);
		quantity = 1;
		showMessage("\u8d2d\u4e70\u6210\u529f", (short) 15);
	}

	public void sellItem() {
		if (shopItems == null || shopCursor >= shopItems.length) return;
		int[] row = shopItems[shopCursor];
		// A stone row's count is 1, so a stone sells one at a time and row[0] is the crystals row
		// to remove.
		int n = Math.min(quantity, ownedCounts[shopCursor]);
		if (n <= 0) return;
		if (shopCategory == 0) GameState.removeItem(row[0], n);
		else GameState.removeCrystal(row[0]);
		GameState.money += n * row[2];
		quantity = 1;
		openSellList();
		showMessage("\u51fa\u552e\u6210\u529f", (short) 15);
	}

	// ---- drawing ----

	public void paint(Graphics g) {
		int w = GameState.screenWidth, h = GameState.screenHeight;
		Font f = CollisionUtil.font;
		g.setClip(0, 0, w, h);
		g.setFont(f);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		// Cursor bars switch between their two colours every 4 paint calls.
		if (++highlightTimer >= 4) { highlightTimer = 0; highlightFrame = (byte) (1 - highlightFrame); }
		String title = "\u83dc\u5355";
		// The page is drawn first, then the title bar over it, then the notices, so notices cover
		// everything else.
		switch (screenId) {
		case 1: paintRing(g, w); break;
		case 2: title = "\u72b6\u6001"; paintRole(g, w); break;
		case 3: title = "\u9009\u62e9\u89d2\u8272"; paintRoleList(g, w, selectedRole); break;
		case 6: title = "\u7269\u54c1"; paintItems(g, w); break;
		case 7: title = "\u4f7f\u7528\u5bf9\u8c61"; paintRoleList(g, w, targetRoles != null && targetRoles.length > 0 ? targetRoles[0] : -1); break;
		case 8: title = "\u88c5\u5907"; paintEquip(g, w); break;
		case 9: title = settingsPage == 1 ? "\u5236\u4f5c\u4eba\u5458" : settingsPage == 2 ? "\u6e38\u620f\u5e2e\u52a9" : "\u8bbe\u7f6e"; paintSettings(g, w); break;
		case 10: title = "\u9b54\u77f3\u5408\u6210"; paintTrade(g, w); break;
		case 11: title = "\u5546\u5e97"; paintShop(g, w, h); break;
		default: break;
		}
		g.setColor(0x2e749e);
		g.fillRect(0, 0, w, rowH + 2);
		text(g, title, w / 2, 3, 0xffffff, Graphics.HCENTER);
		if (screenId == 1 || screenId == 6 || screenId == 11) text(g, "\u91d1\u94b1 " + GameState.money, w - 4, 3, 0xffff66, Graphics.RIGHT);
		// saveShown only decides whether the box is drawn; the timer runs down either way and
		// clears the flag when it reaches 0.
		if (saveNoticeTimer > 0) {
			if (saveShown) box(g, w, h, "\u5b58\u6863\u6210\u529f");
			if (--saveNoticeTimer == 0) saveShown = false;
		}
		if (messageTimer > 0 && message != null) {
			box(g, w, h, message);
			messageTimer--;
		}
	}

	private static void text(Graphics g, String s, int x, int y, int color, int anchor) {
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | anchor);
	}

	/** Cursor bar; it blinks between two blues. */
	private void bar(Graphics g, int x, int y, int w) {
		g.setColor(highlightFrame == 0 ? 0x3060c0 : 0x2850a0);
		// The bar starts 2 pixels above the row so the text sits inside it.
		g.fillRect(x, y - 2, w, rowH);
	}

	private void box(Graphics g, int w, int h, String s) {
		// A centred box just above mid-screen, 16 pixels wider than the text.
		int bw = CollisionUtil.font.stringWidth(s) + 16, y = h / 2 - rowH;
		g.setColor(0x005bb2);
		g.fillRect((w - bw) / 2, y, bw, rowH + 8);
		g.setColor(0xcccfef);
		g.drawRect((w - bw) / 2, y, bw, rowH + 8);
		text(g, s, w / 2, y + 5, 0xffffff, Graphics.HCENTER);
	}

	private int row(int i) { return top + i * rowH; }

	/** First visible row so that cursor row c is inside a window of n rows out of total. */
	private static int window(int first, int c, int n, int total) {
		// E.g. first 0, cursor row 7, 5 visible of 10: first becomes 3. The clamp to total - n
		// keeps the last page full, and the max with 0 covers lists shorter than the window.
		if (c < first) first = c;
		if (c >= first + n) first = c - n + 1;
		return Math.max(0, Math.min(first, total - n));
	}

	private static String roleLine(Enemy r) {
		int[] s = r.stats;
		// Max HP is base s[4] plus bonus s[16], and max MP is s[6] plus s[17].
		return r.label + " Lv" + s[0] + " HP" + s[3] + "/" + (s[4] + s[16]) + " MP" + s[5] + "/" + (s[6] + s[17]);
	}

	private void paintRing(Graphics g, int w) {
		// Six equal columns; any leftover pixels at the right stay empty.
		int cw = w / RING_SCREENS.length;
		for (int i = 0; i < RING_SCREENS.length; i++) {
			if (i == ringCursor) bar(g, i * cw, row(0), cw);
			text(g, RING_LABELS[i], i * cw + cw / 2, row(0), 0xffffff, Graphics.HCENTER);
		}
		for (int i = 0; roles != null && i < roles.length; i++) text(g, roleLine(roles[i]), 4, row(2 + i), 0xffffff, Graphics.LEFT);
		text(g, "\u63a2\u7d22 " + GameState.visitedPercent() + "%  \u9b54\u77f3 " + GameState.crystalOwnedPercent() + "%", 4, row(7), 0xaaaaaa, Graphics.LEFT);
	}

	private void paintStats(Graphics g, Enemy r, int y0) {
		int[] s = r.stats;
		text(g, r.label + "  Lv" + s[0] + "  EXP " + s[1] + "/" + s[2], 4, row(y0), 0xffff66, Graphics.LEFT);
		for (int i = 0; i < 9; i++) {
			// The first three stats show current/total and the rest only the total; a non-zero
			// bonus follows in brackets with its sign, e.g. 80/80 (-20).
			String cur = i < 3 ? s[3 + 2 * i] + "/" : "";
			text(g, STAT_LABELS[i] + " " + cur + (s[STAT_BASE[i]] + s[16 + i]) + (s[16 + i] != 0 ? " (" + (s[16 + i] > 0 ? "+" : "") + s[16 + i] + ")" : ""),
					4 + (i % 2) * (GameState.screenWidth / 2), row(y0 + 1 + i / 2), 0xffffff, Graphics.LEFT);
		}
	}

	private void paintRole(Graphics g, int w) {
		if (roles == null || selectedRole >= roles.length) return;
		paintStats(g, roles[selectedRole], 0);
		text(g, "< " + (selectedRole + 1) + "/" + roles.length + " >", w / 2, row(6), 0xaaaaaa, Graphics.HCENTER);
		for (int i = 0; GameState.bagSlotIds != null && i < GameState.bagSlotIds.length; i++) {
			int k = GameState.bagSlotIds[i];
			// Carried stones are listed one per line from row 7; an index out of range shows the
			// empty label.
			text(g, "\u9b54\u77f3" + (i + 1) + ": " + (k >= 0 && k < stoneCount() ? stoneName(k) : "\u7a7a"), 4, row(7 + i), 0xffffff, Graphics.LEFT);
		}
	}

	private void paintRoleList(Graphics g, int w, int cursor) {
		for (int i = 0; roles != null && i < roles.length; i++) {
			if (i == cursor) bar(g, 0, row(i), w);
			// Fainted roles are drawn grey.
			text(g, roleLine(roles[i]), 4, row(i), roles[i].stats[3] > 0 ? 0xffffff : 0x808080, Graphics.LEFT);
		}
	}

	private void paintItems(Graphics g, int w) {
		short[][] it = GameState.items;
		if (it == null) { text(g, "\u6ca1\u6709\u7269\u54c1", w / 2, row(1), 0xaaaaaa, Graphics.HCENTER); return; }
		// Items go two to a row, e.g. 5 items make 3 rows, and the window scrolls by the cursor's
		// row.
		int total = (it.length + menuCols - 1) / menuCols, cw = w / menuCols;
		itemScroll = (byte) window(itemScroll, itemCursor / menuCols, menuRows, total);
		for (int r = 0; r < menuRows; r++) {
			for (int c = 0; c < menuCols; c++) {
				int i = (itemScroll + r) * menuCols + c;
				if (i >= it.length) break;
				if (i == itemCursor) bar(g, c * cw, row(r), cw);
				text(g, itemName(it[i][0]), c * cw + 4, row(r), 0xffffff, Graphics.LEFT);
				text(g, "x" + it[i][1], c * cw + cw - 4, row(r), 0xffffff, Graphics.RIGHT);
			}
		}
		// The selected item's note is drawn at row menuRows + 1, when the item has one.
		if (itemCursor < it.length && it[itemCursor][0] > 0 && GameState.itemNotes != null && it[itemCursor][0] <= GameState.itemNotes.length)
			text(g, GameState.itemNotes[it[itemCursor][0] - 1], 4, row(menuRows + 1), 0xffff66, Graphics.LEFT);
		if (roles != null && roles.length > 0) text(g, roleLine(roles[0]), 4, row(menuRows + 2), 0xffffff, Graphics.LEFT);
	}

	private void paintEquip(Graphics g, int w) {
		int cw = w / 3;
		for (int v = 0; v < 2; v++) {
			if (v == equipView && actionState == 1) bar(g, v * w / 2, row(0), w / 2);
			text(g, v == 0 ? "\u88c5\u5907" : "\u9b54\u77f3", v * w / 2 + w / 4, row(0), v == equipView ? 0xffff66 : 0x808080, Graphics.HCENTER);
		}
		// In the piece list, the piece held by the slot under the cursor is marked E.
		if (actionState == 3) {
			int n = pieceCount(), total = (n + 1) / 2;
			equipTop = window(equipTop, pieceCursor / 2, menuRows, total);
			int at = slotCursor < slotCount() ? slotValue(slotCursor) : -1;
			for (int i = equipTop * 2; i < n && i < (equipTop + menuRows) * 2; i++) {
				int x = (i % 2) * w / 2, y = row(1 + i / 2 - equipTop);
				if (i == pieceCursor) bar(g, x, y, w / 2);
				text(g, (i == at ? "E " : "") + pieceName(i), x + 4, y, 0xffffff, Graphics.LEFT);
			}
			return;
		}
		// Six slots in a 3 by 2 grid; slots past slotCount are closed and show as dashes. The
		// role's stats start at row 4, below the grid.
		for (int i = 0; i < 6; i++) {
			int x = (i % 3) * cw, y = row(1 + i / 3);
			if (actionState == 2 && i == slotCursor) bar(g, x, y, cw);
			String s = i >= slotCount() ? "--" : slotValue(i) < 0 || slotValue(i) >= pieceCount() ? "\u7a7a" : pieceName(slotValue(i));
			text(g, s, x + 4, y, 0xffffff, Graphics.LEFT);
		}
		if (roles != null && selectedRole < roles.length) paintStats(g, roles[selectedRole], 4);
	}

	private void paintSettings(Graphics g, int w) {
		if (settingsPage == 1) {
			for (int i = 0; creditLines != null && i < creditLines.length; i++) text(g, creditLines[i], w / 2, row(i), 0xffffff, Graphics.HCENTER);
			return;
		}
		if (settingsPage == 2) {
			// Help is shown linesPerPage lines at a time, starting at helpScroll.
			for (int i = 0; i < linesPerPage && helpScroll + i < helpLines.length; i++) text(g, helpLines[helpScroll + i], 4, row(i), 0xffffff, Graphics.LEFT);
			return;
		}
		for (int i = 0; i < settingsItems.length; i++) {
			if (i == settingsCursor) bar(g, 0, row(i), w);
			String s = settingsItems[i];
			// The music entry shows whether music is currently on.
			if (i == 1 && GameMIDlet.instance != null) s += GameMIDlet.instance.musicOn ? "  \u5f00" : "  \u5173";
			text(g, s, w / 2, row(i), 0xffffff, Graphics.HCENTER);
		}
	}

	private void paintTrade(Graphics g, int w) {
		int n = stoneCount();
		if (n == 0) { text(g, "\u6ca1\u6709\u9b54\u77f3", w / 2, row(0), 0xaaaaaa, Graphics.HCENTER); return; }
		// The tab is clamped because selling or compounding can shrink the stone list.
		if (tradeTab >= n) tradeTab = n - 1;
		if (subPanel == 1) bar(g, 0, row(0), w);
		text(g, "< " + stoneName(tradeTab) + " >", w / 2, row(0), 0xffff66, Graphics.HCENTER);
		if (subPanel != 2 || tradeRows == null) return;
		int total = (tradeRows.length + 1) / 2;
		tradeTop = window(tradeTop, tradeCursor / 2, menuRows, total);
		for (int i = tradeTop * 2; i < tradeRows.length && i < (tradeTop + menuRows) * 2; i++) {
			int x = (i % 2) * w / 2, y = row(1 + i / 2 - tradeTop);
			if (i == tradeCursor) bar(g, x, y, w / 2);
			text(g, stoneName(tradeRows[i]), x + 4, y, 0xffffff, Graphics.LEFT);
		}
		int r = tradeResult();
		// The result preview follows the cursor on every frame.
		String res = r < 0 ? "\u4e0d\u80fd\u5408\u6210" : "= " + (GameState.crystalNames != null && r < GameState.crystalNames.length ? GameState.crystalNames[r] : "#" + (r + 1));
		text(g, res, 4, row(menuRows + 2), 0xffff66, Graphics.LEFT);
	}

	private void paintShop(Graphics g, int w, int h) {
		if (shopState == 0) {
			for (int m = 0; m < 2; m++) {
				// The buy/sell choice is highlighted from savedMode, while the later pages label
				// themselves from shopMode.
				if (m == savedMode) bar(g, m * w / 2, row(0), w / 2);
				text(g, m == 0 ? "\u8d2d\u4e70" : "\u51fa\u552e", m * w / 2 + w / 4, row(0), 0xffffff, Graphics.HCENTER);
			}
			return;
		}
		text(g, shopMode == 0 ? "\u8d2d\u4e70" : "\u51fa\u552e", 4, row(0), 0xffff66, Graphics.LEFT);
		String[] cats = GameState.shopCategories;
		if (shopState == 1) {
			for (int i = 0; cats != null && i < shopRows && categoryScroll + i < cats.length; i++) {
				if (categoryScroll + i == categoryCursor) bar(g, 0, row(1 + i), w);
				text(g, cats[categoryScroll + i], w / 2, row(1 + i), 0xffffff, Graphics.HCENTER);
			}
			return;
		}
		if (shopItems == null) { text(g, "\u6ca1\u6709\u7269\u54c1", w / 2, row(1), 0xaaaaaa, Graphics.HCENTER); return; }
		shopScroll = (short) window(shopScroll, shopCursor, shopRows, shopItems.length);
		for (int i = 0; i < shopRows && shopScroll + i < shopItems.length; i++) {
			int k = shopScroll + i;
			int[] rw = shopItems[k];
			if (k == shopCursor) bar(g, 0, row(1 + i), w);
			String n;
			int own;
			if (shopCategory == 0) {
				n = itemName(rw[0]);
				own = GameState.countItem(rw[0]);
			} else if (shopMode == 0) {
				n = GameState.crystalNames != null && rw[0] < GameState.crystalNames.length ? GameState.crystalNames[rw[0]] : "#" + (rw[0] + 1);
				own = 0;
				for (int j = 0; j < stoneCount(); j++) if (GameState.crystals[j][0] == rw[0]) own++;
			} else {
				n = stoneName(rw[0]);
				own = 1;
			}
			text(g, n, 4, row(1 + i), 0xffffff, Graphics.LEFT);
			text(g, rw[2] + "  x" + own, w - 4, row(1 + i), 0xffffff, Graphics.RIGHT);
		}
		if (shopCursor < shopItems.length)
			text(g, "\u6570\u91cf " + quantity + "  \u603b\u4ef7 " + quantity * shopItems[shopCursor][2], 4, row(shopRows + 2), 0xffff66, Graphics.LEFT);
		if (shopState == 3) {
			box(g, w, h, "\u786e\u5b9a?");
			// confirmChoice 1 highlights yes and 0 highlights no.
			text(g, "\u662f", w / 2 - 20, h / 2 + 10, confirmChoice == 1 ? 0xffff66 : 0x808080, Graphics.HCENTER);
			text(g, "\u5426", w / 2 + 20, h / 2 + 10, confirmChoice == 0 ? 0xffff66 : 0x808080, Graphics.HCENTER);
		}
	}
}
