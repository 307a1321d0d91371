/*
 * Runs a J2ME arcade game in which struck balls split into smaller kinds, falling pickups grant
 * timed powers, and a confirm dialog and an online score upload run as menu states. All game state
 * is held in static fields, so methods pass results by changing shared fields such as score,
 * bonusTimer, chainStage and the per-slot arrays rather than by returning values. A hit ball goes
 * through advanceBall, which may start a pickup with spawnEffect; updateEffects then moves it each
 * tick and drawEffects paints it. Score upload is a state machine in choice: 0 or 4 waits for
 * input, 1 posts the score, 2 reads and checks the reply and posts a follow-up, and 3 waits for
 * the player to leave.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method is static, so one game session exists per process and any method may read
 * or change any field.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {  
    
    public static Graphics graphics;
    
    /**
     * Horizontal input direction read by the menu and upload screens: positive, negative or 0,
     * with 2 treated as a special value by handleMenuInput.
     */
    private static int scrollX;
    private static int scrollY;
    private static int fireReleased;
    private static int menuSpriteWidth;
    private static int barHeight3;
    private static int textY;
    private static int boxX;
    private static int boxY;
    private static int barWidth;
    private static int barHeight;
    
    public static final int[] stepSizes;
    
    public static final int[] speedTable;
    
    public static final byte[][] textData;
    public static final int[] widths;
    public static final short[] frameSizes;
    public static final byte[] ballRadii;
    public static final short[] tileIndices;
    public static final int[] frameHeights;
    public static final short[] flagsTable;
    public static final byte[] dataBytes;
    private static boolean layoutDone;
    private static Random random;
    private static Image[] gameImages;

    /**
     * Cleared together with highScoreIndex (set to -1) whenever the upload screen is left.
     */
    private static boolean hasHighScoreSlot;
    private static byte highScoreIndex;
    private static byte gameMode;
    private static int bonusTimer2;
    private static int currentDir;
    private static byte bounceTimer;
    private static short currentCell;
    private static int playerX;
    private static int bonusCounter;
    private static byte bonusTimer;
    private static byte chainStage;
    private static byte anchorFlagX;
    private static byte anchorFlagY;
    private static byte anchorFlagW;
    private static byte smallBallCount;
    private static byte actorCount;
    private static byte bouncePhase;
    private static byte clearBubbleFlags;
    private static byte[] colorWeights;
    private static byte hitFlag;
    private static int dialogTicks;
    private static int bubbleX2;
    private static int bubbleY3;
    private static int score;
    private static byte activeCount;
    private static int bonusPoints;
    private static int levelBase;
    public static byte[] rowStates;
    private static int animTimer;
    private static int animTarget;
    private static byte nameBuffer[];
    private static int scoreHistory[];
    private static int timeHistory[];
    private static byte difficulty;
    private static int maxLevels;
    private static byte pauseCount;
    private static int idleTicks;
    private static int difficulty2;
    private static int chainCount;
    private static int comboCount2;
    private static int cellGrid[];
    private static boolean attractMode;
    private static boolean bossSpawned;
    private static int frameCounter;
    /**
     * The effect arrays hold five pickup slots indexed 0 to 4; effectX is in world pixels while
     * effectY is 16.16 fixed point.
     */
    private static int effectX[];
    private static int effectY[];
    private static int effectTimer[];
    private static int effectType[];
    private static int effectSize[];
    private static boolean bubbleActive[];
    private static byte effectPhase[];
    private static byte effectDir[];
    private static int targetY[];
    /**
     * Per-shot segment arrays, indexed [shot][segment]; for shots of bubbleKind 2 the x value is
     * stored 16.16 fixed point and is shifted down before use.
     */
    private static int bubbleX[][];
    private static int bubbleY2[][];
    private static byte bubbleState[][];
    private static int bubbleKind[];
    private static int bubbleX3[];
    private static int bubbleY[];
    private static byte actorState[];
    private static boolean alive[];
    /**
     * ballX and ballY are 16.16 fixed point; ballGridX and ballGridY hold pixel positions, and
     * advanceBall keeps ballX equal to ballGridX << 16.
     */
    private static int ballX[];
    private static int ballY[];
    private static int ballGridX[];
    private static int ballGridY[];
    private static int ballVelX[];
    private static int ballCooldown[];
    private static int ballSpin[];
    private static int ballSavedX[];
    private static int ballSavedY[];
    private static byte ballKind[];
    private static byte ballRadius[];
    /**
     * The ball arrays have 24 slots; active marks a used slot and ballDone marks a ball that has
     * finished and is no longer hit-tested.
     */
    private static byte ballBounces[];
    private static byte animTimer2[];
    private static byte ballDone[];
    private static boolean active[];
    private static boolean ballFrozen[];
    private static boolean ballBoss[];
    private static byte gameState;
    private static byte menuDelay;
    /**
     * Score upload state: 0 or 4 idle, 1 send, 2 read reply, 3 finished; any exception in
     * submitScore sets it to 4.
     */
    private static byte choice;
    /**
     * The connection opened in state 1 stays open so that state 2 can read its reply, which is why
     * it is kept in a field.
     */
    private static HttpConnection httpConn;
    private static InputStream httpIn;
    private static DataOutputStream httpOut;
    private static int firstNumber;
    private static int secondNumber;
    private static char flagChar;
    private static String bottomText;
    private static int actionCode;
    private static byte leftHeld;
    private static byte rightHeld;
    private static byte fireHeld;
    private static byte downHeld;
    private static byte fontSize;
    private static int remaining;
    private static byte cellWidth;
    private static byte bubbleSpawned;
    private static byte keyState;
    private static byte fireState;
    private static long frameStart;
    private static String timeStamp;
    
    /**
     * Tests segment j of shot i against every alive actor whose actorState is 0, using a box of
     * flagsTable[0] by flagsTable[1] centred on the actor, and stops at the first hit. A kind-2
     * shot needs the segment at or below the box top and clears only that segment; other kinds
     * need targetY at or below the top and remove the whole shot. A hit adds 500 +
     * 500*difficulty2/100, e.g. 700 when difficulty2 is 40.
     */
    private static boolean checkEnemyHit(int i, int j)
    {
      boolean flag = false;
      int k = bubbleX[i][j];
      if(bubbleKind[i] == 2)
          k >>= 16;
      int l = bubbleY2[i][j];
      for(int i1 = 0; i1 < actorCount; i1++)
      {
          if(!alive[i1] || actorState[i1] != 0)
              continue;
          int j1 = bubbleX3[i1] - (flagsTable[0] >> 1);
          int k1 = bubbleY[i1] - (flagsTable[1] >> 1);
          if(k >= j1 && k <= j1 + flagsTable[0] && l <= k1 + flagsTable[1])
          {
              if(bubbleKind[i] == 2)
              {
                  if(l < k1)
                      continue;
                  bubbleState[i][j] = 0;
              } else
              {
                  if(targetY[i] < k1)
                      continue;
                  removeEnemy(i);
              }
              score += 500 + (500 * difficulty2) / 100;
              onActorHit(i1);
              flag = true;
              break;
          }
      }

      return flag;
    }

    /**
     * Handles a hit on ball i: kinds 3 and 4 just finish (kind 4 also starts bonusTimer at 70),
     * kind 5 finishes and freezes the low balls, and any other kind shrinks one size and spawns a
     * twin. The pre-hit grid position is saved first because the possible pickup drop uses it.
     */
    private static void advanceBall(int i)
    {
      animTimer2[i] = 1;
      ballSavedX[i] = ballGridX[i];
      ballSavedY[i] = ballGridY[i];
      // In attract mode each hit also lowers comboCount2, never below 0, and a kind 3 or higher
      // ball lowers smallBallCount.
      if(attractMode)
      {
          if(ballKind[i] >= 3)
              smallBallCount--;
          comboCount2 = Math.max(0, comboCount2 - 1);
      }
      // The boss mark is set only once per run, below, so this bonusTimer of 40 fires at most once
      // while bossSpawned stays true.
      if(ballBoss[i])
      {
          ballBoss[i] = false;
          bossSpawned = true;
          bonusTimer = 40;
      }
      if(ballKind[i] == 3)
      {
          ballDone[i] = 1;
          return;
      }
      if(ballKind[i] == 4)
      {
          ballDone[i] = 1;
          bonusTimer = 70;
          return;
      }
      if(ballKind[i] != 5)
      {
          // The radius is changed before the loop because the twin is placed ballRadius[i] pixels
          // to the right using the new, smaller size.
          ballRadius[i] = ballRadii[ballKind[i] + 1];
          int j = 4;
          // Split: the new half goes into the first free slot
          for(int l1 = 0; l1 < 24; l1++)
          {
              if(active[l1])
                  continue;
              spawnBall(l1, ballX[i] + (ballRadius[i] << 16), ballY[i], (byte)1, (byte)(ballKind[i] + 1));
              int i1;
              // The divisor j starts at 4 and drops to 2 or 3 when i1 lies in (0, 1.5h], where h
              // is frameSizes[1]; with h = 20, i1 = 10 gives 20/30 + 2 = 2 and i1 = 15 gives 30/30
              // + 2 = 3. A smaller j gives the twin a larger cooldown magnitude.
              if((i1 = (playerX >> 16) + (frameSizes[1] >> 1) - ballGridY[l1]) > 0 && i1 <= frameSizes[1] + (frameSizes[1] >> 1))
              {
                  j = (i1 * 2) / (frameSizes[1] + (frameSizes[1] >> 1)) + 2;
              }
              ballCooldown[l1] = -(frameHeights[ballKind[i] + 1] / j);
              // The twin inherits the frozen state, so a split never releases a frozen ball.
              ballFrozen[l1] = ballFrozen[i];
              break;
          }

          ballKind[i]++;
          ballGridX[i] -= ballRadius[i];
          ballX[i] = ballGridX[i] << 16;
          ballSpin[i] = 0;
          // Horizontal speed grows with kind: for kind 2 it is -(117000 + 18000) = -135000, about
          // 2.06 pixels per tick leftward in 16.16.
          ballVelX[i] = -(117000 + ballKind[i] * 9000);
          ballCooldown[i] = -(frameHeights[ballKind[i]] / j);
          ballBounces[i] = 0;
          // In attract mode the first unfrozen ball to reach kind 3 becomes the boss ball, and the
          // bossSpawned guard stops a second one.
          if(attractMode && ballKind[i] == 3 && !bossSpawned && !ballFrozen[i])
          {
              bossSpawned = true;
              ballBoss[i] = true;
          }
          byte byte0;
          // 127 from pickSpawnType means no drop.
          if((byte0 = pickSpawnType()) != 127)
              spawnEffect(byte0, ballSavedX[i], ballSavedY[i]);
          return;
      } else
      {
          ballDone[i] = 1;
          chainStage = 1;
          vibrate2(500);
          // Freezes every active ball whose pixel y is at least the radius listed for its kind.
          for(int k = 0; k < 24; k++)
          {
              if(!active[k])
                  continue;
              if(ballY[k] >> 16 >= ballRadii[ballKind[k]])
                  ballFrozen[k] = true;
          }
      }
    }

    /**
     * Tests whether the rectangle (j, k, l, i1) overlaps live ball i, whose box is ballRadius wide
     * and centred on its grid position. Bit 1 records x overlap and bit 2 y overlap, and only both
     * together count; touching edges do not overlap. Finished or inactive balls never overlap.
     */
    private static boolean overlapsBall(int i, int j, int k, int l, int i1)
    {
      boolean flag = false;
      if(active[i] && ballDone[i] == 0)
      {
          byte byte0 = 0;
          int j1 = ballGridX[i] - (ballRadius[i] >> 1);
          int k1 = ballGridY[i] - (ballRadius[i] >> 1);
          byte byte1 = ballRadius[i];
          if(j > j1)
          {
              if(j < j1 + byte1)
                  byte0 = 1;
          } else
          if(j1 < j + l)
              byte0 = 1;
          if(k > k1)
          {
              if(k < k1 + byte1)
                  byte0 |= 2;
          } else
          if(k1 < k + i1)
              byte0 |= 2;
          if(byte0 == 3)
              flag = true;
      }
      return flag;
    }

    /**
     * Chooses a pickup type from 0 to 6, or 127 for none. When no weight equals 100 there is first
     * a 31 in 100 chance of no drop, then a weighted draw: with weights starting 10, 20, a roll of
     * 25 passes the running sum 10 and stops at 30, giving type 1.
     */
    private static byte pickSpawnType()
    {
      byte byte0 = Byte.MAX_VALUE;
      if(attractMode)
          return Byte.MAX_VALUE;
      for(int i = 0; i < 7; i++)
          if(colorWeights[i] == 100)
          {
              byte0 = 0;
              break;
          }

      // byte0 is still 127 here unless some weight is 100, in which case this early exit is
      // skipped.
      if(randomInt(0, 99) <= 30 && byte0 != 0)
          return byte0;
      byte byte1 = (byte)randomInt(0, 99);
      int j = 0;
      for(int k = 0; k < 7; k++)
      {
          if((j += colorWeights[k]) > byte1)
          {
              byte0 = (byte)k;
              break;
          }
      }

      // A type is dropped to 127 when its power is already running, so a pickup never doubles an
      // active effect; bonusCounter holds type + 1 for types 0 to 2.
      if(byte0 == 0 && bonusCounter == 1)
          byte0 = Byte.MAX_VALUE;
      else
      if(byte0 == 1 && bonusCounter == 2)
          byte0 = Byte.MAX_VALUE;
      else
      if(byte0 == 2 && bonusCounter == 3)
          byte0 = Byte.MAX_VALUE;
      else
      if(byte0 == 3 && anchorFlagX != 0)
          byte0 = Byte.MAX_VALUE;
      else
      if(byte0 == 4 && chainStage != 0)
          byte0 = Byte.MAX_VALUE;
      else
      if(byte0 == 5 && bonusTimer != 0)
          byte0 = Byte.MAX_VALUE;
      else
      if(byte0 == 6 && anchorFlagY != 0)
          byte0 = Byte.MAX_VALUE;
      return byte0;
    }

    private static void clearEffects()
    {
      for(int i = 0; i < 5; i++)
          bubbleActive[i] = false;

    }

    /**
     * Fills the first free of the five slots and silently drops the pickup when all are busy. Its
     * life starts at 100 ticks. effectSize uses the same frame arithmetic as drawEffects: type 3
     * maps to frames 3 to 5, type 4 to 6 and 7, types 5 to 7 to 8 to 10, and type 8 and above to
     * 15 and up.
     */
    private static void spawnEffect(byte byte0, int i, int j)
    {
      for(int k = 0; k < 5; k++)
      {
          if(bubbleActive[k])
              continue;
          bubbleActive[k] = true;
          effectX[k] = i;
          effectY[k] = j << 16;
          effectType[k] = byte0;
          effectTimer[k] = 100;
          effectPhase[k] = 0;
          effectDir[k] = 1;
          effectSize[k] = effectType[k] + effectPhase[k];
          if(effectType[k] > 3)
              effectSize[k] += 2;
          if(effectType[k] > 4)
              effectSize[k]++;
          if(effectType[k] > 7)
              effectSize[k] += 4;
          break;
      }

    }

    /**
     * Moves each live pickup, lands it, and applies its power when the player touches it; nothing
     * moves while gameMode is 10, 11 or 12. The slot is freed on the tick its timer reaches 0, yet
     * that tick's move and touch test still run.
     */
    private static void updateEffects()
    {
      if(gameMode == 10 || gameMode == 12 || gameMode == 11)
          return;
      for(int i = 0; i < 5; i++)
      {
          if(!bubbleActive[i])
              continue;
          if(--effectTimer[i] == 0)
              bubbleActive[i] = false;
          // Falls 572000 per tick in 16.16, about 8.7 pixels.
          effectY[i] += 572000;
          if(effectType[i] == 3)
          {
              // Type 3 swings its phase 0, 1, 2, 1, 0 by reversing direction when it leaves the
              // range; type 4 alternates 0 and 1.
              effectPhase[i] += effectDir[i];
              if(effectPhase[i] < 0 || effectPhase[i] > 2)
              {
                  effectDir[i] = (byte)(-effectDir[i]);
                  effectPhase[i] += effectDir[i];
              }
          } else
          if(effectType[i] == 4)
          {
              effectPhase[i]++;
              if(effectPhase[i] == 2)
                  effectPhase[i] = 0;
          }
          // The pickup's bottom edge is y + 35; once that reaches the 484 world floor, y is
          // clamped to (484 - 35) << 16.
          if((effectY[i] >> 16) + 35 >= 484)
          {
              effectY[i] = 29425664;
          } else
          {
              // Land on the first solid tile below
              short word0 = (short)(effectX[i] / 18);
              short word1 = (short)(((effectY[i] >> 16) + 35) / 22);
              int j;
              // The grid is 29 cells wide with 18 by 22 pixel cells; the low five bits give the
              // tile, and 0 and tiles 23 to 25 count as not solid.
              if((j = cellGrid[word1 * 29 + word0] & 0x1f) != 0 && j != 23 && j != 24 && j != 25)
                  effectY[i] = ((word1 * 22) - 35) << 16;
          }
          byte byte0;
          // rectOverlap returning 3 means the 34 by 33 box around the pickup overlaps on both
          // axes.
          if((byte0 = rectOverlap(effectX[i] - 17, (effectY[i] >> 16) - 16, 34, 33)) == 3)
          {
              bubbleActive[i] = false;
              score += 500 + (500 * difficulty2) / 100;
              // Each power marks its rowStates entry with -1 only while that entry is still 0, so
              // an entry already set is kept.
              if(effectType[i] < 3)
              {
                  bonusCounter = effectType[i] + 1;
                  if(rowStates[effectType[i] << 1] == 0)
                      rowStates[effectType[i] << 1] = -1;
              } else
              if(effectType[i] == 3)
              {
                  anchorFlagX = 1;
                  if(rowStates[6] == 0)
                      rowStates[6] = -1;
              } else
              if(effectType[i] == 4)
              {
                  chainStage = 1;
                  if(rowStates[8] == 0)
                      rowStates[8] = -1;
                  vibrate2(500);
              } else
              if(effectType[i] == 5)
              {
                  bonusTimer = 70;
                  if(rowStates[12] == 0)
                      rowStates[12] = -1;
              } else
              if(effectType[i] == 6)
              {
                  anchorFlagY = 70;
                  bonusPoints += 100;
                  if(rowStates[10] == 0)
                      rowStates[10] = -1;
              } else
              if(effectType[i] == 7)
              {
                  if(rowStates[14] == 0)
                      rowStates[14] = -1;
                  if(activeCount < 4)
                  {
                      activeCount++;
                      hitFlag = 0;
                  }
              } else
              if(effectType[i] > 7)
              {
                  if(rowStates[16] == 0)
                      rowStates[16] = -1;
                  // Bonus pickups pay 2000 + 2000*difficulty2/50, e.g. 4000 when difficulty2 is
                  // 50, and show a popup at a point scaled from the 522 by 484 world to the 116 by
                  // 110 view.
                  score += 2000 + (2000 * difficulty2) / 50;
                  dialogTicks = 8;
                  bubbleX2 = (short)((effectX[i] + 18) * 116 / 522);
                  bubbleY3 = (short)((effectY[i] >> 16) * 110 / 484);
              }
          }
      }

    }

    /**
     * The frame index is built as in spawnEffect, and world positions are scaled to the 116 by 110
     * view then offset by 6 and 5.
     */
    private static void drawEffects()
    {
      for(int i = 0; i < 5; i++)
      {
          if(!bubbleActive[i])
              continue;
          int j = effectType[i] + effectPhase[i];
          if(effectType[i] > 3)
              j += 2;
          if(effectType[i] > 4)
              j++;
          if(effectType[i] > 7)
              j += 4;
          // Blink during the last 30 ticks
          if(effectTimer[i] > 30 || frameCounter % 4 == 0)
              drawFrame(1, j, (short)(effectX[i] * 116 / 522) + 6, (short)((effectY[i] >> 16) * 110 / 484) + 5, 0, 17);
      }

    }

    /**
     * At most one bonus pickup (type 8 and above) exists at a time, and one is tried only with a
     * 20 in 100 roll while clearBubbleFlags is set, bouncePhase is 1 and levelBase -
     * bonusPoints/10 is above 10. It drops from x 261, half of the 522 wide world, and clears
     * clearBubbleFlags so it is not retried at once.
     */
    private static void maybeSpawnBonus()
    {
      if(randomInt(0, 99) < 20 && clearBubbleFlags != 0 && bouncePhase == 1 && levelBase - bonusPoints / 10 > 10)
      {
          for(int i = 0; i < 5; i++)
              if(effectType[i] > 7 && bubbleActive[i])
                  return;

          if(!bubbleActive[4])
          {
              spawnEffect((byte)(8 + randomInt(0, 5)), 261, 17);
              clearBubbleFlags = 0;
          }
      }
    }

    /**
     * Slides one logo in from the left and the other in from the right over the first six frames,
     * clamping each at its resting x.
     */
    private static void drawTitle()
    {
      int i = (106 - gameImages[0].getWidth()) / 2;
      int j = (115 - gameImages[1].getHeight()) / 2;
      setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      int k;
      if((k = -gameImages[1].getWidth() + (gameImages[1].getWidth() + i) * frameCounter / 6) > i)
          k = i;
      drawImage2(gameImages[1], k, j, 20);
      int l;
      if((l = 128 - (frameCounter * (128 - (i + 22))) / 6) < i + 22)
          l = i + 22;
      drawImage2(gameImages[0], l, j + 8, 20);
      if(frameCounter > 6 && frameCounter <= 12)
      {
          // White fade-out
          int i1 = 6 - ((frameCounter - 6) - 1);
          // Fade alpha runs from 255 at frame 7 down to 42 at frame 12, e.g. frame 9 gives i1 = 4,
          // then 4*255/6 = 170.
          i1 = (i1 * 255) / 6;
          fillRectRgb(0xffffff | i1 << 24, 0, 0, 128, 160);
      }
      if(frameCounter > 6)
      {
          for(byte byte0 = 0; byte0 < 3; byte0++)
              drawMenuText(getLabel(byte0, 3), 64, 160 - 10 * (3 - byte0), 16 + 16 + 1 | 0x20, (byte)1);

      }
    }

    /**
     * Drives a two-choice confirm dialog in which animTimer nonzero means open and animTarget is
     * the highlighted choice. Key codes 50 and 56, the characters '2' and '8', move the highlight
     * only when it would change. A direction with fire not released opens the dialog (unless
     * scrollX is 2) and stops sound, or, when it is already open, confirms: choice 1 starts a new
     * game and choice 0 resumes sound.
     */
    private static void handleMenuInput()
    {
      if(scrollX == 0 || fireReleased != 0)
      {
          if(actionCode == 50 && animTimer != 0 && animTarget != 0)
          {
              layoutDone = true;
              animTarget = 0;
              actionCode = 0;
              return;
          }
          if(actionCode == 56 && animTimer != 0 && animTarget != 1)
          {
              layoutDone = true;
              animTarget = 1;
              actionCode = 0;
              return;
          }
      } else
      if(animTimer == 0)
      {
          if(scrollX != 2)
          {
              stopSound();
              animTimer = -1;
              animTarget = 0;
              layoutDone = true;
              return;
          }
      } else
      {
          layoutDone = true;
          if(animTarget == 1)
          {
              initGame((byte)1, (byte)2);
              animTimer = 0;
              menuDelay = 20;
              gameState = 0;
          } else
          if(animTarget == 0)
          {
              animTimer = 0;
              playSound(maxLevels, 0);
          }
          if(gameState == 4)
          {
              // Held keys are cleared so input pressed during the dialog does not carry into the
              // next state.
              leftHeld = 0;
              rightHeld = 0;
              fireHeld = 0;
              downHeld = 0;
              actionCode = 0;
              return;
          }
      }
    }

    /**
     * Dims the screen, draws the unselected option, then a darker band and the highlighted option;
     * rows sit at 40 + index*(barHeight3 + 3).
     */
    private static void drawMenuOverlay()
    {
      if(animTimer != 0)
      {
          fillRectRgb(0x88000000, 0, 0, 128, 160);
          int i = 1 - animTarget;
          drawDialog(getLabel((byte)i, 0), 40 + i * (barHeight3 + 3), 96, (byte)0, 0);
          fillRectRgb(0x89000000, 0, 40 + animTarget * (barHeight3 + 3) - 1, 128, barHeight3 + 2);
          drawDialog(getLabel((byte)animTarget, 0), 40 + animTarget * (barHeight3 + 3), 96, (byte)1, 2);
      }
    }

    private static void submitScore()
    {
      try
      {
          // In the idle states a positive direction starts an upload and a negative one leaves the
          // screen.
          if(choice == 0 || choice == 4)
          {
              if(httpConn != null)
              {
                  ((Connection) (httpConn)).close();
                  httpConn = null;
              }
              if(scrollX > 0 && fireReleased == 0)
              {
                  startArrowAnim(scrollX);
                  choice = 1;
                  return;
              }
              if(scrollX < 0 && fireReleased == 0)
              {
                  startArrowAnim(scrollX);
                  hasHighScoreSlot = false;
                  highScoreIndex = -1;
                  handleCommand(196609);
                  return;
              }
          } else
          if(choice == 1)
          {
              if(httpConn != null)
              {
                  ((Connection) (httpConn)).close();
                  httpConn = null;
              }
              frameCounter = 10;
              // The id sent is the first 10 characters of timeStamp, and state 2 parses it as a
              // long, so it must stay numeric.
              timeStamp = timeStamp.substring(0, 10);
              StringBuffer stringbuffer;
              (stringbuffer = new StringBuffer()).append("2");
              String s;
              if((s = ((MIDlet)MainClass.midlet).getAppProperty("MIDlet-Version")) != null)
              {
                  stringbuffer.append(",");
                  stringbuffer.append(s.substring(s.lastIndexOf('.') + 1, s.length()));
              } else
              {
                  stringbuffer.append(",0");
              }
              for(int k1 = 0; k1 < scoreHistory.length; k1++)
              {
                  stringbuffer.append(new StringBuffer().append(",").append(Integer.toString(scoreHistory[k1])).toString());
              }
              for(int l1 = 0; l1 < timeHistory.length; l1++)
              {
                  stringbuffer.append(new StringBuffer().append(",").append(Integer.toString(timeHistory[l1])).toString());
              }
              stringbuffer.append(new StringBuffer().append(",").append(Integer.toString(difficulty)).toString());
              String s1 = new StringBuffer().append("userid=").append(timeStamp).append("&alias=").append(new String(nameBuffer)).append("&puntuacion=").append(score).append("&bookkeeping=").append(stringbuffer.toString()).toString();
              httpConn = (HttpConnection)Connector.open("http://scores.example/puntos/pang2/anota.php", 3, true);
              httpConn.setRequestMethod("POST");
              httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              httpOut = ((OutputConnection) (httpConn)).openDataOutputStream();
              httpOut.write(s1.getBytes());
              httpOut.close();
              httpOut = null;
              // Only HTTP 200 goes on to read the reply; any other code goes to the idle error
              // state 4.
              if(httpConn.getResponseCode() == 200)
                  choice = 2;
              else
                  choice = 4;
              return;
          }
          if(choice == 2)
          {
              // Reads exactly the declared content length in one read; the reply after a
              // six-character prefix is split on ';' into two numbers, a flag character, a
              // 20-character token and the remaining text.
              byte abyte0[] = new byte[(int) ((ContentConnection) (httpConn)).getLength()];
              httpIn = ((InputConnection) (httpConn)).openInputStream();
              httpIn.read(abyte0);
              httpIn.close();
              httpIn = null;
              String s2;
              (s2 = new String(abyte0)).substring(0, 5);
              String s3;
              firstNumber = Integer.parseInt((s3 = s2.substring(6, s2.length())).substring(0, s3.indexOf(';')));
              String s4;
              secondNumber = Integer.parseInt((s4 = s3.substring(s3.indexOf(';') + 1, s3.length())).substring(0, s4.indexOf(';')));
              String s5;
              flagChar = (s5 = s4.substring(s4.indexOf(';') + 1, s4.length())).charAt(0);
              String s6;
              bottomText = (s6 = s5.substring(s5.indexOf(';') + 1, s5.length())).substring(0, 20);
              String s7 = s6.substring(s6.indexOf(';') + 1, s6.length());
              // Expected token: digits of (id + score) interleaved with reversed digits of (id - score)
              String s8 = Long.toString(Long.parseLong(timeStamp) + (long)score);
              String s9 = Long.toString(Long.parseLong(timeStamp) - (long)score);
              StringBuffer stringbuffer1 = new StringBuffer();
              char c = 'Y';
              // For id 5000 and score 12, s8 is "5012" and s9 is "4988", and interleaving gives
              // "50801924"; a 10-digit id gives 20 characters, matching the token length.
              for(int j2 = 0; j2 < s8.length(); j2++)
              {
                  stringbuffer1.append(s8.charAt(j2));
                  stringbuffer1.append(s9.charAt(s8.length() - 1 - j2));
              }
              // On a mismatch the follow-up echoes the received token with ref N; on a match it
              // sends the remaining reply text with ref Y.
              if(stringbuffer1.toString().compareTo(bottomText) != 0)
              {
                  flagChar = 'N';
                  c = 'N';
              } else
              {
                  bottomText = new String(s7);
              }
              httpConn = (HttpConnection)Connector.open("http://scores.example/puntos/pang2/anota2.php", 3, true);
              httpConn.setRequestMethod("POST");
              httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              httpOut = ((OutputConnection) (httpConn)).openDataOutputStream();
              String s10 = new StringBuffer().append("userid=").append(bottomText).append("&ref=").append(c).toString();
              httpOut.write(s10.getBytes());
              httpOut.close();
              httpOut = null;
              // The follow-up's response code is read only to complete the request, and the result
              // is ignored.
              httpConn.getResponseCode();
              ((Connection) (httpConn)).close();
              httpConn = null;
              System.gc();
              choice = 3;
              frameCounter = 10;
              return;
          }
          if(choice == 3)
          {
              if(httpConn != null)
              {
                  ((Connection) (httpConn)).close();
                  httpConn = null;
              }
              if(scrollX < 0 && fireReleased == 0)
              {
                  startArrowAnim(scrollX);
                  handleCommand(196609);
                  hasHighScoreSlot = false;
                  highScoreIndex = -1;
                  return;
              }
          }
      }  catch(Exception exception)
      {
          choice = 4;
      }
    }

    /**
     * Widens the box to fit the text plus two menuSpriteWidth margins, then clips it centred on x
     * 64, half the 128-pixel screen, before drawing box and text.
     */
    private static void drawDialog(String s, int i, int j, byte byte0, int k)
    {
      setFont(k);
      int l = getTextWidth(s);
      if(j < l + menuSpriteWidth * 2)
          j = l + menuSpriteWidth * 2;
      setClip(64 - j / 2, i, j, barHeight3);
      drawBox(boxX, boxY, barWidth, barHeight, byte0);
      drawText(s, 0, 0, textY, 3);
    }

    /**
     * Stores the two mode bytes, sets keyState to the smaller of 27 and 34 (27), and sets the
     * countdown remaining to 9 before looping.
     */
    private static void initGame(byte byte0, byte byte1)
    {
      cellWidth = 27;
      bubbleSpawned = 34;
      keyState = (cellWidth < bubbleSpawned ? cellWidth : bubbleSpawned);
      remaining = 9;
      fontSize = byte0;
      fireState = byte1;
      // Run frames at about 75 ms each until the countdown ends
      while (remaining != 0) {
            frameStart = System.currentTimeMillis();
            paintFrame(2);
            // Sleeps for the rest of a 75 ms frame, e.g. 45 ms after a 30 ms paint; this method
            // never changes remaining, so the loop ends only when it is set to 0 elsewhere.
            sleep((int) (75L - (System.currentTimeMillis() - frameStart)));
      }
    }
       
}
