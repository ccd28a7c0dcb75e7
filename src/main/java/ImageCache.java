import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache
{
	// Image paths.
	private static final String[] imagePaths =
	{
		"/0.png", "/1.png", "", "", "", "", "", "/2.png", "", "", "", "", "", "", "", "", "/3.png", "", "", "/4.png", "/5.png", "/6.png", "/7.png", "/19.png", "", "", "", "", "/8.png", "/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png", "", "", "", "", "", "", "", "/18.png", "", "/20.png",
	};

	// Image table.
	public static Image[] images = new Image[imagePaths.length];

	// Reference counts.
	private static int[] refCounts = new int[imagePaths.length];

	// Clipping flag.
	public static boolean clipping = false;

	// Adds a reference to an image.
	public static void retain(int imageIndex)
	{
		// A count of -1 marks an image that failed to load; retaining it leaves it marked so no
		// further load is tried.
		if (ImageCache.refCounts[imageIndex] != -1)
			ImageCache.refCounts[imageIndex]++;
	}

	// Removes a reference from an image.
	public static void release(int imageIndex)
	{
		// Counts never go below zero, so extra releases are harmless and a failed image keeps its
		// -1 mark.
		if (ImageCache.refCounts[imageIndex] > 0)
			ImageCache.refCounts[imageIndex]--;
	}

	// Loads referenced images from the resources.
	public static void loadImages()
	{
		for (int i = 0; i < ImageCache.images.length; ++i)
		{
			if (ImageCache.refCounts[i] > 0 && ImageCache.images[i] == null)
			{
				try
				{
					// Slots with an empty path are expected never to be retained; loading one
					// would fail and be marked -1.
					ImageCache.images[i] = Image.createImage(imagePaths[i]);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					// Marking the slot -1 stops every later load pass from retrying the missing
					// resource.
					ImageCache.refCounts[i] = -1;
				}
			}
		}
	}

	// Frees any unreferenced images and loads new ones.
	public static void refreshImages()
	{
		// Free any unreferenced images.
		for (int i = 0; i < ImageCache.images.length; ++i)
		{
			// Dropping references first lets the collection below reclaim memory before new images
			// are created.
			if (ImageCache.refCounts[i] == 0 && ImageCache.images[i] != null)
				ImageCache.images[i] = null;
		}

		// Collecting between freeing and loading keeps peak memory lower on small heaps.
		System.gc();

		// Load any newly referenced images.
		for (int i = 0; i < ImageCache.images.length; ++i)
		{
			if (ImageCache.refCounts[i] > 0 && ImageCache.images[i] == null)
			{
				try
				{
					ImageCache.images[i] = Image.createImage(imagePaths[i]);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					ImageCache.refCounts[i] = -1;
				}
			}
		}
	}

	// Frees all images.
	public static void clearImages()
	{
		// Reference counts are left as they are, so a later load pass restores every retained
		// image.
		for (int i = 0; i < ImageCache.images.length; ++i)
			ImageCache.images[i] = null;

		System.gc();
	}

	// Draws an image with clipping.
	public static void drawImageClipped(Graphics graphics,
										Image image,
										int x1,
										int y1,
										int width,
										int height,
										int x2,
										int y2,
										int anchor)
	{
		// Set the clip.
		ImageCache.clipping = true;
		// The clip is the destination rectangle; offsetting the image by the source position shows
		// only the chosen region of it.
		graphics.setClip(0 + x2, 0 + y2, width, height);

		// Draw the image.
		graphics.drawImage(image, 0 + x2 - x1, 0 + y2 - y1, anchor);

		// Clear the clipping flag.
		ImageCache.clipping = false;
	}

	// Resets the clip.
	public static void resetClip(Graphics graphics)
	{
		// The clip is reset to the full 128 by 128 screen only when no clipped draw is in
		// progress.
		if (!ImageCache.clipping)
			graphics.setClip(0, 0, 128, 128);
	}
}
