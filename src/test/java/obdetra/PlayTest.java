/*
 * Plays one game from the menu on the shared instance, with tests run in name order, each
 * continuing from the stage, lives, score and settings the previous one left. The helpers chain
 * the screens: newGame opens stage select from menu item 1, loadAndPlay goes from choose character
 * through loading into play, and pauseMenu picks a pause-menu slot. Outcomes that would be slow to
 * play out are forced by writing to the game's fields directly: spawning objects at the player,
 * setting lives or invincible, or moving the player past the stage end.
 */
package obdetra;

import static obdetra.Phone.DOWN;
import static obdetra.Phone.FIRE;
import static obdetra.Phone.LEFT;
import static obdetra.Phone.RIGHT;
import static obdetra.Phone.SOFT;
import static obdetra.Phone.UP;
import static obdetra.Phone.hold;
import static obdetra.Phone.press;
import static obdetra.Phone.release;
import static obdetra.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 10-18 and 20: one game played from the menu, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  static ObdetraMIDlet midlet;
  /**
   * The view whose state, stage and score the assertions read.
   */
  static GameView game;

  @BeforeClass
  public static void startGame() {
    midlet = Phone.start();
    game = midlet.renderer;
    // The two FIREs pass states 0 and 1 to reach the menu.
    press(FIRE);
    press(FIRE);
  }

  static void newGame() {
    for (int step = 0; step < 9 && midlet.gameScreen.menuItem != 1; step++) {
      press(RIGHT);
    }
    press(FIRE);
    // Starting a game puts menuScreen in state 1 and the view in state 9, stage select.
    assertEquals(1, ObdetraMIDlet.menuScreen.state);
    assertEquals(9, game.state);
  }

  /** Right in choose character, then 5 once the stage has loaded. */
  static void loadAndPlay() {
    press(RIGHT);
    assertEquals(5, game.state);
    // Loading runs over several frames, and FIRE only starts play once loading is false.
    waitFor(() -> !game.loading);
    press(FIRE);
    assertEquals(6, game.state);
  }

  static void pauseMenu(int slot) {
    press(SOFT);
    assertEquals(1, game.state);
    // At most five presses; the pause menu skips slot 2, as the pause-menu test shows by going
    // from 1 straight to 3.
    for (int step = 0; step < 5 && game.selectedIndex != slot; step++) {
      press(RIGHT);
    }
    assertEquals(slot, game.selectedIndex);
    press(FIRE);
  }

  /** Picks up points worth 50 each. */
  static void pickUp(int pickups) {
    int score = game.score;
    for (int i = 0; i < pickups; i++) {
      // Each kind-17 object is spawned on the player's own position so it is touched at once; the
      // wait then needs the score to rise by at least 50 per pickup, for example 100 for two.
      game.level.spawn((short) 17, GameScene.posX[0], GameScene.posY[0], (short) 0, (short) 0, true);
    }
    waitFor(() -> game.score >= score + 50 * pickups);
  }

  /** Picks up points worth 50 each, then loses the last life to the stage's enemy. */
  static void scoreAndLoseAllLives(int pickups) {
    pickUp(pickups);
    // One life left means the next hit ends the game.
    game.level.lives = 1;
    short enemy = LevelView.layouts[game.stageIndex][1];
    // a player still flashing from an earlier hit is not hurt, so the enemy comes again
    for (int tries = 0; tries < 20 && game.state != 2; tries++) {
      game.level.spawn(enemy, GameScene.posX[0], GameScene.posY[0], (short) 0, (short) 0, true);
      // Half a second between tries gives the game loop time to resolve contact; twenty tries
      // allow ten seconds.
      Phone.sleep(500);
    }
    // State 2 is the game-over screen.
    assertEquals(2, game.state);
  }

  @Test
  public void a_newGameOpensStageSelectAndRightChoosesTheCharacter() {
    newGame();
    press(RIGHT);
    assertEquals(8, game.state);
    assertEquals(0, game.stageIndex);
  }

  @Test
  public void b_chooseCharacterSwitchesOnFireAndLeftGoesBack() {
    // Each FIRE flips the choice back; LEFT then leaves both to the menu (menuScreen state 0,
    // gameScreen state 2).
    boolean first = game.flipped;
    press(FIRE);
    assertEquals(!first, game.flipped);
    press(FIRE);
    assertEquals(first, game.flipped);
    press(LEFT);
    assertEquals(0, ObdetraMIDlet.menuScreen.state);
    assertEquals(2, midlet.gameScreen.state);
  }

  @Test
  public void c_stageLoadsOverSixFramesThenFireStartsPlay() {
    newGame();
    press(RIGHT);
    press(RIGHT);
    assertEquals(5, game.state);
    waitFor(() -> !game.loading);
    // Six loading steps build a stage four cells of 88 wide, so totalWidth is 352, with 3 lives.
    assertEquals(6, game.loadingStep);
    assertEquals(4, game.levelView.width);
    assertEquals(4 * 88, LevelView.totalWidth);
    assertEquals(3, game.level.lives);
    press(FIRE);
    assertEquals(6, game.state);
  }

  @Test
  public void d_walkingScrollsAndSpawnsUntilATalkerStopsThePlayer() {
    hold(RIGHT);
    // Holding RIGHT walks until the player's state becomes 21; by then the view has scrolled, more
    // than one object has spawned, and slot 1 holds kind 1.
    waitFor(() -> GameScene.state[0] == 21);
    release(RIGHT);
    assertTrue(GameScene.posX[0] > 5);
    assertTrue(game.level.scrollX < 0);
    assertTrue(game.level.spawnIndex > 1);
    assertEquals(1, GameScene.kind[1]);
  }

  @Test
  public void e_conversationPagesThenTheTalkerLeavesAGift() {
    GameScene level = game.level;
    assertTrue(level.dialogOpen);
    // The first FIRE turns to page 1 and marks the dialog done; the second closes it, after which
    // the talker in slot 1 is in state 6 and some slot from 1 to 14 holds a live kind 13.
    assertEquals(0, game.pageIndex);
    press(FIRE);
    assertEquals(1, game.pageIndex);
    assertTrue(level.dialogDone);
    press(FIRE);
    waitFor(() -> !level.dialogOpen);
    assertEquals(6, GameScene.state[1]);
    boolean gift = false;
    for (int slot = 1; slot < 15; slot++) {
      gift |= level.alive[slot] && GameScene.kind[slot] == 13;
    }
    assertTrue(gift);
  }

  @Test
  public void f_pauseMenuSkipsSoundAndSwitchesMusicOffRestartAndQuitGoBack() {
    assertTrue(SettingsStore.musicEnabled);
    // Slot 1 toggles music off and stores it. From there RIGHT lands on 3, which opens state 7,
    // and the next slot opens state 4; LEFT returns from each to the pause menu, and one more
    // RIGHT and FIRE resume play.
    pauseMenu(1);
    assertFalse(SettingsStore.musicEnabled);
    assertFalse(SettingsStore.readFlag(SettingsStore.musicRecord));
    press(RIGHT);
    assertEquals(3, game.selectedIndex);
    press(FIRE);
    assertEquals(7, game.state);
    press(LEFT);
    assertEquals(1, game.state);
    press(RIGHT);
    press(FIRE);
    assertEquals(4, game.state);
    press(LEFT);
    assertEquals(1, game.state);
    press(RIGHT);
    press(FIRE);
    assertEquals(6, game.state);
  }

  @Test
  public void g_walkingPastTheStageClearsItAndUnlocksTheNext() {
    // Without invincibility an enemy on the way could end the run before the stage-end state 10.
    game.level.invincible = true;
    hold(RIGHT);
    waitFor(() -> game.state == 10);
    release(RIGHT);
    // Lives are read before moving on because the next stage starts with the carried count or 3,
    // whichever is larger.
    int lives = game.level.lives;
    press(FIRE);
    assertEquals(8, game.state);
    assertEquals(1, game.stageIndex);
    // After clearing stage 0, lastScore is 1 in memory and in its record, the same as the newly
    // unlocked stageIndex.
    assertEquals(1, SettingsStore.lastScore);
    assertEquals(1, SettingsStore.readInt(SettingsStore.lastScoreRecord));
    loadAndPlay();
    assertEquals(Math.max(3, lives), game.level.lives);
    assertEquals(1, game.levelView.cells[0]);
  }

  @Test
  public void h_hostPauseBeforeLoadingIsHarmlessAndDropsPlayIntoThePauseMenu()
      throws InterruptedException {
    // A second, never-loaded MIDlet is paused on its own thread; anything it throws is kept in the
    // array because the lambda cannot assign a local.
    Throwable[] thrown = new Throwable[1];
    Thread beforeLoading = new Thread(() -> {
      try {
        new ObdetraMIDlet().pauseApp();
      } catch (Throwable t) {
        thrown[0] = t;
      }
    });
    beforeLoading.start();
    beforeLoading.join();
    assertNull(thrown[0]);

    // Pausing the running game from the host opens the pause menu (state 1); FIRE returns to play.
    midlet.pauseApp();
    assertEquals(1, game.state);
    press(FIRE);
    assertEquals(6, game.state);
  }

  @Test
  public void i_gameOverStoresTheBestScoreAndFiveRetriesTheStage() {
    // FIRE on game over stores the score as best in memory and in its record and retries stage 1
    // from choose character with lives back at 3.
    scoreAndLoseAllLives(1);
    int score = game.score;
    press(FIRE);
    assertEquals(score, SettingsStore.bestScore);
    assertEquals(score, SettingsStore.readInt(SettingsStore.bestScoreRecord));
    assertEquals(8, game.state);
    assertEquals(1, game.stageIndex);
    loadAndPlay();
    assertEquals(3, game.level.lives);
  }

  @Test
  public void j_gameOverFourGoesToTheNewBestScoreThenTheMenu() {
    scoreAndLoseAllLives(2);
    int score = game.score;
    // LEFT on game over opens the best-score screen (gameScreen state 6) showing this run's score;
    // LEFT again reaches the menu.
    press(LEFT);
    assertEquals(0, ObdetraMIDlet.menuScreen.state);
    assertEquals(6, midlet.gameScreen.state);
    assertEquals(score, midlet.gameScreen.score);
    press(LEFT);
    assertEquals(2, midlet.gameScreen.state);
  }

  @Test
  public void k_upOnTheFirstStageWrapsToTheLastUnlocked() {
    newGame();
    // Stages 0 and 1 are unlocked at this point, and the expected indexes show UP and DOWN
    // wrapping within that range; LEFT returns from choose character to the menu.
    press(UP);
    press(UP);
    press(RIGHT);
    assertEquals(1, game.stageIndex);
    press(LEFT);
    newGame();
    press(DOWN);
    press(RIGHT);
    assertEquals(0, game.stageIndex);
  }

  @Test
  public void l_theFifthStageEndsTheGame() {
    // Continues from choose character on stage 0 left by the previous test.
    loadAndPlay();
    while (game.stageIndex < 4) {
      // Placing the player one pixel past totalWidth clears the stage without walking it.
      GameScene.posX[0] = (short) (LevelView.totalWidth + 1);
      waitFor(() -> game.state == 10);
      press(FIRE);
      loadAndPlay();
    }
    // Clearing stages 0 to 3 leaves 4 in the stored record.
    assertEquals(4, SettingsStore.readInt(SettingsStore.lastScoreRecord));
    // Four pickups are added so the final score beats the stored best and the record must change.
    pickUp(4);
    int score = game.score;
    assertTrue(score > SettingsStore.bestScore);
    GameScene.posX[0] = (short) (LevelView.totalWidth + 1);
    waitFor(() -> game.state == 10);
    press(FIRE);
    // Clearing the fifth stage shows state 11 and stores the best score; LEFT keeps that screen,
    // and RIGHT goes to the best-score screen.
    assertEquals(11, game.state);
    assertEquals(score, SettingsStore.readInt(SettingsStore.bestScoreRecord));
    press(LEFT);
    assertEquals(11, game.state);
    press(RIGHT);
    assertEquals(0, ObdetraMIDlet.menuScreen.state);
    assertEquals(6, midlet.gameScreen.state);
    assertEquals(score, midlet.gameScreen.score);
    press(LEFT);
  }

  @Test
  public void z_quitFromThePauseMenuEndsTheGame() {
    newGame();
    press(RIGHT);
    loadAndPlay();
    // Slot 4 opens the quit question (state 4) and RIGHT ends the game, so this must run last.
    pauseMenu(4);
    assertEquals(4, game.state);
    press(RIGHT);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ObdetraMIDlet);
  }
}
