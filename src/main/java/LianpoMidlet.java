/*
 * Ties the MIDlet lifecycle to one game canvas: startApp creates it only on first start, then
 * shows and notifies it; pauseApp hides it; destroyApp drops it and releases sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class LianpoMidlet extends MIDlet {
	public GameCanvas canvas = null;

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void startApp() throws MIDletStateChangeException {
		if(canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.showNotify();

	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas = null;
		GamePlay.soundManager.release();
	}
}
