import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every glyph occupies one charWidth by charHeight cell cut from a single image. Anchors use the
 * Graphics constants, and each one must carry exactly one vertical flag (TOP, BOTTOM or BASELINE).
 */
public final class BitmapFont {

    public int lineSpacing;
    private int letterSpacing = 1;
    public int charHeight;

    private Image[] glyphs;


    private int spaceWidth;


    private char[] digitBuffer;
    private int digitStart;

    private char[] charset;


    private int columns;

    private char wrapChar;

    private int charWidth;

    private int lastValue;
    private static final char[] DIGITS = new char[]{
            (char) 48, (char) 49, (char) 50, (char) 51, (char) 52, (char) 53, (char) 54, (char) 55, (char) 56, (char) 57};

    public BitmapFont(String str, String str2, int i, char c) {
        this.digitBuffer = new char[12];
        this.digitStart = writeDigits(this.digitBuffer, this.lastValue);
        this.charset = str2.toCharArray();
        this.columns = i;
        loadFont(str);

        // This must follow loadFont, which sets charWidth. The advance includes the default
        // letterSpacing of 1, so a charWidth of 8 gives a space of 4.
        this.spaceWidth = getCharAdvance('A') / 2;
        this.wrapChar = c;
    }

    public final char[] getDigitBuffer() {

        // The caller may overwrite the buffer, so the cache key is reset to force the next
        // drawNumber to rewrite it.
        this.lastValue = Integer.MIN_VALUE;

        return this.digitBuffer;

    }

    public BitmapFont(String str, String str2, int i, int i2, int i3, int i4, char c) {
        this(str, str2, i, c);
        // A value of -1 keeps the default. A letterSpacing set here does not change spaceWidth,
        // which was already computed with spacing 1.
        if (i2 > -1) {
            this.letterSpacing = i2;
        }
        if (i3 > -1) {
            this.lineSpacing = charHeight + i3;
        }
        if (i4 > -1) {
            this.spaceWidth = i4;
        }
    }

    public final void setLineGap(int i) {
        if (i > -1) {
            this.lineSpacing = charHeight + i;
        }
    }


    public final void drawNumber(Graphics graphics, int jj, int xx, int yy, int anchor) {
        drawDigits(graphics, jj, xx, yy, anchor, 0);
    }

    private void drawDigits(Graphics graphics, int jj, int xx, int yy, int anchor, int i5) {
        if (jj != this.lastValue) {
            this.digitStart = writeDigits(this.digitBuffer, jj);
            this.lastValue = jj;
        }

        // Digits sit right-aligned in the 12-char buffer, so the length is 12 minus the start
        // index.
        drawChars(graphics, this.digitBuffer, this.digitStart, 12 - this.digitStart, xx, yy, anchor, i5);
    }


    // Writes the decimal digits of i right-aligned into cArr and returns the first used index.
    public static int writeDigits(char[] cArr, int i) {

        int i2 = 11;
        boolean z = false;
        if (i <= 0 || i >= 10) {

            if (i < 0) {
                z = true;
            }
            // work on the negative value so Integer.MIN_VALUE is handled
            if (!z) {
                i = -i;
            }


            while (i <= -10) {
                int i3 = i2 - 1;

                // Java's remainder of a negative value is negative, hence the negation. Example:
                // -45 writes '5' at 11, '4' at 10 and '-' at 9, and returns 9. Integer.MIN_VALUE
                // fills indices 1 to 11.
                cArr[i2] = DIGITS[-(i % 10)];

                i2 = i3;
                i /= 10;
            }

            cArr[i2] = DIGITS[-i];


            if (z) {
                i2--;
                cArr[i2] = '-';

            }

        } else {
            cArr[i2] = DIGITS[i];

        }
        return i2;
    }

