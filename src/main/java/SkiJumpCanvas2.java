/*
 * Runs one ski jump on a FullCanvas. loadTrack and buildHeightMap turn a text resource into a
 * ground height for every pixel. A game-loop thread advances fixed-point sliding and flight
 * physics under lockInput, and a second thread ticks the takeoff charge and random wind every 25
 * ms. paint draws the scrolling hill, objects, jumper sprite and readouts around the jumper's
 * fixed screen spot. Key handlers set flags and adjust speeds or factors; the loop acts on restart
 * and finish flags in frames where gameState is STATE_READY. setLevel and loadImages must have run
 * before frames are painted or simulated.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all jump state as fields shared by the UI thread (paint and the key handlers) and the two
 * inner threads. Physics and input code bracket their writes with lockInput/unlockInput, while
 * paint reads the fields without taking it.
 */
public class SkiJumpCanvas2 extends FullCanvas
{

        /**
         * Static, so the inner thread classes read them as SkiJumpCanvas2.screenWidth. The
         * constructor sets them from the canvas size.
         */
        public static int screenWidth;
        public static int screenHeight;

        /**
         * These colours carry an 0xff high byte. Graphics.setColor(int) ignores that byte and uses
         * the low 24 bits as RGB.
         */
        public static final int COLOR_BLUE=0xff4955ff;
        public static final int COLOR_YELLOW=0xfffddd2f;
        public static final int NONE=-1;
        public static final int COLOR_GRAY=0xff9200a8;

        /**
         * These values serve both gameState and jumpState. The shown code tests gameState only for
         * STATE_READY versus anything else, where anything else means physics is running.
         * jumpState moves through READY (on the in-run), FLYING and LANDED.
         */
        public static final int STATE_READY=0;
        public static final int STATE_FLYING=1;
        public static final int STATE_LANDED=2;
        public static final int STATE_CRASHED=3;
        public static final int DIR_LEFT=0;
        public static final int DIR_RIGHT=1;
        public static final int DIR_CENTER=2;

        /**
         * Draw order of the five object layers in paint. Entry i names the objectMap row and image
         * drawn in turn, so layer 2 (stoneImage) goes first and layer 4 (balloonImage) is drawn
         * last, on top.
         */
        private byte[] layerOrder;


        /**
         * Volatile because the key handlers, resume and both threads read and write it.
         */
        public volatile int gameState;
        /**
         * distanceX and heightY are positions in 1/10000 pixel (posX = distanceX/10000). speedX
         * and speedY use the same units per second and are added as speed*delta/1000 per frame. A
         * positive speedY moves down the screen. takeoffCharge is zero or negative. glideForce is
         * the speed along the slope while on the ground.
         */
        long distanceX,heightY,speedX,speedY,glideForce,takeoffCharge;
       /**
        * Jumper position in whole pixels, truncated from distanceX/heightY. It indexes heightMap
        * and scrolls the view.
        */
       short posX,posY;
       /**
        * powerLevel runs 0..6 and is changed by the LEFT/RIGHT keys and by wind shifts. paint
        * recomputes idealPowerLevel from the flight angle.
        */
       int powerLevel=0,idealPowerLevel=0,jumpState=0;
       /**
        * telemark selects the landing pose. landingPrepared decides at touchdown whether the
        * landing is clean or a crash. crashed also picks the fallen pose.
        */
       boolean telemark=false,crashed=false,landingPrepared=false;



        /**
         * Track polyline from the resource: point i is (trackX[i], trackY[i]). slopes[i] belongs
         * to segment i..i+1 and is used directly as an index into sineTable and as 90 minus that
         * index, so it must stay within 0..90.
         */
        public short[] trackX;
        public short[] trackY;
        public short[] slopes;
        /**
         * Eight object groups read from the track file, each as parallel position and height
         * arrays. setLevel copies groups 0..4 into objectMap and then sets those entries to null.
         */
        public short[][] objectPositions=new short[8][];
        public short[][] objectHeights=new short[8][];
        public short[] objectCounts=new short[8];
        public short pointCount;


        /**
         * World x where the in-run ends and flight can begin. distanceMeters counts pixels from
         * here.
         */
        public short jumpStart=0;
        /**
         * trackX of the point two segments past the lip. In the background pass the clip widens
         * like the track strip only beyond this x.
         */
        public short hillEnd;
        public short kPoint=0;
        /**
         * objectMap[layer][x] holds the world y of an object's top-left corner at world x, and 0
         * means no object there. Each row is heightMap.length+100 long.
         */
        public short[][] objectMap;
        /**
         * Ground y for each integer world x from 0 to the last trackX, built by buildHeightMap.
         */
        public short[] heightMap;

        /**
         * Shared by the wind thread and the note offsets. nextInt() masked with &15 or &255 gives
         * a non-negative value in 0..15 or 0..255.
         */
        public Random random=new Random();
        /**
         * 100 is a starting value that makes the first setLevel call with any other number load a
         * track.
         */
        public int level=100;
        /**
         * gameState at the moment the restart key was pressed; resume puts it back.
         */
        public int savedState;

        /**
         * Set by a FIRE press on the in-run. While it is true, the wind thread keeps lowering
         * takeoffCharge.
         */
        private boolean charging=false;
        /**
         * Flag behind lockInput/unlockInput. It is volatile so a spinning thread sees another
         * thread clear it.
         */
        private volatile boolean inputLock=false;

        /**
         * Half the jumper image height, set by loadImages. paint uses it for the jumper's clip
         * square and for frame placement.
         */
        private int jumperHalfSize;

        /**
         * Fixed screen spot of the jumper. centerX sits 30 pixels left of the middle, which shows
         * more of the hill ahead. A world point maps to the screen as x-posX+centerX and
         * y-posY+centerY.
         */
        private int centerX=0;
        private int centerY=0;

        private int fontHeight;

        /**
         * Style budget that becomes the judges' notes. It starts at 200 and loses 1 per painted
         * flight frame with the wrong power level, 1 for some power key presses and 70 on a crash.
         * A telemark adds 40, and the value is capped at 200 when the jump ends.
         */
        private short energy=200;
        /**
         * One 0..15 offset per judge. Each note is energy minus its offset, rounded down to a
         * multiple of 5.
         */
        private short[] randomOffsets=new short[5];

        /**
         * The wind thread drifts windX and windY randomly within -3000..3000. The loop sets
         * targetSpeed each frame from the wind direction, and it scales how fast a falling speedY
         * grows.
         */
        public int windX=0,windY=0,targetSpeed=0;
        /**
         * Per mille multiplier on vertical acceleration in flight. Power changes move it by 2
         * either way from 1000.
         */
        private int dragFactor=1000;
        /**
         * Friction weight on the cosine term while on the ground. 289*10/72 is 40 in integer
         * division for the in-run; the value becomes 100 after a landing or 200 after a crash.
         */
        public int dragCoef;
        /**
         * Per mille factor applied to speedX in every flight frame: 984 keeps 98.4% per frame.
         * Power changes move it by 6, and the FIRE and DOWN actions in flight cut it by 15.
         */
        public int  speedFactor;
        /**
         * Set at a clean landing from the record check. paint shows the record banner while it is
         * true.
         */
        boolean newRecord=false;

        public boolean ready=false;
        private Image backgroundImage;
        private Image finishImage;
        private Image treeImage;
        private Image tree2Image;
        private Image stoneImage;
        private Image snowdriftImage;
        private Image balloonImage;
        private Image jumperImage;
        private Image leftSkiImage;
        private Image rightSkiImage;
        private Image barImage;
        private Image hutImage;
        private Image shadowImage;
        private Image takeoffImage;
        public Image arrowImage;
        /**
         * Scratch reference that paint sets to the image of the layer being drawn.
         */
        public Image currentLayerImage;

        /**
         * Requests handed to the game-loop thread. refreshRequested makes the next frame run at
         * once instead of after 90 ms. restartRequested and finishRequested are handled in a frame
         * where gameState is STATE_READY.
         */
        private boolean refreshRequested=false;
        private boolean restartRequested=false;
        private boolean finishRequested=false;

