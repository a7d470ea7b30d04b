/*
 * Checks the rules under the screens directly on the shared game's objects instead of through
 * keys: chunk parsing, text splitting, digit arrays, line breaking, and contacts and lives on the
 * first stage. Before each test, loadStage runs the loading screen's own steps by painting into an
 * off-screen 176×208 image until loading ends, so every test gets a new stage 0 in level with 3
 * lives. Contact tests spawn objects beside the player and call level.update themselves to step
 * single frames, so they do not depend on test order.
 */
package obdetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: text data, digits, text layout, and the stage's contacts and lives. */
public class RulesTest {
  static ObdetraMIDlet midlet;
  static GameView game;
  GameScene level;
  final Graphics screen = Image.createImage(176, 208).getGraphics();

  @BeforeClass
  public static void startGame() {
    midlet = Phone.start();
    game = midlet.renderer;
  }

  /** A fresh first stage, built by the loading screen's own steps while the phone shows the title. */
  @Before
  public void loadStage() {
    // Stage 0, no carried lives and loading step 0 in state 5 restart loading from scratch; each
    // paint advances one step until loading turns false.
    game.stageIndex = 0;
    game.carriedLives = 0;
    game.loadingStep = 0;
    game.loading = true;
    game.state = 5;
    while (game.loading) {
      game.paint(screen);
    }
    level = game.level;
  }

  void spawnAtPlayer(int kind, int dx) {
    // dx is measured from the player's x in slot 0; y matches the player's.
    level.spawn((short) kind, (short) (GameScene.posX[0] + dx), GameScene.posY[0], (short) 0, (short) 0, true);
  }

