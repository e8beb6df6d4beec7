/*
 * Turns raw key codes into per-poll bit masks of keys held, keys newly pressed and keys pressed
 * twice in quick succession. Live input arrives in one of two ways: enqueueKey buffers masks in a
 * small ring, or code sets the public lastKeys field directly. poll consumes one mask per call.
 * loadScript instead supplies a scripted sequence, which poll replays until it runs out. poll must
 * run once per update before isHeld, isPressed, isRepeated or isAnyPressed, since those only read
 * the masks it computed. mapKey converts platform key codes into the same bit values, and all
 * state is static and shared.
 */
package unnamed;

import java.util.Vector;

public final class KeyInput
{
    // bit flags
    private static int heldKeys;
    /**
     * Bits down on this poll that were up on the previous one.
     */
    private static int pressedKeys;
    /**
     * Bits pressed a second time with the same mask within a few polls of the first press; kept
     * for a single poll only.
     */
    private static int repeatKeys;
    private static int lastPressedKeys;
    /**
     * Polls since the last stored press; reset to 0 whenever a new press is stored.
     */
    private static int frameCounter;
    public static int lastKeys;
    /**
     * Ring buffer in which one slot always stays empty to tell full from empty, so at most five
     * masks can wait.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail;
    private static int queueHead;
    /**
     * Flat list of script values as strings, consumed in groups of four from the front.
     */
    private static Vector commandQueue = new Vector();
    private static boolean replaying;

