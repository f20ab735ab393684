/*
 * Builds the packed resources that the program loads and writes them into one directory: main
 * builds each file's bytes in memory and then hands them to write. Screen layouts in ani.res are
 * built from control records that bits packs field by field, most significant bit first, and
 * need.res holds one image bitmap per state. Sounds, images and texts each become a list of byte
 * arrays that chunked prefixes with an offset table. Images are single-colour PNG placeholders
 * behind a short header, and sounds are one-track MIDI files made by midi.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the five resource files that ImageStore reads: ani.res (compositions), need.res (the
 * images each state needs), snd.res (MIDI), gfx.res (images) and txt.res (texts).
 * Run: java tools/Pack.java src/main/resources
 */
public class Pack {
    /**
     * TEXTS and IMAGES fix how many chunks txt.res and gfx.res hold, and STATES how many records
     * need.res holds after its first row; text ids past the TEXT array still get a chunk, an empty
     * one.
     */
    static final int IMAGES = 111, TEXTS = 697, SOUNDS = 5, STATES = 110;
    /** Full-screen images, kept in RGB for the engine (Engine.hugeImageIds). */
    static final int[] HUGE = { 1, 2, 3, 7, 8 };

    /**
     * Indexed by text id; entry 21 is null because main puts READER_TEXT in its place.
     */
    static final String[] TEXT = { "", "Read", "Send SMS", "Music", "Sound", "Exit", "Select", "Back", "Menu",
            "Yes", "No", "Exit the program?", "Sending...", "Message sent", "Sending failed", "Send", "Number:",
            "Message:", "Enter a number", "Enter a message", "Reader", null, "on", "off", "Messages: ", "OK" };

    static final String READER_TEXT = "This reader shows a text that is longer than the screen. When it opens, "
            + "the text rolls up by itself until its last line is in view; after that the up and down keys "
            + "move it by three lines at a time, and the small arrows at the top and the bottom of the screen "
            + "tell whether more text lies above or below. The main menu leads to the other parts of the "
            + "program: a text message can be typed with the keypad, letter by letter, pressing a key again "
            + "to reach its next letter, and sent to a number; the music can be turned on and off and made "
            + "quieter with the left and right keys; the sound that marks a change of screen can be turned "
            + "on and off. The right soft key always leads back, and on the main menu it asks whether to "
            + "leave the program. Every screen is made of layered panels, and only the parts of the screen "
            + "that change are painted again, so scrolling this text repaints the text and what lies under "
            + "it, and nothing else. The images, texts, sounds and screen layouts all come from five packed "
            + "resource files that are read once, while the bar on the first screen fills.";

    public static void main(String[] args) throws IOException {
        // With no argument the output goes to src/main/resources; mkdirs creates the folder and
        // any missing parents.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        write(new File(dir, "ani.res"), compositions());
        write(new File(dir, "need.res"), needs());
        byte[][] sounds = new byte[SOUNDS][];
        // Sound 0 is six notes of 48 ticks, 288 ticks in all, which at 96 ticks per quarter note
        // and the MIDI default tempo of 120 beats a minute last 1.5 seconds; sounds 2 to 4 are
        // single notes 64, 66 and 68.
        sounds[0] = midi(new int[] { 60, 64, 67, 72, 67, 64 }, 100, 48);
        sounds[1] = midi(new int[] { 72, 79 }, 90, 12);
        for (int i = 2; i < SOUNDS; i++)
            sounds[i] = midi(new int[] { 60 + 2 * i }, 80, 24);
        write(new File(dir, "snd.res"), chunked(sounds));
        byte[][] images = new byte[IMAGES][];
        for (int id = 0; id < IMAGES; id++)
            images[id] = image(id);
        write(new File(dir, "gfx.res"), chunked(images));
        byte[][] texts = new byte[TEXTS][];
        for (int i = 0; i < TEXTS; i++) {
            // ISO-8859-1 gives one byte per character, so each chunk is as long as its text.
            String t = i < TEXT.length ? (i == 21 ? READER_TEXT : TEXT[i]) : "";
            texts[i] = t.getBytes("ISO-8859-1");
        }
        write(new File(dir, "txt.res"), chunked(texts));
    }

    // ---- compositions (ani.res) ----