    private void drawChars(Graphics graphics, char[] cArr, int i, int i4, int xx, int yy, int anchor, int i6) {
        int xxx = xx;
        int yyy = yy;
        // split the anchor into its vertical part (applied here) and horizontal part
        if (anchor < 32) {

            anchor -= 16;
        } else if (anchor >= 64) {
            // BASELINE lifts the glyph by charHeight, treating the baseline as the cell bottom.
            // BOTTOM (the else branch) lifts it by lineSpacing, which includes the gap below.
            anchor -= 64;
            yyy -= this.charHeight;
        } else {
            anchor -= 32;
            yyy -= this.lineSpacing;
        }
        // HCENTER (1) and RIGHT (8) measure the run first. Any other horizontal value draws from
        // x, as LEFT does.
        if (anchor == 1) {

            int width = 0;
            int end = i + i4;
            for (int k = i; k < end; k++) {
                width += getCharAdvance(cArr[k]);
            }
            xxx -= width >> 1;
        } else if (anchor == 8) {

            int width = 0;
            int end = i + i4;
            for (int k = i; k < end; k++) {
                width += getCharAdvance(cArr[k]);
            }
            xxx -= width - 1;
        }
        int i8 = i + i4;


        for (int i9 = i; i9 < i8; i9++) {

            int indexForChar;
            if ((indexForChar = getIndexForChar(cArr[i9])) >= 0) {

                // Mode 1 draws the glyph twice, one pixel apart. Mode 2 shifts the lower half one
                // pixel left. Any other mode draws it plainly.
                switch (i6) {
                    case 1:

                        drawGlyphDoubled(graphics, indexForChar, xxx, yyy);
                        break;
                    case 2:

                        drawGlyphClipped(graphics, indexForChar, xxx, yyy);
                        break;
                    default:

                        drawGlyph(graphics, indexForChar, xxx, yyy);
                        break;
                }

                xxx += this.charWidth + this.letterSpacing;

            } else if (indexForChar == -1) {

                xxx += this.spaceWidth + this.letterSpacing;
            } else {

                // missing glyph: red box
                int color = graphics.getColor();
                graphics.setColor(16711680);
                graphics.drawRect(xxx, yyy, this.spaceWidth - 1, this.charHeight - 1);
                graphics.setColor(color);

                xxx += this.spaceWidth + this.letterSpacing;

            }
        }
    }

    public final void drawChar(Graphics graphics, char c, int xx, int yy, int anchor) {
        int xxx = xx;
        int yyy = yy;
        if (anchor < 32) {

            anchor -= 16;
        } else if (anchor >= 64) {
            anchor -= 64;
            yyy -= this.charHeight;
        } else {
            anchor -= 32;
            yyy -= this.lineSpacing;
        }
        if (anchor == 1) {

            xxx -= this.charWidth >> 1;
        } else if (anchor == 8) {

            xxx -= this.charWidth;
        }
        int indexForChar;
        if ((indexForChar = getIndexForChar(c)) >= 0) {

            drawGlyph(graphics, indexForChar, xxx, yyy);

        } else if (indexForChar != -1) {

            int color = graphics.getColor();
            graphics.setColor(16711680);
            graphics.drawRect(xxx, yyy, this.spaceWidth - 1, this.charHeight - 1);
            graphics.setColor(color);
        }
    }

    /**
     * i6 is the background colour. Mode 0 fills the cell behind the glyph, and a space fills its
     * advance; modes 1 and 2 draw no background. The Graphics colour stays set to i6 after a fill.
     */
    public final void drawCharFilled(Graphics graphics, char c, int xx, int yy, int anchor, int i5, int i6) {
        int xxx = xx;
        int yyy = yy;
        if (anchor < 32) {

            anchor -= 16;
        } else if (anchor >= 64) {
            anchor -= 64;
            yyy -= this.charHeight;
        } else {
            anchor -= 32;
            yyy -= this.lineSpacing;
        }
        if (anchor == 1) {

            xxx -= this.charWidth >> 1;
        } else if (anchor == 8) {

            xxx -= this.charWidth;
        }
        int indexForChar;
        if ((indexForChar = getIndexForChar(c)) >= 0) {

            switch (i5) {
                case 1:

                    drawGlyphDoubled(graphics, indexForChar, xxx, yyy);
                    break;
                case 2:

                    drawGlyphClipped(graphics, indexForChar, xxx, yyy);
                    break;
                default:

                    drawGlyphOnBackground(graphics, indexForChar, xxx, yyy, i6);
                    break;
            }


        } else if (indexForChar == -1) {

            graphics.setColor(i6);
            graphics.fillRect(xxx, yyy, this.spaceWidth + this.letterSpacing, this.charHeight);

        } else {

            int color = graphics.getColor();
            graphics.setColor(16711680);
            graphics.drawRect(xxx, yyy, this.spaceWidth - 1, this.charHeight - 1);
            graphics.setColor(color);
        }
    }

    public final void drawString(Graphics graphics, String str, int xx, int yy, int anchor) {
        drawStringRange(graphics, str, 0, str.length(), xx, yy, anchor, 0);
    }

    public final void drawStringClipped(Graphics graphics, String str, int i3, int i4, int xx, int yy, int i7) {
        drawStringRange(graphics, str, i3, i4, xx, yy, i7, 0);
    }

