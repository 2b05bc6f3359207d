import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** One test a job of the game, played with the phone's keys from the main menu. */
public class JobsTest {

    /**
     * Phone's emulator key codes, aliased so the key sequences below read as phone keys.
     */
    static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT;

    /**
     * Reads the private screenState by reflection; NO_STATE is the value the canvas holds once a
     * submenu has been left for the main menu list.
     */
    static int state(SkiJumpCanvas canvas) throws Exception {
        return (Integer) Phone.field(canvas, "screenState");
    }

    /** UP wraps to the list's last row, Powrót, and FIRE on it goes back. */
    static void backToTheMainMenu(SkiJumpCanvas canvas) throws Exception {
        Phone.press(UP, FIRE);
        assertEquals(SkiJumpCanvas.NO_STATE, state(canvas));
    }

    /** The form's command Wyślij, and its answer on the form. */
    static void sendFromTheForm(SkokiDeLux game) throws Exception {
        // Fires the send command on the form directly. The game clears sending once its request
        // has finished, so sent and statusItem are only read after the ten-second wait.
        game.commandAction(game.sendCommand, game.form);
        Phone.waitFor(10000, () -> !game.sending);
    }

    static void waitForGreen(JumpCanvas start) throws Exception {
        // The start screen counts as green once it is current and its frameCounter has reached 0,
        // and only then do the tests press FIRE to go onto the hill.
        Phone.waitFor(10000, () -> Phone.current() == start && (Integer) Phone.field(start, "frameCounter") == 0);
    }

    /** Charge on the in-run, take off at the edge with the bar full, telemark just before the landing. */
    static void jump(SkiJumpCanvas2 hill) throws Exception {
        // FIRE is pressed with no release 66 positions before the takeoff edge, so the charge
        // builds while it is held.
        Phone.waitFor(60000, () -> hill.posX >= hill.jumpStart - 66);
        Phone.display().keyPressed(FIRE);
        // Releases once within 8 of the edge with takeoffCharge at or below -600000, or at the
        // latest 3 past the edge, so a charge that never gets that low still takes off.
        Phone.waitFor(60000, () -> hill.posX >= hill.jumpStart - 8 && hill.takeoffCharge <= -600000 || hill.posX >= hill.jumpStart + 3);
        Phone.display().keyReleased(FIRE);
        // Telemark condition: flying, past jumpStart + kPoint in x, and no more than 8 above the
        // ground, the ground height being heightMap at the skier's posX.
        Phone.waitFor(60000, () -> hill.jumpState == SkiJumpCanvas2.STATE_FLYING && hill.posX > hill.jumpStart + hill.kPoint
                && hill.heightMap[hill.posX] - hill.posY <= 8);
        Phone.press(FIRE);
        Phone.waitFor(60000, () -> hill.gameEnded);
    }

    @Test
    public void startShowsTheTitleThenTheElevenRowMenu() throws Exception {
        SkokiDeLux game = Phone.game();
        // Phone.game returns only after the splash has ended, and by then the canvas is expected
        // to hold no title image.
        assertNull(game.gameCanvas.titleImage);
        Phone.mainMenu(1);
        String[] rows = (String[]) Phone.field(game.gameCanvas, "menuItems");
        assertEquals(11, rows.length);
        assertEquals("Trening", rows[1]);
        assertEquals("Wyjdź", rows[10]);
        assertSame(game.gameCanvas, Phone.current());
    }

    @Test
    public void trainingJumpLandsWithADistanceAndARecord() throws Exception {
        SkokiDeLux game = Phone.game();
        Phone.mainMenu(1);
        // From the Trening row, two FIREs reach the start screen in training mode.
        Phone.press(FIRE, FIRE);
        JumpCanvas start = game.jumpCanvas;
        assertTrue(start.isTraining);
        waitForGreen(start);
        Phone.press(FIRE);
        SkiJumpCanvas2 hill = game.hillCanvas;
        Phone.waitFor(5000, () -> Phone.current() == hill);
        jump(hill);
        int distance = (Integer) Phone.field(hill, "distanceMeters");
        assertFalse("crashed at " + distance, hill.crashed);
        // The landing must be beyond 90 (2 * 45) in distanceMeters; the same factor of 2 appears
        // in RulesTest's distance bounds.
        assertTrue("landed at " + distance, distance > 2 * 45);
        assertEquals(distance, game.gameCanvas.currentRecord());
        Phone.press(FIRE);
        Phone.waitFor(5000, () -> Phone.current() == start);
        // SOFT_RIGHT on the start screen is the way back to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(5000, () -> Phone.current() == game.gameCanvas);
    }

