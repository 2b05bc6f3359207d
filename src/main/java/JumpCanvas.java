/*
 * Runs the screen between jumps. It shows a red/green start light, the last jump's distance and
 * points, the score tables and the end-of-championship page. A thread started by showNotify
 * repaints about every 100 ms and counts frameCounter down. When paint sets eliminationShown, that
 * thread prepares the hill canvas. Keys and applyJump only set flags: display flags choose what
 * paint draws, and pending flags plus a cleared running end the loop so run can switch displays.
 * saveState and loadState write and read the competition fields in one shared order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ekran startu skoku i tabel wyników. Obsługuje przebieg serii konkursu oraz tryb treningowy.
 */
public class JumpCanvas extends FullCanvas implements Runnable
{
    public static final byte MARGIN_SMALL = 4;
    public static final byte STEP_TWO = 2;
    public static final byte STEP_TEN = 10;
    public static final byte LIMIT_TEN = 10;
    public static final byte STEP_SHORT = 2;
    public static final byte FOOTER_HEIGHT = 70;
    public static final byte PAGE_SIZE = 5;
    public static final byte MAX_ROWS = 6;
    public static final byte ROW_GAP = 15;
    public static final byte ZERO_VALUE = 0;
    public static final byte DELAY_LONG = 20;
    /**
     * Graphics.setColor ignores the top byte, so only the low 24 bits of this value act as the RGB
     * colour.
     */
    public static final int COLOR_ACCENT = 0xFF0022ED;

    /**
     * Index of the player drawn in the first score-table row; UP and DOWN move it and leaving a
     * table resets it to 0.
     */
    byte scrollOffset = 0;
    /**
     * drawScores draws visibleRows - 1 players, so 3 gives two rows per page; keyPressed uses the
     * same value to bound scrolling.
     */
    byte visibleRows = 3;
    byte cursorLimit = 10;
    /**
     * Static and set once in the constructor from this canvas's size; every drawing offset is
     * relative to these.
     */
    public static int screenWidth;
    public static int screenHeight;
    int currentIndex = 0;
    byte eliminationsCut = 5;
    byte firstSeriesCut = 10;
    /**
     * One frame of the run loop lasts DEFAULT_DELAY * 10 = 100 ms, so a countdown of 10 frames
     * takes about one second.
     */
    public static final int DEFAULT_DELAY = 10;
    
    boolean isTraining = false;

    
    /**
     * The run loop continues only while this is true; clearing it is how keyPressed and hideNotify
     * end the current thread.
     */
    boolean running = false;
    boolean ready = true;
    /**
     * paint checks these in a fixed order: finalScreen without finished, then showingResult,
     * showingScores, finished, and otherwise the start screen.
     */
    boolean showingResult = false;
    boolean showingScores = false;
    boolean finished = false;
    boolean finalScreen = false;
    
    /**
     * In training this is the hill index, used for the hill name and setLevel; startCompetition
     * and loadState set it.
     */
    int roundIndex = 1;
    
    // wyniki i punkty
    Bonus lastResult = null;
    /**
     * bonus holds the distance in half metres and points holds tenths of a point; paint and
     * saveState read both, so it must be set before a competition result is shown or saved.
     */
    Bonus currentResult = null;

    private int gameAction;
    private long lastTick;
    private long nowTick;
    private long elapsedTicks;
    // odliczanie klatek do zapalenia zielonego światła
    private int frameCounter = 1;
    private int fontHeight = 2;

    SkokiDeLux midlet;
    /**
     * Stays null in training, so every competition branch checks isTraining first.
     */
    League competition = null;
    int currentJumper;
    int currentHill;
    int currentStage;
    private Image topImage = null;
    private Image notesImage = null;
    /**
     * Identifies the live loop: run exits when this no longer refers to the running thread, so a
     * hide followed by a show cannot leave two loops drawing.
     */
    private Thread thread;
    /**
     * Each pending flag is set together with running = false and is acted on once the run loop has
     * ended; run checks them in this order and handles only the first one set.
     */
    boolean toMenuPending = false;
    boolean toRestartPending = false;
    boolean toNextPending = false;
    /**
     * Menu state passed to showMenu when toMenuPending is handled.
     */
    int returnTo;
    /**
     * Set by paint and cleared by run, which carries out the hill reset outside the paint call.
     */
    boolean eliminationShown = false;

