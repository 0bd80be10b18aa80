/*
 * Builds every resource file the game reads and writes it under src/main/resources. Text lines
 * become glyph-index bytes against one shared charset, and the bitmap font is drawn from that same
 * charset, so glyph positions in both agree. Images are solid-colour PNGs, either as loose files
 * or packed into resources.pak with an offset table. Sounds are minimal valid MIDI and WAV files.
 * Level descriptions are parsed by the nested Levels class into compact byte files.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads into src/main/resources, from tools/texts.txt (text id = line
 * number - 1; '|' = line break) and tools/levels.txt. Run from the project root: java tools/ResGen.java
 * Art is flat-colour placeholders except the font, which is drawn from a JDK font.
 */
public class ResGen {
    /**
     * Relative path, so it resolves against the working directory; run from anywhere else and
     * output lands elsewhere.
     */
    static final Path OUT = Paths.get("src/main/resources");
    static final String URL = "http://127.0.0.1:8765/";
    /**
     * CW by CH is one font cell in pixels; PER_ROW cells per row of the font image.
     */
    static final int CW = 8, CH = 11, PER_ROW = 30;

    public static void main(String[] a) throws Exception {
        // Must run first: write uses Files.write, which fails if the directory does not exist.
        Files.createDirectories(OUT);
        List<String> texts = Files.readAllLines(Paths.get("tools/texts.txt"), StandardCharsets.UTF_8);
        if (texts.size() != 289) throw new IllegalStateException("texts.txt needs 289 lines, has " + texts.size());
        // The charset is built once and passed to both writers, so text.res indices and
        // font_image.png cell positions always refer to the same glyphs.
        String charset = charset(texts);
        writeTexts(texts, charset);
        writeFont(charset);
        writePak();
        png("logo", 128, 64, 0x2C3E50, 255);
        png("splash", 176, 220, 0x3C4A2C, 255);
        png("wsplash", 176, 100, 0x5A6A3A, 255);
        png("face1", 60, 100, 0x8A5A44, 255);
        png("face2", 60, 100, 0x445A8A, 255);
        png("panel", 176, 20, 0x5A4A32, 255);
        png("tpanel", 46, 19, 0xE8DCB8, 255);
        png("epanel", 30, 19, 0xE8DCB8, 255);
        png("shadow", 176, 220, 0x000000, 110);
        ByteArrayOutputStream url = new ByteArrayOutputStream();
        // FF FE is the UTF-16 little-endian byte order mark, matching the encoding of the bytes
        // that follow.
        url.write(0xFF); url.write(0xFE);
        url.write(URL.getBytes(StandardCharsets.UTF_16LE));
        write("url.txt", url.toByteArray());
        writeSounds();
        new Levels().run();
        System.out.println("charset " + charset.length() + " glyphs; resources written to " + OUT);
    }

    /** Digits and '-' first (drawNumber draws them by position), then every character the game may draw. */
    static String charset(List<String> texts) {
        // TreeSet keeps the extra characters sorted by char value and drops duplicates.
        TreeSet<Character> set = new TreeSet<>();
        String need = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.:+";
        for (char c : need.toCharArray()) set.add(c);
        // Space and '|' are left out because writeTexts encodes them as the special bytes -1 and
        // -2 rather than as glyphs.
        for (String t : texts) for (char c : t.toCharArray()) if (c != ' ' && c != '|') set.add(c);
        StringBuilder sb = new StringBuilder("0123456789-");
        // Skips digits and '-' already placed, e.g. a text containing "-1a" adds only 'a' after
        // the fixed prefix "0123456789-".
        for (char c : set) if (sb.indexOf(String.valueOf(c)) < 0) sb.append(c);
        // With at most 240 glyphs every index stays below 0xFE and 0xFF, the byte values that -2
        // and -1 become for line break and space.
        if (sb.length() > 240) throw new IllegalStateException("more than 240 glyphs");
        return sb.toString();
    }

