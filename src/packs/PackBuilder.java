/*
 * Builds eleven binary resource packs for the game from text files and from indexed images drawn
 * in memory. main writes each pack in turn through write, which frames the records made by image,
 * palettes, strings, board, sound and font, each of them going through record. The nested Img
 * class holds palette-index pixels, offers chained drawing calls and encodes itself as an indexed
 * PNG. Glyph drawing and text measuring both read the GLYPHS table through row, span and advance,
 * so the font atlas and centred labels use the same widths. main must set src before strings or
 * boards are read.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the resource packs "0" to "10" that PackCanvas loads from the class path:
 * {@code java src/packs/PackBuilder.java <text sources> <output folder>}.
 * A pack is a resource count, the first slot, then per resource a type byte, a big-endian 16-bit
 * length and the body GameScreen.readResource decodes. Text comes from strings-N.txt (one string
 * a line, \n = new line, \s = space) and boards.txt; the art is flat placeholder drawn here.
 */
public class PackBuilder {
    /** 5x8 glyphs of chars 32..126: 8 rows each, one base-32 digit a row, 16 = left column. */
    static final String GLYPHS = "0000000044444040AA000000AAVAVAA04FKE5U40OP248J30CIK8LID044000000248884208422248004LEL400"
            + "044V440000000448000V00000000004001248G00EHJLPHE04C4444E0EH1248V0V2421HE026AIV220VGU11HE0"
            + "68GUHHE0V1248880EHHEHHE0EHHF12C00040040000400448248G842000V0V00084212480EH124040EHNLNGF0"
            + "EHHVHHH0UHHUHHU0EHGGGHE0SIHHHIS0VGGUGGV0VGGUGGG0EHGNHHF0HHHVHHH0E44444E072222IC0HIKOKIH0"
            + "GGGGGGV0HRLLHHH0HHPLJHH0EHHHHHE0UHHUGGG0EHHHLID0UHHUKIH0FGGE11U0V4444440HHHHHHE0HHHHHA40"
            + "HHHLLLA0HHA4AHH0HHA44440V1248GV0E88888E00G842100E22222E04AH000000000000V8400000000E1FHF0"
            + "GGMPHHU000EGGHE011DJHHF000EHVGE0698S888000FHHF1EGGMPHHH040C444E0206222ICGGIKOKI0C44444E0"
            + "00QLLLL000MPHHH000EHHHE000UHHUGG00FHHF1100MPGGG000FGE1U088S8896000HHHJD000HHHA4000HHLLA0"
            + "00HA4AH000HHHF1E00V248V0244844204444444084424480008L2000";

    static final int KEY = 0xFF00FF; // palette entry 0 of images with transparency
    static final int YELLOW = 0xFFD040, GREY = 0x8C8CA8, LIGHT = 0x8090D0, DARK = 0x101030, SHADOW = 0x000018;

    /**
     * Folder of the text sources; main sets it before any call to strings, which resolves
     * strings-N.txt against it.
     */
    static Path src;

    /**
     * args[0] is the source folder and args[1] the output folder, created if missing. Each write
     * gets the slot of its pack's first resource, and the packs follow one another without gaps:
     * pack 0 fills slots 0-9, so pack 1 starts at 10 and its 19 records reach 28, and pack 2
     * starts at 29. Each strings(n) call sits at slot n; for example, strings(38) is the eighth
     * record of pack 3, which starts at 31.
     */
    public static void main(String[] args) throws Exception {
        // Headless mode lets BufferedImage and ImageIO run without a display.
        System.setProperty("java.awt.headless", "true");
        src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);

