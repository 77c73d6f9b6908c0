/*
 * Checks Send, Submit and Top Picks against a local PhotoBlasterServlet started for each test on a
 * free port, whose address reaches the MIDlet as its Server-URL attribute. Send and Submit are
 * checked by reading the message-N.txt and message-N.png files the server writes to a temporary
 * outbox; Top Picks by PNG files placed in a temporary folder. Stopping the server partway through
 * each test drives the MIDlet's error paths. The @After method stops the server, which relies on
 * every test calling start first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Send, Submit and Top Picks through the server stand-in.
 */
public class NetTest {

  private File topPicks;
  private File outbox;
  private HttpServer server;

  /** Starts the server stand-in on a free port and the MIDlet with its URL. */
  private PhotoBlaster start(boolean capture) throws Exception {
    topPicks = Files.createTempDirectory("toppicks").toFile();
    outbox = Files.createTempDirectory("outbox").toFile();
    // Port 0 lets the system choose a free port, which getAddress then reports for the URL.
    server = new PhotoBlasterServlet(topPicks, outbox).start(0);
    String url = "Server-URL: http://localhost:" + server.getAddress().getPort()
        + "/servlet/PhotoBlasterServlet";
    // With capture, CameraTest.capture leaves a taken photo in the editor, which Send and Submit
    // need.
    return capture ? CameraTest.capture(url) : Host.start(url);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /** Answers the outbox's message, fields and photo's pixels. */
  private String message(int n) throws IOException {
    // The server numbers messages from 1 as its file count divided by two plus one, so a test's
    // first message is 1.
    return new String(Files.readAllBytes(new File(outbox, "message-" + n + ".txt").toPath()),
        StandardCharsets.UTF_8);
  }

  private int[] photo(int n) throws IOException {
    BufferedImage photo = ImageIO.read(new File(outbox, "message-" + n + ".png"));
    // The pixels come back as ARGB ints row by row, the same order the photo is compared against.
    return photo.getRGB(0, 0, photo.getWidth(), photo.getHeight(), null, 0, photo.getWidth());
  }

  @Test
  public void sendPostsThePhotoAndItsFields() throws Exception {
    PhotoBlaster midlet = start(true);
    Host.press("Send");
    Displayable form = Host.await((Displayable) Host.field(midlet, "sendForm"));
    Host.type("From", "me@example.com");
    Host.press("Send");
    // The pause gives a rejected send time to leave the form; an empty outbox shows nothing
    // reached the server.
    Host.sleep(300);
    assertEquals("an empty To keeps the form", form, Host.current());
    assertEquals(0, outbox.list().length);

    Host.type("To", "you@example.com");
    Host.type("Message", "Look at this");
    Host.press("Send");
    Host.awaitText("The photo is sent.");
    // No MIDlet-Version attribute was passed, so the version field is 1.0.0.
    assertEquals("version: 1.0.0\nto: you@example.com\nfrom: me@example.com\n"
        + "message: Look at this\n", message(1));
    assertArrayEquals(CameraTest.pixels(midlet.editorCanvas.image), photo(1));

    // With the server stopped, a second send must fail and report the error.
    server.stop(0);
    Host.press("Dismiss");
    Host.await(midlet.editorCanvas);
    Host.press("Send");
    Host.await(form);
    Host.press("Send");
    Host.awaitText("Unable to send the file");
  }

  @Test
  public void submitPostsToTheFixedAddress() throws Exception {
    PhotoBlaster midlet = start(true);
    Host.press("Submit");
    Host.await((Displayable) Host.field(midlet, "submitForm"));
    Host.type("From", "me@example.com");
    Host.press("Submit");
    Host.awaitText("The photo is submitted.");
    // Submit ignores any To and message and uses a fixed address and text.
    assertEquals("version: 1.0.0\nto: info@mail.example\nfrom: me@example.com\n"
        + "message: Top pick submission\n", message(1));
    assertArrayEquals(CameraTest.pixels(midlet.editorCanvas.image), photo(1));
  }

  @Test
  public void topPicksListsAndShowsOne() throws Exception {
    PhotoBlaster midlet = start(false);
    ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png",
        new File(topPicks, "sunset.png"));
    ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png",
        new File(topPicks, "tiger.png"));
    Host.menu("Top Picks");
    List list = (List) Host.await(midlet.topPicksList);
    // Titles are numbered from 1 in name order with .png removed; the wait is needed because the
    // list fills after it is shown.
    Host.await(d -> list.size() == 2 && list.getString(1).equals("2. tiger"));
    assertEquals("1. sunset", list.getString(0));
    list.setSelectedIndex(1, true);
    Host.press("Select");
    Form pick = (Form) Host.awaitTitle("2. tiger");
    Host.await(d -> pick.get(0) instanceof ImageItem);
    assertEquals(16, ((ImageItem) pick.get(0)).getImage().getWidth());
    Host.press("Back");
    Host.await(list);

    server.stop(0);
    Host.press("Back");
    Host.menu("Top Picks");
    Host.awaitText("Unable to retrieve the top picks");
  }

  @Test
  public void requestThrowsOnAnAnswerOtherThan200() throws Exception {
    start(false);
    String url = "http://localhost:" + server.getAddress().getPort() + "/?action=";
    assertTrue(NetUtil.request(url + "toppicks.list", null, null).isEmpty());
    try {
      // With no files, index 1 is out of range, so the server answers 404 and request must throw
      // with the status in its message.
      NetUtil.request(url + "toppicks.retrieve&index=1", null, null);
      fail("a 404 answer must throw");
    } catch (IOException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("404"));
    }
  }
}
