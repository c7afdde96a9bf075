/*
 * A MIDlet that creates and starts the full-screen game canvas, together with static services it
 * shares with the rest of the game. These services load packed images, optionally with per-frame
 * byte patches and mirrored copies, and draw them as tiles, digits and regions. They play sounds
 * through a single MMAPI Player, render text from bitmap font strips with accent overlays, and
 * fill a tagged record buffer. State lives in static fields, so initImages must run before the
 * image loaders, loadFont before drawText or getCharWidth, and loadSounds before playSound. Every
 * draw method paints on the shared graphics field, which must be assigned before any of them is
 * called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements PlayerListener so that each started Player can register this instance, held in the
 * static instance field, as its listener.
 */
public final class GMIDlet extends MIDlet implements PlayerListener {
    public static final byte[] keyCodes = new byte[15];
    public static Graphics graphics;
    /**
     * Image indices at or above this value have a pre-mirrored copy in the next slot, which
     * drawFrameRegion uses. Integer.MAX_VALUE leaves every index out until initImages sets it.
     */
    public static int baseImageCount;
    public static boolean soundEnabled;
    public static Image[] images;
    /**
     * Per-slot metadata written by loadImageFrames: the frame count in the low bits, bit 128 when
     * a mirrored copy exists, and bit 8+n for each frame n that was loaded. A value of -1 counts
     * like the mirror flag and gives each frame two slots.
     */
    public static short[] imageFlags;
    /**
     * Bit field of sound options; bits 0 and 1 (mask 3) gate all playback. The initial 63 sets the
     * six low bits.
     */
    public static byte soundFlags;
    public static Object[] soundData;
    /**
     * Index of the sound whose Player is active, or -1 when none is.
     */
    public static int playingSound;
    public static int upperRangeStart;
    public static byte[] recordBuffer;
    private static GameScreen gameCanvas;
    private static GMIDlet instance;
    private static Player player;
    private static Display display;
    private static int upperRangeEnd;
    private static int lowerRangeStart;
    private static int lowerRangeEnd;
    /**
     * Each length is end minus start, one less than the letter count: 90 - 65 = 25 for the Latin
     * defaults, so letterRangeTotal is 50.
     */
    private static int upperRangeLength;
    private static int lowerRangeLength;
    private static int letterRangeTotal;
    /**
     * charMapFrom, charMapTo and charMapFlags are parallel: the character at position j of
     * charMapFrom is drawn as base letter j of charMapTo plus accent type j of charMapFlags.
     */
    private static String charMapFrom;
    private static String charMapTo;
    private static byte[] charMapFlags;
    private static Image[] fontImages;
    private static String[] fontChars;
    /**
     * Fixed glyph width per font, or -1 when that font's widths come from charWidthTable instead.
     */
    private static byte[] charAdvance;
    private static byte[] charHeight;
    private static byte[] charOffsetX;
    private static byte[] charAccentOffset;
    private static byte[] charBaseline;
    private static byte[][] charWidthTable;
    private static boolean[] charUppercase;
    private static boolean[] charBoldFlags;
    private static byte[] charSpacing;
    /**
     * Indexed by the last byte of a sound's data to build the "audio/..." content type passed to
     * Manager.createPlayer.
     */
    private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

    static {
        baseImageCount = Integer.MAX_VALUE;
        soundEnabled = false;
        soundFlags = 63;
        playingSound = -1;
        upperRangeStart = 65;
        upperRangeEnd = 90;
        lowerRangeStart = 97;
        lowerRangeEnd = 122;
        upperRangeLength = upperRangeEnd - upperRangeStart;
        lowerRangeLength = lowerRangeEnd - lowerRangeStart;
        letterRangeTotal = upperRangeLength + lowerRangeLength;
    }

    /**
     * The instance is refreshed on every call, but the display and canvas are created only on the
     * first start; a resume after pauseApp reuses them.
     */
    public final void startApp() throws MIDletStateChangeException {
        instance = this;
        if (display == null) {
            display = Display.getDisplay(this);
            gameCanvas = new GameScreen(this);
            gameCanvas.setFullScreenMode(true);
            gameCanvas.start();
        }
    }

    public final void pauseApp() {
        // The canvas exists only after the first startApp, so a pause that comes earlier does
        // nothing.
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        stopGame();
    }