        /**
         * Last wind direction the loop saw. A change while flying nudges powerLevel once. 8 equals
         * getWindDir's fall-through value.
         */
        private byte windDir=8;
        /**
         * When set, getWindDir always returns 1.
         */
        public boolean calm=false;
        /**
         * perfectMode treats every landing past x 15 as prepared. fastMode sets a fixed speedY at
         * lift-off. bonusMode pins powerLevel and both flight factors.
         */
        public boolean perfectMode=false,fastMode=false,bonusMode=false;
        /**
         * Set once a restart or finish has been requested, so keyPressed and keyReleased ignore
         * later input until resetState clears it.
         */
        public boolean inputDisabled=false;

        private GameLoopThread gameLoop;
        private WindThread windThread;

        private SkokiDeLux game;
        /**
         * These flags make each FIRE or DOWN action count once per jump; resetState clears them.
         */
        private boolean firedOnInRun,firedAfterLanding,firedAir,releaseHandled,brakeUsed;
        /**
         * The loop sets this when the slide-out ends. paint then shows the notes, and the next key
         * press requests finishJump.
         */
        boolean gameEnded=false;
    private short windTimer=0;

        /**
         * Records the screen size, fixes the jumper's screen spot and starts both threads at once.
         * Their physics runs only while gameState is not STATE_READY. No track or images are
         * loaded here, so setLevel and loadImages must run first.
         */
        public SkiJumpCanvas2(SkokiDeLux target)
        {
                screenHeight=getHeight();
                screenWidth=getWidth();
                game=target;
                refreshRequested=false;
                layerOrder=new byte[] {2,3,0,1,4};
                centerX=(screenWidth/2)-30;
                centerY=screenHeight/2;

                // Line height of the small proportional font that paint uses. It lays out the
                // distance box, the record banner and the notes.
                fontHeight=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight();
                ready=false;
                gameState=STATE_READY;
                gameLoop=new GameLoopThread(this);
                windThread=new WindThread(this);
                windThread.start();
                gameLoop.start();
        }
        /**
         * Reloads the images that finishJump or the restart path released, and restores the
         * gameState that keyPressed saved.
         */
        public void resume()
        {
            loadImages();
            gameState=savedState;
        }
        /**
         * Rebuilds track data only when the level number changes, but re-rolls the note offsets on
         * every call. Example: a first call setLevel(0) differs from the initial 100, so it loads
         * resource "1.txt" and builds heightMap and objectMap.
         */
        public void setLevel(int levelNo)
        {
         if(level!=levelNo){
           // The old arrays are dropped before System.gc so the new track is allocated without
           // both sets held at once.
           heightMap=null;
           trackX=null;
           trackY=null;
           slopes=null;
           System.gc();
           loadTrack(levelNo);
           short tmp;
           // Stops at the first segment whose slope reaches 85. The track must contain such a
           // segment followed by at least three more points, because trackX[tmp+3] is read.
           for(tmp=0;slopes[tmp]<85;tmp++)
            {
            }
           // The lip is the far end of that steep segment; hillEnd is the point two segments
           // further on.
           jumpStart=trackX[tmp+1];
           hillEnd=trackX[tmp+3];
           buildHeightMap(); //Create height map
           level=levelNo;

           // Only groups 0..4 are mapped, one per drawable layer. Groups 5..7 stay as read.
           objectMap=new short[5][];

           for(int i=0;i<5;i++)
           {
               // Object positions may run up to 99 pixels past the last heightMap index but no
               // further.
               objectMap[i]=new short[heightMap.length+100];
               for(int j=0;j<objectMap[i].length;j++)
                 {
                  objectMap[i][j]=0;
                 }
               for(int j=0;j<objectPositions[i].length;j++)
               {
                   // Writes each object's height into the column at its x. Two objects at the same
                   // x in one layer leave only the later one.
                   objectMap[i][objectPositions[i][j]]=objectHeights[i][j];
               }
               // Once nulled, groups 0..4 cannot be copied again. The next level change reloads
               // them through loadTrack before copying.
               objectPositions[i]=null;
               objectHeights[i]=null;
           }
         }
         // Each judge gets a fresh 0..15 offset for the coming jump.
         for(short i=0;i<5;i++)
              randomOffsets[i]=(short)(random.nextInt()&15);

        }
        /**
         * Zeroes motion, pose, power and landing flags for a new run. Wind, energy, tuning factors
         * and the once-per-jump flags are reset separately by resetState.
         */
        public void resetPhysics()
        {
                distanceX=0;heightY=0;
                speedX=0;speedY=0;
                glideForce=0;posX=0;
                posY=0; powerLevel=0;
                idealPowerLevel=0; jumpState=0;
                telemark=false;crashed=false;
                landingPrepared=false;takeoffCharge=0;
       }
        /**
         * Restores scoring and tuning to their start values: energy 200, speedFactor 984,
         * dragFactor 1000, dragCoef 40 and no wind. It also clears every pending request and
         * once-per-jump flag.
         */
        public void resetState()
        {
                newRecord=false;
                distanceMeters=0;
                gameEnded=false;
                windDir=8;
                dragFactor=1000;
                targetSpeed=0;
                windX=0;windY=0;
                refreshRequested=false;
                dragCoef=289*10/72;
                speedFactor=984;
                energy=200;
                forceFinish=false;
                finishRequested=false;
                restartRequested=false;
                inputDisabled=false;
                brakeUsed=false;releaseHandled=false;
                firedAir=false;firedAfterLanding=false;firedOnInRun=false;
        }
        /**
         * Draws back to front: white fill, track strip, K-point and record markers, background
         * above the hill, object layers, fixed props, shadow and jumper frame. Then it adds the
         * record banner, the power bar or distance box, the notes and the wind arrow. Every world
         * point is placed relative to posX/posY, so the jumper stays at (centerX, centerY).
         */
        public void paint(Graphics g)
        {

                int i,j,k;
                int offset;
                boolean x;
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
                g.setColor(255,255,255);
                g.fillRect(0,0,screenWidth,screenHeight);
                // World x at the left screen edge and just past the right edge. Only segments
                // overlapping this range are drawn.
                short screenX=(short)(posX-centerX);
                short rightEdge=(short)(screenX+screenWidth);
                short screenY=(short)(posY-centerY);
                g.setClip(0,0,screenWidth,screenHeight);

                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(255,255,255);

                int m;
                for(i=0;i<pointCount-1;i++)
                {
                        g.setColor(0,0,0);
                        if(trackX[i+1]>screenX&&trackX[i]<rightEdge)
                        {
                                        if(trackX[i]>jumpStart)
                                        {
                                                // The strip's half-width grows by 1 per 16 pixels
                                                // past jumpStart, from 5 up to 20. A segment end 160
                                                // pixels past jumpStart gets 5+10 = 15.
                                                m=5+((trackX[i]-jumpStart)/16);
                                                j=5+((trackX[i+1]-jumpStart)/16);
                                                if(m>20)
                                                        m=20;
                                                if(j>20)
                                                        j=20;
                                        }
                                        else
                                        {
                                                m=5;
                                                j=5;
                                        }
                                        g.setStrokeStyle(Graphics.SOLID);
                                        // The upper edge is shifted 5 right and m up, the lower
                                        // edge 5 left and m down, which gives a slanted strip. The
                                        // dotted line joins the two edges at each segment start.
                                        g.drawLine(trackX[i]-posX+centerX+5,trackY[i]-posY+centerY-m,trackX[i+1]-posX+centerX+5,trackY[i+1]-posY+centerY-j);
                                        g.drawLine(trackX[i]-posX+centerX-5,trackY[i]-posY+centerY+m,trackX[i+1]-posX+centerX-5,trackY[i+1]-posY+centerY+j);
                                        g.setStrokeStyle(Graphics.DOTTED);
                                        g.drawLine(trackX[i]-posX+centerX+5,trackY[i]-posY+centerY-m,trackX[i]-posX+centerX-5,trackY[i]-posY+centerY+m);
                        }
                }

                // The red marker sits at kPoint*2 past the takeoff, which matches the
                // distance scale where distanceMeters/2 is metres.
                m=(kPoint*2)/16+5;
                if(m>20)
                        m=20;

                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(255,0,0);
                // The K-point marker uses the same 1-per-16 width rule as the strip, capped at 20,
                // and reads heightMap at its x.
                g.drawLine(kPoint*2+jumpStart-posX+centerX+5,heightMap[kPoint*2+jumpStart]-posY+centerY-m,kPoint*2+jumpStart-posX+centerX-5,heightMap[kPoint*2+jumpStart]-posY+centerY+m);

                // currentRecord() is used as an x offset from jumpStart. The blue marker indexes
                // heightMap there, so the offset must fall inside the array.
                offset=game.gameCanvas.currentRecord();

                j=offset/16+5;
                if(j>20)
                        j=20;
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(0,0,255);
                g.drawLine(offset+jumpStart-posX+centerX+5,heightMap[offset+jumpStart]-posY+centerY-j,offset+jumpStart-posX+centerX-5,heightMap[offset+jumpStart]-posY+centerY+j);


                // x ends the column loop once one wide clip has painted the rest of the
                // background.
                x=true;
                g.setColor(0,0,0);
                // The background is painted one screen column at a time. Each column is clipped to
                // stop above the hill line so the track stays visible.
                for(i=0;i<screenWidth&&x;i++)
                {
                        m=screenX+i;

                        // Columns left of world x 4 use fixed clip heights from centerY-posY, with
                        // a band 20 pixels shorter for x -14..3.
                        if(m<-14)
                        {
                                g.setClip(i,0,1,centerY-posY);
                                g.drawImage(backgroundImage,0,-posY,Graphics.TOP|Graphics.LEFT );
                        }
                        else if(m<4)
                        {
                                g.setClip(i,0,1,centerY-posY-20);
                                g.drawImage(backgroundImage,0,-posY,Graphics.TOP|Graphics.LEFT );
                        }
                        else if(m<6)
                        {
                                g.setClip(i,0,1,centerY-posY);
                                g.drawImage(backgroundImage,0,-posY,Graphics.TOP|Graphics.LEFT );
                        }
                        else if(m<=heightMap.length)
                        {
                                // m-5 matches the +5 shift of the upper track edge, so the clip
                                // meets that edge. Beyond hillEnd the same 1-per-16 widening as
                                // the strip applies.
                                if(m-5>hillEnd)
                                {
                                        j=5+((m-5-jumpStart)/16);
                                        if(j>20)
                                                j=20;
                                }
                                else
                                  j=5;
                                // k is the screen row 64 rows below the background's drawn top
                                // (-posY); offset is the screen row of the upper track edge. While
                                // that edge is above k, the column is clipped to it. Otherwise one
                                // 150-wide clip down to k finishes the band and ends the loop.
                                k=(64-(screenY+centerY));
                                offset=(heightMap[m-5]-j-screenY);
                                if(k>offset)
                                {
                                        g.setClip(i,0,1,offset);
                                        g.drawImage(backgroundImage,0,k-64,Graphics.TOP|Graphics.LEFT );
                                }else
                                {
                                        g.setClip(i,0,150,k);
                                        g.drawImage(backgroundImage,0,k-64,Graphics.TOP|Graphics.LEFT );
                                        x=false;
                                }
                        }
                }
                // Object layers are drawn with the full-screen clip again.
                g.setClip(0,0,screenWidth,screenHeight);
                for(i=0;i<5;i++)
                {
                        j=layerOrder[i];
                        if(j==0)
                                currentLayerImage=treeImage;
                        else if(j==1)
                                currentLayerImage=tree2Image;
                        else if(j==2)
                                currentLayerImage=stoneImage;
                        else if(j==3)
                                currentLayerImage=snowdriftImage;
                        else if(j==4)
                                currentLayerImage=balloonImage;
                        // k starts at -40 so objects anchored just left of the screen still show
                        // their right part. The m>0 test skips x 0 and negative x.
                        for(k=-40;k<screenWidth;k++)
                        {
                                m=screenX+k;
                                if(m>0&&m<objectMap[j].length)
                                  if(objectMap[j][m]!=0)
                                  {
                                          // Objects are drawn from their top-left corner at the
                                          // stored world y, shifted the same way as the track.
                                          g.drawImage(currentLayerImage,k,(objectMap[j][m]+centerY-posY),Graphics.TOP|Graphics.LEFT);
                                  }
                        }
                }

                // The hut is drawn only while posX is less than one screen width.
                if(posX<screenWidth)
                        g.drawImage(hutImage,trackX[0]-posX+centerX+5-10,trackY[0]-posY+centerY-10,Graphics.HCENTER|Graphics.VCENTER);
                // The finish image appears once the last track point is within a screen width plus
                // 50 pixels.
                if(posX>(trackX[pointCount-1]-screenWidth-50))
                        g.drawImage(finishImage,trackX[pointCount-1]-posX+centerX-47,trackY[pointCount-1]-posY+centerY-5,Graphics.VCENTER|Graphics.LEFT);
                // The takeoff image is placed at the lip using heightMap[jumpStart].
                g.drawImage(takeoffImage,jumpStart-posX+centerX+5-10+3,heightMap[jumpStart]-posY+centerY-10-9,Graphics.TOP|Graphics.LEFT);
                // While flying, the shadow marks the ground directly below the jumper at
                // heightMap[posX].
                if(jumpState==STATE_FLYING)
                        g.drawImage(shadowImage,centerX,heightMap[posX]-posY+centerY,Graphics.HCENTER|Graphics.VCENTER);

                //---- Draw jumper
                g.setClip(centerX-jumperHalfSize,centerY-jumperHalfSize,jumperHalfSize*2,jumperHalfSize*2);


                // On the ground the pose follows the slope in bands of 15: a slope of 60 or more
                // gives frame 5, down to 15 or more giving frame 2. Flatter ground gives frame 0
                // on the in-run or 17 after landing. A crashed landing overrides with 13, and
                // standing exactly at jumpStart gives 0.
                if(jumpState==STATE_READY||jumpState==STATE_LANDED)
                {
                        if(posX==jumpStart)
                                poseIndex=0;
                        else if(getSlope(posX)>=60)
                                poseIndex=5;
                        else if(getSlope(posX)>=45)
                                poseIndex=4;
                        else if(getSlope(posX)>=30)
                                poseIndex=3;
                        else if(getSlope(posX)>=15)
                                poseIndex=2;
                        else
                        if(jumpState==STATE_LANDED)
                                poseIndex=17;
                        else
                                poseIndex=0;
                        if(jumpState==STATE_LANDED&&crashed)
                                poseIndex=13;
                }
                else if(jumpState==STATE_FLYING)		      //flying
                {
                        // m is speedX divided by speedY in units of 10000. It stays 0 while speedY
                        // is under 10000 in size, and it is negative while rising; both give level
                        // 0. Example: speedX 1000000 and speedY 1500000 give 1000000/150 = 6666,
                        // so the ideal level is 4.
                        m=0;
                        if((speedY/10000)!=0)
                                m=(int)(speedX/(speedY/10000));
                        if(m<=0)
                                idealPowerLevel=0;
                        else if(m<5000)
                                idealPowerLevel=5;
                        else if(m<8000)
                                idealPowerLevel=4;
                        else if(m<10000)
                                idealPowerLevel=3;
                        else if(m<12000)
                                idealPowerLevel=2;
                        else if(m<25000)
                                idealPowerLevel=1;
                        else
                                idealPowerLevel=0;
                        // Energy drops once per painted frame while the chosen level differs from
                        // the ideal one, so the penalty depends on how often frames are drawn.
                        if(powerLevel!=idealPowerLevel)
                                energy--;
                        if(telemark)
                                poseIndex=18;
                        else
                        {
                                // bonusMode pins powerLevel at 3, the level where both
                                // increasePower and decreasePower switch from improving the
                                // factors to worsening them.
                                if(bonusMode)
                                        powerLevel=3;
                                // Flight frames are 6..12 by powerLevel. Both ski images use
                                // idealPowerLevel as their frame, so the skis show the target
                                // position.
                                poseIndex=6+powerLevel;
                                g.drawImage(leftSkiImage,centerX-jumperHalfSize-16*idealPowerLevel,centerY+jumperHalfSize,Graphics.BOTTOM|Graphics.LEFT);
                                g.drawImage(rightSkiImage,centerX-jumperHalfSize-16*idealPowerLevel,centerY+jumperHalfSize,Graphics.BOTTOM|Graphics.LEFT);
                        }
                }

                // In the first 15 pixels the start frames 14..16 replace any earlier choice.
                if(posX<5)
                        poseIndex=14;
                else if(posX<10)
                        poseIndex=15;
                else if(posX<15)
                        poseIndex=16;
                // Shifting the sprite strip left by 16*poseIndex brings that frame into the clip
                // square around the jumper.
                g.drawImage(jumperImage,centerX-jumperHalfSize-16*poseIndex,centerY+jumperHalfSize,Graphics.BOTTOM|Graphics.LEFT);
              
                // Shown after a clean landing that set a new record.
                if(newRecord)
                {
                        g.setClip(0,0,screenWidth,screenHeight);
                        g.setColor(COLOR_YELLOW);
                        g.setColor(255,0,0);
                        g.drawString(Platform.localize("NEW"),(screenWidth/2),6,Graphics.TOP|Graphics.HCENTER);
                        g.drawString(Platform.localize("RECORD"),(screenWidth/2),6+fontHeight,Graphics.TOP|Graphics.HCENTER);
                        g.setColor(0,0,0);
                }
                // Until 20 pixels past the lip the power bar is shown, and after that the distance
                // box.
                if(posX<(jumpStart+20))
                {
                        // While charging, takeoffCharge goes negative, so -takeoffCharge/10000 is the
                        // visible width of the power bar in pixels.
                        g.setClip(0,screenHeight-10,-(int)(takeoffCharge/10000),10);
                        // The bar image shows from the left as the charge grows and shrinks again
                        // when the charge wraps.
                        g.drawImage(barImage,0,screenHeight-10,Graphics.TOP|Graphics.LEFT);
                }
                else
                {
                        g.setClip(0,0,screenWidth,screenHeight);
                        g.setColor(COLOR_BLUE);
                        // The distance box is 40 pixels wide at the bottom left, framed by two
                        // black lines.
                        g.fillRect(0,screenHeight-fontHeight-3,40,fontHeight+3);
                        g.setColor(0);
                        g.drawLine(0,screenHeight-fontHeight-3,40,screenHeight-fontHeight-3);
                        g.drawLine(40,screenHeight-fontHeight-3,40,screenHeight);
                        g.setColor(255,255,255);
                        // distanceMeters counts half metres, printed with one decimal: 245 gives
                        // 122 and 1225-1220 = 5, shown as 122,5m. Even values end in ,0.
                        g.drawString(""+(distanceMeters/2)+","+(distanceMeters*5-(distanceMeters/2)*10)+"m",0,screenHeight-fontHeight,Graphics.TOP|Graphics.LEFT);
                }
                // <Final Score>
                if(gameEnded)
                {
                        g.setColor(COLOR_BLUE);
                        // The notes column is 23 pixels wide and five rows high at the bottom
                        // right. Note i sits i rows above the bottom.
                        g.fillRect(screenWidth-23,screenHeight-fontHeight*5-3,23,fontHeight*5+3);
                        g.setColor(0);
                        g.drawLine(screenWidth-23,screenHeight-fontHeight*5-3,screenWidth,screenHeight-fontHeight*5-3);
                        g.drawLine(screenWidth-23,screenHeight-fontHeight*5-3,screenWidth-23,screenHeight);
                        g.setColor(255,255,255);
                        for(i=0;i<5;i++)
                        {
                                // Each note is energy minus the judge's offset, floored to a
                                // multiple of 5 and shown with one decimal. Energy 190 with offset
                                // 7 gives 180, shown as 18,0.
                                m=((energy-randomOffsets[i])/5)*5;
                                g.drawString(""+(m/10)+","+(m-(m/10)*10),screenWidth,screenHeight-fontHeight*i,Graphics.BOTTOM|Graphics.RIGHT);
                        }
                }
                // </Final Score>

                //wind
                j=getWindDir();
                // getWindDir's value 0..8 selects a 20-pixel-wide frame of the arrow strip inside
                // the top-right 20x20 clip.
                g.setClip(screenWidth-20,0,20,20);
                g.drawImage(arrowImage,screenWidth-20-20*j,0,Graphics.TOP|Graphics.LEFT);

	}
        /**
         * Runs on the UI thread. Key code -7 is checked first: it saves through the game,
         * remembers gameState and asks the loop for a restart. Once the jump has ended, any other
         * key asks for finishJump. Both paths set STATE_READY, which the loop needs before it acts
         * on these flags, and both disable further input.
         */
        public void keyPressed(int keyCode)
        {

                if(!inputDisabled)
                {
                        int gameAction=getGameAction(keyCode);
                        if(keyCode==-7)
                        {
                                game.saveState(true);
                                savedState=gameState;
                                gameState=STATE_READY;
                                restartRequested=true;
                                inputDisabled=true;
                        }
                        else
                        if(gameEnded)
                        {
                                gameState=STATE_READY;
                                finishRequested=true;
                                inputDisabled=true;
                        }
                        else
                        {

                        // LEFT and RIGHT act only while flying.
                        if(gameAction==LEFT)
                        {
                           if(jumpState==STATE_FLYING)
                                decreasePower();
                        }
                        else if(gameAction==RIGHT)
                        {
                                if(jumpState==STATE_FLYING)
                                 increasePower();
                        }
                        else if(gameAction==FIRE)
                        {
                                // FIRE is ignored in the first 15 pixels, and each branch acts
                                // once per jump through its flag.
                                if(posX>15)
                                        if(jumpState==STATE_READY)
                                        {
                                                // Starts the takeoff charge that the wind thread
                                                // builds up. refreshRequested makes the loop run a
                                                // frame without waiting.
                                                if(!firedOnInRun)
                                                {
                                                        charging=true;
                                                        refreshRequested=true;
                                                        firedOnInRun=true;
                                                }
                                        }
                                        else if(jumpState==STATE_LANDED)
                                        {
                                               // After landing, FIRE ends the slide-out early
                                               // through forceFinish, which the next physics frame
                                               // handles.
                                               if(!firedAfterLanding)
                                               {
                                                forceFinish=true;
                                                firedAfterLanding=true;
                                                }
                                        }
                                        else if(jumpState==STATE_FLYING)
                                        if(!firedAir)
                                        {
                                                  // The telemark action in flight costs a third of
                                                  // speedX and 15 from speedFactor. Pressed within 3
                                                  // pixels above the ground (posY greater than ground
                                                  // minus 3), it counts as a crash. Pressed higher up,
                                                  // it prepares the landing and adds 40 energy.
                                                  firedAir=true;
                                          lockInput();
                                          speedX=(speedX*2)/3;
                                          speedFactor-=15;
                                        if(posY>(heightMap[posX]-3))
                                                {
                                           crashed=true;
                                        telemark=true;
                                                }
                                else
                                        {
                                                landingPrepared=true;
                                        telemark=true;
                                                energy+=40;
                                            }
                                        unlockInput();
                                        }
                        }
                        else if(gameAction==DOWN)
                        {
                            // DOWN in flight prepares the landing like FIRE does, once per jump,
                            // but without the telemark pose or the energy bonus. The lock is taken
                            // even when nothing changes.
                            lockInput();
                        if(jumpState==STATE_FLYING&&!brakeUsed)
                        {
                           brakeUsed=true;
                           speedX=(speedX*2)/3;
                           speedFactor-=15;
                           landingPrepared=true;
                        }
                        unlockInput();
	                }
                }
                }

	}
        /**
         * Releasing FIRE before takeoff launches the jump, with vertical speed set to 70% of the
         * takeoffCharge. The charge is negative, so the jumper goes upward.
         */
        public void keyReleased(int keyCode)
        { 
                int gameAction=getGameAction(keyCode);

                 if(gameAction==FIRE)
                 {
                 
                   // The release counts once per jump and only past x 15. It is marked handled
                   // even if the jumper is no longer on the in-run. Example: a charge of -350000
                   // gives speedY -245000, which moves upward.
                   if(!inputDisabled&&posX>15&&!releaseHandled)
                   {
                     releaseHandled=true;
                   charging=false;
                   lockInput();
                   if(jumpState==STATE_READY)
                   {
                                speedY=(7*takeoffCharge)/10;
                                jumpState=STATE_FLYING;
                                refreshRequested=true;
                   }
                  unlockInput();
                   }
                 }
	}
        /**
         * Level 3 is the peak. Stepping down into 0..2 costs 6 speedFactor and adds 2 dragFactor;
         * stepping down from 4..6 toward 3 does the opposite. Each call costs 1 energy, even when
         * the level is already 0.
         */
        public void decreasePower()
        {
                if(powerLevel>0)
                {

                        powerLevel--;
                        if(powerLevel<3)
                        {
                                speedFactor-=6;
                                dragFactor+=2;
                        }else
                        {
                                speedFactor+=6;
                                dragFactor-=2;
                        }
                }
                energy--;
        }
        /**
         * Mirror of decreasePower: stepping up into 1..3 gains 6 speedFactor and drops 2
         * dragFactor, while stepping up into 4..6 reverses that. Energy drops only when the level
         * is already 6.
         */
        public void increasePower()
        {
                if(powerLevel<6)
                {
                        powerLevel++;
                        if(powerLevel<=3)
                        {
                                speedFactor+=6;
                                dragFactor-=2;
                        }else
                        {
                                speedFactor-=6;
                                dragFactor+=2;
                        }
                }else
                 energy--;
        }
       /**
        * Spins until inputLock is clear, then takes it. The game loop and the key handlers hold it
        * while they change speeds and positions. The method is synchronized on the canvas, so at
        * most one thread spins at a time.
        */
       private synchronized void lockInput()
       {
        while(inputLock){}
        inputLock=true;
       }
       /**
        * Clears the flag without checking which thread set it. Every lockInput in the shown code
        * is followed by one unlockInput on each path, including the loop's early continue
        * branches.
        */
       private void unlockInput()
       {
       inputLock=false;
       }

