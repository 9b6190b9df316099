/*
 * MIDlet that builds one GameScreen bound to itself, starts the game on construction, shows that
 * screen when started, and passes vibration requests to its display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AdventureGirl extends MIDlet {
    //constructor
    public AdventureGirl(){
        // Field initializers run before the constructor body, so gameView already exists here even
        // though it is declared below.
        gameView.startGame();
    }
    private GameScreen gameView = new GameScreen(this);        
    private Display display = Display.getDisplay(this);
    
    // Executed when the MIDlet is started.
    public void startApp() {
        display.setCurrent(gameView);
    }
    
    public void pauseApp() { 
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void vibrate(int val) {
        // MIDP takes val as a duration in milliseconds, and zero stops any vibration in progress.
        display.vibrate(val);
    }
}
