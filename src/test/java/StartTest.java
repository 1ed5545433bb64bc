/*
 * Checks that the MIDlet starts on the canvas at the title screen with game.png's colour, that a
 * key opens the menu, and that a key pressed and let go during play leaves no key held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void midletShowsTheCanvasAndItsTitleScreenUntilAKeyOpensTheMenu() throws Exception {
      Phone.start(false);
      assertTrue(Phone.display().getCurrent() == Phone.get("appMIDlet", "gameCanvas"));
      Phone.assertState(5);
      // game.png's placeholder colour
      assertEquals(0xC83C78, Phone.pixel(10, 10));
      Phone.key(-6);
      Phone.assertState(3);
   }

   @Test
   public void keyThreeLetGoLeavesNoKeyHeld() throws Exception {
      Phone.start(false);
      // Play reads held keys without clearing them.
      Phone.newGame();
      Phone.key(51);
      assertEquals(0, Phone.get("GameCanvas", "keyState"));
   }
}
