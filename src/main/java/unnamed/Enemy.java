/*
 * Runs the per-tick behaviour of non-player actors, chosen by ActorDefs.kinds[typeId]: kind 4 is a
 * moving shot, 100 is a fighter whose chances, durations and ranges come from readParam, 101 flies
 * to a point near the hero and fires aimed shots, 102 toggles a contact hazard, 105 runs a
 * multi-stage pattern that shows Effects.showBossHp, and 111 bounces vertically. Most kinds load
 * their setup when flag 1074266112 is set and then clear it. Most also react to flag 1074790400 by
 * picking a death or hurt animation and clearing it, so each setting of a flag is handled once.
 * Behaviour then follows phase and action, and sprite.hasState(4) gates most transitions. Spawned
 * shots copy the owner's stats with stats[0] and stats[6] zeroed, paint adds a health bar, and
 * checkOverlaps reverts a move when this actor meets another actor with status 32.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The per-instance tuning fields below are filled only by the kind 100 setup branch of update, and
 * only kind 100 and its helpers read them.
 */
public final class Enemy extends Entity {

    /**
     * When true, update returns false right after the base update, so no kind-specific behaviour
     * runs for any Enemy.
     */
    public static boolean paused;
    private short walkChance;
    /**
     * Percent chance, tested with rollChance in chooseAction, that a run or retreat with nothing
     * in reach turns around and walks instead; it stays 40 until the kind 100 setup loads
     * parameter 16424.
     */
    private short state = 40;

    /**
     * Thresholds tested in a fixed order against the single roll in chooseAction, so each one acts
     * as a cumulative upper bound rather than a separate percentage.
     */
    private short variantZeroChance;
    private short variantOneChance;
    private short variantTwoChance;
    private short runChance;

    private short retreatChance;
    private short idleChance;
    private short guardChance;
    private short ambushChance;
    private short fleeChance;

    /**
     * Health at or below which updateIdle may flee into state 11.
     */
    private short lowHealth;
    /**
     * Chance that updateIdle counterattacks while its action is 0 or 1.
     */
    private short attackChance;
    /**
     * Tick counts for idle, walk, run and the wait in state 9; update compares timer with each of
     * them multiplied by getSpeedFactor.
     */
    private short walkDuration;
    private short waitTime;
    private short runDuration;
    private short idleDuration;

    /**
     * Reach of each attack variant; selectAttackRange copies the chosen one into activeRange,
     * which chooseAction tests before it commits to an attack.
     */
    private short rangeVariantZero;
    private short rangeVariantOne;
    private short rangeVariantTwo;
    /**
     * moveRange decides turning and whether a run can start; once attackRange is reached, a walk
     * or run becomes state 9 instead.
     */
    private short moveRange;
    private short attackRange;
    private short activeRange;
    private short variant;

    // Action ids entered for each phase, indexed by phase.
    private static int[][] stateFrames = {{4, 5}, {6}, {7}, {8, 9, 10}, {21, 23}, {0, 1, 2, 18, 20}, new int[0], {14},
            {19}, {6}, {-1}};

    /**
     * Forwards to the base setState and always returns false.
     */
    public final boolean setAnimation(int anim) {
        super.setState(anim);
        return false;
    }

    /**
     * Draws a fresh GraphicsUtil.random(0, 100) and passes when the draw is at or below chance, so
     * a chance of 0 can still pass on a draw of 0.
     */
    private static boolean rollChance(int chance) {
        if (GraphicsUtil.random(0, 100) <= chance) {
            return true;
        }
        return false;
    }

    /**
     * Same comparison as rollChance, but on a draw the caller already made, so chooseAction can
     * test one draw against many thresholds.
     */
    private static boolean withinChance(int random, int probability) {
        if (random <= probability) {
            return true;
        }
        return false;
    }

    /**
     * Sets the state through setAnimation first, then picks the entry action from stateFrames
     * using phase as it stands after that call. Phases with no case here, such as 5, 6 and 11, get
     * no new action.
     */
    private boolean enterState(int state, boolean reset) {
        setAnimation(state);
        switch (phase) {
            case 0:
                setAction(stateFrames[0][0]);
                break;
            case 1:
                setAction(stateFrames[1][0]);
                break;
            case 2:
                setAction(stateFrames[2][0]);
                break;
            // The attack entry depends on variant, which chooseAction sets just before: 0 gives
            // action 8, 1 gives 9 and 2 gives 10.
            case 3:
                Enemy entity = this;
                if (entity.variant == 0) {
                    entity.setAction(stateFrames[3][0]);
                    break;
                } else if (variant == 1) {
                    entity.setAction(stateFrames[3][1]);
                } else if (entity.variant == 2) {
                    entity.setAction(stateFrames[3][2]);
                }
                break;
            case 4:
                setAction(stateFrames[4][0]);
                break;
            case 7:
                setAction(stateFrames[7][0]);
                break;
            case 8:
                setAction(stateFrames[8][0]);
                break;
            // Retreat enters action 6 and mirrors the horizontal velocity, so a velX of 512
            // becomes -512.
            case 9:
                setAction(stateFrames[9][0]);
                velX = -velX;
                break;
            case 10:
                setAction(stateFrames[10][0]);
                break;
        }
        return true;
    }

    /**
     * Shifts the scaled position down by 8 to get pixels and divides by 16 to get a tile index: a
     * pixel x of 37 is tile column 2. Callers in update call turnAround whenever this returns
     * true.
     */
    private boolean canAdvance() {
        // False only when not blocked and standing on a ledge or a solid tile.
        int tile = MapRenderer.map.getTileType((posX >> 8) / 16,
                (posY >> 8) / 16);
        return blocked || (!onLedge && !Entity.isSolidTile(tile));
    }

    /**
     * An index other than 0, 1 or 2 leaves activeRange unchanged.
     */
    private void selectAttackRange(int rangeIndex) {
        if (rangeIndex == 0) {
            activeRange = rangeVariantZero;
        } else if (rangeIndex == 1) {
            activeRange = rangeVariantOne;
        } else if (rangeIndex == 2) {
            activeRange = rangeVariantTwo;
        }
    }