    @Test
    public void championshipPlaysEightHillsOfThreeSeriesToTheWorldCup() throws Exception {
        SkokiDeLux game = Phone.game();
        Phone.mainMenu(2);
        Phone.press(FIRE);
        JumpCanvas start = game.jumpCanvas;
        League league = start.competition;
        // levelIndex is the player count that the number-of-players menu sets, and the league
        // takes it as its inputCount.
        assertEquals(game.gameCanvas.levelIndex, league.inputCount);
        Phone.waitFor(5000, () -> Phone.current() == start);
        // series[hill][phase] marks each hill and phase at which a jump was started; phases index
        // the inner array.
        boolean[][] series = new boolean[8][4];
        int tables = 0, worldCups = 0, skipped = 0;
        // Runs while the start screen stays current, with 500 steps as a bound so that a screen
        // which never changes ends the loop.
        for (int guard = 0; Phone.current() == start && guard < 500; guard++) {
            // The last screen of the championship: FIRE leaves it and the loop ends.
            if (start.finalScreen && !start.finished) {
                Phone.press(FIRE);
                break;
            }
            // Result screens just take FIRE. Each scores table adds to tables and each finished
            // cup standing to worldCups, and a standing must have player 0 at least level with
            // player 1 on cup points.
            if (start.showingResult || start.showingScores || start.finished) {
                if (!start.showingResult) {
                    tables += start.showingScores ? 1 : 0;
                    worldCups += start.showingScores ? 0 : 1;
                    assertTrue(start.showingScores || league.players[0].cupPoints >= league.players[1].cupPoints);
                }
                Phone.press(FIRE);
                continue;
            }
            waitForGreen(start);
            series[league.roundCounter][league.phase] = true;
            // finishJump ends an active player's jump at once without steering it. A player who is
            // not active has the turn passed with FIRE, and that is counted as skipped.
            if (league.isCurrentActive()) {
                Phone.press(FIRE);
                Phone.waitFor(5000, () -> Phone.current() == game.hillCanvas);
                game.hillCanvas.finishJump();
            } else {
                skipped++;
                Phone.press(FIRE);
            }
            Phone.waitFor(5000, () -> Phone.current() == start);
        }
        Phone.waitFor(5000, () -> Phone.current() == game.gameCanvas);
        for (boolean[] hill : series) {
            assertTrue(hill[League.phaseFirst] && hill[League.phaseSecond] && hill[League.phaseThird]);
        }
        // 24 tables is 8 hills of 3 series, and there is one World Cup standing per hill.
        assertEquals(24, tables);
        assertEquals(8, worldCups);
        assertTrue(skipped > 0);
        int sum = 0;
        for (Jumper jumper : league.players) {
            sum += jumper.cupPoints;
        }
        // The top ten on each hill get 100, 80, 60, 50, 45, 40, 36, 32, 29 and 26 cup points, 498
        // per hill, so 8 hills give 3984 across all players.
        assertEquals(8 * (100 + 80 + 60 + 50 + 45 + 40 + 36 + 32 + 29 + 26), sum);
        assertFalse(game.gameCanvas.gameInProgress);
    }

