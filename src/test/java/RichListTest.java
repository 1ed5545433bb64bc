import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RichListTest {
   @Before
   public void startANewGame() throws Exception {
      Phone.start(false);
      Phone.newGame();
   }

   // Ends the game at once with the given money and lets the game-over screen take a key.
   static void gameOverWith(final int money) throws Exception {
      Phone.whilePaused(() -> {
         Phone.set("GameEngine", "money", money);
         Phone.set("GameEngine", "seconds", 1);
         Phone.set("GameEngine", "frameCounter", 19);
      });
      Phone.assertState(7);
      Phone.key(-20);
   }

   @Test
   public void moneyThatBeatsAnEntryIsNamedInTheFormAndSaved() throws Exception {
      gameOverWith(350);
      Phone.assertState(15);
      assertTrue(Phone.display().getCurrent() == Phone.get("appMIDlet", "scoreForm"));
      ((TextField)Phone.get("appMIDlet", "nameField")).setString("Anna");
      Phone.command("确定");
      Phone.assertState(8);
      assertTrue(Phone.display().getCurrent() == Phone.get("appMIDlet", "gameCanvas"));
      assertEquals("Anna", ((String[])Phone.get("GameEngine", "highScoreNames"))[0]);
      assertEquals(350, ((int[])Phone.get("GameEngine", "highScores"))[0]);
      // A new start reads the name and the games played back from the store.
      Phone.start(true);
      assertEquals("Anna", ((String[])Phone.get("GameEngine", "highScoreNames"))[0]);
      assertEquals((byte)1, ((byte[])Phone.get("GameEngine", "gamesPlayedRecord"))[0]);
   }

   @Test
   public void pauseDuringNameEntryShowsTheFormAgain() throws Exception {
      gameOverWith(100);
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      Thread.sleep(150);
      Phone.assertState(15);
      assertTrue(Phone.display().getCurrent() == Phone.get("appMIDlet", "scoreForm"));
      Phone.command("取消");
      Phone.assertState(8);
   }

   @Test
   public void rankRules() throws Exception {
      Phone.whilePaused(() -> {
         System.arraycopy(new int[]{500, 400, 300, 200, 100}, 0, Phone.get("GameEngine", "highScores"), 0, 5);
         System.arraycopy(new String[]{"a", "b", "c", "d", "e"}, 0, Phone.get("GameEngine", "highScoreNames"), 0, 5);
      });
      // Money equal to an entry doesn't beat it; the entries below move down and the last drops.
      gameOverWith(300);
      assertEquals(3, Phone.get("GameEngine", "nameEntryIndex"));
      assertArrayEquals(new int[]{500, 400, 300, 300, 200}, (int[])Phone.get("GameEngine", "highScores"));
      assertArrayEquals(new String[]{"a", "b", "c", "无名", "d"}, (String[])Phone.get("GameEngine", "highScoreNames"));
      Phone.command("取消");
      // The game is over: the menu offers no 继续游戏, and money that beats no entry opens no form.
      Phone.key(-20);
      Phone.newGame();
      gameOverWith(50);
      Phone.assertState(8);
      assertTrue(Phone.display().getCurrent() == Phone.get("appMIDlet", "gameCanvas"));
      assertEquals(200, ((int[])Phone.get("GameEngine", "highScores"))[4]);
   }
}
