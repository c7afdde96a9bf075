/*
 * Decodes animated sprite templates from a tagged stream into the static actorTable, and draws
 * copies of them each frame. Each image block claims two consecutive slots in GMIDlet.images for
 * every skin, counted up from GMIDlet.baseImageCount. For that reason allocate must run before any
 * read. A copy shares its template's image data, slots, frames and damage stride. It gets its own
 * animation arrays, because those arrays also hold playback state. Per tick, update moves the
 * actor by steer and lift and advances the running sequence in eighths of a frame. draw loads the
 * skin's image if its slot is empty, then blits the chosen frame region.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** An animated sprite: a template read from /spr, or a copy of one drawn in the menus or the race. */
public class Actor {
    /**
     * Templates by index. Tag 0 in read copies an entry that must already be filled.
     */
    public static Actor[] actorTable;
    /**
     * Next free image slot. Every image block advances it by two per skin.
     */
    private static int nextImageSlot;
    public int index;
    public byte locked;
    public boolean visible;
    public boolean active;
    public int screenX;
    public int screenY;
    public short startX;
    public short startY;
    public int animation;
    // Per animation: position, eighths elapsed, frame count, loop flag, running flag, eighths per update, frame ids.
    public short[][] animations;
    public int skin;
    public int zoom;
    /**
     * -1 shows the running frame; 0 or more picks a fixed frame (see currentFrame).
     */
    public int facing = -1;
    public int pose;
    public int steer;
    public int lift;
    public Actor linked;
    public Actor attached;
    public int damageLevel;
    private byte[] imageData;
    /**
     * First of this actor's slot pairs; skin n uses imageSlot + 2n and the slot after it.
     */
    private int imageSlot;
    /**
     * Stays 1 unless the image block's flag bit 2 is set, or copyFrom takes the template's count.
     */
    private int skinCount = 1;
    // Per frame: source x, y, width, height, offset x, y from the anchor (bottom centre), transform.
    private short[][] frames;
    /**
     * Rows added to a frame's source y for each damageLevel, so damaged looks sit lower in the
     * same image.
     */
    private short damageStride;

    public Actor() {
    }

    public Actor(Actor template) {
        copyFrom(template);
    }

    /**
     * Resets slot numbering so templates read after this call start again at baseImageCount.
     */
    public static final void allocate(int count) {
        actorTable = new Actor[count];
        nextImageSlot = GMIDlet.baseImageCount;
    }

    public static final int byteToInt(byte value) {
        return value & 0xff;
    }

    public static final boolean isRunning(short[] sequence) {
        return sequence[4] != 0;
    }

    public void read(DataInputStream stream) throws IOException {
        // Each tag is one byte followed by that tag's own payload.
        int tagCount = stream.readShort();
        while (--tagCount >= 0) {
            switch (stream.readByte()) {
                case 0:
                    // The template index is a signed byte, so only entries 0 to 127 can be
                    // referenced.
                    copyFrom(actorTable[stream.readByte()]);
                    break;
                case 1:
                    // an image block as GMIDlet.loadImageFrames reads it; each of its frames is a skin
                    imageData = new byte[stream.readShort()];
                    stream.readFully(imageData);
                    DataInputStream block = new DataInputStream(new ByteArrayInputStream(imageData));
                    // With flag bit 2, a short-prefixed section is skipped and the skin count
                    // follows it.
                    if ((block.readByte() & 2) != 0) {
                        block.skipBytes(block.readShort());
                        skinCount = block.readShort();
                    }
                    // Example: 3 skins with nextImageSlot at 20 take slots 20 to 25, and the next
                    // block starts at 26.
                    imageSlot = nextImageSlot;
                    nextImageSlot += skinCount << 1;
                    break;
                case 2:
                    frames = new short[stream.readShort()][7];
                    for (int i = 0; i < frames.length; i++) {
                        for (int j = 0; j < 6; j++) {
                            frames[i][j] = stream.readShort();
                        }
                        frames[i][6] = stream.readByte();
                    }
                    break;
                case 3:
                    // Each sequence has 6 header shorts, then frame ids into frames. For example,
                    // 4 frames give a 10-short array with [2] = 4. Position, eighths and the
                    // running flag start at 0 until setAnimation.
                    animations = new short[stream.readShort()][];
                    for (int i = 0; i < animations.length; i++) {
                        byte loop = stream.readByte();
                        byte speed = stream.readByte();
                        short[] sequence = new short[6 + stream.readShort()];
                        sequence[2] = (short) (sequence.length - 6);
                        sequence[3] = loop;
                        sequence[5] = speed;
                        for (int j = 6; j < sequence.length; j++) {
                            sequence[j] = stream.readShort();
                        }
                        animations[i] = sequence;
                    }
                    break;
                case 4:
                    skin = stream.readByte();
                    break;
                case 5:
                    animation = stream.readByte();
                    break;
                case 6:
                    screenX = startX = stream.readShort();
                    screenY = startY = stream.readShort();
                    break;
                case 7:
                    damageStride = stream.readShort();
                    break;
            }
        }
    }

    /**
     * The template must already have animations (tag 3), or the copy loop fails. locked, visible
     * and active are not copied.
     */
    public final void copyFrom(Actor template) {
        index = template.index;
        imageData = template.imageData;
        imageSlot = template.imageSlot;
        skinCount = template.skinCount;
        frames = template.frames;
        damageStride = template.damageStride;
        skin = template.skin;
        animation = template.animation;
        screenX = startX = template.startX;
        screenY = startY = template.startY;
        // Sequences carry position, eighths and the running flag, so each copy gets its own arrays
        // and animates independently.
        animations = new short[template.animations.length][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new short[template.animations[i].length];
            System.arraycopy(template.animations[i], 0, animations[i], 0, animations[i].length);
        }
    }

