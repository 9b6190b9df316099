import java.util.TimerTask;

/**
 * Task which refreshes the screen periodically.
 * It is used inconjuntion with a Timer instance.
 */
final class RepaintTask extends TimerTask { //timer task class is and abstract class, so to use its functions, the 

    //class is derived using inheritence. It also publishes 
    //the call back function "run" for Timer class to call whenever a certain
    //interval passes on

    private GameScreen gameView;

    /**
     * Constructor. Assign the canvas to be refreshed.
     * @param view the canvas
     */
    RepaintTask(GameScreen view) {
        //object of the game view which is to be repainted
        gameView = view;        
    }

    /**
     * Processes an event and repaints the screen.
     */
    //This is the call back function, overrided
    public final void run() {
        // The game state is updated before the flush so each frame shows the result of the latest
        // tick.
        gameView.tick();
        // Both steps run on the timer thread, one tick and one flush per timer interval.
        gameView.flushGraphics();        
    }
}
