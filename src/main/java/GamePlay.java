/*
 * Drives every scene of the game on a MIDP canvas: enterScene switches to the loading scene (type
 * 1), where updateAll advances a progress bar and starts a background thread that calls
 * updateLogic once per step to load one setup step or one image per call, and setScene then
 * switches to the target scene (0 title, 2 menu and stage select, 5 play). Each frame updateAll
 * runs the logic of the current scene and render draws it. In play, parallax background layers
 * scroll with the camera, a table of projectile effects moves and is hit-tested, and scripted
 * dialogs split from pipe-separated text lines move units, change levels and show messages. Nearly
 * all state is static and shared with GameCanvas, Element and Camera, so the order of calls
 * matters more than ownership. Unlock flags and a continue save are kept in two RMS record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GamePlay {
	/**
	 * Scene that updateAll and render dispatch on: 0 title, 1 loading, 2 menu, 5 play. Only
	 * setScene writes it, and it stays -1 until the constructor's first enterScene reaches
	 * setScene(1).
	 */
	public static byte sceneType = -1;

	public static GameCanvas canvas;
	public static Graphics screenGraphics;

	/**
	 * Images of the scene being shown, loaded in list order from sceneResources[currentScene], one
	 * per loading step. Draw code reads them by position (for example drawStage uses 72 and 50,
	 * drawParticles 7 to 9), so reordering a resource list shifts what those indexes draw.
	 */
	public Image[] sceneImages = new Image[80];

	/**
	 * Width and height of each sceneImages entry, stored as shorts at the same index while the
	 * image is loaded.
	 */
	public static short[] imageWidths = new short[80];
	public static short[] imageHeights = new short[80];

	public static boolean assetsLoaded;
	public static boolean needReset = true;
	public boolean needInit = true;
	public static byte stageIndex;
	public static byte stageCount;

	/**
	 * lastScene is the sceneType at the moment enterScene ran and decides whether images are
	 * released and the scene reset; currentScene is the scene being loaded and then shown.
	 */
	public static int lastScene = -2;
	public static int currentScene = -1;
	/**
	 * frameCount is the number of image files of the loading scene, totalFrames adds frameOffset
	 * setup steps, frameIndex is the next step updateLogic performs, and frameOffset is how many
	 * setup steps come before the first image (0 or 5).
	 */
	public static int frameCount;
	public static int totalFrames;
	public static int frameIndex;
	public static int frameOffset;
	/**
	 * Counts updateAll calls since the last setScene; setScene resets it to zero.
	 */
	public static int tick;
	/**
	 * Three projectile images drawn by drawEffect; effect kind selects the image, with kind 3
	 * sharing image 2.
	 */
	public Image[] bannerImages = new Image[3];
	/**
	 * Screen-sized translucent dark image built by initBackground; it is stamped under menus,
	 * panels and the stage caption to dim what is behind them.
	 */
	public Image sceneBuffer;
	public Image fadeImage;
	public Image sideIconImage;
	public Image thumbImage;
	public Image coinImage;
	public Image lockImage;
	public Image heroImage;
	public Image[] overlayImages;

	/**
	 * Highlighted entry of the open menu; handleInputFrame wraps it between 0 and maxCursor - 1.
	 */
	public static int cursorIndex;
	/**
	 * Chapter row on the stage select screen, 0 to 4, changed by keys 2 and 1 in handleInputFrame.
	 */
	public static int subCursor;
	/**
	 * Number of entries the cursor cycles through; setMenuState and the pause menu branches set it
	 * per menu.
	 */
	public static int maxCursor = 8;
	/**
	 * Pending confirm and back requests: key handlers set them to 1 and handleInputFrame counts
	 * them down, running the action when a count reaches zero.
	 */
	public static int actionDelay;
	public static int exitDelay;
	public static boolean menuOpen;
	/**
	 * Overlay shown over play when menuOpen is true: 0 pause list, 2 options, 3 help, 4 exit
	 * confirm, 7 unit panel, 10 and 11 build placement, 12 game over, 13 win, 14 prompt, 15 horse
	 * choice, as read by drawGame and handleInputFrame.
	 */
	public static int menuMode = 0;
	/**
	 * Build area index cycled by keys 8 and 4 in menuMode 11; pageFlip asks updateAll to move the
	 * cursor and camera to that area on the next frame.
	 */
	public static int pageIndex = 0;
	/**
	 * Cursor value copied when a build is confirmed, read by getSpawnParams to choose what is
	 * built.
	 */
	public static int savedCursor = 0;
	public static boolean pageFlip;
	/**
	 * Build area the placement cursor currently sits on; cleared after a build is confirmed.
	 */
	public Element selectedUnit = null;

	/**
	 * Frames left for a timed message from showMessageSetup; while positive the panel is drawn and
	 * keys do not page the text.
	 */
	public static int messageTimer;
	/**
	 * Sub-screen of the menu scene set by setMenuState; drawStage and confirmMenu branch on it (0
	 * main list, 1 stage select, 3 options, 4 details, 5 help, 6 about, 7 to 9 exit and link
	 * screens).
	 */
	public static int menuStage;
	/**
	 * Top-left of the stat rows of the unit panel, recorded by drawSelectUnit while it lays them
	 * out.
	 */
	public static int panelX;
	public static int panelY;
	public Image buttonImage;
	public Image cardImage;
	public Image bannerPanel;
	public Image slotImage;
	public Image tagImage;

	/**
	 * Width and origin for the distance message drawn by drawMessage; updateLogic centres
	 * textOriginX and places textOriginY two text lines above the screen bottom.
	 */
	public int textWidth = 150;
	public int textOriginY = 0;
	public int textOriginX = 0;
	/**
	 * Index into StoryData's tip tables chosen at random on each enterScene and shown on the
	 * loading screen.
	 */
	public int randomIndex;
	private Image loadingImage;
	/**
	 * Particle pool for the title screen: particleCount rows of particleFields ints, laid out as
	 * active flag, x, y, x step, y step and start delay.
	 */
	public int particleCount = 20;
	public int particleFields = 6;

	public int[][] particles;
	public static boolean quitFlag;
	/**
	 * Image file lists indexed by scene id; an empty list means that scene loads no images. Row 5
	 * is replaced at run time by selectImageSet with one of the levelImageNames rows before the
	 * play scene is loaded.
	 */
	public static final String[][] sceneResources = {
			{ "logo_end.png", "lemonquest.png", "splash.png", "logo.png",
					"logo0.png", "logo1.png", "logo2.png",
					"point0.png", "point1.png", "point2.png",
					"title.png" },
			new String[0],
			{ "chenghao1-1.png", "chenghao1-2.png", "chenghao2-1.png",
					"chenghao2-2.png", "chenghao3-1.png", "chenghao3-2.png",
					"chenghao4-1.png", "chenghao4-2.png", "chenghao5-1.png",
					"chenghao5-2.png", "chenghao6-1.png", "chenghao6-2.png",
					"mingxi1-1-1.png", "mingxi1-1-2.png", "mingxi1-2-1.png",
					"mingxi1-2-2.png", "mingxi1-3-1.png", "mingxi1-3-2.png",
					"mingxi2-1-1.png", "mingxi2-1-2.png", "mingxi2-2-1.png",
					"mingxi2-2-2.png", "mingxi2-3-1.png", "mingxi2-3-2.png",
					"mingxi3-1-1.png", "mingxi3-1-2.png", "mingxi3-2-1.png",
					"mingxi3-2-2.png", "mingxi3-3-1.png", "mingxi3-3-2.png",
					"mingxi4-1-1.png", "mingxi4-1-2.png", "mingxi4-2-1.png",
					"mingxi4-2-2.png", "mingxi4-3-1.png", "mingxi4-3-2.png",
					"mingxi5-1-1.png", "mingxi5-1-2.png", "mingxi5-2-1.png",
					"mingxi5-2-2.png", "mingxi5-3-1.png", "mingxi5-3-2.png",
					"mingxi6-1-1.png", "mingxi6-1-2.png",
					"guanka1-1.png", "guanka1-2.png", "guanka2-1.png",
					"guanka2-2.png", "guanka3-1.png", "guanka3-2.png",
					"guanka4-1.png", "guanka4-2.png", "guanka5-1.png",
					"guanka5-2.png", "guanka6-1.png", "guanka6-2.png",
					"guanka7-1.png", "guanka7-2.png", "guanka8-1.png",
					"guanka8-2.png", "guanka9-1.png", "guanka9-2.png",
					"world0.png",
					"world1.png", "world2.png", "world3.png", "world4.png",
					"world5.png",
					"ui_new_3.png",
					"ui_new_4.png", "ui_new_15.png", "ui_new_16.png",
					"title.png"
			},
			new String[0],
			new String[0],
			{ "beijing.png" }
	};

	/**
	 * For each chapter row and entry column, the sceneImages index drawn for an unlocked stage on
	 * the select screen; the highlighted entry draws the image one index lower.
	 */
	public static final int[][] frameOffsets = {
			{ 45, 47, 47 },
			{ 49, 51, 51 },
			{ 53, 55, 55 },
			{ 57, 57, 59 },
			{ 61, 61, 61 }
	};
	/**
	 * Badge slot per stage entry: 0 draws no badge, and slot n above 0 maps to sceneImages[62 + 2n
	 * - 1], one less when highlighted. Example: slot 3 gives 67, or 66 under the cursor.
	 */
	public static final int[][] frameSlots = {
			{ 0, 1, 3 },
			{ 0, 1, 3 },
			{ 0, 1, 3 },
			{ 1, 3, 0 },
			{ 1, 2, 3 }
	};
	/**
	 * Unlock flags for the stage grid, five chapters by three entries, with only the first stage
	 * open at start. saveLock writes it and loadLock overwrites it from storage.
	 */
	public static boolean[][] unlocked = {
			{ true, false, false },
			{ false, false, false },
			{ false, false, false },
			{ false, false, false },
			{ false, false, false }
	};

	/**
	 * Background image sets for the three layered maps. Each row is copied into sceneResources[5],
	 * and the prepareLayer methods pick images by position in it, so a row's order fixes which
	 * image goes to which layer.
	 */
	public static final String[][] levelImageNames = {
			{ "beijing.png",
					"dimian_1.png",
					"dimian_2.png",
					"dimian_3.png",
					"shan_jin_1.png",
					"shan_jin_2.png",
					"shu_yuan_1.png",
					"shu_yuan_2.png",
					"shu_yuan_3.png",
					"shan_yuan.png",
					"qianjing_1.png",
					"qianjing_2.png",
					"qianjing_3.png",
					"shu_jin_1.png",
					"shu_jin_2.png",
					"miwu.png"
			},
			{ "2beijing.png",
					"2shanqiu_4.png",
					"2shanqiu_5.png",
					"2shanqiu_2.png",
					"2shan_yuan_1.png",
					"2shan_yuan_4.png",
					"2shan_yuan_2.png",
					"2shan_yuan_3.png",
					"2shanqiu_3.png",
					"2shanqiu_1.png",
					"2qianjing_1.png",
					"2qianjing_2.png",
					"2qianjing_3.png",
					"2qianjing_4.png",
					"2qianjing_5.png",
					"2qianjing_6.png",
					"2qianjing_7.png"
			},
			{ "3beijing.png",
					"3yuanqiang_1.png",
					"3yuanqiang_2.png",
					"3yuancheng_1.png",
					"3yuancheng_2.png",
					"3yuancheng_3.png",
					"3yuanta.png",
					"3jinjing_2.png",
					"miwu2.png"
			}
	};
	/**
	 * True while the next play-scene load still has to pick its image set from Camera.mapId;
	 * updateLogic clears it after picking and sets it again when loading finishes.
	 */
	public boolean pendingLoad = true;
	/**
	 * Background layout in use: 0 plain map, 1, 3 and 5 for the three layered image sets chosen by
	 * map ids 19, 28 and 48.
	 */
	public static int sceneVariant = 0;
	public static long sceneStartTime;
	/**
	 * X of the first tile when a layer is first laid out.
	 */
	public static int scrollStart = 0;

	/**
	 * Vertical baseline for the bottom-anchored background layers, kept as the negated camera Y by
	 * updateCamera.
	 */
	public static int scrollY = 0;
	public static int scrollSpeed = 1;
	/**
	 * Ring indexes into scrollX of the leftmost (head) and rightmost (tail) tile of the base
	 * layer.
	 */
	public static int headIndex = 0;
	public static int tailIndex = 0;
	/**
	 * X of each repeated copy of sceneImages[0] in the base layer.
	 */
	public int[] scrollX;

	/**
	 * Each parallax layer keeps tile X positions, the image index of each tile, its image array
	 * and a two-entry range {leftmost index, rightmost index} that scrollLayers rotates as a ring
	 * when tiles wrap.
	 */
	public int[] frontScrollX;
	public int[] frontIndexes;
	public Image[] frontImages;
	public int[] frontRange;
	public int[] layer2X;
	public int[] layer2Index;
	public Image[] layer2Images;
	public int[] layer2Range;

	public int[] layer3X;
	public int[] layer3Index;
	public Image[] layer3Images;
	public int[] layer3Range;

	public int[] layer4X;
	public int[] layer4Index;
	public Image[] layer4Images;
	public int[] layer4Range;

	public int[] layer6X;
	public int[] layer6Index;
	public Image[] layer6Images;
	public int[] layer6Range;

	public int[] layer7X;
	public int[] layer7Index;
	public Image[] layer7Images;
	public int[] layer7Range;

	public int[] layer8X;
	public int[] layer8Index;
	public Image[] layer8Images;
	public int[] layer8Range;

	/**
	 * Layer 9 has no image array of its own; it lays out and draws layer8Images.
	 */
	public int[] layer9X;
	public int[] layer9Index;
	public int[] layer9Range;

	/**
	 * Base speed of the layers scrolled with factor -1, which move even while the camera is still.
	 */
	public int scrollStep = 2;
	/**
	 * Mode set by the script "property" command: 2 shows score and a time countdown that ends in
	 * game over, 3 and 4 show time with bonus or score and run story events on timeout, and 3 to 5
	 * let projectiles hit every unit except type 9 instead of only the hero.
	 */
	public static int dialogMode;

	/**
	 * Projectile slots, 20 rows of six ints: active flag, moves left when 1, world x, world y,
	 * kind, and distance travelled.
	 */
	public static int[][] effectTable;
	/**
	 * Pixels a projectile moves per update, sideways and, for kinds 2 and 3, downward too.
	 */
	public int effectSpeed = 12;

	private static StringTableLoader textLoader = new StringTableLoader();
	/**
	 * Strings read from "/txt.lang", indexed by StoryData ids; updateLogic swaps '.' for the
	 * full-width stop and then '$' for '.', so '$' in the file stands for a plain period.
	 */
	public static String[] texts;
	/**
	 * dialogActive means a script is running; dialogBusy means its current line has started and
	 * processDialog is waiting for it to finish; dialogIndex is that line.
	 */
	public static boolean dialogActive;
	public static boolean dialogBusy;
	public static int dialogIndex;
	private boolean textLoaded;
	private static boolean navInited;
	/**
	 * dialogLines holds the script's lines resolved from texts; dialogTokens holds the current
	 * line split at '|'.
	 */
	public static String[] dialogLines = null;
	public static String[] dialogTokens = null;
	/**
	 * Story progress, set by the script "progress" command and read to choose scripts, restarts
	 * and win routing.
	 */
	public static int storyStep;
	public static boolean levelChangePending;
	public static int saveSlot = 1;

	/**
	 * grabState and the following counters are kept for the play scene; levelChangePending and
	 * nextLevel are set together by the "changelevel" script command.
	 */
	public static boolean unlockFlag;
	public static int grabState;
	public static int grabLimit;
	public static int lastLevel;
	public static int nextLevel;
	/**
	 * Unit that the current script line acts on, found from the line's first token by
	 * getUnitByType.
	 */
	public static Element speakerUnit = null;
	public int walkTargetX;
	public int walkTargetY;
	/**
	 * Countdown for the "wait" and "callhorse" script commands; the line ends when it reaches
	 * zero.
	 */
	public int waitTicks;
	public int actionValue;
	/**
	 * Number of '|' characters in the current script line, which is also the number of tokens
	 * splitPipes returns.
	 */
	public int dialogTokenCount;
	public TextPager textRenderer = new TextPager(15, 1, 1, 5);
	/**
	 * Top of scrolled text or of the centred menu list; drawDialogBox moves it up one pixel per
	 * frame while the text is taller than the box.
	 */
	public static int scrollOffset;
	public static int scrollLimit;
	/**
	 * Text box for the help and about pages, read as left, top, width and height by drawDialogBox
	 * and drawBlock.
	 */
	public static int[] textMargins = new int[4];
	public static boolean freezeFlag;
	public static int scrollMax;

	/**
	 * Frame tables for title items and stage cards, filled once by initBackground and indexed by
	 * subCursor and cursorIndex.
	 */
	private int[] titleItemFrames = null;
	private int[][] cardOffsets = null;
	private int[][] cardIndexes = null;
	public int[][] cardColumns;
	public int[][] cardValues = null;
	/**
	 * Music and second option flags flipped by toggleOption; musicOn also gates every
	 * playSoundCue.
	 */
	public static boolean musicOn = false;
	public static boolean autoFlag2 = false;
	/**
	 * Counts updateAll calls; drives blinking (frameTick % 10 < 8 shows text eight frames of ten)
	 * and is reset at scene and dialog boundaries.
	 */
	public static int frameTick;
	/**
	 * Sub-state of the title scene: 4 intro animation, 3 element cut scene with letterbox bands, 1
	 * title screen with particles, and any other value makes drawScene leave for the menu.
	 */
	public static int sceneState;
	public int menuBase;
	public int panelLeft;
	public static int dialogTop;
	public int panelWidth;
	public int panelHeight;
	public int textBlockHeight;
	public int panelTop;
	/**
	 * dialogVisible shows the message panel; talkMode swaps the game view for a black screen with
	 * the story panel; showStage shows a full-screen caption; horseSelectMode makes the next keys
	 * pick a horse.
	 */
	public static boolean dialogVisible;
	public static boolean talkMode;
	public static boolean showStage;
	public static boolean horseSelectMode;
	public static String horseName;
	public static int horseType;
	public static int horseIndex;
	public static int choiceIndex = -1;
	/**
	 * Paging state of the shown message: textY is the current top, textBaseY the first top,
	 * textHeight the wrapped height and lineHeight the step per key press.
	 */
	public int textY;
	public int textHeight;
	public int textBaseY;
	public int lineHeight;
	public String currentText;
	public String[] menuItems;
	public int menuLineHeight;
	public int[][] lineTable;
	private Image gameOverImage;
	private Image gameWinImage;
	/**
	 * Score, remaining time and bonus for the timed modes, reset to 10000, 3000 and 0 by
	 * resetScore.
	 */
	public static int score;
	public static int timeLeft;
	public static int bonus;
	/**
	 * Wall-clock window used by checkTimer to report one tick per timerInterval milliseconds.
	 */
	private long lastTimeStamp;
	private long nowTimeStamp;
	private boolean timerReset = true;
	private long timerInterval = 1000L;
	/**
	 * animTimer counts timer ticks and spawns a wave when it passes animInterval; holdTimer counts
	 * ticks the raider stays stuck.
	 */
	private int animTimer = 0;
	private int animInterval = 5;
	private int holdTimer;
	/**
	 * Loading bar value from 0 to 120, raised by updateAll; loadDone is set by updateLogic when
	 * its last step finishes.
	 */
	public static int loadProgress;
	public static boolean loadDone;
	/**
	 * Scene bytes read from record 13; savedSceneLoaded turns true only when that read found a
	 * positive length.
	 */
	public static byte[] savedScene;
	public static boolean savedSceneLoaded;
	/**
	 * True when a continue record exists, which lets the main menu cursor stop on entry 1.
	 */
	public static boolean unlockedAll = false;
	/**
	 * When true, the end of the next play load keeps the soldier count read from the save instead
	 * of recounting it.
	 */
	public static boolean skipIntro;
	public static boolean newUnlock;
	public static boolean continueSelected;
	public static Image[] shengjiImages = new Image[5];
	public static int horseLevel = 0;
	public IntroScreen introPlayer = new IntroScreen();
	public static SoundManager soundManager = null;

	/**
	 * Music files, cue table and loop flags handed to SoundManager; playSoundCue uses the same cue
	 * numbers as these rows.
	 */
	public String[] musicFiles = new String[] {
			"/logo.mid",
			"/title.mid",
			"/fight.mid",
			"/op.mid",
			"/city.mid",
			"/defent.mid"
	};

	public int[][] musicTable = {
			{ 0, 0, 0 },
			{ 1, 0, 0 },
			{ 2, 0, 0 },
			{ 3, 0, 0 },
			{ 4, 0, 0 },
			{ 5, 0, 0 }
	};

	public boolean[] musicLoop = {
			false,
			true,
			true,
			true,
			true,
			true
	};
	/**
	 * firstRun is cleared the first time a scene activates its elements; firstLoad limits the
	 * screen size update to the first title entry.
	 */
	public static boolean firstRun = true;
	public static boolean firstLoad = true;
	public static byte playState = 0;

	private Image exitImage;
	public static int pointerX = -1;
	public static int pointerY = -1;
	/**
	 * Soft-key labels kept for the canvas.
	 */
	public static String[] buttonLabels = {
			"确定", "返回", "暂停", "跳过", "取消"
	};
	/**
	 * Frame width from the small font height plus two, and half of it, set by updateViewSize.
	 */
	public static int frameWidth;
	public static int halfFrameWidth;
	public static int[] slotValues = new int[14];
	public static boolean inputLocked;
	public static int textAreaHeight;
	/**
	 * Flags written into record 12 by saveRecord.
	 */
	private static boolean recordDirty;
	public static String[] recordNames = new String[13];
	public static byte[] recordFlags = new byte[13];
	public static boolean recordEnabled;
	public int speakerId;
	/**
	 * State of the full-screen stage caption: dialogPhase is its fade step and dialogPosition how
	 * many copies of the dark sceneBuffer are stacked over the text.
	 */
	private int dialogPhase = 0;
	private int dialogPosition = 6;
	private final int fixedRowCount;

	public static void markUnlocked(int row, int column) {
		// Only the upper bounds are checked, so a row or column past the grid is ignored while the
		// grid is still saved.
		if (row < unlocked.length && column < unlocked[row].length) {
			unlocked[row][column] = true;
		}
		// The whole grid is written on every call, whether or not a flag changed.
		saveLock();
	}

	public GamePlay(GameCanvas canvas) {
		// The record store must exist before any load, and the loading image before
		// drawLoadingBar; sceneState 4 makes the title start with the intro.
		fixedRowCount = 6;
		GamePlay.canvas = canvas;
		initRecordStore();
		loadingImage = GameCanvas.loadImage("/loading.png");
		sceneState = 4;
		// Goes through the loading scene, so scene 0 is shown only after updateLogic has loaded
		// its images.
		enterScene(0);
	}

	public void advanceStage() {
		// Wraps past the last stage: with stageCount 50 and stageIndex 49, nextStage becomes 0.
		int nextStage = stageIndex + 1;
		if (nextStage > stageCount - 1) {
			nextStage = 0;
		}
		loadSaveSlot(nextStage);
		enterScene(5);
	}

	public void changeLevel(int stage) {
		// Out-of-range stages only log and change nothing; the horse flag is cleared so the new
		// level starts without a called horse.
		if (stage >= 0 && stage < stageCount) {
			Element.horseCalled = false;
			loadSaveSlot(stage);
			enterScene(5);
			return;
		}
		GameCanvas.logMessage(new StringBuffer()
				.append("GamePlay changeLevel() ")
				.append(stage)
				.append(" ,size: ").append(stageCount)
				.toString());
	}

	private static void activateElements() {
		// Runs an element update before the scene's first frame so sprites are placed before they
		// are drawn.
		canvas.updateElements();
		if (!firstRun) {
			return;
		}
		firstRun = false;
	}

	public static void updateViewSize() {
		// Example: a small font 12 pixels high gives frameWidth 14 and halfFrameWidth 7.
		frameWidth = GameCanvas.smallFontHeight + 2;
		halfFrameWidth = frameWidth >> 1;
	}

	public static void updateTextAreaHeight() {
		// Two thirds of the screen height, for example 320 gives 213 by integer division.
		textAreaHeight = GameCanvas.screenHeight * 2 / 3;
	}

	public void loadSceneFrame(int resourceId, int frame) {
		// Setup steps of a level load, run before any image: 0 waits, 1 applies the frame mask, 2
		// loads the map and 3 the scene data; step 4 matches no case and only counts toward
		// frameOffset.
		try {
			switch (frame) {
				case 0:
					sleepMs(300);
					break;
				case 1:
					canvas.applyFrameMask(resourceId);
					sleepMs(300);
					break;
				case 2:
					canvas.loadSceneMap(resourceId);
					break;
				case 3:
					canvas.loadScene(resourceId);
					break;
			}
		} catch (Exception exc) {
			GameCanvas.logMessage(
					new StringBuffer().append("GamePlay loadSceneResource error!  frame: ").append(frame).toString());
			exc.printStackTrace();
		}
	}

	public static void pauseEngine() {
		// Does nothing while the pause screen is already shown, so repeated calls do not stop the
		// sound twice.
		if (!GameCanvas.pauseShown) {
			lockEngine();
			updateSound();
		}
	}

	public void tickScene() {
	}

	public void handleInput() {
		// While input is locked only the empty per-scene tick runs.
		if (inputLocked) {
			tickScene();
			return;
		}
		switch (sceneType) {
			case 2:
				// In the menu scene masks 16 and 32 request the confirm action and 64 the back
				// action; both run later in handleInputFrame.
				if (GameCanvas.isKeyPressedNow(16) || GameCanvas.isKeyPressedNow(32)) {
					actionDelay = 1;
				}
				if (GameCanvas.isKeyPressedNow(64)) {
					exitDelay = 1;
				}
				break;
			case 5: // 游戏画面
				// Mask 16 also confirms inside menus other than build placement (menuMode 11),
				// while 32 confirms anywhere.
				if (GameCanvas.isKeyPressedNow(32) || (menuOpen && menuMode != 11 && GameCanvas.isKeyPressedNow(16))) {
					actionDelay = 1;
				}
				if (GameCanvas.isKeyPressedNow(64)) {
					// Back closes an open menu through exitDelay or, with no menu open, opens the
					// unit panel in menuMode 7.
					if (menuOpen) {
						exitDelay = 1;
					} else {
						menuOpen = true;
						menuMode = 7;
					}
				}
				Element.handleHeroInput();
				break;
		}
	}

	public static void setScene(int scene) {
		// Every scene switch resets the tick counters, pointer, key state and input lock, so no
		// key pressed in the old scene carries over.
		sceneType = (byte) scene;
		tick = 0;
		frameIndex = 0;
		unlockEngine();
		resetSelection();
		GameCanvas.clearKeys();
		GameCanvas.keyInputEnabled = true;
		inputLocked = false;
		switch (scene) {
			case 0:
				sceneStartTime = System.currentTimeMillis();
				// The screen size is taken only on the first entry into scene 0.
				if (firstLoad) {
					canvas.updateScreenSize();
					firstLoad = false;
				}
				break;
			case 1: // 加载屏幕
				// Entering the loading scene stops music so the loader does not compete with
				// playback.
				if (soundManager != null) {
					soundManager.stop();
				}
				break;
			case 2:
				activateElements();
				break;
			case 5:
				activateElements();
				break;
		}
	}

	public void enterScene(int scene) {
		// sceneType still holds the scene being left, because setScene(1) runs only later in this
		// method.
		lastScene = sceneType;
		currentScene = scene;
		if (lastScene != scene) {// 若场景不同，则释放图片资源
			releaseSceneImages(lastScene);
		}
		// Leaving the title, menu or play scene resets the canvas scene before the next one loads.
		if (lastScene == 2 || lastScene == 5 || lastScene == 0) {
			GameCanvas.resetScene();
		}
		frameCount = countFrames(scene);
		// 帧总数 = 场景图片总数 + 偏移帧总数
		totalFrames = totalFrameCount(scene, frameCount);
		// Shows the loading screen; updateAll switches to currentScene once loadDone is set and
		// the bar has reached 120.
		setScene(1);
		randomIndex = GameCanvas.randomInt(0, StoryData.TIP_TITLES.length - 1);
		loadDone = false;
		loadProgress = 0;
		inputLocked = false;
		resetSelection();
	}

	private static int countFrames(int scene) {
		// Unknown scene ids count as having no images.
		if (scene >= 0 && scene < sceneResources.length) {
			return sceneResources[scene].length;
		}
		return 0;
	}

	private static int totalFrameCount(int scene, int count) {
		// Menu, play and the title cut scene need five setup steps first. Example: scene 5 with 16
		// images gives frameOffset 5 and 21 steps.
		frameOffset = 0;
		if (scene == 5 || scene == 2 || (scene == 0 && sceneState == 3)) {
			frameOffset = 5;
		}
		return count + frameOffset;
	}

	private void selectImageSet(int set) {
		// Shares the row rather than copying it, so sceneResources[5] reads levelImageNames[set]
		// until the next call.
		sceneResources[5] = levelImageNames[set];
	}

	private void drawLoadingBar() {
		if (totalFrames <= 0) {
			return;
		}
		// Draws on the full screen; scenes with no steps draw no loading bar.
		GameCanvas.clearScreen(screenGraphics, 0);
		screenGraphics.drawImage(GameCanvas.getTileImage(54), 0, 0, 0);
		int barHeight = GameCanvas.screenWidth * 3 >> 2;
		int barY = GameCanvas.screenWidth - barHeight >> 1;
		int centerY = GameCanvas.centerY;
		int centerX = GameCanvas.centerX;
		// The loading image holds two bars stacked: its lower half is drawn first as the empty
		// track, then its upper half, clipped to progressWidth, as the fill.
		int halfHeight = loadingImage.getHeight() / 2;
		int imageWidth = loadingImage.getWidth();
		int imageX = (GameCanvas.screenWidth - imageWidth) / 2;
		screenGraphics.setClip(imageX, centerY, imageWidth, halfHeight);
		screenGraphics.drawImage(loadingImage, imageX, centerY - halfHeight, 0);
		int progress = GamePlay.loadProgress;
		if (progress >= 100) {
			progress = 100;
		}
		// Progress scaled to pixels: a 200-pixel bar at 40 percent gives 200 * 400000 / 100 /
		// 10000 = 80.
		int progressWidth = imageWidth * (progress * 10000) / 100 / 10000;
		screenGraphics.setClip(imageX, centerY, progressWidth, halfHeight);
		screenGraphics.drawImage(loadingImage, imageX, centerY, 0);
		String firstText = texts[StoryData.TIP_TITLES[randomIndex]];
		String secondText = texts[StoryData.TIP_TEXTS[randomIndex]];
		int textBlock = textRenderer.getLineHeight() + textRenderer.getLineSpacing();
		clipScreen(screenGraphics);
		// The dimmed tip box and its two texts appear only while loading the play scene, once
		// sceneBuffer exists.
		if (currentScene >= 5 && sceneBuffer != null) {
			screenGraphics.setClip(0, centerY + 15, GameCanvas.screenWidth, GameCanvas.screenHeight);
			screenGraphics.drawImage(sceneBuffer, 0, 0, 0);
			textRenderer.setClipRegion(true, 0, centerY, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawFrame(screenGraphics, 0, centerY + 15, GameCanvas.screenWidth, GameCanvas.screenHeight);
			clipScreen(screenGraphics);
			screenGraphics.setColor(16777215);
			textRenderer.clearCache();
			textRenderer.drawText(screenGraphics, firstText, GameCanvas.centerX, centerY + 20, 17);
			textRenderer.drawWrapped(screenGraphics, secondText, 10, centerY + 20
					+ textRenderer.getLineHeight() + textRenderer.getLineSpacing(),
					GameCanvas.screenWidth - 20, textBlock << 2, 17);
		}
	}

	private void loadAssets() {
		// Shared images load once per run; later loads skip them and only rebuild the effect table
		// and the layers.
		if (!assetsLoaded) {
			bannerImages[0] = GameCanvas.loadImage("/gj_jian.png");
			lockImage = GameCanvas.loadImage("/lock.png");
			bannerImages[1] = GameCanvas.loadImage("/2zhongjing_2_1jian.png");
			bannerImages[2] = GameCanvas.loadImage("/2zhongjing_9_jian.png");
			gameOverImage = GameCanvas.loadImage("/gameover.png");
			gameWinImage = GameCanvas.loadImage("/gamewin.png");
			heroImage = GameCanvas.loadImage("/hero.png");
			buttonImage = GameCanvas.loadImage("/ui_new_1.png");
			cardImage = GameCanvas.loadImage("/ui_new_7.png");
			bannerPanel = GameCanvas.loadImage("/ui_new_6.png");
			slotImage = GameCanvas.loadImage("/ui_new_14.png");
			tagImage = GameCanvas.loadImage("/ui_new_9.png");
			coinImage = GameCanvas.loadImage("/i109.png");
			sideIconImage = GameCanvas.loadImage("/i62.png");
			thumbImage = GameCanvas.loadImage("/i61.png");
			int index = 0;
			while (index < 5) {
				shengjiImages[index] = GameCanvas.loadImage(new StringBuffer()
						.append("/shengji")
						.append(index)
						.append(".png")
						.toString());
				index++;
			}
			// Offsets unit icons by the thumb image height plus 30 pixels.
			Element.iconOffsetY = thumbImage.getHeight() + 30;
			assetsLoaded = true;
		}
		System.gc();
		// Clears all projectiles on each load.
		initEffectTable();
		// Layered maps use scroll mode 2 with a vertical camera range set by updateCamera; plain
		// maps use mode 0.
		if (sceneVariant != 0) {
			Camera.scrollMode = 2;
			updateCamera();
		} else {
			Camera.scrollMode = 0;
		}
		// Layer setup order matters: initLayer9s lays out layer8Images, so it must follow
		// initLayer8s, and each prepare step reads sceneImages loaded from the set chosen in
		// updateLogic.
		if (sceneVariant == 1) {
			initFrontLayers();
			initLayer1();
			initLayer2s();
			initAllLayers();
			initLayer4s();
			initLayer7s();
			initLayer8s();
			initLayer9s();
			initLayer6s();
			updateCamera();
		} else if (sceneVariant == 3) {
			initFrontLayers();
			initLayer1();
			initLayer2s();
			initAllLayers();
			initLayer4s();
			initLayer7s();
			initLayer8s();
			initLayer9s();
			initLayer6s();
			updateCamera();
		} else if (sceneVariant == 5) {
			initFrontLayers();
			initLayerTwo();
			initLayer2s();
			initAllLayers();
			initLayer4s();
			initLayer6s();
			initLayer8s();
			initLayer9s();
			updateCamera();
		}
	}

	private void updateLogic() {
		// Runs on the loader thread once per call and performs one step: setup, one image, or the
		// final setup once frameIndex reaches totalFrames.
		try {
			if (loadDone) {
				return;
			}
			// Menu and build counters reset once per load, before the first step.
			if (needReset) {
				menuMode = 0;
				menuOpen = false;
				pageIndex = 0;
				pageFlip = false;
				Element.buildUsed = 0;
				Element.buildAreaCount = 0;
				dialogMode = 0;
				needReset = false;
			}
			int index;
			// The text table is read on the first load only, and each entry's '.' and '$' are
			// swapped as for the texts field.
			if (!textLoaded) {
				texts = textLoader.readStringTable("/txt.lang");
				textLoaded = true;
				lineTable = new int[][] { new int[0] };
				index = 0;
				while (index < texts.length) {
					texts[index] = texts[index].replace('.', '。');
					texts[index] = texts[index].replace('$', '.');
					index++;
				}
				introPlayer.loadImages();
			}
			// The sound manager is created once, on the first load, with all music tables.
			if (!navInited) {
				soundManager = new SoundManager(musicFiles, musicTable, musicLoop, false);
				navInited = true;
			}
			if (needInit) {
				introPlayer.loadImages();
				needInit = false;
			}
			// Steps below frameOffset run the setup in loadSceneFrame with the current stage.
			if (frameIndex < frameOffset) {
				loadSceneFrame(stageIndex, frameIndex);
			} else {
				int frameNumber;
				// On the first step past setup of a play load, the map id picks the background set
				// and layout and the frame counts are recomputed for the new list; other maps keep
				// layout 0.
				if (currentScene == 5 && pendingLoad) {
					sceneVariant = 0;
					System.out.println(new StringBuffer().append("map id=").append(Camera.mapId).toString());
					if (Camera.mapId == 19) {
						selectImageSet(0);
						sceneVariant = 1;
					} else if (Camera.mapId == 28) {
						selectImageSet(1);
						sceneVariant = 3;
					} else if (Camera.mapId == 48) {
						selectImageSet(2);
						sceneVariant = 5;
					}
					frameCount = countFrames(currentScene);
					totalFrames = totalFrameCount(currentScene, frameCount);
					textOriginY = GameCanvas.screenHeight - textRenderer.getLineHeight() * 2;
					textOriginX = (GameCanvas.screenWidth - textWidth) / 2;
					pendingLoad = false;
				} else if (currentScene == 2) {
					sceneVariant = 0;
					if (hasRecord(13)) {
						unlockedAll = true;
					}
				}
				// Image steps come after setup: with frameOffset 5, step 7 loads image 2 of the
				// list.
				frameNumber = frameIndex - frameOffset;
				if (frameNumber < frameCount) {
					sceneImages[frameNumber] = GameCanvas.loadImage(sceneResources[currentScene][frameNumber]);
					imageWidths[frameNumber] = (short) sceneImages[frameNumber].getWidth();
					imageHeights[frameNumber] = (short) sceneImages[frameNumber].getHeight();
				}
			}
			// The last step finishes the load; it runs in the same call as the final image when
			// frameIndex then equals totalFrames.
			if (frameIndex >= totalFrames) {
				endDialog();
				if (currentScene == 5) {
					resetMenuWidgets();
					// A continued save keeps the soldier count read from its record.
					if (!skipIntro) {
						Element.soldierCount = 0;
						index = 0;
						// Counts units of kinds 9, 4, 3 and 2 whose attribute 18 is not negative
						// as soldiers.
						while (index < GameCanvas.elementCount) {
							int kind = Element.readAttr(index, 2, 1);
							if ((kind == 9 || kind == 4 || kind == 3 || kind == 2)
									&& Element.readAttr(index, 18, 2) >= 0) {
								Element.soldierCount++;
							}
							index++;
						}
					}
					skipIntro = false;
					if (Element.hero != null && Element.hero.type == 1) {
						Element unitRef = Element.hero;
						Element.horseReady = false;
					}
				} else if (currentScene == 0) {
					// The title screen rebuilds its particle pool each time it loads.
					particles = new int[particleCount][particleFields];
					index = 0;
					while (index < particles.length) {
						resetParticle(index);
						index++;
					}
				}
				cursorIndex = 0;
				subCursor = 0;
				dialogVisible = false;
				// Keeps the shared animation frame below 10 so frame-based drawing restarts from a
				// small value.
				Element.animFrame %= 10;
				frameTick = 0;
				// Chooses the opening script for the stage from stageIndex and, for some stages,
				// storyStep; stages without a branch start with no dialog.
				if (stageIndex == 48) {
					if (storyStep == 0) {
						showDialog(StoryData.SCRIPT_STAGE48_0);
					} else if (storyStep == 8) {
						showDialog(StoryData.SCRIPT_STAGE48_8);
					} else if (storyStep == 15) {
						showDialog(StoryData.SCRIPT_STAGE48_15);
					} else if (storyStep == 20) {
						showDialog(StoryData.SCRIPT_STAGE48_20);
					} else if (storyStep == 23) {
						showDialog(StoryData.SCRIPT_STAGE48_23);
					} else if (storyStep == 25) {
						showDialog(StoryData.SCRIPT_STAGE48_25);
					}
				} else if (stageIndex == 47) {
					if (storyStep == 10) {
						showDialog(StoryData.SCRIPT_STAGE47_10);
					} else if (storyStep == 14) {
						showDialog(StoryData.SCRIPT_STAGE47_14);
					}
				} else if (stageIndex == 45) {
					showDialog(StoryData.SCRIPT_STAGE45);
					if (storyStep == 27) {
						overlayImages = new Image[1];
						overlayImages[0] = GameCanvas.loadImage("/l3.png");
					}
				} else if (stageIndex == 46) {
					if (storyStep == 1) {
						Element.eventTriggered = false;
						Element.eventFinished = false;
						showDialog(StoryData.SCRIPT_STAGE46_1);
					} else if (storyStep == 21) {
						showDialog(StoryData.SCRIPT_STAGE46_21);
						overlayImages = new Image[2];
						overlayImages[0] = GameCanvas.loadImage("/l1.png");
						overlayImages[1] = GameCanvas.loadImage("/l2.png");
					} else if (storyStep == 24) {
						showDialog(StoryData.SCRIPT_STAGE46_24);
					} else if (storyStep == 30) {
						showDialog(StoryData.SCRIPT_STAGE46_30);
					}
				} else if (stageIndex == 5) {
					if (storyStep < 5 && storyStep != 0) {
						showDialog(StoryData.SCRIPT_STAGE5);
					}
				} else if (stageIndex == 8) {
					showDialog(StoryData.SCRIPT_STAGE8);
				} else if (stageIndex == 9) {
					showDialog(StoryData.SCRIPT_STAGE9);
				} else if (stageIndex == 15) {
					showDialog(StoryData.SCRIPT_STAGE15);
				} else if (stageIndex == 19) {
					showDialog(StoryData.SCRIPT_STAGE19);
				} else if (stageIndex == 20) {
					showDialog(StoryData.SCRIPT_STAGE20);
				} else if (stageIndex == 21) {
					showDialog(StoryData.SCRIPT_STAGE21);
				} else if (stageIndex == 32) {
					showDialog(StoryData.SCRIPT_STAGE32);
				} else if (stageIndex == 33) {
					showDialog(StoryData.SCRIPT_STAGE33);
				} else if (stageIndex == 34) {
					showDialog(StoryData.SCRIPT_STAGE34);
				} else if (stageIndex == 39) {
					showDialog(StoryData.SCRIPT_STAGE39);
				} else if (stageIndex == 40) {
					overlayImages = new Image[1];
					overlayImages[0] = GameCanvas.loadImage("/l4.png");
					showDialog(StoryData.SCRIPT_STAGE40);
				} else if (stageIndex == 41) {
					showDialog(StoryData.SCRIPT_STAGE41);
				} else if (stageIndex == 42) {
					showDialog(StoryData.SCRIPT_STAGE42);
				} else if (stageIndex == 43) {
					showDialog(StoryData.SCRIPT_STAGE43);
				} else if (stageIndex == 44) {
					showDialog(StoryData.SCRIPT_STAGE44);
				}
				// Lets the next play load pick its image set again.
				pendingLoad = true;
				if (currentScene == 2) {
					loadAssets();
					initBackground();
					loadLock();
					layoutStory();
				} else if (currentScene == 0) {
					if (sceneState == 3) {
						// Builds a full-screen translucent white layer for the cut scene by
						// tinting an opaque white image.
						fadeImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
						Graphics graphics = fadeImage.getGraphics();
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, fadeImage.getWidth(), fadeImage.getHeight());
						fadeImage = tintImage(1711276032, fadeImage);
					}
				} else if (currentScene == 5) {
					loadAssets();
					layoutStory();
					// Spawns the play menu widgets: a type 30 header, five type 33 entries with
					// their frames, three type 50 markers and four type 34 panels whose value 0 is
					// 10 to 13.
					Element headElement = GameCanvas.spawnElement(30, 6, 0, 500, true, 0);
					headElement.setValue(0, -1);
					headElement.setValue(1, 1);
					index = 0;
					while (index < 5) {
						Element childElement = GameCanvas.spawnElement(33, 6, 0, 500, false, 0);
						childElement.setAction(menuItemFrame(index), true);
						childElement.setValue(0, -1);
						childElement.setValue(1, index);
						childElement.setFlip(false);
						index++;
					}
					index = 1;
					while (index < 4) {
						Element childElement = GameCanvas.spawnElement(50, 0, 0, 500, false, 0);
						childElement.setAction(markerFrame(index), true);
						childElement.setValue(0, index);
						index++;
					}
					index = 0;
					while (index < 4) {
						Element childElement = GameCanvas.spawnElement(34, 16 + index, 0, 500, false, 0);
						childElement.setAction(16 + index, false);
						childElement.setValue(0, 10 + index);
						index++;
					}
				}
				// needReset makes the next load clear the menu state again, and loadDone lets
				// updateAll leave the loading scene and stops the loader thread.
				needReset = true;
				loadDone = true;
			}
			frameIndex++;
		} catch (RuntimeException exc) {
			exc.printStackTrace();
		}
	}

	private void resetParticle(int index) {
		// Each particle starts on the top or left edge at random, with 1 to 4 pixels of step on
		// each axis and up to 50 frames of delay.
		particles[index][0] = 1;
		if (GameCanvas.randomInt(0, 1) == 0) {
			particles[index][1] = 0;
		} else {
			particles[index][1] = GameCanvas.randomInt(0, GameCanvas.screenWidth);
		}
		if (GameCanvas.randomInt(0, 1) == 0) {
			particles[index][2] = GameCanvas.randomInt(0, GameCanvas.screenHeight);
		} else {
			particles[index][2] = 0;
		}
		particles[index][3] = GameCanvas.randomInt(1, 4);
		particles[index][4] = GameCanvas.randomInt(1, 4);
		particles[index][5] = GameCanvas.randomInt(0, 50);
	}

	private void updateParticle(int index) {
		// A particle waits out its delay, then moves each frame and restarts once it is more than
		// 20 pixels past the right or bottom edge.
		if (particles[index][5] > 0) {
			int[] particle = particles[index];
			particle[5]--;
		} else {
			int[] particle = particles[index];
			particle[1] += particles[index][3];
			particle = particles[index];
			particle[2] += particles[index][4];
			if (particles[index][1] > GameCanvas.screenWidth + 20 || particles[index][2] > GameCanvas.screenHeight + 20) {
				resetParticle(index);
			}
		}
	}

	private void drawParticles(Graphics graphics) {
		clipScreen(graphics);
		int index = 0;
		while (index < particles.length) {
			// Only particles whose delay has run out are drawn, and each is updated here while
			// being drawn.
			if (particles[index][0] > 0) {
				updateParticle(index);
				if (particles[index][5] == 0) {
					// Cycles the three particle images one per frame.
					int imageIndex = 7 + frameTick % 3;
					int particleX = particles[index][1];
					int particleY = particles[index][2];
					graphics.drawImage(sceneImages[imageIndex], particleX, particleY,
							GameCanvas.anchorCenter);
				}
			}
			index++;
		}
	}

	private void initBackground() {
		assetsLoaded = true;
		// The dark overlay matches the camera view size and is made translucent by tintImage,
		// which keeps sceneBuffer usable as a dimming layer.
		sceneBuffer = Image.createImage(Camera.viewWidth, Camera.viewHeight);
		Graphics graphics = sceneBuffer.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, sceneBuffer.getWidth(), sceneBuffer.getHeight());
		sceneBuffer = tintImage(-2013265920, sceneBuffer);
		// Tables for the stage cards and title items are built once per run.
		if (cardOffsets == null) {
			titleItemFrames = new int[] { 26, 29, 31, 33, 35, 37, 56, 50 };
			cardOffsets = new int[][] {
					{ 10, 13, 13 }, { 14, 17, 17 }, { 18, 21, 21 }, { 22, 23, 25 }, { 47, 48, 48 }
			};
			cardIndexes = new int[][] {
					{ 4, 1, 1 }, { 2, 0, 0 }, { 3, 0, 0 }, { 1, 1, 2 }, { 3, 1, 1 }
			};
			cardColumns = new int[][] {
					{ 0, 8, 10 }, { 15, 18, 20 }, { 23, 28, 29 }, { 30, 34, 35 }, { 39, 42, 45 }
			};
			cardValues = new int[][] {
					{ 48, 48, 47 }, { 48, 21, 48 }, { 48, 28, 33 }, { 46, 39, 40 }, { 42, 43, 44 }
			};
		}
		Object unused = null;
	}

	private void updateCamera() {
		// Only play scenes in scroll mode 2 reposition the camera vertically.
		if (currentScene != 5) {
			return;
		}
		if (Camera.scrollMode == 2) {
			// Vertical range from one background height above the map to the map bottom; the
			// camera starts halfway between them.
			Camera.minY = -sceneImages[0].getHeight();
			Camera.maxY = Camera.mapHeight - Camera.viewHeight;
			Camera.targetY = (Camera.minY + Camera.maxY) / 2;
			// If the hero would sit below the screen, the target moves down by the overshoot plus
			// 5 pixels.
			if (Element.hero != null && Element.hero.type == 1) {
				int offset = Element.hero.posY - Camera.viewY;
				if (offset > GameCanvas.screenHeight) {
					int extra = offset - GameCanvas.screenHeight + 5;
					Camera.targetY += extra;
				}
			}
			Camera.viewY = Camera.targetY;
			// Layers draw anchored at their bottom edge, so scrollY is the negated camera top.
			scrollY = -Camera.viewY;
		}
	}

	private void releaseSceneImages(int mode) {
		switch (mode) {
		}
		int index;
		index = 0;
		// Drops references to all 80 scene images, then sleepMs collects garbage and waits 500 ms
		// before the next load.
		while (index < 80) {
			sceneImages[index] = null;
			index++;
		}
		sleepMs(500);
	}

	private void drawScene(Graphics graphics) {
		// State 4 draws the title image only through intro tick 24, then the intro animation on
		// top.
		if (sceneState == 4) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int imageIndex = 10;
			if (introPlayer.introTicks <= 24) {
				graphics.drawImage(sceneImages[imageIndex], GameCanvas.screenWidth / 2, 0, 17);
			}
			introPlayer.drawIntro(graphics);
		} else if (sceneState == 3) {
			// The cut scene draws elements and then black bands a quarter of the screen high over
			// the top and bottom.
			int band = GameCanvas.centerY >> 1;
			clipScreen(graphics);
			canvas.drawElements();
			clipScreen(graphics);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, band);
			graphics.fillRect(0, GameCanvas.screenHeight - band, GameCanvas.screenWidth, band);
		} else if (sceneState != 1) {
			showMenu();
		} else if (graphics != null) {
			clipScreen(graphics);
			graphics.drawImage(sceneImages[0], 0, 0, 0);
			// Blinks the prompt image eight frames of ten, placed above the bottom image.
			if (frameTick % 10 < 8) {
				graphics.drawImage(sceneImages[2], GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight - sceneImages[1].getHeight() - (sceneImages[2].getHeight() << 1) + 15,
						3);
			}
			drawParticles(graphics);
		}
	}

	private void drawOverlay(Graphics graphics) {
	}

	private void drawAll(Graphics graphics) {
		// The overlay draw is empty, so only the scene draw shows.
		drawOverlay(graphics);
		drawScene(graphics);
	}

	public void showMenu() {
		// Drops the cut scene overlay and loads the menu with stage slot 0.
		fadeImage = null;
		enterScene(2);
		loadSaveSlot(0);
	}

	private void drawMessage(Graphics graphics) {
		// Only story step 27 shows the distance message, and not while a dialog is running or
		// shown.
		if (storyStep == 27) {
			if (dialogActive || dialogVisible) {
				return;
			}
			textWidth = 0;
			clipScreen(graphics);
			// Distance is the pixel gap divided by 10 and never below 0: a 3000-pixel gap gives
			// 300, which passes 299 and opens the game over menu.
			int difference = Element.minister.posX - Element.hero.posX;
			int distance;
			if (difference < 0) {
				distance = 0;
			} else {
				distance = difference / 10;
			}
			String message = new StringBuffer()
					.append("与蔺相如相距")
					.append(distance)
					.append("尺")
					.toString();
			// Two white copies offset by one pixel each way form an outline under the red text.
			graphics.setColor(16777215);
			graphics.drawString(message, GameCanvas.screenWidth - 1, textOriginY - 1, 24);
			graphics.drawString(message, GameCanvas.screenWidth + 1, textOriginY + 1, 24);
			graphics.setColor(16711680);
			graphics.drawString(message, GameCanvas.screenWidth, textOriginY, 24);
			if (distance > 299) {
				menuOpen = true;
				menuMode = 12;
				resetMenuWidgets();
			}
		}
	}

	private void drawGame(Graphics graphics) {
		// The first two frames after a scene starts are filled with the current colour while the
		// map settles.
		if (frameTick < 2) {
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}
		if (!talkMode) {
			// Each layered layout draws its far layers first, then the map and elements, then
			// projectiles, and layers 6 and, for layout 5, 8 last so they cover the units.
			if (sceneVariant == 1) {
				drawLayer1(graphics);
				drawLayer4(graphics);
				drawLayer3(graphics);
				drawLayer2(graphics);
				drawLayer9(graphics);
				drawLayer7(graphics);
				drawLayer8(graphics);
				drawLayerFront(graphics);
				canvas.camera.draw(graphics);
				canvas.drawElements();
				drawEffects(graphics);
				drawLayer6(graphics);
			} else if (sceneVariant == 3) {
				drawLayer1(graphics);
				drawLayer4(graphics);
				drawLayer3(graphics);
				drawLayer8(graphics);
				drawLayer2(graphics);
				drawLayer7(graphics);
				drawLayerFront(graphics);
				canvas.camera.draw(graphics);
				canvas.drawElements();
				drawEffects(graphics);
				drawLayer6(graphics);
			} else if (sceneVariant == 5) {
				drawLayerSingle(graphics);
				drawLayer4(graphics);
				drawLayer3(graphics);
				drawLayer2(graphics);
				drawLayer9(graphics);
				drawLayerFront(graphics);
				canvas.camera.draw(graphics);
				canvas.drawElements();
				drawEffects(graphics);
				drawLayer8(graphics);
				drawLayer6(graphics);
			} else {
				canvas.camera.draw(graphics);
				canvas.drawElements();
				drawEffects(graphics);
			}
			// An open menu dims the game with sceneBuffer for most modes and draws the menu
			// widgets in two passes.
			if (menuOpen) {
				clipScreen(graphics);
				if (menuMode < 10 || menuMode == 12) {
					graphics.drawImage(sceneBuffer, 0, 0, 0);
				}
				Element selected = null;
				int index = 0;
				// First pass draws foreground panels and, in the unit panel mode, remembers the
				// panel whose value 0 is below 10.
				while (index < GameCanvas.activeElementCount) {
					if (GameCanvas.elements[GameCanvas.drawOrder[index]].type == 34) {
						if (GameCanvas.elements[GameCanvas.drawOrder[index]].isForeground()) {
							GameCanvas.elements[GameCanvas.drawOrder[index]].draw(GameCanvas.currentGraphics,
									Camera.viewX, Camera.viewY);
						}
						if (menuMode == 7 && GameCanvas.elements[GameCanvas.drawOrder[index]].getValue(0) < 10) {
							selected = GameCanvas.elements[GameCanvas.drawOrder[index]];
						}
					}
					index++;
				}
				index = 0;
				// Second pass draws headers, markers, and the menu entries only in modes below 7,
				// plus the panels with value 10 or more in the unit panel mode.
				while (index < GameCanvas.activeElementCount) {
					if (GameCanvas.elements[GameCanvas.drawOrder[index]].type == 30
							|| (GameCanvas.elements[GameCanvas.drawOrder[index]].type == 33 && menuMode < 7)
							|| (GameCanvas.elements[GameCanvas.drawOrder[index]].type == 35 && menuMode < 7)
							|| GameCanvas.elements[GameCanvas.drawOrder[index]].type == 50) {
						if (!GameCanvas.elements[GameCanvas.drawOrder[index]].isForeground()) {
							GameCanvas.elements[GameCanvas.drawOrder[index]].draw(GameCanvas.currentGraphics,
									Camera.viewX, Camera.viewY);
						}
					}
					if (menuMode == 7 && GameCanvas.elements[GameCanvas.drawOrder[index]].type == 34
							&& GameCanvas.elements[GameCanvas.drawOrder[index]].getValue(0) >= 10) {
						GameCanvas.elements[GameCanvas.drawOrder[index]].draw(GameCanvas.currentGraphics,
								Camera.viewX, Camera.viewY);
					}
					index++;
				}
				if (menuMode == 7 && selected.getValue(0) < 10) {
					drawSelectUnit(graphics, selected);
				}
				clipScreen(graphics);
				if (menuMode == 3) {
					drawHelpPage(graphics);
				}
				if (menuMode == 4) {
					clipScreen(graphics);
					graphics.drawImage(GameCanvas.getTileImage(78), GameCanvas.centerX,
							GameCanvas.centerY, GameCanvas.anchorCenter);
				} else if (menuMode == 10) {
					clipScreen(graphics);
					drawMenuItems(graphics);
				} else if (menuMode == 12) {
					drawGameOver(graphics);
				} else if (menuMode == 13) {
					drawGameWin(graphics);
				} else if (menuMode == 14) {
					graphics.setColor(16777215);
					textRenderer.drawWrapped(graphics, texts[StoryData.PROMPT_TEXT],
							GameCanvas.centerX >> 1, GameCanvas.centerY, GameCanvas.centerX, GameCanvas.centerY, 33);
				} else if (menuMode == 15) {
					graphics.setColor(16777215);
					textRenderer.drawWrapped(graphics, texts[StoryData.HORSE_CHOICE_TEXT],
							GameCanvas.centerX >> 1, GameCanvas.centerY >> 1, GameCanvas.centerX, GameCanvas.centerY, 17);
					drawMenuItems(graphics);
				}
			} else {
				// Without a menu the timer HUD for the current dialogMode is drawn, then markers
				// and widgets of types 30 and 57 over the game.
				drawScoreAndTime(graphics);
				drawTimeAndBonus(graphics);
				drawTimeAndScore(graphics);
				int index = 0;
				while (index < GameCanvas.activeElementCount) {
					if (Element.showMarkers && GameCanvas.elements[GameCanvas.drawOrder[index]].type == 50) {
						GameCanvas.elements[GameCanvas.drawOrder[index]].drawMarker(graphics, Element.animFrame);
					}
					if (GameCanvas.elements[GameCanvas.drawOrder[index]].type == 30
							|| GameCanvas.elements[GameCanvas.drawOrder[index]].type == 57) {
						GameCanvas.elements[GameCanvas.drawOrder[index]].draw(GameCanvas.currentGraphics, Camera.viewX,
								Camera.viewY);
					}
					index++;
				}
			}
		}
		// Story text mode blanks the game and shows a backdrop tile unless a stage caption is up.
		if (talkMode) {
			clipScreen(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (!showStage) {
				graphics.drawImage(GameCanvas.getTileImage(54), 0, 0, 0);
			}
		}
		// Dialog, panel and message are drawn after the game, and dialog and menu input is handled
		// here in the draw pass.
		drawDialog(graphics);
		drawPanel(graphics);
		drawMessageSpeaker(graphics);
		updateDialogInput();
		handleInputFrame();
		clipScreen(graphics);
	}

	private void drawGameOver(Graphics graphics) {
		clipScreen(graphics);
		graphics.drawImage(gameOverImage, GameCanvas.centerX, GameCanvas.centerY >> 1, 17);
		clipScreen(graphics);
		// Blinking instructions eight frames of ten.
		if (frameTick % 10 < 8) {
			graphics.setColor(6145256);
			graphics.drawString("按中心键重新开始", GameCanvas.centerX,
					GameCanvas.screenHeight * 2 / 4, 17);
			graphics.drawString("按右软键退出", GameCanvas.centerX,
					GameCanvas.screenHeight * 2 / 4 + 20, 17);
		}
		// Mask 64 returns to the menu with stage slot 0; mask 16 reloads the current stage and,
		// before story step 4, resets the story to step 1.
		if (GameCanvas.isKeyPressedNow(64)) {
			menuOpen = false;
			GameCanvas.clearKeys();
			menuMode = 0;
			cursorIndex = 0;
			changeLevel(0);
			enterScene(2);
			setMenuState(0);
		} else if (GameCanvas.isKeyPressedNow(16)) {
			Element.disableAll();
			changeLevel(stageIndex);
			menuOpen = false;
			GameCanvas.clearKeys();
			menuMode = 0;
			if (storyStep < 4) {
				storyStep = 1;
			}
		}
	}

	private void drawGameWin(Graphics graphics) {
		graphics.drawImage(gameWinImage, GameCanvas.centerX, GameCanvas.centerY >> 1, 17);
		if (frameTick % 10 < 8) {
			graphics.setColor(6145256);
			graphics.drawString("按任意键继续", GameCanvas.centerX,
					GameCanvas.screenHeight * 2 / 4, 17);
		}
		// Any key leaves the win screen; steps 10, 20 and 30 jump to fixed stages, steps 7 and 8
		// go to stage 48, and the rest advance to the next stage.
		if (GameCanvas.anyKeyPressedNow()) {
			byte savedStage = stageIndex;
			Element.disableAll();
			menuOpen = false;
			GameCanvas.clearKeys();
			menuMode = 0;
			if (storyStep == 18) {
				advanceStage();
			} else if (storyStep != 7 && storyStep != 8) {
				if (storyStep == 10) {
					changeLevel(47);
				} else if (storyStep == 20) {
					changeLevel(48);
				} else if (storyStep == 30) {
					changeLevel(46);
				} else {
					advanceStage();
				}
			} else {
				changeLevel(48);
			}
		}
	}

	private void drawNothing(Graphics graphics) {
	}

	public void render() {
		// Loading the title shows a white screen, other loads show the bar and tip.
		switch (sceneType) {
			case 0:
				drawAll(screenGraphics);
				break;
			case 1: // 加载屏幕
				if (currentScene == 0 && sceneState != 3) {
					GameCanvas.clearScreen(screenGraphics, 16777215);
				} else {
					drawLoadingBar();
				}
				break;
			case 2:
				drawStage(screenGraphics);
				break;
			case 5: // 游戏画面
				// The play scene draws nothing until scene data has been loaded.
				if (GameCanvas.sceneData == null) {
					return;
				}
				drawGame(screenGraphics);
				drawMessage(screenGraphics);
				break;
		}
		setHeldFlag(pointerX, pointerY);
	}

	/**
	 * Walks through the elements from the last to the first and sets the on/off look of the first
	 * option widget to match musicOn.
	 */
	private void showMusicToggle() {
		for (int index = GameCanvas.activeElementCount - 1; index >= 0; index--) {
			Element element = GameCanvas.elements[index];
			if (element.type == 35 && element.getSlot() < 50
					&& (element.getState() == 3 || (menuOpen && menuMode == 2))) {
				if (element.getSlot() == 0) {
					if (musicOn) {
						element.setAction(0, true);
					} else {
						element.setAction(2, true);
					}
				}
			}
		}
	}

	private int menuItemFrame(int index) {
		// Frame of each pause menu entry by position 0 to 4; other positions get frame 0.
		int frame = 0;
		if (index == 0) {
			frame = 53;
		} else if (index == 1) {
			frame = 39;
		} else if (index == 2) {
			frame = 31;
		} else if (index == 3) {
			frame = 35;
		} else if (index == 4) {
			frame = 52;
		}
		return frame;
	}

	private int markerFrame(int index) {
		// Frame of each marker widget by position; positions 1 and 3 both use frame 0.
		int frame = 0;
		if (index == 0) {
			frame = 11;
		} else if (index == 1) {
			frame = 0;
		} else if (index == 2) {
			frame = 9;
		} else if (index == 3) {
			frame = 0;
		}
		return frame;
	}

	private void backToGameMenu() {
		// Restores the entry frames of widgets in state -1 and returns to the pause list.
		for (int index = GameCanvas.activeElementCount - 1; index >= 0; index--) {
			Element element = GameCanvas.elements[index];
			if (element.type == 33 && element.getSlot() < 50 && element.getState() == -1) {
				element.getSlot();
				element.setAction(menuItemFrame(element.getSlot()), true);
			}
		}
		setMenuState(2);
	}

	private void resetTitleItems() {
		// Puts the main menu entries back to their title frames by slot.
		for (int index = GameCanvas.activeElementCount - 1; index >= 0; index--) {
			Element element = GameCanvas.elements[index];
			if (element.type == 33 && element.getSlot() < 50 && element.getState() == 0) {
				int frame = element.getSlot();
				element.setAction(titleItemFrames[frame], true);
			}
		}
	}

	private void updateCards() {
		// Sets the first three card widgets to the frames of the current chapter row.
		for (int index = GameCanvas.activeElementCount - 1; index >= 0; index--) {
			Element element = GameCanvas.elements[index];
			if (element.type == 33 && element.getSlot() < 50 && element.getState() != 0) {
				int frame = element.getSlot();
				if (frame <= 2) {
					element.setAction(cardOffsets[subCursor][frame], true);
				}
			}
		}
	}

	private void refreshCard() {
		// With no play menu open, shows the card frame for the chosen chapter and entry.
		if (!menuOpen) {
			Element element = Element.getCardElement();
			if (element != null) {
				element.setAction(cardIndexes[subCursor][cursorIndex], true);
			}
		}
	}

	public void nextSlot() {
		// Moves through six entries, wrapping 5 to 0 and 0 to 5.
		if (GameCanvas.isKeyPressedNow(8)) {
			cursorIndex++;
			if (cursorIndex > 5) {
				cursorIndex = 0;
			}
		} else if (GameCanvas.isKeyPressedNow(4)) {
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 5;
			}
		}
	}

	public void nextMenuItem() {
		// Moves through three entries, wrapping 2 to 0 and 0 to 2.
		if (GameCanvas.isKeyPressedNow(8)) {
			cursorIndex++;
			if (cursorIndex > 2) {
				cursorIndex = 0;
			}
		} else if (GameCanvas.isKeyPressedNow(4)) {
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 2;
			}
		}
	}

	private void handleInputFrame() {
		Element element;
		// Menu keys apply in the menu scene and in any play menu except build placement.
		if (sceneType == 2 || menuOpen && menuMode != 11) {
			if (GameCanvas.isKeyPressedNow(8)) {
				// The details screen moves its cursor in nextSlot instead.
				if (menuStage == 4) {
					return;
				}
				if (menuMode != 10) {
					Element selector = Element.getSelector();
					if (selector == null) {
						return;
					}
					selector.action++;
					selector.setAction(selector.action, true);
				}
				cursorIndex++;
				// On the main list, down skips entry 1 when no continue record exists and always
				// skips entry 3. Example: from 0 without a save, down lands on 2; from 2, down
				// lands on 4.
				if (!unlockedAll && menuStage == 0 && cursorIndex == 1) {
					cursorIndex = 2;
				}
				if (menuStage == 0 && cursorIndex == 3) {
					cursorIndex = 4;
				}
				if (cursorIndex > maxCursor - 1) {
					cursorIndex = 0;
				}
				if (menuMode != 10) {
					Element selector = Element.getSelector();
					if (selector == null) {
						return;
					}
					selector.action--;
					selector.setAction(selector.action, true);
				}
				refreshCard();
			} else if (GameCanvas.isKeyPressedNow(4)) {
				if (menuStage == 4) {
					return;
				}
				if (menuMode != 10) {
					Element selector = Element.getSelector();
					if (selector == null) {
						return;
					}
					selector.action++;
					selector.setAction(selector.action, true);
				}
				// Up wraps to the last entry, then skips 3 and, without a save, 1: from 2 it lands
				// on 0, from 4 on 2.
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = maxCursor - 1;
				}
				if (menuStage == 0 && cursorIndex == 3) {
					cursorIndex = 2;
				}
				if (!unlockedAll && menuStage == 0 && cursorIndex == 1) {
					cursorIndex = 0;
				}
				if (menuMode != 10) {
					Element selector = Element.getSelector();
					if (selector == null) {
						return;
					}
					selector.action--;
					selector.setAction(selector.action, true);
				}
				refreshCard();
			} else if (GameCanvas.isKeyPressedNow(2)) {
				if (menuStage != 1) {
					return;
				}
				if (subCursor < 4) {
					subCursor++;
					cursorIndex = 0;
					element = Element.findMarker(99);
					if (element != null) {
						Element partner = element.getPartner();
						if (element != null) {
							element.action++;
							element.setAction(element.action, true);
							partner.action++;
							partner.setAction(partner.action, true);
						}
					}
					updateCards();
					refreshCard();
				}
			} else if (GameCanvas.isKeyPressedNow(1)) {
				if (menuStage != 1) {
					return;
				}
				if (subCursor > 0) {
					subCursor--;
					cursorIndex = 0;
					element = Element.findMarker(99);
					if (element != null) {
						Element partner = element.getPartner();
						if (element != null) {
							element.action--;
							element.setAction(element.action, true);
							partner.action--;
							partner.setAction(partner.action, true);
						}
					}
					updateCards();
					refreshCard();
				}
			}
		}
		// Confirm runs once the count reaches zero; a true result from confirmMenu resets the
		// cursor.
		if (actionDelay > 0) {
			actionDelay--;
			if (actionDelay == 0) {
				if (confirmMenu()) {
					cursorIndex = 0;
				}
				if (sceneType == 5) {
					if (!menuOpen && !dialogActive) {
						// During the early steps of stage 46 the pause menu does not open while
						// one soldier or none is left.
						if (stageIndex == 46 && storyStep < 3 && Element.soldierCount <= 1) {
							return;
						}
						menuOpen = true;
						freezeFlag = false;
						resetMenuWidgets();
						if (Element.hero != null
								&& (Element.hero.type == 1 || Element.hero.type == 29)) {
							Element.hero.stand();
						}
						// Releases the four direction keys so the hero does not keep moving under
						// the menu.
						canvas.keyReleased(-3);
						canvas.keyReleased(-4);
						canvas.keyReleased(-1);
						canvas.keyReleased(-2);
						menuMode = 0;
						cursorIndex = 0;
						setMenuState(2);
						Element.resumeAll();
					} else if (menuOpen) {
						if (menuMode == 0) {
							// Pause list: 0 resumes, 1 restarts the stage, 2 options, 3 help, 4
							// exit confirm.
							if (cursorIndex == 0) {
								menuOpen = false;
								GameCanvas.clearKeys();
								Element.resumeAll();
								Camera.focusOn(Element.hero, true);
							} else if (cursorIndex == 1) {
								menuOpen = false;
								GameCanvas.clearKeys();
								Element.resumeAll();
								menuMode = 0;
								cursorIndex = 0;
								// Restart steps the story back by one on stages 48, 46 and 45, and
								// stage 46 restarts its first steps from step 1.
								if (stageIndex == 48 || stageIndex == 46 || stageIndex == 45) {
									storyStep--;
								}
								if (stageIndex == 46 && storyStep < 4) {
									storyStep = 1;
								}
								changeLevel(stageIndex);
							} else if (cursorIndex == 2) {
								menuMode = 2;
								cursorIndex = 0;
								maxCursor = 1;
								showMusicToggle();
							} else if (cursorIndex == 3) {
								menuMode = 3;
								cursorIndex = 0;
								maxCursor = 0;
								freezeFlag = false;
								System.gc();
							} else if (cursorIndex == 4) {
								menuMode = 4;
								cursorIndex = 0;
								System.gc();
							}
						} else if (menuMode == 2) {
							toggleOption();
						} else if (menuMode == 4) {
							saveRecord(13);
							menuOpen = false;
							GameCanvas.clearKeys();
							menuMode = 0;
							cursorIndex = 0;
							changeLevel(0);
							enterScene(2);
							setMenuState(0);
						} else if (menuMode == 10) {
							menuMode = 11;
							pageFlip = true;
						} else if (menuMode == 14) {
							menuOpen = false;
							GameCanvas.clearKeys();
							Element.resumeAll();
							if (storyStep == 22) {
								changeLevel(22);
							} else if (storyStep == 31) {
								changeLevel(34);
							}
						} else if (menuMode == 15) {
							menuOpen = false;
							horseSelectMode = true;
							horseIndex = cursorIndex;
							if (cursorIndex == 0) {
								showMessage(texts[StoryData.FAST_HORSE_TEXT]);
							} else if (cursorIndex == 1) {
								showMessage(texts[StoryData.JADE_HORSE_TEXT]);
							}
						} else if (menuMode >= 7 && menuMode != 11) {
							menuOpen = false;
							GameCanvas.clearKeys();
							Element.resumeAll();
						}
					}
				}
			}
		}
		if (exitDelay > 0) {
			exitDelay--;
			if (exitDelay == 0) {
				// Back in play closes the menu and refocuses the hero, except in modes 1 to 6
				// where it returns to the pause list.
				if (sceneType == 5) {
					if (menuOpen) {
						if (menuMode == 0) {
							menuOpen = false;
							GameCanvas.clearKeys();
							Camera.focusOn(Element.hero, true);
							Element.resumeAll();
						} else if (menuMode >= 7) {
							menuOpen = false;
							GameCanvas.clearKeys();
							Camera.focusOn(Element.hero, true);
							Element.resumeAll();
						} else {
							backToGameMenu();
						}
						menuMode = 0;
						cursorIndex = 0;
					}
				} else if (sceneType == 2) {
					System.out.println(new StringBuffer()
							.append("menuStage=")
							.append(menuStage)
							.toString());
					// Back in the menu scene quits from screen 9, otherwise returns to the main
					// list and reloads the menu if a stage other than 0 is selected.
					if (menuStage == 9) {
						GameCanvas.exitRequested = true;
					} else if (menuStage != 0) {
						cursorIndex = 0;
						setMenuState(0);
						resetTitleItems();
						if (stageIndex != 0) {
							enterScene(2);
							loadSaveSlot(0);
						}
					}
				}
			}
		}
	}

	private void toggleOption() {
		// Entry 0 flips music and entry 1 the second option; the widget shows frame 0 or 2 for
		// music on or off and 4 or 6 for the other flag.
		Element element = Element.getOptionElement(cursorIndex);
		if (element != null) {
			if (cursorIndex == 0) {
				musicOn = !musicOn;
			} else if (cursorIndex == 1) {
				autoFlag2 = !autoFlag2;
			}
			if (cursorIndex == 0) {
				if (musicOn) {
					element.setAction(0, true);
				} else {
					element.setAction(2, true);
				}
			} else if (cursorIndex == 1) {
				if (autoFlag2) {
					element.setAction(4, true);
				} else {
					element.setAction(6, true);
				}
			}
		}
	}

	private void onEnter() {
	}

	private boolean startGame() {
		// Opens stage select; returning true resets the cursor.
		setMenuState(1);
		return true;
	}

	private boolean confirmMenu() {
		// Returns true only when the caller should reset the cursor to 0.
		if (sceneType == 2) {
			if (menuStage == 0) {
				scrollOffset = 0;
				if (cursorIndex == 0) {
					return startGame();
				}
				if (cursorIndex == 1) {
					// Continue only raises a flag for other code to act on.
					continueSelected = true;
					return false;
				}
				if (cursorIndex == 2) {
					setMenuState(3);
					return true;
				}
				// Details, help and about reload the menu with stage slot 1 after switching
				// screen.
				if (cursorIndex == 3) {
					setMenuState(4);
					enterScene(2);
					loadSaveSlot(1);
				} else if (cursorIndex == 4) {
					menuBase = 0;
					setMenuState(5);
					enterScene(2);
					loadSaveSlot(1);
				} else if (cursorIndex == 5) {
					setMenuState(6);
					enterScene(2);
					loadSaveSlot(1);
				} else {
					if (cursorIndex == 6) {
						setMenuState(8);
						return true;
					}
					if (cursorIndex == 7) {
						setMenuState(7);
						return true;
					}
				}
			} else if (menuStage == 3) {
				toggleOption();
			} else if (menuStage == 8) {
				openWebsite();
			} else if (menuStage == 9) {
				openWebsite();
			} else if (menuStage == 7) {
				setMenuState(9);
			} else if (menuStage == 1 && unlocked[subCursor][cursorIndex]) {
				newUnlock = true;
			}
		} else if (sceneType == 5) {
		}
		return false;
	}

	private void openWebsite() {
		try {
			// Asks the platform to open a link and ends the game whether or not the request
			// succeeded.
			GameCanvas.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
		} catch (ConnectionNotFoundException connectionNotFound) {
			connectionNotFound.printStackTrace();
		}
		GameCanvas.exitRequested = true;
	}

	private void resetScore() {
		// Sets the start values for the timed modes.
		score = 10000;
		timeLeft = 3000;
		bonus = 0;
	}

	public void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
		// Draws two white copies one pixel apart diagonally, then the text in red on top.
		graphics.setColor(16777215);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.setColor(16711680);
		graphics.drawString(text, x, y, anchor);
	}

	private void drawLabelValue(Graphics graphics, String label, int value, int x, int y) {
		String valueText = new StringBuffer().append(value).append("").toString();
		// The value is drawn at x and the label four line heights to its left, both with anchor 24
		// (top and right).
		int labelX = x - (textRenderer.getLineHeight() << 2);
		drawOutlinedText(graphics, label, labelX, y, 24);
		// The value is white in mode 3 and black otherwise.
		if (dialogMode == 3) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(0);
		}
		graphics.drawString(valueText, x, y, 24);
	}

	private void drawScoreAndTime(Graphics graphics) {
		if (dialogActive) {
			return;
		}
		// Score and time rows stack at a quarter of the centre height, one text line apart.
		if (dialogMode == 2) {
			clipScreen(graphics);
			drawLabelValue(graphics, texts[StoryData.SCORE_LABEL], score,
					GameCanvas.screenWidth - 10, GameCanvas.centerY >> 2);
			drawLabelValue(graphics, texts[StoryData.TIME_LABEL], timeLeft,
					GameCanvas.screenWidth - 10,
					(GameCanvas.centerY >> 2) + textRenderer.getLineHeight());
		}
	}

	private void drawTimeAndScore(Graphics graphics) {
		if (dialogActive) {
			return;
		}
		if (dialogMode == 4) {
			clipScreen(graphics);
			drawLabelValue(graphics, texts[StoryData.TIME_LEFT_LABEL], timeLeft,
					GameCanvas.screenWidth - 10, GameCanvas.centerY >> 2);
			drawLabelValue(graphics, texts[StoryData.SCORE_LABEL], score,
					GameCanvas.screenWidth - 10,
					(GameCanvas.centerY >> 2) + textRenderer.getLineHeight());
		}
	}

	private void drawTimeAndBonus(Graphics graphics) {
		if (dialogActive) {
			return;
		}
		if (dialogMode == 3) {
			clipScreen(graphics);
			drawLabelValue(graphics, texts[StoryData.TIME_LEFT_LABEL], timeLeft,
					GameCanvas.screenWidth - 10, GameCanvas.centerY >> 2);
			drawLabelValue(graphics, texts[StoryData.BONUS_LABEL], bonus,
					GameCanvas.screenWidth - 10,
					(GameCanvas.centerY >> 2) + textRenderer.getLineHeight());
		}
	}

	private void resetMenuWidgets() {
		// Updates elements first so the widget list is current, then puts panels with value 0
		// below 10 on frame 23 and menu entries back on their own frames.
		canvas.updateElements();
		int index = GameCanvas.activeElementCount - 1;
		while (index >= 0) {
			Element element = GameCanvas.elements[index];
			if (element.type == 34 && element.getValue(0) < 10) {
				element.setAction(23, true);
			} else if (element.type == 33) {
				System.out.println(element.getSlot());
				System.out.println(new StringBuffer()
						.append("imgid=")
						.append(element.frameInfo[3])
						.toString());
				element.setAction(menuItemFrame(element.getSlot()), true);
			}
			index--;
		}
	}

	public void setMenuState(int state) {
		// Sets how many entries each menu screen has; the pause list has 5, or 2 for the horse
		// choice and build menus and 4 for other modes from 10 up.
		GamePlay.menuStage = state;
		if (state == 0) {
			maxCursor = 8;
		} else if (state == 2) {
			maxCursor = 5;
			if (menuMode >= 10) {
				if (menuMode == 15) {
					maxCursor = 2;
				} else if (menuMode == 10) {
					maxCursor = 2;
				} else {
					maxCursor = 4;
				}
			}
		} else if (state == 1) {
			maxCursor = 3;
		} else if (state == 3) {
			maxCursor = 1;
			showMusicToggle();
		} else if (state == 4) {
			maxCursor = 0;
		} else if (state == 5) {
			maxCursor = 0;
			freezeFlag = false;
		} else if (state == 6) {
			maxCursor = 0;
			freezeFlag = false;
		} else if (state == 7) {
			maxCursor = 0;
		}
	}

	public void setMenuItems(int[] itemIds) {
		menuItems = new String[itemIds.length];
		int index = 0;
		while (index < menuItems.length) {
			// Item ids index texts, so each id must be a valid text index.
			menuItems[index] = texts[itemIds[index]];
			index++;
		}
		// Items sit one and a half lines apart and the list is centred: three items at 20 pixels
		// per line take 90 pixels, so on a 320-pixel screen the list starts at 115.
		menuLineHeight = textRenderer.getLineHeight() + textRenderer.getLineSpacing();
		menuLineHeight = menuLineHeight * 3 / 2;
		int totalHeight = menuItems.length * menuLineHeight;
		scrollOffset = (GameCanvas.screenHeight - totalHeight) / 2;
	}

	private void drawMenuItems(Graphics graphics) {
		int index = 0;
		while (index < menuItems.length) {
			graphics.setColor(16777215);
			graphics.drawString(menuItems[index], GameCanvas.centerX,
					scrollOffset + index * menuLineHeight, 17);
			// The item under the cursor gets a black outline and blinks between red and yellow.
			if (index == cursorIndex) {
				graphics.setColor(0);
				graphics.drawString(menuItems[index], GameCanvas.centerX - 1,
						scrollOffset + index * menuLineHeight - 1, 17);
				graphics.drawString(menuItems[index], GameCanvas.centerX + 1,
						scrollOffset + index * menuLineHeight + 1, 17);
				if (frameTick % 10 < 8) {
					graphics.setColor(16711680);
					graphics.drawString(menuItems[index], GameCanvas.centerX,
							scrollOffset + index * menuLineHeight, 17);
				} else {
					graphics.setColor(16776960);
					graphics.drawString(menuItems[index], GameCanvas.centerX,
							scrollOffset + index * menuLineHeight, 17);
				}
			}
			index++;
		}
	}

	private void drawDialogBox(Graphics graphics, String text) {
		// Text taller than the box minus 20 scrolls up a pixel per frame and restarts from the
		// bottom once it has moved past its full height.
		int boxX = textMargins[3] - 20;
		if (scrollMax > boxX) {
			scrollOffset--;
			if (scrollLimit - scrollOffset > scrollMax) {
				scrollOffset = textMargins[1] + textMargins[3];
			}
		}
		int boxLeft = textMargins[0];
		int boxTop = textMargins[1];
		int boxWidth = textMargins[2];
		int boxHeight = textMargins[3];
		// Inside a menu the text is clipped to the screen minus top and bottom margins; otherwise
		// to the margins box.
		if (menuOpen) {
			textRenderer.setClipRegion(
					true,
					0,
					40,
					GameCanvas.screenWidth,
					GameCanvas.screenHeight - 85);
			textRenderer.drawWrapped(graphics, text, boxLeft + 2, scrollOffset + 20, boxWidth - 4, 2500, 17);
		} else {
			textRenderer.setClipRegion(true, boxLeft, boxTop, boxWidth, boxHeight);
			textRenderer.drawWrapped(graphics, text, boxLeft + 10, scrollOffset, boxWidth - 20, 2000, 17);
		}
	}

	private void drawBlock(Graphics graphics, int x, int y) {
		clipScreen(graphics);
		// Images 68 and 69 frame the text box in the menu scene: 69 above the top edge, 68 below
		// the bottom.
		int blockHeight = 68;
		if (!menuOpen) {
			graphics.setColor(0);
			// The two parameters are the top and height of the black area.
			graphics.fillRect(0, x, GameCanvas.screenWidth, y);
			int width = sceneImages[blockHeight + 1].getWidth();
			width = sceneImages[blockHeight].getWidth();
			int height = sceneImages[blockHeight + 1].getHeight();
			height = sceneImages[blockHeight].getHeight();
			graphics.drawImage(sceneImages[blockHeight + 1], 0, x, 36);
			graphics.drawImage(sceneImages[blockHeight], 0, x + y, 20);
		} else {
			// In play menus the black area is drawn inside the banner panel, which is centred on
			// screen.
			int imageX = (GameCanvas.screenWidth - canvas.gameState.bannerPanel.getWidth())
					/ 2;
			int imageY = (GameCanvas.screenHeight - canvas.gameState.bannerPanel
					.getHeight()) / 2;
			int width = canvas.gameState.bannerPanel.getWidth();
			int height = canvas.gameState.bannerPanel.getHeight();
			graphics.setColor(0);
			graphics.fillRect(imageX + 7, x + 45, width - 14, height - 190);
			graphics.drawImage(canvas.gameState.bannerPanel, imageX, imageY,
					GameCanvas.anchorTopLeft);
		}
	}

	private void drawHelpPage(Graphics graphics) {
		// Prepares the help text with the renderer and then draws it scrolled inside the framed
		// box.
		Element.prepareText(texts[StoryData.HELP_TEXT], textRenderer);
		drawBlock(graphics, textMargins[1], textMargins[3]);
		graphics.setColor(11639138);
		clipScreen(graphics);
		drawDialogBox(graphics, texts[StoryData.HELP_TEXT]);
	}

	private void drawAboutPage(Graphics graphics) {
		Element.prepareText(texts[StoryData.ABOUT_TEXT], textRenderer);
		drawBlock(graphics, textMargins[1], textMargins[3]);
		graphics.setColor(11639138);
		clipScreen(graphics);
		drawDialogBox(graphics, texts[StoryData.ABOUT_TEXT]);
	}

	public void drawSelectUnit(Graphics graphics, Element element) {
		int rowLeft = 40;
		// The panel row starts 15 pixels below the widget's top, relative to the screen centre.
		int rowY = GameCanvas.centerY + element.bounds[1];
		rowY += 15;
		int rowWidth = element.bounds[2] - element.bounds[0];
		int rowHeight = element.bounds[3] - element.bounds[1];
		if (menuMode == 7) {
			clipScreen(graphics);
			int step = 10;
			int innerX = rowLeft + 5;
			// Stat bars start right of the hero image, with 25 pixels between.
			int innerX2 = innerX + heroImage.getWidth() + 25;
			drawPlainSprite(graphics, innerX, rowY + step);
			drawBox(graphics, innerX2, rowY + step, rowWidth / 2, 7);
			drawBand(graphics, innerX2, rowY + step, rowWidth / 2);
			step += 10;
			drawBox(graphics, innerX2, rowY + step, rowWidth / 2, 7);
			drawBlueBand(graphics, innerX2, rowY + step, rowWidth / 2);
			step += 25;
			panelX = innerX2 + 15;
			panelY = rowY + step;
			int index = 0;
			// Four stat rows 15 pixels apart: attack, defense, agility and morale.
			while (index < 4) {
				drawLine(graphics, innerX2 + 15, rowY + step + index * 15,
						rowWidth / 2 - 30);
				graphics.setColor(16777215);
				Object unused = null;
				String value;
				if (index == 0) {
					value = new StringBuffer().append("").append(Element.attack).toString();
				} else if (index == 1) {
					value = new StringBuffer().append("").append(Element.defense).toString();
				} else if (index == 2) {
					value = new StringBuffer().append("").append(Element.agility).toString();
				} else {
					value = new StringBuffer().append("").append(Element.morale).toString();
				}
				graphics.drawString(value, innerX2 + 15 + 10, rowY + step + index * 15 + 5, 36);
				index++;
			}
			step += 5;
			drawNothing2(graphics, innerX2, rowY + step);
			step += 70;
			int rowBase = rowY + step;
			int offsetY = 0;
			drawLines(graphics, rowLeft + 1, rowBase, rowWidth - 2);
			clipScreen(graphics);
			int iconGap = 40;
			offsetY += 8;
			graphics.drawImage(slotImage, innerX, rowBase + offsetY, 0);
			offsetY += 10;
			graphics.setColor(16777215);
			graphics.drawImage(tagImage, innerX + iconGap + 15, rowBase + offsetY, 0);
			// The horse name and icon appear only after a horse has been obtained.
			if (horseType > 0) {
				drawOutlinedText(graphics, horseName, innerX + iconGap + 30, rowBase + offsetY, 0);
				graphics.drawImage(coinImage, innerX + 20, rowBase + offsetY - 10, 0);
			}
			offsetY += 20;
		}
	}

	private void drawStage(Graphics graphics) {
		int index;
		// A negative screen number draws nothing.
		if (menuStage < 0) {
			onEnter();
			drawNothing(graphics);
			return;
		}
		// The exit screen loads its image on the first frame and draws it from the next.
		if (menuStage == 9) {
			if (exitImage == null) {
				exitImage = GameCanvas.loadImage("exit.png");
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.drawImage(exitImage, GameCanvas.centerX, GameCanvas.centerY, 3);
			}
		} else {
			canvas.camera.draw(graphics);
		}
		canvas.drawElements();
		if (menuStage >= 0) {
			// Main list: input is handled before the title image so a move shows in the same
			// frame.
			if (menuStage == 0) {
				handleInputFrame();
				int imageIndex = 72;
				clipScreen(graphics);
				graphics.drawImage(sceneImages[imageIndex], GameCanvas.centerX, 0, 17);
			} else {
				if (menuStage == 1) {
					// The first type 32 element places the rows; without elements the rows start
					// at mid-screen.
					Element selectedElement = null;
					index = 0;
					while (index < GameCanvas.activeElementCount) {
						selectedElement = GameCanvas.elements[GameCanvas.drawOrder[index]];
						if (selectedElement.type == 32) {
							break;
						}
						index++;
					}
					// Rows are two heights of image 50 apart, less 10 pixels.
					int rowSpacing = sceneImages[50].getHeight() * 2;
					rowSpacing -= 10;
					int rowStart;
					if (selectedElement != null) {
						rowStart = selectedElement.posY - Camera.viewY + 20;
					} else {
						rowStart = GameCanvas.screenHeight / 2;
					}
					handleInputFrame();
					nextMenuItem();
					clipScreen(graphics);
					index = 0;
					while (index < 3) {
						int frameNumber = frameOffsets[subCursor][index];
						int slotNumber = frameSlots[subCursor][index];
						int rawSlot = slotNumber;
						// Badge slot n becomes image offset 2n - 1, and the highlighted row uses
						// one lower for both badge and title.
						if (slotNumber > 0) {
							slotNumber--;
							slotNumber *= 2;
							slotNumber++;
						}
						int rowY = rowStart + index * rowSpacing;
						if (cursorIndex == index) {
							drawTitle(rowY - 5);
							frameNumber--;
							slotNumber--;
						}
						int iconOffset = 0;
						if (rawSlot > 0) {
							iconOffset = -5;
						}
						// Locked stages show the lock image in place of the title and no badge.
						if (unlocked[subCursor][index]) {
							graphics.drawImage(sceneImages[frameNumber],
									GameCanvas.centerX + iconOffset,
									rowStart + index * rowSpacing, 17);
						} else {
							graphics.drawImage(lockImage, GameCanvas.centerX,
									rowStart + index * rowSpacing, 17);
						}
						int badgeBase = 62;
						int badgeShift = 2;
						// Badges of the first chapter sit 4 pixels lower, the rest 2.
						if (subCursor == 0) {
							badgeShift = 4;
						}
						if (slotNumber >= 0 && rawSlot > 0 && unlocked[subCursor][index]) {
							graphics.drawImage(sceneImages[badgeBase + slotNumber],
									GameCanvas.centerX
											+ sceneImages[frameNumber].getWidth()
											/ 2 + 10 + iconOffset,
									rowStart + index * rowSpacing + badgeShift, 17);
						}
						index++;
					}
					return;
				}
				if (menuStage == 3) {
					handleInputFrame();
				} else if (menuStage == 5) {
					drawHelpPage(graphics);
					handleInputFrame();
				} else if (menuStage == 6) {
					drawAboutPage(graphics);
					handleInputFrame();
				} else {
					// Details screen: six slot rows on the left, then up to three detail rows for
					// the slot under the cursor.
					if (menuStage == 4) {
						nextSlot();
						handleInputFrame();
						Element selectedElement = null;
						index = 0;
						while (index < GameCanvas.activeElementCount) {
							selectedElement = GameCanvas.elements[GameCanvas.drawOrder[index]];
							if (selectedElement.type == 34 && selectedElement.action == 23) {
								break;
							}
							index++;
						}
						if (selectedElement == null) {
							return;
						}
						int left1 = GameCanvas.centerX + selectedElement.bounds[0];
						int top1 = GameCanvas.centerY + selectedElement.bounds[1];
						int right1 = GameCanvas.centerX + selectedElement.bounds[2];
						int bottom1 = GameCanvas.centerY + selectedElement.bounds[3];
						int cardWidth = Element.infoPanel.hitBox[2] - Element.infoPanel.hitBox[0];
						int cardHeight = Element.infoPanel.hitBox[3] - Element.infoPanel.hitBox[1];
						int gapA = 8;
						int gapB = 10;
						clipScreen(graphics);
						drawBlock(graphics, GameCanvas.centerY / 4 + 15, GameCanvas.screenHeight * 3 / 4 - 30);
						int iconFrameIndex = 70;
						int frameWidthLocal = sceneImages[0].getWidth();
						int frameHeightLocal = sceneImages[0].getHeight();
						index = 0;
						while (index < 6) {
							int rowLeftX = 10;
							int rowTopY = top1 + frameHeightLocal * 2
									+ index * (frameHeightLocal * 3 / 2);
							clipScreen(graphics);
							int iconX = rowLeftX + (cardWidth - frameWidthLocal) / 2;
							// Slot icons use odd indexes 1 to 11, and the highlighted slot the
							// even index before.
							int iconIndex = 2 * index + 1;
							if (cursorIndex == index) {
								iconIndex--;
							}
							graphics.drawImage(sceneImages[iconFrameIndex], iconX, rowTopY, 0);
							graphics.drawImage(sceneImages[iconIndex],
									iconX + sceneImages[iconFrameIndex].getWidth() / 2,
									rowTopY + 1, 17);
							index++;
						}
						clipScreen(graphics);
						graphics.setColor(8412475);
						int titleX = left1 + gapA + cardWidth + gapA / 2;
						int titleBadge = 12;
						int titleH = 20;
						int width1 = sceneImages[12].getWidth();
						int titleOffset = titleH
								- sceneImages[12].getHeight();
						int negGap = -12;
						index = 0;
						while (index < 3) {
							// the last slot only has one detail row
							if (cursorIndex != 5 || index <= 0) {
								int rowTop = top1
										+ 20
										- gapB
										+ index * ((bottom1 - top1) / 3 + negGap);
								int rowW = sceneImages[iconFrameIndex + 1].getWidth() - 10;
								rowTop += 10;
								drawRowBand(graphics, titleX, rowTop, rowW,
										titleH);
								int badgeX = titleX + (rowW - width1) / 2;
								int badgeY = rowTop + (titleH - titleOffset) / 2;
								// Badge index is 12 + 6 per slot + 2 * row + 1: slot 1, row 2
								// gives 23; indexes of 44 or more are not drawn.
								int badgeIdx = titleBadge + cursorIndex * 6
										+ (2 * index + 1);
								if (badgeIdx < 44) {
									graphics.drawImage(sceneImages[badgeIdx], badgeX,
											badgeY, 0);
									textRenderer.drawWrapped(graphics,
											texts[StoryData.DETAIL_TEXTS[cursorIndex * 3] + index],
											titleX + 8, badgeY + titleH, rowW - 16,
											titleH * 4 + 200, 17);
								}
							}
							index++;
						}
						return;
					}
					// The remaining screens draw their texts and handle input each frame.
					if (menuStage == 2) {
						handleInputFrame();
					} else if (menuStage == 7) {
						clipScreen(graphics);
						graphics.drawImage(GameCanvas.getTileImage(78),
								GameCanvas.centerX, GameCanvas.centerY, GameCanvas.anchorCenter);
						handleInputFrame();
					} else if (menuStage == 9) {
						if (exitImage != null) {
							clipScreen(graphics);
							graphics.setColor(6145256);
							textRenderer.setClipRegion(true, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							textRenderer.drawWrapped(graphics, texts[StoryData.EXIT_TEXT], 5, 5,
									GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10, GameCanvas.anchorCenter);
							textRenderer.setClipRegion(false, 0, 0, 0, 0);
							handleInputFrame();
						}
					} else if (menuStage == 8) {
						clipScreen(graphics);
						graphics.setColor(6145256);
						textRenderer.setClipRegion(true, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						textRenderer.drawWrapped(graphics, "是否退出游戏，访问更多精彩游戏频道？", 5, 5,
								GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10, 3);
						textRenderer.setClipRegion(false, 0, 0, 0, 0);
						handleInputFrame();
					} else {
						handleInputFrame();
					}
				}
			}
		}
	}

	private void drawRowBand(Graphics graphics, int x, int y, int w, int h) {
		clipScreen(graphics);
		// Draws image 71 at the point; width and height are not used for drawing.
		graphics.drawImage(sceneImages[71], x, y, 0);
	}

	private void drawPlainSprite(Graphics graphics, int x, int y) {
		clipScreen(graphics);
		drawHeroAt(graphics, x, y);
	}

	private void drawHeroAt(Graphics graphics, int x, int y) {
		graphics.drawImage(heroImage, x, y, 0);
	}

	private void drawBox(Graphics graphics, int x, int y, int w, int h) {
		// Fills the box, then draws a dark line on the top and left and a light line on the bottom
		// and right, one pixel outside.
		graphics.setColor(2168336);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(1313025);
		graphics.drawLine(x - 1, y - 1, x + w + 1, y - 1);
		graphics.drawLine(x - 1, y - 1, x - 1, y + h + 1);
		graphics.setColor(5785143);
		graphics.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);
		graphics.drawLine(x + w + 1, y - 1, x + w + 1, y + h + 1);
	}

	private void drawBand(Graphics graphics, int x, int y, int w) {
		// Three stripes: rows 0 to 2, then 3 to 5, then 4 and 5 again in the lightest colour.
		graphics.setColor(5901345);
		graphics.fillRect(x, y, w, 3);
		graphics.setColor(8196398);
		graphics.fillRect(x, y + 3, w, 3);
		graphics.setColor(10491707);
		graphics.fillRect(x, y + 4, w, 2);
	}

	private void drawBlueBand(Graphics graphics, int x, int y, int w) {
		graphics.setColor(803930);
		graphics.fillRect(x, y, w, 3);
		graphics.setColor(1204349);
		graphics.fillRect(x, y + 3, w, 3);
		graphics.setColor(1538976);
		graphics.fillRect(x, y + 4, w, 2);
	}

	private void drawNothing2(Graphics graphics, int x, int y) {
	}

	private void drawLine(Graphics graphics, int x, int y, int w) {
		// A two-pixel line, dark above light.
		clipScreen(graphics);
		int endX = x + w;
		graphics.setColor(2168336);
		graphics.drawLine(x, y, endX, y);
		graphics.setColor(5785143);
		graphics.drawLine(x, y + 1, endX, y + 1);
	}

	private void drawLines(Graphics graphics, int x, int y, int w) {
		// A four-pixel separator from darkest at the top to lightest at the bottom.
		int endX = x + w;
		graphics.setColor(853765);
		graphics.drawLine(x, y, endX, y);
		graphics.setColor(2168336);
		graphics.drawLine(x, y + 1, endX, y + 1);
		graphics.drawLine(x, y + 2, endX, y + 2);
		graphics.setColor(5785143);
		graphics.drawLine(x, y + 3, endX, y + 3);
	}

	public void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		// Bevelled frame: two lines at the top, three at the bottom and two on each side.
		int left = x;
		int top = y;
		int right = left + w;
		int bottom = top + h;
		graphics.setColor(7886385);
		graphics.drawLine(left, top, right, top);
		graphics.setColor(2823431);
		graphics.drawLine(left, top + 1, right, top + 1);
		graphics.setColor(5323812);
		graphics.drawLine(left, bottom, right, bottom);
		graphics.setColor(9727807);
		graphics.drawLine(left, bottom - 1, right, bottom - 1);
		graphics.setColor(4535582);
		graphics.drawLine(left, bottom - 2, right, bottom - 2);
		graphics.setColor(4535582);
		graphics.drawLine(left, top, left, bottom);
		graphics.setColor(2823431);
		graphics.drawLine(left + 1, top + 1, left + 1, bottom - 1);
		graphics.setColor(4535582);
		graphics.drawLine(right, top, right, bottom);
		graphics.setColor(2823431);
		graphics.drawLine(right - 1, top + 1, right - 1, bottom - 1);
	}

	public void drawTitle(int y) {
		// Highlight bar drawn centred at y on the shared screen graphics.
		buttonImage.getHeight();
		screenGraphics.drawImage(buttonImage, GameCanvas.centerX, y, 17);
	}

	private void initEffectTable() {
		// Twenty empty slots; a slot is free while its active flag is 0.
		effectTable = new int[20][6];
	}

	private void setEffectValue(int index, int value) {
		effectTable[index][4] = value;
	}

	private int getEffectKind(int index) {
		return effectTable[index][4];
	}

	private int findFreeEffect() {
		// Returns the first free slot, or -1 when all twenty are in use.
		int index = 0;
		while (index < effectTable.length) {
			if (effectTable[index][0] == 0) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public void addEffect(int x, int y) {
		int slot = findFreeEffect();
		if (slot == -1) {
			return;
		}
		// Screen-wide projectiles are kind 3, move left and start at the given world point.
		effectTable[slot][0] = 1;
		effectTable[slot][1] = 1;
		setEffectValue(slot, 3);
		effectTable[slot][2] = x;
		effectTable[slot][3] = y;
	}

	public void addEffectFor(Element element) {
		int slot = findFreeEffect();
		if (slot == -1) {
			return;
		}
		effectTable[slot][0] = 1;
		// Direction depends on the shooter: type 9 moves left when flipped, others when not
		// flipped.
		if (element.type == 9) {
			if (element.isFlipped()) {
				effectTable[slot][1] = 1;
			}
		} else if (!element.isFlipped()) {
			effectTable[slot][1] = 1;
		}
		effectTable[slot][2] = element.posX;
		effectTable[slot][3] = element.posY;
		// Kind and start offset depend on the shooter: type 9 gives kind 0 raised 35 pixels and
		// moved 70 left or 40 right; 12 gives kind 1; 18 gives kind 2 raised 125 pixels.
		if (element.type == 9) {
			setEffectValue(slot, 0);
			effectTable[slot][3] -= 35;
			if (element.isFacingLeft()) {
				effectTable[slot][2] -= 70;
			} else {
				effectTable[slot][2] += 40;
			}
		} else if (element.type == 12) {
			effectTable[slot][3] -= 20;
			if (!element.isFacingLeft()) {
				effectTable[slot][2] -= 40;
			}
			setEffectValue(slot, 1);
		} else if (element.type == 18) {
			setEffectValue(slot, 2);
			effectTable[slot][3] -= 125;
			if (!element.isFacingLeft()) {
				effectTable[slot][2] -= 47;
			}
		}
	}

	private boolean isEffectActive(int index) {
		if (effectTable[index][0] == 1) {
			return true;
		}
		return false;
	}

	private int getEffectFlip(int index) {
		int flip = 0;
		if (effectTable[index][1] == 1) {
			flip = 1;
		}
		return flip;
	}

	public boolean hitEffect(int index, Element element) {
		// Tests one point of the probe box against the unit's hit box, both edges included.
		int[] box = getEffectBox(index);
		int boxX = box[0];
		int boxY = box[1];
		int top1 = element.posY + element.hitBox[1];
		int bottom1 = element.posY + element.hitBox[3];
		int left1 = element.posX + element.hitBox[0];
		int right1 = element.posX + element.hitBox[2];
		if (boxY >= top1 && boxY <= bottom1) {
			if (boxX >= left1 && boxX <= right1) {
				return true;
			}
			return false;
		}
		return false;
	}

	private void drawEffect(Graphics graphics, int index) {
		if (!isEffectActive(index)) {
			return;
		}
		int flip = getEffectFlip(index);
		// Draws at world position minus camera; kind 3 uses the image of kind 2, and the flip flag
		// mirrors it.
		int drawX = effectTable[index][2] - Camera.viewX;
		int drawY = effectTable[index][3] - Camera.viewY;
		int kind = getEffectKind(index);
		if (kind == 3) {
			kind = 2;
		}
		GameCanvas.drawImageRegion(drawX, drawY,
				bannerImages[kind].getWidth(),
				bannerImages[kind].getHeight(),
				0, 0, bannerImages[kind], graphics, flip);
		drawEffectExtra(graphics, index);
	}

	private void drawEffectExtra(Graphics graphics, int index) {
	}

	private int[] getEffectBox(int index) {
		int boxX = effectTable[index][2];
		int boxY = effectTable[index][3];
		int kind = getEffectKind(index);
		// The probe is 4 by 4 pixels, 25 pixels down from the top, or 10 pixels down and as tall
		// as the image for kind 1.
		int boxW = 4;
		int boxH = 4;
		if (kind == 1) {
			boxH = bannerImages[kind].getHeight();
			boxY += 10;
		} else {
			boxY += 25;
		}
		if (effectTable[index][1] == 1) {
			return new int[] { boxX, boxY, boxW, boxH };
		}
		// A projectile moving right probes at its right end: at x 100 with a 60-pixel image the
		// probe sits at 156.
		int shiftedX = boxX + (bannerImages[kind].getWidth() - boxW);
		return new int[] { shiftedX, boxY, boxW, boxH };
	}

	private void drawEffects(Graphics graphics) {
		clipScreen(graphics);
		int index = 0;
		while (index < effectTable.length) {
			// Each active projectile moves before it is drawn.
			if (isEffectActive(index)) {
				updateEffect(index);
				drawEffect(graphics, index);
			}
			index++;
		}
		clipScreen(graphics);
	}

	private boolean isEffectOnScreen(int index) {
		int drawX = effectTable[index][2] - Camera.viewX;
		int drawY = effectTable[index][3] - Camera.viewY;
		int kind = getEffectKind(index);
		if (kind == 3) {
			kind = 2;
		}
		int width = bannerImages[kind].getWidth();
		int height = bannerImages[kind].getHeight();
		// Only the horizontal range is tested.
		if (drawX <= Camera.viewWidth && drawX + width >= 0) {
			return true;
		}
		return false;
	}

	private void clearEffect(int index) {
		int column = 0;
		while (column < effectTable[index].length) {
			effectTable[index][column] = 0;
			column++;
		}
	}

	private void updateEffect(int index) {
		// Flag 0 moves right and 1 moves left by effectSpeed per update.
		if (effectTable[index][1] == 0) {
			effectTable[index][2] += effectSpeed;
		} else {
			effectTable[index][2] -= effectSpeed;
		}
		int kind = getEffectKind(index);
		// Kinds 2 and 3 also fall; kind 2 is removed after more than 100 pixels of travel and kind
		// 3 after more than a screen width.
		if (kind == 2) {
			effectTable[index][3] += effectSpeed;
			effectTable[index][5] += effectSpeed;
			if (effectTable[index][5] > 100) {
				clearEffect(index);
			}
		} else if (kind == 3) {
			effectTable[index][3] += effectSpeed;
			effectTable[index][5] += effectSpeed;
			if (effectTable[index][5] > GameCanvas.screenWidth) {
				clearEffect(index);
			}
		}
		if (!isEffectOnScreen(index)) {
			clearEffect(index);
		}
		// In modes 3 to 5 projectiles hit any living unit except type 9 for 20 damage; otherwise
		// only the hero can be hit.
		if (dialogMode == 3 || dialogMode == 4 || dialogMode == 5) {
			int index2 = GameCanvas.activeElementCount - 1;
			while (index2 >= 0) {
				Element element = GameCanvas.elements[index2];
				if (element.isAlive() && element.type != 9 && hitEffect(index, element)) {
					// The slot is cleared before the hit is shown, so showHit gets the cleared
					// position of 0, 0.
					clearEffect(index);
					element.showHit(true, effectTable[index][2], effectTable[index][3]);
					element.damage(20);
					if (element.isDead()) {
						element.die();
					}
				}
				index2--;
			}
		} else if (hitEffect(index, Element.hero)) {
			clearEffect(index);
			Element.hero.showHit(true, effectTable[index][2], effectTable[index][3]);
			Element.hero.damage(20);
			if (Element.hero.isDead()) {
				Element.hero.die();
			}
		}
	}

	private int[] computeLayer(Image image, int extra) {
		// Tiles needed to cover the view plus extra: view 240 and width 100 give 2 + 1 = 3.
		int width = image.getWidth();
		int count = Camera.viewWidth / width + extra;
		return new int[] { width, count };
	}

	private void initLayer(int[] values) {
		int width = values[0];
		int count = values[1];
		// Tiles are laid out side by side from scrollStart; head is the first and tail the last.
		scrollX = new int[count];
		int index = 0;
		while (index < count) {
			scrollX[index] = scrollStart + index * width;
			index++;
		}
		headIndex = 0;
		tailIndex = count - 1;
	}

	private void initLayer1() {
		if (sceneImages[0] != null) {
			initLayer(computeLayer(sceneImages[0], 1));
		}
	}

	private void initLayerTwo() {
		// Measures the layer only; the single base image is drawn without scrollX.
		if (sceneImages[0] != null) {
			int[] values = computeLayer(sceneImages[0], 1);
		}
	}

	private int getScrollSpeed() {
		// Direction 3 and 0 give -panSpeed, direction 2 gives panSpeed, and any other direction
		// -panSpeed.
		int speed = -Camera.panSpeed;
		if (Camera.direction == 3) {
			speed = Camera.panSpeed;
		}
		if (Camera.direction != 0) {
			if (Camera.direction == 3) {
				return -speed;
			} else if (Camera.direction == 2) {
				return -speed;
			} else {
				return speed;
			}
		}
		return speed;
	}

	private int getScrollDelta(int amount) {
		// With the hero moving and the camera not at an edge, the layer moves opposite to him; at
		// either edge it stays still.
		int delta = 0;
		if (Element.hero.speedX != 0) {
			if (Camera.viewX == 0 || Camera.viewX == Camera.maxViewX) {
				delta = 0;
			} else if (Element.hero.speedX > 0) {
				delta = -amount;
			} else if (Element.hero.speedX < 0) {
				delta = amount;
			}
		} else if (Camera.viewX == 0) {
			delta = 0;
		} else if (Camera.viewX == Camera.maxViewX) {
			delta = 0;
		} else {
			delta = getScrollSpeed();
		}
		return delta;
	}

	private void scrollLayer() {
		// Shifts every tile by the step, then wraps tiles that leave the view.
		if (sceneImages[0] != null) {
			int step = getScrollDelta(scrollSpeed);
			int length = scrollX.length;
			int width = sceneImages[0].getWidth();
			int index = 0;
			while (index < length) {
				if (step != 0) {
					scrollX[index] += step;
				}
				index++;
			}
			index = 0;
			while (index < length) {
				if (step != 0) {
					int oldHead;
					// A head tile wholly off the left is moved after the tail and becomes the new
					// tail, and the next index becomes the head.
					if (scrollX[headIndex] + width < 0) {
						scrollX[headIndex] = scrollX[tailIndex] + width;
						oldHead = headIndex;
						tailIndex = headIndex;
						if (oldHead + 1 < length) {
							headIndex = oldHead + 1;
						} else {
							headIndex = 0;
						}
					}
					// A tail tile starting past the right edge is moved before the head and
					// becomes the new head.
					if (scrollX[tailIndex] > Camera.viewWidth) {
						scrollX[tailIndex] = scrollX[headIndex] - width;
						oldHead = tailIndex;
						headIndex = tailIndex;
						if (oldHead - 1 > -1) {
							tailIndex = oldHead - 1;
						} else {
							tailIndex = scrollX.length - 1;
						}
					}
				}
				index++;
			}
		}
	}

	private void drawLayer1(Graphics graphics) {
		scrollLayer();
		if (sceneImages[0] != null) {
			int length = scrollX.length;
			int index = 0;
			while (index < length) {
				int x = scrollX[index];
				// Tiles are drawn bottom-left anchored at scrollY.
				graphics.drawImage(sceneImages[0], x, scrollY, GameCanvas.anchorBottomLeft);
				index++;
			}
		}
	}

	private void drawLayerSingle(Graphics graphics) {
		// Layout 5 draws one fixed copy of the base image.
		graphics.drawImage(sceneImages[0], 0, scrollY, GameCanvas.anchorBottomLeft);
	}

	private void prepareFront() {
		// Front layer images per layout: three for layout 1, two for layouts 3 and 5.
		if (sceneVariant == 1) {
			frontImages = new Image[] { sceneImages[1], sceneImages[2], sceneImages[3] };
		} else if (sceneVariant == 3) {
			frontImages = new Image[] { sceneImages[1], sceneImages[2] };
		} else if (sceneVariant == 5) {
			frontImages = new Image[] { sceneImages[1], sceneImages[2] };
		}
	}

	private void initFront() {
		// Two extra tiles beyond the view width, each with a random image.
		int[] values = computeLayer(frontImages[0], 2);
		int width = values[0];
		int count = values[1];
		frontIndexes = new int[count];
		frontScrollX = new int[count];
		int index = 0;
		while (index < count) {
			frontIndexes[index] = GameCanvas.randomInt(0, frontImages.length - 1);
			frontScrollX[index] = scrollStart + index * width;
			index++;
		}
		frontRange = new int[2];
		frontRange[0] = 0;
		frontRange[1] = count - 1;
	}

	private void initFrontLayers() {
		prepareFront();
		initFront();
	}

	// Shifts a layer by the camera movement and wraps tiles that leave the view to the other side.
	private void scrollLayers(Image[] images, int[] xs, int[] indexes, int[] range, int kind, int factor,
			int divisor) {
		// factor -1 layers move on their own by scrollStep plus the camera pan; divisor -2
		// reverses and halves that speed, so scrollStep 2 gives -1.
		int step = 0;
		if (images != null) {
			int baseStep;
			if (factor == -1) {
				int speed = scrollStep;
				if (divisor == -2) {
					speed = -speed / 2;
				}
				if (Camera.viewX != 0 && Camera.viewX != Camera.maxViewX) {
					baseStep = speed + getScrollSpeed();
				} else {
					baseStep = speed;
				}
			} else if (Camera.viewX == 0) {
				baseStep = 0;
			} else if (Camera.viewX == Camera.maxViewX) {
				baseStep = 0;
			} else {
				baseStep = getScrollSpeed();
			}
			// Factor over divisor scales the step only while the hero moves: base 4 with 3 over 4
			// gives 3; a result of 0 falls back to the base step, so base 1 still moves 1.
			if (factor < 0) {
				step = baseStep;
			} else if (Element.hero.speedX == 0) {
				step = baseStep;
			} else {
				step = baseStep * factor / divisor;
			}
			if (step == 0 && baseStep != 0) {
				step = baseStep;
			}
		}
		int length = xs.length;
		int spacing = 1;
		// Kind 2 tiles overlap by half their width in layout 1; kinds 6 and 7 leave a gap of one
		// tile width.
		if (kind == 2) {
			spacing = 2;
			if (sceneVariant == 3) {
				spacing = 1;
			} else if (sceneVariant == 5) {
				spacing = 1;
			}
		} else if (kind == 6) {
			spacing = 2;
		} else if (kind == 7) {
			spacing = 2;
		}
		for (int index = 0; index < length; index++) {
			if (step != 0) {
				xs[index] += step;
			}
		}
		for (int index = 0; index < length; index++) {
			if (step != 0) {
				// The head tile's width decides when it has left the view on the left.
				int width = images[indexes[range[0]]].getWidth();
				if (xs[range[0]] + width < 0) {
					int gap;
					if (kind == 6) {
						gap = images[indexes[range[1]]].getWidth() * spacing;
					} else if (kind == 7) {
						gap = images[indexes[range[1]]].getWidth() * spacing;
					} else {
						gap = images[indexes[range[1]]].getWidth() / spacing;
					}
					// The wrapped tile is placed after the tail with the same spacing used to lay
					// the layer out.
					xs[range[0]] = xs[range[1]] + gap;
					int oldHead = range[0];
					range[1] = range[0];
					if (oldHead + 1 < length) {
						range[0] = oldHead + 1;
					} else {
						range[0] = 0;
					}
				}
				// A tail tile past the right edge wraps before the head and becomes the new head.
				if (xs[range[1]] > Camera.viewWidth) {
					int gap;
					if (kind == 6) {
						gap = images[indexes[range[1]]].getWidth() * spacing;
					} else if (kind == 7) {
						gap = images[indexes[range[1]]].getWidth() * spacing;
					} else {
						gap = images[indexes[range[1]]].getWidth() / spacing;
					}
					xs[range[1]] = xs[range[0]] - gap;
					int oldTail = range[1];
					range[0] = range[1];
					if (oldTail - 1 > -1) {
						range[1] = oldTail - 1;
					} else {
						range[1] = xs.length - 1;
					}
				}
			}
		}
	}

	private void scrollFront() {
		scrollLayers(frontImages, frontScrollX,
				frontIndexes, frontRange,
				1, 1, 1);
	}

	private void scrollLayer3() {
		scrollLayers(layer3Images, layer3X, layer3Index,
				layer3Range, 3, 1, 2);
	}

	private void prepareLayer3() {
		// Layer 3 images per layout.
		if (sceneVariant == 1) {
			layer3Images = new Image[] { sceneImages[4], sceneImages[5] };
		}
		if (sceneVariant == 3) {
			layer3Images = new Image[] { sceneImages[4], sceneImages[5] };
		}
		if (sceneVariant == 5) {
			layer3Images = new Image[] { sceneImages[4] };
		}
	}

	// Fills a layer with random tiles, avoiding the same tile twice in a row, until it spans three view widths.
	private void initLayerSet(Image[] images, int kind) {
		// Random tiles are chosen until their total width reaches three view widths or 20 tiles
		// are used.
		int length = images.length;
		int count = 0;
		int capacity = 20;
		int[] picks = new int[capacity];
		int[] positions = new int[capacity];
		int total = 0;
		int limit = Camera.viewWidth * 3;
		int spacing = 1;
		if (kind == 2) {
			spacing = 2;
			if (sceneVariant == 3) {
				spacing = 1;
			} else if (sceneVariant == 5) {
				spacing = 1;
			}
		} else if (kind == 6) {
			spacing = 2;
		} else if (kind == 7) {
			spacing = 2;
		}
		for (int index = 0; index < capacity; index++) {
			picks[index] = GameCanvas.randomInt(0, images.length - 1);
			// A repeat of the previous image is drawn again by stepping the index back, unless the
			// layer has one image.
			if (index != 0 && length != 1 && picks[index] == picks[index - 1]) {
				index--;
			} else {
				if (index == 0) {
					positions[index] = 0;
				} else if (kind == 6) {
					positions[index] = positions[index - 1] + images[picks[index - 1]].getWidth() * spacing;
				} else if (kind == 7) {
					positions[index] = positions[index - 1] + images[picks[index - 1]].getWidth() * spacing;
				} else {
					positions[index] = positions[index - 1] + images[picks[index - 1]].getWidth() / spacing;
				}
				if (kind == 6) {
					total += images[picks[index]].getWidth() * spacing;
				} else if (kind == 7) {
					total += images[picks[index]].getWidth() * spacing;
				} else {
					if (images[picks[index]] == null) {
					}
					total += images[picks[index]].getWidth() / spacing;
				}
				count++;
				// Example: view 240 gives a 720 limit, so 100-pixel tiles of kind 3 stop after 8
				// tiles.
				if (total >= limit) {
					break;
				}
			}
		}
		// Arrays are created at the exact count so later scrolling covers only placed tiles.
		if (kind == 3) {
			layer3X = new int[count];
			layer3Index = new int[count];
		} else if (kind == 2) {
			layer2Index = new int[count];
			layer2X = new int[count];
		} else if (kind == 4) {
			layer4Index = new int[count];
			layer4X = new int[count];
		} else if (kind == 6) {
			layer6Index = new int[count];
			layer6X = new int[count];
		} else if (kind == 7) {
			layer7Index = new int[count];
			layer7X = new int[count];
		} else if (kind == 8) {
			layer8Index = new int[count];
			layer8X = new int[count];
		} else if (kind == 9) {
			layer9Index = new int[count];
			layer9X = new int[count];
		}
		for (int index = 0; index < count; index++) {
			if (kind == 3) {
				layer3Index[index] = picks[index];
				layer3X[index] = positions[index];
			} else if (kind == 2) {
				layer2Index[index] = picks[index];
				layer2X[index] = positions[index];
			} else if (kind == 4) {
				layer4Index[index] = picks[index];
				layer4X[index] = positions[index];
			} else if (kind == 6) {
				layer6Index[index] = picks[index];
				layer6X[index] = positions[index];
			} else if (kind == 7) {
				layer7Index[index] = picks[index];
				layer7X[index] = positions[index];
			} else if (kind == 8) {
				layer8Index[index] = picks[index];
				layer8X[index] = positions[index];
			} else if (kind == 9) {
				layer9Index[index] = picks[index];
				layer9X[index] = positions[index];
			}
		}
		// The ring starts with tile 0 as head and the last tile as tail.
		if (kind == 3) {
			layer3Range = new int[2];
			layer3Range[0] = 0;
			layer3Range[1] = count - 1;
		} else if (kind == 2) {
			layer2Range = new int[2];
			layer2Range[0] = 0;
			layer2Range[1] = count - 1;
		} else if (kind == 4) {
			layer4Range = new int[2];
			layer4Range[0] = 0;
			layer4Range[1] = count - 1;
		} else if (kind == 6) {
			layer6Range = new int[2];
			layer6Range[0] = 0;
			layer6Range[1] = count - 1;
		} else if (kind == 7) {
			layer7Range = new int[2];
			layer7Range[0] = 0;
			layer7Range[1] = count - 1;
		} else if (kind == 8) {
			layer8Range = new int[2];
			layer8Range[0] = 0;
			layer8Range[1] = count - 1;
		} else if (kind == 9) {
			layer9Range = new int[2];
			layer9Range[0] = 0;
			layer9Range[1] = count - 1;
		}
	}

	private void initAllLayers() {
		// Lays out layer 3.
		prepareLayer3();
		initLayerSet(layer3Images, 3);
	}

	private void prepareLayer2() {
		// Layer 2 images per layout.
		if (sceneVariant == 1) {
			layer2Images = new Image[] { sceneImages[6], sceneImages[7], sceneImages[8] };
		} else if (sceneVariant == 3) {
			layer2Images = new Image[] { sceneImages[3] };
		} else if (sceneVariant == 5) {
			layer2Images = new Image[] { sceneImages[3] };
		}
	}

	private void initLayer2s() {
		prepareLayer2();
		initLayerSet(layer2Images, 2);
	}

	private void prepareLayer4() {
		// Layer 4 images per layout.
		if (sceneVariant == 1) {
			layer4Images = new Image[] { sceneImages[9] };
		}
		if (sceneVariant == 3) {
			layer4Images = new Image[] { sceneImages[6], sceneImages[7] };
		}
		if (sceneVariant == 5) {
			layer4Images = new Image[] { sceneImages[5], sceneImages[6] };
		}
	}

	private void initLayer4s() {
		prepareLayer4();
		initLayerSet(layer4Images, 4);
	}

	private void prepareLayer6() {
		// Layer 6 images per layout.
		if (sceneVariant == 1) {
			layer6Images = new Image[] { sceneImages[10], sceneImages[11], sceneImages[12] };
		} else if (sceneVariant == 3) {
			layer6Images = new Image[] { sceneImages[10], sceneImages[11], sceneImages[12],
					sceneImages[13], sceneImages[14], sceneImages[15], sceneImages[16] };
		} else if (sceneVariant == 5) {
			layer6Images = new Image[] { sceneImages[7] };
		}
	}

	private void initLayer6s() {
		prepareLayer6();
		initLayerSet(layer6Images, 6);
	}

	private void prepareLayer7() {
		// Layout 5 has no layer 7 images.
		if (sceneVariant == 1) {
			layer7Images = new Image[] { sceneImages[13], sceneImages[14] };
		}
		if (sceneVariant == 3) {
			layer7Images = new Image[] { sceneImages[8] };
		}
	}

	private void initLayer7s() {
		prepareLayer7();
		initLayerSet(layer7Images, 7);
	}

	private void prepareLayer8() {
		// Layer 8 images per layout.
		if (sceneVariant == 1) {
			layer8Images = new Image[] { sceneImages[15] };
		} else if (sceneVariant == 3) {
			layer8Images = new Image[] { sceneImages[9] };
		} else if (sceneVariant == 5) {
			layer8Images = new Image[] { sceneImages[8] };
		}
	}

	private void initLayer8s() {
		prepareLayer8();
		initLayerSet(layer8Images, 8);
	}

	private void initLayer9s() {
		// Layer 9 reuses layer 8's images, so this must run after initLayer8s.
		initLayerSet(layer8Images, 9);
	}

	private void scrollLayer2() {
		scrollLayers(layer2Images, layer2X, layer2Index,
				layer2Range, 2, 3, 4);
	}

	private void scrollLayer4() {
		scrollLayers(layer4Images, layer4X, layer4Index,
				layer4Range, 4, 1, 4);
	}

	private void scrollLayer6() {
		scrollLayers(layer6Images, layer6X, layer6Index,
				layer6Range, 6, 2, 1);
	}

	private void scrollLayer7() {
		scrollLayers(layer7Images, layer7X, layer7Index,
				layer7Range, 7, 1, 1);
	}

	private void scrollLayer8() {
		// Layer 8 moves on its own in the menu scene and in layouts 1 and 5; in layout 3 it
		// follows the camera at three quarters.
		if (sceneType == 2) {
			scrollLayers(layer8Images, layer8X, layer8Index,
					layer8Range, 8, -1, -1);
		} else if (sceneVariant == 1) {
			scrollLayers(layer8Images, layer8X, layer8Index,
					layer8Range, 8, -1, -1);
		} else if (sceneVariant == 5) {
			scrollLayers(layer8Images, layer8X, layer8Index,
					layer8Range, 8, -1, -1);
		} else if (sceneVariant == 3) {
			scrollLayers(layer8Images, layer8X, layer8Index,
					layer8Range, 8, 3, 4);
		}
	}

	private void scrollLayer9() {
		scrollLayers(layer8Images, layer9X, layer9Index,
				layer9Range, 9, -1, -2);
	}

	public boolean isImageVisible(Image image, int x, int y) {
		// Visibility for a bottom-left anchored image: it must overlap the view horizontally, with
		// y not above the view top nor its top below the view bottom.
		if (image == null) {
			return false;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int screenW = Camera.viewWidth;
		int screenH = Camera.viewHeight;
		if (x + width >= 0 && x <= screenW) {
			if (y - height > screenH || y < 0) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void drawLayerSet(Graphics graphics, int[] xs, int[] indexes,
			Image[] images, int kind) {
		int length = xs.length;
		int index = 0;
		while (index < length) {
			int x = xs[index];
			int imageIndex = indexes[index];
			// Vertical offsets per kind: kind 6 and, in layout 5, kind 8 sit at the map bottom;
			// kind 8 in the menu sits at the view bottom; other kinds shift up by fixed amounts
			// per layout.
			int y = scrollY;
			if (kind == 6) {
				y += Camera.mapHeight;
			} else if (kind != 7) {
				if (kind == 8) {
					if (sceneType == 2) {
						y = Camera.viewHeight;
					} else if (sceneVariant == 5) {
						y += Camera.mapHeight;
					} else {
						y += 10;
					}
				} else if (kind == 9) {
					y -= 15;
				} else if (kind == 2) {
					if (sceneVariant == 5) {
						y -= 20;
					}
				} else if (kind == 3) {
					if (sceneVariant == 3) {
						y -= 25;
					} else if (sceneVariant == 5) {
						y -= 10;
					}
				} else if (kind == 4) {
					if (sceneVariant == 3) {
						y -= 25;
					} else if (sceneVariant == 5) {
						y -= 50;
					}
				}
			}
			// Off-screen tiles are skipped.
			if (isImageVisible(images[imageIndex], x, y)) {
				graphics.drawImage(images[imageIndex], x, y, GameCanvas.anchorBottomLeft);
			}
			index++;
		}
	}

	private void drawLayer2(Graphics graphics) {
		// Each layer scrolls before it is drawn, once per frame.
		scrollLayer2();
		drawLayerSet(graphics, layer2X, layer2Index,
				layer2Images, 2);
	}

	private void drawLayer3(Graphics graphics) {
		scrollLayer3();
		drawLayerSet(graphics, layer3X, layer3Index,
				layer3Images, 3);
	}

	private void drawLayer4(Graphics graphics) {
		scrollLayer4();
		drawLayerSet(graphics, layer4X, layer4Index,
				layer4Images, 4);
	}

	private void drawLayer6(Graphics graphics) {
		scrollLayer6();
		drawLayerSet(graphics, layer6X, layer6Index,
				layer6Images, 6);
	}

	private void drawLayerFront(Graphics graphics) {
		scrollFront();
		drawLayerSet(graphics, frontScrollX, frontIndexes,
				frontImages, 1);
	}

	private void drawLayer7(Graphics graphics) {
		scrollLayer7();
		drawLayerSet(graphics, layer7X, layer7Index,
				layer7Images, 7);
	}

	private void drawLayer8(Graphics graphics) {
		scrollLayer8();
		drawLayerSet(graphics, layer8X, layer8Index,
				layer8Images, 8);
	}

	private void drawLayer9(Graphics graphics) {
		scrollLayer9();
		drawLayerSet(graphics, layer9X, layer9Index,
				layer8Images, 9);
	}

	public static Image tintImage(int tint, Image image) {
		// Adds tint to every pixel with non-zero alpha and leaves transparent pixels at 0.
		// Example: opaque black plus -2013265920 gives alpha 0x87, and opaque white plus
		// 1711276032 overflows to alpha 0x65 with the colour kept.
		int width = image.getWidth();
		int height = image.getHeight();
		int count = width * height;
		int[] pixels = new int[count];
		int[] result = new int[count];
		try {
			// A failed read leaves the pixels transparent.
			image.getRGB(pixels, 0, width, 0, 0, width, height);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		int index = 0;
		while (index < count) {
			if (pixels[index] >> 24 != 0) {
				result[index] = pixels[index] + tint;
			}
			index++;
		}
		return Image.createRGBImage(result, width, height, true);
	}

	public static void loadSaveSlot(int stage) {
		// Sets the stage and, when records are enabled, loads the matching record.
		stageIndex = (byte) stage;
		if (recordEnabled) {
			loadRecord(toRecordId(stageIndex));
		}
	}

	public static void clipScreen(Graphics graphics) {
		// Resets the clip to the whole screen.
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static void lockEngine() {
		// Sets the pause flag once; repeated calls leave it set.
		if (GameCanvas.pauseShown) {
			return;
		}
		GameCanvas.pauseShown = true;
	}

	public static void unlockEngine() {
		if (!GameCanvas.pauseShown) {
			return;
		}
		GameCanvas.pauseShown = false;
	}

	private void updateIntro() {
		// At intro tick 24 the intro waits for a choice: confirm turns music on and plays the logo
		// cue, back continues with music off.
		if (sceneState == 4) {
			if (introPlayer.introTicks == 24) {
				if (!GameCanvas.isKeyPressedNow(32) && !GameCanvas.isKeyPressedNow(16)) {
					if (GameCanvas.isKeyPressedNow(64)) {
						introPlayer.introTicks = 25;
						musicOn = false;
					}
				} else {
					introPlayer.introTicks = 25;
					musicOn = true;
					playSoundCue(0);
				}
			}
			// quitFlag ends the intro, drops its images and moves on to the title screen.
			if (quitFlag) {
				sceneState = 1;
				introPlayer.images = null;
				System.gc();
			}
		} else if (sceneState == 3) {
			canvas.updateElements();
			// Mask 16 skips the cut scene and stops its music.
			if (GameCanvas.isKeyPressedNow(16)) {
				sceneState = 1;
				soundManager.stop();
			}
		} else if (sceneState == 1 && GameCanvas.anyKeyPressedNow()) {
			sceneState = 2;
		}
	}

	public void updateAll() {
		// Counts frames even while paused; paused frames only stop sound.
		frameTick++;
		if (GameCanvas.pauseShown) {
			updateSound();
			return;
		}
		updateAudioState();
		switch (sceneType) {
			case 0:
				updateIntro();
				break;
			case 1: // 加载屏幕
				// The bar rises 1 per frame while loading and 15 per frame after loadDone;
				// finishing at 40 gives 55, 70 and so on to 130, and the scene opens once it
				// reaches 120.
				if (loadProgress < 120) {
					if (loadDone) {
						loadProgress += 15;
					} else {
						loadProgress++;
					}
					// On the first frame of a load the hero is cleared and a loader thread starts,
					// calling updateLogic every 50 ms until loadDone is true.
					if (loadProgress == 1) {
						Element.hero = null;
						sleepMs(50);
						new Thread(new Runnable() {
							private final GamePlay gamePlay;

							{
								gamePlay = GamePlay.this;
							}

							public void run() {
								do {
									GamePlay.runLogic(gamePlay);
									GamePlay.sleepMs(50);
								} while (!GamePlay.loadDone);
							}
						}).start();
					}
				}
				// Opens the loaded scene only after both loading and the bar are complete.
				if (loadDone && loadProgress >= 120) {
					frameTick = 0;
					setScene(currentScene);
				}
				break;
			case 2:
				canvas.updateElements();
				break;
			case 5: // 游戏画面
				if (dialogActive) {
					processDialog();
				}
				// In mode 2 the time drops by 10 each second and running out opens the game over
				// menu.
				if (dialogMode == 2) {
					if (checkTimer() && !menuOpen) {
						timeLeft -= 10;
						if (timeLeft <= 0) {
							timeLeft = 0;
							menuOpen = true;
							menuMode = 12;
							resetMenuWidgets();
						}
					}
				} else if ((dialogMode == 3 || dialogMode == 4) && checkTimer() && !menuOpen) {
					timeLeft -= 10;
					if (timeLeft <= 0) {
						System.out.println(new StringBuffer()
								.append("scp=")
								.append(storyStep)
								.toString());
						timeLeft = 0;
						dialogMode = 0;
						if (storyStep == 17) {
							showDialog(StoryData.TIMEOUT_17);
						} else if (storyStep == 19) {
							showDialog(StoryData.TIMEOUT_19);
						} else if (storyStep == 36) {
							showDialog(StoryData.TIMEOUT_36);
						} else if (storyStep == 38) {
							dialogMode = 0;
							Element.enemyGeneral.setMode((byte) 0);
							Element.enemyGeneral.posX = 894;
							Element.enemyGeneral.posY = 85;
							Element.regroup();
							showDialog(StoryData.TIMEOUT_38);
						} else if (storyStep == 40) {
							dialogMode = 0;
							Element.enemyGeneral.setMode((byte) 0);
							Element.enemyGeneral.posX = 98;
							Element.enemyGeneral.posY = 83;
							Element.raider.die();
							showDialog(StoryData.TIMEOUT_40);
						} else {
							menuOpen = true;
							menuMode = 13;
						}
					}
					// Counts timer ticks here, so with animInterval 5 a wave spawns every sixth
					// tick while no menu or dialog is shown.
					animTimer++;
					if (animTimer > animInterval) {
						animTimer = 0;
						if (!menuOpen && !dialogActive && !dialogVisible) {
							Element.spawnWave();
						}
					}
					// A raider stuck for more than twice animInterval ticks is moved back to the
					// spawn point with 400 life.
					if (dialogMode == 4) {
						if (Element.raider.isStuck()) {
							holdTimer++;
						}
						if (holdTimer > animInterval * 2) {
							if (Element.raider.isStuck()) {
								Element.raider.setAction(0, false);
								Element.raider.posX = Element.spawnPoint.posX;
								Element.raider.posY = Element.spawnPoint.posY;
								Element.raider.returning = true;
								Element.raider.life = 400;
							}
							holdTimer = 0;
						}
					}
				}
				// Build placement: a pending flip moves the cursor and camera to the current area;
				// keys 8 and 4 cycle areas; mask 16 builds there.
				if (menuOpen && menuMode == 11) {
					if (pageFlip) {
						selectedUnit = Element.getBuildArea(pageIndex);
						if (Element.buildCursor == null) {
							System.out.println("error 1");
						}
						if (selectedUnit == null) {
							System.out.println("error  2");
						}
						Element.buildCursor.posX = selectedUnit.posX;
						Element.buildCursor.posY = selectedUnit.posY;
						Camera.focusOn(selectedUnit, true);
						pageFlip = false;
					} else if (GameCanvas.isKeyPressedNow(8)) {
						pageFlip = true;
						pageIndex++;
						if (pageIndex > Element.buildAreaCount - 1) {
							pageIndex = 0;
						}
					} else if (GameCanvas.isKeyPressedNow(4)) {
						pageFlip = true;
						pageIndex--;
						System.out.println(new StringBuffer()
								.append("build area=")
								.append(Element.buildAreaCount)
								.toString());
						if (pageIndex < 0) {
							pageIndex = Element.buildAreaCount - 1;
						}
					} else if (GameCanvas.isKeyPressedNow(16)) {
						menuOpen = false;
						GameCanvas.clearKeys();
						savedCursor = cursorIndex;
						Camera.focusOn(Element.hero, true);
						// A free area gets a new unit offset down by the spawn parameters;
						// soldiers get 300 life and type 9 gets 300 life and 200 power.
						int[] spawn = getSpawnParams();
						if (selectedUnit.getOccupant() == null) {
							Element newElement = GameCanvas.spawnElement(
									spawn[0],
									spawn[2],
									Element.buildCursor.posX,
									Element.buildCursor.posY + spawn[1],
									false, 0);
							selectedUnit.setOccupant(newElement);
							if (newElement.isSoldier()) {
								newElement.life = 300;
							} else if (newElement.type == 9) {
								newElement.life = 300;
								newElement.power = 200;
							}
							menuOpen = false;
							GameCanvas.clearKeys();
							menuMode = 0;
							Element.resumeAll();
						} else {
							menuOpen = false;
							GameCanvas.clearKeys();
							menuMode = 0;
							// A taken area shows a timed message instead.
							showMessageSetup(texts[StoryData.AREA_TAKEN_TEXT]);
							Element.resumeAll();
						}
						selectedUnit = null;
					}
				}
				canvas.updateElements();
				break;
		}
		tick++;
	}

	private int[] getSpawnParams() {
		// Returns {kind, y offset, variant}: cursor 0 builds kind 14, or 15 in layout 5, 23 pixels
		// lower; cursor 1 builds kind 9.
		int kind = 0;
		int offsetY = 0;
		int variant = 0;
		if (savedCursor == 0) {
			kind = 14;
			variant = 0;
			if (sceneVariant == 5) {
				kind = 15;
				variant = 0;
			}
			offsetY = 23;
		} else if (savedCursor == 1) {
			kind = 9;
			variant = 0;
		}
		return new int[] { kind, offsetY, variant };
	}

	public static void resetSelection() {
		// -1 marks no pointer position.
		pointerX = -1;
		pointerY = -1;
	}

	private static void setHeldFlag(int x, int y) {
		// Returns at once when key input is off and does nothing otherwise.
		if (!GameCanvas.keyInputEnabled) {
			return;
		}
	}

	public static void sleepMs(int millis) {
		// Collects garbage before sleeping so the pause also frees memory.
		System.gc();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException interrupted) {
			GameCanvas.logMessage("releasePage  sleep error");
			interrupted.printStackTrace();
		}
	}

	public static void updateSound() {
		if (soundManager != null) {
			soundManager.stop();
		}
	}

	public static void updateAudioState() {
		// Chooses the music cue for the scene; while the manager's state is not 400 the cue is
		// played again.
		if (musicOn) {
			int target = -1;
			if (sceneType == 0) {
				// The intro plays its cue from updateIntro, so it is not chosen here.
				if (sceneState == 4) {
					return;
				}
				if (sceneState == 3) {
					target = 3;
				} else {
					target = 1;
				}
			} else if (sceneType == 2) {
				target = 1;
			} else if (sceneType == 5) {
				if (sceneVariant == 0) {
					target = 4;
				} else if (sceneVariant == 5) {
					target = 5;
				} else {
					target = 2;
				}
			}
			if (target != -1 && soundManager != null && soundManager.getState() != 400) {
				System.out.println(soundManager.getState());
				GamePlay.playSoundCue(target);
			}
		} else if (soundManager != null && soundManager.getState() == 400) {
			soundManager.stop();
		}
	}

	public static int toRecordId(int stage) {
		// Record id is the stage minus 2, so stage 15 maps to 13.
		return stage - 3 + 1;
	}

	public static synchronized void initRecordStore() {
		try {
			// Creates the store if needed and adds 13 empty records whenever it holds fewer than
			// 13.
			RecordStore store = RecordStore.openRecordStore("lianpo_reacord", true);
			int numRecords = store.getNumRecords();
			if (numRecords == 0 || numRecords < 13) {
				int index = 0;
				while (index < 13) {
					store.addRecord((byte[]) null, 0, 0);
					index++;
				}
			}
			store.closeRecordStore();
		} catch (Exception exception) {
			GameCanvas.logMessage("initRecord() error");
			exception.printStackTrace();
		}
	}

	public static synchronized boolean hasRecord(int recordId) {
		boolean exists = false;
		try {
			RecordStore store = RecordStore.openRecordStore("lianpo_reacord", false);
			// A record exists when its size is not zero; any failure counts as none.
			exists = store.getRecordSize(recordId) != 0;
			store.closeRecordStore();
		} catch (Exception exception) {
		}
		return exists;
	}

	public static void loadLock() {
		try {
			// Record 1 holds the number of rows and columns as ints followed by the flags row by
			// row.
			RecordStore store = RecordStore.openRecordStore("lianpo_lock1", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream dataStream = new DataInputStream(byteStream);
				int rows = dataStream.readInt();
				int columns = dataStream.readInt();
				dataStream.close();
				byteStream.close();
				int row;
				int column;
				for (row = 0; row < rows; row++) {
					for (column = 0; column < columns; column++) {
						unlocked[row][column] = dataStream.readBoolean();
					}
				}
			}
			store.closeRecordStore();
		} catch (IOException exception) {
			exception.printStackTrace();
		} catch (RecordStoreFullException exception) {
			exception.printStackTrace();
		} catch (RecordStoreNotFoundException exception) {
			exception.printStackTrace();
		} catch (RecordStoreException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Writes the whole grid as rows, columns and flags, adding record 1 the first time and
	 * replacing it later.
	 */
	public static void saveLock() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("lianpo_lock1", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			int rows = unlocked.length;
			int columns = unlocked[0].length;
			dataStream.writeInt(rows);
			dataStream.writeInt(columns);
			int row;
			int column;
			for (row = 0; row < rows; row++) {
				for (column = 0; column < columns; column++) {
					dataStream.writeBoolean(unlocked[row][column]);
				}
			}
			byte[] bytes = byteStream.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			dataStream.flush();
			dataStream.close();
			byteStream.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		} catch (RecordStoreFullException exception) {
			exception.printStackTrace();
		} catch (RecordStoreNotFoundException exception) {
			exception.printStackTrace();
		} catch (RecordStoreException exception) {
			exception.printStackTrace();
		} finally {
			// The store is closed in every case, also after a failed write.
			closeStore(store);
		}
	}

	/**
	 * Closes the store a save opened, whether or not the save went through.
	 */
	private static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException exception) {
			exception.printStackTrace();
		}
	}

	public static synchronized void saveRecord(int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("lianpo_reacord", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			// Record 12 holds the two flags; record 13 holds stage, scene data length and bytes,
			// soldier count, slot, horse type and horse level.
			switch (recordId) {
				case 12:
					dataStream.writeBoolean(recordDirty);
					dataStream.writeBoolean(recordEnabled);
					break;
				case 13:
					// Element positions are stored into the scene data before it is written.
					GameCanvas.saveElementPositions();
					dataStream.writeByte(stageIndex);
					horseLevel = 0;
					// Horse level 1 is saved while the hero is of type 29.
					if (Element.hero.type == 29) {
						horseLevel = 1;
					}
					dataStream.writeInt(GameCanvas.sceneData.length);
					dataStream.write(GameCanvas.sceneData);
					dataStream.writeInt(Element.soldierCount);
					dataStream.writeInt(saveSlot);
					dataStream.writeInt(horseType);
					dataStream.writeInt(horseLevel);
					break;
			}
			byte[] bytes = byteStream.toByteArray();
			// Replaces an existing record, so initRecordStore must have created it.
			store.setRecord(recordId, bytes, 0, bytes.length);
			dataStream.flush();
			dataStream.close();
			byteStream.close();
		} catch (Exception exception) {
			GameCanvas.logMessage(new StringBuffer()
					.append("type: ")
					.append(recordId)
					.toString());
			GameCanvas.logMessage(new StringBuffer()
					.append("writeRecord has error:")
					.append(exception)
					.toString());
			exception.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	public static synchronized boolean loadRecord(int recordId) {
		boolean loaded = false;
		try {
			RecordStore store = RecordStore.openRecordStore("lianpo_reacord", false);
			// Asked of the open handle: a host that does not count opens and closes would find
			// it closed after hasRecord's own open and close of the same store.
			if (store.getRecordSize(recordId) != 0) {
				byte[] record = store.getRecord(recordId);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream dataStream = new DataInputStream(byteStream);
				switch (recordId) {
					// Only record 13 is decoded; other records are opened and closed without
					// reading fields.
					case 13:
						stageIndex = dataStream.readByte();
						int dataLength = dataStream.readInt();
						savedScene = null;
						// A length of zero or less leaves savedScene null, and the loaded flag is
						// left unchanged in that case.
						if (dataLength > 0) {
							savedScene = new byte[dataLength];
							dataStream.read(savedScene, 0, dataLength);
							savedSceneLoaded = true;
						}
						Element.soldierCount = dataStream.readInt();
						saveSlot = dataStream.readInt();
						horseType = dataStream.readInt();
						horseLevel = dataStream.readInt();
						// Horse types 1 to 3 restore the matching name; other values leave the
						// name as it was.
						if (horseType == 1) {
							horseName = "普通军马";
						} else if (horseType == 2) {
							horseName = "迅捷军马";
						} else if (horseType == 3) {
							horseName = "玉兔赛风驹";
						}
						break;
				}
				dataStream.close();
			} else {
				System.out.println(new StringBuffer()
						.append("loadRecord has null!  type: ")
						.append(recordId)
						.toString());
			}
			store.closeRecordStore();
		} catch (Exception exception) {
			System.out.println(new StringBuffer()
					.append("loadRecord has error:")
					.append(exception)
					.toString());
			System.out.println(new StringBuffer()
					.append("type: ")
					.append(recordId)
					.toString());
		}
		return loaded;
	}

	public void showDialog(int[] ids) {
		// A new script is ignored while one is running.
		if (dialogActive) {
			return;
		}
		String[] lines = new String[ids.length];
		int index = 0;
		while (index < lines.length) {
			lines[index] = texts[ids[index]];
			index++;
		}
		Element element = Element.getControlled();
		// The controlled unit stops so it does not walk during the script.
		if (element != null) {
			element.stand();
		}
		dialogActive = true;
		dialogLines = lines;
		dialogIndex = 0;
		dialogTokens = null;
	}

	private String[] splitOnce(String text, String separator) {
		// A line starting with "EOF" gives null.
		if (text.startsWith("EOF")) {
			return null;
		}
		String[] result = null;
		int separatorIndex = text.indexOf(separator);
		// Splits at the first separator into the part before and the part after it.
		String head = text.substring(0, separatorIndex);
		String tail = text.substring(separatorIndex + 1, text.length());
		result = new String[] { head, tail };
		return result;
	}

	private int countPipes(String text) {
		int count = 0;
		char[] chars = text.toCharArray();
		int index = 0;
		while (index < chars.length) {
			if (chars[index] == '|') {
				count++;
			}
			index++;
		}
		return count;
	}

	private String[] splitPipes(String text) {
		// One token per '|', so text after the last '|' is dropped: "0|talk|hi|" gives "0", "talk"
		// and "hi".
		int pipeCount = countPipes(text);
		dialogTokenCount = pipeCount;
		String[] tokens = new String[pipeCount];
		String[] parts = (String[]) null;
		int index = 0;
		while (index < pipeCount) {
			parts = splitOnce(text, "|");
			tokens[index] = parts[0];
			text = parts[1];
			index++;
		}
		return tokens;
	}

	private void endDialog() {
		// Overlay images stay at story step 27 and are dropped otherwise.
		dialogActive = false;
		dialogIndex = 0;
		if (storyStep != 27) {
			overlayImages = null;
		}
	}

	private Element getUnitByType(int type) {
		// Maps the speaker id of a script line to a unit: 0 hero, 2 guard, 8 minister, 6 ally, 21
		// and 24 enemy general, 22 spawn point, 26 raider; other ids are looked up by type.
		if (type == 0) {
			return Element.hero;
		}
		if (type == 2) {
			return Element.guard;
		}
		if (type == 3 || type == 4 || type == 5) {
			return Element.findByType(type);
		}
		if (type == 26) {
			return Element.raider;
		}
		if (type == 8) {
			return Element.minister;
		}
		if (type == 6) {
			return Element.ally;
		}
		if (type == 21 || type == 24) {
			return Element.enemyGeneral;
		}
		if (type == 22) {
			return Element.spawnPoint;
		}
		return Element.findByType(type);
	}

	private void processDialog() {
		int argument;
		// A new line is parsed and its command started once; commands that take time keep
		// dialogBusy set and are polled below.
		if (!dialogBusy) {
			dialogBusy = true;
			dialogTokens = null;
			dialogTokens = splitPipes(dialogLines[dialogIndex]);
			speakerId = Integer.parseInt(dialogTokens[0]);
			speakerUnit = getUnitByType(speakerId);
			mapSpeaker(speakerId);
			if (dialogTokens != null || speakerUnit != null) {
				int index;
				// The first token is the speaker id and the second the command; "talk" shows the
				// third token and waits for the player in updateDialogInput.
				if (dialogTokens[1].endsWith("talk")) {
					showMessage(dialogTokens[2]);
				} else if (dialogTokens[1].endsWith("setindex")) {
					frameTick = Integer.parseInt(dialogTokens[2]);
					nextDialogLine();
				} else if (dialogTokens[1].endsWith("showtxt")) {
					// "showtxt" shows a text by id in story mode, and "showstage" also starts the
					// caption fade.
					talkMode = true;
					argument = Integer.parseInt(dialogTokens[2]);
					showMessage(texts[argument]);
				} else if (dialogTokens[1].endsWith("showstage")) {
					talkMode = true;
					showStage = true;
					dialogPhase = 1;
					argument = Integer.parseInt(dialogTokens[2]);
					showMessage(texts[argument]);
				} else if (dialogTokens[1].endsWith("progress")) {
					storyStep = Integer.parseInt(dialogTokens[2]);
					nextDialogLine();
				} else if (dialogTokens[1].endsWith("changelevel")) {
					nextLevel = Integer.parseInt(dialogTokens[2]);
					levelChangePending = true;
					nextDialogLine();
				} else if (dialogTokens[1].equals("walk")) {
					speakerUnit.startWalk();
					walkTargetX = Integer.parseInt(dialogTokens[2]);
					walkTargetY = Integer.parseInt(dialogTokens[3]);
					if (walkTargetY > speakerUnit.posY) {
						speakerUnit.speedY = 2;
					} else if (walkTargetY < speakerUnit.posY) {
						speakerUnit.speedY = -2;
					}
				} else if (dialogTokens[1].equals("flip")) {
					// Speaker id 100 flips all units at once.
					if (speakerId == 100) {
						Element.flipAll();
					} else {
						speakerUnit.setFlip(!speakerUnit.isFlipped());
					}
					nextDialogLine();
				} else if (dialogTokens[1].equals("action")) {
					argument = Integer.parseInt(dialogTokens[2]);
					speakerUnit.setAction(argument, true);
					actionValue = Integer.parseInt(dialogTokens[3]);
				} else if (dialogTokens[1].equals("hide")) {
					// "hide" hides each listed part on the hero, not on the speaker.
					index = 2;
					while (index < dialogTokenCount) {
						argument = Integer.parseInt(dialogTokens[index]);
						System.out.println(new StringBuffer()
								.append("picid=")
								.append(argument)
								.toString());
						Element.hero.hidePart(argument);
						index++;
					}
					nextDialogLine();
				} else if (dialogTokens[1].equals("show")) {
					index = 2;
					while (index < dialogTokenCount) {
						argument = Integer.parseInt(dialogTokens[index]);
						speakerUnit.showPart(argument);
						index++;
					}
					nextDialogLine();
				} else if (dialogTokens[1].equals("moveto")) {
					argument = Integer.parseInt(dialogTokens[2]);
					index = Integer.parseInt(dialogTokens[3]);
					speakerUnit.posX = argument;
					speakerUnit.posY = index;
					nextDialogLine();
				} else if (dialogTokens[1].equals("camto")) {
					Camera.focusOn(speakerUnit, true);
					nextDialogLine();
				} else if (dialogTokens[1].equals("callhorse")) {
					if (speakerUnit.type == 1) {
						waitTicks = 10;
					}
				} else if (dialogTokens[1].equals("wait")) {
					waitTicks = Integer.parseInt(dialogTokens[2]);
				} else if (dialogTokens[1].equals("alldisalive")) {
					Element.disableAll();
					nextDialogLine();
				} else if (dialogTokens[1].equals("allalive")) {
					Element.enableAll();
					nextDialogLine();
				} else if (dialogTokens[1].equals("property")) {
					dialogMode = Integer.parseInt(dialogTokens[2]);
					resetScore();
					nextDialogLine();
				} else if (dialogTokens[1].equals("callhourse")) {
					Element.horseCalled = true;
					Element.horseReady = false;
				} else if (dialogTokens[1].equals("gamewin")) {
					menuOpen = true;
					menuMode = 13;
					nextDialogLine();
				} else if (dialogTokens[1].equals("faceright")) {
					speakerUnit.setFlip(false);
					nextDialogLine();
				} else if (dialogTokens[1].equals("faceleft")) {
					speakerUnit.setFlip(true);
					nextDialogLine();
				} else if (dialogTokens[1].equals("movetoHero")) {
					speakerUnit.posX = Element.hero.posX;
					speakerUnit.posY = Element.hero.posY;
					nextDialogLine();
				} else if (dialogTokens[1].equals("runon")) {
					speakerUnit.setAction(2, false);
				} else if (dialogTokens[1].equals("bulletscreen")) {
					index = 0;
					while (index < 20) {
						argument = GameCanvas.randomInt(0, GameCanvas.screenWidth);
						int randomY = GameCanvas.randomInt(0, GameCanvas.centerY
								/ 2);
						addEffect(argument + Camera.viewX, randomY + Camera.viewY);
						index++;
					}
					nextDialogLine();
				} else if (dialogTokens[1].equals("clearstory")) {
					// "clearstory" drops overlays and lays out the story panel again, centred.
					overlayImages = null;
					layoutStory();
					frameTick = 0;
					panelTop = (GameCanvas.screenHeight - textBlockHeight - 5) / 2;
					nextDialogLine();
				} else if (dialogTokens[1].equals("gethorse")) {
					horseType = 1;
					horseName = "普通军马";
					nextDialogLine();
				} else if (dialogTokens[1].equals("unlock")) {
					markUnlocked(Integer.parseInt(dialogTokens[2]),
							Integer.parseInt(dialogTokens[3]));
					nextDialogLine();
				}
			} else {
				endDialog();
			}
		} else {
			if (dialogTokens == null) {
				return;
			}
			if (dialogTokens[1].equals("walk") || dialogTokens[1].equals("runto")) {
				// A unit within one step of the target snaps to it and stops on that axis; the
				// line ends when both speeds are zero.
				if (Math.abs(speakerUnit.posX - walkTargetX) < Math.abs(speakerUnit.speedX)) {
					speakerUnit.speedX = 0;
					speakerUnit.posX = walkTargetX;
				}
				if (Math.abs(speakerUnit.posY - walkTargetY) < Math.abs(speakerUnit.speedY)) {
					speakerUnit.speedY = 0;
					speakerUnit.posY = walkTargetY;
				}
				if (speakerUnit.speedX == 0 && speakerUnit.speedY == 0) {
					speakerUnit.stand();
					nextDialogLine();
				}
			} else if (dialogTokens[1].equals("callhorse")) {
				// "callhorse" waits 10 ticks, set only when the speaker is type 1, then calls the
				// horse.
				if (waitTicks > 0) {
					waitTicks--;
					if (waitTicks == 0) {
						Element.horseCalled = true;
						Element.horseReady = false;
						nextDialogLine();
					}
				}
			} else if (dialogTokens[1].equals("wait") && waitTicks > 0) {
				waitTicks--;
				if (waitTicks == 0) {
					nextDialogLine();
				}
			}
		}
	}

	private void layoutStory() {
		// The panel is inset 37 pixels on each side: on a 240-pixel screen it spans 37 to 203, 166
		// wide.
		int bottomPad = 4;
		int panelGap = 5;
		if (currentScene == 2) {
			bottomPad = 4;
			panelGap = 40;
		}
		panelLeft = 2;
		panelWidth = GameCanvas.screenWidth - (panelLeft << 1);
		int gap = 35;
		panelLeft += gap;
		panelWidth -= 2 * gap;
		// The message panel is four lines high and the story block six lines.
		panelHeight = textRenderer.getLineHeight() * bottomPad;
		textBlockHeight = textRenderer.getLineHeight() * 6;
		// Without overlay art the story block is centred; with art it sits near the bottom across
		// the full width.
		if (overlayImages == null) {
			panelTop = (GameCanvas.screenHeight - textBlockHeight - panelGap) / 2;
		} else {
			panelTop = GameCanvas.screenHeight - textBlockHeight - panelGap
					- textRenderer.getLineHeight();
			panelLeft = 2;
			panelTop += textRenderer.getLineHeight() + 5;
			panelWidth = GameCanvas.screenWidth - (panelLeft << 1);
		}
		// The message panel sits panelGap above the bottom.
		dialogTop = GameCanvas.screenHeight - panelHeight - panelGap;
	}

	private void drawOutline(Graphics graphics, int x, int y, int w, int h,
			int thickness) {
		// Draws the rectangle grown by thickness on every side.
		graphics.drawRect(x - thickness, y - thickness, w + (thickness << 1),
				h + (thickness << 1));
	}

	// Full-screen stage caption that fades in and out by stacking the dark overlay.
	private void drawMessageText(Graphics graphics, String text) {
		// Outside caption mode the fade state is reset.
		if (!showStage) {
			dialogPosition = 0;
			dialogPhase = 0;
		}
		if (dialogPhase != 0) {
			if (!showStage) {
				return;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			clipScreen(graphics);
			graphics.setColor(16777215);
			textRenderer.setClipRegion(true, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			textRenderer.drawWrapped(graphics, text, 0, 0,
					GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.anchorCenter);
			// Each stacked copy of the dark overlay darkens the caption, so fewer copies show it
			// brighter.
			if (dialogPosition >= 0) {
				for (int index = 0; index < dialogPosition; index++) {
					graphics.drawImage(sceneBuffer, 0, 0, 0);
				}
			}
			// Phase 1 removes a copy every other frame from 6 down to 0, phase 3 holds about 19
			// frames, and phase 2 adds copies back to 6 and then ends the line.
			if (dialogPhase == 1) {
				if (frameTick % 2 == 0) {
					dialogPosition--;
				}
				if (dialogPosition <= 0) {
					dialogPhase = 3;
				}
			} else if (dialogPhase == 3) {
				dialogPosition--;
				if (dialogPosition < -18) {
					dialogPosition = 0;
					dialogPhase = 2;
				}
			} else if (dialogPhase == 2) {
				if (frameTick % 2 == 0) {
					dialogPosition++;
				}
				if (dialogPosition == 6) {
					dialogPhase = 0;
					showStage = false;
					nextDialogLine();
				}
			}
		} else {
			dialogPosition = 0;
		}
	}

	private void drawDialog(Graphics graphics) {
		// Overlay art shows only for a visible, running story text with overlays loaded.
		if (!dialogVisible) {
			return;
		} else if (!dialogActive) {
			return;
		} else if (!talkMode) {
			return;
		} else if (overlayImages == null) {
			return;
		}
		clipScreen(graphics);
		int imageIndex = 0;
		// At story step 21 the second image shows once the text has been paged at least twice.
		if (storyStep == 21 && textBaseY - textY >= lineHeight << 1) {
			imageIndex = 1;
		}
		graphics.drawImage(overlayImages[imageIndex], GameCanvas.centerX,
				(GameCanvas.screenHeight - textBlockHeight - overlayImages[0]
						.getHeight()) / 2, 17);
	}

	public void drawPanel(Graphics graphics) {
		// The panel shows while a message is visible or a timed message runs.
		if (!dialogVisible && messageTimer <= 0) {
			return;
		}
		int panelYLocal = GamePlay.dialogTop;
		int panelHeightLocal = panelHeight;
		// Story and horse modes use the taller story block.
		if (talkMode || horseSelectMode) {
			panelYLocal = panelTop;
			panelHeightLocal = textBlockHeight;
		}
		// In play with no menu the panel is a dimmed box with two outlines; otherwise the banner
		// panel is used.
		if (!talkMode && !menuOpen) {
			graphics.setClip(panelLeft, panelYLocal,
					panelWidth, panelHeightLocal);
			graphics.drawImage(sceneBuffer, 0, 0, 0);
			graphics.setClip(panelLeft - 5, panelYLocal - 5,
					panelWidth + 10,
					panelHeightLocal + 10);
			graphics.setColor(11639138);
			drawOutline(graphics, panelLeft, panelYLocal,
					panelWidth,
					panelHeightLocal, 0);
			graphics.setColor(8412475);
			drawOutline(graphics, panelLeft, panelYLocal,
					panelWidth,
					panelHeightLocal, 2);
		} else {
			int imageX = (GameCanvas.screenWidth - bannerPanel.getWidth()) / 2;
			int imageY = (GameCanvas.screenHeight - bannerPanel.getHeight()) / 2;
			int width = bannerPanel.getWidth();
			int height = bannerPanel.getHeight();
			graphics.setClip(imageX, imageY, width, height);
			graphics.setColor(0);
			// The banner panel is drawn only when no overlay art is shown.
			if (overlayImages == null) {
				graphics.fillRect(imageX + 7, imageY + 45, width - 14,
						height - 90);
				graphics.drawImage(bannerPanel, imageX, imageY,
						GameCanvas.anchorTopLeft);
			}
		}
	}

	private void showMessageSetup(String text) {
		// A timed message lasts 30 frames and pages two lines at a time.
		messageTimer = 30;
		int visibleLines = 2;
		currentText = text;
		int lineCount = textRenderer.wrapLines(currentText,
				panelWidth - 20).length;
		int lineSize = textRenderer.getLineHeight()
				+ textRenderer.getLineSpacing();
		textHeight = lineCount * lineSize;
		textY = dialogTop + textRenderer.getLineHeight()
				+ textRenderer.getLineHeight() / 4;
		textBaseY = textY;
		lineHeight = lineSize * visibleLines;
	}

	public void showMessage(String text) {
		// Lines per page: 2 in play, 3 in the menu scene, 5 in story and horse modes.
		int lineFactor = 2;
		if (currentScene == 2) {
			lineFactor = 3;
		}
		if (talkMode || horseSelectMode) {
			lineFactor = 5;
		}
		int baseY = GamePlay.dialogTop;
		int baseH = panelHeight;
		if (talkMode || horseSelectMode) {
			baseY = panelTop;
			int baseW = textBlockHeight;
		}
		dialogVisible = true;
		currentText = text;
		int lineCount = textRenderer.wrapLines(currentText,
				panelWidth - 20).length;
		textRenderer.clearCache();
		int lineSize = textRenderer.getLineHeight()
				+ textRenderer.getLineSpacing();
		textHeight = lineCount * lineSize;
		// Outside story mode the text starts one line lower, below the speaker name.
		if (!talkMode) {
			baseY += textRenderer.getLineHeight();
		}
		textY = baseY + textRenderer.getLineHeight() / 4;
		textBaseY = textY;
		// lineHeight is one page: with a 20-pixel line and two lines per page, each key press
		// scrolls 40 pixels.
		lineHeight = lineSize * lineFactor;
	}

	private void drawMessageSpeaker(Graphics graphics) {
		clipScreen(graphics);
		if (!dialogVisible && messageTimer <= 0) {
			return;
		}
		// The text is clipped to one page from the first line.
		textRenderer.setClipRegion(true, 0, textBaseY,
				GameCanvas.screenWidth, lineHeight + 10);
		if (showStage) {
			drawMessageText(graphics, currentText);
		} else {
			int labelOffset = -20 + textRenderer.getLineHeight() / 2;
			textRenderer.enableShadow();
			textRenderer.enableShadow();
			// Outside story mode the speaker name is drawn above the text.
			if (!talkMode) {
				textRenderer.setClipRegion(true, 0, textBaseY + labelOffset,
						GameCanvas.screenWidth,
						lineHeight + 10);
				String spacer = " ";
				String speakerName;
				if (speakerId == 0) {
					speakerName = "廉颇:";
				} else if (speakerId == 1) {
					speakerName = "赵王:";
				} else if (speakerId == 2) {
					speakerName = "女侍卫:";
				} else if (speakerId == 8) {
					speakerName = "蔺相如:";
				} else if (speakerId == 6) {
					speakerName = "赵奢:";
				} else if (speakerId == 10) {
					speakerName = "秦昭王:";
				} else if (speakerId == 21) {
					speakerName = "王龁:";
				} else if (speakerId == 24) {
					speakerName = "栗腹:";
				} else if (speakerId == 11) {
					speakerName = "游戏提示:";
				} else {
					speakerName = "敌将:";
				}
				textRenderer.drawText(graphics, speakerName, panelLeft + 10, textBaseY
						+ labelOffset, 20);
			}
			textRenderer.setClipRegion(true, 0, textBaseY,
					GameCanvas.screenWidth, lineHeight + 10);
			int textX = 10;
			if (talkMode) {
				textX = 20;
			}
			// Story text has 20-pixel side margins and messages 10.
			textRenderer.drawWrapped(graphics, currentText, panelLeft + textX,
					textY, panelWidth - 2 * textX, 2500, 20);
			textRenderer.disableShadow();
			graphics.setColor(16777215);
		}
		textRenderer.setClipRegion(false, 0, textBaseY,
				GameCanvas.screenWidth, lineHeight);
	}

	public void nextDialogLine() {
		// Clears the per-line state; passing the last line ends the script.
		waitTicks = 0;
		dialogIndex++;
		dialogBusy = false;
		actionValue = 0;
		if (dialogIndex >= dialogLines.length) {
			endDialog();
		}
	}

	private int mapSpeaker(int speaker) {
		// Sets the portrait slot for the speaker; ids without a portrait give -1.
		if (speaker == 0) {
			choiceIndex = 2;
			return 2;
		}
		if (speaker == 2) {
			choiceIndex = 4;
			return choiceIndex;
		}
		if (speaker == 6) {
			choiceIndex = 3;
			return choiceIndex;
		}
		if (speaker == 8) {
			choiceIndex = 5;
			return choiceIndex;
		}
		if (speaker == 21) {
			choiceIndex = 1;
			return choiceIndex;
		}
		if (speaker == 24) {
			choiceIndex = 0;
			return choiceIndex;
		}
		choiceIndex = -1;
		return -1;
	}

	private void updateDialogInput() {
		if (!dialogVisible && messageTimer <= 0) {
			return;
		}
		// A timed message only counts down and takes no keys; opening a menu cuts it short.
		if (messageTimer > 0) {
			messageTimer--;
			if (messageTimer <= 0) {
				return;
			}
			if (menuOpen) {
				messageTimer = 0;
			}
			return;
		}
		// In horse mode confirm picks by cursor (0 gives type 2, otherwise type 3) and back
		// reopens the choice menu.
		if (horseSelectMode) {
			if (!GameCanvas.isKeyPressedNow(16) && !GameCanvas.isKeyPressedNow(32)) {
				if (GameCanvas.isKeyPressedNow(64)) {
					dialogVisible = false;
					talkMode = false;
					showStage = false;
					dialogPhase = 0;
					horseSelectMode = false;
					choiceIndex = -1;
					cursorIndex = 0;
					menuOpen = true;
					menuMode = 15;
				}
			} else {
				dialogVisible = false;
				talkMode = false;
				showStage = false;
				dialogPhase = 0;
				horseSelectMode = false;
				menuMode = 0;
				choiceIndex = -1;
				if (cursorIndex == 0) {
					horseName = "迅捷军马";
					horseType = 2;
				} else {
					horseName = "玉兔赛风驹";
					horseType = 3;
				}
				System.out.println(horseName);
				cursorIndex = 0;
			}
		} else if (GameCanvas.isKeyPressedNow(16) || GameCanvas.isKeyPressedNow(8)) {
			textY -= lineHeight;
			if (textBaseY - textY >= textHeight) {
				if (dialogActive) {
					nextDialogLine();
				}
				if (talkMode) {
					frameTick = 0;
				}
				dialogVisible = false;
				talkMode = false;
				showStage = false;
				dialogPhase = 0;
				choiceIndex = -1;
			}
			GameCanvas.clearKeys();
		}
	}

	private boolean checkTimer() {
		// The first call starts the window; a call made a full interval later returns true and
		// starts a new window.
		if (timerReset) {
			lastTimeStamp = System.currentTimeMillis();
			timerReset = false;
		}
		nowTimeStamp = System.currentTimeMillis();
		if (nowTimeStamp - lastTimeStamp >= timerInterval) {
			timerReset = true;
			return true;
		}
		return false;
	}

	public static void playSoundCue(int cue) {
		// With music off no cue plays; otherwise the current cue is stopped first.
		if (!musicOn) {
			return;
		}
		soundManager.stop();
		switch (cue) {
			// Cues 0 and 3 play once; 1, 2, 4 and 5 are played with -1.
			case 0:
				soundManager.play(cue, 1);
				break;
			case 1:
			case 2:
				soundManager.play(cue, -1);
				break;
			case 3:
				soundManager.play(cue, 1);
				break;
			case 4:
			case 5:
				soundManager.play(cue, -1);
				break;
		}
	}

	public static void runLogic(GamePlay gamePlay) {
		// Entry point for the loader thread to run one step of the instance's load.
		gamePlay.updateLogic();
	}
}
