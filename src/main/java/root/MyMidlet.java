package root;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RaceCanvas;

/**
 * The MIDlet: makes the one game canvas and shows it; pause and destroy go to the game.
 */
public class MyMidlet extends MIDlet {
    public RaceCanvas canvas;

    public void startApp() {
        // startApp runs again after every pause, so the canvas and its game are made only on the
        // first call.
        if (canvas == null) {
            canvas = new RaceCanvas(this);
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }
}