    /**
     * Stores the screen size in the static fields and measures the small proportional font once,
     * because paint spaces its text lines by fontHeight + 1.
     */
    public JumpCanvas(SkokiDeLux midlet)
    {
        super();
        this.midlet = midlet;
        screenHeight = getHeight();
        screenWidth = getWidth();
        fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    }

    /**
     * Each pass waits out the rest of the 100 ms frame, steps the countdown, copies the league
     * position, prepares the hill if paint asked for it and repaints. After the loop, a pending
     * flag decides which display comes next.
     */
    public void run()
    {
        lastTick = System.currentTimeMillis();
        while (running && thread == Thread.currentThread())
        {
            nowTick = System.currentTimeMillis();
            elapsedTicks = nowTick - lastTick;
            if (elapsedTicks < DEFAULT_DELAY * 10)
                try
                {
                    // podtrzymanie podświetlenia
                    if (midlet.gameCanvas.settingsEnabled[2])
                    {
                        Platform.lightsOn = true;
                        Platform.updateLights();
                    }
                    // Sleeps only the rest of the frame, at least 1 ms: with 30 ms elapsed it
                    // sleeps 100 - 30 = 70 ms. When 100 ms or more have passed, the whole wait is
                    // skipped.
                    thread.sleep((DEFAULT_DELAY * 10) - elapsedTicks > 1 ? (DEFAULT_DELAY * 10) - elapsedTicks : 1);
                } catch (InterruptedException ie)
                {
                }
            // Stops at 0, which paint shows as the green light; FIRE is accepted only then.
            frameCounter = (frameCounter > 0) ? frameCounter - 1 : 0;
            if (!isTraining)
            {
                // Keeps the header fields in step with the league, so the header follows
                // recordResult and skipped jumpers without an explicit refresh.
                currentJumper = competition.nameIndex;
                currentHill = competition.roundCounter;
                currentStage = competition.phase;
            }
            // Set by paint when the jumper is out or when the countdown reaches 8, so the hill
            // screen is reset and given the level while the start screen is still visible.
            if (eliminationShown)
            {
                eliminationShown = false;
                midlet.hillCanvas.gameState = SkiJumpCanvas2.STATE_READY;
                midlet.hillCanvas.resetPhysics();
                midlet.hillCanvas.resetState();
                if (isTraining)
                    midlet.hillCanvas.setLevel(roundIndex);
                else
                    midlet.hillCanvas.setLevel(currentHill);
            }
            if (running)
            {
                // serviceRepaints makes paint run before the next pass, so an eliminationShown set
                // during that paint is handled one frame later.
                repaint();
                serviceRepaints();
            }
            lastTick = System.currentTimeMillis();
        }

        // Leaving for the menu drops this screen's images and reloads the menu canvas's images
        // before showing it at returnTo.
        if (toMenuPending)
        {
            // przejście do menu
            toMenuPending = false;
            topImage = null;
            notesImage = null;
            midlet.gameCanvas.releaseImages();
            midlet.gameCanvas.loadImages();
            midlet.gameCanvas.showMenu(returnTo);
            midlet.display.setCurrent(midlet.gameCanvas);
        } else if (toRestartPending)
        {
            // start treningu
            toRestartPending = false;
            topImage = null;
            notesImage = null;
            System.gc();
            // This branch and the next do the same steps: free this screen's images, load the hill
            // images, set the hill state and make the hill canvas current.
            midlet.hillCanvas.loadImages();
            midlet.hillCanvas.gameState = 2;
            midlet.display.setCurrent(midlet.hillCanvas);
        } else if (toNextPending)
        {
            // następny skok
            toNextPending = false;
            topImage = null;
            notesImage = null;
            System.gc();
            midlet.hillCanvas.loadImages();
            midlet.hillCanvas.gameState = 2;
            midlet.display.setCurrent(midlet.hillCanvas);
        }
    }
   
