/*
 * Checks the store through a full stop and restart. A game left with # and closed by 退出 is saved,
 * and after a new start it comes back through 继续游戏 with its level, money, clock, position, facing
 * and item kinds. Saving and then loading also restores four-character Chinese names with the
 * scores after them, plus the resume flag and the saved fields, once the live values have been
 * wiped in between.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StoreTest {
   @Test
   public void gameLeftWithHashAndSavedByQuitContinuesAfterANewStart() throws Exception {
      Phone.start(false);
      Phone.newGame();
      Phone.whilePaused(() -> {
         Phone.set("GameEngine", "level", 3);
         Phone.set("GameEngine", "money", 450);
         Phone.set("GameEngine", "seconds", 40);
         Phone.set("GameEngine", "girlX", 20);
         Phone.set("GameEngine", "facingLeft", true);
      });
      // # leaves the game live, so 退出 saves it instead of the older saved fields.
      Phone.key(35);
      // Up from the first item wraps round to 退出.
      Phone.key(-1);
      Phone.key(-20);
      // 退出 destroys the MIDlet, so the current MIDlet is no longer appMIDlet.
      assertFalse("appMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
      // A copy is taken because the restart below loads the classes afresh.
      byte[] kinds = (byte[])((byte[])Phone.get("GameEngine", "itemKinds")).clone();

      Phone.start(true);
      assertTrue((Boolean)Phone.get("GameEngine", "resumeAvailable"));
      // Leaves the title, moves down to 继续游戏, which is listed because resumeAvailable is set, then
      // chooses it.
      Phone.key(-20);
      Phone.key(-6);
      Phone.key(-20);
      Phone.assertState(6);
      assertEquals(3, Phone.value("level"));
      assertEquals(450, Phone.value("money"));
      // The clock may already have lost a second after the game resumed.
      assertTrue(Phone.value("seconds") == 40 || Phone.value("seconds") == 39);
      assertEquals(20, Phone.value("girlX"));
      assertTrue((Boolean)Phone.get("GameEngine", "facingLeft"));
      assertArrayEquals(kinds, (byte[])Phone.get("GameEngine", "itemKinds"));
   }

   @Test
   public void chineseNamesOfFourCharactersComeBackWholeWithTheEntriesAfterThem() throws Exception {
      Phone.start(false);
      MIDletBridge.getMIDletAccess().pauseApp();
      Thread.sleep(150);
      String[] names = new String[]{"四个汉字", "王小明", "无名", "Anna", "李"};
      System.arraycopy(names, 0, Phone.get("GameEngine", "highScoreNames"), 0, 5);
      System.arraycopy(new int[]{9000, 800, 70, 60, 5}, 0, Phone.get("GameEngine", "highScores"), 0, 5);
      // A live game at save time is what makes loadGame set resumeAvailable.
      Phone.set("GameEngine", "gameInProgress", true);
      Phone.set("GameEngine", "savedMoney", 1234);
      Phone.set("GameEngine", "savedFacingLeft", true);
      Class<?> resources = Phone.loader.loadClass("GameResources");
      resources.getMethod("saveGame").invoke(null);
      // Wiping the fields before loading proves the values come back from the store.
      System.arraycopy(new String[5], 0, Phone.get("GameEngine", "highScoreNames"), 0, 5);
      Phone.set("GameEngine", "highScores", new int[5]);
      Phone.set("GameEngine", "savedMoney", 0);
      Phone.set("GameEngine", "savedFacingLeft", false);
      resources.getMethod("loadGame").invoke(null);
      assertArrayEquals(names, (String[])Phone.get("GameEngine", "highScoreNames"));
      assertArrayEquals(new int[]{9000, 800, 70, 60, 5}, (int[])Phone.get("GameEngine", "highScores"));
      assertTrue((Boolean)Phone.get("GameEngine", "resumeAvailable"));
      assertEquals(1234, Phone.value("savedMoney"));
      assertTrue((Boolean)Phone.get("GameEngine", "savedFacingLeft"));
   }
}
