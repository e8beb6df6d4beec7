package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Entity: one actor shell of GameCanvas.actors, built from a per-map actor record (SpriteDefs.actorData):
 * life cycle, record flags, 8.8 tile physics with gravity, hit boxes and damage, stats and levels.
 * Base of PlayerActor, Enemy and MovingActor; plain Entities are NPCs and other passive actors.
 */
public class Entity {
    // flag words: bit 31 selects mode (record flags), bit 30 selects flags (runtime events)
    private static final int FACE_LEFT = 0x80000001;
    /**
     * Bit 30 set and bit 31 clear make the value positive, so it acts on flags; hasFlag and
     * setFlag mask off both top bits.
     */
    private static final int INIT_EVENT = 0x40080000;
    private static final int HIT = 0x40100000;
    private static final int RISING = 0x40400000;
    private static final int STRUCK = 0x40800000;
    private static final int FLYING = 0x80000100;

    /**
     * Speeds are 8.8 fixed point, with 256 = 1 px per tick. Gravity adds 0.75 px per tick and the
     * fall is capped at 12 px per tick.
     */
    private static final int GRAVITY = 192;
    private static final int MAX_FALL = 3072;
    private static final int HERO_WALK = 1024;
    private static final int HERO_AIR = 2048;
    private static final int HERO_JUMP = 1792;
    private static final int HERO_HIGH_JUMP = 2048;
    private static final int HURT_SPEED = 384;
    private static final int SHOT_SPEED = 1536;
    private static final int PUSH_SPEED = 512;

    // base-stat rows for applyBaseStat (param 0x4000|26): {max HP, attack, defence, crit %} at level 0
    private static final short[][] BASE_STATS = {
            {30, 6, 1, 0}, {60, 10, 3, 5}, {120, 16, 6, 5}, {250, 24, 10, 10}, {600, 35, 15, 10}, {1500, 50, 25, 15}
    };

    // hero stats per level: {stat index, value at level 0, gain per level}
    private static final short[][] HERO_BASE = {{1, 80, 20}, {3, 40, 10}, {4, 7, 3}, {5, 2, 1}, {6, 5, 0}};

    // record offsets saved across map changes (saveActorStates), and no stats
    private static final byte[][] SAVED_LAYOUT = {{2, 3, 7, 8, 9}, null};

    // scratch rects {x1, y1, x2, y2} for the subclasses and GameCanvas
    public static short[] rectA = new short[4];
    public static short[] rectB = new short[4];
    public static short[] bounds = new short[4];
    public static short[] scratchRect = new short[4];

    // Entity's own scratch rects (spawn/setAction/canTarget must not touch rectA)
    private static final short[] boxA = new short[4];
    private static final short[] boxB = new short[4];
    private static final short[] colBox = new short[4];

    // number of active shells (GameCanvas resets it per scene)
    public static int globalCounter;

    // ticks the hero has spent since the last teleport / map entry
    public static int transitionTimer;

    // HP at which an enemy spawns its linked actor
    public short summonHp;

    // set by GameCanvas when play starts
    public static boolean locked;

    // template record of the actor spawn() is creating
    private static int pendingTemplate;

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int fallSpeed = 256;

    public boolean onGround;
    public boolean onPlatform;
    public boolean inAir;
    public boolean collided;
    public boolean blocked;
    public boolean blockedSide;
    public boolean hitWallSide;
    public boolean hitFloor;
    public boolean onLedge;
    public boolean canFall;

    public Entity pushTarget;
    public int pushSides;
    public int pushOffset;

    public AnimatedSprite sprite;
    public AnimatedSprite overlaySprite;
    public boolean showOverlay;

    // body box in world px as of the last tick (Enemy tests it against the view)
    public short[] bodyBox = new short[4];

    public short[] stats;
    public int[] counters;
    public int lifetime;
    public int flags;
    public int mode;
    public int hitMask;
    public int phase;
    public int timer;
    public int stateTimer;
    public int action;
    public int typeId;
    public int actorId = -1;
    public int listIndex;
    public int cutsceneSlot;
    public int zOrder;
    public int tint;
    public int frameIndex;
    public int speed;
    public int spriteId = -1;
    public int parentIndex;
    public int invincibleTimer;
    public boolean dying;
    public boolean skipHurtAnim;
    public boolean frozen;
    public boolean stunned;
    public int moveToX;
    public int moveToY;
    public boolean dirty;
    public boolean critHit;
    public boolean[] immune;
    public int groupType;
    public short[] linkedActors;
    public short moveSpeed;
    public int targetIndex;
    public String levelText = "";
    public int swapTicks;
    public Vector messageQueue;

