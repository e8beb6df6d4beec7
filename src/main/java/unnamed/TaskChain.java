package unnamed;

// TaskChain: the quests a quest giver lists in the task menu (scene 14), loaded by PlayerStats.init.
public class TaskChain {

    // indexed by GameCanvas.taskChainIndex - 1
    public static TaskChain[] chains;

    // quest ids in display order, padded to at least 3 entries (the list reads 3 rows ahead)
    public short[] questIds;
    /**
     * May be smaller than questIds.length, which padding can raise.
     */
    public int count;
}
