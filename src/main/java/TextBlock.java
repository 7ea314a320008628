/*
 * Loads text entries from a resource of consecutive modified-UTF strings, each a record of
 * ';'-separated fields. load picks one record, fills title, image, placeholder, key suffix and
 * text, substitutes the markers, and wraps the text through the shared BitmapFont so that
 * paintText can draw the image above the wrapped paragraph. loadLines instead gathers the first
 * field of every record for paintLines, and clear drops everything loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBlock {


    public BitmapFont font;


    public Image image;

    public String keySuffix;

    public String lines[];

    public String placeholder;

    public String prefix;

    public String resourcePath;

    public String title;

    public String text;

    /**
     * prefix is joined with a record's key suffix to replace the '`' marker.
     */
    public TextBlock(String resourcePath, String prefix, BitmapFont font) {
        this.resourcePath = resourcePath;
        this.prefix = prefix;
        this.font = font;
    }

    // Reads record number index (fields separated by ';') and wraps its text to width.
    public final void load(int index, int width) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream(this.resourcePath));
            String record = null;
            // Each record is one UTF string; reading index + 1 of them leaves record index
            // (zero-based) in record.
            for (int i = 0; i < index + 1; i++) {
                record = dataInputStream.readUTF();
            }
            String[] split = ResourceStore.split(record, ";");
            // The split result needs at least five entries; a shorter one throws into the outer
            // catch with the earlier fields already replaced.
            this.title = split[0];
            try {
                // Cleared first so that a missing image leaves null rather than the previous
                // record's image.
                this.image = null;
                this.image = Image.createImage(split[1]);
            } catch (IOException e) {
            }
            this.placeholder = split[2];
            this.keySuffix = split[3];
            this.text = split[4];
            String replaced;
            // The first '$' becomes the placeholder field and the first '`' becomes prefix plus
            // key suffix; a null result leaves text as it was.
            if ((replaced = ResourceStore.replaceFirst(this.text, "$", this.placeholder)) != null) {
                this.text = replaced;
            }

            if ((replaced = ResourceStore.replaceFirst(this.text, "`", this.prefix + this.keySuffix)) != null) {
                this.text = replaced;
            }


            // Wrapping yields the wrapChar-terminated lines that drawParagraph needs in paintText.
            this.text = this.font.wrapText(this.text, width);

        } catch (Exception e) {
        } finally {
            try {
                // Runs even after a failure; closing the wrapper around a missing resource throws
                // a NullPointerException, which is caught here.
                dataInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    public final String getTitle() {
        return this.title != null ? this.title : "";
    }

    // Collects the first field of every record until the stream ends.
    public final void loadLines() {
        this.lines = null;
        Vector vector = new Vector();
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(this.resourcePath));
            // The loop ends when readUTF throws an IOException, which includes the EOFException at
            // the end of the stream.
            while (true) {
                try {
                    vector.addElement(ResourceStore.split(dataInputStream.readUTF(), ";")[0]);
                } catch (IOException e) {
                    dataInputStream.close();
                    break;
                }
            }
        } catch (Exception e2) {
        }
        // Reached even after a failure, so lines is always an array afterwards, empty if nothing
        // was read.
        this.lines = new String[vector.size()];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = (String) vector.elementAt(i);
        }

        vector.removeAllElements();

    }

    public final void clear() {
        this.image = null;
        this.placeholder = null;
        this.keySuffix = null;
        this.title = null;
        this.text = null;
        this.lines = null;
    }

    /**
     * Needs loadLines to have run. Lines advance by step, not by the font's spacing, and at most
     * maxLines are drawn. Returns the y after the last line stepped over.
     */
    public final int paintLines(Graphics graphics, BitmapFont bitmapFont, int x, int scrollY, int anchor, int step, int maxLines) {
        // A null bitmapFont falls back to the block's own font.
        BitmapFont lineFont = bitmapFont != null ? bitmapFont : this.font;
        int yy = scrollY;
        int clipTop = graphics.getClipY();
        int clipBottom = clipTop + graphics.getClipHeight();
        int lineSpacing = lineFont.lineSpacing;
        int count = Math.min(maxLines, this.lines.length);
        for (int k = 0; k < count; k++) {
            // Lines wholly above the clip are skipped but still advance; the loop stops once the
            // next position passes the clip bottom.
            if (yy + lineSpacing >= clipTop) {
                lineFont.drawString(graphics, this.lines[k], x, yy, Graphics.TOP | anchor);
            }
            yy += step;
            if (yy > clipBottom) {
                break;
            }
        }
        return yy;
    }

    /**
     * Draws the image, if loaded, with its top at y, leaves one line spacing below it, then draws
     * the wrapped paragraph; returns drawParagraph's result, or the y after the image when text is
     * null.
     */
    public final int paintText(Graphics graphics, int x, int y, int anchor) {
        int yy = y;
        if (this.image != null) {
            paintImage(graphics, x, yy, Graphics.TOP | anchor);
            yy += image.getHeight();
            yy += this.font.lineSpacing;
        }

        if (this.text != null) {
            yy = this.font.drawParagraph(graphics, this.text, x, yy, anchor);
        }

        return yy;
    }
    private final void paintImage(Graphics graphics, int x, int y, int anchor) {
        graphics.drawImage(this.image, x, y, anchor);
    }
}