  boolean anyAlive(int kind) {
    // Slot 0 is the player, so only slots 1 to 14 are searched.
    for (int slot = 1; slot < 15; slot++) {
      if (level.alive[slot] && GameScene.kind[slot] == kind) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void chunksEndAtMarkersAndAOneByteChunkEndsTheDataAndAWholeReadKeepsAllOfIt() {
    DataChunkLoader text = ObdetraMIDlet.textResource;
    // The shipped text fills chunks up to 56 and leaves 57 empty.
    assertNotNull(text.chunks[56]);
    assertNull(text.chunks[57]);

    DataChunkLoader loader = new DataChunkLoader("tx", false);
    loader.chunks = new byte[61][];
    // Here 101 ends each chunk: {3,4} gives chunk 0, the next marker gives an empty chunk 1, {7,8}
    // gives chunk 2, and the one-byte chunk {9} ends the data, so chunk 3 is null and the trailing
    // {5,5} is never read. Indexes outside the array (61, -1) return {0,0,0}.
    byte[] data = {3, 4, 101, 101, 7, 8, 101, 9, 101, 5, 5, 101};
    loader.parseChunks(data, data.length);
    assertArrayEquals(new byte[] {3, 4}, loader.getChunk((short) 0));
    assertArrayEquals(new byte[0], loader.getChunk((short) 1));
    assertArrayEquals(new byte[] {7, 8}, loader.getChunk((short) 2));
    assertNull(loader.getChunk((short) 3));
    assertArrayEquals(new byte[] {0, 0, 0}, loader.getChunk((short) 61));
    assertArrayEquals(new byte[] {0, 0, 0}, loader.getChunk((short) -1));

    // A loader built with true keeps its whole resource as chunk 0, asserted as 1400 bytes.
    assertEquals(1400, new DataChunkLoader("whole", true).getChunk((short) 0).length);
  }

  @Test
  public void pagedTextIsCutAfterTheLastSpaceOfEachWindow() {
    byte[] text = new byte[43];
    for (int i = 0; i < text.length; i++) {
      // Byte 100 is placed at indexes 10, 21 and 32; the rest hold i/11. With a window of 28, the
      // last space inside the first window is at 21, so the cut is after it at 22, and the
      // remaining 21 bytes fit in one record.
      text[i] = (byte) (i % 11 == 10 ? 100 : i / 11);
    }
    byte[][] records = midlet.splitRecords(text, 28);
    assertEquals(2, records.length);
    assertArrayEquals(midlet.copyRange(text, 0, 22), records[0]);
    assertArrayEquals(midlet.copyRange(text, 22, 43), records[1]);
  }

  @Test
  public void digitsArePaddedToFiveOrTrimmed() {
    // With padding, 120 becomes five digits with leading zeros; without it, leading zeros are
    // dropped, so 0 gives an empty array while inner zeros such as those of 10005 stay.
    assertArrayEquals(new byte[] {0, 0, 1, 2, 0}, GameView.toDigits(120, true));
    assertArrayEquals(new byte[] {1, 2, 0}, GameView.toDigits(120, false));
    assertArrayEquals(new byte[] {1, 0, 0, 0, 5}, GameView.toDigits(10005, false));
    assertArrayEquals(new byte[0], GameView.toDigits(0, false));
  }

  @Test
  public void textWiderThanTheScreenBreaksAtItsLastSpaceOntoASecondLine() {
    final Set<Integer> rows = new TreeSet<Integer>();
    // Records only the y of each drawn image and ignores clipping, so the set holds one entry per
    // text row.
    Graphics recorder = new Graphics() {
      public void drawImage(Image image, int x, int y, int anchor) {
        rows.add(y);
      }

      public void setClip(int x, int y, int width, int height) {
      }
    };
    byte[] text = new byte[61];
    java.util.Arrays.fill(text, (byte) 10);
    // 61 bytes are too wide for one line, so the break falls at the space at 30 and a second row
    // starts 11 pixels lower, at 61; the first 31 bytes, ending at that space, fit on a single
    // row.
    text[30] = 100;
    GameView.drawText(recorder, text, 88, 50, ObdetraMIDlet.modeIdle, false, false);
    assertEquals(new TreeSet<Integer>(java.util.Arrays.asList(50, 61)), rows);

    rows.clear();
    GameView.drawText(recorder, midlet.copyRange(text, 0, 31), 88, 50, ObdetraMIDlet.modeIdle, false, false);
    assertEquals(new TreeSet<Integer>(java.util.Arrays.asList(50)), rows);
  }

  @Test
  public void pickupsTouchingThePlayerGiveTheirEffectAndOnePixelOffDoesNot() {
    int lives = level.lives;
    int score = game.score;
    // The first two are placed close enough to touch, while the third, one pixel further out at
    // 11, must stay in slot 3 untouched; after one update lives rise by 1, score by 30 and energy
    // becomes 119, and three more frames bring a kind 23 object.
    spawnAtPlayer(19, 10);
    spawnAtPlayer(14, -8);
    spawnAtPlayer(18, 11);
    level.update();
    assertEquals(lives + 1, level.lives);
    assertEquals(score + 10 + 20, game.score);
    assertEquals(119, GameScene.energy[0]);
    assertTrue(level.alive[3]);
    assertFalse(level.stunned[3]);
    for (int frame = 0; frame < 3; frame++) {
      level.update();
    }
    assertTrue(anyAlive(23));
  }

  @Test
  public void aCharacterCostsOneLifeThenThePlayerFlashesUnharmed() {
    int enemy = LevelView.layouts[0][1];
    // The first contact costs one life (3 to 2) and sets immune; a second contact while immune
    // costs nothing.
    spawnAtPlayer(enemy, 0);
    level.update();
    assertEquals(2, level.lives);
    assertTrue(level.immune[0]);
    spawnAtPlayer(enemy, 0);
    level.update();
    assertEquals(2, level.lives);
  }

  @Test
  public void aCharacterHitFromTheAirIsKnockedAway() {
    int enemy = LevelView.layouts[0][1];
    // Airborne with accel 0, contact costs no life and stuns the enemy in slot 1 instead.
    level.airborne[0] = true;
    GameScene.accel[0] = 0;
    spawnAtPlayer(enemy, 0);
    level.update();
    assertEquals(3, level.lives);
    assertTrue(level.stunned[1]);
  }

  @Test
  public void aShooterFiresFromItsOwnWidthWhicheverSlotItHolds() {
    for (int slot = 1; slot < 5; slot++) {
      // Filling slots 1 to 4 first puts the shooter in slot 5, which the expected shot position
      // reads: 19 pixels left of the shooter's x.
      spawnAtPlayer(19, 100);
    }
    spawnAtPlayer(2, 100);
    level.update();
    assertTrue(anyAlive(22));
    for (int slot = 1; slot < 15; slot++) {
      if (level.alive[slot] && GameScene.kind[slot] == 22) {
        // the shooter's width, the shot's, and the shot's first step
        assertEquals(GameScene.posX[5] - 7 - 8 - 4, GameScene.posX[slot]);
      }
    }
  }

  @Test
  public void everyThousandPointsCountedGivesALife() {
    // Counting the displayed score up past 1000 over two frames adds one life (3 to 4); a third
    // frame adds none, so each thousand is rewarded once.
    game.state = 6;
    game.score = 1000;
    game.displayedScore = 990;
    game.paint(screen);
    game.paint(screen);
    assertEquals(4, level.lives);
    assertEquals(1005, game.score);
    game.paint(screen);
    assertEquals(4, level.lives);
  }
}
