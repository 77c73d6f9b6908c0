import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Helpers for the network and for strings: the image record, HTTP
 * requests and text replacement.
 */
public class NetUtil {

  /**
   * Writes an image as the record that the Load command reads back: the
   * count of pixels, the width, the height, then each pixel as ARGB.
   *
   * @param image the image
   * @return the record's bytes
   * @throws IOException if the bytes cannot be written
   */
  public static byte[] toBytes(Image image) throws IOException {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] rgbData = new int[width * height];
    image.getRGB(rgbData, 0, width, 0, 0, width, height);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    dos.writeInt(rgbData.length);
    dos.writeInt(width);
    dos.writeInt(height);
    for (int i = 0; i < rgbData.length; i++) {
      dos.writeInt(rgbData[i]);
    }
    dos.close();
    return baos.toByteArray();
  }

  /**
   * Sends an HTTP request: a POST of the data when given, else a GET.
   *
   * @param url the URL
   * @param contentType the type of the data, or null for binary data
   * @param data the body to post, or null to get
   * @return the lines of the reply's body
   * @throws IOException if the request fails or the answer is not 200
   */
  public static Vector request(String url, String contentType, byte[] data)
      throws IOException {
    HttpConnection conn = (HttpConnection)Connector.open(url);
    try {
      // post the data when there is any
      if (data != null) {
        conn.setRequestMethod(HttpConnection.POST);
        conn.setRequestProperty("Content-Type", contentType == null ?
            "application/octet-stream" : contentType);
        OutputStream os = conn.openOutputStream();
        os.write(data);
        os.close();
      } else {
        conn.setRequestMethod(HttpConnection.GET);
      }
      if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP " + conn.getResponseCode());
      }
      return readLines(conn.openInputStream());
    } finally {
      conn.close();
    }
  }

  /**
   * Reads a UTF-8 stream to its end, then closes it.
   *
   * @param is the stream
   * @return the lines of the stream, without their line breaks
   * @throws IOException if the stream cannot be read
   */
  static Vector readLines(InputStream is) throws IOException {
    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int c;
    try {
      while ((c = reader.read()) != -1) {
        // a line break ends a line, a carriage return is dropped
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char)c);
        }
      }
    } finally {
      reader.close();
    }
    if (line.length() > 0) {
      lines.addElement(line.toString());
    }
    return lines;
  }

  /**
   * Replaces every occurrence of a string.
   *
   * @param text the text
   * @param from the string to replace
   * @param to its replacement
   * @return the text with every occurrence replaced
   */
  public static String replace(String text, String from, String to) {
    StringBuffer buffer = new StringBuffer();
    int start = 0;
    int index;
    while ((index = text.indexOf(from, start)) != -1) {
      buffer.append(text.substring(start, index)).append(to);
      start = index + from.length();
    }
    return buffer.append(text.substring(start)).toString();
  }
}
