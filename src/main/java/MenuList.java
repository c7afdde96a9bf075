/*
 * A scrollable menu of Widget rows drawn on a MIDP canvas. Rows are appended first; plain text is
 * word-wrapped into rows of kind 1 that take no input. selectFirst then measures how many rows fit
 * and picks the first interactive one. handleKey moves the selection with the up and down keys,
 * cycles multi-value rows, and dispatches the chosen row or a soft-key item to the listener,
 * switching screens for kind 3 items. paint draws the soft-key labels, scroll arrows, a scrolling
 * hint, the highlight bar and the visible rows. The static screen, renderThread and frame are
 * shared by every instance, so only one repaint thread runs at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable only to drive the periodic repaint thread that paint starts while animating
 * is true.
 */
public final class MenuList implements Runnable {
    /**
     * Receives handleCommand for every activated row or soft-key item; when it is null, only the
     * sounds and screen switches happen.
     */
    public GameScreen listener;
    private String leftLabel;
    private String rightLabel;
    public Vector items = new Vector();
    /**
     * Kept in step with selectedIndex by selectFirst and moveSelection.
     */
    public Widget selected;
    /**
     * Stays -1 when the list is empty.
     */
    public int selectedIndex = -1;
    /**
     * Index of the first row drawn; each scroll step changes it and calls layoutItems again.
     */
    private int firstVisible;
    /**
     * Number of rows, counted from firstVisible, that fit completely; it is set by layoutItems and
     * is -1 before the first layout.
     */
    private int visibleCount = -1;
    public int width;
    public int height;
    /**
     * When positive, replaces height minus offsetY as the height of the row area in layoutItems.
     */
    public int heightOverride = -1;
    public boolean animating;
    /**
     * X position of the scrolling hint; it is reset to width on every selection change so the hint
     * restarts at the right edge.
     */
    private int marqueeX = 0;
    /**
     * Bit 8192 stops wrap-around in moveSelection, and bit 1024 changes the highlight bar; a value
     * of exactly 1024 also shifts each row 2 px right.
     */
    public int flags;
    public boolean leftArrow;
    public boolean rightArrow;
    /**
     * While set, up and down movement, the KEY_NUM5 soft-key fallback and the right soft key are
     * ignored.
     */
    public boolean inputLocked;
    public Widget leftItem;
    public Widget rightItem;
    private Image leftIcon;
    private Image rightIcon;
    public int indent = 20;
    /**
     * Field initializers run before the constructor body, so the constructor's -3 replaces this
     * value.
     */
    public int offsetX = -this.indent;
    /**
     * Rows start this far below the top, and layoutItems subtracts it from height.
     */
    public int offsetY = 20;
    public static GameScreen screen;
    public static Thread renderThread;
    /**
     * Cycles 0 to 9, advancing once for each paint that draws soft-key labels.
     */
    public static int frame;

    /**
     * A non-negative barType removes that image's height from the usable height, so rows and
     * labels sit above the bar; a negative barType keeps the full height.
     */
    public MenuList(int w, int h, int barType, int style) {
        this.width = w;
        this.height = h;
        if (barType >= 0) {
            this.height -= GMIDlet.getImageHeight(barType);
        }
        this.offsetX = -3;
        this.marqueeX = w;
    }

    /**
     * Does not lay out again, so visibleCount stays stale until selectFirst or layoutItems runs.
     */
    public final void addItem(Widget w) {
        this.items.addElement(w);
        w.owner = this;
    }

