import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A splash screen: fills its colour, draws its images and after its time
 * shows the next screen. Before the main menu it waits until the MIDlet is
 * ready, then has the MIDlet check its trial.
 */
public class SplashScreen extends Canvas implements Runnable {

  private Displayable next;
  private Image background;
  private Image title;
  private int millis;
  private int bgColor;
  private PhotoBlaster midlet;
  private boolean timerStarted = false;

  /**
   * Builds the splash screen.
   *
   * @param next the screen shown afterwards
   * @param background the image drawn first, may be null
   * @param title the image drawn over the background, may be null
   * @param millis how long the splash screen shows, in milliseconds
   * @param bgColor the colour filling the screen, as 0xRRGGBB
   * @param midlet the MIDlet
   */
  public SplashScreen(Displayable next, Image background, Image title,
                      int millis, int bgColor, PhotoBlaster midlet) {
    this.next = next;
    this.background = background;
    this.title = title;
    this.millis = millis;
    this.bgColor = bgColor;
    this.midlet = midlet;
  }

  /**
   * Starts the timer the first time the splash screen is shown.
   */
  protected void showNotify() {
    if (!timerStarted) {
      timerStarted = true;
      new Thread(this).start();
    }
  }

  /**
   * Waits for the splash time, then shows the next screen.
   */
  public void run() {
    try {
      Thread.sleep(millis);
      // the main menu waits for the initialization to finish
      while (next instanceof MainMenu && !midlet.ready) {
        Thread.sleep(100);
      }
    } catch (InterruptedException ex) { }
    Display display = Display.getDisplay(midlet);
    display.setCurrent(next);
    if (next instanceof MainMenu) {
      // runs after the main menu is shown, so that the trial notice comes over it
      display.callSerially(new Runnable() {
        public void run() {
          midlet.checkTrial();
        }
      });
    }
  }

  /**
   * Paints the colour and the images, centred.
   *
   * @param g the graphics to paint with
   */
  protected void paint(Graphics g) {
    g.setColor(bgColor);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (background != null) {
      g.drawImage(background, getWidth() / 2, getHeight() / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    if (title != null) {
      g.drawImage(title, getWidth() / 2, getHeight() / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
  }
}
