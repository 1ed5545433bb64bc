import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {
   @Before
   public void startANewGame() throws Exception {
      Phone.start(false);
      Phone.newGame();
      Phone.assertState(6);
   }

   // Puts every item high above the screen, and item 0 of the given kind on the girl.
   static void itemOnGirl(int kind) {
      int[] y = (int[])Phone.get("GameEngine", "itemY");
      for(int i = 0; i < y.length; ++i) {
         y[i] = -5000;
      }

      ((byte[])Phone.get("GameEngine", "itemKinds"))[0] = (byte)kind;
      ((int[])Phone.get("GameEngine", "itemX"))[0] = Phone.value("girlX");
      y[0] = Phone.value("girlY");
   }

   @Test
   public void catchAddsWorthAndTheClockDecidesTheLevel() throws Exception {
      Phone.whilePaused(() -> {
         // money1.png is worth 200.
         itemOnGirl(6);
      });
      assertEquals(200, Phone.value("money"));
      assertEquals(1, Phone.value("caught"));

      // At 0, more caught than missed starts the next level.
      Phone.whilePaused(() -> {
         Phone.set("GameEngine", "seconds", 1);
         Phone.set("GameEngine", "frameCounter", 19);
      });
      assertEquals(2, Phone.value("level"));
      assertEquals(0, Phone.value("caught"));
      assertTrue(Phone.value("seconds") >= 59);
      assertEquals((byte)2, ((byte[])Phone.get("GameEngine", "bestLevelRecord"))[0]);

      // Otherwise the game is over.
      Phone.whilePaused(() -> {
         Phone.set("GameEngine", "seconds", 1);
         Phone.set("GameEngine", "frameCounter", 19);
      });
      Phone.assertState(7);
   }

   @Test
   public void pauseStopsTheClockAndStartGoesOn() throws Exception {
      MIDletBridge.getMIDletAccess().pauseApp();
      Phone.assertState(2);
      int seconds = Phone.value("seconds");
      Thread.sleep(1300);
      assertEquals(seconds, Phone.value("seconds"));
      MIDletBridge.getMIDletAccess().startApp();
      Thread.sleep(1300);
      Phone.assertState(6);
      assertTrue(Phone.value("seconds") < seconds);
   }

   @Test
   public void playRules() throws Exception {
      // The girl walks while the key is held, and faces the way she moved.
      Phone.key(-2);
      assertTrue(Phone.value("girlX") < 100);
      assertTrue((Boolean)Phone.get("GameEngine", "facingLeft"));
      // An item that passes the bottom is missed and starts again at the top.
      Phone.whilePaused(() -> {
         itemOnGirl(0);
         ((int[])Phone.get("GameEngine", "itemX"))[0] = Phone.value("girlX") + 100;
         ((int[])Phone.get("GameEngine", "itemY"))[0] = 303;
      });
      assertEquals(1, Phone.value("missed"));
      assertEquals(0, Phone.value("money"));
      assertTrue(((int[])Phone.get("GameEngine", "itemY"))[0] < 0);
      // '#' leaves the game live, and the menu offers 继续游戏 back to it.
      Phone.key(35);
      Phone.assertState(3);
      Phone.key(-6);
      Phone.key(-20);
      Phone.assertState(6);
      assertEquals(1, Phone.value("missed"));
   }
}