    /**
     * Kind 2 with a value turns the text into wrapped kind 1 rows in font 2, each 2 px narrower
     * than the list. It returns null and sets no owner on those rows. Any other kind, including
     * kind 2 with null, appends one owned widget and returns it.
     */
    public final Widget addEntry(int kind, Object value) {
        Widget w;
        if (kind == 2 && value != null) {
            String t;
            String[] lines;
            if (value instanceof String) {
                t = (String)value;
                int start = 0;
                int end;
                // Splits on newlines. For "ab\ncd", end is 2 and the piece is "ab"; then start
                // becomes 3, end becomes 5 and the piece is "cd". A trailing newline adds no extra
                // row.
                if ((end = t.indexOf("\n")) < 0) {
                    end = t.length();
                }

                while(start < t.length()) {
                    String[] wrapped = wrapText(t.substring(start, end), this.width - 2, 2);

                    for(int k = 0; k < wrapped.length; ++k) {
                        w = new Widget(1, (int[]) null, wrapped[k]);
                        // The y value is extra spacing below the row; layoutItems and paint both
                        // add it after the row height.
                        w.y = 1;
                        this.items.addElement(w);
                    }

                    start = end + 1;
                    if ((end = t.indexOf("\n", start)) < 0) {
                        end = t.length();
                    }
                }
            } else {
                // Each array element goes through the String path, so every element starts on a
                // new row.
                lines = (String[])value;
                int j = 0;

                for(int length = lines.length; j < length; ++j) {
                    this.addEntry(2, lines[j]);
                }
            }

            return null;
        } else {
            w = new Widget(kind, (int[]) null, value);
            this.items.addElement(w);
            w.owner = this;
            return w;
        }
    }

    /**
     * Same newline split and wrap as addEntry kind 2, but with the caller's font and width, and
     * the font is stored on each row. Null text adds nothing.
     */
    public final void addText(Object text, int font, int width) {
        if (text != null) {
            String t;
            String[] lines;
            if (text instanceof String) {
                t = (String)text;
                int start = 0;
                int end;
                if ((end = t.indexOf("\n")) < 0) {
                    end = t.length();
                }

                while(start < t.length()) {
                    String[] wrapped = wrapText(t.substring(start, end), width, font);

                    for(int k = 0; k < wrapped.length; ++k) {
                        Widget w = new Widget(1, (int[]) null, wrapped[k]);
                        w.y = 1;
                        w.font = font;
                        this.items.addElement(w);
                    }

                    start = end + 1;
                    if ((end = t.indexOf("\n", start)) < 0) {
                        end = t.length();
                    }
                }
            } else {
                lines = (String[])text;
                int j = 0;

                for(int length = lines.length; j < length; ++j) {
                    this.addText(lines[j], font, width);
                }
            }
        }

    }

    /**
     * Kind 2 wraps the value at the full list width, then appends the wrapped text of
     * GameScreen.texts[labelIndex] after it. These rows keep their default y and font. If there is
     * no label and the value is null, a single "Error!" row is added instead.
     */
    public final Widget addRow(int kind, int labelIndex, Object value) {
        Widget w;
        if (kind == 2) {
            String[] lines;
            int k;
            int length;
            String t;
            if (value != null) {
                if (value instanceof String) {
                    t = (String)value;
                    k = 0;
                    if ((length = t.indexOf("\n")) < 0) {
                        length = t.length();
                    }

                    while(k < t.length()) {
                        lines = wrapText(t.substring(k, length), this.width, 2);

                        for(int j = 0; j < lines.length; ++j) {
                            this.items.addElement(new Widget(1, (int[]) null, lines[j]));
                        }

                        k = length + 1;
                        if ((length = t.indexOf("\n", k)) < 0) {
                            length = t.length();
                        }
                    }
                } else {
                    lines = (String[])value;
                    k = 0;

                    for(length = lines.length; k < length; ++k) {
                        // Recursing with -1 makes the label appear once, after all the lines,
                        // rather than after each one.
                        this.addRow(2, -1, lines[k]);
                    }
                }
            }

            if (labelIndex >= 0) {
                t = GameScreen.texts[labelIndex];
                k = 0;
                if ((length = t.indexOf("\n")) < 0) {
                    length = t.length();
                }

                while(k < t.length()) {
                    lines = wrapText(t.substring(k, length), this.width, 2);

                    for(int i = 0; i < lines.length; ++i) {
                        this.items.addElement(new Widget(1, (int[]) null, lines[i]));
                    }

                    k = length + 1;
                    if ((length = t.indexOf("\n", k)) < 0) {
                        length = t.length();
                    }
                }
            } else if (value == null) {
                this.addRow(2, -1, "Error!");
            }

            return null;
        } else {
            if (labelIndex != -1) {
                // Any index other than -1 selects the constructor that takes the text index.
                w = new Widget(kind, labelIndex, value);
            } else {
                w = new Widget(kind, (int[]) null, value);
            }

            this.items.addElement(w);
            w.owner = this;
            return w;
        }
    }

