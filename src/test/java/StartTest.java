import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The start: the splash, then the trial notice over the main menu.
 */
public class StartTest {

  @Test
  public void splashThenTrialNoticeAndMenu() throws Exception {
    PhotoBlaster midlet = Host.start();
    assertEquals("Trial: 30 days are left in the trial.", Host.notice);
    MainMenu menu = (MainMenu) Host.field(midlet, "mainMenu");
    StringBuilder items = new StringBuilder();
    for (int i = 0; i < 7; i++) {
      items.append(menu.getItem(i)).append('|');
    }
    assertEquals("New|Files|Top Picks|Sound On|Help|About|Exit|", items.toString());
    // Debug is not set, so no Debug item follows Exit
    assertNull(midlet.debugLog);
  }
}
