/*
 * Runs one side-scrolling stage in which up to 15 entities live in parallel per-slot arrays: slot
 * 0 is the player, and slots 1 to 14 hold characters, projectiles, pickups, effects and floating
 * score numbers, mostly spawned from the LevelView lists. Each update() tick first resolves
 * contacts, then spawns level entries as the view reaches them, then counts down character timers
 * to pick new behaviours, and last applies height physics and runs the per-state movement, action
 * and dialogue code. render() reads the same arrays to draw shadows, depth-sorted entities, score
 * numbers and an open dialogue box, and it ends the stage through game.state. loadLevel must run
 * before the first update or render, because it builds the level sprites and places the player.
 * The short arrays are static and so shared by every instance, while alive and the other flag
 * arrays belong to each instance.
 */
package obdetra;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {
   /**
    * When set, the player walks twice as far per step in state 6 and loseLife leaves the lives
    * count unchanged.
    */
   public boolean invincible = false;
   private ObdetraMIDlet midlet;
   private GameView game;
   public final int width = 48;
   final int height = 40;
   /**
    * Text loaded for the current conversation; drawDialog pages through its chunks[0].
    */
   private DataChunkLoader dialog;
   /**
    * Set when a talking character in state 20 first reaches the player; render draws the dialogue
    * box only while this is true.
    */
   public boolean dialogOpen;
   /**
    * Holds the last result of drawPagedText, so it reflects whether the current text has been
    * paged through.
    */
   public boolean dialogDone;
   /**
    * Cleared whenever a talker spawns or a dialogue opens; once true, a talker that has counted at
    * least 10 ticks of talk walks away.
    */
   public boolean readyToLeave;
   public int tick = 0;
   /**
    * Slot of the character being talked to; drawDialog places the panel image next to that slot's
    * x.
    */
   private short dialogIndex = 0;
   /**
    * Counts talkers spawned in the level. loadLevel sets it to -1, so the first talker makes it 0,
    * and it forms part of the dialogue resource name, e.g. level 2 with sequence 0 gives "d20".
    */
   private short sequence = 0;
   /**
    * World x of the previous level spawn, since each spawnGaps entry is a distance from it.
    */
   private int lastSpawnX = 0;
   /**
    * Selects the play style: true makes state 50 fire a shot, false makes it a jump and adds the
    * mouth sprite to the player drawing.
    */
   public boolean shooter = true;
   public int lives = 0;
   /**
    * Counts render frames of the post-hit flash; immunity ends once it passes 35.
    */
   private int flashTimer = 0;
   /**
    * Spawns since one was last placed on the player's row; spawnNext compares it with the stage
    * index.
    */
   int spawnTimer = 0;
   /**
    * Slot-indexed per-entity data; world x, and the screen x is posX plus scrollX.
    */
   public static short[] posX = new short[15];
   /**
    * Ground row of the entity, 0 at the back; it is drawn at screen y posY + 118 and also decides
    * draw order.
    */
   public static short[] posY = new short[15];
   /**
    * Height above the ground, where negative is up; physics clamps it to 0 on landing.
    */
   public static short[] offsetY = new short[15];
   /**
    * Horizontal step added each tick while airborne or wandering.
    */
   public static short[] velX = new short[15];
   /**
    * Row step used by the drifting (state 9) and wandering (state 18) motions.
    */
   public static short[] velY = new short[15];
   /**
    * Vertical speed added to offsetY each airborne tick and raised by one each tick, so negative
    * values move the entity up.
    */
   public static short[] accel = new short[15];
   public static short[] hitCounter = new short[15];
   /**
    * Behaviour state that updatePhysics dispatches on, such as 0 idle, 2 and 8 up and down, 6
    * walk, 9 drift, 18 wander, 20 and 21 talking, and 25 and 26 short-lived effects.
    */
   public static short[] state = new short[15];
   /**
    * Entity kind that indexes every per-kind table below: 0 player, 1 to 12 characters, 13 to 19
    * pickups, 20 to 22 character shots, 23 player shot, 24 hit effect, 25 score number.
    */
   public static short[] kind = new short[15];
   /**
    * Its use depends on kind: auto-fire ticks left for the player, the shown points for kind 25, a
    * wait counter for kind 10 and ticks of talk for talkers.
    */
   public static short[] energy = new short[15];
   /**
    * Animation frame, or for the player the pose row in spriteFrames.
    */
   public static short[] frame = new short[15];
   /**
    * Per-slot countdown or count-up used by behaviours, the shooter's firing hold and the score
    * number's lifetime.
    */
   public static short[] timer = new short[15];
   /**
    * Whether the slot is in use; spawn claims the first false slot from 1 upwards.
    */
   public boolean[] alive;
   public boolean[] facingLeft;
   public boolean[] airborne;
   /**
    * Immune entities neither hurt the player nor can be knocked out by shots.
    */
   public boolean[] immune;
   /**
    * Set on knocked-out characters and collected pickups; with hasGravity they are removed at
    * their next landing.
    */
   public boolean[] stunned;
   /**
    * Decides landing: true bounces the entity back up by its gravityTable value, false ends the
    * airborne phase.
    */
   public boolean[] hasGravity;
   /**
    * Per-kind walking step; spawn turns it into velX using the facing direction.
    */
   private static final short[] moveStep = new short[]{2, 3, 3, 2, 5, 4, 3, 5, 3, 4, 4, 3, 3, 0, 0, 0, 0, 0, 0, 0, 5, 5, 4, 5, 0, 0};
   private static final short[] moveStepY = new short[]{4, 2, 2, 1, 1, 2, 2, 1, 4, 4, 5, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Per-kind bounce strength; landing, hops and launches set accel to minus this value or twice
    * it.
    */
   private static final short[] gravityTable = new short[]{10, 0, 6, 0, 6, 4, 0, 6, 8, 8, 8, 6, 8, 10, 6, 3, 4, 6, 5, 4, 5, 0, 0, 6, 0, 5};
   private static final short[] frameIndexTable = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 6, 1, 5, 7, 4, 0, 0, 0};
   /**
    * Highest frame before the walk and move animations wrap back to 0, and the last frame shown by
    * the hit effect.
    */
   private static final short[] frameLimits = new short[]{7, 7, 1, 1, 7, 7, 1, 0, 2, 2, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1};
   /**
    * Collision box width and height per kind, measured right and down from posX and posY.
    */
   private static final short[] widthTable = new short[]{10, 7, 7, 7, 7, 12, 7, 5, 15, 12, 10, 12, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 0, 7};
   private static final short[] heightTable = new short[]{8, 8, 8, 8, 8, 8, 8, 8, 10, 10, 8, 12, 8, 0, 7, 7, 7, 7, 7, 6, 7, 7, 5, 5, 0, 7};
   /**
    * Ticks between chooseBehavior calls for each character kind.
    */
   private static final short[] timerTable = new short[]{0, 35, 60, 3, 10, 50, 35, 10, 25, 10, 25, 10, 35, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Behaviour class used by chooseBehavior: 1 one-time action, 4 random vertical drift, 5 drift
    * toward the player's row, 6 walk, 8 talker.
    */
   private static final short[] kindTable = new short[]{0, 8, 1, 8, 4, 6, 8, 5, 4, 5, 1, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
   /**
    * Points added to game.score and shown by the floating number for each kind.
    */
   private static final short[] scoreTable = new short[]{0, 0, 25, 0, 15, 10, 0, 15, 15, 25, 30, 35, 15, 0, 20, 35, 45, 50, 50, 10, 0, 0, 0};
   /**
    * Chooses whether drawPickup uses the larger og sprite or the smaller op sprite.
    */
   private static final boolean[] solidTable = new boolean[]{false, false, false, false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, true, true, false, false, false};
   /**
    * Index of the next unspawned entry in the LevelView spawn lists.
    */
   public int spawnIndex;
   /**
    * Player pose table: for each pose, row 0 holds sprite frames, row 1 x offsets and row 2 y
    * offsets, with column 0 for the body, column 1 for the zap sprite and, in poses 12 and 13
    * only, column 2 for the br overlay.
    */
   private static final byte[][][] spriteFrames = new byte[][][]{{{4, 6}, {2, -5}, {-9, -27}, {0, 0}, {0, 0}}, {{5, 6}, {2, -5}, {-9, -28}, {0, 0}, {0, 0}}, {{2, 7}, {-2, -5}, {-10, -29}, {0, 0}, {0, 0}}, {{3, 7}, {-3, -5}, {-9, -28}, {0, 0}, {0, 0}}, {{6, 6}, {3, -5}, {-9, -27}, {0, 0}, {0, 0}}, {{7, 6}, {2, -5}, {-9, -28}, {0, 0}, {0, 0}}, {{2, 5}, {-2, -5}, {-10, -29}, {0, 0}, {0, 0}}, {{3, 5}, {-3, -5}, {-9, -28}, {0, 0}, {0, 0}}, {{0, 2}, {5, -5}, {-9, -28}, {0, 0}, {0, 0}}, {{8, 0}, {2, -4}, {-8, -26}, {0, 0}, {0, 0}}, {{1, 1}, {4, -3}, {-9, -26}, {0, 0}, {1, 1}}, {{0, 3}, {4, -3}, {-9, -28}, {0, 0}, {1, 1}}, {{1, 4, 0}, {4, -2, 10}, {-9, -27, -20}, {0, 0, 0}, {1, 1, 0}}, {{0, 4, 1}, {3, -2, 22}, {-9, -28, -21}, {0, 0, 0}, {1, 1, 0}}};
   public int tickCounter = 0;
   public int pauseTimer = 0;
   boolean paused = false;
   private Sprite zapSprite;
   private Sprite mouthSprite;
   private Sprite eggSprite;
   private Sprite eyeSprite;
   private Sprite flySprite;
   private Sprite plugSprite;
   private Sprite pipeSprite;
   private Sprite bumpSprite;
   private Sprite gunSprite;
   private Sprite peSprite;
   byte[] frames1 = new byte[]{12, 14, 28, 22, 14, 14, 12, 14, 16};
   byte[] frames2 = new byte[]{17, 9, 8, 18, 18};
   private final Sprite playerSprite = new Sprite("p", 9, 0, 0, 9, 14, 14, this.frames1);
   private final Sprite brSprite = new Sprite("br", 2, 0, 0, 2, 32, 18, null);
   public final Sprite opSprite = new Sprite("op", 5, 0, 0, 5, 9, 9, this.frames2);
   private final Sprite ogSprite = new Sprite("og", 8, 0, 0, 4, 18, 18, null);
   private final Sprite zSprite = new Sprite("z", 3, 0, 0, 3, 20, 20, null);
   private Image panelImage;
   /**
    * Added to posX to get screen x, so the view has moved right when it is negative.
    */
   public int scrollX = 4;
   private int levelNo;
   public final int bonusBase = 0;
   public final int bonusStep = 0;
   public final int bonusLimit = 0;
   /**
    * Slot numbers in draw order, filled by sortByValue from posY.
    */
   private byte[] sortedIndex = new byte[15];

   /**
    * Allocates the per-instance flag arrays, so a new scene starts with every slot dead even
    * though the static arrays keep their old values. The non-shooter style reads zap frames from
    * row 32 of its image and needs the mouth sprite; the shooter style never draws it.
    */
   public GameScene(ObdetraMIDlet midlet, GameView game, boolean shooter, int levelNo) {
      this.alive = new boolean[15];
      this.facingLeft = new boolean[15];
      this.airborne = new boolean[15];
      this.immune = new boolean[15];
      this.stunned = new boolean[15];
      this.hasGravity = new boolean[15];
      this.midlet = midlet;
      this.game = game;
      this.levelNo = levelNo;
      this.shooter = shooter;
      this.spawnIndex = 0;
      int zapRow = 0;
      if (!shooter) {
         zapRow = 32;
         this.mouthSprite = new Sprite("mp", 3, 0, 0, 3, 27, 19, null);
      } else {
         this.mouthSprite = null;
      }

      this.zapSprite = new Sprite("zp", 8, 0, zapRow, 8, 32, 32, null);
   }

   /**
    * Places a new entity in the first free slot from 1 upward, since slot 0 stays the player. When
    * all 14 slots are taken the request is dropped without effect.
    */
   public final void spawn(short spawnKind, short startX, short startY, short startZ, short startEnergy, boolean leftward) {
      byte direction = 1;
      short slot = -1;

      for(short index = 1; index < 15; ++index) {
         if (!this.alive[index]) {
            slot = index;
            break;
         }
      }

      if (slot != -1) {
         this.alive[slot] = true;
         kind[slot] = spawnKind;
         this.facingLeft[slot] = leftward;
         this.hasGravity[slot] = true;
         energy[slot] = startEnergy;
         if (leftward) {
            direction = -1;
         }

         state[slot] = 0;
         frame[slot] = frameIndexTable[spawnKind];
         // Characters start idle in state 20 without gravity, and timer 0 makes updateTimers
         // choose a behaviour on the very next tick.
         if (spawnKind > 0 && spawnKind < 13) {
            this.hasGravity[slot] = false;
            timer[slot] = 0;
            state[slot] = 20;
            frame[slot] = 0;
         }

         posY[slot] = startY;
         // Entities are immune by default; only the kinds listed below can be knocked out by shots
         // or jumps.
         this.immune[slot] = true;
         switch (spawnKind) {
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
               this.immune[slot] = false;
         }

         // A talker resets the dialogue flags, moves to row 8 and advances sequence so it loads
         // the next dialogue text.
         if (kindTable[spawnKind] == 8) {
            this.midlet.renderer.pageIndex = 0;
            posY[slot] = 8;
            this.dialogOpen = false;
            this.dialogDone = false;
            this.readyToLeave = false;
            ++this.sequence;
            frame[slot] = 0;
         }

         this.stunned[slot] = false;
         this.airborne[slot] = false;
         posX[slot] = startX;
         offsetY[slot] = startZ;
         // A nonzero start height means the entity begins in the air, and airborne makes
         // updatePhysics apply velX and accel to it until it lands.
         if (startZ != 0) {
            this.airborne[slot] = true;
         }

         // For example kind 9 moving left gets velX 4 * -1 = -4.
         velX[slot] = (short)(moveStep[spawnKind] * direction);
         if (kindTable[spawnKind] != 4 && kindTable[spawnKind] != 5) {
            velY[slot] = 0;
         } else {
            velY[slot] = moveStepY[spawnKind];
         }

         // Kinds 20 to 24 start walking in state 6; kind 24 is then changed just below.
         if (spawnKind > 19 && spawnKind < 25) {
            state[slot] = 6;
         }

         // The hit effect counts frames -2 up to frameLimits[24] = 2 in state 25 and is removed
         // after that, raised by the z sprite's height.
         if (spawnKind == 24) {
            state[slot] = 25;
            frame[slot] = -2;
            offsetY[slot] -= this.zSprite.frameHeight;
         }

         // Kind 25 is the floating score number. It keeps the score in energy and rises for 25
         // ticks in state 26.
         if (spawnKind == 25) {
            energy[slot] = startEnergy;
            timer[slot] = 0;
            state[slot] = 26;
            offsetY[slot] -= 20;
         } else if (startEnergy != 0) {
            // Any other nonzero start energy puts the entity in state 1, which updatePhysics has
            // no case for, so only timers or physics move it.
            state[slot] = 1;
         }
      }

   }

   /**
    * Applies a pickup's effect to the player and marks the pickup stunned, so the player branch of
    * updateEntity skips it and physics removes it at its next landing. Most kinds pop up with
    * accel -15; kind 14 starts 120 ticks of auto-fire, kind 19 adds a life, and kinds 15 and 16
    * instead turn into state-18 wanderers that knock out other entities.
    */
   private final void collect(short pickupKind, short slot) {
      byte bounce = -15;
      short boostTime = 120;
      this.stunned[slot] = true;
      switch (pickupKind) {
         case 14:
            energy[0] = boostTime;
            accel[slot] = bounce;
            break;
         case 15:
         case 16:
            state[slot] = 18;
            this.stunned[slot] = false;
            // nextInt() >>> 1 is never negative, so % 7 gives 0 to 6 and the row drift is -4 to 2.
            int drift = (this.midlet.random.nextInt() >>> 1) % 7 - 4;
            velY[slot] = (short)drift;
            velX[slot] = 5;
            // Adds twice the kind's gravity to the upward speed, e.g. kind 15 with gravity 3 loses
            // another 6.
            accel[slot] -= gravityTable[pickupKind] << 1;
            this.spawn((short)24, (short)(posX[slot] + this.zSprite.frameWidth), (short)(posY[slot] + 1), (short)0, (short)0, false);
            break;
         case 19:
            ++this.lives;
            accel[slot] = bounce;
            break;
         default:
            accel[slot] = bounce;
      }

      SoundManager.playEffect((byte)2);
      // Every pickup scores and shows its points as a kind 25 number 10 pixels above the ground.
      this.game.score += scoreTable[pickupKind];
      this.spawn((short)25, posX[slot], (short)(posY[slot] + 1), (short)-10, scoreTable[pickupKind], false);
   }

   /**
    * Knocks a character out: it flies right at 4 per tick with upward speed of twice its gravity
    * (kind 8: accel -16), and being stunned with gravity on it is removed when it lands. It also
    * spawns a hit effect and a floating score number.
    */
   private final void launch(int slot) {
      SoundManager.playEffect((byte)4);
      velX[slot] = 4;
      this.stunned[slot] = true;
      this.airborne[slot] = true;
      this.hasGravity[slot] = true;
      accel[slot] = (short)(-gravityTable[kind[slot]] << 1);
      this.spawn((short)24, posX[slot], (short)(posY[slot] - 2), offsetY[slot], (short)0, false);
      this.spawn((short)25, posX[slot], (short)(posY[slot] + 1), (short)-10, scoreTable[kind[slot]], false);
   }

   /**
    * The lives count only drops when invincible is off. The player is always knocked into a hop,
    * and immune[0] starts the post-hit flash that render times out after 35 frames.
    */
   private final void loseLife() {
      SoundManager.reset();
      SoundManager.playEffect((byte)3);
      if (!this.invincible) {
         --this.lives;
      }

      this.immune[0] = true;
      // gravityTable[0] is 10, so the player hops with accel -10.
      accel[0] = (short)(-gravityTable[0]);
      this.airborne[0] = true;
   }

   /**
    * Works out contacts for one slot. A character that touches the player can only interact while
    * neither side is immune. A player who is airborne and rising or level (accel of -1 or more)
    * launches the character; otherwise an unstunned character costs a life. Kinds 20 to 22 hurt
    * only when the player's height offset is greater than theirs. Kind 23 (the player's shot) and
    * any state-18 entity knock out the first live, non-immune, unstunned entity they hit. The
    * player's own slot is checked only against pickups, kinds 14 to 19.
    */
   private final void updateEntity(short slot) {
      short entityKind = kind[slot];
      if (slot != 0) {
         if (entityKind < 13 && this.collides(slot, 0)) {
            if (!this.immune[0] && !this.immune[slot]) {
               // accel rises by one each tick, so a value of 0 or more means the player is at the
               // top of a hop or coming down onto the character.
               if (this.airborne[0] && accel[0] > -1) {
                  this.launch(slot);
               } else if (!this.stunned[slot]) {
                  this.loseLife();
               }
            }
         } else if (entityKind != 23 && state[slot] != 18) {
            // offsetY is negative upward, so a player on the ground (0) is hit by a shot at -28,
            // while a player higher than -28 lets it pass.
            if (entityKind > 19 && entityKind < 23 && this.collides(slot, 0) && offsetY[0] > offsetY[slot]) {
               this.alive[slot] = false;
               if (!this.immune[0]) {
                  // The shot is removed even while the player is immune; only the effect and life
                  // loss need the player to be vulnerable.
                  this.spawn((short)24, posX[slot], (short)(posY[slot] + 2), offsetY[slot], (short)0, false);
                  this.loseLife();
               }
            }
         } else if (posX[slot] + widthTable[entityKind] + this.scrollX > 176 && entityKind == 23) {
            this.alive[slot] = false;
         } else if (!this.stunned[slot]) {
            // The shot's own slot is immune, so it cannot match itself; the break limits each
            // shooter to one knock-out per tick.
            for(short other = 1; other < 15; ++other) {
               if (this.alive[other] && !this.immune[other] && !this.stunned[other] && this.collides(slot, other)) {
                  this.game.score += scoreTable[kind[other]];
                  if (entityKind == 23) {
                     // The player shot drops away: accel becomes -6 from gravityTable[23], it
                     // moves back 1 per tick and, being stunned, is removed on landing.
                     accel[slot] = (short)(-gravityTable[kind[slot]]);
                     state[slot] = 0;
                     velX[slot] = -1;
                     this.stunned[slot] = true;
                  } else {
                     // A state-18 wanderer instead reverses its horizontal direction and carries
                     // on.
                     velX[slot] = (short)(-velX[slot]);
                  }

                  this.launch(other);
                  break;
               }
            }
         }
      } else {
         // Several pickups can be collected in the same tick, and each is stunned at once so it
         // counts only once.
         for(short pickupSlot = 1; pickupSlot < 15; ++pickupSlot) {
            if (this.alive[pickupSlot] && !this.stunned[pickupSlot] && kind[pickupSlot] > 13 && kind[pickupSlot] < 20 && this.collides(slot, pickupSlot)) {
               this.collect(kind[pickupSlot], pickupSlot);
            }
         }
      }

   }

   /**
    * Moves one slot for a motion state. State 2 moves up and state 8 moves down, within rows 5 to
    * 80. When a limit is reached a character reverses between the two states, while the player
    * just shows frame 9. State 6 walks, and the player moves one step more while airborne, and
    * twice as far while invincible. State 9 drifts left and bounces off rows 0 and 80. State 18
    * wanders randomly and turns back at screen x 176.
    */
   private final void animate(short slot, short action) {
      short entityKind = kind[slot];
      if (this.alive[slot]) {
         switch (action) {
            case 2:
               // Smaller posY is further up; with the player's step of 4, posY 9 gives 5, which is
               // not above 5, so the move stops there.
               if (posY[slot] - moveStepY[entityKind] > 5) {
                  posY[slot] -= moveStepY[entityKind];
                  if (frame[slot] < frameLimits[entityKind]) {
                     ++frame[slot];
                  } else {
                     frame[slot] = 0;
                  }
               } else if (slot != 0) {
                  state[slot] = 8;
               } else {
                  frame[slot] = 9;
               }
               break;
            case 6:
               int step = moveStep[entityKind];
               // Player steps are 2 on the ground, 3 when airborne and twice that, 6, when
               // invincible.
               if (slot == 0 && this.airborne[slot]) {
                  ++step;
               }

               if (this.facingLeft[slot]) {
                  step = -step;
               }

               posX[slot] += step;
               if (this.invincible && slot == 0) {
                  posX[slot] += step;
               }

               if (frame[slot] < frameLimits[entityKind]) {
                  ++frame[slot];
               } else {
                  frame[slot] = 0;
               }
               break;
            case 8:
               if (posY[slot] + moveStepY[entityKind] < 80) {
                  posY[slot] += moveStepY[entityKind];
                  if (frame[slot] < frameLimits[entityKind]) {
                     ++frame[slot];
                  } else {
                     frame[slot] = 0;
                  }
               } else if (slot != 0) {
                  state[slot] = 2;
               } else {
                  frame[slot] = 9;
               }
               break;
            case 9:
               posX[slot] -= moveStep[entityKind];
               if (frame[slot] < frameLimits[entityKind]) {
                  ++frame[slot];
               } else {
                  frame[slot] = 0;
               }

               // At a bound the direction flips instead of moving that tick, so the entity stays
               // within rows 0 to 80.
               if (velY[slot] > 0 && posY[slot] + velY[slot] > 80) {
                  velY[slot] = (short)(-Math.abs(velY[slot]));
               } else if (velY[slot] < 0 && posY[slot] + velY[slot] < 0) {
                  velY[slot] = (short)Math.abs(velY[slot]);
               } else {
                  posY[slot] += velY[slot];
               }
               break;
            case 18:
               posX[slot] += velX[slot];
               if (posX[slot] + this.scrollX > 176) {
                  velX[slot] = (short)(-velX[slot]);
               }

               if (posY[slot] < 5) {
                  // Near a bound the new row speed is 0 to 4 away from it, picked at random.
                  velY[slot] = (short)((this.midlet.random.nextInt() >>> 1) % 5);
               } else if (posY[slot] > 80) {
                  velY[slot] = (short)(-((this.midlet.random.nextInt() >>> 1) % 5));
               }

               posY[slot] += velY[slot];
         }

      }
   }

   /**
    * State 5 is a character's one-time action. The player enters the state-50 hold, kind 2 fires
    * kind 22, kind 10 fires kind 20 and waits 15 ticks in state 50, and kind 11 fires kind 21 and
    * then moves up or down at random. In state 50 the shooter spawns one shot on
    * tick 4 and, once it shows frame 13, goes back to state 0 after timer passes 7.
    */
   private final void updateAction(int slot, int action) {
      short entityKind = kind[slot];
      if (this.alive[slot]) {
         switch (action) {
            case 5:
               switch (entityKind) {
                  case 0:
                     // The shooter sets the firing pose and restarts the timer; otherwise the
                     // player hops only while auto-fire is not running.
                     if (this.shooter) {
                        frame[slot] = 12;
                        timer[slot] = 0;
                     } else if (energy[slot] == 0) {
                        accel[0] = (short)(-gravityTable[0]);
                        this.airborne[0] = true;
                     }

                     state[slot] = 50;
                     break;
                  case 2:
                     // The kind 22 shot appears left of the shooter by both widths, 7 + 8 = 15
                     // pixels, at height -28.
                     this.spawn((short)22, (short)(posX[slot] - widthTable[entityKind] - widthTable[22]), posY[slot], (short)-28, (short)0, true);
                     state[slot] = 6;
                     break;
                  case 10:
                     // energy becomes a 15-tick wait that the state-50 case below counts down
                     // before choosing to move up or down.
                     energy[slot] = 15;
                     this.spawn((short)20, posX[slot], posY[slot], (short)-56, (short)0, true);
                     state[slot] = 50;
                     break;
                  case 11:
                     this.spawn((short)21, posX[slot], posY[slot], (short)-28, (short)0, true);
                     if ((this.midlet.random.nextInt() >>> 1) % 101 > 50) {
                        state[slot] = 2;
                     } else {
                        state[slot] = 8;
                     }
               }
               break;
            case 50:
               switch (entityKind) {
                  case 0:
                     if (this.shooter) {
                        byte fireAt = 4;
                        // timer counts 1, 2, 3, 4 and fires on 4; after frame 13 is set the state
                        // ends once timer passes 7, so the hold lasts 8 ticks.
                        if (frame[slot] == 13 && timer[slot] > 7) {
                           state[slot] = 0;
                        } else {
                           ++timer[slot];
                           if (timer[slot] == fireAt) {
                              state[slot] = 50;
                              frame[slot] = 13;
                              // The shot starts 10 + 6 + 8 = 24 pixels right of the player's x, at
                              // height -28.
                              this.spawn((short)23, (short)(posX[0] + widthTable[0] + widthTable[23] + widthTable[14]), posY[0], (short)-28, (short)0, false);
                           }
                        }
                     } else if (!this.airborne[0]) {
                        state[0] = 0;
                     }
                     break;
                  case 10:
                     if (energy[slot] == 0) {
                        if ((this.midlet.random.nextInt() >>> 1) % 101 > 50) {
                           state[slot] = 2;
                        } else {
                           state[slot] = 8;
                        }
                     } else {
                        --energy[slot];
                     }
               }
         }

      }
   }

   /**
    * Spawns the next entry from the level list once its x position, the sum of the gaps relative to
    * the previous spawn, comes within 181 pixels of the screen's left edge. At most one entry is
    * spawned per call. Any entity more than 40 pixels past the left edge is removed.
    */
   private final void spawnNext() {
      int spawnZ = 0;
      int spawnY = 0;
      int spawnX = LevelView.spawnGaps[this.spawnIndex] + this.lastSpawnX;
      // spawnX + scrollX < 181 in screen terms, e.g. scrollX -100 and spawnX 270 give 170, so the
      // entry spawns.
      if (-this.scrollX + 176 + 5 > spawnX) {
         ++this.spawnTimer;
         // every few spawns an entity is placed on the player's row
         if (this.spawnTimer > this.game.stageIndex + 2) {
            // With stageIndex 0 the counter must exceed 2, so every third spawn uses the player's
            // row, and later stages do it less often.
            spawnY = posY[0];
            this.spawnTimer = 0;
         } else {
            // >>> 15 makes the value non-negative, so the row is 0 to 69.
            spawnY = (this.midlet.random.nextInt() >>> 15) % 70;
         }

         spawnZ = 0;
         if (LevelView.spawnKinds[this.spawnIndex] > 12) {
            // Pickups and the other kinds above 12 start 150 pixels up and fall into play.
            spawnZ = -150;
         }

         this.spawn((short)LevelView.spawnKinds[this.spawnIndex], (short)spawnX, (short)spawnY, (short)spawnZ, (short)0, true);
         this.lastSpawnX = spawnX;
         ++this.spawnIndex;
      }

      byte margin = 40;

      for(byte slot = 1; slot < 15; ++slot) {
         // An entity goes once its screen x falls below -40.
         if (this.alive[slot] && posX[slot] + margin + this.scrollX < 0) {
            this.alive[slot] = false;
         }
      }

   }

   /**
    * Drives character behaviour for kinds 1 to 12. An unstunned character counts its timer down,
    * then reloads it from timerTable and calls chooseBehavior, so kind 2 with 60 chooses every 61
    * ticks. Stunned characters are forced to state 0 so they stop acting while they fly off.
    */
   private final void updateTimers() {
      for(int slot = 1; slot < 15; ++slot) {
         if (this.alive[slot] && kind[slot] > 0 && kind[slot] < 13) {
            if (!this.stunned[slot]) {
               if (timer[slot] > 0) {
                  --timer[slot];
               } else {
                  timer[slot] = timerTable[kind[slot]];
                  this.chooseBehavior(slot);
               }
            } else if (kind[slot] != 25) {
               state[slot] = 0;
            }
         }
      }

   }

   /**
    * Moves every live slot in two steps: airborne height motion with one unit of gravity per tick,
    * then the handler for its state. Starting from accel -10, offsetY sums -10 through 10 back to
    * 0 over 21 ticks and lands on the 22nd, when accel 11 takes it below the ground. The player's
    * auto-fire also runs here.
    */
   private final void updatePhysics() {
      for(short slot = 0; slot < 15; ++slot) {
         if (this.alive[slot]) {
            // Walking entities (state 6) and hit effects stay put in the air except the player,
            // while kind 20 always follows the arc and so bounces along.
            if (this.airborne[slot] && slot == 0 || this.airborne[slot] && state[slot] != 6 && kind[slot] != 24 || kind[slot] == 20) {
               posX[slot] += velX[slot];
               offsetY[slot] += accel[slot];
               ++accel[slot];
               if (offsetY[slot] > 0) {
                  offsetY[slot] = 0;
                  // Entities with gravity bounce on landing, and a stunned one is removed instead,
                  // which ends knocked-out characters and collected pickups.
                  if (this.hasGravity[slot]) {
                     accel[slot] = (short)(-gravityTable[kind[slot]]);
                     if (this.stunned[slot]) {
                        this.alive[slot] = false;
                     }
                  } else {
                     this.airborne[slot] = false;
                  }
               }
            }

            // A stunned entity on frame 10 skips its state handling, and for the player this also
            // pauses auto-fire.
            if (!this.stunned[slot] || frame[slot] != 10) {
               switch (state[slot]) {
                  case 0:
                     state[slot] = 0;
                     if (slot == 0) {
                        frame[slot] = 8;
                        timer[slot] = 0;
                     }
                     break;
                  case 2:
                  case 6:
                  case 8:
                  case 9:
                  case 18:
                     this.animate(slot, state[slot]);
                     break;
                  case 5:
                  case 50:
                     this.updateAction(slot, state[slot]);
                     break;
                  case 20:
                     // The talk starts once the talker is less than 42 pixels right of the player,
                     // or anywhere to its left.
                     byte talkRange = 42;
                     if (posX[slot] - posX[0] < talkRange) {
                        // When the talk is over the talker walks off, the player is released and
                        // the box closes, and a kind 13 entity drops from 100 pixels above a point
                        // 15 pixels right of the talker.
                        if (energy[slot] >= 10 && this.readyToLeave) {
                           state[slot] = 6;
                           state[0] = 0;
                           this.midlet.renderer.showDialog = false;
                           this.dialogOpen = false;
                           this.dialog = null;
                           this.spawn((short)13, (short)(posX[slot] + 15), posY[slot], (short)-100, (short)0, true);
                        } else {
                           if (kind[slot] == 1) {
                              frame[slot] = 9;
                           } else {
                              frame[slot] = 0;
                           }

                           // State 21 holds the player in the talking pose (frame 11) for as long
                           // as the talk lasts.
                           state[0] = 21;
                           if (!this.dialogOpen) {
                              this.dialog = new DataChunkLoader(new StringBuffer().append("d").append(this.levelNo).append(this.sequence).toString(), true);
                              this.dialogOpen = true;
                              this.dialogDone = false;
                              this.readyToLeave = false;
                              this.midlet.renderer.pageIndex = 0;
                              this.dialogIndex = slot;
                           } else {
                              // Each further tick in range adds one to the talker's count, so at
                              // least 10 ticks pass before it can leave.
                              ++energy[slot];
                           }
                        }
                     }
                     break;
                  case 21:
                     frame[slot] = 11;
                     break;
                  case 25:
                     if (frame[slot] < frameLimits[kind[slot]]) {
                        ++frame[slot];
                     } else {
                        this.alive[slot] = false;
                     }
                     break;
                  case 26:
                     this.airborne[slot] = false;
                     --offsetY[slot];
                     if (timer[slot] < 25) {
                        ++timer[slot];
                     } else {
                        this.alive[slot] = false;
                     }
               }

               // Auto-fire counts down from 120 and fires when the count is a multiple of 4, i.e.
               // at 116, 112 down to 0, giving 30 shots.
               if (slot == 0 && energy[slot] > 0) {
                  --energy[slot];
                  if (energy[0] % 4 == 0) {
                     this.spawn((short)23, (short)(posX[0] + widthTable[0] + widthTable[23] + widthTable[14]), posY[0], (short)-28, (short)0, false);
                  }
               }
            }
         }
      }

   }

   /**
    * Picks a character's next state from its kindTable class and always faces it left. Class 4
    * goes up or down at random and class 5 steers toward the player's row, both in state 9. A
    * class 8 talker that has not talked yet stops in state 20 once its screen x is below 141, and
    * keeps walking otherwise.
    */
   private final void chooseBehavior(int slot) {
      short entityKind = kind[slot];
      this.facingLeft[slot] = true;
      switch (kindTable[kind[slot]]) {
         case 1:
            state[slot] = 5;
            break;
         case 4:
            if ((this.midlet.random.nextInt() >>> 1) % 101 > 50) {
               velY[slot] = (short)(-Math.abs(velY[slot]));
            } else {
               velY[slot] = (short)Math.abs(velY[slot]);
            }

            state[slot] = 9;
            break;
         case 5:
            // A larger posY means the character is below the player, so it moves up toward them.
            if (posY[slot] > posY[0]) {
               velY[slot] = (short)(-Math.abs(velY[slot]));
            } else {
               velY[slot] = (short)Math.abs(velY[slot]);
            }

            state[slot] = 9;
            break;
         case 6:
            state[slot] = 6;
            break;
         case 8:
            if (posX[slot] + this.scrollX < 141 && energy[slot] == 0) {
               state[slot] = 20;
               if (kind[slot] == 1) {
                  frame[slot] = 9;
               } else {
                  frame[slot] = 0;
               }

               this.midlet.renderer.showDialog = true;
            } else if (state[slot] != 20) {
               state[slot] = 6;
            }
      }

   }

   /**
    * Builds the sprites for the current stage and resets the player, lives and spawn tracking, and
    * it must run before update or render use them. lastSpawnX 50 makes the first gap count from x
    * 50. The local tables map a layout value from LevelView.layouts to an image offset and size,
    * and only their first 13 entries are nonzero.
    */
   public final void loadLevel(short startLives) {
      this.scrollX = 0;
      this.dialogIndex = 0;
      this.sequence = -1;
      this.lastSpawnX = 50;
      short[] frameOffsets = new short[]{0, 0, 46, 18, 0, 27, 48, 76, 0, 42, 84, 126, 168, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      short[] frameWidths = new short[]{32, 18, 30, 30, 27, 19, 30, 19, 42, 42, 42, 42, 42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      short[] frameHeights = new short[]{32, 32, 32, 32, 32, 32, 32, 32, 45, 45, 45, 45, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      short[] partWidths = new short[]{0, 0, 20, 20, 0, 0, 20, 0, 41, 41, 41, 41, 41, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      short[] partHeights = new short[]{0, 0, 20, 20, 0, 0, 20, 0, 12, 12, 12, 12, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

      try {
         this.panelImage = Image.createImage("/obdetra/png/b.png");
      } catch (IOException e) {
         // A missing panel image leaves it null, and drawDialog then catches the failure.
         this.panelImage = null;
      }

      int pipeFrames = 0;
      int pipeColumns = 0;
      int pipeOffset = 0;
      // Each stage layout names which image part the f, ep and eg sprites use, and these values
      // also decide which extra part sprites get built.
      byte flyKind = LevelView.layouts[this.midlet.renderer.stageIndex][0];
      byte eyeKind = LevelView.layouts[this.midlet.renderer.stageIndex][1];
      byte eggKind = LevelView.layouts[this.midlet.renderer.stageIndex][2];
      if (flyKind == 3) {
         pipeFrames = 2;
         pipeColumns = 2;
         pipeOffset = 0;
      } else {
         pipeFrames = 2;
         pipeColumns = 2;
         pipeOffset = 40;
      }

      this.flySprite = new Sprite("f", 1, frameOffsets[flyKind], 0, 1, frameWidths[flyKind], frameHeights[flyKind], null);
      if (flyKind != 1) {
         this.pipeSprite = new Sprite("pf", pipeFrames, pipeOffset, 0, pipeColumns, partWidths[flyKind], partHeights[flyKind], null);
      }

      this.eyeSprite = new Sprite("ep", 1, frameOffsets[eyeKind], 0, 1, frameWidths[eyeKind], frameHeights[eyeKind], null);
      if (eyeKind == 2) {
         try {
            this.peSprite = new Sprite("pe", 2, 0, 0, 2, partWidths[eyeKind], partHeights[eyeKind], null);
         } catch (RuntimeException e) {
         }
      }

      if (flyKind == 1 || eyeKind == 5 || eyeKind == 4) {
         this.plugSprite = new Sprite("pq", 9, 0, 0, 9, 14, 14, this.frames1);
      } else {
         this.plugSprite = null;
      }

      this.eggSprite = new Sprite("eg", 1, frameOffsets[eggKind], 0, 1, frameWidths[eggKind], frameHeights[eggKind], null);
      if (eggKind != 11) {
         byte[] gunFrames = new byte[]{22, 41, 26};
         this.gunSprite = new Sprite("pg", 3, 0, 0, 3, 41, 12, gunFrames);
         if (eggKind == 10) {
            byte[] bumpFrames = new byte[]{11, 30};
            this.bumpSprite = new Sprite("bp", 2, 0, 0, 2, 30, 31, bumpFrames);
         }
      } else {
         this.gunSprite = new Sprite("pj", 2, 0, 0, 1, 42, 21, null);
      }

      this.alive[0] = true;
      this.facingLeft[0] = false;
      this.airborne[0] = false;
      this.immune[0] = false;
      this.stunned[0] = false;
      this.hasGravity[0] = false;
      state[0] = 0;
      // The player starts at x 5 on row 24, on the ground and not moving.
      posX[0] = 5;
      posY[0] = 24;
      offsetY[0] = 0;
      velX[0] = 0;
      velY[0] = 0;
      accel[0] = 0;
      this.lives = startLives;
      // Fewer than 3 starting lives are raised to 3.
      if (this.lives < 3) {
         this.lives = 3;
      }

      kind[0] = 0;
      energy[0] = 0;
      frame[0] = 0;
   }

   /**
    * Axis-aligned box test with inclusive edges: the boxes overlap unless one starts past the
    * other's far edge. For example the player at x 10 with width 10 reaches 20, so an entity at x
    * 20 still touches it.
    */
   private final boolean collides(int first, int second) {
      boolean overlap = true;
      if (posX[first] >posX[second] + widthTable[kind[second]] ||
    		  posX[second] > posX[first] + widthTable[kind[first]] ||
    		  posY[first] > posY[second] + heightTable[kind[second]] ||
    		  posY[second] > posY[first] + heightTable[kind[first]]
         
         ) {
         overlap = false;
      }

      return overlap;
   }

   /**
    * Draws the player by pose, shifted 12 pixels left. The spriteFrames rows hold frame, x offset
    * and y offset for the body, the zap sprite and, in poses 12 and 13, the br overlay. When it is
    * not the shooter, mouthFrame follows the jump direction. Poses 12 and 13 alternate
    * with frameToggle while auto-fire lasts.
    */
   private final void drawPlayer(Graphics graphics, int x, int y) {
      short pose = frame[0];
      int bodyShift = 5;
      int headRise = -10;
      // The base x is shifted 12 pixels left so the offsets in spriteFrames line up with the
      // entity's position.
      x -= 12;
      int mouthFrame = 0;
      int bobY = 0;
      if (!this.shooter) {
         bobY = -6;
         if (this.airborne[0]) {
            if (pose != 10) {
               pose = 3;
            }

            // An arithmetic shift makes accel 0 or 1 the top of the hop; negative values are
            // rising and larger values falling.
            if (accel[0] >> 1 == 0) {
               mouthFrame = 0;
            } else if (accel[0] < 0) {
               mouthFrame = 1;
            } else {
               mouthFrame = 2;
            }
         } else {
            if (state[0] != 21) {
               pose = 9;
            }

            if (state[0] == 2) {
               mouthFrame = 1;
               bobY = -7;
            } else if (state[0] == 8) {
               mouthFrame = 2;
               bobY = -5;
            } else {
               mouthFrame = 0;
            }
         }
      }

      try {
         if (energy[0] > 0) {
            if (ObdetraMIDlet.menuScreen.frameToggle) {
               pose = 12;
            } else {
               pose = 13;
            }
         }

         // Any state other than idle moves the body 2 pixels closer to the base x.
         if (state[0] != 0) {
            bodyShift = 3;
         }

         // While the player is immune and music is on, the player is hidden, which works with
         // render's own blinking.
         if (!this.immune[0] || !this.game.musicOn) {
            if (!this.shooter) {
               this.mouthSprite.draw(graphics, mouthFrame, x + bodyShift + 10, y + offsetY[0] + 7, 0, 2);
            }

            this.playerSprite.draw(graphics, spriteFrames[pose][0][0], x + spriteFrames[pose][1][0] + bodyShift, y + spriteFrames[pose][2][0] + offsetY[0] + bobY, 0, 0);
            this.zapSprite.draw(graphics, spriteFrames[pose][0][1], x + spriteFrames[pose][1][1], y + spriteFrames[pose][2][1] + headRise + offsetY[0] + bobY, 0, 0);
            // Only poses 12 and 13 have a third column, so br is drawn only for them.
            if (pose == 13 || pose == 12) {
               this.brSprite.draw(graphics, spriteFrames[pose][0][2], x + spriteFrames[pose][1][2] + bodyShift, y + spriteFrames[pose][2][2] + headRise + offsetY[0] + bobY, 0, 0);
            }

         }
      } catch (RuntimeException e) {
      }
   }

   /**
    * Draws a character from kinds 1 to 12 as a lower part and an upper part stacked at its x.
    * baseY adds the height offset and half the op frame height, 9 >> 1 = 4. Kind 10 shows flapping
    * parts and the og overlay except while in its state-50 wait.
    */
   private final void drawSprite(Graphics graphics, int slot, int x, int y) {
      byte headRise = 20;
      byte eggRise = 10;
      byte gunRise = 21;
      byte flyShift = 5;
      byte eyeShift = 3;
      byte frameColumn = 0;
      byte eggShift = 4;
      byte eggShiftRight = -6;
	
      short pose = frame[slot];
      int baseY = y + (offsetY[slot] + (this.opSprite.frameHeight >> 1));
      short entityKind = kind[slot];
      if (entityKind == 1) {
         this.plugSprite.draw(graphics, spriteFrames[pose][0][0], x, baseY, -1, 2);
         this.flySprite.draw(graphics, 0, x, baseY - 12, 0, 2);
      } else if (entityKind == 3) {
         this.pipeSprite.draw(graphics, pose, x, baseY, 0, 2);
         this.flySprite.draw(graphics, 0, x - 2, baseY - 20, 0, 2);
      } else if (entityKind == 6) {
         this.pipeSprite.draw(graphics, pose, x, baseY, 0, 2);
         this.flySprite.draw(graphics, 0, x - flyShift, baseY - headRise, 0, 2);
      } else if (entityKind == 4) {
         this.plugSprite.draw(graphics, spriteFrames[pose][0][frameColumn], x, baseY, -1, 2);
         this.eyeSprite.draw(graphics, 0, x, baseY - 12, 0, 2);
      } else if (entityKind == 5) {
         this.plugSprite.draw(graphics, spriteFrames[pose][0][frameColumn], x, baseY, -1, 2);
         this.eyeSprite.draw(graphics, 0, x - eyeShift, baseY - 12, 0, 2);
      } else if (entityKind == 2) {
         this.peSprite.draw(graphics, pose, x, baseY, 0, 2);
         this.eyeSprite.draw(graphics, 0, x, baseY - headRise, 0, 2);
      } else if (entityKind == 7) {
         this.eyeSprite.draw(graphics, 0, x, baseY - 7, 0, 2);
      } else if (entityKind == 11) {
         this.gunSprite.draw(graphics, pose, x, baseY, 0, 2);
         this.eggSprite.draw(graphics, 0, x, baseY - gunRise, 0, 2);
      } else {
         boolean flapping;
         if (entityKind == 10) {
            flapping = true;
            if (state[slot] == 50) {
               flapping = false;
            }

            this.gunSprite.draw(graphics, pose, x, baseY, 0, 2);
            if (flapping) {
               this.bumpSprite.draw(graphics, 0, x, baseY - 13 - eggRise, 0, 2);
               this.ogSprite.draw(graphics, frameIndexTable[20], x + 11, baseY - 8 - eggRise - this.bumpSprite.frameHeight, 0, 2);
            } else {
               this.bumpSprite.draw(graphics, 1, x - 13, baseY + 11 - eggRise, 0, 2);
            }

            this.eggSprite.draw(graphics, 0, x, baseY - eggRise, 0, 2);
            if (flapping) {
               this.bumpSprite.draw(graphics, 0, x + 15, baseY - 13 - eggRise, 0, 2);
            } else {
               this.bumpSprite.draw(graphics, 1, x + 1, baseY + 11 - eggRise, 0, 2);
            }
         } else if (entityKind == 8) {
            this.gunSprite.draw(graphics, pose, x, baseY, 0, 2);
            this.eggSprite.draw(graphics, 0, x, baseY - eggRise, 0, 2);
         } else if (entityKind == 12) {
            this.gunSprite.draw(graphics, pose, x, baseY, 0, 2);
            // eggShiftRight is negative, so subtracting it moves the egg 6 pixels right.
            this.eggSprite.draw(graphics, 0, x - eggShiftRight, baseY - eggRise, 0, 2);
         } else if (entityKind == 9) {
            this.gunSprite.draw(graphics, pose, x, baseY, 0, 2);
            this.eggSprite.draw(graphics, 0, x - eggShift, baseY - eggRise, 0, 2);
         }
      }

   }

   /**
    * Draws a pickup or shot with its frameIndexTable frame, lifted by its height offset and by
    * half the chosen sprite's frame height. Any drawing failure is dropped.
    */
   private final void drawPickup(Graphics graphics, int slot, int x, int y) {

      try {
         if (solidTable[kind[slot]]) {
            this.ogSprite.draw(graphics, frameIndexTable[kind[slot]], x, y + offsetY[slot] - (this.ogSprite.frameHeight >> 1), 0, 1);
         } else {
            this.opSprite.draw(graphics, frameIndexTable[kind[slot]], x, y + offsetY[slot] - (this.opSprite.frameHeight >> 1), 0, 1);
         }
      } catch (RuntimeException e) {
      }

   }

   /**
    * Besides drawing, it also handles end-of-play checks: with no lives left the player enters
    * state 7, drifts left 2 pixels per frame and game.state becomes 2. It ends the post-hit flash
    * after 35 frames and draws shadows, then entities in depth order, then score numbers on every
    * other frame, and the dialogue box last so it covers everything.
    */
   public final void render(Graphics graphics) {
      byte flashLimit = 35;
      if (this.lives < 1) {
         if (state[0] != 7) {
            // The pending key is cleared only on the first frame of state 7.
            ObdetraMIDlet.menuScreen.keyRepeater.pendingKey = 0;
         }

         state[0] = 7;
         this.game.scrolling = true;
         posX[0] -= 2;
         this.game.state = 2;
      }

      if (this.immune[0]) {
         if (this.flashTimer > flashLimit) {
            this.immune[0] = false;
            this.flashTimer = 0;
            // Frame 9 is the pose shown after the flash ends.
            frame[0] = 9;
         } else {
            ++this.flashTimer;
            if (this.airborne[0]) {
               frame[0] = 10;
            }
         }
      }

      // Walking past the level's total width ends the stage with state 10; its key stores the
      // score and, after the fifth stage, goes on to the end screen.
      if (posX[0] > LevelView.totalWidth) {
         if (SettingsStore.musicEnabled) {
            SoundManager.playEffect((byte)1);
         }

         this.game.state = 10;
      }

      if (ObdetraMIDlet.menuScreen.frameToggle) {
         try {
            // The order is refreshed only on frames with frameToggle set, and frames in between
            // reuse the last sortedIndex.
            this.sortByValue(posY);
         } catch (RuntimeException e) {
         }
      }

      // shadows first, then the entities in depth order
      for(byte index = 0; index < 15; ++index) {
         int screenX = posX[index] + this.scrollX;
         int screenY = posY[index] + 118;
         short entityKind = kind[index];
         if (this.alive[index]) {
            // Kinds 19, 22 and 23 get the small shadow, and all others except score numbers the
            // large one, always drawn at ground level.
            if (entityKind > 21 && entityKind < 24 || entityKind == 19) {
               this.opSprite.draw(graphics, 2, screenX, screenY, 0, 1);
            } else if (entityKind != 25) {
               this.opSprite.draw(graphics, 3, screenX, screenY, 0, 1);
            }
         }
      }

      for(byte index = 0; index < 15; ++index) {
         int slot = this.sortedIndex[index];
         if (this.alive[slot]) {
            short entityKind = kind[slot];
            int screenX = posX[slot] + this.scrollX;
            int screenY = posY[slot] + 118;
            if (entityKind == 0) {
               // An immune player blinks by being skipped on frameToggle frames, but is always
               // drawn in state 7.
               if (state[0] == 7 || !this.immune[0] || !ObdetraMIDlet.menuScreen.frameToggle) {
                  try {
                     this.drawPlayer(graphics, screenX, screenY);
                  } catch (RuntimeException e) {
                  }
               }
            } else if (entityKind > 0 && entityKind < 13) {
               this.drawSprite(graphics, slot, screenX, screenY);
            } else if (entityKind == 24) {
               try {
                  this.zSprite.draw(graphics, frame[slot], screenX, screenY + offsetY[slot], 0, 0);
               } catch (RuntimeException e) {
               }
            } else if (entityKind > 12 && entityKind < 25) {
               this.drawPickup(graphics, slot, screenX, screenY);
            }
         }
      }

      for(byte index = 0; index < 15; ++index) {
         if (this.alive[index] && ObdetraMIDlet.menuScreen.frameToggle && kind[index] == 25) {
            int screenX = posX[index] + this.scrollX;
            int screenY = posY[index] + 118 + offsetY[index];
            GameView.drawText(graphics, GameView.toDigits(energy[index], false), screenX, screenY, ObdetraMIDlet.modeRun, true, false);
         }
      }

      if (this.dialogOpen) {
         this.drawDialog(graphics);
      }

   }

   /**
    * Draws the dialogue box at the fixed position 35, 25 with size 134 by 40, the panel image
    * beside the talker at y 64, and the current page of dialogue text. Any failure, such as no
    * dialogue loaded, is printed and the frame goes on. The colour is left as white afterwards.
    */
   private final void drawDialog(Graphics graphics) {
      byte boxX = 35;
      byte boxY = 25;
      short boxWidth = 134;
      byte boxHeight = 40;
      graphics.setColor(16777215);
      graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 15, 15);
      graphics.setColor(0);
      graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 15, 15);

      try {
         graphics.drawImage(this.panelImage, posX[this.dialogIndex] + this.scrollX + 10, 64, 20);
         this.dialogDone = this.midlet.renderer.drawPagedText(graphics, this.dialog.chunks[0], 102, 30, 3, 28, 12, ObdetraMIDlet.modeIdle, true);
      } catch (RuntimeException e) {
         System.out.println(e);
      }

      graphics.setColor(16777215);
   }

   /**
    * One game tick: contacts use the positions from the previous physics step, and timers set new
    * states before physics acts on them in the same tick. A failure in spawnNext is dropped so the
    * tick still finishes.
    */
   public final void update() {
      for(short slot = 0; slot < 15; ++slot) {
         if (this.alive[slot]) {
            this.updateEntity(slot);
         }
      }

      try {
         this.spawnNext();
      } catch (RuntimeException e) {
      }

      this.updateTimers();
      this.updatePhysics();
   }

   /**
    * Bubble sort of slot numbers by ascending value; it swaps only on strictly smaller keys, so
    * equal rows keep slot order. The values are copied into keys so posY is not reordered. For
    * rows {30, 10, 20} the order becomes slots 1, 2, 0, so entities further back are drawn first.
    */
   private final void sortByValue(short[] values) {
      int[] keys = new int[15];

      byte outer;
      for(outer = 0; outer < 15; ++outer) {
         keys[outer] = values[outer];
         this.sortedIndex[outer] = outer;
      }

      for(outer = 1; outer < 15; ++outer) {
         for(int inner = 14; inner >= outer; --inner) {
            if (keys[inner] < keys[inner - 1]) {
               int swapKey = keys[inner - 1];
               byte swapIndex = this.sortedIndex[inner - 1];
               keys[inner - 1] = keys[inner];
               this.sortedIndex[inner - 1] = this.sortedIndex[inner];
               keys[inner] = swapKey;
               this.sortedIndex[inner] = swapIndex;
            }
         }
      }

   }

}