    // Loads the image of one skin into its slots, or of every skin for -1.
    public final void setFrame(int n) {
        if (imageData == null) {
            return;
        }
        try {
            // A skin at or above skinCount falls back to 0. -1 passes through unchanged to load
            // every skin.
            GMIDlet.loadImageFrames(new DataInputStream(new ByteArrayInputStream(imageData)), imageSlot,
                    n < skinCount ? n : 0, true);
        } catch (IOException ignored) {}
    }

    public final void setSkin(int n) {
        setFrame(n);
        // -1 loads all skins but leaves skin 0 as the one drawn.
        skin = n < 0 ? 0 : n;
    }

    public final void reset() {
        screenX = startX;
        screenY = startY;
        steer = 0;
        lift = 0;
        facing = -1;
        // Restarts the current animation from its first frame. Actors with no animation fall back
        // to 0.
        setAnimation(animation < 0 ? 0 : animation, false);
    }

    public final void init() {
        active = true;
        steer = 0;
        lift = 0;
    }

    /**
     * keepFrame keeps position and eighths, so a sequence can resume. The sequence is marked
     * running either way.
     */
    public final void setAnimation(int n, boolean keepFrame) {
        animation = n;
        short[] sequence = animations[n];
        if (!keepFrame) {
            sequence[0] = 0;
            sequence[1] = 0;
        }
        sequence[4] = 1;
    }

    public final void setPose(int pose, int steer) {
        this.pose = pose;
        this.steer = steer;
    }

    public final void setPosition(int x, int y) {
        screenX = x;
        screenY = y;
    }

    /**
     * Sets a per-update velocity that update keeps applying until halt or reset.
     */
    public final void push(int dx, int dy) {
        steer = dx;
        lift = dy;
    }

    /**
     * Stops the velocity and moves once by the given offset.
     */
    public final void halt(int dx, int dy) {
        steer = 0;
        lift = 0;
        screenX += dx;
        screenY += dy;
    }

    public final void resetDamage() {
        damageLevel = 0;
        attached = null;
    }

    /**
     * Movement applies even when no animation runs. Animation only advances while the sequence's
     * running flag is set.
     */
    public void update() {
        screenX += steer;
        screenY += lift;
        if (animation < 0) {
            return;
        }
        short[] sequence = animations[animation];
        if (sequence[4] == 0) {
            return;
        }
        // Speed is added in eighths, and each full 8 advances one frame. Speed 3 gives 3, 6, 9
        // (one frame, 1 left), 4, 7, 10 (one frame, 2 left). Speed 16 advances two frames per
        // update.
        for (sequence[1] += sequence[5]; sequence[1] >= 8; sequence[1] -= 8) {
            if (++sequence[0] >= sequence[2]) {
                if (sequence[3] != 0) {
                    sequence[0] = 0;
                } else {
                    // a sequence played once holds its last frame
                    sequence[0] = (short) (sequence[2] - 1);
                    sequence[4] = 0;
                    // Ending a once-only sequence is reported to the level screen when one exists.
                    if (LevelScreen.instance != null) {
                        LevelScreen.instance.actorLanded(this);
                    }
                    return;
                }
            }
        }
    }

    public final void draw(int dx, int dy) {
        if (!visible || animation < 0 || imageData == null) {
            return;
        }
        short[] frame = currentFrame();
        // Example: imageSlot 20 with skin 2 uses slot 24. An out-of-range skin uses slot 20.
        int slot = imageSlot + ((skin < skinCount ? skin : 0) << 1);
        // An empty slot, for instance one cleared by release, is refilled here before drawing.
        if (GMIDlet.images[slot] == null) {
            setFrame(skin);
        }
        // Frame offsets place the region relative to the anchor. With damageStride 30 and
        // damageLevel 2, the source region starts 60 rows lower.
        GMIDlet.drawFrameRegion(slot, screenX + dx + frame[4], screenY + dy + frame[5], frame[0],
                frame[1] + damageLevel * damageStride, frame[2], frame[3], frame[6]);
    }

    public final void updateFrame() {
        update();
        draw(0, 0);
    }

    // A facing of 0 or more shows that frame of the animation instead of the running one.
    private short[] currentFrame() {
        short[] sequence = animations[animation < 0 ? 0 : animation];
        // Example: facing 5 on a 4-frame sequence shows frame entry 1.
        return frames[sequence[6 + (facing >= 0 ? facing % sequence[2] : sequence[0])]];
    }

    /**
     * Extents are offsets from screenX and screenY for the frame currently shown.
     */
    public final int getMinX() {
        return currentFrame()[4];
    }

    public final int getMaxX() {
        short[] frame = currentFrame();
        return frame[4] + frame[2];
    }

    public final int getMinY() {
        return currentFrame()[5];
    }

    public final int getMaxY() {
        short[] frame = currentFrame();
        return frame[5] + frame[3];
    }

    /**
     * The comparisons are strict, so boxes that only share an edge do not overlap. For example, a
     * spanning x 10 to 30 and b starting at 30 do not overlap.
     */
    public final boolean overlaps(Actor other) {
        return screenX + getMinX() < other.screenX + other.getMaxX()
                && other.screenX + other.getMinX() < screenX + getMaxX()
                && screenY + getMinY() < other.screenY + other.getMaxY()
                && other.screenY + other.getMinY() < screenY + getMaxY();
    }

    /**
     * Copies share their template's slots, so releasing a copy also empties the template's images
     * until draw reloads them. Unlocked actors only.
     */
    public final void release() {
        active = false;
        if (locked == 0 && imageData != null) {
            for (int i = imageSlot; i < imageSlot + (skinCount << 1); i++) {
                GMIDlet.images[i] = null;
            }
        }
    }
}
