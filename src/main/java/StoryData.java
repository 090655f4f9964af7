/**
 * Text ids into /txt.lang. A script is a list of text ids, each text one script line,
 * "speaker|command|arg|...|", run line by line by GamePlay.processDialog.
 */
public class StoryData {
	// Loading screen tips: a title and its text, picked at random.
	public static final int[] TIP_TITLES = { 0, 1, 2, 3 };
	/**
	 * TIP_TEXTS[i] is the text for TIP_TITLES[i], so both arrays keep the same length and order.
	 */
	public static final int[] TIP_TEXTS = { 4, 5, 6, 7 };
	public static final int HELP_TEXT = 8;
	public static final int ABOUT_TEXT = 9;
	public static final int EXIT_TEXT = 10;
	public static final int PROMPT_TEXT = 11;
	public static final int HORSE_CHOICE_TEXT = 12;
	/**
	 * FAST_HORSE_TEXT goes with the stable's first horse and JADE_HORSE_TEXT with its second.
	 */
	public static final int FAST_HORSE_TEXT = 13;
	public static final int JADE_HORSE_TEXT = 14;
	/**
	 * Shown when a unit is built on an area that already has an occupant.
	 */
	public static final int AREA_TAKEN_TEXT = 15;
	public static final int SCORE_LABEL = 16;
	public static final int TIME_LABEL = 17;
	public static final int TIME_LEFT_LABEL = 18;
	public static final int BONUS_LABEL = 19;
	// Menu item labels: the two units of the build menu, the two horses of the stable.
	public static final int[] BUILD_ITEMS = { 20, 21 };
	/**
	 * The order here is the menu order: index 0 is the top item.
	 */
	public static final int[] HORSE_ITEMS = { 22, 23 };
	// Detail lines of the titles page, three a title.
	public static final int[] DETAIL_TEXTS = { 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };

	// Scripts, in the order the story plays them: the opening script of a stage (and story step),
	// or the timeout of a timed mode.
	public static final int[] SCRIPT_STAGE48_0 = { 44, 45, 46, 47, 48, 49, 50 };
	/**
	 * Each array is one whole script, its ids being its lines in running order.
	 */
	public static final int[] SCRIPT_STAGE46_1 = { 51, 52, 53, 54, 55 };
	public static final int[] SCRIPT_STAGE5 = { 56, 57, 58, 59 };
	public static final int[] SCRIPT_STAGE8 = { 60, 61, 62 };
	public static final int[] SCRIPT_STAGE48_8 = { 63, 64, 65, 66, 67, 68 };
	public static final int[] SCRIPT_STAGE9 = { 69, 70, 71, 72 };
	public static final int[] SCRIPT_STAGE47_10 = { 73, 74, 75, 76, 77, 78 };
	public static final int[] SCRIPT_STAGE47_14 = { 79, 80, 81 };
	public static final int[] SCRIPT_STAGE48_15 = { 82, 83, 84 };
	public static final int[] SCRIPT_STAGE15 = { 85, 86, 87 };
	/**
	 * A TIMEOUT array runs when a timed mode runs out, not when a stage opens.
	 */
	public static final int[] TIMEOUT_17 = { 88, 89, 90, 91 };
	public static final int[] SCRIPT_STAGE21 = { 92, 93, 94 };
	public static final int[] TIMEOUT_19 = { 95, 96, 97, 98 };
	public static final int[] SCRIPT_STAGE19 = { 99, 100 };
	public static final int[] SCRIPT_STAGE48_20 = { 101, 102, 103 };
	public static final int[] SCRIPT_STAGE20 = { 104, 105, 106, 107, 108, 109 };
	public static final int[] SCRIPT_STAGE46_21 = { 110, 111, 112, 113 };
	public static final int[] SCRIPT_STAGE32 = { 114, 115, 116, 117 };
	public static final int[] SCRIPT_STAGE48_23 = { 118, 119, 120, 121 };
	public static final int[] SCRIPT_STAGE46_24 = { 122, 123, 124, 125, 126, 127 };
	public static final int[] SCRIPT_STAGE48_25 = { 128, 129, 130, 131, 132 };
	public static final int[] SCRIPT_STAGE45 = { 133, 134, 135, 136, 137, 138, 139, 140, 141, 142 };
	public static final int[] SCRIPT_STAGE46_30 = { 143, 144, 145 };
	public static final int[] SCRIPT_STAGE33 = { 146, 147, 148 };
	public static final int[] SCRIPT_STAGE34 = { 149, 150, 151, 152 };
	public static final int[] SCRIPT_STAGE39 = { 153, 154, 155, 156 };
	public static final int[] SCRIPT_STAGE40 = { 157, 158, 159 };
	public static final int[] TIMEOUT_36 = { 160, 161, 162 };
	public static final int[] SCRIPT_STAGE41 = { 163, 164, 165, 166, 167, 168 };
	public static final int[] TIMEOUT_38 = { 169, 170, 171, 172 };
	public static final int[] SCRIPT_STAGE42 = { 173, 174, 175, 176 };
	public static final int[] TIMEOUT_40 = { 177, 178, 179 };
	public static final int[] SCRIPT_STAGE43 = { 180, 181, 182, 183 };
	/**
	 * Ids run on from one script to the next with no gaps, ending at 186, so a longer script needs
	 * new ids after that or a renumbering of every later constant.
	 */
	public static final int[] SCRIPT_STAGE44 = { 184, 185, 186 };
}
