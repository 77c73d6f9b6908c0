/*
 * Stand-in for the camera and the speaker (devices). MicroEmulator's Manager
 * answers null for "capture://video"; this class, compiled ahead of
 * microemu-midp on the class path, replaces it with the members that the
 * project calls. The camera's snapshot is the picture file that the system
 * property "camera.picture" names; a tone is printed.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.microedition.media.control.VideoControl;

/**
 * Creates players and plays tones.
 */
public final class Manager {

  /**
   * Creates a player for a locator; only the camera, "capture://video".
   *
   * @param locator the locator
   * @return the camera's player, which is also its VideoControl
   * @throws MediaException for any other locator
   */
  public static Player createPlayer(String locator) throws IOException, MediaException {
    if (!"capture://video".equals(locator)) {
      throw new MediaException("unsupported locator: " + locator);
    }
    return (Player) Proxy.newProxyInstance(Manager.class.getClassLoader(),
        new Class<?>[] {Player.class, VideoControl.class}, new Camera());
  }

  /**
   * Plays a tone: prints it.
   *
   * @param note the note, 60 for middle C
   * @param duration the duration in milliseconds
   * @param volume the volume from 0 to 100
   */
  public static void playTone(int note, int duration, int volume) throws MediaException {
    System.out.println("tone: note " + note + ", " + duration + " ms, volume " + volume);
  }

  /**
   * The camera: answers the calls that CameraCanvas makes on its player and
   * video control; the others do nothing.
   */
  private static final class Camera implements InvocationHandler {
    private int state = Player.UNREALIZED;

    /**
     * Answers a call by its method's name.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws MediaException {
      switch (method.getName()) {
        case "getSnapshot":
          String picture = System.getProperty("camera.picture");
          try {
            return Files.readAllBytes(new File(String.valueOf(picture)).toPath());
          } catch (IOException ex) {
            throw new MediaException("no picture at camera.picture=" + picture);
          }
        case "getControl":
          return proxy;
        case "getState":
          return state;
        case "realize":
          state = Player.REALIZED;
          return null;
        case "start":
          state = Player.STARTED;
          return null;
        case "stop":
          state = Player.PREFETCHED;
          return null;
        case "close":
          state = Player.CLOSED;
          return null;
        default:
          return null;
      }
    }
  }
}
