/*
 * Holds the MIDlet's lifecycle and its shared objects, along with byte-array and drawing helpers
 * used by the screens. startApp shows the splash canvas, and each call to advanceStage builds the
 * next object in a fixed order: the menu canvas, sound and settings, the game screen, then the
 * renderer. At the last stage it switches the display to the menu and drops the splash. startGame
 * and endGame reset the renderer and move the menu and game screens between states. The static
 * menuScreen, soundPlayer and textResource are shared with the other classes.
 */
package obdetra;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ObdetraMIDlet extends MIDlet {
  public int stage;
  public static GameCanvas menuScreen;
  private SettingsStore gameData;
  public static SoundManager soundPlayer;
  private LoadingCanvas splashScreen;
  /**
   * Holds the text chunks that drawPrompt reads by index.
   */
  public static final DataChunkLoader textResource = new DataChunkLoader("tx", false);
  public GameScreen gameScreen;
  public GameView renderer;
  public Random random;
  
  public boolean replaying;
  public static byte modeIdle = 0;
  public static byte modeRun = 1;
  public static byte modeWin = 2;
  
  public static boolean musicOn = true;
  public static boolean soundOn = false;
  
  public ObdetraMIDlet() {
    stage = 0;
    gameData = null;
    splashScreen = new LoadingCanvas(this);
    gameScreen = null;
    renderer = null;
    random = new Random();
    
    replaying = false;
    
    frameX = 0;
    frameY = 0;
    frameW = 44;
    frameH = 52;
    expanding = false;
  }

  public final void startApp() {
    Display.getDisplay(this).setCurrent(splashScreen);
  }

  
  public final void pauseApp() {
    // renderer is only created at stage 3; a pause before that has no game to pause.
    if(renderer != null)
      renderer.state = 1;
  }

  /**
   * The menu's timers exist only once stage 0 has run.
   */
  public final void destroyApp(boolean unconditional) {
    if(menuScreen != null) {
      menuScreen.ticker.cancel();
      menuScreen.keyRepeater.cancel();
    }
  }

  public final void advanceStage() {
    // stage is incremented after every call, including calls past 6, which do nothing else. The
    // splash is repainted only until stage 6 sets it to null.
    switch(stage) {
      case 0:
        menuScreen = new GameCanvas(this);
        break;
        
      case 1:
        soundPlayer = new SoundManager();
        gameData = new SettingsStore();
        break;
        
      case 2:
        gameScreen = new GameScreen(this);
        break;
        
      case 3:
        renderer = new GameView(this);
        break;
        
      case 4:
        break;
        
      case 5:
        menuScreen.state = 0;
        break;
        
      case 6:
        Display.getDisplay(this).setCurrent(menuScreen);
        gameScreen.show(false);
        splashScreen = null;
        break;
    }
    
    stage++;
    if(splashScreen != null)
      splashScreen.repaint();
  }
  
  /**
   * from is inclusive and to is exclusive, so copyRange({a,b,c,d},1,3) gives {b,c} and from equal
   * to to gives an empty array.
   */
  public final byte[] copyRange(byte[] source, int from, int to) {
    byte[] result = new byte[to - from];
    for(int i = from, j = 0; i < to; i++, j++)
      result[j] = source[i];
    return result;
  }
  
  /**
   * The result is source1 followed by source2. With markers, it is wrapped by two inner calls that
   * pass false, so the recursion stops after one level: {7} and {8} give {53,100,7,8,100,52}.
   */
  public final byte[] concat(byte[] source1, byte[] source2, boolean withMarkers) {
    byte[] rightMarker = new byte[]{100, 52};
    byte[] leftMarker = new byte[]{53, 100};
    
    byte[] result = new byte[(byte)source1.length + (byte)source2.length];
    for(int i = 0; i < (byte)source1.length; i++)
      result[i] = source1[i];
    for(int j = 0; j < (byte)source2.length; j++)
      result[j + (byte)source1.length] = source2[j];
    
    if(withMarkers)
      result = concat(concat(leftMarker, result, false), rightMarker, false);
    return result;
  }
  
  public final void quit() {
    if(SettingsStore.musicEnabled)
      SoundManager.playEffect((byte)-1);
    
    destroyApp(true);
    notifyDestroyed();
  }
  
  public final void startGame() {
    renderer.score = 0;
    renderer.displayedScore = 0;
    renderer.level = null;
    renderer.levelView = null;
    renderer.selectedIndex = 0;
    
    gameScreen = new GameScreen(this);
    gameScreen.show(true);
    gameScreen.menuItem = 1;
    gameScreen.state = 2;
    // A replay opens the game screen in state 6 and seeds its score from the stored best score, in
    // place of the normal state 2.
    if(replaying) {
      gameScreen.state = 6;
      gameScreen.score = SettingsStore.bestScore;
    }
    
    menuScreen.state = 0;
    SoundManager.playEffect((byte)0);
    menuScreen.repaint();
  }
  
  /**
   * Returns the menu to state 1 and reinitialises the renderer's resources, so that startGame can
   * run again.
   */
  public final void endGame() {
    menuScreen.state = 1;
    renderer.initResources();
    replaying = false;
    gameScreen = null;
  }
  
  private static final int[][] palettes = {
    {0x0e27c3, 0x1d6fc3},
    {0x9c27c3, 0x6109c3},
    {0xd40000, 0xd48411},
    {0x3cae10, 0x9adf05}
  };
  /**
   * The constructor starts these at 0, 0, 44 and 52. Because frameX is 0, the first drawStripes
   * call goes straight to the reset branch.
   */
  private int frameX, frameY, frameW, frameH;
  private boolean expanding;
  /**
   * Draws a full-screen fill with a band in the second colour, whose inner edge is inset 44 by 52
   * from the frame. Each call widens the frame by 2 pixels on every side. After the reset, frameX
   * 44 takes 22 calls to reach 0, and each reset swaps the two colours.
   */
  public final void drawStripes(Graphics g, int paletteIndex) {
    menuScreen.ticker.enabled = false;
    menuScreen.ticker.interval = 50;
    
    int color0 = g.getColor();
    int bgX = 0;
    int bgY = 0;
    int bgW = 176;
    int bgH = 208;
    
    int frX = 44;
    int frY = 52;
    
    int color1 = palettes[paletteIndex][0];
    int color2 = palettes[paletteIndex][1];
    if(expanding) {
      color1 = palettes[paletteIndex][1];
      color2 = palettes[paletteIndex][0];
    }
    
    g.setColor(color1);
    g.fillRect(bgX, bgY, bgW, bgH);
    g.setColor(color2);
    g.fillRect(frameX, frameY, frameW, frameH);
    g.setColor(color1);
    // Right after a reset, the frame is 88 by 104, so this inner rectangle is empty and only the
    // band shows.
    g.fillRect(frameX + frX, frameY + frY, frameW - frX - frX, frameH - frY - frY);
    
    if(frameX > 0) {
      frameX -= 2;
      frameY -= 2;
      frameW = 176 - (frameX << 1);
      frameH = 208 - (frameY << 1);
    } else {
      frameX = 44;
      frameY = 52;
      frameW = 176 - (frameX << 1);
      frameH = 208 - (frameY << 1);
      expanding = !expanding;
    }
    
    // Restores the caller's colour.
    g.setColor(color0);
  }
  
  
  /**
   * Cuts data into records that each end just after a 100 byte at or before every recordSize step.
   * With length 10, recordSize 4 and separators at 2 and 6, the cut points are 3, 7 and 10, which
   * give the ranges [0,3), [3,7) and [7,10).
   */
  public final byte[][] splitRecords(byte[] data, int recordSize) {
    //split records
    int limit = data.length;
    int index = recordSize;
    
    int[] cutPoints = new int[limit / recordSize + 5];
    int cutCount = 0;
    while(index < limit) {
      // step back to the nearest separator byte (100)
      while(data[index] != 100) {
        index--;
      }
      index++;
      cutPoints[cutCount] = index;
      cutCount++;
      index = index + recordSize;
      // The last record takes whatever remains once the next step would run past the end.
      if(index > limit - 1) {
        cutPoints[cutCount] = limit;
        cutCount++;
      }
    }
    
    byte[][] records = new byte[cutCount][];
    records[0] = copyRange(data, 0, cutPoints[0]);
    for(int i = 1; i < cutCount; i++) {
      records[i] = copyRange(data, cutPoints[i - 1], cutPoints[i]);
    }
    return records;
  }
  
  public final void drawPrompt(Graphics g, boolean filled) {
    int centerX = 88;
    int itemY = 148;
    
    byte[] data1 = {5};
    // Chunk 38 replaces chunk 37 when filled is true.
    byte[] data2 = textResource.getChunk((short)37);
    if(filled) data2 = textResource.getChunk((short)38);
    GameView.drawText(g, data2, centerX, itemY, modeIdle, false, false);
    
    // The single glyph is placed using GameView's static textX, textWidth and wordCount as they
    // stand after the prompt is drawn. With a wordCount of 6, the glyph goes 14 pixels left of
    // textX plus textWidth.
    int bufferIndex = GameView.wordCount >> 1;
    GameView.drawText(g, data1, GameView.textX + GameView.textWidth - ((bufferIndex << 2) + 2), 146, modeIdle, true, false);
  }
  
  
}
