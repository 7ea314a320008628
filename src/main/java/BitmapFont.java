/*
 * Renders text from a bitmap sheet whose cells hold the ten digits, then the letters A to Z, then
 * the extra charset, in that order and row by row. The constructor loads the sheet, derives one
 * fixed cell size and slices the sheet into one image per cell; getIndexForChar maps a character
 * to that cell order. Each drawing path first turns a MIDP anchor into a top-left position, then
 * walks the characters, advancing by the cell width plus letterSpacing, or by spaceWidth for
 * spaces and unknown characters. wrapText produces wrapChar-terminated lines that drawParagraph
 * draws one by one, and drawNumber reuses a cached digit buffer while the value stays the same.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Vertical step between lines: charHeight plus a fifth of it after loading (12 gives 14), or
     * charHeight plus an explicit line gap; BOTTOM anchors also lift the text by this amount.
     */
    public int lineSpacing;
    /**
     * Extra pixels added after every glyph, space and unknown character; the long constructor may
     * replace the default of 1.
     */
    private int letterSpacing = 1;
    /**
     * Height of one glyph cell, derived in loadFont from the sheet height and the row count.
     */
    public int charHeight;

    /**
     * One image per sheet cell, indexed exactly as getIndexForChar numbers characters; stays null
     * if loading fails.
     */
    private Image[] glyphs;


    /**
     * Advance of a space before letterSpacing, and the width of the red box for unknown
     * characters; defaults to half the advance of 'A'.
     */
    private int spaceWidth;


    /**
     * Holds the text of lastValue right-aligned so that it ends at index 11; twelve chars cover
     * the eleven needed for Integer.MIN_VALUE.
     */
    private char[] digitBuffer;
    /**
     * Index of the first used char in digitBuffer, as returned by writeDigits.
     */
    private int digitStart;

    /**
     * Extra characters whose cells follow the 36 digits and letters in the sheet, in the same
     * order.
     */
    private char[] charset;


    /**
     * Number of glyph cells per sheet row; loadFont divides by it for both the cell width and the
     * row count.
     */
    private int columns;

    /**
     * Line terminator inserted by wrapText; drawParagraph draws only text that ends with it.
     */
    private char wrapChar;

    /**
     * Width of every cell; all glyphs advance by it, so the font is monospaced apart from spaces.
     */
    private int charWidth;

    /**
     * Value currently formatted in digitBuffer, compared by drawDigits to skip reformatting.
     */
    private int lastValue;
    private static final char[] DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public BitmapFont(String imagePath, String charsetText, int columns, char wrapChar) {
        this.digitBuffer = new char[12];
        // Formats the initial lastValue of 0, giving digitStart 11, so buffer and cache agree
        // before the first drawNumber.
        this.digitStart = writeDigits(this.digitBuffer, this.lastValue);
        this.charset = charsetText.toCharArray();
        this.columns = columns;
        // loadFont divides by charset.length and columns, so both must be set before this call.
        loadFont(imagePath);

        // Needs charWidth from loadFont; with charWidth 8 and letterSpacing 1 the advance of 'A'
        // is 9, giving a space width of 4.
        this.spaceWidth = getCharAdvance('A') / 2;
        this.wrapChar = wrapChar;
    }

    /**
     * Hands out the shared buffer itself and sets lastValue to Integer.MIN_VALUE, so the next
     * drawNumber with any other value rewrites the buffer.
     */
    public final char[] getDigitBuffer() {

        this.lastValue = Integer.MIN_VALUE;

        return this.digitBuffer;

    }

    /**
     * A negative letterSpacing, lineGap or spaceWidth keeps the value the short constructor
     * derived; a lineGap of 3 with charHeight 12 gives lineSpacing 15.
     */
    public BitmapFont(String imagePath, String charsetText, int columns, int letterSpacing, int lineGap, int spaceWidth, char wrapChar) {
        this(imagePath, charsetText, columns, wrapChar);
        if (letterSpacing > -1) {
            this.letterSpacing = letterSpacing;
        }
        if (lineGap > -1) {
            this.lineSpacing = charHeight + lineGap;
        }
        if (spaceWidth > -1) {
            this.spaceWidth = spaceWidth;
        }
    }

    /**
     * Sets lineSpacing to charHeight plus lineGap; a negative gap leaves it unchanged.
     */
    public final void setLineGap(int lineGap) {
        if (lineGap > -1) {
            this.lineSpacing = charHeight + lineGap;
        }
    }


    public final void drawNumber(Graphics graphics, int value, int x, int y, int anchor) {
        drawDigits(graphics, value, x, y, anchor, 0);
    }

    /**
     * Formats value only when it differs from lastValue, then draws the used tail of the buffer,
     * 12 - digitStart chars, through the shared char path in the given mode.
     */
    private void drawDigits(Graphics graphics, int value, int x, int y, int anchor, int mode) {
        if (value != this.lastValue) {
            this.digitStart = writeDigits(this.digitBuffer, value);
            this.lastValue = value;
        }

        drawChars(graphics, this.digitBuffer, this.digitStart, 12 - this.digitStart, x, y, anchor, mode);
    }


    // Writes the decimal digits of value right-aligned into buffer and returns the first used index.
    public static int writeDigits(char[] buffer, int value) {

        int index = 11;
        boolean negative = false;
        // One to nine are written directly; zero, two-digit and negative values go through the
        // negated loop. Example: -123 writes '3', '2', '1' at 11, 10 and 9, then '-' at 8, and
        // returns 8.
        if (value <= 0 || value >= 10) {

            if (value < 0) {
                negative = true;
            }
            // work on the negative value so Integer.MIN_VALUE is handled
            if (!negative) {
                value = -value;
            }


            while (value <= -10) {

                // For a negative value, % 10 is zero or negative, so its negation indexes DIGITS.
                buffer[index] = DIGITS[-(value % 10)];

                index--;
                value /= 10;
            }

            // The last digit; it stays at index 11 when value was zero, giving "0".
            buffer[index] = DIGITS[-value];


            if (negative) {
                index--;
                buffer[index] = '-';

            }

        } else {
            buffer[index] = DIGITS[value];

        }
        return index;
    }

    /**
     * Expects exactly one of TOP, BOTTOM or BASELINE combined with LEFT, HCENTER or RIGHT.
     * Example: BOTTOM | RIGHT is 40, which drops to RIGHT and lifts y by lineSpacing.
     */
    private void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor, int mode) {
        int drawX = x;
        int drawY = y;
        // split the anchor into its vertical part (applied here) and horizontal part
        if (anchor < Graphics.BOTTOM) {

            anchor -= Graphics.TOP;
        } else if (anchor >= Graphics.BASELINE) {
            anchor -= Graphics.BASELINE;
            // BASELINE is treated as the bottom of the glyph cell, so the cell is raised by its
            // full height.
            drawY -= this.charHeight;
        } else {
            anchor -= Graphics.BOTTOM;
            drawY -= this.lineSpacing;
        }
        if (anchor == Graphics.HCENTER) {

            int width = 0;
            int end = offset + length;
            for (int k = offset; k < end; k++) {
                width += getCharAdvance(chars[k]);
            }
            // The measured width includes the trailing letterSpacing; half of it is taken off x.
            drawX -= width >> 1;
        } else if (anchor == Graphics.RIGHT) {

            int width = 0;
            int end = offset + length;
            for (int k = offset; k < end; k++) {
                width += getCharAdvance(chars[k]);
            }
            // Example: two glyphs of width 8 with spacing 1 measure 18, so at x 100 drawing starts
            // at 83 and the last advance column is 100.
            drawX -= width - 1;
        }
        int end = offset + length;


        for (int k = offset; k < end; k++) {

            int indexForChar;
            // Mode 1 doubles each glyph, mode 2 draws its lower half one pixel left, and any other
            // mode draws it plainly.
            if ((indexForChar = getIndexForChar(chars[k])) >= 0) {

                switch (mode) {
                    case 1:

                        drawGlyphDoubled(graphics, indexForChar, drawX, drawY);
                        break;
                    case 2:

                        drawGlyphClipped(graphics, indexForChar, drawX, drawY);
                        break;
                    default:

                        drawGlyph(graphics, indexForChar, drawX, drawY);
                        break;
                }

                drawX += this.charWidth + this.letterSpacing;

            } else if (indexForChar == -1) {

                // Spaces draw nothing and only advance.
                drawX += this.spaceWidth + this.letterSpacing;
            } else {

                // missing glyph: red box
                int color = graphics.getColor();
                graphics.setColor(0xFF0000);
                graphics.drawRect(drawX, drawY, this.spaceWidth - 1, this.charHeight - 1);
                graphics.setColor(color);

                // After its outline, an unknown character takes the same advance as a space.
                drawX += this.spaceWidth + this.letterSpacing;

            }
        }
    }

    /**
     * Places one character by charWidth alone: HCENTER moves left by half the cell and RIGHT by
     * the whole cell, ignoring letterSpacing; a space draws nothing.
     */
    public final void drawChar(Graphics graphics, char c, int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;
        if (anchor < Graphics.BOTTOM) {

            anchor -= Graphics.TOP;
        } else if (anchor >= Graphics.BASELINE) {
            anchor -= Graphics.BASELINE;
            drawY -= this.charHeight;
        } else {
            anchor -= Graphics.BOTTOM;
            drawY -= this.lineSpacing;
        }
        if (anchor == Graphics.HCENTER) {

            drawX -= this.charWidth >> 1;
        } else if (anchor == Graphics.RIGHT) {

            drawX -= this.charWidth;
        }
        int indexForChar;
        if ((indexForChar = getIndexForChar(c)) >= 0) {

            drawGlyph(graphics, indexForChar, drawX, drawY);

        } else if (indexForChar != -1) {

            int color = graphics.getColor();
            graphics.setColor(0xFF0000);
            graphics.drawRect(drawX, drawY, this.spaceWidth - 1, this.charHeight - 1);
            graphics.setColor(color);
        }
    }

    /**
     * Mode 0 fills the cell behind the glyph with background, and a space fills its advance;
     * modes 1 and 2 draw no background. The Graphics colour stays set to background after a fill.
     */
    public final void drawCharFilled(Graphics graphics, char c, int x, int y, int anchor, int mode, int background) {
        int drawX = x;
        int drawY = y;
        if (anchor < Graphics.BOTTOM) {

            anchor -= Graphics.TOP;
        } else if (anchor >= Graphics.BASELINE) {
            anchor -= Graphics.BASELINE;
            drawY -= this.charHeight;
        } else {
            anchor -= Graphics.BOTTOM;
            drawY -= this.lineSpacing;
        }
        if (anchor == Graphics.HCENTER) {

            drawX -= this.charWidth >> 1;
        } else if (anchor == Graphics.RIGHT) {

            drawX -= this.charWidth;
        }
        int indexForChar;
        if ((indexForChar = getIndexForChar(c)) >= 0) {

            switch (mode) {
                case 1:

                    drawGlyphDoubled(graphics, indexForChar, drawX, drawY);
                    break;
                case 2:

                    drawGlyphClipped(graphics, indexForChar, drawX, drawY);
                    break;
                default:

                    // The mode 0 fill spans charWidth plus letterSpacing, so neighbouring filled
                    // cells leave no gap.
                    drawGlyphOnBackground(graphics, indexForChar, drawX, drawY, background);
                    break;
            }


        } else if (indexForChar == -1) {

            graphics.setColor(background);
            graphics.fillRect(drawX, drawY, this.spaceWidth + this.letterSpacing, this.charHeight);

        } else {

            // Unlike the fills above, the red outline puts the caller's colour back.
            int color = graphics.getColor();
            graphics.setColor(0xFF0000);
            graphics.drawRect(drawX, drawY, this.spaceWidth - 1, this.charHeight - 1);
            graphics.setColor(color);
        }
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        drawStringRange(graphics, text, 0, text.length(), x, y, anchor, 0);
    }

    /**
     * Draws only the chars from start up to start + length in mode 0; the range is measured for
     * alignment before it is clamped to the text.
     */
    public final void drawStringClipped(Graphics graphics, String text, int start, int length, int x, int y, int anchor) {
        drawStringRange(graphics, text, start, length, x, y, anchor, 0);
    }

    private void drawStringRange(Graphics graphics, String text, int start, int length, int x, int y, int anchor, int mode) {
        int drawX = x;
        int drawY = y;
        if (anchor < Graphics.BOTTOM) {

            anchor -= Graphics.TOP;
        } else if (anchor >= Graphics.BASELINE) {
            anchor -= Graphics.BASELINE;
            drawY -= this.charHeight;
        } else {
            anchor -= Graphics.BOTTOM;
            drawY -= this.lineSpacing;
        }
        if (anchor == Graphics.HCENTER) {

            drawX -= getSubstringWidth(text, start, length) / 2;
        } else if (anchor == Graphics.RIGHT) {

            drawX -= getSubstringWidth(text, start, length) - 1;
        }
        // Clamping keeps drawing inside the string; an empty or inverted range draws nothing.
        int k = Math.max(start, 0);

        int end = Math.min(start + length, text.length());

        while (k < end) {

            int indexForChar;
            if ((indexForChar = getIndexForChar(text.charAt(k))) >= 0) {

                switch (mode) {
                    case 1:

                        drawGlyphDoubled(graphics, indexForChar, drawX, drawY);
                        break;
                    case 2:

                        drawGlyphClipped(graphics, indexForChar, drawX, drawY);
                        break;
                    default:

                        drawGlyph(graphics, indexForChar, drawX, drawY);
                        break;
                }

                drawX += this.charWidth + this.letterSpacing;

            } else if (indexForChar == -1) {

                drawX += this.spaceWidth + this.letterSpacing;
            } else {

                int color = graphics.getColor();
                graphics.setColor(0xFF0000);
                graphics.drawRect(drawX, drawY, this.spaceWidth - 1, this.charHeight - 1);


                graphics.setColor(color);

                drawX += this.spaceWidth + this.letterSpacing;

            }
            k++;

        }
    }

    /**
     * Draws the glyph at x and again one pixel left, widening every stroke by a pixel.
     */
    private void drawGlyphDoubled(Graphics graphics, int glyph, int x, int y) {
        for (int shift = 0; shift < 2; shift++) {

            graphics.drawImage(this.glyphs[glyph], x - shift, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Saves the caller's clip because setClip replaces it rather than narrowing it.
     */
    private void drawGlyphClipped(Graphics graphics, int glyph, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int shift = 0; shift < 2; shift++) {

            // Pass 0 shows the top half of the cell at x, pass 1 the bottom half at x - 1; with
            // charHeight 10 that is rows 0 to 4 at x and rows 5 to 9 one pixel left, which slants
            // the glyph.
            graphics.setClip(x - shift, y + ((this.charHeight * shift) / 2), this.charWidth, this.charHeight / 2);

            graphics.drawImage(this.glyphs[glyph], x - shift, y, Graphics.TOP | Graphics.LEFT);

        }
        // Restores the saved clip so later drawing is not limited to the last half cell.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawGlyph(Graphics graphics, int glyph, int x, int y) {

        // TOP | LEFT puts the cell's top-left corner at x, y, the position the anchor handling
        // already computed.
        graphics.drawImage(this.glyphs[glyph], x, y, Graphics.TOP | Graphics.LEFT);

    }

    private void drawGlyphOnBackground(Graphics graphics, int glyph, int x, int y, int background) {

        // Leaves background as the current colour, as drawCharFilled documents.
        graphics.setColor(background);

        graphics.fillRect(x, y, this.charWidth + this.letterSpacing, this.charHeight);

        graphics.drawImage(this.glyphs[glyph], x, y, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Depends only on whether c is a space, not on whether a glyph exists; with charWidth 8,
     * spaceWidth 4 and spacing 1, "A B" measures 9 + 5 + 9 = 23.
     */
    public final int getCharAdvance(char c) {

        if (c != ' ') {
            return this.charWidth + this.letterSpacing;
        }
        return this.spaceWidth + this.letterSpacing;

    }

    public final int getStringWidth(String text) {
        return getSubstringWidth(text, 0, text.length());
    }

    /**
     * No clamping: start and start + length must lie within text, or charAt throws
     * StringIndexOutOfBoundsException; the trailing letterSpacing of the last char is included.
     */
    public final int getSubstringWidth(String text, int start, int length) {
        int width = 0;
        int end = start + length;
        int k = start;
        while (k < end) {

            width += getCharAdvance(text.charAt(k));
            k++;
        }

        return width;
    }

    // The font image holds 10 digits, 26 letters and the extra charset in a grid of the given column count.
    private void loadFont(String imagePath) {
        // Any failure, such as a missing image or a row count of zero when there are fewer glyphs
        // than columns, is swallowed, leaving glyphs null or partly filled and the sizes possibly
        // zero.
        try {

            Image image = Image.createImage(imagePath);
            this.charHeight = image.getHeight();
            // Rows are the glyph count over columns, truncated: a 4-char charset with 8 columns
            // gives 40 / 8 = 5 rows, so a 60-pixel sheet has 12-pixel cells.
            this.charHeight /= (this.charset.length + 36) / this.columns;
            this.charWidth = image.getWidth() / this.columns;
            // The default adds a fifth of the cell height, 12 + 2 = 14.
            this.lineSpacing = this.charHeight + (this.charHeight / 5);
            sliceGlyphs(image);

        } catch (Exception e) {

        }
    }

    // Glyph index: digits 0-9, letters A-Z from 10, extra charset from 36; -1 for space, -2 if missing.
    private final int getIndexForChar(char c) {
        int index = -1;
        // '[' follows 'Z' and ':' follows '9', so these are the closed ranges A to Z and 0 to 9;
        // lowercase letters fall through to the charset search.
        if (c >= 'A' && c < '[') {
            index = (c - 'A') + 10;
        } else if (c >= '0' && c < ':') {
            index = c - '0';
        } else if (c != ' ') {
            index = -2;
            // The scan runs backward without stopping, so a duplicate resolves to its first
            // position; with charset "!?." the '?' gets index 37.
            for (int k = this.charset.length - 1; k > -1; k--) {
                if (this.charset[k] == c) {
                    index = (k + 10) + 26;
                }
            }
        }


        return index;
    }

    // Draws each wrapChar-terminated line of text; returns the y below the last drawn line.
    public final int drawParagraph(Graphics graphics, String text, int x, int y, int anchor) {
        int lineStart = 0;
        int bottom = 0;
        int length = text.length();
        int lineY = y;
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        // Passing only LEFT, HCENTER or RIGHT leaves TOP as the sole vertical flag, so lineY is
        // the top of each line.
        int lineAnchor = anchor | Graphics.TOP;
        for (int k = 0; k < length; k++) {

            if (text.charAt(k) == this.wrapChar) {

                // Lines whose bottom lies above the clip top are skipped but still advance lineY.
                if (lineY + this.lineSpacing > clipY) {

                    drawStringRange(graphics, text, lineStart, k - lineStart, x, lineY, lineAnchor, 0);

                }
                lineY += this.lineSpacing;
                lineStart = k + 1;
                bottom = lineY;


                // With y 0, lineSpacing 14 and a clip from 0 to 100, lines at 0 through 98 are
                // drawn and 112 is returned. Text without any wrapChar draws nothing and returns
                // 0.
                if (lineY > clipBottom) {


                    return bottom;
                }
            }
        }
        return bottom;
    }

    // Inserts wrapChar line breaks so that no line is wider than width.
    public final String wrapText(String text, int width) {
        // The first pass copies words, measuring them with getCharAdvance, and at each space,
        // wrapChar or last char checks whether the line plus one spaceWidth still fits width; a
        // fitting space is kept and its position stored in lastBreak.
        StringBuffer stringBuffer = new StringBuffer();

        int lastBreak = 0;

        int lineWidth = 0;
        boolean hasBreak = false;
        int pos = 0;
        while (pos < text.length()) {
            char ch;

            // Spaces and wrapChars are not copied here; they are handled at the word end below.
            if ((ch = text.charAt(pos)) != ' ' && ch != this.wrapChar) {
                stringBuffer.append(ch);

                lineWidth += getCharAdvance(ch);
            }

            if (ch == this.wrapChar) {
                stringBuffer.append(this.wrapChar);
                if (!hasBreak) {
                    lineWidth = 0;

                    lastBreak = pos;
                }
            }
            if (ch == ' ' || pos + 1 == text.length() || ch == this.wrapChar) {
                // Example with charWidth 8, spacing 1, spaceWidth 4 and width 20: "AB CD" reaches
                // 18 + 4 = 22 at the space with no earlier break, so the space itself becomes a
                // wrapChar, giving "AB", wrapChar, "CD", wrapChar.
                if ((lineWidth += this.spaceWidth) > width) {
                    // hasBreak means the line already holds an earlier word end at lastBreak, so
                    // the overflow rewinds there and rescans the rest on a new line.
                    if (hasBreak) {
                        // With width 30 instead, "AB " fits and sets lastBreak to 2, but "CD" at
                        // the end reaches 44; the buffer is cut back to "AB", a wrapChar is added,
                        // and the scan restarts after the old space.
                        String kept = stringBuffer.toString().substring(0, lastBreak);
                        hasBreak = false;

                        stringBuffer = new StringBuffer(kept + this.wrapChar);
                        pos = lastBreak;
                        lineWidth = 0;

                    } else {
                        stringBuffer.append(this.wrapChar);
                        lastBreak = pos;

                        lineWidth = 0;
                        hasBreak = false;
                    }

                } else {
                    if (ch == ' ') {
                        stringBuffer.append(' ');
                    }
                    if (ch == this.wrapChar) {
                        lineWidth = 0;
                    }
                    lastBreak = pos;

                    hasBreak = true;
                }
            }

            pos++;
        }
        int runWidth = 0;
        int runLength = 0;

        // break words that are still too wide on their own
        int k = 0;
        // The second pass inserts a wrapChar halfway back through any run wider than width.
        // Example: with width 30 and advance 9, "ABCD" overflows at 'D' after 4 chars, so the
        // break goes at 3 - 2 = 1, giving "A", wrapChar, "BCD".
        while (k < stringBuffer.length()) {
            char ch;

            if ((ch = stringBuffer.charAt(k)) == this.wrapChar) {
                runWidth = 0;
                runLength = 0;

            } else {

                runWidth += getCharAdvance(ch);

                runLength++;
                if (runWidth > width) {

                    int breakAt = k - (runLength / 2);
                    stringBuffer.insert(breakAt, this.wrapChar);


                    // k lands on the inserted wrapChar, and the k++ below moves past it.
                    k = breakAt;

                    runLength = 0;
                    runWidth = 0;
                }
            }

            k++;
        }

        // The final line must end in wrapChar, or drawParagraph will not draw it. An empty text
        // stays empty.
        if (stringBuffer.length() > 0 && stringBuffer.charAt(stringBuffer.length() - 1) != this.wrapChar) {
            stringBuffer.append(this.wrapChar);
        }
        // A result that starts with wrapChar gets a leading space, so its first line holds one
        // space instead of nothing.
        if (stringBuffer.length() > 0 && stringBuffer.charAt(0) == this.wrapChar) {
            stringBuffer.insert(0, ' ');
        }

        return stringBuffer.toString();
    }


    private void sliceGlyphs(Image image) {

        // One slot for each of the 36 digits and letters plus each charset char.
        this.glyphs = new Image[(this.charset.length + 36)];

        int glyph = 0;
        // Cells are cut row by row, left to right, matching getIndexForChar's numbering; a sheet
        // with more cells than slots, or a width that is not a multiple of charWidth, throws here
        // and loadFont swallows it.
        for (int y = 0; y < image.getHeight(); y += this.charHeight) {
            int x = 0;
            while (x < image.getWidth()) {

                this.glyphs[glyph] = Image.createImage(image, x, y, this.charWidth, this.charHeight, 0);

                x += this.charWidth;
                glyph++;
            }
        }
    }
}