    public final void stopGame() {
        // Sets the canvas's runPhase to -1 and releases any active Player.
        gameCanvas.runPhase = -1;
        stopSound();
    }

    /**
     * Reads a signed short count, then that many modified-UTF-8 strings. A negative count makes
     * the array allocation throw.
     */
    public static final String[] readStringArray(DataInputStream stream) throws IOException {
        String[] strings = new String[stream.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = stream.readUTF();
        }
        return strings;
    }

    /**
     * Slots from baseCount onward are the extra range that drawFrameRegion treats as followed by a
     * mirrored copy; imageFlags is resized to match and reset to zero.
     */
    public static final void initImages(int baseCount, int extraCount) {
        baseImageCount = baseCount;
        images = new Image[baseCount + extraCount];
        imageFlags = new short[images.length];
    }

    public static final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public static final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    /**
     * Reads one image record: a flag byte, a short data length, the encoded image, and when flag
     * bit 2 is set a frame count followed by one patch list for each frame after the first. A
     * negative frame decodes every frame into consecutive slots from index; otherwise only the
     * requested frame is decoded. Flag bit 4 also stores a horizontally mirrored copy.
     */
    public static final void loadImageFrames(DataInputStream stream, int index, int frame, boolean perFrameSlots) throws IOException {
        Image image;
        short frameMask = 0;
        int singleFrame = 0;
        Image lastImage = null;
        byte flags = stream.readByte();
        short dataLength = stream.readShort();
        // Without flag bit 2 there is one frame, no frame count and no patch lists, so any
        // requested frame is treated as frame 0.
        if ((flags & 2) == 0) {
            singleFrame = 1;
            frame = 0;
        }
        // An empty record returns before imageFlags is touched, leaving the slot's previous
        // metadata in place.
        if (dataLength == 0) {
            return;
        }
        byte[] data = new byte[dataLength];
        stream.readFully(data);
        short frameCount = 1;
        if (singleFrame == 0) {
            frameCount = stream.readShort();
        }
        if (frame < 0) {
            // every frame is the base data with its own byte patches applied
            int slot = index;
            byte[] frameData = new byte[dataLength];
            for (int current = 0; current < frameCount; current++) {
                frameMask = (short) (frameMask | (1 << (current + 8)));
                // Restoring the base bytes on each pass keeps one frame's patches from carrying
                // into the next. Each patch is a short offset and a byte value, 3 bytes per entry;
                // a count byte of 0 means a short count follows.
                System.arraycopy(data, 0, frameData, 0, data.length);
                if (current > 0) {
                    int patchCount = Actor.byteToInt(stream.readByte());
                    if (patchCount == 0) {
                        patchCount = stream.readShort();
                    }
                    for (int p = 0; p < patchCount; p++) {
                        frameData[stream.readShort()] = stream.readByte();
                    }
                }
                // Occupied slots are kept, but their patch lists are still read so the stream
                // stays aligned.
                if (images[slot] == null) {
                    lastImage = Image.createImage(frameData, 0, frameData.length);
                    images[slot] = lastImage;
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }
                slot++;
                // The slot taken by the mirrored copy is the one after the frame's own slot.
                if ((flags & 4) != 0 && images[slot] == null) {
                    images[slot] = Image.createImage(lastImage, 0, 0, lastImage.getWidth(), lastImage.getHeight(), Sprite.TRANS_MIRROR);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }
                // With mirroring and perFrameSlots, frames take pairs of slots. Example: index 10
                // with 3 frames gives frame slots 10, 12 and 14 with mirrors in 11, 13 and 15.
                // Without either, the frames land in 10, 11 and 12.
                if (((flags & 4) != 0 || imageFlags[index] == -1) && perFrameSlots) {
                    slot++;
                }
            }
        } else {
            int skipped = 0;
            // Example: for frame 3 the loop skips the lists of frames 1 and 2, then the lines
            // after it apply frame 3's list. Frame 0 needs no patches.
            if (frame > 0) {
                // skip the patches of the earlier frames, then apply the requested one
                while (true) {
                    skipped++;
                    if (skipped >= frame) {
                        break;
                    }
                    int patchCount = Actor.byteToInt(stream.readByte());
                    if (patchCount == 0) {
                        patchCount = stream.readShort();
                    }
                    stream.skipBytes(patchCount * 3);
                }
                int patchCount = Actor.byteToInt(stream.readByte());
                if (patchCount == 0) {
                    patchCount = stream.readShort();
                }
                for (int p = 0; p < patchCount; p++) {
                    data[stream.readShort()] = stream.readByte();
                }
            }
            short singleMask = (short) (1 << (frame + 8));
            int slotsPerFrame = 1;
            if ((flags & 4) != 0 || imageFlags[index] == -1) {
                slotsPerFrame = 2;
            }
            // The decode happens only when its target slot is empty: slot index + frame *
            // slotsPerFrame with perFrameSlots, otherwise slot index itself.
            if (!perFrameSlots || images[index + (frame * slotsPerFrame)] != null) {
                image = (perFrameSlots || images[index] != null) ? null : Image.createImage(data, 0, data.length);
            } else {
                image = Image.createImage(data, 0, data.length);
            }
            if (image != null) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
                if (perFrameSlots) {
                    images[index + (frame * slotsPerFrame)] = image;
                } else {
                    images[index] = image;
                }
                if ((flags & 4) != 0) {
                    // The mirror goes directly after the frame's slot, which is index + frame*2 +
                    // 1 with perFrameSlots and index + 1 without.
                    images[index + (perFrameSlots ? frame * 2 : 0) + 1] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Consumes the patch lists of the frames after the requested one so the stream ends at
            // the next record. Example: frameCount 4 and frame 1 skips the lists of frames 2 and
            // 3.
            while (true) {
                skipped++;
                if (skipped < frameCount) {
                    int patchCount = Actor.byteToInt(stream.readByte());
                    if (patchCount == 0) {
                        patchCount = stream.readShort();
                    }
                    stream.skipBytes(patchCount * 3);
                } else {
                    frameMask = singleMask;
                    break;
                }
            }
        }
        // Assigning rather than OR-ing replaces the slot's earlier metadata, so only the frames
        // loaded by this call are marked.
        imageFlags[index] = frameCount;
        imageFlags[index] = (short) (imageFlags[index] | frameMask);
        if ((flags & 4) != 0) {
            imageFlags[index] = (short) (imageFlags[index] | 128);
        }
    }

    /**
     * The slot is cleared first, so a failed decode leaves it null rather than stale. A negative
     * index returns the image without storing it.
     */
    public static final Image loadImage(DataInputStream stream, int index) throws IOException {
        if (index >= 0) {
            images[index] = null;
        }
        // The flag byte is read and ignored; a length of zero or less returns null after clearing
        // the slot.
        stream.readByte();
        int dataLength = stream.readShort();
        if (dataLength > 0) {
            byte[] data = new byte[dataLength];
            stream.readFully(data, 0, dataLength);
            Image image = Image.createImage(data, 0, dataLength);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
            if (index >= 0) {
                images[index] = image;
            }
            return image;
        }
        return null;
    }

    // Frees the sprite images of the last level; locked actors keep theirs.
    public static final void releaseImages() {
        for (int i = 0; i < Actor.actorTable.length; i++) {
            Actor.actorTable[i].release();
        }
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawImageAt(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    /**
     * The image is treated as a grid of columns by rows cells, and the clip is narrowed to one
     * cell so that only that cell shows. Example: a 100-px strip with 10 columns gives 10-px
     * cells, and column 3 is drawn at x - 30. The clip is not restored afterwards.
     */
    public static final void drawTile(int index, int x, int y, int columns, int rows, int column, int row) {
        Image image = images[index];
        int width = image.getWidth() / columns;
        int height = image.getHeight() / rows;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - (column * width), y - (row * height), 20);
    }

    /**
     * Draws digits right-aligned, least significant first, moving left from right - cellWidth.
     * Example: value 105 with 4 digits and no leading zeros draws 5, 0, 1 and then a blank. A
     * value of 0 still draws one 0 in the rightmost position.
     */
    public static final void drawNumber(int index, int value, int digits, int right, int y, int oneSpacing, boolean leadingZeros) {
        int imageWidth = getImageWidth(index) / 10;
        int digitX = right - imageWidth;
        for (int i = 0; i < digits; i++) {
            // tile 10 is the blank digit
            int digit = 10;
            if (value > 0) {
                digit = value % 10;
            } else if (value == 0 && (leadingZeros || i == 0)) {
                digit = 0;
            }
            drawTile(index, digitX, y, 10, 1, digit, 0);
            // A 1 moves the next digit by oneSpacing on top of the cell width, so a negative
            // oneSpacing packs digits around a 1 more tightly.
            digitX -= digit == 1 ? oneSpacing + imageWidth : imageWidth;
            value /= 10;
        }
    }

    public static final void drawFrameRegion(int index, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        Image image = images[index];
        // Extra-range images with a mirror request draw from the stored mirrored copy instead of
        // transforming at draw time. The source x is reflected: on a 64-px image, srcX 16 with
        // width 16 becomes 64 - 16 - 16 = 32.
        if (transform == Sprite.TRANS_MIRROR && index >= baseImageCount) {
            image = images[index + 1];
            srcX = (image.getWidth() - srcX) - width;
            transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
    }

    public static final void setSoundFlag(int mask, int value) {
        boolean wasSilent = (soundFlags & 3) == 0;
        // For masks other than 3, any nonzero value becomes -1 so that every bit under the mask is
        // set. For mask 3 the value is kept as given, so 1 sets only bit 0.
        if (mask != 3 && value != 0) {
            value = -1;
        }
        soundFlags = (byte) ((~mask & soundFlags) | (mask & value));
        // Mask 3 is the master switch. Turning it off stops playback. Turning it on resets a
        // running player's volume to 30, and when no game session exists and sound was silent
        // before the call, it starts sound 0.
        if (mask == 3) {
            if (value == 0) {
                stopSound();
                return;
            }
            if (player != null && player.getState() == Player.STARTED) {
                VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(30);
                }
            }
            if (GameScreen.gameSession == null && wasSilent) {
                playSound(0);
            }
        }
    }

    public static final int getSoundFlag(int mask) {
        return (soundFlags & mask) > 0 ? 1 : 0;
    }

    /**
     * Each release step has its own catch so that a failure in stop or deallocate does not skip
     * close. playingSound is reset even when there was no player.
     */
    public static final void stopSound() {
        if (playingSound >= 0 && player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        playingSound = -1;
    }

    public static final void playSound(int index) {
        if ((soundFlags & 3) == 0 || !soundEnabled) {
            return;
        }
        try {
            // A missing sound is ignored, except that a request for sound 1 stops the active one.
            if (soundData == null || index < 0 || index >= soundData.length || soundData[index] == null) {
                if (index == 1 && playingSound >= 0) {
                    stopSound();
                }
                return;
            }
            if (playingSound >= 0 && player != null) {
                // Sounds 0 and 1 loop, so asking again for the one already running leaves it
                // playing instead of restarting it.
                if (player.getState() == Player.STARTED && playingSound == index && (index == 0 || index == 1)) {
                    return;
                }
                stopSound();
            }
            if (soundData[index] instanceof byte[]) {
                // the last byte of the sound data selects the MIME type
                byte[] data = (byte[]) soundData[index];
                InputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);
                Player newPlayer = null;
                try {
                    // A loop count of -1 repeats sounds 0 and 1 indefinitely; every other sound
                    // plays once.
                    int loopCount = (index == 1 || index == 0) ? -1 : 1;
                    newPlayer = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(mimeTypes[data[data.length - 1]]).toString());
                    newPlayer.realize();
                    newPlayer.prefetch();
                    newPlayer.addPlayerListener(instance);
                    newPlayer.setLoopCount(loopCount);
                    VolumeControl volumeControl = (VolumeControl) newPlayer.getControl("VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(30);
                    }
                    Thread.yield();
                    Thread.sleep(80L);
                    newPlayer.start();
                    // The Player is published only after start succeeds. On failure the new Player
                    // is closed, and when creation itself failed the null close throws into its
                    // own empty catch.
                    playingSound = index;
                    player = newPlayer;
                } catch (Exception e) {
                    try {
                        newPlayer.close();
                    } catch (Exception e2) {
                    }
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                return;
            }
            // A tone is stored as note, duration in milliseconds and volume, the argument order
            // Manager.playTone takes.
            short[] tone = (short[]) soundData[index];
            try {
                Manager.playTone(tone[0], tone[1], tone[2]);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads sound records into 15 slots. Type 4 is encoded audio and type 5 a tone; any other type
     * ends loading. A record's data is shared by every slot index listed after it, and a trailing
     * short per record is read and discarded.
     */
    public static final void loadSounds(DataInputStream stream) throws IOException {
        soundData = new Object[15];
        int count = stream.readShort();
        Object sound = null;
        while (true) {
            int remaining = count;
            count = remaining - 1;
            if (remaining > 0) {
                try {
                    byte type = stream.readByte();
                    if (type != 4) {
                        if (type == 5) {
                            short[] tone = new short[3];
                            tone[0] = stream.readByte();
                            tone[1] = stream.readShort();
                            tone[2] = stream.readByte();
                            sound = tone;
                        } else {
                            return;
                        }
                    } else {
                        // One extra byte is read beyond the stated length; it becomes the
                        // content-type index that playSound reads from the end of the data.
                        byte[] data = new byte[stream.readShort() + 1];
                        stream.readFully(data);
                        sound = data;
                    }
                    int slotCount = stream.readShort();
                    while (true) {
                        int slotsLeft = slotCount;
                        slotCount = slotsLeft - 1;
                        if (slotsLeft <= 0) {
                            break;
                        }
                        soundData[stream.readByte()] = sound;
                    }
                    // Any exception inside a record is swallowed, and the loop moves on to the
                    // next record count.
                    stream.readShort();
                } catch (Exception e) {
                }
            } else {
                return;
            }
        }
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
    }

    public static final void loadFont(DataInputStream stream) throws IOException {
        // The language code picks the letter bounds used by every text method; codes other than
        // "el" and "ru" keep the defaults. The range lengths are recomputed from the new bounds.
        String language = GameScreen.langCodes[GameScreen.langChoice].toLowerCase();
        if (language.equals("el")) {
            upperRangeStart = 913;
            upperRangeEnd = 937;
            lowerRangeStart = 945;
            lowerRangeEnd = 969;
        } else if (language.equals("ru")) {
            upperRangeStart = 1040;
            upperRangeEnd = 1071;
            lowerRangeStart = 1072;
            lowerRangeEnd = 1103;
        } else {
            upperRangeStart = 65;
            upperRangeEnd = 90;
            lowerRangeStart = 97;
            lowerRangeEnd = 122;
        }
        upperRangeLength = upperRangeEnd - upperRangeStart;
        lowerRangeLength = lowerRangeEnd - lowerRangeStart;
        letterRangeTotal = upperRangeLength + lowerRangeLength;
        charMapFrom = stream.readUTF();
        charMapTo = stream.readUTF();
        // After the character map comes a short that is read and ignored, then the number of font
        // strips.
        charMapFlags = new byte[stream.readShort()];
        stream.readFully(charMapFlags, 0, charMapFlags.length);
        stream.readShort();
        fontImages = new Image[stream.readShort()];
        fontChars = new String[fontImages.length];
        charHeight = new byte[fontImages.length];
        charAdvance = new byte[fontImages.length];
        charOffsetX = new byte[fontImages.length];
        charAccentOffset = new byte[fontImages.length];
        charBaseline = new byte[fontImages.length];
        charUppercase = new boolean[fontImages.length];
        charBoldFlags = new boolean[fontImages.length];
        charWidthTable = new byte[fontImages.length][];
        charSpacing = new byte[fontImages.length];
        for (int i = 0; i < fontImages.length; i++) {
            // Byte.MAX_VALUE marks the baseline as unset and is replaced by 0 when option 3 is
            // absent.
            charBaseline[i] = Byte.MAX_VALUE;
            byte[] imageData = new byte[stream.readShort()];
            stream.readFully(imageData);
            fontImages[i] = Image.createImage(imageData, 0, imageData.length);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
            fontChars[i] = stream.readUTF();
            int length = fontChars[i].length();
            charHeight[i] = (byte) fontImages[i].getHeight();
            charUppercase[i] = false;
            charWidthTable[i] = null;
            charSpacing[i] = 0;
            // Each option is a tag byte followed by its value. An unknown tag reads no value, so
            // the bytes after it are read as the next tag. Tag 4's value is discarded.
            for (int optionCount = stream.readShort(); optionCount - 1 >= 0; optionCount--) {
                switch (stream.readByte()) {
                    case 0:
                        charUppercase[i] = stream.readBoolean();
                        break;
                    case 1:
                        charWidthTable[i] = new byte[stream.readShort()];
                        stream.readFully(charWidthTable[i]);
                        break;
                    case 2:
                        charSpacing[i] = stream.readByte();
                        break;
                    case 3:
                        charBaseline[i] = stream.readByte();
                        break;
                    case 4:
                        stream.readByte();
                        break;
                    case 5:
                        charOffsetX[i] = stream.readByte();
                        break;
                    case 6:
                        charAccentOffset[i] = stream.readByte();
                        break;
                    case 7:
                        charBoldFlags[i] = stream.readByte() != 0;
                        break;
                }
            }
            if (charBaseline[i] == Byte.MAX_VALUE) {
                charBaseline[i] = 0;
            }
            // Fonts with a width table get -1 as their advance. Otherwise the strip width is
            // divided evenly: a 400-px strip with 30 symbols in a mixed-case Latin font gives 400
            // / (50 + 30) = 5 px.
            if (charWidthTable[i] != null) {
                charAdvance[i] = -1;
            } else if (charUppercase[i]) {
                charAdvance[i] = (byte) (fontImages[i].getWidth() / ((letterRangeTotal - lowerRangeLength) + length));
            } else {
                charAdvance[i] = (byte) (fontImages[i].getWidth() / (letterRangeTotal + length));
            }
        }
    }

    /**
     * Characters in the upper range are returned unchanged, and one code point is mapped
     * explicitly. All others are shifted by the offset between the two ranges, so Latin 'b' (98)
     * becomes 98 + 65 - 97 = 66, 'B'.
     */
    public static final char normalizeChar(char c) {
        if (c >= upperRangeStart && c <= upperRangeEnd) {
            return c;
        }
        if (c == 962) {
            return 931;
        }
        return (char) ((c + upperRangeStart) - lowerRangeStart);
    }

    /**
     * Returns without drawing when the font strip or its symbols are missing. Glyph cells are laid
     * out as uppercase letters from 0, lowercase letters after upperRangeLength + 1, then the
     * symbol string from symbolStart.
     */
    public static final void drawText(int font, String text, int x, int y, int anchor) {
        if (fontImages == null || font >= fontImages.length || fontImages[font] == null || fontChars == null || fontChars[font] == null) {
            return;
        }
        boolean upperOnly = charUppercase[font];
        // The anchor bits follow the MIDP Graphics constants: RIGHT and HCENTER shift x by the
        // full or half text width, and BOTTOM and VCENTER shift y by the full or half glyph
        // height.
        if ((anchor & 8) != 0) {
            x -= getTextWidth(font, text);
        } else if ((anchor & 1) != 0) {
            x -= getTextWidth(font, text) >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= charHeight[font];
        } else if ((anchor & 2) != 0) {
            y -= charHeight[font] >> 1;
        }
        int length = text.length();
        int accentShift = 0;
        byte spaceWidth = charAdvance[font] != -1 ? charAdvance[font] : charWidthTable[font][0];
        byte glyphWidth = spaceWidth;
        byte height = charHeight[font];
        int glyphIndex = 0;
        byte spacing = charSpacing[font];
        byte accentOffset = charAccentOffset[font];
        byte baseline = charBaseline[font];
        int widthCount = charAdvance[font] != -1 ? 0 : charWidthTable[font].length;
        // Mixed-case fonts place symbols after both letter ranges (52 for Latin). Upper-only fonts
        // place them after one range (26).
        int symbolStart = letterRangeTotal + 2;
        if (upperOnly) {
            symbolStart = lowerRangeLength + 1;
        }
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Upper-only fonts fold every letter, and also Latin a-z when the alphabet is not the
            // default, into the upper range.
            if (upperOnly && ((ch >= upperRangeStart && ch <= upperRangeEnd) || (ch >= lowerRangeStart && ch <= lowerRangeEnd) || (lowerRangeStart != 97 && ch >= 'a' && ch <= 'z'))) {
                ch = normalizeChar(ch);
            }
            boolean smallLetter = false;
            byte accentType = 0;
            boolean upper = ch >= upperRangeStart && ch <= upperRangeEnd;
            boolean lower = false;
            if (!upper && !upperOnly) {
                lower = ch >= lowerRangeStart && ch <= lowerRangeEnd;
            }
            if (!upper && !lower) {
                // accented characters are drawn as a base letter plus an accent glyph
                int mapLength = charMapFrom.length();
                for (int j = 0; j < mapLength; j++) {
                    if (charMapFrom.charAt(j) == ch) {
                        ch = charMapTo.charAt(j);
                        accentType = charMapFlags[j];
                        if (upperOnly) {
                            ch = normalizeChar(ch);
                        }
                        break;
                    }
                }
                upper = ch >= upperRangeStart && ch <= upperRangeEnd;
                lower = false;
                if (!upper && !upperOnly) {
                    lower = ch >= lowerRangeStart && ch <= lowerRangeEnd;
                }
            }
            if (upper) {
                glyphIndex = ch - upperRangeStart;
                if (upperOnly) {
                    smallLetter = true;
                }
            } else if (!lower) {
                // A space draws nothing and advances by the font's fixed advance, or by the first
                // width-table entry, plus spacing.
                if (ch == ' ') {
                    x += spaceWidth + spacing;
                    continue;
                }
                int symbolCount = fontChars[font].length();
                char alternative = ch;
                if (upperOnly && ch == 231) {
                    alternative = 199;
                }
                for (int j = 0; j < symbolCount; j++) {
                    char symbol = fontChars[font].charAt(j);
                    if (symbol == ch || (upperOnly && symbol == alternative)) {
                        glyphIndex = j + symbolStart;
                        break;
                    }
                }
            } else {
                smallLetter = true;
                glyphIndex = (ch - lowerRangeStart) + upperRangeLength + 1;
            }
            int sourceX;
            // With a width table, the source x is the sum of the widths before the glyph. Example:
            // widths [4, 5, 6] and glyph 2 give sourceX 9 and width 6. An index at or past the
            // table's end uses position 0.
            if (charAdvance[font] == -1) {
                int j = 0;
                sourceX = 0;
                for (; glyphIndex > j && glyphIndex < widthCount; j++) {
                    sourceX += charWidthTable[font][j];
                }
                glyphWidth = charWidthTable[font][j];
            } else {
                sourceX = glyphIndex * glyphWidth;
            }
            // The clip limits drawing to one glyph cell, and the strip is offset left so that cell
            // lands at x.
            graphics.setClip(x, y, glyphWidth, height);
            graphics.drawImage(fontImages[font], x - sourceX, y, 20);
            if (accentType > 0) {
                int accentX = glyphWidth >> 1;
                // accent glyphs sit at the end of the font strip, counted from the right
                int accentColumn = 4;
                // Accent types 1 to 3 use the fourth cell from the right, 4 and 5 the third, 6 and
                // 7 the second, and higher types the last. Example: a fixed 8-px font on a 200-px
                // strip with type 6 reads from x 200 - 16 = 184.
                if (accentType != 4 && accentType != 5) {
                    if (accentType != 6 && accentType != 7) {
                        if (accentType > 7) {
                            accentColumn = 1;
                        }
                    } else {
                        accentColumn = 2;
                    }
                } else {
                    accentColumn = 3;
                }
                byte accentWidth;
                int accentSourceX;
                if (charAdvance[font] == -1) {
                    accentWidth = charWidthTable[font][widthCount - accentColumn];
                    accentSourceX = fontImages[font].getWidth();
                    for (; accentColumn > 0; accentColumn--) {
                        accentSourceX -= charWidthTable[font][widthCount - accentColumn];
                    }
                } else {
                    accentWidth = glyphWidth;
                    accentSourceX = fontImages[font].getWidth() - accentWidth * accentColumn;
                }
                // For these odd types the accent cell is drawn half a glyph higher, so its lower
                // half shows in the clip. Type 2 also moves the accent half its width to the
                // right.
                if (accentType == 3 || accentType == 5 || accentType == 7 || accentType == 9) {
                    accentShift = height >> 1;
                }
                if (accentType == 2) {
                    accentX += accentWidth >> 1;
                }
                accentX += charOffsetX[font];
                int accentY;
                // Capitals in mixed-case fonts place the accent using the baseline option;
                // lowercase letters and all letters of upper-only fonts use the accent offset
                // option.
                if (!smallLetter && !upperOnly) {
                    accentY = baseline;
                } else {
                    accentY = accentOffset;
                }
                int accentLeft = accentX - (accentWidth >> 1);
                // The accent clip is a band half a glyph tall that sits above accentY.
                graphics.setClip(x + accentLeft, y + accentY - (height >> 1), accentWidth, height >> 1);
                graphics.drawImage(fontImages[font], x + accentLeft - accentSourceX, y + accentY - accentShift - (height >> 1), 20);
                accentShift = 0;
            }
            x += glyphWidth + spacing;
        }
        // Resets the clip to the whole canvas in untranslated coordinates, undoing the per-glyph
        // clips.
        graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), gameCanvas.getWidth(), gameCanvas.getHeight());
    }

    /**
     * Adds getCharWidth for each character; with an invalid font every character adds -1.
     */
    public static final int getTextWidth(int font, String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += getCharWidth(font, text.charAt(i));
        }
        return width;
    }

    /**
     * Fixed-advance fonts return charAdvance alone, without charSpacing. Width-table fonts return
     * the table entry plus spacing.
     */
    public static final int getCharWidth(int font, char c) {
        if (fontImages == null || font >= fontImages.length) {
            return -1;
        }
        boolean upperOnly = charUppercase[font];
        if (charAdvance[font] == -1) {
            int glyphIndex = 0;
            // Only characters past the lower range are looked up in the character map, and they
            // are measured as their base letter.
            if (c > lowerRangeEnd) {
                int length = charMapFrom.length();
                for (int i = 0; i < length; i++) {
                    if (charMapFrom.charAt(i) == c) {
                        c = charMapTo.charAt(i);
                        break;
                    }
                }
            }
            if (c >= upperRangeStart && c <= upperRangeEnd) {
                glyphIndex = c - upperRangeStart;
            } else if (c >= lowerRangeStart && c <= lowerRangeEnd) {
                glyphIndex = (c - lowerRangeStart) + upperRangeLength + 1;
                // Upper-only fonts measure a lowercase letter at the index of its capital.
                if (upperOnly) {
                    glyphIndex -= upperRangeLength + 1;
                }
            } else if (c != ' ') {
                int symbolCount = fontChars[font].length();
                for (int i = 0; i < symbolCount; i++) {
                    if (fontChars[font].charAt(i) == c) {
                        if (upperOnly) {
                            glyphIndex = i + letterRangeTotal - lowerRangeLength + 1;
                        } else {
                            glyphIndex = i + letterRangeTotal + 2;
                        }
                        break;
                    }
                }
            } else {
                // Spaces and symbols not found in the font both measure as glyph 0.
                glyphIndex = 0;
            }
            return charWidthTable[font][glyphIndex] + charSpacing[font];
        }
        return charAdvance[font];
    }

    public static final int getFontHeight(int font) {
        if (fontImages == null || font >= fontImages.length) {
            return -1;
        }
        // Line height is the glyph height plus a quarter of it, rounded down: 12 gives 15.
        return charHeight[font] + (charHeight[font] >> 2);
    }

    /**
     * Allocates 5 bytes per declared entry and fills them group by group. Group sizes must add up
     * to no more than entryCount, or the copy overruns the array and throws.
     */
    public static final void loadRecordBuffer(DataInputStream stream) throws IOException {
        int entryCount = stream.readShort();
        recordBuffer = new byte[entryCount * 5];
        int groupCount = stream.readShort();
        int offset = 0;
        while (true) {
            int groupsLeft = groupCount;
            groupCount = groupsLeft - 1;
            if (groupsLeft > 0) {
                int groupSize = stream.readShort();
                // each entry is 4 data bytes followed by the group's tag byte
                byte tag = (byte) (68 + stream.readByte());
                for (int i = groupSize; i > 0; i--) {
                    stream.readFully(recordBuffer, offset, 4);
                    offset += 4;
                    recordBuffer[offset++] = tag;
                }
            } else {
                return;
            }
        }
    }
}