    /**
     * Scrolls back to the top and lays out again. It then scans only the visible rows for the
     * first interactive one. If none is found, the last visible row is selected; for example, with
     * visibleCount 4 and only text rows, the index reaches 4 and drops to 3.
     */
    public final void selectFirst() {
        this.firstVisible = 0;
        this.selectedIndex = -1;
        this.layoutItems();
        int bound = Math.min(this.visibleCount, this.items.size());

        // Starts from -1 so that the pre-increment checks index 0 first.
        while(++this.selectedIndex < bound && !((Widget)this.items.elementAt(this.selectedIndex)).isInteractive()) {
            ;
        }

        if (this.selectedIndex == bound) {
            this.selectedIndex = bound - 1;
        }

        // An empty list leaves selectedIndex at -1 and does not touch selected.
        if (this.selectedIndex >= 0) {
            this.selected = (Widget)this.items.elementAt(this.selectedIndex);
            this.marqueeX = this.width;
        }

        this.updateLabels();
    }

    /**
     * Measures rows from firstVisible until the running total of height plus y goes past the clip
     * height. With a clip of 100 and rows 13 px tall in total, 7 rows use 91 px and the 8th
     * reaches 104, so visibleCount becomes 7.
     */
    public final int layoutItems() {
        int y = 0;
        int lastVisible = this.items.size();
        int clipHeight = this.height - this.offsetY;
        if (this.heightOverride > 0) {
            clipHeight = this.heightOverride;
        }

        // Keeps one font-2 line plus 2 px free at the bottom for the soft-key labels.
        clipHeight -= GMIDlet.getFontHeight(2) + 2;
        int k = this.firstVisible;
        if (!this.items.isEmpty()) {
            while(k < lastVisible) {
                Widget w = (Widget)this.items.elementAt(k);
                y += w.getHeight() + w.y;
                if (y > clipHeight) {
                    break;
                }

                ++k;
            }
        }

        // Becomes 0 when the list is empty or firstVisible is at or past the end.
        this.visibleCount = k - this.firstVisible;
        return clipHeight;
    }

    /**
     * The selection may step one row beyond the visible window, and the window then scrolls to
     * follow it. Non-interactive rows are skipped, but the step stops at that limit even if the
     * row there is not interactive.
     */
    private void moveSelection(boolean upward) {
        if (!this.items.isEmpty()) {
            int i = this.items.size();
            Widget current = this.selected;
            int wrapIndex;
            if (upward) {
                // Up is limited to one row above the window. Wrap-around happens only when the
                // selection already sits on that limit.
                int min = Math.max(0, this.firstVisible - 1);
                // Wrap around to the other end unless flag 0x2000 is set
                if (this.selectedIndex != min || (this.flags & 8192) != 0) {
                    while(this.selectedIndex > min) {
                        --this.selectedIndex;
                        Widget w = (Widget)this.items.elementAt(this.selectedIndex);
                        if (w.isInteractive()) {
                            break;
                        }
                    }

                    // Scrolls one row at a time and lays out again each time, because visibleCount
                    // depends on the heights of the rows shown.
                    while(this.selectedIndex < this.firstVisible) {
                        --this.firstVisible;
                        this.layoutItems();
                    }
                } else {
                    this.selectedIndex = i - 1;
                    this.selected = (Widget)this.items.elementAt(this.selectedIndex);
                    // Places the window so the last row is shown, using the visibleCount from the
                    // previous layout.
                    this.firstVisible = i - this.visibleCount;
                    this.layoutItems();
                    this.marqueeX = this.width;
                    this.updateLabels();
                    return;
                }
            } else {
                // Down is limited to the first row below the window, capped at the last index. For
                // example, with firstVisible 0, visibleCount 5 and 10 rows, the limit is 5.
                wrapIndex = Math.min(i - 1, this.firstVisible + this.visibleCount);
                if (this.selectedIndex != wrapIndex || (this.flags & 8192) != 0) {
                    while(this.selectedIndex < wrapIndex) {
                        ++this.selectedIndex;
                        Widget w = (Widget)this.items.elementAt(this.selectedIndex);
                        if (w.isInteractive()) {
                            break;
                        }
                    }

                    // Scrolls forward until the selected row lies inside the newly computed
                    // window.
                    while(this.selectedIndex >= this.firstVisible + this.visibleCount) {
                        ++this.firstVisible;
                        this.layoutItems();
                    }
                } else {
                    this.selectedIndex = 0;
                    this.selected = (Widget)this.items.elementAt(this.selectedIndex);
                    this.firstVisible = 0;
                    this.layoutItems();
                    this.marqueeX = this.width;
                    this.updateLabels();
                    return;
                }
            }

            this.selected = (Widget)this.items.elementAt(this.selectedIndex);
            this.marqueeX = this.width;
            this.updateLabels();
            // The move sound plays only when moving between two different interactive rows.
            if (current != null && current.isInteractive() && this.selected != current && this.selected.isInteractive()) {
                GMIDlet.playSound(4);
            }

        }
    }

