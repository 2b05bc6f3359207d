/*
 * A MIDlet that starts the ski-jump game canvas, stores game state in two record stores and shows
 * a form from which an HTTP GET to url is sent on a background thread. Pressing the send command
 * only raises the sending flag and shows a waiting status. A SendThread started by startSending
 * polls that flag, calls fetchUrl and judges the reply, either by an "INF" prefix or, when
 * fetchingResults is set, by letting gameCanvas parse the records. It then swaps the status line
 * on the form. The flags sending, sent, itemIndex and itemAdded are shared between the UI thread
 * and that sender thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SkokiDeLux extends MIDlet implements CommandListener {

  public static final String RECORD_NAME = "skoki2dl";
  public static final String RECORD_NAME_B = "skoki2dlB";
   
  public Form form;
  public Command backCommand;
  public String lastResponse;
  public String url;
  public Command sendCommand;
  public boolean sent = false;
  /**
   * Form index of the single status item; it is valid only while itemAdded is true, so the old
   * status can be deleted before a new one is appended.
   */
  public int itemIndex = 0;
  public boolean itemAdded = false;
  /**
   * Selects how SendThread judges a reply: a plain "INF" check when false, or a parse of the reply
   * by gameCanvas when true.
   */
  public boolean fetchingResults = false;
  public boolean newFlag;
  /**
   * Set by the send command and cleared by SendThread once a reply is handled; while it is true,
   * both commands are ignored.
   */
  public boolean sending;
  public SkiJumpCanvas2 hillCanvas;
  public SkiJumpCanvas gameCanvas;
  public JumpCanvas jumpCanvas;
  public Display display;
  StringItem statusItem = null;
  public SendThread sendThread;
  /**
   * Loop condition for SendThread; clearing it lets the thread's run method return after its
   * current pass.
   */
  private boolean running;
  public static final Random random = new Random(System.currentTimeMillis());

  public static final int nextPositiveInt() {
    int value = random.nextInt();

    if (value < 0) {
      // negate negative values
      value = ~value + 1;
    }

    return value;
  }


  public SkokiDeLux() {
    display = Display.getDisplay(this);
    try {
      Platform.initLocales(getClass(), "pl");
    } catch (Exception err) {
      throw new IllegalStateException("locale.bin not found ");
    }
    form = new Form(Platform.localize("WYSLIJ"));
    form.setCommandListener(this);
    backCommand = new Command(Platform.localize("framework.backCommand"), Command.EXIT, 1);
    sendCommand = new Command(Platform.localize("WYSLIJ"), Command.OK, 1);
    form.addCommand(sendCommand);
    form.addCommand(backCommand);
  }


  public void startApp() {
    Platform.lightsOn = true;
    Platform.updateLights();
    gameCanvas = new SkiJumpCanvas(this);
    display.setCurrent(gameCanvas);
    gameCanvas.repaint();
  }


  public void pauseApp() {
    notifyPaused();
  }


  public void destroyApp(boolean unconditional) {
    saveState(false);
    notifyDestroyed();
  }


  /**
   * Writes the canvas data to RECORD_NAME, then writes jumpCanvas's state to RECORD_NAME_B
   * when the first main menu entry is enabled and a game is in progress, or when isSaving is true.
   */
  public void saveState(boolean isSaving) {
    if (gameCanvas != null) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      gameCanvas.saveData(d, isSaving);
      saveRecord(b.toByteArray(), RECORD_NAME);
    }
    ByteArrayOutputStream b2 = new ByteArrayOutputStream();
    DataOutputStream d2 = new DataOutputStream(b2);
    // the second record is also written when the caller forces it
    if (gameCanvas != null && gameCanvas.mainMenuEnabled[0] && gameCanvas.gameInProgress
    || isSaving) {
      // The second record is written only when this branch runs, so a store saved earlier keeps
      // its old contents otherwise.
      jumpCanvas.saveState(d2);
      saveRecord(b2.toByteArray(), RECORD_NAME_B);
    }
  }


  /**
   * Keeps one record per store: the newest record, whose ID is one below getNextRecordID, is
   * deleted before the new bytes are added. Null arguments throw, but any record store failure is
   * silently dropped, so a save can be lost without notice.
   */
  public void saveRecord(byte b[], String name) {
    if (b == null || name == null) {
      throw new NullPointerException("byte = " + b + "name = " + name);
    }
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() != 0) {
        rs.deleteRecord(rs.getNextRecordID() - 1);
      }
      rs.addRecord(b, 0, b.length);
      rs.closeRecordStore();
    }
    catch (Exception err) {
    }
  }


  /**
   * Returns the newest record of the store, or null when the store is empty or any record store
   * call fails. Opening with create set to true means an absent store is created empty and yields
   * null.
   */
  public byte[] loadRecord(String name) {
    byte b[];
    if (name == null) {
      throw new NullPointerException("name = " + name);
    }
    b = null;
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() != 0) {
        b = rs.getRecord(rs.getNextRecordID() - 1);
      }
      rs.closeRecordStore();
    }
    catch (Exception err) {
      b = null;
    }
    return b;
  }


  public void commandAction(Command c, Displayable s) {
    if (c == sendCommand) {
      if (sending) {
        return;
      }
      if (itemAdded) {
        // Removes the previous status line before appending the new one, so the form never holds
        // more than one.
        form.delete(itemIndex);
      }
      statusItem = new StringItem(null, Platform.localize("KW"));
      itemIndex = form.append(statusItem);
      itemAdded = true;
      // The request itself is made by SendThread on its next pass, so startSending must already
      // have been called for anything to be sent.
      sending = true;
    } else {
      if (sending) {
        return;
      }
      // Stopping the loop here ends the sender thread, so the next send session needs a fresh
      // startSending.
      running = false;
      sendThread = null;
      gameCanvas.loadImages();
      display.setCurrent(gameCanvas);
    }
  }


  public void startSending() {
    running = true;
    sendThread = new SendThread(this);
    sendThread.start();
  }
	    

	  private static class SendThread extends Thread {

	    private final SkokiDeLux game;
	    private long startTime;
	    private long lastTime;

	    private SendThread(SkokiDeLux game) {
	      this.game = game;
	    }

	    public synchronized void run() {
	      startTime = System.currentTimeMillis();
	      while (game.running) {
	        lastTime = System.currentTimeMillis();
	        // run the loop at most once every 100 ms
	        if (lastTime - startTime < 100) {
	          try {
	            Thread.sleep(100 - (lastTime - startTime));
	          } catch (InterruptedException err) {
	          }
	        }
	        startTime = System.currentTimeMillis();
	        if (game.sending) {
	          game.sent = false;
	          game.lastResponse = game.fetchUrl( game.url );
	          if (game.lastResponse != null) {
	            if (!game.fetchingResults) {
	              // a successful reply starts with "INF"
	              game.sent =
	                game.lastResponse.startsWith("INF");
	            } else {
	              game.gameCanvas.recordsParsed = false;
	              game.gameCanvas.parseServerReply(game.lastResponse);
	              // Success in results mode means parseServerReply set recordsParsed; it was
	              // cleared just before, so a stale true cannot carry over.
	              game.sent = game.gameCanvas.recordsParsed;
	            }
	          }
	          if (game.sent) {
	            game.statusItem = new StringItem(null, Platform.localize("WYSLANO"));
	          } else {
	            game.statusItem = new StringItem(null, Platform.localize("NIEWYSLANO"));
	          }
	          if (game.itemAdded) {
	            game.form.delete(game.itemIndex);
	          }
	          game.itemIndex = game.form.append(game.statusItem);
	          game.itemAdded = true;
	          // Cleared last, so the back command stays blocked until the status line has been
	          // updated.
	          game.sending = false;
	        }
	      }
	    }
	  }

 
    /**
     * Returns the whole response body, decoded with the platform default charset, or null when the
     * connection cannot be opened or any exception occurs.
     */
    public String fetchUrl(String url) {
        String s = null;
        HttpConnection hc = null;
        InputStream din = null;
        try {
            hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            if (hc == null) {
                return null;
            }
            hc.setRequestMethod("GET");
            if (hc == null) {
                return null;
            }
            din = hc.openInputStream();
            if (din == null) {
                return null;
            }
            int len = -1;
            if (hc == null) {
                return null;
            }
            len = (int) hc.getLength();
            // A length of -1 means the server gave no Content-Length, so the body is read byte by
            // byte until end of stream. Otherwise exactly len bytes are read with readFully.
            if (len == -1) {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                int c;
                while( ((c = din.read()) != -1)
                		     && ( din != null ) ) {
                        buff.write(c);
                }
                if ( din == null ) {
                        return null;
                }
                s = new String(buff.toByteArray());
                buff.close();
            }
            else {
                byte[] raw = new byte[len];
                new DataInputStream(din).readFully(raw);
                s = new String(raw);
            }
        }
        catch (NegativeArraySizeException err) {
        }
        catch (IOException err) {
        }
        catch (Exception err) {
        }
        finally {
            // The stream is closed before the connection on every path, including the early
            // returns, and errors while closing are ignored.
            try {
                if (din != null) {
                    din.close();
                }
                if (hc != null) {
                    hc.close();
                }
            }
            catch (IOException err) {
            }
            catch (NegativeArraySizeException err) {
            }
            catch (Exception err) {
            }
        }
        return s;
    }

}