    /**
     * The first threshold the draw does not exceed wins. With variantZeroChance 10,
     * variantOneChance 20 and walkChance 50, a draw of 15 picks attack variant 1 and a draw of 35
     * picks walk. A draw above every threshold picks nothing, and the method returns without
     * entering a state.
     */
    private void chooseAction() {
        // One roll picks an action band; bands whose preconditions fail roll again.
        Enemy enemy2 = this;
        while (true) {
            int chosen;
            int roll = GraphicsUtil.random(0, 100);
            // Attack variants.
            if (withinChance(roll, variantZeroChance)) {
                enemy2.variant = 0;
                enemy2.selectAttackRange(enemy2.variant);
                chosen = 3;
            } else if (withinChance(roll, variantOneChance)) {
                enemy2.variant = 1;
                enemy2.selectAttackRange(enemy2.variant);
                chosen = 3;
            } else if (withinChance(roll, variantTwoChance)) {
                enemy2.variant = 2;
                enemy2.selectAttackRange(enemy2.variant);
                chosen = 3;
            } else
            {
                // Action selection.
                if (withinChance(roll, walkChance)) {
                    chosen = 1;
                } else if (withinChance(roll, runChance)) {
                    chosen = 2;
                } else if (withinChance(roll, retreatChance)) {
                    chosen = 9;
                } else if (withinChance(roll, idleChance)) {
                    chosen = 0;
                } else if (withinChance(roll, guardChance)) {
                    chosen = 6;
                } else
                {
                    chosen = -1;
                }
            }

            // Idle, walk and run first turn around when inRangeOf(hero) is false while
            // isInRange(moveRange, false) holds.
            switch (chosen) {
                case 0:
                    if (!inRangeOf(GameCanvas.heroActor) && isInRange(moveRange, false)) {
                        turnAround();
                    }
                    enterState(0, true);
                    return;
                case 1:
                    if (!inRangeOf(GameCanvas.heroActor) && isInRange(moveRange, false)) {
                        turnAround();
                    }
                    if (isInRange(attackRange, false)) {
                        enterState(9, true);
                        return;
                    } else {
                        enterState(1, true);
                        return;
                    }
                // A run tries three outcomes in order: attackRange in reach gives state 9,
                // moveRange in reach gives state 2, and otherwise a roll on the state field turns
                // and walks. If all three fail, the loop draws again, so the method returns only
                // after some branch enters a state or no band is picked.
                case 2:
                    if (!inRangeOf(GameCanvas.heroActor) && isInRange(moveRange, false)) {
                        turnAround();
                    }
                    if (isInRange(attackRange, false)) {
                        enterState(9, true);
                        return;
                    }
                    if (isInRange(moveRange, false)) {
                        enterState(2, true);
                        return;
                    }
                    if (rollChance(enemy2.state)) {
                        turnAround();
                        enemy2.enterState(1, true);
                        return;
                    }
                    continue;
                // An attack commits only when the variant's activeRange is in reach; otherwise a
                // new draw follows, which may pick a different variant or action.
                case 3:
                    if (enemy2.isInRange(enemy2.activeRange, true)) {
                        enemy2.enterState(3, true);
                        return;
                    }
                    continue;
                // Guard enters state 6 and leaves through the common return after the switch.
                case 6:
                    enemy2.enterState(6, true);
                    break;
                // Retreat needs moveRange in reach; failing that, it may turn and walk like a
                // failed run, or draw again.
                case 9:
                    if (isInRange(moveRange, false)) {
                        enterState(9, true);
                        return;
                    }
                    if (rollChance(enemy2.state)) {
                        turnAround();
                        enemy2.enterState(1, true);
                        return;
                    }
                    continue;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Runs for kind 100 in phase 5. While the action is 0 or 1, one attackChance roll is allowed
     * each time readyToRoll is armed, and a pass counterattacks through state 3. When the sprite
     * reports state 4, the roll is rearmed and the action steps 2 → 20 → 18, after which the enemy
     * flees, ambushes or goes idle.
     */
    private void updateIdle() {
        if (action == stateFrames[5][0] || action == stateFrames[5][1]) {
            boolean roll = false;
            if (readyToRoll) {
                Enemy enemy2 = this;
                enemy2.readyToRoll = false;
                if (GraphicsUtil.random(0, 100) <= enemy2.attackChance) {
                    roll = true;
                }
            }
            if (roll) {
                enterState(3, true);
                return;
            }
        }
        // readyToRoll is rearmed on every finished sprite cycle, so the next stretch in action 0
        // or 1 gets a fresh roll.
        if (super.sprite.hasState(4)) {
            Enemy enemy2 = this;
            readyToRoll = true;
            if (action == stateFrames[5][0] || action == stateFrames[5][1]) {
                enemy2.enterState(0, true);
                // sprite.setState(8) is applied after enterState, as in the hurt handling in
                // update.
                super.sprite.setState(8);
                return;
            }

            if (action == stateFrames[5][2]) {
                enemy2.setAction(stateFrames[5][4]);
                return;
            }

            if (action == stateFrames[5][4]) {
                enemy2.setAction(stateFrames[5][3]);
                return;
            }

            // fleeChance is rolled before health is checked, so it draws a number even at full
            // health; fleeing needs both tests to pass. Failing that, ambushChance gives state 8,
            // and otherwise the enemy goes idle.
            if (action == stateFrames[5][3]) {
                if (rollChance(enemy2.fleeChance)
                        && stats[0] <= enemy2.lowHealth) {
                    enemy2.enterState(11, true);
                    return;
                } else if (rollChance(enemy2.ambushChance)) {
                    enemy2.enterState(8, true);
                    return;
                } else {
                    enemy2.enterState(0, true);
                    return;
                }
            }
        }
    }

    /**
     * Arms the single counterattack roll in updateIdle; starts true.
     */
    private boolean readyToRoll = true;
    /**
     * Nothing is drawn once flag 1075838976 is set, which the death handling in update,
     * updateAttack and updateChase sets.
     */
    public final void paint(Graphics g) {
        if (hasFlag(1075838976)) {
            return;
        }

        super.paint(g);
        Graphics g2 = g;
        // Health bar above the entity, not drawn for kind 4.
        Entity entity2 = this;
        // The fill is 30 * current / maximum health pixels wide, rounded down, so 5 of 20 gives 7.
        // It starts 15 pixels left of the position, in screen space after the camera view is
        // subtracted, and is skipped when health is zero or below.
        if (4 != ActorDefs.kinds[entity2.typeId] && entity2.stats[0] > 0) {
            g2.setColor(0xF00000);
            g2.fillRect((entity2.posX >> 8) - Camera.viewX - 15, (entity2.posY >> 8) - Camera.viewY - 80, 30 * entity2.stats[0] / entity2.stats[1], 3);
            g2.setColor(11265340);

            // The outline always spans the full 30 pixels, so the fill shows the share of health
            // left.
            g2.drawRect((entity2.posX >> 8) - Camera.viewX - 15, (entity2.posY >> 8) - Camera.viewY - 80, 30, 3);
        }
    }

    public static short sharedCounter = 0;

    /**
     * When status 8 is present, state and position are reset first and the bits 0x1000001 are
     * added to flags. Every stats entry is then zeroed before the base reset runs.
     */
    public final void reset() {
        if (hasStatus(8)) {
            clearState();
            resetPosition();
            flags |= 0x1000001;
        }
        int index = 0;
        while (index < stats.length) {
            stats[index] = 0;
            index++;
        }
        super.reset();
    }

    /**
     * Slots in counters used by updateAttack. idxTarget picks between aiming at the hero (0) and
     * at Camera.focusX (1), idxVolley counts drop volleys, idxRest counts rest cycles and
     * idxBounce counts the bounces of a spawned shot.
     */
    private static int idxTarget = 0;
    private static int idxVolley = 1;
    private static int idxRest = 2;
    private static int idxBounce = 3;

    /**
     * Runs kind 105. Actions 32 and 33 are the shots this method spawns for itself. Other actions
     * form the owner's pattern, chosen by phase: rest, contact movement, death, a horizontal sweep
     * ending in dropped volleys or one aimed shot, and a landing.
     */
    private void updateAttack() {
        PlayerActor player = GameCanvas.heroActor;
        // Action 33 is a dropped shot: it hurts the hero on contact and is removed once it hits
        // the floor.
        if (action == 33) {
            if (hasFlag(1074266112)) {
                clearFlag(1074266112);
                return;
            } else {
                if (canTarget(player)) {
                    if (player.tryAct(stats[4])) {
                        player.setAction(0);
                    }
                }
                moveStep();
                if (hitFloor) {
                    deactivate(false);
                }
                return;
            }
        } else if (action == 32) {
            if (hasFlag(1074266112)) {
                clearFlag(1074266112);
                return;
            } else {
                if (canTarget(player)) {
                    if (player.tryAct(stats[4])) {
                        player.setAction(0);
                    }
                }
                moveStep();
                getBounds(1, Entity.bounds);
                if (hitWallSide) {
                    velX = -velX;
                    counters[idxBounce]++;
                } else {
                    int top = Entity.bounds[1];
                    if (hitFloor || blockedSide || top <= 1) {
                        velY = -velY;
                        counters[idxBounce]++;
                    }
                }
                if (counters[idxBounce] > 4) {
                    deactivate(false);
                }
                return;
            }
        } else if (hasFlag(1074266112)) {

            short baseHp = readParam(16410);
            stats[37] = readParam(16411);

            applyBaseStat(baseHp);
            clearFlag(1074266112);

            Enemy enemy2 = this;
            enemy2.setAnimation(0);
            flags &= (~1);

            prepare();
            Effects.showBossHp(stats[1]);

            return;
        } else if (hasFlag(1074790400)) {

            if (this.stats[0] <= 0) {
                setAnimation(4);
                setAction(21);

                if (readParam(16437) > 0) {
                    Music.muted = true;
                }
            } else {
                setAnimation(5);
            }
            clearFlag(1074790400);
        }
        boolean isReady = sprite.hasState(4);

        // timer advances once per tick; phase 10 uses it to hold action 26 for 23 ticks, and phase
        // 11 uses it to cap the steering toward Camera.focusX at 60.
        timer++;

        switch (phase) {
            case 0:
                if (isReady) {
                    if (!inRangeOf(player)) {
                        turnAround();
                    }
                    // A draw under 35 gives animation 1 with action 6. A draw from 35 to 79 starts
                    // the sweep, clears idxRest, and uses a second draw above 50 to target the
                    // hero (idxTarget 0, volley count cleared) or else the camera focus (idxTarget
                    // 1). Higher draws only set sprite state 4.
                    int ran = GraphicsUtil.random(0, 100);
                    if (ran < 35) {
                        Enemy enemy3 = this;
                        enemy3.setAnimation(1);
                        setAction(6);
                    } else if (ran < 80) {
                        Enemy enemy3 = this;
                        enemy3.setAnimation(10);
                        resetMotion();
                        lockOn(player);
                        setAction(25);
                        counters[idxRest] = 0;

                        if (GraphicsUtil.random(0, 100) > 50) {
                            counters[idxTarget] = 0;
                            counters[idxVolley] = 0;
                        } else {
                            counters[idxTarget] = 1;
                        }
                    } else {
                        sprite.setState(4);
                    }
                }
                break;
            // While reachable, the hero takes stats[4] through tryAct. When inRangeOf is false,
            // accelX is set to a fifteenth of velX with the opposite sign, so a velX of 3000 gives
            // -200.
            case 1:
                if (canTarget(player)) {
                    if (player.tryAct(stats[4])) {
                        player.setAction(0);
                    }
                }
                if (!inRangeOf(player)) {
                    Enemy enemy3 = this;
                    enemy3.setAnimation(9);
                    enemy3.accelX = -velX / 15;
                }
                break;
            // At the end of the death animation, action 21 moves on to action 34, sets flag
            // 1075838976 and unmutes music if parameter 16437 is positive; any other action
            // removes the actor.
            case 4:
                if (isReady) {
                    if (action == 21) {
                        setAction(34);

                        setFlag(1075838976);
                        if (readParam(16437) > 0) {
                            Music.muted = false;
                        }
                        break;
                    }
                    deactivate(false);
                }
                break;
            // Action 2 is followed by action 20. Other actions rest in action 4 for up to three
            // cycles counted in idxRest, and after action 20 or a third rest the sweep starts.
            case 5:
                if (isReady) {
                    if (action == 2) {
                        setAction(20);
                    } else if (action != 20
                            && counters[idxRest] < 3) {
                        Enemy enemy3 = this;
                        enemy3.setAnimation(0);
                        setAction(4);
                        counters[idxRest]++;
                    } else {
                        Enemy enemy3 = this;
                        enemy3.setAnimation(10);
                        resetMotion();
                        setAction(25);
                        counters[idxRest] = 0;
                        if (GraphicsUtil.random(0, 100) > 50) {
                            counters[idxTarget] = 0;
                            counters[idxVolley] = 0;
                        } else {
                            counters[idxTarget] = 1;
                        }
                    }
                }
                break;
            // Ends once the horizontal speed drops to 300 or less in scaled units, just over one
            // pixel per tick, or when blocked.
            case 9:
                if ((Math.abs(velX) <= 300) || blocked) {
                    Enemy enemy2 = this;
                    enemy2.setAnimation(0);
                    setAction(4);
                }
                break;
            // Action 25 waits for the sprite, then action 26 holds for 23 ticks from a reset timer
            // before action 27 begins moving toward the chosen target.
            case 10:
                if (action == 25) {
                    if (isReady) {
                        setAction(26);
                        timer = 0;
                    }
                } else if (action == 26 && timer >= 23) {
                    Enemy enemy3 = this;
                    enemy3.setAnimation(11);
                    setAction(27);
                    // With the hero as target, a horizontal gap no larger than one tick's movement
                    // starts the drop at once (action 28). Otherwise velX becomes 7 pixels per
                    // tick toward the hero (7 << 8 = 1792).
                    if (counters[idxTarget] == 0) {
                        int dx = player.posX - posX;
                        int step = 0;
                        if (Math.abs(dx) <= Math.abs(velX)) {
                            setAction(28);
                            break;
                        }

                        if (dx <= 0) {
                            step = -7;
                        } else {
                            step = 7;
                        }
                        velX = step << 8;
                        break;
                    } else {
                        // Camera.focusX is in pixels, so the position is shifted down before
                        // subtracting; within 15 pixels, the single aimed shot (action 8) starts.
                        int dx = Camera.focusX - (posX >> 8);

                        int step = 0;
                        if (Math.abs(dx) < 15) {
                            setAction(8);
                            break;
                        }

                        if (dx <= 0) {
                            step = -7;
                        } else {
                            step = 7;
                        }
                        velX = step << 8;
                        break;
                    }
                }
                break;
            // Action 27 keeps steering; action 28 fires drop volleys, and action 8 fires one aimed
            // shot.
            case 11:
                if (action == 27) {
                    if (counters[idxTarget] == 0) {
                        int dx = player.posX - posX;

                        int step = 0;
                        if (Math.abs(dx) <= Math.abs(velX)) {
                            setAction(28);
                            break;
                        }

                        if (dx <= 0) {
                            step = -7;
                        } else {
                            step = 7;
                        }
                        velX = step << 8;

                        break;
                    } else {
                        int dx = Camera.focusX - (posX >> 8);
                        // Steering toward Camera.focusX continues while the actor is at least 20
                        // pixels away and timer is at most 60; reaching either limit switches to
                        // action 8. velX keeps the value set in phase 10.
                        if (Math.abs(dx) >= 20 && timer <= 60) {
                            break;
                        }
                        setAction(8);
                        break;
                    }
                } else if (action == 28) {
                    // On the hit frame, three shots spawn at the bounds from getBounds(2): one
                    // straight down at 0x1100 (17 pixels per tick), and two at 0xC00 each way,
                    // down-left and down-right. A null from spawn is skipped.
                    if (isHitFrame()) {
                        getBounds(2, Entity.bounds);
                        Entity entity2 = Entity.spawn(readParam(16438), (Entity.bounds[0] << 8), (Entity.bounds[1] << 8), false);
                        if (entity2 != null) {

                            entity2.setAction(33);
                            entity2.velY = 0x1100;

                            System.arraycopy(stats, 0, entity2.stats, 0, stats.length);
                            entity2.stats[6] = 0;
                            entity2.stats[0] = 0;
                        }

                        getBounds(2, Entity.bounds);
                        entity2 = Entity.spawn(readParam(16438), (Entity.bounds[0] << 8), (Entity.bounds[1] << 8), false);
                        if (entity2 != null) {

                            entity2.setAction(33);
                            entity2.velY = 0xC00;
                            entity2.velX = -0xC00;

                            System.arraycopy(stats, 0, entity2.stats, 0, stats.length);
                            entity2.stats[6] = 0;
                            entity2.stats[0] = 0;
                        }

                        getBounds(2, Entity.bounds);
                        entity2 = Entity.spawn(readParam(16438), (Entity.bounds[0] << 8), (Entity.bounds[1] << 8), false);
                        if (entity2 != null) {

                            entity2.setAction(33);
                            entity2.velY = 0xC00;
                            entity2.velX = 0xC00;

                            System.arraycopy(stats, 0, entity2.stats, 0, stats.length);
                            entity2.stats[6] = 0;
                            entity2.stats[0] = 0;
                        }
                    }

                    // Each finished drop cycle counts a volley. At four the actor locks on and
                    // moves to action 29; otherwise it steers again in action 27.
                    if (isReady) {
                        counters[idxVolley]++;
                        if (counters[idxVolley] >= 4) {
                            Enemy enemy4 = this;
                            enemy4.setAnimation(12);
                            lockOn(player);
                            enemy4.setAction(29);
                        } else {
                            setAction(27);
                        }
                    }
                    break;
                } else if (action == 8) {
                    // One shot aims at a point 30 pixels above the hero's position. Its velocity
                    // comes from GraphicsUtil.cos(18, angle) and sin(18, angle), shifted left 8 to
                    // match the scaled units.
                    if (isHitFrame()) {
                        getBounds(2, Entity.bounds);
                        Entity entity2 = Entity.spawn(readParam(16438), (Entity.bounds[0] << 8), (Entity.bounds[1] << 8), false);
                        if (entity2 != null) {
                            entity2.setAction(32);
                            int temp = GraphicsUtil
                                    .angle(player.posX - posX,
                                            player.posY - (30 << 8) - posY);
                            entity2.velX = (GraphicsUtil.cos(18,
                                    temp)) << 8;
                            entity2.velY = (GraphicsUtil.sin(18,
                                    temp)) << 8;
                            System.arraycopy(stats, 0, entity2.stats, 0, stats.length);
                            entity2.stats[6] = 0;
                            entity2.stats[0] = 0;
                        }
                    }
                    if (isReady) {
                        Enemy enemy3 = this;
                        enemy3.setAnimation(12);
                        lockOn(player);
                        setAction(30);
                    }
                }
                break;
            // Action 29 waits for the sprite, 30 waits for the floor, and 31 waits for the sprite,
            // then rests in action 4.
            case 12:
                if (action == 29) {
                    if (isReady) {
                        setAction(30);
                    }
                } else if (action == 30) {
                    if (hitFloor) {
                        setAction(31);
                    }
                } else if (action == 31) {
                    if (isReady) {
                        Enemy enemy3 = this;
                        enemy3.setAnimation(0);
                        setAction(4);
                    }
                }
                break;
            default:
        }

        // moveStep is skipped while flag -2147483520 is set.
        if (!hasFlag(-2147483520)) {
            moveStep();
        }
    }

    /**
     * Returns false when the base update does or while paused, before any kind logic runs;
     * otherwise it dispatches on kind, clears dirty and returns true.
     */
    public final boolean update() {
        if (!super.update()) {
            return false;
        }
        if (Enemy.paused) {
            return false;
        }
        switch (ActorDefs.kinds[typeId]) {
            // A counters[0] of zero means the shot hits the hero; any other value means it hits
            // other active actors.
            case 4: {
                Entity entity3 = this;
                if (entity3.hasFlag(1074266112)) {
                    entity3.clearFlag(1074266112);
                    break;
                }
                if (entity3.action == 4) {
                    if (entity3.sprite.hasState(4)) {
                        entity3.deactivate(false);
                    }
                    break;
                }
                if (entity3.counters[0] == 0) {
                    entity3.moveStep();
                    if (entity3.canTarget(GameCanvas.heroActor)) {
                        if (GameCanvas.heroActor.tryAct(entity3.stats[4])) {
                            GameCanvas.heroActor.setAction(0);
                        }
                        entity3.deactivate(false);
                    }
                    if (entity3.blocked) {
                        entity3.deactivate(false);
                    }
                } else {
                    // Walks the active list through activeNext until it reaches -1.
                    for (int index = GameCanvas.activeHead; index != -1; index = GameCanvas.activeNext[index]) {
                        Entity other = GameCanvas.actors[index];
                        // Reachable kind 9 actors in action 0 get flag 1074790400, which their own
                        // update handles.
                        if (ActorDefs.kinds[other.typeId] == 9 && other.action == 0 && entity3.canTarget(other)) {
                            other.setFlag(1074790400);
                        }
                        // Only actors with trait bit 1, positive health and flag -2147483640 can
                        // be hit.
                        if ((ActorDefs.traits[other.typeId] & 1) != 0 && other.stats[0] > 0
                                && other.hasFlag(-2147483640) && entity3.canTarget(other)) {
                            if (other.tryAct(entity3.stats[4])) {
                                if (entity3.action < 5) {
                                    int resisted;
                                    if (other.groupType == 9) {
                                        resisted = 0;
                                    } else {
                                        // The chance to resist comes from bonus 7 of the hero's
                                        // first equipped item. With a chance of 25, a roll of 30
                                        // leaves resisted at 0 and the target switches to action
                                        // 0, while a roll of 20 resists. groupType 9 never
                                        // resists, and immune[0] also blocks the switch.
                                        short chance = GameCanvas.heroActor.getEquippedItems()[0].getBonuses()[7];
                                        resisted = GraphicsUtil.random(1, 100) > chance ? 0 : 1;
                                    }
                                    if (resisted == 0 && !other.immune[0]) {
                                        other.setAction(0);
                                    }
                                }
                                // Actions 5 to 10 knock the target back and switch it to action 0
                                // whatever the resistance roll.
                                if (entity3.action == 9 || entity3.action == 10
                                        || entity3.action >= 5 && entity3.action <= 8) {
                                    other.knockBack(0);
                                    other.setAction(0);
                                }
                            }
                            // Shots of these kinds stop at the first target hit.
                            if (entity3.action < 5 || entity3.action == 9 || entity3.action == 10) {
                                entity3.setAction(4);
                                break;
                            }
                        }
                    }
                }
                // Action 8 ends when the sprite finishes. Actions 5, 6 and 7 each advance by one
                // on a finished cycle, up to 8. Actions 9 and 10 move with collision and turn into
                // action 4 on contact. All others move in a straight line, adding acceleration to
                // velocity and velocity to position with no collision.
                if (entity3.action == 8) {
                    if (entity3.sprite.hasState(4)) {
                        entity3.deactivate(false);
                    }
                } else if (entity3.action != 5 && entity3.action != 6 && entity3.action != 7) {
                    if (entity3.action != 9 && entity3.action != 10) {
                        entity3.velX += entity3.accelX;
                        entity3.velY += entity3.accelY;
                        entity3.posX += entity3.velX;
                        entity3.posY += entity3.velY;
                    } else {
                        entity3.moveStep();
                        if (entity3.blocked || entity3.collided) {
                            entity3.setAction(4);
                            break;
                        }
                    }
                } else if (entity3.sprite.hasState(4)) {
                    entity3.setAction(entity3.action + 1);
                }
                // Removed once outside the view by the margins 10 and 20; the breaks above skip
                // this check.
                if (entity3.isOffView(10, 20)) {
                    entity3.deactivate(false);
                }
                break;
            }
            case 100: {
                Enemy enemy2 = this;
                // Parameters 16410 to 16436 are loaded in one pass, then chooseAction picks the
                // first state. groupType 6, 32 or 37 also shows the boss health bar.
                if (enemy2.hasFlag(1074266112)) {
                    enemy2.clearFlag(1074266112);

                    enemy2.prepare();
                    short baseHp = enemy2.readParam(16410);
                    enemy2.stats[37] = enemy2.readParam(16411);

                    enemy2.applyBaseStat(baseHp);
                    enemy2.variantZeroChance = enemy2.readParam(16412);
                    enemy2.variantOneChance = enemy2.readParam(16413);
                    enemy2.variantTwoChance = enemy2.readParam(16414);
                    enemy2.walkChance = enemy2.readParam(16415);
                    enemy2.runChance = enemy2.readParam(16416);
                    enemy2.retreatChance = enemy2.readParam(16417);
                    enemy2.idleChance = enemy2.readParam(16418);
                    enemy2.guardChance = enemy2.readParam(16419);
                    enemy2.moveSpeed = enemy2.readParam(16420);
                    enemy2.attackChance = enemy2.readParam(16421);
                    enemy2.ambushChance = enemy2.readParam(16422);
                    enemy2.fleeChance = enemy2.readParam(16423);
                    enemy2.state = enemy2.readParam(16424);
                    enemy2.lowHealth = enemy2.readParam(16425);
                    enemy2.walkDuration = enemy2.readParam(16426);
                    enemy2.waitTime = enemy2.readParam(16427);
                    enemy2.runDuration = enemy2.readParam(16428);
                    enemy2.idleDuration = enemy2.readParam(16429);
                    enemy2.moveRange = enemy2.readParam(16430);
                    enemy2.rangeVariantZero = enemy2.readParam(16431);
                    enemy2.rangeVariantOne = enemy2.readParam(16432);
                    enemy2.rangeVariantTwo = enemy2.readParam(16433);
                    enemy2.attackRange = enemy2.readParam(16434);
                    enemy2.linkedActors[0] = enemy2.readParam(16436);
                    enemy2.summonHp = enemy2.readParam(16435);
                    enemy2.chooseAction();
                    if (enemy2.groupType == 6
                            || enemy2.groupType == 32
                            || enemy2.groupType == 37) {
                        Effects.showBossHp(enemy2.stats[1]);
                    }
                    break;
                } else if (enemy2.hasFlag(1074790400)) {
                    if (enemy2.stats[0] <= 0) {
                        enemy2.enterState(4, true);
                        if (enemy2.readParam(16437) > 0) {
                            Music.muted = true;
                        }
                    } else {
                        if (enemy2.critHit) {
                            enemy2.critHit = false;
                            enemy2.enterState(7, true);
                        } else {
                            enemy2.setAnimation(5);
                        }
                    }
                    enemy2.clearFlag(1074790400);
                    enemy2.sprite.setState(8);

                    if (!enemy2.inRangeOf(GameCanvas.heroActor)) {
                        enemy2.turnAround();
                    }
                }

                // The linked actor spawns at most once, because linkedActors[0] becomes -1 right
                // after. With a summonHp of 50, it spawns on the first tick that health is 50 or
                // less.
                if (enemy2.linkedActors[0] >= 0) {
                    int throwThreshold = 0;
                    throwThreshold = enemy2.stats[0] <= enemy2.summonHp ? 1 : 0;
                    if (throwThreshold != 0) {
                        Entity.spawn(enemy2.linkedActors[0], -1, -1, false);

                        enemy2.linkedActors[0] = -1;
                    }

                }
                switch (phase) {
                    default:
                        break;
                    // Timers add getSpeedFactor each tick and are compared with the duration times
                    // that same factor. So an idleDuration of 30 with a factor of 2 reaches its
                    // threshold of 60 after 30 ticks counted from a timer of 0.
                    case 0:
                        enemy2.timer = enemy2.timer + enemy2.getSpeedFactor();
                        if (!enemy2.inRangeOf(GameCanvas.heroActor) && enemy2.isInRange(enemy2.moveRange, false)) {
                            enemy2.turnAround();
                        }
                        if (enemy2.timer >= enemy2.idleDuration * enemy2.getSpeedFactor()) {
                            enemy2.chooseAction();
                        }
                        break;
                    case 1:
                        enemy2.timer = enemy2.timer + enemy2.getSpeedFactor();
                        // While canAdvance returns true, the walker turns around on every tick.
                        if (enemy2.canAdvance()) {
                            enemy2.turnAround();
                        }
                        if (enemy2.timer >= enemy2.walkDuration * enemy2.getSpeedFactor()) {
                            enemy2.chooseAction();
                        }
                        break;
                    case 2:
                        enemy2.timer = enemy2.timer + enemy2.getSpeedFactor();
                        if (enemy2.canAdvance()) {
                            enemy2.turnAround();
                        }
                        if (enemy2.timer >= enemy2.runDuration * enemy2.getSpeedFactor()) {
                            enemy2.chooseAction();
                        }
                        break;
                    // When the sprite finishes, chooseAction runs before the shot check in the
                    // same tick. A parameter 16438 of zero or more spawns that actor on hit
                    // frames, passing getDirection() == -1 as the last argument; a negative value
                    // uses meleeAttack instead.
                    case 3:
                        if (enemy2.sprite.hasState(4)) {
                            enemy2.chooseAction();
                        }
                        if (enemy2.readParam(16438) >= 0) {
                            if (enemy2.isHitFrame()) {
                                Entity shot = null;

                                enemy2.getBounds(2, Entity.bounds);
                                shot = Entity.spawn(enemy2.readParam(16438),
                                        (Entity.bounds[0] << 8),
                                        (Entity.bounds[1] << 8),
                                        (enemy2.getDirection() == -1));
                                if (shot != null) {
                                    System.arraycopy(enemy2.stats, 0, shot.stats, 0,
                                            enemy2.stats.length);

                                    shot.stats[6] = 0;
                                    shot.stats[0] = 0;
                                }
                            }
                        } else {
                            enemy2.meleeAttack();
                            break;
                        }
                        break;
                    // In death, action 21 runs to its end, then action 23 starts with flag
                    // 1075838976 set, no target, and music unmuted if parameter 16437 is positive.
                    // The end of action 23 removes the enemy.
                    case 4:
                        if (enemy2.action == stateFrames[4][0]) {
                            if (enemy2.sprite.hasState(4)) {
                                enemy2.setAction(stateFrames[4][1]);
                                enemy2.setFlag(1075838976);
                                enemy2.targetIndex = -1;
                                if (enemy2.readParam(16437) > 0) {
                                    Music.muted = false;
                                }
                            }
                        } else if (enemy2.action == stateFrames[4][1] && enemy2.sprite.hasState(4)) {
                            enemy2.deactivate(false);
                        }
                        break;
                    case 5:
                        enemy2.updateIdle();
                        break;
                    case 7:
                        if (enemy2.sprite.hasState(4)) {
                            enemy2.chooseAction();
                        }
                        break;
                    // chooseAction runs as soon as timer is zero or more, so this state waits only
                    // while timer holds a negative value.
                    case 8:
                        enemy2.timer++;
                        if (enemy2.timer >= 0) {
                            enemy2.chooseAction();
                        }
                        break;
                    // Waits while timer is under waitTime times the speed factor, the enemy is off
                    // the ground and canFall is set; once any of these fails, chooseAction runs.
                    case 9:
                        enemy2.timer = enemy2.timer + enemy2.getSpeedFactor();
                        if (enemy2.timer < enemy2.waitTime * enemy2.getSpeedFactor() && !enemy2.onGround && enemy2.canFall) {
                            break;
                        }
                        enemy2.chooseAction();
                        break;
                    // Removed once its body box, copied into Entity.bounds, no longer overlaps
                    // Camera.viewRange.
                    case 11:
                        Entity entity3 = enemy2;
                        if (!GraphicsUtil.overlaps(Camera.viewRange,
                                Entity.copyRect(
                                        entity3.bodyBox,
                                        Entity.bounds))) {
                            entity3.deactivate(false);
                        }
                        break;
                }
                if (!enemy2.hasFlag(-2147483520)) {
                    enemy2.moveStep();
                }
                // Camera shake is passed on only to enemies that moveStep also handles.
                if (Camera.shaking && !enemy2.hasFlag(-2147483520)) {
                    enemy2.applyShake(Camera.shakeAmount);
                }
                break;
            }
            case 101:
                updateChase();
                break;
            // Alternates between action 0 and action 1 on each finished sprite cycle. During
            // action 1, a reachable hero takes parameter 16399 through tryAct.
            case 102: {
                Enemy enemy2 = this;
                if (action == 0) {
                    if (enemy2.sprite.hasState(4)) {
                        enemy2.setAction(1);
                    }
                } else if (enemy2.action == 1) {
                    if (enemy2.canTarget(GameCanvas.heroActor)) {
                        if (GameCanvas.heroActor.tryAct(enemy2.readParam(16399))) {
                            GameCanvas.heroActor.setAction(0);
                        }
                    }
                    if (enemy2.sprite.hasState(4)) {
                        enemy2.setAction(0);
                    }
                }
            }
            break;
            case 105:
                updateAttack();
                break;
            case 111:
                updateAirborne();
                break;
            default:
                break;
        }

        dirty = false;

        return true;
    }

    /**
     * The kind 111 setup loads stats[4], plus the starting velY and accelY from parameters scaled
     * by 256. On the floor while velY is positive, velY becomes minus the magnitude of parameter
     * 16400, so every bounce starts at the same speed.
     */
    private void updateAirborne() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);

            stats[4] = readParam(16399);
            velY = readParam(16400) << 8;
            accelY = readParam(16401) << 8;
        }

        if (hitFloor && velY > 0) {
            velY = -Math.abs(readParam(16400) << 8);
            accelY = readParam(16401) << 8;
        }

        // Action 0 follows velY <= 0 and action 1 follows velY > 0. velY is saved and restored
        // around setAction and accelY is reloaded, so changing the action leaves the vertical
        // motion as it was.
        if (velY <= 0 && action != 0) {
            int temp = velY;
            setAction(0);
            velY = temp;
            accelY = readParam(16401) << 8;
        }
        if (velY > 0 && action != 1) {
            int temp = velY;
            setAction(1);
            velY = temp;
            accelY = readParam(16401) << 8;
        }
        if (!hasFlag(-2147483520)) {
            moveStep();
        }
        // Contact damage is checked after movement, on every tick.
        if (canTarget(GameCanvas.heroActor)) {
            if (GameCanvas.heroActor.tryAct(stats[4])) {
                GameCanvas.heroActor.setAction(0);
            }
        }
    }

