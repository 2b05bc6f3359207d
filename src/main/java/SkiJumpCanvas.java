/*
 * Runs the game's menu screen: a splash image, the main menu and its sub-screens (training hills,
 * help, records, level, player names, difficulty, settings, credits), a one-line name editor and
 * the sending and fetching of results over the network. A worker thread started in showNotify
 * loops about every 100 ms; keyPressed only stores one pendingAction, which the loop hands to
 * handlePendingAction, and that method routes it by screenState to a per-screen handler. openMenu
 * and showMenu swap the shared menuItems and itemEnabled arrays that paint, moveCursor and the
 * handlers all read. On the first frames the loop calls loadTables before loadSave, because
 * loadSave writes into the tables that loadTables creates; saveData writes fields in the same
 * order loadSave reads them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public class SkiJumpCanvas extends FullCanvas
   implements Runnable {


//widoki:

//main menu:
   public static final int NO_STATE = -1;
   /**
    * Screen states stored in screenState; the main menu itself uses NO_STATE. Values 1 to 9 equal
    * the row of the main menu that opens each screen, so showMenu(STATE_X) puts the cursor back on
    * the row the user came from, e.g. showMenu(STATE_LEVEL) lands on row 5.
    */
   public static final int STATE_MAIN=0;
   public static final int STATE_TRAINING=1;
   public static final int STATE_CHAMPIONSHIP=2;
   public static final int STATE_HELP=3;//instrukcje
   public static final int STATE_SHARE=4;//podziel sie wynikiem
   public static final int STATE_LEVEL=5; //wybierz level mistrzostw
   public static final int STATE_NAME=6; //wpisz swoj nick
   public static final int STATE_DIFFICULTY=7; //wybor trudnosci

   public static final int STATE_SETTINGS=8; //ustawienia
   public static final int STATE_ABOUT=9; //o grze
   public static final int STATE_EXIT=10;

   /**
    * Both edit states share one paint branch and one handler; they differ only in what the select
    * soft key does.
    */
   public static final int STATE_NAME_EDIT=11; //edycja nazwy gracza
   public static final int STATE_NICK_EDIT=12; //edycja nicka do wysylki wyniku


