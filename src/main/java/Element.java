import javax.microedition.lcdui.Graphics;

/**
 * A game object: a character, a scene object or a screen widget. The pool of 75 lives in
 * GameCanvas; an element comes from a scene record (initFrom) or is spawned (initNew), and one
 * from a record is written back into it when it is removed (saveTo).
 */
public class Element {
	// Elements by role: set when an element of that role is initialised, cleared with it.
	public static Element hero = null;
	public static Element guard = null;
	public static Element minister = null;
	public static Element ally = null;
	public static Element enemyGeneral = null;
	public static Element raider = null;
	public static Element spawnPoint = null;
	public static Element buildCursor = null;
	public static Element infoPanel = null;
	// The element under the player's control.
	public static Element activeTarget = null;
	public static boolean flashing;
	public static int flashStep;
	public static int animFrame;
	public static int iconOffsetY;
	public static int buildUsed;
	public static int buildAreaCount;
	public static int soldierCount;
	public static boolean horseCalled;
	public static boolean horseReady;
	public static boolean eventTriggered;
	public static boolean eventFinished;
	public static boolean showMarkers;
	// The hero's stats on the status page.
	public static int attack = 50;
	public static int defense = 30;
	public static int agility = 20;
	public static int morale = 80;

	public GameCanvas canvas;
	public short index;
	public int dataIndex;
	public int type;
	public int subType;
	public int flags;
	public int action;
	public int step;
	public boolean looping;
	public int posX;
	public int posY;
	public int speedX;
	public int speedY;
	public int life;
	public int power;
	// The draw order key: the y position.
	public int depth;
	public int[] values = new int[2];
	// The drawn module's box and the stand pose's box: left, top, right, bottom from the position.
	public int[] bounds = new int[4];
	public int[] hitBox = new int[4];
	// {action, step, module, actor}
	public int[] frameInfo = new int[4];
	public boolean returning;
	public SpriteData sprite = null;

