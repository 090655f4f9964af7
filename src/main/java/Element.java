import javax.microedition.lcdui.Graphics;

/**
 * A game object: a character, a scene object or a screen widget. The pool of 75 lives in
 * GameCanvas; an element comes from a scene record (initFrom) or is spawned (initNew), and one
 * from a record is written back into it when it is removed (saveTo).
 */
public class Element {
	// Elements by role: set when an element of that role is initialised, cleared with it; the hero
	// and the minister stay to the end of the frame that clears the level (GamePlay reads them
	// there, and drops the hero when the next load starts).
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
	// Characters act on their own (alldisalive / allalive); a level starts enabled.
	public static boolean enabled = true;
	// Character actions.
	public static final int STAND = 0;
	public static final int WALK = 1;
	public static final int RUN = 2;
	public static final int ATTACK = 3;
	public static final int HURT = 4;
	public static final int DIE = 5;
	public static final int SHOOT = 6;
	// How far a blow reaches in front, and how near in depth a foe must be.
	public static final int REACH = 28;
	public static final int DEPTH_RANGE = 8;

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
	// The raider has been sent back to the spawn point.
	public boolean returning;
	public SpriteData sprite = null;
	// The tile of each sprite part; -1 hides the part.
	public short[] palette = null;
	public int maxLife;
	// Frames until the next blow or shot, or until a dead character goes.
	public int timer;
	public int hitTimer;
	// The general's mode: 0 stands him down.
	public int mode = 1;
	// The exit: the hero stood on it last frame.
	public boolean touched;
	public Element occupant = null;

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
		// offset is the record's start; its first two bytes are the record's length, so the fields
		// begin at +2. The action at +5 is applied last, in start.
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
		// 48 is flag 32, the foreground, plus flag 16; neither sets flag 2, so a spawned element
		// is no enemy until its caller adds it.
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
		takeActor();
		maxLife = life;
		timer = 0;
		hitTimer = 0;
		mode = 1;
		touched = false;
		occupant = null;
		// The hit box is always the stand pose's box: action 0 is shown first only to copy its
		// bounds, then the real first action replaces them.
		setAction(0, true);
		System.arraycopy(bounds, 0, hitBox, 0, 4);
		setAction(firstAction, true);
		depth = posY;
		if (type == 1 || type == 29) {
			hero = this;
			activeTarget = this;
			enabled = true;
			// Camera.load drops its target, so this focus holds only when the map was loaded
			// before the hero is initialised.
			Camera.focusOn(this, true);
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
		} else if (type == 36) {
			buildAreaCount++;
		} else if (type == 34 && isForeground()) {
			infoPanel = this;
		}
	}

	/**
	 * The actor of an element is its type; every part of it starts shown.
	 */
	private void takeActor() {
		frameInfo[3] = type;
		// A type with no actor leaves sprite null, so its module is -1 and draw shows nothing.
		sprite = GameCanvas.actors[type];
		if (sprite != null) {
			palette = new short[sprite.getPartCount()];
			System.arraycopy(sprite.partIds, 0, palette, 0, palette.length);
		}
	}

	/**
	 * Writes the element's state back into its scene record; one that died for good loses the
	 * enabled flag and does not come back.
	 */
	public void saveTo(byte[] data, int offset) {
		int saved = flags;
		// Without flag 16 the record is no longer counted by enemiesLeft.
		if (isDead()) {
			saved &= ~16;
		}
		// type is written back, so a hero on horseback is saved as type 29; subType is not written
		// back.
		data[offset + 2] = (byte) type;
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
		if (activeTarget == this) {
			activeTarget = null;
		}
		if (guard == this) {
			guard = null;
		}
		if (ally == this) {
			ally = null;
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
		// 9999 means no scene record; fight and regroup test for it.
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
		return sprite == null || sprite.getFrameValue(action, step + 1) < 0;
	}

	public void update() {
		// A looping action wraps to step 0 after its last step; any other stays on its last step,
		// which actionDone keeps reporting.
		if (!actionDone()) {
			step++;
		} else if (looping) {
			step = 0;
		}
		showFrame();
		if (hitTimer > 0) {
			hitTimer--;
		}
		if (isWidget()) {
			place();
		} else if (isCharacter()) {
			act();
		} else if (type == 10) {
			checkExit();
		}
		depth = posY;
	}

	/**
	 * Widgets stand on the screen: the title selector beside the item under the cursor; in a
	 * level the head HUD in the corner, the menu items in a column and the status cards in a row.
	 */
	private void place() {
		if (type == 30) {
			if (GamePlay.sceneType == 2) {
				Element item = getMenuItem(GamePlay.cursorIndex);
				if (item != null) {
					posY = item.posY;
				}
			} else {
				posX = 12;
				posY = 12;
				animFrame++;
			}
		} else if (type == 33 && getState() == -1) {
			posX = GameCanvas.centerX;
			// Slots are 20 px apart from 40 above the centre: slot 0 at centerY - 40, slot 4 at
			// centerY + 40.
			posY = GameCanvas.centerY - 40 + getSlot() * 20;
		} else if (type == 34 && values[0] >= 10 && values[0] < 98) {
			// Cards 10, 11, 12, 13 stand at centerX - 60, - 20, + 20, + 60.
			posX = GameCanvas.centerX - 60 + (values[0] - 10) * 40;
			posY = GameCanvas.centerY + 70;
		} else if (type == 50) {
			// Markers (value 1 to 3) stand over the build areas while the player chooses one.
			showMarkers = GamePlay.menuOpen && GamePlay.menuMode == 11;
			// Marker value 1 stands over area 0; value 0 asks for area -1, which getBuildArea
			// never finds.
			Element area = getBuildArea(values[0] - 1);
			if (area != null) {
				posX = area.posX - Camera.viewX;
				posY = area.posY - Camera.viewY - 24;
			} else {
				posY = 500;
			}
		}
	}

	/**
	 * At story steps 22 and 31 the hero walking onto the exit is asked whether to leave.
	 */
	private void checkExit() {
		boolean on = hero != null && Math.abs(hero.posX - posX) < 16 && Math.abs(hero.posY - posY) < 16;
		if (on && !touched && (GamePlay.storyStep == 22 || GamePlay.storyStep == 31) && !GamePlay.menuOpen
				&& !GamePlay.dialogActive) {
			hero.stand();
			GamePlay.menuOpen = true;
			GamePlay.menuMode = 14;
		}
		// Only the frame the hero steps on asks; he must step off and back on to be asked again.
		touched = on;
	}

	/**
	 * True while the running script's current line is the command given to this element.
	 */
	private boolean scripted(String command) {
		return this == GamePlay.speakerUnit && GamePlay.dialogActive && GamePlay.dialogBusy
				&& GamePlay.dialogTokens != null && GamePlay.dialogTokens[1].equals(command);
	}

	public boolean isCharacter() {
		return (type >= 1 && type <= 6) || type == 8 || type == 9 || type == 12 || type == 14 || type == 15
				|| type == 18 || type == 21 || type == 24 || type == 26 || type == 29;
	}

	public boolean isEnemy() {
		return (flags & 2) != 0;
	}

	/**
	 * A character's own step: moving by its speed inside the map, dying, and (while characters are
	 * enabled and no menu or script holds the game) fighting.
	 */
	private void act() {
		if (GamePlay.menuOpen) {
			return;
		}
		if (isDead()) {
			// Post-decrement: die sets 12, so fallen runs on the 13th dead frame, and for the hero
			// and the raider, which fallen does not remove, again on every frame after.
			if (timer-- <= 0) {
				fallen();
			}
			return;
		}
		GamePlay game = GamePlay.canvas.gameState;
		if (scripted("walk")) {
			speedX = game.walkTargetX > posX ? 2 : (game.walkTargetX < posX ? -2 : 0);
			if (speedX != 0) {
				face(speedX < 0);
			}
		} else if (scripted("action") && --game.actionValue <= 0) {
			// actionValue counts frames; the script moves on when it reaches 0.
			game.nextDialogLine();
		} else if (scripted("runon")) {
			game.nextDialogLine();
		}
		if (action == RUN) {
			// Running on in its facing direction.
			speedX = isFacingLeft() ? -4 : 4;
		}
		// Characters keep to the lower half of the map: a map 320 high allows y 160 to 320.
		posX = Camera.clamp(posX + speedX, 0, Camera.maxViewX + Camera.viewWidth);
		posY = Camera.clamp(posY + speedY, Camera.mapHeight / 2, Camera.mapHeight);
		if (timer > 0) {
			timer--;
		}
		if (this == hero && horseCalled && type == 1) {
			mount();
		}
		// The hero under control, the ally (type 6), and everyone while characters are disabled or
		// a script runs, take no AI; the movement above still applies.
		if (!enabled || GamePlay.dialogActive || this == activeTarget || type == 6) {
			return;
		}
		if (type == 8) {
			if (GamePlay.storyStep == 27) {
				chase();
			}
			return;
		}
		// && binds before ||: a running character, or a general (21 or 24) in mode 0, stays idle
		// here.
		if (action == RUN || (type == 21 || type == 24) && mode == 0) {
			return;
		}
		if (type == 26 && GamePlay.dialogMode == 4) {
			raid();
			return;
		}
		if (type == 12 || type == 18) {
			shootAt(hero, 200);
		} else if (type == 9) {
			if (GamePlay.dialogMode >= 3 && GamePlay.dialogMode <= 5) {
				shootAt(nearestFoe(), GameCanvas.screenWidth);
			}
		} else {
			fight();
		}
	}

	/**
	 * The called horse arrives: the hero mounts it and goes on as type 29, faster.
	 */
	private void mount() {
		// Type 29 is a character too, and handleHeroInput gives it speed 8; horseCalled is cleared
		// so this runs once per call.
		type = 29;
		takeActor();
		setAction(STAND, true);
		horseCalled = false;
		horseReady = true;
		if (scripted("callhourse")) {
			GamePlay.canvas.gameState.nextDialogLine();
		}
	}

	/**
	 * The chase (step 27): the minister runs right; the hero catching him wins it, and the story
	 * goes on at step 30 (stage 46).
	 */
	private void chase() {
		if (hero != null && Math.abs(hero.posX - posX) <= REACH && Math.abs(hero.posY - posY) <= DEPTH_RANGE) {
			stand();
			GamePlay.storyStep = 30;
			GamePlay.menuOpen = true;
			GamePlay.menuMode = 13;
			return;
		}
		face(false);
		if (action != WALK) {
			setAction(WALK, true);
		}
		speedX = 3;
	}

	/**
	 * The raider (mode 4) walks left; a unit in its way stops it and is fought. Reaching the left
	 * end of the map loses the level.
	 */
	private void raid() {
		face(true);
		if (isStuck()) {
			speedX = 0;
			if (timer == 0) {
				strike();
				timer = 15;
			}
			return;
		}
		if (action != WALK) {
			setAction(WALK, true);
		}
		speedX = -1;
		// posX is clamped at 0, so the level is lost on the frame the raider reaches the left
		// edge.
		if (posX <= 0) {
			GamePlay.menuOpen = true;
			GamePlay.menuMode = 12;
		}
	}

	/**
	 * The nearest living character of the other side.
	 */
	public Element nearestFoe() {
		Element foe = null;
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			// Only x distance counts, so the nearest may be far off in depth; a tie keeps the
			// earlier element. The ally and the minister are never targets.
			Element other = GameCanvas.elements[i];
			if (other.isAlive() && other.isEnemy() != isEnemy() && other.type != 6 && other.type != 8
					&& (foe == null || Math.abs(other.posX - posX) < Math.abs(foe.posX - posX))) {
				foe = other;
			}
		}
		return foe;
	}

	/**
	 * Walks up to the nearest foe and strikes when it is in reach; with no foe within a screen, a
	 * soldier keeps up with the hero and a wave walks left.
	 */
	private void fight() {
		Element foe = nearestFoe();
		if (foe == null || Math.abs(foe.posX - posX) > GameCanvas.screenWidth) {
			// A friend with no foe near walks to 30 px behind the hero's x and settles once within
			// 20 px of it.
			if (!isEnemy() && hero != null && Math.abs(hero.posX - 30 - posX) > 20) {
				walkTo(hero.posX - 30, hero.posY);
			} else if (isEnemy() && dataIndex == 9999) {
				// A spawned enemy aims REACH left of itself every frame, so it keeps walking left;
				// one from a record stands.
				walkTo(posX - REACH, posY);
			} else {
				stand();
			}
			return;
		}
		face(foe.posX < posX);
		if (inReach(foe)) {
			speedX = 0;
			speedY = 0;
			if (timer == 0) {
				strike();
				timer = 15;
			}
		} else {
			// Stops 20 px short on the near side: foe at 100, self at 150 gives a goal of 120,
			// inside the 28 px reach.
			walkTo(foe.posX + (foe.posX < posX ? REACH - 8 : 8 - REACH), foe.posY);
		}
	}

	private void walkTo(int x, int y) {
		if (action != WALK) {
			setAction(WALK, true);
		}
		int dx = x - posX;
		int dy = y - posY;
		// A dead zone of 2 px across and 1 px in depth stops the walker shaking over its goal.
		speedX = dx > 2 ? 2 : (dx < -2 ? -2 : 0);
		speedY = dy > 1 ? 1 : (dy < -1 ? -1 : 0);
		if (speedX != 0) {
			face(speedX < 0);
		}
	}

	private void shootAt(Element foe, int range) {
		if (foe == null || !foe.isAlive() || Math.abs(foe.posX - posX) > range
				|| Math.abs(foe.posY - posY) > DEPTH_RANGE) {
			return;
		}
		face(foe.posX < posX);
		if (timer == 0) {
			setAction(SHOOT, false);
			GamePlay.canvas.gameState.addEffectFor(this);
			timer = 25;
		}
	}

	/**
	 * True when the other character stands in front within reach.
	 */
	public boolean inReach(Element other) {
		// Facing right at x 100 the reach runs 100 to 128; the other's hit box must overlap it,
		// within 8 px in depth.
		int front = isFacingLeft() ? posX - REACH : posX + REACH;
		int left = Math.min(posX, front);
		int right = Math.max(posX, front);
		return Math.abs(other.posY - posY) <= DEPTH_RANGE && other.posX + other.hitBox[2] >= left
				&& other.posX + other.hitBox[0] <= right;
	}

	/**
	 * A blow: every foe in reach takes the striker's power (the hero's attack stat).
	 */
	public void strike() {
		setAction(ATTACK, false);
		// The hero's blow is the attack stat, not his power. Life 0 is still alive, so at attack
		// 50 a foe with 100 life falls on the third blow.
		int blow = this == hero ? attack : power;
		for (int i = GameCanvas.activeElementCount - 1; i >= 0; i--) {
			Element other = GameCanvas.elements[i];
			if (other.isAlive() && other.isEnemy() != isEnemy() && inReach(other)) {
				other.showHit(true, other.posX, other.posY);
				other.damage(blow);
				if (other.isDead()) {
					other.die();
				}
			}
		}
	}

	/**
	 * After its fall: the hero's ends the level in game over; the raider's wreck stays; any other
	 * character leaves, and the
	 * last enemy leaving wins it (the timer decides the timed modes, the exit steps 22 and 31;
	 * stage 46's training fight goes on to stage 5).
	 */
	private void fallen() {
		if (this == hero) {
			GamePlay.menuOpen = true;
			GamePlay.menuMode = 12;
			return;
		}
		if (this == raider) {
			// The raider's wreck stays: a stuck one is sent back whole.
			return;
		}
		if (type == 2 || type == 3 || type == 4 || type == 9) {
			soldierCount--;
		}
		boolean enemy = isEnemy();
		canvas.removeElement(this);
		if (!enemy) {
			return;
		}
		// A fallen enemy raises the bonus of mode 3 and the score of the others.
		if (GamePlay.dialogMode == 3) {
			GamePlay.bonus += 100;
		} else {
			GamePlay.score += 100;
		}
		// This element is removed before the count, so enemiesLeft no longer sees it.
		if (enemiesLeft() > 0) {
			return;
		}
		if (GamePlay.stageIndex == 46 && GamePlay.storyStep < 3 && !eventTriggered) {
			// The end of stage 46's first fight, the training, leads on to stage 5 at step 3.
			eventTriggered = true;
			GamePlay.storyStep = 3;
			GamePlay.nextLevel = 5;
			GamePlay.levelChangePending = true;
		} else if ((GamePlay.dialogMode < 2 || GamePlay.dialogMode > 4)
				&& !((GamePlay.storyStep == 22 || GamePlay.storyStep == 31) && findByType(10) != null)) {
			// Outside dialog modes 2 to 4; at steps 22 and 31 only while no exit (type 10) is
			// about, as the exit then decides.
			GamePlay.menuOpen = true;
			GamePlay.menuMode = 13;
		}
	}

	/**
	 * Living enemies: those active, and the enabled records not active yet.
	 */
	public static int enemiesLeft() {
		int count = 0;
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			if (GameCanvas.elements[i].isEnemy() && GameCanvas.elements[i].isAlive()) {
				count++;
			}
		}
		for (int i = 0; i < GameCanvas.elementCount; i++) {
			// 18 is flag 16, cleared by saveTo on a final death, together with flag 2, the enemy
			// flag; such a record counts while its life is 0 or more.
			if (GameCanvas.elementSlots[i] == -1 && (readAttr(i, 4, 1) & 18) == 18 && readAttr(i, 18, 2) >= 0) {
				count++;
			}
		}
		return count;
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
	 * select (1), the panel and the music toggle on the sound page (3). In a level: the head HUD
	 * while no menu is open, the items on the in-game menu, the toggle on its options page, the
	 * panel behind the menu pages and the cards on the status page.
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
		} else if (type == 30) {
			return !GamePlay.menuOpen;
		} else if (type == 33) {
			return GamePlay.menuOpen && GamePlay.menuMode == 0;
		} else if (type == 35) {
			return GamePlay.menuOpen && GamePlay.menuMode == 2;
		} else if (type == 34) {
			// Panels (value under 10) back every menu page below 10; cards (10 and up) show only
			// on page 7.
			return GamePlay.menuOpen && (values[0] < 10 ? GamePlay.menuMode < 10 : GamePlay.menuMode == 7);
		} else if (type == 50) {
			return showMarkers;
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
		// A character just hit blinks while the flash lasts.
		if (hitTimer > 0 && flashing && flashStep == 1) {
			return;
		}
		GamePlay.clipScreen(g);
		sprite.drawFramePalette(g, x, y, isFlipped(), false, frameInfo[2], palette);
		GamePlay.clipScreen(g);
		if (type == 30 && GamePlay.sceneType == 5 && hero != null) {
			// The head HUD: the hero's life bar.
			int width = 60 * Math.max(hero.life, 0) / Math.max(hero.maxLife, 1);
			g.setColor(0);
			g.fillRect(x + 8, y - 3, 62, 6);
			g.setColor(16711680);
			g.fillRect(x + 9, y - 2, width, 4);
		} else if (type == 33 && getSlot() == GamePlay.cursorIndex && GamePlay.sceneType == 5) {
			// The in-game menu item under the cursor is outlined.
			g.setColor(16777215);
			g.drawRect(x + bounds[0] - 2, y + bounds[1] - 2, bounds[2] - bounds[0] + 3, bounds[3] - bounds[1] + 3);
		}
	}

	/**
	 * A build marker, blinking with the frame counter.
	 */
	public void drawMarker(Graphics g, int frame) {
		// Shown on 7 frames of every 10.
		if (frame % 10 < 7) {
			draw(g, Camera.viewX, Camera.viewY);
		}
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
		// Flipped when the facing differs from the sprite's own way: an archer (12 or 18) facing
		// left is drawn unflipped.
		return isFacingLeft() != (type == 12 || type == 18);
	}

	public void setFlip(boolean flip) {
		// Takes a drawing flip, not a facing: setFlip(false) turns an archer left and anyone else
		// right.
		face(flip != (type == 12 || type == 18));
	}

	public void face(boolean left) {
		flags = left ? flags | 1 : flags & ~1;
	}

	/**
	 * The next scene record: the chapter banner's partner.
	 */
	public Element getPartner() {
		// The partner must be the record right after the banner's in the scene.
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
	 * The selector of the menu: the title selector while the title menu shows, or the head HUD in
	 * a level.
	 */
	public static Element getSelector() {
		Element selector = findByType(30);
		// In a level the HUD is returned even while hidden; on the title only while the title menu
		// shows.
		return selector != null && (GamePlay.sceneType != 2 || selector.isShown()) ? selector : null;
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

	/**
	 * The i-th build area of the level.
	 */
	public static Element getBuildArea(int i) {
		for (int j = 0; j < GameCanvas.activeElementCount; j++) {
			// i counts down past each build area, so i 0 returns the first; a negative i never
			// matches.
			if (GameCanvas.elements[j].type == 36 && i-- == 0) {
				return GameCanvas.elements[j];
			}
		}
		return null;
	}

	public Element getOccupant() {
		return occupant;
	}

	public void setOccupant(Element element) {
		occupant = element;
		buildUsed++;
	}

	public boolean isSoldier() {
		return type == 14 || type == 15;
	}

	public boolean isDead() {
		return life < 0;
	}

	public boolean isAlive() {
		// Life 0 still counts as alive; only characters are ever alive.
		return isCharacter() && life >= 0;
	}

	public void damage(int amount) {
		life -= amount;
	}

	/**
	 * Falls: life below zero, the die action, and a short while before fallen() takes it away.
	 */
	public void die() {
		life = -1;
		speedX = 0;
		speedY = 0;
		setAction(DIE, false);
		timer = 12;
	}

	public void showHit(boolean hit, int x, int y) {
		if (hit) {
			flashing = true;
			flashStep = 0;
			// flashing and flashStep are shared by all elements, so one hit restarts the blink for
			// every element still within its four hitTimer frames.
			hitTimer = 4;
			setAction(HURT, false);
		}
	}

	public void stand() {
		speedX = 0;
		speedY = 0;
		if (action != STAND) {
			setAction(STAND, true);
		}
	}

	public void stop() {
		stand();
	}

	public void startWalk() {
		setAction(WALK, true);
	}

	public void setMode(byte mode) {
		this.mode = mode;
		stand();
	}

	/**
	 * A unit of the hero's side stands in the way, in reach in front.
	 */
	public boolean isStuck() {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			Element other = GameCanvas.elements[i];
			if (other.isAlive() && !other.isEnemy() && inReach(other)) {
				return true;
			}
		}
		return false;
	}

	public void hidePart(int part) {
		palette[part] = -1;
	}

	public void showPart(int part) {
		palette[part] = sprite.partIds[part];
	}

	/**
	 * The player's control of the hero: arrows walk (faster on a horse), fire strikes; nothing
	 * while a menu or a script holds the game.
	 */
	public static void handleHeroInput() {
		Element unit = activeTarget;
		if (unit == null || !unit.isAlive() || !enabled || GamePlay.menuOpen || GamePlay.dialogActive
				|| GamePlay.dialogVisible) {
			return;
		}
		// Vertical speed is half: 2 on foot, 4 on horseback.
		int speed = unit.type == 29 ? 8 : 4;
		// Speeds are cleared each frame, so a released key stops the hero at once.
		unit.speedX = 0;
		unit.speedY = 0;
		if (GameCanvas.isKeyDown(1)) {
			unit.speedX = -speed;
		} else if (GameCanvas.isKeyDown(2)) {
			unit.speedX = speed;
		}
		if (GameCanvas.isKeyDown(4)) {
			unit.speedY = -speed / 2;
		} else if (GameCanvas.isKeyDown(8)) {
			unit.speedY = speed / 2;
		}
		// Fire checks the stable first, then a free build area, and strikes only when neither
		// applies.
		if (GameCanvas.isKeyPressedNow(16)) {
			unit.speedX = 0;
			unit.speedY = 0;
			Element stable = findByType(7);
			Element area = unit.freeBuildArea();
			GamePlay game = GamePlay.canvas.gameState;
			if (stable != null && GamePlay.horseType == 1 && Math.abs(stable.posX - unit.posX) < 40
					&& Math.abs(stable.posY - unit.posY) < 20) {
				// Fire by the stable: the horse choice.
				unit.stand();
				GamePlay.menuOpen = true;
				GamePlay.menuMode = 15;
				GamePlay.cursorIndex = 0;
				game.setMenuItems(StoryData.HORSE_ITEMS);
				game.setMenuState(2);
			} else if (area != null) {
				// Fire in a free build area while defending: the build menu.
				unit.stand();
				GamePlay.menuOpen = true;
				GamePlay.menuMode = 10;
				GamePlay.cursorIndex = 0;
				GamePlay.pageIndex = 0;
				game.setMenuItems(StoryData.BUILD_ITEMS);
				game.setMenuState(2);
			} else {
				unit.strike();
			}
		} else if (unit.speedX != 0 || unit.speedY != 0) {
			if (unit.speedX != 0) {
				unit.face(unit.speedX < 0);
			}
			if (unit.action != WALK) {
				unit.setAction(WALK, true);
			}
		} else if (unit.actionDone() || unit.action == WALK) {
			unit.stand();
		}
	}

	/**
	 * Every character stands still: a menu opening or closing leaves nobody mid-stride.
	 */
	public static void resumeAll() {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			if (GameCanvas.elements[i].isAlive()) {
				GameCanvas.elements[i].stand();
			}
		}
	}

	/**
	 * The free build area the element stands in, while defending (modes 3 and 4).
	 */
	public Element freeBuildArea() {
		if (GamePlay.dialogMode != 3 && GamePlay.dialogMode != 4) {
			return null;
		}
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			Element area = GameCanvas.elements[i];
			// The area's hit box bounds x, and depth must be within 16 px; an occupied area is
			// never offered.
			if (area.type == 36 && area.occupant == null && posX >= area.posX + area.hitBox[0]
					&& posX <= area.posX + area.hitBox[2] && Math.abs(posY - area.posY) < 16) {
				return area;
			}
		}
		return null;
	}

	/**
	 * Characters stop acting on their own, and stand where they are.
	 */
	public static void disableAll() {
		enabled = false;
		resumeAll();
	}

	public static void enableAll() {
		enabled = true;
	}

	/**
	 * Every character turns about.
	 */
	public static void flipAll() {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			if (GameCanvas.elements[i].isCharacter()) {
				GameCanvas.elements[i].face(!GameCanvas.elements[i].isFacingLeft());
			}
		}
	}

	/**
	 * Every enemy goes back to its place in the scene, but the general, placed by the caller.
	 */
	public static void regroup() {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			Element element = GameCanvas.elements[i];
			if (element.isEnemy() && element.isAlive() && element.dataIndex != 9999 && element != enemyGeneral) {
				element.posX = readAttr(element.dataIndex, 6, 2);
				element.posY = readAttr(element.dataIndex, 8, 2);
				element.stand();
			}
		}
	}

	/**
	 * Called every few seconds in the defence modes: an enemy soldier sets out from the spawn
	 * point, while fewer than four enemies are about.
	 */
	public static void spawnWave() {
		if (spawnPoint == null) {
			return;
		}
		int enemies = 0;
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			if (GameCanvas.elements[i].isEnemy() && GameCanvas.elements[i].isAlive()) {
				enemies++;
			}
		}
		// Every living enemy counts, not only waves; with four or more none sets out.
		if (enemies < 4) {
			Element enemy = GameCanvas.spawnElement(5, 0, spawnPoint.posX, spawnPoint.posY, false, 0);
			if (enemy != null) {
				// Flag 2 makes it an enemy, flag 1 faces it left.
				enemy.flags |= 3;
				enemy.life = 90;
				enemy.maxLife = 90;
				enemy.power = 15;
			}
		}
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
		// A 240 × 320 screen gives the box 0, 30, 240, 260 and wraps the text 220 px wide.
		box[3] = GameCanvas.screenHeight - 60;
		GamePlay.scrollMax = pager.getBlockHeight(text, box[2] - 20);
		GamePlay.scrollLimit = box[1];
		GamePlay.scrollOffset = box[1];
		GamePlay.freezeFlag = true;
	}
}