    /**
     * Runs kind 101. Action 6 is a free-flying shot, removed when it touches the hero or leaves
     * the view. In other actions the actor flies to a point beside and above the hero, stops, and
     * fires aimed shots.
     */
    private void updateChase() {
        if (action == 6) {
            if (hasFlag(1074266112)) {
                clearFlag(1074266112);
                return;
            }

            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;

            if (canTarget(GameCanvas.heroActor)) {
                if (GameCanvas.heroActor.tryAct(stats[4])) {
                    GameCanvas.heroActor.setAction(0);
                }
                deactivate(false);
            }
            if (isOffView(10, 10)) {
                deactivate(false);
            }
            return;
        }

        // After applyBaseStat, both current and maximum health are set to 10, and the approach
        // offsets get their first random values.
        if (hasFlag(1074266112)) {

            short baseHp = readParam(16410);
            stats[37] = readParam(16411);

            applyBaseStat(baseHp);
            clearFlag(1074266112);

            Enemy enemy2 = this;
            enemy2.setAnimation(0);
            randomizeSlots();

            stats[1] = 10;
            stats[0] = 10;
            return;
        } else if (hasFlag(1074790400)) {
            if (this.stats[0] <= 0) {
                Enemy enemy3 = this;

                enemy3.setAnimation(4);

                enemy3.setAction(5);

            } else {

                Enemy enemy3 = this;

                enemy3.setAnimation(5);
            }
            clearFlag(1074790400);
        }

        Entity hero = GameCanvas.heroActor;

        // The hero's centre and bottom are read from getBounds(1) in pixels and shifted left 8 to
        // match posX and posY.
        hero.getBounds(1, Entity.bounds);

        int hero_cx = (Entity.bounds[0] + Entity.bounds[2]) / 2 << 8;
        int hero_cy = (Entity.bounds[1] + Entity.bounds[3]) / 2 << 8;
        int hero_bottom = Entity.bounds[3] << 8;

        // The target lies counters[2] pixels from the hero's centre on this actor's side, and
        // counters[3] pixels above the hero's bottom. With a hero centre x of 500, the actor on
        // the left and counters[2] at 70, the target x is 430, scaled by 256.
        int targetX = hero_cx + ((this.posX <= hero_cx ? -counters[2] : counters[2]) << 8);
        int targetY = hero_bottom - (counters[3] << 8);


        // This flag is set again on every tick, before the view check.
        setFlag(-2147483392);

        if (this.stats[0] > 0) {
            lockOn(hero);
        }

        timer++;

        // While outside the view by the margins 80 and 80, all phase logic and movement are
        // skipped, so the actor holds still.
        if (!isOffView(80, 80)) {
            int angle;

            switch (phase) {
                case 0:

                    // If the actor is farther from the target than one tick's speed plus 256 (one
                    // pixel, scaled), its velocity is aimed at the target through
                    // GraphicsUtil.cos(4, angle) and sin(4, angle). It stops instead while the
                    // hero is below it and moving upward. Once close, with the hero alive and
                    // timer at 20 or more, it stops and switches to animation 9.
                    int dist = GraphicsUtil.distance((targetX - posX),
                            (targetY - posY));

                    if (dist > GraphicsUtil.distance(velX, velY) + 256) {
                        if (hero.posY > posY && hero.velY < 0) {
                            accelX = 0;
                            velX = 0;
                            accelY = 0;
                            velY = 0;
                            break;
                        }
                        angle = GraphicsUtil.angle((targetX - posX),
                                (targetY - posY));

                        velX = GraphicsUtil.cos(4, angle) << 8;
                        velY = GraphicsUtil.sin(4, angle) << 8;
                        break;
                    } else if (hero.stats[0] > 0 && timer >= 20) {
                        Enemy enemy3 = this;
                        enemy3.setAnimation(9);
                        velY = 0;
                        velX = 0;
                        accelY = 0;
                        accelX = 0;
                    }

                    break;

                // Fires only when getBounds(2) gives a box with nonzero width and height. The shot
                // starts at the box's first corner, aims at the hero's centre with magnitude 17,
                // and gets a lifetime of 100.
                case 3:

                    getBounds(2, bounds);

                    if (bounds[0] != bounds[2] && bounds[1] != bounds[3]) {
                        angle = GraphicsUtil.angle((hero_cx - (bounds[0] << 8)),
                                (hero_cy - (bounds[1] << 8)));

                        Entity entity3 = null;
                        if ((entity3 = Entity.spawn(
                                readParam(16438),
                                (bounds[0] << 8),
                                (bounds[1] << 8),
                                (getDirection() == -1))) != null) {

                            entity3.velX = GraphicsUtil.cos(17, angle) << 8;
                            entity3.velY = GraphicsUtil.sin(17, angle) << 8;
                            entity3.lifetime = 100;

                            System.arraycopy(stats, 0, entity3.stats, 0, stats.length);
                            entity3.stats[6] = 0;
                            entity3.stats[0] = 0;
                        }
                    }

                    // At the end of the firing cycle, the actor returns to animation 0 and action
                    // 3 and rerolls its offsets, so each approach picks a new spot.
                    if (sprite.hasState(4)) {
                        this.setAnimation(0);
                        setAction(3);

                        randomizeSlots();
                    }
                    break;

                // Death takes two ticks after the sprite finishes: the first sets flag 1075838976,
                // which also stops paint, and the next removes the actor. Leaving the view removes
                // it sooner.
                case 4:

                    if (hasFlag(1075838976)) {
                        deactivate(false);
                        return;
                    } else if (sprite.hasState(4)) {
                        setFlag(1075838976);
                        return;
                    } else if (isOffView(10, 10)) {
                        deactivate(false);
                        return;
                    }
                    break;

                case 5:

                    if (sprite.hasState(4)) {
                        this.setAnimation(0);
                        setAction(3);
                    }
                    break;

                // Once timer reaches 15, animation 3 starts with action 4.
                case 9:

                    if (timer >= 15) {
                        Enemy enemy3 = this;
                        enemy3.setAnimation(3);
                        setAction(4);
                    }

                    break;
            }

            // Movement is integrated only here, after the phase switch, so the early returns in
            // phase 4 skip it.
            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;
        }
    }

    /**
     * The horizontal offset is 70 and the vertical offset is 110, each shifted by
     * GraphicsUtil.random(-20, 20).
     */
    private void randomizeSlots() {
        counters[2] = 70 + GraphicsUtil.random(-20, 20);
        counters[3] = 110 + GraphicsUtil.random(-20, 20);
    }

    /**
     * revertMove runs once for each other active actor with status 32, so several such actors call
     * it several times in one pass.
     */
    public final void checkOverlaps() {
        for (int index = GameCanvas.activeHead; index != -1; index = GameCanvas.activeNext[index]) {
            Entity other;
            if ((other = GameCanvas.actors[index]) != this && other.hasStatus(32)) {
                if (other != this) {
                    revertMove();
                } else if (pushOffset != 0) {
                    velX -= pushOffset;
                }
            }
        }
    }

}
