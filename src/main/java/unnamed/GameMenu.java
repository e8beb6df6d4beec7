/*
 * Runs the in-game pause menu as a small state machine. Each frame, update() reads KeyInput and
 * changes the static fields of the current screen, and render(g) draws whichever screen sits at
 * the top of stateStack. pushState moves between screens: it either unwinds the stack to an
 * earlier entry or pushes a new one, then runs that screen's setup, such as choosing an EquipSlots
 * menu, building quest rows or loading the hero's equipped items for forging. The screens cover
 * stats, equipment, bag use and sale, gem forging, skill upgrades, quests, settings, shop trading
 * and item exchange, and most of them hold modal flags whose dialog must be dismissed before
 * normal input resumes. All fields are static, and the shared EquipSlots instance carries cursor,
 * scroll and selection between update and render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Toàn bộ hệ thống menu với các màn hình khác nhau (chính, trang bị, thuộc tính, v.v.)
public final class GameMenu {

    /**
     * Shared list controller for every list screen; setMenu picks which list it holds, and update,
     * currentItem, getItem, rowOffset and scrollIndex drive both input and drawing.
     */
    private static EquipSlots slots = EquipSlots.instance;

    /**
     * Screen id that update() dispatches on; pushState keeps it equal to stateStack[stackTop],
     * which is what render() reads.
     */
    private static int state;
    /**
     * pushState never stores an id twice, because pushing an id already on the stack unwinds to
     * it, so depth is bounded by the number of different ids pushed.
     */
    private static int[] stateStack = new int[15];
    /**
     * -1 means the stack is empty; render indexes stateStack[stackTop], so pushState must run
     * before the first render.
     */
    private static int stackTop = -1;
    /**
     * Assigned from GameCanvas.heroActor only when state 0 is entered; the equipment, bag, skill
     * and trade code reads it.
     */
    public static PlayerActor player;
    /**
     * A single sprite reused for every item icon; placeItemSprite moves it and changes its
     * animation right before each draw.
     */
    public static AnimatedSprite itemSprite;

    /**
     * Main-menu cursor in 0..5 that wraps at both ends; entries 0 to 4 open states 1 to 5, and
     * entry 5 opens state 7.
     */
    public static int menuIndex = 0;

    /**
     * Quest rows built in pushState(6), each holding title with a status suffix, description and
     * reward text.
     */
    private static String[][] listRows;
    /**
     * Index of the first quest row shown; the absolute selected row is scrollOffset + selectedRow.
     */
    private static int scrollOffset;
    /**
     * Cursor within the at most four visible quest rows.
     */
    private static int selectedRow;

    // Tên các loại trang bị
    private static final String[] categoryNames = {"Vũ khí", "Hộ giáp", "Vật phẩm"};

    // Chênh lệch chỉ số so với trang bị đang mặc
    private static short[] statDeltas = new short[5];

    /**
     * False shows the three slot categories; true shows the candidate items for the chosen slot,
     * with stat deltas.
     */
    private static boolean inEquipMode = false;
    /**
     * Id of the item held in the chosen slot at the moment its candidate list was opened, read
     * from stats 20, 21 or 24.
     */
    private static int pendingItemId;
    /**
     * Set when equipItem refuses an item; while it is set, the next key press only clears it.
     */
    private static boolean levelBlocked;
    private static String levelLockedText = "Chưa đủ cấp để trang bị";

    /**
     * The hero's equipped items from getEquippedItems; when null, the forge screen neither draws
     * nor accepts anything but the back key.
     */
    private static Entry[] gemWeapons;
    /**
     * Index into gemWeapons of the item being forged; it wraps when cycled and is reset to 0 each
     * time state 4 is entered.
     */
    private static int forgeIndex;
    private static String forgeTitle;
    private static String forgeInfo;
    private static String forgeGain;
    /**
     * forgeMaxed and forgeNoGems are recomputed by refreshForge and checked before a forge
     * attempt; forgeDone shows the success dialog.
     */
    private static boolean forgeMaxed;
    private static boolean forgeNoGems;
    private static boolean forgeDone;
    private static String forgeSuccessText = "Xin chúc mừng, khảm bảo thạch thành công, trang bị được tăng 1 cấp!";
    private static boolean forgeMaxNotice;
    private static String maxLevelText = "Đã tăng đến tối đa!";
    private static boolean insufficientGemsNotice;
    private static String insufficientGemsText = "Không đủ Bảo thạch";
    /**
     * Set after a failed roll; while it is set, update() runs the failure dialog branch and
     * render() draws forgeFailText with two buttons.
     */
    public static boolean forgeConfirm;
    private static String forgeFailText = "Xui rồi, bạn đã không tạo được!";

    /**
     * Bag tab in 0..3 that wraps; tabs map to EquipSlots menus 4 to 7, tab 0 opens the use or sell
     * chooser, and tabs 1 to 3 go straight to choosing a quantity to sell.
     */
    private static int menuRow = 0;
    /**
     * sellMode is the two-choice popup, where choice 0 uses the item and choice 1 opens the
     * quantity picker; quantityMode picks how many of the current item to sell.
     */
    private static boolean sellMode = false;
    private static int sellChoice;
    private static boolean quantityMode = false;
    private static int quantity = 1;
    private static String sellLabel = "Bán";
    private static boolean sellBlocked;
    private static String sellBlockedText = "Không thể bán";
    /**
     * Confirmation shown before the town-return item is used; accepting calls useItem on the
     * current item.
     */
    private static boolean confirmTownReturn = false;
    private static String townReturnText = "Bạn có muốn về thành?";

    /**
     * Skill screen dialog flags: success after a skill is replaced, no skill points left, or no
     * further skill.
     */
    private static boolean skillUpgradeConfirm;
    private static String skillUpgradeText = "Xin chúc mừng, kỹ năng đã được nâng cấp!";
    private static boolean skillNoPoints;
    private static String skillNoPointsText = "Không còn điểm kỹ năng";
    private static boolean skillMaxed;
    private static String skillMaxedText = "Đã đạt đến kỹ năng đỉnh nhất";

    /**
     * Settings cursor over settingsItems, wrapping between 0 and 2.
     */
    private static int settingsRow;
    private static final String[] settingsItems = {"Phóng to bản đồ", "Trợ giúp", "Về menu chính"};
    private static boolean returnConfirm = false;
    private static String returnMenuText = "Bạn có muốn trở về menu chính?";

    /**
     * Set from outside through setTradeMode and read when state 11 is entered: mode 1 opens list 0
     * (menu 8), and any other value opens list 1 (menu 9).
     */
    private static byte tradeMode = 0;
    /**
     * Trade list in use, 0 or 1; on purchase it chooses addItem or addBagItem.
     */
    private static int tradeIndex = 0;
    private static boolean buyMode = false;
    /**
     * Quantity being bought; it starts at 1 when the buy popup opens and can only be lowered while
     * above 1.
     */
    private static int buyCount = 0;
    private static boolean buyDone = false;
    private static boolean insufficientFunds = false;
    private static String buySuccessText = "Mua hàng thành công";
    private static String noMoneyText = "Thiếu tiền";

    /**
     * Recorded when the no-money dialog is accepted and the menu leaves to scene 4.
     */
    public static int returnScene;
    public static boolean returnFlag;

    /**
     * Result dialogs of the exchange screen; while either is set, the next key press only clears
     * them.
     */
    private static boolean upgradeDone = false;
    private static boolean upgradeFailed = false;
    private static String upgradeSuccessText = "Chuyển đổi thành công";
    private static String upgradeFailedText = "Chuyển đổi thất bại, không đủ nguyên liệu";

    /**
     * Money paid for ten of an item, indexed by absolute list row in both updateExchange and
     * drawExchange; for example, row 3 pays 125.
     */
    private static final short[] exchangeRewards = {75, 100, 100, 125, 150, 150, 175, 200, 200, 225};

    /**
     * Bag key of the item in the current exchange row; drawExchange sets it each frame and
     * updateExchange reads it, so it reflects the row drawn last.
     */
    private static int selectedItemKey = 0;

    // Vẽ thanh cuộn khi số mục nhiều hơn số mục hiển thị
    private static void drawProgressBar(Graphics g, int layoutId, int elementId, int totalItems, int visibleItems, int offset, int color) {
        // Draws nothing when every item fits, so the else branch below handles all drawing.
        if (totalItems <= visibleItems) return;

        short[] bounds = UiLayout.getBounds(layoutId, elementId);
        int x = bounds[0] - UiLayout.offsetX;
        int y = bounds[1] - UiLayout.offsetY;
        short w = bounds[2];
        short h = bounds[3];

        int barHeight, barY;
        if (totalItems <= visibleItems) {
            barHeight = h;
            barY = y;
        } else {
            // The bar's height is proportional to the visible share, and its position to offset
            // out of totalItems - 1. For example, with 10 items, 4 visible and h=100, barHeight is
            // 40; offset 3 gives barY = y + 3*60/9 = y+20, and offset 9 gives y+60, the bottom.
            barHeight = visibleItems * h / totalItems;
            barY = y + offset * (h - barHeight) / (totalItems - 1);
        }
        // The clip is left set to the bar's rectangle when the method returns.
        g.setClip(x, barY, w, barHeight);
        g.setColor(0xFF0000);
        g.fillRect(x, barY, w, barHeight);
    }

    private static void applyStatDeltas(Entry currentItem) {
        // A null item clears all five deltas; this is used when leaving equip mode, so the stat
        // panel shows plain values.
        if (currentItem == null) {
            for (int i = 0; i < statDeltas.length; i++) {
                statDeltas[i] = 0;
            }
            return;
        }
        short[] currentStats = currentItem.getBonuses();
        short[] equippedStats = null;
        int slotIndex = -1;
        // Maps the candidate's slot type to the stats index holding the id of the item already
        // equipped there: type 0 to 20, type 1 to 21, type 4 to 24.
        switch (currentItem.getSlotType()) {
            case 0:
                slotIndex = 20;
                break;
            case 1:
                slotIndex = 21;
                break;
            case 4:
                slotIndex = 24;
                break;
            default:
                break;
        }
        // A negative stored id means the slot is empty; equippedStats then stays null and each
        // delta equals the candidate's own bonus.
        if (player.stats[slotIndex] >= 0) {
            Entry equippedItem;
            // equipItems is keyed by the decimal string of the item id.
            if ((equippedItem = (Entry) player.equipItems.get(String.valueOf(player.stats[slotIndex]))) != null) {
                equippedStats = equippedItem.getBonuses();
            } else {
                System.out.println("------------------Không có vũ khí");
            }
        }
        // Uses bonus indexes 1, 3, 4, 5 and 6, the same stats indexes that drawEquipment adds the
        // deltas to. For example, a candidate bonus[4] of 30 against an equipped bonus of 25 gives
        // statDeltas[2] = 5.
        statDeltas[0] = (short) (currentStats[1] - (equippedStats != null ? equippedStats[1] : 0));
        statDeltas[1] = (short) (currentStats[3] - (equippedStats != null ? equippedStats[3] : 0));
        statDeltas[2] = (short) (currentStats[4] - (equippedStats != null ? equippedStats[4] : 0));
        statDeltas[3] = (short) (currentStats[5] - (equippedStats != null ? equippedStats[5] : 0));
        statDeltas[4] = (short) (currentStats[6] - (equippedStats != null ? equippedStats[6] : 0));
    }

    private static void placeItemSprite(int layoutId, int elementId, int spriteIndex) {
        // -1 means the item has no sprite, so the shared sprite is left where it was.
        if (spriteIndex == -1) return;
        short[] bounds = UiLayout.getBounds(layoutId, elementId);
        // Centres the sprite in the layout element: left edge plus half the width, minus the
        // layout scroll offset, and the same for y.
        int x = bounds[0] + bounds[2] / 2 - UiLayout.offsetX;
        int y = bounds[1] + bounds[3] / 2 - UiLayout.offsetY;
        short defaultIndex = SpriteDefs.defaultIndex;
        // The sprite is created once, from the default resource slot; later calls only move it and
        // change its animation.
        if (itemSprite == null) {
            itemSprite = new AnimatedSprite(SpriteDefs.resourceSlots[defaultIndex], x, y, spriteIndex);
            SpriteSet.animationTable = SpriteDefs.animations;
        }
        itemSprite.x = x;
        itemSprite.y = y;
        itemSprite.setAnimation(spriteIndex);
    }

    public static final void update() {
        // The label lets the nested bag switch leave the whole state dispatch at once, which also
        // skips that frame's back-key check.
        stateSwitch:
        switch (state) {
            case 0:
                // Keys 4 and 8 move the cursor over six entries, wrapping from 0 to 5 and from 5
                // to 0.
                if (KeyInput.isPressed(4)) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 5;
                    }
                }
                if (KeyInput.isPressed(8)) {
                    if (menuIndex < 5) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                }
                // Entry 5 maps to state 7 rather than 6, so the quest screen is not reached from
                // this menu.
                if (KeyInput.isPressed(20480)) {
                    if (menuIndex == 5) {
                        pushState(7);
                    } else {
                        pushState(menuIndex + 1);
                    }
                }
                // Key 8192 leaves the menu for scene 4.
                if (KeyInput.isPressed(8192)) {
                    GameCanvas.setScene(4);
                }
                break;
            // The stats screen has no input beyond key 8192, which returns to the main menu.
            case 1:
                if (KeyInput.isPressed(8192)) {
                    pushState(0);
                }
                break;
            case 2:
                // While the level dialog shows, the first key only dismisses it and no list input
                // runs.
                if (levelBlocked) {
                    if (KeyInput.isAnyPressed()) {
                        levelBlocked = false;
                    }
                } else {
                    // slots.update moves the cursor and reports whether it moved; deltas are
                    // recomputed only on movement in equip mode, not every frame.
                    boolean moved = slots.update();
                    Entry selectedItem = slots.currentItem();
                    if (moved && inEquipMode) {
                        applyStatDeltas(selectedItem);
                    }
                    if (inEquipMode) {
                        if (KeyInput.isPressed(8192)) {
                            inEquipMode = false;
                            applyStatDeltas((Entry) null);
                            slots.setMenu(0, false);
                        }
                        if (KeyInput.isPressed(20480)) {
                            // Index 0 of the candidate list is the back row, so confirming it just
                            // closes the list; otherwise a false result from equipItem keeps the
                            // list open and shows the level dialog.
                            if (slots.getCurrentIndex() == 0 || player.equipItem(selectedItem)) {
                                inEquipMode = false;
                                applyStatDeltas((Entry) null);
                                slots.setMenu(0, false);
                            } else {
                                levelBlocked = true;
                            }
                        }
                    } else {
                        if (KeyInput.isPressed(8192)) {
                            // When the menu was opened from scene 15, 16 or 18, back goes to scene
                            // 16 instead of the main menu; the forge and skill screens use the
                            // same rule.
                            if (GameCanvas.previousScene == 15 || GameCanvas.previousScene == 16 || GameCanvas.previousScene == 18) {
                                GameCanvas.setScene(16);
                            } else {
                                pushState(0);
                            }
                        } else if (KeyInput.isPressed(20480)) {
                            inEquipMode = true;
                            // Category rows 0, 1 and 2 open candidate menus 1, 2 and 3 and
                            // remember the ids stored in stats 20, 21 and 24, in the order of
                            // categoryNames.
                            switch (slots.getCurrentIndex()) {
                                case 0:
                                    slots.setMenu(1, true);
                                    pendingItemId = player.stats[20];
                                    break;
                                case 1:
                                    slots.setMenu(2, true);
                                    pendingItemId = player.stats[21];
                                    break;
                                case 2:
                                    slots.setMenu(3, true);
                                    pendingItemId = player.stats[24];
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
            case 3:
                // Bag modals are checked in priority order: the cannot-sell notice, the
                // town-return confirm, the quantity picker, the use or sell chooser, and only then
                // list navigation.
                if (sellBlocked) {
                    if (KeyInput.isAnyPressed()) {
                        sellBlocked = false;
                    }
                } else if (confirmTownReturn) {
                    if (KeyInput.isPressed(20480)) {
                        GameCanvas.heroActor.useItem(slots.currentItem());
                        confirmTownReturn = false;
                    } else if (KeyInput.isPressed(8192)) {
                        confirmTownReturn = false;
                    }
                } else if (quantityMode) {
                    // Quantity wraps between 1 and the item count; for example, with 5 items, key
                    // 4 at 1 gives 5 and key 8 at 5 gives 1.
                    if (KeyInput.isPressed(4)) {
                        if (quantity > 1) {
                            quantity--;
                        } else {
                            quantity = slots.currentItem().getCount();
                        }
                    } else if (KeyInput.isPressed(8)) {
                        if (quantity < slots.currentItem().getCount()) {
                            quantity++;
                        } else {
                            quantity = 1;
                        }
                    } else if (KeyInput.isPressed(20480)) {
                        // Tab 1 removes through removeItem and tabs 2 and 3 through
                        // discardItemCount; both then credit quantity times getValue(true), so
                        // selling 3 at value 20 adds 60.
                        switch (menuRow) {
                            case 1:
                                player.removeItem(slots.currentItem(), quantity);
                                break;
                            default:
                                player.discardItemCount(slots.currentItem(), quantity);
                                break;
                        }
                        player.money += quantity * slots.currentItem().getValue(true);
                        quantityMode = false;
                        // A stack that reaches zero is cleared from the list so the cursor does
                        // not sit on an empty entry.
                        if (slots.currentItem().getCount() <= 0) {
                            slots.clearSlot(slots.getCurrentIndex());
                        }
                    } else if (KeyInput.isPressed(8192)) {
                        quantityMode = false;
                    }
                } else if (sellMode) {
                    // Keys 1 and 2 both toggle between the two choices.
                    if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
                        sellChoice = sellChoice == 0 ? 1 : 0;
                    }
                    if (KeyInput.isPressed(20480)) {
                        switch (sellChoice) {
                            case 0:
                                sellMode = false;
                                Entry item = slots.currentItem();
                                // The item with this exact name takes the town-return path, which
                                // shows a popup instead while PlayerStats.flags[10] is nonzero.
                                if ("Về bản đồ".equals(item.getName())) {
                                    if (PlayerStats.flags[10] != 0) {
                                        GameCanvas.showPopup((byte) 2, "Chú ý: Trước mắt không thể sử dụng được Hồi Thành Quyển", (short) 322);
                                    } else {
                                        confirmTownReturn = true;
                                    }
                                } else {
                                    GameCanvas.heroActor.useItem(item);
                                    // After use, an emptied stack is removed from the list.
                                    if (slots.currentItem().getCount() <= 0) {
                                        slots.clearSlot(slots.getCurrentIndex());
                                    }
                                }
                                break;
                            case 1:
                                sellMode = false;
                                quantityMode = true;
                                quantity = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    if (KeyInput.isPressed(8192)) {
                        sellMode = false;
                    }
                } else {
                    slots.update();
                    // A tab change is found by comparing against the value before this frame's
                    // keys; it resets scrolling text and loads menu 4 + menuRow.
                    int previousMenu = menuRow;
                    if (KeyInput.isPressed(4)) {
                        if (menuRow > 0) {
                            menuRow--;
                        } else {
                            menuRow = 3;
                        }
                    }
                    if (KeyInput.isPressed(8)) {
                        if (menuRow < 3) {
                            menuRow++;
                        } else {
                            menuRow = 0;
                        }
                    }
                    if (previousMenu != menuRow) {
                        UiLayout.scrollItemId = -1;
                        switch (menuRow) {
                            case 0:
                                slots.setMenu(4, true);
                                break;
                            case 1:
                                slots.setMenu(5, true);
                                break;
                            case 2:
                                slots.setMenu(6, true);
                                break;
                            case 3:
                                slots.setMenu(7, true);
                                break;
                            default:
                                break;
                        }
                    }
                    if (KeyInput.isPressed(20480)) {
                        // With an empty list, confirm is ignored and the dispatch is left
                        // entirely.
                        if (slots.total() <= 0) {
                            break stateSwitch;
                        }
                        Entry item = slots.currentItem();
                        switch (menuRow) {
                            case 0:
                                sellMode = true;
                                sellChoice = 0;
                                break;
                            case 1:
                            case 2:
                            case 3:
                                // Only items with getValue(false) above 0 open the quantity
                                // picker; others raise the cannot-sell notice and end the frame.
                                if (item.getValue(false) > 0) {
                                    quantityMode = true;
                                    quantity = 1;
                                    break;
                                }
                                sellBlocked = true;
                                break stateSwitch;
                            default:
                                break;
                        }
                    }
                    if (KeyInput.isPressed(8192)) {
                        pushState(0);
                    }
                }
                break;
            case 4:
                // Any key on the success dialog rebuilds the forge text, so it shows the upgraded
                // level.
                if (forgeDone) {
                    if (KeyInput.isAnyPressed()) {
                        refreshForge();
                        forgeDone = false;
                    }
                } else if (insufficientGemsNotice) {
                    if (KeyInput.isAnyPressed()) {
                        insufficientGemsNotice = false;
                    }
                } else if (forgeMaxNotice) {
                    if (KeyInput.isAnyPressed()) {
                        forgeMaxNotice = false;
                    }
                } else if (forgeConfirm) {
                    // On the failure dialog, confirm while SmsGame.valid[5] is true calls
                    // SmsGame.selectItem(5) and saves. Back, a pending exit, or valid[5] being
                    // false instead subtracts the current level's stats, resets the item's level
                    // and returns to the main menu.
                    if (!KeyInput.isPressed(20480) || !SmsGame.valid[5]) {
                        if (KeyInput.isPressed(8192) || SmsGame.exitPending || !SmsGame.valid[5]) {
                            refreshForge();
                            // The stats for the current level are subtracted index by index from
                            // heroActor.stats before resetLevel runs.
                            short[] costs = gemWeapons[forgeIndex].getStatsAt(gemWeapons[forgeIndex].getLevel());
                            for (int i = 0; i < costs.length; i++) {
                                GameCanvas.heroActor.stats[i] -= costs[i];
                            }
                            gemWeapons[forgeIndex].resetLevel();
                            forgeConfirm = false;
                            pushState(0);
                        }
                    } else {
                        refreshForge();
                        SmsGame.selectItem((byte) 5, false);
                        SaveManager.saveGame("CL_GAME_RL", 1);
                    }
                    // Both branches end by clearing exitPending and saving, whichever way the
                    // dialog went.
                    SmsGame.exitPending = false;
                    SaveManager.saveGame("CL_GAME_RL", 1);
                } else {
                    if (KeyInput.isPressed(8192)) {
                        if (GameCanvas.previousScene == 15 || GameCanvas.previousScene == 16 || GameCanvas.previousScene == 18) {
                            GameCanvas.setScene(16);
                        } else {
                            pushState(0);
                        }
                    }
                    // Without equipped items, only the back key above has any effect on this
                    // screen.
                    if (gemWeapons != null) {
                        if (KeyInput.isPressed(20480)) {
                            // The maxed and no-gem checks raise their notices and leave before any
                            // roll, so no gem is used.
                            if (forgeMaxed) {
                                forgeMaxNotice = true;
                                break;
                            }
                            if (forgeNoGems) {
                                insufficientGemsNotice = true;
                                break;
                            }
                            // The roll is compared with the chance for the next level, and a roll
                            // above it fails; with a chance of 75, any roll from 76 up fails.
                            int randomValue = GraphicsUtil.random(1, 100);
                            int nextLevel = gemWeapons[forgeIndex].getLevel() + 1;
                            if (randomValue > gemWeapons[forgeIndex].getSuccessChance(nextLevel)) {
                                // Both outcomes call discardItem with key 0x1000 | item id, the
                                // same key form the exchange screen uses for bag entries.
                                GameCanvas.heroActor.discardItem(0x1000 | gemWeapons[forgeIndex].getId(), Entry.resetCache());
                                forgeConfirm = true;
                                KeyInput.clear();
                            } else {
                                // The upgrade happens between unequipItem and equipItem, so those
                                // two calls see the item at its old and new levels.
                                GameCanvas.heroActor.unequipItem(gemWeapons[forgeIndex]);
                                gemWeapons[forgeIndex].upgrade();
                                GameCanvas.heroActor.equipItem(gemWeapons[forgeIndex]);
                                GameCanvas.heroActor.discardItem(0x1000 | gemWeapons[forgeIndex].getId(), Entry.resetCache());
                                forgeDone = true;
                                SaveManager.saveGame("CL_GAME_RL", 1);
                            }
                        } else if (gemWeapons.length >= 2) {
                            if (KeyInput.isPressed(4)) {
                                forgeIndex--;
                                if (forgeIndex < 0) {
                                    forgeIndex = gemWeapons.length - 1;
                                }
                                refreshForge();
                            } else if (KeyInput.isPressed(8)) {
                                forgeIndex++;
                                if (forgeIndex >= gemWeapons.length) {
                                    forgeIndex = 0;
                                }
                                refreshForge();
                            }
                        }
                    }
                }
                break;
            case 5:
                updateSkillUpgrade();
                break;
            case 6:
                if (KeyInput.isPressed(8192)) {
                    // On the quest screen, back leaves for scene 4 directly rather than returning
                    // to the main menu.
                    GameCanvas.setScene(4);
                } else if (KeyInput.isPressed(1)) {
                    // Up moves the cursor and scrolls only once the cursor is on the top row.
                    if (selectedRow > 0) {
                        selectedRow--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    UiLayout.setSelected(selectedRow + scrollOffset);
                } else if (KeyInput.isPressed(2)) {
                    // The cursor is limited to the visible row count; for example, with 6 quests,
                    // down on row 3 scrolls the offset up to 6 - 4 = 2, and with 2 quests it stays
                    // within rows 0..1 and never scrolls.
                    int min = Math.min(4, listRows.length);
                    if (selectedRow < min - 1) {
                        selectedRow += 1;
                    } else if (scrollOffset < listRows.length - 4) {
                        scrollOffset++;
                    }
                    UiLayout.setSelected(selectedRow + scrollOffset);
                }
                break;
            case 7:
                updateSettings();
                break;
            case 11:
                updateTrade();
                break;
            case 13:
                updateExchange();
                break;
            default:
                break;
        }
        // Any key press restarts the scrolling of long text.
        if (KeyInput.isAnyPressed()) {
            UiLayout.scrollOffset = 0;
        }
    }

    public static final void render(Graphics g) {
        // animationTable is set at the start of each frame, since placeItemSprite and the sprite
        // code share it.
        SpriteSet.animationTable = SpriteDefs.animations;
        // Resets the clip to the full 320x240 screen before drawing the ARGB 0x60000000 fill over
        // it.
        g.setClip(0, 0, 320, 240);
        GraphicsUtil.fillAlpha(g, 0, 0, 320, 240, 0x60000000);
        g.setFont(Fonts.primary);
        // Reads the stack top rather than state; pushState keeps the two equal.
        switch (stateStack[stackTop]) {
            case 0:
                drawPanel(g, 0);
                short[] offset = {0, 0};
                // The hover element is 2 + menuIndex, so the six entries use elements 2 to 7.
                UiLayout.drawHoverSprite(g, 0, 2 + menuIndex);
                g.setColor(0xFFFFFF);
                g.drawString("Quay lại", 317, 237, 40);
                break;
            case 1:
                drawPanel(g, 1);
                UiLayout.drawText(g, String.valueOf(GameCanvas.heroActor.stats[5]), 1, 14, 0, 14089984, -1, 14);
                UiLayout.drawText(g, String.valueOf(GameCanvas.heroActor.stats[4]), 1, 15, 0, 14089984, -1, 15);
                UiLayout.drawText(g, new StringBuffer().append(GameCanvas.heroActor.stats[6]).append("%").toString(), 1, 20, 0, 14089984, -1, 20);
                UiLayout.drawText(g, new StringBuffer().append(GameCanvas.heroActor.stats[2]).append("/").append(GameCanvas.heroActor.stats[3]).toString(), 1, 16, 0, 14089984, -1, 16);
                UiLayout.drawText(g, new StringBuffer().append(GameCanvas.heroActor.stats[0]).append("/").append(GameCanvas.heroActor.stats[1]).toString(), 1, 17, 0, 14089984, -1, 17);
                // Percentage of stats[35] over stats[11]; for example, 30 of 120 shows 25%.
                UiLayout.drawText(g, new StringBuffer().append(100 * GameCanvas.heroActor.stats[35] / GameCanvas.heroActor.stats[11]).append("%").toString(), 1, 18, 0, 14089984, -1, 18);
                UiLayout.drawText(g, new StringBuffer().append(GameCanvas.heroActor.stats[19]).toString(), 1, 19, 0, 14089984, -1, -1);
                UiLayout.drawText(g, new StringBuffer().append(GameCanvas.heroActor.money).toString(), 1, 13, 0, 14089984, -1, -1);
                // stats[37] being zero selects panel 14; any other value selects panel 15.
                if (GameCanvas.heroActor.stats[37] == 0) {
                    drawPanel(g, 14);
                } else {
                    drawPanel(g, 15);
                }
                break;
            case 2:
                drawEquipment(g);
                break;
            case 3:
                drawBag(g);
                break;
            case 4:
                // The forge screen is drawn only when equipped items were found on entry.
                if (gemWeapons != null) {
                    drawPanel(g, 4);
                    if (gemWeapons != null) {
                        SpriteSet.animationTable = SpriteDefs.animations;
                        placeItemSprite(4, 10, gemWeapons[forgeIndex].getSpriteId());
                        GameCanvas.drawSprite(g, itemSprite);
                        UiLayout.drawText(g, forgeTitle, 4, 9, 17, 14089984, -1, 9);
                        short[] bounds = UiLayout.getBounds(4, 12);
                        TextRenderer.drawScrollingText(g, forgeInfo, 0, bounds[0] - UiLayout.offsetX, bounds[1] - UiLayout.offsetY, bounds[2], bounds[3], 17, 14089984, -1);
                        UiLayout.drawText(g, forgeGain, 4, 11, 17, 14089984, -1, 11);
                        // These dialogs are drawn after the panel, so they appear over it.
                        if (forgeDone) {
                            GraphicsUtil.drawDialog(g, forgeSuccessText, (String) null, (String) null, 14089984, 0);
                        }
                        if (insufficientGemsNotice) {
                            GraphicsUtil.drawDialog(g, insufficientGemsText, (String) null, (String) null, 14089984, 0);
                        }
                        if (forgeMaxNotice) {
                            GraphicsUtil.drawDialog(g, maxLevelText, (String) null, (String) null, 14089984, 0);
                        }
                        if (forgeConfirm) {
                            GraphicsUtil.drawDialog(g, forgeFailText, "Chấp nhận", "Quay lại", 14089984, 0);
                        }
                    }
                }
                break;
            case 5:
                drawSkills(g);
                break;
            case 6:
                drawQuestList(g);
                break;
            case 7:
                drawSettings(g);
                break;
            case 11:
                drawTrade(g);
                break;
            case 13:
                drawExchange(g);
                break;
        }
    }

    public static final void pushState(int newState) {
        // Scans the stack from the bottom; a match unwinds the stack to that entry, and otherwise
        // the new id is pushed. For example, with [0,3], pushing 0 leaves [0], and pushing 5 after
        // that gives [0,5].
        boolean isReturning = false;
        int index = 0;
        while (index <= stackTop) {
            if (stateStack[index] != newState) {
                index++;
            } else {
                isReturning = true;
                stackTop = index;
                state = stateStack[stackTop];
                break;
            }
        }
        if (!isReturning) {
            state = newState;
            stackTop++;
            stateStack[stackTop] = state;
        }
        // Setup runs both on a fresh push and when returning to an earlier entry, so each screen
        // is reset on every entry.
        switch (state) {
            case 0:
                player = GameCanvas.heroActor;
                break;
            case 1:
                break;
            case 2:
                // The equipment screen always reopens on the category list with cleared deltas.
                inEquipMode = false;
                applyStatDeltas((Entry) null);
                slots.setMenu(0, true);
                break;
            case 3:
                // The bag always reopens on tab 0 (menu 4) with its popups closed.
                quantityMode = false;
                sellMode = false;
                menuRow = 0;
                slots.setMenu(4, true);
                break;
            case 4:
                // The assignment happens inside the condition; when it yields null, the earlier
                // forge flags are left as they were.
                if ((gemWeapons = GameCanvas.heroActor.getEquippedItems()) != null) {
                    forgeIndex = 0;
                    forgeNoGems = false;
                    forgeMaxed = false;
                    refreshForge();
                }
                break;
            case 5:
                // Clearing keys stops the key that opened the skill screen from also acting on it.
                slots.setMenu(10, true);
                KeyInput.clear();
                break;
            case 6:
                // Builds one row per active quest; status 99 gets the "(không nộp)" suffix, and
                // every other status gets "(chưa hoàn thành)".
                int[] questIds = PlayerStats.activeQuestIds();
                listRows = new String[questIds.length][3];
                for (int i = 0; i < questIds.length; i++) {
                    listRows[i][0] = ItemSlot.all[questIds[i]].title;
                    if (ItemSlot.all[questIds[i]].status == 99) {
                        StringBuffer buffer = new StringBuffer();
                        String[] row = listRows[i];
                        row[0] = buffer.append(row[0]).append(" (không nộp)").toString();
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        String[] row = listRows[i];
                        row[0] = buffer.append(row[0]).append(" (chưa hoàn thành)").toString();
                    }
                    listRows[i][1] = ItemSlot.all[questIds[i]].description;
                    listRows[i][2] = GameCanvas.describeReward(questIds[i]);
                }
                // Each entry starts at the top of the list with no scrolling text.
                scrollOffset = 0;
                selectedRow = 0;
                UiLayout.scrollItemId = -1;
                UiLayout.setSelected(0);
                break;
            case 7:
                break;
            case 11:
                insufficientFunds = false;
                buyDone = false;
                buyCount = 0;
                buyMode = false;
                // tradeMode 1 opens list 0 (menu 8), and any other mode opens list 1 (menu 9).
                tradeIndex = tradeMode == 1 ? 0 : 1;
                slots.setMenu(tradeIndex == 0 ? 8 : 9, true);
                break;
            case 13:
                // The exchange screen uses menu 12, whose rows line up with exchangeRewards.
                slots.setMenu(12, true);
                break;
        }
    }

    private static void drawPanel(Graphics g, int layoutId) {
        // Draws every element of the layout in index order, so later elements are drawn over
        // earlier ones.
        for (int i = 0; i < UiLayout.layoutData[layoutId].length; i++) {
            UiLayout.drawSprite(g, layoutId, i);
        }
    }

    private static void drawQuestList(Graphics g) {
        drawPanel(g, 6);
        // The hover sprite and scroll bar need at least one row; the bar always assumes four
        // visible rows.
        if (listRows.length > 0) {
            UiLayout.drawHoverSprite(g, 6, 10 + selectedRow);
        }
        int min = Math.min(4, listRows.length);
        if (listRows.length > 0) {
            drawProgressBar(g, 6, 9, listRows.length, 4, scrollOffset, 0xFF0000);
        }
        // Draws up to four titles, starting at scrollOffset, into elements 14 to 17.
        for (int i = 0; i < min; i++) {
            short[] bounds = UiLayout.getBounds(6, i + 14);
            Rect textRect = new Rect(bounds[0] - UiLayout.offsetX, bounds[1] - UiLayout.offsetY, bounds[2], bounds[3]);
            String quest = listRows[scrollOffset + i][0];
            int firstRow = scrollOffset;
            UiLayout.drawScrollingText(g, quest, textRect, 14089984, -1);
        }
        // Description and reward belong to the absolute selected row; the bound check keeps an
        // empty list from indexing past its end.
        if (selectedRow + scrollOffset < listRows.length) {
            UiLayout.drawText(g, listRows[selectedRow + scrollOffset][1], 6, 8, UiLayout.getTextAnchor(6, 8), 14089984, -1, selectedRow + scrollOffset);
        }
        if (selectedRow + scrollOffset < listRows.length) {
            short[] bounds = UiLayout.getBounds(6, 18);
            Rect rewardRect = new Rect(bounds[0] - UiLayout.offsetX, bounds[1] - UiLayout.offsetY, bounds[2], bounds[3]);
            String reward = listRows[selectedRow + scrollOffset][2];
            int row = selectedRow;
            int firstRow = scrollOffset;
            UiLayout.drawScrollingText(g, reward, rewardRect, 14089984, -1);
        }
    }

    private static void drawEquipment(Graphics g) {
        drawPanel(g, 2);
        // Delta i is added to stats index 1, 3, 4, 5 or 6, the same order applyStatDeltas uses;
        // for example, stats[4] of 50 with a delta of 5 shows 55 with the label "Lên".
        for (int i = 0; i < statDeltas.length; i++) {
            int statIndex = 0;
            switch (i) {
                case 0:
                    statIndex = 1;
                    break;
                case 1:
                    statIndex = 3;
                    break;
                case 2:
                    statIndex = 4;
                    break;
                case 3:
                    statIndex = 5;
                    break;
                case 4:
                    statIndex = 6;
                    break;
            }
            String statName = " ";
            int color;
            if (statDeltas[i] > 0) {
                color = 65280;
                statName = "Lên";
            } else if (statDeltas[i] < 0) {
                color = 0xff0000;
                statName = "Giảm";
            } else {
                color = 14089984;
            }
            // The last delta is shown with % in elements 34 and 35; the others use elements 12-i
            // and 32-i, so i=0 uses 12 and 32 and i=3 uses 9 and 29.
            if (i == 4) {
                UiLayout.drawText(g, new StringBuffer().append(GameCanvas.heroActor.stats[statIndex] + statDeltas[i]).append("%").toString(), 2, 34, 0, color, -1, 12 - i);
                UiLayout.drawText(g, statName, 2, 35, 0, color, -1, 32 - i);
            } else {
                UiLayout.drawText(g, new StringBuffer().append((GameCanvas.heroActor.stats[statIndex] + statDeltas[i])).toString(), 2, 12 - i, 0, color, -1, 12 - i);
                UiLayout.drawText(g, statName, 2, 32 - i, 0, color, -1, 32 - i);
            }
        }
        // In the candidate list, absolute row 0 is the back row and every other row names the item
        // it would equip.
        if (inEquipMode) {
            int min = Math.min(slots.visible(), slots.total());
            UiLayout.drawHoverSprite(g, 2, 15 + slots.rowOffset);
            int row = 0;
            while (row < min) {
                if (row + slots.scrollIndex == 0) {
                    int pendingId = pendingItemId;
                    UiLayout.drawText(g, "Quay lại", 2, 15, 0, 14089984, -1, 15);
                } else {
                    Entry newItem = slots.getItem(row + slots.scrollIndex);
                    UiLayout.drawText(g, new StringBuffer("Trang bị ").append(newItem.getName()).toString(), 2, row + 15, 0, 14089984, -1, 15);
                }
                row++;
            }
        } else {
            // The category view shows each slot's name, equipped item and icon in element triples
            // 18+3i, 19+3i and 20+3i.
            UiLayout.drawHoverSprite(g, 2, 15 + slots.rowOffset);
            Entry currentItem = null;
            for (int i = 0; i < slots.visible(); i++) {
                UiLayout.drawText(g, categoryNames[i + slots.scrollIndex], 2, 18 + i * 3, 0, 14089984, -1, 18);
                if ((currentItem = slots.getItem(i + slots.scrollIndex)) != null) {
                    UiLayout.drawText(g, currentItem.getName(), 2, 20 + i * 3, 0, 14089984, -1, 20);
                    placeItemSprite(2, 19 + i * 3, currentItem.getSpriteId());
                    GameCanvas.drawSprite(g, itemSprite);
                } else {
                    UiLayout.drawText(g, "Chưa trang bị", 2, 20 + i * 3, 0, 14089984, -1, 20);
                }
            }
        }
        // The current index serves as the bar offset, so the bar follows the cursor rather than
        // the scroll position.
        if (slots.total() > 0) {
            drawProgressBar(g, 2, 27, slots.total(), slots.visible(), slots.getCurrentIndex(), 0xFF0000);
        }
        if (slots.currentItem() != null) {
            UiLayout.drawText(g, slots.currentItem().getDescription(), 2, 14, 17, 14089984, -1, 15 + slots.getCurrentIndex());
        }
        if (levelBlocked) {
            GraphicsUtil.drawDialog(g, levelLockedText, (String) null, (String) null, 14089984, 0);
        }
    }

    public static final void refreshForge() {
        // Does nothing when there is no item to forge.
        if (gemWeapons == null) return;
        UiLayout.scrollItemId = -1;

        Entry weapon = gemWeapons[forgeIndex];

        forgeTitle = weapon.getName();

        // A maxed item returns before the gem count, so forgeNoGems keeps its previous value.
        if (weapon.isMaxed()) {
            forgeInfo = "Đã tăng đến tối đa!";
            forgeGain = " ";
            forgeMaxed = true;
            return;
        }

        int nextLevel = weapon.getLevel() + 1;  // level của weapon sau khi nâng
        short type = weapon.getSlotType();
        // The gem name follows the slot type: 0, 1, and any other value.
        String gemType = type == 0 ? " bùa tấn công " : (type == 1 ? "Phòng ngự thạch" : "Bạo kích châu");

        // The cache is reset before counting, so getItemCount reflects the current bag.
        Entry.resetCache();
        int gemCount = GameCanvas.heroActor.getItemCount(weapon);
        if (gemCount <= 0) {
            forgeNoGems = true;
        } else {
            forgeNoGems = false;
        }

        // The displayed chance is looked up by next level; for example, level 3 gives next level 4
        // and shows 80%.
        int[] chances = {100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30};
        int successChance = chances[nextLevel];

        // The gem count shown is the level minus one, out of info[5] minus one; for example, level
        // 3 with info[5]=11 shows 2/10.
        int gemsShown = weapon.getLevel() - 1;
        int maxGems = weapon.info[5] - 1;

        // '&' tách các dòng khi hiển thị
        forgeInfo = new StringBuffer("Có ")
            .append(gemType)
            .append(gemCount)
            .append("&")
            .append("Đã có Bảo thạch ").append(gemsShown).append("/").append(maxGems)
            .append("&Tỷ lệ thành công: ")
            .append(successChance)
            .append("%")
            .toString();

        // The gain is read from the next level's stats at indexes 4, 5 and 6, and only the one
        // matching the slot type is shown.
        short[] nextStats = weapon.getStatsAt((short)(weapon.getLevel() + 1));

        short atkBonus  = nextStats[4];
        short defBonus  = nextStats[5];
        short critBonus   = nextStats[6];

        if (type == 0) {
            forgeGain = new StringBuffer("Tấn công + ").append(atkBonus).toString();
        } else if (type == 1) {
            forgeGain = new StringBuffer("Phòng ngự + ").append(defBonus).toString();
        } else {
            forgeGain = new StringBuffer("Bạo kích + ").append(critBonus).append("%").toString();
        }

        // Reached only for an item that is not maxed, so the flag is cleared here.
        forgeMaxed = false;
    }

    private static void drawBag(Graphics g) {
        // The selected tab element 5 + menuRow takes its icon and label only while the panel is
        // drawn, and is set back to -1 right after.
        int n = 5 + menuRow;
        UiLayout.setState(3, n, UiLayout.getIconId(3, n));
        UiLayout.setSpriteIndex(3, n, UiLayout.getLabelId(3, n));
        drawPanel(g, 3);
        UiLayout.setState(3, n, (short) -1);
        UiLayout.setSpriteIndex(3, n, (short) -1);
        Entry currentItem = null;
        int min = Math.min(slots.total(), slots.visible());
        int row = 0;
        UiLayout.drawHoverSprite(g, 3, 19 + slots.rowOffset);
        // A null item ends the whole method, so the description, bar and dialogs are not drawn
        // that frame.
        while (row < min) {
            if ((currentItem = slots.getItem(row + slots.scrollIndex)) == null) {
                return;
            }
            // Each row uses three elements: sprite at 23+3row, name at 24+3row and count at
            // 25+3row.
            UiLayout.drawText(g, currentItem.getName(), 3, 24 + row * 3, 0, 14089984, -1, 24);
            UiLayout.drawText(g, new StringBuffer().append(currentItem.getCount()).toString(), 3, 25 + row * 3, 0, 14089984, -1, 25);
            placeItemSprite(3, 23 + row * 3, currentItem.getSpriteId());
            GameCanvas.drawSprite(g, itemSprite);
            ++row;
        }
        if (slots.currentItem() != null) {
            UiLayout.drawText(g, slots.currentItem().getDescription(), 3, 18, 17, 14089984, -1, slots.getCurrentIndex());
        }
        if (slots.total() > 0) {
            drawProgressBar(g, 3, 36, slots.total(), slots.visible(), slots.getCurrentIndex(), 0xFF0000);
        }
        // The chooser highlights element 2 + sellChoice of layout 9 with the same set, draw, reset
        // pattern as the tabs.
        if (sellMode) {
            UiLayout.setState(9, 2 + sellChoice, UiLayout.getIconId(9, 2 + sellChoice));
            UiLayout.setSpriteIndex(9, 2 + sellChoice, UiLayout.getLabelId(9, 2 + sellChoice));
            drawPanel(g, 9);
            UiLayout.setState(9, 2 + sellChoice, (short) -1);
            UiLayout.setSpriteIndex(9, 2 + sellChoice, (short) -1);
        } else if (quantityMode) {
            // The total shown uses quantity * getValue(true), the same amount update() credits on
            // sale.
            drawPanel(g, 12);
            UiLayout.drawText(g, sellLabel, 12, 5, 17, 240895, -1, 5);
            UiLayout.drawText(g, slots.currentItem().getName(), 12, 7, 17, 14089984, -1, 7);
            UiLayout.drawText(g, new StringBuffer().append(quantity).toString(), 12, 4, 17, 14089984, -1, 4);
            UiLayout.drawText(g, new StringBuffer().append(quantity * slots.currentItem().getValue(true)).toString(), 12, 6, 17, 14089984, -1, 6);
        }
        if (sellBlocked) {
            GraphicsUtil.drawDialog(g, sellBlockedText, (String) null, (String) null, 14089984, 0);
        } else if (confirmTownReturn) {
            GraphicsUtil.drawDialog(g, townReturnText, "Chấp nhận", "Hủy", 14089984, 0);
        }
    }

    private static void updateSkillUpgrade() {
        PlayerActor hero = GameCanvas.heroActor;
        // Any key closes the no-points or maxed notice, and clearing keys stops that key from
        // acting again next frame.
        if (skillNoPoints || skillMaxed) {
            if (KeyInput.isAnyPressed()) {
                skillMaxed = false;
                skillNoPoints = false;
                skillUpgradeConfirm = false;
                KeyInput.clear();
            }
        } else {
            // Dismissing the success dialog also resets the list, since the upgraded skill may
            // have been replaced by a new entry.
            if (skillUpgradeConfirm && KeyInput.isAnyPressed()) {
                skillUpgradeConfirm = skillNoPoints = skillMaxed = false;
                KeyInput.clear();
                slots.reset();
            }
            slots.update();
            if (KeyInput.isPressed(8192)) {
                if (GameCanvas.previousScene == 15 || GameCanvas.previousScene == 16 || GameCanvas.previousScene == 18) {
                    GameCanvas.setScene(16);
                } else {
                    pushState(0);
                }
            } else if (KeyInput.isPressed(20480) || KeyInput.isHeld(20480)) {
                // stats[36] holds the available skill points, and the screen header shows the same
                // value.
                if (hero.stats[36] <= 0) {
                    skillNoPoints = true;
                    return;
                }
                // A negative next skill id means the skill has nothing to advance to, so no point
                // is spent.
                if (slots.currentItem().getNextSkillId() < 0) {
                    skillMaxed = true;
                    return;
                }
                // Each confirm spends one point and raises info[4]; when it reaches table column
                // 6, a type 2 entry built from column 2 replaces the old skill in every
                // equippedSlots position holding it. For example, with a max of 5, level 4 becomes
                // 5 and the skill is replaced.
                short maxLevel = GameData.table[slots.currentItem().getDataIndex()][6];
                --hero.stats[36];
                slots.currentItem().info[4]++;
                if (slots.currentItem().info[4] >= maxLevel) {
                    Entry newSkill = Entry.create((short) 2, GameData.table[slots.currentItem().getDataIndex()][2]);
                    for (int j = 0; j < hero.equippedSlots.length; ++j) {
                        if (hero.equippedSlots[j] == slots.currentItem()) {
                            hero.equippedSlots[j] = newSkill;
                        }
                    }
                    skillUpgradeConfirm = true;
                    KeyInput.clear();
                }
            }
        }
    }

    private static void drawSkills(Graphics g) {
        drawPanel(g, 5);
        UiLayout.drawText(g, new StringBuffer().append(player.stats[36]).toString(), 5, 13, 17, 14089984, -1, 13);
        int n = 6 + slots.rowOffset;
        short[] arr = {0, 0};
        UiLayout.drawHoverSprite(g, 5, n);
        for (int i = 0; i < Math.min(slots.visible(), slots.total()); i++) {
            short[] bounds = UiLayout.getBounds(5, i + 9);
            Rect textRect = new Rect(bounds[0] - UiLayout.offsetX, bounds[1] - UiLayout.offsetY, bounds[2], bounds[3]);
            // The level bar width is proportional to level over max; for example, an 80 wide
            // element at level 3 of 5 gets a 48 wide fill. The clip is reset to the full screen
            // first.
            short maxLevel = GameData.table[slots.getItem(i + slots.scrollIndex).getDataIndex()][6];
            short level = slots.getItem(i + slots.scrollIndex).info[4];
            if (maxLevel > 0) {
                // Thanh tiến độ kỹ năng
                int barWidth = bounds[2] * level / maxLevel;
                g.setClip(0, 0, 320, 240);
                g.setColor(16763648);
                g.fillRoundRect(bounds[0] - UiLayout.offsetX, bounds[1] - UiLayout.offsetY + 1, barWidth, bounds[3] - 2, 3, 3);
            }
            String label = new StringBuffer().append(slots.getItem(i + slots.scrollIndex).getName()).append(" ").append(level).append("/").append(maxLevel)
                    .toString();
            int rowOffset = slots.rowOffset;
            UiLayout.drawScrollingText(g, label, textRect, 14089984, -1);
        }
        // The description follows the list cursor and is trimmed before drawing.
        UiLayout.drawText(g, slots.currentItem().getDescription().trim(), 5, 4, 17, 14089984, -1, slots.getCurrentIndex());
        if (GameCanvas.heroActor.stats[37] == 0) {
            drawPanel(g, 14);
        } else {
            drawPanel(g, 15);
        }
        // Only one dialog is drawn, in the order success, then no points, then maxed.
        if (skillUpgradeConfirm) {
            GraphicsUtil.drawDialog(g, skillUpgradeText, (String) null, (String) null, 14089984, 0);
        } else if (skillNoPoints) {
            GraphicsUtil.drawDialog(g, skillNoPointsText, (String) null, (String) null, 14089984, 0);
        } else if (skillMaxed) {
            GraphicsUtil.drawDialog(g, skillMaxedText, (String) null, (String) null, 14089984, 0);
        }
    }

    private static void updateSettings() {
        // Keys 1 and 2 wrap the cursor over the three settings rows.
        if (KeyInput.isPressed(1)) {
            if (--settingsRow < 0) {
                settingsRow = settingsItems.length - 1;
            }
        } else if (KeyInput.isPressed(2)) {
            if (++settingsRow > settingsItems.length - 1) {
                settingsRow = 0;
            }
        } else if (KeyInput.isPressed(20480)) {
            // While the return dialog shows, confirm releases assets and goes to scene 2, and back
            // only closes the dialog.
            if (returnConfirm) {
                returnConfirm = false;
                GameCanvas.releaseAssets(true);
                GameCanvas.setScene(2);
            } else {
                switch (settingsRow) {
                    case -1:
                        Settings.enabled = !Settings.enabled;
                        if (!Settings.enabled) {
                            Menus.hide();
                        } else {
                            Menus.show(0);
                        }
                        break;
                    case 0:
                        // Zoom toggles in place; drawSettings shows "Lớn" when MapRenderer.zoom is
                        // 1 and "Nhỏ" otherwise.
                        GameCanvas.mapRenderer.updateZoom();
                        break;
                    case 1:
                        GameCanvas.setScene(9);
                        break;
                    case 2:
                        // Row 2 only opens the dialog; leaving waits for a second confirm.
                        returnConfirm = true;
                        break;
                    default:
                        break;
                }
            }
        } else if (KeyInput.isPressed(8192)) {
            if (returnConfirm) {
                returnConfirm = false;
            } else {
                pushState(0);
            }
        }
    }

    private static void drawSettings(Graphics g) {
        drawPanel(g, 7);
        // The dialog replaces the settings list instead of being drawn over it.
        if (returnConfirm) {
            GraphicsUtil.drawDialog(g, returnMenuText, "Chấp nhận", "Hủy", 14089984, 0);
        } else {
            UiLayout.drawText(g, "- Cài đặt -", 7, 3, 17, 240895, 0, 0);
            UiLayout.drawHoverSprite(g, 7, 4 + settingsRow);
            for (int i = 0; i < settingsItems.length; i++) {
                UiLayout.drawText(g, settingsItems[i], 7, 8 + i, 17, 14089984, -1, 0);
            }
            UiLayout.drawText(g, MapRenderer.zoom == 1 ? "Lớn" : "Nhỏ", 7, 12, 17, 14089984, -1, 0);
        }
    }

    public static final void setTradeMode(byte mode) {
        // Takes effect only when state 11 is next entered, since pushState reads tradeMode there.
        tradeMode = mode;
    }

    public static final byte getTradeMode() {
        return tradeMode;
    }

    private static void updateTrade() {
        // Any key dismisses the purchase dialog.
        if (buyDone) {
            if (KeyInput.isAnyPressed()) {
                buyDone = false;
            }
        } else if (insufficientFunds) {
            // Accepting the no-money dialog records where to return, closes the list, leaves for
            // scene 4 and calls SmsGame.selectItem(3).
            if (KeyInput.isPressed(20480)) {
                returnScene = GameCanvas.previousScene;
                GameCanvas.setScene(4);
                slots.close();
                returnFlag = true;
                SmsGame.selectItem((byte) 3, false);
                insufficientFunds = false;
            } else if (KeyInput.isPressed(8192)) {
                insufficientFunds = false;
            }
        } else if (buyMode) {
            // The count never drops below 1 and has no upper limit; the cost is recomputed each
            // frame, so value 40 with count 3 costs 120, which is refused when money is 100.
            if (KeyInput.isPressed(4) && buyCount > 1) {
                buyCount--;
            }
            if (KeyInput.isPressed(8)) {
                buyCount++;
            }
            int totalCost = slots.currentItem().getValue(false) * buyCount;
            if (KeyInput.isPressed(20480)) {
                if (totalCost > player.money) {
                    insufficientFunds = true;
                    return;
                } else {
                    buyMode = false;
                    buyDone = true;
                    // Money is deducted once; the item is then added buyCount times, through
                    // addItem for list 0 and addBagItem for list 1.
                    player.addMoney(-totalCost);
                    int j;
                    switch (tradeIndex) {
                        case 0:
                            for (j = 0; j < buyCount; ++j) {
                                player.addItem(slots.currentItem());
                            }
                            break;

                        case 1:
                            for (j = 0; j < buyCount; ++j) {
                                player.addBagItem(slots.currentItem());
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            // Back closes the buy popup and clears the count.
            if (KeyInput.isPressed(8192)) {
                buyMode = false;
                buyCount = 0;
            }
        } else {
            // Keys 4 and 8 switch between the two lists instead of moving the cursor during that
            // frame.
            if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
                tradeIndex = tradeIndex == 0 ? 1 : 0;
                slots.setMenu(tradeIndex == 0 ? 8 : 9, true);
            } else {
                slots.update();
            }
            // Key 8192 or 16 closes the list; the menu returns to scene 16 when it came from
            // there, and otherwise goes to scene 4.
            if (KeyInput.isPressed(8192) || KeyInput.isPressed(16)) {
                if (GameCanvas.previousScene == 16) {
                    slots.close();
                    GameCanvas.setScene(GameCanvas.previousScene);
                } else {
                    slots.close();
                    GameCanvas.setScene(4);
                }
            }
            // Confirm opens the buy popup with a count of 1 for the current item.
            if (KeyInput.isPressed(20480)) {
                buyCount = 1;
                buyMode = true;
            }
        }
    }

    private static void drawTrade(Graphics g) {
        drawPanel(g, 11);
        // The tab hover uses element 6 + tradeIndex; the row hover below uses 15 + rowOffset.
        int n = 6 + tradeIndex;
        short[] arr = {0, 0};
        UiLayout.drawHoverSprite(g, 11, n);
        UiLayout.drawSprite(g, 11, 10);
        UiLayout.drawSprite(g, 11, 12);
        UiLayout.drawText(g, new StringBuffer().append(player.money).toString(), 11, 20, 17, 14089984, -1, 20);
        Entry currentItem = null;
        int min = Math.min(slots.visible(), slots.total());
        n = 15 + slots.rowOffset;
        arr = new short[]{0, 0};
        UiLayout.drawHoverSprite(g, 11, n);
        int row = 0;
        while (row < min) {
            currentItem = slots.getItem(row + slots.scrollIndex);
            // Each row uses sprite 22+2row, name 23+2row and price 32+row.
            UiLayout.drawText(g, currentItem.getName(), 11, 23 + (row << 1), 0, 14089984, -1, 29);
            placeItemSprite(11, 22 + (row << 1), currentItem.getSpriteId());
            GameCanvas.drawSprite(g, itemSprite);
            UiLayout.drawText(g, new StringBuffer().append(currentItem.getValue(false)).toString(), 11, row + 32, 0, 14089984, -1, 32);
            ++row;
        }
        if (slots.total() > 0) {
            drawProgressBar(g, 11, 21, slots.total(), slots.visible(), slots.getCurrentIndex(), 0xFF0000);
        }
        if (slots.currentItem() != null) {
            UiLayout.drawText(g, slots.currentItem().getDescription(), 11, 14, 17, 14089984, -1, slots.getCurrentIndex());
        }
        if (buyMode) {
            drawPanel(g, 12);
            UiLayout.drawText(g, "Mua hàng", 12, 5, 17, 240895, -1, 5);
            UiLayout.drawText(g, slots.currentItem().getName(), 12, 7, 17, 14089984, -1, 7);
            UiLayout.drawText(g, new StringBuffer().append(buyCount).toString(), 12, 4, 17, 14089984, -1, 4);
            // Shows the same total that updateTrade charges.
            UiLayout.drawText(g, new StringBuffer().append(slots.currentItem().getValue(false) * buyCount).toString(), 12, 6, 17, 14089984, -1, 6);
        }
        if (buyDone) {
            GraphicsUtil.drawDialog(g, buySuccessText, (String) null, (String) null, 14089984, 0);
        } else if (insufficientFunds) {
            GraphicsUtil.drawDialog(g, noMoneyText, "Chấp nhận", "Hủy", 14089984, 0);
        }
    }

    private static void updateExchange() {
        // Any key dismisses the result dialog before normal input resumes.
        if (upgradeDone || upgradeFailed) {
            if (KeyInput.isAnyPressed()) {
                upgradeFailed = upgradeDone = false;
            }
        } else {
            // Back leaves for the previous scene but does not return, so a confirm pressed in the
            // same frame is still handled.
            if (KeyInput.isPressed(8192)) {
                slots.close();
                GameCanvas.setScene(GameCanvas.previousScene);
            }
            if (KeyInput.isPressed(20480)) {
                // Looks up the bag entry by the key drawExchange computed for the current row.
                Entry bagItem = (Entry)GameCanvas.heroActor.bagItems.get(new StringBuffer().append(selectedItemKey).toString());
                if (bagItem == null) {
                    return;
                }
                // Ten items are taken straight from info[2], and the reward for the absolute row
                // is paid; for example, 23 items become 13 and row 3 pays 125. An entry that
                // reaches zero is removed from bagItems.
                if (bagItem.getCount() >= 10) {
                    bagItem.info[2] -= 10;
                    GameCanvas.heroActor.addMoney(exchangeRewards[slots.rowOffset + slots.scrollIndex]);
                    if (bagItem.getCount() <= 0) {
                        GameCanvas.heroActor.bagItems.remove(new StringBuffer().append(selectedItemKey).toString());
                    }
                    upgradeDone = true;
                } else {
                    upgradeFailed = true;
                }
            }
            // The list moves after the confirm check, so a confirm acts on the row drawn last.
            slots.update();
        }
    }

    private static void drawExchange(Graphics g) {
        drawPanel(g, 13);
        // The hover uses element 9 + rowOffset and the highlight uses element 40 + rowOffset.
        int n = 9 + slots.rowOffset;
        short[] arr = {0, 0};
        UiLayout.drawHoverSprite(g, 13, n);
        UiLayout.drawSprite(g, 13, 40 + slots.rowOffset);
        Entry currentItem = null;
        int min = Math.min(slots.visible(), slots.total());
        int row = 0;
        while (row < min) {
            currentItem = slots.getItem(row + slots.scrollIndex);
            // Each row shows the name with "x10", the reward for its absolute row and the icon, in
            // elements 24+row, 31+row and 17+row.
            UiLayout.drawText(g, new StringBuffer().append(currentItem.getName()).append("x10").toString(), 13, row + 24, 0, 14089984, -1, -1);
            UiLayout.drawText(g, new StringBuffer().append(exchangeRewards[row + slots.scrollIndex]).toString(), 13, row + 31, 0, 14089984, -1, -1);
            placeItemSprite(13, row + 17, currentItem.getSpriteId());
            GameCanvas.drawSprite(g, itemSprite);
            ++row;
        }
        // The key is 0x1000 | info[1] of the current item, stored for updateExchange to use on
        // confirm.
        selectedItemKey = (short)(0x1000 | slots.currentItem().info[1]);
        Entry itemEntry = (Entry)GameCanvas.heroActor.bagItems.get(new StringBuffer().append(selectedItemKey).toString());
        short count = 0;
        // A missing bag entry shows a held count of 0.
        if (itemEntry != null) {
            count = itemEntry.getCount();
        }
        UiLayout.drawText(g, new StringBuffer().append(count).toString(), 13, 39, 0, 14089984, -1, -1);
        UiLayout.drawText(g, new StringBuffer().append(GameCanvas.heroActor.money).toString(), 13, 38, 0, 14089984, -1, -1);
        if (slots.total() > 0) {
            drawProgressBar(g, 13, 6, slots.total(), slots.visible(), slots.getCurrentIndex(), 0xFF0000);
        }
        if (upgradeDone) {
            GraphicsUtil.drawDialog(g, upgradeSuccessText, (String) null, (String) null, 14089984, 0);
        } else if (upgradeFailed) {
            GraphicsUtil.drawDialog(g, upgradeFailedText, (String) null, (String) null, 14089984, 0);
        }
    }

    public static final void drawOverlay(Graphics g) {
        // Draws every element of layout 10, whatever the menu state is.
        drawPanel(g, 10);
    }
}
