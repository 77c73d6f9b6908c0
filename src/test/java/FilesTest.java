/*
 * Exercises saving and the Files screen through Host. Each save goes through the editor's Save
 * form and is checked against the record store named cbimage_ plus the photo's name. That store's
 * first record must equal NetUtil.toBytes of the editor's photo. The tests cover a fresh save, the
 * overwrite prompt, a blank name, and listing, loading and deleting two saved photos.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Save with a name, overwrite, and the Files screen: list, Load and Delete.
 */
public class FilesTest {

  /** Opens the save form from the editor and saves under the name. */
  static void save(PhotoBlaster midlet, String name) throws Exception {
    Host.await(midlet.editorCanvas);
    Host.press("Save");
    // The form is private to the MIDlet, so it is read by reflection to wait on that exact screen.
    Host.await((Displayable) Host.field(midlet, "saveForm"));
    Host.type("Name", name);
    // This is the form's own Save, which carries the same label as the editor's command.
    Host.press("Save");
  }

  /** Saves under a new name and returns to the editor. */
  static void saveNew(PhotoBlaster midlet, String name) throws Exception {
    save(midlet, name);
    Host.awaitText("The photo is saved.");
    Host.press("Dismiss");
    Host.await(midlet.editorCanvas);
  }

  /** Answers the stored record of a saved photo. */
  static byte[] stored(String name) throws Exception {
    // With false the store is not created, so a name that was never saved makes this throw instead
    // of answering a record.
    RecordStore rs = RecordStore.openRecordStore("cbimage_" + name, false);
    byte[] record = rs.getRecord(1);
    rs.closeRecordStore();
    return record;
  }

  @Test
  public void saveStoresThePhotoUnderItsName() throws Exception {
    PhotoBlaster midlet = CameraTest.capture();
    save(midlet, "cat");
    Host.awaitText("The photo is saved.");
    // For the 40 by 30 photo the record is 12 header bytes plus 1200 pixels of 4 bytes each, 4812
    // bytes in all.
    assertArrayEquals(NetUtil.toBytes(midlet.editorCanvas.image), stored("cat"));
  }

  @Test
  public void savingUnderATakenNameAsksToOverwrite() throws Exception {
    PhotoBlaster midlet = CameraTest.capture();
    saveNew(midlet, "cat");
    byte[] first = stored("cat");
    midlet.editorCanvas.setWeapon(1);
    // Firing weapon 1 changes the photo, so the overwritten record can be told apart from the
    // first one.
    Host.key(Canvas.FIRE);
    save(midlet, "cat");
    Host.awaitText("Overwrite it?");
    Host.press("No");
    Host.await((Displayable) Host.field(midlet, "saveForm"));
    // No leaves the first record in place.
    assertArrayEquals(first, stored("cat"));
    Host.press("Save");
    Host.awaitText("Overwrite it?");
    Host.press("Yes");
    Host.awaitText("The photo is saved.");
    assertArrayEquals(NetUtil.toBytes(midlet.editorCanvas.image), stored("cat"));
  }

  @Test
  public void blankNameKeepsTheFormAndSavesNothing() throws Exception {
    PhotoBlaster midlet = CameraTest.capture();
    save(midlet, "   ");
    // Nothing should change here, so a fixed pause stands in for waiting on a screen.
    Host.sleep(300);
    assertEquals(Host.field(midlet, "saveForm"), Host.current());
    for (String store : RecordStore.listRecordStores()) {
      assertFalse(store, store.startsWith("cbimage_"));
    }
  }

  @Test
  public void filesListsLoadsAndDeletes() throws Exception {
    PhotoBlaster midlet = CameraTest.capture();
    Host.press("Back");
    Host.menu("Files");
    Host.awaitText("There are no saved files.");
    Host.press("Dismiss");
    Host.menu("New");
    Host.await(midlet.cameraCanvas);
    Host.press("Capture");
    saveNew(midlet, "plain");
    midlet.editorCanvas.setWeapon(3);
    Host.key(Canvas.FIRE);
    int[] marked = CameraTest.pixels(midlet.editorCanvas.image);
    saveNew(midlet, "marked");
    Host.press("Back");

    Host.menu("Files");
    List files = (List) Host.await(midlet.filesList);
    assertEquals(2, files.size());
    // The test does not rely on the list's order, so it finds the index of marked first.
    int index = files.getString(0).equals("marked") ? 0 : 1;
    assertEquals("plain", files.getString(1 - index));
    // A blank 5 by 5 photo replaces the current one, so only a real Load can bring back the 40 by
    // 30 marked pixels.
    midlet.editorCanvas.setImage(Image.createImage(5, 5));
    files.setSelectedIndex(index, true);
    Host.press("Load");
    Host.await(midlet.editorCanvas);
    assertArrayEquals(marked, CameraTest.pixels(midlet.editorCanvas.image));

    Host.press("Back");
    Host.menu("Files");
    Host.await(midlet.filesList);
    files.setSelectedIndex(index, true);
    Host.press("Delete");
    Host.awaitText("The photo is deleted.");
    Host.press("Dismiss");
    Host.menu("Files");
    Host.await(midlet.filesList);
    // The test keeps the List it got earlier, so it relies on Files refilling that same list after
    // the delete.
    assertEquals(1, files.size());
    assertEquals("plain", files.getString(0));
  }
}
