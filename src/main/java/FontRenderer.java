import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws sprite-font text and owns all font state (image, alignment, clipping).
 */
public final class FontRenderer
{
  /** Current sprite-font image. */
  private static Image fontImage = null;
  /** Height of one glyph row after splitting (used for clipping). */
  private static int charHeight;
  private static int alignment = 1;
  private static int cursorX = 0;
  private static int offsetY = 0;
  private static int rowY = 0;
  private static int spacing = 0;
  private static boolean drawing = false;

  /**
   * Load a sprite-font image and optionally split into two rows.
   * @param img Source font image.
   * @param twoRows If true, height/2 is used as charHeight.
   */
  private static void loadFont(Image img, boolean twoRows)
  {
    // Font state is left unchanged while drawString runs.
    if (drawing) return;
    fontImage = img;
    if (twoRows)
      charHeight = fontImage.getHeight() / 2;
    else
      charHeight = fontImage.getHeight();
  }

  /**
   * Load a sprite-font image and set the extra vertical offset.
   * @param img Source font image.
   * @param twoRows If true, height/2 is used as charHeight.
   * @param spacing Extra vertical offset in pixels.
   */
  public static void loadFontWithSpacing(Image img, boolean twoRows, int spacing)
  {
    loadFont(img, twoRows);
    FontRenderer.spacing = spacing;
  }

  /** Set alignment for subsequent drawString calls. */
  public static void setAlignment(int vAlign, int hAlign)
  {
    if (drawing) return;
    alignment = hAlign;
    // hAlign 1 anchors text to its right edge and 3 centres it; other values draw from x, moved
    // by cursorX.
    if (hAlign == 2)
      cursorX = 0;
    // vAlign 2 puts the anchor at the glyph bottom, 3 at the middle; anything else uses the top.
    switch (vAlign)
    {
      case 2:
        offsetY = -charHeight;
        return;
      case 3:
        offsetY = -(charHeight / 2);
        return;
    }
    offsetY = 0;
  }

  public static int getSpaceWidth() {
    return SpriteLayout.anchors[0];
  }

  public static int getCharHeight()
  {
    return charHeight;
  }

  public static int getSpacing()
  {
    return spacing;
  }

  /**
   * Map a character code to the sprite-font index.
   * @param code Character code.
   * @return Font index or -1 if the character has no glyph.
   */
  private static int glyphIndex(int code)
  {
    // Upper-case A to Z map to glyphs 0 to 25, digits to 26 to 35; other characters use the table
    // below, and unknown ones map to -1 and advance by a space.
    if (code > 64 && code < 91) code -= 65;
    else if (code > 47 && code < 58) code -= 22;
    else
    {
      
      switch (code)
      {
        case 192:
          code = 48;
            break;

        case 193:
          code = 47;
            break;

        case 194:
          code = 49;
            break;

        case 195:
          code = 50;
            break;
        case 196:
          code = 51;
            break;

        case 200:
          code = 53;
            break;

        case 201:
          code = 52;
            break;

        case 202:
          code = 54;
            break;

        case 203:
          code = 55;
            break;

        case 204:
          code = 57;
            break;

        case 205:
          code = 56;
            break;

        case 206:
          code = 58;
            break;

        case 207:
          code = 59;
            break;

        case 210:
          code = 61;
            break;

        case 211:
          code = 60;
            break;

        case 212:
          code = 62;
            break;
         
        case 213:
          code = 63;
            break;

        case 214:
          code = 64;
            break;

        case 217:
          code = 66;
            break;

        case 218:
          code = 65;
            break;

        case 219:
          code = 67;
            break;

        case 220:
          code = 68;
            break;

        case 209:
          code = 70;
            break;
            
        case 199:
        case 231:
          code = 69;
            break;  
          
        case 161:
          code = 37;
            break;

        case 191:
          code = 39;
            break;

        case 33:
          code = 36;
            return code;

        case 44:
          code = 41;
            break;

        case 35:
          code = 86;
            break;

          case 45:
            code = 44;
            break;

        case 46:
            code = 42;
                break;

        case 58:
            code = 43;
                break;

        case 40:
          code = 45;
            break;

        case 41:
          code = 46;
            break;

        case 39:
          code = 40;
            break;

        case 97:
          code = 75;
            break;

        case 98:
          code = 76;
            break;

        case 99:
          code = 77;
            break;

        case 100:
          code = 78;
            break;

        case 101:
          code = 79;
            break; 

        case 102:
          code = 80;
            break;

        case 103:
          code = 81;
            break;

        case 104:
          code = 82;
            break;

        case 105:
          code = 83;
            break;

        case 106:
          code = 84;
            break;

        case 63:
          code = 38;
            return code;

        case 47:
          code = 71;
        return code;
        case 32:
            code = -1;
                return code;

        case 64:
          code = 73;
        return code;

        case 42:
          code = 87;
        return code;

        case 37:
          code = 72;
            return code;

            case 169:
            code = 74;
                return code;

            case 178:
            code = 85;
                return code;

        default:
            code = -1;
            break;
      }
    }
    return code;
  }

