import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteAnimationTest {
   static Object girl;
   static Graphics graphics;

   @BeforeClass
   public static void loadTheGirl() throws Exception {
      Phone.start(false);
      // Loaded by the MIDlet's class loader, as the engine loads it.
      girl = Phone.loader.loadClass("SpriteAnimation").getConstructor(String.class).newInstance("/girl.dat");
      graphics = (Graphics)Phone.get("GameCanvas", "bufferGraphics");
   }

   static Object field(String name) throws Exception {
      return girl.getClass().getField(name).get(girl);
   }

   static void force(int sequence, boolean loop) throws Exception {
      girl.getClass().getMethod("forceSequence", int.class, boolean.class).invoke(girl, sequence, loop);
   }

   // Draws once after the given time has passed since the last frame change.
   static void drawAfter(long millis) throws Exception {
      Field last = girl.getClass().getField("lastFrameTime");
      last.setLong(girl, System.currentTimeMillis() - millis);
      girl.getClass().getMethod("drawFrame", Graphics.class, int.class, int.class).invoke(girl, graphics, 100, 236);
   }

   @Test
   public void walkLoopsThroughItsFramesInTime() throws Exception {
      assertEquals((byte)14, field("imageId"));
      assertEquals(4, ((byte[][][])field("frames")).length);
      force(1, true);
      // Three time units of 50 ms a frame.
      drawAfter(100);
      assertEquals((byte)0, field("currentFrame"));
      drawAfter(150);
      assertEquals((byte)1, field("currentFrame"));
      drawAfter(150);
      assertEquals((byte)0, field("currentFrame"));
      assertFalse((Boolean)field("finished"));
   }

   @Test
   public void sequenceRules() throws Exception {
      // Played once, it stops on its last frame.
      force(3, false);
      drawAfter(150);
      drawAfter(150);
      assertEquals((byte)1, field("currentFrame"));
      assertTrue((Boolean)field("finished"));
      // The current sequence and sequences out of range don't restart it.
      girl.getClass().getMethod("playSequence", int.class, boolean.class).invoke(girl, 3, true);
      girl.getClass().getMethod("playSequence", int.class, boolean.class).invoke(girl, 4, true);
      assertEquals((byte)3, field("currentSequence"));
      assertEquals((byte)1, field("currentFrame"));
      girl.getClass().getMethod("playSequence", int.class, boolean.class).invoke(girl, 2, true);
      assertEquals((byte)0, field("currentFrame"));
   }
}
