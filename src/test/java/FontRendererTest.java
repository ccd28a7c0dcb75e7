import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FontRenderer's glyph table on the game's own font (a flat placeholder, so a glyph shows as a
 * white box as wide as the table says): capitals, digits and most accents are 5 px, the glyphs
 * from 74 on 7 px; glyphs overlap by one pixel and a space moves 5 px. The game loop rests
 * meanwhile, so its own drawing does not change the alignment.
 */
public class FontRendererTest {
    @BeforeClass
    public static void loadTheFont() throws Exception {
        Game.start("memory");
        // drawString reads FontRenderer's shared alignment, so the loop must rest between
        // setAlignment and each drawing.
        Game.canvas.pauseThread();
        Thread loop = (Thread) Game.field(Game.canvas, "gameThread");
        Game.await("the game loop to rest", () -> loop.getState() == Thread.State.WAITING);
    }

    /** The white columns that drawString leaves on row 64 when drawing at (64, 64). */
    private static String columns(String text) {
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);
        FontRenderer.drawString(g, text, 64, 64);
        int[] row = new int[128];
        image.getRGB(row, 0, 128, 0, 64, 128, 1);
        StringBuffer spans = new StringBuffer();
        for (int x = 0; x < 128; x++) {
            // Masks off alpha so that only RGB decides what counts as white.
            boolean white = (row[x] & 0xFFFFFF) == 0xFFFFFF;
            boolean before = x > 0 && (row[x - 1] & 0xFFFFFF) == 0xFFFFFF;
            // A span opens at the first white pixel and closes at the last. A span reaching x =
            // 127 is left open.
            if (white && !before) {
                spans.append(spans.length() == 0 ? "" : " ").append(x).append('-');
            } else if (!white && before) {
                spans.append(x - 1);
            }
        }
        return spans.toString();
    }

    @Test
    public void glyphWidthsFollowTheTable() {
        FontRenderer.setAlignment(3, 3);
        // A 5-px glyph centred on 64 covers 62 to 66.
        assertEquals("A, glyph 0", "62-66", columns("A"));
        assertEquals("9, glyph 35", "62-66", columns("9"));
        assertEquals("\u00c9, glyph 52", "62-66", columns("\u00c9"));
        assertEquals("\u00a9, glyph 74", "61-67", columns("\u00a9"));
        assertEquals("#, glyph 86, the last 7 px of the 461-px font", "61-67", columns("#"));
        assertEquals("a, glyph 75", "61-67", columns("a"));
        // A character missing from the table draws nothing.
        assertEquals("no glyph", "", columns("~"));
    }

    @Test
    public void textIsCentredWithOverlapAndSpaces() {
        FontRenderer.setAlignment(3, 3);
        // A and B overlap by one pixel: 5 + 5 - 1 = 9 px, 60 to 68.
        assertEquals("AB centred on 64", "60-68", columns("AB"));
        // A advances 4 px (5 wide, 1 overlapping) and the space 5, so the second A starts at 58 +
        // 9 = 67.
        assertEquals("A A: a space is a gap", "58-62 67-71", columns("A A"));
    }

    @Test
    public void otherAlignmentsDrawFromX() {
        FontRenderer.setAlignment(1, 2);
        // Alignment (1, 2) draws from x onwards: AB covers 64 to 64 + 8.
        assertEquals("AB from 64", "64-72", columns("AB"));
    }
}