    private int recordIndex;
    private boolean linked;
    private int prevX;
    private int hitStop;
    private boolean shakeSide;
    private int messageTicks;
    private int cutsceneKey;
    private int cutsceneSeen;
    private int fromX;
    private int fromY;

    public Entity() {
        stats = new short[40];
        counters = new int[4];
        immune = new boolean[1];
        linkedActors = new short[1];
        messageQueue = new Vector();
        tint = -1;
        cutsceneSlot = -1;
        listIndex = -1;
        cutsceneKey = -1;
    }

    // ---- life cycle ----

    // read record actorIndex (or the spawn template when -1); false for a disabled record unless forced
    public boolean init(short slot, int actorIndex, boolean force) {
        // actorIndex -1 is used only through spawn, which sets pendingTemplate first.
        int rec = actorIndex >= 0 ? actorIndex : pendingTemplate;
        short[] d = SpriteDefs.actorData;
        int off = SpriteDefs.actorOffsets[rec];
        // Record word 2 bit 2 marks a disabled record; deactivate(false) sets it.
        if ((d[off + 2] & 2) != 0 && !force) {
            return false;
        }
        listIndex = slot;
        actorId = actorIndex;
        recordIndex = rec;
        typeId = d[off];
        groupType = d[off + 1];
        spriteId = d[off + 1];
        // Masked so a negative short does not sign-extend into the high mode bits.
        mode = d[off + 2] & 0xFFFF;
        frameIndex = d[off + 3];
        zOrder = d[off + 4];
        action = d[off + 5];
        speed = d[off + 7];
        // Record positions are in px; the shell keeps 8.8.
        posX = prevX = d[off + 8] << 8;
        posY = d[off + 9] << 8;
        resetMotion();
        flags = 0;
        phase = 0;
        timer = 0;
        stateTimer = 0;
        lifetime = 0;
        cutsceneSlot = -1;
        cutsceneKey = -1;
        frozen = false;
        stunned = false;
        critHit = false;
        hitStop = 0;
        pushTarget = null;
        pushSides = 0;
        sprite = null;
        if (spriteId >= 0 && SpriteDefs.resourceSlots[spriteId] != null) {
            sprite = new AnimatedSprite(SpriteDefs.resourceSlots[spriteId], 0, 0, action);
            syncMirror();
        }
        // onGround is valid before the first tick.
        probeGround();
        linked = true;
        // Counted up here and down in deactivate(); spawn refuses when it reaches actors.length.
        globalCounter++;
        return true;
    }

    // after a successful init
    public void activate() {
        reset();
    }

    // re-init hook (PlayerActor, Enemy): the first update afterwards reads the parameters
    public void reset() {
        setFlag(INIT_EVENT);
    }

    // after GameCanvas took the shell off the active list
    public void deactivate() {
        linked = false;
        globalCounter--;
        cutsceneSlot = -1;
        if (Camera.followTarget == this) {
            Camera.followTarget = null;
        }
    }

    // the actor removes itself (killed, spent, gone); a placed actor stays off (record flag 2) unless keep
    public void deactivate(boolean keep) {
        // linked stops a second call from removing the shell and decrementing the counter twice.
        if (!linked || GameCanvas.deactivateActor(listIndex) == null) {
            return;
        }
        if (!keep && actorId >= 0) {
            // The whole current mode (facing included) is written back with bit 2, so later inits
            // without force skip this record.
            setAttribute(actorId, (short) 2, mode | 2);
        }
        deactivate();
    }

    // the hero and actors in a cutscene or a scripted move stay
    public boolean canDespawn() {
        return this != GameCanvas.heroActor && !inCutscene() && !frozen && !stunned;
    }

    public void tick() {
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        // During hit-stop nothing advances: no logic, sprite, stateTimer or body box.
        if (hitStop > 0) {
            hitStop--;
            return;
        }
        update();
        stateTimer++;
        if (sprite != null) {
            syncMirror();
            sprite.update();
        }
        // Refreshed after the sprite advanced, so other actors see this tick's frame.
        getBounds(1, bodyBox);
        if (this == GameCanvas.heroActor) {
            transitionTimer++;
        }
    }

    // true when the actor's own logic may run this frame: normal play, not driven by a cutscene or move
    public boolean update() {
        return GameCanvas.scene == 4 && !frozen && !inCutscene();
    }

    // actor-vs-actor blocking
    public void postUpdate() {
        if (this instanceof PlayerActor) {
            ((PlayerActor) this).checkOverlaps();
        } else if (this instanceof Enemy && ActorDefs.kinds[typeId] != 4) {
            // shots fly on through solid bodies (they would stick to them)
            ((Enemy) this).checkOverlaps();
        }
    }

