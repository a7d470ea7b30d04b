/*
 * Full-screen canvas that centres a 176x208 play area and hands painting and key events to one of
 * two midlet objects, chosen by state: 0 goes to gameScreen and 1 goes to renderer, while any
 * other value draws only the black background and ignores keys. GameTimer repaints it every 100
 * ms, and KeyRepeatThread calls repeatKey repeatedly while a key is pending.
 */
package obdetra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
    private ObdetraMIDlet midlet;
    public boolean frameToggle = true;
    
    public byte state;
    public GameTimer ticker;
    public KeyRepeatThread keyRepeater;
    
    /**
     * Creates a new instance of GameCanvas
     */
    public GameCanvas(ObdetraMIDlet midlet)
    {
        this.setFullScreenMode(true);        
        this.midlet = midlet;
        state = 0;
        
        /* Iniciar el thread de Timer y del keyRepeater. */
        ticker = new GameTimer(this, 100);
        keyRepeater = new KeyRepeatThread(this);
        // Milliseconds the repeat thread sleeps between two repeatKey calls.
        keyRepeater.delay = 20;
        try { keyRepeater.start(); } catch (RuntimeException re) { }
    }
    
    // ---------------------------------------------------------------------------
    
    protected void paint (Graphics g)
    {        
        this.setFullScreenMode(true);
        // Flips on every repaint, so it alternates from frame to frame.
        frameToggle = ! frameToggle;
        // Center a 176x208 area on the screen
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();
        // Example: a 240x320 screen gives xOff 32 and yOff 56; a smaller screen gives a negative
        // offset.
        int xOff = (screenWidth-176)>>1;
        int yOff = (screenHeight-208)>>1; 
        // Black background
        g.setColor(0x000000);
        // Clears the whole screen before translation.
        g.fillRect(0, 0, screenWidth, screenHeight);    
        // Set before translating, so the clip covers the whole screen in screen coordinates.
        g.setClip(0, 0, screenWidth, screenHeight);
        // From here on the delegates draw in 176x208 coordinates.
        g.translate(xOff, yOff);
        switch (state)
        {
            case 0:                
                // Errors from gameScreen are swallowed here, whereas errors from renderer below
                // are not.
                try { midlet.gameScreen.paint(g); } catch (RuntimeException ex) { }
                break;
            case 1:
                midlet.renderer.paint(g);
                break; 
            default:
                break;
        }
    }        

    protected void keyPressed (int key)
    {        
        switch (state)
        {
            case 0:                
                midlet.gameScreen.handleKey(key);
                break;
            case 1:
                try { midlet.renderer.handleKey(key); } catch (RuntimeException ex) { }
                break; 
            default:
                break;
        }
    }    
    
    /* Action key converter: Derives Canvas' getGameAction()
     * to return a game action from a keyCode constant.
     */
    public final int toGameAction (int key)
    {
        return getGameAction(key);
    }
    
 	/**
 	 * Releases reach only the renderer; in state 0 they are dropped.
 	 */
 	protected void keyReleased(int key) 
 	{
        if (state == 1)
            midlet.renderer.releaseKey(key);      
    }    
	
	/**
	 * Runs on the repeat thread rather than the event thread, and acts only in state 1.
	 */
	public void repeatKey(int key)
	{		
        if (state == 1)
            midlet.renderer.pressKey(key);
    }

}
