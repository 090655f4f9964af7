import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view onto the map: its world position and size, the map image it is cut from, and the
 * element it follows.
 */
public class Camera {
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int maxViewX;
	public static int mapHeight;
	public static int mapId;
	public static int minY;
	public static int maxY;
	public static int targetY;
	public static int scrollMode;
	// How far and which way the view moved this frame: 2 left, 3 right, 0 still.
	public static int panSpeed;
	public static int direction;
	public static Image cameraImage = null;
	public static boolean cameraDirty;
	public static Element target = null;
	// The most the view glides in one frame when it is not told to jump.
	public static int glideStep = 12;

	public static void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Reads one map entry: id, columns, rows, tile width and height, then one tile image id per
	 * cell (0 leaves the cell empty), and paints the whole map into cameraImage.
	 */
	public void load(InputStream in) {
		// Cleared first so draw shows nothing while the new map is painted.
		cameraImage = null;
		mapId = GameCanvas.readInt16(in);
		int columns = GameCanvas.readInt16(in);
		int rows = GameCanvas.readInt16(in);
		int tileW = GameCanvas.readByte(in);
		int tileH = GameCanvas.readByte(in);
		Image image = Image.createImage(columns * tileW, rows * tileH);
		Graphics g = image.getGraphics();
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int tile = GameCanvas.readByte(in);
				if (tile > 0) {
					g.drawImage(GameCanvas.getTileImage(tile), column * tileW, row * tileH, 20);
				}
			}
		}
		mapHeight = rows * tileH;
		maxViewX = columns * tileW - viewWidth;
		if (maxViewX < 0) {
			maxViewX = 0;
		}
		viewX = 0;
		viewY = 0;
		// Dropping the target here means focusOn must come after load; Element.start focuses on
		// the hero, so the map has to be loaded before the level's elements.
		target = null;
		cameraImage = image;
	}

	public void draw(Graphics g) {
		GamePlay.clipScreen(g);
		if (cameraImage != null) {
			g.drawImage(cameraImage, -viewX, -viewY, 20);
		}
	}

	/**
	 * Sets the element the view follows; now moves the view onto it at once instead of gliding.
	 */
	public static void focusOn(Element element, boolean now) {
		target = element;
		if (now) {
			// A jump is not a pan: the parallax layers do not move with it.
			follow(maxViewX);
			panSpeed = 0;
			direction = 0;
		}
	}

	/**
	 * The per-frame step: the view glides after its element, kept inside the map.
	 */
	public static void setActive(boolean active) {
		panSpeed = 0;
		direction = 0;
		if (active) {
			follow(glideStep);
		}
	}

	private static void follow(int step) {
		if (target == null) {
			return;
		}
		// View 240 wide, target at x 500: the goal is viewX 380, reached 12 px a frame while
		// gliding.
		int x = clamp(target.posX - (viewWidth >> 1), 0, maxViewX);
		int dx = clamp(x - viewX, -step, step);
		int y;
		// Scroll mode 2 ignores the target's height and only holds viewY between minY and maxY.
		if (scrollMode == 2) {
			y = clamp(viewY, minY, maxY);
		} else {
			y = clamp(target.posY - (viewHeight >> 1), 0, mapHeight - viewHeight);
		}
		if (dx != 0 || y != viewY) {
			cameraDirty = true;
		}
		viewX += dx;
		viewY = y;
		panSpeed = Math.abs(dx);
		direction = dx < 0 ? 2 : (dx > 0 ? 3 : 0);
	}

	public static int clamp(int value, int low, int high) {
		if (value > high) {
			value = high;
		}
		// When high is below low, low wins: clamp(5, 0, -10) is 0, so a map shorter than the view
		// keeps viewY at 0.
		return value < low ? low : value;
	}
}
