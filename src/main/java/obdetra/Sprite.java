/*
 * Cuts frames out of one sheet image: the constructor works out where each frame sits in the
 * sheet, and draw clips the screen to one frame and draws the whole sheet shifted so only that
 * frame shows.
 */
package obdetra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    
    
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    private Image image=null;
    public byte[] frameWidths;
    public byte[] offsetY;
    public short[] offsetX;
    private String name;

    /**
     * Frames run left to right, framesPerLine to a row, each row frameHeight tall; with individual
     * widths the count becomes their number and each frame advances by its own width. Example: 3
     * per line, width 10, height 12, zero offsets put frames 0 to 2 at x 0, 10, 20 and frame 3 at
     * x 0, y 12.
     */
    public Sprite(String fileName, int nFrames, int xOffset, int yOffset, int framesPerLine, int w, int h, byte[] individualWidths) {
        int ycoord = 0;
        int xcoord = 0;
        int rowpos = 0;
        name = fileName;
        frameWidth = w;
        frameHeight = h;
        frameWidths = individualWidths;
        frameCount = nFrames;

          try{
              image = Image.createImage("/obdetra/png/"+fileName + ".png");
          }catch(Exception e){image=null;}

        if (frameWidths != null) {
            frameCount = frameWidths.length;
        }
        offsetX = new short[frameCount];
        offsetY = new byte[frameCount];
        for (int t = 0; t < frameCount; t++) {
            // The byte and short casts need these offsets to fit in -128..127 and -32768..32767.
            offsetY[t] = (byte) (ycoord * frameHeight + yOffset);
            offsetX[t] = (short) (rowpos + xOffset);
            if (frameWidths != null) {
                frameWidth = frameWidths[t];
            }
            rowpos += frameWidth;
            xcoord++;
            if (xcoord > framesPerLine - 1) {
                rowpos = 0;
                xcoord = 0;
                ycoord++;
            }
        }
        System.gc();
    }

    public final void draw(Graphics g, int index, int x, int y, int i, int anchor) {
        // 20 is Graphics.TOP | LEFT (16 plus 4).
        int clipPos=20;
        if (frameWidths != null) {
            // With per-frame widths this overwrites frameWidth, so after a draw it holds the width
            // of the last frame drawn.
            frameWidth = frameWidths[index];
        }
        // adjust the position for the anchor
        if (anchor == 1) {
            x -= (frameWidth >> 1);
        } else if (anchor == 2) {
            x -= (frameWidth >> 1);
            y -= frameHeight;
        } else if (anchor == 4) {
            x -= frameWidth;
        }
        if (anchor == 3) {
            y -= frameHeight;
        }
        try {
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(image, x - offsetX[index], y - offsetY[index], clipPos);

            // Restores the full 176x208 clip for later drawing.
            g.setClip(0, 0, 176,208);
        } catch (Exception e) {
        }
    }
}
