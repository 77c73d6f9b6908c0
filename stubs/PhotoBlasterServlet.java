/*
 * Stand-in for the PhotoBlasterServlet server, which cannot be had: a small
 * Java SE HTTP server on localhost that does its work as the MIDlet uses it.
 *   action=send, action=submit   the version, to, from and message as UTF
 *                                strings, then the photo as NetUtil.toBytes
 *                                writes it; each message goes to the outbox
 *                                as message-N.txt with message-N.png
 *   action=toppicks.list         one title a line, the PNG files of the
 *                                top-picks folder by name
 *   action=toppicks.retrieve     &index=N: the N-th of those files (from 1)
 * Usage: java -cp target/classes PhotoBlasterServlet PORT TOPPICKS OUTBOX
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The server stand-in: answers the MIDlet's requests from two folders.
 */
public class PhotoBlasterServlet {

  private final File topPicks;
  private final File outbox;

  /**
   * Builds the server on its folders.
   *
   * @param topPicks the folder of top-pick PNG files
   * @param outbox the folder that receives the messages
   */
  public PhotoBlasterServlet(File topPicks, File outbox) {
    this.topPicks = topPicks;
    this.outbox = outbox;
  }

  /**
   * Starts the server on localhost.
   *
   * @param port the port, or 0 for a free one
   * @return the running server
   * @throws IOException if the port cannot be had
   */
  public HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
    return server;
  }

  /**
   * Answers one request by its action.
   *
   * @param exchange the request and its answer
   */
  private void handle(HttpExchange exchange) throws IOException {
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    String action = parameter(query, "action");
    int status = 200;
    byte[] body;
    try {
      if ("send".equals(action) || "submit".equals(action)) {
        body = store(new DataInputStream(exchange.getRequestBody()));
      } else if ("toppicks.list".equals(action)) {
        StringBuilder titles = new StringBuilder();
        for (File file : pictures()) {
          titles.append(file.getName().replaceFirst("\\.png$", "")).append('\n');
        }
        body = titles.toString().getBytes(StandardCharsets.UTF_8);
      } else if ("toppicks.retrieve".equals(action)) {
        File[] files = pictures();
        int index = Integer.parseInt(parameter(query, "index"));
        // indices start at 1, as the MIDlet numbers its list
        if (index < 1 || index > files.length) {
          status = 404;
          body = "no such top pick".getBytes(StandardCharsets.UTF_8);
        } else {
          body = Files.readAllBytes(files[index - 1].toPath());
          exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
      } else {
        status = 400;
        body = ("unknown action: " + action).getBytes(StandardCharsets.UTF_8);
      }
    } catch (IOException | RuntimeException ex) {
      status = 400;
      body = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  /**
   * Writes a message and its photo into the outbox.
   *
   * @param in the request body
   * @return the answer's body
   */
  private synchronized byte[] store(DataInputStream in) throws IOException {
    String text = "version: " + in.readUTF() + "\nto: " + in.readUTF()
        + "\nfrom: " + in.readUTF() + "\nmessage: " + in.readUTF() + "\n";
    int count = in.readInt();
    int width = in.readInt();
    int height = in.readInt();
    BufferedImage photo = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < count; i++) {
      photo.setRGB(i % width, i / width, in.readInt());
    }
    outbox.mkdirs();
    int n = outbox.list().length / 2 + 1;
    Files.write(new File(outbox, "message-" + n + ".txt").toPath(),
        text.getBytes(StandardCharsets.UTF_8));
    ImageIO.write(photo, "png", new File(outbox, "message-" + n + ".png"));
    return "OK\n".getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Answers the top picks, sorted by name.
   *
   * @return the PNG files of the top-picks folder
   */
  private File[] pictures() {
    File[] files = topPicks.listFiles((dir, name) -> name.endsWith(".png"));
    files = files == null ? new File[0] : files;
    Arrays.sort(files);
    return files;
  }

  /**
   * Answers a parameter of a query string.
   *
   * @param query the query string
   * @param name the parameter's name
   * @return its value, or null
   */
  private static String parameter(String query, String name) {
    for (String pair : query.split("&")) {
      if (pair.startsWith(name + "=")) {
        return pair.substring(name.length() + 1);
      }
    }
    return null;
  }

  /**
   * Starts the server from the command line.
   *
   * @param args the port, the top-picks folder and the outbox folder
   */
  public static void main(String[] args) throws IOException {
    new PhotoBlasterServlet(new File(args[1]), new File(args[2])).start(Integer.parseInt(args[0]));
    System.out.println("PhotoBlasterServlet stand-in on http://localhost:" + args[0] + "/");
  }
}