        /**
         * Called from the loop thread after a finish request. It releases the images first, so
         * resume or loadImages must run before this canvas paints again. In training, no score is
         * built and showResult receives null.
         */
        public void finishJump()
        {
                releaseImages();
                if(!game.jumpCanvas.isTraining)
                {

                        int i,j=0,landingPoints=0,k=0;
                        short y=0;
                        // Finds the largest offset (the first one on ties), then the smallest
                        // offset below 220 among the rest; both are set to 250 before the notes
                        // are summed. Example with energy 200 and offsets 3,12,7,0,9: 12 and 0
                        // become 250, the notes are 195,-50,190,-50,190 and the sum is 475.
                        for(i=0;i<5;i++)
                        {
                                if(randomOffsets[i]>y)
                                {
                                        y=randomOffsets[i];
                                        k=i;
                                }
                        }
                        randomOffsets[k]=250;
                        y=220;
                        for(i=0;i<5;i++)
                        {
                                if(randomOffsets[i]<y)
                                {
                                        y=randomOffsets[i];
                                        k=i;
                                }
                        }

                        randomOffsets[k]=250;


                        for(i=0;i<5;i++)
                        {
                                j+=(short)(((energy-randomOffsets[i])/5)*5);
                                // Each offset is re-rolled for the next jump right after its note
                                // is added.
                                randomOffsets[i]=(short)(random.nextInt()&15);
                        }
                        landingPoints+=j;
                        // Base points are 600 plus 500-2*energy plus the notes, plus 20 per metre
                        // beyond kPoint. Negative totals are clipped to 0.
                        landingPoints+=500-2*energy;
                        landingPoints+=600;
                        // Continuing the example: 475 + (500-400) + 600 = 1175. With
                        // distanceMeters 245 and kPoint 120, (122-120)*20 adds 40, for 1215.
                        landingPoints+=(distanceMeters/2-kPoint)*20;

                            if(landingPoints<0)
                                    landingPoints=0;

                        // Bonus receives the raw half-metre distance and the points.
                        Bonus s=new Bonus(distanceMeters,landingPoints);

                        game.jumpCanvas.showResult(s);
                }
                else
                {
                        game.jumpCanvas.showResult(null);
                }

        }
        /**
         * Loads the fifteen images that paint draws. resume and the restart path pair this with
         * releaseImages.
         */
        public void loadImages()
        {
                try
                {
                        backgroundImage=Image.createImage("/data/tlo.png");
                        finishImage=Image.createImage("/data/finish.png");
                        treeImage=Image.createImage("/data/tree.png");

                        jumperImage=Image.createImage("/data/skoczek.png");
                        leftSkiImage=Image.createImage("/data/lnarta.png");
                        rightSkiImage=Image.createImage("/data/pnarta.png");
                        barImage=Image.createImage("/data/bar.png");
                        hutImage=Image.createImage("/data/budka.png");
                        shadowImage=Image.createImage("/data/cien.png");
                        takeoffImage=Image.createImage("/data/prog.png");
                        arrowImage=Image.createImage("/data/arrow.png");
                        tree2Image=Image.createImage("/data/tree2.png");
                        stoneImage=Image.createImage("/data/kamien.png");
                        snowdriftImage=Image.createImage("/data/zaspa.png");
                        balloonImage=Image.createImage("/data/balon.png");

                        // The half size comes from the jumper sprite's height, so the clip square
                        // is as tall as the sprite.
                        jumperHalfSize=jumperImage.getHeight()/2;
                }
                catch(Exception e)
                {

                }

        }
        /**
         * Drops the same fifteen image references and requests garbage collection, so memory is
         * freed before the other canvas loads its images on the restart path.
         */
        public void releaseImages()
        {
                backgroundImage=null;
                finishImage=null;
                treeImage=null;


                jumperImage=null;
                leftSkiImage=null;

                rightSkiImage=null;
                barImage=null;
                hutImage=null;
                shadowImage=null;
                takeoffImage=null;
                arrowImage=null;
                tree2Image=null;
                stoneImage=null;
                snowdriftImage=null;
                balloonImage=null;
                System.gc();
        }
        /**
         * Sorts the wind into values 0..8, with a dead band of ±500 on each axis. The value picks
         * the arrow frame in paint and targetSpeed in the loop. Example: windX 800 with windY -700
         * gives 3, and windX 200 with windY 900 falls through to 8. calm and the case where both
         * axes are below -500 both give 1.
         */
        public byte getWindDir()
        {
                if(calm)
                        return 1;
                else if(windX>500)
                {
                        if(windY>500)
                                return 5;
                        else if(windY<(-500))
                                return 3;
                        else
                                return 4;
                }
                else if(windX<(-500))
                {
                        if(windY>500)
                                return 7;
                        else if(windY<(-500))
                                return 1;
                        else
                                return 0;
                }
                else if(windY<(-500))
                        return 2;
                else
                        return 8;
        }
        /**
         * Physics thread. It runs a frame every 90 ms, or sooner when a refresh is requested, and
         * otherwise polls every 10 ms.
         */
        private static class GameLoopThread extends Thread
        {

