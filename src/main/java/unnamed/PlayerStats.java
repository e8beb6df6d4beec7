package unnamed;

import java.io.DataInputStream;

// PlayerStats: the story flags, the quests and the event-script interpreter (scene 16); an instance is
// one running script (/bin/quests.bin global, /bin/events.bin per map).
public class PlayerStats {

    // script commands: opcode, then its arguments (shorts)
    private static final int END = 0;          //
    private static final int DIALOG = 1;       // type, actor (-1 none), side, portrait (-1 none), text
    private static final int QUESTION = 2;     // question
    private static final int CAMERA_PAN = 3;   // x, y (screen centre px, -1 = the hero's), speed px/frame
    private static final int TASK_MENU = 4;    // chain (1-based)
    private static final int CUTSCENE = 5;     // focus actor
    private static final int MOVE_ACTOR = 6;   // actor, x, y (px, -1 = keep), wait
    private static final int ANIMATE_ACTOR = 7; // actor, action, wait
    private static final int TELEPORT = 8;     // map, x, y, direction
    private static final int SET_FLAG = 9;     // flag, op (0 set, 1 add), value
    private static final int SET_QUEST = 10;   // quest, op (0 set, 1 add), value
    private static final int COUNTDOWN = 11;   // seconds (0 = stop), paused
    private static final int POPUP = 12;       // type, popup text
    private static final int OPEN_MENU = 13;   // menu state, trade mode
    private static final int SAVE = 14;        //
    private static final int IF = 15;          // condition kind, a, b, shorts to skip when false
    private static final int JUMP = 16;        // shorts to skip
    private static final int JOIN_HERO = 17;   // (none) the second hero joins: his starting weapon is stored for him

    public static short[] flags;
    // 0 kept on a new game, 1 cleared on a new game, 2 also cleared on every map load
    public static byte[] flagKinds;
    public static boolean busy;
    public static int freezeTicks;
    public static int stunTicks;
    // the running script, null when none
    public static PlayerStats effectSource;
    // the running script waits (scene 4 or a map load) and resumes in scene 16
    public boolean finished;
    private short[] code;
    private int pc;
    // the running script asked for a map change and must survive the load
    private static boolean teleporting;

    // current map: dialog texts and their signs (pos, type, value), popup texts, event scripts
    public static String[] dialogTexts;
    public static short[][] dialogSignTable;
    public static String[] popupTexts;
    public static short[][] eventData;

    private static DataInputStream open(String path) {
        // Any Class serves for getResourceAsStream; the leading slash makes the path absolute from
        // the resource root.
        return new DataInputStream("".getClass().getResourceAsStream(path));
    }

