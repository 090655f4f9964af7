/**
 * Text ids into /txt.lang. A script is a list of text ids, each text one script line,
 * "speaker|command|arg|...|", run line by line by GamePlay.processDialog.
 */
public class StoryData {
	// Loading screen tips: a title and its text, picked at random.
	public static final int[] TIP_TITLES = { 0, 1, 2, 3 };
	public static final int[] TIP_TEXTS = { 4, 5, 6, 7 };
	public static final int HELP_TEXT = 8;
	public static final int ABOUT_TEXT = 9;
	public static final int EXIT_TEXT = 10;
	public static final int PROMPT_TEXT = 11;
	public static final int HORSE_CHOICE_TEXT = 12;
	public static final int FAST_HORSE_TEXT = 13;
	public static final int JADE_HORSE_TEXT = 14;
	public static final int AREA_TAKEN_TEXT = 15;
	public static final int SCORE_LABEL = 16;
	public static final int TIME_LABEL = 17;
	public static final int TIME_LEFT_LABEL = 18;
	public static final int BONUS_LABEL = 19;
	// Menu item labels: the two units of the build menu, the two horses of the stable.
	public static final int[] BUILD_ITEMS = { 20, 21 };
	public static final int[] HORSE_ITEMS = { 22, 23 };
	// Detail lines of the titles page, three a title.
	public static final int[] DETAIL_TEXTS = { 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };

	// Opening scripts by stage (and story step), then the timeout scripts of the timed modes.
	public static final int[] SCRIPT_STAGE48_0 = { 40 };
	public static final int[] SCRIPT_STAGE48_8 = { 41 };
	public static final int[] SCRIPT_STAGE48_15 = { 42 };
	public static final int[] SCRIPT_STAGE48_20 = { 43 };
	public static final int[] SCRIPT_STAGE48_23 = { 44 };
	public static final int[] SCRIPT_STAGE48_25 = { 45 };
	public static final int[] SCRIPT_STAGE47_10 = { 46 };
	public static final int[] SCRIPT_STAGE47_14 = { 47 };
	public static final int[] SCRIPT_STAGE45 = { 48 };
	public static final int[] SCRIPT_STAGE46_1 = { 49 };
	public static final int[] SCRIPT_STAGE46_21 = { 50 };
	public static final int[] SCRIPT_STAGE46_24 = { 51 };
	public static final int[] SCRIPT_STAGE46_30 = { 52 };
	public static final int[] SCRIPT_STAGE5 = { 53 };
	public static final int[] SCRIPT_STAGE8 = { 54 };
	public static final int[] SCRIPT_STAGE9 = { 55 };
	public static final int[] SCRIPT_STAGE15 = { 56 };
	public static final int[] SCRIPT_STAGE19 = { 57 };
	public static final int[] SCRIPT_STAGE20 = { 58 };
	public static final int[] SCRIPT_STAGE21 = { 59 };
	public static final int[] SCRIPT_STAGE32 = { 60 };
	public static final int[] SCRIPT_STAGE33 = { 61 };
	public static final int[] SCRIPT_STAGE34 = { 62 };
	public static final int[] SCRIPT_STAGE39 = { 63 };
	public static final int[] SCRIPT_STAGE40 = { 64 };
	public static final int[] SCRIPT_STAGE41 = { 65 };
	public static final int[] SCRIPT_STAGE42 = { 66 };
	public static final int[] SCRIPT_STAGE43 = { 67 };
	public static final int[] SCRIPT_STAGE44 = { 68 };
	public static final int[] TIMEOUT_17 = { 69 };
	public static final int[] TIMEOUT_19 = { 70 };
	public static final int[] TIMEOUT_36 = { 71 };
	public static final int[] TIMEOUT_38 = { 72 };
	public static final int[] TIMEOUT_40 = { 73 };
}