    static byte[] bits(int bytes, int... widthsAndValues) {
        // Arguments come in pairs of bit width and value, and each value's low width bits are
        // appended most significant bit first; higher bits are dropped, and fields that run past
        // the byte count throw ArrayIndexOutOfBoundsException. For example sprite(0, 0, 1, 255, 0)
        // yields 00 00 00 00 7F C0: image 1 sets bit 33, 0x40 in byte 4, and frame 255 fills bits
        // 34 to 41.
        byte[] out = new byte[bytes];
        int pos = 0;
        for (int i = 0; i < widthsAndValues.length; i += 2) {
            int n = widthsAndValues[i], v = widthsAndValues[i + 1];
            for (int b = n - 1; b >= 0; b--, pos++)
                if (((v >> b) & 1) != 0)
                    out[pos >> 3] |= 0x80 >> (pos & 7);
        }
        return out;
    }

    /** A sprite (type 0); frame 255 is the whole image. */
    static byte[] sprite(int x, int y, int img, int frame, int layer) {
        // Fields take 4+10+10+10+8+6 = 48 bits, exactly the 6 bytes, so x, y and img must fit in
        // 10 bits (0 to 1023) and layer in 6 (0 to 63).
        return bits(6, 4, 0, 10, x, 10, y, 10, img, 8, frame, 6, layer);
    }

    /** A sprite with an opacity (type 1). */
    static byte[] faded(int x, int y, int img, int opacity, int layer) {
        // 4+10+10+10+8+8+6 = 56 bits fill 7 bytes; the frame is fixed at 255 and opacity runs 0 to
        // 255.
        return bits(7, 4, 1, 10, x, 10, y, 10, img, 8, 255, 8, opacity, 6, layer);
    }

    /** A magenta area (type 2). */
    static byte[] area(int x, int y, int w, int h, int layer) {
        // 48 bits in 6 bytes; width and height take 9 bits each, so they stay below 512.
        return bits(6, 4, 2, 10, x, 10, y, 9, w, 9, h, 6, layer);
    }

    /** A text label (type 3). */
    static byte[] label(int x, int y, int w, int h, int font, int align, int layer) {
        // 56 bits in 7 bytes, with a 5-bit font and a 3-bit alignment.
        return bits(7, 4, 3, 10, x, 10, y, 9, w, 9, h, 5, font, 3, align, 6, layer);
    }

    /** A text item (type 5) with a focus font and a normal font. */
    static byte[] item(int x, int y, int w, int h, int focusFont, int normalFont, int layer) {
        // Only 60 bits are used, so the last 4 bits stay zero; fonts take 4 bits here, not 5 as in
        // a label, and a fixed zero field sits before the layer.
        return bits(8, 4, 5, 10, x, 10, y, 9, w, 9, h, 4, focusFont, 4, normalFont, 4, 0, 6, layer);
    }

    /**
     * Writes one composition with no shared controls and one sequence holding the given controls
     * in order; the count is a single byte, so at most 255 controls fit, and a call with none
     * gives the empty composition used for unlisted states.
     */
    static void single(ByteArrayOutputStream out, byte[]... controls) throws IOException {
        out.write(0); // no shared controls
        out.write(0); // ignored byte
        out.write(1); // one sequence
        // These two zeros open the sequence, as each sequence of composition 12 also opens with
        // two zeros before its control count.
        out.write(0);
        out.write(0);
        out.write(controls.length);
        for (byte[] c : controls)
            out.write(c);
    }