    @Test
    public void continueResumesTheJumpAndTheSavedChampionship() throws Exception {
        SkokiDeLux game = Phone.game();
        SkiJumpCanvas canvas = game.gameCanvas;
        Phone.mainMenu(1);
        Phone.press(FIRE, FIRE);
        waitForGreen(game.jumpCanvas);
        Phone.press(FIRE);
        SkiJumpCanvas2 hill = game.hillCanvas;
        // Leaves the training run partway down the in-run, once posX passes 20, so that the jump
        // has something to resume.
        Phone.waitFor(30000, () -> Phone.current() == hill && hill.posX > 20);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(5000, () -> Phone.current() == canvas);
        // With row 0 enabled, FIRE from the main menu is expected to bring back the hill, already
        // past STATE_READY.
        assertTrue(canvas.mainMenuEnabled[0]);
        Phone.press(FIRE);
        Phone.waitFor(5000, () -> Phone.current() == hill && hill.gameState != SkiJumpCanvas2.STATE_READY);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(5000, () -> Phone.current() == canvas);
        Phone.mainMenu(2);
        Phone.press(FIRE);
        JumpCanvas start = game.jumpCanvas;
        waitForGreen(start);
        Phone.press(FIRE);
        Phone.waitFor(5000, () -> Phone.current() == game.hillCanvas);
        game.hillCanvas.finishJump();
        Phone.press(FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(5000, () -> Phone.current() == canvas);
        // These values are captured before the reload so the league shown after it can be compared
        // with them.
        String name = start.competition.names[0];
        int phase = start.competition.phase, next = start.competition.nameIndex;
        // the next start: tables, the save, the menu
        canvas.loadTables();
        assertTrue(canvas.loadSave());
        canvas.resetMenu();
        assertTrue(canvas.mainMenuEnabled[0]);
        Phone.press(FIRE);
        Phone.waitFor(5000, () -> Phone.current() == game.jumpCanvas);
        League league = game.jumpCanvas.competition;
        assertEquals(name, league.names[0]);
        assertEquals(phase, league.phase);
        assertEquals(next, league.nameIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(5000, () -> Phone.current() == canvas);
    }

    @Test
    public void recordsOnThePhoneShowEachHillsBest() throws Exception {
        // Seeds a record of 171 by Ala on the first hill straight into the private tables.
        SkiJumpCanvas canvas = Phone.game().gameCanvas;
        ((int[]) Phone.field(canvas, "scores"))[0] = 171;
        ((String[]) Phone.field(canvas, "scoreNames"))[0] = "Ala";
        Phone.mainMenu(4);
        Phone.press(FIRE, FIRE);
        assertEquals(SkiJumpCanvas.STATE_RECORDS, state(canvas));
        assertEquals("REKORDY", Phone.field(canvas, "headerText"));
        assertEquals(0, Phone.field(canvas, "recordIndex"));
        // Draws the records screen onto an offscreen 176x220 image, so paint runs with the seeded
        // record in place.
        canvas.paint(Image.createImage(176, 220).getGraphics());
        Phone.press(DOWN);
        assertEquals(1, Phone.field(canvas, "recordIndex"));
        Phone.press(FIRE);
        assertEquals(SkiJumpCanvas.STATE_SHARE, state(canvas));
        // The cursor is expected back on row 0 after these keys, and it is read after a repaint.
        Phone.press(DOWN, DOWN, DOWN, DOWN, UP);
        canvas.paint(Image.createImage(176, 220).getGraphics());
        assertEquals(0, Phone.field(canvas, "cursor"));
        Phone.press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(SkiJumpCanvas.NO_STATE, state(canvas));
    }

    @Test
    public void sendingARecordReachesTheServerOrSaysItWasNotSent() throws Exception {
        SkokiDeLux game = Phone.game();
        SkiJumpCanvas canvas = game.gameCanvas;
        ((int[]) Phone.field(canvas, "scores"))[0] = 171;
        ((String[]) Phone.field(canvas, "scoreNames"))[0] = "Ala";
        Process server = Phone.startServer();
        try {
            Phone.mainMenu(4);
            Phone.press(FIRE, DOWN, FIRE, FIRE);
            assertEquals(SkiJumpCanvas.STATE_NICK_EDIT, state(canvas));
            // Steps with UP until softKeyState is 2, and FIRE there opens the send form.
            while (canvas.softKeyState != 2) {
                Phone.press(UP);
            }
            Phone.press(FIRE);
            Phone.waitFor(5000, () -> Phone.current() == game.form);
            sendFromTheForm(game);
            assertTrue(game.sent);
            assertEquals("WYSŁANO", game.statusItem.getText());
            // Asks the server for the hill's list directly, and the reply must hold Ala with 85.
            String best = game.fetchUrl(game.getAppProperty("Skoki-Server") + "/gamma/req?GMRR/R/0/Skoki2_Karpacz_K85/1/0/R");
            assertTrue(best, best.contains("=Ala=85="));
        } finally {
            server.destroy();
            server.waitFor();
        }
        // Binds the same port as ScoreServer, which is free once that process has been destroyed
        // and waited for. It declares 6 bytes and sends "IN", then after 300 ms "F=OK", so the
        // game has to read a reply that arrives in two parts.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("IN".getBytes());
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write("F=OK".getBytes());
            exchange.close();
        });
        slow.start();
        try {
            sendFromTheForm(game);
            assertTrue(game.sent);
        } finally {
            slow.stop(0);
        }
        // Nothing listens now, so the send must fail, the form must show NIE WYSŁANO and fetchUrl
        // must return null.
        sendFromTheForm(game);
        assertFalse(game.sent);
        assertEquals("NIE WYSŁANO", game.statusItem.getText());
        assertNull(game.fetchUrl(game.url));
        // Back from the form returns to the share screen only once sendRequested has cleared.
        game.commandAction(game.backCommand, game.form);
        Phone.waitFor(5000, () -> Phone.current() == canvas && !canvas.sendRequested);
        assertEquals(SkiJumpCanvas.STATE_SHARE, state(canvas));
    }

