import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of resource strings, read from a UTF-8 resource of
 * <code>key=value</code> lines.
 */
public class StringTable {

  /**
   * The strings by their keys.
   */
  private Hashtable table = new Hashtable();

  /**
   * When true, a key's ".sendkey" variant is preferred, for phones whose
   * key -14 is named "Send" or "Enter".
   */
  private boolean enterSendKey;

  /**
   * Loads the table from the resource of the given name.
   *
   * @param name the name of the resource, without the leading slash
   * @param enterSendKey whether key -14 is named "Send" or "Enter"
   * @return the table, empty if the resource cannot be read
   */
  public static StringTable load(String name, boolean enterSendKey) {
    StringTable strings = new StringTable();
    strings.enterSendKey = enterSendKey;
    try {
      Vector lines = NetUtil.readLines(
          StringTable.class.getResourceAsStream("/" + name));
      for (int i = 0; i < lines.size(); i++) {
        String line = ((String)lines.elementAt(i)).trim();
        int equals = line.indexOf('=');
        // comments and lines without a key are skipped
        if (equals > 0 && !line.startsWith("#")) {
          strings.table.put(line.substring(0, equals).trim(),
              line.substring(equals + 1).trim());
        }
      }
    } catch (Throwable ex) { }
    return strings;
  }

  /**
   * Answers the string of the given key.
   *
   * @param key the key of the string
   * @return the string, or null when the key is absent
   */
  public String get(String key) {
    if (enterSendKey && table.containsKey(key + ".sendkey")) {
      key = key + ".sendkey";
    }
    return (String)table.get(key);
  }
}
