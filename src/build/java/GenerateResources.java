/*
 * Reads a token-per-line game description and one text file per language, then writes the game's
 * binary resources into the output directory: sprite templates, scripts, tracks, level and object
 * files, a main table file, placeholder pictures and a bitmap font. All output goes through Out, a
 * big-endian DataOutputStream builder whose range checks turn malformed data into a failed build.
 * Pictures are drawn with Java2D without antialiasing and encoded by png as palette PNGs with
 * preset slots, so extra frames can be stored as small palette patches inside image blocks. The
 * steps in main share static state and must run in order: writeSprites fills templates,
 * writeLevels fills levels, and writeMain and writePictures read both.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time generator of the game's binary resources (run by Maven in the generate-resources phase
 * through the JDK's single-file launcher): {@code java src/build/java/GenerateResources.java OUT_DIR DATA_DIR}.
 * Levels, vehicles, rivals, scripts and texts come from DATA_DIR (game.txt, text_LANG.txt); the pictures
 * are flat-colour placeholders drawn here. Each format is the one its reader in the game expects
 * (GMIDlet.loadImageFrames/loadImage/loadFont/loadSounds, GameScreen.run, LevelScreen.load, Unit.read,
 * Actor.read). Keep it one file (the single-file launcher compiles only this file).
 */
public class GenerateResources {
    // Pictures are sized for MicroEmulator's default device (full-screen canvas 176 x 220). The road: LevelScreen
    // draws rowCount = (road height / 2) / ROW_H rows, x scaled by scaleForRow (perspective / 186). It must be
    // 21: segmentSizes/segmentScales have 21 rows, and a tunnel marks rows segmentIndex[pos] up to pos 119,
    // which is row 20 (tunnelHeights has rowCount entries). ROW_H 3: a tunnel row is (byte) (road height -
    // 4 row) pixels high, so the road (2 x 21 x ROW_H) must stay within 127 pixels.
    static final int ROW_H = 3, ROWS = 21, PERSP = 4, ROAD_W = 256, ROAD_HALF = 104;
    /**
     * Number of image slots written into /l by writeMain; baseImages returns an array of this
     * size, and the slots it leaves null are written as empty entries.
     */
    static final int BASE_IMAGES = 55;
    /**
     * Output directory, set once by main before any write; write resolves every resource name
     * against it.
     */
    static Path out;
    /**
     * Every non-empty line of game.txt with comments stripped, split into tokens; token 0 is the
     * key that one and all select by, and line order is kept because levels and scripts are
     * grouped by the lines that follow them.
     */
    static final List<String[]> game = new ArrayList<>();

    /**
     * Exits with status 2 unless given exactly an output directory and a data directory; the
     * output directory is created if missing.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java GenerateResources.java OUT_DIR DATA_DIR");
            System.exit(2);
        }
        out = Files.createDirectories(Path.of(args[0]));
        Path data = Path.of(args[1]);
        for (String line : Files.readAllLines(data.resolve("game.txt"), StandardCharsets.UTF_8)) {
            // Everything from the first # onwards is dropped, so no token can contain #; colours
            // are therefore written as bare hex digits, which rgb parses in base 16.
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) game.add(line.split("\\s+"));
        }
        // The languages line lists codes after its key; the first code is the reference whose
        // section sizes every language is compared against below.
        String[] langs = rest(one("languages"), 1);
        Map<String, List<List<String>>> texts = new LinkedHashMap<>();
        for (String lang : langs) texts.put(lang, readTexts(data.resolve("text_" + lang + ".txt")));
        // Entries are addressed by position, so each section must hold the same number of entries
        // in every language; a missing or extra line fails the build here rather than showing up
        // in the game.
        for (List<List<String>> t : texts.values())
            for (int i = 0; i < TEXT_SECTIONS.length; i++)
                if (t.get(i).size() != texts.get(langs[0]).get(i).size())
                    throw new IllegalStateException("text files differ in size of " + TEXT_SECTIONS[i]);

        // The glyph check inside writeFont runs before any other resource is written, so a
        // character without a glyph stops the build with only the output directory created.
        writeFont(texts);
        // lang holds a short count, then each language code as a writeUTF string, in the order of
        // the languages line.
        Out lang = new Out().s(langs.length);
        for (String l : langs) lang.utf(l);
        write("lang", lang); // no key/value pairs: portalURL and demo stay off
        for (String l : langs) {
            Out o = new Out();
            // Per language, each section in TEXT_SECTIONS order becomes a short entry count
            // followed by its entries as writeUTF strings, whose own 2-byte length limits one
            // entry to 65535 encoded bytes.
            for (List<String> section : texts.get(l)) {
                o.s(section.size());
                for (String s : section) o.utf(s);
            }
            write("text__" + l + ".txt", o);
            // The language picture is a bare PNG behind a short length, not an image block, so it
            // carries no flag byte or patch sets.
            write("lp__" + l, new Out().bytesWithLength(languagePicture(l)));
        }
        write("lpok", new Out().bytesWithLength(png(label("OK", 0xFFFFFF, 0x208030, 20, 12))));
        // These four calls must stay in this order: writeLevels looks up template indices made by
        // writeSprites and fills levels, writeMain counts the templates' skins and the levels, and
        // writePictures draws one background per level.
        writeSprites();
        writeLevels();
        writeMain();
        writePictures();
        write("fr", new Out().s(0).s(0)); // GMIDlet.loadRecordBuffer: no entries
        System.out.println("GenerateResources: " + data + " -> " + out);
    }

    // ---------------------------------------------------------------- data file helpers

    static String[] one(String key) {
        // Returns the first line with this key; all already throws when there is none, so get(0)
        // cannot fail.
        return all(key).get(0);
    }

    /**
     * Lines keep their game.txt order, so a line's position in this list is the number other
     * records use for it (see index).
     */
    static List<String[]> all(String key) {
        List<String[]> found = new ArrayList<>();
        for (String[] t : game) if (t[0].equals(key)) found.add(t);
        if (found.isEmpty()) throw new IllegalStateException("game.txt has no " + key);
        return found;
    }

