/*
 * Gives static access to device feedback (vibration, a beep and the backlight) behind on/off
 * flags, and loads localized strings from a bundled resource. initLocales must run before
 * localize. It reads one key list, picks the block of values for the requested language and fills
 * a shared Hashtable that localize then reads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class Platform {

    public static final boolean SOUND_SUPPORTED = true; //czy Dźwięk możliwy jest na Platformie
    public static boolean vibrationEnabled = true;
    public static final boolean ANIMATION_SUPPORTED = true; //czy animacja możliwa jest na Platformie
    public static boolean soundEnabled = true;
    /**
     * One shared tone, reused by every playSound call.
     */
    private static Sound beep = new Sound(0x226, 600);
    public static final boolean LIGHTS_SUPPORTED = true; //czy diody możliwe na Platformie
    public static boolean lightsOn = true;

    /**
     * Any exception thrown by startVibra is discarded, so a failed vibration never reaches the
     * caller.
     */
    public static final void vibrate(int frequency, long milliseconds) {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(frequency, milliseconds);
            } catch (IllegalStateException isex) {
            } catch (Exception ex) {
            }
        }
    }

    public static final void playSound() {
        if (soundEnabled) {
            beep.play(1);
        }
    }

    public static final void updateLights() {
        // Light 0 goes to full brightness when lightsOn is set and to 0 when it is not.
        DeviceControl.setLights(0, lightsOn ? 100 : 0);
    }

    //------------------------------------------------------------------------
    //                                 I18N
    //------------------------------------------------------------------------
    private static Hashtable translations;

    public static final void initLocales(Class owner, String preferedLocale) throws Exception {
        InputStream resource = owner.getResourceAsStream("locale.bin");
        if (resource == null) {
            throw new IllegalStateException("locale.bin not found" + owner.toString());
        }
        DataInputStream resourceStream = new DataInputStream(resource);
        // The resource starts with a byte length; that many bytes are read into memory, and all
        // later parsing works on that copy.
        int size = resourceStream.readInt();
        byte[] bundle = new byte[size];
        resourceStream.readFully(bundle);
        resourceStream.close();
        resourceStream = new DataInputStream(new ByteArrayInputStream(bundle));

        // Layout: a short key count, then that many UTF keys, an unsigned-byte locale count, the
        // locale tags, and then one block of count values per locale.
        int count = resourceStream.readShort();
        String[] keys = new String[count];
        readStrings(resourceStream, keys);

        String lang = preferedLocale;
        // Only the language part is compared, so "pl-PL" is matched as "pl".
        int dash = lang.indexOf('-');
        if (dash >= 0) {
            lang = lang.substring(0, dash);
        }
        int localeCount = resourceStream.readUnsignedByte();
        // find index
        int langIdx = 0;
        for (int i = 0; i < localeCount; ++i) {
            String loc = resourceStream.readUTF();
            if (loc.equals(lang)) {
                langIdx = i;
            }
        }
        String[] values = new String[count];
        // Blocks before the chosen one are read and overwritten, so for langIdx 2 three blocks are
        // read and the third remains.
        for (int i = 0; i <= langIdx; i++) {
            readStrings(resourceStream, values);
        }
        // Replaces any table built by an earlier call.
        translations = new Hashtable();
        for (int i = 0; i < values.length; i++) {
            translations.put(keys[i], values[i]);
        }
    }

    private static final void readStrings(DataInputStream resourceStream, String[] strings) throws Exception {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = resourceStream.readUTF();
        }
    }

    /**
     * Fails loudly instead of returning null: IllegalStateException before initLocales,
     * IllegalArgumentException for an unknown key.
     */
    public static final String localize(String key) {
        if (translations == null) {
            throw new IllegalStateException("zawołano metodę localize bez uprzedniego zainicjalizowania metodą initLocales");
        }
        Object value = translations.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Nie istnieje taki klucz do przetłumaczenia: \"" + key + "\"");
        }
        return (String) value;
    }
}
