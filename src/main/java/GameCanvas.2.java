/*
 * Runs a single-screen game in which a player sprite moves over a tile grid and balls or enemies
 * spawn from per-level tables. All state is held in static fields shared by every method.
 * loadLevel2 fills the grid sizes, spawn table and weights. drawCell and popCluster maintain
 * cellGrid and queue break effects, which updateEffects2 plays out each frame. updatePlayer moves
 * the player according to gameMode and calls updateCollision. advanceAnimation steps the sequence
 * chosen by setState, and drawPlayer scales the 522x484 world onto the 116x110 playfield. setState
 * must run after gameMode changes, because state 127 reads gameMode.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Full-screen game canvas.
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static final int[] primaryValues;
    public static final int[] secondaryValues;
    public static final byte[] byteValues;
    /**
     * Index 0 is the player frame's extent along playerY (horizontal); index 1 is its extent along
     * playerX (vertical). Both are halved to find the sprite centre.
     */
    public static final short[] frameSizes;
    /**
     * Hit box size for the player: index 0 along playerY, index 1 along playerX. Used by
     * checkItemCollisions and rectOverlap.
     */
    public static final short[] playerBounds;
    /**
     * One frame-index list per animation stage; setState and advanceAnimation read currentDir from
     * it.
     */
    public static final int[][] animSequences;
    /**
     * Two bytes per stage: the sequence length, then a loop flag (1 holds the last frame instead
     * of wrapping).
     */
    public static final byte[] animInfo;
    public static final byte[] bubbleColors;
    public static final byte[] byteCodes;
    private static boolean layoutDone;
    private static int layoutRow;
    private static byte aimLimit;
    private static byte gridRows;
    /**
     * Pending vertical position in 16.16 fixed point, applied when a one-shot stage (7 or higher)
     * finishes; 0 means nothing is pending.
     */
    private static int nextSpawnTick;
    private static byte lastDirection;
    private static byte gameMode;
    /**
     * Horizontal slide velocity in 16.16, set to plus or minus 8.0 over tile types 29/30. In mode
     * 8 it moves 1.0 toward zero each frame.
     */
    private static int bonusTimer2;
    private static byte gameStage;
    private static byte sequenceLength;
    private static byte loopFlag;
    private static byte sequenceStep;
    private static int currentDir;
    private static byte hitTimer;
    /**
     * In mode 10 this is the delay before the knockback arc, and in mode 12 a countdown that
     * halves each frame. drawBoard flashes the border while it is odd.
     */
    private static byte fireTimer;
    private static byte cooldown;
    private static byte bounceTimer;
    /**
     * The neighbour fields hold tile types (low 5 bits of cellGrid). The below fields stay -1 when
     * the player is on the last row.
     */
    private static short currentCell;
    private static short leftCell;
    private static short rightCell;
    private static short aboveCell;
    private static short aboveLeftCell;
    private static short aboveRightCell;
    private static short belowCell;
    private static short belowLeftCell;
    private static short belowRightCell;
    private static byte lastAction;
    /**
     * Vertical world position in 16.16 fixed point. drawPlayer maps 0..484 to 0..110 pixels.
     */
    private static int playerX;
    /**
     * Horizontal world position in 16.16 fixed point. Columns are 18 units wide and 0..522 maps to
     * 116 pixels.
     */
    private static int playerY;
    private static int bonusCounter;
    private static byte cursorMode;
    private static byte anchorFlagX;
    private static byte anchorFlagY;
    private static byte anchorFlagW;
    private static byte actorCount;
    private static byte[] levelData;
    private static byte activeCount;
    /**
     * Six records of four ints: x, y, spawn weight (0-15) and a direction bit. Slots are taken
     * from the low 3 bits of the third byte.
     */
    private static int[] bubbleSpawnTable;
    /**
     * Set to 100 on each spawn; spawnEnemy2 does nothing while it is nonzero.
     */
    private static byte spawnTimer;
    private static byte slotMask;
    private static int effectCount;
    private static Image[] bubbleImages;
    private static int imageIndex2;
    /**
     * Four ints per effect: a countdown (0 = free slot), a bubbleImages index, and cell x and y.
     */
    private static int[] effectList;
    private static byte bouncePhase;
    private static byte clearFlag;
    /**
     * Per-colour percentage, scaled from a 4-bit field: 15 gives 100, 7 gives 46.
     */
    private static byte[] colorWeights;
    private static byte hitFlag;
    private static int bonusPoints;
    private static int levelBase;
    private static byte animFrame;
    private static byte bonusFlag;
    public static byte[] rowStates;
    private static int cheatToggle;
    private static long timestamp;
    private static int difficulty2;
    private static int comboCount2;
    /**
     * 29 columns by 22 rows. The low 5 bits hold the tile type, bits 8 and up hold a
     * saved-background image index, and bit 15 marks cells near a solid tile.
     */
    private static int[] cellGrid;
    private static boolean attractMode;
    private static int frameCounter;
    private static int[] bubbleX3;
    private static int[] bubbleY;
    private static byte[] actorType;
    private static byte[] bubbleDir;
    private static byte[] bubbleState2;
    private static byte[] bubbleSpeed;
    private static byte[] bubbleTimer;
    private static byte[] bubbleColor;
    private static byte[] bubbleFrame;
    private static boolean[] alive;
    private static boolean[] bubbleFalling;
    private static boolean[] bubbleMarked;
    private static Image backgroundImage;
    private static Graphics backBuffer;
    private static byte fireHeld;
    private static byte downHeld;
    public static Graphics graphics;
    public static Graphics paintGraphics;
    // Skips the records of earlier levels, then reads the current level's layout, spawn table and weights.
    private static void loadLevel2(){try{DataInputStream in=null;while(in==null)in=openDataStream("/pang2_med.bin");in.skip(2L);for(int level=0;level<difficulty2;level++){in.skip(4L);actorCount=in.readByte();in.skip(actorCount*3);activeCount=in.readByte();in.skip(activeCount*4);in.skip(in.readByte());}levelBase=(in.readByte()+256)%256;bouncePhase=(byte)(in.readByte()&1);aimLimit=in.readByte();gridRows=in.readByte();actorCount=in.readByte();levelData=new byte[actorCount*3];in.read(levelData);activeCount=in.readByte();byte[] spawnBytes=new byte[activeCount*4];in.read(spawnBytes);bubbleSpawnTable=new int[24];for(int i=0;i<spawnBytes.length/4;i++){byte slot=(byte)(spawnBytes[i*4+2]&7);bubbleSpawnTable[4*slot]=((spawnBytes[i*4]+256)%256)+(((spawnBytes[i*4+2]>>5)&3)<<8)-(((spawnBytes[i*4+2]>>7)&1)<<10);bubbleSpawnTable[4*slot+1]=((spawnBytes[i*4+1]+256)%256)+(((spawnBytes[i*4+2]>>3)&1)<<8)-(((spawnBytes[i*4+2]>>4)&1)<<9);bubbleSpawnTable[4*slot+2]=((spawnBytes[i*4+3]>>1)&15);bubbleSpawnTable[4*slot+3]=spawnBytes[i*4+3]&1;}byte[] weightBytes=new byte[in.readByte()];in.read(weightBytes);for(int i=0;i<colorWeights.length;i++)colorWeights[i]=(byte)0;for(int i=0;i<weightBytes.length;i++)colorWeights[weightBytes[i]&7]=(byte)((100*((weightBytes[i]>>3)&15))/15);in.close();System.gc();}catch(Exception e){}}
    // Stores a tile in the grid and draws it to the back buffer; tiles other than 23-25 also flag their 5x5 neighbourhood.
    private static void drawCell(int cellX,int cellY,byte flags){int cellValue=flags&255;int px=cellX*4;int py=cellY*5;if((flags&31)<10){if(difficulty2!=comboCount2){bubbleImages[imageIndex2].getGraphics().drawImage(backgroundImage,-px,-py,20);}cellValue|=imageIndex2<<8;imageIndex2++;}graphics=backBuffer;drawFrame(6,(flags&31)-1,px,py,0,20);graphics=paintGraphics;cellGrid[cellY*29+cellX]=cellValue;if(flags!=23&&flags!=24&&flags!=25){for(int row=cellY-2;row<=cellY+2;row++)if(row>=0&&row<22)for(int col=cellX-2;col<=cellX+2;col++)if(col>=0&&col<29){cellGrid[row*29+col]|=32768;}}}
    // Clears a cell and the cells joined to it, queueing a break effect for each.
    private static void popCluster(int cellX,int cellY){int cell=cellGrid[cellY*29+cellX];slotMask|=(cell>>5)&7;if(cell==0)return;for(int slot=0;slot<effectCount;slot++){if(effectList[slot*4]!=0)continue;effectList[slot*4]=3;effectList[slot*4+1]=(cell>>8)&127;effectList[slot*4+2]=cellX;effectList[slot*4+3]=cellY;break;}cellGrid[cellY*29+cellX]=0;if((cell&31)==1)popCluster(cellX+1,cellY);else if((cell&31)==4)popCluster(cellX-1,cellY);else if((cell&31)==2||(cell&31)==3){popCluster(cellX+1,cellY);popCluster(cellX-1,cellY);}if((cell&31)==5)popCluster(cellX,cellY+1);else if((cell&31)==8)popCluster(cellX,cellY-1);else if((cell&31)==6||(cell&31)==7){popCluster(cellX,cellY+1);popCluster(cellX,cellY-1);}}
    /**
     * Each active effect first repaints its cell's saved background, then overlays break frame
     * 10-(count-2): count 3 draws 9 and count 2 draws 10. The count drops on even frames. A count
     * of 1 only restores the background and frees the slot.
     */
    private static void updateEffects2(){for(int i=0;i<effectCount;i++){if(effectList[i*4]==0)continue;int px=effectList[i*4+2]*4;int py=effectList[i*4+3]*5;int imageIndex=effectList[i*4+1];backBuffer.setClip(0,0,116,110);backBuffer.drawImage(bubbleImages[imageIndex],px,py,20);if(effectList[i*4]!=1){graphics=backBuffer;drawFrame(6,10-(effectList[i*4]-2),px,py,0,20);graphics=paintGraphics;if(frameCounter%2==0){effectList[i*4]--;}continue;}effectList[i*4]=0;}}
    /**
     * The frame base is 34 while dying with an odd fireTimer and 31 otherwise, which makes the
     * border flash. Twenty-nine alternating tiles, 4 px apart from x=6, line the top (y=0) and
     * bottom (y=115), leaving x at 122. The 24 rows of side pieces, 5 px apart, then sit at x 2,
     * 122, -2 and 126.
     */
    private static void drawBoard(){int frame=((gameMode==10)||(gameMode==12))&&(fireTimer%2!=0)?34:31;if(!layoutDone&&layoutRow==frame)return;layoutRow=frame;int x=6;int y=0;for(int i=0;i<29;i++){drawFrame(6,frame-(i%2),x,0,0,20);drawFrame(6,frame-(i%2),x,115,0,20);x+=4;}frame++;for(int i=0;i<24;i++){drawFrame(6,frame,x-120,y,0,20);drawFrame(6,frame,x,y,0,20);drawFrame(6,frame-1,x-124,y,0,20);drawFrame(6,frame-2,x+4,y,0,20);y+=5;}}
    /**
     * gameMode is set before setState(127) so that the lookup yields stage 0. The player starts at
     * a cell centre: aimLimit 3 gives a horizontal coordinate of 3*18+9=63, and gridRows 4 gives a
     * vertical one of 4*22+12=100.
     */
    private static void resetState(){gameMode=(byte)8;lastDirection=(byte)0;lastAction=(byte)0;playerY=((aimLimit*18)+9)<<16;playerX=((gridRows*22)+11+1)<<16;nextSpawnTick=0;setState((byte)127);if(!attractMode){bonusCounter=0;}else{bonusCounter=1;}anchorFlagW=(byte)0;anchorFlagX=(byte)0;hitTimer=(byte)0;bounceTimer=(byte)0;fireTimer=(byte)8;cooldown=(byte)0;}
    // 127 selects the animation that matches the current mode.
    private static void setState(byte newState){gameStage=newState;if(newState==127){if(gameMode==8){gameStage=(byte)0;}else if(gameMode==7){gameStage=(byte)1;}else if(gameMode==5){gameStage=(byte)2;}else if(gameMode==6){gameStage=(byte)3;}else if(gameMode==9){gameStage=(byte)4;}else if(gameMode==10){gameStage=(byte)5;}else if(gameMode==11){gameStage=(byte)6;}}sequenceLength=animInfo[gameStage*2];loopFlag=animInfo[gameStage*2+1];sequenceStep=(byte)0;currentDir=animSequences[gameStage][sequenceStep];}
    /**
     * Returns 1 when the mode 10 or 12 sequence ends, 0 when the mode 11 cooldown reaches 1, and
     * -1 otherwise. In mode 10 the player first waits out fireTimer, then drifts about 34 units
     * sideways and rises about 13 per frame. A wall clamp reverses direction and starts
     * bounceTimer: lift is -1320000+bounceTimer*132000, so it reaches zero at 10 and then falls,
     * and frame 41 returns 1. Mode 5 climbs 11.0 per frame, mode 6 descends, mode 7 walks 742500
     * at half speed while falling, and mode 8 slides and falls.
     */
    private static int updatePlayer(){if(gameMode==12){if(fireTimer==0)return 1;if(frameCounter%2==0){fireTimer--;}}else if(gameMode==10){if(fireTimer!=0){fireTimer--;if(fireTimer==0){setState((byte)127);}}else{int driftStep=2250000;int liftStep=-880000;if(bounceTimer>0){driftStep=675000;liftStep=-1320000+(bounceTimer*132000);bounceTimer++;if(bounceTimer>40)return 1;}if(lastDirection==2)driftStep=-driftStep;playerY+=driftStep;playerX+=liftStep;if(bounceTimer!=0)return -1;if(clampToBounds()){if(lastDirection==2){lastDirection=(byte)1;}else{lastDirection=(byte)2;}bounceTimer=(byte)1;}}}else if(gameMode==11){if(cooldown!=0){cooldown--;if(cooldown==1)return 0;}}else{if(gameMode==8){if(bonusTimer2!=0&&lastAction==0){playerY+=bonusTimer2;if(bonusTimer2>0){bonusTimer2-=65536;}else{bonusTimer2+=65536;}}if(lastAction==2){playerX+=880000;}}if(gameMode==7){int walkStep=742500;if(lastAction==2){walkStep>>=1;playerX+=880000;}if(lastDirection==2){playerY+=walkStep;}else if(lastDirection==1){playerY-=walkStep;}}else if(gameMode==5){playerX-=720896;}else if(gameMode==6&&gameStage<7){playerX+=720896;}updateCollision();clampToBounds();}return -1;}
    // Snaps the position to the centre of its column, then moves one column for some cell types.
    private static void adjustPosition(int cellType){playerY=((((playerY>>16)/18)*18)+9)<<16;if(cellType==23||cellType==26)playerY+=1179648;else if(cellType==25||cellType==28)playerY-=1179648;}
    /**
     * The cell is column playerY/18 and row (playerX + half height - 22)/22. For example, 100 and
     * 200 with a height of 40 give column 5 and row 9. Solid tiles (not 0 or 23-25) above-left or
     * above-right push the player to the column edge. An empty row below means falling, and mode 6
     * reverts to 8. Types above 22 under the player keep climbing, and a side step with free space
     * above queues stage 7. Otherwise the player is snapped onto the row.
     */
    private static void updateCollision(){short col=(short)((playerY>>16)/18);short row=(short)(((playerX>>16)+(frameSizes[1]>>1)-22)/22);short farAboveLeft=0;short farAboveRight=0;belowCell=-1;belowLeftCell=-1;belowRightCell=-1;aboveLeftCell=0;aboveRightCell=0;leftCell=0;rightCell=0;currentCell=(short)(cellGrid[row*29+col]&31);aboveCell=(short)(cellGrid[(row-1)*29+col]&31);if(col>=0){leftCell=(short)(cellGrid[row*29+col-1]&31);aboveLeftCell=(short)(cellGrid[(row-1)*29+col-1]&31);farAboveLeft=(short)(cellGrid[(row-2)*29+col-1]&31);}if(col<28){rightCell=(short)(cellGrid[row*29+col+1]&31);aboveRightCell=(short)(cellGrid[(row-1)*29+col+1]&31);farAboveRight=(short)(cellGrid[(row-2)*29+col+1]&31);}if(row<21){belowCell=(short)(cellGrid[(row+1)*29+col]&31);if(col>=0)belowLeftCell=(short)(cellGrid[(row+1)*29+col-1]&31);if(col<28)belowRightCell=(short)(cellGrid[(row+1)*29+col+1]&31);}if(farAboveLeft!=0&&farAboveLeft!=23&&farAboveLeft!=24&&farAboveLeft!=25||aboveLeftCell!=0&&aboveLeftCell!=23&&aboveLeftCell!=24&&aboveLeftCell!=25&&gameMode!=5&&gameMode!=6)playerY=((col-1)*18+(frameSizes[0]>>1))<<16;if(farAboveRight!=0&&farAboveRight!=23&&farAboveRight!=24&&farAboveRight!=25||aboveRightCell!=0&&aboveRightCell!=23&&aboveRightCell!=24&&aboveRightCell!=25&&gameMode!=5&&gameMode!=6)playerY=((col+2)*18-(frameSizes[0]>>1))<<16;if((belowCell==30)||(belowLeftCell==30)||(belowRightCell==30)||(belowCell==29)||(belowLeftCell==29)||(belowRightCell==29)){lastAction=(byte)0;if(fireHeld!=0)bonusTimer2=-524288;else if(downHeld!=0)bonusTimer2=524288;}else bonusTimer2=0;if((belowCell|belowLeftCell|belowRightCell)==0){lastAction=(byte)2;if(gameMode==6){gameMode=(byte)8;setState((byte)127);return;}}else if(currentCell>22){if(belowCell<23||belowCell>28)if(gameMode==6){gameMode=(byte)8;setState((byte)127);}if(aboveCell<23&&gameMode==5&&gameStage!=8){nextSpawnTick=((row*22)-(frameSizes[1]>>1))<<16;gameMode=(byte)8;setState((byte)8);}lastAction=(byte)1;}else if((leftCell!=0&&aboveLeftCell==0&&gameStage!=7)||(rightCell!=0&&aboveRightCell==0&&gameStage!=7)){nextSpawnTick=((row*22)-(frameSizes[1]>>1))<<16;setState((byte)7);lastAction=(byte)0;}else{playerX=((row+1)*22-(frameSizes[1]>>1))<<16;lastAction=(byte)0;}}
    /**
     * Keeps the horizontal centre within half the frame width minus 2 of each edge: a width of 20
     * allows 8..514. Returns true on a clamp, which updatePlayer uses as a wall bounce.
     */
    private static boolean clampToBounds(){boolean clamped=false;if(((playerY>>16)-((frameSizes[0]>>1)-2))<0){playerY=((frameSizes[0]>>1)-2)<<16;clamped=true;}else if(((playerY>>16)+((frameSizes[0]>>1)-2))>522){playerY=(522-((frameSizes[0]>>1)-2))<<16;clamped=true;}return clamped;}
    /**
     * Steps every other frame, except stages 2 and 3, which step every frame. At the end of a
     * sequence, stages 7 and up apply the pending position, re-run collision and return to the
     * mode's own animation. A loop flag of 1 freezes on the last frame; otherwise the sequence
     * wraps to 0.
     */
    private static void advanceAnimation(){if(gameMode==12)return;currentDir=animSequences[gameStage][sequenceStep];if(frameCounter%2!=0&&gameStage!=2&&gameStage!=3)return;sequenceStep++;if(sequenceStep!=sequenceLength)return;if(gameStage>=7){if(nextSpawnTick!=0){playerX=nextSpawnTick;nextSpawnTick=0;updateCollision();}setState((byte)127);return;}if(loopFlag==1){sequenceStep=(byte)(sequenceLength-1);return;}sequenceStep=(byte)0;}
    /**
     * The offset of 6 and 5 matches the board border drawn by drawBoard. A nonzero anchorFlagX
     * alternates overlay frames 12 and 13, and a nonzero anchorFlagW hides the player on two of
     * every four frames.
     */
    private static void drawPlayer(){int screenX=((playerY>>16)*116)/522;int screenY=((playerX>>16)*110)/484;if(anchorFlagX>0){drawFrame(0,11+anchorFlagX,screenX+6-0,screenY+5-2,0,3);if(frameCounter%2==0){anchorFlagX++;}if(anchorFlagX==3)anchorFlagX=(byte)1;}if(anchorFlagW!=0&&frameCounter%4<=1)return;int drawX=screenX+6;int drawY=screenY+5+0;int flip=0;if(lastDirection==1)flip=1;drawFrame(0,currentDir,drawX,drawY,flip,3);}
    /**
     * A ball hit while anchorFlagX is set uses that flag up and grants 40 frames of hitTimer
     * immunity. Otherwise the player enters mode 10 at stage 0 and the slots are cleared.
     */
    private static void checkItemCollisions(){if(gameMode==10||gameMode==12||gameMode==11||cursorMode!=0)return;if(hitTimer!=0)return;if(cheatToggle!=0)return;for(int i=0;i<24;i++)if(overlapsBall(i,(playerY>>16)-(playerBounds[0]>>1),(playerX>>16)-(playerBounds[1]>>1),playerBounds[0],playerBounds[1])){vibrate2(200);if(anchorFlagX!=0){advanceBall(i);anchorFlagX=(byte)0;hitTimer=(byte)40;return;}playSound(1,1);vibrate2(200);gameMode=10;animFrame=(byte)0;setState((byte)0);clearSlots();}}
    // Bit 1: the player's box overlaps horizontally, bit 2: vertically.
    private static byte rectOverlap(int x,int y,int w,int h){byte overlap=(byte)0;if(gameMode==10)return overlap;int left=(playerY>>16)-(playerBounds[0]>>1);int top=(playerX>>16)-(playerBounds[1]>>1);if(left>x){if(left<x+w)overlap=(byte)1;}else if(x<left+playerBounds[0])overlap=(byte)1;if(top>y){if(top<y+h)overlap|=2;}else if(y<top+playerBounds[1])overlap|=2;return overlap;}
    /**
     * Only the first activeCount slots are reset, the number of active records read by loadLevel2.
     */
    private static void clearSlots2(){for(int i=0;i<activeCount;i++)alive[i]=false;}
    // Picks a type by the spawn table's weights and places it in the first free slot.
    private static void spawnEnemy2(){if(spawnTimer!=0||randomValue(0,99)<=30)return;if(gameMode==10||gameMode==12||gameMode==11||(levelBase-(bonusPoints/10))<=40)return;byte kind;kind=(byte)randomValue(0,99);int weightSum=0;boolean picked=false;for(int i=0;i<6;i++){weightSum+=bubbleSpawnTable[4*i+2];if(kind<weightSum){kind=(byte)i;picked=true;break;}}if(picked==false)return;byte activeSlots=(byte)0;byte freeSlot=(byte)127;for(int i=0;i<activeCount;i++){if(alive[i]){activeSlots++;}else if(freeSlot==127)freeSlot=(byte)i;}if(freeSlot==127)return;spawnTimer=(byte)100;if(activeSlots<3){alive[freeSlot]=true;bubbleX3[freeSlot]=bubbleSpawnTable[4*kind];bubbleY[freeSlot]=bubbleSpawnTable[4*kind+1];actorType[freeSlot]=kind;bubbleDir[freeSlot]=(byte)bubbleSpawnTable[4*kind+3];bubbleSpeed[freeSlot]=(byte)bubbleSpawnTable[4*kind+3];bubbleColor[freeSlot]=bubbleColors[kind];bubbleFalling[freeSlot]=true;bubbleFrame[freeSlot]=(byte)0;bubbleState2[freeSlot]=(byte)0;bubbleTimer[freeSlot]=(byte)0;bubbleMarked[freeSlot]=false;setActorState(freeSlot,(byte)0);if(rowStates[20]==0){rowStates[20]=(byte)255;}}}
}