    /**
     * The left label comes from the selected row: a kind 4 leftItem wins with texts[0] and its
     * image. A kind 0 row uses texts[16] when it has a titleIndex, or has no String, Widget or
     * index content, and texts[15] otherwise; kind 8 uses texts[15]. leftItem's own label is the
     * fallback. The right label is shown only when nothing is selected or the selected row is not
     * visible.
     */
    public final void updateLabels() {
        this.leftLabel = null;
        this.rightLabel = null;
        if (this.selected != null) {
            if (this.leftItem != null && this.leftItem.kind == 4) {
                this.leftLabel = GameScreen.texts[0];
                this.leftIcon = (Image)this.leftItem.content;
            } else if (this.selected.kind == 0) {
                if (!(this.selected.content instanceof String) && !(this.selected.content instanceof Widget) && this.selected.indices == null || this.selected.titleIndex != -1) {
                    this.leftLabel = GameScreen.texts[16];
                } else {
                    this.leftLabel = GameScreen.texts[15];
                }
            } else if (this.selected.kind == 8) {
                this.leftLabel = GameScreen.texts[15];
            }
        }

        if (this.leftLabel == null) {
            this.leftLabel = labelOf(this.leftItem);
        }

        if (this.rightLabel == null && (this.selected == null || !this.selected.visible)) {
            this.rightLabel = labelOf(this.rightItem);
        }

    }

    /**
     * Kind 0 uses String content directly, or else the text at indices[0]; kind 3 always uses
     * indices[0]; other kinds have no label.
     */
    private static String labelOf(Widget w) {
        if (w != null) {
            if (w.kind == 0) {
                if (w.content instanceof String) {
                    return (String)w.content;
                }

                return GameScreen.texts[w.indices[0]];
            }

            if (w.kind == 3) {
                return GameScreen.texts[w.indices[0]];
            }
        }

        return null;
    }

