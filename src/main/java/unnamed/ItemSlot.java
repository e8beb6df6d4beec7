package unnamed;

// ItemSlot: one quest record (loaded by PlayerStats.init); ItemSlot.all is indexed by quest id.
public class ItemSlot {

    public static ItemSlot[] all;

    // 0 not accepted, 1 accepted, 99 done but not handed in, 100 handed in
    public short status;
    // 0 main quest, otherwise side quest
    public byte kind;
    public String title;
    // '|' breaks a line
    public String description;
    // '#' forces a line break
    public String startText;
    public String finishText;
    // stat index (1, 3, 4, 5, 14 money, 19 level, 35 exp) or -32768 for none
    public short rewardType1;
    public int rewardValue1;
    public short rewardType2;
    public int rewardValue2;
    // bag item id (or -32768) and count; equipment id (or -32768) and count
    public short rewardItem;
    public int rewardItemCount;
    public short rewardEquip;
    public int rewardEquipCount;
}
