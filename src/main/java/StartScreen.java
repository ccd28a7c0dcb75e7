/*
 * Runs the start-up sequence as a state machine: a loading bar (state 1), a sound question (0), a
 * blinking title logo (2), a language list (3), a fade phase (4) and a scrolling logo (5), with -1
 * meaning finished. changeState is the only place the state changes: it runs the exit step for the
 * old state, then the setup step for the new one, with the canvas suspended and input blocked in
 * between. The canvas calls update each frame, paint to draw and keyPressed for input, and each of
 * these dispatches on the current state. In state -1, update refreshes images, asks the canvas for
 * screen 2 and returns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartScreen
{

  private GameScreen canvas = null;
  /**
   * Pixels moved per frame by the scrolling logo, derived from the logo height in setupScroll.
   */
  private int scrollStep = 0;
  private byte state = -1;
  private boolean hintShown = false;
  private boolean skipRequested = false;
  private boolean blinkOn = false;
  private int frameCount = 0;
  private Image[] loadedImages = null;
  /**
   * Frame counter shared by the fade (4) and scroll (5) states. Each of their setup steps resets
   * it to 0.
   */
  private int phaseCounter = 0;
  private boolean scrolling = false;
  private int scrollY = 0;
  
  public StartScreen(GameScreen canvas)
  {
    this.canvas = canvas;
    // Suspending first keeps the canvas idle while the intro images load. Because state is still
    // -1, the exit switch in changeState does nothing.
    this.canvas.setSuspended(true);
    changeState((byte) 1);
  }

  private void setupIntro()
  {
    ImageCache.retain(0);
    ImageCache.retain(1);
    ImageCache.refreshImages();
    MessageBanner.clearTexts();
    ProgressBar.setIcon(ImageCache.images[1]);
    ProgressBar.setProgress(0);
    // At 115 ms per frame, updateIntro switches away after 27 frames, so the loading bar shows for
    // about 3.1 seconds.
    this.canvas.setFrameDelay(115L);
  }

  private void setupSoundQuestion()
  {
    ImageCache.refreshImages();
    MessageBanner.setTexts(GameText.uiStrings[this.canvas.getLanguageIndex()][7], GameText.uiStrings[this.canvas.getLanguageIndex()][8]);
  }

  private void setupLogo()
  {
    ImageCache.retain(22);
    ImageCache.refreshImages();
    ImageCache.refreshImages();
    MessageBanner.setTexts("", "");
    this.canvas.setFrameDelay(350L);
  }

  private void setupLanguageList()
  {
    ImageCache.retain(32);
    ImageCache.refreshImages();
    MessageBanner.setTexts("", GameText.uiStrings[this.canvas.getLanguageIndex()][12]);
  }

  private void setupFadeIn()
  {
    ImageCache.clearImages();
    this.scrolling = true;
    this.phaseCounter = 0;
    MessageBanner.setHidden(true);
    this.canvas.setFrameDelay(100L);
  }

  private void setupScroll()
  {
    ImageCache.refreshImages();
    this.phaseCounter = 0;
    // The logo starts fully above the screen. For example, with a 50-pixel logo scrollStep is
    // 60/10 + 1 = 7.
    this.scrollY = -ImageCache.images[22].getHeight();
    this.scrollStep = (ImageCache.images[22].getHeight() + 10) / 10 + 1;
    MessageBanner.setTexts("", "");
    this.canvas.setFrameDelay(100L);
  }

  public final void dispose()
  {
    // Moving to state -1 runs the current state's exit step. canvas is cleared afterwards, so no
    // method that uses it may be called after dispose.
    changeState((byte) -1);
    this.canvas = null;
  }

  private void exitIntro()
  {
    ImageCache.release(0);
    ImageCache.release(1);
    ProgressBar.setIcon(null);
  }

  private void exitSoundQuestion()
  {
    ImageCache.release(21);
  }

  private static void exitLogo()
  {
    ImageCache.release(22);
  }

  private void releaseImages()
  {
    for (int i = 0; i < this.loadedImages.length - 1; i++)
      this.loadedImages[i] = null;
    this.loadedImages = null;
    System.gc();
    this.canvas.sleepFor(100L);
    MessageBanner.setHidden(false);
  }

  private void exitScroll()
  {
    ImageCache.release(46);
    ImageCache.release(0);
  }

  private void changeState(byte newState)
  {
    if( this.state == newState )
      return;
    // Input stays blocked and the canvas suspended while images are released and loaded. Both are
    // lifted only for a live state, so after -1 the canvas keeps input blocked.
    this.canvas.setInputBlocked(true);
    this.canvas.setSuspended(true);
    // leave the current state
    switch (this.state)
    {
    case 0:
      exitSoundQuestion();
      break;
    case 1:
      exitIntro();
      break;
    case 2:
      exitLogo();
      break;
    case 3:
      ImageCache.release(32);
      break;
    case 4:
      releaseImages();
      break;
    case 5:
      exitScroll();
      break;
    }
    // The state must change between the two switches: the exit switch reads the old value, the
    // enter switch the new one.
    this.state = newState;
    // enter the new state
    switch (this.state)
    {
    case 0:
      setupSoundQuestion();
      break;
    case 1:
      setupIntro();
      break;
    case 2:
      setupLogo();
      break;
    case 3:
      setupLanguageList();
      break;
    case 4:
      setupFadeIn();
      break;
    case 5:
      setupScroll();
      break;
    }
    if( this.state != -1 )
    {
      this.canvas.setInputBlocked(false);
      this.canvas.setSuspended(false);
    }
    this.canvas.repaintIfVisible();
    if( !this.canvas.isRunning() )
      this.canvas.resumeThread();
  }

  public final void paint(Graphics graphics)
  {
    switch (this.state)
    {
    case 0:
      paintSoundQuestion(graphics);
      return;
    case 1:
      paintIntro(graphics);
      return;
    case 2:
        paintLogo(graphics);
      return;
    case 3:
        paintLanguageList(graphics);
      return;
    case 4:
      return;
    case 5:
      paintScroll(graphics);
      break;
    }
  }

  private static void paintIntro(Graphics graphics)
  {
    graphics.setColor(187, 54, 36);
      graphics.fillRect(0, 0, 128, 128);
      graphics.drawImage(ImageCache.images[0], 42, 15, 0);
      ProgressBar.draw(graphics);
  }

  private void paintSoundQuestion(Graphics graphics)
  {
      GameScreen.drawBackground(graphics);
      MessageBanner.paintSky(graphics);
      FontRenderer.drawString(graphics, GameText.uiStrings[this.canvas.getLanguageIndex()][0], 64, 64);
      MessageBanner.paint(graphics);
  }

  private void paintLogo(Graphics graphics)
  {
      GameScreen.drawBackground(graphics);
      // Anchor 17 is HCENTER | TOP, so the logo is centred on x 64 with its top at y 10.
      // paintScroll uses the same anchor.
      graphics.drawImage(ImageCache.images[22], 64, 10, 17);
      // updateLogo flips blinkOn once per 350 ms frame, so the hint text shows on every other
      // frame.
      if( this.blinkOn )
        FontRenderer.drawString(graphics, GameText.uiStrings[this.canvas.getLanguageIndex()][2], 64, 122);
  }

  private void paintLanguageList(Graphics graphics)
  {
      GameScreen.drawBackground(graphics);
      for(byte index = 0; index < GameText.languageNames.length; index = (byte)(index + 1))
      {
        // Rows are 17 pixels apart and the block is centred vertically. For example, with 5
        // languages and a 20-pixel box image, the base offset is (128 - 3*17 - 5*20/4)/2 = 26.
        ImageCache.drawImageClipped(graphics, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 1, 64 - ImageCache.images[19].getWidth() / 2, (128 - (GameText.languageNames.length - 2) * 17 - GameText.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + index * 17 - 3, 0);
        FontRenderer.drawString(graphics, GameText.languageNames[index], 64, (128 - (GameText.languageNames.length - 2) * 17 - GameText.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + ImageCache.images[19].getHeight() / 4 + index * 17 - 2);
      }
      // Two 18-pixel arrow slices sit 3 pixels outside the box on each side, at y = 10 + 17 × the
      // selected language index.
      ImageCache.drawImageClipped(graphics, ImageCache.images[32], 0, 0, 18, ImageCache.images[32].getHeight(), 64 - ImageCache.images[19].getWidth() / 2 - 18 - 3, 10 + this.canvas.getLanguageIndex() * 17, 0);
      ImageCache.drawImageClipped(graphics, ImageCache.images[32], 0, 0, 18, ImageCache.images[32].getHeight(), 64 + ImageCache.images[19].getWidth() / 2 + 3, 10 + this.canvas.getLanguageIndex() * 17, 0);
      MessageBanner.paint(graphics);
  }

  private void paintScroll(Graphics graphics)
  {
    // phaseCounter is 0 only until the first updateScroll, so the logo is drawn only after it has
    // started to move.
    if( this.phaseCounter == 0 )
    {
        GameScreen.drawBackground(graphics);
    }
    else
    {
      GameScreen.drawBackground(graphics);
      graphics.drawImage(ImageCache.images[22], 64, 0 + this.scrollY, 17);
    }
  }

  public final boolean update()
  {
    switch (this.state)
    {
    case -1:
      ImageCache.refreshImages();
      // This is the only branch that returns false, which reports the start screen as finished.
      this.canvas.setNextScreen(2);
      return false;
    case 1:
      updateIntro();
      break;
    case 2:
      updateLogo();
      break;
    case 4:
      updateFadeIn();
      break;
    case 5:
      updateScroll();
      break;
    }
    return true;
  }

  private void updateIntro()
  {
      // Progress grows by 5 per frame. The last call, with frameCount 26, sets 130, then the count
      // reaches 27 and the state changes.
      ProgressBar.setProgress(5 * this.frameCount);
      this.canvas.repaintIfVisible();
      this.frameCount++;
      if( this.frameCount > 26 )
      {
        // A failed load goes to the language list instead of the title logo.
        if( this.canvas.isLoadFailed() )
            changeState((byte) 3);
        else
            changeState((byte) 2);
      }
  }

  private void updateLogo()
  {
      if( !this.hintShown )
      this.hintShown = true;
      this.blinkOn = !this.blinkOn;
      this.canvas.repaintIfVisible();
  }

  private void updateFadeIn()
  {
      this.canvas.repaintIfVisible();
      this.phaseCounter++;
      if( this.scrolling )
      {
        // While scrolling, the counter runs from 3 to 8 and is then set back to 2, so this phase
        // repeats until a FIRE or 5 key sets skipRequested. The skip takes effect only at the end
        // of a cycle.
        if( this.phaseCounter > 7 )
        {
          if( this.skipRequested )
          {
            this.skipRequested = false;
            this.scrolling = false;
          }
          this.phaseCounter = 2;
          this.canvas.requestRepaint();
          return;
        }
      }
      else
      {
        if( this.phaseCounter == 2 )
        {
          this.scrolling = true;
          return;
        }
        // After a skip the counter resumes from 3, so the fade ends 25 frames later, about 2.5
        // seconds at 100 ms, when the counter passes 26.
        if( this.phaseCounter > 26 )
        {
            changeState((byte) 5);
          return;
        }
      }
  }

  private void updateScroll()
  {
      this.canvas.repaintIfVisible();
      this.phaseCounter++;
      // Example with scrollStep 7 and a 50-pixel logo: frames 1–9 add 7 each (-50 to 13), frames
      // 10–11 subtract 3 each (to 7), and frame 12 matches no branch. Frames 13–15 add 3 + 1 = 4
      // each but clamp at 10, and frame 16 ends the start screen.
      if( this.phaseCounter < 10 )
      {
        this.scrollY += this.scrollStep;
        return;
      }
      if( this.phaseCounter < 12 )
      {
        this.scrollY -= this.scrollStep / 2;
        return;
      }
      if( this.phaseCounter > 15 )
      {
          changeState((byte) -1);
        return;
      }
      if( this.phaseCounter > 12 )
      {
        this.scrollY += this.scrollStep / 2 + this.scrollStep / 5;
        if( this.scrollY > 10 )
          this.scrollY = 10;
      }
  }

  public final void keyPressed(int keyCode)
  {
    switch (this.state)
    {
    case 0:
      handleSoundKey(keyCode);
      return;
    case 2:
      handleLogoKey(keyCode);
      return;
    case 3:
      handleLanguageKey(keyCode);
      break;
    case 4:
      handleFadeKey(keyCode);
      break;
    }
  }

  private void handleSoundKey(int keyCode)
  {
    switch (keyCode)
    {
    // Either key code saves the canvas's current sound setting together with the current language,
    // then moves on to the logo.
    case -7:
    case -6:
        // Record layout: byte 0 is 1 if sound is on, byte 1 is the language index;
        // SaveStore writes exactly these two bytes.
        byte[] data = new byte[2];
        if( this.canvas.isSoundOn() )
        data[0] = 1;
        else
        data[0] = 0;
        data[1] = this.canvas.getLanguageIndex();
        SaveStore.saveState(data);
        changeState((byte) 2);
        return;
    }    
  }

  private void handleLogoKey(int keyCode)
  {
    // Only '5' (KEY_NUM5) leaves the logo. State -1 makes the next update hand over to screen 2.
    if( keyCode == '5' )
      changeState((byte) -1);
  }

  private void handleLanguageKey(int keyCode)
  {
    if( keyCode == Canvas.KEY_NUM2 || this.canvas.getGameAction(keyCode) == Canvas.UP )
    {
      // Moving up from the first language wraps to the last one, and moving down from the last
      // wraps to the first.
      if( this.canvas.getLanguageIndex() - 1 == -1 )
      this.canvas.setLanguageIndex(GameText.languageCount - 1);
      else
      this.canvas.setLanguageIndex(this.canvas.getLanguageIndex() - 1);
      // The right label is read again for the newly selected language, so it changes language as
      // the selection moves.
      MessageBanner.setRightText(GameText.uiStrings[this.canvas.getLanguageIndex()][12]);
      this.canvas.repaintIfVisible();
    } else if( keyCode == Canvas.KEY_NUM8 || this.canvas.getGameAction(keyCode) == Canvas.DOWN )
    {
      if( this.canvas.getLanguageIndex() + 1 == GameText.languageCount )
      this.canvas.setLanguageIndex(0);
      else
      this.canvas.setLanguageIndex(this.canvas.getLanguageIndex() + 1);
      MessageBanner.setRightText(GameText.uiStrings[this.canvas.getLanguageIndex()][12]);
      this.canvas.repaintIfVisible();
    } else if ( keyCode == -7 || keyCode == '5' || this.canvas.getGameAction(keyCode) == Canvas.FIRE )
    {
      this.canvas.repaintIfVisible();
      byte[] data = new byte[2];
      if( this.canvas.isSoundOn() )
        data[0] = 1;
      else
        data[0] = 0;
      data[1] = this.canvas.getLanguageIndex();
      // This is the same two-byte record that handleSoundKey writes, so the chosen language is
      // stored before the logo appears.
      SaveStore.saveState(data);
      changeState((byte) 2);
    }
  }

  private void handleFadeKey(int keyCode)
  {
    // Key codes -6 and -7 are ignored. FIRE or 5 only requests a skip, and only while scrolling is
    // on; updateFadeIn applies the skip.
    if( keyCode != -6 && keyCode != -7 )
      if( this.canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == '5' )
        if( this.scrolling )
        this.skipRequested = true;
  }
}