    private void drawStringRange(Graphics graphics, String str, int i, int i4, int xx, int yy, int anchor, int i6) {
        int xxx = xx;
        int yyy = yy;
        if (anchor < 32) {

            anchor -= 16;
        } else if (anchor >= 64) {
            anchor -= 64;
            yyy -= this.charHeight;
        } else {
            anchor -= 32;
            yyy -= this.lineSpacing;
        }
        if (anchor == 1) {

            xxx -= getSubstringWidth(str, i, i4) / 2;
        } else if (anchor == 8) {

            xxx -= getSubstringWidth(str, i, i4) - 1;
        }
        int length = str.length();

        int max = Math.max(i, 0);

        int min = Math.min(i + i4, length);

        while (max < min) {

            int indexForChar;
            if ((indexForChar = getIndexForChar(str.charAt(max))) >= 0) {

                switch (i6) {
                    case 1:

                        drawGlyphDoubled(graphics, indexForChar, xxx, yyy);
                        break;
                    case 2:

                        drawGlyphClipped(graphics, indexForChar, xxx, yyy);
                        break;
                    default:

                        drawGlyph(graphics, indexForChar, xxx, yyy);
                        break;
                }

                xxx += this.charWidth + this.letterSpacing;

            } else if (indexForChar == -1) {

                xxx += this.spaceWidth + this.letterSpacing;
            } else {

                int color = graphics.getColor();
                graphics.setColor(16711680);
                graphics.drawRect(xxx, yyy, this.spaceWidth - 1, this.charHeight - 1);


                graphics.setColor(color);

                xxx += this.spaceWidth + this.letterSpacing;

            }
            max++;

        }
    }

    private void drawGlyphDoubled(Graphics graphics, int i, int xx, int yy) {
        for (int i2 = 0; i2 < 2; i2++) {

            graphics.drawImage(this.glyphs[i], xx - i2, yy, 20);
        }
    }

