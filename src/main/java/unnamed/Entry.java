package unnamed;

// Entry: one equipment piece (kind 0), bag item (kind 1) or skill (kind 2) of the hero.
// Only info[] (+ extraFields) is saved; everything else comes from the GameData tables.
public final class Entry {

    // [0] kind, [1] type id, [2] count, [3] uid (equipment) / bag key 0x1000|id (items), [4] level, [5] max level
    public short[] info;
    // stat bonuses at the current level (derived by init(), saved with skills)
    public short[] extraFields;

    public static final Entry create(short kind, short id) {
        Entry e = new Entry();
        short[] a = GameData.attrs[kind][GameData.row(kind, id)];
        // Equipment starts with uid -1 until setUid gives it one. Bag items use 0x1000|id as their
        // bag key, so id 5 gives 0x1005. The count starts at 0, and level and max level come from
        // attribute columns 5 and 6.
        e.info = new short[]{kind, id, 0, (short) (kind == 1 ? 0x1000 | id : -1), a[5], a[6]};
        e.init();
        return e;
    }

    public static final boolean isSameType(Entry a, Entry b) {
        // Compares only kind and type id, so two copies at different levels or with different uids
        // still match.
        return a.info[0] == b.info[0] && a.info[1] == b.info[1];
    }

    // gems used up by one forge attempt
    public static final int resetCache() {
        return 1;
    }

    private int row() {
        return GameData.row(info[0], info[1]);
    }

    public final void init() {
        int r = row();
        short[] base = GameData.bonuses[info[0]][r];
        short[] gain = getStatsAt(info[4]);
        extraFields = new short[base.length];
        for (int i = 0; i < base.length; i++) {
            extraFields[i] = (short) (base[i] + gain[i]);
        }
    }

    public final void setLevel(short level) {
        info[4] = level;
    }

    public final short getUid() {
        return info[3];
    }

    public final void setUid(int uid) {
        // Uids are kept as shorts, so a value above 32767 wraps around.
        info[3] = (short) uid;
    }

    public final String getName() {
        return GameData.names[info[0]][row()];
    }

    public final String getDescription() {
        return GameData.texts[info[0]][row()];
    }

    public final short getCount() {
        return info[2];
    }

    // buy price (0 = not for sale), or the sell price: half of it
    public final int getValue(boolean sell) {
        int price = getAttribute(1);
        // Integer halving: a price of 7 sells for 3.
        return sell ? price / 2 : price;
    }

    // equipment: 0 weapon, 1 armour, 2, 3, 4 jewellery (stats 20..24); bag item: bag tab
    public final short getSlotType() {
        return getAttribute(3);
    }

    public final short getSubType() {
        return getAttribute(4);
    }

    // columns: 0 icon, 1 price, 2 required level / next skill id, 3 slot type, 4 subtype,
    // 5 start level, 6 max level, 7 gem id
    public final short getAttribute(int idx) {
        return GameData.attrs[info[0]][row()][idx];
    }

    public final short[] getBonuses() {
        // extraFields can be null when only info[] was restored, so it is rebuilt on first use.
        if (extraFields == null) {
            init();
        }
        return extraFields;
    }

    // forge gain of the given level over the start level
    public final short[] getStatsAt(int level) {
        short[] step = GameData.steps[info[0]][row()];
        short[] gain = new short[step.length];
        for (int i = 0; i < step.length; i++) {
            // The gain is linear in levels above the start level. For example, step 3, level 5 and
            // start level 2 give 9, and the gain is 0 at the start level.
            gain[i] = (short) (step[i] * (level - getAttribute(5)));
        }
        return gain;
    }

    public final short getLevel() {
        return info[4];
    }

    public final boolean isMaxed() {
        // Uses the max level copied into info[5] when the entry was created.
        return info[4] >= info[5];
    }

    public final int getSuccessChance(int nextLevel) {
        // The table is indexed by the target level, so nextLevel must lie within it.
        return GameData.chances[nextLevel];
    }

    public final void upgrade() {
        info[4]++;
        // Nothing here checks isMaxed, so callers have to.
        init();
    }

    // forge failure: back to the start level
    public final void resetLevel() {
        info[4] = getAttribute(5);
        init();
    }

    // equipment: id of its forge gem; bag item / skill: own id
    public final int getId() {
        return info[0] == 0 ? getAttribute(7) : info[1];
    }

    public final int getSpriteId() {
        return getAttribute(0);
    }

    public final String getSuitCode() {
        return GameData.suits[info[0]][row()];
    }

    public final int getDataIndex() {
        return row();
    }

    // skill: id of the skill it turns into at max level, -1 for a top skill
    public final int getNextSkillId() {
        return getAttribute(2);
    }
}
