/*
 * Drives the player-controlled actor. Each frame, update() handles death, level-ups and damage
 * reactions. It then calls handleInput(), which reads KeyInput and steps a state machine keyed by
 * phase, choosing animations from ACTION_FRAMES through the setAction overloads. Attacks go
 * through a combo tracker (startSuggest, updateSuggest, consumeSuggest) built on static fields,
 * and hit frames walk GameCanvas's active actor list to flag and damage targets. Inventory lives
 * in two Hashtables keyed by decimal strings, and equipping writes an item uid into stats slots 20
 * to 24 while adding its bonuses into stats. stats[37] selects one of two suits, and a suit change
 * swaps weapon and skill state with copies held in Navigator.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Entity implements ActionIds {
	/**
	 * Static, so shared by every instance. It is set when a mid-air high jump or flip starts and
	 * cleared only by tryFinish on landing, which allows one such move per airborne stretch.
	 */
	public static boolean busy;
	/**
	 * Fixed-point Y with 8 fractional bits, like posY. It is compared with posY when the landing
	 * state is entered, and it is not written in this class, so callers must set it when a fall
	 * begins.
	 */
	public int fallStartY;
	/**
	 * Fall height, in 16-pixel tiles, beyond which the landing state picks its hard-landing frame.
	 */
	private static byte HARD_LANDING_TILES = 7;
	
	/**
	 * Full money total. addMoney copies it into stats[14] only while it stays at or below 30000.
	 */
	public long money = 0L;
	/** Danh sách trang bị trên người*/
	public Hashtable equipItems = new Hashtable();
	
	/**
	 * Consumables keyed by uid string. Lookups elsewhere in this class build keys as 0x1000 OR an
	 * index, such as 4096 or 4129.
	 */
	public Hashtable bagItems = new Hashtable();
	/**
	 * Static uid counter used by addItem. Each uid is taken modulo 32767, so uids stay between 0
	 * and 32766.
	 */
	public static int itemUid;
	/**
	 * Two skill entries. trySpellCast charges index 1 for key 512 and index 0 for key 256, and
	 * handleSummon copies info[4] of index 1 into each projectile's stats[4].
	 */
	public Entry[] equippedSlots = new Entry[2];

	/**
	 * Set in phase 4 once the death animation has finished, and cleared by resetAfterDeath.
	 */
	public boolean pendingEnd;

	public PlayerActor() {
		parentIndex = -1;
	}

	/**
	 * Suit part table taken from the sprite data. switchSuit refreshes it, setSuitSlot writes into
	 * it, and paint passes it to sprite.draw.
	 */
	private short[] suitInfo;

	/**
	 * Returns the actor to idle and rebuilds both static player sprites from the current spriteId
	 * at the pixel position (posX >> 8 drops the 8 fractional bits). Overlay, skill and effect
	 * visuals are dropped.
	 */
	public final void reset() {
		super.reset();
		// Sets bit 24 and bit 0; setState sets or clears bit 0 again on every later state change.
		flags |= 0x1000001;
		resetMotion();
		setAction(0, -1, true);
		playerSprites[0] = new AnimatedSprite(SpriteDefs.resourceSlots[spriteId], posX >> 8, posY >> 8);
		playerSprites[1] = new AnimatedSprite(SpriteDefs.resourceSlots[spriteId], posX >> 8, posY >> 8);
		overlaySprite = null;
		skillSprite = null;
		showEffect = false;
		skillLearned = false;
	}

	/**
	 * Restores a new-game character: empty inventories, zeroed stats, empty equipment slots, level
	 * 1, no money and suit 0. It then adds and wears the starting clothes if GameData lists any,
	 * and fills both skill slots from the first hero row.
	 */
	public final void resetCharacter() {
		equipItems.clear();
		bagItems.clear();
		equippedSlots = new Entry[2];
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
		// -1 marks an empty slot, because equipItem only takes off a previous item when the slot
		// is not -1.
		stats[21] = -1;
		stats[22] = -1;
		stats[20] = -1;
		stats[24] = -1;
		stats[27] = -1;
		stats[31] = 1;
		stats[33] = 1;
		stats[34] = 0;
		setLevel(1);
		money = 0L;

		showOverlay = false;

		messageQueue.removeAllElements();
		stats[37] = 0;
		spriteId = 0;

		// A negative id means there is no starting item. addItem must run before equipItem,
		// because equipItem finds the entry in equipItems by the uid that addItem assigns.
		if (GameData.startItems[0][0] >= 0) {
			Entry clothes = Entry.create((short) 0, GameData.startItems[0][0]);
			addItem(clothes);
			equipItem(clothes);
		}

		// Skill entries use type 2, built from columns 3 and 5 of the first hero row.
		equippedSlots[0] = Entry.create((short) 2, GameData.heroes[0][3]);

		equippedSlots[1] = Entry.create((short) 2, GameData.heroes[0][5]);
	}

	/**
	 * Rebuilds the sprite for a suit and, when the suit really changes, swaps the weapon and skill
	 * slots with Navigator's parked copies so each suit keeps its own loadout. Suit 0 forces
	 * spriteId 0; other suits keep the current spriteId. With playAnim it enters state 14 and
	 * plays the arrival frame for the target suit; otherwise it goes straight to idle.
	 */
	public final void switchSuit(int suitIndex, boolean playAnim) {

		if (suitIndex == 0) {
			spriteId = 0;
		}
		sprite = new AnimatedSprite(SpriteDefs.resourceSlots[spriteId], posX >> 8, posY >> 8);
		suitInfo = sprite.data.copySuitInfo();

		if (playAnim) {
			setAction(14, -1, false);
			if (suitIndex == 0)
				setAction(ACTION_FRAMES[9][0]);
			else
				setAction(ACTION_FRAMES[15][0]);
		} else {
			setAction(0, -1, true);
		}

		// Unequips the current weapon first so its bonuses leave stats, equips the parked weapon,
		// then exchanges stats[20] and the skill array with Navigator. Example: leaving suit 0
		// with weapon uid 5 for a suit whose parked weapon is 9 ends with stats[20]=9 and
		// storedWeapon=5.
		if (stats[37] != suitIndex) {
			stats[37] = (short) suitIndex;
			short oldWeaponSlot = stats[20];
			unequipItem((Entry) equipItems.get(new StringBuffer().append(oldWeaponSlot).toString()));
			equipItem((Entry) equipItems.get(new StringBuffer().append(Navigator.storedWeapon).toString()));
			stats[20] = Navigator.storedWeapon;
			Navigator.storedWeapon = oldWeaponSlot;
			Entry[] x = equippedSlots;
			equippedSlots = Navigator.storedSlots;
			Navigator.storedSlots = x;
		}
		// Runs in every case so the weapon's suit parts land in the new suitInfo. equipItem first
		// unequips the same uid and then adds it back, so stats end up with the same totals.
		equipItem((Entry) equipItems.get(new StringBuffer().append(stats[20]).toString()));
	}

	/**
	 * Assigns references to the source's inventories, skill array and stats array, so later
	 * changes made through either actor are seen by both. It then rebuilds the level text from
	 * stats[19] and reapplies the weapon's suit parts.
	 */
	public final void copyFrom(PlayerActor src) {
		equipItems = src.equipItems;
		bagItems = src.bagItems;
		equippedSlots = src.equippedSlots;
		stats = src.stats;
		money = src.money;
		levelText = new StringBuffer().append(stats[19]).toString();
		equipItem((Entry) equipItems.get(new StringBuffer().append(stats[20]).toString()));
	}

	/**
	 * Bit 0 of flags stays set only in states 0, 1 and 2 while there is no push target; any other
	 * state, or an active push, clears it. hitMask is reset to the same value on every state
	 * change.
	 */
	public final boolean setState(int i) {
		super.setState(i);
		if (i != 1 && i != 0 && i != 2 || pushTarget != null)
			flags &= ~1;
		else
			flags |= 1;
		hitMask = 1293;
		return true;
	}

	/**
	 * Enters stateId and clears inAir. When playDefault is true it also picks the state's default
	 * frame; callers pass false when they set a specific frame right after. Returns true in every
	 * case.
	 */
	public final boolean setAction(int stateId, int targetIndex, boolean playDefault) {
		setState(stateId);
		super.inAir = false;

		if (!playDefault)
			return true;
		switch (stateId) {
		case 0:
			setAction(ACTION_FRAMES[0][0]);
			break;
		case 2:
			setAction(ACTION_FRAMES[2][0]);
			break;
		case 5:
			setAction(ACTION_FRAMES[5][0]);
			break;
		case 6:
			setAction(ACTION_FRAMES[6][1]);
			break;
		case 9:
			setAction(ACTION_FRAMES[9][2]);
			break;
		case 10:
			// Precedence gives (16*7)<<8 = 28672, which is 112 pixels. A fall from fallStartY 0 to
			// posY 30000 picks frame [10][1]; a fall to 20000 picks [10][0].
			if (posY - fallStartY > 16 * HARD_LANDING_TILES << 8)
				setAction(ACTION_FRAMES[10][1]);
			else
				setAction(ACTION_FRAMES[10][0]);
			break;
		case 11:
			setAction(ACTION_FRAMES[11][0]);
			break;
		case 12:
			setAction(ACTION_FRAMES[12][0]);
			break;
		case 13:
			setAction(ACTION_FRAMES[13][0]);
			break;
		case 14:
			setAction(ACTION_FRAMES[14][0]);
			break;
		case 17:
			// State 17 uses animation 38 directly instead of an ACTION_FRAMES entry.
			setAction(38);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Returns the key code for forward or back relative to facing. With flag -2147483647 clear,
	 * forward is 8 and back is 4; with it set, the XOR swaps them.
	 */
	private int directionKey(boolean forward) {
		if (forward ^ hasFlag(-2147483647))
			return 8;
		else
			return 4;
	}

	/**
	 * The same mapping for the second key pair: with the flag clear, forward is 64 and back is 32;
	 * with it set, they swap.
	 */
	private int directionKeyAlt(boolean forward) {
		return (forward != hasFlag(-2147483647) ? 64
				: 32);
	}

	/**
	 * Refuses while invincibleTimer is running. On success it grants 12 ticks of invincibility,
	 * and paint skips drawing on odd timer values during that time.
	 */
	public final boolean tryAct(int power) {
		if (invincibleTimer > 0 || !super.tryAct(power))
			return false;
		else {
			invincibleTimer = 12;
			return true;
		}
	}

	/**
	 * Runs once per update. It handles the menu and item hotkeys first, only when input is not
	 * locked and stats[0] is positive. It then applies the variant toggles, ticks the combo window
	 * and runs the logic for the current phase. Most phase branches try actions in priority order
	 * and stop at the first one that takes effect.
	 */
	private void handleInput() {
		if (!GameCanvas.inputLocked) {
			// KeyInput.clear() drops the pending presses after a menu opens, so the same press is
			// not handled again this frame.
			if (KeyInput.isPressed(4096) && stats[0] > 0) {
				GameMenu.pushState(6);
				GameCanvas.setScene(20);
				GameMenu.menuIndex = 0;
				KeyInput.clear();
			} else if (KeyInput.isPressed(8192) && stats[0] > 0) {
				GameCanvas.setScene(20);
				GameMenu.pushState(0);
				GameMenu.menuIndex = 0;
				KeyInput.clear();
			} else if (KeyInput.isPressed(16) && stats[0] > 0) {
				GameCanvas.setScene(7);
			} else if (KeyInput.isPressed(1024) && stats[0] > 0) {
				// Tries bag codes 4096, 4097 and 4098 in that order, and the short-circuit stops
				// at the first one used. The message shows only when none has a positive count.
				if (!useBagItem(4096) && !useBagItem(4097) && !useBagItem(4098)) {
					showMessage(0, "Thực phẩm", (byte) 1);
				}
			}
			// A separate if, not an else-if, so this key is read even when a key above was handled
			// in the same frame.
			if (KeyInput.isPressed(2048) && stats[0] > 0) {
				if (!useBagItem(4099) && !useBagItem(4100) && !useBagItem(4101)) {
					showMessage(0, "Hoàn thành món ăn", (byte) 1);
				}
			}
		}
		// Variant values 8, 9 and 12 to 15 trigger vibration or flip switches in Effects; any
		// other value does nothing here.
		switch (getVariant()) {
		case 8: // '\b'
			Effects.vibrate(2, 100);
			break;
		case 9: // '\t'
			Effects.setSoundOn(!Effects.soundOn);
			break;
		case 12: // '\f'
			Effects.showFps = !Effects.showFps;
			break;
		case 13: // '\r'
			Effects.showGrid = !Effects.showGrid;
			break;
		case 14: // '\016'
			Effects.showBounds = !Effects.showBounds;
			break;
		case 15: // '\017'
			Effects.clear();
			break;
		default:
			break;
		}
		// Ticks the combo window every frame, so an attack press can be recorded while an attack
		// animation is still playing.
		updateSuggest();
		switch (phase) {
		case 0: {
			int idle = ACTION_FRAMES[0][0];
			// Falling, casting and attacking take priority over movement; any one of them ends
			// idle handling for this frame.
			if (checkFall() || trySpellCast() || tryAttack()) {
				break;
			}
			// Movement is read only while the idle frame is showing, and turning or crouching this
			// frame blocks jumping and walking.
			if (action == idle && !tryTurn() && !tryCrouch()) {
				handleJumpKeys();
				tryWalk();
			}
			// A suit change needs PlayerStats flag 22 and GameCanvas.hasFlag((byte) 1); state 14
			// then plays the change animation.
			if (PlayerStats.flags[22] == 1 && KeyInput.isPressed(16)) {
				if (GameCanvas.hasFlag((byte) 1)) {
					setAction(14, -1, true);
				} else {
					showMessage(0, "Không thể đổi vai chính ở chỗ này", (byte) 1);
				}
			}
		}
			break;
		case 1: // '\001'
			break;

		case 2: // '\002'
		{
			// Counts frames in the walk state. Releasing forward after more than 8 frames plays
			// the skid; earlier, the actor stops at once. Example: 10 frames gives the skid, 5
			// gives idle.
			stateTimer++;
			int walk = ACTION_FRAMES[2][0];
			int skid = ACTION_FRAMES[2][1];
			if (checkFall() || trySpellCast() || tryAttack() || tryCrouch()) {
				break;
			}
			if (action == walk) {
				if (!KeyInput.isHeld(directionKey(true))) {
					if (stateTimer > 8) {
						stateTimer = 0;
						setAction(skid);
					} else {
						setAction(0, -1, true);
					}
				} else {
					handleJumpKeys();
				}
			} else if (action == skid) {
				// Turning cuts the skid short. Otherwise the skid ends on sprite state 4, which
				// every branch here treats as the end of the current animation.
				if (tryTurn()) {
					setAction(0, -1, true);
				} else if (sprite.hasState(4))
					setAction(0, -1, true);
			}
		}
			break;
		case 3: // '\003'
		{
			if (!checkFall()) {
				// In suit 0 the ranged frame fires through spawnShot instead of a melee check.
				// Other attacks chain to the next combo step when their animation ends, or return
				// to idle.
				if (stats[37] == 0 && action == ACTION_FRAMES[3][4]) {
					spawnShot();
					if (sprite.hasState(4))
						setAction(0, -1, true);
				} else {
					if (sprite.hasState(4)) {
						if (!consumeSuggest())
							setAction(0, -1, true);
						// Clears the same bits that triggerNearbyActions sets on a hit, before the
						// next step plays.
						clearFlag(1073807360);
					}
					triggerNearbyActions();
				}
			}
		}
			break;
		case 4: // '\004'
			if (action == ACTION_FRAMES[4][0] && sprite.hasState(4))
				pendingEnd = true;
			break;

		case 5: // '\005'
			// Hurt state: adds a moveStep call here, then returns to idle when the animation ends.
			moveStep();
			if (sprite.hasState(4))
				setAction(0, -1, true);
			break;

		// Jump and fall. While airborne it checks for landing first. Otherwise it reads the air
		// attack, the high jump or flip (once per airborne stretch through busy), turning and
		// forward drift, and then runs gravity in updateVelocity. The code after that advances the
		// jump animation, switching rising frames to a falling frame once velY is no longer
		// negative.
		case 6: // '\006'
		{
			int jumpStart = ACTION_FRAMES[6][1];
			int fall = ACTION_FRAMES[6][2];
			int airAttack = ACTION_FRAMES[3][3];
			int sideJump = ACTION_FRAMES[6][3];
			int highJump = ACTION_FRAMES[6][6];
			int sideFall = ACTION_FRAMES[6][4];
			int flip = ACTION_FRAMES[6][5];
			int airHurt = ACTION_FRAMES[6][9];
			boolean landed;
			// landed ends the frame after tryFinish has already moved the actor to state 10.
			if (inAir) {
				if (tryFinish()) {
					landed = true;
				} else {
					int attackA = ACTION_FRAMES[3][3];
					int attackB = ACTION_FRAMES[3][7];
					int attackC = ACTION_FRAMES[3][11];
					boolean attacked;
					if (action != attackA && action != attackB && action != attackC
							&& KeyInput.isPressed(16384)) {
						clearFlag(1077936128);
						Entry entry = (Entry) equipItems.get(new StringBuffer().append(stats[20]).toString());
						// The weapon's name chooses the air attack: a name containing either
						// pattern uses attackB, anything else uses attackA.
						if (entry != null && (entry.getName().indexOf(26538) >= 0
								|| entry.getName().indexOf("Song Tiệt Côn") >= 0)) {
							setAction(attackB);
						} else {
							setAction(attackA);
						}
						attacked = true;
					} else {
						attacked = false;
					}
					if (!attacked) {
						// Key 1 starts the high jump, and the second key pair starts a flip,
						// turning first for the backward key. Each needs suit 0 and busy clear.
						if (KeyInput.isPressed(1) && isFirstSuit() && !busy) {
							busy = true;
							setAction(6, -1, false);
							setAction(ACTION_FRAMES[6][6]);
						} else if (!busy && inAir) {
							if (KeyInput.isPressed(directionKeyAlt(true)) && isFirstSuit()) {
								busy = true;
								setAction(6, -1, false);
								setAction(ACTION_FRAMES[6][5]);
							} else if (KeyInput.isPressed(directionKeyAlt(false)) && isFirstSuit()) {
								busy = true;
								setAction(6, -1, false);
								setAction(ACTION_FRAMES[6][5]);
								turnAround();
							}
						}
						int turnBlockAnim = ACTION_FRAMES[3][3];
						if (KeyInput.isPressed(directionKey(false)) && action != turnBlockAnim)
							turnAround();
						// Holding forward sets velX to direction << 11, which is 2048 fixed units,
						// or 8 pixels, in the facing direction.
						if (KeyInput.isPressed(directionKey(true)) || KeyInput.isHeld(directionKey(true)))
							velX = getDirection() << 11;
						updateVelocity();
					}
					// Zeroes velY when it is rising or zero and collided is set.
					if (velY <= 0 && collided)
						velY = 0;
					landed = false;
				}
			} else {
				landed = false;
			}
			if (landed) {
				break;
			}
			// On the normal jump frame, marks the actor airborne and switches to the fall frame at
			// the apex, when velY stops being negative.
			if (action == jumpStart) {
				if (action != ACTION_FRAMES[6][0])
					inAir = true;
				if (velY >= 0) {
					clearFlag(1077936128);
					setAction(fall);
				}
			} else if (action != sideJump && action != highJump && action != flip) {
				if (action == airHurt) {
					moveStep();
					if (sprite.hasState(4))
						checkFall();
					tryFinish();
				} else if (action == airAttack || action == airAttack + 1 || action == airAttack + 2) {
					if (stats[37] == 0 && action == airAttack + 1) {
						spawnShot();
					} else {
						triggerNearbyActions();
					}
					if (sprite.hasState(4)) {
						clearFlag(1077936128);
						setAction(fall);
						checkFall();
					}
				}
			} else {
				// Side jump, high jump and flip switch to the sideways fall frame at the apex,
				// after clearing sprite state 8.
				if (action != ACTION_FRAMES[6][0])
					inAir = true;
				if (velY >= 0) {
					clearFlag(1077936128);
					sprite.clearState(8);
					setAction(sideFall);
				}
			}
		}
			break;

		case 9:
			handleCrouch();
			break;

		case 10:
			if (sprite.hasState(4)) {
				tryTurn();
				if (!tryWalk())
					setAction(0, -1, true);
			}
			break;

		case 11:
			break;

		case 12:
			// Held at 2 for the whole animation, so tryAct refuses until the state ends.
			invincibleTimer = 2;
			if (sprite.hasState(4))
				setAction(0, -1, true);
			break;

		case 13:
			invincibleTimer = 2;
			handleSummon();
			break;

		case 14:
		{
			// Pauses the map and enemies. update() turns both back on at the start of every frame,
			// so this must run again on each frame of the suit change.
			MapRenderer.active = false;
			Enemy.paused = true;
			boolean flag1 = sprite.hasState(4);
			if (action == ACTION_FRAMES[14][0]) {
				if (flag1) {
					// (stats[37]+1)%2 alternates between suits 0 and 1. The arrival frame then
					// returns to idle: suit 1 through [15][0], and suit 0 through [9][0] and then
					// [9][1].
					switchSuit((stats[37] + 1) % 2, true);
				}
			} else if (action == ACTION_FRAMES[15][0]) {
				if (flag1) {
					setAction(0, -1, true);
				}
			} else if (action == ACTION_FRAMES[9][0]) {
				if (flag1) {
					setAction(ACTION_FRAMES[9][1]);
				}
			} else if (action == ACTION_FRAMES[9][1]) {
				if (flag1) {
					setAction(0, -1, true);
				}
			}
		}
			break;

		case 17: // '\021'
			handleMovement();
			break;

		default:
			break;
		}
	}

	/**
	 * Free movement for state 17. Velocity is zeroed each frame, then set to 1280 (5 pixels) along
	 * each held direction; when opposite keys are both held, the later check wins.
	 */
	private void handleMovement() {
		tryTurn();
		velX = 0;
		velY = 0;
		if (KeyInput.isHeld(1))
			velY = -1280;
		if (KeyInput.isHeld(2))
			velY = 1280;
		if (KeyInput.isHeld(4))
			velX = -1280;
		if (KeyInput.isHeld(8))
			velX = 1280;
	}

	/**
	 * Enters the walk state when forward is held or was just pressed; returns false otherwise.
	 */
	private boolean tryWalk() {
		if (!KeyInput.isHeld(directionKey(true)) && 
				!KeyInput.isPressed(directionKey(true)))
			return false;
		setAction(2, -1, true);
		return true;
	}
	
	private boolean tryTurn() {
		if (!KeyInput.isHeld(directionKey(false)) && 
				!KeyInput.isPressed(directionKey(false)))
			return false;
		turnAround();
		return true;
	}
	
	/**
	 * Key 1 starts a straight jump, and the second key pair starts a side jump, turning first for
	 * the backward key. The else-if chain allows at most one jump to start per frame.
	 */
	private void handleJumpKeys() {
		if (KeyInput.isPressed(1) || KeyInput.isHeld(1))
			setAction(6, -1, true);
		else if (KeyInput.isPressed(directionKeyAlt(true))
				|| KeyInput.isHeld(directionKeyAlt(true))) {
			setAction(6, -1, false);
			setAction(ACTION_FRAMES[6][3]);
		} else if (KeyInput.isPressed(directionKeyAlt(false))
				|| KeyInput.isHeld(directionKeyAlt(false))) {
			turnAround();
			setAction(6, -1, false);
			setAction(ACTION_FRAMES[6][3]);
		}
	}

	private boolean tryCrouch() {
		if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
			setAction(9, -1, true);
			return true;
		}
		return false;
	}

	/**
	 * Starts the falling frame of state 6 when there is no ground underfoot, or when crouching on
	 * a tile of type 17 with key 2 just pressed. Returns true when a fall started, so callers skip
	 * the rest of their state logic.
	 */
	private boolean checkFall() {
		if (!onGround) {
			super.inAir = true;
			setState(6);
			setAction(ACTION_FRAMES[6][2]);
			return true;
		}
		int tileX = (posX >> 8) / 16;
		// Uses 16-pixel tiles and samples one pixel below the feet. Example: posY 8192 is 32 px,
		// which gives row (32+1)/16 = 2.
		int tileY = ((posY >> 8) + 1) / 16;
		// Drop through a one-way platform tile while crouching
		if (phase == 9 && MapRenderer.map.getTileType(tileX, tileY) == 17 && KeyInput.isPressed(2)) {
			onPlatform = false;
			// 4096 fixed units is 16 pixels, so the actor moves down one full tile.
			posY += 4096;
			super.inAir = true;
			setState(6);
			setAction(ACTION_FRAMES[6][2]);
			return true;
		}
		return false;
	}

	/**
	 * Key 512 casts from skill slot 1 and key 256 from slot 0, paid from stats[2] at the item's
	 * column 6 value plus 20. Example: a column value of 15 costs 35, so with stats[2]=30 it shows
	 * the message and returns false. Both enter state 13 with frames that handleSummon tells
	 * apart, and effectType chooses the effect paint draws.
	 */
	private boolean trySpellCast() {
		int manaCost;
		if (KeyInput.isPressed(512)) {
			manaCost = GameData.items[equippedSlots[1].getSubType()][6] + 20;
			if (stats[2] >= manaCost) {
				stats[2] -= manaCost;
				setAction(13, -1, false);
				showSkillSprite = true;
				setAction(ACTION_FRAMES[12][0]);
				showEffect = true;
				effectType = 1;
				return true;
			}
			showMessage(0, "Thiếu phép thuật", (byte) 1);
		} else if (KeyInput.isPressed(256)) {
			manaCost = GameData.items[equippedSlots[0].getSubType()][6] + 20;
			if (stats[2] >= manaCost) {
				stats[2] -= manaCost;
				setAction(13, -1, false);
				showSkillSprite = true;
				setAction(ACTION_FRAMES[13][0]);
				showEffect = true;
				effectType = 0;
				return true;
			}
			showMessage(0, "Thiếu phép thuật", (byte) 1);
		}
		return false;
	}

	/**
	 * Crouch sub-states keyed by the current frame: going down, crouched, standing up,
	 * crouch-walk, crouch-hurt and crouch attacks. Each returns to the crouched frame when its
	 * animation ends.
	 */
	private void handleCrouch() {
		int crouch = ACTION_FRAMES[9][0];
		int standUp = ACTION_FRAMES[9][1];
		int crouchDown = ACTION_FRAMES[9][2];
		int crouchWalk = ACTION_FRAMES[9][3];
		int crouchHurt = ACTION_FRAMES[9][4];
		int crouchAttack = ACTION_FRAMES[9][5];
		if (checkFall()) {
			return;
		}

		if (action == crouchDown) {
			if (sprite.hasState(4)) {
				setAction(crouch);
			}
		} else if (action == standUp) {
			if (sprite.hasState(4))
				setAction(0, -1, true);
		} else if (action == crouch) {
			if (KeyInput.isPressed(1)) {
				// Switches to the standing frame first so getBounds measures the standing box. If
				// that box meets a wall the actor stays crouched; otherwise the stand-up animation
				// plays.
				setAction(ACTION_FRAMES[0][0]);
				getBounds(1, Entity.rectA);
				checkWalls(Entity.rectA, getDirection());
				if (collided)
					setAction(9, -1, true);
				else
					setAction(ACTION_FRAMES[9][1]);
				// Clears input so the same press is not handled again this frame.
				KeyInput.clear();
				return;
			}
			if (KeyInput.isPressed(16384)) {
				Entry entry = (Entry) equipItems.get(new StringBuffer().append(stats[20]).toString());
				if (entry != null
						&& (entry.getName().indexOf(22825) >= 0
								|| entry.getName().indexOf(30495) >= 0))
					setAction(crouchAttack + 1);
				else
					setAction(crouchAttack);
			} else if (KeyInput.isPressed(directionKey(false))) {
				turnAround();
			} else if (stats[37] == 0
					&& (KeyInput.isPressed(directionKey(true)) || KeyInput
							.isHeld(directionKey(true)))) {
				setAction(crouchWalk);
			}

		} else if (action == crouchWalk) {
			if (sprite.hasState(4)) {
				setAction(crouch);
			}
			triggerNearbyActions();
		} else if (action == crouchHurt) {
			if (sprite.hasState(4)) {
				setAction(crouch);
			}
		} else if (action == crouchAttack || action == crouchAttack + 1 || action == crouchAttack + 2) {
			if (sprite.hasState(4)) {
				setAction(crouch);
			}
			if (stats[37] == 0 && action == crouchAttack + 1) {
				spawnShot();
			} else {
				triggerNearbyActions();
			}
		}
	}

	/**
	 * A press or hold of key 16384 enters state 3. Weapons whose name contains either pattern use
	 * the ranged frame, a weapon with the exactly matching name starts combo row 1, and any other
	 * weapon, or none, starts row 0. In suit 1, a repeated forward key plays ACTION_FRAMES[16][0]
	 * instead.
	 */
	private boolean tryAttack() {
		if (KeyInput.isPressed(16384) || KeyInput.isHeld(16384)) {
			setState(3);
			Entry entry1 = null;
			if ((entry1 = (Entry) equipItems.get(new StringBuffer().append(stats[20]).toString())) != null
					&& (entry1.getName().indexOf(22825) >= 0 || entry1.getName().indexOf(30495) >= 0)) {
				setAction(ACTION_FRAMES[3][4]);
			} else if (entry1 != null && entry1.getName().equals("Song Tiệt Côn")) {
				// The argument is a bit mask of combo rows: 2 enables row 1 (actions 21 to 23) and
				// 1 enables row 0 (18 to 20). The update and consume calls start step 0 at once
				// only when the key was pressed this frame, not merely held.
				startSuggest(2);
				updateSuggest();
				consumeSuggest();
			} else {
				startSuggest(1);
				updateSuggest();
				consumeSuggest();
			}
			return true;
		} else if (stats[37] == 1
				&& KeyInput.isRepeated(directionKey(true))) {
			setState(3);
			setAction(ACTION_FRAMES[16][0]);
			return true;
		}
		return false;
	}

	/**
	 * On the hit frame, spawns the projectile type from readParam(16399) at the attack box's left
	 * and top edges, 10 pixels lower, facing the actor. It copies the player's stats into the
	 * projectile and picks animation 9, or 10 for a weapon whose name contains the text checked.
	 */
	private void spawnShot() {
		if (isHitFrame()) {
			getBounds(2, Entity.rectA);
			Entity npc = Entity.spawn(readParam(16399), Entity.rectA[0] << 8,
					(Entity.rectA[1] + 10) << 8, (getDirection()) == -1);
			if (npc != null) {
				System.arraycopy(stats, 0, npc.stats, 0, stats.length);
				Entry weapon = ((Entry) equipItems.get(new StringBuffer()
						.append(stats[20]).toString()));
				int subIdx = 9;
				if (weapon != null && weapon.getName().indexOf("Lai phục thương") >= 0)
					subIdx = 10;
				npc.setAction(subIdx);
				npc.counters[0] = 1;
			}
		}
	}

	/**
	 * Runs state 13. In suit 0, on the hit frame of the slot-1 cast, it fans out getVariant()
	 * projectiles across the attack box; the slot-0 frame only does a melee check. In suit 1 the
	 * caster may steer left or right during ACTION_FRAMES[13][0]. When the animation ends the
	 * actor goes idle and invincibility is cleared.
	 */
	private void handleSummon() {
		MapRenderer.active = false;
		if (checkFall()) {
			return;
		}
		if (stats[37] == 0) {
			if (isHitFrame()) {
				getBounds(2, Entity.rectA);
				if (action == ACTION_FRAMES[12][0]) {
					int count = getVariant();
					int spacing = 0;
					if (count > 1) {
						// Spreads spawn points evenly over the box height: a 40-pixel box with 3
						// shots gives spacing 20. Both guards skip the division when count is 1,
						// leaving spacing and angleStep at 0.
						spacing = (Entity.rectA[3] - Entity.rectA[1]) / (count - 1);
					}
					int angleStep = 0;
					if (count > 1) {
						angleStep = 60 / (count - 1);
					}
					Entity shots[] = new Entity[count];
					for (int i = 0; i < shots.length; i++) {
						shots[i] = Entity.spawn(readParam(16399), Entity.rectA[0] << 8,
								(Entity.rectA[1] + spacing * i) << 8,
								getDirection() == -1);
						if (shots[i] != null) {
							shots[i].setAction(GraphicsUtil.random(0, 3));
							System.arraycopy(stats, 0, shots[i].stats, 0, stats.length);
							shots[i].stats[4] = equippedSlots[1].info[4];
							shots[i].counters[0] = 1;
							shots[i].lifetime = 100;
							if (shots.length > 1) {
								// Fan the projectiles out over an arc
								int angle = (226 + angleStep * i) % 256;
								shots[i].velX = (GraphicsUtil.cos(17, angle) << 8)
										* getDirection();
								shots[i].velY = GraphicsUtil.sin(17, angle) << 8;
							}
						}
					}
					triggerNearbyActions();
				} else if (action == ACTION_FRAMES[13][0]) {
					triggerNearbyActions();
				}
			}
		} else {
			if (action == ACTION_FRAMES[13][0]) {
				if (KeyInput.isPressed(4) || KeyInput.isHeld(4))
					velX = -1024;
				else if (KeyInput.isPressed(8) || KeyInput.isHeld(8))
					velX = 1024;
			}
			triggerNearbyActions();
		}
		if (sprite.hasState(4)) {
			setAction(0, -1, true);
			invincibleTimer = 0;
		}
	}

	/**
	 * fallSpeed grows by 256 per frame while velY is positive, until it reaches 768. While rising
	 * within 4 * tick-rate frames, holding the jump input subtracts 256 from velY, and letting go
	 * adds half of fallSpeed. On the side-jump frame, holding means the alt-forward key alone, or
	 * forward together with key 1.
	 */
	private void updateVelocity() {
		if (velY > 0) {
			fallSpeed = fallSpeed == 768 ? 768 : fallSpeed + 256;
		}
		if (velY <= 0 && stateTimer < 4 * Music.getTickRate()) {
			if (action == ACTION_FRAMES[6][1]) {
				if (KeyInput.isHeld(1)) {
					velY -= 256;
				} else {
					velY += fallSpeed >> 1;
				}
			} else if (action == ACTION_FRAMES[6][3]) {
				if (KeyInput.isHeld(directionKeyAlt(true))
						|| KeyInput.isHeld(directionKey(true))
						&& KeyInput.isHeld(1)) {
					velY -= 256;
				} else {
					velY += fallSpeed >> 1;
				}
			}
		}
	}
	
	// Whether the first suit is active
	private boolean isFirstSuit() {
		return (stats[37] == 0);
	}
	
	// Land when back on the ground
	private boolean tryFinish() {
		// Landing clears busy, so the next airborne stretch may use a high jump or flip again.
		if (onGround) {
			busy = false;
			super.inAir = false;
			setAction(10, -1, true);
			return true;
		}
		return false;
	}
	
	// Current suggestion state
	private int suggestTimer;

	/**
	 * Key code expected for each combo row and step; every entry is the attack key 0x4000.
	 */
	private static int[][] keyThresholds = {
		{ 0x4000, 0x4000, 0x4000 }, 
		{ 0x4000, 0x4000, 0x4000 }, 
		{ 0x4000, 0x4000, 0x4000 }
	};

	/**
	 * Animation played for each row and step; for example, row 0 plays 18, then 19, then 20.
	 */
	private static int[][] keyActions = { 
		{ 18, 19, 20 }, 
		{ 21, 22, 23 }, 
		{ 24, 25, 26 }
	};

	private static int keyCount = keyThresholds.length;
	/**
	 * Bit mask of the rows still eligible; -1 enables all of them.
	 */
	private static int pendingKeys;
	private static byte keyStep;
	/**
	 * Row whose key was pressed in the current window, or -1.
	 */
	private static int pendingKey;
	
	// Start keyboard suggestion
	private void startSuggest(int key) {
		// Opens a 12-frame window and restarts the chain at step 0.
		suggestTimer = 12;
		pendingKey = -1;
		pendingKeys = 0;
		if (key == -1) {
			pendingKeys = -1;
		} else {
			pendingKeys |= key;
		}
		keyStep = 0;

	}

	// Update key suggestion state
	private void updateSuggest() {
		if (suggestTimer <= 0) {
			return;
		}
		suggestTimer--;

		for (int j = 0; j < keyCount; j++) {
			if ((pendingKeys & (1 << j)) == 0)
				continue;
			if (KeyInput.isPressed(keyThresholds[j][keyStep])) {
				pendingKey = j;
				for (int k = 0; k < keyCount; k++) {
					if (j == k || (pendingKeys & (1 << k)) == 0)
						continue;
					if (!KeyInput.isPressed(keyThresholds[k][keyStep])
							|| (keyStep >= (keyThresholds[k].length - 1))) {
						pendingKeys &= (1 << k) ^ 0xFFFFFFFF;
					}
				}
				suggestTimer = -1;
				break;
			}
		}
	}

	// Consume key suggestion
	private boolean consumeSuggest() {
		if (pendingKey < 0)
			return false;
		setAction(keyActions[pendingKey][keyStep]);
		suggestTimer = 12;
		keyStep++;
		if (keyStep >= keyActions[pendingKey].length) {
			pendingKeys &= (1 << pendingKey) ^ 0xFFFFFFFF;
		}
		pendingKey = -1;
		return true;
	}

	/**
	 * Melee hit pass. It returns early when the attack box is empty or this is not a hit frame,
	 * then walks the active actor list. Kinds 202, 9 (only at action 0) and 103 (only at action 0,
	 * in suit 1 and on frame [16][0]) get flag 1074790400 when targetable. Actors with trait bit
	 * 0, stats[0] above zero and flag -2147483640 take a hit through takeHit and get an effect
	 * actor placed at their center.
	 */
	private void triggerNearbyActions() {
		getBounds(2, Entity.rectA);
		// A zero-width or zero-height box means the current frame has no attack area.
		if (Entity.rectA[0] == Entity.rectA[2] || Entity.rectA[1] == Entity.rectA[3]) {
			return;
		}
		if (!isHitFrame()) {
			return;
		}
		for (int f = GameCanvas.activeHead; f != -1; f = GameCanvas.activeNext[f]) {
			Entity a = GameCanvas.actors[f];
			if (ActorDefs.kinds[a.typeId] == 103) {
				if (a.action == 0
						&& canTarget(a) && stats[37] == 1
						&& action == ACTION_FRAMES[16][0]) {
					a.setFlag(1074790400);
				}
			} else if (ActorDefs.kinds[a.typeId] == 202) {
				if (canTarget(a)) {
					a.setFlag(1074790400);
				}
			} else if (ActorDefs.kinds[a.typeId] == 9
					&& a.action == 0 && canTarget(a)) {
				a.setFlag(1074790400);
			}
			if ((ActorDefs.traits[a.typeId] & 1) != 0 && a.stats[0] > 0 && a.hasFlag(-2147483640)
					&& canTarget(a)) {
				if (getVariant() == 2) {
					Effects.vibrate(2, 100);
				}
				setFlag(1073807360);
				onAttackHit();
				a.setFlag(1082130432);
				boolean crit = a.takeHit(this);
				a.getBounds(1, Entity.rectA);
				Entity mag = null;
				if (readParam(16400) >= 0) {
					// Shifting the sum by 7 gives the midpoint in 8-bit fixed point: x 100 to 140
					// gives 240<<7 = 30720 = 120<<8.
					mag = Entity.spawn(readParam(16400),
							Entity.rectA[0] + Entity.rectA[2] << 7,
							Entity.rectA[3] + Entity.rectA[1] << 7, false);
				}
				if (mag != null) {
					mag.lifetime = 100;
					if (!crit) {
						// Uses random(0, 6) for ordinary hits and random(8, 9) when takeHit
						// returned true, which also sets skillLearned.
						mag.setAction(GraphicsUtil.random(0, 6));
					} else {
						mag.setAction(GraphicsUtil.random(8, 9));
						if (!skillLearned) {
							skillLearned = true;
						}
					}
				}
			}
		}
	}
    
	/**
	 * Static pair shared by every instance; reset rebuilds both and swapSprites rotates them.
	 */
	private static AnimatedSprite[] playerSprites = new AnimatedSprite[2];
	private AnimatedSprite skillSprite;
	private boolean showSkillSprite;

	/**
	 * For each active actor with status 32, adds pushOffset to velX. If checkCollision reports a
	 * block, it calls revertMove and subtracts pushOffset again.
	 */
	public final void checkOverlaps() {
		for (int f = GameCanvas.activeHead; f != -1; f = GameCanvas.activeNext[f]) {
			Entity a = GameCanvas.actors[f];
			if (a.hasStatus(32)) {
				if (this.pushOffset != 0) {
					this.velX += this.pushOffset;
				}
				if (a != this && checkCollision(a)) {
					revertMove();
					if (this.pushOffset != 0) {
						this.velX -= this.pushOffset;
					}
				}
			}
		}
	}

	/**
	 * Decides whether another actor blocks the player. Kinds 103 and 110 block only from the
	 * sides: each side is tested with boxes projected by velocity, and a side hit records
	 * pushTarget and pushSides. Every other kind returns true.
	 */
	public final boolean checkCollision(Entity other) {
		switch (ActorDefs.kinds[other.typeId]) {
		case 103:
		case 110: {
			// While this actor is already the push target, it keeps blocking until the boxes stop
			// overlapping; the push is then released and false is returned.
			if (this.pushTarget == other && this.pushTarget != null) {
				this.pushTarget.getBounds(1, Entity.rectA);
				getBounds(1, Entity.rectB);
				if (this.pushTarget == other && !GraphicsUtil.overlaps(Entity.rectA, Entity.rectB)) {
					pushSides = 0;
					this.pushTarget = null;
					return false;
				}
				break;
			}
			int fx = 0;
			other.getBounds(1, Entity.rectA);
			getBounds(1, Entity.rectB);
			boolean approaching;
			int A;
			int B;
			// The side tested depends on facing. That edge of each box is moved by velX >> 8
			// pixels, overlap is checked, and the edges are then restored, since rectA and rectB
			// are shared static arrays.
			if (!hasFlag(-2147483647)) {
				approaching = !(other.velX >= 0 && velX <= 0 || other.posX < posX);
				A = 0;
				B = 2;
			} else {
				approaching = !(other.velX <= 0 && velX >= 0 || other.posX > posX);
				A = 2;
				B = 0;
			}
			if (approaching) {
				Entity.rectA[A] += other.velX >> 8;
				Entity.rectB[B] += velX >> 8;
				if (GraphicsUtil.overlaps(Entity.rectA, Entity.rectB))
					fx = 4;
				Entity.rectA[A] -= other.velX >> 8;
				Entity.rectB[B] -= velX >> 8;
			}

			if (!hasFlag(-2147483647)) {
				approaching = !(other.velX <= 0 && velX >= 0 || other.posX > posX);
				A = 2;
				B = 0;
			} else {
				approaching = !(other.velX >= 0 && velX <= 0 || other.posX < posX);
				A = 0;
				B = 2;
			}
			if (approaching) {
				Entity.rectA[A] += other.velX >> 8;
				Entity.rectB[B] += velX >> 8;
				if (GraphicsUtil.overlaps(Entity.rectA, Entity.rectB))
					fx |= 8;
				Entity.rectA[A] -= other.velX >> 8;
				Entity.rectB[B] -= velX >> 8;
			}
			// The vertical tests compare the player's vertical center with the other actor's frame
			// edge. They add bits 1 and 2 to pushSides, but only bits 4 and 8 decide the result.
			if (!(other.velY <= 0 && velY >= 0
					|| (posY >> 8)
							+ (sprite.frameRect[1] + sprite.frameRect[3])
							/ 2 < (other.posY >> 8)
							+ other.sprite.frameRect[3])) {
				Entity.rectA[3] += other.velY >> 8;
				Entity.rectB[1] += velY >> 8;
				if (GraphicsUtil.overlaps(Entity.rectA, Entity.rectB))
					fx |= 1;
				Entity.rectA[3] -= other.velY >> 8;
				Entity.rectB[1] -= velY >> 8;
			}
			if (!(other.velY >= 0 && velY <= 0
					|| (posY >> 8)
							+ (sprite.frameRect[3] + sprite.frameRect[1])
							/ 2 > (other.posY >> 8)
							+ other.sprite.frameRect[1])) {
				Entity.rectA[1] += other.velY >> 8;
				Entity.rectB[3] += velY >> 8;
				if (GraphicsUtil.overlaps(Entity.rectA, Entity.rectB))
					fx |= 2;
				Entity.rectA[1] -= other.velY >> 8;
				Entity.rectB[3] -= velY >> 8;
			}
			if ((fx & 0xc) != 0) {
				pushSides = fx;
				this.pushTarget = other;
				return true;
			}
			return false;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Per-frame tick. It first re-enables the map and unpauses enemies, which suit-change, summon
	 * and skill-sprite drawing pause again. Only when Entity.update returns true does it start the
	 * death state, level up, react to flag 1074790400, read input and move. Returns false only
	 * when input switched the scene to 2 or 23, which skips moveStep.
	 */
	public final boolean update() {
		MapRenderer.active = true;
		Enemy.paused = false;
		if (super.update()) {
			if (dying && phase != 4) {
				setAction(4, -1, true);
				setAction(40);
			}
			// Levels up when stats[35] reaches stats[11] and is positive, up to level 999, with at
			// most one level per frame.
			if (stats[19] < 999 &&
					stats[35] >= stats[11] &&
					stats[35] > 0) {
				setLevel(stats[19] + 1);
			}
			// If checkDeath does not start death, the reaction matches the pose: air hurt in phase
			// 6, crouch hurt in phase 9, otherwise state 5 with its frame unless skipHurtAnim is
			// set. The flag and skipHurtAnim are cleared in both cases.
			if (hasFlag(1074790400)) {
				if (!checkDeath()) {
					if (phase == 6) {
						setAction(ACTION_FRAMES[6][9]);
					} else if (phase == 9) {
						setAction(ACTION_FRAMES[9][4]);
					} else {
						setState(5);
						if (!skipHurtAnim) {
							setAction(ACTION_FRAMES[5][0]);
						}
					}
				}
				clearFlag(1074790400);
				skipHurtAnim = false;
			}
			handleInput();
			if (GameCanvas.scene == 2 || GameCanvas.scene == 23) {
				return false;
			}
			moveStep();
			if (Camera.shaking)
				applyShake(Camera.shakeAmount);
		}
		return true;
	}

	/**
	 * Draws the shadow and status, the spell effect chosen by effectType, and then the player with
	 * the skill and overlay sprites. Each one-shot sprite is created lazily, drawn, advanced one
	 * frame, and hidden once it reports state 4.
	 */
	public final void paint(Graphics g) {
		if (sprite == null)
			return;
		drawShadow(g, (posX >> 8) - Camera.viewX, (posY >> 8) - Camera.viewY - 48);
		drawStatus(g);
		if (showEffect) {
			if (effectSprite == null
					|| effectSprite.data == null) {
				effectSprite = new AnimatedSprite(
						SpriteDefs.resourceSlots[62], 0, 0,
						effectType);
			}
			getBounds(1, Entity.rectA);
			effectSprite.setPosition(Camera.viewX + 160,
					Camera.viewY + 120 + 20);
			effectSprite.draw(g, null);
			effectSprite.update();
			if (effectSprite.hasState(4)) {
				effectSprite.clearState(4);
				showEffect = false;
				effectSprite = null;
			}
		}
		// Blink while invincible
		if (invincibleTimer <= 0 || invincibleTimer % 2 == 0) {
			sprite.setPosition(posX >> 8, posY >> 8);
			sprite.draw(g, suitInfo);
			if (showSkillSprite) {
				// update() clears this at the start of each tick, so enemies stay paused only
				// while this sprite keeps being drawn.
				Enemy.paused = true;
				if (skillSprite == null
						|| skillSprite.data == null) {
					skillSprite = new AnimatedSprite(
							SpriteDefs.resourceSlots[28], 0, 0,
							14);
				}
				getBounds(2, Entity.rectA);
				skillSprite.setPosition(
						Entity.rectA[0],
						Entity.rectA[1]);
				skillSprite.drawMode = 1;
				skillSprite.draw(g, null);

				skillSprite.update();
				if (skillSprite.hasState(4)) {
					skillSprite.clearState(4);
					showSkillSprite = false;
				}
			}

			if (showOverlay) {
				if (overlaySprite == null
						|| overlaySprite.data == null) {
					overlaySprite = new AnimatedSprite(
							SpriteDefs.resourceSlots[62], 0, 0,
							3);
				}
				getBounds(1, Entity.rectA);
				overlaySprite.setPosition(Camera.viewX + 160,
						Camera.viewY + 120 + 20);
				overlaySprite.drawMode = 1;
				overlaySprite.draw(g, null);
				overlaySprite.update();
				if (overlaySprite.hasState(4)) {
					overlaySprite.clearState(4);
					showOverlay = false;
				}
			}
		}
		if (GameCanvas.showMapOverlay)
			GameCanvas.mapRenderer.addMarker(this, 0xffa800);
	}

	/**
	 * Adds i without checking its sign. stats[14] follows money only while money is at most 30000
	 * and keeps its last value above that. Returns true.
	 */
	public final boolean addMoney(int i) {
		this.money += i;
		if (this.money <= 30000L) {
			this.stats[14] = (short) this.money;
		}
		return true;
	}

	/**
	 * Registers equipment: it increments the count in info[2], assigns the next uid, and stores
	 * the entry in equipItems under that uid's string.
	 */
	public final boolean addItem(Entry entry) {
		entry.info[2]++;
		entry.setUid(itemUid++ % 32767);
		equipItems.put(String.valueOf(entry.getUid()), entry);
		System.out.println(new StringBuffer("Tăng trang bị: ").append(entry.getName()).toString());
		return true;
	}

	/**
	 * Subtracts num from the stored entry's count and removes the entry when the count drops to
	 * zero or below. Returns false for a null entry, a negative uid or an unknown uid.
	 */
	public final boolean removeItem(Entry entry, int num) {
		if (entry == null) {
			return false;
		}

		short id = entry.getUid();

		Entry target = null;
		if (id < 0) {
			return false;
		}
		target = (Entry) equipItems.get(String.valueOf(id));
		if (target == null) {
			return false;
		}
		int remaining = 0;
		if ((remaining = target.info[2] - num) > 0) {
			target.info[2] = (short) remaining;
		} else {
			target.info[2] = (short) remaining;
			equipItems.remove(String.valueOf(id));
		}
		return true;
	}

	/**
	 * Wears an equipment entry when level stats[19] is at least the entry's attribute 2. Slot
	 * types 0 to 4 map to stats slots 20 to 24. It takes off the slot's previous item, writes the
	 * uid, adds the bonuses to stats by index and recalculates. Weapons also set stats[34] from
	 * their sub-type and write suit parts from the suit code.
	 */
	public final boolean equipItem(Entry entry) {
		if (entry == null) {
			return false;
		}

		short id = entry.getUid();

		Entry target = null;
		PlayerActor owner = this;
		target = (Entry) equipItems.get(String.valueOf(id));

		if (owner.stats[19] < target.getAttribute(2))
			return false;

		short num;
		int slot = -1;
		int i;
		switch (target.getSlotType()) {
		case 0:
			slot = 20;
			// Sub-types 1 and 2 map to 2 and 1, and sub-type 0 stays 0.
			if ((num = target.getSubType()) == 0) {
				owner.stats[34] = 0;
			} else if (num == 1) {
				owner.stats[34] = 2;
			} else if (num == 2) {
				owner.stats[34] = 1;
			}
			break;
		case 1:
			slot = 21;
			break;
		case 2:
			slot = 22;
			break;
		case 3:
			slot = 23;
			break;
		case 4:
			slot = 24;
			break;
		default:
			break;
		}

		// Taking off the old item first removes its bonuses so they are not counted twice.
		if (owner.stats[slot] != -1) {
			owner.unequipSlot(owner.stats[slot]);
		}

		owner.stats[slot] = (short) id;

		short[] effects = target.getBonuses(); // Thuọc tinh tang them khi mac dc
		for (i = 0; i < effects.length; i++) {
			if (effects[i] != 0) {
				owner.stats[i] += effects[i];
			}
		}
		owner.recalcStats();

		if (slot == 20) {
			// The code packs two numbers: a tag of "3012" gives switchCode 3 and suitCode 12. Suit
			// 0 writes switchCode to part 0; suit 1 writes switchCode to part 3 and suitCode to
			// part 4.
			String tag = target.getSuitCode();
			int code;
			if (tag != null && tag.length() > 0) {
				code = Integer.parseInt(tag);
				int switchCode = code / 1000;
				int suitCode = code - switchCode * 1000;
				if (owner.stats[37] == 0) {
					if (target.getName().indexOf(22825) < 0 && target.getName().indexOf(30495) < 0) {
						owner.setSuitSlot(0, switchCode, 0);
					} else {
						System.out.println(1);
						owner.setSuitSlot(0, switchCode, 0);
					}
				} else {
					owner.setSuitSlot(3, switchCode, 0);
					owner.setSuitSlot(4, suitCode, 0);
				}
			}
		}
		return true;
	}

	/**
	 * True when info[1] appears in the item list for the active suit's job, which is column 0 of
	 * the hero row at stats[37].
	 */
	public final boolean canUseItem(Entry entry) {
		short mappedId = entry.info[1];

		short job = GameData.heroes[stats[37]][0];
		int j = 0;
		for (j = 0; j < GameData.jobItems[job].length; j++) {
			if (mappedId == GameData.jobItems[job][j]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the uid only with slots 20, 21 and 24.
	 */
	public final boolean isEquippedItem(Entry entry) {
		if (entry.getUid() == stats[20] ||
				entry.getUid() == stats[21] ||
				entry.getUid() == stats[24]) {
			return true;
		}
		return false;
	}

	/**
	 * Reverse of equipItem for uid id: it marks the slot -1, subtracts the bonuses and
	 * recalculates. For a weapon it also zeroes the suit parts the active suit uses. Returns false
	 * when the uid is not in equipItems.
	 */
	private boolean unequipSlot(int id) {
		Entry target = (Entry) equipItems.get(String.valueOf(id));
		if (target == null)
			return false;
		int slot = -1;
		switch (target.getSlotType()) {
		case 0:
			slot = 20;
			break;
		case 1:
			slot = 21;
			break;
		case 2:
			slot = 22;
			break;
		case 3:
			slot = 23;
			break;
		case 4:
			slot = 24;
			break;
		default:
			break;
		}
		stats[slot] = -1;

		short[] effects = target.getBonuses();
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != 0) {
				stats[i] -= effects[i];
			}
		}
		recalcStats();

		if (slot == 20) {
			if (stats[37] == 0) {
				setSuitSlot(4, 0, 0);
				setSuitSlot(2, 0, 0);
				setSuitSlot(3, 0, 0);
			} else {
				setSuitSlot(3, 0, 0);
				setSuitSlot(4, 0, 0);
			}
		}
		return true;
	}

	public final boolean unequipItem(Entry entry) {
		if (entry == null) {
			return false;
		}
		return unequipSlot(entry.getUid());
	}

	/**
	 * Count of the bag entry keyed by 0x1000 | bagIdx, or 0 when it is absent. For example, bagIdx
	 * 3 gives key "4099".
	 */
	public final int getBagCount(int bagIdx, int id) {
		Entry target = (Entry) bagItems.get(new StringBuffer().append((short) (0x1000 | bagIdx)).toString());
		short count;
		if (target == null) {
			count = 0;
		} else {
			count = target.info[2];
		}
		return count;
	}

	/**
	 * Collects the entries in slots 20, 21 and 24, in that order. Returns null rather than an
	 * empty array when none is found.
	 */
	public final Entry[] getEquippedItems() {
		Vector list = new Vector();
		Entry item1 = null;
		if ((item1 = (Entry) equipItems.get(new StringBuffer().append(stats[20]).toString())) != null) {
			list.addElement(item1);
		}

		Entry item2 = null;
		if ((item2 = (Entry) equipItems.get(new StringBuffer().append(stats[21]).toString())) != null) {
			list.addElement(item2);
		}

		Entry item3 = null;
		if ((item3 = (Entry) equipItems.get(new StringBuffer().append(stats[24]).toString())) != null) {
			list.addElement(item3);
		}

		int i = 0;
		Entry[] dst = null;
		if (list.size() > 0) {
			dst = new Entry[list.size()];
			for (i = 0; i < dst.length; i++) {
				dst[i] = (Entry) list.elementAt(i);
			}
		}
		return dst;
	}

	/**
	 * Looks up the bag entry keyed by 0x1000 | item id and returns its count, or 0 when it is
	 * absent.
	 */
	public final int getItemCount(Entry item) {
		Entry get = null;
		int bagCode = 0x1000 | item.getId();
		get = (Entry) bagItems.get(new StringBuffer().append(bagCode).toString());
		if (get == null) {
			return 0;
		} else {
			return get.info[2];
		}
	}

	/**
	 * Stacks onto an existing bag entry of the same type, capping its count at 999. Otherwise it
	 * stores the new entry under its uid with its count incremented. Returns true in every case.
	 */
	public final boolean addBagItem(Entry entry) {
		Enumeration bag = bagItems.keys();

		Entry En;
		for (; bag.hasMoreElements(); )
			if (Entry.isSameType(
					En = (Entry) bagItems.get((String) bag.nextElement()), entry)) {
				++En.info[2];
				if (En.info[2] > 999) {
					En.info[2] = 999;
				}
				return true;
			}
		entry.info[2]++;
		bagItems.put(String.valueOf(entry.getUid()), entry);
		System.out.println(new StringBuffer("Tăng vật phẩm: ").append(entry.getName()).toString());
		return true;
	}

	/**
	 * Uses one of the bag entry keyed by id, returning false when it is absent or its count is
	 * zero. Two exact names get special handling: a level up, or a move to map 4 at 232, 264. Any
	 * other entry adds its bonuses to stats, shows a message for indices 0 and 2, and
	 * recalculates. Entries whose count reaches zero are removed.
	 */
	private boolean useBagItem(int id) {
		Entry target = (Entry) bagItems.get(String.valueOf(id));
		if (target == null) {
			return false;
		}
		if (target.info[2] > 0) {
			target.info[2] -= 1;
		} else {
			return false;
		}

		if ("Kinh nghiệm hán bảo".equals(target.getName())) {
			setLevel(stats[19] + 1);
			if (target.info[2] <= 0)
				bagItems.remove(String.valueOf(id));
			return true;
		}

		if ("Về bản đồ".equals(target.getName())) {
			// Already on map 4: it moves the actor and refreshes camera and map view in place;
			// from any other map, teleport loads map 4.
			if (4 == GameCanvas.currentMap) {
				setPosition(232, 264);
				Entity.transitionTimer = 0;
				resetState();
				Camera.setFollow(false);
				resetMotion();
				GameCanvas.heroActor.setAction(0, -1, true);
				GameCanvas.mapRenderer.update(Camera.viewX, Camera.viewY, true);
				GameCanvas.setScene(4);
			} else {
				GameCanvas.teleport(4, 232, 264, 0, true);
			}
			if (target.info[2] <= 0)
				bagItems.remove(String.valueOf(id));
			return true;
		}

		short[] effects = target.getBonuses();
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != 0) {
				stats[i] += effects[i];
				String s = null;
				switch (i) {
				default:
					break;
				case 0:
					s = "Sinh mệnh + ";
					break;
				case 2:
					s = "Tinh lực + ";
				}
				if (s != null) {
					showMessage(0, new StringBuffer().append(s).append(effects[i]).toString(), (byte) 1);
				}
			}
		}

		recalcStats();

		if (target.info[2] <= 0)
			bagItems.remove(String.valueOf(id));
		return true;
	}

	public final boolean useItem(Entry entry) {
		return useBagItem(entry.getUid());
	}

	/**
	 * Same counting rule as removeItem, but for bagItems. The & 0xFFF in the log drops the 0x1000
	 * bag bit from the id.
	 */
	public final boolean discardItem(int id, int num) {
		Entry target = (Entry) bagItems.get(String.valueOf(id));
		if (target == null) {
			System.out.println(new StringBuffer("Discarded items do not exist，id =  ").append(id & 0xFFF).toString());
			return false;
		}
		int remaining = 0;
		if ((remaining = target.info[2] - num) > 0) {
			target.info[2] = (short) remaining;
		} else {
			target.info[2] = (short) remaining;
			bagItems.remove(String.valueOf(id));
		}
		return true;
	}

	public final boolean discardItemCount(Entry entry, int num) {
		return discardItem(entry.getUid(), num);
	}

	/**
	 * Writes a part id into suitInfo at index in the high byte, so id 3 stores 768. If suitInfo is
	 * still null and spriteId is not -1, it copies the table from the sprite first. With no table
	 * it logs when Logger is enabled and returns.
	 */
	private void setSuitSlot(int index, int id, int suit) {
		if (suitInfo == null && spriteId != -1) {
			suitInfo = super.sprite.data.copySuitInfo();
		}

		if (suitInfo == null) {
			if (Logger.enabled)
				System.out.println("setSuit() -> suitInfo = null!!");
			return;
		}
		suitInfo[index] = (short) (id << 8);
	}

	private AnimatedSprite prevSprite;

	/**
	 * Rotates the two static sprites: the old [1] moves to [0], and the old [0] takes the current
	 * action, mirror, position and draw mode before becoming [1].
	 */
	public final void swapSprites() {
		prevSprite = playerSprites[0];
		playerSprites[0] = playerSprites[1];
		prevSprite.setAnimation(action);
		prevSprite.mirror = sprite.mirror;
		prevSprite.setPosition(posX >> 8, posY >> 8);
		prevSprite.drawMode = sprite.drawMode;
		playerSprites[1] = prevSprite;
	}

	private boolean skillLearned = false;

	/**
	 * When stats[0] is zero or below, a bag item with code 4129 revives the player through
	 * resetAfterDeath and the method returns false. Without that item, death state 4 starts and it
	 * returns true.
	 */
	public final boolean checkDeath() {
		if (stats[0] <= 0) {
			if (useBagItem(4129)) {
				GameCanvas.showPopup((byte) 1, "Bạn đã phục hồi hoàn toàn|Sử dụng 1 viên Tiên Đan", (short) (7 * Fonts.lineHeight + 22));
				resetAfterDeath();
				return false;
			}
			setState(4);
			setAction(ACTION_FRAMES[4][0]);
			return true;
		}
		return false;
	}

	/**
	 * Refills stats[0] from stats[1] and stats[2] from stats[3], clears the death flags, and
	 * enters state 10 without choosing a frame.
	 */
	public final void resetAfterDeath() {
		pendingEnd = false;
		dying = false;
		stats[0] = stats[1];
		stats[2] = stats[3];
		setState(10);
	}
 	
	public int unusedCounter;
	/**
	 * Set by trySpellCast and cleared by paint once the effect animation ends.
	 */
	private boolean showEffect = false;
	private AnimatedSprite effectSprite;
	private int effectType = 0;
}
