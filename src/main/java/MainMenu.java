import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main menu: a canvas with a title image over a background image and a
 * list of items. Up and down move the selection, Fire sends
 * List.SELECT_COMMAND to the command listener.
 */
public class MainMenu extends Canvas {

  private Vector items = new Vector();
  private int selectedIndex = 0;
  private int style = 255;
  private int color = 0xFFFFFF;
  private Image titleImage;
  private Image backgroundImage;
  private CommandListener listener;

  /**
   * Adds an item at the end of the menu.
   *
   * @param label the item's text
   */
  public void append(String label) {
    items.addElement(label);
    repaint();
  }

  /**
   * Answers the text of an item.
   *
   * @param index the index of the item
   * @return the item's text
   */
  public String getItem(int index) {
    return (String)items.elementAt(index);
  }

  /**
   * Replaces the text of an item.
   *
   * @param index the index of the item
   * @param label the new text
   */
  public void setItem(int index, String label) {
    items.setElementAt(label, index);
    repaint();
  }

  /**
   * Answers the index of the selected item.
   *
   * @return the selected index
   */
  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Sets the style of the selection bar: its opacity, from 0 to 255.
   *
   * @param style the opacity of the selection bar
   */
  public void setStyle(int style) {
    this.style = style;
  }

  /**
   * Sets the colour of the items' text.
   *
   * @param color the colour as 0xRRGGBB
   */
  public void setColor(int color) {
    this.color = color;
  }

  /**
   * Sets the image drawn at the top.
   *
   * @param image the title image, may be null
   */
  public void setTitleImage(Image image) {
    titleImage = image;
  }

  /**
   * Sets the image drawn behind the menu.
   *
   * @param image the background image, may be null
   */
  public void setBackgroundImage(Image image) {
    backgroundImage = image;
  }

  /**
   * Sets the command listener, which also receives the Fire key.
   *
   * @param l the listener
   */
  public void setCommandListener(CommandListener l) {
    super.setCommandListener(l);
    listener = l;
  }

  /**
   * Moves the selection up or down, or selects the item on Fire.
   *
   * @param keyCode the key pressed
   */
  protected void keyPressed(int keyCode) {
    int size = items.size();
    int action = getGameAction(keyCode);
    // up and down wrap around the ends of the menu
    if (action == UP && size > 0) {
      selectedIndex = (selectedIndex + size - 1) % size;
    } else if (action == DOWN && size > 0) {
      selectedIndex = (selectedIndex + 1) % size;
    } else if (action == FIRE && listener != null && size > 0) {
      listener.commandAction(List.SELECT_COMMAND, this);
    }
    repaint();
  }

  /**
   * Paints the images and the items, the selected one on the bar.
   *
   * @param g the graphics to paint with
   */
  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (backgroundImage != null) {
      g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    int y = 0;
    if (titleImage != null) {
      g.drawImage(titleImage, getWidth() / 2, 0,
          Graphics.HCENTER | Graphics.TOP);
      y = titleImage.getHeight();
    }
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
        Font.SIZE_MEDIUM);
    g.setFont(font);
    int lineHeight = font.getHeight() + 2;
    for (int i = 0; i < items.size(); i++, y += lineHeight) {
      // the selection bar is white, laid over the background with the style's opacity
      if (i == selectedIndex) {
        int[] bar = new int[getWidth() * lineHeight];
        for (int j = 0; j < bar.length; j++) {
          bar[j] = (style << 24) | 0xFFFFFF;
        }
        g.drawImage(Image.createRGBImage(bar, getWidth(), lineHeight, true), 0, y,
            Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(color);
      g.drawString(getItem(i), getWidth() / 2, y + 1,
          Graphics.HCENTER | Graphics.TOP);
    }
  }
}
