import javax.microedition.lcdui.Graphics;

/**
 * Manages HUD text banners (left/right), timed center messages, and input flags.
 * Also supports a hidden mode in which the HUD is not drawn.
 */
public final class MessageBanner
{
    /** Left-side HUD text. */
    private static String leftText = "";
    /** Left soft key pending flag (consumed by consumeKey). */
    private static boolean leftPending = false;
    /** Right-side HUD text. */
    private static String rightText = "";
    /** Right soft key pending flag (consumed by consumeKey). */
    private static boolean rightPending = false;
    /** Center timed message shown on screen. */
    private static String centerText;
    /** Pending flag for the center message key. */
    private static boolean centerPending = false;
    /** Remaining time for center message visibility. */
    private static long timeLeft = 0L;
    /** Timestamp of the last frame while center message is active. */
    private static long lastTime = 0L;
    /** Vertical slide position of the banner. */
    private static int slideY = -4;
    /** Optional level label shown in the banner. */
    private static String levelText;
    /** Hide HUD drawing when true. */
    private static boolean hidden = false;

    /**
     * Set left/right HUD texts.
     * @param leftStr Left HUD text.
     * @param rightStr Right HUD text.
     */
    public static void setTexts(String leftStr, String rightStr)
    {
        leftText = leftStr;
        rightText = rightStr;
    }

    /**
     * Update right HUD text.
     * @param rightStr New right HUD text.
     */
    public static void setRightText(String rightStr)
    {
        rightText = rightStr;
    }

    /**
     * Slide banner out of view.
     */
    public static void hideSlide()
    {
        // Puts the banner exactly its own height above the screen, fully out of view.
        slideY = -ImageCache.images[19].getHeight();
    }

    /**
     * Show a center timed message (slides out after a delay).
     * @param text Text to display.
     */
    public static void showCenterText(String text)
    {
        timeLeft = 5000L;
        lastTime = System.currentTimeMillis();
        slideY = -4;
        centerText = text;
        // Level label counts four stages per world: world index 1, stage 2 gives "LEVEL 6".
        levelText = "LEVEL " + (Progress.getWorldIndex() * 4 + Progress.getStage());
    }

    /**
     * Enable or disable hidden mode.
     * @param isHidden True to hide the HUD.
     */
    public static void setHidden(boolean isHidden)
    {
        // Toggling hidden mode drops any soft key press already pending.
        hidden = isHidden;
        leftPending = false;
        rightPending = false;
    }

    /** @return True when the HUD is hidden. */
    public static boolean isHidden()
    {
        return hidden;
    }

    /**
     * Clear both left/right HUD texts.
     */
    public static void clearTexts()
    {
        leftText = "";
        leftPending = false;
        rightText = "";
        rightPending = false;
    }

    /**
     * Paint and update the timed message banner with its level label.
     * @param g Graphics context.
     */
    public static void paintBanner(Graphics g)
    {
        // Reference compare: only the literal "" skips; a null centerText is drawn.
        if( centerText == "" )
            return;
        if( timeLeft > 0L )
        {
            // Counts down by real elapsed time; once timeLeft hits zero the banner slides up one
            // pixel per paint until fully hidden.
            timeLeft -= System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();
        } else
        if( slideY > -ImageCache.images[19].getHeight() )
            slideY--;
        // Takes the right end of image 19, ten spaces plus four pixels wide, as a left panel.
        ImageCache.drawImageClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() - (FontRenderer.getSpaceWidth() * 10 + 4), 0, FontRenderer.getSpaceWidth() * 10 + 4, ImageCache.images[19].getHeight(), 0, slideY, 0);
        // Right-aligned at 4.5 space widths, within the panel width.
        FontRenderer.setAlignment(1, 3);
        FontRenderer.drawString(g, centerText, FontRenderer.getSpaceWidth() * 9 / 2, slideY + 1);

        FontRenderer.setAlignment(3, 3);
        if( levelText != null && levelText != "" )
        {
            ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, FontRenderer.getSpaceWidth() * 10 + 4, ImageCache.images[19].getHeight(), 128-(FontRenderer.getSpaceWidth() * 10 + 4), slideY, 0);
            FontRenderer.setAlignment(1, 3);
            FontRenderer.drawString(g, levelText, 128-(FontRenderer.getSpaceWidth() * 9 / 2), slideY + 1);

