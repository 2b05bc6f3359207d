import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started once in MicroEmulator with no window, as the README starts it; keys and
 * commands go in through the emulator's display, as the phone's do.
 */
final class Phone {

    static final int SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;

    interface Check {
        boolean met() throws Exception;
    }

    /**
     * Started once for the whole JVM: every test shares this MIDlet and its state.
     */
    private static SkokiDeLux game;

    static synchronized SkokiDeLux game() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/skoki-delux.jad", "SkokiDeLux"});
            waitFor(60000, () -> MIDletBridge.getCurrentMIDlet() instanceof SkokiDeLux);
            game = (SkokiDeLux) MIDletBridge.getCurrentMIDlet();
            // The canvases are made during the splash; keys sent before it ends would be lost.
            waitFor(20000, () -> game.gameCanvas != null && game.hillCanvas != null && !game.gameCanvas.splash);
        }
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Each key gets a frame of the screen that reads it before the next one comes. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            // A pause after each key gives the screen a frame to read it.
            Thread.sleep(250);
        }
    }

    /** The main menu with the cursor on row, as the game's screens return to it. */
    static void mainMenu(int row) throws Exception {
        SkiJumpCanvas canvas = game().gameCanvas;
        if (current() != canvas) {
            canvas.loadImages();
            display().setCurrent(canvas);
            waitFor(5000, () -> current() == canvas);
        }
        canvas.showMenu(row);
        // Gives the menu a frame to draw before keys follow.
        Thread.sleep(300);
    }

    static void waitFor(long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.met()) {
            // The check always runs at least once before the time limit applies.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields of the runtime class itself, not of its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** stubs/ScoreServer.java on the descriptor's address, 127.0.0.1:8080, once it listens there. */
    static Process startServer() throws Exception {
        File log = new File("target/score-server.log");
        // The server runs from its single source file.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "8080")
                .redirectErrorStream(true).redirectOutput(log).start();
        waitFor(60000, () -> {
            // A server that has died fails the test with its log.
            if (!server.isAlive()) {
                throw new AssertionError(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
            }
            return new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("ScoreServer on");
        });
        return server;
    }
}