    /**
     * Resets every key mask and empties the ring buffer; replay mode and any loaded script are
     * left as they are.
     */
    public static final void clear()
    {
        heldKeys = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        lastPressedKeys = 0;
        frameCounter = 0;
        lastKeys = 0;

        for (int i = 0; i < keyQueue.length; i++)
        {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    public static final boolean enqueueKey(int key)
    {
        {
            // The buffer is full when advancing the tail would meet the head; the key is then
            // dropped and the caller gets false.
            if ((queueTail + 1) % keyQueue.length == queueHead)
            {
                return false;
            }
            keyQueue[queueTail] = key;
            queueTail = (queueTail + 1) % keyQueue.length;
            return true;
        }
    }

    public static final void loadScript(int[] v)
    {
        // Each group of four values is read by poll as: mask selector, state, repeat count, idle
        // count. The array length must be a multiple of four, because poll reads indexes 0 to 3
        // without checking the size.
        replaying = true;
        for (int i = 0; i < v.length; i++)
        {
            commandQueue.addElement(String.valueOf(v[i]));
        }

    }

    public static final void poll()
    {
        {
            // In replay mode the script alone drives the masks; queued keys and lastKeys are
            // ignored until it ends.
            if (replaying)
            {
                // Once the script is exhausted, live input resumes from the next poll, and the
                // scene is switched only when the previous scene is 16. This returns before the
                // double-press step.
                if (commandQueue.size() == 0)
                {
                    replaying = false;

                    if (GameCanvas.previousScene == 16)
                    {
                        GameCanvas.setScene(GameCanvas.previousScene);
                    }

                    return;
                }

                int loop = Integer.parseInt((String)commandQueue.elementAt(2));
                int state = Integer.parseInt((String)commandQueue.elementAt(1));
                int kcode = Integer.parseInt((String)commandQueue.elementAt(3));
                int scriptMask;

                // Maps the first value to a bit mask; 12 and any unlisted value give -1, which
                // sets every bit.
                switch (Integer.parseInt((String)commandQueue.elementAt(0)))
                {
                    case 0:
                        scriptMask = 16;
                        break;
                    case 1:
                        scriptMask = 32;
                        break;
                    case 2:
                        scriptMask = 1;
                        break;
                    case 3:
                        scriptMask = 64;
                        break;
                    case 4:
                        scriptMask = 4;
                        break;
                    case 5:
                        scriptMask = 16384;
                        break;
                    case 6:
                        scriptMask = 8;
                        break;
                    case 7:
                        scriptMask = 256;
                        break;
                    case 8:
                        scriptMask = 2;
                        break;
                    case 9:
                        scriptMask = 512;
                        break;
                    case 10:
                        scriptMask = 1024;
                        break;
                    case 11:
                        scriptMask = 2048;
                        break;
                    case 12:
                    default:
                        scriptMask = -1;
                        break;
                }

                // State 2 removes the mask from the held bits first, so the step below reports it
                // as a fresh press even if it was already held on the previous poll.
                if (state == 2)
                {
                    heldKeys &= ~scriptMask;
                }

                // A repeat count of 0 ends the group. The idle count then adds polls that only
                // clear input, and the group is removed once the idle count reaches 0. Example for
                // the group {2, 0, 2, 1}: poll 1 holds and presses bit 1 and the count becomes 1;
                // poll 2 holds bit 1 without a new press and the count becomes 0; poll 3 clears
                // input and drops the idle count to 0; poll 4 removes the group and releases all
                // keys.
                if (loop == 0)
                {
                    scriptMask = 0;
                    if (kcode > 0)
                    {
                        // clear() also wipes the held bits and the double-press history, and the
                        // return skips the double-press step.
                        clear();
                        kcode--;
                        commandQueue.removeElementAt(3);
                        commandQueue.insertElementAt(String.valueOf(kcode), 3);
                        return;
                    }

                    commandQueue.removeElementAt(3);
                    commandQueue.removeElementAt(2);
                    commandQueue.removeElementAt(1);
                    commandQueue.removeElementAt(0);
                }
                else if (loop > 0)
                {
                    loop--;
                    commandQueue.removeElementAt(2);
                    commandQueue.insertElementAt(String.valueOf(loop), 2);
                }

                pressedKeys = ~heldKeys & scriptMask;
                heldKeys = scriptMask;
            }
            else
            {
                int code;
                // With nothing queued, the current lastKeys value is used as the held mask, so a
                // key kept down stays held without new queue entries.
                if (queueTail == queueHead)
                {
                    code = lastKeys;
                }
                else
                {
                    code = keyQueue[queueHead];
                    queueHead = (queueHead + 1) % keyQueue.length;
                }
                pressedKeys = ~heldKeys & code;
                heldKeys = code;
            }

            // Double-press detection: a press equal to the stored press, arriving while fewer than
            // four polls have passed since it, sets repeatKeys. It also clears the stored press,
            // so a third press starts a new pair. Example: press, release, press on three
            // consecutive polls gives frameCounter 2 at the second press, so repeatKeys is set.
            frameCounter++;
            if (pressedKeys != 0)
            {
                if (lastPressedKeys != 0 && frameCounter < 4 && lastPressedKeys == pressedKeys)
                {
                    repeatKeys = pressedKeys;
                    lastPressedKeys = 0;
                    return;
                }
                // Any other press becomes the new reference and restarts the poll count.
                frameCounter = 0;
                repeatKeys = 0;
                lastPressedKeys = pressedKeys;
            }
            else
            {
                // As a result, repeatKeys lasts only until the next poll without a new press.
                if (repeatKeys != 0)
                {
                    repeatKeys = 0;
                }
                return;
            }
        }
    }

    /**
     * True when any bit of key is held; a mask of several bits asks whether any of those keys is
     * down.
     */
    public static final boolean isHeld(int key)
    {
        if ((heldKeys & key) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static final boolean isAnyPressed()
    {
        if (pressedKeys != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True only on the poll in which a double press completed on some bit in mask.
     */
    public static final boolean isRepeated(int mask)
    {
        if ((repeatKeys & mask) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static final boolean isPressed(int mask)
    {
        if ((pressedKeys & mask) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Negative codes are first turned into their absolute value. Several codes then share each
     * bit, and codes not listed give 0. Example: -3 and 3 both become 4.
     */
    public static final int mapKey(int keyCode)
    {
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }

        switch (keyCode)
        {
            case -1:
                return 32768;
            case 1:
            case 50:
            case 116:
                return 1;
            case 2:
            case 56:
            case 98:
                return 2;
            case 3:
            case 52:
            case 102:
                return 4;
            case 4:
            case 54:
            case 104:
                return 8;
            case 5:
            case 53:
            case 103:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 48:
            case 109:
                return 16;
            case 49:
            case 114:
                return 32;
            case 51:
            case 121:
                return 64;
            case 42:
            case 117:
                return 1024;
            case 57:
            case 110:
                return 512;
            case 35:
            case 106:
                return 2048;
            case 55:
            case 118:
                return 256;
        }
        return 0;
    }

}