    @Test
    public void downloadingAHillsBestResultsListsThem() throws Exception {
        SkokiDeLux game = Phone.game();
        SkiJumpCanvas canvas = game.gameCanvas;
        Process server = Phone.startServer();
        try {
            // Puts Ola's 99 on Kuusamo K95 into the server before the game asks for that hill's
            // results.
            String sent = game.fetchUrl(game.getAppProperty("Skoki-Server") + "/gamma/req?MAX/R/Ola/Skoki2_Kuusamo_K95/99");
            assertTrue(sent, sent.startsWith("INF"));
            Phone.mainMenu(4);
            Phone.press(FIRE, DOWN, DOWN, FIRE);
            assertEquals(SkiJumpCanvas.STATE_DOWNLOAD, state(canvas));
            Phone.press(DOWN, FIRE);
            Phone.waitFor(5000, () -> Phone.current() == game.form);
            sendFromTheForm(game);
            assertTrue(game.sent);
            game.commandAction(game.backCommand, game.form);
            // Back from a successful download lands on STATE_SERVER_RESULTS, where row 0 holds the
            // rank and name and row 1 the score.
            Phone.waitFor(5000, () -> Phone.current() == canvas && state(canvas) == SkiJumpCanvas.STATE_SERVER_RESULTS);
            assertEquals("1. Ola", canvas.serverResults[0]);
            assertEquals("99", canvas.serverResults[1]);
            Phone.press(FIRE);
            assertEquals(SkiJumpCanvas.STATE_DOWNLOAD, state(canvas));
        } finally {
            server.destroy();
            server.waitFor();
        }
        // With the server gone, the same row sends again and fails, and back then returns to
        // STATE_DOWNLOAD instead of the results.
        Phone.press(FIRE);
        Phone.waitFor(5000, () -> Phone.current() == game.form);
        sendFromTheForm(game);
        game.commandAction(game.backCommand, game.form);
        Phone.waitFor(5000, () -> Phone.current() == canvas && !canvas.fetchRequested);
        assertEquals(SkiJumpCanvas.STATE_DOWNLOAD, state(canvas));
    }

    @Test
    public void numberOfPlayersIsChosenFromOneToEight() throws Exception {
        SkiJumpCanvas canvas = Phone.game().gameCanvas;
        Phone.mainMenu(5);
        Phone.press(FIRE);
        assertEquals(SkiJumpCanvas.STATE_LEVEL, state(canvas));
        while ((Integer) Phone.field(canvas, "cursor") != 2) {
            Phone.press(DOWN);
        }
        // FIRE on cursor row 2 gives levelIndex 3, and on row 0 gives 1, so the count is the row
        // plus one.
        Phone.press(FIRE);
        assertEquals(3, canvas.levelIndex);
        Phone.press(UP, UP, FIRE);
        assertEquals(1, canvas.levelIndex);
        backToTheMainMenu(canvas);
    }

    @Test
    public void playerNamesAreEditedInTheNickEditor() throws Exception {
        SkiJumpCanvas canvas = Phone.game().gameCanvas;
        canvas.playerNames[0] = "Gracz_1";
        Phone.mainMenu(6);
        Phone.press(FIRE, FIRE);
        assertEquals(SkiJumpCanvas.STATE_NAME_EDIT, state(canvas));
        // These keys are expected to turn the name's last character into 'a' and to return to
        // STATE_NAME.
        Phone.press('7', RIGHT, RIGHT, RIGHT, FIRE, UP, UP, FIRE);
        assertEquals("Gracz_a", canvas.playerNames[0]);
        assertEquals(SkiJumpCanvas.STATE_NAME, state(canvas));
        // Puts the default name back for the tests that follow.
        canvas.playerNames[0] = "Gracz_1";
        backToTheMainMenu(canvas);
    }

    @Test
    public void difficultySetsTheSkillLevel() throws Exception {
        SkiJumpCanvas canvas = Phone.game().gameCanvas;
        Phone.mainMenu(7);
        // As with players, skillLevel is the chosen row plus one.
        Phone.press(FIRE, DOWN, DOWN, FIRE);
        assertEquals(3, canvas.skillLevel);
        Phone.press(UP, UP, FIRE);
        assertEquals(1, canvas.skillLevel);
        backToTheMainMenu(canvas);
    }