    // being pushed by the hero, lifetime, end of spawned effects
    public void afterUpdate() {
        PlayerActor hero = GameCanvas.heroActor;
        if (hero != this && hero.pushTarget == this && (hero.pushSides & 0xC) != 0 && hero.velX != 0) {
            stepX(hero.velX > 0 ? PUSH_SPEED : -PUSH_SPEED);
        }
        // lifetime 0 means unlimited; only a positive value counts down.
        if (lifetime > 0 && --lifetime == 0) {
            deactivate(false);
            return;
        }
        // Spawned non-enemy actors, effects among them, go once their action has played through.
        if (actorId < 0 && !(this instanceof Enemy) && sprite != null && sprite.hasState(4)) {
            deactivate(false);
        }
    }

    public void paint(Graphics g) {
        if (sprite != null) {
            syncMirror();
            sprite.setPosition(posX >> 8, posY >> 8);
            sprite.draw(g, null);
        }
        if (GameCanvas.showMapOverlay) {
            GameCanvas.mapRenderer.addMarker(this, tint);
        }
    }

    private boolean inCutscene() {
        return cutsceneSlot >= 0 && GameCanvas.cutsceneGroup >= 0;
    }

    // cutscene keyframes {step, action (-1 keep), x, y (x -1 keep)}: the action starts at its step,
    // the actor moves linearly toward the next keyframe's position
    public void tickCutscene() {
        short[] keys = SpriteDefs.scriptData[GameCanvas.cutsceneGroup][cutsceneSlot];
        int step = GameCanvas.cutsceneStep;
        // A step lower than the last one seen means the script restarted, so the current keyframe
        // is entered again.
        if (step < cutsceneSeen) {
            cutsceneKey = -1;
        }
        cutsceneSeen = step;
        int k = -1;
        // k ends as the last keyframe whose step has been reached.
        for (int i = 0; i + 3 < keys.length; i += 4) {
            if (keys[i] <= step) {
                k = i;
            }
        }
        if (k < 0) {
            return;
        }
        if (k != cutsceneKey) {
            cutsceneKey = k;
            if (keys[k + 2] != -1) {
                setPosition(keys[k + 2], keys[k + 3]);
            }
            // Taken after the jump, so interpolation starts from the keyframe's own position.
            fromX = posX;
            fromY = posY;
            if (keys[k + 1] >= 0) {
                setAction(keys[k + 1]);
            }
        }
        int n = k + 4;
        // Interpolation needs a later next keyframe that sets a position; span is then never 0.
        // From 100 to 140 px over span 8, step t=2 gives 110 px.
        if (n + 3 < keys.length && keys[n + 2] != -1 && keys[n] > keys[k]) {
            int toX = keys[n + 2] << 8;
            int span = keys[n] - keys[k];
            int t = step - keys[k];
            posX = fromX + (toX - fromX) * t / span;
            posY = fromY + ((keys[n + 3] << 8) - fromY) * t / span;
            if (toX != fromX) {
                setFacing(toX - fromX);
            }
        }
    }