    /** text.res: glyph count, text count, (offset, length) per text, then the glyph-index bytes. */
    static void writeTexts(List<String> texts, String charset) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(all);
        d.writeShort(charset.length());
        d.writeShort(texts.size());
        for (String t : texts) {
            // Offset is the body length so far, relative to the start of the glyph bytes; texts
            // "Hi" and "Go" get (0, 2) and (2, 2).
            d.writeShort(body.size());
            d.writeShort(t.length());
            // Every other character of the texts was added by charset, so indexOf never returns -1
            // here; write keeps only the low 8 bits, turning -1 into 0xFF and -2 into 0xFE.
            for (char c : t.toCharArray())
                body.write(c == ' ' ? -1 : c == '|' ? -2 : charset.indexOf(c));
        }
        // Glyph bytes follow the header of 4 bytes plus 4 per text.
        body.writeTo(d);
        write("text.res", all.toByteArray());
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        chars.write(0xFF); chars.write(0xFE);
        chars.write(charset.getBytes(StandardCharsets.UTF_16LE));
        write("chars.txt", chars.toByteArray());
    }

    /** font_image.png: glyph g in cell (g % 30, g / 30), black on transparent. */
    static void writeFont(String charset) throws IOException {
        // Ceiling division, e.g. 95 glyphs give 4 rows and a 240 by 44 image.
        int rows = (charset.length() + PER_ROW - 1) / PER_ROW;
        BufferedImage img = new BufferedImage(PER_ROW * CW, rows * CH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
        g.setColor(Color.BLACK);
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < charset.length(); i++) {
            String s = charset.substring(i, i + 1);
            int x = (i % PER_ROW) * CW, y = (i / PER_ROW) * CH;
            // The clip stops a glyph wider than its 8-pixel cell from painting into the
            // neighbouring cell; the centring offset can then be negative.
            g.setClip(x, y, CW, CH);
            // y + 9 is the baseline inside the 11-pixel cell.
            g.drawString(s, x + (CW - fm.stringWidth(s)) / 2, y + 9);
        }
        g.dispose();
        ImageIO.write(img, "png", OUT.resolve("font_image.png").toFile());
    }

    /** resources.pak: 252 placeholder PNGs; header = count, then (absolute offset, length) per entry. */
    static void writePak() throws IOException {
        List<byte[]> e = new ArrayList<>();
        for (int i = 0; i < 252; i++) e.add(pakEntry(i));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(all);
        d.writeShort(e.size());
        // The first entry starts after the 2-byte count and 16 bytes (two longs) per entry: 2 + 16
        // * 252 = 4034; each later offset adds the previous entry's length.
        long off = 2 + 16L * e.size();
        for (byte[] b : e) { d.writeLong(off); d.writeLong(b.length); off += b.length; }
        for (byte[] b : e) d.write(b);
        write("resources.pak", all.toByteArray());
    }

    /** Size and colour of pak entry i, as the layout code places it. */
    static byte[] pakEntry(int i) throws IOException {
        final int FRAME = 0x5A4A32, FILL = 0xE8DCB8;
        // Checks run in order, so ranges shadow each other: 2 and 4 return before the corner
        // range, leaving corners 5 to 8.
        if (i <= 1) return png(8, 5, 0x000000, 255);                     // scroll arrows
        if (i == 2 || i == 9) return png(50, 9, FRAME, 255);              // panel edges
        if (i == 3) return png(22, 22, FILL, 255);                        // panel fill
        if (i == 4) return png(8, 50, FRAME, 255);
        if (i <= 8) return png(10, 9, FRAME, 255);                        // corners
        // Entries 10 to 16 except 15 index the colour table with i - 10; 15 is handled on the next
        // check.
        if (i <= 16 && i != 15) {                                         // soft-key icons
            int[] c = {0x808080, 0x207020, 0x2040A0, 0xA02020, 0x30A030, 0, 0xD08020};
            return png(30, 14, c[i - 10], 255);
        }
        if (i == 15) return png(44, 44, 0xC0C0C0, 255);                   // loading gauge
        // Entries 17 to 100 take their colour from the terrain type of i.
        if (i <= 100) return png(32, 32, TILE[tileType(i)], 255);         // map tiles
        if (i <= 112) {                                                    // minimap cells
            int[] c = {TILE[4], TILE[2], TILE[0], TILE[7], 0x000000, 0x2050E0, 0xE03020, 0xE0E020,
                    TILE[1], TILE[10], TILE[3], TILE[5]};
            return png(10, 10, c[i - 101], 255);
        }
        if (i <= 114) return png(8, 8, i == 113 ? 0xFFFF00 : 0xFFFFFF, 255);
        if (i == 115 || i == 207) return png(20, 20, 0x3A3A3A, 255);     // remains
        if (i == 122 || i == 123) return png(24, 24, 0xFFD000, 160);    // power marker, flashing
        if (i == 125 || i == 126) return png(24, 24, 0xFF8000, 160);    // power marker
        if (i == 124) return png(20, 20, 0xD02020, 255);                  // position
        if (i == 127) return png(40, 40, 0x000000, 60);                   // fog edge
        if (i == 131 || i == 132 || i == 134) return png(32, 32, i == 132 ? 0x800000 : 0xFF0000, 90); // cursors
        // Indices below 135 not matched above, such as 116 to 121, get a grey 16 by 16 square.
        if (i < 135) return png(16, 16, 0x909090, 255);
        int k = 0;                                                        // unit frames: one colour
        while (k + 1 < UNIT_BASE.length && UNIT_BASE[k + 1] <= i) k++;   // per kind, foot units small
        // The first three kinds, entries 135 to 206, are 18 by 18; later kinds are 24 by 24.
        return png(k < 3 ? 18 : 24, k < 3 ? 18 : 24, UNIT_RGB[k], 255);
    }

    /** First sprite index of each unit kind (Piece's iconBase), with the kind's placeholder colour. */
    static final int[] UNIT_BASE = {135, 151, 167, 208, 212, 216, 220, 224, 228, 232, 236, 240};
    static final int[] UNIT_RGB = {0x1040C0, 0x7030A0, 0xD0A000, 0x505050, 0x00C0C0, 0x000000,
            0x600000, 0xA04010, 0xE02020, 0x8080FF, 0xFFFFFF, 0xE07000};

    static final int[] TILE = {0x7FB050, 0xC8B080, 0x2F6B2F, 0x4E7A6A, 0x8B6A3C, 0x3060C0,
            0x7FB050, 0x808080, 0x7FB050, 0x5A5A5A, 0xA09050};

    /** Terrain type of tile value v (GameCanvas.getTileType). */
    static int tileType(int v) {
        // First matching upper bound wins, e.g. v = 40 passes 19, 22, 34 and 38 and stops at 49,
        // giving type 1; values above 95 give type 10.
        return v <= 19 ? 5 : v <= 22 ? 4 : v <= 34 ? 0 : v <= 38 ? 7 : v <= 49 ? 1 : v <= 76 ? 3 : v <= 87 ? 2 : v <= 95 ? 9 : 10;
    }

    static byte[] png(int w, int h, int rgb, int alpha) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // rgb must fit in 24 bits, since it is ORed under the alpha byte.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, alpha << 24 | rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void png(String name, int w, int h, int rgb, int alpha) throws IOException {
        write(name + ".png", png(w, h, rgb, alpha));
    }

    /** 0..2.mid: one empty track; 3..11.wav: 8 silent samples, 8-bit mono 8 kHz. */
    static void writeSounds() throws IOException {
        // Standard MIDI header: format 0, one track, 96 ticks per quarter; the track holds only a
        // delta of 0 and the FF 2F 00 end-of-track event.
        byte[] mid = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (int t = 0; t < 3; t++) write(t + ".mid", mid);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // DataOutputStream writes big-endian, so WAV's little-endian fields go through
        // reverseBytes; the RIFF size 44 counts "WAVE", the 24-byte fmt chunk, the 8-byte data
        // header and 8 samples.
        d.writeBytes("RIFF"); d.writeInt(Integer.reverseBytes(36 + 8)); d.writeBytes("WAVEfmt ");
        // fmt chunk: size 16, format 1 (PCM), 1 channel, then 8000 Hz and 8000 bytes per second
        // since each sample is one byte.
        d.writeInt(Integer.reverseBytes(16)); d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000)); d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data"); d.writeInt(Integer.reverseBytes(8));
        // 0x80 is the midpoint of unsigned 8-bit PCM, i.e. silence.
        for (int i = 0; i < 8; i++) d.write(0x80);
        for (int t = 3; t < 12; t++) write(t + ".wav", b.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    /**
     * tools/levels.txt -> /level1../level13 (byte layout: GameCanvas.loadLevel). Per level: "level n",
     * "map" + one line per row (chars of TERRAIN), "unit side kind x y [hp dir [mode gx gy]]",
     * "positions x y ...", "flags f f f f f f" (side 0 then side 1), "ai a b", "win|lose type [needed
     * ids,..] [box x1 y1 x2 y2]", "story" + "round speaker textId" lines.
     */
    static class Levels {
        /**
         * The position of a map character here selects its stored byte in STORED, e.g. '^' at
         * index 3 becomes 18; a character missing from TERRAIN makes indexOf return -1 and the
         * lookup throw.
         */
        static final String TERRAIN = "~=.^:%fTh";          // water bridge plain mountain road swamp forest rocks hills
        static final int[] STORED = {0, 3, 6, 18, 22, 33, 60, 71, 79};

        void run() throws IOException {
            List<String> lines = Files.readAllLines(Paths.get("tools/levels.txt"), StandardCharsets.UTF_8);
            // Lines before the first "level" header are skipped; each header collects every
            // following raw line up to the next header as that level's body.
            for (int i = 0; i < lines.size(); i++) {
                String l = strip(lines.get(i));
                if (!l.startsWith("level ")) continue;
                int n = Integer.parseInt(l.substring(6).trim());
                List<String> body = new ArrayList<>();
                while (i + 1 < lines.size() && !strip(lines.get(i + 1)).startsWith("level ")) body.add(lines.get(++i));
                // Output file is named "level" plus the number, with no extension.
                write("level" + n, level(n, body));
            }
        }

        static String strip(String l) {
            // '#' starts a comment that runs to the end of the line.
            int c = l.indexOf('#');
            return (c < 0 ? l : l.substring(0, c)).trim();
        }

        @SuppressWarnings("unchecked")
        byte[] level(int n, List<String> body) throws IOException {
            List<String> map = new ArrayList<>();
            List<int[]>[] units = new List[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
            int[] pos = {}, flags = new int[6], ai = null;
            String win = "win 0", lose = "lose 0";
            List<int[]> story = new ArrayList<>();
            String mode = "";
            for (String raw : body) {
                String l = strip(raw);
                if (l.isEmpty()) continue;
                String[] w = l.split("\\s+");
                // "map" and "story" switch how later unlabelled lines are read; labelled lines are
                // recognised in any mode.
                if (w[0].equals("map") || w[0].equals("story")) { mode = w[0]; continue; }
                if (w[0].equals("unit")) {
                    // Fields after "unit" fill slots 0 onward (side, kind, x, y, hp, dir, mode,
                    // gx, gy); omitted trailing fields stay 0, and side must be 0 to 2 to index
                    // units.
                    int[] u = new int[15];
                    for (int k = 1; k < w.length; k++) u[k - 1] = Integer.parseInt(w[k]);
                    units[u[0]].add(u);
                } else if (w[0].equals("positions")) pos = ints(w, 1);
                else if (w[0].equals("flags")) flags = ints(w, 1);
                else if (w[0].equals("ai")) ai = ints(w, 1);
                else if (w[0].equals("win")) win = l;
                else if (w[0].equals("lose")) lose = l;
                else if (mode.equals("map")) map.add(l.replace(" ", ""));
                else if (mode.equals("story")) story.add(ints(w, 0));
                else throw new IllegalArgumentException("level " + n + ": " + l);
            }
            // Width comes from the first row; an empty map throws here, and later rows are checked
            // against it.
            int cols = map.get(0).length(), rows = map.size();
            if (cols < 6 || rows < 7 || cols > 20 || rows > 20) throw new IllegalArgumentException("level " + n + " size");
            boolean single = n <= 8;
            // An ai line is required exactly when the level is 8 or lower and either of the last
            // two flags is nonzero; levels above 8 never take one.
            if ((single && (flags[4] != 0 || flags[5] != 0)) != (ai != null))
                throw new IllegalArgumentException("level " + n + ": ai bytes only with computer powers 1/2");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(cols); b.write(rows);
            for (String r : map) {
                if (r.length() != cols) throw new IllegalArgumentException("level " + n + " row " + r);
                for (char c : r.toCharArray()) b.write(STORED[TERRAIN.indexOf(c)]);
            }
            List<int[]> all = new ArrayList<>();
            // Units are regrouped by side, so slot numbers used by goal count side 0 units first,
            // then side 1, then side 2, each in file order.
            for (List<int[]> s : units) all.addAll(s);
            // Header: total units, side 0 count, side 1 count, then a zero byte.
            b.write(all.size()); b.write(units[0].size()); b.write(units[1].size()); b.write(0);
            for (int[] u : all) {
                if (u[2] >= cols || u[3] >= rows || u[1] > 11) throw new IllegalArgumentException("level " + n + " unit");
                b.write(u[1]); b.write(u[2]); b.write(u[3]); b.write(u[4]); b.write(u[5]);
                // Only side 1 units carry these 10 extra bytes, so their records are 15 bytes
                // against 5 for the others.
                if (u[0] == 1) for (int k = 0; k < 10; k++) b.write(k < 3 ? u[6 + k] : 0);  // AI orders: mode, goal col, row
            }
            // Count of x,y pairs, followed by the raw values.
            b.write(pos.length / 2);
            for (int p : pos) b.write(p);
            for (int f : flags) b.write(f);
            if (ai != null) { b.write(ai[0]); b.write(ai[1]); }
            goal(b, win, all, n);
            goal(b, lose, all, n);
            b.write(story.size());
            // The count byte is already written, but any failure here aborts the level before it
            // is returned.
            if (story.size() > 24 || story.stream().noneMatch(s -> s[0] == -2))
                throw new IllegalArgumentException("level " + n + ": needs 1-24 story rows with a -2 victory row");
            for (int[] s : story) {
                // Text ids 224 to 274 are stored as 0 to 50, e.g. 230 becomes 6.
                if (s[2] < 224 || s[2] > 274) throw new IllegalArgumentException("level " + n + ": story text");
                b.write(s[0]); b.write(s[1]); b.write(s[2] - 224);
            }
            return b.toByteArray();
        }

        /** "type [needed ids] [box x1 y1 x2 y2]"; ids are unit numbers in file order (Piece.id = slot). */
        void goal(ByteArrayOutputStream b, String spec, List<int[]> all, int n) {
            String[] w = spec.split("\\s+");
            // k walks through the words after the type, so each optional part consumes its words
            // in order.
            int type = Integer.parseInt(w[1]), k = 2;
            b.write(type);
            if (type == 1 || type == 2) {
                // For types 1 and 2 the first word after the type is written as one byte, followed
                // by the count and list of slot ids into all.
                b.write(Integer.parseInt(w[k++]));
                String[] ids = w[k++].split(",");
                b.write(ids.length);
                for (String id : ids) {
                    if (Integer.parseInt(id) >= all.size()) throw new IllegalArgumentException("level " + n + ": no unit " + id);
                    b.write(Integer.parseInt(id));
                }
            }
            // && binds tighter than ||: type 2 always takes a box, type 3 only in a win spec; "win
            // 2 1 0,3 box 1 1 4 4" writes 2, 1, 2, 0, 3, 1, 1, 4, 4.
            if (type == 2 || type == 3 && w[0].equals("win")) {
                if (!w[k++].equals("box")) throw new IllegalArgumentException("level " + n + ": box expected");
                for (int j = 0; j < 4; j++) b.write(Integer.parseInt(w[k++]));
            }
        }

        /**
         * Parses every word from index from onward; story rows pass 0 because they have no
         * keyword.
         */
        static int[] ints(String[] w, int from) {
            int[] r = new int[w.length - from];
            for (int i = from; i < w.length; i++) r[i - from] = Integer.parseInt(w[i]);
            return r;
        }
    }
}
