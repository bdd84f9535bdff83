package sun.awt.os2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OS2AwtTest {

    @Test
    public void groupBoxReservesTitleRowAndCutsTitleToFit() {
        GroupBox box = new GroupBox(null);
        box.setFont(new Font("Dialog", Font.PLAIN, 12));
        assertEquals(5, box.getInsets().top);
        box.setTitle("A group title far too long for this box");
        int h = box.getFontMetrics(box.getFont()).getHeight();
        assertEquals(h + 4, box.getInsets().top);

        box.setBackground(Color.white);
        box.setForeground(Color.red);
        box.setSize(80, 50);
        BufferedImage img = new BufferedImage(400, 50, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 50);
        box.paint(g);
        g.dispose();
        int maxRedX = -1;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 50; y++) {
                int rgb = img.getRGB(x, y) & 0xffffff;
                if ((rgb >> 16) > 0xc0 && (rgb & 0xffff) < 0x4040) {
                    maxRedX = x;
                }
            }
        }
        assertTrue("title drawn", maxRedX > 0);
        // 2 + h/2 is where the title starts; 80 - 5 - 5 - 4 is the width it may take
        assertTrue("title cut at " + maxRedX, maxRedX <= 2 + h / 2 + 2 + 66);
    }

    @Test
    public void reencodingStreamDropsReturnsReencodesAndStopsAtNul() throws Exception {
        byte[] in = "ab\r\nc\u00e9\ud83d\ude00\u0000tail".getBytes(StandardCharsets.UTF_16LE);
        InputStream s = new ReencodingInputStream(new ByteArrayInputStream(in), "UTF-16LE", "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = s.read()) != -1; ) {
            out.write(b);
        }
        assertArrayEquals("ab\nc\u00e9\ud83d\ude00".getBytes(StandardCharsets.UTF_8), out.toByteArray());
        assertEquals(-1, s.read());
        assertEquals(0, s.available());
    }
}
