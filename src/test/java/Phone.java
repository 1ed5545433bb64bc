import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts appMIDlet in MicroEmulator's headless emulator with the project's device and
 * a file record store under target/home, presses its keys and reaches the game's static fields
 * through the MIDlet's class loader.
 */
public final class Phone {
   static final File home = new File("target/home").getAbsoluteFile();
   static ClassLoader loader;

   static {
      System.setProperty("user.home", home.getPath());
   }

   /** Starts the game; without keepStore the record store from earlier starts is deleted first. */
   public static void start(boolean keepStore) throws Exception {
      if(!keepStore) {
         delete(new File(home, ".microemulator"));
      }

      Headless.main(new String[]{"--rms", "file", "--device", "device/device.xml", "appMIDlet"});
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      // Up to 3 seconds for the engine to draw the title screen in game.png's colour.
      for(int i = 0; i < 60 && pixel(10, 10) != 0xC83C78; ++i) {
         Thread.sleep(50);
      }
   }

   private static void delete(File file) {
      File[] children = file.listFiles();
      for(int i = 0; children != null && i < children.length; ++i) {
         delete(children[i]);
      }

      file.delete();
   }

   public static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /**
    * Presses a key on the game's canvas and lets it go once the game has taken it, or after a
    * second when play holds it.
    */
   public static void key(int code) throws Exception {
      Object canvas = get("appMIDlet", "gameCanvas");
      canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
      for(int i = 0; i < 20 && ((Integer)get("GameCanvas", "keyState")).intValue() != 0; ++i) {
         Thread.sleep(50);
      }

      canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
      Thread.sleep(100);
   }

   /** Chooses a command on the screen showing, as its soft key would, once it shows (3 s at most). */
   public static void command(String label) throws Exception {
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      for(int tries = 0; tries < 60; ++tries) {
         Displayable current = display().getCurrent();
         Vector commands = (Vector)getCommands.invoke(current);
         for(int i = 0; i < commands.size(); ++i) {
            Command command = (Command)commands.elementAt(i);
            if(command.getLabel().equals(label)) {
               display().commandAction(command, current);
               Thread.sleep(200);
               return;
            }
         }

         Thread.sleep(50);
      }

      Assert.fail("no command " + label);
   }

   public static Object get(String className, String name) {
      try {
         return field(className, name).get(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public static void set(String className, String name, Object value) {
      try {
         field(className, name).set(null, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private static Field field(String className, String name) throws Exception {
      Field field = loader.loadClass(className).getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   /** An int field of GameEngine. */
   public static int value(String name) {
      return ((Integer)get("GameEngine", name)).intValue();
   }

   public static int state() {
      return ((byte[])get("GameCanvas", "stateHistory"))[0];
   }

   /** Asserts the state, once it is reached or 3 seconds have passed. */
   public static void assertState(int expected) throws Exception {
      for(int i = 0; i < 60 && state() != expected; ++i) {
         Thread.sleep(50);
      }

      Assert.assertEquals(expected, state());
   }

   /** The colour of one pixel of the canvas buffer, as 0xRRGGBB. */
   public static int pixel(int x, int y) throws Exception {
      int[] rgb = new int[1];
      ((Image)get("GameCanvas", "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   /** From the title screen through the menu's first item into a new game. */
   public static void newGame() throws Exception {
      key(-20);
      key(-20);
   }

   /** Freezes the game with pauseApp, runs the change, then resumes it with startApp. */
   public static void whilePaused(Runnable change) throws Exception {
      MIDletBridge.getMIDletAccess().pauseApp();
      Thread.sleep(150);
      change.run();
      MIDletBridge.getMIDletAccess().startApp();
      Thread.sleep(300);
   }
}
