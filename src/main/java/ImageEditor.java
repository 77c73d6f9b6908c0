import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;

/**
 * The editor: shows the photo with a cross-hair that the arrows move, and
 * Fire leaves the chosen weapon's mark on the photo there.
 */
public class ImageEditor extends Canvas {

  /** How far one arrow press moves the cross-hair, in pixels. */
  private static final int STEP = 8;

  /** The photo being edited, mutable, or null before the first. */
  Image image;

  private PhotoBlaster midlet;
  private Image weaponImage;
  private int crossX;
  private int crossY;

  /**
   * Builds the editor.
   *
   * @param midlet the MIDlet
   */
  public ImageEditor(PhotoBlaster midlet) {
    this.midlet = midlet;
  }

  /**
   * Sets the photo to edit, as a mutable copy, and centres the cross-hair.
   *
   * @param source the photo
   */
  public void setImage(Image source) {
    image = Image.createImage(source.getWidth(), source.getHeight());
    image.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
    crossX = image.getWidth() / 2;
    crossY = image.getHeight() / 2;
    repaint();
  }

  /**
   * Chooses the weapon whose mark Fire leaves.
   *
   * @param weapon the weapon's number, from 1
   */
  public void setWeapon(int weapon) {
    try {
      weaponImage = Image.createImage("/" +
          PhotoBlaster.strings.get("weapon" + weapon + ".file") + ".png");
    } catch (Throwable ex) {
      weaponImage = null;
    }
  }

  /**
   * Moves the cross-hair with the arrows, or fires the weapon.
   *
   * @param keyCode the key pressed
   */
  protected void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    // the cross-hair stays on the photo
    if (action == UP) {
      crossY = Math.max(0, crossY - STEP);
    } else if (action == DOWN) {
      crossY = Math.min(image.getHeight() - 1, crossY + STEP);
    } else if (action == LEFT) {
      crossX = Math.max(0, crossX - STEP);
    } else if (action == RIGHT) {
      crossX = Math.min(image.getWidth() - 1, crossX + STEP);
    } else if (action == FIRE && weaponImage != null) {
      image.getGraphics().drawImage(weaponImage, crossX, crossY,
          Graphics.HCENTER | Graphics.VCENTER);
      if (midlet.soundOn) {
        try {
          Manager.playTone(ToneControl.C4, 200, 100);
        } catch (Throwable ex) { }
      }
    }
    repaint();
  }

  /**
   * Paints the photo, centred, and the cross-hair over it.
   *
   * @param g the graphics to paint with
   */
  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (image != null) {
      int left = (getWidth() - image.getWidth()) / 2;
      int top = (getHeight() - image.getHeight()) / 2;
      g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFF0000);
      g.drawLine(left + crossX - 5, top + crossY, left + crossX + 5, top + crossY);
      g.drawLine(left + crossX, top + crossY - 5, left + crossX, top + crossY + 5);
    }
  }
}
