/*
 * Runs the per-frame actor and ball logic of a game drawn on a Nokia full-screen canvas. Actors
 * are kept in parallel static arrays up to activeCount. updateActors checks each live actor
 * against the 24 ball slots, moves it with the routine picked by actorType, and steps its sprite
 * animation. drawActors then scales the 522x484 logical field down to screen pixels. Balls use a
 * second set of parallel arrays with 24 slots; updatePhysics steps them in 16.16 fixed point and
 * updateChain releases them kind by kind. loadLevel must run first, because it loads the ball
 * sprites and spawns the balls from levelData.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Every field and method is static, so one set of actor and ball arrays serves the whole class.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    public static final int[] colorTable;
    public static final int[] colorPalette;
    /**
     * The per-actor tables below are read by actorType (0 to 5) or ballKind.
     */
    public static final int[] speedTable;
    /**
     * Indexed by ballKind, this gives a y value in pixels. A ball above it drops at a fixed rate,
     * and its normal physics begins only once it reaches this value.
     */
    public static final byte[] colorTable2;
    public static final short[] angleTable;
    /**
     * Per-ballKind amount added to the vertical velocity on each physics step.
     */
    public static final int[] accelTable;
    /**
     * Per-ballKind cap on the vertical speed. A floor bounce also uses four sevenths of this
     * value.
     */
    public static final int[] frameHeights;
    // Sprite entries as [width, height] pairs
    public static final short[] bubbleSize;
    /**
     * Per-actorType index into bubbleSize, giving the size entry that the off-screen and wall
     * tests use.
     */
    public static final byte[] sizeIndex;
    /**
     * Per-actorType movement speed, in logical units per frame.
     */
    public static final byte[] animData;
    /**
     * Per-actorType vertical step, used when a linear actor wraps to the next row and when an
     * actor falls.
     */
    public static final byte[] moveStepY;
    /**
     * Offsets added when an actor is snapped to the left wall (0), the right wall (1) or a floor
     * (2).
     */
    public static final byte[] bounceOffsets;
    public static final byte[][] idleFrames;
    public static final byte[] animFrames2;
    public static final byte[][] animFrames;
    public static final byte[][] hitFrames;
    public static final byte[][] deathFrames;
    public static boolean musicEnabled;
    private static byte gameMode;
    private static int currentDir;
    private static int playerY;
    private static byte cursorMode;
    private static byte chainStage;
    /**
     * Any value other than 0 doubles the physics steps per frame, because it stops the second
     * sub-step from being added.
     */
    private static byte anchorFlagY;
    /**
     * Set to 60 when an actor overlaps in the way that triggers vibration.
     */
    private static byte shakeTimer;
    private static byte actorCount;
    private static byte[] levelData;
    private static byte activeCount;
    private static byte bonusTimer;
    private static byte ballMoveX;
    private static byte ballMoveY;
    private static byte chainCount;
    private static byte poppedCount;
    /**
     * Entry 24 is set to -1 by an actor collision, but only while it is still 0, so the first such
     * collision is the one that marks it.
     */
    public static byte[] bonusRows;
    private static int levelNumber;
    /**
     * Tile map with 29 cells per row. The low 5 bits of a cell give the tile, and 0 means empty.
     */
    private static int[] cellGrid;
    private static boolean titleScreen;
    private static int frameCounter;
    private static int[] sineTable;
    private static int[] actorX;
    private static int[] actorY;
    private static byte[] actorType;
    /**
     * 0 means moving and hittable, 1 means recovering from a hit for stepX frames, and 2 means
     * playing a 4-frame death animation before removal.
     */
    private static byte[] actorPhase;
    private static byte[] spriteRow;
    private static byte[] animLength;
    private static byte[] spriteCol;
    private static byte[] bubbleDir;
    /**
     * Per-actor counter that drives the weaving loop, the wave offset and the weaving sprite
     * choice.
     */
    private static byte[] id;
    // Horizontal direction: 1 = left, 2 = right, 3 = none
    private static byte[] moveDir;
    /**
     * Recovery countdown, set to 14 on a hit.
     */
    private static byte[] stepX;
    /**
     * Hits left. Each hit from a ball takes one away, and reaching 0 sends the actor into phase 2.
     */
    private static byte[] bubbleColor;
    /**
     * Movement sub-stage for the weaving and bounce actors.
     */
    private static byte[] bubbleFrame;
    private static boolean[] bubbleAlive;
    /**
     * True while the actor can take a hit. A hit clears it, and the end of recovery sets it again.
     */
    private static boolean[] jumpMode;
    private static boolean[] holdFrame;
    // Ball positions and velocities in 16.16 fixed point
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballGridX;
    private static int[] ballGridY;
    /**
     * Vertical velocity is kept in ballCooldown, and horizontal velocity is kept here.
     */
    private static int[] ballVelX;
    private static int[] ballCooldown;
    /**
     * Extra horizontal move that is applied for a single step and then cleared.
     */
    private static int[] ballSpin;
    private static int[] gravityX;
    private static int[] gravityY;
    private static int[] dragTerm;
    private static byte[] ballKind;
    private static byte[] ballRadius;
    /**
     * Nonzero starts a short countdown; see the end of updatePhysics.
     */
    private static byte[] ballCount;
    private static byte[] ballDone;
    private static boolean[] active;
    private static boolean[] ballFrozen;
    public static MainClass midlet;
    private static Image[] images;
    private static byte[][] spriteFrames;
    private static byte[][] spriteSizes;


    private static void updateActors() {
        // Modes 10, 11 and 12 freeze all actors, with no movement, collision or animation.
        if (gameMode == 10 || gameMode == 12 || gameMode == 11) return;
        for (int p = 0; p < activeCount; p++) {
            if (!bubbleAlive[p]) continue;

            if (actorPhase[p] == 0) {
                // Only the first ball that overlaps counts each frame, because of the break. Types
                // 3 and 4 also call advanceBall on that ball.
                for (int q = 0; q < 24; q++) {
                    if (overlapsBall(q, actorX[p] - (bubbleSize[spriteCol[p] * 2] >> 1), actorY[p] - (bubbleSize[spriteCol[p] * 2 + 1] >> 1), bubbleSize[spriteCol[p] * 2], bubbleSize[spriteCol[p] * 2 + 1])) {
                        if (actorType[p] == 3 || actorType[p] == 4) advanceBall(q);
                        // onActorHit does nothing while jumpMode is false, so a ball that keeps
                        // overlapping an actor during recovery takes away only one hit.
                        onActorHit(p);
                        break;
                    }
                }
            }


            byte overlap;
            // A rectOverlap result of 3 against the actor's centred box causes the vibration and
            // the shake, except for type 3 actors.
            if (actorPhase[p] == 0 && (overlap = rectOverlap(actorX[p] - (bubbleSize[spriteCol[p] * 2] >> 1), actorY[p] - (bubbleSize[spriteCol[p] * 2 + 1] >> 1), bubbleSize[spriteCol[p] * 2], bubbleSize[spriteCol[p] * 2 + 1])) == 3 && actorType[p] != 3) {
                vibrate2(200);
                shakeTimer = 60;
                if (bonusRows[24] == 0) bonusRows[24] = -1;
            }


            if (actorPhase[p] == 0) {
                if (actorType[p] == 0) moveLinear(p);
                else if (actorType[p] == 1) moveWeaving(p);
                else if (actorType[p] == 2) moveFast(p);
                else if (actorType[p] == 3) moveGated(p);
                else if (actorType[p] == 4) moveWave(p);
                else if (actorType[p] == 5) moveBounce(p);
            } else if (actorPhase[p] == 1) {
                // Recovery counts stepX down from 14. At 0 the actor can be hit again and goes
                // back to phase 0. A type 5 actor instead goes to phase 2, so its recovery ends in
                // the death animation.
                if (stepX[p] > 0) {
                    stepX[p]--;
                } else if (stepX[p] == 0) {
                    jumpMode[p] = true;
                    if (actorType[p] != 5) setActorState(p, (byte) 0);
                    else setActorState(p, (byte) 2);
                }
            }


            // The sprite is picked again every frame after movement, because movement can change
            // bubbleFrame, holdFrame or id.
            if (actorPhase[p] == 2) {
                spriteCol[p] = spriteRow[p];
            } else if (actorType[p] == 0) {
                spriteCol[p] = idleFrames[actorPhase[p]][spriteRow[p]];
            } else if (actorType[p] == 1) {
                if (actorPhase[p] == 1) {
                    spriteCol[p] = animFrames[actorPhase[p] << 1][spriteRow[p]];
                } else if (bubbleFrame[p] == 1) {
                    // The frame list is chosen by the 40-frame position of id and the frame by
                    // half of its 20-frame position. For example, id 27 gives list 1 and frame 3.
                    spriteCol[p] = animFrames[id[p] % 40 / 20][(id[p] % 20) >> 1];
                }
            } else if (actorType[p] == 2) {
                spriteCol[p] = animFrames2[spriteRow[p]];
            } else if (actorType[p] == 3) {
                spriteCol[p] = hitFrames[actorPhase[p]][spriteRow[p]];
            } else if (actorType[p] == 4) {
                spriteCol[p] = deathFrames[actorPhase[p]][spriteRow[p]];
            } else if (actorType[p] == 5) {

                if (holdFrame[p]) spriteCol[p] = 6;
                else spriteCol[p] = (byte)(4 + spriteRow[p]);
            }
            // The animation advances on every second frame and wraps at animLength.
            if (frameCounter % 2 == 0 && ++spriteRow[p] == animLength[p]) spriteRow[p] = 0;


            // A dying actor is removed when its row wraps back to 0, which takes four advances
            // after setActorState set a length of 4.
            if (actorPhase[p] == 2 && spriteRow[p] == 0) {
                bubbleAlive[p] = false;
            }
        }
    }


    private static void drawActors() {
        for (int p = 0; p < activeCount; p++) {
            if (!bubbleAlive[p]) continue;

            // eyeType is 1 when the actor faces left. A weaving actor at loop positions 28 to 31
            // uses 2, and a bounce actor picks from its stage and bubbleDir.
            int eyeType = 0;
            if (actorPhase[p] != 2) {
                if (moveDir[p] == 1) eyeType = 1;
                if (actorType[p] == 1 && id[p] % 40 >= 28 && id[p] % 40 <= 31) eyeType = 2;
                if (actorType[p] == 5) {

                    if (bubbleFrame[p] == 1 && bubbleDir[p] == 2) eyeType = 4;
                    else if (bubbleFrame[p] == 1 && bubbleDir[p] == 1) eyeType = 5;
                    else if (bubbleFrame[p] >= 2 && bubbleDir[p] == 2) eyeType = 3;
                    else if (bubbleFrame[p] >= 2 && bubbleDir[p] == 1) eyeType = 2;
                }
            }


            // Scale from the 522x484 logical field to screen pixels
            short drawX = (short)((actorX[p] * 116) / 522);
            // For example, actorX 261 gives 261*116/522 = 58 screen pixels.
            short drawY = (short)((actorY[p] * 110) / 484);
            short drawW = (short)((bubbleSize[spriteCol[p] * 2] * 116) / 522);
            short drawH = (short)((bubbleSize[spriteCol[p] * 2 + 1] * 110) / 484);

            // The sprite is centred on the scaled position and then shifted by the fixed offsets 6
            // and 4.
            drawFrame(3, spriteCol[p], drawX - (drawW >> 1) + 6, drawY - (drawH >> 1) + 5 - 1, eyeType, 0);

        }
    }


    /**
     * For example, with bubbleColor 2 the first hit leaves 1 and starts 14 frames of recovery, and
     * the next hit leaves 0 and starts the death animation.
     */
    private static void onActorHit(int index) {
        if (!jumpMode[index]) {
            return;
        }
        
        bubbleColor[index]--;
        jumpMode[index] = false;

        if (bubbleColor[index] > 0) {
            stepX[index] = 14;
            setActorState(index, (byte) 1);
        } else {
            setActorState(index, (byte) 2);
        }
    }


    /**
     * This is the one place that resets spriteRow and animLength. Callers must set bubbleFrame and
     * holdFrame before calling, because both decide the frame.
     */
    private static void setActorState(int index, byte state) {
        actorPhase[index] = state;
        spriteRow[index] = 0;


        // Every type uses the same frame-0, 4-step death animation.
        if (actorPhase[index] == 2) {
            spriteCol[index] = 0;
            animLength[index] = 4;
            return;
        }

        if (actorType[index] == 0) {
            spriteCol[index] = idleFrames[actorPhase[index]][spriteRow[index]];
            animLength[index] = (byte) idleFrames[actorPhase[index]].length;

        } else if (actorType[index] == 1) {
            if (actorPhase[index] == 1) {
                spriteCol[index] = animFrames[actorPhase[index] << 1][spriteRow[index]];
                animLength[index] = (byte) animFrames[actorPhase[index] << 1].length;
            } else if (bubbleFrame[index] % 2 == 0) {
                spriteCol[index] = 26;
                animLength[index] = 1;
            } else {
                spriteRow[index] = (byte) (id[index] % 20);
                spriteCol[index] = animFrames[id[index] % 40 / 20][spriteRow[index] >> 1];
                animLength[index] = (byte) animFrames[id[index] % 40 / 20].length;
            }

        } else if (actorType[index] == 2) {
            spriteCol[index] = animFrames2[spriteRow[index]];
            animLength[index] = (byte) animFrames2.length;

        } else if (actorType[index] == 3) {
            spriteCol[index] = hitFrames[actorPhase[index]][spriteRow[index]];
            animLength[index] = (byte) hitFrames[actorPhase[index]].length;

        } else if (actorType[index] == 4) {
            spriteCol[index] = deathFrames[actorPhase[index]][spriteRow[index]];
            animLength[index] = (byte) deathFrames[actorPhase[index]].length;

        } else if (actorType[index] == 5) {
            if (!holdFrame[index]) {
                spriteCol[index] = (byte) (4 + spriteRow[index]);
                animLength[index] = 2;
            } else {
                spriteCol[index] = 6;
                animLength[index] = 1;
            }
        }
    }


    private static void moveLinear(int index) {
        int moveSpeed = animData[actorType[index]];
        if (moveDir[index] == 1) {
            moveSpeed = -moveSpeed;
        }

        actorX[index] += moveSpeed;

        // Once the actor is more than one size entry past the edge it is heading for, it drops by
        // moveStepY and turns around, which makes it cross the field row by row.
        if ((moveDir[index] == 1 && actorX[index] < -bubbleSize[sizeIndex[actorType[index]]])
                || (moveDir[index] == 2 && actorX[index] > 522 + bubbleSize[sizeIndex[actorType[index]]])) {

            actorY[index] += moveStepY[actorType[index]];

            // The actor is removed instead of turning once its y reaches the 484 bottom.
            if (actorY[index] >= 484) {
                bubbleAlive[index] = false;
            } else if (moveDir[index] == 2) {
                moveDir[index] = 1;
            } else if (moveDir[index] == 1) {
                moveDir[index] = 2;
            }
        }
    }


    private static void moveWeaving(int index) {
        int moveSpeed = animData[actorType[index]];

        switch (bubbleFrame[index]) {
            case 0:
            case 2:
                if (moveDir[index] == 1) {
                    moveSpeed = -moveSpeed;
                }

                // The first time a stage-0 actor reaches the midline at 261, it enters the loop
                // with id reset to 0. The test runs before the move, so the loop starts one step
                // later.
                if (((moveDir[index] == 1 && actorX[index] < 261) || (moveDir[index] == 2 && actorX[index] > 261))
                        && bubbleFrame[index] == 0) {
                    bubbleFrame[index] = 1;
                    id[index] = 0;
                    setActorState(index, (byte) 0);
                }

                // Only in stage 2 does leaving the field remove the actor, so a stage-0 actor
                // always reaches the loop.
                if (((moveDir[index] == 1 && actorX[index] < -bubbleSize[sizeIndex[actorType[index]]])
                        || (moveDir[index] == 2 && actorX[index] > 522 + bubbleSize[sizeIndex[actorType[index]]]))
                        && bubbleFrame[index] == 2) {
                    bubbleAlive[index] = false;
                }

                actorX[index] += moveSpeed;
                break;

            case 1: {
                // Circular loop driven by the sine table
                int offsetX = (60 * sineTable[(id[index] + 10) % sineTable.length]) >> 16;
                int heightY = (60 * sineTable[id[index] % sineTable.length]) >> 16;

                if (bubbleDir[index] == 1) {
                    offsetX = -offsetX;
                }

                actorX[index] += offsetX;
                actorY[index] += heightY;

                id[index]++;

                // Facing flips at id 10, 30, 50, 70 and 90. These are five flips, so the actor
                // leaves facing the other way.
                if (id[index] % 10 == 0 && ((id[index] / 10) % 2) != 0) {
                    if (moveDir[index] == 1) {
                        moveDir[index] = 2;
                    } else if (moveDir[index] == 2) {
                        moveDir[index] = 1;
                    }
                }

                // After 100 loop frames the actor goes to stage 2 and runs straight until it
                // leaves the field.
                if (id[index] >= 100) {
                    bubbleFrame[index] = 2;
                    setActorState(index, (byte) 0);
                }
                break;
            }
            default:
                break;
        }
    }


    private static void moveFast(int index) {
        int moveSpeed = animData[actorType[index]];

        if (moveDir[index] == 1) {
            moveSpeed = -moveSpeed;
        }

        // Past the midline in its direction of travel, the speed doubles. For example, a speed of
        // 4 becomes 8.
        if (((moveDir[index] == 1) && (actorX[index] < 261)) || ((moveDir[index] == 2) && (actorX[index] > 261))) {
            moveSpeed *= 2;
        }

        actorX[index] += moveSpeed;

        if (((moveDir[index] == 1) && (actorX[index] < -bubbleSize[sizeIndex[actorType[index]]]))
                || ((moveDir[index] == 2) && (actorX[index] > 522 + bubbleSize[sizeIndex[actorType[index]]]))) {
            bubbleAlive[index] = false;
        }
    }


    private static void moveGated(int index) {
        // isFreeTile also makes the actor fall or snaps it onto the floor, so only horizontal
        // movement is gated here.
        if (isFreeTile(index)) {
            int moveSpeed = animData[actorType[index]];

            if (moveDir[index] == 1) {
                moveSpeed = -moveSpeed;
            }
            actorX[index] += moveSpeed;
        }
        if (((moveDir[index] == 1) && (actorX[index] < -bubbleSize[sizeIndex[actorType[index]]]))
                || ((moveDir[index] == 2) && (actorX[index] > 522 + bubbleSize[sizeIndex[actorType[index]]]))) {
            bubbleAlive[index] = false;
        }
    }


    private static void moveWave(int index) {
        int moveSpeed = animData[actorType[index]];

        if (moveDir[index] == 1) {
            moveSpeed = -moveSpeed;
        }

        actorX[index] += moveSpeed;
        // Each frame adds a sine-scaled offset, so the vertical path is the running sum of the
        // table.
        actorY[index] += (25 * sineTable[id[index]]) >> 16;

        // id wraps modulo the table length, which keeps it a valid index for the next frame.
        id[index] = (byte)((id[index] + 1) % sineTable.length);

        if (((moveDir[index] == 1) && (actorX[index] < -bubbleSize[sizeIndex[actorType[index]]]))
                || ((moveDir[index] == 2) && (actorX[index] > 522 + bubbleSize[sizeIndex[actorType[index]]]))) {
            bubbleAlive[index] = false;
        }
    }


    private static void moveBounce(int index) {
        switch (bubbleFrame[index]) {
            case 0:
                // While the tile below is empty, the actor moves down by its speed instead of
                // moving sideways.
                if (!isFreeTile(index)) {
                    actorY[index] += animData[actorType[index]];
                } else {
                    int moveSpeedX = animData[actorType[index]];

                    if (moveDir[index] == 1) {
                        moveSpeedX = -moveSpeedX;
                    }

                    actorX[index] += moveSpeedX;
                }

                // Reaching a wall snaps the actor against it using bounceOffsets and starts the
                // climb in stage 1 with the hold frame shown.
                if ((moveDir[index] == 1) && actorX[index] < (bubbleSize[sizeIndex[actorType[index]] >> 1])) {
                    actorX[index] = (bubbleSize[sizeIndex[actorType[index]] >> 1]) - bounceOffsets[0];
                    bubbleFrame[index] = 1;
                    holdFrame[index] = true;
                    moveDir[index] = 3;
                }
                else if (((moveDir[index] == 2) && (actorX[index] > 522 - (bubbleSize[sizeIndex[actorType[index]] >> 1])))) {
                    actorX[index] = 522 - (bubbleSize[sizeIndex[actorType[index]] >> 1]) + bounceOffsets[1];
                    bubbleFrame[index] = 1;
                    holdFrame[index] = true;
                    moveDir[index] = 3;
                }
                break;

            case 1:
                holdFrame[index] = false;
                actorY[index] -= animData[actorType[index]];

                // At the top, the actor stops climbing and then walks in the direction opposite to
                // bubbleDir.
                if (actorY[index] <= (bubbleSize[(sizeIndex[actorType[index]] >> 1) + 1])) {
                    actorY[index] = (bubbleSize[(sizeIndex[actorType[index]] >> 1) + 1]);
                    bubbleFrame[index] = 2;
                    holdFrame[index] = true;

                    if (bubbleDir[index] == 2) {
                        moveDir[index] = 1;
                    } else if (bubbleDir[index] == 1) {
                        moveDir[index] = 2;
                    }
                }
                break;

            case 2:
                holdFrame[index] = false;
                int moveSpeed = animData[actorType[index]];

                if (moveDir[index] == 1) {
                    moveSpeed = -moveSpeed;
                }

                actorX[index] += moveSpeed;

                if (((moveDir[index] == 1) && (actorX[index] < 0)) || ((moveDir[index] == 2) && (actorX[index] > 522))) {
                    bubbleAlive[index] = false;
                } else if (Math.abs(actorX[index] - (playerY >> 16)) <= (bubbleSize[sizeIndex[actorType[index]] >> 1])) {
                    bubbleFrame[index] = 3;
                }
                break;

            case 3:
                actorY[index] += moveStepY[actorType[index]];

                // Landing puts the actor into phase 1 for 14 frames. updateActors then sends a
                // type 5 actor to phase 2, so the drop ends in its death.
                if (actorY[index] >= (484 - (bubbleSize[(sizeIndex[actorType[index]] >> 1) + 1]))) {
                    actorY[index] = 484 - (bubbleSize[sizeIndex[actorType[index]] + 1] >> 1) + bounceOffsets[2];
                    setActorState(index, (byte) 1);
                    stepX[index] = 14;
                }
                break;

            default:
                break;
        }
    }


    // Returns true when the actor stands on a solid tile; otherwise it falls
    private static boolean isFreeTile(int index) {
        boolean shouldAdvance = true;


        // A dying actor is left in place and counts as standing.
        if (actorPhase[index] == 2) {
            return true;
        }

        short gridX = (short)(actorX[index] / 18);
        // Tiles are 18 wide and 22 tall, and the row is found from the actor's bottom edge minus
        // one tile. For example, actorY 100 with a half height of 11 gives (100+11-22)/22 = 4, so
        // row 5 is checked.
        short gridY = (short)((actorY[index] + (bubbleSize[sizeIndex[actorType[index]] + 1] >> 1) - 22) / 22);

        short belowTile = -1;
        // Outside the grid, belowTile stays -1 and counts as solid, so the actor is snapped rather
        // than left to fall.
        if (gridY < 21 && gridX >= 0 && gridX < 28) {
            belowTile = (short)(cellGrid[(gridY + 1) * 29 + gridX] & 0x1F);
        }


        if (belowTile == 0) {
            actorY[index] += moveStepY[actorType[index]];
            shouldAdvance = false;
        } else {
            // The actor is snapped so that its bottom rests on the top of the next row, adjusted
            // by bounceOffsets[2].
            actorY[index] = (gridY + 1) * 22 - (bubbleSize[sizeIndex[actorType[index]] + 1] >> 1) + bounceOffsets[2];
        }

        return shouldAdvance;
    }


    private static void loadLevel() {
        // There are three palette variants that cycle with the level. Variant 1 uses the image as
        // it is, and the title screen always uses it.
        int shuffledPalette = levelNumber % 3;
        if (titleScreen) {
            shuffledPalette = 1;
        }


        spriteFrames[5] = getResourceBytes("/bolas.dat");
        spriteSizes[5] = getResourceBytes("/bolas.siz");
        images[5] = null;


        if (shuffledPalette != 1) {
            images[5] = loadPaletteImage("/bolas", new StringBuffer().append("/bolas").append(shuffledPalette).append(".pal").toString(), 0);
        } else {
            images[5] = loadImage("/bolas");
        }


        // All 24 ball slots are cleared before spawning, so balls left from the last level never
        // survive.
        for (int index = 0; index < 24; index++) {
            active[index] = false;
        }

        if (!titleScreen) {
            // Each ball takes 3 bytes: low x, low y, and a flag byte with high position bits, direction and kind
            for (int i = 0; i < actorCount; i++) {
                // Shift binds more loosely than + and -, so the whole sum is moved into 16.16. For
                // example, a low x byte of 200 with flag bit 0x20 set gives 200+256 = 456 pixels.
                // Bit 7 subtracts 1024 from x. For y, bit 3 adds 256 and bit 4 subtracts 1024.
                // Flag bit 2 turns the direction into -1 instead of 1, and the low two bits give
                // the kind.
                spawnBall(i,
                        (levelData[i * 3] + 256) % 256 + ((levelData[i * 3 + 2] & 0x60) << 3) - ((levelData[i * 3 + 2] >> 7 & 1) << 10) << 16,
                        (levelData[i * 3 + 1] + 256) % 256 + ((levelData[i * 3 + 2] & 8) << 5) - ((levelData[i * 3 + 2] & 0x10) << 6) << 16,
                        (byte)(1 - ((levelData[i * 3 + 2] & 4) >> 1)), (byte)(levelData[i * 3 + 2] & 3));
            }
        }
    }



    private static void updateChain() {
        if (chainStage == 0 || gameMode == 10 || gameMode == 12) {
            return;
        }

        // Stage 1 releases at once, and each later stage waits for a frame count that is a
        // multiple of 6.
        if (chainStage == 1 || (frameCounter % 6) == 0) {

            byte nextStage = (byte)(chainStage - 1);
            byte activeCountInStage = 0;


            // On the title screen, only frozen balls keep the chain going. In play, balls of any
            // kind except 3 do.
            for (int i = 0; i < 24; i++) {
                if (active[i]) {
                    if (titleScreen && ballFrozen[i]) {
                        activeCountInStage++;
                    }
                    if (!titleScreen && ballKind[i] != 3) {
                        activeCountInStage++;
                    }
                }
            }


            // The chain ends when no balls that qualify are left.
            if (activeCountInStage == 0) {
                chainStage = 0;
                return;
            }


            // Stage n advances every active ball of kind n-1. For example, stage 1 releases kind
            // 0, and six frames later stage 2 releases kind 1.
            for (int i = 0; i < 24; i++) {
                if (active[i] && ballKind[i] == nextStage) {
                    advanceBall(i);
                }
            }

            chainStage++;
        }
    }



    private static void updatePhysics() {
        for (int i = 0; i < 24; i++) {

            if (cursorMode == 0 && gameMode != 10 && gameMode != 12 && gameMode != 11) {
                int physicsSteps = 1;
                if (anchorFlagY == 0) physicsSteps++;

                for (int step = 0; step < physicsSteps; step++) {
                    // Above its kind's threshold, a ball drops 230000/65536, about 3.5 pixels, per
                    // step, and the check of active and ballDone below is skipped.
                    if (ballY[i] >> 16 < colorTable2[ballKind[i]]) {
                        ballY[i] += 230000;
                        ballGridY[i] = ballY[i] >> 16;
                    } else if (active[i] && ballDone[i] == 0) {
                        ballX[i] += ballVelX[i] + ballSpin[i];
                        ballY[i] += ballCooldown[i];

                        // ballSpin is cleared right after it is used, so each value moves the ball
                        // horizontally for one step only.
                        ballSpin[i] = 0;

                        ballGridX[i] = ballX[i] >> 16;
                        ballGridY[i] = ballY[i] >> 16;
                        ballCooldown[i] += accelTable[ballKind[i]];

                        int velocity = ballCooldown[i];
                        if (velocity < 0) velocity = -velocity;
                        // A step that would go past the kind's speed cap is undone, which holds
                        // the speed close to the cap.
                        if (velocity > frameHeights[ballKind[i]]) {
                            ballCooldown[i] -= accelTable[ballKind[i]];
                        }
                    }

                    // bounceBall runs on every sub-step, not once per frame.
                    bounceBall(i);
                }

                if ((!titleScreen || (ballY[i] >> 16) >= colorTable2[ballKind[i]]) && active[i] && ballDone[i] == 0) {

                    // 31719424 = 484 << 16, the bottom edge
                    if (ballY[i] + (ballRadius[i] << 16) > 31719424) {
                        ballY[i] = (484 - ballRadius[i]) << 16;
                        // For example, a cap of 70000 gives an upward velocity of -40000 after a
                        // floor hit.
                        ballCooldown[i] = -(frameHeights[ballKind[i]] * 4 / 7);

                    } else if (ballY[i] - (ballRadius[i] << 16) < 0) {
                        ballY[i] = ballRadius[i] << 16;

                        int velocity = ballCooldown[i];
                        if (velocity < 0) velocity = -velocity;
                        // A slow ball that touches the ceiling is pushed down at 13200. A faster
                        // one has its velocity reversed.
                        if (velocity < 13200) {
                            ballCooldown[i] = 13200;
                        } else {
                            ballCooldown[i] = -ballCooldown[i];
                        }
                    }

                    // 34209792 = 522 << 16, the right edge
                    if (ballX[i] - (ballRadius[i] << 16) < 0) {
                        ballX[i] = ballRadius[i] << 16;
                        ballVelX[i] = -ballVelX[i];

                    } else if (ballX[i] + (ballRadius[i] << 16) > 34209792) {
                        ballX[i] = (522 - ballRadius[i]) << 16;
                        ballVelX[i] = -ballVelX[i];
                    }

                    ballGridX[i] = ballX[i] >> 16;
                    ballGridY[i] = ballY[i] >> 16;
                }
            }


            // These are recomputed every frame for every slot, active or not. dragTerm equals 256
            // times (x²+y²−r²) in pixels. For example, x=10, y=0 and r=4 give 25600-4096 = 21504.
            gravityX[i] = -(ballX[i] >> 11);
            gravityY[i] = -(ballY[i] >> 11);
            dragTerm[i] = ((ballX[i] >> 12) * (ballX[i] >> 12)) + ((ballY[i] >> 12) * (ballY[i] >> 12)) - ((ballRadius[i] * ballRadius[i]) << 8);


            // About five frames after ballCount becomes nonzero, it resets. If ballDone is 1 at
            // that point, the slot is freed.
            if (active[i] && ballCount[i] != 0) {
                ballCount[i]++;

                if (ballCount[i] > 4) {
                    ballCount[i] = 0;
                    if (ballDone[i] == 1) {
                        active[i] = false;
                    }
                }
            }
        }
    }



}