            FontRenderer.setAlignment(3, 3);
        }
    }

    /**
     * Draw the left HUD text area.
     * @param g Graphics context.
     */
    private static void paintLeftText(Graphics g)
    {
        if( leftText == "" || ImageCache.images[19] == null )
            return;
        ImageCache.drawImageClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() - FontRenderer.getSpaceWidth() * 10 - 4, 0, FontRenderer.getSpaceWidth() * 10 + 4, ImageCache.images[19].getHeight(), 0, 128 - FontRenderer.getCharHeight() + FontRenderer.getSpacing() + 1, 0);
        FontRenderer.setAlignment(1, 3);
        FontRenderer.drawString(g, leftText, FontRenderer.getSpaceWidth() * 9 / 2, 128 - FontRenderer.getCharHeight() + FontRenderer.getSpacing() + 1);
        FontRenderer.setAlignment(3, 3);
    }

    /**
     * Draw the right HUD text area.
     * @param g Graphics context.
     */
    private static void paintRightText(Graphics g)
    {
        if( rightText == "" || ImageCache.images[19] == null )
            return;
        ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, FontRenderer.getSpaceWidth() * 10 + 4, ImageCache.images[19].getHeight(), 128 - FontRenderer.getSpaceWidth() * 10 - 4, 128 - FontRenderer.getCharHeight() + FontRenderer.getSpacing() + 1, 0);
        FontRenderer.setAlignment(1, 3);
        FontRenderer.drawString(g, rightText, 128-(FontRenderer.getSpaceWidth() * 9 / 2), 128 - FontRenderer.getCharHeight() + FontRenderer.getSpacing() + 1);
        FontRenderer.setAlignment(3, 3);
    }

    /**
     * Paint the HUD left/right texts if not hidden.
     * @param g Graphics context.
     */
    public static void paint(Graphics g)
    {
        if( hidden )
            return;
        paintLeftText(g);
        paintRightText(g);
    }

    /**
     * Clear the center message pending flag.
     */
    public static void clearCenterPending()
    {
        centerPending = false;
    }

    /**
     * Mark left soft key as pending.
     */
    public static void setLeftPending()
    {
        leftPending = true;
    }

    /**
     * Clear the left soft key pending flag.
     */
    public static void clearLeftPending()
    {
        leftPending = false;
    }

    /**
     * Handle a key and set the matching pending flag.
     * @param keyCode Key code.
     * @return True if the key was handled.
     */
    public static boolean handleKey(int keyCode)
    {
        switch( keyCode )
        {
            default:
                return false;

            case -6:
                // A soft key counts as handled only when its label is set; in hidden mode it is
                // handled but nothing becomes pending.
                if( leftText == "" )
                    return false;
                else
                if( !hidden )
                    leftPending = true;
                return true;

            case -7:
                if( rightText == "" )
                    return false;
                else
                if( !hidden )
                    rightPending = true;
                return true;
            // Key 49 is the character '1', which drives the center message.
            case 49:
                if( centerText == "" )
                    return false;
                else
                if( !hidden )
                    centerPending = true;
                return true;
        }
    }

    /**
     * Consume pending key flags.
     * @param keyCode Key code.
     * @return True if a pending flag was consumed.
     */
    public static boolean consumeKey(int keyCode)
    {
        // Each pending flag is reported once and then cleared.
        switch( keyCode )
        {
            default:
                return false;

            case -6:
                if( !leftPending )
                {
                    return false;
                } else
                {
                    leftPending = false;
                    return true;
                }

            case -7:
                if( !rightPending )
                {
                    return false;
                } else
                {
                    rightPending = false;
                    return true;
                }
            case 49:
                if( !centerPending )
                {
                    return false;
                } else
                {
                    centerPending = false;
                    return true;
                }
        }
    }

    /**
     * Paint a simple sky background.
     * @param g Graphics context.
     */
    public static void paintSky(Graphics g)
    {
        g.setColor(116, 181, 253);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Paint the same sky background.
     * @param g Graphics context.
     */
    public static void paintSkyAlt(Graphics g)
    {
        g.setColor(116, 181, 253);
        g.fillRect(0, 0, 128, 128);
    }
}
