/*
 * Holds one icon per list row and draws it at the column's left edge, either vertically centred in
 * the row or flush with its top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list column of icons.
 */
public final class ImageRow extends ListColumn {
    private boolean centred;

    public ImageRow(boolean centred) {
        this.centred = centred;
    }

    public void add(Image image) {
        // A missing image is stored as an empty string so the row still counts toward size();
        // paintRow draws nothing for it.
        items.addElement(image == null ? (Object) "" : image);
    }

    void paintRow(Graphics g, int row, int rowY, boolean selected) {
        Object item = items.elementAt(row);
        if (item instanceof Image) {
            if (centred) {
                g.drawImage((Image) item, x, rowY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            } else {
                g.drawImage((Image) item, x, rowY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
