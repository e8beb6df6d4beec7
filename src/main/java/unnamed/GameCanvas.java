/*
 * Runs the whole game from one full-screen canvas: a thread started by the constructor polls keys
 * every 50 ms and repaints, and paint dispatches on the static scene id to an update step followed
 * by a draw step for that scene. setScene frees what the outgoing scene held and builds what the
 * incoming one needs, so scene changes also drive image and panel lifetimes. The canvas owns a
 * pool of 80 entity shells kept on index-linked free and active lists, which updateWorld fills and
 * empties as the camera view covers each actor's 512-pixel map zones. Maps are loaded in numbered
 * steps through loadNextChunk while the loading scene animates, and map changes save and restore
 * per-actor attributes through a hashtable keyed by packed integers. Dialogue, question, quest,
 * popup, menu and pause screens share the static text-paging, scroll and rectangle fields declared
 * here, and most fields are public static so other classes read and write them directly.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas and frame loop; run drives repaint and paint dispatches to the scene handlers
 * below, so all per-frame game logic happens inside paint.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The player actor; resetScene puts it in shell 0 and reuses the same object across every map
     * load instead of creating a new one.
     */
    public static PlayerActor heroActor;
    /**
     * Current scene id switched on by drawScene; previousScene holds the id before the last
     * setScene call and is the return target for several back actions.
     */
    public static int scene;
    public static int previousScene;
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    public static boolean inputLocked = false;
    public static boolean showCredits;
    /**
     * Frame counter reset by every setScene; scene 0 uses it to time the logos and scene 10 adds 2
     * per frame to scroll the credits.
     */
    private static int sceneTicks;
    public static InputState inputState = InputState.getInstance();
    private static SpriteDefs spriteDefs = SpriteDefs.getInstance();
    public static MapRenderer mapRenderer;
    private static String[] textLines;
    /**
     * Shared counter whose meaning depends on the scene: menu animation frames, the help and
     * quit-list scroll offsets, and in drawWorld a countdown in milliseconds reduced by 50 each
     * frame.
     */
    public static int counter = 0;
    public static boolean countdownActive = false;
    public static boolean countdownPaused = false;
    private static Image backgroundImage;
    private static Image logo1;
    private static Image logo2;
    private static Image logo3;
    private static Image cloudImage = null;
    /**
     * Set to 1 when the menu selection moves; the next updateMenu returns at once and drawMainMenu
     * skips the item label for that frame, then resets it to 0.
     */
    private static int skipMenuFrame = 0;
    private static boolean saveExists = false;
    private static boolean showingHelp = false;
    public static String[] mainMenuItems;
    public static final String[] pauseMenuItems;
    private static int menuIndex;
    private static boolean showingNoSave;
    private static String noSaveText;
    public static boolean startingNewGame;
    private static int spareCounter;
    /**
     * loadStep is advanced only by loadNextChunk and reaches 100 when the map is fully loaded;
     * loadProgress is the on-screen percentage, which rises by one per frame and is capped at 100.
     */
    private static int loadStep;
    private static int loadProgress;
    /**
     * Camera pan speed in 8.8 fixed point pixels per frame; 1280 is 5 pixels, and setScene(17)
     * restores 1280 whenever the value is zero or negative.
     */
    public static int panSpeed;
    private static int panStepX;
    private static int panStepY;
    public static int panTargetX;
    public static int panTargetY;
    private static int panX;
    private static int panY;
    private static int panStepsLeft;
    /**
     * Chooses what updateLoading does once loading ends: 0 starts a fresh character, 1 restores
     * the hero from SaveManager.gameData, 2 places the hero at the pending spawn point.
     */
    private static byte loadMode;
    private static int spareValue;
    public static boolean hideHud;
    /**
     * Loading-screen tips; setScene(3) picks one at random and wraps it to 260 pixels for display.
     */
    private static final String[] tips;
    private static int tipIndex;
    private static Image loadingDots;
    private static Image loadingCloud;
    public static String helpLinkLabel;
    private static int helpPageCount;
    private static int helpPage;
    private static int pauseMenuX;
    private static int pauseMenuY;
    private static Image soundPromptImage;
    private static Image yesImage;
    private static Image noImage;
    private static Image hintImage;
    private static Image taskImage;
    private static Image menuImage;
    public static short dialogType;
    public static short dialogActorRef;
    public static short dialogSide;
    public static short dialogPortrait;
    public static short dialogIndex;
    private static Entity dialogActor;
    private static String dialogText;
    private static short[] dialogSigns;
    private static int textColor;
    private static int lastColor;
    private static int textStart;
    private static int textEnd;
    /**
     * textRect and optionRect, like rewardRect, taskInfoRect and taskListRect, hold five ints with
     * index 0 unused and indexes 1 to 4 giving x, y, width and height.
     */
    private static int[] textRect;
    private static int[] optionRect;
    /**
     * Frames since the last page turn of an auto-advancing dialogue; after more than 18 frames
     * updateDialogScreen injects the confirm bit itself.
     */
    private static int autoAdvanceTicks;
    public static int extraValue;
    private static int selectedOption;
    private static String[] options;
    private static String questionText;
    public static byte questionIndex;
    private static short[] questionSigns;
    /**
     * visibleOptions rows of the optionCount answers are shown, starting at optionScroll;
     * selectedOption is an absolute index into options, not a row on screen.
     */
    private static byte visibleOptions;
    private static byte optionCount;
    private static byte optionScroll;
    private static AnimatedSprite portraitSprite;
    private static boolean spareFlag;
    public static boolean showingGenuineNotice;
    private Image pauseImage;
    private static short storeX;
    private static short storeY;
    private static boolean paused;
    public static int lastKeyCode;
    public static boolean running;
    private static int[] animationIndices;
    private static int[] sceneSprites;
    private static int previousMap;
    public static int currentMap;
    /**
     * activeNext is shared by both lists: it links active shells from activeHead and free shells
     * from freeHead, with -1 ending each list; activePrev holds the backward links.
     */
    public static int[] activeNext;
    private static int[] activePrev;
    public static int activeHead;
    private static int freeHead;
    /**
     * Singly linked render order, rebuilt by drawWorld every frame so that it runs from the lowest
     * zOrder to the highest.
     */
    private static int[] renderNext;
    /**
     * Holds the next link before an actor is ticked, so the actor can unlink itself from the
     * active list without breaking the loop; drawWorld reuses it as the paint cursor.
     */
    public static int nextIndex;
    /**
     * Indexed by actor definition: the shell index holding that actor, or -1 while it is inactive.
     */
    public static short[] actorSlots;
    /**
     * Indexed by actor definition: a bitmask of the 512-pixel map zones its rectangle touches,
     * built once per map by resetScene through computeZoneMask.
     */
    public static long[] actorZones;
    public static Entity[] actors;
    /**
     * Actor type used by the next forced activateActor call with a negative index; set by
     * setSpawnType and cleared after one use.
     */
    private static int pendingActorType;
    public static boolean showMapOverlay;
    private static String[] mapNames;
    private static boolean forceMapRedraw;
    /**
     * cutsceneGroup and cutsceneStep are -1 when no cutscene runs; advanceCutscene treats a group
     * of 0 or more with a negative step as a request to start that group.
     */
    public static int cutsceneGroup;
    public static int cutsceneStep;
    public static int cutsceneTicks;
    public static int cutsceneActor;
    public static Entity cutsceneFocus;
    /**
     * Spawn point, facing and flag kept by teleport for updateLoading's mode 2 once the new map
     * has loaded.
     */
    private static int spawnX;
    private static int spawnY;
    private static int spawnDirection;
    private static boolean spawnPending;
    /**
     * Saved actor attributes keyed by the decimal string of the int packed in putSavedState,
     * cleared when a new game starts.
     */
    public static Hashtable savedStates;
    private static Image[] hudImages;
    public static Image[] numberImages;
    private static Image smallNumberImage;
    private static Image goldNumberImage;
    private static Image goldImage;
    private static Image arrowImage;
    /**
     * One-based chain number: setScene(14) reads TaskChain.chains[taskChainIndex - 1].
     */
    public static int taskChainIndex;
    private static TaskChain taskChain;
    /**
     * The quest list shows three rows from taskScroll; the selected quest is questIds[taskScroll +
     * taskCursor], with taskCursor kept between 0 and 2.
     */
    private static int taskScroll;
    private static int taskCursor;
    private static boolean confirmingAccept;
    private static int confirmChoice;
    private static boolean showingAccepted;
    private static boolean showingCompleted;
    private static boolean showingQuestIntro;
    private static boolean showingQuestDone;
    private static boolean showingReward;
    private static int[] rewardRect;
    private static int[] taskInfoRect;
    private static int[] taskListRect;
    /**
     * Vertical offset of the scrolling quest details; drawTaskMenu lowers it by 2 per frame and
     * resets it to the panel height once the text has scrolled past.
     */
    private static int detailScroll;
    private static String acceptPrompt;
    private static Font smallFont;
    /**
     * Popup state: popupType 1 is a timed banner drawn over the world, 2 waits for any key, and -1
     * means no popup.
     */
    private static boolean popupVisible;
    private static String popupText;
    private static byte popupType;
    private static byte popupTicks;
    private static short[] popupRect;
    private static boolean showingMoreGames;
    private static int moreGamesIndex;
    private static boolean confirmingNewGame;
    private static String newGameWarning;
    /**
     * Cached pixel width of a sample word, measured once by getWrapMargin; 0 means not yet
     * measured.
     */
    private static int wrapMargin;

    static {
        // empty and null entries are skipped by cycleMenuIndex
        String[] items = new String[9];
        items[0] = "Ch\u01a1i";
        items[1] = "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i";
        items[3] = "C\u00e1c tr\u00f2 ch\u01a1i kh\u00e1c";
        items[5] = "Tr\u1ee3 gi\u00fap";
        items[6] = "\u0110\u00f3ng";
        items[7] = "Tho\u00e1t";
        items[8] = "";
        mainMenuItems = items;
        pauseMenuItems = new String[]{"Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", "C\u1eeda h\u00e0ng t\u00f9y th\u00e2n", "", ""};
        noSaveText = "Kh\u00f4ng c\u00f3 d\u1eef li\u1ec7u l\u01b0u";
        startingNewGame = false;
        spareCounter = 0;
        // 1280 in 8.8 fixed point is 5 pixels per frame.
        panSpeed = 1280;
        spareValue = 0;
        hideHud = false;
        tips = new String[]{"Trong l\u00fac nh\u1ea3y, b\u1ea5m ti\u1ebfp n\u00fat nh\u1ea3y \u0111\u1ec3 nh\u1ea3y \u0111\u00fap",
                "V\u0169 kh\u00ed, \u00e1o gi\u00e1p, trang s\u1ee9c c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng B\u1ea3o Th\u1ea1ch th\u00edch h\u1ee3p \u0111\u1ec3 n\u00e2ng level. Ch\u00fa \u00fd r\u1eb1ng ch\u00fang c\u00f3 th\u1ec3 b\u1ecb hao m\u00f2n khi s\u1eed d\u1ee5ng.",
                "B\u1ea1o k\u00edch c\u00f3 th\u1ec3 l\u00e0m hao r\u1ea5t nhi\u1ec1u m\u00e1u \u0111\u1ed1i th\u1ee7",
                "T\u1ea1o B\u1ea3o Th\u1ea1ch c\u00f3 m\u1ed9t t\u1ef7 l\u1ec7 th\u00e0nh c\u00f4ng nh\u1ea5t \u0111\u1ecbnh. N\u1ebfu kh\u00f4ng th\u00e0nh c\u00f4ng s\u1ebd tr\u1edf v\u1ec1 \u0111\u1eb3ng c\u1ea5p \u0111\u1ea7u ti\u00ean, n\u1ebfu th\u00e0nh c\u00f4ng th\u00ec \u0111\u01b0\u1ee3c th\u0103ng 1 c\u1ea5p v\u00e0 th\u00eam nhi\u1ec1u t\u00ednh n\u0103ng",
                "S\u1eed d\u1ee5ng v\u1eadt ph\u1ea9m l\u00e0m t\u0103ng sinh m\u1ea1ng ho\u1eb7c c\u00e1c n\u0103ng l\u1ef1c t\u1ea5n c\u00f4ng, ph\u00f2ng ng\u01b0, b\u1ea1o k\u00edch. N\u00ean th\u1eed s\u1eed d\u1ee5ng v\u1eadt ph\u1ea9m t\u1eeb \u0111\u1ea7u",
                "C\u1ea3i thi\u1ec7n k\u1ef9 n\u0103ng c\u1ee7a b\u1ea1n \u0111\u1ec3 n\u00e2ng cao kh\u1ea3 n\u0103ng s\u00e1t th\u01b0\u01a1ng.",
                "V\u0169 kh\u00ed, \u00e1o gi\u00e1p, trang s\u1ee9c c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng B\u1ea3o Th\u1ea1ch th\u00edch h\u1ee3p \u0111\u1ec3 n\u00e2ng level. Ch\u00fa \u00fd r\u1eb1ng ch\u00fang c\u00f3 th\u1ec3 b\u1ecb hao m\u00f2n khi s\u1eed d\u1ee5ng.",
                "Nh\u1ea5n ph\u00edm 0 \u0111\u1ec3 v\u00e0o c\u1eeda h\u00e0ng t\u00f9y th\u00e2n, mua v\u0169 kh\u00ed x\u1ecbn",
                "V\u1eadt li\u1ec7u r\u01a1i ra t\u1eeb Y\u00eau qu\u00e1i c\u00f3 th\u1ec3 g\u1eb7p \u0111\u1ea7u b\u1ebfp Ch\u01b0\u01a1ng \u0111\u1ec3 \u0111\u1ed5i kim ti\u1ec1n",
                "Nh\u1ea5n ph\u00edm 0 \u0111\u1ec3 v\u00e0o c\u1eeda h\u00e0ng t\u00f9y th\u00e2n, mua v\u0169 kh\u00ed x\u1ecbn"};
        tipIndex = -1;
        helpLinkLabel = null;
        helpPage = 0;
        hintImage = null;
        taskImage = null;
        menuImage = null;
        spareFlag = false;
        showingGenuineNotice = false;
        // Screen position passed to SmsGame.paint when scene 24 draws the store.
        storeX = 168;
        storeY = 160;
        paused = false;
        running = true;
        previousMap = -1;
        currentMap = 0;
        // Pool size of 80 shells; resetScene and the three link arrays below assume exactly 80
        // entries.
        actors = new Entity[80];
        wrapMargin = 0;
        activeNext = new int[80];
        activePrev = new int[80];
        renderNext = new int[80];
        MapRenderer.initStatic();
        pendingActorType = -1;
        showMapOverlay = true;
        mapNames = new String[]{"\u0110\u1ec9nh H\u1ecfa Di\u1ec7m S\u01a1n", "H\u1ea1 S\u01a1n L\u00e2m \u0110\u1ea1o",
                "H\u1ea1 S\u01a1n L\u00e2m \u0110\u1ea1o", "C\u1ed5ng \u0110\u1ed9 Gi\u1ea3 Th\u00f4n",
                "\u0110\u1ed9 Gi\u1ea3 Th\u00f4n", "M\u00ea \u0110\u1ed3 Chi S\u00e2m", "Kh\u00f4 T\u00f9ng L\u00e2m",
                "H\u1ecfa V\u00e2n \u0110\u1ed9ng", "H\u1ecfa V\u00e2n \u0110\u1ed9ng th\u00e2m x\u1ee9",
                "Th\u00fay V\u00e2n S\u01a1n \u0110\u1ea1o", "Ho\u00e0nh Ng\u01b0u",
                "Ho\u00e0nh Ng\u01b0u T\u00fac X\u00e1", "T\u00fac X\u00e1 - t\u1ea7ng cao nh\u1ea5t",
                "H\u1ecfa Di\u1ec7m S\u01a1n \u0110\u1ed9ng", "Ch\u00e2n n\u00fai H\u1ecfa Di\u1ec7m S\u01a1n",
                "L\u01b0ng ch\u1eebng n\u00fai H\u1ecfa Di\u1ec7m S\u01a1n",
                "\u0110\u1ec9nh H\u1ecfa Di\u1ec7m S\u01a1n", "B\u1ea3n \u0111\u1ed3",
                "Luy\u1ec7n Chi Tuy\u1ec7t \u0110\u1ea1o", "\u0110\u1ed9ng Tr\u00ed Chi",
                "Vi\u00eam Chi Th\u00e2m Uy\u00ean", "L\u00ed Chi Th\u00e0nh Tr\u1ea1i"};
        forceMapRedraw = true;
        savedStates = new Hashtable();
        smallNumberImage = null;
        goldNumberImage = null;
        goldImage = null;
        arrowImage = null;
        // Reward panel at x 85, y 85, 150 wide and 70 high; index 0 is unused.
        int[] reward = new int[5];
        reward[1] = 85;
        reward[2] = 85;
        reward[3] = 150;
        reward[4] = 70;
        rewardRect = reward;
        // Quest detail panel at x 4, y 176, 312 wide and 60 high.
        int[] info = new int[5];
        info[1] = 4;
        info[2] = 176;
        info[3] = 312;
        info[4] = 60;
        taskInfoRect = info;
        int[] list = new int[5];
        // List panel width is 12 character widths, centred on 320 pixels, and its height of three
        // lines plus 8 (at least 48) is centred on y 120; with charWidth 12 the width is 144 and x
        // is 88.
        list[1] = (320 - 12 * Fonts.charWidth) / 2;
        list[2] = 120 - Math.max(Fonts.lineHeight * 3 + 8, 48) / 2;
        list[3] = 320 - (320 - 12 * Fonts.charWidth);
        list[4] = Math.max(Fonts.lineHeight * 3 + 8, 48);
        taskListRect = list;
        acceptPrompt = "Nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0y?";
        popupVisible = false;
        popupText = null;
        popupType = -1;
        popupTicks = 0;
        popupRect = new short[4];
        showingMoreGames = false;
        moreGamesIndex = 0;
        newGameWarning = "Ch\u01a1i m\u1edbi s\u1ebd b\u1ecb x\u00f3a d\u1eef li\u1ec7u c\u0169";
    }

    /**
     * Loads every shared table before the frame thread starts, so the first paint never sees
     * uninitialized data; setScene(0) comes first so the logo images load right away.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        spriteDefs.loadCommon();
        setScene(0);
        PlayerStats.init();
        SpriteDefs.loadTables();
        SpriteDefs.loadTexts();
        new UiLayout();
        GameData.init();
        Settings.soundEnabled = false;
        ResourceLoader.init();
        new SmsGame();
        // Started last, because run begins repainting at once and paint reads the state set up
        // above.
        new Thread(this).start();
    }

    /**
     * Remembers the outgoing scene, resets sceneTicks, runs cleanup for the scene being left, then
     * sets up the new one; callers in drawScene check scene afterwards, because the cleanup can
     * free images their draw step would use.
     */
    public static final void setScene(int newScene) {
        previousScene = scene;
        sceneTicks = 0;
        // release what the scene being left held
        switch (previousScene) {
            case 0:
                logo1 = null;
                logo2 = null;
                logo3 = null;
                backgroundImage = null;
                break;
            case 2:
                // Going from the menu to the store keeps the menu background, because scene 24
                // draws backgroundImage behind the store when previousScene is 2.
                if (newScene != 24) {
                    textLines = null;
                    startingNewGame = false;
                    counter = 0;
                    backgroundImage = null;
                    System.gc();
                }
                break;
            case 3:
                textLines = null;
                loadingDots = null;
                loadingCloud = null;
                Effects.clearPanels();
                break;
            case 7:
                Effects.closePanel(Effects.menuPanelId);
                break;
            case 10:
                textLines = null;
                break;
            case 14:
                KeyInput.clear();
                Effects.removePanel(Effects.menuPanelId);
                Effects.removePanel(Effects.taskPanelId);
                break;
            case 15:
                if (dialogActor != null) {
                    dialogActor = null;
                }
                dialogText = null;
                dialogSigns = null;
                textRect = null;
                if (portraitSprite != null) {
                    portraitSprite.release();
                    portraitSprite = null;
                }
                break;
            case 16:
                PlayerStats.busy = false;
                KeyInput.clear();
                break;
            case 18:
                KeyInput.clear();
                Effects.removePanel(Effects.menuPanelId);
                Effects.removePanel(Effects.taskPanelId);
                break;
            // Leaving the store restores the shared animation table and then falls through into
            // scene 20's garbage collection.
            case 24:
                SpriteSet.animationTable = SpriteDefs.animations;
            case 20:
                System.gc();
                break;
            default:
                break;
        }
        scene = newScene;
        switch (newScene) {
            case 0:
                logo1 = Draw.loadImage("logo_1");
                logo2 = Draw.loadImage("logo_2");
                logo3 = Draw.loadImage("logo_3");
                backgroundImage = logo1;
                break;
            case 2:
                // Entering the menu reloads the stored settings and purchase status and checks for
                // a save, which decides whether the default choice is continue (index 1) or play
                // (index 0).
                SaveManager.load("CL_GAME_CF", 1);
                SmsGame.loadStatus();
                showingHelp = false;
                saveExists = SaveManager.hasSave();
                counter = 0;
                countdownPaused = false;
                countdownActive = false;
                Draw.loadImage("s_1");
                Draw.loadImage("s_2");
                Draw.loadImage("s_3");
                Draw.loadImage("s_4");
                Draw.loadImage("s_s");
                cloudImage = Draw.loadImage("yun");
                menuIndex = saveExists ? 1 : 0;
                backgroundImage = Draw.loadImage("fengmian");
                break;
            case 3: {
                // the extra six outcomes favour tips 1, 4 and 7
                int rndChoice = GraphicsUtil.random(0, tips.length - 1 + 6);
                if (rndChoice > tips.length - 1) {
                    switch (rndChoice - tips.length) {
                        case 0:
                        case 1:
                            tipIndex = 1;
                            break;
                        case 2:
                        case 3:
                            tipIndex = 4;
                            break;
                        case 4:
                        case 5:
                            tipIndex = 7;
                            break;
                        default:
                            break;
                    }
                } else {
                    tipIndex = rndChoice;
                }
                textLines = null;
                textLines = Draw.wrapText(tips[tipIndex], Fonts.primary, 260);
                // HUD, number and gold images load once and stay loaded; releaseAssets does not
                // free them, so later map loads skip these calls.
                if (hudImages == null) {
                    hudImages = new Image[4];
                }
                if (arrowImage == null) {
                    arrowImage = Draw.loadImage("xiaojiantou");
                }
                if (smallNumberImage == null) {
                    smallNumberImage = Draw.loadImage("smallnum");
                }
                if (goldImage == null) {
                    goldImage = Draw.loadImage("gold");
                }
                if (goldNumberImage == null) {
                    goldNumberImage = Draw.loadImage("goldnum");
                }
                if (hudImages[0] == null) {
                    hudImages[0] = Draw.loadImage("hp");
                }
                if (hudImages[1] == null) {
                    hudImages[1] = Draw.loadImage("mp");
                }
                if (hudImages[2] == null) {
                    hudImages[2] = Draw.loadImage("exp");
                }
                if (hudImages[3] == null) {
                    hudImages[3] = Draw.loadImage("ui");
                }
                if (numberImages == null) {
                    numberImages = new Image[2];
                }
                if (numberImages[0] == null) {
                    numberImages[0] = Draw.loadImage("num1");
                }
                if (numberImages[1] == null) {
                    numberImages[1] = Draw.loadImage("num2");
                }
                loadStep = 0;
                loadProgress = 0;
                if (loadingDots == null) {
                    loadingDots = Draw.loadImage("loading_1");
                    loadingCloud = Draw.loadImage("yun");
                }
                // Loading proceeds while this screen animates; updateLoading does not finish until
                // loadStep, which only loadNextChunk advances, reaches 100.
                new GameThread().start();
                break;
            }
            case 4:
                PlayerActor.locked = false;
                SpriteSet.animationTable = SpriteDefs.animations;
                break;
            case 7:
                menuIndex = 0;
                pauseMenuX = 100;
                // Centres the pause menu block vertically; with 4 items and a line height of 16 it
                // is (240 - 4 * 21 - 20) / 2 = 68.
                pauseMenuY = (240 - pauseMenuItems.length * (Fonts.lineHeight + 5) - 20) / 2;
                Effects.menuPanelId = Effects.createPanel(pauseMenuX, pauseMenuY, 120,
                        pauseMenuItems.length * (Fonts.lineHeight + 5) + 10, 1, -1879048192, 3);
                break;
            case 9:
                helpPage = 0;
                textLines = null;
                textLines = Draw.wrapText(ResourceLoader.helpTexts[0], Fonts.primary, 300);
                break;
            case 10:
                textLines = null;
                textLines = Draw.wrapText(ResourceLoader.aboutTexts[0], Fonts.primary, 300);
                break;
            case 14:
                KeyInput.clear();
                taskChain = TaskChain.chains[taskChainIndex - 1];
                taskScroll = 0;
                taskCursor = 0;
                Effects.menuPanelId = Effects.createPanel(taskInfoRect[1], taskInfoRect[2], taskInfoRect[3],
                        taskInfoRect[4], 6, Effects.panelColor, 3);
                detailScroll = taskInfoRect[4];
                Effects.taskPanelId = Effects.createPanel(taskListRect[1], taskListRect[2], taskListRect[3],
                        taskListRect[4], 6, Effects.panelColor, 3);
                break;
            case 15: {
                dialogActor = PlayerStats.getDialogActorFor(dialogActorRef);
                dialogText = PlayerStats.dialogTexts[dialogIndex];
                dialogSigns = PlayerStats.dialogSignTable[dialogIndex];
                short slot;
                // A portrait is made only when the dialogue names a frame slot and a dialog sprite
                // exists; side 1 puts it at x 288 on the right, any other side at x 32, and an
                // existing portrait is reused.
                if ((slot = dialogPortrait) != -1 && SpriteDefs.dialogSpriteIndex >= 0) {
                    short sprite = SpriteDefs.dialogSpriteIndex;
                    int spriteX = 32;
                    if (dialogSide == 1) {
                        spriteX = 288;
                    }
                    if (portraitSprite == null) {
                        portraitSprite = new AnimatedSprite(SpriteDefs.resourceSlots[sprite], spriteX, 183, slot);
                    }
                }
                // Every dialogue opens with the whole text pending and white ink; drawTextBox then
                // cuts textEnd down to what fits on one page.
                textStart = 0;
                textEnd = dialogText.length();
                textColor = 16777215;
                // Types 0, 2 and 3 use the bottom box and type 1 a box in the middle; all of them
                // set MapRenderer.active themselves because they return before the shared line at
                // the end.
                switch (dialogType) {
                    case 0:
                    case 2:
                    case 3:
                        Effects.menuPanelId = Effects.createPanel(4, 184, 312, 48, 6, Effects.panelColor, 3);
                        textRect = new int[]{0, 4, 184, 312, 48};
                        MapRenderer.active = true;
                        return;
                    case 1:
                        Effects.menuPanelId = Effects.createPanel(8, 90, 304, 60, 6, Effects.panelColor, 3);
                        textRect = new int[]{0, 8, 85, 304, 60};
                        MapRenderer.active = true;
                        return;
                    default:
                        MapRenderer.active = true;
                        return;
                }
            }
            case 17: {
                // camera pan towards panTargetX/Y in 8.8 fixed point
                panX = Camera.viewX + 160 << 8;
                panY = Camera.viewY + 120 << 8;
                if (panSpeed <= 0) {
                    panSpeed = 1280;
                }
                int angle = GraphicsUtil.angle(panTargetX - panX, panTargetY - panY);
                panStepX = GraphicsUtil.cos(panSpeed, angle);
                panStepY = GraphicsUtil.sin(panSpeed, angle);
                // Number of frames to reach the target: the pixel distance divided by whole pixels
                // per step, so 100 pixels at 1280 (5 px) is 20 frames, after which updateCameraPan
                // switches to scene 16.
                panStepsLeft = GraphicsUtil.distance(Math.abs(panX - panTargetX) >> 8,
                        Math.abs(panY - panTargetY) >> 8) / (panSpeed >> 8);
                break;
            }
            case 18: {
                questionText = SpriteDefs.textSets[questionIndex];
                questionSigns = SpriteDefs.signTables[questionIndex];
                options = SpriteDefs.optionSets[questionIndex];
                textStart = 0;
                textEnd = questionText.length();
                // Shows three answer rows when there are at least three options, otherwise two.
                if (options.length >= 3) {
                    setOptionRange((byte) 3, (byte) options.length);
                } else {
                    setOptionRange((byte) 2, (byte) options.length);
                }
                Effects.menuPanelId = Effects.createPanel(4, 176, 312, 60, 6, Effects.panelColor, 3);
                textRect = new int[]{0, 4, 176, 312, 60};
                // The answer panel is three lines plus 8 high, at least 48, centred on y 120;
                // screenGraphics must already be set by a paint call for this to work.
                int panelH = Math.max(screenGraphics.getFont().getHeight() * 3 + 8, 48);
                int panelY = 120 - panelH / 2;
                Effects.taskPanelId = Effects.createPanel(20, panelY, 280, panelH, 6, Effects.panelColor, 3);
                optionRect = new int[]{0, 20, panelY, 280, panelH};
                KeyInput.clear();
                break;
            }
            case 21:
            case 24:
                // The sound screen preselects the current setting, because scene 21 treats index 0
                // as on and index 1 as off.
                if (Settings.soundEnabled) {
                    menuIndex = 0;
                    break;
                }
                menuIndex = 1;
                break;
            default:
                break;
        }
        MapRenderer.active = true;
    }

    /**
     * Main-menu logic for one frame, checking substates in priority order: the skip frame, the
     * help text, a pending new game, the no-save notice, the new-game confirmation, the more-games
     * list, then cycling and selection.
     */
    private static void updateMenu() {
        if (skipMenuFrame == 1) {
            return;
        }
        if (showingHelp) {
            counter++;
            if (KeyInput.isPressed(8192)) {
                showingHelp = false;
                counter = 0;
            }
            return;
        }
        // Starting fresh: flags of any kind other than 0 and all quest statuses are zeroed, saved
        // actor states are dropped, two starting items are stored, and map 0 loads with loadMode
        // 0.
        if (startingNewGame) {
            counter++;
            counter++;
            for (int i = 0; i < PlayerStats.flags.length; i++) {
                if (PlayerStats.flagKinds[i] != 0) {
                    PlayerStats.flags[i] = 0;
                }
            }
            for (int i = 0; i < ItemSlot.all.length; i++) {
                if (ItemSlot.all[i] != null) {
                    ItemSlot.all[i].status = 0;
                }
            }
            savedStates.clear();
            Navigator.storedSlots[0] = Entry.create((short) 2, GameData.heroes[1][3]);
            Navigator.storedSlots[1] = Entry.create((short) 2, GameData.heroes[1][5]);
            loadMode = 0;
            changeMap(0);
            startingNewGame = false;
            return;
        }
        if (showingNoSave) {
            if (KeyInput.isAnyPressed()) {
                showingNoSave = false;
                return;
            }
        } else {
            if (confirmingNewGame) {
                // Confirming a new game deletes the two save stores, ignoring a failure such as a
                // store that does not exist, writes a fresh record, and lets the next frame run
                // the startingNewGame branch.
                if (KeyInput.isPressed(20480)) {
                    try {
                        RecordStore.deleteRecordStore("CL_GAME_TL");
                        RecordStore.deleteRecordStore("CL_GAME_RL");
                    } catch (RecordStoreException recordStoreException) {
                    }
                    SaveManager.saveGame("CL_GAME_RL", 1);
                    confirmingNewGame = false;
                    startingNewGame = true;
                    counter = 0;
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    confirmingNewGame = false;
                }
                return;
            }
            if (showingMoreGames) {
                updateQuitMenu();
                return;
            }
            // When the selection moves the frame ends there, and skipMenuFrame hides the label
            // once so the change is not drawn half-updated.
            if (menuIndex != cycleMenuIndex(mainMenuItems, menuIndex)) {
                menuIndex = cycleMenuIndex(mainMenuItems, menuIndex);
                skipMenuFrame = 1;
                return;
            }
            counter++;
            int selected = menuIndex;
            if (KeyInput.isPressed(20480)) {
                switch (selected) {
                    case 0:
                        // Play goes ahead only when ResourceLoader.isBlocked returns true; if a
                        // save exists the player must confirm first, because starting over deletes
                        // it.
                        if (ResourceLoader.isBlocked()) {
                            if (saveExists) {
                                confirmingNewGame = true;
                                return;
                            }
                            counter = 0;
                            startingNewGame = true;
                            return;
                        }
                        break;
                    case 1:
                        // Continue needs the main save record; the second record loads too, and
                        // loadMode 1 makes updateLoading restore the hero from
                        // SaveManager.gameData on the map held in currentMap.
                        if (SaveManager.load("CL_GAME_TL", 1)) {
                            SaveManager.load("CL_GAME_RL", 1);
                            loadMode = 1;
                            changeMap(currentMap);
                            return;
                        }
                        showingNoSave = true;
                        return;
                    case 2:
                        // The help text starts with a negative counter, so it is drawn 210 -
                        // lineHeight pixels low and scrolls up into view; with a line height of 16
                        // that is 194 pixels.
                        counter = -210 + Fonts.lineHeight;
                        showingHelp = true;
                        return;
                    case 3:
                        SmsGame.selectItem(SmsGame.moreGamesItem, false);
                        return;
                    case 4:
                        setScene(21);
                        return;
                    case 5:
                        setScene(9);
                        return;
                    case 6:
                        setScene(10);
                        return;
                    case 7:
                        setScene(8);
                        return;
                    case 8:
                        counter = 0;
                        showingMoreGames = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws whichever menu substate is active; the help and more-games views replace the normal
     * menu, while the no-save and confirmation dialogs are drawn over it.
     */
    private static void drawMainMenu(Graphics g) {
        if (showingHelp) {
            g.drawImage(backgroundImage, 160, 120, 3);
            short[] rect = {15, 15, 290, (short) (225 - Fonts.lineHeight)};
            GraphicsUtil.fillAlpha(g, 0, 0, 320, 240, 1879048192);
            // When the help text is taller than its box, the counter goes back to 0 once it passes
            // the box height, so the text restarts from the top.
            if (rect[3] < Renderer.drawScrollText(g, ResourceLoader.helpTexts[2], -counter, rect, 17, 16777215, 0)) {
                counter = counter > rect[3] ? 0 : counter;
            }
            g.drawString("Quay l\u1ea1i", 320, 240, 40);
            return;
        }
        if (showingMoreGames) {
            g.drawImage(backgroundImage, 160, 120, 3);
            drawQuitScreen(g);
            return;
        }
        g.drawImage(backgroundImage, 160, 120, 3);
        // Two copies of the cloud, the second mirrored (transform 2), sway apart and together over
        // a 6-frame cycle driven by counter.
        g.drawImage(cloudImage, 200 + counter % 6, 221, 36);
        g.drawRegion(cloudImage, 0, 0, cloudImage.getWidth(), cloudImage.getHeight(), 2, 120 - counter % 6, 221, 40);
        if (skipMenuFrame == 0) {
            g.setColor(16777215);
            g.drawString(mainMenuItems[menuIndex], 160, 225, 33);
        }
        skipMenuFrame = 0;
        Effects.drawMenuEffects(g);
        if (showingNoSave) {
            GraphicsUtil.drawDialog(g, noSaveText, null, null, 13686171, 0);
            return;
        }
        if (confirmingNewGame) {
            GraphicsUtil.drawDialog(g, newGameWarning, "Ch\u1ea5p nh\u1eadn", "H\u1ee7y", 13686171, 0);
        }
    }

    /**
     * Mask 10 moves forward and mask 5 moves backward with wrap-around, skipping null and empty
     * labels; from index 1 a forward press passes null slot 2 and lands on 3.
     */
    private static int cycleMenuIndex(String[] items, int index) {
        // empty or null entries are skipped in both directions
        if (KeyInput.isPressed(10)) {
            index++;
            index %= items.length;
            for (; items[index] == "" || items[index] == null; index++, index %= items.length) {
            }
        }
        if (KeyInput.isPressed(5)) {
            index--;
            for (index = (index + items.length) % items.length; items[index] == "" || items[index] == null;
                 index--, index %= items.length) {
            }
            return index;
        }
        return index;
    }

    /**
     * Quit scene input: confirming shows the more-games list if one was loaded, and destroys the
     * midlet otherwise; back returns to the scene that opened the quit dialog.
     */
    private static void updateQuitDialog() {
        if (showingMoreGames) {
            updateQuitMenu();
            return;
        }
        if (KeyInput.isPressed(20480)) {
            if (ResourceLoader.listLoaded) {
                showingMoreGames = true;
                return;
            }
            showingMoreGames = false;
            CMIDlet.instance.notifyDestroyed();
            return;
        }
        if (KeyInput.isPressed(8192)) {
            setScene(previousScene);
        }
    }

    /**
     * Black screen with the question centred and black bands at the top and bottom, each edged by
     * three lines of different shades.
     */
    private static void drawQuitDialog(Graphics g) {
        fillScreen(g, 0);
        if (showingMoreGames) {
            drawQuitScreen(g);
            return;
        }
        Draw.drawText(g, "B\u1ea1n c\u00f3 mu\u1ed1n tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i?", 160, 120, 33, 14089984, -1);
        fillBand(g, 0, 0, 20);
        g.setColor(11387335);
        g.drawLine(0, 22, 320, 22);
        g.setColor(12897486);
        g.drawLine(0, 21, 320, 21);
        g.setColor(14279397);
        g.drawLine(0, 20, 320, 20);
        fillBand(g, 0, 220, 20);
        g.setColor(11387335);
        g.drawLine(0, 220, 320, 220);
        g.setColor(12897486);
        g.drawLine(0, 219, 320, 219);
        g.setColor(14279397);
        g.drawLine(0, 218, 320, 218);
        drawBottomBar(g, "Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i", 14089984, 0);
    }

    /**
     * Draws the two soft-key labels one line above the bottom edge, anchored top-left (20) and
     * top-right (24); a null label is skipped.
     */
    private static void drawBottomBar(Graphics g, String select, String right, int color, int outline) {
        g.setClip(0, 0, 320, 240);
        if (select != null) {
            Draw.drawText(g, select, 0, 240 - Fonts.lineHeight, 20, color, outline);
        }
        if (right != null) {
            Draw.drawText(g, right, 320, 240 - Fonts.lineHeight, 24, color, outline);
        }
    }

    /**
     * Fills a full-width black band and then restores the full-screen clip so later drawing is not
     * cut off.
     */
    private static void fillBand(Graphics g, int x, int y, int height) {
        g.setClip(0, y, 320, height);
        g.setColor(0);
        g.fillRect(0, y, 320, height);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Moves the camera one fixed-point step per frame and keeps actors activating around the
     * moving view; when the step count reaches zero it hands control to scene 16.
     */
    private static void updateCameraPan() {
        if (panStepsLeft == 0) {
            setScene(16);
            return;
        }
        panStepsLeft--;
        panX += panStepX;
        panY += panStepY;
        Camera.setPosition(panX >> 8, panY >> 8);
        updateActorsInView();
    }

    /**
     * Rebuilds the actor pool for a freshly loaded map: releases old sprites, puts the hero in
     * shell 0, links every shell into the free list, computes each actor's zones, activates the
     * hero and snaps the camera; the map must already be loaded because computeZoneMask reads its
     * size.
     */
    private static void resetScene() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].sprite != null) {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
            actors[i] = new Entity();
        }
        if (heroActor == null) {
            heroActor = new PlayerActor();
        }
        heroActor.sprite = null;
        actors[0] = heroActor;
        if (Logger.enabled) {
            Logger.activeCount = 0;
        }
        // all shells start on the free list
        for (int i = 0; i < 80; i++) {
            activeNext[i] = i + 1;
            activePrev[i] = i - 1;
            actors[i].listIndex = -1;
        }
        // Ends both lists with -1; the active list starts empty and the free list starts at shell
        // 0.
        activePrev[0] = -1;
        activeNext[79] = -1;
        activeHead = -1;
        freeHead = 0;
        for (int i = 0; i < SpriteDefs.actorCount; i++) {
            actorSlots[i] = -1;
            readActorData(i, Entity.scratchRect);
            actorZones[i] = computeZoneMask(Entity.scratchRect);
        }
        Entity.globalCounter = 0;
        Camera.locked = false;
        Effects.reset();
        // Definition 0 takes shell 0 because the free list starts there, and activateActor's
        // default case keeps the hero object in that shell instead of replacing it.
        activateActor(0, true);
        heroActor.activate();
        PlayerStats.busy = false;
        heroActor.centerCamera();
        Camera.setFollow(false);
        PlayerStats.stunTicks = 0;
        PlayerStats.freezeTicks = 0;
        forceMapRedraw = true;
        Effects.flashTicks = 0;
        Effects.shakeTicks = 0;
        KeyInput.clear();
        mapRenderer.update(Camera.viewX, Camera.viewY, forceMapRedraw);
        System.gc();
        GameMenu.player = heroActor;
        // One world update activates the actors around the spawn point before the first frame is
        // drawn.
        updateWorld();
    }

    /**
     * Finishes a load only when the displayed progress and loadStep have both reached 100, so
     * loading always lasts at least 100 frames, about 5 seconds at 50 ms each, then places the
     * hero according to loadMode.
     */
    private static void updateLoading() {
        loadProgress++;
        if ((loadProgress = Math.min(100, loadProgress)) >= 100 && loadStep >= 100) {
            loadProgress = 0;
            switch (loadMode) {
                // A new game switches to scene 4 before rebuilding the pool and resetting the
                // character.
                case 0:
                    setScene(4);
                    resetScene();
                    heroActor.resetCharacter();
                    break;
                case 1:
                    // Loading a save restores hero stats and position from the save data, then
                    // applies any saved actor attributes for this map.
                    resetScene();
                    heroActor.copyFrom(SaveManager.gameData);
                    heroActor.posX = SaveManager.gameData.posX;
                    heroActor.posY = SaveManager.gameData.posY;
                    heroActor.centerCamera();
                    Camera.setFollow(false);
                    restoreActorStates(currentMap);
                    setScene(4);
                    break;
                case 2:
                    // After a teleport the hero gets its suit, position and facing, and saved
                    // attributes are restored; with a spawn pending the game continues in scene
                    // 16, which runs PlayerStats.tick, instead of scene 4.
                    resetScene();
                    heroActor.switchSuit(heroActor.stats[37], false);
                    heroActor.setPosition(spawnX, spawnY);
                    heroActor.setFacing(Entity.directionFor(spawnDirection));
                    heroActor.setAction(0, -1, true);
                    updateWorld();
                    restoreActorStates(currentMap);
                    heroActor.centerCamera();
                    Camera.setFollow(false);
                    if (spawnPending) {
                        setScene(16);
                        break;
                    }
                    setScene(4);
                    break;
                default:
                    break;
            }
            // Flags of kind 2 last for one map only and are cleared on every map load.
            for (int i = 0; i < PlayerStats.flags.length; i++) {
                if (PlayerStats.flagKinds[i] == 2) {
                    PlayerStats.flags[i] = 0;
                }
            }
            KeyInput.clear();
            Camera.setFollow(false);
            // Flag 23 mirrors whether the second store item was bought, so map logic can test it
            // like any other flag.
            PlayerStats.flags[23] = (short) (SmsGame.bought[1] ? 1 : 0);
            // Map 17 is shown whole: a map smaller than the screen gets a negative view offset
            // that centres it, so a map 200 wide gives viewX = (200 - 320) / 2 = -60.
            if (currentMap == 17) {
                MapRenderer.prepareWorldMap();
                if (MapRenderer.map.width < 320) {
                    Camera.viewX = (MapRenderer.map.width - 320) / 2;
                }
                if (MapRenderer.map.height < 240) {
                    Camera.viewY = (MapRenderer.map.height - 240) / 2;
                }
            }
            if (currentMap == 17) {
                heroActor.setAction(17, -1, true);
                hideHud = true;
            } else {
                hideHud = false;
            }
            // With the overlay on, zoom 2 is requested and the minimap image is built only if
            // updateZoom left the zoom at 2.
            if (showMapOverlay) {
                MapRenderer.zoom = 2;
                mapRenderer.updateZoom();
                if (MapRenderer.zoom == 2) {
                    mapRenderer.updateMiniMapImage();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Three loading dots cycle once every three percent: the dot at tick uses row 2 of the strip,
     * the one before it row 1 and the last row 0; at 7 percent tick is 7 / 3 % 3 = 2 and pos is 1.
     */
    private static void drawLoadingScreen(Graphics g) {
        fillScreen(g, 0);
        g.drawImage(loadingCloud, 185, 225, 36);
        g.drawRegion(loadingCloud, 0, 0, loadingCloud.getWidth(), loadingCloud.getHeight(), 2, 135, 225, 40);
        int tick;
        int pos = (tick = loadProgress / 3 % 3) - 1 >= 0 ? tick - 1 : 2;
        for (int i = 0; i < 3; i++) {
            int loading = 0;
            if (i == tick) {
                loading = 2;
            } else if (pos == i) {
                loading = 1;
            }
            g.drawRegion(loadingDots, i * 12, loading * 12, 12, 12, 2, 142 + i * 12, 225, 36);
        }
        // The percentage is drawn at the bottom right in the small digit font.
        String loadStr = new StringBuffer(String.valueOf(loadProgress)).toString();
        Draw.drawNumber(g, smallNumberImage, loadStr, 310, 240, 33, 16);
        g.setColor(10180602);
        g.drawString("M\u1eb9o game", 160, 60, 33);
        Draw.drawLines(textLines, 160, 60 + Fonts.lineHeight + 10, 4252415, -1, 33);
    }

    /**
     * Draws one world frame in layers: map, back effects, actors sorted by zOrder, HUD, front
     * effects, particles, panels, then the countdown, which also ticks here.
     */
    private static void drawWorld(Graphics g) {
        fillScreen(g, 0);
        Effects.updateEffects();
        mapRenderer.markerCount = -1;
        mapRenderer.draw(g, Camera.viewX, Camera.viewY);
        Effects.drawBack(g);
        // insert visible actors into a list sorted by zOrder
        int head = -1;
        for (int i = activeHead; i >= 0; i = activeNext[i]) {
            int key;
            // Only actors with a zOrder of 0 or more that pass hasFlag with this mask are drawn;
            // an actor is placed before any actor already queued with an equal zOrder.
            if ((key = actors[i].zOrder) >= 0 && actors[i].hasFlag(-2147483640)) {
                int cur = head;
                int prev = -1;
                for (; cur >= 0 && actors[cur].zOrder < key; cur = renderNext[cur]) {
                    prev = cur;
                }
                if (prev < 0) {
                    head = i;
                } else {
                    renderNext[prev] = i;
                }
                renderNext[i] = cur;
            }
        }
        // Walks the sorted chain through nextIndex, the same field tickActors and updateWorld use
        // as their cursor.
        nextIndex = head;
        while (nextIndex >= 0) {
            actors[nextIndex].paint(g);
            nextIndex = renderNext[nextIndex];
        }
        if (!hideHud) {
            if (showMapOverlay) {
                mapRenderer.drawMiniMap(Camera.focusX, Camera.focusY, g);
                mapRenderer.drawMarkers(g);
            }
            PlayerActor hero = heroActor;
            if (hudImages[3] != null) {
                g.drawImage(hudImages[3], 0, 0, 20);
                // Each bar is clipped to its share of full width: HP is 63 pixels wide, so 50 of
                // 100 HP shows 31 pixels; MP and experience bars are 48 pixels.
                g.setClip(70, 14, 63 * hero.stats[0] / hero.stats[1], 8);
                g.drawImage(hudImages[0], 70, 14, 0);
                g.setClip(68, 26, 48 * hero.stats[2] / hero.stats[3], 7);
                g.drawImage(hudImages[1], 68, 26, 0);
                g.setClip(68, 38, 48 * hero.stats[35] / hero.stats[11], 7);
                g.drawImage(hudImages[2], 68, 38, 0);
                g.setClip(0, 0, 320, 240);
                Draw.drawNumber(g, smallNumberImage,
                        new StringBuffer(String.valueOf(hero.stats[0])).append("/").append(hero.stats[1]).toString(),
                        80, 14, 20, 16);
                Draw.drawNumber(g, smallNumberImage,
                        new StringBuffer(String.valueOf(hero.stats[2])).append("/").append(hero.stats[3]).toString(),
                        70, 26, 20, 16);
                Draw.drawNumber(g, smallNumberImage, hero.levelText, 90, 38, 20, 16);
                Draw.drawText(g, mapNames[currentMap].trim(), 318, 62, 24, 16423514, 4473157);
                g.drawImage(goldImage, 5, 60, 20);
                Draw.drawNumber(g, goldNumberImage, new StringBuffer(String.valueOf(hero.money)).toString(), 27, 63,
                        20, 10);
            }
        }
        Effects.drawFront(g);
        Particles.draw(g);
        Effects.drawPanels(g);
        // counter is the remaining time in milliseconds, shown as hours, minutes and seconds with
        // the larger units left out when zero, so 125000 shows 2 minutes and 5 seconds.
        if (countdownActive) {
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            long cd = counter;
            String timeText = "";
            long seconds;
            if ((seconds = cd / 1000L) / 3600L > 0L) {
                timeText = new StringBuffer(String.valueOf(timeText)).append(seconds / 3600L).append("Gi\u1edd").toString();
                seconds %= 3600L;
            }
            if (seconds / 60L > 0L) {
                timeText = new StringBuffer(String.valueOf(timeText)).append(seconds / 60L).append("\u0110i\u1ec3m").toString();
                seconds %= 60L;
            }
            g.drawString(new StringBuffer(String.valueOf(timeText)).append(seconds).append("gi\u00e2y").toString(), 315, 10,
                    24);
            // The countdown loses 50 ms per drawn frame, matching the frame time, unless paused;
            // once it goes below zero the game moves to scene 23.
            if (!countdownPaused) {
                counter -= 50;
            }
            if (counter < 0) {
                countdownActive = false;
                setScene(23);
            }
        }
    }

    /**
     * Scene 19 step: actors update, the cutscene advances one step, and the map view refreshes,
     * with the forced redraw consumed after the first frame.
     */
    private static void updateCutscene() {
        updateWorld();
        advanceCutscene();
        mapRenderer.update(Camera.viewX, Camera.viewY, forceMapRedraw);
        forceMapRedraw = false;
    }

    /**
     * Sets the answer window size and count and puts both the selection and the scroll back at the
     * first option.
     */
    private static void setOptionRange(byte visible, byte count) {
        visibleOptions = visible;
        optionCount = count;
        selectedOption = 0;
        optionScroll = 0;
    }

    /**
     * Question input, ignored until panels have finished opening: masks 1 and 2 move the selection
     * with wrap-around, mask 8 turns the question text page, and 16384 stores the answer for
     * questionIndex and returns to scene 16.
     */
    private static void updateQuestion() {
        tickActors();
        if (!Effects.panelsReady) {
            return;
        }
        if (KeyInput.isPressed(1)) {
            // Moving above the window scrolls it up; wrapping from the first option to the last
            // shows the final window, so with 5 options and 3 rows the selection goes to 4 and the
            // scroll to 2.
            if (--selectedOption < optionScroll) {
                optionScroll--;
            }
            if (selectedOption == -1) {
                selectedOption = options.length - 1;
                optionScroll = (byte) (optionCount - visibleOptions);
            }
            KeyInput.clear();
        } else if (KeyInput.isPressed(2)) {
            // Scrolls down when the selection leaves the first window and rows remain below; with
            // 5 options moving from 2 to 3 makes the scroll 1, and wrapping past the end resets
            // both to 0.
            if (++selectedOption >= visibleOptions && selectedOption <= optionCount
                    && optionScroll + visibleOptions < optionCount) {
                optionScroll++;
            }
            if (selectedOption == options.length) {
                selectedOption = 0;
                optionScroll = 0;
            }
            KeyInput.clear();
        }
        // Paging restarts at the top once the whole text has been shown; otherwise it continues at
        // textEnd, where drawQuestion stopped the last page.
        if (KeyInput.isPressed(8)) {
            if (textEnd == questionText.length()) {
                textStart = 0;
                textEnd = questionText.length();
            } else {
                textStart = textEnd;
                textEnd = questionText.length();
            }
            KeyInput.clear();
        }
        if (KeyInput.isPressed(16384) && selectedOption != -1) {
            SpriteDefs.selectionState[questionIndex] = selectedOption;
            setScene(16);
            KeyInput.clear();
        }
    }

    /**
     * Lays out the question text character by character from textStart, applying inline sign
     * triplets (position, kind, value), wrapping at the box edge and stopping after four lines by
     * pulling textEnd back to the first character that did not fit.
     */
    private static void drawQuestion(Graphics g) {
        drawWorld(g);
        if (Effects.panelsReady) {
            String text = questionText;
            short[] tags = questionSigns;
            int[] rect = textRect;
            int textX = rect[1];
            int textY = rect[2] + 3;
            int lineCount = 0;
            g.setColor(textColor);
            g.setFont(Fonts.primary);
            int right;
            // A space past wrapAt, one sample word's width before the right edge, breaks the line
            // early so words are not split at the edge; with right 316 and a margin of 40, any
            // space past x 276 breaks.
            int wrapAt = (right = rect[1] + rect[3]) - getWrapMargin();
            for (int i = textStart; i < textEnd; i++) {
                boolean newline = false;
                int sign = 0;
                // Sign tables are flat triplets, so all of them are checked for every character
                // and sign moves by 3; kind 0 forces a break, 2 switches to a style, 3 goes back
                // to style 0, and kind 1 has no effect here.
                for (int t = 0; t < tags.length / 3; t++) {
                    if (i == tags[sign]) {
                        switch (tags[sign + 1]) {
                            case 0:
                                newline = true;
                                break;
                            case 1:
                                break;
                            case 2: {
                                short style = tags[sign + 2];
                                g.setColor(getSignColor(style));
                                g.setFont(getFontForStyle(style));
                                break;
                            }
                            case 3:
                                g.setColor(getSignColor(0));
                                g.setFont(getFontForStyle(0));
                                break;
                            default:
                                System.out.println(new StringBuffer("matchDialogSign():no match the dialog text sign = ")
                                        .append(tags[sign + 1]).toString());
                                break;
                        }
                    }
                    sign += 3;
                }
                char cur = text.charAt(i);
                int advance;
                int next = textX + (advance = g.getFont().charWidth(cur));
                if (newline || next > right || next > wrapAt && cur == ' ') {
                    lineCount++;
                    textX = rect[1];
                    if (cur == ' ') {
                        next = textX;
                    } else {
                        next = textX + advance;
                    }
                    textY += Fonts.lineHeight;
                    // At the fourth break textEnd becomes i, so the loop ends on the next check
                    // and this character opens the next page.
                    if (lineCount >= 4) {
                        textEnd = i;
                        continue;
                    }
                }
                // Draws each glyph four times at one-pixel offsets in 65535 and then once on top
                // in the current colour, which gives it an outline.
                lastColor = g.getColor();
                g.setColor(65535);
                if (cur != ' ') {
                    g.drawChar(cur, textX + 1, textY, 20);
                    g.drawChar(cur, textX - 1, textY, 20);
                    g.drawChar(cur, textX, textY + 1, 20);
                    g.drawChar(cur, textX, textY - 1, 20);
                }
                g.setColor(lastColor);
                if (cur != ' ') {
                    g.drawChar(cur, textX, textY, 20);
                }
                textX = next;
                // Reaching the last character marks the whole text as shown, which the paging
                // logic tests for.
                if (i == text.length() - 1) {
                    textEnd = text.length();
                }
            }
            drawOptionList(g, optionRect, 16777215, 0);
            return;
        }
    }

    /**
     * Draws visibleOptions rows from optionScroll, one line height apart, with the selected option
     * in 65535 and the others in white.
     */
    private static void drawOptionList(Graphics g, int[] rect, int color, int outline) {
        int offsetX = rect[1];
        int offsetY = rect[2] + 3;
        int width = rect[3];
        short lineHeight = Fonts.lineHeight;
        for (int i = optionScroll; i < visibleOptions + optionScroll; i++) {
            if (selectedOption == i) {
                Draw.drawTextInWidth(g, options[i], offsetX, offsetY + lineHeight * (i - optionScroll), width,
                        Fonts.lineHeight, 65535, 0);
            } else {
                Draw.drawTextInWidth(g, options[i], offsetX, offsetY + lineHeight * (i - optionScroll), width,
                        Fonts.lineHeight, 16777215, 0);
            }
        }
    }

    /**
     * Ticks every active actor; the next link is saved before each tick so an actor that
     * deactivates itself during its tick does not break the walk.
     */
    public static final void tickActors() {
        for (int i = activeHead; i >= 0; i = nextIndex) {
            nextIndex = activeNext[i];
            actors[i].tick();
        }
    }

    /**
     * Dialogue input, ignored until panels finish opening; the confirm bit either advances to the
     * next page or, with all text shown, closes the box and returns to scene 16.
     */
    private static void updateDialogScreen() {
        tickActors();
        if (!Effects.panelsReady) {
            return;
        }
        switch (dialogType) {
            case 2:
                // auto-advancing dialog: fake the confirm key every few frames
                if (KeyInput.isPressed(16384)) {
                    autoAdvanceTicks = 0;
                    break;
                }
                if (++autoAdvanceTicks > 18) {
                    autoAdvanceTicks = 0;
                    KeyInput.lastKeys |= 0x4000;
                }
                break;
            default:
                break;
        }
        if (KeyInput.isPressed(16384)) {
            if (textEnd == dialogText.length()) {
                Effects.closePanel(Effects.menuPanelId);
                setScene(16);
            } else {
                textStart = textEnd;
                textEnd = dialogText.length();
                // The next page starts in the colour the last page ended in, so a colour change
                // that crosses a page break carries over.
                textColor = lastColor;
            }
            KeyInput.clear();
        }
    }

    /**
     * Draws the world, then the portrait and text box once panels are ready; on the right side the
     * portrait is mirrored and a bouncing arrow is added, and type 2 draws no box at all.
     */
    private static void drawDialogScreen(Graphics g) {
        drawWorld(g);
        switch (dialogType) {
            case 0:
            case 3:
                if (dialogSide == 0) {
                    if (Effects.panelsReady) {
                        if (portraitSprite != null) {
                            drawAnimatedSprite(g, portraitSprite);
                        }
                        drawTextBox(g, 2, -1, textRect, 10441728);
                        return;
                    }
                    break;
                }
                if (Effects.panelsReady) {
                    if (portraitSprite != null) {
                        portraitSprite.mirror = -1;
                        drawAnimatedSprite(g, portraitSprite);
                    }
                    drawTextBox(g, 2, -1, textRect, 10441728);
                    g.drawImage(arrowImage, 316, 232 - GraphicsUtil.random(1, 3), 40);
                    return;
                }
                break;
            case 1:
                if (Effects.panelsReady) {
                    drawTextBox(g, 2, -1, textRect, 16777215);
                }
                break;
            case 2:
                return;
            default:
                break;
        }
    }

    /**
     * Measured once on the first call because Fonts.primary must exist before stringWidth can be
     * used.
     */
    public static int getWrapMargin() {
        if (wrapMargin == 0) {
            wrapMargin = Fonts.primary.stringWidth("nhung");
        }
        return wrapMargin;
    }

    /**
     * Dialogue version of the question layout: 4 pixels of padding, two lines per page, a white
     * outline argument replaced by black and a negative one meaning no outline, and sign kind 1
     * also sets the speaker's expression.
     */
    private static void drawTextBox(Graphics g, int boxStyle, int boxFlags, int[] rect, int outline) {
        if (outline == 16777215) {
            outline = 0;
        }
        int textX = rect[1] + 4;
        int textY = rect[2] + 4;
        int lineCount = 0;
        g.setColor(textColor);
        g.setFont(Fonts.primary);
        int right;
        int wrapAt = (right = rect[1] + rect[3]) - getWrapMargin();
        for (int i = textStart; i < textEnd; i++) {
            boolean newline = false;
            int sign = 0;
            for (int t = 0; t < dialogSigns.length / 3; t++) {
                if (i == dialogSigns[sign]) {
                    switch (dialogSigns[sign + 1]) {
                        case 0:
                            newline = true;
                            break;
                        case 1:
                            g.setColor(getSignColor(3));
                            if (dialogActor != null) {
                                // The sign value is stored one-based; the expression index is that
                                // value minus 1.
                                dialogActor.setExpression(dialogSigns[sign + 2] - 1);
                            }
                            break;
                        case 2: {
                            short style = dialogSigns[sign + 2];
                            g.setColor(getSignColor(style));
                            g.setFont(getFontForStyle(style));
                            break;
                        }
                        case 3:
                            g.setColor(getSignColor(0));
                            g.setFont(getFontForStyle(0));
                            break;
                        default:
                            System.out.println(new StringBuffer("matchDialogSign():no match the dialog text sign = ")
                                    .append(dialogSigns[sign + 1]).toString());
                            break;
                    }
                }
                sign += 3;
            }
            char cur = dialogText.charAt(i);
            int advance;
            int next = textX + (advance = g.getFont().charWidth(cur));
            if (newline || next > right || cur == ' ' && next > wrapAt) {
                lineCount++;
                textX = rect[1] + 4;
                if (cur == ' ') {
                    next = textX;
                } else {
                    next = textX + advance;
                }
                textY += Fonts.lineHeight;
                if (lineCount >= 2) {
                    textEnd = i;
                    continue;
                }
            }
            lastColor = g.getColor();
            if (outline >= 0) {
                g.setColor(outline);
                if (cur != ' ') {
                    g.drawChar(cur, textX + 1, textY, 20);
                    g.drawChar(cur, textX - 1, textY, 20);
                    g.drawChar(cur, textX, textY + 1, 20);
                    g.drawChar(cur, textX, textY - 1, 20);
                }
            }
            g.setColor(lastColor);
            if (cur != ' ') {
                g.drawChar(cur, textX, textY, 20);
            }
            textX = next;
            if (i == dialogText.length() - 1) {
                textEnd = dialogText.length();
            }
        }
        // Saves the ink colour at the end of the page so updateDialogScreen can start the next
        // page in it.
        lastColor = g.getColor();
    }

    /**
     * Column 1 of a character style picks primary, secondary or tertiary font; any other value
     * falls back to primary.
     */
    private static Font getFontForStyle(int style) {
        switch (SpriteDefs.charStyles[style][1]) {
            case 0:
                return Fonts.primary;
            case 1:
                return Fonts.secondary;
            case 2:
                return Fonts.tertiary;
            default:
                return Fonts.primary;
        }
    }

    /**
     * Column 0 of a character style is a colour index where 0 means white and other values index
     * Fonts.colorTable.
     */
    private static int getSignColor(int style) {
        short color;
        switch (color = SpriteDefs.charStyles[style][0]) {
            case 0:
                return 16777215;
            default:
                return Fonts.colorTable[color];
        }
    }

    /**
     * Index 0 is top-left (20); every other index is looked up in Fonts.anchors.
     */
    public static final int getAnchor(int index) {
        switch (index) {
            case 0:
                return 20;
            default:
                return Fonts.anchors[index];
        }
    }

    /**
     * Advances the sprite one frame before painting it and reports whether it has reached state 4;
     * a null sprite reports false.
     */
    public static final boolean drawSprite(Graphics g, AnimatedSprite sprite) {
        if (sprite == null) {
            return false;
        }
        sprite.update();
        sprite.paint(g);
        return sprite.hasState(4);
    }

    /**
     * Resets the shared animation table before painting, because portraits resolve their frames
     * through SpriteSet.animationTable; here the sprite is painted first and advanced afterwards.
     */
    public static final void drawAnimatedSprite(Graphics g, AnimatedSprite sprite) {
        SpriteSet.animationTable = SpriteDefs.animations;
        if (sprite == null) {
            return;
        }
        sprite.paint(g);
        sprite.update();
    }

    /**
     * Checked in a fixed order: the paused screen, then the notice screen, then the running check,
     * and only after those the current scene and any popup.
     */
    public final void paint(Graphics g) {
        if (paused) {
            g.setColor(38, 35, 37);
            g.fillRect(0, 0, 320, 240);
            if (pauseImage == null) {
                pauseImage = Draw.loadImage("pause");
            }
            if (pauseImage != null) {
                g.drawImage(pauseImage, 160, 120, 3);
            }
            g.setColor(16777215);
            g.drawString("Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 317, 237, 40);
            return;
        }
        if (showingGenuineNotice) {
            fillScreen(g, 0);
            g.setColor(16777215);
            g.drawString("Xin h\u1ed7 tr\u1ee3 ch\u00ednh h\u00e3ng! C\u1ea3m \u01a1n b\u1ea1n!", 160, 120, 33);
            // Any key on the notice ends the frame loop, which then destroys the midlet, and opens
            // the more-games item.
            if (KeyInput.isAnyPressed()) {
                running = false;
                SmsGame.selectItem(SmsGame.moreGamesItem, false);
            }
            return;
        }
        if (!running) {
            return;
        }
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        Effects.effectsReady = Effects.checkEffects();
        g.setFont(Fonts.primary);
        if (popupVisible) {
            // a modal popup hides the scene; a timed one is drawn over it
            boolean modal;
            // A type 1 popup counts up only in scene 4 and hides after 30 counts, about 1.5 s,
            // drawn over the world without blocking it; type 2 and any other type hide the scene,
            // with type 2 closing on any key.
            switch (popupType) {
                case 1:
                    if (scene == 4) {
                        popupTicks = popupTicks <= 30 ? ++popupTicks : popupTicks;
                    }
                    if (popupTicks > 30) {
                        hidePopup();
                    }
                    modal = false;
                    break;
                case 2:
                    if (KeyInput.isAnyPressed()) {
                        KeyInput.clear();
                        hidePopup();
                    }
                default:
                    modal = true;
                    break;
            }
            if (modal) {
                drawPopup(screenGraphics);
                return;
            }
            drawScene(screenGraphics);
            if (scene == 4) {
                drawPopup(screenGraphics);
                return;
            }
        } else {
            drawScene(screenGraphics);
        }
    }

    /**
     * Each case runs the scene's update and draws only if scene is unchanged afterwards, because a
     * scene switch may already have freed what the draw step would use.
     */
    private void drawScene(Graphics g) {
        switch (scene) {
            case 0:
                // Each logo shows for 20 frames, about a second: frames 0 to 19 logo 1, 20 to 39
                // logo 2, 40 to 59 logo 3, then scene 26 when channelFlag is 1, otherwise the
                // menu.
                if (++sceneTicks < 20 && logo1 != null) {
                    backgroundImage = logo1;
                } else if (sceneTicks < 40 && logo2 != null) {
                    backgroundImage = logo2;
                } else if (sceneTicks < 60 && logo3 != null) {
                    backgroundImage = logo3;
                } else if (SmsGame.channelFlag == 1) {
                    setScene(26);
                } else {
                    Settings.soundEnabled = false;
                    setScene(2);
                    if (!SaveManager.hasSave()) {
                        menuIndex = 0;
                    }
                }
                if (scene == 0) {
                    fillScreen(g, 16777215);
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 160, 120, 3);
                    }
                    return;
                }
                break;
            case 2:
                updateMenu();
                if (scene == 2) {
                    drawMainMenu(g);
                    return;
                }
                break;
            case 3:
                updateLoading();
                if (scene == 3) {
                    drawLoadingScreen(g);
                    return;
                }
                break;
            case 4: {
                // Read before the update so that the skip key acts only on a cutscene already
                // running when the frame began.
                boolean hadCutscene = cutsceneGroup >= 0;
                updateActorsInView();
                PlayerStats.checkTriggers();
                if (!heroActor.pendingEnd && heroActor.stats[0] > 0) {
                    // skip key fast-forwards the running cutscene
                    if (cutsceneFocus != null && cutsceneFocus.readParam(16399) == 0 && hadCutscene
                            && KeyInput.isPressed(4096)) {
                        // Runs the cutscene's remaining steps in one frame until its group or step
                        // goes negative, which endCutscene sets.
                        while (cutsceneGroup >= 0 && cutsceneStep >= 0) {
                            updateActorsInView();
                        }
                    }
                } else if (SmsGame.unlocked[2]) {
                    heroActor.setAction(0, -1, true);
                    SmsGame.selectItem((byte) 2, false);
                } else {
                    releaseAssets(true);
                    setScene(23);
                    KeyInput.clear();
                }
                if (scene == 4) {
                    drawWorld(g);
                    if (!hideHud) {
                        g.drawImage(hintImage, 160, 240, 33);
                        if (taskImage != null) {
                            g.drawImage(taskImage, 0, 240, 36);
                        }
                        if (menuImage != null) {
                            g.drawImage(menuImage, 320, 240, 40);
                        }
                    }
                    return;
                }
                break;
            }
            case 7:
                menuIndex = cycleMenuIndex(pauseMenuItems, menuIndex);
                if (KeyInput.isPressed(20480)) {
                    switch (menuIndex) {
                        case 0:
                            // Resume returns to the previous scene only when it was 4 or 16; any
                            // other origin goes back to scene 4.
                            if (previousScene != 4 && previousScene != 16) {
                                setScene(4);
                                break;
                            }
                            setScene(previousScene);
                            break;
                        case 1:
                            // Opens the in-game menu with states 0 and 11 pushed, the second on
                            // top, starting at its first entry.
                            GameMenu.pushState(0);
                            GameMenu.pushState(11);
                            setScene(20);
                            GameMenu.menuIndex = 0;
                            KeyInput.clear();
                            break;
                        case 2:
                            SmsGame.selectItem((byte) 3, false);
                            break;
                        case 3:
                            SmsGame.selectItem((byte) 4, true);
                            break;
                        default:
                            break;
                    }
                } else if (KeyInput.isPressed(8192)) {
                    setScene(4);
                }
                if (scene == 7) {
                    drawWorld(g);
                    g.setClip(0, 0, 320, 240);
                    if (Effects.panelsReady) {
                        for (int i = 0; i < pauseMenuItems.length; i++) {
                            int color;
                            if (menuIndex == i) {
                                color = 65292;
                            } else {
                                color = 16764672;
                            }
                            // Empty labels keep their row but are not drawn.
                            if (pauseMenuItems[i] != "") {
                                Draw.drawText(g, pauseMenuItems[i], 160, pauseMenuY + 6 + (Fonts.lineHeight + 5) * i,
                                        17, color, 0);
                            }
                        }
                        return;
                    }
                    return;
                }
                break;
            case 8:
                updateQuitDialog();
                if (scene == 8) {
                    drawQuitDialog(g);
                    return;
                }
                break;
            case 9:
                // Mask 8192 leaves, 20480 opens the help link when both a label and a link exist,
                // and masks 8 and 4 turn the page forwards and back.
                if (KeyInput.isPressed(8192)) {
                    setScene(previousScene);
                } else if (KeyInput.isPressed(20480) && helpLinkLabel != null && SmsGame.helpLink != null) {
                    SmsGame.openLink(SmsGame.helpLink, false);
                } else if (KeyInput.isPressed(8)) {
                    if (helpPage < helpPageCount - 1) {
                        helpPage++;
                    }
                } else if (KeyInput.isPressed(4) && helpPage > 0) {
                    helpPage--;
                }
                if (scene == 9) {
                    fillScreen(g, 0);
                    // Seven lines per page, so 15 wrapped lines make (15 - 1) / 7 + 1 = 3 pages;
                    // the count is worked out while drawing and used by the next frame's input.
                    helpPageCount = (textLines.length - 1) / 7 + 1;
                    if (helpPage >= helpPageCount || helpPage < 0) {
                        helpPage = (helpPage + helpPageCount) % helpPageCount;
                    }
                    int first = helpPage * 7;
                    for (int i = 0; i < 7 && first + i < textLines.length; i++) {
                        Draw.drawText(g, textLines[first + i], 160, 30 + (Fonts.lineHeight + 3) * i, 33, 16764672,
                                -1);
                    }
                    if (helpPage != 0) {
                        Draw.drawText(g, "<<", 145, 215, 17, 16764672, -1);
                    }
                    if (helpPage != helpPageCount - 1) {
                        Draw.drawText(g, ">>", 175, 215, 17, 16764672, -1);
                    }
                    drawBottomBar(g, helpLinkLabel, Fonts.buttonLabels[1], 16764672, 0);
                    return;
                }
                break;
            case 10:
                // The credits rise 4 pixels per frame (y = 240 - 2 * sceneTicks) and restart once
                // scrolled past the lines at 20 pixels each.
                sceneTicks += 2;
                if (KeyInput.isPressed(8192)) {
                    setScene(previousScene);
                }
                if (scene == 10) {
                    fillScreen(g, 0);
                    if (textLines != null) {
                        Draw.drawLines(textLines, 160, 240 - (sceneTicks << 1), 16764672, -1, 33);
                    }
                    if ((sceneTicks << 1) - 240 >= textLines.length * 20) {
                        sceneTicks = 0;
                    }
                    drawBottomBar(g, "", Fonts.buttonLabels[1], 16764672, 0);
                    return;
                }
                break;
            case 14:
                updateTaskMenu();
                if (14 == scene) {
                    drawTaskMenu(g);
                }
                break;
            case 15:
                updateDialogScreen();
                if (scene == 15) {
                    drawDialogScreen(g);
                    return;
                }
                break;
            case 16:
                PlayerStats.tick();
                if (scene == 16) {
                    drawWorld(g);
                    return;
                }
                break;
            case 17:
                updateCameraPan();
                if (scene == 17) {
                    drawWorld(g);
                    return;
                }
                break;
            case 18:
                updateQuestion();
                if (scene == 18) {
                    drawQuestion(g);
                    return;
                }
                break;
            case 19:
                updateCutscene();
                if (scene == 19) {
                    drawWorld(g);
                    return;
                }
                break;
            case 20:
                // The menu is drawn over the current map view, which stays loaded while scene 20
                // is open.
                GameMenu.update();
                if (scene == 20) {
                    fillScreen(g, 0);
                    mapRenderer.draw(g, Camera.viewX, Camera.viewY);
                    GameMenu.render(g);
                    return;
                }
                break;
            case 21:
                // Confirm applies the highlighted choice, starting playback for index 0 and
                // stopping it otherwise; both confirm and back return to the scene that opened
                // this one.
                menuIndex = cycleMenuIndex(MusicLabels.options, menuIndex);
                if (KeyInput.isPressed(20480)) {
                    if (menuIndex == 0) {
                        Settings.soundEnabled = true;
                        SoundPlayer.play(0);
                    } else {
                        Settings.soundEnabled = false;
                        SoundPlayer.stop();
                    }
                    setScene(previousScene);
                } else if (KeyInput.isPressed(8192)) {
                    setScene(previousScene);
                }
                if (scene == 21) {
                    fillScreen(g, 0);
                    for (int i = 0; i < MusicLabels.options.length; i++) {
                        Draw.drawText(g, MusicLabels.options[i], 160, 80 + (Fonts.lineHeight + 5) * i, 17, 16764672,
                                -1);
                    }
                    Draw.drawText(g, MusicLabels.options[menuIndex], 160, 80 + (Fonts.lineHeight + 5) * menuIndex, 17,
                            16777215, 10441728);
                    drawBottomBar(g, "Ch\u1ea5p nh\u1eadn", "H\u1ee7y", 16764672, -1);
                    return;
                }
                break;
            case 22:
                // The prompt's three images load on first draw and are dropped on either answer,
                // since the prompt is not shown again.
                if (KeyInput.isPressed(20480)) {
                    soundPromptImage = null;
                    yesImage = null;
                    noImage = null;
                    Settings.soundEnabled = true;
                    SoundPlayer.play(0);
                    setScene(2);
                } else if (KeyInput.isPressed(8192)) {
                    soundPromptImage = null;
                    yesImage = null;
                    noImage = null;
                    Settings.soundEnabled = false;
                    setScene(2);
                }
                if (scene == 22) {
                    fillScreen(g, 0);
                    if (soundPromptImage == null) {
                        soundPromptImage = Draw.loadImage("needSound");
                        yesImage = Draw.loadImage("yes");
                        noImage = Draw.loadImage("no");
                    }
                    g.drawImage(soundPromptImage, 160, 90, 3);
                    g.drawImage(yesImage, 0, 240, 36);
                    g.drawImage(noImage, 320, 240, 40);
                    return;
                }
                break;
            case 23:
                if (KeyInput.isAnyPressed()) {
                    KeyInput.clear();
                    setScene(2);
                }
                if (scene == 23) {
                    fillScreen(g, 0);
                    Draw.drawText(g, "B\u1ea1n \u0111\u00e3 ch\u1ebft", 160, 120, 33, 16764672, 9262607);
                    return;
                }
                break;
            case 24:
                // The store gets the raw key code and draws over the map, or over the menu
                // background when it was opened from the menu.
                SmsGame.handleKey(lastKeyCode);
                if (scene == 24) {
                    if (previousScene != 2) {
                        mapRenderer.draw(g, Camera.viewX, Camera.viewY);
                    } else {
                        g.drawImage(backgroundImage, 160, 120, 3);
                    }
                    SmsGame.paint(g, storeX, storeY);
                    return;
                }
                break;
            case 26:
                // Both keys lead to the menu; only confirm calls loadChannel first, and play is
                // preselected when there is no save.
                if (KeyInput.isPressed(20480)) {
                    SmsGame.loadChannel();
                    Settings.soundEnabled = false;
                    setScene(2);
                    if (!SaveManager.hasSave()) {
                        menuIndex = 0;
                    }
                } else if (KeyInput.isPressed(8192)) {
                    Settings.soundEnabled = false;
                    setScene(2);
                    if (!SaveManager.hasSave()) {
                        menuIndex = 0;
                    }
                }
                if (scene == 26) {
                    fillScreen(g, 0);
                    short[] rect = new short[4];
                    rect[2] = 320;
                    rect[3] = (short) (240 - Fonts.lineHeight);
                    Renderer.drawScrollText(g, SmsGame.noticeTexts[0], 0, rect, 17, 16777215, -1);
                    drawBottomBar(g, Fonts.buttonLabels[0], Fonts.buttonLabels[1], 16777215, -1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any key while paused only unpauses and is otherwise ignored; other keys set their mapped
     * bits in lastKeys and queue a copy of the new key state.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            paused = false;
            return;
        }
        int bits = KeyInput.mapKey(keyCode);
        lastKeyCode = keyCode;
        KeyInput.enqueueKey(KeyInput.lastKeys |= bits);
    }

    /**
     * Clears the released key's bits and queues the new state, so a key still held keeps its bits.
     */
    public final void keyReleased(int keyCode) {
        lastKeyCode = 0;
        int bits = KeyInput.mapKey(keyCode);
        KeyInput.enqueueKey(KeyInput.lastKeys &= ~bits);
    }

    /**
     * Each pass polls input and paints synchronously, then waits out the rest of the 50 ms by
     * yielding; a frame that runs over is not made up later.
     */
    public final void run() {
        // fixed 50 ms frame
        while (running) {
            long cur = System.currentTimeMillis() + 50L;
            KeyInput.poll();
            repaint();
            // serviceRepaints returns only once the pending paint has finished, so game logic and
            // drawing, which both run inside paint, end before the wait starts.
            serviceRepaints();
            while (cur > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            // Reached once running is cleared, by the notice screen or the quit list, and destroys
            // the midlet.
            CMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Also resets the clip to the full screen, so drawing after this call is not cut by an earlier
     * clip.
     */
    public static final void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * Does the load work due at step 1, 15, 25, 59 or 80 and otherwise nothing, so the step count
     * doubles as a progress value; every call returns the step after incrementing it.
     */
    private static int loadNextChunk() {
        if (loadStep == 1) {
            // Step 1 drops the old map's tile data and scripts (keeping shared animations) and
            // then the sprites used by the map just left.
            releaseAssets(false);
            if (previousMap != -1) {
                // release the sprites used by the map that was left
                int targetIndex;
                int[] activeList;
                if ((targetIndex = previousMap) == -1) {
                    activeList = null;
                } else {
                    long[] marks = new long[SpriteDefs.spriteCount / 64 + 1];
                    for (int i = SpriteDefs.spriteRefs[targetIndex].length - 1; i >= 0; i--) {
                        short ref = SpriteDefs.spriteRefs[targetIndex][i];
                        // Each sprite reference becomes one bit, removing duplicates: ref 70 sets
                        // bit 70 % 64 = 6 of word 70 / 64 = 1.
                        marks[ref / 64] |= 1L << ref % 64;
                    }
                    int[] temp = new int[SpriteDefs.spriteCount];
                    int count = 0;
                    for (int i = 0; i < SpriteDefs.spriteCount; i++) {
                        int markIndex = i / 64;
                        int bit = i % 64;
                        if ((marks[markIndex] & 1L << bit) != 0L) {
                            temp[count] = i;
                            count++;
                        }
                    }
                    int[] sprites = new int[count];
                    System.arraycopy(temp, 0, sprites, 0, count);
                    activeList = sprites;
                }
                sceneSprites = activeList;
                SpriteSet[] slots = SpriteDefs.resourceSlots;
                Animation[] animations = SpriteDefs.animations;
                long[] used = new long[animations.length / 64 + 1];
                // Before each sprite is released its animations are marked, so the second loop
                // frees each marked animation once even when several sprites share it.
                for (int i = 0; i < activeList.length; i++) {
                    if (slots[activeList[i]] != null) {
                        slots[activeList[i]].markUsed(used);
                        slots[activeList[i]].release();
                    }
                }
                for (int i = 0; i < animations.length; i++) {
                    if ((used[i / 64] & 1L << i % 64) != 0L) {
                        animations[i].release();
                    }
                }
            }
            System.gc();
        } else if (loadStep == 15) {
            // Step 15 reads the map file in its stored order: header offsets, the map offset
            // table, this map's layers, then the path sets, object sets and tile animations,
            // skipping over every part not needed.
            long mem = Runtime.getRuntime().freeMemory();
            TileMap map = TileMap.getInstance();
            int mapIndex = currentMap;
            String path = "/bin/map.bin";
            try {
                if (TileMap.visitedMask == null) {
                    TileMap.visitedMask = new long[SpriteDefs.tileCount / 64 + 1];
                }
                long[] keep = new long[TileMap.visitedMask.length];
                long[] toRelease = new long[TileMap.visitedMask.length];
                long[] toLoad = new long[TileMap.visitedMask.length];
                InputStream ins = "".getClass().getResourceAsStream(path);
                DataInputStream dis;
                int[] headerOffsets = new int[(dis = new DataInputStream(ins)).readByte() + 1];
                for (int i = 0; i < headerOffsets.length; i++) {
                    headerOffsets[i] = dis.readInt();
                }
                byte mapCount;
                int[] mapOffsets = new int[(mapCount = dis.readByte()) + 1];
                for (int i = 0; i < mapOffsets.length; i++) {
                    mapOffsets[i] = dis.readInt();
                }
                // The map offsets count from the end of the offset table, so skipping
                // offset[mapIndex] lands on the start of this map's record.
                dis.skipBytes(mapOffsets[mapIndex]);
                // Each dimension is masked to 0 to 255; the map's pixel size is tiles times tile
                // size.
                map.cols = dis.readShort() & 0xff;
                map.rows = dis.readShort() & 0xff;
                TileMap.tileW = dis.readByte();
                TileMap.tileH = dis.readByte();
                map.width = (short) (map.cols * TileMap.tileW);
                map.height = (short) (map.rows * TileMap.tileH);
                // These two indexes pick which path set and which object set below belong to this
                // map.
                byte baseTableSet = dis.readByte();
                byte overlayTableSet = dis.readByte();
                map.baseLayer = new byte[map.cols * map.rows];
                dis.readFully(map.baseLayer);
                map.overlayLayer = new byte[map.cols * map.rows];
                dis.readFully(map.overlayLayer);
                map.tilesC = new byte[map.cols * map.rows];
                dis.readFully(map.tilesC);
                map.rebuildCollision();
                // Skips to the end of the map section; this assumes the record just read ends
                // exactly at offset[mapIndex + 1].
                dis.skipBytes(mapOffsets[mapCount] - mapOffsets[mapIndex + 1]);
                int pathSetCount;
                int[] pathStart = new int[(pathSetCount = dis.readByte() & 0xff) + 1];
                for (int i = 0; i < pathStart.length; i++) {
                    pathStart[i] = dis.readInt();
                }
                dis.skipBytes(pathStart[baseTableSet]);
                map.pathCount = dis.readByte();
                map.pathIds = new short[map.pathCount];
                map.pathNodes = new short[map.pathCount][];
                for (int i = 0; i < map.pathCount; i++) {
                    map.pathIds[i] = dis.readShort();
                    // Every tile animation id a path uses is marked in keep, so the tile set
                    // loaded below is exactly what this map needs.
                    keep[map.pathIds[i] / 64] |= 1L << map.pathIds[i] % 64;
                }
                for (int i = 0; i < map.pathCount; i++) {
                    short len = dis.readShort();
                    map.pathNodes[i] = new short[len];
                    for (int j = 0; j < len; j++) {
                        map.pathNodes[i][j] = dis.readShort();
                    }
                }
                // The count byte gives pairs, so the array length is twice the count.
                map.baseTiles = new byte[(dis.readByte() & 0xff) << 1];
                dis.readFully(map.baseTiles);
                map.baseFrames = new byte[(dis.readByte() & 0xff) << 1];
                dis.readFully(map.baseFrames);
                dis.skipBytes(pathStart[pathSetCount] - pathStart[baseTableSet + 1]);
                int objectSetCount;
                int[] objStart = new int[(objectSetCount = dis.readByte() & 0xff) + 1];
                for (int i = 0; i < objStart.length; i++) {
                    objStart[i] = dis.readInt();
                }
                dis.skipBytes(objStart[overlayTableSet]);
                map.objectCount = dis.readByte();
                map.objectIds = new short[map.objectCount];
                map.objectNodes = new short[map.objectCount][];
                for (int i = 0; i < map.objectCount; i++) {
                    map.objectIds[i] = dis.readShort();
                    keep[map.objectIds[i] / 64] |= 1L << map.objectIds[i] % 64;
                }
                for (int i = 0; i < map.objectCount; i++) {
                    short len = dis.readShort();
                    map.objectNodes[i] = new short[len];
                    for (int j = 0; j < len; j++) {
                        map.objectNodes[i][j] = dis.readShort();
                    }
                }
                map.overlayTiles = new byte[(dis.readByte() & 0xff) << 1];
                dis.readFully(map.overlayTiles);
                map.overlayFrames = new byte[(dis.readByte() & 0xff) << 1];
                dis.readFully(map.overlayFrames);
                dis.skipBytes(objStart[objectSetCount] - objStart[overlayTableSet + 1]);
                // One offset per tile animation plus an end sentinel, so each animation's size is
                // the difference of two neighbours and unwanted ones can be skipped.
                int[] animStart = new int[SpriteDefs.tileCount + 1];
                for (int i = 0; i < animStart.length; i++) {
                    animStart[i] = dis.readInt();
                }
                // keep tiles still in use, drop the rest, load the new ones
                for (int i = 0; i < TileMap.visitedMask.length; i++) {
                    // Bit example: visited 0110 and keep 0011 give XOR 0101, so release 0100 and
                    // load 0001, and visited becomes 0011, which equals keep.
                    toRelease[i] = (TileMap.visitedMask[i] ^ keep[i]) & TileMap.visitedMask[i];
                    toLoad[i] = (TileMap.visitedMask[i] ^ keep[i]) & keep[i];
                    TileMap.visitedMask[i] |= toLoad[i];
                    TileMap.visitedMask[i] &= ~toRelease[i];
                }
                for (int i = 0; i < SpriteDefs.tileCount; i++) {
                    if ((toRelease[i / 64] & 1L << i % 64) != 0L) {
                        TileMap.layerAnimations[i].release();
                    }
                }
                // The stream is sequential, so every tile animation is visited in order: new ones
                // are read and the rest skipped by their stored size, while ones already loaded
                // stay in memory.
                for (int i = 0; i < SpriteDefs.tileCount; i++) {
                    if ((toLoad[i / 64] & 1L << i % 64) != 0L) {
                        TileMap.layerAnimations[i] = Animation.read(dis);
                    } else {
                        dis.skipBytes(animStart[i + 1] - animStart[i]);
                    }
                }
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mapRenderer = new MapRenderer(map);
            System.out.println(new StringBuffer("Map Mem  :")
                    .append((mem - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
            PlayerStats.loadMapData(currentMap);
        } else if (loadStep == 25) {
            // Step 25 picks the animation indexes for this map, and step 59 loads them.
            animationIndices = SpriteSet.loadIndices(currentMap);
        } else if (loadStep == 59) {
            long mem = Runtime.getRuntime().freeMemory();
            SpriteSet.loadAnimations("/bin/animation.bin", animationIndices, SpriteDefs.resourceSlots,
                    SpriteDefs.animations);
            SpriteSet.animationTable = SpriteDefs.animations;
            loadStep = 59;
            System.out.println(new StringBuffer("Animation Mem  :")
                    .append((mem - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        } else if (loadStep == 80) {
            long mem = Runtime.getRuntime().freeMemory();
            spriteDefs.loadMapScript(currentMap);
            MapRenderer.loadScene(currentMap);
            System.out.println(new StringBuffer("Scenes+Script Mem  :")
                    .append((mem - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
            // The three bottom-bar images load on the first map and stay for the rest of the
            // session.
            if (hintImage == null) {
                hintImage = Draw.loadImage("tishi");
                taskImage = Draw.loadImage("renwu");
                menuImage = Draw.loadImage("caidan");
            }
        }
        return ++loadStep;
    }

    /**
     * True when any bit of flag is set in SpriteDefs.flagMask.
     */
    public static final boolean hasFlag(byte flag) {
        return (SpriteDefs.flagMask & flag) != 0;
    }

    /**
     * With all false, tile animations, sprite slots, animations and the visited mask stay, so the
     * next map reloads only tiles it lacks; with all true everything goes, and clearing
     * visitedMask forces the next load to read every tile again.
     */
    public static final void releaseAssets(boolean all) {
        SpriteDefs.actorData = null;
        SpriteDefs.actorOffsets = null;
        actorSlots = null;
        actorZones = null;
        if (mapRenderer != null) {
            TileMap map = MapRenderer.map;
            map.cols = 0;
            map.rows = 0;
            map.baseLayer = null;
            map.overlayLayer = null;
            map.tilesC = null;
            map.pathIds = null;
            map.baseTiles = null;
            map.baseFrames = null;
            map.pathCount = 0;
            map.objectIds = null;
            map.overlayTiles = null;
            map.overlayFrames = null;
            map.objectCount = 0;
            if (all) {
                for (int i = 0; i < TileMap.layerAnimations.length; i++) {
                    if (TileMap.layerAnimations[i] != null) {
                        TileMap.layerAnimations[i].release();
                        TileMap.layerAnimations[i] = null;
                    }
                }
            }
            System.gc();
        }
        if (all) {
            for (int i = 0; i < SpriteDefs.spriteCount; i++) {
                if (SpriteDefs.resourceSlots[i] != null) {
                    SpriteDefs.resourceSlots[i].release();
                    SpriteDefs.resourceSlots[i] = null;
                    System.out.println(new StringBuffer("DEBUG >>\u3000realse animation[").append(i).append("].")
                            .toString());
                }
            }
            for (int i = 0; i < SpriteDefs.animations.length; i++) {
                if (SpriteDefs.animations[i] != null) {
                    SpriteDefs.animations[i].release();
                    SpriteDefs.animations[i] = null;
                }
            }
            TileMap.visitedMask = null;
        }
        Particles.clear();
        SpriteDefs.stepCounts = null;
        SpriteDefs.groupSizes = null;
        SpriteDefs.groupIds = null;
        SpriteDefs.scriptData = null;
        // Any cutscene in progress is dropped, since its group tables were cleared above.
        cutsceneGroup = -1;
        cutsceneStep = -1;
        cutsceneActor = -1;
        PlayerStats.eventData = null;
        PlayerStats.popupTexts = null;
        PlayerStats.dialogTexts = null;
        if (GameMenu.itemSprite != null) {
            GameMenu.itemSprite.release();
            GameMenu.itemSprite = null;
        }
        System.gc();
    }

    /**
     * A negative index clears the pending type; otherwise the type is looked up from the first
     * field of that actor's record.
     */
    public static final void setSpawnType(int i) {
        pendingActorType = i < 0 ? -1
                : ActorDefs.kinds[SpriteDefs.actorData[0 + SpriteDefs.actorOffsets[i]]];
    }

    /**
     * Takes the shell at the free-list head, swaps in an object of the class the actor type needs,
     * lets it init, and on success links it at the head of the active list and records it in
     * actorSlots.
     */
    public static final Entity activateActor(int actorIndex, boolean force) {
        Logger.check(freeHead >= 0, "No available actor shells!");
        Logger.check(actorIndex < 0 || actorSlots[actorIndex] < 0,
                new StringBuffer("actor #").append(actorIndex).append(" has been already activated.").toString());
        short spriteIndex = (short) freeHead;
        // pick the shell class for the actor's type
        chooseShell: {
            // A new object is made only for a real actor index or a forced spawn; an actor whose
            // flags have bit 2 set keeps the existing shell object unless forced.
            if (actorIndex >= 0 || force) {
                int type;
                if (actorIndex >= 0) {
                    if ((SpriteDefs.actorData[2 + SpriteDefs.actorOffsets[actorIndex]] & 2) != 0 && !force) {
                        break chooseShell;
                    }
                    short def = SpriteDefs.actorData[SpriteDefs.actorOffsets[actorIndex]];
                    type = ActorDefs.kinds[def];
                } else {
                    // A forced spawn with no actor index uses the type set by setSpawnType.
                    type = pendingActorType;
                }
                if (type >= 0) {
                    switch (type) {
                        case 3:
                        case 7:
                        case 8:
                        case 103:
                        case 104:
                        case 202:
                        case 203:
                        case 204:
                        case 1000:
                            actors[spriteIndex] = new MovingActor();
                            break;
                        case 4:
                            actors[spriteIndex] = new Enemy();
                            actors[spriteIndex].tint = 16729344;
                            break;
                        case 9:
                            actors[spriteIndex] = new MovingActor();
                            actors[spriteIndex].tint = 16776960;
                            break;
                        case 100:
                        case 101:
                        case 105:
                        case 110:
                            actors[spriteIndex] = new Enemy();
                            actors[spriteIndex].tint = 16725815;
                            break;
                        case 102:
                            actors[spriteIndex] = new Enemy();
                            break;
                        case 111:
                            actors[spriteIndex] = new Enemy();
                            actors[spriteIndex].tint = 16711935;
                            break;
                        default:
                            // Types not listed get a plain Entity, but the hero's shell is never
                            // replaced.
                            if (actors[spriteIndex] != heroActor) {
                                actors[spriteIndex] = new Entity();
                                if (type == 81) {
                                    actors[spriteIndex].tint = 712478;
                                }
                            }
                            break;
                    }
                    actors[spriteIndex].listIndex = -1;
                    if (pendingActorType >= 0) {
                        pendingActorType = -1;
                    }
                }
            }
        }
        if (spriteIndex < 0) {
            return null;
        }
        // If init refuses, the shell stays at the head of the free list and the caller gets null.
        if (actors[spriteIndex].init(spriteIndex, actorIndex, force)) {
            if (actorIndex >= 0) {
                actorSlots[actorIndex] = spriteIndex;
            }
            // move the shell from the free list to the head of the active list
            if ((freeHead = activeNext[spriteIndex]) >= 0) {
                activePrev[freeHead] = -1;
            }
            activeNext[spriteIndex] = activeHead;
            if (activeHead >= 0) {
                activePrev[activeHead] = spriteIndex;
            }
            activeHead = spriteIndex;
            Logger.countActivation();
            return actors[spriteIndex];
        }
        return null;
    }

    /**
     * Unlinks the shell from the active list and pushes it on the free list, unless the actor's
     * canDespawn refuses, in which case nothing changes and null is returned.
     */
    public static final Entity deactivateActor(int index) {
        int actorId;
        Logger.check((actorId = actors[index].actorId) < 0 || actorSlots[actorId] >= 0,
                new StringBuffer("actor ").append(actorId).append(" has not been activated yet.").toString());
        if (actors[index].canDespawn()) {
            if (actorId >= 0) {
                actorSlots[actorId] = -1;
            }
            if (activePrev[index] >= 0) {
                activeNext[activePrev[index]] = activeNext[index];
            } else {
                activeHead = activeNext[index];
            }
            if (activeNext[index] >= 0) {
                activePrev[activeNext[index]] = activePrev[index];
            }
            activePrev[index] = -1;
            activeNext[index] = freeHead;
            if (freeHead >= 0) {
                activePrev[freeHead] = index;
            }
            freeHead = index;
            Logger.activeCount--;
            if (Logger.enabled) {
                Logger.log(new StringBuffer(" -- _active_actors_count ").append(Logger.activeCount).toString());
            }
            return actors[index];
        }
        return null;
    }

    /**
     * Forces the actor active when needed and returns its shell; cutscenes use this to reach
     * participants that are off screen.
     */
    public static final Entity getOrActivateActor(int index) {
        if (actorSlots[index] < 0) {
            activateActor(index, true).activate();
        }
        return actors[actorSlots[index]];
    }

    /**
     * Updates the world, then either advances a running cutscene or lets the camera follow the
     * hero, except during a pan or a freeze; the map view refreshes last.
     */
    private static void updateActorsInView() {
        updateWorld();
        if (cutsceneGroup >= 0) {
            advanceCutscene();
        } else {
            Camera.setFollow(scene != 17 && PlayerStats.freezeTicks <= 0);
        }
        mapRenderer.update(Camera.viewX, Camera.viewY, forceMapRedraw);
        forceMapRedraw = false;
    }

    /**
     * Activates actors whose area enters the view and deactivates those that left, then ticks
     * every active actor according to whether it is in a cutscene, frozen, stunned or running
     * normally.
     */
    private static void updateWorld() {
        long mask = computeZoneMask(Camera.viewRange);
        // activate actors that came into view, deactivate those that left
        for (int i = SpriteDefs.actorCount - 1; i >= 0; i--) {
            short flags;
            // Flag 4 keeps an actor active everywhere on the map; others need both a matching zone
            // bit, a cheap first test, and a real rectangle overlap with the view.
            boolean alwaysActive = ((flags = SpriteDefs.actorData[2 + SpriteDefs.actorOffsets[i]]) & 4) == 4;
            boolean zoneVisible = (actorZones[i] & mask) != 0L;
            boolean inView = GraphicsUtil.overlaps(Camera.viewRange, readActorData(i, Entity.scratchRect));
            boolean shouldActivate = alwaysActive || zoneVisible && inView;
            boolean shouldDeactivate = !shouldActivate;
            short slot = actorSlots[i];
            if (shouldActivate) {
                Entity actor;
                if (slot < 0 && (actor = activateActor(i, false)) != null) {
                    actor.activate();
                }
            } else if (shouldDeactivate) {
                Entity actor;
                if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
                    actor.deactivate();
                }
                // When both 0x40 and 0x02 are set in the record flags, bit 2 is cleared on
                // deactivation, so the next activation makes a fresh shell object.
                if ((flags & 0x42) == 66) {
                    Entity.setAttribute(i, (short) 2, flags & ~2);
                }
            }
        }
        boolean cutsceneRunning = cutsceneStep >= 0 && cutsceneGroup >= 0;
        for (int i = activeHead; i >= 0; i = nextIndex) {
            nextIndex = activeNext[i];
            Entity actor = actors[i];
            if (cutsceneRunning && actor.cutsceneSlot >= 0) {
                actor.tick();
                actor.tickCutscene();
            } else if (PlayerStats.freezeTicks > 0 && actor.frozen && scene != 19) {
                actor.tick();
                actor.tickFreeze();
                if (!PlayerStats.continueFreeze() && PlayerStats.effectSource != null
                        && PlayerStats.effectSource.finished) {
                    setScene(16);
                    return;
                }
            } else if (PlayerStats.stunTicks > 0 && actor.stunned && scene != 19) {
                actor.tickStun();
                if (!PlayerStats.continueStun() && PlayerStats.effectSource != null
                        && PlayerStats.effectSource.finished) {
                    setScene(16);
                    return;
                }
            } else {
                // With Enemy.paused set, enemies skip their tick but still run the post-update
                // steps below.
                if (!Enemy.paused || !(actor instanceof Enemy)) {
                    if (actor == heroActor && heroActor.swapTicks-- > 0) {
                        heroActor.swapSprites();
                    }
                    actor.tick();
                }
                // During a camera pan only non-hero actors get afterUpdate and nothing recentres
                // the camera, so the pan keeps control of it.
                if (scene == 17) {
                    if (actor != heroActor) {
                        actor.afterUpdate();
                    }
                } else {
                    // While a stun or freeze is running, the pass stops at the hero.
                    if ((PlayerStats.stunTicks > 0 || PlayerStats.freezeTicks > 0) && actor == heroActor) {
                        return;
                    }
                    actor.postUpdate();
                    actor.afterUpdate();
                    if (scene == 16) {
                        return;
                    }
                    // An explicit follow target takes precedence over the hero for centring the
                    // camera.
                    if (Camera.followTarget != null) {
                        Camera.followTarget.centerCamera();
                    } else if (heroActor == actor) {
                        heroActor.centerCamera();
                    }
                }
            }
        }
    }

    /**
     * The rectangle is left, top, right, bottom in pixels, and bit row * stride + col stands for
     * zone (col, row); a 1500 x 1000 map has 3 x 2 zones, so x 600 to 1100 on row 0 sets bits 1
     * and 2, giving 6.
     */
    private static long computeZoneMask(short[] rect) {
        // one bit per 512x512 zone of the map, row by row
        long mask = 0L;
        int maxCol = MapRenderer.map.width - 1 >> 9;
        int maxRow = MapRenderer.map.height - 1 >> 9;
        int right;
        if ((right = rect[2] >> 9) > maxCol) {
            right = maxCol;
        }
        int bottom;
        if ((bottom = rect[3] >> 9) > maxRow) {
            bottom = maxRow;
        }
        int top;
        if ((top = rect[1] >> 9) < 0) {
            top = 0;
        }
        int left;
        if ((left = rect[0] >> 9) < 0) {
            left = 0;
        }
        int stride = maxCol + 1;
        long rowBit = 1L << top * stride;
        for (; top <= bottom; top++) {
            for (int col = left; col <= right; col++) {
                mask |= rowBit << col;
            }
            rowBit <<= stride;
        }
        return mask;
    }

    /**
     * Copies the four shorts at offset 10 of the actor's record, its bounding rectangle, into out
     * and returns out.
     */
    private static short[] readActorData(int actorIndex, short[] out) {
        System.arraycopy(SpriteDefs.actorData, SpriteDefs.actorOffsets[actorIndex] + 10, out, 0, 4);
        return out;
    }

    /**
     * Returns the first cutscene group listing the id, or -1 when no group does.
     */
    public static final int findGroupOfId(int id) {
        for (int i = 0; i < SpriteDefs.groupCount; i++) {
            for (int j = 0; j < SpriteDefs.groupSizes[i]; j++) {
                if (SpriteDefs.groupIds[i][j] == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Clears all cutscene state, deactivates the cutscene actor, and gives the hero back normal
     * control, keeping only the low byte and bits 0x30000000 of its mode.
     */
    public static final void endCutscene() {
        cutsceneGroup = -1;
        cutsceneStep = -1;
        cutsceneTicks = -1;
        short slot;
        if ((slot = actorSlots[cutsceneActor]) >= 0) {
            actors[slot].setActive(false);
        }
        cutsceneActor = -1;
        cutsceneFocus = null;
        if (heroActor.cutsceneSlot >= 0) {
            heroActor.leaveCutscene();
            heroActor.setAction(0, -1, true);
            heroActor.mode &= 0x300000ff;
            heroActor.clearFlag(1077936128);
        }
    }

    /**
     * The first call after a group is set marks participants by their place in the group and ticks
     * each once; later calls add one step per frame, or one every three frames in slow motion,
     * until stepCounts is reached.
     */
    private static void advanceCutscene() {
        if (cutsceneStep < 0) {
            for (int i = activeHead; i >= 0; i = activeNext[i]) {
                actors[i].cutsceneSlot = -1;
            }
            cutsceneStep = 0;
            cutsceneTicks = 0;
            for (int i = 0; i < SpriteDefs.groupSizes[cutsceneGroup]; i++) {
                Entity actor;
                (actor = getOrActivateActor(SpriteDefs.groupIds[cutsceneGroup][i])).cutsceneSlot = i;
                actor.phase = 0;
                actor.tickCutscene();
            }
            return;
        }
        if (Effects.slowMotion) {
            if (++cutsceneTicks % 3 == 0) {
                cutsceneStep++;
            }
        } else {
            cutsceneTicks += 3;
            cutsceneStep++;
        }
        // When the steps run out the cutscene ends, and scene 19 returns to the scene that started
        // it.
        if (cutsceneStep >= SpriteDefs.stepCounts[cutsceneGroup]) {
            endCutscene();
            if (scene == 19) {
                setScene(previousScene);
                return;
            }
        } else if (cutsceneFocus.readParam(16399) != 2 && cutsceneFocus.readParam(16399) != 1) {
            Camera.focusX = cutsceneFocus.posX >> 8;
            Camera.focusY = cutsceneFocus.posY >> 8;
            if (cutsceneFocus.phase == 0) {
                Camera.setFollow(true);
                return;
            }
            Camera.setFollow(false);
        } else {
            Camera.setFollow(true);
            if (cutsceneFocus.readParam(16399) == 1) {
                heroActor.centerCamera();
                return;
            }
        }
    }

    /**
     * Writes the mode, pixel position, speed and frame of qualifying active actors back into their
     * records, saves this map's actor states, then loads the target map with loadMode 2 so the
     * hero appears at the given spot.
     */
    public static final void teleport(int mapIndex, int posX, int posY, int dir, boolean keepFollowing) {
        spawnX = posX;
        spawnY = posY;
        spawnDirection = dir;
        spawnPending = true;
        for (int i = activeHead; i >= 0; i = activeNext[i]) {
            Entity actor;
            if ((actor = actors[i]) != null && actor.hasFlag(-2147483628)) {
                Entity.setAttribute(actor.actorId, (short) 2, actor.mode);
                Entity.setAttribute(actor.actorId, (short) 8, actor.posX >> 8);
                Entity.setAttribute(actor.actorId, (short) 9, actor.posY >> 8);
                Entity.setAttribute(actor.actorId, (short) 7, actor.speed);
                Entity.setAttribute(actor.actorId, (short) 3, actor.frameIndex);
            }
        }
        saveActorStates(currentMap);
        loadMode = 2;
        changeMap(mapIndex);
    }

    /**
     * The old map index is kept so loadNextChunk can free that map's sprites at step 1.
     */
    private static void changeMap(int mapIndex) {
        previousMap = currentMap;
        currentMap = mapIndex;
        setScene(3);
    }

    /**
     * Saves every actor with flags 4 and 0x10: the record fields listed in layout[0] always, and
     * the live stats in layout[1] only while the actor has a shell.
     */
    public static final void saveActorStates(int mapIndex) {
        for (int i = SpriteDefs.actorCount - 1; i >= 0; i--) {
            short flags;
            byte[][] layout;
            if (((flags = SpriteDefs.actorData[2 + SpriteDefs.actorOffsets[i]]) & 4) == 4 && (flags & 0x10) == 16
                    && (layout = Entity.readFlags()) != null) {
                int first = layout[0] == null ? 0 : layout[0].length;
                short[] attrs = new short[first + (layout[1] == null ? 0 : layout[1].length)];
                int pos = 0;
                if (layout[0] != null) {
                    for (int j = 0; j < first; j++) {
                        attrs[pos++] = SpriteDefs.actorData[(layout[0][j] & 0xff) + SpriteDefs.actorOffsets[i]];
                    }
                }
                if (layout[1] != null && actorSlots[i] >= 0) {
                    for (int j = 0; j < layout[1].length; j++) {
                        attrs[pos++] = actors[actorSlots[i]].stats[layout[1][j]];
                    }
                }
                putSavedState(0, mapIndex, i, attrs);
            }
        }
    }

    /**
     * Example: kind 0, map 5, actor 12 packs to (5 << 24) | 12 = 83886092; kind 2 or 3 makes the
     * int negative, which parseInt and the shifts in restoreActorStates still unpack.
     */
    public static final void putSavedState(int kind, int mapIndex, int actorIndex, short[] attrs) {
        // key packs kind (2 bits), map (6 bits) and actor index (24 bits)
        savedStates.put(String.valueOf((kind & 3) << 30 | (mapIndex & 0x3f) << 24 | actorIndex & 0xffffff), attrs);
    }

    /**
     * Applies saved kind 0 entries for this map to actors that are already active, reading attrs
     * in the same order saveActorStates wrote them; other kinds are ignored here.
     */
    private static final void restoreActorStates(int mapIndex) {
        Enumeration keys = savedStates.keys();
        while (keys.hasMoreElements()) {
            String key;
            int packed;
            if (mapIndex == ((packed = Integer.parseInt(key = (String) keys.nextElement())) >> 24 & 0x3f)) {
                int kind = packed >> 30 & 3;
                int actorIndex = packed & 0xffffff;
                short[] attrs = (short[]) savedStates.get(key);
                switch (kind) {
                    case 0: {
                        if (actorSlots[actorIndex] < 0) {
                            System.out.println(new StringBuffer("Permanent object is not globally activated\uff0cactorId = ")
                                    .append(actorIndex).toString());
                            continue;
                        }
                        Entity actor;
                        byte[][] layout;
                        if ((actor = actors[actorSlots[actorIndex]]) != null && actor.hasFlag(-2147483628)
                                && (layout = Entity.readFlags()) != null) {
                            int pos = 0;
                            if (layout[0] != null) {
                                int length = layout[0].length;
                                for (int j = 0; j < length; j++) {
                                    short value = attrs[pos++];
                                    Entity.setAttribute(actor.actorId, layout[0][j], value);
                                    // Besides the stored record, the fields that matter right now
                                    // are copied to the live actor, with positions turned from
                                    // pixels back into 8.8 fixed point.
                                    if (layout[0][j] == 2) {
                                        actor.mode = value;
                                    } else if (layout[0][j] == 8) {
                                        actor.posX = value << 8;
                                    } else if (layout[0][j] == 9) {
                                        actor.posY = value << 8;
                                    } else if (layout[0][j] == 7) {
                                        actor.speed = value;
                                        actor.setSpeed(actor.speed);
                                    } else if (layout[0][j] == 3) {
                                        actor.frameIndex = value;
                                        actor.setFrame(actor.frameIndex);
                                    }
                                }
                            }
                            // Actors passing this flag test are switched off, and their saved
                            // stats are not applied.
                            if (actor.hasFlag(-2147483520)) {
                                actor.setActive(false);
                                continue;
                            }
                            if (layout[1] != null) {
                                int length = layout[1].length;
                                for (int j = 0; j < length; j++) {
                                    actor.stats[layout[1][j]] = attrs[pos++];
                                }
                            }
                            System.out.println(new StringBuffer("Change the object, actorID = ").append(actor.actorId)
                                    .toString());
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * On return to the screen, sound resumes if enabled, stale keys are dropped and in scene 16
     * the hero goes back to its idle action.
     */
    public final void showNotify() {
        if (Settings.soundEnabled) {
            SoundPlayer.play(0);
        }
        KeyInput.clear();
        if (16 == scene) {
            heroActor.setAction(0, -1, true);
        }
    }

    /**
     * When hidden, sound stops and the game pauses, except in the store scene 24; paint then shows
     * the pause screen until a key is pressed.
     */
    public final void hideNotify() {
        if (Settings.soundEnabled) {
            SoundPlayer.stop();
        }
        if (scene != 24) {
            paused = true;
        }
    }

    /**
     * Quest screen input: each open notice (intro, done, reward, accepted, completed,
     * confirmation) takes the confirm key first, and only with none open does the list move, open
     * a quest or close.
     */
    private static void updateTaskMenu() {
        if (showingQuestIntro) {
            if (KeyInput.isPressed(16384)) {
                showingQuestIntro = false;
                Effects.removePanel(Effects.rewardPanelId);
                Effects.menuPanelId = Effects.createPanel(taskInfoRect[1], taskInfoRect[2], taskInfoRect[3],
                        taskInfoRect[4], 6, Effects.panelColor, 3);
                Effects.taskPanelId = Effects.createPanel(taskListRect[1], taskListRect[2], taskListRect[3],
                        taskListRect[4], 6, Effects.panelColor, 3);
                return;
            }
        } else if (showingQuestDone) {
            if (KeyInput.isPressed(16384)) {
                showingQuestDone = false;
                showingReward = true;
                return;
            }
        } else if (showingReward) {
            if (KeyInput.isPressed(16384)) {
                showingReward = false;
                Effects.removePanel(Effects.rewardPanelId);
                Effects.menuPanelId = Effects.createPanel(taskInfoRect[1], taskInfoRect[2], taskInfoRect[3],
                        taskInfoRect[4], 6, Effects.panelColor, 3);
                Effects.taskPanelId = Effects.createPanel(taskListRect[1], taskListRect[2], taskListRect[3],
                        taskListRect[4], 6, Effects.panelColor, 3);
                // The reward is granted only when the reward screen is dismissed, after status has
                // already moved from 99 to 100.
                PlayerStats.claimQuestReward(taskChain.questIds[taskScroll + taskCursor]);
                return;
            }
        } else if (showingAccepted) {
            if (KeyInput.isPressed(16384)) {
                showingAccepted = false;
                return;
            }
        } else if (showingCompleted) {
            if (KeyInput.isPressed(16384)) {
                showingCompleted = false;
                return;
            }
        } else if (confirmingAccept) {
            if (KeyInput.isPressed(1)) {
                confirmChoice = 0;
            }
            if (KeyInput.isPressed(2)) {
                confirmChoice = 1;
            }
            if (KeyInput.isPressed(16384)) {
                switch (confirmChoice) {
                    case 0:
                        // Accepting sets status 1 and replaces the list panels with the reward
                        // panel for the intro text.
                        ItemSlot.all[taskChain.questIds[taskScroll + taskCursor]].status = 1;
                        confirmingAccept = false;
                        confirmChoice = 0;
                        showingQuestIntro = true;
                        Effects.removePanel(Effects.menuPanelId);
                        Effects.removePanel(Effects.taskPanelId);
                        Effects.rewardPanelId = Effects.createPanel(rewardRect[1], rewardRect[2], rewardRect[3],
                                rewardRect[4], 6, Effects.panelColor, 3);
                        return;
                    case 1:
                        confirmingAccept = false;
                        confirmChoice = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (KeyInput.isPressed(1)) {
                showingCompleted = false;
                showingAccepted = false;
                if (taskCursor == 0) {
                    if (taskScroll != 0) {
                        taskScroll--;
                    }
                } else {
                    taskCursor--;
                }
            } else if (KeyInput.isPressed(2)) {
                showingCompleted = false;
                showingAccepted = false;
                // The cursor moves within the three visible rows and then scrolls; with 5 quests,
                // down from cursor 2 at scroll 0 gives scroll 1, showing quests 2 to 4.
                if (taskScroll + taskCursor + 1 < taskChain.count) {
                    if (taskCursor < 2) {
                        taskCursor++;
                    } else {
                        taskScroll++;
                    }
                }
            }
            if (KeyInput.isPressed(16384)) {
                // Status 0 asks to accept, 99 hands in and shows the finish text, 100 shows the
                // completed notice, and any other value shows the accepted notice.
                if (ItemSlot.all[taskChain.questIds[taskScroll + taskCursor]].status == 0) {
                    confirmingAccept = true;
                } else if (ItemSlot.all[taskChain.questIds[taskScroll + taskCursor]].status == 99) {
                    ItemSlot.all[taskChain.questIds[taskScroll + taskCursor]].status = 100;
                    showingQuestDone = true;
                    Effects.removePanel(Effects.menuPanelId);
                    Effects.removePanel(Effects.taskPanelId);
                    Effects.rewardPanelId = Effects.createPanel(rewardRect[1], rewardRect[2], rewardRect[3],
                            rewardRect[4], 6, Effects.panelColor, 3);
                } else if (ItemSlot.all[taskChain.questIds[taskScroll + taskCursor]].status == 100) {
                    showingCompleted = true;
                } else {
                    showingAccepted = true;
                }
            }
            if (KeyInput.isPressed(8192)) {
                setScene(16);
            }
        }
    }

    /**
     * Draws the world, then the quest notice that is open, or the list with a scrolling detail
     * view of the selected quest's description, status and reward.
     */
    private static void drawTaskMenu(Graphics g) {
        drawWorld(g);
        if (Effects.panelsReady) {
            if (showingQuestIntro) {
                g.setColor(16711680);
                drawWrappedText(g, ItemSlot.all[taskChain.questIds[taskScroll + taskCursor]].startText, rewardRect,
                        16776960, 16776960, false);
                return;
            }
            if (showingQuestDone) {
                g.setColor(16711680);
                drawWrappedText(g, ItemSlot.all[taskChain.questIds[taskScroll + taskCursor]].finishText, rewardRect,
                        16776960, 16776960, false);
                return;
            }
            if (showingReward) {
                g.setColor(16711680);
                drawWrappedText(g, new StringBuffer("Khen th\u01b0\u1edfng\uff1a ")
                                .append(describeReward(taskChain.questIds[taskScroll + taskCursor])).toString(),
                        rewardRect, 16776960, 16776960, false);
                return;
            }
            drawTaskList(g, taskListRect, 16777215, 65535);
            int[] rect = taskInfoRect;
            if (showingAccepted) {
                g.setColor(65535);
                g.drawString("B\u1ea1n \u0111\u00e3 nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0y!", rect[1], rect[2], 0);
                return;
            }
            if (showingCompleted) {
                g.setColor(65535);
                g.drawString("B\u1ea1n \u0111\u00e3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 n\u00e0y!", rect[1],
                        rect[2], 0);
                return;
            }
            if (confirmingAccept) {
                g.setColor(65535);
                g.drawString(acceptPrompt, rect[1], rect[2], 0);
                switch (confirmChoice) {
                    case 0:
                        g.setColor(16777215);
                        g.drawString("C\u00f3", rect[1], rect[2] + 20, 0);
                        g.setColor(65535);
                        g.drawString("Kh\u00f4ng", rect[1], rect[2] + 40, 0);
                        return;
                    case 1:
                        g.setColor(65535);
                        g.drawString("C\u00f3", rect[1], rect[2] + 20, 0);
                        g.setColor(16777215);
                        g.drawString("Kh\u00f4ng", rect[1], rect[2] + 40, 0);
                        break;
                    default:
                        break;
                }
                return;
            }
            ItemSlot quest = ItemSlot.all[taskChain.questIds[taskScroll + taskCursor]];
            String status = "";
            switch (quest.status) {
                case 0:
                    status = "kh\u00f4ng ch\u1ea5p nh\u1eadn";
                    break;
                case 1:
                    status = "ch\u01b0a xong";
                    break;
                case 99:
                    status = "\u0110\u00e3 ho\u00e0n th\u00e0nh, kh\u00f4ng c\u1ea7n n\u1ed9p";
                    break;
                case 100:
                    status = "Ho\u00e0n th\u00e0nh";
                    break;
                default:
                    break;
            }
            String s = new StringBuffer(String.valueOf(quest.description))
                    .append("|Tr\u1ea1ng th\u00e1i nhi\u1ec7m v\u1ee5\uff1a").append(status).toString();
            String full = new StringBuffer(String.valueOf(s)).append("| Ph\u1ea7n th\u01b0\u1edfng: |")
                    .append(describeReward(taskChain.questIds[taskScroll + taskCursor])).toString();
            g.setColor(65535);
            // Details move up 2 pixels per frame; once the offset passes the text's height the
            // view restarts at the bottom of the panel.
            int bottom = drawTextLines(g, full, detailScroll -= 2, rect, 20);
            if (-detailScroll > bottom - rect[2]) {
                detailScroll = rect[4];
            }
        }
    }

    /**
     * Describes up to four reward parts (two stat bonuses, an item and an equipment piece) joined
     * by commas; -32768 marks an empty part and types not listed add nothing.
     */
    public static final String describeReward(int questIndex) {
        ItemSlot quest = ItemSlot.all[questIndex];
        String text = "";
        if (quest.rewardType1 != -32768) {
            switch (quest.rewardType1) {
                case 1:
                    text = new StringBuffer(String.valueOf(text)).append("T\u0103ng t\u1ed1i \u0111a m\u00e1u")
                            .append(quest.rewardValue1).toString();
                    break;
                case 3:
                    text = new StringBuffer(String.valueOf(text)).append("T\u0103ng t\u1ed1i \u0111a ph\u00e9p thu\u1eadt")
                            .append(quest.rewardValue1).toString();
                    break;
                case 4:
                    text = new StringBuffer(String.valueOf(text)).append("L\u1ef1c t\u1ea5n c\u00f4ng + ")
                            .append(quest.rewardValue1).toString();
                    break;
                case 5:
                    text = new StringBuffer(String.valueOf(text)).append("Ph\u00f2ng ng\u1ef1 + ")
                            .append(quest.rewardValue1).toString();
                    break;
                case 14:
                    text = new StringBuffer(String.valueOf(text)).append("Ti\u1ec1n + ").append(quest.rewardValue1)
                            .toString();
                    break;
                case 19:
                    text = new StringBuffer(String.valueOf(text)).append("\u0110\u1eb3ng c\u1ea5p + ")
                            .append(quest.rewardValue1).toString();
                    break;
                case 35:
                    text = new StringBuffer(String.valueOf(text)).append("Kinh nghi\u1ec7m + ")
                            .append(quest.rewardValue1).toString();
                    break;
                default:
                    break;
            }
        }
        if (quest.rewardType2 != -32768) {
            if (text != "") {
                text = new StringBuffer(String.valueOf(text)).append(",").toString();
            }
            switch (quest.rewardType2) {
                case 1:
                    text = new StringBuffer(String.valueOf(text)).append("T\u0103ng t\u1ed1i \u0111a m\u00e1u")
                            .append(quest.rewardValue2).toString();
                    break;
                case 3:
                    text = new StringBuffer(String.valueOf(text)).append("T\u0103ng t\u1ed1i \u0111a ph\u00e9p thu\u1eadt")
                            .append(quest.rewardValue2).toString();
                    break;
                case 4:
                    text = new StringBuffer(String.valueOf(text)).append("L\u1ef1c t\u1ea5n c\u00f4ng + ")
                            .append(quest.rewardValue2).toString();
                    break;
                case 5:
                    text = new StringBuffer(String.valueOf(text)).append("Ph\u00f2ng ng\u1ef1 + ")
                            .append(quest.rewardValue2).toString();
                    break;
                case 14:
                    text = new StringBuffer(String.valueOf(text)).append("Ti\u1ec1n + ").append(quest.rewardValue2)
                            .toString();
                    break;
                case 19:
                    text = new StringBuffer(String.valueOf(text)).append("\u0110\u1eb3ng c\u1ea5p + ")
                            .append(quest.rewardValue2).toString();
                    break;
                case 35:
                    text = new StringBuffer(String.valueOf(text)).append("Kinh nghi\u1ec7m + ")
                            .append(quest.rewardValue2).toString();
                    break;
                default:
                    break;
            }
        }
        if (quest.rewardItem != -32768) {
            if (text != "") {
                text = new StringBuffer(String.valueOf(text)).append(",").toString();
            }
            Entry entry = Entry.create((short) 1, quest.rewardItem);
            text = new StringBuffer(String.valueOf(text)).append(entry.getName()).append("x")
                    .append(quest.rewardItemCount).toString();
        }
        if (quest.rewardEquip != -32768) {
            if (text != "") {
                text = new StringBuffer(String.valueOf(text)).append(",").toString();
            }
            Entry entry = Entry.create((short) 0, quest.rewardEquip);
            text = new StringBuffer(String.valueOf(text)).append(entry.getName()).append("x")
                    .append(quest.rewardEquipCount).toString();
        }
        return text;
    }

    /**
     * Draws up to three rows 20 pixels apart from taskScroll: the cursor row in white, finished
     * quests in grey and the rest in 65535.
     */
    private static void drawTaskList(Graphics g, int[] rect, int color, int highlightColor) {
        for (int i = 0; i < 3; i++) {
            if (taskScroll + i >= taskChain.count) {
                return;
            }
            ItemSlot quest = ItemSlot.all[taskChain.questIds[taskScroll + i]];
            String s;
            if (quest.kind == 0) {
                s = new StringBuffer(String.valueOf(taskScroll + i + 1)).append(".Theme:").append(quest.title)
                        .toString();
            } else {
                s = new StringBuffer(String.valueOf(taskScroll + i + 1)).append(".Gia h\u1ea1n:").append(quest.title)
                        .toString();
            }
            if (taskCursor == i) {
                g.setColor(16777215);
                g.drawString(s, rect[1], rect[2] + i * 20, 0);
            } else if (quest.status == 100) {
                g.setColor(125, 125, 125);
                g.drawString(s, rect[1], rect[2] + i * 20, 0);
            } else {
                g.setColor(65535);
                g.drawString(s, rect[1], rect[2] + i * 20, 0);
            }
        }
    }

    /**
     * When a character overflows maxWidth the index backs up one, so that character opens the next
     * line; each line is clipped to the box, and the returned y ignores scroll.
     */
    private static int drawTextLines(Graphics g, String s, int scroll, int[] rect, int anchor) {
        // '|' forces a line break; returns the y below the last line
        String line = null;
        int width = 0;
        int x = rect[1];
        int y = rect[2];
        int maxWidth = rect[3];
        int bottom = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            width += g.getFont().charWidth(s.charAt(i));
            if (s.charAt(i) == '|') {
                line = s.substring(start, i);
                start = i + 1;
                width = 0;
            } else if (width > maxWidth) {
                i--;
                line = s.substring(start, i + 1);
                width = 0;
                start = i + 1;
            } else if (i == s.length() - 1) {
                line = s.substring(start, i + 1);
                width = 0;
            }
            if (line != null) {
                g.setClip(rect[1], rect[2], rect[3], rect[4]);
                g.drawString(line, x, y + scroll, 20);
                bottom = y += g.getFont().getHeight() + 2;
                line = null;
                g.setClip(0, 0, 320, 240);
            }
        }
        return bottom;
    }

    /**
     * Grows each line until it would reach width - 4 or hits '#'; at a mark the line ends before
     * it and the mark itself is then skipped.
     */
    private static void drawWrappedText(Graphics g, String s, int[] rect, int color, int shadowColor,
                                        boolean centered) {
        smallFont = Font.getFont(0, 0, 8);
        int start = 0;
        int end = 0;
        int height = smallFont.getHeight();
        int x = rect[1];
        int width = rect[3];
        int y = rect[2];
        x += 2;
        g.setClip(rect[1], rect[2], rect[3], rect[4]);
        g.setFont(smallFont);
        g.setColor(16776960);
        boolean done = false;
        boolean hitMark = false;
        int line = 0;
        // '#' marks a forced break
        while (!done) {
            while (smallFont.stringWidth(s.substring(start, end)) < width - 4) {
                end++;
                if (end > s.length()) {
                    done = true;
                    break;
                }
                if (end < s.length() && s.charAt(end) == '#') {
                    hitMark = true;
                    break;
                }
            }
            if (!hitMark) {
                end--;
            }
            g.drawString(s.substring(start, end), x, y + line * height + 2, 20);
            if (hitMark) {
                end++;
            }
            start = end;
            line++;
            hitMark = false;
        }
    }

    /**
     * Back exits the game from the quit scene, otherwise it closes the list; confirm opens the
     * selected entry's link and also exits in the quit scene; other masks move the selection with
     * wrap-around.
     */
    private static void updateQuitMenu() {
        if (KeyInput.isPressed(8192)) {
            if (scene == 8) {
                running = false;
                return;
            }
            showingMoreGames = false;
            return;
        }
        if (KeyInput.isPressed(20480)) {
            SmsGame.openLink(ResourceLoader.listItems[(moreGamesIndex << 1) + 1], false);
            if (scene == 8) {
                running = false;
                return;
            }
        } else {
            // entries come in pairs: label, link
            int max = ResourceLoader.listItems.length / 2;
            int k = moreGamesIndex;
            if (KeyInput.isPressed(10)) {
                k++;
                k %= max;
            } else if (KeyInput.isPressed(5)) {
                k--;
                k = (k + max) % max;
            }
            moreGamesIndex = k;
        }
    }

    /**
     * Lists the labels, the even entries of listItems, highlighting the selection, then scrolls
     * the first info text in a framed box, sending counter back to -50 to start again from below.
     */
    private static void drawQuitScreen(Graphics g) {
        short[] rect = {20, 20, 280, 200};
        Renderer.drawPanel(g, rect, Effects.panelColor, 11265340);
        g.drawString("T\u1ea3i v\u1ec1", 20, 220, 36);
        g.drawString("Quay l\u1ea1i", 300, 220, 40);
        for (int i = 0; i < ResourceLoader.listItems.length / 2; i++) {
            g.setColor(i == moreGamesIndex ? 65280 : 16777215);
            g.drawString(ResourceLoader.listItems[i << 1], 40, 40 + i * Fonts.lineHeight, 20);
        }
        rect[0] = 30;
        rect[1] = 150;
        rect[2] = 260;
        rect[3] = 50;
        g.setClip(rect[0] - 2, rect[1] - 2, rect[2] + 4, rect[3] + 4);
        Renderer.drawFrame(g, rect, 0);
        int h;
        if ((h = Renderer.drawScrollText(g, ResourceLoader.listShowInfo[0], -counter, rect, 17, 16777215, -1)) > rect[3]
                && ++counter > h) {
            counter = -rect[3];
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Widths over 330 are clamped to 322; the box is centred on 160 by 120 and sized to the
     * wrapped text, so width 200 with 3 lines of 16 gives x 60, height 68 and y 86.
     */
    public static final void showPopup(byte type, String text, short width) {
        short boxWidth = width > 330 ? 322 : width;
        popupVisible = true;
        popupText = text;
        popupType = type;
        popupTicks = 0;
        textLines = null;
        popupRect[0] = (short) (160 - boxWidth / 2);
        popupRect[2] = boxWidth;
        textLines = Draw.wrapText(text, Fonts.primary, popupRect[2] - 12);
        popupRect[3] = (short) (textLines.length * Fonts.lineHeight + 20);
        popupRect[1] = (short) (120 - popupRect[3] / 2);
    }

    /**
     * Also drops the wrapped lines, which share textLines with the other scenes.
     */
    private static void hidePopup() {
        textLines = null;
        popupVisible = false;
        popupText = null;
        popupType = -1;
    }

    /**
     * Type 1 draws a panel with yellow text; type 2 draws its panel while popupTicks is at most 5
     * and then the text.
     */
    private static final void drawPopup(Graphics g) {
        if (popupText != null && popupType != -1) {
            int color = 0;
            switch (popupType) {
                case 1:
                    Renderer.drawPanel(g, popupRect, 536870912, 16776960);
                    color = 16776960;
                    break;
                case 2:
                    if (popupTicks <= 5) {
                        Renderer.drawPanel(g, popupRect, 805306368, 11265340);
                    }
                    color = 11265340;
                    break;
                default:
                    break;
            }
            Draw.drawLines(textLines, 160, popupRect[1] + 10, color, -1, 17);
            return;
        }
    }

    /**
     * Lets the loading thread watch the step without touching the field.
     */
    public static final int getLoadStep() {
        return loadStep;
    }

    /**
     * Runs the next loading step and returns the new step number.
     */
    public static final int runAsyncLoad() {
        return loadNextChunk();
    }
}