    /**
     * Marks a game as in progress and clears every display flag, so the first paint is the start
     * screen. A League is built only outside training, from jumps and names.
     */
    public void startCompetition(boolean training, int seriaNo, int jumps, String[] names)
    {
        midlet.gameCanvas.gameInProgress = true;
        midlet.gameCanvas.mainMenuEnabled[0] = true;
        roundIndex = seriaNo;
        isTraining = training;
        finalScreen = false;
        finished = false;
        showingScores = false;
        showingResult = false;
        competition = null;
        midlet.gameCanvas.releaseImages();
        loadImages();
        
        // In training competition stays null and seriaNo is the hill shown and passed to setLevel.
        if (!training)
             competition = new League(jumps, 8, names, midlet);
        // Starts the red light; it turns green after about ten frames.
        frameCounter = 10;        
    }
   
    /**
     * Any failure to load is ignored and the fields keep their earlier values, so paint draws
     * whatever was loaded before.
     */
    public void loadImages()
    {
        try
        {
            topImage = Image.createImage("/data/top.png");
            notesImage = Image.createImage("/data/notes.png");
        } catch (Exception e)
        {
        }
    }

    /**
     * Re-enters the screen with fresh images and a new countdown, leaving the competition and
     * display flags as they are.
     */
    public void reloadScreen()
    {
        midlet.gameCanvas.gameInProgress = true;
        midlet.gameCanvas.mainMenuEnabled[0] = true;
        midlet.gameCanvas.releaseImages();
        loadImages();
        frameCounter = 10;
    }
    
    /**
        Ekran następnego zawodnika
     */
    public void nextJump()
    {
        // currentIndex keeps the jumper whose result screen is shown later, while currentJumper
        // is refreshed by run every frame.
        currentIndex = currentJumper = competition.nameIndex;
        currentHill = competition.roundCounter;
        currentStage = competition.phase;        
        // An active jumper goes on to the hill. An inactive one is recorded with a zero Bonus
        // without a result screen, and the countdown starts again for the next name.
        if (competition.isCurrentActive())
        {
           toNextPending=true;
           running=false;
        }
        else
             applyJump(new Bonus(0,0), false);
    }
    
    /**
     * Training keeps no scores: it only restarts the countdown and shows this screen again.
     */
    public void showResult(Bonus info)
    {
        loadImages();
        if (isTraining)
        {
            frameCounter = 10;
            midlet.display.setCurrent(midlet.jumpCanvas);
        }
        else
            applyJump(info, true);        
    }

    /**
     * Records one result in the league, then reacts to the code recordResult returns. When a phase
     * or hill ends it ranks the field, cuts places or awards points and turns on the tables. Any
     * other code leaves those flags unchanged. active decides whether the distance and points
     * screen comes first.
     */
    private void applyJump(Bonus info, boolean active)
    {
        currentResult = info;
        // At the first name of a round the scores are cleared, except in phaseThird, where they
        // carry over; advanceScores is then called with the hill's kPoint.
        if (competition.nameIndex == 0 && competition.phase != League.phaseThird)
            competition.resetScores();
        if (competition.nameIndex == 0)
           competition.advanceScores(midlet.hillCanvas.kPoint);
            
        switch (competition.recordResult(currentResult))
        {
            // The last hill is over; the whole field is ranked, top points are awarded and
            // the end screen is shown.
            case League.codeChampionshipEnd:
               competition.sortPlayers(League.playerCount, false);
               competition.awardTopPoints();
               finalScreen = true;
               finished = true;
               showingScores = true;
               break;
            // After Eliminacje everyone is reactivated and ranked, then the last eliminationsCut (5)
            // are marked inactive.
            case League.codeEliminationsEnd:
               competition.activateAll();
               competition.sortPlayers(League.playerCount, false);
               competition.deactivateLast(eliminationsCut);  
               showingScores = true;
               finalScreen = false;
               finished = false;
               break;        
            // After Seria I the ranking leaves out the last eliminationsCut places, then the last
            // firstSeriesCut (10) are marked inactive.
            case League.codeFirstSeriesEnd:
               competition.activateAll();
               competition.sortPlayers(League.playerCount - eliminationsCut, false);
               competition.deactivateLast(firstSeriesCut);  
               showingScores = true;
               finalScreen = false;
               finished = false;
               break;
            // After a hill the ranking covers all but the last firstSeriesCut places before points
            // are awarded.
            case League.codeHillEnd:
               competition.sortPlayers(League.playerCount - firstSeriesCut, false);
               competition.awardTopPoints();  
               finished = true;
               showingScores = true;               
               finalScreen = false;
               break;
        }
        // Set after the switch, so a shown jump result covers any table the switch enabled; a key
        // press then uncovers it.
        showingResult = active;
        frameCounter = 10;
        // a skipped jumper is applied on this screen, which stays as it is
        if (midlet.display.getCurrent() != this)
            midlet.display.setCurrent(midlet.jumpCanvas);
    }