	public Element(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Reads a field of scene record number record: size 1 is the unsigned byte at offset, size 2
	 * the signed short.
	 */
	public static int readAttr(int record, int offset, int size) {
		int at = GameCanvas.sceneOffsets[record] + offset;
		if (size == 1) {
			return GameCanvas.sceneData[at] & 255;
		}
		return GameCanvas.readShort(GameCanvas.sceneData, at);
	}

	private static void writeShort(byte[] data, int at, int value) {
		data[at] = (byte) (value >> 8);
		data[at + 1] = (byte) value;
	}

	public void initFrom(byte[] data, int offset) {
		type = data[offset + 2] & 255;
		subType = data[offset + 3] & 255;
		flags = data[offset + 4] & 255;
		posX = GameCanvas.readShort(data, offset + 6);
		posY = GameCanvas.readShort(data, offset + 8);
		life = GameCanvas.readShort(data, offset + 18);
		power = GameCanvas.readShort(data, offset + 20);
		values[0] = GameCanvas.readShort(data, offset + 22);
		values[1] = GameCanvas.readShort(data, offset + 24);
		start(data[offset + 5] & 255);
	}

	/**
	 * Spawns an element with no scene record; a foreground one is a HUD piece or a menu panel.
	 */
	public void initNew(int type, int subType, int x, int y, boolean foreground, int value) {
		this.type = type;
		this.subType = subType;
		flags = foreground ? 48 : 16;
		posX = x;
		posY = y;
		life = 100;
		power = 0;
		values[0] = value;
		values[1] = 0;
		start(0);
	}

	private void start(int firstAction) {
		speedX = 0;
		speedY = 0;
		returning = false;
		// The actor of an element is its type.
		frameInfo[3] = type;
		sprite = GameCanvas.actors[type];
		setAction(0, true);
		System.arraycopy(bounds, 0, hitBox, 0, 4);
		setAction(firstAction, true);
		depth = posY;
		if (type == 1 || type == 29) {
			hero = this;
			activeTarget = this;
		} else if (type == 2 && subType == 7) {
			guard = this;
		} else if (type == 6) {
			ally = this;
		} else if (type == 8) {
			minister = this;
		} else if (type == 21 || type == 24) {
			enemyGeneral = this;
		} else if (type == 22) {
			spawnPoint = this;
		} else if (type == 26) {
			raider = this;
		} else if (type == 56) {
			buildCursor = this;
		} else if (type == 34 && values[0] < 10) {
			infoPanel = this;
		}
	}

	/**
	 * Writes the element's state back into its scene record; one that died for good loses the
	 * enabled flag and does not come back.
	 */
	public void saveTo(byte[] data, int offset) {
		int saved = flags;
		if (isDead()) {
			saved &= ~16;
		}
		data[offset + 4] = (byte) saved;
		data[offset + 5] = (byte) action;
		writeShort(data, offset + 6, posX);
		writeShort(data, offset + 8, posY);
		writeShort(data, offset + 18, life);
		writeShort(data, offset + 20, power);
		writeShort(data, offset + 22, values[0]);
		writeShort(data, offset + 24, values[1]);
	}

	public void clear() {
		if (hero == this) {
			hero = null;
		}
		if (activeTarget == this) {
			activeTarget = null;
		}
		if (guard == this) {
			guard = null;
		}
		if (ally == this) {
			ally = null;
		}
		if (minister == this) {
			minister = null;
		}
		if (enemyGeneral == this) {
			enemyGeneral = null;
		}
		if (spawnPoint == this) {
			spawnPoint = null;
		}
		if (raider == this) {
			raider = null;
		}
		if (buildCursor == this) {
			buildCursor = null;
		}
		if (infoPanel == this) {
			infoPanel = null;
		}
		type = 0;
		sprite = null;
		dataIndex = 9999;
	}

	/**
	 * Starts an action from its first step; a looping one starts again after its last step, any
	 * other holds it.
	 */
	public void setAction(int action, boolean loop) {
		this.action = action;
		step = 0;
		looping = loop;
		showFrame();
	}

	private void showFrame() {
		int module = sprite == null ? -1 : sprite.getFrameValue(action, step);
		frameInfo[0] = action;
		frameInfo[1] = step;
		frameInfo[2] = module;
		if (module >= 0) {
			for (int i = 0; i < 4; i++) {
				bounds[i] = sprite.moduleOffsets[(module << 2) + i];
			}
		}
	}

	/**
	 * True once the action has shown its last step.
	 */
	public boolean actionDone() {
		return sprite == null || step >= sprite.frameCounts[action] - 1;
	}

	public void update() {
		if (!actionDone()) {
			step++;
		} else if (looping) {
			step = 0;
		}
		showFrame();
		if (type == 30 && GamePlay.sceneType == 2) {
			// The title selector stands beside the item under the cursor.
			Element item = getMenuItem(GamePlay.cursorIndex);
			if (item != null) {
				posY = item.posY;
			}
		}
		depth = posY;
	}

	private static Element getMenuItem(int slot) {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			Element element = GameCanvas.elements[i];
			if (element.type == 33 && element.getState() == 0 && element.getSlot() == slot) {
				return element;
			}
		}
		return null;
	}

	public boolean isWidget() {
		return type == 30 || type == 32 || type == 33 || type == 34 || type == 35 || type == 50;
	}

	/**
	 * A widget shows only while its page or menu does. On the title scene: the selector and items
	 * on the menu (page 0), the card, the chapter banner (value 99) and its partner on the level
	 * select (1), the panel and the music toggle on the sound page (3).
	 */
	public boolean isShown() {
		if (GamePlay.sceneType == 2) {
			if (type == 30 || type == 33) {
				return GamePlay.menuStage == 0;
			} else if (type == 32 || (type == 34 && values[0] >= 98)) {
				return GamePlay.menuStage == 1;
			} else if (type == 34 || type == 35) {
				return GamePlay.menuStage == 3;
			}
		}
		return true;
	}

	public void draw(Graphics g, int viewX, int viewY) {
		if (frameInfo[2] < 0 || !isShown()) {
			return;
		}
		int x = posX;
		int y = posY;
		if (!isWidget()) {
			x -= viewX;
			y -= viewY;
		}
		GamePlay.drawOutlinedBase(g);
		sprite.drawFrame(g, x, y, isFlipped(), false, frameInfo[2]);
		GamePlay.drawOutlinedBase(g);
	}

