/*
 * Drives the PhotoBlaster MIDlet in the emulator through the Host helper to check each main-menu
 * item. Each test starts the MIDlet, sometimes with an attribute line such as a version or Debug
 * flag, picks an item by its label and waits for the screen it should lead to. Host.restart runs
 * the MIDlet again over the same record stores, which is how the sound setting and the trial start
 * are checked across runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's own items: Help, About, Exit, Sound, Debug, the expired trial and pause/resume.
 */
public class MenuTest {

  @Test
  public void helpShowsTextWithLineBreaks() throws Exception {
    Host.start();
    Host.menu("Help");
    String text = Host.text(Host.awaitTitle("Help"));
    // The text must hold real line breaks, not the two-character escape left unconverted.
    assertTrue(text.contains("\n"));
    assertFalse(text.contains("\\n"));
    Host.press("Dismiss");
    Host.await(d -> d instanceof MainMenu);
  }

  @Test
  public void aboutShowsTitleAndVersion() throws Exception {
    Host.start("MIDlet-Version: 2.3.4");
    Host.menu("About");
    String text = Host.text(Host.awaitTitle("About"));
    Host.assertHas(text, "Photo Blaster\nCopyright");
    Host.assertHas(text, "version 2.3.4");
  }

  @Test
  public void exitAsksFirst() throws Exception {
    PhotoBlaster midlet = Host.start();
    Host.menu("Exit");
    Host.awaitTitle("Exit");
    Host.press("No");
    Host.await(d -> d instanceof MainMenu);
    Host.menu("Exit");
    Host.awaitTitle("Exit");
    Host.press("Yes");
    // Answering Yes ends the MIDlet, so the emulator no longer reports it as the current one.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void soundTogglesAndIsKeptAcrossRuns() throws Exception {
    PhotoBlaster midlet = Host.start();
    Host.menu("Sound On");
    MainMenu menu = (MainMenu) Host.field(midlet, "mainMenu");
    // Item 3 names the next action, so once sound is on it reads "Sound Off".
    assertEquals("Sound Off", menu.getItem(3));
    assertTrue(midlet.soundOn);
    // A fresh run must read the setting back from storage, not keep it in memory.
    midlet = Host.restart();
    assertTrue(midlet.soundOn);
    assertEquals("Sound Off", ((MainMenu) Host.field(midlet, "mainMenu")).getItem(3));
    Host.menu("Sound Off");
    assertFalse(midlet.soundOn);
  }

  @Test
  public void debugItemShowsTheLog() throws Exception {
    Host.start("Debug: true");
    Host.menu("Debug");
    Host.awaitText("supports.video.capture=");
  }

  @Test
  public void expiredTrialDisablesAllButHelpAboutExit() throws Exception {
    Host.start();
    // the first run stored the trial's start; move it 31 days back
    ByteArrayOutputStream start = new ByteArrayOutputStream();
    // The long arithmetic matters: 31 days is 2,678,400,000 ms, beyond int range, and one day past
    // the trial, so the notice reports 0 days.
    new DataOutputStream(start).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
    RecordStore trial = RecordStore.openRecordStore("trial", false);
    // Record 1 holds the start as one 8-byte long, the size DataOutputStream.writeLong writes.
    trial.setRecord(1, start.toByteArray(), 0, 8);
    trial.closeRecordStore();
    PhotoBlaster midlet = Host.restart();
    Host.assertHas(Host.notice, "0 days");
    for (String item : new String[] {"New", "Files", "Top Picks", "Sound On"}) {
      Host.menu(item);
      // The pause lets a working item change screens; still showing MainMenu means the item was
      // refused.
      Host.sleep(200);
      assertTrue(item, Host.current() instanceof MainMenu);
    }
    assertFalse(midlet.soundOn);
    Host.menu("Help");
    Host.awaitTitle("Help");
  }

  @Test
  public void resumeReturnsToTheScreenAtThePause() throws Exception {
    PhotoBlaster midlet = Host.start();
    Host.menu("Help");
    Displayable help = Host.awaitTitle("Help");
    // After the pause another screen is made current, so resuming must restore the Help screen
    // saved at the pause, not whatever is showing.
    MIDletBridge.getMIDletAccess().pauseApp();
    Host.access().setCurrent((Displayable) Host.field(midlet, "mainMenu"));
    Host.await(d -> d instanceof MainMenu);
    MIDletBridge.getMIDletAccess().startApp();
    assertSame(help, Host.await(help));
  }
}
