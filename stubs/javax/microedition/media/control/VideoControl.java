/*
 * Stand-in for the camera (a device): JSR-135's VideoControl, with only the
 * members that CameraCanvas calls. MicroEmulator's own media module is not
 * served. See Manager beside it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Shows video from a player and takes snapshots of it.
 */
public interface VideoControl extends Control {

  /** Mode in which the video is drawn directly on a canvas. */
  int USE_DIRECT_VIDEO = 1;

  /**
   * Sets how the video is shown.
   *
   * @param mode the mode, such as USE_DIRECT_VIDEO
   * @param arg the canvas for USE_DIRECT_VIDEO
   * @return null for USE_DIRECT_VIDEO
   */
  Object initDisplayMode(int mode, Object arg);

  /**
   * Shows or hides the video.
   *
   * @param visible true to show it
   */
  void setVisible(boolean visible);

  /**
   * Takes a snapshot of the video.
   *
   * @param imageType the encoding, or null for the default (PNG)
   * @return the encoded picture
   * @throws MediaException if no picture can be taken
   */
  byte[] getSnapshot(String imageType) throws MediaException;
}
