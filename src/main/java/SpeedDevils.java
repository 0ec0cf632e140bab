/*
 * Runs the game as a MIDlet: the first startApp builds a RaceCanvas, shows it, loads its resources
 * and starts it on its own thread, later startApp calls only show it again, pauseApp passes
 * pausing to the canvas and destroyApp ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SpeedDevils extends MIDlet {

    private Display display;
    private RaceCanvas gameCanvas;
    private boolean initDone=true;
    static long seed=12345678L;

    public SpeedDevils() {
        initDone=false;
        
    }

    protected void startApp() throws MIDletStateChangeException {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        
        try {
            if (!initDone) {
                createGame();
                // the game is created only once, resuming keeps it
                initDone=true;
            }    
            display.setCurrent(gameCanvas);
        } catch (Exception ex) {
        }
    }

    protected void pauseApp() {
        // the host hides the game: the canvas pauses a race
        gameCanvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    private void createGame() {
        gameCanvas = new RaceCanvas(this);
        display.setCurrent(gameCanvas);
        // Set while the canvas is already current and before loadResources runs.
        gameCanvas.screenState=15;
        
        gameCanvas.loadResources();
        
        Thread gameThread=new Thread(gameCanvas);
        gameThread.start();
    }
}
