/*
 * Loading screen that draws a title, a progress bar and a label. Each paint calls
 * midlet.advanceStage, so repaints drive the loading steps.
 */
package obdetra;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends Canvas
{
    private Timer timer;
    private ObdetraMIDlet midlet;

    public LoadingCanvas(ObdetraMIDlet midlet)
    {
        timer = new Timer();
        this.midlet = midlet;
        this.setFullScreenMode(true);        
    }    
    
    protected final void paint (Graphics g)    
    {       
        g.setColor(0x00000000);
        // Fixed 208x308 area rather than the actual screen size.
        g.fillRect(0,0,208,308);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.setColor(0x00ffffff);
        g.drawString("Zipi & Zape",88,52,Graphics.HCENTER|Graphics.TOP);
        g.setColor(0x00cccccc);
        g.setColor(0x00ffd908);
        // The width grows 22 px per stage, for example 22 at stage 0 and 154 at stage 6.
        g.fillRoundRect(20,104,22*(midlet.stage+1),10, 15, 15);
        g.setColor(0x00f30000);
        g.drawRoundRect(20,104,22*(midlet.stage+1),10, 15, 15);
        
        g.drawString("LOADING...",88,156,Graphics.HCENTER|Graphics.TOP);
        midlet.advanceStage();
        // The last step drops this screen, so its timer ends with it.
        if (midlet.stage > 6) timer.cancel();
    }
}