                /**
                 * lastTime marks the start of the previous frame. delta is the elapsed time in ms,
                 * rescaled by skill level before use.
                 */
                private long lastTime;
                private long t;
                private long delta;
                /**
                 * Scratch values for the ground step: slideStep is the distance along the slope
                 * this frame, and stepX/stepY are its two parts.
                 */
                long slideStep;
                long stepX;
                long stepY;
                /**
                 * Remaining headroom of speedY below its fall limit, in units of 20000.
                 */
                int terminalGap;
                /**
                 * Point where the ground slope is sampled; on the lip it is moved back one pixel.
                 */
                short slopeX;
                private final SkiJumpCanvas2 outer;
                private GameLoopThread(SkiJumpCanvas2 skiJumpCanvas2)
                {

                        outer=skiJumpCanvas2;

                        slideStep=0;stepX=0;stepY=0;
                }

                /**
                 * Each pass either sleeps 10 ms or runs a frame. A frame runs physics when
                 * gameState is not STATE_READY; otherwise it handles a pending restart or finish.
                 * Physics is either flight integration with touchdown detection or ground sliding
                 * with lift-off detection, all under lockInput.
                 */
                public synchronized void run()
                {
                  lastTime=System.currentTimeMillis();
                        while(true)
                        {
                                t=System.currentTimeMillis();
                                // A frame runs once 90 ms have passed or when a refresh was
                                // requested.
                                if(t-lastTime<90&&!outer.refreshRequested)
                                {
                                        try
                                        {
                                                sleep(10);
                                        }
                                        catch(java.lang.InterruptedException e)
                                        {
                                        }

                                }
                                else
                                {
                                        delta=t-lastTime;
                                        if(outer.refreshRequested)
                                        {
                                                outer.refreshRequested=false;
                                        // A requested frame still advances by at least 10 ms.
                                        if(delta<10)
                                                delta=10;
                                        }
                                        lastTime=System.currentTimeMillis();
                                        if(outer.gameState!=STATE_READY)
                                        {
                                                 // Scales real time by skill: delta 90 with
                                                 // skillLevel 2 gives 4*90/(16-4) = 30 ms of game
                                                 // time. skillLevel must stay below 8, or the divisor
                                                 // reaches zero.
                                                 delta=(int)((4*delta)/(16-2*outer.game.gameCanvas.skillLevel));
                                               // Each wind direction sets targetSpeed. When the
                                               // direction changes in flight, it also moves
                                               // powerLevel one step: down for values 0..3 and up
                                               // for 4..7. Value 8 does neither.
                                               byte j=outer.getWindDir();
                                               switch (j)
                                          {
                                          case 0:
                                                  outer.targetSpeed=984;
                                                  if(outer.jumpState==STATE_FLYING&&outer.windDir!=j)outer.decreasePower();
                                                  break;
                                          case 1:
                                                  outer.targetSpeed=920;
                      if(outer.jumpState==STATE_FLYING&&outer.windDir!=j)outer.decreasePower();
                      break;
                          case 2:
                                          outer.targetSpeed=960;
                if(outer.jumpState==STATE_FLYING&&outer.windDir!=j)outer.decreasePower();
                break;
                          case 3:
                                          outer.targetSpeed=1000;
              if(outer.jumpState==STATE_FLYING&&outer.windDir!=j)outer.decreasePower();
              break;
                          case 4:
                                          outer.targetSpeed=1016;
              if(outer.jumpState==STATE_FLYING&&outer.windDir!=j)outer.increasePower();
              break;
                          case 5:
                                          outer.targetSpeed=1080;
           if(outer.jumpState==STATE_FLYING&&outer.windDir!=j)outer.increasePower();
           break;
                          case 6:
                                          outer.targetSpeed=1000;
        if(outer.jumpState==STATE_FLYING&&outer.windDir!=j)outer.increasePower();
        break;
                          case 7:
                                          outer.targetSpeed=1040;
     if(outer.jumpState==STATE_FLYING&&outer.windDir!=j)outer.increasePower();
     break;
                          case 8:
                                          outer.targetSpeed=1000;
                  break;
                          }
                        // Stored so that the power nudge happens once per change, not in every
                        // frame.
                        outer.windDir=j;
                                                outer.lockInput();
                                                if(outer.jumpState==STATE_FLYING)
                                                {
                                                        // bonusMode pins both factors in every frame,
                                                        // overriding key and wind changes.
                                                        if(outer.bonusMode)
                                                        {
                                                                outer.speedFactor=1002;
                                                                outer.dragFactor=994;
                                                        }
                                                        // speedX keeps speedFactor per mille per frame,
                                                        // regardless of delta: with 984, a speedX of 1000000
                                                        // becomes 984000.
                                                        outer.speedX=(int)((outer.speedFactor*outer.speedX)/1000);


                                                        // Rising (speedY below 0) slows at a fixed rate:
                                                        // dragFactor 1000 and delta 30 add 250*1000*30/100 =
                                                        // 75000 per frame.
                                                        if(outer.speedY<0)
                                                        {
                                                                outer.speedY=(int)((250*(outer.dragFactor)*delta)/100+outer.speedY);
                                                        }
                                                        else
                                                        {
                                                                // Falling acceleration shrinks linearly as speedY
                                                                // nears 5000000, where terminalGap reaches 0. From
                                                                // speedY 0, with targetSpeed and dragFactor at 1000
                                                                // and delta 30, it adds 75000, the same as the
                                                                // rising rate; at speedY 2500000 it adds half that.
                                                                terminalGap=(250-(int)(outer.speedY/20000));
                                                                outer.speedY=(int)((terminalGap*outer.targetSpeed*(outer.dragFactor)*delta)/100000+outer.speedY);
                                                        }

                                                        // Positions advance by speed*delta/1000. posX/posY
                                                        // are the truncated pixel values.
                                                        outer.distanceX+=(outer.speedX*delta)/1000;
                                                        outer.heightY+=(outer.speedY*delta)/1000;


                                                        outer.posX=(short)(outer.distanceX/10000);
                                                        outer.posY=(short)(outer.heightY/10000);
                                                        // distanceMeters follows the flight and stays at the
                                                        // touchdown x afterwards. The flight branch keeps it
                                                        // from going below 0.
                                                        if(outer.jumpState==STATE_FLYING)
                                                               outer.distanceMeters=outer.posX-outer.jumpStart;
                                                        if(outer.distanceMeters<0)
                                                                outer.distanceMeters=0;

                                                         // Flying past the playable end, half a screen before
                                                         // heightMap ends, stops the run without a landing.
                                                         // The lock is released before continue skips the
                                                         // rest of the frame.
                                                         if(outer.posX>(outer.heightMap.length-SkiJumpCanvas2.screenWidth/2))
                                                        {
                                                                outer.gameState=STATE_READY;
                                                                // posX is clamped so the heightMap lookups in paint
                                                                // stay inside the array.
                                                                outer.posX=(short)(outer.heightMap.length-SkiJumpCanvas2.screenWidth/2);
                                                                outer.unlockInput();
                                                                outer.repaint();
                                                                outer.serviceRepaints();
                                                                continue;
                                                        }else if((outer.posY>=(outer.heightMap[outer.posX]))&&outer.speedY>0&&(outer.posX<(outer.jumpStart-3)||outer.posX>outer.jumpStart+10))
                                                        {
                                                                // Touchdown needs the jumper at or below the ground
                                                                // while falling, outside the lip zone
                                                                // jumpStart-3..jumpStart+10. The jumper is snapped
                                                                // to the ground, and the ground speed starts as the
                                                                // mean of the two speeds.
                                                                outer.posY=outer.heightMap[outer.posX];
                                                                outer.heightY=outer.posY*10000;
                                                                outer.glideForce=(outer.speedX+outer.speedY)>>1;
                                                                // Past x 15 the landing is judged. perfectMode
                                                                // counts every landing as prepared. An unprepared
                                                                // landing is a crash that costs 70 energy, vibrates
                                                                // and doubles ground friction. Only a clean landing
                                                                // checks the record.
                                                                if(outer.posX>15)
                                                                {
                                                                        outer.dragCoef=1000/10;
                                                                        if(outer.perfectMode)
                                                                          outer.landingPrepared=true;

                                                                        if(!outer.landingPrepared)
                                                                        outer.crashed=true;
                                                                        if(outer.crashed)
                                                                                {
                                                                                   outer.energy-=70;
                                                                                   Platform.vibrate(40,300);
                                                                            outer.dragCoef=2000/10;

                                                                                }
                                                                        else
                                                                        outer.newRecord=(outer.game.gameCanvas.recordScore(outer.distanceMeters));
                                                                        if(outer.newRecord)
                                                                        Platform.playSound();
                                                                        outer.jumpState=STATE_LANDED;

                                                                }
                                                        }
                                                }
                                                else
                                                {
                                                        // On the ground, while still in READY and within 10
                                                        // pixels past the lip, the slope is read one pixel
                                                        // before the lip instead of at posX.
                                                        if(outer.jumpState==STATE_READY&&(outer.posX>=outer.jumpStart)&&outer.posX<(outer.jumpStart+10))
                                                        slopeX=(short)(outer.jumpStart-1);
                                                else
                                                        slopeX=outer.posX;
                                                // glideForce gains the downhill term 250*sine minus
                                                // the friction term dragCoef*cosine, both from
                                                // sineTable and scaled by 1000000, times delta.
                                                // Example: at slope 45 with dragCoef 40 and delta
                                                // 30, it adds (250-40)*707106*30/100000, about
                                                // 44547. At slope 0 it loses 40*1000000*30/100000 =
                                                // 12000.
                                                outer.glideForce+=(250*SkiJumpCanvas2.sineTable[outer.getSlope(slopeX)]-outer.dragCoef*SkiJumpCanvas2.sineTable[90-outer.getSlope(slopeX)])*delta/100000;
                                                     // The step along the slope is split by cosine and
                                                     // sine into x and y. The step speeds are written
                                                     // back to speedX/speedY, so a lift-off carries the
                                                     // ground speed into flight.
                                                     slideStep=(outer.glideForce*delta)/1000;
                                                     stepX=(slideStep*SkiJumpCanvas2.sineTable[90-outer.getSlope(slopeX)])/1000000;
                                                     stepY=(slideStep*SkiJumpCanvas2.sineTable[outer.getSlope(slopeX)])/1000000;

                                                        outer.distanceX+=stepX;
                                                        outer.heightY+=stepY;
                                                        outer.posX=(short)(outer.distanceX/10000);
                                                        outer.posY=(short)(outer.heightY/10000);
                                                outer.speedX=1000*stepX/delta;
                                                outer.speedY=1000*stepY/delta;

                                                // Sliding past the playable end closes the jump:
                                                // energy is capped, and gameEnded makes the next key
                                                // press request finishJump.
                                                if(outer.posX>(outer.heightMap.length-SkiJumpCanvas2.screenWidth/2))
                                                {
                                                        outer.glideForce=0;
                                                        if(outer.energy>200)
                                                        outer.energy=200;
                                                        outer.gameEnded=true;
                                                        outer.posX=(short)(outer.heightMap.length-SkiJumpCanvas2.screenWidth/2);
                                                        // The jumper is parked on the ground at the last
                                                        // playable x.
                                                        outer.posY=outer.heightMap[outer.posX];
                                                        outer.gameState=STATE_READY;
                                                        outer.unlockInput();
                                                        outer.repaint();
                                                        outer.serviceRepaints();
                                                        continue;
                                                }
                                                // The slide-out ends once a landed jumper's ground
                                                // speed falls below 50000.
                                                if(outer.jumpState==STATE_LANDED&&outer.glideForce<50000)
                                                {

                                                        outer.glideForce=0;
                                                        outer.gameState=STATE_READY;
                                                        if(outer.energy>200)
                                                        outer.energy=200;
                                                        outer.gameEnded=true;
                                                }
                                                // Back within the first 15 pixels, the jumper counts
                                                // as on the in-run again.
                                                if(outer.jumpState!=STATE_READY&&outer.posX<15)
                                                outer.jumpState=STATE_READY;
                                              // A FIRE press after landing ends the slide-out
                                              // here, the same way as running out of speed.
                                              if(outer.forceFinish)
                                                        {

                                                          outer.forceFinish=false;
                                                          outer.glideForce=0;
                                                          outer.gameState=STATE_READY;
                                                        
                                                          if(outer.energy>200)
                                                        outer.energy=200;
                                                        outer.gameEnded=true;
                                                        }
                                                // Lift-off check: the ground lies more than 3 pixels
                                                // below the jumper both here and 9 pixels back, so
                                                // the jumper has left the lip. If only the ground
                                                // here has dropped, the jumper is held at the height
                                                // 9 pixels back; otherwise it is snapped to the
                                                // ground. posX must be at least 9 whenever the first
                                                // test passes.
                                                if((outer.heightMap[outer.posX]-outer.posY)>3&&outer.jumpState!=STATE_LANDED)
                                                {
                                                if((outer.heightMap[outer.posX-9]-outer.posY)>3&&outer.jumpState!=STATE_LANDED)
                                                      {   
                                                   outer.jumpState=STATE_FLYING;
                                                   // fastMode replaces the vertical speed with a fixed,
                                                   // downward 525000 at lift-off.
                                                   if(outer.fastMode)
                                                        outer.speedY=525000;
                                                      }
                                                else
                                                {
                                                 outer.posY=outer.heightMap[outer.posX-9];
                                                 outer.heightY=outer.posY*10000;
                                                 }   
                                             
                                                }
                                                else
                                                {                  
                                                 outer.posY=outer.heightMap[outer.posX];
                                                 outer.heightY=outer.posY*10000;
                                                 }                                               		
                                                }
                                                outer.unlockInput();
                                                // Frames are drawn only while running or after the
                                                // jump has ended. serviceRepaints makes the loop
                                                // wait until the paint has finished.
                                                if(outer.gameState!=STATE_READY||outer.gameEnded)
                                                {
                                                        outer.repaint();
                                                        outer.serviceRepaints();
                                                }
                                }
                                                else if(outer.restartRequested)
                                                {
                                                        // Restart path: this canvas drops its images, and
                                                        // the other canvas reloads its own, is set to resume
                                                        // a running game, opens its main menu and becomes
                                                        // the current display.
                                                        outer.restartRequested=false;
                                                        outer.releaseImages();
                                                        outer.game.gameCanvas.releaseImages();
                                                        outer.game.gameCanvas.loadImages();
                                                        outer.game.gameCanvas.setResumeMode(SkiJumpCanvas.RESUME_RUNNING);
                                                        outer.game.gameCanvas.showMenu(SkiJumpCanvas.STATE_MAIN);
                                                        outer.game.display.setCurrent(outer.game.gameCanvas);
                                                }
                                                else if(outer.finishRequested)
                                                {
                                                        // finishJump runs on this thread, so its showResult
                                                        // call also comes from here.
                                                        outer.finishRequested=false;
                                                        outer.finishJump();
                                                }
                                        
                                }
                        }
                }
        }

