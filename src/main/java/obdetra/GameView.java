/*
 * Runs the game's screen flow around a level: menus, stage selection, a stage-loading screen,
 * play, pause and end screens, all chosen by the integer state field. handleKey first maps canvas
 * game actions to numeric codes, then either moves between states or passes play keys to the key
 * repeater; pressKey and releaseKey write the player's action into level.state[0]. paint runs once
 * per frame and dispatches on state; during play it updates the GameScene, follows the player with
 * scrollTick, and draws LevelView, the scene and an overlay. drawStageIntro builds LevelView and
 * GameScene one step per frame, and drawText and toDigits render the byte-coded text and numbers
 * that every screen uses.
 */
package obdetra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameView {
  private GameCanvas canvas;
  private final ObdetraMIDlet midlet;
  public GameScene level;
  public LevelView levelView;
   /**
    * Set by the constructor so that drawStageIntro can hand the same view to the LevelView and
    * GameScene it creates.
    */
   public static GameView instance;
  /**
   * Toggled by the fire key in state 8, which picks iconOn or iconOff and is passed to each new
   * GameScene.
   */
  public boolean flipped = true;
  public boolean animating = false;
  private static final Sprite iconOn =
      new Sprite("zp", 1, 0, 0, 8, 32, 32, null);
  private static final Sprite iconOff =
      new Sprite("zp", 1, 0, 32, 8, 32, 32, null);
   private static final Sprite cursorSprite =
      new Sprite("p", 1, 130, 0, 1, 15, 14, null);
  /**
   * Slide animation run by startAnim and drawAnim: animX is the current x, animTarget is the
   * distance still to cover, and animFrame counts ticks since the start.
   */
  public int animX = 0;
  public int animFrame = 0;
  public int animVelocity = 0;
  public int animPrevVelocity = 0;
  public int animTarget = 0;
  /**
   * Page of dialog or paged text. handleKey advances it while the player state is 21, and the
   * state 11 screen resets it to 0 on every frame.
   */
  public int pageIndex = 0;
  /**
   * One width per glyph index, 55 entries. fontSmall and fontAlt both measure with this table, and
   * drawText subtracts 1 from each width so neighbouring glyphs overlap by a pixel.
   */
  private static final byte[] glyphWidths = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
      5, 5, 4, 5, 4, 5, 5, 5, 3, 5, 5, 4, 7, 5, 5, 5,
      5, 5, 5, 5, 5, 7, 7, 5, 5, 5, 5, 5, 4, 5, 5, 5,
      3, 4, 4, 3, 7, 4, 9, 7, 4, 4, 9, 9, 5};

  private static final Sprite fontSmall =
      new Sprite("a", 55, 0, 0, 55, 5, 7, glyphWidths);
  private static final Sprite fontAlt =
      new Sprite("a2", 55, 0, 0, 55, 5, 7, glyphWidths);
  /**
   * Widths for fontBold, again 55 entries, so bold text measures differently from the other two
   * fonts even for the same byte string.
   */
  private static final byte[] glyphWidthsAlt =
      {8, 6, 10, 9, 9, 10, 9, 9, 8, 10, 9, 9, 8, 10, 8,
      9, 11, 10, 6, 8, 11, 8, 11, 11, 10, 9, 10, 10,
      10, 9, 10, 10, 11, 11, 9, 10, 9, 8, 6, 8, 8, 10,
      5, 7, 7, 6, 11, 6, 8, 8, 5, 5, 9, 9, 4};

  private static final Sprite fontBold =
      new Sprite("ag", 55, 0, 0, 55, 4, 10, glyphWidthsAlt);
  /**
   * Camera values: scrollY is the current vertical view offset, targetScroll is where scrollTick
   * wants it, and heightOffset is the bobbing distance kept above the player's position.
   */
  public int scrollY = 0;
  public int scrollLimit = 80;
  public int targetScroll = 0;
  public int heightOffset = 0;
  public int pendingScroll = 0;
  /**
   * Label and enabled flag for each of the slotCount pause-menu slots. Both arrays are created
   * only in initResources, so that method must run before state 1 handles keys or draws.
   */
  private byte[][] pauseLabels;
  private boolean[] slotEnabled;
  public int selectedIndex = 0;
  /**
   * Lives passed from a finished stage into the next loadLevel call. It is cleared whenever a new
   * run starts, the game ends or the player loses.
   */
  public int carriedLives = 0;
  private int slotCount = 5;
  public int pendingCount = 0;
  public int score = 0;
  /**
   * Lags behind score and counts up by 5 per frame in the play overlay.
   */
  public int displayedScore = 0;
  public int loadingStep = 0;
  public int stageIndex = 0;
  public boolean musicOn = false;
  /**
   * Screen selector. The values handled here are 1, 2, 4 and 5 through 11; any other value falls
   * through to the level-drawing branch of paint.
   */
  public int state = 1;
  public boolean[] unlocked = {true, true, true, true, true, true};
  /**
   * Highlighted row on the stage list, kept within 0 through SettingsStore.lastScore.
   */
  private int stageCursor = 0;
  public boolean loading = true;
  public boolean scrolling = false;
  public boolean showDialog = false;
  /**
   * Outputs of the last drawText call, read by callers after drawing. They are static and are
   * reset at the start of every call, recursive calls included, so after a two-line split they
   * describe the last line drawn.
   */
  public static int textWidth;
  public static int wordCount;
  public static int textX;

  public GameView(ObdetraMIDlet mid) {
    instance = this;
    midlet = mid;
    // Keeps the menu screen canvas; handleKey and releaseKey use its keyRepeater.
    canvas = ObdetraMIDlet.menuScreen;
    score = 0;
    carriedLives = 0;
    displayedScore = 0;
    loadingStep = 0;
  }

  public final void initResources() {
    // Starts the stage cursor on the highest stage reached and opens the stage list in state 9.
    stageCursor = SettingsStore.lastScore;
    state = 9;
    scrollY = 0;
    this.pauseLabels = new byte[slotCount][];
    slotEnabled = new boolean[slotCount];
    pauseLabels[0] = ObdetraMIDlet.textResource.getChunk((short) 0);
    slotEnabled[0] = true;
    // Slots 1 and 2 depend on the midlet's music and sound flags. Slots 0, 3 and 4 are always
    // enabled, which lets the wrap-around search in handleKey always find a slot and end.
    slotEnabled[1] = ObdetraMIDlet.musicOn;
    slotEnabled[2] = ObdetraMIDlet.soundOn;
    // The music and sound labels change with the current setting; drawStateContent picks them
    // again on each frame so a toggle shows at once.
    pauseLabels[1] = ObdetraMIDlet.textResource.getChunk(
        (SettingsStore.musicEnabled ? (short) 4 : (short) 9));
    pauseLabels[2] = ObdetraMIDlet.textResource.getChunk(
        (SettingsStore.soundEnabled ? (short) 5 : (short) 10));
    slotEnabled[3] = true;
    pauseLabels[3] = ObdetraMIDlet.textResource.getChunk((short) 49);
    pauseLabels[4] = ObdetraMIDlet.textResource.getChunk((short) 7);
    slotEnabled[4] = true;
  }

  /**
   * Called as the first loading step so a new stage starts with the camera at the top and free to
   * scroll.
   */
  public final void resetScroll() {
    scrolling = false;
    scrollY = 0;
    pendingScroll = 0;
  }

  public final void scrollTick() {
    int min = 20;
    int threshold = 24;
    int step = 3;
    // Player state 6, set by key 54 in pressKey, shrinks the offset by 3 per tick down to 20.
    // Otherwise the offset swings around 24: from 0 it climbs 3, 6 up to 24, then bounces between
    // 21 and 24.
    if (level.state[0] == 6) {
      heightOffset -= step;
      if (heightOffset < min) {
        heightOffset = min;
      }
    } else if (heightOffset < threshold) {
      heightOffset += step;
    } else {
      heightOffset -= step;
    }
    targetScroll = level.posX[0] - heightOffset;
    // Shifts bind more loosely than minus, so this is (gap << 8) >> 3 >> 8, in effect gap divided
    // by 8 and rounded down. A gap of 40 gives 10240, 1280, then 5. A gap of -3 gives -1, so
    // upward gaps keep closing, while positive gaps below 8 give 0 and stop.
    int delta = targetScroll - scrollY << 8 >> 3 >> 8;
    // Scrolls only while the view stays inside 0 through levelView.height minus 176, so the camera
    // stops at either edge and never shows past the level.
    if (!scrolling && scrollY + delta < levelView.height - 176
        && scrollY + delta > -1) {
      scrollY += delta;
      // levelView and level are shifted opposite to scrollY so that both layers move together with
      // the camera.
      levelView.scrollX -= delta;
      level.scrollX -= delta;
    }
  }

  public final void handleKey(int key) {
    // map game actions to the numeric key codes used below
    if (key != -6 && key != -7) {
      if (Canvas.LEFT == ObdetraMIDlet.menuScreen.toGameAction(key)) {
        key = 52;
      } else {
        if (Canvas.RIGHT == ObdetraMIDlet.menuScreen.toGameAction(key)) {
          key = 54;
        } else {
          if (Canvas.DOWN == ObdetraMIDlet.menuScreen.toGameAction(key)) {
            key = 56;
          } else {
            if (Canvas.UP == ObdetraMIDlet.menuScreen.toGameAction(key)) {
              key = 50;
            } else {
              if (Canvas.FIRE == ObdetraMIDlet.menuScreen.toGameAction(key)) {
                key = 53;
              }
            }
          }
        }
      }
    }
    // In state 6, -6 and -7 are passed to updateState, which may pause. Any other key either pages
    // the dialog (player state 21) or is stored in pendingKey for the repeater, unless the player
    // is stunned.
    if (state == 6) {
      if (key != -6 && key != -7) {
        if (level.state[0] == 21) {
          if (!level.dialogDone) {
            pageIndex++;
          } else {
            level.readyToLeave = true;
          }
        } else if (!level.stunned[0]) {
          canvas.keyRepeater.pendingKey = key;
        }
      } else {
        updateState();
      }
    } else {
      // Outside play, -6 and -7 act like codes 52 and 54, the same codes the left and right
      // actions map to, so both inputs drive the menus.
      if (key == -6) {
        key = 52;
      } else if (key == -7) {
        key = 54;
      }
      if (state == 1) {
        switch (key) {
          case 52:
            // Steps backwards with wrap-around until an enabled slot is found. From slot 0, with
            // slot 4 enabled, it lands on 4.
            while (true) {
              if (selectedIndex > 0) {
                selectedIndex--;
              } else {
                selectedIndex = slotCount - 1;
              }
              if (slotEnabled[selectedIndex]) {
                break;
              }
            }
            break;
          case 53:
            switch (selectedIndex) {
              case 0:
                // Resumes play and reactivates the key repeater with a delay of 30.
                state = 6;
                ObdetraMIDlet.menuScreen.keyRepeater.suspended = false;
                ObdetraMIDlet.menuScreen.keyRepeater.delay = 30;
                break;
              case 1:
                // Plays effect -1 only while music is on, before the stored music flag is flipped.
                if (SettingsStore.musicEnabled) {
                  SoundManager.playEffect((byte) -1);
                }
                SettingsStore.writeFlag(SettingsStore.musicRecord,
                    !SettingsStore.musicEnabled);
                break;
              case 2:
                SettingsStore.writeFlag(SettingsStore.soundRecord,
                    !SettingsStore.soundEnabled);
                break;
              case 3:
                state = 7;
                break;
              case 4:
                state = 4;
                break;
              default:
            }
            break;
          case 54:
            while (true) {
              if (selectedIndex < slotCount - 1) {
                selectedIndex++;
              } else {
                selectedIndex = 0;
              }
              if (slotEnabled[selectedIndex]) {
                break;
              }
            }
            break;
          default:
        }
      } else if (state == 4) {
        switch (key) {
          case 52:
            state = 1;
            break;
          case 54:
            // stageIndex is reset after quit so that any later stage selection starts from the
            // first stage.
            midlet.quit();
            stageIndex = 0;
            break;
          default:
        }
      } else if (state == 7) {
        switch (key) {
          case 52:
            state = 1;
            break;
          case 54:
            midlet.startGame();
            break;
          default:
        }
      } else if (state == 8) {
        switch (key) {
          case 52:
            midlet.startGame();
            break;
          case 53:
            // Restarts the slide from x -30 toward 58 while switching the icon that paint shows in
            // state 8.
            startAnim(-30, 58);
            flipped = !flipped;
            break;
          case 54:
            // Enters the loading screen; loadingStep 0 makes drawStageIntro rebuild everything
            // from the first step.
            loading = true;
            loadingStep = 0;
            state = 5;
            break;
          default:
        }
      } else if (state == 9) {
        switch (key) {
          case 50:
            // The cursor wraps at both ends of 0 through lastScore. With lastScore 2, pressing up
            // from 0 goes to 2, and pressing down from 2 goes to 0.
            if (--stageCursor < 0) {
              stageCursor = SettingsStore.lastScore;
            }
            break;
          case 53:
          case 56:
            if (++stageCursor > SettingsStore.lastScore) {
              stageCursor = 0;
            }
            break;
          case 54:
            stageIndex = stageCursor;
            carriedLives = 0;
            state = 8;
            break;
          default:
        }
      } else if (state == 5) {
        if (key == 53 && !loading) {
          state = 6;
        }
      } else if (state == 10) {
        // Any key in state 10 moves to the next stage. Progress is saved only when a new stage is
        // reached below 5: finishing index 2 with lastScore 2 stores 3. Finishing index 4 makes
        // stageIndex 5, which leads to state 11.
        int maxStage = 5;
        stageIndex++;
        if (stageIndex > SettingsStore.lastScore && stageIndex < maxStage) {
          SettingsStore.writeInt(SettingsStore.lastScoreRecord, stageIndex);
          SettingsStore.lastScore = stageIndex;
        }
        // When score beats the stored best, the best-score record is written, bestScore is updated
        // and midlet.replaying is set.
        if (score > SettingsStore.bestScore) {
          SettingsStore.writeInt(SettingsStore.bestScoreRecord,
              midlet.renderer.score);
          SettingsStore.bestScore = score;
          midlet.replaying = true;
        }
        // Lives are kept before level is set to null, so the next loadLevel call can carry them
        // over.
        carriedLives = level.lives;
        levelView = null;
        level = null;
        if (stageIndex < maxStage) {
          state = 8;
        } else {
          carriedLives = 0;
          state = 11;
        }
      } else if (state == 11) {
        carriedLives = 0;
        level = null;
        levelView = null;
        if (key == 54) {
          midlet.startGame();
        }
      } else if (state == 2) {
        carriedLives = 0;
        // The best score is checked on every key in state 2, before deciding whether key 53
        // restarts at state 8 with a zero score or key 52 calls startGame.
        if (score > SettingsStore.bestScore) {
          SettingsStore.writeInt(SettingsStore.bestScoreRecord,
              midlet.renderer.score);
          SettingsStore.bestScore = score;
          midlet.replaying = true;
        }
        if (key == 53) {
          levelView = null;
          level = null;
          score = 0;
          displayedScore = 0;
          state = 8;
        } else if (key == 52) {
          midlet.startGame();
        }
      }
    }
  }

  protected final void releaseKey(int key) {
    try {
      // Outside play level can be null, and the NullPointerException that follows is a
      // RuntimeException, so this reset is skipped and pendingKey is still cleared. Player states
      // 50 and 21 survive a key release.
      if (level.state[0] != 50 && level.state[0] != 21) {
        level.state[0] = 0;
      }
    } catch (RuntimeException ex) {
    }
    canvas.keyRepeater.pendingKey = 0;
  }

  public final void pressKey(int key) {
    // Player state 21 blocks all play input here, just as handleKey turns keys into dialog paging
    // in that state.
    if (level.state[0] != 21) {
      switch (key) {
        case 50:
          level.state[0] = 2;
          break;
        case 53:
          // The fire action (state 5) is only allowed when the player is not airborne and not in
          // state 50.
          if (level.state[0] != 50 && !level.airborne[0]) {
            level.state[0] = 5;
          }
          break;
        case 54:
          level.state[0] = 6;
          break;
        case 56:
          level.state[0] = 8;
          break;
        default:
      }
    }
  }

  public static final void drawText(Graphics graphics, byte[] text, int x,
      int y, byte align, boolean bold, boolean alt) {
    // Bytes equal to 100 act as a word separator. It is tested before any table lookup because 100
    // lies past the 55 glyph widths.
    int separator = 100;
    int length = text.length;
    int width = 0;
    int offset = 0;
    int alignOffset = 0;
    int splitIndex = -1;
    textWidth = 0;
    wordCount = 0;
    int fits = 1;
    Sprite font;
    if (bold) {
      font = fontBold;
    } else if (alt) {
      font = fontAlt;
    } else {
      font = fontSmall;
    }
    for (int idx = 0; idx < length; ++idx) {
      if (text[idx] != separator) {
        // The first loop only measures. Example: glyphs of width 5, 5, then a separator at index 2
        // give 4 + 4 + 4 = 12, so wordCount is 1 and textWidth is 12.
        width += font.frameWidths[text[idx]] - 1;
        if (idx > 6) {
          // After a glyph beyond index 6, later separators no longer raise wordCount or textWidth,
          // so both describe only the words that end by index 7.
          fits = 0;
        }
      } else {
        width += 4;
        if (fits != 0) {
        	wordCount++;
        	textWidth = width;
        }
        splitIndex = idx;
      }
    }
    // too wide for the screen: break at the last separator and draw two lines
    if (width > 176 && splitIndex != -1) {
      // The head holds everything before the last separator, and the tail starts with that
      // separator, so the tail's first advance is 4. Each half is split again if it is still wider
      // than 176.
      byte[] head = new byte[splitIndex];
      byte[] tail = new byte[length - splitIndex];
      for (byte p = 0; p < splitIndex; ++p) {
        head[p] = text[p];
      }
      for (byte p = 0; p < length - splitIndex; ++p) {
        tail[p] = text[p + splitIndex];
      }
      drawText(graphics, head, x, y, align, bold, alt);
      drawText(graphics, tail, x, y + font.frameHeight + 4, align, bold, alt);
    } else {
      if (align == ObdetraMIDlet.modeIdle) {
        // modeIdle centres the text on x using an arithmetic shift; a width of 51 gives -26.
        // modeRun shifts the start 6 to the left.
        alignOffset = -width >> 1;
      } else if (align == ObdetraMIDlet.modeRun) {
        alignOffset = -6;
      } else if (align == ObdetraMIDlet.modeWin) {
        alignOffset = 6;
      }
      textX = x +offset +alignOffset;
      if (align != ObdetraMIDlet.modeWin) {
        for (int idx = 0; idx < length; ++idx) {
          if (text[idx] != separator) {
            font.draw(graphics, text[idx], x + offset + alignOffset, y, 0, 0);
            offset += font.frameWidths[text[idx]] - 1;
          } else {
            offset += 4;
          }
        }
      } else {
        // modeWin draws from the last glyph to the first, moving left from x + 6, so the text ends
        // near x.
        for (int idx = length - 1; idx > -1; --idx) {
          if (text[idx] != separator) {
            font.draw(graphics, text[idx], x + offset + alignOffset, y, 0, 4);
            offset -= font.frameWidths[text[idx]] - 1;
          } else {
            offset -= 4;
          }
        }
      }
    }
  }

  public final void paint(Graphics graphics) {
    if (state == 10) {
      midlet.drawStripes(graphics, 1);
      // The state 10 caption and the state 8 prompt are drawn only on frames where frameToggle is
      // set.
      if (canvas.frameToggle) {
        drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 16), 88, 104,
            ObdetraMIDlet.modeIdle, true, false);
      }
    } else if (state == 8) {
      midlet.drawStripes(graphics, 0);
      if (ObdetraMIDlet.menuScreen.frameToggle) {
        midlet.drawPrompt(graphics, false);
      }
      if (flipped) {
        midlet.renderer.drawAnim(graphics, iconOn);
      } else {
        midlet.renderer.drawAnim(graphics, iconOff);
      }
      drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 18), 88,
          26, ObdetraMIDlet.modeIdle, true, false);
      drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 23), 167, 199,
          ObdetraMIDlet.modeWin, false, false);
      drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 24), 9, 199,
          ObdetraMIDlet.modeRun, false, false);
    } else if (state == 9) {
      try {
		// Row i of the stage list sits at 62 + (i + 2) * lineStep, so row 0 starts two line steps
		// below 62. A RuntimeException thrown while building or drawing the list is swallowed for
		// that frame.
		int lineStep = fontSmall.frameHeight + 2;
		byte[] header = ObdetraMIDlet.textResource.getChunk((short) 17);
		byte[] pageTail = {100, 0};
		midlet.drawStripes(graphics, 2);
		drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 21), 88, 26,
		        ObdetraMIDlet.modeIdle, true, false);
		for (int i = 0; i < SettingsStore.lastScore + 1; ++i) {
		  // Each row is the header, a separator, and the digit i + 1. The row matching stageCursor
		  // is built with the true flag.
		  pageTail[1] = (byte) (i + 1);
		  byte[] line;
		  if (i == stageCursor) {
		    line = midlet.concat(header, pageTail, true);
		  } else {
		    line = midlet.concat(header, pageTail, false);
		  }
		  drawText(graphics, line, 88, 62 + (i + 2) * lineStep, ObdetraMIDlet.modeIdle,
		      false, false);
		}
		drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 23), 167, 199,
		        ObdetraMIDlet.modeWin, false, false);
	} catch (RuntimeException e) {
	}
    } else if (state == 11) {
      midlet.drawStripes(graphics, 3);
      // The ending text always shows its first page: up to 6 records of chunk 36, 22 pixels apart,
      // centred because x is -1.
      pageIndex = 0;
      drawPagedText(graphics, ObdetraMIDlet.textResource.chunks[36], -1, 50, 6, 28, 22,
          ObdetraMIDlet.modeIdle, false);
      drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 23), 167, 199,
          ObdetraMIDlet.modeWin, false, false);
    } else if (state == 5) {
      drawStageIntro(graphics);
    } else {
      // The scene advances only in states 6 and 2. The pause and confirm states (1, 4, 7) still
      // draw the frozen level under their text.
      if (state == 6 || state == 2) {
        level.update();
      }
      scrollTick();
      levelView.drawLevel(graphics);
      // The scene is drawn after levelView so its sprites paint over the level background.
      level.render(graphics);

      if (!level.dialogOpen) {
        drawStateContent(graphics);
      }

      // The clip is reset and everything from y 206 down is filled with colour 0, which covers
      // anything the level drew below the play area.
      graphics.setColor(0);
      graphics.setClip(0, 0, 300, 300);
      graphics.fillRect(0, 206, 300, 300);
    }
  }

  private final void drawStageIntro(Graphics graphics) {
    byte[] header = ObdetraMIDlet.textResource.getChunk((short) 17);
    byte[] stageLine = {100, (byte) (stageIndex + 1)};
    byte[] titleLine = midlet.concat(header, stageLine, false);
    byte[] bodyLine = ObdetraMIDlet.textResource.getChunk((short) (52 + stageIndex));
    midlet.drawStripes(graphics, 1);
    drawText(graphics, titleLine, 88, 26, ObdetraMIDlet.modeIdle, true, false);
    drawText(graphics, bodyLine, 88, 52, ObdetraMIDlet.modeIdle, false, false);
    if (loading) {
      int barLeft = 20;
      int barTop = 104;
      int labelY = 156;
      int barHeight = 10;
      int barUnit = 22;
      graphics.setColor(16767240);
      // The bar grows by barUnit for each step: 22 pixels at step 0 and 132 at step 5, drawn as a
      // fill followed by an outline in a second colour.
      graphics.fillRoundRect(barLeft, barTop,
          barUnit * (loadingStep + 1), barHeight, 15, 15);
      graphics.setColor(15925248);
      graphics.drawRoundRect(barLeft, barTop,
          barUnit * (loadingStep + 1), barHeight, 15, 15);
      drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 51),
          88, labelY, ObdetraMIDlet.modeIdle, true, false);
      // one loading step per frame while the progress bar fills
      switch (loadingStep) {
        // There is deliberately no break after case 0, so the first step also builds the
        // LevelView. Each case relies on objects built in earlier steps: level needs levelView's
        // stage, and loadLevel needs level. The order must stay as it is.
        case 0:
          resetScroll();
        case 1:
          levelView = new LevelView(instance);
          break;
        case 2:
          level = new GameScene(midlet, instance, flipped, stageIndex);
          break;
        case 3:
          levelView.setLevel(stageIndex);
          break;
        case 4:
          // carriedLives holds the lives carried over from the finished stage, or 0 for a new
          // game.
          level.loadLevel((short) carriedLives);
          break;
        // This case also falls through. Once loading is false, the progress bar stops and
        // pressing fire in state 5 starts play.
        case 5:
          if (loading) {
            SoundManager.playEffect((byte) 0);
          }
          loading = false;
        default:
      }
      // Each painted frame advances one step, so loading takes six frames. After case 5 the step
      // is 6 and loading is false, and only the blinking prompt is drawn.
      ++loadingStep;
    } else {
      if (ObdetraMIDlet.menuScreen.frameToggle) {
        midlet.drawPrompt(graphics, true);
      }
    }
  }

  private final void drawStateContent(Graphics graphics) {
    switch (state) {
      case 1: {
        byte[] empty = new byte[0];
        // The labels are read again on each frame so the music and sound entries reflect the
        // stored settings after a toggle. The selected label is passed through concat with the
        // true flag.
        pauseLabels[1] = ObdetraMIDlet.textResource.getChunk((short) (SettingsStore.musicEnabled ? 4 : 9));
        pauseLabels[2] = ObdetraMIDlet.textResource.getChunk((short) (SettingsStore.soundEnabled ? 5 : 10));
        drawText(graphics, midlet.concat(pauseLabels[selectedIndex], empty, true), 88, 134,
            ObdetraMIDlet.modeIdle, false, false);
        drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 12), 88, 104,
            ObdetraMIDlet.modeIdle, true, false);
        break;
      }
      case 2: {
        drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 13), 88,
            104, ObdetraMIDlet.modeIdle, true, false);
        drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 24), 9, 199,
            ObdetraMIDlet.modeRun, false, false);
        if (ObdetraMIDlet.menuScreen.frameToggle) {
          midlet.drawPrompt(graphics, true);
        }
        break;
      }
      case 4: {
        drawText(graphics, ObdetraMIDlet.textResource.chunks[22], 88,
            104, ObdetraMIDlet.modeIdle, true, false);
        drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 24), 9, 199,
            ObdetraMIDlet.modeRun, false, false);
        drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 23), 167, 199,
            ObdetraMIDlet.modeWin, false, false);
        break;
      }
      case 6: {
        int maxLives = 10;
        int lives = level.lives;
        int barX = 131;
        // Draws up to 10 life icons from x 5, each one frameWidth - 1 pixels right of the one
        // before.
        for (int idx = 0; idx < lives && idx < maxLives; ++idx) {
          level.opSprite.draw(graphics, 1, 5 +
              (level.opSprite.frameWidth - 1) * idx, 5, 0, 0);
        }
        // count the shown score up; every 1000 points gives an extra life
        if (displayedScore < score) {
          // Because the counter moves in steps of 5, it lands exactly on each multiple of 1000.
          // Going from 995 to 1000 adds a life and also adds 5 to score.
          displayedScore += 5;
          if (displayedScore % 1000 == 0) {
            level.lives += 1;
            score += 5;
          }
        }
        drawText(graphics, toDigits(displayedScore, true), barX, 5,
            ObdetraMIDlet.modeRun, true, false);
        break;
      }
      case 7: {
        drawText(graphics, ObdetraMIDlet.textResource.chunks[50], 88,
            104, ObdetraMIDlet.modeIdle, true, false);
        drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 24), 9,
            199, ObdetraMIDlet.modeRun, false, false);
        drawText(graphics, ObdetraMIDlet.textResource.getChunk((short) 23), 167,
            199, ObdetraMIDlet.modeWin, false, false);
        break;
      }
      default:
    }
  }

  private final void updateState() {
    // Pausing through -6 or -7 is allowed only when the player is alive and not stunned; otherwise
    // the key is ignored.
    if (!level.stunned[0]) {
      if (level.alive[0]) {
        state = 1;
      }
    }
  }

  /**
   * Splits value into five decimal digits, highest first. With flag set the full 5-digit array
   * with leading zeros is returned. Without it, digits records the place of the first non-zero
   * digit and the array is trimmed: 305 gives {3, 0, 5}, 1005 gives {1, 0, 0, 5}, and 0 or any
   * negative value gives an empty array.
   */
  public static final byte[] toDigits(int value, boolean flag) {
    int digits = 0;
    byte[] bs = {0, 0, 0, 0, 0};
    if (value > 0) {
      if (value > 9999) {
        bs[0] = (byte) (value / 10000);
        value -= bs[0] * 10000;
        if (!flag) {
          digits = 5;
        }
      }
      if (value > 999) {
        bs[1] = (byte) (value / 1000);
        value -= bs[1] * 1000;
        if (!(flag || digits != 0)) {
          digits = 4;
        }
      }
      if (value > 99) {
        bs[2] = (byte) (value / 100);
        value -= bs[2] * 100;
        if (!(flag || digits != 0)) {
          digits = 3;
        }
      }
      if (value > 9) {
        bs[3] = (byte) (value / 10);
        value -= bs[3] * 10;
        if (!(flag || digits != 0)) {
          digits = 2;
        }
      }
      bs[4] = (byte) value;
      if (!(flag || digits != 0)) {
        digits = 1;
      }
    }
    if (!flag) {
      byte[] trimmed = new byte[digits];
      int out = 0;
      for (int src = 5 - digits; src < 5; ++src) {
        trimmed[out] = bs[src];
        ++out;
      }
      return trimmed;
    }
    return bs;
  }

  public final void startAnim(int from, int to) {
    animating = true;
    animX = from;
    animVelocity = 0;
    animPrevVelocity = 0;
    // animTarget holds the distance to cover, to minus from. startAnim(-30, 58) starts at -30 with
    // a target of 88.
    animTarget = -from + to;
    animFrame = 0;
  }

  public final void drawAnim(Graphics graphics, Sprite anim) {
    if (animating) {
      animFrame += 1;
      // animFrame is raised first, so the division never sees 0. With the numbers above, frame 1
      // gives -((-118 << 3) / 9 / 1) = 104, which moves animX to 74. The next frame uses the
      // previous velocity times the frame count, so the motion swings back.
      animVelocity = -((animX + animPrevVelocity * animFrame - animTarget << 3) / 9 / animFrame);
      animPrevVelocity = animVelocity;
      animX += animPrevVelocity;
      try {
        // Both sprites follow animX: the cursor 10 pixels to its right at y 110 and the given
        // sprite at y 82. A RuntimeException from drawing skips only that frame's drawing.
        cursorSprite.draw(graphics, 0, 10 + animX, 110, 0, 0);
        anim.draw(graphics, 0, animX, 82, 0, 0);
      } catch (RuntimeException ex) {
      }
    }
  }

  public final boolean drawPagedText(Graphics graphics, byte[] data, int x, int y, int perPage, int recordIndex, int lineSpacing, byte align, boolean alt) {
    boolean hasMore = false;
    // A negative x means centred at 88.
    if (x < 0) {
      x = 88;
    }
    byte[][] pages = midlet.splitRecords(data, recordIndex);
    // Draws the records of the current page only, lineSpacing apart. With 10 records and perPage
    // 6, page 0 draws records 0 to 5 and returns false. Page 1 draws records 6 to 9 and returns
    // true because this page reaches the end.
    for (int idx = 0; idx < perPage; ++idx) {
      if (pageIndex * perPage + idx < pages.length) {
        drawText(graphics, pages[idx + pageIndex * perPage], x, lineSpacing * idx + y, align, false, alt);
      } else {
        hasMore = true;
      }
    }
    if ((pageIndex + 1) * perPage >= pages.length) {
      hasMore = true;
    }
    return hasMore;
  }
}