    /**
     * Copies tokens from index from to the end; from equal to the length gives an empty array.
     */
    static String[] rest(String[] t, int from) {
        return Arrays.copyOfRange(t, from, t.length);
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    /**
     * Hex without prefix, so "3F8F3A" gives 0x3F8F3A; the result has no alpha byte unless eight
     * digits are given.
     */
    static int rgb(String s) {
        return Integer.parseInt(s, 16);
    }

    /**
     * Scans every token, the key included, for name=...; the first match wins, so a repeated
     * attribute keeps its first value, and dflt comes back when nothing matches.
     */
    static String attr(String[] t, String name, String dflt) {
        for (String s : t) if (s.startsWith(name + "=")) return s.substring(name.length() + 1);
        return dflt;
    }

    /**
     * Position of the line whose second token equals name among all lines with this key; that
     * position, not the name, is what goes into the binary files.
     */
    static int index(String key, String name) {
        List<String[]> list = all(key);
        for (int i = 0; i < list.size(); i++) if (list.get(i)[1].equals(name)) return i;
        throw new IllegalStateException("no " + key + " " + name);
    }

    /**
     * Section order of every text file in the output; readTexts returns sections in this order
     * whatever their order in the source file.
     */
    static final String[] TEXT_SECTIONS = {"texts", "levelInfo", "labels", "extraTexts", "tipTexts", "credits",
            "controls", "rivals", "track", "about"};

    // Sections in TEXT_SECTIONS order; "N text" is entry N (checked), "- text" appends.
    static List<List<String>> readTexts(Path file) throws IOException {
        // A [name] line opens a section and later lines add entries to it. A numbered line must
        // carry the next index, so in a section already holding two entries the next line must
        // begin with "2 "; a line starting with "- " appends with no check. Blank lines and lines
        // starting with # are skipped. A repeated header replaces the earlier section, sections
        // outside TEXT_SECTIONS are read but never returned, and a missing one throws.
        Map<String, List<String>> sections = new LinkedHashMap<>();
        List<String> current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                sections.put(line.substring(1, line.indexOf(']')), current = new ArrayList<>());
                continue;
            }
            // The leading number and its single space are stripped only when the line starts with
            // digits; the index check on the next line still tests the unstripped line.
            String text = line.startsWith("- ") ? line.substring(2) : line.replaceFirst("^(\\d+) ", "");
            if (!line.startsWith("- ") && !line.startsWith(current.size() + " "))
                throw new IllegalStateException(file + ": expected entry " + current.size() + ": " + line);
            current.add(text);
        }
        List<List<String>> result = new ArrayList<>();
        for (String name : TEXT_SECTIONS) {
            if (!sections.containsKey(name)) throw new IllegalStateException(file + " has no [" + name + "]");
            result.add(sections.get(name));
        }
        return result;
    }

    // ---------------------------------------------------------------- binary output

    static final class Out {
        /**
         * Byte builder over a DataOutputStream, so every multi-byte value is big-endian; each
         * writer returns this for chaining, and b and s reject values that would not survive their
         * narrowing.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        interface Io { void run() throws IOException; }

        /**
         * DataOutputStream methods declare IOException even when writing into a
         * ByteArrayOutputStream; wrapping it unchecked lets the writers be one-line lambdas and
         * keeps the calls chainable.
         */
        Out io(Io op) {
            try { op.run(); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }

        Out b(int v) {
            // Accepts -128 to 255 so both signed and unsigned byte values can be passed; writeByte
            // keeps only the low 8 bits, so 200 and -56 give the same byte.
            if (v < Byte.MIN_VALUE || v > 255) throw new IllegalStateException("byte " + v);
            return io(() -> data.writeByte(v));
        }
        Out s(int v) {
            // Only the signed range is accepted: 40000 throws even though it would fit an unsigned
            // short, so every count and length written through s is capped at 32767.
            if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) throw new IllegalStateException("short " + v);
            return io(() -> data.writeShort(v));
        }
        Out i(int v) { return io(() -> data.writeInt(v)); }
        Out l(long v) { return io(() -> data.writeLong(v)); }
        Out utf(String v) { return io(() -> data.writeUTF(v)); }
        /**
         * Masks each value to its low byte before b, so wide values pass: raw(0x3F8F3A) writes
         * only 0x3A, which is how callers split colours with shifts.
         */
        Out raw(int... v) { for (int x : v) b(x & 0xFF); return this; } // low bytes
        Out raw(byte[] v) { return io(() -> data.write(v)); }
        /**
         * A short length, then the bytes; because the length goes through s, a payload longer than
         * 32767 bytes throws.
         */
        Out bytesWithLength(byte[] v) { return s(v.length).raw(v); }
        Out bytesWithLength(int... v) { s(v.length); return raw(v); }
        byte[] bytes() { return bytes.toByteArray(); }
    }

    /**
     * Writes the whole buffer as one file named under out, replacing any file already there.
     */
    static void write(String name, Out o) throws IOException {
        Files.write(out.resolve(name), o.bytes());
    }

    // ---------------------------------------------------------------- PNG (8-bit palette) and image blocks

    // Palette PNG of img: index 0 is transparent, then the preset colours (fixed indices, for skin patches).
    static byte[] png(BufferedImage img, int... preset) {
        // Index 0 is transparent black; the preset colours follow at indices 1..preset.length in
        // the given order, and any other opaque colour is appended when first met, scanning rows
        // top to bottom.
        List<Integer> palette = new ArrayList<>(List.of(0));
        for (int c : preset) palette.add(c & 0xFFFFFF);
        int w = img.getWidth(), h = img.getHeight();
        // Each scanline starts with a filter-type byte; the array starts zeroed, so every row uses
        // PNG filter 0 (none) and the pixel indices need no further encoding.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y), index = 0;
                // Alpha of 128 or more counts as opaque; any lower alpha maps to transparent index
                // 0.
                if (c >>> 24 >= 128) {
                    // The search skips index 0, whose stored colour is also black, so an opaque
                    // black pixel gets an entry of its own instead of turning transparent. A drawn
                    // colour equal to a preset takes that preset's index and is therefore
                    // recoloured by every skin patch.
                    index = palette.subList(1, palette.size()).indexOf(c & 0xFFFFFF) + 1;
                    if (index == 0) {
                        palette.add(c & 0xFFFFFF);
                        index = palette.size() - 1;
                    }
                }
                raw[y * (w + 1) + 1 + x] = (byte) index;
            }
        // A PNG palette holds at most 256 entries, and each pixel index is stored in one byte.
        if (palette.size() > 256) throw new IllegalStateException("more than 256 colours");
        Out o = new Out().raw(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        // IHDR body: width, height, bit depth 8, colour type 3 (indexed), then compression, filter
        // and interlace methods, all 0.
        chunk(o, "IHDR", new Out().i(w).i(h).raw(8, 3, 0, 0, 0).bytes());
        Out plte = new Out(); // at offset 41 of the file (see skinPatch)
        // Three bytes per entry; raw keeps the low byte of each shift, giving red, green and blue.
        for (int c : palette) plte.raw(c >> 16, c >> 8, c);
        chunk(o, "PLTE", plte.bytes());
        // A tRNS body of a single 0 gives entry 0 alpha 0; by the PNG rule, entries past the end
        // of tRNS are fully opaque.
        chunk(o, "tRNS", new byte[] {0});
        // Level 9 deflate with the zlib wrapper IDAT expects; the loop drains output until the
        // deflater reports finished, since one deflate call may not return all of it.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) z.write(buffer, 0, deflater.deflate(buffer));
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.bytes();
    }

    /**
     * PNG chunk layout: 4-byte body length, 4-byte type, body, then the CRC-32 over type and body
     * (not the length), written as an int.
     */
    static void chunk(Out o, String type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(body);
        o.i(body.length).raw(type.getBytes(StandardCharsets.ISO_8859_1)).raw(body).i((int) crc.getValue());
    }

    // A patch set (loadImageFrames) giving palette entries 1..colors.length new colours, CRC included.
    static byte[] skinPatch(byte[] png, int... colors) {
        // The offsets follow from png's fixed layout: the 8-byte signature plus the 25-byte IHDR
        // chunk (4 length, 4 type, 13 body, 4 CRC) puts the PLTE length at bytes 33..36, its type
        // at 37..40 and its body from 41. This holds for files built by png, which writes PLTE
        // right after IHDR.
        int length = ((png[33] & 0xFF) << 24) | ((png[34] & 0xFF) << 16) | ((png[35] & 0xFF) << 8) | (png[36] & 0xFF);
        byte[] plte = Arrays.copyOfRange(png, 41, 41 + length);
        Out patches = new Out();
        int count = 0;
        for (int i = 0; i < colors.length; i++)
            for (int k = 0; k < 3; k++, count++) {
                // Colour i goes to palette entry i + 1, leaving entry 0 transparent; each
                // component is one patch, a short file offset then the new byte. For i = 0, k = 1
                // the green byte lands at 41 + 3 + 1 = 45.
                plte[3 + 3 * i + k] = (byte) (colors[i] >> (16 - 8 * k));
                patches.s(41 + 3 + 3 * i + k).raw(colors[i] >> (16 - 8 * k));
            }
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes(StandardCharsets.ISO_8859_1));
        crc.update(plte);
        // The PLTE CRC is recomputed over the patched copy and written as four more patches right
        // after the palette body, at 41 + length, or the patched file would fail its checksum.
        for (int k = 0; k < 4; k++, count++) patches.s(41 + length + k).raw((int) (crc.getValue() >> (24 - 8 * k)));
        // count holds one patch per changed byte: two colours give 6 + 4 = 10. Below 256 it is
        // written as one byte; otherwise as a 0 byte followed by a short count.
        Out o = count < 256 ? new Out().b(count) : new Out().b(0).s(count);
        return o.raw(patches.bytes()).bytes();
    }

    // An image block as loadImageFrames reads it: flags (2: several frames, 4: mirrored copy), PNG, patch sets.
    static byte[] block(int flags, byte[] png, List<byte[]> patchSets) {
        // Flag 2 is added whenever patch sets exist; the frame count after the PNG is patchSets +
        // 1 because frame 0 is the unpatched PNG. A single-frame block is just the flag byte and
        // the length-prefixed PNG.
        Out o = new Out().b(flags | (patchSets.isEmpty() ? 0 : 2)).bytesWithLength(png);
        if (!patchSets.isEmpty()) {
            o.s(patchSets.size() + 1);
            for (byte[] p : patchSets) o.raw(p);
        }
        return o.bytes();
    }

    static byte[] block(BufferedImage img) {
        return block(0, png(img), List.of());
    }

    // A block whose frames recolour palette entries 1.. (frame 0 = sets[0]).
    static byte[] recoloured(int flags, BufferedImage img, int[][] sets) {
        // sets[0] becomes the preset palette, so the image must already be drawn in those colours;
        // each further set becomes a patch over that same PNG, changing entries 1..its own length.
        byte[] png = png(img, sets[0]);
        List<byte[]> patches = new ArrayList<>();
        for (int i = 1; i < sets.length; i++) patches.add(skinPatch(png, sets[i]));
        return block(flags, png, patches);
    }

    // ---------------------------------------------------------------- drawing

    static BufferedImage image(int w, int h) {
        // ARGB, so pixels nobody paints keep alpha 0 and become the transparent index 0 in png.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // Antialiasing off keeps every shape in its exact fill colour; blended edge pixels would
        // add palette entries towards the 256 limit and would not match the preset colours that
        // skin patches replace.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static void rect(Graphics2D g, int c, double x, double y, double w, double h) {
        // Both edges are rounded rather than the width, so boxes with fractional coordinates meet
        // without gaps: x 2.4 and w 3.3 give x0 2 and right edge round(5.7) = 6, width 4. Width
        // and height are at least 1, so tiny scales still draw a pixel.
        int x0 = (int) Math.round(x), y0 = (int) Math.round(y);
        g.setColor(new Color(c));
        g.fillRect(x0, y0, Math.max(1, (int) Math.round(x + w) - x0), Math.max(1, (int) Math.round(y + h) - y0));
    }

    static void oval(Graphics2D g, int c, double x, double y, double w, double h) {
        // Same edge rounding and one-pixel minimum as rect, for a filled oval inside the box.
        int x0 = (int) Math.round(x), y0 = (int) Math.round(y);
        g.setColor(new Color(c));
        g.fillOval(x0, y0, Math.max(1, (int) Math.round(x + w) - x0), Math.max(1, (int) Math.round(y + h) - y0));
    }

    static void poly(Graphics2D g, int c, double... xy) {
        Polygon p = new Polygon();
        // Vertices come as x, y pairs, each rounded to the nearest pixel.
        for (int i = 0; i < xy.length; i += 2) p.addPoint((int) Math.round(xy[i]), (int) Math.round(xy[i + 1]));
        g.setColor(new Color(c));
        g.fillPolygon(p);
    }

    static void line(Graphics2D g, int c, double x1, double y1, double x2, double y2) {
        g.setColor(new Color(c));
        g.drawLine((int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2));
    }

    static void text(Graphics2D g, String s, int style, int size, int color, int x, int y) {
        g.setFont(new Font(Font.SANS_SERIF, style, size));
        g.setColor(new Color(color));
        g.drawString(s, x, y);
    }

    /**
     * Centres horizontally by the string's width and vertically by putting the baseline half of
     * ascent minus descent below cy.
     */
    static void centred(Graphics2D g, String s, int style, int size, int color, int cx, int cy) {
        g.setFont(new Font(Font.SANS_SERIF, style, size));
        FontMetrics m = g.getFontMetrics();
        g.setColor(new Color(color));
        g.drawString(s, cx - m.stringWidth(s) / 2, cy + (m.getAscent() - m.getDescent()) / 2);
    }

    /**
     * A rounded background filling the whole image, with bold text of size h - 2 so it fits the
     * height.
     */
    static BufferedImage label(String s, int fg, int bg, int w, int h) {
        BufferedImage img = image(w, h);
        Graphics2D g = gfx(img);
        g.setColor(new Color(bg));
        g.fillRoundRect(0, 0, w, h, 5, 5);
        centred(g, s, Font.BOLD, h - 2, fg, w / 2, h / 2);
        return img;
    }

    /**
     * Builds 2 x points vertices alternating the outer radius (half the box) and inner / 2,
     * starting straight up at -π/2; with 5 points each step is 36 degrees. Radii scale by w and h
     * separately, so a non-square box gives a stretched star.
     */
    static BufferedImage star(int w, int h, int c, int points, double inner) {
        BufferedImage img = image(w, h);
        double[] xy = new double[points * 4];
        for (int i = 0; i < points * 2; i++) {
            double a = Math.PI * i / points - Math.PI / 2, r = i % 2 == 0 ? 0.5 : inner / 2;
            xy[2 * i] = w / 2.0 + Math.cos(a) * r * w;
            xy[2 * i + 1] = h / 2.0 + Math.sin(a) * r * h;
        }
        poly(gfx(img), c, xy);
        return img;
    }

    /**
     * Fixed colours shared by the drawings; none should equal a skin 0 colour, or png would give
     * it a preset index and the skin patches would recolour it too.
     */
    static final int TYRE = 0x202020, TREAD = 0x484848, GLASS = 0x304860, LIGHT = 0x901818, LIGHT_ON = 0xFF5030,
            PLATE = 0xE8E8C0, SHADOW = 0x303030, FLAME = 0xFF9020, FLAME_IN = 0xFFF060, DUST = 0xB0A890,
            SMOKE = 0x909090, SMOKE_L = 0xC8C8C8, SPARK = 0xFFE040, CRACK = 0x101010;
    /**
     * Bit flags for car that combine freely: TURBO | BIG_FLAME | PHASE draws the taller flame
     * together with the tread bands.
     */
    static final int BRAKE = 1, TURBO = 2, STEER = 4, JUMP = 8, HIT = 16, BIG_FLAME = 32, PHASE = 64;

    // A car seen from behind in the box (x, y, w, h), in the body colours of skin 0.
    static void car(Graphics2D g, String shape, int body, int shade, double x, double y, double w, double h,
            int flags, int damage) {
        // A jump lifts the body by 0.22 of the box height and shrinks the shadow, which stays on
        // the ground line, so the box needs room above the car for the lift.
        double lift = (flags & JUMP) != 0 ? 0.22 * h : 0, by = y - lift;
        if ((flags & JUMP) != 0) oval(g, SHADOW, x + 0.2 * w, y + 0.86 * h, 0.6 * w, 0.14 * h);
        else oval(g, SHADOW, x + 0.02 * w, y + 0.84 * h, 0.96 * w, 0.16 * h);
        // Wheels at 2% and 78% of the width, each 20% wide; PHASE adds a tread band so frames
        // alternating with and without it suggest turning wheels.
        for (double wx : new double[] {0.02, 0.78}) {
            rect(g, TYRE, x + wx * w, by + 0.55 * h, 0.2 * w, 0.36 * h);
            if ((flags & PHASE) != 0) rect(g, TREAD, x + wx * w, by + 0.66 * h, 0.2 * w, 0.07 * h);
        }
        double lightY = 0.46;
        // Shapes other than jeep, truck and sedan use the sport body, with rocket adding a wing;
        // lightY moves the rear lights to each body's height.
        switch (shape) {
            case "jeep" -> {
                rect(g, body, x + 0.05 * w, by + 0.3 * h, 0.9 * w, 0.5 * h);
                rect(g, shade, x + 0.12 * w, by + 0.02 * h, 0.76 * w, 0.3 * h);
                rect(g, GLASS, x + 0.18 * w, by + 0.07 * h, 0.64 * w, 0.2 * h);
                oval(g, TYRE, x + 0.37 * w, by + 0.36 * h, 0.26 * w, 0.3 * h);
                lightY = 0.38;
            }
            case "truck" -> {
                rect(g, body, x + 0.04 * w, by, 0.92 * w, 0.74 * h);
                rect(g, shade, x + 0.04 * w, by + 0.3 * h, 0.92 * w, 0.08 * h);
                rect(g, shade, x + 0.49 * w, by + 0.04 * h, 0.02 * w, 0.64 * h);
                lightY = 0.6;
            }
            case "sedan" -> {
                rect(g, body, x + 0.05 * w, by + 0.38 * h, 0.9 * w, 0.42 * h);
                rect(g, shade, x + 0.15 * w, by + 0.08 * h, 0.7 * w, 0.32 * h);
                rect(g, GLASS, x + 0.21 * w, by + 0.13 * h, 0.58 * w, 0.22 * h);
            }
            default -> { // sport, rocket
                rect(g, body, x + 0.05 * w, by + 0.4 * h, 0.9 * w, 0.4 * h);
                rect(g, shade, x + 0.22 * w, by + 0.16 * h, 0.56 * w, 0.26 * h);
                rect(g, GLASS, x + 0.27 * w, by + 0.21 * h, 0.46 * w, 0.17 * h);
                if (shape.equals("rocket")) {
                    rect(g, shade, x, by + 0.04 * h, w, 0.09 * h);
                    rect(g, shade, x + 0.18 * w, by + 0.04 * h, 0.06 * w, 0.38 * h);
                    rect(g, shade, x + 0.76 * w, by + 0.04 * h, 0.06 * w, 0.38 * h);
                }
            }
        }
        rect(g, shade, x + 0.06 * w, by + 0.74 * h, 0.88 * w, 0.08 * h);
        int light = (flags & BRAKE) != 0 ? LIGHT_ON : LIGHT;
        rect(g, light, x + 0.09 * w, by + lightY * h, 0.16 * w, 0.1 * h);
        rect(g, light, x + 0.75 * w, by + lightY * h, 0.16 * w, 0.1 * h);
        rect(g, PLATE, x + 0.42 * w, by + 0.6 * h, 0.16 * w, 0.1 * h);
        if ((flags & TURBO) != 0) {
            double fh = (flags & BIG_FLAME) != 0 ? 0.3 : 0.2;
            oval(g, FLAME, x + 0.4 * w, by + 0.8 * h, 0.2 * w, fh * h);
            oval(g, FLAME_IN, x + 0.45 * w, by + 0.82 * h, 0.1 * w, fh * 0.6 * h);
        }
        if ((flags & STEER) != 0)
            for (double dx : new double[] {-0.06, 0.9}) oval(g, DUST, x + dx * w, by + 0.72 * h, 0.16 * w, 0.2 * h);
        if ((flags & HIT) != 0)
            for (int i = 0; i < 5; i++) {
                double a = -1.2 + i * 0.6;
                line(g, SPARK, x + 0.96 * w, by + 0.45 * h, x + (0.96 + 0.16 * Math.cos(a)) * w, by + (0.45 + 0.3 * Math.sin(a)) * h);
            }
        // damage draws that many cracks across the back, 0.2 of the width apart; from the third
        // crack on, a smoke puff is added, alternating dark and light, so damage 4 gives four
        // cracks and two puffs.
        for (int i = 0; i < damage; i++) {
            line(g, CRACK, x + (0.12 + 0.2 * i) * w, by + 0.45 * h, x + (0.2 + 0.2 * i) * w, by + 0.7 * h);
            if (i >= 2) oval(g, i % 2 == 0 ? SMOKE : SMOKE_L, x + (0.2 + 0.25 * (i - 2)) * w, by, 0.22 * w, 0.2 * h);
        }
    }

    // ---------------------------------------------------------------- sprites (/spr, Actor.read)

    static final class Template {
        /**
         * One sprite template's tag stream: tag codes and bodies go into tags in call order, and
         * tagCount is written before them in /spr. skins counts the colour sets and is read by
         * writeMain when counting images.
         */
        final String name;
        final Out tags = new Out();
        int tagCount, skins = 1;

        Template(String name) { this.name = name; }

        /**
         * Writes the tag code as a byte, then lets body append the value into the same buffer.
         */
        Template tag(int tag, Consumer<Out> body) {
            tagCount++;
            tags.b(tag);
            body.accept(tags);
            return this;
        }
    }

    static final List<Template> templates = new ArrayList<>();

    /**
     * Index of a template by name in creation order, which is its index in /spr; the lookup throws
     * until writeSprites has created it.
     */
    static int template(String name) {
        for (int i = 0; i < templates.size(); i++) if (templates.get(i).name.equals(name)) return i;
        throw new IllegalStateException("no sprite " + name);
    }

    // Cells side by side in one picture; frames: x, y, w, h, offX, offY (anchor: bottom centre), transform.
    static final class Sheet {
        /**
         * Cells are laid left to right, all top-aligned; width is their sum and height the tallest
         * cell, which is the size of the final picture.
         */
        final List<BufferedImage> cells = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        int width, height;

        /**
         * offX of -w / 2 centres the cell on the anchor, and the default offY of -height puts its
         * bottom edge on the anchor.
         */
        int cell(BufferedImage img, int offY) {
            frames.add(new int[] {width, 0, img.getWidth(), img.getHeight(), -img.getWidth() / 2, offY, 0});
            cells.add(img);
            width += img.getWidth();
            height = Math.max(height, img.getHeight());
            return frames.size() - 1;
        }

        int cell(BufferedImage img) { return cell(img, -img.getHeight()); }

        int again(int frame, int offY) { // the picture of `frame`, drawn at another offset
            // The copy shares x, y, w and h with frame, so the sheet gains no pixels; only offY
            // changes.
            int[] f = frames.get(frame).clone();
            f[5] = offY;
            frames.add(f);
            return frames.size() - 1;
        }

        /**
         * A copy of the frame with transform 2, the value the sprite comments use for a mirrored
         * picture; the sheet gains no pixels.
         */
        int mirror(int frame) {
            int[] f = frames.get(frame).clone();
            f[6] = 2;
            frames.add(f);
            return frames.size() - 1;
        }

        /**
         * Draws each cell at its running x, matching the x recorded by cell for its frame.
         */
        BufferedImage picture() {
            BufferedImage img = image(width, height);
            Graphics2D g = gfx(img);
            int x = 0;
            for (BufferedImage c : cells) {
                g.drawImage(c, x, 0, null);
                x += c.getWidth();
            }
            return img;
        }
    }

    // anims: {loop, speed, frame...}
    static void sprite(String name, BufferedImage picture, int[][] skins, List<int[]> frames, int damageStride,
            int[]... anims) {
        // Tags written in this order: 1 the image block with flag 4, 2 the frame table, 3 the
        // animations, 5 a zero byte, and 7 the damage stride only when positive. With skins, the
        // picture is drawn in skin 0's colours and each further skin becomes a palette patch.
        Template t = new Template(name);
        t.skins = skins == null ? 1 : skins.length;
        byte[] image = skins == null ? block(4, png(picture), List.of()) : recoloured(4, picture, skins);
        t.tag(1, o -> o.bytesWithLength(image));
        t.tag(2, o -> {
            o.s(frames.size());
            // Each frame: x, y, w, h, offX and offY as shorts, then the transform as a byte.
            for (int[] f : frames) { for (int k = 0; k < 6; k++) o.s(f[k]); o.b(f[6]); }
        });
        t.tag(3, o -> {
            o.s(anims.length);
            for (int[] a : anims) {
                // Each animation: loop and speed bytes, a short frame count, then the frame
                // indices as shorts; anim builds the {loop, speed, frames...} arrays read here.
                o.b(a[0]).b(a[1]).s(a.length - 2);
                for (int k = 2; k < a.length; k++) o.s(a[k]);
            }
        });
        t.tag(5, o -> o.b(0));
        if (damageStride > 0) t.tag(7, o -> o.s(damageStride));
        templates.add(t);
    }

    /**
     * Each skin line gives a body and a shade colour in hex; set 0 becomes palette entries 1 and 2
     * of every skinned picture, and the other sets patch those two entries.
     */
    static int[][] skins() {
        List<String[]> list = all("skin");
        int[][] sets = new int[list.size()][];
        for (int i = 0; i < sets.length; i++) sets[i] = new int[] {rgb(list.get(i)[1]), rgb(list.get(i)[2])};
        return sets;
    }

    static int[] anim(int loop, int speed, int... frames) {
        int[] a = new int[frames.length + 2];
        a[0] = loop;
        a[1] = speed;
        System.arraycopy(frames, 0, a, 2, frames.length);
        return a;
    }

    /**
     * A fresh transparent w x h image drawn by the callback; the lambdas need effectively final
     * locals, which is why loops first copy their counters (f, kk, kind, size).
     */
    static BufferedImage cell(int w, int h, Consumer<Graphics2D> draw) {
        BufferedImage img = image(w, h);
        draw.accept(gfx(img));
        return img;
    }

    // Distance poses (rivals, wreck): one frame and one looping animation per scale, nearest first.
    static void poses(String name, String shape, int w, int h, double[] scales, int[][] skins, boolean wreck) {
        Sheet sheet = new Sheet();
        int[][] anims = new int[scales.length][];
        // Without skins the car is drawn in fixed greys and written without patches.
        int body = skins == null ? 0x585450 : skins[0][0], shade = skins == null ? 0x383430 : skins[0][1];
        for (int i = 0; i < scales.length; i++) {
            // Scaled sizes never go below 4 x 3: the 36 x 23 sedan at 0.15 gives round(5.4) = 5 by
            // round(3.45) = 3.
            int cw = (int) Math.max(4, Math.round(w * scales[i])), ch = (int) Math.max(3, Math.round(h * scales[i]));
            int f = sheet.cell(cell(cw, ch, g -> car(g, shape, body, shade, 0, 0, cw, ch, 0, wreck ? 4 : 0)));
            // Animation i loops the single frame for scale i, so the animation index chooses the
            // distance pose.
            anims[i] = anim(1, 8, f);
        }
        sprite(name, sheet.picture(), skins, sheet.frames, 0, anims);
    }

    /**
     * Templates get their indices in creation order: the vehicle previews first, then the race
     * vehicles, both in vehicle-line order, then the named effects.
     */
    static void writeSprites() throws IOException {
        int[][] skins = skins();
        List<String[]> vehicles = all("vehicle");
        for (String[] v : vehicles) { // menu previews: templates 0 .. actorCount-1
            Sheet sheet = new Sheet();
            for (int phase : new int[] {0, PHASE}) // room above the car for the name GameScreen writes there
                sheet.cell(cell(64, 50, g -> car(g, v[2], skins[0][0], skins[0][1], 2, 14, 60, 36, phase, 0)));
            // Nine animations, all the same loop of frames 0 and 1 at speed 2; Arrays.fill puts
            // one shared array in every slot, and nothing here modifies it.
            int[][] anims = new int[9][];
            Arrays.fill(anims, anim(1, 2, 0, 1));
            sprite("preview " + v[1], sheet.picture(), skins, sheet.frames, 0, anims);
        }
        for (String[] v : vehicles) { // race vehicles: templates actorCount .. 2 actorCount-1; 5 damage rows
            // Ten columns, one per flag combination; frame i is column i.
            int[] flags = {0, PHASE, STEER, TURBO, TURBO | BIG_FLAME | PHASE, TURBO | STEER, BRAKE, BRAKE | STEER, JUMP, HIT};
            int cw = 40, ch = 26; // cell: the car 36 x 21, room for the jump and the flame
            // Five rows, one per damage level 0..4, each ch = 26 pixels below the last. Only row 0
            // gets frame entries; ch, passed as damageStride (tag 7), is the distance down to the
            // other rows.
            BufferedImage picture = image(cw * flags.length, ch * 5);
            Graphics2D g = gfx(picture);
            List<int[]> frames = new ArrayList<>();
            for (int i = 0; i < flags.length; i++) {
                // The 36 x 21 car box sits 2 pixels in and 4 down inside each 40 x 26 cell,
                // leaving space above for the jump lift and below for the flame.
                for (int d = 0; d < 5; d++) car(g, v[2], skins[0][0], skins[0][1], cw * i + 2, ch * d + 4, 36, 21, flags[i], d);
                frames.add(new int[] {cw * i, 0, cw, ch, -cw / 2, -ch, 0});
            }
            frames.add(new int[] {cw * 9, 0, cw, ch, -cw / 2, -ch, 2}); // 10: hit, mirrored (knockout to the left)
            // Animations: 0 the plain pair, 1 steering, 2 and 3 turbo without and with steering, 4
            // and 5 braking, 6 and 7 jumps of ten and seven frames played once and ending on frame
            // 0, 8 the hit with two right and two mirrored frames.
            sprite("race " + v[1], picture, skins, frames, ch,
                    anim(1, 4, 0, 1), anim(1, 4, 2, 0), anim(1, 8, 3, 4), anim(1, 8, 5, 4), anim(1, 4, 6),
                    anim(1, 4, 7), anim(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0), anim(0, 8, 8, 8, 8, 8, 8, 8, 0),
                    anim(0, 4, 9, 9, 10, 10)); // facing 1 shows frame 1 of the sequence (right), 3 the left one
        }
        double[] scales = {0.94, 0.78, 0.66, 0.53, 0.40, 0.25, 0.15}; // Unit's poses 0..6, by road row
        poses("sedan", "sedan", 36, 23, scales, skins, false);
        poses("truck", "truck", 42, 30, scales, skins, false);
        poses("buggy", "sport", 36, 21, scales, skins, false);

        // Three cells: frame 0 the bare gun, frames 1 and 2 with the flame in two positions;
        // animation 0 loops frame 0, animation 1 plays 1, 2, 1, 2 once and ends idle on 0.
        Sheet gun = new Sheet(); // attack effect on the player's roof: 0 idle, 1 firing
        for (int fire = 0; fire < 3; fire++) {
            int f = fire;
            gun.cell(cell(12, 16, g -> {
                rect(g, 0x404448, 3, 11, 6, 5);
                rect(g, 0x202020, 5, 5, 2, 7);
                if (f > 0) { oval(g, FLAME, 2, f == 1 ? 0 : 1, 8, 6); oval(g, FLAME_IN, 4, f == 1 ? 1 : 2, 4, 3); }
            }));
        }
        sprite("gun", gun.picture(), null, gun.frames, 0, anim(1, 8, 0), anim(0, 8, 1, 2, 1, 2, 0));

        Sheet flash = new Sheet(); // 0 impact flash (facing 1 right, 3 left), 1 hit cursor
        int burst = flash.cell(star(16, 16, SPARK, 6, 0.4));
        int right = flash.cell(cell(16, 16, g -> {
            for (int i = 0; i < 6; i++) line(g, i % 2 == 0 ? SPARK : 0xFFFFFF, 2, 8, 15, 1 + i * 3);
        }));
        int left = flash.mirror(right);
        int cursor = flash.cell(cell(16, 16, g -> {
            g.setColor(new Color(0xFF3020));
            g.drawOval(2, 2, 11, 11);
            line(g, 0xFF3020, 8, 0, 8, 15);
            line(g, 0xFF3020, 0, 8, 15, 8);
        }));
        // Animation 0 alternates the burst with the spark fan, the fan mirrored on its second
        // appearance; animation 1 repeats the cursor in all four slots.
        sprite("flash", flash.picture(), null, flash.frames, 0, anim(1, 8, burst, right, burst, left),
                anim(1, 8, cursor, cursor, cursor, cursor));

        poses("wreck", "sedan", 36, 23, new double[] {0.9, 0.55, 0.25}, null, true); // knocked-out rival, 3 distances

        Sheet marker = new Sheet(); // target marker: facing 0 ahead, 1 in range, 2 behind
        marker.cell(cell(12, 12, g -> poly(g, SPARK, 6, 1, 11, 10, 1, 10)));
        marker.cell(cell(12, 12, g -> {
            g.setColor(new Color(0xFF3020));
            g.setStroke(new BasicStroke(2));
            g.drawOval(1, 1, 9, 9);
            rect(g, 0xFF3020, 5, 5, 2, 2);
        }));
        marker.cell(cell(12, 12, g -> poly(g, 0x80C0FF, 1, 1, 11, 1, 6, 10)));
        sprite("marker", marker.picture(), null, marker.frames, 0, anim(1, 8, 0, 1, 2));

        Sheet ko = new Sheet(); // knockout effect: three animations played once
        int[][] koAnims = new int[3][];
        // Each of the three animations is four frames of one kind, growing from 12 to 30 pixels in
        // steps of 6 and played once at speed 6; all twelve cells are 32 x 28, centred on (16,
        // 14).
        for (int a = 0; a < 3; a++) {
            int[] seq = new int[4];
            for (int k = 0; k < 4; k++) {
                int kind = a, size = 12 + 6 * k;
                seq[k] = ko.cell(cell(32, 28, g -> {
                    if (kind == 0) g.drawImage(star(size, size, SPARK, 5, 0.45), 16 - size / 2, 14 - size / 2, null);
                    else if (kind == 1) {
                        g.drawImage(star(size + 4, size, 0xFFFFFF, 8, 0.6), 16 - size / 2 - 2, 14 - size / 2, null);
                        centred(g, "POW", Font.BOLD, 9, 0xE02020, 16, 14);
                    } else {
                        g.setColor(new Color(0xFFFFFF));
                        g.drawOval(16 - size / 2, 14 - size / 2, size - 1, size - 1);
                        g.setColor(new Color(SPARK));
                        g.drawOval(16 - size / 3, 14 - size / 3, size * 2 / 3, size * 2 / 3);
                    }
                }));
            }
            koAnims[a] = anim(0, 6, seq);
        }
        sprite("knockout", ko.picture(), null, ko.frames, 0, koAnims);

        // Three puffs shifting by one pixel a frame, looped at speed 4.
        Sheet smoke = new Sheet(); // smoke trail on damaged racers
        for (int k = 0; k < 3; k++) {
            int kk = k;
            smoke.cell(cell(16, 14, g -> {
                oval(g, SMOKE, 2 + kk, 8 - 2 * kk, 8, 6);
                oval(g, SMOKE_L, 7 - kk, 4 - kk, 7, 6);
            }));
        }
        sprite("smoke", smoke.picture(), null, smoke.frames, 0, anim(1, 4, 0, 1, 2));

        // offY 2 puts the up arrow's top 2 pixels below the anchor; -16 puts the bottom of the
        // 14-high down arrow 2 above it. The three extra frames reuse the same pixels pushed a
        // further 2, 4 and 2 pixels away, so the loop bounces.
        for (int dir : new int[] {1, -1}) { // tutorial arrows: "hintup" below its anchor, "hintdown" above it
            Sheet arrow = new Sheet();
            BufferedImage a = cell(12, 14, g -> {
                if (dir > 0) { poly(g, 0xFFD020, 6, 0, 12, 7, 0, 7); rect(g, 0xFFD020, 3, 7, 6, 7); }
                else { poly(g, 0xFFD020, 0, 7, 12, 7, 6, 14); rect(g, 0xFFD020, 3, 0, 6, 7); }
            });
            int first = arrow.cell(a, dir > 0 ? 2 : -16);
            for (int bounce : new int[] {2, 4, 2}) arrow.again(first, dir > 0 ? 2 + bounce : -16 - bounce);
            sprite(dir > 0 ? "hintup" : "hintdown", arrow.picture(), null, arrow.frames, 0, anim(1, 4, 0, 1, 2, 3));
        }
        Sheet go = new Sheet(); // the level's extra effect (tag 26)
        go.cell(label("GO!", 0xFFFFFF, 0x20A040, 40, 20));
        sprite("go", go.picture(), null, go.frames, 0, anim(1, 8, 0));

        // /spr: a short template count, then per template its short tag count and its tag bytes.
        Out spr = new Out().s(templates.size());
        for (Template t : templates) spr.s(t.tagCount).raw(t.tags.bytes());
        write("spr", spr);
    }

    // ---------------------------------------------------------------- levels, tracks, objects, scripts

    static final List<List<String[]>> levels = new ArrayList<>(); // each: the "level" line, then its lines
    static final Map<String, int[]> TAGS = new LinkedHashMap<>(); // LevelScreen.load's tags: code, kind

    static {
        // Each entry is name, tag code, kind: b byte, i int, l long, a byte list, c colour int, C
        // colour list, t template index, s script index; levelTag writes the value according to
        // the kind.
        String[] spec = {"steerInertia 0 b", "time 1 l", "beatGoal 2 b", "beatTargetType 3 b", "coinGoal 4 b",
                "scoreGoal 5 i", "challenges 6 b", "condition 7 b", "statRewards 8 a", "vehicleReward 9 b",
                "ignored10 10 b", "ignored11 11 b", "ignored12 12 b", "tunnelA 13 c", "tunnelB 14 c", "fog 15 c",
                "bonusTimeReward 16 i", "bonusDistanceReward 17 i", "levelBonusReward 18 b", "ignored19 19 b",
                "ignored20 20 b", "ignored21 21 b", "sideColors 22 C", "power 23 b", "ignored24 24 b",
                "reward 25 b", "extraEffect 26 t", "winOnFinish 27 b", "startScript 28 s", "pickupGoal 29 b"};
        for (String s : spec) {
            String[] p = s.split(" ");
            TAGS.put(p[0], new int[] {Integer.parseInt(p[1]), p[2].charAt(0)});
        }
    }

    /**
     * Script command names and the short codes written for them; each argument of a command
     * follows as a short.
     */
    static final Map<String, Integer> COMMANDS = Map.ofEntries(Map.entry("lock", 2), Map.entry("unlock", 3),
            Map.entry("text", 6), Map.entry("win", 7), Map.entry("hint", 8), Map.entry("result", 38),
            Map.entry("press", 39), Map.entry("steer", 40), Map.entry("speed", 42), Map.entry("turbo", 43),
            Map.entry("attach", 44), Map.entry("combo", 45), Map.entry("show", 47), Map.entry("hide", 48),
            Map.entry("bonus", 49), Map.entry("power", 50));

    // Unit.read's tags (racers): name=value attribute, tag, kind.
    static final String[][] RACER_TAGS = {{"defense", "0", "b"}, {"range", "1", "i"}, {"boost", "2", "i"},
            {"speeds", "3", "a"}, {"poses", "5", "b"}, {"pos", "6", "i"}, {"lane", "7", "b"}, {"type", "8", "b"},
            {"base", "9", "b"}, {"immune", "10", "b"}, {"passive", "11", "b"}};

    /**
     * Groups the level lines, then writes /s, one tr<N> per track line and, per level, l<N> and
     * obj<N>. Script, template and object names are resolved to indices here, so an unknown name
     * fails the build.
     */
    static void writeLevels() throws IOException {
        for (String[] t : game) { // a "level" line and the level lines after it
            if (t[0].equals("level")) levels.add(new ArrayList<>());
            // A level line starts a new group; stats, tag, racer, effect, obj and objs lines join
            // the latest group, and any other line, even between them, is skipped.
            if (t[0].equals("level") || List.of("stats", "tag", "racer", "effect", "obj", "objs").contains(t[0]))
                levels.get(levels.size() - 1).add(t);
        }
        // scripts: "script NAME REPEAT" then command lines
        List<Out> scripts = new ArrayList<>();
        List<String> scriptNames = new ArrayList<>();
        Out script = null;
        // A script line opens a script whose first short is its repeat value, and command lines
        // after it append a code and arguments. Any other line closes the script, so commands not
        // directly under a script line are dropped. Scripts are numbered in file order, the index
        // a startScript tag writes.
        for (String[] t : game) {
            if (t[0].equals("script")) {
                scriptNames.add(t[1]);
                scripts.add(script = new Out().s(num(t[2])));
            } else if (COMMANDS.containsKey(t[0]) && script != null) {
                if (t[0].equals("steer") && num(t[1]) < 1) // stepScript: with no delay it never repeats
                    throw new IllegalStateException("steer needs a delay of 1 or more");
                script.s(COMMANDS.get(t[0]));
                for (int k = 1; k < t.length; k++) script.s(num(t[k]));
            } else script = null;
        }
        Out s = new Out().s(scripts.size());
        // /s: a short script count, then each script's bytes behind a short length.
        for (Out o : scripts) s.bytesWithLength(o.bytes());
        write("s", s);

        // tracks: piece ids, padded with straights to 500 positions past the last finish on them
        Map<Integer, Integer> pieceLength = new LinkedHashMap<>();
        // Piece id to length in positions; piece 0 must be defined because it pads every track.
        for (String[] p : all("piece")) pieceLength.put(num(p[1]), num(p[2]));
        // Indexed by track number, so track numbers must run from 0 to one below the number of
        // track lines.
        int[] trackNeeds = new int[all("track").size()];
        for (List<String[]> level : levels)
            for (String[] t : level)
                if (t[0].equals("obj") && t[2].equals("finish")) {
                    int track = num(attr(level.get(0), "track", "0"));
                    trackNeeds[track] = Math.max(trackNeeds[track], num(t[1]) + 500);
                }
        for (String[] t : all("track")) {
            List<Integer> pieces = new ArrayList<>();
            int length = 0;
            for (String p : rest(t, 2)) { pieces.add(num(p)); length += pieceLength.get(num(p)); }
            // Straights (piece 0) are appended until the track is long enough: pieces summing to
            // 1500 with a 100-long piece 0 and a need of 1700 get two. A track with no finish
            // needs 0 and is not padded.
            while (length < trackNeeds[num(t[1])]) { pieces.add(0); length += pieceLength.get(0); }
            // tr<N>: a short piece count, then each piece id as one byte.
            Out o = new Out().s(pieces.size());
            for (int p : pieces) o.b(p);
            write("tr" + num(t[1]), o);
        }

        for (int n = 0; n < levels.size(); n++) {
            List<String[]> level = levels.get(n);
            String[] head = level.get(0);
            // Header: sky, horizon and ground colours as ints (default 0), then byte fields; the
            // last is ROAD_W / 2 - ROAD_HALF = 128 - 104 = 24, the distance from the road
            // picture's left edge to the nearest row's asphalt.
            Out o = new Out().i(rgb(attr(head, "sky", "0"))).i(rgb(attr(head, "horizon", "0")))
                    .i(rgb(attr(head, "ground", "0")));
            o.b(num(attr(head, "groundTex", "0"))).b(num(attr(head, "roadTex", "0"))).b(ROW_H).b(PERSP)
                    .b(num(attr(head, "track", "0"))).b(n).b(ROAD_W / 2 - ROAD_HALF);
            List<Out> tags = new ArrayList<>(), racers = new ArrayList<>(), effects = new ArrayList<>();
            List<int[]> objects = new ArrayList<>();
            for (String[] t : level) {
                switch (t[0]) {
                    // stats is written straight into o when met, while tags, racers and effects
                    // are buffered and follow it, so a stats line lands right after the header
                    // wherever it stands among the level's lines.
                    case "stats" -> { o.s(t.length - 1); for (int k = 1; k < t.length; k++) o.b(num(t[k])); }
                    case "tag" -> tags.add(levelTag(t, scriptNames));
                    case "racer" -> {
                        // Only attributes present on the line are written, each as tag code plus
                        // value, after a short count of them; the actor tags for the racer's
                        // template follow.
                        Out r = new Out();
                        int count = 0;
                        for (String[] rt : RACER_TAGS) {
                            String v = attr(t, rt[0], null);
                            if (v == null) continue;
                            count++;
                            r.b(Integer.parseInt(rt[1]));
                            switch (rt[2]) {
                                case "b" -> r.b(num(v));
                                case "i" -> r.i(num(v));
                                // List kind: comma-separated bytes after a short count, so
                                // speeds=3,5,8 writes the short 3, then 3, 5 and 8.
                                default -> { String[] a = v.split(","); r.s(a.length); for (String x : a) r.b(num(x)); }
                            }
                        }
                        racers.add(new Out().s(count).raw(r.bytes()).raw(actor(t).bytes()));
                    }
                    case "effect" -> effects.add(actor(t));
                    // obj POS NAME ARG: the name becomes its index among the object lines.
                    case "obj" -> objects.add(new int[] {num(t[1]), index("object", t[2]), num(t[3])});
                    case "objs" -> {
                        // objs START STEP COUNT NAME ARG [ARGSTEP]: objs 100 50 3 coin 1 places
                        // coins at 100, 150 and 200, each with argument 1, which ARGSTEP would
                        // raise per copy.
                        for (int k = 0; k < num(t[3]); k++)
                            objects.add(new int[] {num(t[1]) + k * num(t[2]), index("object", t[4]),
                                    num(t[5]) + k * (t.length > 6 ? num(t[6]) : 0)});
                    }
                    default -> { }
                }
            }
            o.s(tags.size());
            for (Out t : tags) o.raw(t.bytes());
            o.s(racers.size());
            for (Out r : racers) o.raw(r.bytes());
            o.s(effects.size());
            for (Out e : effects) o.raw(e.bytes());
            write("l" + n, o);

            // Sorted by position because the duplicate check and the column layout below assume
            // increasing positions.
            objects.sort((a, b) -> a[0] - b[0]);
            for (int[] a : objects) // LevelScreen.load loads the pictures of the placed objects only
                if (num(all("object").get(a[1])[2]) == -14 && objects.stream().noneMatch(b -> b[1] == a[1] - 1))
                    throw new IllegalStateException("level " + n + ": -14 needs object " + (a[1] - 1) + " placed too");
            Out obj = new Out().s(objects.size());
            // Column-major: every position's high byte, then every low byte, then every object
            // index, then every argument, each column objects.size() long; positions therefore
            // range 0..65535, while indices and arguments must fit b.
            for (int k = 0; k < 4; k++)
                for (int i = 0; i < objects.size(); i++) {
                    int[] a = objects.get(i);
                    // Sorted positions must strictly increase; two objects at one position throw
                    // during the first column pass.
                    if (i > 0 && a[0] <= objects.get(i - 1)[0])
                        throw new IllegalStateException("level " + n + ": two objects at " + a[0]);
                    obj.b(k == 0 ? a[0] >> 8 : k == 1 ? a[0] & 0xFF : a[k - 1]);
                }
            write("obj" + n, obj);
        }
    }

    // Actor.read tags of a racer or effect line: template, skin, animation.
    static Out actor(String[] t) {
        // Three Actor tags: 0 the template index looked up from the line's second token, 4 the
        // skin and 5 the animation, both defaulting to 0.
        Out o = new Out().s(3).b(0).b(template(t[1])).b(4).b(num(attr(t, "skin", "0")))
                .b(5).b(num(attr(t, "anim", "0")));
        return o;
    }

    /**
     * Writes the tag code, then the value by kind; a tag name missing from TAGS, or an s value
     * naming no script, fails the build.
     */
    static Out levelTag(String[] t, List<String> scriptNames) {
        int[] spec = TAGS.get(t[1]);
        if (spec == null) throw new IllegalStateException("unknown tag " + t[1]);
        Out o = new Out().b(spec[0]);
        switch (spec[1]) {
            case 'b' -> o.b(num(t[2]));
            case 'i' -> o.i(num(t[2]));
            case 'l' -> o.l(num(t[2]));
            // The a and C kinds count every value after the tag name; a writes them as bytes, C as
            // ints.
            case 'a' -> { o.s(t.length - 2); for (int k = 2; k < t.length; k++) o.b(num(t[k])); }
            case 'c' -> o.i(rgb(t[2]));
            case 'C' -> { o.s(t.length - 2); for (int k = 2; k < t.length; k++) o.i(rgb(t[k])); }
            case 't' -> o.b(template(t[2]));
            case 's' -> {
                if (!scriptNames.contains(t[2])) throw new IllegalStateException("no script " + t[2]);
                o.b(scriptNames.indexOf(t[2]));
            }
            default -> throw new IllegalStateException();
        }
        return o;
    }

    // ---------------------------------------------------------------- /l (GameScreen.run)

    static void writeMain() throws IOException {
        // Builds /l in one pass; the order of the fields written below is its layout.
        Out o = new Out().s(1);
        String[] keys = rest(one("keys"), 1);
        if (keys.length != 15) throw new IllegalStateException("15 key codes expected");
        for (String k : keys) o.b(num(k));
        int extra = 0;
        // Each skin of each template adds two images, so a template with three skins adds six;
        // this sum is written before the base image count.
        for (Template t : templates) extra += 2 * t.skins; // Actor: image and mirrored copy per skin
        o.b(extra).b(BASE_IMAGES);
        BufferedImage[] base = baseImages();
        // A null slot becomes flag byte 0 and a zero short length, an empty block.
        for (BufferedImage img : base) o.raw(img == null ? new Out().b(0).s(0).bytes() : block(img));

        List<String[]> vehicles = all("vehicle"), rivals = all("rival");
        int demoCount = 0;
        // demoCount is one more than the largest demos value, so demos 0 0 1 1 gives 2.
        for (String d : rest(one("demos"), 1)) demoCount = Math.max(demoCount, num(d) + 1);
        // Level count, twice the vehicle count (matching the two templates made per vehicle), then
        // 0.
        o.b(levels.size()).b(2 * vehicles.size()).b(0);
        o.s(vehicles.size());
        for (String[] v : vehicles) o.utf(v[1]);
        Out stats = new Out(), attack = new Out();
        for (String[] v : vehicles) {
            // Vehicle columns 3..6 go to stats and 7..10 to attack, four bytes per vehicle, in
            // vehicle order.
            for (int k = 3; k < 7; k++) stats.b(num(v[k]));
            for (int k = 7; k < 11; k++) attack.b(num(v[k]));
        }
        // The upgrade levels are four zero bytes per vehicle.
        o.bytesWithLength(stats.bytes()).bytesWithLength(new byte[4 * vehicles.size()]); // stats; upgrade levels
        List<String[]> pieces = all("piece");
        // Two tables, curves then slopes, each a short 0, a short piece count, then per piece as
        // many bytes as its length, all one value: a 40-long piece with curve 3 gives forty 3s.
        for (int slope = 0; slope < 2; slope++) { // curves, then slopes, per piece
            o.s(0).s(pieces.size());
            for (String[] p : pieces) {
                byte[] values = new byte[num(p[2])];
                Arrays.fill(values, (byte) num(p[slope == 0 ? 3 : 4]));
                o.bytesWithLength(values);
            }
        }
        Out bgIds = new Out(), bgFrames = new Out(), bonusGoals = new Out(), tips = new Out();
        // Per level, in level order: bg id, a 0 frame index, bonus (default 1) and tip (default
        // 0); the tips are written later under tag 10.
        for (List<String[]> level : levels) {
            bgIds.b(num(attr(level.get(0), "bg", "0")));
            bgFrames.b(0); // single-frame pictures
            bonusGoals.b(num(attr(level.get(0), "bonus", "1")));
            tips.b(num(attr(level.get(0), "tip", "0")));
        }
        o.bytesWithLength(bgIds.bytes()).bytesWithLength(bgFrames.bytes()).bytesWithLength(bonusGoals.bytes());
        int[][] table = new int[7][rivals.size()];
        for (int r = 0; r < rivals.size(); r++) {
            // Rival lines must list types 0, 1, 2 ... in order, because a type is written only by
            // its position.
            if (num(rivals.get(r)[1]) != r) throw new IllegalStateException("rival types must be 0, 1, 2 ...");
            for (int k = 0; k < 7; k++) table[k][r] = num(rivals.get(r)[k + 2]);
            // 3000 / 70 is 42 in integer arithmetic, so maxHp values below 42 are rejected.
            if (table[3][r] < 3000 / 70) // LevelScreen fills the catch bar by maxHp / (3000 / 70) a frame
                throw new IllegalStateException("rival type " + r + ": maxHp under 43 never gets caught");
        }
        o.s(rivals.size()); // points (ints), then topSpeed, defense, boost, maxHp, range (bytes), catch ms (ints)
        for (int v : table[5]) o.i(v);
        for (int k = 0; k < 5; k++) {
            o.s(rivals.size());
            for (int v : table[k]) o.b(v);
        }
        o.s(rivals.size());
        for (int v : table[6]) o.i(v);
        o.bytesWithLength(attack.bytes());
        Out locks = new Out();
        // Each demos value is written as one byte, in line order.
        for (String d : rest(one("demos"), 1)) locks.b(num(d));
        o.bytesWithLength(locks.bytes());
        // With 6 levels and demos 0 0 1 1, demoCount is 2 and the four entries match 6 - 2.
        if (levels.size() - demoCount != rest(one("demos"), 1).length)
            throw new IllegalStateException("one demos entry per playable level");
        // sprite tags: 0 attack effect, 1 impact flash, 3 wreck, 6 target marker, 7 knockout effect, 8 smoke
        o.s(8).b(0).b(template("gun")).b(1).b(template("flash")).b(3).b(template("wreck")).b(6).b(template("marker"))
                .b(7).b(template("knockout")).b(8).b(template("smoke")).b(10).bytesWithLength(tips.bytes()).b(11).b(0);
        // sounds: tone entries (type 5: note, ms, volume), one slot each
        int[][] tones = {{72, 300, 60}, {60, 400, 70}, {84, 600, 80}, {48, 600, 80}, {76, 40, 50}, {79, 60, 60},
                {67, 80, 50}, {81, 120, 70}, {40, 200, 90}, {45, 150, 80}, {70, 150, 70}, {64, 80, 50},
                {55, 250, 70}, {88, 80, 70}};
        // Each entry: type 5, note, duration as a short, volume, then short 1, its own index i and
        // short 0.
        o.s(tones.length);
        for (int i = 0; i < tones.length; i++) o.b(5).b(tones[i][0]).s(tones[i][1]).b(tones[i][2]).s(1).b(i).s(0);
        write("l", o);
    }

    static final int HUD = 0x0A2848, HUD_EDGE = 0x4878A8, HUD_DARK = 0x051428, ORANGE = 0xF89C32;

    /**
     * A rounded panel filled with HUD and outlined in HUD_EDGE; the outline uses w - 1 and h - 1
     * so it stays inside the image.
     */
    static BufferedImage panel(int w, int h) {
        return cell(w, h, g -> {
            g.setColor(new Color(HUD));
            g.fillRoundRect(0, 0, w, h, 4, 4);
            g.setColor(new Color(HUD_EDGE));
            g.drawRoundRect(0, 0, w - 1, h - 1, 4, 4);
        });
    }

    /**
     * count tiles of w x h side by side; each tile gets its own translated and clipped Graphics,
     * so draw works in tile-local coordinates and cannot spill into a neighbour. The callback also
     * receives the tile index.
     */
    static BufferedImage tiles(int w, int h, int count, java.util.function.BiConsumer<Graphics2D, Integer> draw) {
        BufferedImage img = image(w * count, h);
        for (int i = 0; i < count; i++) {
            Graphics2D g = gfx(img);
            g.translate(i * w, 0);
            g.setClip(0, 0, w, h);
            draw.accept(g, i);
        }
        return img;
    }

    /**
     * A horizontal gradient from from at the left to to at the right, quantised into five steps by
     * rounding f to quarters: in a 60-wide bar x = 30 gives f ≈ 0.51, step 2, the midpoint colour;
     * equal ends give a flat bar.
     */
    static BufferedImage bar(int w, int h, int from, int to) {
        return cell(w, h, g -> {
            for (int x = 0; x < w; x++) {
                double f = x / (double) (w - 1);
                int c = 0;
                for (int k = 0; k < 3; k++) {
                    int a = (from >> (16 - 8 * k)) & 0xFF, b = (to >> (16 - 8 * k)) & 0xFF;
                    c |= ((int) Math.round(a + (b - a) * Math.round(f * 4) / 4.0)) << (16 - 8 * k);
                }
                rect(g, c, x, 0, 1, h);
            }
        });
    }

    // Slots of /l drawn by number (GameScreen, LevelScreen, MenuList, Unit); the others stay empty.
    static BufferedImage[] baseImages() {
        // Slots left unset stay null and are written as empty blocks by writeMain.
        BufferedImage[] s = new BufferedImage[BASE_IMAGES];
        String title = String.join(" ", rest(one("title"), 1));
        // The title is drawn twice: dark red one pixel down and right as a shadow, then yellow on
        // top.
        s[0] = cell(120, 17, g -> { // title in the menu header bar
            centred(g, title, Font.BOLD | Font.ITALIC, 14, 0xA01818, 61, 9);
            centred(g, title, Font.BOLD | Font.ITALIC, 14, 0xFFD040, 60, 8);
        });
        s[9] = cell(32, 24, g -> { // arrows: left half up (top) and down; 4x1 tiles 2, 3 left and right
            poly(g, ORANGE, 8, 1, 14, 7, 2, 7);
            poly(g, ORANGE, 3, 12, 13, 12, 8, 16);
            poly(g, ORANGE, 22, 16, 17, 20, 22, 24);
            poly(g, ORANGE, 26, 16, 31, 20, 26, 24);
        });
        // Each strip is ten 6 x 8 tiles with digit i in tile i.
        for (int k = 0; k < 2; k++) { // digit strips 0-9: 10 white, 11 yellow (flashing)
            int color = k == 0 ? 0xFFFFFF : 0xFFE040;
            s[10 + k] = tiles(6, 8, 10, (g, i) -> centred(g, "" + i, Font.BOLD, 9, color, 3, 4));
        }
        s[15] = cell(14, 16, g -> { // lock
            g.setColor(new Color(0xC0C0C8));
            g.setStroke(new BasicStroke(2));
            g.drawRoundRect(3, 1, 8, 10, 6, 6);
            rect(g, 0xE8B020, 1, 7, 12, 9);
            rect(g, 0x604010, 6, 10, 2, 4);
        });
        // Bars come in pairs, empty then full; the empty one is a flat HUD_DARK bar of the same
        // size.
        s[16] = bar(60, 5, HUD_DARK, HUD_DARK); // speed bar, empty and full (drawn from the right)
        s[17] = bar(60, 5, 0xF03020, 0x40D040);
        s[18] = bar(50, 5, HUD_DARK, HUD_DARK); // health bar
        s[19] = bar(50, 5, 0x40D040, 0xF03020);
        s[20] = panel(58, 11); // score panel
        s[21] = cell(40, 11, g -> { // timer panel with the colon
            g.drawImage(panel(40, 11), 0, 0, null);
            rect(g, 0xFFFFFF, 25, 3, 1, 2);
            rect(g, 0xFFFFFF, 25, 7, 1, 2);
        });
        s[22] = panel(36, 11); // counter panel
        // Plain header strips 60 and 116 wide with a one-pixel edge line along the top.
        s[23] = cell(60, 16, g -> { rect(g, HUD, 0, 0, 60, 16); rect(g, HUD_EDGE, 0, 0, 60, 1); });
        s[24] = cell(116, 16, g -> { rect(g, HUD, 0, 0, 116, 16); rect(g, HUD_EDGE, 0, 0, 116, 1); });
        s[25] = panel(44, 12); // power panel
        s[26] = cell(12, 12, g -> poly(g, 0xFFE040, 7, 0, 1, 7, 5, 7, 4, 12, 11, 4, 7, 4)); // power ready
        for (int k = 0; k < 2; k++) { // power icons (type 1 helpers, type 2 strike): 27 ready, 28 not ready
            int c = k == 0 ? 0xFFE040 : 0x607080;
            s[27 + k] = tiles(12, 10, 2, (g, i) -> {
                if (i == 0) { rect(g, c, 1, 3, 4, 6); rect(g, c, 7, 3, 4, 6); }
                else poly(g, c, 7, 0, 2, 6, 5, 6, 4, 10, 10, 4, 7, 4);
            });
        }
        s[47] = cell(24, 24, g -> { // key-sequence band: left end, fill (tile 2 of 4), right end
            rect(g, 0x203050, 2, 2, 22, 20);
            rect(g, 0xFFFFFF, 0, 2, 2, 20);
            rect(g, 0xFFFFFF, 22, 2, 2, 20);
        });
        s[48] = tiles(10, 12, 7, (g, i) -> { // small keys: six symbols, 6 the cursor
            rect(g, i == 6 ? ORANGE : 0x506080, 0, 1, 9, 10);
            if (i < 6) g.drawImage(star(7, 7, 0xFFFFFF, 3 + i, 0.5), 1, 2, null);
            else centred(g, "?", Font.BOLD, 9, 0xFFFFFF, 4, 6);
        });
        s[49] = tiles(14, 16, 9, (g, i) -> { // digits 1-9 to type
            g.setColor(new Color(0xE8E8F0));
            g.fillRoundRect(0, 0, 13, 15, 4, 4);
            centred(g, "" + (i + 1), Font.BOLD, 12, 0x102040, 6, 7);
        });
        s[52] = tiles(12, 11, 3, (g, i) -> { // counter icons: coin, rival, repair kit
            if (i == 0) { oval(g, 0xC09010, 1, 1, 10, 10); oval(g, 0xFFD030, 2, 2, 7, 7); }
            else if (i == 1) car(g, "sedan", 0xD03020, 0x801810, 0, 1, 12, 9, 0, 0);
            else { rect(g, 0xFFFFFF, 1, 1, 10, 9); rect(g, 0xE02020, 5, 2, 2, 7); rect(g, 0xE02020, 2, 5, 8, 2); }
        });
        s[54] = label("SKIP", 0x102040, ORANGE, 28, 10); // soft key hint under a text box
        return s;
    }

    // ---------------------------------------------------------------- pictures outside /l

    static void writePictures() throws IOException {
        // Writes the logo pair /lm, the splash /br and the help column /hi, then the ground and
        // road, then bg and bgs per distinct background id, and last the object files.
        String title = String.join(" ", rest(one("title"), 1));
        BufferedImage logo = cell(150, 50, g -> {
            car(g, "rocket", 0xC02820, 0x701010, 55, 0, 40, 24, TURBO, 0);
            centred(g, title, Font.BOLD | Font.ITALIC, 16, 0x102850, 75, 38);
        });
        BufferedImage strip = cell(16, 8, g -> { // chequered strip above and below the logo
            for (int x = 0; x < 4; x++) for (int y = 0; y < 2; y++) if ((x + y) % 2 == 0) rect(g, 0x101010, 4 * x, 4 * y, 4, 4);
        });
        // /lm is two blocks back to back with no count.
        write("lm", new Out().raw(block(logo)).raw(block(strip)));
        write("br", new Out().raw(block(cell(100, 40, g -> {
            centred(g, "GMIDlet", Font.BOLD, 18, 0x102850, 50, 16);
            centred(g, "presents", Font.PLAIN, 11, 0x406080, 50, 32);
        }))));
        write("hi", new Out().raw(block(helpIcons())));

        // ground (/bg, slot 14) and road (/ro, slot 12): frames recolour the palette per level theme
        Random random = new Random(7);
        // Fixed seed 7 so every build draws the same ground. Pixels hold codes 1..3 rather than
        // colours: about 10 in 12 get code 1, and 1 in 12 each get codes 2 and 3.
        BufferedImage ground = image(64, 112);
        for (int y = 0; y < 112; y++)
            for (int x = 0; x < 64; x++) {
                int r = random.nextInt(12);
                ground.setRGB(x, y, r == 0 ? 0xFF000002 : r == 1 ? 0xFF000003 : 0xFF000001);
            }
        int[][] groundSets = {{0x3F8F3A, 0x58A848, 0x2E6E2A}, {0xC89050, 0xD8A868, 0xA87438},
                {0x303840, 0x404850, 0x20262C}, {0xE8F0F8, 0xFFFFFF, 0xB8C8D8}};
        // recolour must run before png so the pixels carry set 0's colours, which png places at
        // the preset indices 1..3 that the other sets patch.
        write("bg", new Out().raw(recoloured(0, recolour(ground, groundSets[0]), groundSets)));
        int[][] roadSets = { // asphalt A, B, kerb A, B, lane line, edge line (the first set's six differ: palette)
                {0x707478, 0x64686C, 0xD03028, 0xF0F0F0, 0xF8F8F8, 0x505458},
                {0xA08868, 0x947C5C, 0xE07020, 0xF0E0C0, 0xF8F0D0, 0x806848},
                {0x383C44, 0x30343C, 0xB02828, 0xC0C0C0, 0xE8D040, 0x202428},
                {0x687078, 0x5C646C, 0x2850C0, 0xF0F0F0, 0xF0F0F0, 0x485058}};
        // Set 0's six colours must all differ: png maps a pixel to the first matching preset, so a
        // repeated colour would leave one palette entry unused and its role could not be
        // recoloured.
        write("ro", new Out().raw(recoloured(0, road(roadSets[0]), roadSets)));

        // level backgrounds (/bg<id>, slot 13) and level-select pictures (/bgs<id>, slot 51)
        java.util.Set<Integer> done = new java.util.HashSet<>();
        // One bg and bgs per distinct id, drawn with the sky and ground colours of the first level
        // using it; later levels with the same id reuse those files.
        for (List<String[]> level : levels) {
            int id = num(attr(level.get(0), "bg", "0"));
            if (!done.add(id)) continue;
            BufferedImage bg = background(id, rgb(attr(level.get(0), "sky", "0")));
            write("bg" + id, new Out().raw(block(bg)));
            String[] head = level.get(0);
            // The select picture is 132 x 60: sky, the background squeezed to 132 x 30 at y 6,
            // ground, a road trapezoid with a lane mark, and a frame.
            write("bgs" + id, new Out().raw(block(cell(132, 60, g -> {
                rect(g, rgb(attr(head, "sky", "0")), 0, 0, 132, 60);
                g.drawImage(bg, 0, 6, 132, 30, null);
                rect(g, rgb(attr(head, "ground", "0")), 0, 36, 132, 24);
                poly(g, 0x606468, 60, 36, 72, 36, 120, 60, 12, 60);
                rect(g, 0xF0F0F0, 65, 44, 2, 5);
                g.setColor(new Color(HUD_EDGE));
                g.drawRect(0, 0, 131, 59);
            }))));
        }
        writeObjects();
        writeVectorObjects();
    }

    /**
     * Replaces, in place, opaque pixels whose RGB equals a code 1..colors.length with colors[code
     * - 1]; code 0 and other colours are left alone, and the same image is returned.
     */
    static BufferedImage recolour(BufferedImage img, int[] colors) { // pixels 0xFF00000k -> colour k
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                if (c >>> 24 != 0 && (c & 0xFFFFFF) <= colors.length && (c & 0xFFFFFF) > 0)
                    img.setRGB(x, y, 0xFF000000 | colors[(c & 0xFFFFFF) - 1]);
            }
        return img;
    }

    // Two tiles of ROWS rows (horizon first): LevelScreen.paint draws row `depth` of tile tileIndices[...].
    static BufferedImage road(int[] c) {
        // The picture is ROAD_W wide and 2 x 21 x 3 = 126 pixels high; tile 0 uses asphalt A, kerb
        // A and lane lines, tile 1 asphalt B and kerb B without lanes, so alternating tiles stripe
        // the road.
        BufferedImage img = image(ROAD_W, 2 * ROWS * ROW_H);
        Graphics2D g = gfx(img);
        for (int tile = 0; tile < 2; tile++)
            for (int depth = 0; depth < ROWS; depth++) {
                int row = ROWS - 1 - depth, y = (tile * ROWS + depth) * ROW_H;
                // depth 0 is the horizon row: there row is 20, scale = 1 - 8 x 20 / 186 ≈ 0.14 and
                // the half-width ≈ 14.5; at depth 20, scale 1, the asphalt spans 128 ± 104 and the
                // kerb 128 ± 112, inside the 256 width.
                double scale = 1 - 2.0 * PERSP * row / 186.0, half = ROAD_HALF * scale, kerb = Math.max(1, 8 * scale);
                // The kerb rectangle goes down first and the asphalt over it, leaving a kerb-wide
                // strip on each side.
                rect(g, c[2 + tile], ROAD_W / 2.0 - half - kerb, y, 2 * (half + kerb), ROW_H);
                rect(g, c[tile], ROAD_W / 2.0 - half, y, 2 * half, ROW_H);
                // Edge lines on the inside of both asphalt edges, at least one pixel wide.
                rect(g, c[5], ROAD_W / 2.0 - half, y, Math.max(1, 2 * scale), ROW_H);
                rect(g, c[5], ROAD_W / 2.0 + half - Math.max(1, 2 * scale), y, Math.max(1, 2 * scale), ROW_H);
                // Lane lines at a third of the half-width either side of the centre, on tile 0
                // only.
                if (tile == 0)
                    for (int lane : new int[] {-1, 1})
                        rect(g, c[4], ROAD_W / 2.0 + lane * half / 3 - scale, y, Math.max(1, 2 * scale), ROW_H);
            }
        return img;
    }

    // Opaque (LevelScreen.paint clears only the sky above it): the sky colour of the first level using it.
    static BufferedImage background(int id, int sky) {
        // Seeded by id + 1, so an id always gets the same layout; id % 4 picks the theme, so ids 0
        // and 4 share a theme but differ in layout.
        Random random = new Random(id + 1);
        return cell(200, 48, g -> {
            rect(g, sky, 0, 0, 200, 48);
            switch (id % 4) {
                case 0 -> { // harbour: skyline and a crane
                    for (int x = 0; x < 200; x += 14 + random.nextInt(8)) {
                        int h = 14 + random.nextInt(26);
                        rect(g, 0x7088A0, x, 48 - h, 14, h);
                        for (int wy = 48 - h + 3; wy < 44; wy += 5) rect(g, 0xA8C0D8, x + 3, wy, 8, 2);
                    }
                    rect(g, 0xD0A020, 150, 4, 3, 44);
                    rect(g, 0xD0A020, 120, 4, 50, 3);
                }
                case 1 -> { // canyon: mesas
                    for (int x = -20; x < 200; x += 50 + random.nextInt(20)) {
                        int h = 18 + random.nextInt(24), w = 30 + random.nextInt(20);
                        poly(g, 0xB05830, x, 48, x + 8, 48 - h, x + w - 8, 48 - h, x + w, 48);
                        rect(g, 0x8A4020, x + 8, 48 - h, w - 16, 3);
                    }
                }
                case 2 -> { // night city: dark blocks, lit windows
                    for (int x = 0; x < 200; x += 12 + random.nextInt(10)) {
                        int h = 16 + random.nextInt(30);
                        rect(g, 0x202840, x, 48 - h, 14, h);
                        for (int wy = 48 - h + 3; wy < 45; wy += 4)
                            for (int wx = 2; wx < 12; wx += 4) if (random.nextInt(3) == 0) rect(g, 0xF0D060, x + wx, wy, 2, 2);
                    }
                }
                default -> { // mountains with snow caps
                    for (int x = -30; x < 200; x += 40 + random.nextInt(20)) {
                        int h = 24 + random.nextInt(22);
                        poly(g, 0x8090A8, x, 48, x + 30, 48 - h, x + 60, 48);
                        poly(g, 0xF8F8FF, x + 30, 48 - h, x + 36, 54 - h, x + 30, 52 - h, x + 24, 54 - h);
                    }
                }
            }
        });
    }

    // /hi: the twelve pictures of the instruction pages, one column (GameScreen.sortOrder picks them).
    static BufferedImage helpIcons() {
        // Twelve 16 x 16 cells stacked vertically; each is drawn through a child Graphics
        // translated to its cell and clipped to it.
        BufferedImage img = image(16, 16 * 12);
        Graphics2D g = gfx(img);
        for (int i = 0; i < 12; i++) {
            Graphics2D t = (Graphics2D) g.create(0, 16 * i, 16, 16);
            switch (i) {
                case 0 -> poly(t, ORANGE, 8, 1, 15, 10, 1, 10); // up: turbo
                case 1 -> { oval(t, 0xE03020, 2, 2, 12, 12); centred(t, "5", Font.BOLD, 10, 0xFFFFFF, 8, 8); } // fire
                case 2 -> poly(t, ORANGE, 1, 5, 15, 5, 8, 14); // down: brake
                case 3 -> { poly(t, ORANGE, 0, 8, 6, 3, 6, 13); poly(t, ORANGE, 16, 8, 10, 3, 10, 13); } // steer
                case 4 -> { oval(t, 0xC09010, 2, 2, 12, 12); oval(t, 0xFFD030, 4, 4, 8, 8); } // coin
                case 5 -> { rect(t, 0xFFFFFF, 1, 2, 14, 12); rect(t, 0xE02020, 7, 3, 2, 10); rect(t, 0xE02020, 3, 7, 10, 2); }
                case 6 -> { car(t, "sport", 0x2850D0, 0x102870, 0, 4, 8, 6, 0, 0); car(t, "sport", 0x2850D0, 0x102870, 8, 8, 8, 6, 0, 0); }
                case 7 -> poly(t, 0xA0A0A0, 1, 14, 15, 14, 15, 4); // ramp
                case 8 -> { car(t, "sedan", 0xC02820, 0x701010, 1, 5, 14, 10, 0, 0); rect(t, 0xFFFFFF, 2, 1, 12, 2); }
                case 9 -> poly(t, 0xFFE040, 9, 0, 2, 9, 7, 9, 5, 16, 14, 6, 9, 6); // power
                // Calls baseImages again only to reuse slot 15, the lock picture.
                case 10 -> t.drawImage(baseImages()[15], 1, 0, null); // lock
                default -> t.drawImage(star(16, 16, SPARK, 5, 0.45), 0, 0, null); // knockout
            }
        }
        return img;
    }

    static byte[] languagePicture(String lang) {
        // A 96 x 20 PNG: a small flag-like block for fr and en, a grey block for any other code,
        // then the language name in white.
        return png(cell(96, 20, g -> {
            if (lang.equals("fr")) { rect(g, 0x1040A0, 2, 3, 8, 14); rect(g, 0xFFFFFF, 10, 3, 8, 14); rect(g, 0xE02030, 18, 3, 8, 14); }
            else if (lang.equals("en")) {
                rect(g, 0x103080, 2, 3, 24, 14);
                rect(g, 0xFFFFFF, 11, 3, 6, 14);
                rect(g, 0xFFFFFF, 2, 7, 24, 6);
                rect(g, 0xE02030, 12, 3, 4, 14);
                rect(g, 0xE02030, 2, 8, 24, 4);
            } else rect(g, 0x808080, 2, 3, 24, 14);
            String name = switch (lang) { case "en" -> "English"; case "fr" -> "Fran\u00e7ais"; default -> lang; };
            text(g, name, Font.BOLD, 12, 0xFFFFFF, 30, 15);
        }));
    }

    // ---------------------------------------------------------------- /ob (LevelScreen.loadObjects) and /vo

    static final double[] OBJECT_SCALES = {0.94, 0.76, 0.59, 0.42, 0.27, 0.18}; // frame k: rows k*19/5 ..

    /**
     * /ob is one head per object line in order, then the PNGs of the pictured objects in the same
     * order. A vector object writes 127, its type and the vector index; a negative type writes
     * only the type; any other writes its type, a short frame count, a 0 byte and x, y, w, h per
     * frame.
     */
    static void writeObjects() throws IOException {
        List<String[]> objects = all("object");
        Out head = new Out().s(objects.size()), images = new Out();
        for (String[] t : objects) {
            int type = num(t[2]);
            String vector = attr(t, "vector", null);
            if (vector != null) {
                head.b(127).b(type).b(num(vector));
                continue;
            }
            head.b(type);
            if (type < 0) continue;
            // Base size at scale 1 for each object name; names not listed get the 40 x 40 sign.
            int[] size = switch (t[1]) {
                case "coin" -> new int[] {16, 16};
                case "repair" -> new int[] {18, 16};
                case "crate" -> new int[] {26, 24};
                case "barrier" -> new int[] {36, 20};
                case "bump" -> new int[] {44, 8};
                case "oil" -> new int[] {40, 8};
                case "ramp" -> new int[] {60, 16};
                case "banner" -> new int[] {216, 16};
                case "tree" -> new int[] {30, 50};
                default -> new int[] {40, 40}; // sign
            };
            BufferedImage[] frames = new BufferedImage[OBJECT_SCALES.length];
            int height = 0;
            for (int k = 0; k < frames.length; k++) {
                // Frames never shrink below 2 x 2: a 16 x 16 coin at 0.18 becomes round(2.88) = 3
                // square.
                int w = (int) Math.max(2, Math.round(size[0] * OBJECT_SCALES[k]));
                int h = (int) Math.max(2, Math.round(size[1] * OBJECT_SCALES[k]));
                frames[k] = cell(w, h, g -> drawObject(g, t[1], w, h));
                height += h;
            }
            // Frames are stacked top to bottom in one sheet as wide as frame 0, the largest.
            BufferedImage sheet = image(frames[0].getWidth(), height);
            head.s(frames.length).b(0);
            for (int k = 0, y = 0; k < frames.length; y += frames[k].getHeight(), k++) { // frames stacked
                gfx(sheet).drawImage(frames[k], 0, y, null);
                // raw keeps only the low byte of each value, so a sheet must stay under 256 pixels
                // wide and high: a 50-high tree stacks 47 + 38 + 30 + 21 + 14 + 9 = 159.
                head.raw(0, y, frames[k].getWidth(), frames[k].getHeight());
            }
            images.bytesWithLength(png(sheet));
        }
        write("ob", new Out().raw(head.bytes()).raw(images.bytes()));
    }

    /**
     * Draws the object in a w x h box using fractions of w and h, so every frame is the same shape
     * at a different size; names not listed draw the sign.
     */
    static void drawObject(Graphics2D g, String name, int w, int h) {
        switch (name) {
            case "coin" -> { oval(g, 0xC09010, 0, 0, w, h); oval(g, 0xFFD030, w * 0.15, h * 0.15, w * 0.7, h * 0.7); }
            case "repair" -> {
                rect(g, 0xFFFFFF, 0, 0, w, h);
                rect(g, 0xE02020, w * 0.4, h * 0.12, w * 0.2, h * 0.76);
                rect(g, 0xE02020, w * 0.14, h * 0.4, w * 0.72, h * 0.2);
            }
            case "crate" -> {
                rect(g, 0x8A5A28, 0, 0, w, h);
                rect(g, 0xB07838, w * 0.1, h * 0.1, w * 0.8, h * 0.8);
                line(g, 0x6A4018, w * 0.1, h * 0.1, w * 0.9, h * 0.9);
            }
            case "barrier" -> {
                rect(g, 0xE02020, 0, 0, w, h * 0.6);
                for (int i = 0; i < 4; i++) rect(g, 0xFFFFFF, w * (0.05 + 0.25 * i), 0, w * 0.12, h * 0.6);
                rect(g, 0x404040, w * 0.1, h * 0.6, w * 0.08, h * 0.4);
                rect(g, 0x404040, w * 0.82, h * 0.6, w * 0.08, h * 0.4);
            }
            // The oval is twice the box height, so only its upper half falls inside the image,
            // giving a hump.
            case "bump" -> { oval(g, 0xA08030, 0, 0, w, 2 * h); rect(g, 0xFFE040, w * 0.3, h * 0.3, w * 0.4, Math.max(1, h * 0.2)); }
            case "oil" -> { oval(g, 0x101018, 0, 0, w, h); oval(g, 0x303048, w * 0.2, h * 0.2, w * 0.3, h * 0.3); }
            case "ramp" -> {
                poly(g, 0x909090, 0, h, w, h, w * 0.85, 0, w * 0.15, 0);
                for (int i = 1; i < 4; i++) rect(g, 0xF0D020, w * 0.15, h * i / 4.0, w * 0.7, Math.max(1, h * 0.08));
            }
            case "banner" -> {
                // Eighteen columns in two rows of alternating squares form a chequered band.
                int squares = 18;
                for (int i = 0; i < squares; i++)
                    for (int j = 0; j < 2; j++)
                        rect(g, (i + j) % 2 == 0 ? 0x101010 : 0xFFFFFF, w * i / (double) squares, h * j / 2.0, w / (double) squares, h / 2.0);
            }
            case "tree" -> {
                rect(g, 0x6A4018, w * 0.42, h * 0.7, w * 0.16, h * 0.3);
                poly(g, 0x1E6A28, w * 0.5, 0, w, h * 0.75, 0, h * 0.75);
                poly(g, 0x2E8A38, w * 0.5, h * 0.1, w * 0.8, h * 0.5, w * 0.2, h * 0.5);
            }
            default -> { // sign
                rect(g, 0x505050, w * 0.45, h * 0.5, w * 0.1, h * 0.5);
                rect(g, 0x2050A0, 0, 0, w, h * 0.55);
                rect(g, 0xFFFFFF, w * 0.15, h * 0.2, w * 0.7, Math.max(1, h * 0.12));
            }
        }
    }

    // /vo (GameScreen.loadVectorObjects): parts {type, colour, x/y bytes...}. Types: 1 filled box, 2 line,
    // 3 triangle, 4 box outline (two corners), 5 box with a side towards the horizon (x y w h t),
    // 6 a point whose trail is drawn as a line (at most 16 in all), 7 hit box (x1 y1 x2 y2, in lanes at 130).
    static final int[][][] VECTOR_OBJECTS = {
        { // 0: road barrier (obstacle), hit box first
            {7, 0, -22, -16, 22, 0},
            {1, 0xD02020, -22, -16, 22, -6}, {1, 0xF0F0F0, -12, -16, -6, -6}, {1, 0xF0F0F0, 2, -16, 8, -6},
            {4, 0x401010, -22, -16, 22, -6}, {1, 0x606060, -20, -6, -17, 0}, {1, 0x606060, 17, -6, 20, 0},
            {3, 0xF0C020, -6, -28, 6, -28, 0, -18}, {2, 0x202020, -22, 0, 22, 0}},
        { // 1: gantry over the road (scenery) with lamp trails
            {1, 0x808890, -96, -70, -90, 0}, {1, 0x808890, 90, -70, 96, 0},
            {5, 0x2050A0, -96, -80, 96, 10, 12}, {5, 0x2050A0, 0, -80, 96, 10, 12},
            {4, 0xF0F0F0, -96, -80, 96, -70}, {2, 0xF0F0F0, -60, -75, 60, -75},
            {3, 0xF0F0F0, -40, -78, -30, -78, -35, -72}, {3, 0xF0F0F0, 30, -78, 40, -78, 35, -72},
            {6, 0xFFE060, -80, -82}, {6, 0xFFE060, -40, -82}, {6, 0xFFE060, 0, -84}, {6, 0xFFE060, 40, -82},
            {6, 0xFFE060, 80, -82}, {6, 0xFFE060, -93, -40}, {6, 0xFFE060, 93, -40}, {6, 0xFFE060, 0, -66}}};

    /**
     * /vo: a short object count; per object a short part count and 130; per part the type byte,
     * the colour int, two zero bytes, a short coordinate count and each coordinate as a byte.
     */
    static void writeVectorObjects() throws IOException {
        Out o = new Out().s(VECTOR_OBJECTS.length);
        int polylines = 0;
        for (int[][] parts : VECTOR_OBJECTS) {
            o.s(parts.length).s(130);
            for (int[] p : parts) {
                int color = p[1];
                // the reader rebuilds the colour as (high << 16) + (short) low: carry bit 15 into high
                if ((color & 0x8000) != 0) color += 0x10000;
                o.b(p[0]).i(color).b(0).b(0).s(p.length - 2);
                // Coordinates go through b, so each must lie in -128..255.
                for (int k = 2; k < p.length; k++) o.b(p[k]);
                if (p[0] == 6) polylines++;
            }
        }
        // Object 1 has eight type 6 points, under the limit of 16 across all objects.
        if (polylines > 16) throw new IllegalStateException("GameScreen.pendingPolys holds 16 polylines");
        write("vo", o);
    }

    // ---------------------------------------------------------------- /font (GMIDlet.loadFont)

    static final String SYMBOLS = "0123456789.,:;!?'\"-+/()%&*#@$<>=_\u2019\u00ab\u00bb\u00e7\u00c7";
    /**
     * Accented letters without glyphs of their own, each drawn as its base letter plus an accent
     * cell; every one must decompose under NFD into a letter and one mark from ACCENT_MARKS.
     */
    static final String ACCENTED = "\u00e9\u00e8\u00ea\u00eb\u00e0\u00e2\u00e4\u00ee\u00ef\u00f4\u00f6\u00f9\u00fb\u00fc"
            + "\u00c9\u00c8\u00ca\u00cb\u00c0\u00c2\u00ce\u00cf\u00d4\u00d9\u00db\u00dc";
    // accent type per combining mark; each accent cell (4 at the strip's end) holds one accent in its upper
    // half (types 1, 4, 6, 8) and one in its lower half (3, 5, 7, 9); type 2 is type 1 shifted right.
    static final String[] ACCENT_MARKS = {"\u0301", "\u0300", "\u0302", "\u0308"};
    /**
     * Parallel to ACCENT_MARKS: acute 1, grave 3, circumflex 4, diaeresis 5.
     */
    static final int[] ACCENT_TYPES = {1, 3, 4, 5};
    /**
     * Indexed by 2 x cell + half, so even entries are upper halves and odd entries lower halves;
     * each string is one pixel row, with # lit.
     */
    static final String[][] ACCENT_PIXELS = { // cells from the left: types 1/3, 4/5, 6/7, 8/9
            {"..#", ".#.", "..."}, {"#..", ".#.", "..."}, {".#.", "#.#", "..."}, {"...", "#.#", "..."},
            {".#.#", "#.#.", "...."}, {".#.", "#.#", ".#."}, {"#.#", ".#.", "..."}, {"...", "...", "..."}};

    /**
     * Rejects any text character other than space, ASCII letters, SYMBOLS and ACCENTED before
     * writing anything. /font then holds ACCENTED, its base letters, one accent type byte per
     * accented letter, a short 0 and three strips.
     */
    static void writeFont(Map<String, List<List<String>>> texts) throws IOException {
        for (List<List<String>> lang : texts.values())
            for (List<String> section : lang)
                for (String s : section)
                    for (char c : s.toCharArray())
                        if (!(c == ' ' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                                || SYMBOLS.indexOf(c) >= 0 || ACCENTED.indexOf(c) >= 0))
                            throw new IllegalStateException("no glyph for '" + c + "' in: " + s);
        StringBuilder to = new StringBuilder();
        Out flags = new Out();
        for (char c : ACCENTED.toCharArray()) {
            // NFD splits é into e and U+0301, so to gets e and flags gets type 1. A letter whose
            // mark is not in ACCENT_MARKS, such as ç with its cedilla, would give index -1 and
            // throw; ç and Ç are in SYMBOLS instead.
            String d = Normalizer.normalize("" + c, Normalizer.Form.NFD);
            to.append(d.charAt(0));
            flags.b(ACCENT_TYPES[Arrays.asList(ACCENT_MARKS).indexOf(d.substring(1))]);
        }
        Out o = new Out().utf(ACCENTED).utf(to.toString()).bytesWithLength(flags.bytes()).s(0).s(3);
        fontStrip(o, new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0xD8E4F0, -1); // 0: menu entries
        fontStrip(o, new Font(Font.SANS_SERIF, Font.BOLD, 10), 0xFFFFFF, 0x303848); // 1: selected entry, titles
        fontStrip(o, new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0xFFFFFF, -1); // 2: body text
        write("font", o);
    }

    // One strip: A-Z, a-z, SYMBOLS, then the four accent cells; option 1 gives every glyph's width.
    static void fontStrip(Out o, Font font, int color, int shadow) {
        // Metrics come from the Graphics of a throwaway 1 x 1 image.
        FontMetrics m = gfx(image(1, 1)).getFontMetrics(font);
        StringBuilder glyphs = new StringBuilder();
        for (char c = 'A'; c <= 'Z'; c++) glyphs.append(c);
        for (char c = 'a'; c <= 'z'; c++) glyphs.append(c);
        glyphs.append(SYMBOLS);
        // A shadowed strip widens every glyph by 1 for the offset copy; the strip is ascent +
        // descent - 1 rows high, and accent cells are as wide as 'o'.
        int extra = shadow >= 0 ? 1 : 0, h = m.getAscent() + m.getDescent() - 1, accentWidth = m.charWidth('o');
        int[] widths = new int[glyphs.length() + 4];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = i < glyphs.length() ? m.charWidth(glyphs.charAt(i)) + extra : accentWidth;
            total += widths[i];
        }
        BufferedImage img = image(total, h);
        Graphics2D g = gfx(img);
        g.setFont(font);
        // The baseline sits one row above the ascent, matching the height trimmed by one row.
        int x = 0, baseline = m.getAscent() - 1;
        for (int i = 0; i < glyphs.length(); x += widths[i++]) {
            String c = "" + glyphs.charAt(i);
            g.setClip(x, 0, widths[i], h); // overhangs (f, j) would show in the next glyph
            if (shadow >= 0) { g.setColor(new Color(shadow)); g.drawString(c, x + 1, baseline + 1); }
            g.setColor(new Color(color));
            g.drawString(c, x, baseline);
        }
        // Clip cleared after the glyph loop; x already points past the last glyph, at the first
        // accent cell.
        g.setClip(null);
        for (int cell = 0; cell < 4; cell++, x += accentWidth)
            for (int half = 0; half < 2; half++) {
                String[] pixels = ACCENT_PIXELS[2 * cell + half];
                // Upper patterns start 3 rows above the middle row, lower ones 3 rows above the
                // bottom, centred in the cell: a 3-wide pattern in a 6-wide cell starts 1 pixel
                // in.
                int top = (half == 0 ? h / 2 : h) - 3, left = x + (accentWidth - pixels[0].length()) / 2;
                for (int r = 0; r < 3; r++)
                    for (int k = 0; k < pixels[r].length(); k++)
                        if (pixels[r].charAt(k) == '#') img.setRGB(left + k, top + r, 0xFF000000 | color);
            }
        // capTop is the first lit row of 'A', glyph 0; smallTop that of 'x', glyph 26 + 23 = 49,
        // whose x is the sum of the 49 widths before it.
        int capTop = topRow(img, 0, widths[0]), smallTop = topRow(img, sum(widths, 'x' - 'a' + 26), widths['x' - 'a' + 26]);
        // Strip layout: the PNG, SYMBOLS, then a short 3 and three options: 1 the widths (short
        // count, one byte per glyph and accent cell), 3 capTop, 6 smallTop.
        o.bytesWithLength(png(img)).utf(SYMBOLS).s(3);
        o.b(1).s(widths.length);
        for (int w : widths) o.b(w);
        o.b(3).b(capTop).b(6).b(smallTop); // accents sit just above the capitals / the small letters
    }

    static int sum(int[] widths, int count) {
        int s = 0;
        for (int i = 0; i < count; i++) s += widths[i];
        return s;
    }

    /**
     * First row holding any non-transparent pixel within the column range; an empty range gives 0.
     */
    static int topRow(BufferedImage img, int x0, int w) {
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = x0; x < x0 + w; x++) if (img.getRGB(x, y) >>> 24 != 0) return y;
        return 0;
    }
}
