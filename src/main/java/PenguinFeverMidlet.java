import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point. It owns the single game canvas and relays the lifecycle calls to it.
 */
public class PenguinFeverMidlet extends MIDlet {

	private GameScreen canvas;
	public static String appVersion;

	/**
	 * The canvas is built once here, so startApp can run again after a pause without rebuilding
	 * it.
	 */
	public PenguinFeverMidlet() {
		canvas = new GameScreen(this);
	}

	/**
	 * appVersion is only set here. Anything that reads it before the first startApp gets null.
	 */
	public void startApp() {
		// Show the game canvas...
		Display.getDisplay(this).setCurrent(canvas);
		// Get the Game Version from the application descriptor...
		appVersion = new String(this.getAppProperty("MIDlet-Version"));
	}

	/**
	 * Pause goes through the canvas's own hide handling, so pausing behaves like the canvas losing
	 * visibility.
	 */
	public void pauseApp() {
		canvas.hideNotify();
	}

	/**
	 * The unconditional flag is ignored, and the game is stopped whether or not destruction is
	 * forced.
	 */
	public void destroyApp(boolean unconditional) {
		canvas.stopGame();
	}
}