    @Test
    public void settingsSwitchSoundVibrationAndLight() throws Exception {
        SkiJumpCanvas canvas = Phone.game().gameCanvas;
        Phone.mainMenu(8);
        // Turns off, in order, the three rows of sound, vibration and light, which must all have
        // started on. Both the Platform flags and the canvas's settingsEnabled must follow.
        Phone.press(FIRE, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertFalse(Platform.soundEnabled || Platform.vibrationEnabled || Platform.lightsOn);
        assertFalse(canvas.settingsEnabled[0] || canvas.settingsEnabled[1] || canvas.settingsEnabled[2]);
        // Turns the rows back on from the bottom up, leaving all three on for later tests.
        Phone.press(FIRE, UP, FIRE, UP, FIRE);
        assertTrue(Platform.soundEnabled && Platform.vibrationEnabled && Platform.lightsOn);
        backToTheMainMenu(canvas);
    }

    @Test
    public void instructionsAndAboutScrollAndGoBack() throws Exception {
        SkiJumpCanvas canvas = Phone.game().gameCanvas;
        Phone.mainMenu(3);
        // DOWN scrolls the text one line, taking scrollTop from 0 to 1.
        Phone.press(FIRE, DOWN);
        assertEquals(SkiJumpCanvas.STATE_HELP, state(canvas));
        assertEquals(1, Phone.field(canvas, "scrollTop"));
        Phone.press(FIRE);
        assertEquals(SkiJumpCanvas.NO_STATE, state(canvas));
        Phone.mainMenu(9);
        Phone.press(FIRE, DOWN);
        assertEquals(SkiJumpCanvas.STATE_ABOUT, state(canvas));
        assertEquals(1, Phone.field(canvas, "scrollTop"));
        Phone.press(FIRE);
        assertEquals(SkiJumpCanvas.NO_STATE, state(canvas));
    }

    @Test
    public void everythingSavedAtExitComesBackAtTheNextStart() throws Exception {
        SkokiDeLux game = Phone.game();
        SkiJumpCanvas canvas = game.gameCanvas;
        // Changes one value in each part that is saved, then saves and loads as at a new start.
        canvas.levelIndex = 4;
        canvas.playerNames[2] = "Ola";
        ((int[]) Phone.field(canvas, "scores"))[3] = 240;
        ((String[]) Phone.field(canvas, "scoreNames"))[3] = "Ala";
        canvas.skillLevel = 3;
        canvas.settingsEnabled[1] = false;
        canvas.mainMenuEnabled[0] = false;
        game.saveState(false);
        canvas.loadTables();
        assertTrue(canvas.loadSave());
        assertEquals(4, canvas.levelIndex);
        assertEquals("Ola", canvas.playerNames[2]);
        assertEquals(240, ((int[]) Phone.field(canvas, "scores"))[3]);
        assertEquals("Ala", ((String[]) Phone.field(canvas, "scoreNames"))[3]);
        assertEquals(3, canvas.skillLevel);
        assertFalse(canvas.settingsEnabled[1] || Platform.vibrationEnabled);
        assertFalse(canvas.mainMenuEnabled[0]);
        // Reloads and saves again and turns vibration back on in Platform for the tests that
        // follow.
        canvas.loadTables();
        game.saveState(false);
        Platform.vibrationEnabled = true;
    }

    @Test
    public void everyTextTheCodeAsksForIsInLocaleBin() throws Exception {
        Phone.game();
        Set<String> keys = new TreeSet<String>();
        // Collects every literal key passed to localize in the files directly under src/main/java;
        // the TreeSet keeps each key once.
        Pattern localize = Pattern.compile("localize\\(\"([^\"]+)\"\\)");
        for (File source : new File("src/main/java").listFiles()) {
            Matcher m = localize.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            while (m.find()) {
                keys.add(m.group(1));
            }
        }
        assertEquals(48, keys.size());
        // locale.bin as a packed jar hands it on, a few bytes a read
        byte[] bin = Files.readAllBytes(new File("target/classes/locale.bin").toPath());
        byte[] owner = Files.readAllBytes(new File("target/classes/Bonus.class").toPath());
        // This loader has no parent and defines Bonus from its own class bytes, so resources
        // looked up through Bonus come from getResourceAsStream here. That stream returns at most
        // 100 bytes per read, so initLocales has to loop until it has all of locale.bin.
        ClassLoader packed = new ClassLoader(null) {
            protected Class<?> findClass(String name) {
                return defineClass(name, owner, 0, owner.length);
            }

            public InputStream getResourceAsStream(String name) {
                return new ByteArrayInputStream(bin) {
                    public synchronized int read(byte[] b, int off, int len) {
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        };
        Platform.initLocales(packed.loadClass("Bonus"), "pl");
        for (String key : keys) {
            assertNotNull(Platform.localize(key));
        }
        // This is the label of the Powrót row that backToTheMainMenu relies on.
        assertEquals("Powrót", Platform.localize("framework.backCommand"));
    }
}