    /**
     * Down keys are keyCodes[8] and KEY_NUM8, and up keys are keyCodes[7] and KEY_NUM2; both are
     * ignored while inputLocked is set. Other keys act on a selected row of kind 0 or 8 and then
     * fall back to the soft-key items. Kind 3 targets switch screens; any other target goes to the
     * listener with sound 5.
     */
    public final void handleKey(int keyCode) {
        Widget target = null;
        if (keyCode != GMIDlet.keyCodes[8] && keyCode != Canvas.KEY_NUM8 || this.inputLocked) {
            if (keyCode != GMIDlet.keyCodes[7] && keyCode != Canvas.KEY_NUM2 || this.inputLocked) {
                if (this.selected != null && (this.selected.kind == 0 || this.selected.kind == 8)) {
                    if (keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10] || keyCode == GMIDlet.keyCodes[4] || keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == Canvas.KEY_NUM5) {
                        target = this.selected;
                        // keyCodes[9] steps the option index back and the other fire keys step it
                        // forward, wrapping at both ends. With 3 options at index 0, keyCodes[9]
                        // gives -1, which wraps to 2. The row stays the target, so the listener
                        // hears about the change.
                        if (this.selected.content instanceof Object[] && this.selected.kind == 0) {
                            if (keyCode == GMIDlet.keyCodes[9]) {
                                --this.selected.index;
                                if (this.selected.index < 0) {
                                    this.selected.index = ((Object[])this.selected.content).length - 1;
                                }
                            } else if (++this.selected.index == ((Object[])this.selected.content).length) {
                                this.selected.index = 0;
                            }
                        } else if (this.selected.indices != null && this.selected.indices.length > 1 && this.selected.kind == 0) {
                            if (keyCode == GMIDlet.keyCodes[9]) {
                                --this.selected.index;
                                if (this.selected.index < 0) {
                                    this.selected.index = this.selected.indices.length - 1;
                                }
                            } else if (++this.selected.index >= this.selected.indices.length) {
                                this.selected.index = 0;
                            }
                        } else if (keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10]) {
                            target = null;
                        }
                    }

                    screen.paint();
                }
            } else {
                this.moveSelection(true);
                screen.paint();
            }
        } else {
            this.moveSelection(false);
            screen.paint();
        }

        // Fire keys that the selected row did not take go to leftItem. KEY_NUM5 counts here only
        // while input is unlocked.
        if (target == null && (keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == GMIDlet.keyCodes[4] || !this.inputLocked && keyCode == Canvas.KEY_NUM5) && this.leftItem != null) {
            target = this.leftItem;
        }

        if (target == null && keyCode == GMIDlet.keyCodes[12] && this.rightItem != null && !this.inputLocked && (this.selected == null || !this.selected.visible)) {
            target = this.rightItem;
        }

        // Kind 3 items are screen links. The listener is told first, then the screen switches to
        // the MenuList held in content, so that content must be a MenuList.
        if (target != null && target.kind == 3) {
            if (this.listener != null) {
                this.listener.handleCommand(target, this);
            }

            screen.setCurrentScreen((MenuList)target.content);
            if (target == screen.backItem) {
                GMIDlet.playSound(0);
            }

            target = null;
        }

        if (target != null) {
            if (this.listener != null) {
                this.listener.handleCommand(target, this);
            }

            GMIDlet.playSound(5);
        }

    }

    /**
     * Starts the shared repaint thread on the first paint while animating is true. A paint while
     * it is false clears renderThread, which ends that thread's loop.
     */
    public final void paint(Graphics g) {
        if (!this.animating) {
            renderThread = null;
        } else if (renderThread == null) {
            renderThread = new Thread(this);
            renderThread.start();
        }

        if (this.leftLabel != null || this.rightLabel != null) {
            // The label positions undo the current horizontal translation. Anchor 36 is
            // Graphics.BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
            int leftX = -g.getTranslateX() + 1;
            int leftAnchor = 36;
            int rightX = g.getTranslateX() + this.width - 1;
            int rightAnchor = 40;
            // Centres the font in a 16 px bar: with a font height of 10, (16 - 10) >> 1 is 3,
            // giving height - 3.
            int textY = this.height - (16 - GMIDlet.getFontHeight(2) >> 1);
            // Left and right labels trade places when these two key codes are the same
            if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                int ti = leftX;
                leftX = rightX;
                rightX = ti;
                leftAnchor = 40;
                rightAnchor = 36;
            }

            if (++frame >= 10) {
                frame = 0;
            }

            if (this.leftIcon != null) {
                g.drawImage(this.leftIcon, leftX, this.height - 3 - this.leftIcon.getHeight(), leftAnchor);
            } else if (this.leftLabel != null) {
                GMIDlet.drawText(2, this.leftLabel, leftX, textY + 2, leftAnchor);
            }

            if (this.rightIcon != null) {
                g.drawImage(this.rightIcon, rightX, this.height - 3 - this.rightIcon.getHeight(), rightAnchor);
            } else if (this.rightLabel != null) {
                GMIDlet.drawText(2, this.rightLabel, rightX, textY + 2, rightAnchor);
            }
        }

        // Both values come from the last layout, so they are only as current as the last
        // layoutItems call.
        boolean below = this.hasItemsBelow();
        boolean above = this.hasItemsAbove();
        if (below || above || this.leftArrow || this.rightArrow) {
            int arrowWidth = GMIDlet.getImageWidth(9);
            // The arrows sit 10 px above the bottom edge.
            int bound = this.height - 8;
            bound -= 2;
            // Up-and-down, up-only and down-only each draw a different tile of image 9; the
            // down-only tile is lowered by a quarter of the image width.
            if (below && above) {
                GMIDlet.drawTile(9, (GameScreen.screenWidth >> 1) - arrowWidth / 4, bound, 2, 1, 0, 0);
            } else if (above) {
                GMIDlet.drawTile(9, (GameScreen.screenWidth >> 1) - arrowWidth / 4, bound, 2, 2, 0, 0);
            } else if (below) {
                GMIDlet.drawTile(9, (GameScreen.screenWidth >> 1) - arrowWidth / 4, bound + arrowWidth / 4, 2, 2, 0, 1);
            }

            if (this.leftArrow) {
                GMIDlet.drawTile(9, (GameScreen.screenWidth >> 1) - arrowWidth / 2 - 1, bound, 4, 1, 2, 0);
            }

            if (this.rightArrow) {
                GMIDlet.drawTile(9, (GameScreen.screenWidth >> 1) + arrowWidth / 4 + 1, bound, 4, 1, 3, 0);
            }
        }

        // Scrolling hint text of the selected item
        if (this.selected != null && this.selected.hintIndex != -1) {
            // Moves 4 px per paint and restarts at the right edge once the text is fully off the
            // left. With width 128 and text 60 px wide, x reaches -60 after 47 paints and is
            // reset.
            this.marqueeX -= 4;
            if (this.marqueeX + GMIDlet.getTextWidth(2, GameScreen.extraTexts[this.selected.hintIndex]) <= 0) {
                this.marqueeX = this.width;
            }

            GMIDlet.drawText(2, GameScreen.extraTexts[this.selected.hintIndex], this.marqueeX, this.height - 24, 20);
        }

        // From here the translation builds up: each row moves the origin down by its height plus
        // y, as layoutItems counts it.
        g.translate(this.offsetX, this.offsetY);
        // Drawing stops after visibleCount rows.
        int count = this.visibleCount;

        for(int i = this.firstVisible; i < this.items.size(); ++i) {
            Widget w = (Widget)this.items.elementAt(i);
            // Only rows of kind 0 and 8 get a highlight bar.
            boolean highlight = this.selected != null && w == this.selected && (this.selected.kind == 0 || this.selected.kind == 8);
            if (highlight) {
                // The translation is removed so the bar is drawn in absolute canvas coordinates;
                // it is restored afterwards so the row still paints in place.
                int originX = g.getTranslateX();
                int rowRight = originX + 2 + w.getWidth();
                int originY = g.getTranslateY();
                g.translate(-originX, -originY);
                int barRight = 0;
                // A row with a title moves the bar down by one font-2 line, below the title.
                int y = originY + this.selected.y + 1;
                if (this.selected.titleIndex != -1) {
                    y += GMIDlet.getFontHeight(2) - 1;
                }

                g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
                g.setColor(16292914);

                // Draws two thin strips, 1 px and 2 px wide, at canvasWidth - 5 and canvasWidth -
                // 10 (plus viewOffsetX). barRight ends at the second strip and becomes the right
                // end of the main bar.
                for(int j = 1; j < 3; ++j) {
                    if (rowRight < GameScreen.canvasWidth - 4 || (this.flags & 1024) == 0) {
                        barRight = GameScreen.canvasWidth - ((j << 2) + j) + GameScreen.viewOffsetX;
                        g.fillRect(barRight, y, j, 10);
                    }
                }

                int barLeft;
                // With bit 1024 set, the bar starts after the row content and shifts 2 px per
                // visible position, matching the per-row shift below. Otherwise it starts near the
                // middle of the row.
                if ((this.flags & 1024) != 0) {
                    int rowStart = this.offsetX + 2 * (i - this.firstVisible) - GameScreen.viewOffsetX - 10;
                    barLeft = rowStart + (18 + w.getWidth());
                } else {
                    barLeft = this.offsetX + (w.getWidth() >> 1) + 2 + GameScreen.viewOffsetX + 2;
                }

                // With bit 1024 set, the bar is left out when the row reaches within 4 px of the
                // right edge.
                if (rowRight < GameScreen.canvasWidth - 4 || (this.flags & 1024) == 0) {
                    g.fillRect(barLeft, y, barRight - barLeft, 10);
                }

                g.translate(originX - g.getTranslateX(), originY - g.getTranslateY());
            }

            // The font is set again on every paint, so only the row at selectedIndex draws in font
            // 1.
            if (w.kind == 0) {
                if (i == this.selectedIndex) {
                    w.font = 1;
                } else {
                    w.font = 0;
                }
            }

            // Only an exact value of 1024 applies the shift; because it adds up, the rows form a
            // diagonal.
            if (this.flags == 1024) {
                g.translate(2, 0);
            }

            // The clip is reset to the whole canvas in the current coordinates, so a row is not
            // cut to the list area.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameScreen.canvasWidth, GameScreen.canvasHeight);
            w.paint(g, this.indent);
            g.translate(0, w.y + w.getHeight());
            --count;
            if (count == 0) {
                break;
            }
        }

    }

    /**
     * Breaks at spaces into lines narrower than width; a line exactly as wide as width counts as
     * too wide. Text that fits comes back as one element. If every character were one unit wide,
     * "aa bb cc dd" at width 6 would give "aa bb" and "cc dd".
     */
    public static final String[] wrapText(String text, int width, int fontSize) {
        if (GMIDlet.getTextWidth(fontSize, text) > width) {
            Vector segments = new Vector();
            int cursor = 0;
            int end = 1;
            int breakPos = 1;

            // Extend the line word by word; once it is too wide, back off until it fits
            while(cursor < end) {
                // The line up to the next space is too wide, so breakPos, the previous boundary,
                // is moved back one character at a time until the line fits.
                if (GMIDlet.getTextWidth(fontSize, text.substring(cursor, end)) >= width) {
                    while(GMIDlet.getTextWidth(fontSize, text.substring(cursor, breakPos)) >= width) {
                        --breakPos;
                    }

                    // Where no space follows the break point, the method looks back for a space
                    // inside the line and breaks just after it if that space is past cursor + 1.
                    // The next line then starts right at the break.
                    if (text.indexOf(' ', breakPos + 1) == -1) {
                        int i = breakPos;

                        while(i > cursor) {
                            --i;
                            if (text.charAt(i) == ' ') {
                                break;
                            }
                        }

                        if (i > cursor + 1) {
                            breakPos = i + 1;
                        }

                        segments.addElement(text.substring(cursor, breakPos));
                        cursor = breakPos;
                    } else {
                        segments.addElement(text.substring(cursor, breakPos));
                        // The space at breakPos is dropped by starting the next line one character
                        // after it.
                        cursor = breakPos + 1;
                    }
                } else if (end == text.length()) {
                    segments.addElement(text.substring(cursor, end));
                    break;
                }

                // The current end becomes the fallback break, and end moves to the next space.
                // When there are no more spaces, both jump to the end of the text.
                breakPos = end;
                if ((end = text.indexOf(' ', end + 1)) == -1) {
                    breakPos = end = text.length();
                }
            }

            String[] result = new String[segments.size()];
            segments.copyInto(result);
            return result;
        } else {
            return new String[]{text};
        }
    }

    /**
     * Based on the last layout.
     */
    public final boolean hasItemsAbove() {
        return this.firstVisible > 0;
    }

    /**
     * True while rows exist beyond the window measured by the last layoutItems call.
     */
    public final boolean hasItemsBelow() {
        return this.firstVisible + this.visibleCount < this.items.size();
    }

    /**
     * Repaints every 100 ms. It checks again after sleeping so that clearing renderThread during
     * the sleep stops the loop without one more repaint. An interrupt only shortens that wait.
     */
    public final void run() {
        while(renderThread != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
                ;
            }

            if (renderThread == null) {
                return;
            }

            screen.paint();
        }

    }
}
