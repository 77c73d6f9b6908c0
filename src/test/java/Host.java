import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Runs PhotoBlaster headless under MicroEmulator, as the README's start command does, and works
 * its screens as a user would: keys, commands and text fields.
 */
final class Host {

  private Host() { }

  /** The text of the last trial notice. */
  static String notice;

  /**
   * Starts the MIDlet with the project's descriptor, its lines replaced or added by the given ones,
   * and waits for the trial notice, which it dismisses, and the main menu.
   */
  static PhotoBlaster start(String... jadLines) throws Exception {
    String jad = new String(Files.readAllBytes(new File("PhotoBlaster.jad").toPath()),
        StandardCharsets.UTF_8);
    for (String line : jadLines) {
      jad = jad.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*\n", "")
          + line + "\n";
    }
    File file = File.createTempFile("PhotoBlaster", ".jad");
    file.deleteOnExit();
    Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
    Headless.main(new String[] {"--appclassloader", "system", "PhotoBlaster",
        "--propertiesjad", file.getPath()});
    return awaitStart();
  }

  /** Ends the running MIDlet and starts it again in the same host, with the same record stores. */
  static PhotoBlaster restart() throws Exception {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return awaitStart();
  }

  private static PhotoBlaster awaitStart() {
    await(d -> d instanceof SplashScreen);
    Alert alert = (Alert) await(d -> d instanceof Alert);
    notice = alert.getTitle() + ": " + alert.getString();
    // a notice left up would time out into the next test's MIDlet, through MicroEmulator's statics
    access().commandAction(Alert.DISMISS_COMMAND, alert);
    await(d -> d instanceof MainMenu);
    return (PhotoBlaster) MIDletBridge.getCurrentMIDlet();
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    return access().getCurrent();
  }

  /** Waits up to 10 s for the current screen to meet the condition, and answers it. */
  static Displayable await(Predicate<Displayable> condition) {
    for (int i = 0; i < 200; i++) {
      Displayable d = current();
      if (d != null && condition.test(d)) {
        return d;
      }
      sleep(50);
    }
    fail("screen not reached; current: " + current() + " " + text(current()));
    return null;
  }

  /** Waits for a screen of the given title. */
  static Displayable awaitTitle(String title) {
    return await(d -> title.equals(d.getTitle()));
  }

  /** Waits for a screen whose text holds the part. */
  static Displayable awaitText(String part) {
    return await(d -> text(d).contains(part));
  }

  /** Waits for the given screen. */
  static Displayable await(Displayable screen) {
    return await(d -> d == screen);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Issues the command of the given label on the current screen, as the device does: from its
   * soft key, or else from the device's Menu, which shows as a list of its own.
   */
  static void press(String label) {
    Displayable d = current();
    for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
      Command c = ((SoftButton) button).getCommand();
      if (c != null && label.equals(c.getLabel())) {
        access().commandAction(c, d);
        return;
      }
    }
    CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
    List menu = (List) awaitTitle("Menu");
    for (int i = 0; i < menu.size(); i++) {
      if (label.equals(menu.getString(i))) {
        while (menu.getSelectedIndex() != i) {
          key(menu.getSelectedIndex() < i ? Canvas.DOWN : Canvas.UP);
        }
        key(Canvas.FIRE);
        return;
      }
    }
    fail("no command " + label + " on " + d.getTitle());
  }

  /** Presses the key of a game action, such as Canvas.FIRE, on the current screen. */
  static void key(int gameAction) {
    access().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
    // key presses queue behind screen changes, so a short pause lets them land
    sleep(100);
  }

  /** Picks a main menu item with the keys. */
  static void menu(String label) throws Exception {
    MainMenu menu = (MainMenu) await(d -> d instanceof MainMenu);
    while (!label.equals(menu.getItem(menu.getSelectedIndex()))) {
      key(Canvas.DOWN);
    }
    key(Canvas.FIRE);
  }

  /** Types into the text field of the given label on the current form. */
  static void type(String label, String text) {
    Form form = (Form) current();
    for (int i = 0; i < form.size(); i++) {
      if (label.equals(form.get(i).getLabel())) {
        ((TextField) form.get(i)).setString(text);
        return;
      }
    }
    fail("no field " + label);
  }

  /** Answers the text of an alert or of a form's strings. */
  static String text(Displayable d) {
    if (d instanceof Alert) {
      return ((Alert) d).getString();
    }
    StringBuilder text = new StringBuilder();
    for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
      if (((Form) d).get(i) instanceof StringItem) {
        text.append(((StringItem) ((Form) d).get(i)).getText());
      }
    }
    return text.toString();
  }

  /** Answers a field of an object, private ones included. */
  static Object field(Object object, String name) throws Exception {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

  /** Asserts that the text holds the part. */
  static void assertHas(String text, String part) {
    assertTrue("'" + text + "' lacks '" + part + "'", text.contains(part));
  }
}