	public void drawMarker(Graphics g, int frame) {
	}

	public int getValue(int i) {
		return values[i];
	}

	public void setValue(int i, int value) {
		values[i] = value;
	}

	public int getState() {
		return values[0];
	}

	public int getSlot() {
		return values[1];
	}

	public boolean isForeground() {
		return (flags & 32) != 0;
	}

	public boolean isFront() {
		return (flags & 4) != 0;
	}

	/**
	 * Flag 1: the element faces left. Sprites face right, but for the enemy archers (12, 18),
	 * which face left, so a flipped sprite faces the other way.
	 */
	public boolean isFacingLeft() {
		return (flags & 1) != 0;
	}

	public boolean isFlipped() {
		return isFacingLeft() != (type == 12 || type == 18);
	}

	public void setFlip(boolean flip) {
		flags &= ~1;
		if (flip != (type == 12 || type == 18)) {
			flags |= 1;
		}
	}

	/**
	 * The next scene record: the chapter banner's partner.
	 */
	public Element getPartner() {
		return GameCanvas.activateElement(dataIndex + 1);
	}

	public static Element findByType(int type) {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			if (GameCanvas.elements[i].type == type) {
				return GameCanvas.elements[i];
			}
		}
		return null;
	}

	public static Element findMarker(int value) {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			if (GameCanvas.elements[i].type == 34 && GameCanvas.elements[i].values[0] == value) {
				return GameCanvas.elements[i];
			}
		}
		return null;
	}

	/**
	 * The selector of the menu showing now: the title selector, or the head HUD in a level.
	 */
	public static Element getSelector() {
		Element selector = findByType(30);
		return selector != null && selector.isShown() ? selector : null;
	}

	/**
	 * The level card, while the level select shows.
	 */
	public static Element getCardElement() {
		Element card = findByType(32);
		return card != null && card.isShown() ? card : null;
	}

	public static Element getOptionElement(int slot) {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			if (GameCanvas.elements[i].type == 35 && GameCanvas.elements[i].getSlot() == slot) {
				return GameCanvas.elements[i];
			}
		}
		return null;
	}

	public static Element getControlled() {
		return activeTarget;
	}

	public static Element getBuildArea(int i) {
		return null;
	}

	public Element getOccupant() {
		return null;
	}

	public void setOccupant(Element element) {
	}

	public boolean isSoldier() {
		return type == 14 || type == 15;
	}

	public boolean isDead() {
		return life < 0;
	}

	public boolean isAlive() {
		return !isDead();
	}

	public void damage(int amount) {
		life -= amount;
	}

	public void die() {
		life = -1;
	}

	public void showHit(boolean hit, int x, int y) {
	}

	public void stand() {
		speedX = 0;
		speedY = 0;
	}

	public void stop() {
		stand();
	}

	public void startWalk() {
	}

	public void setMode(byte mode) {
	}

	public boolean isStuck() {
		return false;
	}

	public void hidePart(int part) {
	}

	public void showPart(int part) {
	}

	public static void handleHeroInput() {
	}

	public static void resumeAll() {
	}

	public static void disableAll() {
	}

	public static void enableAll() {
	}

	public static void flipAll() {
	}

	public static void regroup() {
	}

	public static void spawnWave() {
	}

	/**
	 * Lays out the text box of the help and about pages (GamePlay.textMargins: left, top, width,
	 * height) and the scroll range of the text, once each time a page opens (freezeFlag clear):
	 * the text starts at the top of the box and, once all of it has passed the top, again below.
	 */
	public static void prepareText(String text, TextPager pager) {
		if (GamePlay.freezeFlag) {
			return;
		}
		int[] box = GamePlay.textMargins;
		box[0] = 0;
		box[1] = 30;
		box[2] = GameCanvas.screenWidth;
		box[3] = GameCanvas.screenHeight - 60;
		GamePlay.scrollMax = pager.getBlockHeight(text, box[2] - 20);
		GamePlay.scrollLimit = box[1];
		GamePlay.scrollOffset = box[1];
		GamePlay.freezeFlag = true;
	}
}
