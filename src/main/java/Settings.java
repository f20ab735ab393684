/**
 * Holds shared program state as static fields only, so any class reads and writes them directly
 * and the values stay until they are changed. The flags cover music, sound, vibration, key lock,
 * menu and screen state. selectedItem and lastItem start at -1; every other field starts at false
 * or 0.
 */
public final class Settings {

    public static boolean musicOn;
    public static boolean soundOn;
    /**
     * The music volume offset added to every channel-volume value: 0 plays the file as written.
     */
    public static int volume;
    public static boolean vibrationOn;
    public static boolean keysLocked;
    public static boolean inMenu;
    public static boolean dirtyScreen;
    public static boolean ready;
    public static boolean busy;
    public static boolean debug;
    public static int selectedItem = -1;
    public static int lastItem = -1;
    public static int coins;
    public static int stage;
    public static int hits;
    public static int pending;
    public static int tick;
    public static int index;
    public static int count;
    public static int previous;
    public static int next;
    public static int offset;
    public static int rank;
    public static int total;
    public static int mode;
    public static int scale;
    public static int speed;
    public static int step;
    public static int phase;
    public static int tempo;
    public static int kind;
}
