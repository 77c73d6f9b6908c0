/*
 * Drives the MIDlet headless through Host to check the New photo path. A two-colour PNG is named
 * by the camera.picture property before the MIDlet starts, and Capture must copy it pixel for
 * pixel into the editor. Back must stop the player, and a missing picture must end in an alert
 * that leaves the camera screen usable. The capture helper is shared with the editor and file
 * tests, which start from its 40 by 30 photo.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * New photo: the camera screen, Capture into the editor, Back, and a capture that fails.
 */
public class CameraTest {

  /** Writes a picture of two colours, left and right, and names it as the camera's picture. */
  static void picture(int width, int height) throws Exception {
    BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        // For a width of 40, columns 0 to 19 take the first colour and columns 20 to 39 the
        // second, so a mirrored or shifted copy would not match.
        picture.setRGB(x, y, x < width / 2 ? 0x3366CC : 0xCC9933);
      }
    }
    File file = File.createTempFile("camera", ".png");
    file.deleteOnExit();
    ImageIO.write(picture, "png", file);
    System.setProperty("camera.picture", file.getPath());
  }

  /** Answers an image's pixels as ARGB. */
  static int[] pixels(Image image) {
    int[] argb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return argb;
  }

  /** Starts the MIDlet and captures a photo into the editor. */
  static PhotoBlaster capture(String... jadLines) throws Exception {
    picture(40, 30);
    PhotoBlaster midlet = Host.start(jadLines);
    Host.menu("New");
    Host.await(midlet.cameraCanvas);
    Host.press("Capture");
    Host.await(midlet.editorCanvas);
    return midlet;
  }

  @Test
  public void captureShowsThePictureInTheEditor() throws Exception {
    Image image = capture().editorCanvas.image;
    assertEquals(40, image.getWidth());
    assertEquals(30, image.getHeight());
    BufferedImage picture = ImageIO.read(new File(System.getProperty("camera.picture")));
    // Both arrays are row-major ARGB with a scan length of 40, and the PNG's RGB pixels come back
    // opaque, so the editor's mutable copy must keep every pixel unchanged.
    assertArrayEquals(picture.getRGB(0, 0, 40, 30, null, 0, 40), pixels(image));
  }

  @Test
  public void backStopsTheCameraAndReturnsToTheMenu() throws Exception {
    PhotoBlaster midlet = Host.start();
    Host.menu("New");
    Host.await(midlet.cameraCanvas);
    Player player = (Player) Host.field(midlet.cameraCanvas, "player");
    assertEquals(Player.STARTED, player.getState());
    Host.press("Back");
    Host.await(d -> d instanceof MainMenu);
    // PREFETCHED rather than CLOSED shows that Back stopped the player without releasing it.
    assertEquals(Player.PREFETCHED, player.getState());
  }

  @Test
  public void captureWithoutAPictureShowsAnErrorAndGoesOn() throws Exception {
    System.setProperty("camera.picture", new File("no-such-picture.png").getAbsolutePath());
    PhotoBlaster midlet = Host.start();
    Host.menu("New");
    Host.await(midlet.cameraCanvas);
    Host.press("Capture");
    Host.awaitText("Unable to capture the photo");
    Host.press("Dismiss");
    // The failure is caught before stop runs, so after Dismiss the camera screen is still current
    // and its player has not been stopped until Back.
    assertSame(midlet.cameraCanvas, Host.await(midlet.cameraCanvas));
    Host.press("Back");
    Host.await(d -> d instanceof MainMenu);
  }
}
