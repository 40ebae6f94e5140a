/*
 * Routes key presses and touch events into the in-game menu, but only while the stage is in phase
 * 2 and state 3. Input is dispatched on the menu's screenId and then on that screen's sub-state
 * field (subScreen, actionState, subPanel, settingsPage or shopState). Each branch either moves
 * cursor and scroll fields on the shared Game.app.stage.menu object or calls a menu method that
 * does the work. The grid and list branches move a cursor and a scroll offset together, so the
 * visible page follows the selection. Returning to the title goes through reloadGame, which drops
 * the menu and resets stage and GameState data before setPhase(0) and startScreen run.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class KeyHandler {

    /**
     * Each key is handled by exactly one branch and then returns. Keys with no matching action on
     * the current screen or sub-state are dropped without any change.
     */
    public static void handleKey(int keyCode) {
        int action = KeyMapper.toAction(keyCode);
        // The key code is translated by KeyMapper first, but nothing is read from the menu until
        // this gate passes. In any other phase or state the key is ignored.
        if (Game.app.stage.phase != 2 || Game.app.stage.state != 3) return;
        // With no menu object the state drops to 1 and the key is discarded, so no branch below
        // ever dereferences a null menu.
        if (Game.app.stage.menu == null) { Game.app.stage.state = 1; return; }
        if (!Game.app.stage.menu.spritesLoaded) { return; } // 等待资源加载
        // Screens 4 and 5 swallow every key. A screenId not listed here, or a sub-state that
        // breaks out of its case, falls off the end of the switch and does nothing.
        switch (Game.app.stage.menu.screenId) {
            case 1:
                // The back key on the main menu screen leaves for the title. reloadGame must
                // finish tearing down the menu and data before the phase switches to 0 and
                // startScreen runs.
                if (action == KeyMapper.backKey) {
                    if (reloadGame()) {
                        Game.app.stage.setPhase(0);
                        Game.app.stage.startScreen();
                        // After the switch comes a collection request and a 300 ms pause. An
                        // interrupt during the pause is only printed, and the method still
                        // returns.
                        System.gc();
                        try { Thread.sleep(300L); } catch (InterruptedException e) { e.printStackTrace(); }
                    }
                    return;
                }
                if (action == KeyMapper.altFireKey) { Game.app.stage.menu.goBack(); return; }
                // LEFT and RIGHT step through the menu's items through the menu's own methods. No
                // bounds are checked here.
                if (action == Canvas.LEFT) { Game.app.stage.menu.selectPreviousItem(); return; }
                if (action == Canvas.RIGHT) { Game.app.stage.menu.selectNextItem(); return; }
                if (action == Canvas.FIRE || action == KeyMapper.altFireKey) { Game.app.stage.menu.openSelectedItem(); return; }
                break;
            case 2:
                // Role keys are read only when subScreen is 1. Any other subScreen breaks out and
                // ignores the key.
                if (Game.app.stage.menu.subScreen == 1) {
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) { Game.app.stage.menu.confirmSelection(); return; }
                    if (action == KeyMapper.backKey) { Game.app.stage.menu.goBack(); return; }
                    if (action == Canvas.DOWN) return;
                    // LEFT stops at role 0 instead of wrapping. Whenever the role actually
                    // changes, stoneCursor goes back to 0.
                    if (action == Canvas.LEFT) { if (Game.app.stage.menu.selectedRole > 0) { --Game.app.stage.menu.selectedRole; Game.app.stage.menu.stoneCursor = 0; } return; }
                    if (action != Canvas.RIGHT) return;
                    // RIGHT stops at the last index. With 3 roles, selectedRole tops out at 2.
                    if (Game.app.stage.menu.selectedRole >= Game.app.stage.menu.roles.length - 1) return;
                    ++Game.app.stage.menu.selectedRole; Game.app.stage.menu.stoneCursor = 0; return;
                }
                break;
            case 3:
                // Confirm goes ahead only when the selected role's stats[3] is above 0. Otherwise
                // FIRE is consumed and nothing happens.
                if (action == Canvas.FIRE || action == KeyMapper.altFireKey) { if (Game.app.stage.menu.roles[Game.app.stage.menu.selectedRole].stats[3] > 0) Game.app.stage.menu.confirmSelection(); return; }
                if (action == KeyMapper.backKey) { Game.app.stage.menu.goBack(); return; }
                // UP wraps around. From role 0 with 4 roles it jumps to index 3; the value is cast
                // to byte to fit the field.
                if (action == Canvas.UP) { if (Game.app.stage.menu.selectedRole > 0) { --Game.app.stage.menu.selectedRole; return; } Game.app.stage.menu.selectedRole = (byte)(Game.app.stage.menu.roles.length - 1); return; }
                if (action != Canvas.DOWN) return;
                // DOWN wraps the other way, from the last role back to 0.
                if (Game.app.stage.menu.selectedRole < Game.app.stage.menu.roles.length - 1) { ++Game.app.stage.menu.selectedRole; return; }
                Game.app.stage.menu.selectedRole = 0; return;
            case 4: return;
            case 5: return;
            case 6: {
                // ---- 物品使用 ----
                if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
                    // Each items row holds an item id in column 0 and a count in column 1. Ids are
                    // 1-based, since itemTypes is read at id - 1. The press is ignored when there
                    // is no item list, when the count is 0 or less, or when the id is beyond
                    // itemNames.length.
                    if (GameState.items == null || GameState.items[Game.app.stage.menu.itemCursor][1] <= 0
                            || GameState.items[Game.app.stage.menu.itemCursor][0] > GameState.itemNames.length) {
                        // do nothing
                    }
                    else if (GameState.itemTypes[GameState.items[Game.app.stage.menu.itemCursor][0] - 1] != 3) {
                        // do nothing
                    }
                    else {
                        // Only items whose type is 3 reach this point. The target list is set to
                        // the single role index 0 before it is collected.
                        Game.app.stage.menu.targetRoles = new byte[]{0};
                        // The Enemy object of every role index in targetRoles is gathered into a
                        // Vector. The Vector is then converted to an array.
                        Vector v = new Vector();
                        int i = 0;
                        while (Game.app.stage.menu.targetRoles != null && i < Game.app.stage.menu.targetRoles.length) {
                            v.addElement(Game.app.stage.menu.roles[Game.app.stage.menu.targetRoles[i]]);
                            ++i;
                        }
                        // players stays null when no role was collected. useItemOn must accept
                        // that.
                        Enemy[] players = null;
                        // copyInto needs an array at least as long as the Vector, so the array is
                        // sized to v.size().
                        if (v.size() > 0) {
                            players = new Enemy[v.size()];
                            v.copyInto(players);
                        }
                        // The selected slot's item id goes to useItemOn together with the
                        // collected targets.
                        Game.app.stage.menu.useItemOn(players, GameState.items[Game.app.stage.menu.itemCursor][0]);
                    }
                }
                else if (action == KeyMapper.backKey) { Game.app.stage.menu.goBack(); }
                // ---- 方向键导航 ----
                else if (action == Canvas.LEFT) {
                    // The grid is stepped two cells per row here. LEFT moves only from an odd
                    // index, for example 5 to 4. An even index stays where it is.
                    if (GameState.items != null && Game.app.stage.menu.itemCursor % 2 != 0) --Game.app.stage.menu.itemCursor;
                }
                else if (action == Canvas.RIGHT) {
                    // RIGHT moves only from an even index that is not the last slot. With 5 items,
                    // cursor 4 is even but last, so it stays at 4.
                    if (GameState.items != null && Game.app.stage.menu.itemCursor < GameState.items.length - 1
                            && Game.app.stage.menu.itemCursor % 2 == 0) ++Game.app.stage.menu.itemCursor;
                }
                else if (action == Canvas.UP) {
                    if (GameState.items != null) {
                        // UP moves back one row of menuCols cells and clamps at 0. With menuCols
                        // 2, cursor 1 would become -1, so it is set to 0.
                        if (Game.app.stage.menu.itemCursor - Game.app.stage.menu.menuCols >= 0)
                            Game.app.stage.menu.itemCursor -= Game.app.stage.menu.menuCols;
                        else
                            Game.app.stage.menu.itemCursor = 0;
                    }
                    // itemScroll steps back by one when it has passed the cursor. It never goes
                    // below 0.
                    if (Game.app.stage.menu.itemScroll > Game.app.stage.menu.itemCursor && Game.app.stage.menu.itemScroll > 0)
                        --Game.app.stage.menu.itemScroll;
                }
                else if (action == Canvas.DOWN) {
                    if (GameState.items != null) {
                        // DOWN moves one row forward and clamps to the last item. With 7 items and
                        // menuCols 2, cursor 5 would become 7, which is past 6, so it is set to 6.
                        if (Game.app.stage.menu.itemCursor + Game.app.stage.menu.menuCols <= GameState.items.length - 1)
                            Game.app.stage.menu.itemCursor += Game.app.stage.menu.menuCols;
                        else
                            Game.app.stage.menu.itemCursor = (byte)(GameState.items.length - 1);
                    }
                    // Paging forward happens when the cursor's offset from itemScroll is a whole
                    // multiple of the page size menuRows * menuCols, and itemScroll is still below
                    // items.length minus one page. For example, with 3 rows, 2 columns and 10
                    // items, cursor 6 at scroll 0 gives 6 % 6 == 0 and 0 < 4, so the scroll
                    // becomes 1.
                    if (GameState.items != null
                            && (Game.app.stage.menu.itemCursor - Game.app.stage.menu.itemScroll) % (Game.app.stage.menu.menuRows * Game.app.stage.menu.menuCols) == 0
                            && Game.app.stage.menu.itemScroll < GameState.items.length - Game.app.stage.menu.menuRows * Game.app.stage.menu.menuCols)
                        ++Game.app.stage.menu.itemScroll;
                }
                // Every key on this screen, including an ignored one, resets both highlight
                // counters to 0.
                Game.app.stage.menu.highlightTimer = 0;
                Game.app.stage.menu.highlightFrame = 0;
                return;
            }
            case 7: {
                // ---- 目标选择 ----
                if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
                    // targetRoles[0] holds the target role index. It is sent with the item id in
                    // the current slot, then the choice is confirmed.
                    if (GameState.items != null) {
                        // Targets are collected exactly as on the item screen, from the role
                        // indexes in targetRoles.
                        Vector v = new Vector();
                        for (int i = 0; Game.app.stage.menu.targetRoles != null && i < Game.app.stage.menu.targetRoles.length; ++i)
                            v.addElement(Game.app.stage.menu.roles[Game.app.stage.menu.targetRoles[i]]);
                        Enemy[] players = null;
                        if (v.size() > 0) {
                            players = new Enemy[v.size()];
                            v.copyInto(players);
                        }
                        // The item is applied before confirmSelection runs, so the confirmation
                        // sees the state after the use.
                        Game.app.stage.menu.useItemOn(players, GameState.items[Game.app.stage.menu.itemCursor][0]);
                        Game.app.stage.menu.confirmSelection();
                    }
                    return;
                }
                if (action == KeyMapper.backKey) { Game.app.stage.menu.goBack(); return; }
                if (action == Canvas.UP) {
                    // The target moves only while there is exactly one target. UP stops at role 0.
                    if (Game.app.stage.menu.targetRoles != null && Game.app.stage.menu.targetRoles.length == 1 && Game.app.stage.menu.targetRoles[0] > 0)
                        --Game.app.stage.menu.targetRoles[0];
                    return;
                }
                // DOWN stops at the last role, roles.length - 1. Every other key is ignored on
                // this screen.
                if (action == Canvas.DOWN && Game.app.stage.menu.targetRoles != null && Game.app.stage.menu.targetRoles.length == 1
                        && Game.app.stage.menu.targetRoles[0] < Game.app.stage.menu.roles.length - 1)
                    ++Game.app.stage.menu.targetRoles[0];
                return;
            }
            case 8: {
                // actionState picks the active layer of the equipment screen: 1 is the view
                // choice, 2 is the slot grid and 3 is the equipment list. Any other value ignores
                // the key but still resets the highlight.
                if (Game.app.stage.menu.actionState == 1) {
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) { Game.app.stage.menu.confirmEquipView(); }
                    else if (action == KeyMapper.backKey) { Game.app.stage.menu.goBack(); }
                    else if (action == Canvas.LEFT || action == Canvas.RIGHT) { Game.app.stage.menu.switchEquipView(); }
                }
                else if (Game.app.stage.menu.actionState == 2) {
                    // In the slot grid, LEFT and RIGHT change the role. UP and DOWN jump
                    // slotCursor between a top row starting at 0 and a lower row starting at 3.
                    // For example, slotCursor 4 with UP becomes 0, and slotCursor 1 with DOWN
                    // becomes 3.
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) { Game.app.stage.menu.confirmEquipSlot(); }
                    else if (action == KeyMapper.backKey) { Game.app.stage.menu.leaveEquipSlots(); }
                    else if (action == Canvas.LEFT) { Game.app.stage.menu.previousEquipRole(); }
                    else if (action == Canvas.RIGHT) { Game.app.stage.menu.nextEquipRole(); }
                    else if (action == Canvas.UP) { if (Game.app.stage.menu.slotCursor >= 3) Game.app.stage.menu.slotCursor = 0; }
                    else if (action == Canvas.DOWN) { if (Game.app.stage.menu.slotCursor < 3) Game.app.stage.menu.slotCursor = 3; }
                }
                else if (Game.app.stage.menu.actionState == 3) {
                    // FIRE equips whatever entry pieceCursor points at. The arrows move through
                    // the list by calling the menu's list methods.
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) { Game.app.stage.menu.equipItem(Game.app.stage.menu.pieceCursor); }
                    else if (action == KeyMapper.backKey) { Game.app.stage.menu.leaveEquipList(); }
                    else if (action == Canvas.LEFT) { Game.app.stage.menu.equipListLeft(); }
                    else if (action == Canvas.RIGHT) { Game.app.stage.menu.equipListRight(); }
                    else if (action == Canvas.UP) { Game.app.stage.menu.equipListUp(); }
                    else if (action == Canvas.DOWN) { Game.app.stage.menu.equipListDown(); }
                }
                // As on the item screen, any key here restarts the highlight counters.
                Game.app.stage.menu.highlightTimer = 0;
                Game.app.stage.menu.highlightFrame = 0;
                return;
            }
            case 9: {
                // ---- 设置 ----
                if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
                    // The label under settingsCursor is compared against fixed strings, and the
                    // first match picks the action. This label saves the game.
                    if (Game.app.stage.menu.settingsItems[Game.app.stage.menu.settingsCursor].equals("\u50a8\u5b58\u8fdb\u5ea6")) {
                        // Saving is tried only while saveState is 0; otherwise FIRE is ignored. On
                        // success saveNoticeTimer is set to 8 and saveShown is raised.
                        if (GameState.saveState == 0) {
                            if (GameState.saveGame()) {
                                Game.app.stage.menu.saveNoticeTimer = 8;
                                Game.app.stage.menu.saveShown = true;
                            } else {
                                // A failed save shows a message through showMessage, with 50
                                // passed as the second argument.
                                Game.app.stage.menu.showMessage("\u5b58\u6863\u5931\u8d25!", (short)50);
                            }
                        }
                        return;
                    }
                    if (Game.app.stage.menu.settingsItems[Game.app.stage.menu.settingsCursor].equals("\u97f3\u4e50\u5f00\u5173")) {
                        // The music flag is flipped first, and the stage player is then started or
                        // stopped to match the new value.
                        GameMIDlet.instance.musicOn = !GameMIDlet.instance.musicOn;
                        if (GameMIDlet.instance.musicOn) Game.app.stage.startMusic();
                        else Game.app.stage.stopMusic();
                        return;
                    }
                    if (Game.app.stage.menu.settingsItems[Game.app.stage.menu.settingsCursor].equals("\u5236\u4f5c\u4eba\u5458")) {
                        // These two labels open sub-page 1 and sub-page 2. The back key and a
                        // touch on the back target both return from them to page 0.
                        Game.app.stage.menu.settingsPage = 1;
                        return;
                    }
                    if (Game.app.stage.menu.settingsItems[Game.app.stage.menu.settingsCursor].equals("\u6e38\u620f\u5e2e\u52a9")) {
                        Game.app.stage.menu.settingsPage = 2;
                        return;
                    }
                    if (Game.app.stage.menu.settingsItems[Game.app.stage.menu.settingsCursor].equals("\u79bb\u5f00\u6e38\u620f")) {
                        // Leaving the game sets state to 0 first, so the gate at the top of both
                        // handlers rejects any further input. Then comes a collection request and
                        // a pause, the player is closed if one exists, and finally the MIDlet
                        // shutdown and GameState.exitGame run.
                        Game.app.stage.state = 0;
                        System.gc();
                        try { Thread.sleep(300L); } catch (InterruptedException e) { e.printStackTrace(); }
                        if (Game.app.stage.musicPlayer != null) Game.app.stage.musicPlayer.close();
                        GameMIDlet.instance.shutdown();
                        GameState.exitGame();
                        return;
                    }
                    // A label that matches none of the strings above makes FIRE do nothing.
                    return;
                }
                if (action == KeyMapper.backKey) {
                    if (Game.app.stage.menu.settingsPage == 1 || Game.app.stage.menu.settingsPage == 2) {
                        Game.app.stage.menu.settingsPage = 0;
                        return;
                    }
                    Game.app.stage.menu.goBack();
                    return;
                }
                if (action == Canvas.UP) {
                    // On sub-page 2, UP scrolls the help text instead of moving the settings
                    // cursor, and stops at 0.
                    if (Game.app.stage.menu.settingsPage == 2) { if (Game.app.stage.menu.helpScroll > 0) --Game.app.stage.menu.helpScroll; return; }
                    if (Game.app.stage.menu.settingsCursor > 0) --Game.app.stage.menu.settingsCursor;
                    return;
                }
                if (action != Canvas.DOWN) return;
                // Help scrolling stops when one page of text remains. With 20 help lines and 8
                // lines per page, helpScroll can reach 12 at most.
                if (Game.app.stage.menu.settingsPage == 2) { if (Game.app.stage.menu.helpScroll < Game.app.stage.menu.helpLines.length - Game.app.stage.menu.linesPerPage) ++Game.app.stage.menu.helpScroll; return; }
                // The settings cursor stops at the last entry instead of wrapping.
                if (Game.app.stage.menu.settingsCursor >= Game.app.stage.menu.settingsItems.length - 1) return;
                ++Game.app.stage.menu.settingsCursor;
                return;
            }
            case 10: {
                // subPanel 1 is the tab bar and subPanel 2 is the item list. Any other subPanel
                // breaks out and ignores the key.
                if (Game.app.stage.menu.subPanel == 1) {
                    if (action == KeyMapper.backKey) { Game.app.stage.menu.goBack(); return; }
                    if (action == Canvas.LEFT) { Game.app.stage.menu.previousTradeTab(); return; }
                    if (action == Canvas.RIGHT) { Game.app.stage.menu.nextTradeTab(); return; }
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) { Game.app.stage.menu.openTradeList(); return; }
                    return;
                }
                if (Game.app.stage.menu.subPanel == 2) {
                    // Back from the list calls leaveTradeList instead of goBack, so it returns to
                    // the tab bar rather than leaving the screen.
                    if (action == KeyMapper.backKey) { Game.app.stage.menu.leaveTradeList(); return; }
                    if (action == Canvas.UP) { Game.app.stage.menu.tradeListUp(); return; }
                    if (action == Canvas.DOWN) { Game.app.stage.menu.tradeListDown(); return; }
                    if (action == Canvas.LEFT) { Game.app.stage.menu.tradeListLeft(); return; }
                    if (action == Canvas.RIGHT) { Game.app.stage.menu.tradeListRight(); return; }
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) { Game.app.stage.menu.confirmTrade(); return; }
                    return;
                }
                break;
            }
            case 11: {
                // ---- 商店 ----
                if (Game.app.stage.menu.shopState == 0) {
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
                        // Entering the category list copies savedMode into shopMode and starts the
                        // list at its top.
                        Game.app.stage.menu.shopState = 1;
                        Game.app.stage.menu.shopMode = Game.app.stage.menu.savedMode;
                        Game.app.stage.menu.categoryScroll = 0;
                        Game.app.stage.menu.categoryCursor = 0;
                        return;
                    }
                    if (action == KeyMapper.backKey) { Game.app.stage.menu.goBack(); return; }
                    // LEFT and RIGHT both toggle savedMode. A value of 0 becomes 1, and any other
                    // value becomes 0.
                    if (action == Canvas.LEFT) { if (Game.app.stage.menu.savedMode == 0) Game.app.stage.menu.savedMode = 1; else Game.app.stage.menu.savedMode = 0; return; }
                    if (action == Canvas.RIGHT) { if (Game.app.stage.menu.savedMode == 0) Game.app.stage.menu.savedMode = 1; else Game.app.stage.menu.savedMode = 0; return; }
                    return;
                }
                if (Game.app.stage.menu.shopState == 1) {
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
                        // In mode 0 the buy list opens for the category under categoryCursor. In any
                        // other mode, the sell list opens and moves to quantity choice, starting from
                        // 1.
                        if (Game.app.stage.menu.shopMode == 0) { Game.app.stage.menu.openBuyList(Game.app.stage.menu.categoryCursor); return; }
                        // Selling skips the category step, so the state moves straight to 2 with
                        // quantity 1. On the buy path, shopState is left to openBuyList.
                        Game.app.stage.menu.openSellList();
                        Game.app.stage.menu.shopState = 2;
                        Game.app.stage.menu.quantity = 1;
                        return;
                    }
                    if (action == KeyMapper.backKey) { Game.app.stage.menu.closeShop(); return; }
                    if (action == Canvas.UP) {
                        // With no categories loaded, UP and DOWN are ignored.
                        if (GameState.shopCategories == null) return;
                        if (Game.app.stage.menu.categoryCursor > 0) --Game.app.stage.menu.categoryCursor;
                        else Game.app.stage.menu.categoryCursor = 0;
                        if (Game.app.stage.menu.categoryScroll > Game.app.stage.menu.categoryCursor && Game.app.stage.menu.categoryScroll > 0) --Game.app.stage.menu.categoryScroll;
                        return;
                    }
                    if (action == Canvas.DOWN) {
                        if (GameState.shopCategories == null) return;
                        // DOWN clamps the category cursor to the last category.
                        if (Game.app.stage.menu.categoryCursor < GameState.shopCategories.length - 1) ++Game.app.stage.menu.categoryCursor;
                        else Game.app.stage.menu.categoryCursor = (byte)(GameState.shopCategories.length - 1);
                        // Same paging as the item grid, with one column of shopRows rows.
                        if ((Game.app.stage.menu.categoryCursor - Game.app.stage.menu.categoryScroll) % Game.app.stage.menu.shopRows == 0
                                && Game.app.stage.menu.categoryScroll < GameState.shopCategories.length - Game.app.stage.menu.shopRows)
                            ++Game.app.stage.menu.categoryScroll;
                    }
                    // Keys other than those handled above do nothing on the category list.
                    return;
                }
                if (Game.app.stage.menu.shopState == 2) {
                    // 数量选择
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
                        // With no shop items loaded, FIRE does nothing.
                        if (Game.app.stage.menu.shopItems == null) return;
                        // Confirm needs a positive quantity and a cursor inside shopItems. Trading
                        // directly leaves shopState at 2 with confirmChoice reset, so more trades
                        // can follow.
                        if (Game.app.stage.menu.quantity > 0 && Game.app.stage.menu.shopCursor < Game.app.stage.menu.shopItems.length) {
                            // A shopMode other than 0 or 1 trades nothing, but it still resets
                            // confirmChoice.
                            if (Game.app.stage.menu.shopMode == 0) {
                                Game.app.stage.menu.buyItem();
                            } else if (Game.app.stage.menu.shopMode == 1) {
                                Game.app.stage.menu.sellItem();
                            }
                            Game.app.stage.menu.shopState = 2;
                            Game.app.stage.menu.confirmChoice = 0;
                        }
                        return;
                    }
                    if (action == KeyMapper.backKey) {
                        // Back returns to the category list. Both the category and item cursors
                        // and scrolls are zeroed, and the shop selection is cleared through
                        // clearShopSelection.
                        Game.app.stage.menu.shopState = 1;
                        Game.app.stage.menu.categoryCursor = 0;
                        Game.app.stage.menu.categoryScroll = 0;
                        Game.app.stage.menu.shopScroll = 0;
                        Game.app.stage.menu.shopCursor = 0;
                        GameMenuScreen.clearShopSelection();
                        return;
                    }
                    if (action == Canvas.UP) {
                        if (Game.app.stage.menu.shopItems == null) return;
                        // quantity goes back to 1 whenever shopCursor actually moves. The scroll
                        // follows the cursor upward and never goes below 0.
                        if (Game.app.stage.menu.shopCursor > 0) { --Game.app.stage.menu.shopCursor; Game.app.stage.menu.quantity = 1; }
                        if (Game.app.stage.menu.shopScroll > Game.app.stage.menu.shopCursor && Game.app.stage.menu.shopScroll > 0) --Game.app.stage.menu.shopScroll;
                        return;
                    }
                    if (action == Canvas.DOWN) {
                        if (Game.app.stage.menu.shopItems == null) return;
                        if (Game.app.stage.menu.shopCursor < Game.app.stage.menu.shopItems.length - 1) { ++Game.app.stage.menu.shopCursor; Game.app.stage.menu.quantity = 1; }
                        // Paging follows the same rule as the category list, using shopRows.
                        if ((Game.app.stage.menu.shopCursor - Game.app.stage.menu.shopScroll) % Game.app.stage.menu.shopRows == 0
                                && Game.app.stage.menu.shopScroll < Game.app.stage.menu.shopItems.length - Game.app.stage.menu.shopRows)
                            ++Game.app.stage.menu.shopScroll;
                        // With 4 shopRows, 6 items and scroll 0, moving the cursor to 4 gives 4 %
                        // 4 == 0 and 0 < 2, so the scroll becomes 1.
                        return;
                    }
                    // LEFT lowers quantity but never below 1.
                    if (action == Canvas.LEFT) { if (Game.app.stage.menu.shopItems == null) return; if (Game.app.stage.menu.quantity > 1) { --Game.app.stage.menu.quantity; } return; }
                    if (action == Canvas.RIGHT) { if (Game.app.stage.menu.shopItems == null) return;
                        // When buying, the quantity rises only if the price in column 2 times the
                        // new quantity still fits in money. For example, at price 30 with 100
                        // money and quantity 3, 4 * 30 = 120 is over 100, so quantity stays 3.
                        // When selling, the limit is the owned count for that slot. Both cases cap
                        // quantity at 99.
                        if (Game.app.stage.menu.shopMode == 0) { if ((Game.app.stage.menu.quantity + 1) * Game.app.stage.menu.shopItems[Game.app.stage.menu.shopCursor][2] <= GameState.money) { if (Game.app.stage.menu.quantity < 99) ++Game.app.stage.menu.quantity; } }
                        else if (Game.app.stage.menu.shopMode == 1) { if (Game.app.stage.menu.quantity < Game.app.stage.menu.ownedCounts[Game.app.stage.menu.shopCursor]) { if (Game.app.stage.menu.quantity < 99) ++Game.app.stage.menu.quantity; } }
                        return;
                    }
                    return;
                }
                if (Game.app.stage.menu.shopState == 3) {
                    // 确认购买/出售 (confirmChoice: 0=否, 1=是)
                    if (Game.app.stage.menu.shopItems == null) return;
                    // Choosing 1 performs the trade for the current mode and returns to state 2
                    // with the choice reset to 0. Choosing 0 just returns to state 2.
                    if (action == Canvas.FIRE || action == KeyMapper.altFireKey) {
                        if (Game.app.stage.menu.confirmChoice == 1) {
                            if (Game.app.stage.menu.shopMode == 0) { Game.app.stage.menu.buyItem(); }
                            else if (Game.app.stage.menu.shopMode == 1) { Game.app.stage.menu.sellItem(); }
                            Game.app.stage.menu.shopState = 2;
                            Game.app.stage.menu.confirmChoice = 0;
                        } else { Game.app.stage.menu.shopState = 2; }
                        return;
                    }
                    if (action == KeyMapper.backKey) { Game.app.stage.menu.shopState = 2; return; }
                    // LEFT selects 1 and RIGHT selects 0.
                    if (action == Canvas.LEFT) { Game.app.stage.menu.confirmChoice = 1; return; }
                    if (action == Canvas.RIGHT) { Game.app.stage.menu.confirmChoice = 0; return; }
                    return;
                }
                // Any other shopState value ignores the key.
                return;
            }
        }
    }

    /** Releases the menu, resets stage and player data and returns to screen 1. */
    private static boolean reloadGame() {
        // release is called while the stage still holds the menu. Setting the reference to null
        // afterwards also makes later input fall into the null-menu check at the top of both
        // handlers.
        Game.app.stage.menu.release();
        Game.app.stage.menu = null;
        System.gc();
        // The stage and GameState data are reset and both flags are cleared before screen 1 is
        // set.
        Game.app.stage.resetStage();
        GameState.resetState();
        Game.app.stage.saveFlag = 0;
        Game.app.stage.exitFlag = 0;
        ScreenManager.setScreen(1);
        System.gc();
        try { Thread.sleep(200L); } catch (InterruptedException e) { e.printStackTrace(); }
        // State 1 is set last, after the screen change and the 200 ms pause. The method returns
        // true in every case.
        Game.app.stage.state = 1;
        return true;
    }

    public static void handleTouch(int x, int y) {
        if (Game.app.stage.phase != 2 || Game.app.stage.state != 3) return;
        // The touch point is mapped to a target first. A touch that hits no target is ignored
        // before the menu is even checked.
        TouchTarget t = ScreenManager.findTarget(x, y);
        if (t == null) return;
        if (Game.app.stage.menu == null) { Game.app.stage.state = 1; return; }
        // Target type 3 takes the same route to the title as the back key on screen 1, but from
        // any screen.
        if (t.type == 3) { // MAIN_MENU
            if (reloadGame()) {
                Game.app.stage.setPhase(0);
                Game.app.stage.startScreen();
                System.gc();
                try { Thread.sleep(300L); } catch (InterruptedException e) { e.printStackTrace(); }
                return;
            }
            Game.app.stage.menu = null;
            GameState.resetState();
            System.gc();
            Game.app.stage.resetStage();
            Game.app.stage.saveFlag = 0;
            Game.app.stage.exitFlag = 0;
            Game.app.stage.setPhase(0);
            Game.app.stage.state = 1;
            ScreenManager.setScreen(1);
            return;
        }
        // Target type 2 acts as back. Any other target type does nothing.
        if (t.type == 2) { // BACK
            switch (Game.app.stage.menu.screenId) {
                case 8:
                    // On screen 8, a touch on back steps subScreen from 7 to 6 instead of leaving
                    // the screen.
                    if (Game.app.stage.menu.subScreen == 7) {
                        Game.app.stage.menu.subScreen = 6;
                    } else {
                        Game.app.stage.menu.goBack();
                    }
                    break;
                // This matches the key handler: back first closes sub-page 1 or 2, and only page 0
                // leaves the screen.
                case 9: // settings page back
                    if (Game.app.stage.menu.settingsPage == 1 || Game.app.stage.menu.settingsPage == 2) {
                        Game.app.stage.menu.settingsPage = 0;
                    } else {
                        Game.app.stage.menu.goBack();
                    }
                    break;
                // Every other screen simply calls goBack.
                default:
                    Game.app.stage.menu.goBack();
                    break;
            }
        }
    }
}