    // s16 n + n x s8 flag kinds; s16 quests, each s8 kind, UTF title, description, start, finish text,
    // s16 type1, s32 value1, s16 type2, s32 value2, s16 item, s16 count, s16 equip, s16 count;
    // s16 chains, each shorts quest ids
    public static final void init() {
        try {
            DataInputStream in = open("/bin/quests.bin");
            flags = new short[in.readShort()];
            flagKinds = new byte[flags.length];
            for (int i = 0; i < flagKinds.length; i++) {
                flagKinds[i] = in.readByte();
            }
            ItemSlot.all = new ItemSlot[in.readShort()];
            for (int i = 0; i < ItemSlot.all.length; i++) {
                ItemSlot q = ItemSlot.all[i] = new ItemSlot();
                q.kind = in.readByte();
                q.title = in.readUTF();
                q.description = in.readUTF();
                q.startText = in.readUTF();
                q.finishText = in.readUTF();
                q.rewardType1 = in.readShort();
                q.rewardValue1 = in.readInt();
                q.rewardType2 = in.readShort();
                q.rewardValue2 = in.readInt();
                q.rewardItem = in.readShort();
                q.rewardItemCount = in.readShort();
                q.rewardEquip = in.readShort();
                q.rewardEquipCount = in.readShort();
            }
            TaskChain.chains = new TaskChain[in.readShort()];
            for (int i = 0; i < TaskChain.chains.length; i++) {
                TaskChain c = TaskChain.chains[i] = new TaskChain();
                short[] ids = GraphicsUtil.readShorts(in);
                c.count = ids.length;
                // At least 3 slots are allocated and any padding stays 0; count holds the real
                // number of quests.
                c.questIds = new short[Math.max(3, ids.length)];
                System.arraycopy(ids, 0, c.questIds, 0, ids.length);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // s8 maps, s32 offset[maps+1] (from the end of the table); per map: s16 dialogs, each UTF text +
    // shorts signs; s16 popups, each UTF; s16 scripts, each shorts code
    public static final void loadMapData(int map) {
        // A script that teleported keeps running after the load. The flag is cleared so the next
        // load drops any script.
        if (!teleporting) {
            effectSource = null;
        }
        teleporting = false;
        try {
            DataInputStream in = open("/bin/events.bin");
            // The map count byte is followed by count+1 offsets. With 3 maps that is 4 ints, 17
            // bytes of table, and the offsets count from that point.
            int[] offsets = new int[in.readByte() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }
            in.skipBytes(offsets[map]);
            dialogTexts = new String[in.readShort()];
            dialogSignTable = new short[dialogTexts.length][];
            for (int i = 0; i < dialogTexts.length; i++) {
                dialogTexts[i] = in.readUTF();
                dialogSignTable[i] = GraphicsUtil.readShorts(in);
            }
            popupTexts = new String[in.readShort()];
            for (int i = 0; i < popupTexts.length; i++) {
                popupTexts[i] = in.readUTF();
            }
            eventData = new short[in.readShort()][];
            for (int i = 0; i < eventData.length; i++) {
                eventData[i] = GraphicsUtil.readShorts(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Trigger fields of an actor record: [18] kind (1 the hero's feet touch the rect [10..13], 2 the hero
    // presses fire inside it, 3 the actor is defeated, 4 always), [19] script, [20..22] and [23..25] two
    // conditions (kind, a, b). Called once a frame in scene 4; starts the first script whose trigger fires.
    public static final void checkTriggers() {
        PlayerActor hero = GameCanvas.heroActor;
        // No trigger fires outside scene 4, while a script runs, during a cutscene group, or when
        // the hero's stat 0 is 0 or less.
        if (GameCanvas.scene != 4 || effectSource != null || GameCanvas.cutsceneGroup >= 0 || hero.stats[0] <= 0) {
            return;
        }
        short[] d = SpriteDefs.actorData;
        // Positions are 8.8 fixed point, so >>8 gives pixels.
        int hx = hero.posX >> 8;
        int hy = hero.posY >> 8;
        for (int i = 0; i < SpriteDefs.actorCount; i++) {
            int o = SpriteDefs.actorOffsets[i];
            // The rect bounds are inclusive on all sides.
            boolean inside = hx >= d[o + 10] && hx <= d[o + 12] && hy >= d[o + 11] && hy <= d[o + 13];
            boolean fired;
            switch (d[o + 18]) {
                case 1:
                    fired = inside;
                    break;
                case 2:
                    fired = inside && KeyInput.isPressed(16384);
                    break;
                case 3: {
                    short slot = GameCanvas.actorSlots[i];
                    // An active actor counts as defeated when stats[1] is positive and stats[0] is
                    // at or below 0. An inactive one counts as defeated through bit 0x2 of record
                    // field 2.
                    fired = slot >= 0 ? GameCanvas.actors[slot].stats[1] > 0 && GameCanvas.actors[slot].stats[0] <= 0
                            : (d[o + 2] & 2) != 0;
                    break;
                }
                case 4:
                    fired = true;
                    break;
                default:
                    fired = false;
                    break;
            }
            // Both conditions must hold. Actors are checked in order, and only the first match
            // starts, one script per frame.
            if (fired && test(d[o + 20], d[o + 21], d[o + 22]) && test(d[o + 23], d[o + 24], d[o + 25])) {
                PlayerStats s = new PlayerStats();
                s.code = eventData[d[o + 19]];
                effectSource = s;
                busy = true;
                if (GameCanvas.currentMap != 17) {
                    hero.setAction(0, -1, true);
                }
                // Clears keys so the press that fired the trigger does not carry into the script's
                // first dialog or menu.
                KeyInput.clear();
                GameCanvas.setScene(16);
                return;
            }
        }
    }

    // condition kinds: 0 true, 1 flag[a] == b, 2 flag[a] != b, 3 quest a status == b, 4 status != b,
    // 5 answer of question a == b
    private static boolean test(int kind, int a, int b) {
        switch (kind) {
            case 1:
                return flags[a] == b;
            case 2:
                return flags[a] != b;
            case 3:
                return ItemSlot.all[a].status == b;
            case 4:
                return ItemSlot.all[a].status != b;
            case 5:
                return SpriteDefs.selectionState[a] == b;
            default:
                return true;
        }
    }

    // scene 16: runs the script until a command switches scene or waits, or to its end (then scene 4)
    public static final void tick() {
        PlayerStats s = effectSource;
        if (s == null) {
            GameCanvas.setScene(4);
            return;
        }
        busy = true;
        s.finished = false;
        // pc lives in the instance, so after a yield the next tick resumes at the following
        // command.
        while (s.pc < s.code.length) {
            if (s.step()) {
                return;
            }
        }
        effectSource = null;
        GameCanvas.setScene(4);
    }

    // runs one command; true when the script yields
    private boolean step() {
        short[] c = code;
        // Each case advances pc past its own arguments, so the next read is always an opcode.
        int op = c[pc++];
        switch (op) {
            case DIALOG:
                GameCanvas.dialogType = c[pc];
                GameCanvas.dialogActorRef = c[pc + 1];
                GameCanvas.dialogSide = c[pc + 2];
                GameCanvas.dialogPortrait = c[pc + 3];
                GameCanvas.dialogIndex = c[pc + 4];
                pc += 5;
                GameCanvas.setScene(15);
                return true;
            case QUESTION:
                GameCanvas.questionIndex = (byte) c[pc++];
                GameCanvas.setScene(18);
                return true;
            case CAMERA_PAN:
                // -1 takes the hero's pixel position; every target is stored in 8.8, like the
                // speed.
                GameCanvas.panTargetX = (c[pc] < 0 ? GameCanvas.heroActor.posX >> 8 : c[pc]) << 8;
                GameCanvas.panTargetY = (c[pc + 1] < 0 ? GameCanvas.heroActor.posY >> 8 : c[pc + 1]) << 8;
                GameCanvas.panSpeed = c[pc + 2] << 8;
                pc += 3;
                GameCanvas.setScene(17);
                return true;
            case TASK_MENU:
                GameCanvas.taskChainIndex = c[pc++];
                GameCanvas.setScene(14);
                return true;
            case CUTSCENE: {
                int id = c[pc++];
                GameCanvas.cutsceneActor = id;
                GameCanvas.cutsceneFocus = GameCanvas.getOrActivateActor(id);
                GameCanvas.cutsceneGroup = GameCanvas.findGroupOfId(id);
                GameCanvas.cutsceneStep = -1;
                GameCanvas.setScene(19);
                return true;
            }
            case MOVE_ACTOR: {
                Entity e = GameCanvas.getOrActivateActor(c[pc]);
                e.moveToX = c[pc + 1] < 0 ? e.posX : c[pc + 1] << 8;
                e.moveToY = c[pc + 2] < 0 ? e.posY : c[pc + 2] << 8;
                // An actor already frozen is not counted again; the same rule applies to
                // stunTicks.
                if (!e.frozen) {
                    e.frozen = true;
                    freezeTicks++;
                }
                pc += 4;
                // After pc += 4, c[pc-1] is the wait flag. When it is 0, waitInWorld is not
                // called.
                return c[pc - 1] != 0 && waitInWorld();
            }
            case ANIMATE_ACTOR: {
                Entity e = GameCanvas.getOrActivateActor(c[pc]);
                e.setAction(c[pc + 1]);
                if (!e.stunned) {
                    e.stunned = true;
                    stunTicks++;
                }
                pc += 3;
                return c[pc - 1] != 0 && waitInWorld();
            }
            case TELEPORT:
                // Set before teleport so loadMapData keeps this script. pc is advanced first so
                // the script resumes after this command.
                teleporting = true;
                finished = true;
                pc += 4;
                GameCanvas.teleport(c[pc - 4], c[pc - 3], c[pc - 2], c[pc - 1], true);
                return true;
            case SET_FLAG:
                // Op 0 sets and any other op adds: flag 7, op 1 and value 2 turn 3 into 5. The
                // short cast wraps on overflow.
                flags[c[pc]] = (short) (c[pc + 2] + (c[pc + 1] == 0 ? 0 : flags[c[pc]]));
                pc += 3;
                return false;
            case SET_QUEST: {
                ItemSlot q = ItemSlot.all[c[pc]];
                q.status = (short) (c[pc + 2] + (c[pc + 1] == 0 ? 0 : q.status));
                pc += 3;
                return false;
            }
            case COUNTDOWN:
                // Converts seconds to milliseconds; 0 or a negative value turns the countdown off.
                GameCanvas.counter = c[pc] * 1000;
                GameCanvas.countdownActive = c[pc] > 0;
                GameCanvas.countdownPaused = c[pc + 1] != 0;
                pc += 2;
                return false;
            case POPUP:
                // shown from the next frame; a modal popup (type 2) holds the script until a key is pressed
                GameCanvas.showPopup((byte) c[pc], popupTexts[c[pc + 1]], (short) 240);
                pc += 2;
                return true;
            case OPEN_MENU:
                // The trade mode is set before the state is pushed.
                GameMenu.setTradeMode((byte) c[pc + 1]);
                GameMenu.pushState(c[pc]);
                pc += 2;
                GameCanvas.setScene(20);
                GameMenu.menuIndex = 0;
                KeyInput.clear();
                return true;
            case SAVE:
                GameCanvas.saveActorStates(GameCanvas.currentMap);
                // Writes the same state to both save records.
                SaveManager.saveGame("CL_GAME_TL", 1);
                SaveManager.saveGame("CL_GAME_RL", 1);
                return false;
            case IF:
                // The skip count is taken from just after the four arguments. IF 1,5,0,3 skips the
                // next 3 shorts unless flag 5 is 0.
                pc += 4;
                if (!test(c[pc - 4], c[pc - 3], c[pc - 2])) {
                    pc += c[pc - 1];
                }
                return false;
            case JUMP:
                // The +1 steps past the argument itself, so the offset counts from the next
                // command. JUMP 0 does nothing.
                pc += c[pc] + 1;
                return false;
            case JOIN_HERO: {
                // The uid is read only after addItem, because create leaves equipment uids at -1.
                Entry weapon = Entry.create((short) 0, GameData.startItems[1][0]);
                GameCanvas.heroActor.addItem(weapon);
                Navigator.storedWeapon = weapon.getUid();
                return false;
            }
            default:
                // END and any unknown opcode finish the script.
                pc = c.length;
                return false;
        }
    }

    // waits in scene 4 for the scripted moves/animations; updateWorld comes back to scene 16
    private boolean waitInWorld() {
        // With no actor still frozen or stunned, the script continues without yielding.
        if (freezeTicks <= 0 && stunTicks <= 0) {
            return false;
        }
        finished = true;
        GameCanvas.setScene(4);
        return true;
    }

    public static final boolean continueFreeze() {
        return freezeTicks > 0;
    }

    public static final boolean continueStun() {
        return stunTicks > 0;
    }

    public static final Entity getDialogActorFor(short ref) {
        return ref < 0 ? null : GameCanvas.getOrActivateActor(ref);
    }

    // quests accepted and not handed in (status 1..99)
    public static final int[] activeQuestIds() {
        int n = 0;
        for (int i = 0; i < ItemSlot.all.length; i++) {
            // Two passes: the first sizes the array and the second fills it. Null quest slots are
            // skipped.
            if (ItemSlot.all[i] != null && ItemSlot.all[i].status >= 1 && ItemSlot.all[i].status <= 99) {
                n++;
            }
        }
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < ItemSlot.all.length; i++) {
            if (ItemSlot.all[i] != null && ItemSlot.all[i].status >= 1 && ItemSlot.all[i].status <= 99) {
                ids[n++] = i;
            }
        }
        return ids;
    }

    public static final void claimQuestReward(int questId) {
        ItemSlot q = ItemSlot.all[questId];
        PlayerActor hero = GameCanvas.heroActor;
        applyReward(hero, q.rewardType1, q.rewardValue1);
        applyReward(hero, q.rewardType2, q.rewardValue2);
        // -32768 (Short.MIN_VALUE) marks "no reward" here, as it does for the stat reward types.
        if (q.rewardItem != -32768) {
            for (int i = 0; i < q.rewardItemCount; i++) {
                hero.addBagItem(Entry.create((short) 1, q.rewardItem));
            }
        }
        if (q.rewardEquip != -32768) {
            for (int i = 0; i < q.rewardEquipCount; i++) {
                hero.addItem(Entry.create((short) 0, q.rewardEquip));
            }
        }
    }

    // stat rewards: 14 money, 19 levels, otherwise added to that stat (1 max HP, 3 max MP, 4, 5, 35 exp)
    private static void applyReward(PlayerActor hero, short type, int value) {
        switch (type) {
            case -32768:
                break;
            case 14:
                hero.addMoney(value);
                break;
            case 19:
                hero.setLevel(hero.stats[19] + value);
                break;
            default:
                // The type must be a valid stats index; the value is added without any clamping.
                hero.stats[type] += value;
                break;
        }
    }
}