        /**
         * Second timer thread. It handles the takeoff charge, the lights setting and wind drift.
         */
        private static class WindThread extends Thread
        {

                /**
                 * lastFrameTime is not updated while gameState is STATE_READY, so the first tick
                 * after a jump starts skips the sleep.
                 */
                private long lastFrameTime;
                private int elapsed;
                private final SkiJumpCanvas2 outer;
                private WindThread(SkiJumpCanvas2 skiJumpCanvas2)
                {

                        outer=skiJumpCanvas2;
                }

                /**
                 * Ticks every 25 ms while a jump is active. It charges the takeoff and changes
                 * wind every 11 ticks.
                 */
                public synchronized void run()
                {
                lastFrameTime=System.currentTimeMillis();
                for(;;)
                {

                        if(outer.gameState!=STATE_READY)
                        {

                                // Sleeps out the rest of a 25 ms tick, for at least 1 ms. A tick
                                // that already took longer runs at once.
                                elapsed=(int)(System.currentTimeMillis()-lastFrameTime);
                                if(elapsed<25)
                                {
                                        try
                                        {
                                                sleep((25-elapsed)>1?(25-elapsed):1);
                                        }
                                        catch(java.lang.InterruptedException e)
                                        {
                                        }
                               }

                                   // Charging lowers takeoffCharge by 17500 per tick. The Java remainder
                                   // keeps it above -750000 and wraps it back toward 0, so the
                                   // power bar cycles.
                                   if(outer.charging)outer.takeoffCharge=(outer.takeoffCharge-17500)%750000;


                                 // When the third settings flag is on, the lights are switched on
                                 // every tick.
                                 if(outer.game.gameCanvas.settingsEnabled[2])
                                {
                                        Platform.lightsOn=true;
                                        Platform.updateLights();
                                }


                                        // windTimer counts 0..10 on successive ticks, and the
                                        // change runs on the tick after that, so the wind moves on
                                        // every 12th tick.
                                        if(outer.windTimer>10)
                                        {
                                                // Each axis moves up or down by 0..255 with even
                                                // odds (a masked value of 4..7 raises it) and is
                                                // then clamped to -3000..3000.
                                                if((outer.random.nextInt()&7)>3)
                                                        outer.windX+=outer.random.nextInt()&255;
                                                else outer.windX-=outer.random.nextInt()&255;
                                                if((outer.random.nextInt()&7)>3)
                                                        outer.windY+=outer.random.nextInt()&255;
                                                else outer.windY-=outer.random.nextInt()&255;
                                                if(outer.windY>3000)
                                                        outer.windY=3000;
                                                else if(outer.windY<-3000)
                                                        outer.windY=-3000;
                                                if(outer.windX>3000)
                                                        outer.windX=3000;
                                                else if(outer.windX<-3000)
                                                        outer.windX=-3000;
                                                outer.windTimer=0;

                                        }
                                        else outer.windTimer++;

                                        lastFrameTime=System.currentTimeMillis();
                                }
                }

                }
        }