        // Every menu-font palette has the same layout: index 0 keyed, 1 for the glyph and 2 for
        // its shadow. The atlas is drawn with the first palette, and all three are stored at slot
        // 5, just before the font at slot 6.
        int[][] menuFont = {{KEY, 0xFFFFFF, SHADOW}, {KEY, GREY, SHADOW}, {KEY, YELLOW, SHADOW}};
        int[][] textFont = {{KEY, 0xFFFFFF}, {KEY, DARK}, {KEY, YELLOW}};
        write(out, 0, 0,
                image(new Img(16, 16, false, 0x182048, 0x1E2858).fill(0, 0, 8, 8, 1).fill(8, 8, 8, 8, 1)),
                image(new Img(39, 39, true, KEY, LIGHT, 0x303860).box(1, 1, 37, 37, 1).box(2, 2, 35, 35, 2)),
                strings(2),
                image(new Img(10, 6, false, 0x40C040)),
                image(new Img(10, 6, false, 0xD04040)),
                palettes(menuFont),
                font(true, menuFont[0]),
                image(label(80, 20, 0x902828, "GAME OVER", 6)),
                image(new Img(16, 12, true, KEY, YELLOW).tri(0, 0, 8, 12, 1, false).tri(8, 0, 8, 12, 1, true)),
                image(new Img(14, 16, true, KEY, 0xE0B030, 0x604010).fill(3, 1, 8, 2, 1).fill(3, 1, 2, 7, 1)
                        .fill(9, 1, 2, 7, 1).fill(1, 7, 12, 9, 1).fill(6, 10, 2, 3, 2)));

        // Pack 1 holds the diamond, the text palettes and the text font, followed by 16 boards at
        // slots 13 to 28.
        byte[][] pack1 = new byte[19][];
        pack1[0] = image(diamond());
        pack1[1] = palettes(textFont);
        pack1[2] = font(false, textFont[0]);
        List<String> rows = new ArrayList<>();
        // Comment lines starting with # and blank lines are dropped, so only the trimmed height
        // rows count.
        for (String line : Files.readAllLines(src.resolve("boards.txt"), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty()) rows.add(line.trim());
        // Board b takes rows 5b to 5b+4; for example, board 3 reads rows 15-19 and lands at slot
        // 10+3+3 = 16. The file needs at least 80 rows, or subList throws.
        for (int b = 0; b < 16; b++) pack1[3 + b] = board(rows.subList(b * 5, b * 5 + 5));
        write(out, 1, 10, pack1);

        write(out, 2, 29,
                image(new Img(64, 64, false, 0x305090, YELLOW).box(0, 0, 64, 64, 1).box(1, 1, 62, 62, 1)
                        .centre("TILE", 20, 1, 0).centre("MATCH", 34, 1, 0)),
                image(new Img(100, 12, false, 0x305090, 0xFFFFFF).centre("placeholder art", 2, 1, 0)));

        int[][] edit = {{GREY, DARK}, {YELLOW, DARK}, {0xFFFFFF, DARK}};
        write(out, 3, 31,
                // the title's 8 transparent rows keep the wait screen's spinner (drawn at its height + 5) clear
                image(new Img(112, 40, true, KEY, 0x2850A0, 0xFFFFFF, YELLOW, SHADOW).fill(0, 0, 112, 32, 1)
                        .box(0, 0, 112, 32, 3).box(1, 1, 110, 30, 3).centre("TILE MATCH", 12, 2, 4)),
                image(ring()),
                image(spinner()),
                image(new Img(9, 18, false, LIGHT)),
                image(new Img(10, 10, false, YELLOW, 0x303860).fill(5, 0, 5, 10, 1)),
                palettes(edit),
                image(new Img(12, 14, false, edit[0]).fill(1, 1, 10, 12, 1)),
                strings(38),
                sound(2000, 60, 64, 67, 72));

        write(out, 4, 40,
                strings(40),
                image(label(96, 56, 0x286048, "RESULTS", 38).box(0, 0, 96, 56, 2)),
                image(new Img(27, 21, false, 0xFFFFFF, 0x202040).box(0, 0, 27, 21, 1)),
                image(block(0xA0C8F0, 0x3060A0, 0x102040)),
                image(block(0xFAF0D2, 0xAA8C64, 0x3C2814)),
                image(block(0x909090, 0x606060, 0x303030)),
                sound(500, 67, 72), sound(1250, 60, 64, 67, 72, 76), sound(750, 64, 60, 55), sound(250, 72));

        write(out, 5, 50, strings(50));

        int[][] marks = {{KEY, YELLOW}, {KEY, GREY}};
        int[][] tiles = {{KEY, 0xFAF0D2, 0xAA8C64, 0x3C2814}, {KEY, 0xFFD25A, 0xC89628, 0x783C00},
                {KEY, 0xAAF0AA, 0x5AAA5A, 0x145014}};
        write(out, 6, 51,
                palettes(marks),
                palettes(tiles),
                image(faces()),
                image(new Img(16, 22, true, tiles[0]).fill(2, 2, 14, 20, 2).fill(0, 0, 14, 20, 1).box(0, 0, 14, 20, 3)),
                image(new Img(12, 11, true, KEY, 0xFFFFFF, 0xE02020).tri(0, 0, 12, 11, 1, true).tri(1, 2, 8, 7, 2, true)),
                image(new Img(10, 10, true, marks[0]).tri(1, 0, 8, 10, 1, true)),
                image(new Img(12, 10, true, marks[0]).fill(0, 0, 12, 10, 1).centre("GO", 1, 0, 0)),
                strings(58),
                strings(59),
                sound(500, 60, 67), sound(250, 76), sound(500, 72, 79), sound(250, 84), sound(250, 48));

        // character parts: a full-screen picture and five 24x24 parts per campaign, lighter part by part
        int[] colours = {0x40A040, 0x3070D0, 0x907050, 0xA04080};
        // Four campaigns go to packs 7 to 10, which start at slots 65, 71, 77 and 83, six
        // resources each.
        for (int c = 0; c < 4; c++) {
            byte[][] parts = new byte[6][];
            for (int k = 0; k < 6; k++) {
                int w = k == 0 ? 132 : 24, h = k == 0 ? 176 : 24, rgb = colours[c];
                // Each 8-bit channel gains 24·k, capped so that it stops at 255 and never carries
                // into the next channel. For example, 0x40A040 with k = 2 becomes 0x70D070, and
                // with k = 5 the 0xA0 channel gains only 95 and stops at 0xFF.
                for (int s = 0; s < 24; s += 8) rgb += Math.min(255 - (rgb >> s & 255), 24 * k) << s;
                parts[k] = image(new Img(w, h, false, rgb, 0x202020).box(0, 0, w, h, 1));
            }
            write(out, 7 + c, 65 + 6 * c, parts);
        }
    }

