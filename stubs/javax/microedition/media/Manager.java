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
   * @return the player
   * @throws MediaException for any other locator
   */
  public static Player createPlayer(String locator) throws IOException, MediaException {
    if (!"capture://video".equals(locator)) {
      throw new MediaException("unsupported locator: " + locator);
    }
    return new CameraPlayer();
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
   * The camera: a player that is its own VideoControl.
   */
  private static final class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;

    public byte[] getSnapshot(String imageType) throws MediaException {
      String picture = System.getProperty("camera.picture");
      try {
        return Files.readAllBytes(new File(String.valueOf(picture)).toPath());
      } catch (IOException ex) {
        throw new MediaException("no picture at camera.picture=" + picture);
      }
    }

    public Control getControl(String type) {
      return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
      return new Control[] {this};
    }

    public void realize() {
      state = Math.max(state, REALIZED);
    }

    public void prefetch() {
      state = Math.max(state, PREFETCHED);
    }

    public void start() {
      state = STARTED;
    }

    public void stop() {
      state = Math.min(state, PREFETCHED);
    }

    public void deallocate() {
      state = Math.min(state, REALIZED);
    }

    public void close() {
      state = CLOSED;
    }

    public int getState() {
      return state;
    }

    public Object initDisplayMode(int mode, Object arg) {
      return null;
    }

    public void setVisible(boolean visible) { }

    public long setMediaTime(long now) {
      return 0;
    }

    public long getMediaTime() {
      return TIME_UNKNOWN;
    }

    public long getDuration() {
      return TIME_UNKNOWN;
    }

    public String getContentType() {
      return "video/x-camera";
    }

    public void setLoopCount(int count) { }

    public void addPlayerListener(PlayerListener playerListener) { }

    public void removePlayerListener(PlayerListener playerListener) { }
  }
}