    /**
     * Returns false when no record exists or reading fails; a failure after the League was built
     * leaves it partly filled. The order of reads must match saveState exactly.
     */
    public boolean loadState()
    {
        boolean result = true;
        byte[] data = midlet.loadRecord(SkokiDeLux.RECORD_NAME_B);
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;

        if (data == null)
            return false;

        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);

        finalScreen = false;
        competition = null;

        try
        {
            // A training record holds only roundIndex; a competition record holds the league
            // position, display flags, names and every player.
            isTraining = dis.readBoolean();
            if (!isTraining)
            {
                competition = new League();
                currentResult = new Bonus();
                currentResult.bonus = dis.readInt();
                currentResult.points = dis.readInt();
                competition.nameIndex = currentJumper = dis.readInt();
                competition.phase = currentStage = dis.readInt();
                competition.roundCounter = currentHill = dis.readInt();
                competition.inputCount = dis.readInt();
                // recordResult has moved nameIndex past the jumper whose result screen was shown
                currentIndex = (competition.nameIndex + competition.inputCount - 1) % competition.inputCount;
                competition.roundLength = dis.readInt();
                finalScreen = dis.readBoolean();
                showingResult = dis.readBoolean();
                showingScores = dis.readBoolean();
                finished = dis.readBoolean();
                // Each string is stored as an int length followed by that many chars, as written
                // by writeInt and writeChars.
                competition.names = new String[competition.inputCount];
                for (int i = 0; i < competition.inputCount; ++i)
                {
                    int len = dis.readInt();
                    char[] data1 = new char[len];
                    for (int j = 0; j < len; j++)
                        data1[j] = dis.readChar();
                    competition.names[i] = null;
                    competition.names[i] = new String(data1);
                }
                // The player count is read from the record, so it may differ from the number of
                // names.
                competition.playerCount = dis.readInt();
                competition.players = new Jumper[competition.playerCount];
                for (int i = 0; i < competition.playerCount; ++i)
                {
                    // Jumpers are recreated with an empty name and then filled in; the computer flag
                    // given here is replaced by the stored value.
                    competition.players[i] = new Jumper("",false);
                    competition.players[i].cupPoints = dis.readShort();
                    competition.players[i].distance = dis.readShort();
                    competition.players[i].points = dis.readShort();
                    competition.players[i].computer = dis.readBoolean();
                    competition.players[i].qualified = dis.readBoolean();
                    int len = dis.readInt();
                    char[] data1 = new char[len];
                    for (int j = 0; j < len; j++)
                        data1[j] = dis.readChar();
                    competition.players[i].name = null;
                    competition.players[i].name = new String(data1);
                }
            } else
                roundIndex = dis.readInt();
        } catch (Exception e)
        {
            // Any read error is only printed, and the method reports false through result.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Writes to the caller's stream and does not close it. An exception is only printed, so the
     * stream can end partway through a record.
     */
    public void saveState(DataOutputStream dos)
    {
        try
        {
            dos.writeBoolean(isTraining);
            if (!isTraining)
            {
                // In competition mode currentResult must be set, because its values are written
                // before anything about the league.
                dos.writeInt(currentResult.bonus);
                dos.writeInt(currentResult.points);
                dos.writeInt(competition.nameIndex);
                dos.writeInt(competition.phase);
                dos.writeInt(competition.roundCounter);
                dos.writeInt(competition.inputCount);
                dos.writeInt(competition.roundLength);                
                dos.writeBoolean(finalScreen);                
                dos.writeBoolean(showingResult);
                dos.writeBoolean(showingScores);
                dos.writeBoolean(finished);
                // Writes exactly inputCount names, which loadState reads back using the inputCount
                // stored just above.
                for (int i = 0; i < competition.inputCount; ++i)
                {
                    dos.writeInt(competition.names[i].length());
                    dos.writeChars(competition.names[i]);
                }
                dos.writeInt(competition.playerCount);
                for (int i = 0; i < competition.playerCount; ++i)
                {
                    dos.writeShort(competition.players[i].cupPoints);
                    dos.writeShort(competition.players[i].distance);
                    dos.writeShort(competition.players[i].points);
                    dos.writeBoolean(competition.players[i].computer);
                    dos.writeBoolean(competition.players[i].qualified);
                    dos.writeInt(competition.players[i].name.length());
                    dos.writeChars(competition.players[i].name);
                }
            } 
            else
                dos.writeInt(roundIndex);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws exactly one of five screens, chosen by the flag order described at the fields. The
     * start screen also drives the hill preparation and start sound through frameCounter.
     */
    public void paint(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        if (finalScreen && !finished)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(notesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString(Platform.localize("Koniec"), screenWidth / 2, screenHeight / 2 - 2*(fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
            g.drawString(Platform.localize("Mistrzostw"), screenWidth / 2, screenHeight / 2 - (fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
        }
        else if (showingResult)
        {
            g.drawImage(notesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            // Black boxes hold the name and points, and a white box holds the distance, so each
            // drawString colour is chosen to contrast with its box.
            g.fillRect(screenWidth - 4 - STEP_TEN - 35, screenHeight - MARGIN_SMALL - 13, 45, 30 >> 1);
            g.fillRect(4, screenHeight - 32, screenWidth - 53, 30 >> 1);
            g.setColor(0xffffff);
            g.fillRect(screenWidth - 4 - STEP_TEN - 35, screenHeight - 32, 45, 30 >> 1);
            // Points are tenths: 1235 gives 123 and 1235 - 1230 = 5, shown as "123.5".
            g.drawString("" + (currentResult.points / 10) + "." + (currentResult.points - (((currentResult.points / 10) * 10))), screenWidth - 45, screenHeight - 13, 0);
            g.drawString("" + competition.names[currentIndex], 5, screenHeight - 28, 0);
            g.setColor(0x000000);
            // Distance is in half metres: 251 is odd, so it shows 251 / 2 = 125 followed by ".5
            // m".
            if ((currentResult.bonus % 2) == 0)
                g.drawString("" + (currentResult.bonus / 2) + " m", screenWidth - 45, screenHeight - 28, 0);
            else
                g.drawString("" + (currentResult.bonus / 2) + ".5 m", screenWidth - 45, screenHeight - 28, 0);
        }
        else if (showingScores)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(notesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            drawScores(g, false);
        } else if (finished)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(notesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            drawScores(g, true);
        }
        else
        {
            // ekran startu ze światłem
            g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, 0);
            g.fillRect(0, screenHeight - 20, screenWidth, screenHeight);
            g.setColor(COLOR_ACCENT);
            g.fillRect(0, MARGIN_SMALL, screenWidth, (MARGIN_SMALL >> 2) - (MARGIN_SMALL >> 2));
            g.fillRect(0, screenHeight - 20, screenWidth, screenHeight - MARGIN_SMALL);

            // While an inactive jumper is shown, eliminationShown is set on every paint, so run
            // prepares the hill each frame until FIRE moves on.
            if (!isTraining && !competition.isCurrentActive())
            {
                eliminationShown = true;
                g.setColor(0x000000);
                g.drawString(Platform.localize("Odpada"), 5, 5, 0);
            }
            else
                if (frameCounter == 0)
                {
                g.setColor(0x000000);
                g.fillRect(0, MARGIN_SMALL >> 1, 14, 14);
                g.setColor(0x00ff00);
                g.fillRect(2, MARGIN_SMALL, 10, 10);
            } else
            {
                g.setColor(0x000000);
                g.fillRect(0, MARGIN_SMALL >> 1, 14, 14);
                g.setColor(0xff0000);
                g.fillRect(2, MARGIN_SMALL, 10, 10);
                // The sound plays on the last red frame, just before the light turns green.
                if (frameCounter == 1)
                    Platform.playSound(); 
                if (frameCounter == 8)
                    eliminationShown = true;
            }
            drawHeader(g);
        }
    }

    protected void keyPressed(int keyCode)
    {
        // Key handling follows the same priority as paint, so a key acts on the screen now
        // visible. Only the table branch reaches the countdown restart at the end.
        gameAction = getGameAction(keyCode);
        // powrot menu
        if (keyCode == -7)
        {
            // This key code saves the game as resumable and returns to the main menu from any
            // screen.
            midlet.gameCanvas.setResumeMode(SkiJumpCanvas.RESUME_SAVED);
            midlet.saveState(true);
            returnTo = SkiJumpCanvas.STATE_MAIN;
            toMenuPending = true;
            running = false;
            return;
        }
        // koniec turnieju - raport punktacji
        else if (finalScreen && !finished)
        {
            // Clears the in-progress game and returns to the championship menu.
            midlet.gameCanvas.gameInProgress = false;
            midlet.gameCanvas.itemEnabled[0] = false;
            returnTo = SkiJumpCanvas.STATE_CHAMPIONSHIP;
            toMenuPending = true;
            running = false;
            finalScreen = false;
            return;
        } 
        // pokaz wyniku skoczka
        else if (showingResult)
        {
            // Dismissing the result shows whatever lies beneath, a table or the start screen, with
            // a fresh countdown.
            showingResult = false;
            frameCounter = 10;
            return;
        } // raport punktacja zawodnikow
        else if (showingScores || finished)
        {
            if (gameAction == Canvas.UP)
            {
                if (scrollOffset > 0)
                    scrollOffset--;
            } else if (gameAction == Canvas.DOWN)
            {
                // With visibleRows 3 and 10 players the offset can reach 8, so the last page shows
                // players at indexes 8 and 9.
                if ((scrollOffset + visibleRows - 1) < competition.playerCount)
                    scrollOffset++;
            } else
            {
                // Any other key leaves the table. The scores table gives way to the finished
                // table, or to the start screen when not finished. Each exit re-sorts the players
                // and clears their distances.
                scrollOffset = 0;
                if (showingScores)
                {
                    showingScores = false;
                    if (finished)
                        competition.sortPlayers(competition.playerCount, true);
                    else
                        competition.sortPlayers(competition.playerCount, false);
                }   else if (finished)
                {
                    finished = false;
                    competition.sortPlayers(competition.playerCount, false);
                }
                for (int i = 0; i < competition.playerCount; ++i)
                    competition.players[i].distance = 0;
            }
        } // Zamawianie skoku
        else
        {
            if (gameAction == Canvas.FIRE)
            {
            // FIRE does nothing until the light is green.
            if (frameCounter == 0 && isTraining)
                            {
                toRestartPending = true;
                running = false;
                        }
            else
                if (frameCounter == 0 && !isTraining)
                    nextJump();
            }
            return;
        }

        // After leaving a table the countdown restarts only when the current jumper is still
        // active.
        if (competition.isCurrentActive())
            frameCounter = 10;
    }

    /**
     * Nulling thread ends the loop even if it is sleeping; with no pending flag set, run switches
     * nothing.
     */
    protected void hideNotify()
    {
        running = false;
        thread = null;
    }

    /**
     * Each showing starts a new loop thread, paired with hideNotify stopping the previous one.
     */
    protected void showNotify()
    {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Draws a header bar, a footer bar and a column line at x = 25, then visibleRows - 1 players
     * from scrollOffset. With finish set it shows World Cup points; otherwise it shows distance
     * and points for qualified players and a label for the rest.
     */
    public final void drawScores(Graphics g, boolean finish)
    {
        g.setColor(0x000000);
        g.fillRect(2, 2, screenWidth - 4, ROW_GAP);
        g.fillRect(2, screenHeight - (MARGIN_SMALL << 1) + 2, screenWidth - 4, screenHeight - 2);
        g.drawLine(25, 2, 25, screenHeight - 2);
        g.setColor(0xffffff);
        if (finish)
            g.drawString(Platform.localize("PUCHAR SWIATA"), screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        else
            g.drawString(Platform.localize("Wynikipoturze"), screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);

        for (int i = 0; i < visibleRows - 1; ++i)
        {
            if (i > competition.playerCount)
            {
                g.drawString("ZA DALEKO PANOWIE", STEP_TEN, 2 * i * (fontHeight + 1), 0);
                continue;
            }
            // Each player uses two text lines: the name on the first, distance and points or
            // World Cup points on the second.
            g.drawString("" + (i + scrollOffset + 1), STEP_TEN, 2 * (i + 1) * (fontHeight + 1), 0);
            // Row tops sit at 2 * (i + 1) * (fontHeight + 1): with fontHeight 12 the rows start at
            // y = 26 and 52, and each second line is fontHeight lower.
            g.drawString("" + competition.players[i + scrollOffset].name, 30, 2 * (i + 1) * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
            if (!finish)
            {
                // distance is in half metres and points in tenths, decoded as on the result
                // screen.
                if (competition.players[i + scrollOffset].qualified)
                {
                    if ((competition.players[i + scrollOffset].distance % 2) == 0)
                        g.drawString("" + (competition.players[i + scrollOffset].distance / 2), 30, 2 * (i + 1) * (fontHeight + 1) + fontHeight, Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawString("" + (competition.players[i + scrollOffset].distance / 2) + ".5", 30, 2 * (i + 1) * (fontHeight + 1) + fontHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString("" + (competition.players[i + scrollOffset].points / 10) + "." + (competition.players[i + scrollOffset].points - ((competition.players[i + scrollOffset].points / 10) * 10)), screenWidth-5, 2 * (i + 1) * (fontHeight + 1) + fontHeight, Graphics.TOP | Graphics.RIGHT);
                }
                else
                    g.drawString(Platform.localize("Niezakwalifikowany"), screenWidth - 5, 2 * (i + 1) * (fontHeight + 1) + fontHeight, Graphics.TOP | Graphics.RIGHT);
            }
            else
                g.drawString("" + competition.players[i + scrollOffset].cupPoints, screenWidth / 2 + 5, 2 * (i + 1) * (fontHeight + 1) + fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Writes the hill name with underscores shown as spaces and the stage name along the bottom,
     * and the jumper's name at the top right. Competition mode reads the fields run copies from
     * the league; training uses roundIndex and the first player name.
     */
    public final void drawHeader(Graphics g)
    {
        String stageName = null;
        g.setColor(0xffffff);
        if (!isTraining)
        {
            g.setColor(0xffffff);
            g.drawString("" + ((midlet.gameCanvas.hillNames[currentHill]).replace('_', ' ')), screenWidth / 2, (screenHeight - 2 * fontHeight) - 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + competition.names[currentJumper], screenWidth, 5, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0xAAAA88);
            if (currentStage == League.phaseFirst)
                stageName = Platform.localize("Eliminacje");
            else if (currentStage == League.phaseSecond)
                stageName = Platform.localize("Seria I");
            else if (currentStage == League.phaseThird)
                stageName = Platform.localize("Seria II");
            g.drawString("" + stageName, screenWidth / 2, screenHeight - (1 + fontHeight), Graphics.TOP | Graphics.HCENTER);
        } else
        {
            g.setColor(0xffffff);
            g.drawString("" + ((midlet.gameCanvas.hillNames[roundIndex]).replace('_', ' ')), screenWidth / 2, (screenHeight - 2 * fontHeight) - 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + midlet.gameCanvas.playerNames[0], screenWidth, 5, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0xAAAA88);
            g.drawString(Platform.localize("Trening"), screenWidth / 2, screenHeight - (1 + fontHeight), Graphics.TOP | Graphics.HCENTER);
           }
        }
}
