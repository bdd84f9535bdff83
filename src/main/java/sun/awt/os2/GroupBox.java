package sun.awt.os2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * Panel framed by an etched border with its title cut into the top edge. title is never null,
 * because null is stored as the empty string.
 */
public class GroupBox extends Panel {
    String title;

    /**
     * Constructs a new group box with the specified title.
     * @param title Initial group box title, null or the empty
     * string indicate an untitled group box.
     */
    public GroupBox(String title) {
        super();
        setTitle(title);
        setLayout(new GridBagLayout());
    }
    
    /**
     * Constructs a new group box with the specified title.
     * @param title Initial group box title, null or the empty
     * string indicate an untitled group box.
     * @param layout The layout manager which will layout this 'Panel'
     * contents
     */
    public GroupBox(String title, LayoutManager layout) {
        super();
        setTitle(title);
        setLayout(layout);
    }
    
    /**
     * Sets the receiver's title to the argument.
     * @param title New group box title, null or the empty
     * string indicates an untitled group box.
     */
    public void setTitle(String title) {
        if (title == null) { 
            this.title = "";
        }
        else {
            this.title = title;
        }
        repaint();
    }
    
    /**
     * Answers the receiver's title.
     * @return String The receiver's title or empty String
     * if the receiver is untitled.
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Overrides method in Container.
     */
    public Insets getInsets() {
        Font font   = getFont();
        // Leave space for the border
        Insets retval = new Insets(5,5,5,5);
        // With a title, the top inset is the font height plus 4, so a height of 16 gives 20.
        // Otherwise all sides stay at 5.
        if ((font != null) && (!title.equals(""))) {
            retval.top = getFontMetrics(font).getHeight() + 4;
        }
        return retval;
    }
    
    /**
     * Overrides method in Container.
     */
    public void paint(Graphics g) {
        // rectHeight drops the border to the middle of the title line, so a font height of 16
        // gives 2 + 8 = 10.
        FontMetrics metrics = getFontMetrics(getFont());
        int rectHeight = 2;
        if (!title.equals("")) {
            rectHeight += metrics.getHeight()/2;
        }
        Dimension size = getSize();
        // Two rectangles one pixel apart, light first and the dark one drawn over it one pixel up
        // and left, give the etched look.
        g.setColor(getBackground().brighter().brighter());
        g.drawRect(1, rectHeight + 1, size.width - 2, 
                size.height - rectHeight - 2);
        g.setColor(getBackground().darker().darker());
        g.drawRect(0, rectHeight, size.width - 2, 
                size.height - rectHeight - 2);
        if (!title.equals("")) {
            Insets insets = getInsets();
            // Width left for text after the insets and 4 pixels of padding.
            int availableWidth = size.width - insets.left - 
                            insets.right - 4;
            String truncatedTitle = title;
            // Drops one trailing character at a time until the title fits. The title may end up
            // empty if nothing fits.
            while (!truncatedTitle.equals("")) {
                if (metrics.stringWidth(truncatedTitle) > availableWidth) {
                    truncatedTitle = truncatedTitle.substring(0, 
                                    truncatedTitle.length() - 1);
                }
                else {
                    break;
                }
            }
            // Blanks the border behind the title. The gap starts at x = rectHeight and is 4 pixels
            // wider than the text.
            g.setColor(getBackground());
            g.fillRect(rectHeight, 0, 
                    metrics.stringWidth(truncatedTitle) + 4, 
                    metrics.getHeight());
            if (isEnabled()) {
                g.setColor(getForeground());
            }
            else {
                // Draw a highlighted text, as done by OS2 for 
                // disabled text.
                g.setColor(Color.white);
                // One pixel down and right of the gray text drawn after it.
                g.drawString(truncatedTitle, rectHeight + 3, 
                    metrics.getHeight() - metrics.getMaxDescent() + 3);
                g.setColor(Color.gray);
            }
            // The baseline is height - maxDescent + 2, which keeps descenders inside the blanked
            // gap.
            g.drawString(truncatedTitle, rectHeight + 2, 
                    metrics.getHeight() - metrics.getMaxDescent() + 2);
        }
    }
}
