import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders and classifies tiles from the tileset.
 * Also provides helpers to group tiles into sets.
 */
public final class TileRenderer {
  /**
   * Sets are searched linearly; tilePairs holds sources in its first half and their pairs at the
   * same position in the second half.
   */
  private static final byte[] tileSetA = { 5 };
  private static final byte[] tilePairs = { 1, 2, 3, 6, 9, 7, 5, 8, 5, 10 };
  private static Image tileImage;
  private static final byte[] tileSetC = { 4, 9, 10 };

  public static void setTileImage(Image img) {
    tileImage = img;
  }

  /** Draw a tile [1..40]. Source tiles are 12x12 on a 10xN sheet. */
  public static void drawTile(Graphics g, byte tile, int x, int y, int viewX, int viewY) {
    if (tileImage == null || tile == 0) return;
    // Tiles range from 1 to 40; 0 and values above 40 draw nothing.
    if (tile > 40) return;

    // Index 0-based on a 10-wide sheet: tile 23 gives col 2, row 2.
    int idx = (byte) (tile - 1);
    int col = idx % 10;
    int row = idx / 10;

    // Clip to one 12x12 cell, then offset the whole sheet so only the wanted tile shows through.
    // The extra 5 pixels shift the grid down.
    g.setClip(x * 12 + viewX, y * 12 + viewY + 5, 12, 12);
    g.drawImage(tileImage, x * 12 - col * 12 + viewX, y * 12 - row * 12 + viewY + 5, Graphics.TOP | Graphics.LEFT);
  }

  public static boolean isInTileSetA(int tile) {
    for (int i = 0; i < tileSetA.length; i++) {
      if (tileSetA[i] == tile) return true;
    }
    return false;
  }

  public static boolean isInTileSetB(int tile) {
    // Checks only the first half of tilePairs, the source tiles.
    for (int i = 0; i < tilePairs.length / 2; i++) {
      if (tilePairs[i] == tile) return true;
    }
    return false;
  }

  public static boolean isInTileSetC(int tile) {
    for (int i = 0; i < tileSetC.length; i++) {
      if (tileSetC[i] == tile) return true;
    }
    return false;
  }

  public static boolean isNotInAnySet(int tile) {
    if (isInTileSetB(tile)) return false;
    if (isInTileSetA(tile)) return false;
    return true;
  }

  /** Map a tile to its pair, or -1 if it has none. */
  public static byte mapTile(byte tile) {
    byte[] source = tilePairs;
    for (int i = 0; i < source.length / 2; i++) {
      // Returns the entry half the array further on: tile 1 maps to 7, tile 5 to 10.
      if (source[i] == tile) return source[i + source.length / 2];
    }
    return -1;
  }
}
