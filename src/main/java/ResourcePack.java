import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Loads one image through the given MIDlet's class and holds it for the engine. A missing or
 * unreadable resource leaves image null.
 */
public final class ResourcePack {
   public Image image = null;

   public ResourcePack(MIDlet midlet, String path) {
      try {
         this.image = Image.createImage(midlet.getClass().getResourceAsStream(path));
      } catch (Exception e) {
         System.out.println("ResourcePack: " + e);
      }
   }
}