  /** @return Glyph width for a character, or -1 past the end of the layout table. */
  private static int charAdvance(char code)
  {
    int glyphIdx = glyphIndex(code);

    // SpriteLayout.anchors is read as pairs (width, last glyph index); the first pair whose last
    // index is at least the glyph gives its width.
    int i = 1;
    while (glyphIdx > SpriteLayout.anchors[i])
    {
      i += 2;
      if (i >= SpriteLayout.anchors.length) return -1;
    }
    return SpriteLayout.anchors[i - 1];
  }

  /** @return Glyph x offset in the sprite-font for a character. */
  private static int charOffset(char code) {
    int sum = 0;
    int prev = -1;
    int glyphIdx = glyphIndex(code);

    int i = 1;
    while (glyphIdx > SpriteLayout.anchors[i])
    {
      // Adds the widths of all glyphs in earlier runs: each run holds (last index - previous last)
      // glyphs of that width.
      sum += (SpriteLayout.anchors[i] - prev) * SpriteLayout.anchors[i - 1];
      prev = SpriteLayout.anchors[i];
      i += 2;
      if (i >= SpriteLayout.anchors.length)
        return -1;
    }
    sum += (glyphIdx - prev - 1) * SpriteLayout.anchors[i - 1];
    return sum;
  }

  /** @return Width of a string as the sum of glyph widths minus one pixel each. */
    private static int textWidth(String text)
    { int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each glyph overlaps the next by one pixel and a space or missing glyph moves the
            // space width, matching the advance used in drawString.
            if (glyphIndex(text.charAt(i)) != -1)
                width += charAdvance(text.charAt(i)) - 1;
            else
                width += getSpaceWidth();

        }
        return width;
    }
  /**
   * Draw a string at position (x, y) using current alignment.
   * @param g Graphics context.
   * @param text Text to draw.
   * @param x X coordinate (anchor).
   * @param y Y coordinate (anchor).
   */
  public static void drawString(Graphics g, String text, int x, int y)
  {
    // Set for the whole draw so loadFont and setAlignment calls made meanwhile are ignored.
    drawing = true;
    int px = x + cursorX;
    int py = offsetY;
    // The empty-string check compares references, so only the literal "" is skipped.
    if (g != null && fontImage != null && text != null && text != "")
    {
      switch (alignment)
      {
        case 1:
          px = x - textWidth(text);
          break;
        case 3:
          px = x -textWidth(text) / 2;
          break;
      }
      for (int i = 0; i < text.length(); i++)
      {
        int glyphIdx = glyphIndex(text.charAt(i));
        if (text.charAt(i) == '.') px += 0;
        if (text.charAt(i) == '-') px += 0;
        if (glyphIdx != -1)
        {
          ImageCache.drawImageClipped(g, fontImage, charOffset(text.charAt(i)), rowY, charAdvance(text.charAt(i)), charHeight, px, y + py, 0);
          px += charAdvance(text.charAt(i)) -1;
        } else {
            px += getSpaceWidth();
        }

        if (text.charAt(i) == '.')   px +=0;
        if (text.charAt(i) == '-')   px +=0;
      }
    }
      // The clip is reset even when nothing was drawn, because glyph drawing leaves a clip set.
      ImageCache.resetClip(g);
    drawing = false;
  }
}