//wiekszosc wprowadzania danych ma te swoje wlasne funkcje
   public static final int STATE_RECORDS=13; //podglad rekordow
   /**
    * Hill list whose FIRE starts a download of server results for that hill.
    */
   public static final int STATE_DOWNLOAD=14; //wybor skoczni do pobrania wynikow

   /**
    * Record picker whose FIRE opens the nick editor before a score is sent.
    */
   public static final int STATE_SEND=15; //wybor rekordu do wyslania
   /**
    * List built by parseServerReply from a server reply.
    */
   public static final int STATE_SERVER_RESULTS=16; //wyniki pobrane z serwera

      /**
       * Przerwa pomiędzy klatkami w milisekundach.
       */
      public static final long FRAME_DELAY_MS = 100;

      /**
       * Wartosc wskazujaca na brak akcji
       */
      public static final int ACTION_NONE = -1;
      /**
       * Soft keys get negative codes so they never clash with the non-negative values
       * getGameAction returns.
       */
      public static final int ACTION_SOFT_RIGHT = -2;
      public static final int ACTION_SOFT_LEFT = -3;
      /**
       * Kolor tekstu nieaktywnych elementow menu.
       */
      public static final int MUTED_COLOR = 0xff9d9dff;

      /**
       * Only the low 24 bits of a color reach Graphics.setColor; the top byte of these constants
       * has no effect.
       */
      public static final int SHADOW_COLOR = 0xdddfdfff;

      /**
       * Kolor tekstu aktywnych elementów menu.
       */
      public static final int WHITE = 0xffffffff;
      
      /**
       * Color for rows whose itemEnabled flag is false.
       */
      public static final int DIM_COLOR = 0xff9d9dff;




      /**
       * Wskaźnik pierwszego indeksu.
       */
      public static final int FIRST_INDEX = 1;

      //resumeMode: continue the saved championship
      public static final int RESUME_SAVED = 199;
      //resumeMode: return to the paused game screen
      public static final int RESUME_RUNNING = 200;

      /**
       * Wątek obsługujący ruch i wyświetlanie we/wy menu.
       */
      private Thread runner;

      /**
       * Hill index picked in the download list; run uses it to build the fetch request and to put
       * the cursor back if the fetch fails.
       */
      public int selected=0;
      
      /**
       * Czy uruchomiony jest wątek.
       */
      private boolean running = false;
      
      /**
       * Oczekująca akcja menu.
       */
      private int pendingAction;
      
      /**
       * Holds RESUME_RUNNING or RESUME_SAVED and decides what FIRE on main-menu row 0 does.
       */
      private int resumeMode;

      /**
       * Tytuły elementów menu na początku działania aplikacji.
       */
      private String[] menuItems;

      /**
       * Wskaźnik aktywnosci elementow menu.
       */
      public boolean[] itemEnabled;

      /**
       * Czcionka menu.
       */
      private Font font;

      /**
       * Element menu, który jest aktualnie zaznaczony.
       */
      private int cursor;

      /**
       * Indeks pierwszego widocznego elementu menu.
       */
      private int scrollTop;

      /**
       * Maksymalna liczba elementów menu, które mogą być jednocześnie
       * widoczne na ekranie.
       */
      private int visibleRows;

      /**
       * The lists below are given to openMenu; each list's last actionable row is a back entry.
       */
      private String[] mainMenuItems;
      private String[] settingsItems;
      private String[] helpLines;
      private String[] levelLabels;
      private String[] creditsLines;
      private String[] difficultyItems;
      /**
       * Eight player names at indexes 0 to 7, then a back label at index 8.
       */
      public String[] playerNames;
      /**
       * Nine hills, then a back label; scores and scoreNames have one slot per hill, so the back
       * index has no record.
       */
      public String[] hillNames;
      public String[] shareItems;
      public String [] nameLabels;

      /**
       * For settings the flag itself is the stored on/off value; for level and difficulty exactly
       * one of the real entries is true, which marks the current choice.
       */
      public boolean mainMenuEnabled[];
      public boolean settingsEnabled[];
      private boolean levelEnabled[];
      private boolean difficultyEnabled[];
      private boolean shareEnabled[];


      /**
       * Tytuł menu w formacie PNG, który jest wyświetlany
       * na ekranie menu.
       */
      public Image titleImage;

      /**
       * Tło menu w formacie PNG.
       */
      public Image backgroundImage;

      /**
       * Drawn centered near the bottom of the menu; its height is subtracted when visibleRows is
       * computed.
       */
      private Image arrowsImage;

      /**
       * Index 0 is drawn left of the selected row's text, index 1 to its right.
       */
      private Image[] selectorImages;

      /**
       * While true, paint shows only the title image, key presses are ignored and run does the
       * one-time setup.
       */
      public boolean splash = true;

      public static final int SPLASH_OFF = 0;
      public static final int SPLASH_ON = 1;
      /**
       * arrowFrame runs 0 to ARROW_FRAMES-1 and is the pixel gap between the selectors and the row
       * text.
       */
      public static final int ARROW_FRAMES = 6;

      private int arrowFrame;

      /**
       * When true, run lowers arrowFrame each frame; when false it raises it.
       */
      private boolean arrowGrowing;

      /**
       * When false, paint skips the selectors, as on the help and credits screens.
       */
      private boolean showHints;

      /**
       * Picks which handler consumes a key and which paint branch draws.
       */
      private int screenState;

      /**
       * Championship level, counted from 1 (1 to 8).
       */
      public int levelIndex;

      private SkokiDeLux game;

      /**
       * Static copies of the canvas size taken in the constructor, read by every layout formula
       * here.
       */
      public static int screenHeight;

      public static int screenWidth;


      /**
       * Loads the menu graphics. An IOException is ignored, so a missing resource leaves its field
       * null.
       */
      public void loadImages() {
         try {
            arrowsImage = Image.createImage("/data/menu/arrows_none.png");
            selectorImages = new Image[] {
               Image.createImage("/data/menu/selector_left.png"),
               Image.createImage("/data/menu/selector_right.png")
            };

            backgroundImage=Image.createImage("/data/notes.png");
         } catch (IOException e) {}
      }

      /**
       * Clears running, so the loop exits after its current frame, and drops the menu images so
       * their memory can be reclaimed.
       */
      public void releaseImages() {
         running=false;
         arrowsImage = null;
         selectorImages = null;
         backgroundImage = null;
         System.gc();
      }
      /**
       * Builds only what the splash and main menu need. Level, difficulty, share, player and hill
       * tables are created later in loadTables, on the worker thread.
       */
      public SkiJumpCanvas(SkokiDeLux game) {
         super();
         this.game = game;
         screenHeight = getHeight();
         screenWidth = getWidth();
         try {
            titleImage = Image.createImage("/data/tytul.png");
         } catch (IOException ex) {
         }
         splash = true;

         pendingAction = ACTION_NONE;
         screenState = NO_STATE;
         font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         // Starting at the top of the range with arrowGrowing true makes the selectors first move
         // in toward the text.
         arrowFrame = ARROW_FRAMES - 1;
         arrowGrowing = true;
         showHints = true;
         mainMenuItems =new String[]{
            Platform.localize("menuKontynuuj"),
            Platform.localize("menuTrening"),
            Platform.localize("menuMistrzostwa"),
            Platform.localize("menuInstrukcje"),
            Platform.localize("menuNaj"),
            Platform.localize("menuIlosc"),
            Platform.localize("menuGracze"),
            Platform.localize("trudnosc"),
            Platform.localize("menuUstawienia"),
            Platform.localize("menuOgrze"),
            Platform.localize("menuWyjdz")};
         menuItems = mainMenuItems;
         // Eleven flags, one per mainMenuItems row; row 0 (continue) stays off until a game can be
         // resumed.
         mainMenuEnabled =new boolean[]{false, true, true, true, true, true, true, true, true, true, true};
         itemEnabled = mainMenuEnabled;
         settingsItems =new String[]{
            Platform.localize("IDzwiek"),
            Platform.localize("IWibracje"),
            Platform.localize("ISwiatlo"),
            Platform.localize("framework.backCommand")};
         settingsEnabled = new boolean[]{true, true, true, true};
         //help text, split into lines by hand
         helpLines=new String[] {
            "Wygraj",
            "Mistrzostwa",
            "\u015awiata. \u017beby tego",
            "dokona\u0107 musisz",
            "najpierw",
            "potrenowa\u0107,",
            "bo trening czyni",
            "mistrza.",
            "",
            "Aby sta\u0107 si\u0119",
            "Mistrzem",
            "wystarcz\u0105 trzy",
            "klawisze:",
            "5 - to dzi\u0119ki",
            "niemu ruszysz",
            "gdy b\u0119dzie",
            "zielone \u015bwiat\u0142o,",
            "on da Ci si\u0142\u0119 do",
            "wybicia i d\u0142ugiego",
            "lotu, a tak\u017ce",
            "mo\u017cliwo\u015b\u0107",
            "zako\u0144czenia go",
            "pi\u0119knym",
            "telemarkiem.",
            "Nim tak\u017ce",
            "akceptujesz",
            "poszczeg\u00f3lne",
            "etapy",
            "Mistrzostw",
            "oraz skocznie",
            "podczas treningu.",
            "4/6 - lewo/prawo -",
            "pozycja w locie",
            "",
            "POWODZENIA!!!"};
         // Shown without selectors and scrolled by handleAboutScroll.
         creditsLines=new String[] {
            "Skoki 2",
            "",
            "Gra",
            "wyprodukowana",
            "przez:",
            "",
            "Zimowe Studio",
            "www.zimowestudio.example",
            "",
            "(c)",
            "Wszelkie",
            "prawa",
            "zastrze\u017cone"};
      }

      /**
       * Builds every game table with default values and a fresh JumpCanvas. run calls it once
       * before loadSave and again if loadSave fails, so a partly read save never leaves tables
       * half overwritten.
       */
      public void loadTables()
      {
         nameLabels=new String[]{ Platform.localize("NAZWA GRACZA"), Platform.localize("ODLEGLOSC")};

         // Sound, vibration and lights default to on until loadSave reads the saved values.
         settingsEnabled[0]=true;
         settingsEnabled[1]=true;
         settingsEnabled[2]=true;

         // Difficulty counts from 1; the flag at skillLevel-1 is the marked entry, so value 1
         // matches the true first flag below.
         skillLevel=1;

         difficultyItems=new String[]{
            Platform.localize("nowicjusz"),
            Platform.localize("ekspert"),
            Platform.localize("mistrz"),
            Platform.localize("framework.backCommand")};
         // Index 3 is the back entry and stays true, so it is never dimmed.
         difficultyEnabled=new boolean[]{true,false,false,true};

         // Rows 0 to 3 can be chosen; rows 4 to 7 are text only, and handleShareSelect turns
         // selectors off when the cursor goes past row 3.
         shareItems=new String [] {
            Platform.localize("Komorka"),
            Platform.localize("Wyslij"),
            Platform.localize("Pobierz"),
            Platform.localize("framework.backCommand"),
            "",
            "Wyniki na:",
            "www.zimowestudio.example",
            "/skoki"
         };
         // All true, so no share row is dimmed.
         shareEnabled=new boolean[] {
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true
         };


         // Level 1 is marked by default, and the back entry at index 8 is always enabled.
         levelEnabled=new boolean[] {true, false, false, false, false, false, false, false, true};


         levelLabels=new String[]{"1", "2", "3", "4", "5", "6", "7", "8", Platform.localize("framework.backCommand")};

         // The eight default names end in _1 to _8; paintItems shows each underscore as a space.
         playerNames=new String[]{
            Platform.localize("Gracz")+"_1",
            Platform.localize("Gracz") +"_2",
            Platform.localize("Gracz") +"_3",
            Platform.localize("Gracz")+"_4",
            Platform.localize("Gracz")+"_5",
            Platform.localize("Gracz")+"_6",
            Platform.localize("Gracz")+"_7",
            Platform.localize("Gracz")+"_8",
            Platform.localize("framework.backCommand")};
         // Each hill is one name token with underscores; the token goes into send and fetch
         // requests unchanged and is shown with spaces.
         hillNames=new String[]{
            "Karpacz_K85",   "Kuusamo_K95",
            "Hakuba_K185",   "Sapporo_K115",
            "Neustadt_K120", "Zakopane_K90",
            "Harrahov_K170", "Lahti_K105",
            "M._Everest_K300",
         Platform.localize("framework.backCommand")};

         // One slot per hill, leaving out the back entry: 10 names give 9 slots.
         scores=null;
         scores=new int[hillNames.length-1];
         scoreNames=null;
         scoreNames=new String[hillNames.length-1];
         // Every hill starts with score 0 and a localized placeholder as the holder's name.
         for (int i=0;i<hillNames.length-1;i++)
         {
            scores[i]=0;
            scoreNames[i]= Platform.localize("BRAK");
         }
         levelIndex=1;
         gameInProgress=false;
         // A fresh JumpCanvas is made on each call, so a failed load is followed by a clean
         // competition screen.
         game.jumpCanvas=new JumpCanvas(game);
      }


      /**
       * Prepares the main menu after the splash. The cursor starts on row 1 unless continue is
       * enabled. visibleRows is the space between the top tenth and the arrows, divided by row
       * height plus one: a 128 px screen, 10 px arrows and 13 px font give (128-25-1-10)/14 = 6
       * rows.
       */
      public void resetMenu() {

         loadImages();
         cursor = mainMenuEnabled[0]?0:1;
         scrollTop = 0;
         visibleRows = (screenHeight - screenHeight / 5 - 1 - arrowsImage.getHeight()) / (font.getHeight()+1);
         if (visibleRows > menuItems.length) {
            visibleRows = menuItems.length;
         }
      }

      /**
       * Obsługa wyświetlania tytułów elementów menu.
       */
      private final void paintItems(Graphics g) {
         g.setFont(font);
         for (int r = 0; r < visibleRows; r++) {
            // A null itemEnabled means every row is drawn in white.
            if (itemEnabled != null && itemEnabled[r + scrollTop] == false) {
               g.setColor(DIM_COLOR);
            } else {
               g.setColor(WHITE);
            }
            // Row r shows item r+scrollTop, so only visibleRows items starting at scrollTop are
            // drawn, each one font height plus 1 px apart.
            g.drawString(menuItems[r + scrollTop].replace('_', ' '), screenWidth / 2, screenHeight / 10 + 1 +r*(font.getHeight()+1) , Graphics.HCENTER|Graphics.TOP);
         }
      }

      /**
       * Obsługa wyświetlania elementów wskazujących na zaznaczony element.
       */
      private final void paintSelector(Graphics g) {
         // The left selector's right edge sits 1+arrowFrame px left of the centered text; with a
         // 128 px screen and 40 px text that is x = 64-20-1-arrowFrame. It is vertically centered
         // on the cursor's visible row.
         g.drawImage(selectorImages[0],
            screenWidth / 2
               - font.stringWidth(menuItems[cursor]) / 2
               - 1 - arrowFrame,
            screenHeight / 10
               + 1
               + (cursor - scrollTop) * (font.getHeight()+1)
               + (font.getHeight() - selectorImages[0].getHeight()) / 2
               - 1,
            Graphics.TOP | Graphics.RIGHT);
         // Mirror of the left selector, anchored by its left edge just past the text's right end.
         g.drawImage(selectorImages[1],
            screenWidth / 2
               + font.stringWidth(menuItems[cursor]) / 2
               + 1
               + arrowFrame,
            screenHeight / 10
               + 1
               + (cursor - scrollTop) * (font.getHeight()+1)
               + (font.getHeight() - selectorImages[1].getHeight()) / 2
               - 1,
            Graphics.TOP | Graphics.LEFT);
      }

      /**
       * Obsługa wyświetlania strzałek.
       */
      private final void paintArrows(Graphics g) {
         // Anchored by its bottom edge one tenth of the height above the screen bottom, matching
         // the space kept free in the visibleRows formula.
         g.drawImage(arrowsImage, screenWidth / 2,
            screenHeight - screenHeight / 10 - 1,
            Graphics.BOTTOM | Graphics.HCENTER);
      }

      /**
       * Część wizualna menu.<br>
       * @param g referencja do canvasu, zawiera narzedzia rysowania.
       */
      protected void paint(Graphics g) {
         // Draws the screen chosen by splash and screenState. The edit and record screens return
         // early, so menu rows, selectors and arrows appear only on list screens, and only while
         // the loop is running.
         g.setFont(font);
         if(splash) {
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            if(screenState==STATE_RECORDS || screenState==STATE_NAME_EDIT ||
               screenState==STATE_NICK_EDIT ||  screenState==STATE_SEND) {//edycja tabeli rekordow
               if(screenState==STATE_NAME_EDIT || screenState==STATE_NICK_EDIT) //wciśnięłam edycja nicku
               {
                  g.drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);
                  g.setColor(0xffffff);
                  // White bar holding the character strip; the black square at x 35 to 57 covers
                  // slot 2 of the strip.
                  g.fillRect(0,4,screenWidth,22);
                  g.setColor(0x000000);
                  g.fillRect(35,4,22,22);
                  g.setColor(0xffffff);
                  // Draws five characters from charTableOffset at x = 10 + i*17. Slot 2 lands at x
                  // 44, inside the black square, and is drawn white; it is the same
                  // charTable[charTableOffset+2] that handleNameEdit appends.
                  for(int i=0;i<visibleCharCount;i++)
                  {
                     g.setColor(0x000000);
                     if(i==2)
                        g.setColor(0xffffff);
                     g.drawString(charTable[charTableOffset + i], 10+i*17,11,0x0);
                  }
                  g.setColor(0xffffff);

                  g.drawString(playerName, screenWidth/2,28,Graphics.HCENTER | Graphics.TOP);
                  g.setColor(0x000000);
                  g.drawLine(0,40,screenWidth,40);
                  g.setFont( font);

                  // Label of the current soft-key choice: 0 edit, 1 back, 2 select.
                  if(softKeyState==0)
                  {
                     g.setColor(0xffffff);
                     g.drawString(Platform.localize("Edycja"),screenWidth/2,44,Graphics.HCENTER | Graphics.TOP);
                  }

                  if (softKeyState==2)
                  {
                     g.setColor(0xffffff);
                     g.drawString(Platform.localize("framework.selectCommand"),screenWidth/2,44,Graphics.HCENTER | Graphics.TOP);
                  }

                  if (softKeyState==1)
                  {
                     g.setColor(0xffffff);
                     g.drawString(Platform.localize("framework.backCommand"),screenWidth/2,44,Graphics.HCENTER | Graphics.TOP);
                  }
                  return;
               } else {
                  g.drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);
                  g.setFont(font);
                  g.setColor(0xdddddd);
                  // The last recordIndex is the back slot, which has no record, so only a back
                  // label is shown for it.
                  if(recordIndex!= hillNames.length -1)
                  {
                     g.drawString(headerText,screenWidth/2,10,Graphics.HCENTER | Graphics.TOP );
                     g.setColor(0xffffff);

                     if((screenState==STATE_RECORDS || screenState==STATE_SEND)) {
                        g.drawString(""+
                           hillNames[recordIndex].replace('_',' '),
                              screenWidth/2,25,Graphics.HCENTER | Graphics.TOP );
                        g.drawString(scoreNames[recordIndex],screenWidth/2,35,Graphics.HCENTER | Graphics.TOP );
                        // Scores are stored in half points: an odd 245 prints as 245/2 = 122
                        // followed by ".5", i.e. "122.5".
                        if(scores[recordIndex]%2==0)
                           g.drawString(""+scores[recordIndex]/2,screenWidth/2,45,Graphics.HCENTER | Graphics.TOP );
                        else
                           g.drawString(""+scores[recordIndex]/2+".5",screenWidth/2,45,Graphics.HCENTER | Graphics.TOP );
                     }
                  } else {//wiemy ze oznacza to jednak BACK
                     g.setColor(0xffffff);
                     g.drawString(Platform.localize("framework.backCommand"),screenWidth/2,screenHeight/2,Graphics.HCENTER | Graphics.TOP );
                     return;
                  }

                  return;
               }
            }
            else if (running)
               g.drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);


            if (running) {
               paintItems(g);
            }
            if (running && showHints) {
               paintSelector(g);
            }
            if (running) {
               paintArrows(g);
            }
         }
      }



      /**
       * Wątek aplikacji menu.<br>
       * Jest uruchamiana pentla obslugi witoku.<br>
       * Jest w niej obslugiwane laczenie z serwerem, wybieranie rekordow,
       * poruszanie się po menu i ustawianie flag w razie wyjść.
       */
      public void run() {
         // The loop ends when running is cleared or when showNotify starts a newer thread, so at
         // most one loop thread keeps running.
         while (running && runner == Thread.currentThread()) {
            long time = System.currentTimeMillis();
            // While the lights setting is on, the lights are switched on again every frame.
            if(settingsEnabled[2]) {
               Platform.lightsOn=true;
               Platform.updateLights();
            }
            // Setup done once on the worker thread: draw the title at once, load tables and save,
            // prepare the menu, free the title image and create the hill screen. The splash then
            // stays up for at least 3 s in total; if setup took 1200 ms the thread sleeps 1800 ms.
            if (splash) {
               //force an initial draw
               repaint();
               serviceRepaints();

               loadTables();
               if (!loadSave())
               {
                  //on failure the tables need to be restored as loadSave()
                  //might have partially succeeded.
                  loadTables();
               }
               //set up drawing and animation resources for the menu
               resetMenu();

               titleImage = null;
               System.gc();
               game.hillCanvas=new SkiJumpCanvas2(game);

               long delay = (System.currentTimeMillis() - time);
               if (delay < 3000) {
                   try {
                     Thread.sleep(3000 - delay);
                     } catch (InterruptedException e) {}
               }
                splash = false;
               // Skips input and drawing for this pass, so the first menu frame comes on the next
               // loop iteration.
               continue;
            }
            // Consumes at most one stored key per frame.
            handlePendingAction();


            /*
             * Odświeżanie obrazków
             */
            if (arrowFrame == 0) {
               arrowGrowing = false;
            } else if (arrowFrame == ARROW_FRAMES -1) {
               arrowGrowing = true;
            }
            if (!arrowGrowing)
                arrowFrame = (1 + arrowFrame) % ARROW_FRAMES;
            else
                arrowFrame = (ARROW_FRAMES +arrowFrame - 1) % ARROW_FRAMES;
            // No repaint while a send or fetch is pending, because the form is on the display
            // then.
            if (running && !sendRequested && !fetchRequested)
            {
               repaint();
               serviceRepaints();
            }

            // A send runs in two phases. The first frame builds the request, shows the status form
            // and starts the transfer, then sets sending. The next frame, with sending already
            // true, clears both flags and puts a fixed marker text into playerName, keeping
            // nameLength equal to its length.
            if (sendRequested)
            {
               if(!sending)
               {
                  try {

                     game.fetchingResults=false;
                     // Only the whole part of the score goes into the request: 245 half points
                     // send "122".
                     String sendData=""+scores[recordIndex]/2;
                     if(playerName.equals(""))
                        playerName="Anonim";
                     // The server base comes from the application property Skoki-Server; the path
                     // carries the nick, the hill name prefixed with Skoki2_, and the score.
                     String resultURL=game.getAppProperty("Skoki-Server")+"/gamma/req?MAX/R/" +
                        playerName+"/"+"Skoki2_"+hillNames[recordIndex]+"/"+sendData;


                     game.url=resultURL;
                     sending=true;

                     // The menu behind the form is reset to the share list with Send selected,
                     // ready for when the user comes back.
                     openMenu(STATE_SHARE, true, shareItems, shareEnabled, 1);

                     // Removes the previous status line so the form holds only one.
                     if (game.itemAdded) {
                        game.form.delete(game.itemIndex);
                        game.itemAdded=false;
                     }
                     StringItem item=new StringItem(null,"Wybierz po\u0142\u0105cz i czekaj na kontakt z serwerem");
                     game.itemIndex=game.form.append(item);
                     game.itemAdded=true;
                     // Clears the last reply and the sent flag before the transfer starts; the
                     // fetch phase below reads game.sent to judge the result.
                     game.lastResponse = null;
                     game.sent = false;
                     game.startSending();
                     game.display.setCurrent(game.form);
                  } catch (Exception ex) {
                  }
               }
               else
               {
                  sending=false;
                  sendRequested=false;
                  playerName="WYSLANE :P";
                  nameLength= (byte) playerName.length();
               }
            }
            else if(fetchRequested)
            {
               if(!fetchStarted)
               {
                  try {

                     game.fetchingResults=true;
                     String resultURL=game.getAppProperty("Skoki-Server")+"/gamma/req?GMRR/R/0/Skoki2_"+hillNames[selected]+"/1/0/R";


                     game.url=resultURL;
                     fetchStarted=true;

                     if (game.itemAdded) {
                        game.form.delete(game.itemIndex);
                        game.itemAdded=false;
                     }
                     StringItem item =new StringItem(null,"Wybierz po\u0142\u0105cz i czekaj na kontakt z serwerem");
                     game.itemIndex=game.form.append(item);
                     game.itemAdded=true;
                     game.lastResponse = null;
                     game.sent = false;
                     game.startSending();
                     game.display.setCurrent(game.form);
                  } catch (Exception ex) {
                  }
               }
               else
               {
                  fetchStarted=false;
                  fetchRequested=false;
                  // A completed transfer opens the parsed results; otherwise the hill list returns
                  // with the cursor on the hill that was tried.
                  if (game.sent) {
                     openMenu(STATE_SERVER_RESULTS, true, serverResults, null, 0);
                  } else {
                     openMenu(STATE_DOWNLOAD,true, hillNames, null,selected);
                  }
               }
            }
            // Frame pacing: the time left of the 100 ms frame, at least 1 ms. A 30 ms frame sleeps
            // 70 ms; a 150 ms frame sleeps 1 ms.
            time = (System.currentTimeMillis() - time);

            try {
               Thread.sleep(FRAME_DELAY_MS - time > 1 ? FRAME_DELAY_MS - time : 1);
            } catch (InterruptedException e) {}
         }
      }

      /**
       * Obsługa oczekujących akcji użytkownika.
       */
      private final void handlePendingAction() {
         // Nothing happens until keyPressed stores an action; the action is cleared at the end, so
         // each key press is handled once.
         if (pendingAction != ACTION_NONE) {
            switch (screenState)
            {
               case NO_STATE: {
                  // Moves the cursor first, so FIRE below acts on the row already selected.
                  // Disabled rows are not skipped, but FIRE on row 0 does nothing unless continue
                  // is enabled.
                  moveCursor(pendingAction);
                  switch(pendingAction)
                  {
                     case Canvas.FIRE:
                        switch(cursor)
                        {
                           case 0:
                              if(mainMenuEnabled[0])
                              {
                                 // RESUME_RUNNING goes back to the paused hill screen and frees
                                 // the menu images first; RESUME_SAVED loads the stored
                                 // championship into the jump screen.
                                 if(resumeMode==RESUME_RUNNING)
                                 {
                                    game.hillCanvas.inputDisabled = false;
                                    releaseImages();
                                    game.hillCanvas.resume();
                                    game.display.setCurrent(game.hillCanvas);
                                 }else if(resumeMode==RESUME_SAVED){
                                    if(!game.jumpCanvas.loadState()){
                                       //saved championship could not be loaded
                                       mainMenuEnabled[0]=false;
                                       showMenu(STATE_TRAINING);
                                    } else {
                                       game.hillCanvas.inputDisabled = false;
                                       game.jumpCanvas.reloadScreen();
                                       game.display.setCurrent(game.jumpCanvas);
                                    }
                                 }
                              }
                              break;
                           case 1:// START TRENING
                              // Starting training or a championship turns continue off, because
                              // the new session replaces whatever could have been resumed.
                              mainMenuEnabled[0]=false;
                              openMenu(STATE_TRAINING, true, hillNames, null,0);
                              break;
                           case 2: //START MISTRZOSTWA
                              mainMenuEnabled[0]=false;
                              game.jumpCanvas.startCompetition(false, 0, levelIndex, playerNames);
                              game.display.setCurrent(game.jumpCanvas);
                              break;
                           case 3: //INSTRUKCJA
                              openMenu(STATE_HELP, false, helpLines, null,0);
                              break;
                           case 4: //wyniki
                              openMenu(STATE_SHARE, true, shareItems, shareEnabled,0);
                              break;
                           case 5: //LEVEL MISTRZOSTW
                              // Opens with the cursor on the current level, counted from 1, so
                              // level 3 starts at row 2.
                              openMenu(STATE_LEVEL, true, levelLabels, levelEnabled,levelIndex-1 );
                              break;
                           case 6: //NAZWY GRACZY
                              openMenu(STATE_NAME, true, playerNames, null,0);
                              break;
                           case 7://TRUDNOSC
                              openDifficulty();
                              break;
                           case 8://USTAWIENIA
                              openMenu(STATE_SETTINGS, true, settingsItems, settingsEnabled, 0);
                              break;
                           case 9://O GRZE
                              openMenu(STATE_ABOUT, false, creditsLines, null, 0);
                              break;
                           case 10://WYJDZ
                              game.destroyApp(false);
                              game.notifyDestroyed();
                              break;
                        }
                        break;
                  }
                  // Same window adjustment as clampScroll: keeps the cursor inside the visible
                  // rows.
                  if (cursor < scrollTop) {
                     scrollTop = cursor;
                  } else if (cursor >= scrollTop + visibleRows) {
                     scrollTop = cursor - visibleRows + 1;
                  }
                  break;
               }
               case STATE_TRAINING: {
                  handleTrainingSelect();
                  break;
               }
               case STATE_HELP: {
                  handleHelpScroll();
                  break;
               }
               case STATE_SHARE: {
                  handleShareSelect();
                  break;
               }
               case STATE_LEVEL: {
                  handleLevelToggle();
                  break;
               }
               case STATE_NAME: {
                  handleNameSelect();
                  break;
               }
               case STATE_DIFFICULTY: {
                  handleDifficultySelect();
                  break;
               }
               case STATE_SETTINGS: {
                  handleSettingsSelect();
                  break;
               }
               case STATE_ABOUT: {
                  handleAboutScroll();
                  break;
               }
               case STATE_NAME_EDIT:
               case STATE_NICK_EDIT:{
                  // Edits the name first; a FIRE that handleNameEdit ignored because a soft-key
                  // choice is active is then handled here.
                  handleNameEdit();
                  if (pendingAction == Canvas.FIRE && softKeyState!=0)
                  {
                     if(softKeyState==2)
                     {
                        if(screenState==STATE_NAME_EDIT)
                        {
                           // Select in the player-name editor stores a copy of the edited name and
                           // returns to the names list. menuItems is still playerNames, so the
                           // list shows the new name.
                           playerNames[editIndex]=null;
                           playerNames[editIndex]=new String(playerName);
                           screenState=STATE_NAME;
                        }
                        else
                        {
                           // Select in the nick editor asks run to start sending the chosen
                           // record.
                           sendRequested=true;
                           sending=false;
                        }
                     } else if(softKeyState==1) {
                        // Back returns to the names list at the edited row, or from the nick
                        // editor to the record picker.
                        if(screenState==STATE_NAME_EDIT)
                           openMenu(STATE_NAME,true,playerNames,null,editIndex);
                        else screenState=STATE_SEND;
                     }
                  }
                  break;
               }
               case STATE_RECORDS:
               case STATE_SEND: {
       // funkcjonalność identyczna więc po co x2
                  if (pendingAction == Canvas.UP || pendingAction == Canvas.LEFT) {
                     // Record screens cycle recordIndex through every hill plus the back slot: UP
                     // at 0 goes to 9 with ten hill entries, DOWN at 9 goes to 0.
                     recordIndex = (recordIndex == 0)?hillNames.length - 1:recordIndex-1;
                  }
                  else if (pendingAction == Canvas.DOWN || pendingAction == Canvas.RIGHT) {
                     recordIndex = recordIndex == hillNames.length - 1?0:recordIndex+1;
                  }
                  else if (pendingAction == Canvas.FIRE && screenState==STATE_SEND)
                  {
                     // On a hill, the stored holder's name becomes the starting nick; on the back
                     // slot the share list opens with Send selected.
                     if(recordIndex != hillNames.length-1)
                     {
                        playerName=new String(scoreNames[recordIndex]);
                        nameLength= (byte) playerName.length();
                        screenState=STATE_NICK_EDIT;
                     }
                     else
                        openMenu(STATE_SHARE,true,shareItems, shareEnabled,1);
                  }
                  else if (pendingAction == ACTION_SOFT_RIGHT ||
                     (pendingAction == Canvas.FIRE && screenState==STATE_RECORDS))
                  {
                     // The right soft key on either record screen, or FIRE on the record viewer,
                     // returns to the share list at its first row.
                     openMenu(STATE_SHARE, true, shareItems, shareEnabled, 0);
                  }
                  break;
               }
               case STATE_SERVER_RESULTS:
                  handleResultsSelect();
                  break;
               case STATE_DOWNLOAD:
                  // The soft-key choice is reset to edit so a later nick edit starts in edit mode.
                  softKeyState=0;
                  handleDownloadSelect();
                  break;
            }
            pendingAction = ACTION_NONE;
         }
      }
   /**
    * Eight strings filled by parseServerReply: name/score pairs at 0 to 5, then a separator and a
    * back label.
    */
   public String serverResults[];


      /**
       * Kod ostatnio wcisnietego klawisza.
       */
      public int lastKeyCode=-11111;
      /**
       * Zapamietuje akcje odpowiadajaca wcisnietemu klawiszowi.
       * @param keyCode wskaznik klawisza, ktory zostal wcisniety.
       */
      protected void keyPressed(int keyCode) {
         // Keys are ignored during the splash. Only one action is stored, so a second press before
         // the next frame replaces the first.
         if (!splash) {
            switch (keyCode) {
               // Raw codes -7 and -6 are mapped to the right and left soft keys; all other keys go
               // through getGameAction.
               case -7:
                  pendingAction = ACTION_SOFT_RIGHT;
                  break;
               case -6:
                  pendingAction = ACTION_SOFT_LEFT;
                  break;
               default:
                  pendingAction = getGameAction(keyCode);
                  lastKeyCode=keyCode;
                  break;
            }
         }
      }


      /**
       * Stops the loop and drops the menu images when the canvas leaves the display.
       */
      protected void hideNotify() {
         running = false;
         runner=null;
         releaseImages();
      }

      /**
       * Recomputes the row window, except during the splash when the arrow image is not loaded
       * yet, then starts a new loop thread. The old thread notices runner has changed and exits.
       */
      protected void showNotify() {
         if (!splash) {
            visibleRows = (screenHeight - screenHeight / 5 - 1 - arrowsImage.getHeight()) / (font.getHeight()+1);
         }
         if (visibleRows > menuItems.length) {
            visibleRows = menuItems.length;
         }
         if (cursor < scrollTop) {
            scrollTop = cursor;
         } else if (cursor >= scrollTop + visibleRows) {
            scrollTop = cursor - visibleRows + 1;
         }
         running = true;
         runner = new Thread(this);
         runner.start();
      }



      /**
       * Called when the game can be resumed; it enables row 0 and records how to resume.
       */
      public void setResumeMode(int mode){
         mainMenuEnabled[0]=true;
         autoFocus=false;
         resumeMode=mode;

      }

      /**
       * Switches to a list screen. A null cItems draws every row enabled. scrollTop goes back to
       * 0; the next handled key runs clampScroll to bring a later startAt into view. visibleRows
       * uses the same height formula as resetMenu, capped by the item count.
       */
      public void openMenu(int state, boolean hints, String[] items, boolean cItems[], int startAt)
      {
         screenState=state;
         showHints=hints;
         menuItems=items;
         itemEnabled=cItems;
         cursor=startAt;
         scrollTop=0;
         visibleRows = (screenHeight - screenHeight / 5 - 1 - arrowsImage.getHeight()) / (font.getHeight()+1);
         if (visibleRows > menuItems.length)
            visibleRows = menuItems.length;
      }
      /**
       * Returns to the main menu with the cursor on row startAt. Unlike openMenu it uses a fixed
       * window of four rows.
       */
      public void showMenu(int startAt)
      {
         screenState=NO_STATE;
         showHints=true;
         menuItems=mainMenuItems;
         itemEnabled=mainMenuEnabled;
         cursor=startAt;
         scrollTop=0;
         visibleRows = 4;
         if (visibleRows > menuItems.length)
            visibleRows = menuItems.length;

      }


      /**
       * Moves the window by the least amount that shows the cursor: with 4 visible rows, scrollTop
       * 0 and cursor 6, scrollTop becomes 3.
       */
      private void clampScroll() {
         if (cursor < scrollTop) {
            scrollTop = cursor; //move window up to cursor
         } else if (cursor >= scrollTop + visibleRows) {
            scrollTop = cursor - visibleRows + 1; //move window down to cursor
         }
      }

      private void openDifficulty()
      {
         openMenu(STATE_DIFFICULTY,true, difficultyItems, difficultyEnabled,0);
      }

      /**
       * Parses a fetch reply made of fields separated by '='. The reply must start with GMRR-OK,
       * followed by a record count, then name and score pairs. For "GMRR-OK=1=abc=120=" the count
       * is 1 and slots 0 and 1 become "1. abc" and "120". At most one record is read; slots 2 to 5
       * keep placeholders.
       */
      public void parseServerReply(String sReply)
      {
         if(sReply==null)
            return;

         // Stays false unless parsing reaches the end. A short reply, a missing '=' or a count
         // that is not a number throws, and the exception is caught.
         recordsParsed=false;
         String OK="GMRR-OK";
         try {
            if(sReply.substring(0,7).equals(OK))
            {
               int recordCount;
               String tempReply;

               serverResults = new String[8];
               tempReply=sReply.substring(sReply.indexOf("=")+1,
                  sReply.length());
               recordCount=Integer.parseInt(tempReply.substring(0,tempReply.indexOf("=")));

               // Caps the count at one record, so at most slots 0 and 1 are overwritten.
               if(recordCount>1)recordCount=1;
               for(int i =0; i<3;i++)
               {
                  serverResults[2*i]="" + (i+1) + ". " + "pusty" + i;
                  serverResults[2*i+1]="-*-";
               }

               // Parsing goes on after the count's '=', so the first field read is a name.
               tempReply=tempReply.substring(tempReply.indexOf("=")+1,tempReply.length());

               for(int i=0;i<recordCount;i++)
               {
                  String sRecord,sScore;
                  sRecord=tempReply.substring(0,tempReply.indexOf("="));
                  tempReply=tempReply.substring(tempReply.indexOf("=")+1,tempReply.length());
                  sScore=tempReply.substring(0,tempReply.indexOf("="));
                  tempReply=tempReply.substring(tempReply.indexOf("=")+1,tempReply.length());

                  serverResults[2*i]=""+(i+1)+". "+sRecord;
                  serverResults[2*i+1]=sScore;
               }
               serverResults[6]="--------";
               serverResults[7]=Platform.localize("framework.backCommand");
               recordsParsed = true;
            }
         } catch(Exception ex){}
      }

   /**
    * Handlers set the request flags and run consumes them; fetchStarted and sending mark that the
    * first phase of the request is done.
    */
   boolean sendRequested=false;
   boolean fetchRequested=false;
   boolean fetchStarted=false;
   boolean sending=false;

   private void handleDownloadSelect()
   {
      moveCursor(pendingAction);
      if (pendingAction ==Canvas.FIRE )
      {
         // The back row returns to the share list with its row 1 selected; any hill row stores the
         // hill and asks run to fetch its results.
         if(cursor==menuItems.length-1)
         {
            openMenu( STATE_SHARE,true, shareItems, shareEnabled ,1);
         }
   //pobieranie zakresu tabeli
         else
         {
            selected=cursor;
            fetchRequested=true;
            fetchStarted=false;
         }
      }
      clampScroll();
   }

   private void handleResultsSelect()
   {
      moveCursor(pendingAction);
      // FIRE on any row, back included, returns to the hill list at the top.
      if (pendingAction ==Canvas.FIRE )
      {
         if(cursor==menuItems.length-1)
         {
            openMenu( STATE_DOWNLOAD,true, hillNames, null,0);
         }
         else
         {
            openMenu( STATE_DOWNLOAD,true, hillNames, null,0);
         }
      }
      clampScroll();
   }

   private void handleTrainingSelect()
   {
      moveCursor(pendingAction);
      if (pendingAction ==Canvas.FIRE )
      {
         // The back row returns to the main menu on the Training row; a hill row starts training
         // on that hill index.
         if(cursor==menuItems.length-1)
         {
            showMenu(STATE_TRAINING);
         } else {
            game.jumpCanvas.startCompetition(true, cursor, 0, null);
            game.display.setCurrent(game.jumpCanvas);
         }
      }
      clampScroll();
   }



   private void handleSettingsSelect()
   {
      moveCursor(pendingAction);
      if (pendingAction ==Canvas.FIRE )
      {
         // Rows 0 to 2 toggle their flag, which is the setting itself, and pass the new value to
         // Platform; row 3 goes back to the Settings row.
         if(cursor==0)
         {
            itemEnabled[cursor]=!itemEnabled[cursor];
            Platform.soundEnabled=itemEnabled[cursor];
            Platform.playSound();

         } else if(cursor==1){
            itemEnabled[cursor]=!itemEnabled[cursor];
            Platform.vibrationEnabled=itemEnabled[cursor];
         }else if(cursor==2)
         {
            itemEnabled[cursor]=!itemEnabled[cursor];
            Platform.lightsOn=itemEnabled[cursor];
            Platform.updateLights();
         }
         else if(cursor==3)
         {
            showMenu(STATE_SETTINGS);
         }
      }
      clampScroll();
   }


   private void handleDifficultySelect()
   {
      moveCursor(pendingAction);
      if (pendingAction ==Canvas.FIRE )
      {
         // Moves the single marked flag: with skillLevel 1 and cursor 2, flag 0 is cleared,
         // skillLevel becomes 3 and flag 2 is set. The back flag at index 3 is untouched.
         if(cursor<3)
         {
            difficultyEnabled[skillLevel-1]=false;
            skillLevel=(byte)(1+cursor);
            difficultyEnabled[skillLevel-1]=true;
         }
         else if(cursor==3)
         {
            showMenu(STATE_DIFFICULTY);
         }
      }
      clampScroll();
   }

   private void handleNameSelect()
   {
      moveCursor(pendingAction);
      if (pendingAction ==Canvas.FIRE )
      {
         // Rows 0 to 7 open the editor with a copy of that name and remember the row in editIndex;
         // row 8 goes back to the Players row.
         if(cursor<8){
            softKeyState=0;
            screenState=STATE_NAME_EDIT;
            editIndex=(byte)cursor;
            playerName=playerNames[cursor];
            nameLength=(byte)playerName.length();
         }else if(cursor==8){
            showMenu(STATE_NAME);
         }
      }
      clampScroll();
   }

   private void handleAboutScroll()
   {
      // Credits scroll the window without moving the cursor and stop at either end. FIRE opens the
      // main menu on the Settings row and moves down one, leaving the cursor on row 9, About.
      switch (pendingAction) {
         case Canvas.UP: {
            if (scrollTop != 0) {
               scrollTop--;
            }
            break;
         }
         case Canvas.DOWN: {
            if (scrollTop + visibleRows != menuItems.length) {
               scrollTop++;
            }
            break;
         }
         case Canvas.FIRE: {
            showMenu(STATE_SETTINGS);
            moveCursor(DOWN);
            clampScroll();
            break;
         }
      }
   }



   private void handleHelpScroll()
   {
      // Same scrolling as the credits; FIRE goes back to the Help row.
      switch (pendingAction) {
         case Canvas.UP: {
            if (scrollTop != 0) {
               scrollTop--;
            }
            break;
         }
         case Canvas.DOWN: {
            if (scrollTop + visibleRows != menuItems.length) {
               scrollTop++;
            }
            break;
         }
         case Canvas.FIRE: {
            showMenu(STATE_HELP);
            break;
         }
      }
   }

   private void handleLevelToggle()
   {
      moveCursor(pendingAction);
      if (pendingAction ==Canvas.FIRE )
      {
         // Flips the old and the new level flag, so one level stays marked: with levelIndex 1 and
         // cursor 4, flag 0 goes false, flag 4 true and levelIndex becomes 5. Choosing the current
         // level flips the same flag twice, leaving it set.
         if(cursor<8)
         {
            itemEnabled[levelIndex-1]=!itemEnabled[levelIndex-1];
            itemEnabled[cursor]=!itemEnabled[cursor];
            levelIndex=cursor+1;
         }else if(cursor==8){
            showMenu( STATE_LEVEL);
         }
      }
      clampScroll();
   }

   /**
    * Navigation for the share screen. It has its own rules instead of moveCursor: DOWN does not
    * wrap while hints are shown. Past index 3 hints turn off, because those rows are informational
    * text. FIRE on 0 opens the record viewer, on 1 the send picker, on 2 the hill list for
    * downloading results, and anything else returns to the main menu.
    */
   private void handleShareSelect()
   {
      if (pendingAction ==Canvas.UP) {
         if(showHints)
         {
            if (cursor != 0)
            {
               cursor--;
               arrowFrame = 0;
            }
            else
            {
               cursor = menuItems.length - 1;
               arrowFrame = 0;
            }
         } else {
            // With selectors off, UP scrolls the text rows and the cursor follows the top visible
            // row.
            if (scrollTop != 0) scrollTop--;
            cursor=scrollTop;
         }
      } else if (pendingAction==Canvas.DOWN) {
         if(showHints)
         {
            if (cursor != menuItems.length - 1)
            {
               cursor++;
               arrowFrame = 0;
            }
         }
         else
         {

            // With selectors off, DOWN scrolls and the cursor follows the bottom visible row; at
            // the end it jumps back to row 0.
            if (scrollTop +visibleRows != menuItems.length) {
               scrollTop++;
               cursor=scrollTop+visibleRows-1;
            } else
            {
               cursor = 0;
               arrowFrame = 0;
            }
         }
      }
      // Decided after moving, so rows 4 to 7 are shown as text without selectors.
      if(cursor>3) showHints=false;
      else showHints=true;
      if (pendingAction==Canvas.FIRE)
      {
         if(cursor==0)
         {
            // Opens the record viewer at the first hill; paint and the records case in
            // handlePendingAction then take over.
            screenState=STATE_RECORDS;
            headerText=Platform.localize("REKORDY");
            recordIndex=0;
         }
         else if(cursor==1)
         {
            headerText=Platform.localize("Ktoraskocznia");
            recordIndex=0;
            screenState=STATE_SEND;

         }
         else if(cursor==2)
            openMenu(STATE_DOWNLOAD, true, hillNames, null, 0);
         else if(cursor>=3)
         {
            // Back, and any text row, return to the main menu on the share row.
            showMenu(STATE_SHARE );
         }

      }
      clampScroll();
   }
      //option chosen while editing a nick: 0 edit, 1 back, 2 select
      int softKeyState=0;
      /**
       * nameLength tracks playerName's length; appends stop once it reaches maxNameLength.
       */
      byte nameLength, maxNameLength=9;
      /**
       * The highlighted character is charTable[charTableOffset+2]. At offset 0 it is a filler ".";
       * RIGHT to offset 1 highlights "-", which deletes instead of appending.
       */
      String[] charTable={".",".",".", "-", "_", "a","A", "b","B", "c","C", "d","D", "e","E", "f","F", "g" ,"G", "h","H",
                               "i","I", "j","J", "k","K", "l" ,"L", "m","M",
                               "n","N", "o" ,"O","p","P", "r" ,"R", "s" ,"S",
                               "t" ,"T","u" ,"U"  ,"w" ,"W", "x"   ,"X","y","Y", "z" ,"Z",
                               "@",
                               "+","-",
                               ".",".",".",};
      /**
       * First of the five characters drawn; it runs from 0 up to charTable.length-7.
       */
      byte charTableOffset=0;
      byte visibleCharCount=5;
      byte charTableLimit=41;
      byte textLineY=40;
      /**
       * Text being edited; the player-name and nick editors both work on it.
       */
      String playerName =new String(Platform.localize("WYNIKI"));
      int spareCounter;
      /**
       * Player row being edited, written back on select.
       */
      byte editIndex=0;
   public boolean recordsParsed;
   public byte skillLevel=1;
   public boolean gameInProgress=false;
   public boolean autoFocus=true;

   /**
    * UP and DOWN cycle the soft-key choice 0, 1, 2 in opposite directions. FIRE in edit mode
    * appends the highlighted character, up to 9, or deletes the last one when the highlight is
    * "-". Moving along the strip and the numeric shortcuts work only in edit mode.
    */
   public void handleNameEdit()
   {
      if (pendingAction==Canvas.UP)
      {
         if(softKeyState<2)
            softKeyState++;
         else softKeyState=0;
      }
      else if (pendingAction==Canvas.DOWN)
      {
         if(softKeyState>0)
            softKeyState--;
         else softKeyState=2;
      }
      else if(pendingAction==Canvas.FIRE)
      {
         if(softKeyState==0)
         {
            //the "-" entry deletes the last character
            if(nameLength<maxNameLength && charTable[charTableOffset+2]!="-")
            {
               nameLength++;
               playerName += charTable[charTableOffset+2];
            }
            if(nameLength>0 && charTable[charTableOffset+2]=="-")
            {
               nameLength--;
               playerName = playerName.substring(0,nameLength);
            }
         }
         else if(softKeyState==2 || softKeyState==1) {}
      }
      if(softKeyState==0)
      {
         if (pendingAction==Canvas.LEFT)
         {
            if(charTableOffset>0) charTableOffset--;
         }
         else if (pendingAction==Canvas.RIGHT)
         {
            // RIGHT stops when the offset reaches charTable.length-7.
            if(charTableOffset<charTable.length-6-1) charTableOffset++;
         }
         else if(lastKeyCode==Canvas.KEY_NUM1)
         {
            if(charTableOffset>5-1)charTableOffset-=5;
            else charTableOffset=0;
         }
         else if(lastKeyCode==Canvas.KEY_NUM3)
         {
            // Key 3 jumps forward five characters, capped at length-7: from offset 45 it goes to
            // 50, from 47 or more straight to the cap.
            if(charTableOffset <charTable.length -12) charTableOffset+=5;
            else charTableOffset = (byte) (charTable.length - 6-1);
         }
         else if(lastKeyCode==Canvas.KEY_NUM7)
         {
            // Key 7 deletes the last character.
            if(nameLength>0){
               nameLength--;
               playerName = playerName.substring(0,nameLength);
            }
         }
      }
   }

   /**
       * This function is called when a user navigates UP/DOWN thus changing the value
       * of "cursor", wrapping around at both ends.
       */
      public void moveCursor(int uOD) {
         // Wraps at both ends: with 11 items, UP from row 0 goes to row 10 and DOWN from row 10 to
         // row 0. Each move resets arrowFrame so the selectors start next to the text. Other
         // actions leave the cursor alone.
         if (uOD==UP) {
            if (cursor != 0) {
               cursor--;
               arrowFrame = 0;
            }
            else {
               cursor = menuItems.length - 1;

               arrowFrame = 0;
            }
         }
         else if (uOD==DOWN) {
            if(cursor != menuItems.length-1)
            {
               cursor++;
               arrowFrame=0;
            } else
            {
               cursor=0;
               arrowFrame=0;
            }
         }

      }
      private String headerText=Platform.localize("REKORDY");
      public static final String POINTS_LABEL=Platform.localize("Punkty");
      public static final String SEND_LABEL=Platform.localize("[ Wyslij ]");
      /**
       * Index into the hills shown on the record screens; the last value is the back slot.
       */
      private int recordIndex = 0;
      /**
       * Parallel per-hill arrays; scores hold half points.
       */
      private String scoreNames[];
      private int scores[]=null;

   public static final int ANCHOR_START = 0;
   public static final int ANCHOR_CENTER = 1;
   public static final int ANCHOR_END = 2;

   /**
    * In training the hill index is roundIndex, in a championship currentHill; the matching stored
    * score is returned.
    */
   public int currentRecord()
   {
      if(game.jumpCanvas.isTraining)
         return scores[game.jumpCanvas.roundIndex];
      else return scores[game.jumpCanvas.currentHill];
   }

   public boolean recordScore(int score)
   {
      int pass;
      String record;
      if (game.jumpCanvas.isTraining)
      {
         // In training the hill index is the round index and the holder is always the first player
         // name; in a championship the hill is currentHill and the holder is the active
         // competitor.
         pass=game.jumpCanvas.roundIndex;
         record=new String(playerNames[0]);
      }
      else
      {
         pass=game.jumpCanvas.currentHill;
         record=game.jumpCanvas.competition.names[game.
            jumpCanvas.competition.nameIndex];
      }
      // Only a strictly higher score replaces the record: with 240 stored, 240 returns false and
      // 241 returns true.
      if(score>scores[pass])
      {
         scores[pass]=score;
         scoreNames[pass]=record;
         return true;
      }
      else
         return false;
   }

      /**
       * Restores state in the exact order saveData writes it: level, eight names, score count,
       * scores, holder names, resume flag, difficulty, then the three settings. No stored record
       * returns false. Any exception, such as truncated data or a score count above the table
       * size, also returns false, leaving already assigned fields changed.
       */
      public boolean loadSave() {
         byte[] dataArray;
         dataArray=game.loadRecord(SkokiDeLux.RECORD_NAME);
         if (dataArray!=null) {
            ByteArrayInputStream bais=new ByteArrayInputStream(dataArray);
            DataInputStream dis=new DataInputStream(bais);
            try{
            //LEVEL
               this.levelIndex=dis.readInt();
               // Moves the level mark from the default first entry to the saved level.
               levelEnabled[0]=false;
               levelEnabled[levelIndex-1]=true;
               //FILL IN PLAYER NAMES
               for(int i =0;i<8;i++)
               {
                  // Each name is a length byte followed by that many chars.
                  byte temp=dis.readByte();
                  char cArray[] = new char[temp];

                  for (int j=0;j<temp;j++) {
                     cArray[j]=dis.readChar();
                  }
                  playerNames[i]=null;
                  playerNames[i]=new String(cArray);
                  cArray=null;
               }
               //RECORDS
               byte length=dis.readByte();
               for(int i =0;i<length;i++)
                  scores[i]=dis.readInt();
               for(int i =0;i<length;i++)
               {
                  byte temp=dis.readByte();
                  char cArray[] = new char[temp];
                  for (int j=0;j<temp;j++) {
                     cArray[j]=dis.readChar();
                  }
                  scoreNames[i]=null;
                  scoreNames[i]=new String(cArray);
                  cArray=null;
               }
               //saved championship can be continued from the main menu
               if (dis.readBoolean()) {
                  mainMenuEnabled[0]=true;
                  resumeMode=RESUME_SAVED;
               }
               skillLevel = dis.readByte();
               // Same move of the difficulty mark from the default first entry to the saved one.
               difficultyEnabled[0]=false;
               difficultyEnabled[skillLevel-1]=true;

               // Each setting is stored both in its menu flag and in Platform, then the lights are
               // applied.
               Platform.soundEnabled=settingsEnabled[0]=dis.readBoolean();
               Platform.vibrationEnabled=settingsEnabled[1]=dis.readBoolean();
               Platform.lightsOn=settingsEnabled[2]=dis.readBoolean();
               Platform.updateLights();
            return true;
            } catch (Exception ex){
               return false;
            }
         }
         else
            return false;
      }

   /**
    * Writes the state in the order loadSave reads it, into a stream the caller owns. Lengths go
    * out as single bytes and names as two bytes per char, matching readByte and readChar. When
    * completed is true the resume flag is always written as true. Exceptions are printed and not
    * passed on.
    */
   public void saveData(DataOutputStream dos,boolean completed)
   {
      try
      {
         dos.writeInt(levelIndex);
         for(int i =0;i<8;i++)
         {
            dos.writeByte(playerNames[i].length());
            dos.writeChars(playerNames[i]);
         }
         dos.writeByte(scores.length);
         for(int i =0;i<scores.length;i++)
            dos.writeInt(scores[i]);
         for(int i =0;i<scores.length;i++)
         {
            dos.writeByte(scoreNames[i].length());
            dos.writeChars(scoreNames[i]);
         }
         if(!completed) dos.writeBoolean(mainMenuEnabled[0]);
         else dos.writeBoolean(true);

         dos.writeByte(skillLevel);
         dos.writeBoolean(settingsEnabled[0]);
         dos.writeBoolean(settingsEnabled[1]);
         dos.writeBoolean(settingsEnabled[2]);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

}
