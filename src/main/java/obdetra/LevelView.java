/*
 * Loads a stage's cell bytes and spawn tables, then picks images for one level and draws the
 * visible strip of 88-pixel-wide cells. The constructor calls loadData, which reads three
 * resources named by the game's stageIndex. setLevel must run after loadData, because it sizes the
 * level from cells and loads the tile and overlay images. drawLevel then uses scrollX to choose
 * which cells to draw.
 */
package obdetra;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelView {
  private GameView game;
  private Image[] tiles;
  private Image overlayImage;
  
  public static int totalWidth = 0;
  public int timer = 0;
  public int lastIndex = 0;
  public int unused = 0;
  public byte[] cells;
  private int startX = 0;
  private int startY = 0;
  private int startOffset = 0;
  public int curX = 0;
  public int curY = 0;
  public int scrollX = 0;
  public int level;
  
  public static final byte[][] layouts = {{1, 5, 8}, {6, 2, 10}, {6, 7, 12}, {3, 4, 9}, {3, 2, 11}};
  public short width;
  public short height;
  public static byte[] spawnGaps;
  public static byte[] spawnKinds;
  
  public int flag = 0;
  
  
  public LevelView(GameView gv) {
    tiles = new Image[3];
    overlayImage = null;
    totalWidth = 0;
    
    game = gv;
    totalWidth = 0;
    loadData();
  }

  public final void loadData() {
    int index = game.stageIndex;
    
    try{ 
      // If any load throws, the arrays not yet reached keep their earlier values.
      cells = (new DataChunkLoader("f" + index, true)).getChunk((short)0);
      spawnGaps = (new DataChunkLoader("a" + index, true)).getChunk((short)0);
      spawnKinds = (new DataChunkLoader("t" + index, true)).getChunk((short)0);
    } catch(RuntimeException ex) { }
  }

  public final void setLevel(int lvl) {
    flag = 0;
    level = lvl;
    
    startX = scrollX;
    startY = startOffset;
    curX = startX;
    curY = startY;
    
    // Each cell is 88 pixels wide, so 10 cells give totalWidth 880.
    width = (short)cells.length;
    totalWidth = width * 88;
    height = (short)(width * 88);
    
    String pngDirectory = "/obdetra/png/";
    
    try {
      // Both tables are indexed by level, so level must be 0 to 4; a value of -1 in sData means
      // the level has no overlay image.
      short[] fData = new short[] {0, 1, 3, 0, 4};
      short[] sData = new short[] {0, 1, 2, 0, -1};
      
      if(sData[level] != -1)
        overlayImage = Image.createImage(pngDirectory + "s" + sData[level] + ".png");
      else
        overlayImage = null;
      
      for(int i = 0; i < 3; i++) {
        // For example, level 2 maps to fData 3 and loads f30.png, f31.png and f32.png.
        tiles[i] = Image.createImage(pngDirectory + "f" + fData[level] + i + ".png");
      }
    } catch(IOException ex) {
      tiles = null;
      overlayImage = null;
    }
  }

  //Tile rendering
  //Begin Background Drawing
  public final void drawLevel(Graphics g) {
    g.setColor(0xD27633);
    g.fillRect(0, 0, 176, 208);
    
    // scrollX moves negative as the view scrolls. With scrollX -200, startIndex is 2 and endIndex
    // is 5, so cells 2 to 4 are drawn at x -24, 64 and 152 across the 176-pixel screen.
    int startIndex = -scrollX / 88;
    int endIndex = startIndex + 3;
    
    if(endIndex > width) endIndex = width;
    if(startIndex < 0) startIndex = 0;
    
    for(int i = startIndex; i < endIndex; i++) {
      byte tileId = cells[i];
      int xPos = scrollX + 88 * i;
      try {
        // Anchor 20 is Graphics.TOP plus Graphics.LEFT. If a draw fails for one cell, the failure
        // is ignored and the loop goes on to the next cell.
        g.drawImage(tiles[tileId], xPos, 0, 20);
        g.drawImage(overlayImage, xPos, 118, 20);
      } catch(Exception xc) {
      }
    }
  }
}
