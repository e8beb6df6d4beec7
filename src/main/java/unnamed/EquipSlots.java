/*
 * Builds and scrolls the list of Entry rows a menu page shows. setMenu fills one Vector from the
 * hero's equipment, bag or skill slots, or with new Entries from the shop and material id tables,
 * and restores or zeroes that list's cursor. The cursor is scrollIndex (first row in view) plus
 * rowOffset (row inside the window), and their sum is the index read by currentItem and getItem.
 * update moves it on key presses, while clearSlot and reset pull it back inside the list when rows
 * go away.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

// EquipSlots: the scrolling entry list behind GameMenu's equipment, bag, shop, skill and exchange pages.
public final class EquipSlots {

    public static EquipSlots instance = new EquipSlots();

    // rows in view for lists 0..12
    private static final int[] windows = {3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 3, 0, 7};
    // equip slot types of lists 1..3 and the hero stats holding them in list 0
    private static final short[] slotTypes = {0, 1, 4};
    private static final int[] slotStats = {20, 21, 24};

    private Vector list = new Vector();
    private int menuId;
    /**
     * Per-list cursor memory, written for the list being left and read for the list being opened.
     */
    private int[] savedScroll = new int[13];
    private int[] savedRow = new int[13];
    public int scrollIndex;
    public int rowOffset;

    // 0 equipped pieces; 1-3 candidates (row 0 = back); 4-7 bag tabs; 8, 9 shop; 10 skills; 12 exchange
    public final void setMenu(int id, boolean reset) {
        // The old list's cursor is saved before menuId changes, so switching pages and coming back
        // with reset false lands on the same row.
        savedScroll[menuId] = scrollIndex;
        savedRow[menuId] = rowOffset;
        menuId = id;
        scrollIndex = reset ? 0 : savedScroll[id];
        rowOffset = reset ? 0 : savedRow[id];
        list.removeAllElements();
        PlayerActor hero = GameCanvas.heroActor;
        Enumeration e;
        switch (id) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    list.addElement(hero.equipItems.get(String.valueOf(hero.stats[slotStats[i]])));
                }
                break;
            case 1:
            case 2:
            case 3:
                list.addElement(null);
                for (e = hero.equipItems.elements(); e.hasMoreElements(); ) {
                    Entry item = (Entry) e.nextElement();
                    // Candidates must match the slot's type, be usable by the hero and not already
                    // be worn.
                    if (item.getSlotType() == slotTypes[id - 1] && hero.canUseItem(item) && !hero.isEquippedItem(item)) {
                        list.addElement(item);
                    }
                }
                break;
            case 5:
                for (e = hero.equipItems.elements(); e.hasMoreElements(); ) {
                    Entry item = (Entry) e.nextElement();
                    if (!hero.isEquippedItem(item) && item.getUid() != Navigator.storedWeapon) {
                        list.addElement(item);
                    }
                }
                break;
            case 4:
            case 6:
            case 7:
                // bag tabs: 0 usable, 1 gems, 2 and up materials and the rest
                for (e = hero.bagItems.elements(); e.hasMoreElements(); ) {
                    Entry item = (Entry) e.nextElement();
                    // Slot types above 2 all fall into tab 2, so list 4 shows tab 0, list 6 tab 1
                    // and list 7 tab 2; an item of slot type 5 appears only in list 7.
                    int tab = Math.min(item.getSlotType(), 2);
                    if (tab == (id == 4 ? 0 : id - 5)) {
                        list.addElement(item);
                    }
                }
                break;
            case 8:
                addAll((short) 0, GameData.shopEquip);
                break;
            case 9:
                addAll((short) 1, GameData.shopItems);
                break;
            case 10:
                for (int i = 0; i < hero.equippedSlots.length; i++) {
                    list.addElement(hero.equippedSlots[i]);
                }
                break;
            case 12:
                addAll((short) 1, GameData.materials);
                break;
        }
        // Pulls the cursor onto the last row when the list shrank: with 2 rows and a window of 4
        // this gives scrollIndex 0 and rowOffset 1; an empty list gives 0 and 0.
        if (getCurrentIndex() >= list.size()) {
            scrollIndex = Math.max(0, list.size() - visible());
            rowOffset = Math.max(0, list.size() - 1 - scrollIndex);
        }
    }

    private void addAll(short kind, short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            list.addElement(Entry.create(kind, ids[i]));
        }
    }

    // rebuild the list, keeping the cursor
    public final void reset() {
        // The current cursor is saved and then restored for the same id, so only the list contents
        // change.
        setMenu(menuId, false);
    }

    /**
     * The cursor is not saved here, so the next setMenu stores 0, 0 as this list's position.
     */
    public final void close() {
        list.removeAllElements();
        scrollIndex = 0;
        rowOffset = 0;
    }

    // drop the row whose count reached 0
    public final void clearSlot(int index) {
        list.removeElementAt(index);
        if (getCurrentIndex() >= list.size()) {
            scrollIndex = Math.max(0, list.size() - visible());
            rowOffset = Math.max(0, list.size() - 1 - scrollIndex);
        }
    }

    // up/down (wrapping); true when the highlighted row changed
    public final boolean update() {
        int old = getCurrentIndex();
        int n = list.size();
        if (n > 0 && KeyInput.isPressed(1)) {
            if (rowOffset > 0) {
                rowOffset--;
            } else if (scrollIndex > 0) {
                scrollIndex--;
            } else {
                // Moving up from the first row wraps to the last one: with 5 rows and a window of
                // 3, scrollIndex becomes 2 and rowOffset 2, index 4.
                scrollIndex = Math.max(0, n - visible());
                rowOffset = n - 1 - scrollIndex;
            }
        } else if (n > 0 && KeyInput.isPressed(2)) {
            // Moving down from the last row wraps back to the top.
            if (old >= n - 1) {
                scrollIndex = 0;
                rowOffset = 0;
            } else if (rowOffset < visible() - 1) {
                rowOffset++;
            } else {
                scrollIndex++;
            }
        }
        return getCurrentIndex() != old;
    }

    // the highlighted entry; shop rows give a fresh Entry on every call (each purchase stores its own)
    public final Entry currentItem() {
        Entry e = getItem(getCurrentIndex());
        if (e != null && (menuId == 8 || menuId == 9)) {
            // The copy starts at the definition's start level with a count of 0, and the shop row
            // itself stays unchanged.
            return Entry.create(e.info[0], e.info[1]);
        }
        return e;
    }

    public final Entry getItem(int index) {
        // Indices past the end give null, as does the back row of lists 1 to 3.
        return index < list.size() ? (Entry) list.elementAt(index) : null;
    }

    public final int getCurrentIndex() {
        return scrollIndex + rowOffset;
    }

    public final int total() {
        return list.size();
    }

    public final int visible() {
        return windows[menuId];
    }
}
