import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the one ParkingCanvas, whose run loop is the game clock, and hands the
 * host's pause and return on to the canvas.
 */
public class ParkingRush extends MIDlet {

	// The MIDlet's Display, also used for vibrate
	public Display display;
	ParkingCanvas canvas;

	protected void startApp() {
		// startApp runs again on return from a pause, so the canvas and its thread are made only
		// the first time.
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new ParkingCanvas(this);
			display.setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			// back after pauseApp
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		canvas.running = false;
		// Written here so the next start reads the settings, the highest level and the best score
		// back.
		canvas.saveSettings();
		canvas.releaseSounds();
		notifyDestroyed();
	}
}