    /** Writes one pack file: count, first slot, then the resources. */
    static void write(Path out, int pack, int first, byte[]... resources) throws IOException {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the resource count and
        // the first slot must each stay below 256.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(resources.length);
        b.write(first);
        for (byte[] r : resources) b.write(r);
        Files.write(out.resolve(String.valueOf(pack)), b.toByteArray());
    }

    /** A resource record: type byte, big-endian 16-bit length, body. */
    static byte[] record(int type, byte[] body) {
        // The length field is two bytes, so a body longer than 65535 bytes cannot be framed.
        if (body.length > 0xFFFF) throw new IllegalStateException("resource too long");
        byte[] r = new byte[body.length + 3];
        r[0] = (byte) type;
        // High byte first; for example, a length of 300 is written as 0x01, 0x2C.
        r[1] = (byte) (body.length >> 8);
        r[2] = (byte) body.length;
        System.arraycopy(body, 0, r, 3, body.length);
        return r;
    }

    static byte[] image(Img img) throws IOException {
        return record(2, img.png());
    }

    /** Type 6: palette count, colours per palette, RGB triples. */
    static byte[] palettes(int[][] pals) {
        // Only the first palette's length is written, so every palette must have that many
        // colours. Each colour becomes three bytes, R, G and B, and its top byte is dropped;
        // textFont, for example, makes 2 + 3·2·3 = 20 bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(pals.length);
        b.write(pals[0].length);
        for (int[] p : pals)
            for (int c : p) b.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 3);
        return record(6, b.toByteArray());
    }

    /** Type 4: big-endian count, then each string as writeUTF. */
    static byte[] strings(int slot) throws IOException {
        // Every line becomes one string, blank lines included, so a line's position in the file is
        // its index in the bank.
        List<String> lines = Files.readAllLines(src.resolve("strings-" + slot + ".txt"), StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(lines.size());
        // writeUTF prefixes each string with a two-byte length. The two-character escapes are
        // turned into a real newline and a real space before writing.
        for (String s : lines) d.writeUTF(s.replace("\\n", "\n").replace("\\s", " "));
        return record(4, b.toByteArray());
    }

    /** Type 1: four 8x5 grids of '1'/'0', a '1' where the stack reaches that layer (210 bytes). */
    static byte[] board(List<String> heights) {
        // Each layer is 5 rows of 8 digits plus CRLF, which is 50 bytes. Three "-\r\n" separators
        // and the final '-' add 10 more, giving 210.
        StringBuilder s = new StringBuilder();
        for (int layer = 1; layer <= 4; layer++) {
            if (layer > 1) s.append("-\r\n");
            for (String row : heights) {
                // A row digit is the stack height. A '3', for example, gives '1' on layers 1 to 3
                // and '0' on layer 4, and a digit above 4 counts as a full stack. Rows shorter
                // than 8 characters throw.
                for (int c = 0; c < 8; c++) s.append(row.charAt(c) - '0' >= layer ? '1' : '0');
                s.append("\r\n");
            }
        }
        return record(1, s.append('-').toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Type 7: MIDI (1), duration in ms, no external file, then a one-track MIDI file of eighth notes. */
    static byte[] sound(int ms, int... notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Each note is a note-on at delta 0 with velocity 96, then a note-off 48 ticks later, so
        // the notes play one after another. The track ends with the end-of-track meta event.
        for (int n : notes) t.write(new byte[] {0, (byte) 0x90, (byte) n, 96, 48, (byte) 0x80, (byte) n, 0});
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeInt(ms);
        d.writeBoolean(false);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // 96 ticks per quarter note make each 48-tick note an eighth. The ms value is stored as
        // given and is not derived from the notes; sound(500, 67, 72), for example, has a 20-byte
        // track and a 48-byte body.
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        t.writeTo(d);
        return record(7, b.toByteArray());
    }

    /**
     * Type 3 glyph font: 4 skipped bytes, glyph height, baseline offset, spacing, one bank of 95
     * glyphs, (advance, top) per glyph, one range from ' ', then the atlas PNG in palette 0.
     */
    static byte[] font(boolean shadow, int[] palette) throws IOException {
        // With a shadow each glyph is drawn one pixel lower, which needs 9 rows instead of 8. The
        // atlas width is the sum of all 95 advances.
        int height = shadow ? 9 : 8, width = 0;
        for (int g = 0; g < 95; g++) width += advance(g, shadow);
        Img atlas = new Img(width, height, true, palette);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {0, 0, 0, 0, (byte) height, 0, 1, 1, (byte) height, 95, 95, 0});
        // Glyph g is drawn at the sum of the advances before it, so the glyphs sit side by side
        // with no gap. This matches the advance byte written for each glyph.
        for (int g = 0, x = 0; g < 95; x += advance(g++, shadow)) {
            d.write(new byte[] {(byte) advance(g, shadow), 0});
            atlas.glyph(g, x, 0, 1, shadow ? 2 : 0);
        }
        d.write(new byte[] {1, 0, 32, 0, 95});
        byte[] png = atlas.png();
        d.writeShort(png.length);
        d.write(png);
        return record(3, b.toByteArray());
    }

    /**
     * Glyph g is char − 32, and its eight characters are its rows. A base-32 digit gives a 5-bit
     * row mask in which 16 is the leftmost column.
     */
    static int row(int g, int r) {
        return Character.digit(GLYPHS.charAt(g * 8 + r), 32);
    }

    /** Columns a glyph uses: {first, last}, or null for a blank glyph. */
    static int[] span(int g) {
        // OR-ing all the rows gives every column in use. first scans from the left bit and last
        // from the right; a mask of 0b01110, for example, gives {1, 3}.
        int mask = 0;
        for (int r = 0; r < 8; r++) mask |= row(g, r);
        if (mask == 0) return null;
        int first = 0, last = 4;
        while ((mask & (16 >> first)) == 0) first++;
        while ((mask & (16 >> last)) == 0) last--;
        return new int[] {first, last};
    }

    static int advance(int g, boolean shadow) {
        int[] s = span(g);
        // That example glyph is 3 columns wide and advances 3 plain or 4 with a shadow, the shadow
        // taking one extra column. A blank glyph advances 3 either way.
        return s == null ? 3 : s[1] - s[0] + (shadow ? 2 : 1);
    }

    static int measure(String text, boolean shadow) {
        // Starting at −1 counts one gap fewer than the number of characters. Glyphs advancing 3
        // and 4, for example, measure −1 + 4 + 5 = 8, that is 3 + 1 + 4, which is what text steps
        // over. An empty string measures −1.
        int w = -1;
        for (char c : text.toCharArray()) w += advance(c - 32, shadow) + 1;
        return w;
    }

    static Img label(int w, int h, int back, String text, int y) {
        return new Img(w, h, false, back, 0xFFFFFF, YELLOW, SHADOW).centre(text, y, 1, 3);
    }

    /** The 12x12 mark drawn each side of the focused menu entry. */
    static Img diamond() {
        Img m = new Img(12, 12, true, KEY, YELLOW);
        for (int y = 2; y < 10; y++) {
            // The half-width shrinks away from the middle by integer halving: y = 2 gives d = 3 (2
            // pixels at x 5), while y = 5 and y = 6 give d = 0 (8 pixels at x 2). Two full-width
            // middle rows come out.
            int d = Math.abs(2 * y - 11) / 2;
            m.fill(2 + d, y, 8 - 2 * d, 1, 1);
        }
        return m;
    }

    static Img ring() {
        Img m = new Img(28, 28, true, KEY, LIGHT);
        for (int y = 0; y < 28; y++)
            for (int x = 0; x < 28; x++) {
                // Pixels whose centre lies between 10.5 and 13.5 from the middle of the 28×28 grid
                // form a ring about three pixels thick.
                double r = Math.hypot(x - 13.5, y - 13.5);
                if (r >= 10.5 && r <= 13.5) m.fill(x, y, 1, 1, 1);
            }
        return m;
    }

    /** Three 20x20 frames side by side, a dot turning round the centre. */
    static Img spinner() {
        Img m = new Img(60, 20, true, KEY, YELLOW);
        for (int k = 0; k < 3; k++) {
            double a = k * 2 * Math.PI / 3;
            // The angles are 0°, 120° and 240°. Rounding puts the 6×6 dot at (7, 1), (12, 10) and
            // (2, 10) within frames 0, 1 and 2, each inside its 20×20 cell.
            m.fill(20 * k + 7 + (int) Math.round(6 * Math.sin(a)), 7 - (int) Math.round(6 * Math.cos(a)), 6, 6, 1);
        }
        return m;
    }

    /** A 12x14 preview block: face, 1-pixel side, outline. */
    static Img block(int face, int side, int line) {
        // The side colour is filled one pixel down and right, and the face and outline are drawn
        // over it. This leaves a strip of side colour only along column 11 and row 13.
        return new Img(12, 14, true, KEY, face, side, line).fill(1, 1, 11, 13, 2).fill(0, 0, 11, 13, 1).box(0, 0, 11, 13, 3);
    }

    /** The 42 tile faces, 7 across and 6 down, 12x18 each: number n + 1 and a coloured dot. */
    static Img faces() {
        Img m = new Img(84, 108, true, KEY, 0x000000, 0xA00000, 0x0030A0, 0x006000, 0x7000A0, 0x603000,
                0xE03030, 0xF08020, 0xC0A000, 0x30A030, 0x20A0C0, 0x3050E0, 0xB040C0);
        for (int n = 0; n < 42; n++) {
            // Face n sits at column n mod 7 and row n div 7. Its number uses palette index 1 + row
            // (1-6) and its dot 7 + column (7-13); n = 17, for example, draws "18" at (36, 36) in
            // index 3 with dot index 10.
            int x = n % 7 * 12, y = n / 7 * 18;
            String s = String.valueOf(n + 1);
            m.text(s, x + (12 - measure(s, false)) / 2, y + 2, 1 + n / 7, 0);
            m.fill(x + 4, y + 11, 4, 4, 7 + n % 7);
        }
        return m;
    }

    /** An indexed image; pixels hold palette indices, index 0 is transparent when key is set. */
    static final class Img {
        final int w, h;
        final int[] pal;
        final boolean key;
        final byte[] px;

        Img(int w, int h, boolean key, int... pal) {
            this.w = w;
            this.h = h;
            this.key = key;
            this.pal = pal;
            px = new byte[w * h];
        }

        Img fill(int x, int y, int fw, int fh, int c) {
            // Both loops are clipped to the image, so a rectangle that overhangs is cut and a size
            // of zero or less draws nothing.
            for (int j = Math.max(y, 0); j < Math.min(y + fh, h); j++)
                for (int i = Math.max(x, 0); i < Math.min(x + fw, w); i++) px[j * w + i] = (byte) c;
            return this;
        }

        Img box(int x, int y, int bw, int bh, int c) {
            return fill(x, y, bw, 1, c).fill(x, y + bh - 1, bw, 1, c).fill(x, y, 1, bh, c).fill(x + bw - 1, y, 1, bh, c);
        }

        /** A triangle filling the box, its tip at the right (or left) middle. */
        Img tri(int x, int y, int tw, int th, int c, boolean right) {
            double half = (th - 1) / 2.0;
            for (int r = 0; r < th; r++) {
                // Row length falls off linearly from the middle. For tw 8 and th 12 (half 5.5),
                // rows 0 and 11 get 1 pixel and rows 5 and 6 get 7. The rows are aligned left for
                // right = true and right for false.
                int len = (int) Math.round(tw * (1 - Math.abs(r - half) / (half + 1)));
                fill(right ? x : x + tw - len, y + r, len, 1, c);
            }
            return this;
        }

        /** Draws glyph g in colour c, first in colour shadow one pixel down and right unless 0. */
        void glyph(int g, int x, int y, int c, int shadow) {
            int[] s = span(g);
            // Pass 0, the shadow, runs only when shadow is non-zero. Columns are shifted by the
            // span's first column so that each glyph starts at x; a blank glyph draws nothing.
            for (int pass = shadow == 0 ? 1 : 0; s != null && pass < 2; pass++)
                for (int r = 0; r < 8; r++)
                    for (int col = s[0]; col <= s[1]; col++)
                        if ((row(g, r) & (16 >> col)) != 0) fill(x + col - s[0] + 1 - pass, y + r + 1 - pass, 1, 1, pass == 0 ? shadow : c);
        }

        Img text(String text, int x, int y, int c, int shadow) {
            for (char ch : text.toCharArray()) {
                glyph(ch - 32, x, y, c, shadow);
                // The step is advance + 1, which is the same sum measure makes, so centre's width
                // matches what is drawn.
                x += advance(ch - 32, shadow != 0) + 1;
            }
            return this;
        }

        Img centre(String text, int y, int c, int shadow) {
            // Integer halving: a text 60 wide on a 112-wide image, for example, starts at x 26.
            return text(text, (w - measure(text, shadow != 0)) / 2, y, c, shadow);
        }

        /** An 8-bit indexed PNG whose PLTE is pal, in order. */
        byte[] png() throws IOException {
            int n = pal.length;
            byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
            for (int i = 0; i < n; i++) {
                r[i] = (byte) (pal[i] >> 16);
                g[i] = (byte) (pal[i] >> 8);
                b[i] = (byte) pal[i];
                // Only entry 0 of a keyed image gets alpha 0. Every pixel value must be below
                // pal.length for the colour model to accept it.
                a[i] = (byte) (key && i == 0 ? 0 : 255);
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, r, g, b, a));
            img.getRaster().setDataElements(0, 0, w, h, px);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
    }
}