        //====================MATH/UTILS==================================

        static int[]sineTable={
                0,17452,34899,52335,69756,87155,104528,121869,139173,156434,173648,190808,207911,224951,241921,258819,275637,292371,
                309016,325568,342020,358367,374606,390731,406736,422618,438371,453990,469471,484809,499999,515038,529919,
                544639,559192,573576,587785,601815,615661,629320,642787,656059,669130,681998,694658,707106,719339,731353,
                743144,754709,766044,777145,788010,798635,809016,819152,829037,838670,848048,857167,866025,874619,882947,
                891006,898794,906307,913545,920504,927183,933580,939692,945518,951056,956304,961261,965925,970295,974370,
                978147,981627,984807,987688,990268,992546,994521,996194,997564,998629,999390,999847,1000000};


        /**
         * Track file layout: two-digit point count and one skipped char, then pointCount X values,
         * pointCount Y values and pointCount-1 slopes, each ending in a space. After those come 8
         * object groups (a count, then position/height pairs) and finally the three-digit K
         * point. The resource name is levelNo+1, so level 0 reads "1.txt".
         */
        void loadTrack(int levelNo)
        {
                InputStream inputStream;
                int i;
                String buf="";
                // This class is in the default package, so the relative name resolves to the jar
                // root.
                inputStream = this.getClass().getResourceAsStream((levelNo+1)+".txt");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                try
                {
                        // The point count is exactly two characters, so "12" gives 12; the
                        // character after it is skipped.
                        buf=buf+(char)inputStreamReader.read();
                        pointCount=Integer.valueOf(buf+(char)inputStreamReader.read()).shortValue();
                        buf="";

                        inputStreamReader.read();
                        trackX=new short[pointCount];
                        trackY=new short[pointCount];
                        // The values are space-terminated numbers read by readShort, in the order
                        // X, Y, slopes.
                        slopes=new short[pointCount-1];
                        for(i=0;i<pointCount;i++)
                                trackX[i]=readShort(inputStreamReader);
                        for(i=0;i<pointCount;i++)
                                trackY[i]=readShort(inputStreamReader);
                        for(i=0;i<pointCount-1;i++)
                                slopes[i]=readShort(inputStreamReader);
                        // Each of the 8 groups starts with its object count, which sizes the
                        // arrays before the pairs are read.
                        for(i=0;i<8;i++)
                        {
                                objectCounts[i]=readShort(inputStreamReader);
                                objectPositions[i]=new short[objectCounts[i]];
                                objectHeights[i]=new short[objectCounts[i]];
                                for(int j=0;j<objectCounts[i];j++)
                                {
                                        objectPositions[i][j]=readShort(inputStreamReader);
                                        objectHeights[i][j]=readShort(inputStreamReader);
                                }
                        }
                        buf=buf+(char)inputStreamReader.read();
                        buf=buf+(char)inputStreamReader.read();
                        // The K point is always exactly three characters. paint uses it
                        // doubled as an X offset from jumpStart, and finishJump subtracts it from
                        // half the distance.
                        kPoint=Integer.valueOf(buf+(char)inputStreamReader.read()).shortValue();
                        buf="";
                }
                catch (IOException e1)
                {
                }
                finally
                {
                        // Closing the reader also closes the resource stream under it.
                        try { inputStreamReader.close(); } catch (IOException e2) { }
                }
        }
        /**
         * Reads one token up to a space and parses it: "145 " gives 145. The first character is
         * taken before the test, so a token must begin right after the previous space. A parse or
         * read exception returns 0.
         */
        public short readShort(InputStreamReader inputStreamReader)
        {
                char c;
                String buf="";
                short k=0;
                try
                {
                        c=(char)inputStreamReader.read();
                        do
                        {
                                buf+=c;
                                c=(char)inputStreamReader.read();
                        }
                        while(c!=' ');
						k=Integer.valueOf(buf).shortValue();
                }
                catch(Exception e)
                {
                }
                return k;
        }
        /**
         * Linear search for the segment that holds x: the first i with x <= trackX[i+1]. With
         * trackX 0,50,120, x 50 gives slopes[0] and x 51 gives slopes[1]. x must not exceed the
         * last trackX.
         */
        public int getSlope(int x)
        {
                int i=0;
                while(x>trackX[i+1])
                        i++;

                return slopes[i];
        }

