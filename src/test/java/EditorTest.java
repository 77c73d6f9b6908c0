/*
 * Checks the weapons path on a captured 40 by 30 photo. Fire leaves no mark until a weapon is
 * picked from the three-entry list, and then marks the photo where the cross-hair stands. A tone
 * is asked for only after sound is turned on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Weapons: the list with icons, aiming and firing on the photo, and the tone.
 */
public class EditorTest {

  /**
   * Opaque ARGB value that the test expects where the mark of the weapon at list index 1 is drawn.
   */
  private static final int LASER = 0xFF00FF00;

  /** Answers a pixel of the editor's photo. */
  static int pixel(PhotoBlaster midlet, int x, int y) {
    int[] argb = new int[1];
    midlet.editorCanvas.image.getRGB(argb, 0, 1, x, y, 1, 1);
    return argb[0];
  }

  /** Presses Fire and answers what the speaker was asked to play. */
  static String fire() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      Host.key(Canvas.FIRE);
    } finally {
      // Restored in finally, so a failing key press cannot leave later output captured.
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  public void pickedWeaponLeavesItsMarksWhereAimed() throws Exception {
    PhotoBlaster midlet = CameraTest.capture();
    int[] before = CameraTest.pixels(midlet.editorCanvas.image);
    fire();
    assertArrayEquals("no weapon yet, no mark", before, CameraTest.pixels(midlet.editorCanvas.image));

    Host.press("Weapons");
    List weapons = (List) Host.await(midlet.weaponsList);
    assertEquals(3, weapons.size());
    for (int i = 0; i < weapons.size(); i++) {
      assertNotNull(weapons.getString(i), weapons.getImage(i));
    }
    weapons.setSelectedIndex(1, true);
    Host.press("Select");
    Host.await(midlet.editorCanvas);
    assertFalse("sound is off", fire().contains("tone"));
    // Each LEFT moves the cross-hair 8 pixels, from the centre at x 20 to 12 and then to 4. The
    // first mark was fired at (20, 15), and this one lands at (4, 15).
    Host.key(Canvas.LEFT);
    Host.key(Canvas.LEFT);
    fire();
    Image image = midlet.editorCanvas.image;
    assertEquals(LASER, pixel(midlet, 20, 15));
    assertEquals(LASER, pixel(midlet, 4, 15));
    // x 12 was passed over without firing, so it keeps the captured pixel, which also requires
    // that neither mark reaches 8 pixels from its centre.
    assertEquals(before[15 * image.getWidth() + 12], pixel(midlet, 12, 15));

    Host.press("Back");
    Host.menu("Sound On");
    Host.menu("New");
    Host.await(midlet.cameraCanvas);
    Host.press("Capture");
    Host.await(midlet.editorCanvas);
    // setImage recentres the cross-hair but keeps the chosen weapon, so this Fire marks the new
    // photo and asks for the tone.
    assertTrue("sound is on", fire().contains("tone"));
  }
}