    static byte[] compositions() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(13); // compositions 0..12: composition N for state N
        out.write(6); // control types
        // Nibble pairs, high nibble first: 6 and 7, 6 and 7, 6 and 8 bytes, matching what sprite,
        // faded, area, label and item pass to bits; type 4 is declared as 6 bytes but never
        // written here.
        out.write(0x67); // sizes of types 0..5, two per byte
        out.write(0x67);
        out.write(0x68);
        for (int c = 0; c < 13; c++) {
            switch (c) {
            case 1: // menu
                single(out, sprite(0, 0, 1, 255, 0), faded(20, 258, 5, 128, 1), sprite(88, 22, 4, 0, 2),
                        label(20, 44, 200, 24, 3, 1, 2), area(40, 110, 160, 110, 1),
                        item(40, 110, 160, 24, 1, 2, 2), item(40, 140, 160, 24, 1, 2, 2),
                        item(40, 170, 160, 24, 1, 2, 2), item(40, 200, 160, 24, 1, 2, 2),
                        item(40, 230, 160, 24, 1, 2, 2));
                break;
            case 3: // reader
                single(out, sprite(0, 0, 2, 255, 0), label(20, 8, 200, 24, 3, 1, 1),
                        label(14, 40, 212, 250, 0, 3, 1));
                break;
            case 4: // SMS
                single(out, sprite(0, 0, 3, 255, 0), label(20, 8, 200, 24, 3, 1, 1),
                        label(20, 50, 200, 20, 4, 0, 1), area(20, 72, 200, 24, 1),
                        label(20, 110, 200, 20, 4, 0, 1), area(20, 132, 200, 24, 1),
                        label(20, 166, 200, 20, 4, 2, 1), label(20, 200, 200, 44, 4, 1, 1));
                break;
            case 11: // exit popup
                single(out, faded(0, 0, 7, 160, 10), sprite(20, 110, 0, 255, 11),
                        label(30, 125, 180, 70, 2, 1, 12));
                break;
            case 12: { // sending popup: sequence 0 sending, sequence 1 the result; both show the box
                byte[] dim = faded(0, 0, 8, 160, 10), box = sprite(20, 110, 0, 255, 11);
                // Dim and box are written once as shared controls after the count 2, and the
                // following 0 and 2 take the places of the ignored byte and the sequence count
                // that single writes.
                out.write(2);
                out.write(dim);
                out.write(box);
                out.write(0);
                out.write(2);
                byte[] sending = label(30, 125, 180, 70, 2, 1, 12);
                // The count 3 covers two two-byte entries and the sending label; the low bits of
                // 0x80 and 0x81 are 0 and 1, the positions of dim and box among the shared
                // controls, and 10 and 11 repeat their layers.
                out.write(new byte[] { 0, 0, 3, (byte) 0x80, 10, (byte) 0x81, 11 });
                out.write(sending);
                byte[] result = label(30, 125, 180, 70, 2, 1, 14);
                // This sequence counts two controls, the box entry with 13 and the result label on
                // layer 14, and lists no dim entry.
                out.write(new byte[] { 0, 0, 2, (byte) 0x81, 13 });
                out.write(result);
                break;
            }
            default:
                single(out);
            }
        }
        return out.toByteArray();
    }

    // ---- the images each state needs (need.res) ----

    static void row(ByteArrayOutputStream out, int... ids) {
        // One bit per image id, least significant bit first in each byte, the reverse of the order
        // bits uses; 14 bytes give 112 bits for the 111 ids, and an id of 112 or more throws. For
        // ids 1, 4 and 5 the first byte is 0x02 | 0x10 | 0x20 = 0x32.
        byte[] bitmap = new byte[14];
        for (int id : ids)
            bitmap[id / 8] |= 1 << (id % 8);
        out.write(bitmap, 0, 14);
    }

    static byte[] needs() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        row(out, 0); // every state: the popup box
        for (int s = 0; s < STATES; s++) {
            int[] ids = null;
            switch (s) {
            case 1: ids = new int[] { 1, 4, 5 }; break;
            case 3: ids = new int[] { 2 }; break;
            case 4: ids = new int[] { 3 }; break;
            case 11: ids = new int[] { 1, 4, 5, 7 }; break;
            case 12: ids = new int[] { 3, 8 }; break;
            }
            if (ids == null) { // a short row names the menu's row
                out.write(2);
                out.write(0);
            } else {
                // A state with its own images takes 16 bytes against 2 for the short form, so
                // need.res is 14 + 105 × 2 + 5 × 16 = 304 bytes.
                out.write(0);
                out.write(0);
                row(out, ids);
            }
        }
        return out.toByteArray();
    }

    // ---- images (gfx.res): blank flat-colour placeholders ----

    static byte[] image(int id) throws IOException {
        // Ids without a case, such as 6 and 9 to 110, keep these defaults: a 1 by 1 dark grey
        // image with no frame data.
        int w = 1, h = 1, colour = 0xFF404040;
        byte[] frames = new byte[0];
        boolean corners = false;
        switch (id) {
        case 0: w = 200; h = 100; colour = 0xFF404858; break;
        case 1: w = 240; h = 320; colour = 0xFF102040; break;
        case 2: w = 240; h = 320; colour = 0xFF183020; break;
        case 3: w = 240; h = 320; colour = 0xFFD0D8E0; break;
        case 4: // one frame of 64x16 drawn from two parts: the image, then the image mirrored
            w = 32; h = 16; colour = 0xFFC09030;
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(1);
            f.write(2);
            // The 64 by 16 size is two 12-bit numbers in three bytes: width's top 8 bits, width's
            // low 4 bits beside height's top 4, then height's low 8, giving 04 00 10.
            f.write(64 >> 4);
            f.write(((64 & 15) << 4) | (16 >> 8));
            f.write(16 & 255);
            // Each part is eight bytes, six 10-bit fields and one 4-bit; 31 and 15 are the image's
            // width and height minus one, and the parts differ only in the fifth field, 0 against
            // 32, and the last, 3 against 11, which adds the bit of value 8.
            f.write(bits(8, 10, 0, 10, 0, 10, 31, 10, 15, 10, 0, 10, 0, 4, 3));
            f.write(bits(8, 10, 0, 10, 0, 10, 31, 10, 15, 10, 32, 10, 0, 4, 11));
            frames = f.toByteArray();
            break;
        // Only this image gets transparent corners: its four corner pixels are written as ARGB 0.
        case 5: w = 200; h = 28; colour = 0xFF3060A0; corners = true; break;
        case 7: // dims the screen above the soft keys under a popup
        // Case 7 falls through, so images 7 and 8 are both 240 by 300 opaque black.
        case 8: w = 240; h = 300; colour = 0xFF000000; break;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, corners && (x == 0 || x == w - 1) && (y == 0 || y == h - 1) ? 0 : colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is a flag byte, 1 only for ids in HUGE, then the frame data's length as two
        // little-endian bytes, then that data and the PNG; image 4 has 21 bytes of frame data, the
        // others none.
        boolean huge = false;
        for (int i : HUGE)
            huge |= i == id;
        out.write(huge ? 1 : 0);
        out.write(frames.length & 255);
        out.write(frames.length >> 8);
        out.write(frames);
        out.write(png.toByteArray());
        return out.toByteArray();
    }

    // ---- sounds (snd.res): format 0 MIDI files with a channel-volume controller ----

    static byte[] midi(int[] notes, int volume, int ticks) throws IOException {
        // Each delta time is one byte, a valid MIDI variable-length number only below 128, and
        // notes and volume must also stay below 128 as data bytes.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] { 0, (byte) 0xC0, 0 }); // piano
        track.write(new byte[] { 0, (byte) 0xB0, 7, (byte) volume });
        for (int note : notes) {
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100 });
            track.write(new byte[] { (byte) ticks, (byte) 0x80, (byte) note, 0 });
        }
        // For sound 0 the track is 3 + 4 + 6 × 8 + 4 = 59 bytes.
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("MThd".getBytes("ISO-8859-1"));
        // Header length 6, format 0, one track, 96 ticks per quarter note.
        out.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
        out.write("MTrk".getBytes("ISO-8859-1"));
        int n = track.size();
        // Big-endian, as MIDI requires, unlike the little-endian numbers of the resource files.
        out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
        out.write(track.toByteArray());
        return out.toByteArray();
    }

    // ---- chunked files: u16 LE offset count, u32 LE offsets from the end of the header, chunks ----

    static byte[] chunked(byte[][] chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One offset more than there are chunks, so the last is the total data size and chunk i
        // spans offsets i to i + 1. For chunk lengths 3 and 5 the header is the count 3 and
        // offsets 0, 3 and 8, 14 bytes, and the file is 22 bytes.
        int count = chunks.length + 1;
        out.write(count & 255);
        out.write(count >> 8);
        int offset = 0;
        for (int i = 0; i <= chunks.length; i++) {
            for (int b = 0; b < 4; b++)
                out.write((offset >> (8 * b)) & 255);
            if (i < chunks.length)
                offset += chunks[i].length;
        }
        for (byte[] c : chunks)
            out.write(c, 0, c.length);
        return out.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        // FileOutputStream replaces an existing file, and try-with-resources closes the stream
        // even when the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
