/*
 * Draws a progress bar near the bottom of a 128-pixel-wide screen: an optional icon centered just
 * above it, a border rectangle, a track, and a fill whose width scales with a 0..100 progress
 * value. All state is static, so setter calls take effect on the next draw, and a small bounded
 * random helper is included.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Progress bar.
public final class ProgressBar
{
	private static int barX = 8;
	private static int barY = 119;
	private static int borderWidth = 1;
	private static int barWidth = 112;
	private static int barHeight = 4;
	/**
	 * Each array holds red, green and blue components in the order Graphics.setColor expects; the
	 * setters overwrite them in place.
	 */
	private static int[] borderColor = {249, 213, 106};
	private static int[] trackColor = {187, 54, 36};
	private static int[] fillColor = {228, 154, 31};
	private static int progress = 0;
	private static Image icon;

	// Random number generator.
	public static Random random = new Random();

	// Sets the progress icon.
	public static void setIcon(Image icon)
	{
		ProgressBar.icon = icon;
	}

	// Sets the border color.
	public static void setBorderColor(int r,
									int g,
									int b)
	{
		borderColor[0] = r;
		borderColor[1] = g;
		borderColor[2] = b;
	}

	// Sets the track color.
	public static void setTrackColor(int r,
									int g,
									int b)
	{
		trackColor[0] = r;
		trackColor[1] = g;
		trackColor[2] = b;
	}

	// Sets the fill color.
	public static void setFillColor(int r,
									int g,
									int b)
	{
		fillColor[0] = r;
		fillColor[1] = g;
		fillColor[2] = b;
	}

	// Sets the progress, clamped to 0..100.
	public static void setProgress(int progress)
	{
		if (progress < 0)
			ProgressBar.progress = 0;

		else if (progress > 100)
			ProgressBar.progress = 100;

		else
			ProgressBar.progress = progress;
	}

	// Draws the progress bar.
	public static void draw(Graphics graphics)
	{
		// Draw the icon.
		if (ProgressBar.icon != null)
			graphics.drawImage(ProgressBar.icon, 0 + (128 - ProgressBar.icon.getWidth()) / 2, 0 + ProgressBar.barY - ProgressBar.icon.getHeight() - ProgressBar.borderWidth - 1, 0);

		// Draw the border.
		graphics.setColor(ProgressBar.borderColor[0], ProgressBar.borderColor[1], ProgressBar.borderColor[2]);
		// The border grows by borderWidth on every side, so with the defaults it covers 7,118 at
		// 114x6; the track painted over it leaves a one-pixel frame.
		graphics.fillRect(0 + ProgressBar.barX - ProgressBar.borderWidth, 0 + ProgressBar.barY - ProgressBar.borderWidth, ProgressBar.barWidth + ProgressBar.borderWidth * 2, ProgressBar.barHeight + ProgressBar.borderWidth * 2);

		// Draw the track.
		graphics.setColor(ProgressBar.trackColor[0], ProgressBar.trackColor[1], ProgressBar.trackColor[2]);
		graphics.fillRect(0 + ProgressBar.barX, 0 + ProgressBar.barY, ProgressBar.barWidth, ProgressBar.barHeight);

		// Draw the fill.
		graphics.setColor(fillColor[0], fillColor[1], fillColor[2]);
		// Multiplying before dividing keeps integer precision: progress 50 gives 112*50/100 = 56
		// pixels.
		graphics.fillRect(0 + ProgressBar.barX, 0 + ProgressBar.barY, ProgressBar.barWidth * ProgressBar.progress / 100, ProgressBar.barHeight);
	}

	// Returns a random number from 0 to max.
	public static int randomInt(int max)
	{
		// nextInt can be negative and the remainder keeps its sign, so abs maps -7 % 6 = -1 to 1;
		// a max of -1 divides by zero.
		return Math.abs(ProgressBar.random.nextInt() % (max + 1));
	}
}
