/*
 * Drives one shared, already loaded game through its front-end screens with key presses and checks
 * the menu, instructions, controls, music switch, credits, best score and quit screens. The tests
 * run in name order, and each starts on the screen and settings the previous one left, so renaming
 * or removing one shifts the later ones. Music is switched off, stored, reloaded and switched back
 * on across three tests. open walks the menu to an item and fires it.
 */
package obdetra;

import static obdetra.Phone.FIRE;
import static obdetra.Phone.LEFT;
import static obdetra.Phone.RIGHT;
import static obdetra.Phone.press;
import static obdetra.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1-9 and 19: the front-end screens of one running game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
  /**
   * The single game from Phone.start, shared by every test here.
   */
  static ObdetraMIDlet midlet;

  @BeforeClass
  public static void startGame() {
    midlet = Phone.start();
  }

  /**
   * Read afresh on each call so the assertions see the live screen object.
   */
  static GameScreen screen() {
    return midlet.gameScreen;
  }

  static void open(int item) {
    // The menu cycles through seven items (2, 3, 4, 6, 7, 8, 1), so nine RIGHT presses reach any
    // of them from anywhere; for an item the menu skips, such as 5, the loop stops and the
    // assertion fails.
    for (int step = 0; step < 9 && screen().menuItem != item; step++) {
      press(RIGHT);
    }
    assertEquals(item, screen().menuItem);
    press(FIRE);
  }

  @Test
  public void a_loadingEndsOnTheTitleThenIntroThenMenu() {
    // Phase 1 with menuScreen on the display means loading has finished; two FIREs then go from
    // state 0 to 1 to 2, the menu, with item 1 selected.
    assertEquals(1, screen().phase);
    assertSame(ObdetraMIDlet.menuScreen, Display.getDisplay(midlet).getCurrent());
    assertEquals(0, screen().state);
    press(FIRE);
    assertEquals(1, screen().state);
    press(FIRE);
    assertEquals(2, screen().state);
    assertEquals(1, screen().menuItem);
  }

  @Test
  public void b_menuCyclesBothWaysAndSkipsTheSoundItem() {
    List<Integer> seen = new ArrayList<Integer>();
    // Starting from item 1, seven RIGHT presses go once round the ring; LEFT then goes 1 to 8, and
    // three more LEFTs go 8, 7, 6, 4, again skipping 5.
    for (int i = 0; i < 7; i++) {
      press(RIGHT);
      seen.add(screen().menuItem);
    }
    assertEquals(Arrays.asList(2, 3, 4, 6, 7, 8, 1), seen);
    press(LEFT);
    assertEquals(8, screen().menuItem);
    press(LEFT);
    press(LEFT);
    press(LEFT);
    assertEquals(4, screen().menuItem);
  }

  @Test
  public void c_instructionsPageOnAndLeaveAtEitherEnd() {
    open(2);
    assertEquals(3, screen().state);
    press(RIGHT);
    assertEquals(1, midlet.renderer.pageIndex);
    press(LEFT);
    assertEquals(0, midlet.renderer.pageIndex);
    assertEquals(3, screen().state);
    // LEFT on page 0 leaves to the menu; on a second visit two RIGHTs pass the last page and also
    // leave.
    press(LEFT);
    assertEquals(2, screen().state);

    open(2);
    press(RIGHT);
    press(RIGHT);
    assertEquals(2, screen().state);
  }

  @Test
  public void d_controlsGoBackLeft() {
    open(3);
    assertEquals(4, screen().state);
    // RIGHT does nothing on the controls screen; only LEFT returns.
    press(RIGHT);
    assertEquals(4, screen().state);
    press(LEFT);
    assertEquals(2, screen().state);
  }

  @Test
  public void e_musicSwitchedOffIsStored() {
    assertTrue(SettingsStore.musicEnabled);
    // Item 4 toggles music without leaving the menu and writes the flag to its record.
    open(4);
    assertEquals(2, screen().state);
    assertFalse(SettingsStore.musicEnabled);
    assertFalse(SettingsStore.readFlag(SettingsStore.musicRecord));
  }

  @Test
  public void f_creditsScrollAndGoBack() {
    open(6);
    assertEquals(5, screen().state);
    int offset = screen().scrollOffset;
    // Waits until the offset has grown by more than 5, which shows the credits scroll on their
    // own.
    waitFor(() -> screen().scrollOffset > offset + 5);
    press(LEFT);
    assertEquals(2, screen().state);
  }

  @Test
  public void g_bestScoreAndMusicSettingOutliveARun() {
    SettingsStore.writeInt(SettingsStore.bestScoreRecord, 1250);
    SettingsStore.musicEnabled = true;
    SettingsStore.bestScore = 0;
    // the loading steps of the next run, after the record store
    midlet.stage = 1;
    for (int step = 1; step < 7; step++) {
      midlet.advanceStage();
    }
    assertFalse(SettingsStore.musicEnabled);
    press(FIRE);
    press(FIRE);
    open(7);
    assertEquals(6, screen().state);
    assertEquals(1250, screen().score);
    press(LEFT);
    assertEquals(2, screen().state);

    // Switches music back on, which the quit test expects.
    open(4);
    assertTrue(SettingsStore.musicEnabled);
  }

  @Test
  public void z_quitIsCancelledLeftAndEndsTheGameRightWithMusicOn() {
    assertTrue(SettingsStore.musicEnabled);
    // Quit asks first (state 11): LEFT cancels to the menu, and RIGHT ends the game, after which
    // the ticker and key-repeat threads must stop. It has to run last because it ends the shared
    // game.
    open(8);
    assertEquals(11, screen().state);
    press(LEFT);
    assertEquals(2, screen().state);
    press(FIRE);
    assertEquals(11, screen().state);
    press(RIGHT);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ObdetraMIDlet);
    GameCanvas canvas = ObdetraMIDlet.menuScreen;
    waitFor(() -> !canvas.ticker.isAlive() && !canvas.keyRepeater.isAlive());
  }
}
