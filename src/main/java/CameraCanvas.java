import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera screen: shows the viewfinder and takes the photo that the
 * editor receives.
 */
public class CameraCanvas extends Canvas {

  private PhotoBlaster midlet;
  private Player player;
  private VideoControl videoControl;

  /**
   * Builds the camera screen.
   *
   * @param midlet the MIDlet
   */
  public CameraCanvas(PhotoBlaster midlet) {
    this.midlet = midlet;
  }

  /**
   * Opens the camera if needed and starts the viewfinder on this canvas.
   */
  public void start() {
    try {
      // the player is created on first use and kept until release
      if (player == null) {
        player = Manager.createPlayer("capture://video");
        player.realize();
        videoControl = (VideoControl)player.getControl("VideoControl");
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        videoControl.setVisible(true);
      }
      player.start();
    } catch (Throwable ex) {
      ex.printStackTrace();
      release();
      midlet.showAlert(PhotoBlaster.strings.get("error.title"),
          PhotoBlaster.strings.get("error.unableToStartCamera") + ": " +
          ex.getMessage(), null, null);
    }
  }

  /**
   * Takes the photo, hands it to the editor and shows the editor.
   */
  public void capture() {
    try {
      byte[] data = videoControl.getSnapshot(null);
      Image image = Image.createImage(data, 0, data.length);
      stop();
      midlet.editorCanvas.setImage(image);
      Display.getDisplay(midlet).setCurrent(midlet.editorCanvas);
    } catch (Throwable ex) {
      ex.printStackTrace();
      midlet.showAlert(PhotoBlaster.strings.get("error.title"),
          PhotoBlaster.strings.get("error.unableToCapture") + ": " +
          ex.getMessage(), null, null);
    }
  }

  /**
   * Stops the viewfinder.
   */
  public void stop() {
    try {
      player.stop();
    } catch (Throwable ex) { }
  }

  /**
   * Closes the camera.
   */
  public void release() {
    try {
      player.close();
    } catch (Throwable ex) { }
    player = null;
    videoControl = null;
  }

  /**
   * Paints the background behind the viewfinder.
   *
   * @param g the graphics to paint with
   */
  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
  }
}