    private void drawGlyphClipped(Graphics graphics, int i, int xx, int yy) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i2 = 0; i2 < 2; i2++) {

            // setClip replaces the caller's clip, so that clip is saved above and restored
            // afterwards. With an odd charHeight the bottom row is in neither half: a height of 9
            // draws rows 0-3 and 4-7.
            graphics.setClip(xx - i2, yy + ((this.charHeight * i2) / 2), this.charWidth, this.charHeight / 2);

            graphics.drawImage(this.glyphs[i], xx - i2, yy, 20);

        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawGlyph(Graphics graphics, int i, int xx, int yy) {

        graphics.drawImage(this.glyphs[i], xx, yy, 20);

    }

    private void drawGlyphOnBackground(Graphics graphics, int i, int xx, int yy, int i4) {

        graphics.setColor(i4);

        graphics.fillRect(xx, yy, this.charWidth + this.letterSpacing, this.charHeight);

        graphics.drawImage(this.glyphs[i], xx, yy, 20);

    }

    public final int getCharAdvance(char c) {

        // Every non-space character, known or not, is measured as a full cell.
        if (c != ' ') {
            return this.charWidth + this.letterSpacing;
        }
        return this.spaceWidth + this.letterSpacing;

    }

    public final int getStringWidth(String str) {
        return getSubstringWidth(str, 0, str.length());
    }

    public final int getSubstringWidth(String str, int i, int i3) {
        int i4 = 0;
        int length = i + i3;
        int i5 = i;
        while (i5 < length) {

            i4 += getCharAdvance(str.charAt(i5));
            i5++;
        }

        return i4;
    }

    // The font image holds 10 digits, 26 letters and the extra charset in a grid of the given column count.
    private void loadFont(String str) {
        // If the image cannot be created, glyphs stays null and the cell sizes stay zero; the
        // failure is not reported.
        try {

            Object obj = null;
            Image createImage = Image.createImage(str);
            this.charHeight = createImage.getHeight();
            // Rows = glyph count / columns, so digits, letters and charset must fill whole rows.
            // Example: 4 extra characters and 8 columns give 40 glyphs in 5 rows; an 80x64 image
            // then yields 16x8 cells and lineSpacing 16 + 16/5 = 19.
            this.charHeight /= (this.charset.length + 36) / this.columns;
            this.charWidth = createImage.getWidth() / this.columns;
            this.lineSpacing = this.charHeight + (this.charHeight / 5);
            sliceGlyphs(createImage);

        } catch (Exception e) {

        }
    }

    // Glyph index: digits 0-9, letters A-Z from 10, extra charset from 36; -1 for space, -2 if missing.
    private final int getIndexForChar(char c) {
        int i = -1;
        if (c >= 'A' && c < '[') {
            i = (c - 65) + 10;
        } else if (c >= '0' && c < ':') {
            i = c - 48;
        } else if (c != ' ') {
            i = -2;
            // The scan runs backwards without stopping, so a character listed twice maps to its
            // first position. Lower-case letters are not folded to A-Z and need their own charset
            // entries.
            for (int length = this.charset.length - 1; length > -1; length--) {
                if (this.charset[length] == c) {
                    i = (length + 10) + 26;
                }
            }
        }


        return i;
    }

    // Draws each wrapChar-terminated line of str; returns the y below the last drawn line.
    public final int drawParagraph(Graphics graphics, String str, int xx, int yy, int anchor) {
        int i = 0;
        int i2 = 0;
        int length = str.length();
        int yyy = yy;
        int yyyy = yyy;
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        // TOP is OR-ed in, so anchor should hold only a horizontal flag. Adding BOTTOM or BASELINE
        // would select another vertical branch.
        int i3 = anchor | 16;
        int yyyyy;
        for (int i4 = 0; i4 < length; i4++) {

            // Only text followed by a wrapChar is drawn, and the wrapChar itself is excluded.
            // Lines that end above the clip are skipped but still advance y. A string with no
            // wrapChar draws nothing and returns 0.
            if (str.charAt(i4) == this.wrapChar) {

                if (yyyy + this.lineSpacing > clipY) {

                    drawStringRange(graphics, str, i, i4 - i, xx, yyyy, i3, 0);

                }
                yyyyy = yyyy + this.lineSpacing;
                i = i4;
                i++;

                yyyy = yyyyy;
                i2 = yyyyy;


                if (yyyyy > clipBottom) {


                    return i2;
                }
            }
        }
        return i2;
    }

    // Inserts wrapChar line breaks so that no line is wider than i.
    public final String wrapText(String str, int i) {
        StringBuffer stringBuffer = new StringBuffer();

        int i2 = 0;
        int i3 = 0;

        int i4 = 0;
        boolean z = false;
        int length = str.length();
        int i5 = 0;
        while (i5 < str.length()) {
            char charAt;

            if ((charAt = str.charAt(i5)) != ' ' && charAt != this.wrapChar) {
                stringBuffer.append(charAt);

                i4 += getCharAdvance(charAt);
            }

            if (charAt == this.wrapChar) {
                stringBuffer.append(this.wrapChar);
                if (!z) {
                    i4 = 0;

                    i3 = i5;
                }
            }
            // A word ends at a space, a wrapChar or the last character. Each word end adds one
            // spaceWidth to the line width, because spaces are not counted per character.
            if (charAt == ' ' || i5 + 1 == str.length() || charAt == this.wrapChar) {
                if ((i4 += this.spaceWidth) > i) {
                    // z means the line already holds an earlier word end at i3, so the overflow
                    // rewinds there and rescans the rest on a new line.
                    if (z) {
                        String substring = stringBuffer.toString().substring(0, i3);
                        String stringBuffer2 = new StringBuffer().append(substring).append(this.wrapChar).toString();
                        z = false;

                        stringBuffer = new StringBuffer(stringBuffer2);
                        i5 = i3;
                        i4 = 0;

                    } else {
                        stringBuffer.append(this.wrapChar);
                        i3 = i5;

                        i4 = 0;
                        z = false;
                    }

                } else {
                    if (charAt == ' ') {
                        stringBuffer.append(' ');
                    }
                    if (charAt == this.wrapChar) {
                        i4 = 0;
                    }
                    i3 = i5;

                    z = true;
                }
            }

            i5++;
        }
        int i6 = 0;
        int i7 = 0;

        // break words that are still too wide on their own
        int i8 = 0;
        while (i8 < stringBuffer.length()) {
            char charAt2;

            if ((charAt2 = stringBuffer.charAt(i8)) == this.wrapChar) {
                i6 = 0;
                i7 = 0;

            } else {

                i6 += getCharAdvance(charAt2);

                i7++;
                // A run too wide on its own is split half the counted characters back from the one
                // that overflowed. Example: with width 30 and advance 9, the fourth character
                // reaches 36, so the break goes before the second.
                if (i6 > i) {

                    int i9 = i8 - (i7 / 2);
                    stringBuffer.insert(i9, this.wrapChar);


                    i8 = i9;

                    i7 = 0;
                    i6 = 0;
                }
            }

            i8++;
        }

        // The final line must end in wrapChar, or drawParagraph will not draw it. An empty str
        // stays empty.
        if (stringBuffer.length() > 0 && stringBuffer.charAt(stringBuffer.length() - 1) != this.wrapChar) {
            stringBuffer.append(this.wrapChar);
        }
        if (stringBuffer.length() > 0 && stringBuffer.charAt(0) == this.wrapChar) {
            stringBuffer.insert(0, ' ');
        }

        return stringBuffer.toString();
    }


    /**
     * Cells are taken row by row, left to right, matching getIndexForChar's order of digits,
     * letters, then charset. An image with more cells than glyphs overruns the array, and
     * loadFont's catch swallows that.
     */
    private void sliceGlyphs(Image image) {

        this.glyphs = new Image[(this.charset.length + 36)];

        int i = 0;
        for (int i2 = 0; i2 < image.getHeight(); i2 += this.charHeight) {
            int i3 = 0;
            while (i3 < image.getWidth()) {

                this.glyphs[i] = Image.createImage(image, i3, i2, this.charWidth, this.charHeight, 0);

                i3 += this.charWidth;
                i++;
            }
        }
    }
}