        //Game variables

        private boolean forceFinish=false;

        /**
         * Set in flight by the loop as pixels past jumpStart; paint and finishJump read it as half
         * metres.
         */
        private int distanceMeters=0;

        /**
         * Sprite frame chosen on each paint.
         */
        private int poseIndex=2;

        /**
         * Fills heightMap by straight-line interpolation between track points, with slopes in
         * thousandths. The first slope is measured from (0,0), matching heightMap[0]=0, so the
         * track must start at the origin and trackX must rise strictly. Example: points (0,0) and
         * (100,50) give slope 500, so x 40 maps to 500*40/1000 = 20.
         */
        void buildHeightMap()// Creates smooth height map
{
        heightMap=new short[trackX[trackX.length-1]+1];
        int i=1,slope=(trackY[i])*1000/ trackX[i];

        heightMap[0]=0;
        for(int j=1;j<=trackX[trackX.length-1];j++)
        {
                // At each track point the exact Y is stored and the slope switches to the next
                // segment. The guard skips the switch after the last point.
                if(j==trackX[i])
                {
                        heightMap[j]=trackY[i];
                        i++;
                        if(i<trackX.length)
                                slope=(trackY[i]-trackY[i-1])*1000/(trackX[i]-trackX[i-1]);
                }
                else
                heightMap[j]=(short)(trackY[i-1]+(slope*(j-trackX[i-1]))/1000);
        }
}
}
