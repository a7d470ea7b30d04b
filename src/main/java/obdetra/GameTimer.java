package obdetra;

import javax.microedition.lcdui.Canvas;

/**
 * The following class contains the thread that handles the repaint loop and the countdown clock.
 */

public class GameTimer extends Thread
{
    public int interval;
    public boolean enabled;
    /** If a pause is needed during the timing process, this variable must be set to false */
    public volatile boolean ticking;
    
    /**
     * Clock counts down: seconds and minutes decrease as time passes.
     */
    public int minutes = 0; public int seconds = 0; public int millis = 0;
    
    /** boolean variable that determines whether the thread keeps running. */
    private volatile boolean running;           
    /** the canvas to be included in repaint() method. */
    private Canvas canvas;
    
    /** Creates a new timer and starts its thread */
    public GameTimer(Canvas canvas, int interval)
    {
        super();
        this.canvas = canvas;
        this.interval = interval;    
        this.enabled = true;
        this.ticking = true;
        this.running = true;
        // The thread starts from the constructor, so repaints begin before the caller finishes
        // setup.
        this.start();        
    }
    
    public void run()
    {
        while (running)
        {
            canvas.repaint();   
            if (ticking)
            {
            	millis += interval;
            	// Strictly greater than 1000, so with a 100 ms interval a second elapses every 11
            	// ticks.
            	if (millis > 1000)
            	{
            		millis -= 1000;
            		seconds --;
					// Minutes can go negative; nothing here stops the countdown at zero.
					if (seconds < 0) { seconds += 60; minutes --; }
				}
            }
            // Time is counted by nominal interval, not measured, so paint or scheduling delays
            // make the clock run slow.
            try {Thread.sleep(interval);} catch (InterruptedException e) {}
        }        
    }    
    
    /** Ends the loop; called when the game is destroyed. */
    public void cancel()
    {
        running = false;
    }
    
}