    // scripted move toward moveToX/moveToY at speed px per tick
    public void tickFreeze() {
        // speed is px per tick; 0 or less moves 2 px.
        int step = (speed > 0 ? speed : 2) << 8;
        int dx = moveToX - posX;
        int dy = moveToY - posY;
        // Arrival is when both axes are within one step. The position then snaps and the freeze
        // ends.
        if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
            posX = moveToX;
            posY = moveToY;
            frozen = false;
            setState(0);
            setAction(0);
            PlayerStats.freezeTicks--;
            return;
        }
        if (action != 1) {
            setAction(1);
        }
        if (dx != 0) {
            setFacing(dx);
        }
        // Each axis is clamped separately, so a diagonal move can cover more than step.
        posX += dx > step ? step : dx < -step ? -step : dx;
        posY += dy > step ? step : dy < -step ? -step : dy;
    }

    // scripted animation: plays the action to its end
    public void tickStun() {
        // Requires a sprite; shells without one must not be stunned.
        sprite.update();
        if (sprite.hasState(4)) {
            stunned = false;
            PlayerStats.stunTicks--;
            if (this == GameCanvas.heroActor) {
                setState(0);
                setAction(0);
            }
        }
    }

    // false: mode bit 0x80 "inactive" (kept in the record flags)
    public void setActive(boolean on) {
        if (on) {
            mode &= ~0x80;
        } else {
            mode |= 0x80;
        }
    }

    // the hero's cutscene part is over
    public void leaveCutscene() {
        cutsceneSlot = -1;
        cutsceneKey = -1;
        cutsceneSeen = 0;
        resetMotion();
    }

    // ---- record data ----

    public static final void setAttribute(int actorIndex, short attr, int value) {
        SpriteDefs.actorData[SpriteDefs.actorOffsets[actorIndex] + attr] = (short) value;
    }

    public static final byte[][] readFlags() {
        return SAVED_LAYOUT;
    }

    // parameter 0x4000|n = word n of the actor's record (the template for spawned actors)
    public short readParam(int id) {
        // Masking drops the 0x4000 marker, leaving the word offset.
        return SpriteDefs.actorData[SpriteDefs.actorOffsets[recordIndex] + (id & 0x3FFF)];
    }

    public boolean hasFlag(int f) {
        // Every bit of m must be set. The sign bit picks mode over flags.
        int m = f & 0x3FFFFFFF;
        return ((f < 0 ? mode : flags) & m) == m;
    }

    public void setFlag(int f) {
        if (f < 0) {
            mode |= f & 0x3FFFFFFF;
        } else {
            flags |= f & 0x3FFFFFFF;
        }
    }

    public void clearFlag(int f) {
        if (f < 0) {
            mode &= ~(f & 0x3FFFFFFF);
        } else {
            flags &= ~(f & 0x3FFFFFFF);
        }
    }

    // definition traits: 1 damageable, 8 reset home, 32 solid body
    public boolean hasStatus(int m) {
        return (ActorDefs.traits[typeId] & m) != 0;
    }

    public void setSpeed(int v) {
        speed = v;
    }

    // attr 3: the persistent state of switches and doors, shown as that action
    public void setFrame(int f) {
        frameIndex = f;
        setAction(f);
    }

    // dialog speaker's gesture (-1 = plain)
    public void setExpression(int e) {
        setAction(e >= 0 ? e : 0);
    }

    // ---- actions and states ----

    // state hook (PlayerActor.setState, Enemy.setAnimation)
    public boolean setState(int s) {
        phase = s;
        timer = 0;
        stateTimer = 0;
        return true;
    }

    // play action id; the action brings its own motion (walk, jump, shots), other motion stops
    public void setAction(int id) {
        action = id;
        if (sprite != null) {
            sprite.setAnimation(id);
        }
        // In the air velX is kept, so a mid-jump action change keeps momentum.
        if (onGround) {
            velX = 0;
        }
        velY = 0;
        accelX = 0;
        accelY = 0;
        int dir = getDirection();
        if (this == GameCanvas.heroActor) {
            int[][] a = ActionIds.ACTION_FRAMES;
            if (id == a[2][0]) {
                velX = dir * HERO_WALK;
            } else if (id == a[2][1] || id == a[9][3]) {
                velX = dir * HERO_WALK / 2;
            } else if (id == a[5][0] || id == a[6][9]) {
                // Hurt actions push back against the facing at 1.5 px per tick.
                velX = -dir * HURT_SPEED;
            } else if (id == a[6][1] || id == a[6][6]) {
                // Low jump 7 px per tick, high jump 8 px per tick, upward.
                velY = id == a[6][1] ? -HERO_JUMP : -HERO_HIGH_JUMP;
                setFlag(RISING);
            } else if (id == a[6][3] || id == a[6][5]) {
                velY = -HERO_JUMP;
                velX = dir * HERO_AIR;
                setFlag(RISING);
            }
        } else if (ActorDefs.kinds[typeId] == 4) {
            // Shot actions 0-3, 9 and 10 fly at 6 px per tick in the facing direction.
            if (id <= 3 || id == 9 || id == 10) {
                velX = dir * SHOT_SPEED;
            }
        } else if (this instanceof Enemy && (phase == 1 || phase == 2 || phase == 9)) {
            // Enemies in phases 1, 2 and 9 walk at moveSpeed (or speed) px per tick; phase 2
            // doubles it.
            int v = (moveSpeed > 0 ? moveSpeed : speed) << 8;
            velX = dir * (phase == 2 ? v * 2 : v);
        }
    }

    // state 0, hit and event flags cleared
    public void resetState() {
        setState(0);
        clearFlag(HIT | STRUCK | RISING | 0x40010000);
    }

    // AI state back to the start
    public void clearState() {
        phase = 0;
        timer = 0;
        stateTimer = 0;
        critHit = false;
        resetMotion();
    }

    // back to the record's position
    public void resetPosition() {
        int off = SpriteDefs.actorOffsets[recordIndex];
        posX = prevX = SpriteDefs.actorData[off + 8] << 8;
        posY = SpriteDefs.actorData[off + 9] << 8;
    }

    // facing the hero, standing still, before the fight
    public void prepare() {
        resetMotion();
        lockOn(GameCanvas.heroActor);
    }

    // spell fan size of the hero: 3 to 5 by level
    public int getVariant() {
        // stats[19] is the level; level 40 reaches the cap of 5.
        int v = 3 + stats[19] / 20;
        return v > 5 ? 5 : v;
    }

    // ---- facing and position ----

    public int getDirection() {
        return hasFlag(FACE_LEFT) ? -1 : 1;
    }

    // d < 0 faces left
    public void setFacing(int d) {
        if (d < 0) {
            setFlag(FACE_LEFT);
        } else {
            clearFlag(FACE_LEFT);
        }
        syncMirror();
    }

    public void turnAround() {
        // Mode bit 0 is the FACE_LEFT bit, so this flips the facing.
        mode ^= 1;
        velX = -velX;
        syncMirror();
    }

    public void lockOn(Entity target) {
        setFacing(target.posX - posX);
    }

    // map-transition direction code: 1 = enter facing left, else right
    public static final int directionFor(int code) {
        return code == 1 ? -1 : 1;
    }

    public void setPosition(int px, int py) {
        posX = prevX = px << 8;
        posY = py << 8;
    }

    public void centerCamera() {
        Camera.focusX = posX >> 8;
        Camera.focusY = posY >> 8;
        Camera.track();
    }

    private void syncMirror() {
        if (sprite != null) {
            sprite.mirror = hasFlag(FACE_LEFT) ? -1 : 0;
        }
    }

    // ---- physics ----

    public static final boolean isSolidTile(int type) {
        // 10 is a wall, 17 a platform: it can be stood on but not hit from below.
        return type == 10 || type == 17;
    }

    private boolean flying() {
        // On map 17 every actor flies, and positions are clamped to the map in moveStep.
        return hasFlag(FLYING) || ActorDefs.kinds[typeId] == 4 || GameCanvas.currentMap == 17;
    }

    // tile collision box relative to the feet
    private void collisionBox() {
        if (sprite == null || !sprite.getBox(1, colBox)) {
            // Without a body box: 16 px wide and 32 px tall above the feet.
            colBox[0] = -8;
            colBox[1] = -32;
            colBox[2] = 8;
            colBox[3] = 0;
        }
    }

    private static boolean wallAt(int col, int row) {
        return MapRenderer.map.getTileType(col, row) == 10;
    }

    // a wall in column col between pixel rows y1..y2
    private static boolean wallInColumn(int col, int y1, int y2) {
        for (int r = y1 >> 4; r <= y2 >> 4; r++) {
            if (wallAt(col, r)) {
                return true;
            }
        }
        return false;
    }

    // something to stand on in row between pixel columns x1..x2 (walls, and platforms when onlyWalls is false)
    private static boolean solidInRow(int row, int x1, int x2, boolean onlyWalls) {
        for (int c = x1 >> 4; c <= x2 >> 4; c++) {
            int t = MapRenderer.map.getTileType(c, row);
            if (t == 10 || !onlyWalls && t == 17) {
                return true;
            }
        }
        return false;
    }

    // horizontal move with wall collision
    private void stepX(int dx) {
        collisionBox();
        int px = posX >> 8;
        int py = posY >> 8;
        int nx = (posX + dx) >> 8;
        posX += dx;
        if (nx > px) {
            // Only columns newly covered by the right edge are tested, over the box height at the
            // old y. A hit puts the right edge flush with the wall: colBox[2] 8 and a wall in
            // column 5 give x 72.
            for (int c = ((px + colBox[2] - 1) >> 4) + 1; c <= (nx + colBox[2] - 1) >> 4; c++) {
                if (wallInColumn(c, py + colBox[1], py)) {
                    posX = (c * 16 - colBox[2]) << 8;
                    blocked = true;
                    hitWallSide = true;
                    return;
                }
            }
        } else if (nx < px) {
            // Same going left: a wall in column 4 with colBox[0] -8 puts x at 88.
            for (int c = ((px + colBox[0]) >> 4) - 1; c >= (nx + colBox[0]) >> 4; c--) {
                if (wallInColumn(c, py + colBox[1], py)) {
                    posX = ((c + 1) * 16 - colBox[0]) << 8;
                    blocked = true;
                    hitWallSide = true;
                    return;
                }
            }
        }
    }

    // onGround (standing exactly on a wall or platform top), onPlatform, onLedge (ground continues ahead)
    private void probeGround() {
        collisionBox();
        int px = posX >> 8;
        int py = posY >> 8;
        int below = (py + 1) >> 4;
        // Grounded only when not rising and the feet sit on the last pixel row of a tile (py = 16r
        // - 1).
        onGround = velY >= 0 && ((py + 1) & 15) == 0 && solidInRow(below, px + colBox[0], px + colBox[2] - 1, false);
        // On a platform when the ground below holds platform tiles but no wall.
        onPlatform = onGround && !solidInRow(below, px + colBox[0], px + colBox[2] - 1, true);
        int front = getDirection() > 0 ? px + colBox[2] : px + colBox[0] - 1;
        onLedge = onGround && isSolidTile(MapRenderer.map.getTileType(front >> 4, below));
    }

    // one physics step: velocity += acceleration (gravity unless flying or accelY is used), move, collide
    public void moveStep() {
        prevX = posX;
        hitFloor = false;
        hitWallSide = false;
        blocked = false;
        blockedSide = false;
        collided = false;
        boolean fly = flying();
        canFall = !fly;
        velX += accelX;
        // Gravity is replaced by accelY when flying or when accelY is non-zero.
        velY += fly || accelY != 0 ? accelY : GRAVITY;
        if (!fly && velY > MAX_FALL) {
            velY = MAX_FALL;
        }
        // Horizontal moves first; the vertical pass then tests at the new x.
        stepX(velX);
        boolean wasOnGround = onGround;
        collisionBox();
        int px = posX >> 8;
        int py = posY >> 8;
        int ny = (posY + velY) >> 8;
        posY += velY;
        if (velY >= 0) {
            // Rows from below the old feet to below the new ones. Landing on row r puts the feet
            // at r*16 - 1; r=10 gives y 159.
            for (int r = (py >> 4) + 1; r <= (ny + 1) >> 4; r++) {
                if (solidInRow(r, px + colBox[0], px + colBox[2] - 1, false)) {
                    posY = (r * 16 - 1) << 8;
                    hitFloor = true;
                    // Only gravity-driven actors lose their vertical speed; flying or accelerated
                    // ones keep it.
                    if (!fly && accelY == 0) {
                        velY = 0;
                    }
                    break;
                }
            }
        } else {
            // Rising tests walls only, so the actor passes up through platforms. The head stops at
            // the top of the row below the wall.
            for (int r = ((py + colBox[1]) >> 4) - 1; r >= (ny + colBox[1]) >> 4; r--) {
                if (solidInRow(r, px + colBox[0], px + colBox[2] - 1, true)) {
                    posY = ((r + 1) * 16 - colBox[1]) << 8;
                    blockedSide = true;
                    collided = true;
                    if (!fly && accelY == 0) {
                        velY = 0;
                    }
                    break;
                }
            }
        }
        probeGround();
        if (onGround) {
            fallSpeed = 256;
        } else if (wasOnGround && this instanceof PlayerActor) {
            // the hero leaves the ground: the height its landing is measured from
            ((PlayerActor) this).fallStartY = posY;
        }
        TileMap map = MapRenderer.map;
        if (GameCanvas.currentMap == 17) {
            posX = Math.max(0, Math.min(posX, map.width << 8));
            posY = Math.max(0, Math.min(posY, map.height << 8));
        } else if ((posY >> 8) > map.height + 64) {
            dying = true;
        }
    }

    // collided = the rect (world px) overlaps a wall
    public void checkWalls(short[] rect, int dir) {
        collided = false;
        // The rect's right and bottom edges are exclusive.
        for (int c = rect[0] >> 4; c <= (rect[2] - 1) >> 4 && !collided; c++) {
            collided = wallInColumn(c, rect[1], rect[3] - 1);
        }
    }

    public void resetMotion() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        fallSpeed = 256;
    }

    // back to the previous x when the last step moved into a solid-bodied actor (trait 32)
    public void revertMove() {
        getBounds(1, boxA);
        // Only actors ahead in the move direction are tested; the loop ends once x is reverted.
        for (int i = GameCanvas.activeHead; i >= 0 && posX != prevX; i = GameCanvas.activeNext[i]) {
            Entity o = GameCanvas.actors[i];
            if (o != this && o.hasStatus(32) && (posX > prevX) == (o.posX > posX)) {
                o.getBounds(1, boxB);
                if (GraphicsUtil.overlaps(boxA, boxB)) {
                    posX = prevX;
                }
            }
        }
    }

    // pushed away from the hero (kind 0: 8 px, else 16 px)
    public void knockBack(int kind) {
        int d = posX < GameCanvas.heroActor.posX ? -1 : 1;
        // Shifted into 8.8: 8 px is 2048.
        stepX(d * (kind == 0 ? 8 : 16) << 8);
    }

    // earthquake jolt: left and right in turn
    public void applyShake(int amount) {
        // Alternates side on every call.
        shakeSide = !shakeSide;
        stepX((shakeSide ? amount : -amount) << 8);
    }

    // ---- boxes and combat ----

    // current frame's box in world px, kind 1 body, 2 attack; degenerate at the feet when there is none
    public void getBounds(int kind, short[] out) {
        int px = posX >> 8;
        int py = posY >> 8;
        // Facing is synced first, so the box matches the current mirror.
        syncMirror();
        if (sprite == null || !sprite.getBox(kind, out)) {
            // A zero-width box; canTarget treats x1 == x2 as no box.
            out[0] = out[2] = (short) px;
            out[1] = out[3] = (short) py;
            return;
        }
        out[0] += px;
        out[1] += py;
        out[2] += px;
        out[3] += py;
    }

    public static final short[] copyRect(short[] extent, short[] out) {
        System.arraycopy(extent, 0, out, 0, 4);
        return out;
    }

    // this actor's attack box overlaps the target's body
    public boolean canTarget(Entity target) {
        getBounds(2, boxA);
        target.getBounds(1, boxB);
        return boxA[0] != boxA[2] && boxB[0] != boxB[2] && GraphicsUtil.overlaps(boxA, boxB);
    }

    // true on the tick a frame with an attack box is entered
    public boolean isHitFrame() {
        // Sprite bit 1 is set only on the tick a frame is entered, so each attack frame hits once;
        // onAttackHit clears it.
        return sprite != null && sprite.hasState(1) && sprite.getBox(2, colBox);
    }

    // the hero's blow landed: a short hit-stop
    public void onAttackHit() {
        // tick() skips the next 3 updates.
        hitStop = 3;
        sprite.clearState(1);
    }

    // damage power against the defence stats[5]; sets the hit event; a killed foe gives the hero EXP and money
    public boolean tryAct(int power) {
        // An actor already at 0 HP takes no further hits.
        if (stats[0] <= 0) {
            return false;
        }
        // Defence is subtracted and the damage floored at 1. Power 10 against defence 12 deals 1
        // and skips the hurt animation.
        int damage = power - stats[5];
        skipHurtAnim = damage <= 0;
        if (damage < 1) {
            damage = 1;
        }
        stats[0] = (short) (stats[0] > damage ? stats[0] - damage : 0);
        setFlag(HIT);
        dirty = true;
        PlayerActor hero = GameCanvas.heroActor;
        if (stats[0] == 0 && this != hero) {
            // The kill gives maxHP/6 + 1 EXP (capped at 30000) and maxHP/10 + 1 money; max HP 120
            // gives 21 and 13.
            hero.stats[35] = (short) Math.min(30000, hero.stats[35] + stats[1] / 6 + 1);
            hero.addMoney(stats[1] / 10 + 1);
            Particles.emit(posX >> 8, (posY >> 8) - 20, 8, 0xFFD040);
        }
        return true;
    }

    // melee hit by the hero: attack stats[4], crit chance stats[6] (x1.5), knock-back; true on a critical
    public boolean takeHit(PlayerActor attacker) {
        // Crit when a roll of 1..100 is at most stats[6]; attack 25 then deals 37.
        boolean crit = GraphicsUtil.random(1, 100) <= attacker.stats[6];
        if (hasFlag(STRUCK)) {
            clearFlag(STRUCK);
            knockBack(0);
        }
        critHit = crit;
        // Immune actors still take damage but keep their action.
        if (tryAct(crit ? attacker.stats[4] * 3 / 2 : attacker.stats[4]) && !immune[0]) {
            // the blow interrupts the current action, as a shot does (Enemy: other.setAction(0))
            setAction(0);
        }
        return crit;
    }

    // melee attack of an enemy without projectiles
    public void meleeAttack() {
        PlayerActor hero = GameCanvas.heroActor;
        if (isHitFrame() && canTarget(hero) && hero.tryAct(stats[4])) {
            hero.setAction(0);
        }
    }

    // the target is on the side this actor faces
    public boolean inRangeOf(Entity target) {
        return getDirection() > 0 ? target.posX >= posX : target.posX <= posX;
    }

    // the hero within range px horizontally (and in front when frontOnly)
    public boolean isInRange(int range, boolean frontOnly) {
        PlayerActor hero = GameCanvas.heroActor;
        return Math.abs((hero.posX - posX) >> 8) <= range && (!frontOnly || inRangeOf(hero));
    }

    // more than mx/my px outside the view
    public boolean isOffView(int mx, int my) {
        int px = posX >> 8;
        int py = posY >> 8;
        return px < Camera.viewX - mx || px > Camera.viewX + 320 + mx || py < Camera.viewY - my
                || py > Camera.viewY + 240 + my;
    }

    public int getSpeedFactor() {
        return Music.getTickRate();
    }

    // spawn an actor from template record at 8.8 (x, y) ((-1, -1) = the template's position); null if no shell
    public static final Entity spawn(int template, int x, int y, boolean faceLeft) {
        if (template < 0 || globalCounter >= GameCanvas.actors.length) {
            return null;
        }
        pendingTemplate = template;
        GameCanvas.setSpawnType(template);
        Entity e = GameCanvas.activateActor(-1, true);
        if (e == null) {
            return null;
        }
        e.activate();
        // (-1, -1) keeps the template position. x and y are 8.8 here, unlike setPosition.
        if (x != -1 || y != -1) {
            e.posX = e.prevX = x;
            e.posY = y;
            e.setFacing(faceLeft ? -1 : 1);
        }
        // Replayed after the facing is set, so the action's velocity takes the final direction.
        e.setAction(e.action);
        return e;
    }

    // ---- stats ----

    // stats {max HP, attack, defence, crit} from base-stat row, scaled by the level stats[37]
    public void applyBaseStat(int row) {
        short[] b = BASE_STATS[row];
        // Scale is (10 + 2*level)/10. Level 3 on row 2 gives HP 192, attack 25, defence 9; crit is
        // not scaled.
        int scale = 10 + 2 * stats[37];
        stats[1] = (short) (b[0] * scale / 10);
        stats[0] = stats[1];
        stats[4] = (short) (b[1] * scale / 10);
        stats[5] = (short) (b[2] * scale / 10);
        stats[6] = b[3];
    }

    // hero level lv: base stats move to the new level (equipment bonuses stay), EXP need stats[11]
    public void setLevel(int lv) {
        int old = stats[19];
        // Levelling up from a level above 0 spends the old level's EXP need, if reached.
        if (old > 0 && stats[35] >= stats[11]) {
            stats[35] -= stats[11];
        }
        for (int i = 0; i < HERO_BASE.length; i++) {
            short[] b = HERO_BASE[i];
            // Only the difference between levels is added, so bonuses from elsewhere stay. Level 0
            // contributes nothing.
            int now = lv > 0 ? b[1] + b[2] * lv : 0;
            int before = old > 0 ? b[1] + b[2] * old : 0;
            stats[b[0]] += now - before;
        }
        stats[19] = (short) lv;
        // Need is 20lv² + 10lv; level 5 needs 550, and from level 39 the need is capped at 30000.
        stats[11] = (short) Math.min(30000, 20 * lv * lv + 10 * lv);
        // EXP stays below the new need, so one call never leaves a second level pending.
        if (stats[35] >= stats[11]) {
            stats[35] = (short) (stats[11] - 1);
        }
        // A raise refills HP and MP. Only raises from a level above 0 count in stats[36] and show
        // the message.
        if (lv > old) {
            stats[0] = stats[1];
            stats[2] = stats[3];
            if (old > 0) {
                stats[36]++;
                showOverlay = true;
                showMessage(0, new StringBuffer("Lên cấp ").append(lv).toString(), (byte) 1);
            }
        }
        levelText = String.valueOf(lv);
    }

    // after bonuses changed: HP and MP within their maxima
    public void recalcStats() {
        if (stats[0] > stats[1]) {
            stats[0] = stats[1];
        }
        if (stats[2] > stats[3]) {
            stats[2] = stats[3];
        }
    }

    // ---- messages and decorations ----

    // queue a message floating above the actor
    public void showMessage(int kind, String text, byte type) {
        messageQueue.addElement(text);
    }

    // the first queued message rises above the actor for 30 ticks
    public void drawStatus(Graphics g) {
        if (messageQueue.isEmpty()) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.drawString((String) messageQueue.elementAt(0), (posX >> 8) - Camera.viewX,
                (posY >> 8) - Camera.viewY - 70 - messageTicks, Graphics.BOTTOM | Graphics.HCENTER);
        // Each message shows for 30 calls, rising 1 px per call.
        if (++messageTicks >= 30) {
            messageTicks = 0;
            messageQueue.removeElementAt(0);
        }
    }

    // shadow ellipse at the feet; (sx, sy) = screen position 48 px above them
    public void drawShadow(Graphics g, int sx, int sy) {
        g.setColor(0x202020);
        // The 24x6 ellipse spans sy+45..sy+51, centred on the feet at sy+48.
        g.fillArc(sx - 12, sy + 45, 24, 6, 0, 360);
    }
}
