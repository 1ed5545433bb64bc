/*
 * Implements the game's screen as a full-screen Canvas that shows a fixed 240x304 off-screen
 * image, records key input as bits in a shared static keyState, and keeps a two-slot state history
 * with slot 0 current and slot 1 previous. The static initializer creates the buffer, font and
 * history before the constructor runs. The constructor loads a resource pack, sets the state, and
 * only then starts a thread running GameEngine on this canvas. Drawing goes into bufferGraphics
 * elsewhere, and paint only copies the buffer to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
   /**
    * These fix the size of the off-screen buffer and the centre point derived from it. canvasWidth
    * and canvasHeight hold the real canvas size separately.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 304;
   public static int centerX;
   public static int centerY;
   /**
    * Slot 0 is the current state and slot 1 the one before it. Only pushState, popState and direct
    * writes change it.
    */
   public static byte[] stateHistory;
   public static int canvasWidth;
   public static int canvasHeight;
   public static Image buffer;
   public static Graphics bufferGraphics;
   public static Font font;
   public static int keyState;
   public static ResourcePack gameSprite;


   public GameCanvas() {
      gameSprite = new ResourcePack(appMIDlet.midlet, "/game.png");
      // Writing 5 and then pushing 5 leaves both slots at 5, so a popState before any other push
      // keeps the state at 5.
      stateHistory[0] = 5;
      pushState((byte)5);
      this.setFullScreenMode(true);
      // bufferGraphics and font already exist here because the static initializer runs before any
      // constructor.
      bufferGraphics.setFont(font);
      // The canvas size is stored before the engine thread starts, so the engine never sees the
      // zero values from the static initializer.
      canvasWidth = this.getWidth();
      canvasHeight = this.getHeight();
      (new Thread(new GameEngine(this))).start();
   }

   /**
    * The clip is reset to the whole buffer first because the digit and sprite drawing code leaves
    * a small clip set on the shared Graphics.
    */
   public static void fillScreen(Graphics graphics, int color) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public final void paint(Graphics graphics) {
      // Anchor 0 places the buffer's top-left corner at the canvas origin.
      graphics.drawImage(buffer, 0, 0, 0);
   }

   // Sets bits in keyState: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 soft keys
   public final void keyPressed(int keyCode) {
      // Raw key codes are matched first, with both signs accepted. Any code not listed falls back
      // to the device's game action mapping. The pound key writes slot 0 directly instead of
      // calling pushState, so slot 1 keeps whatever it held. 0, 1 and star return early, so they
      // can never reach the game-action fallback.
      switch(keyCode) {
      case -22:
      case 22:
      case KEY_NUM3:
         keyState |= 64;
         break;
      case -21:
      case 21:
         keyState |= 32;
         break;
      case -20:
      case 20:
      case KEY_NUM5:
         keyState |= 16;
         break;
      case -6:
      case 6:
      case KEY_NUM8:
         keyState |= 2;
         break;
      case -5:
      case 5:
      case KEY_NUM6:
         keyState |= 8;
         break;
      case -2:
      case 2:
      case KEY_NUM4:
         keyState |= 4;
         break;
      case -1:
      case 1:
      case KEY_NUM2:
         keyState |= 1;
         break;
      case KEY_POUND:
         stateHistory[0] = 3;
         return;
      case KEY_NUM0:
         return;
      case KEY_NUM1:
         return;
      case KEY_STAR:
         return;
      default:
         switch(this.getGameAction(keyCode)) {
         case UP:
            keyState |= 1;
            break;
         case LEFT:
            keyState |= 4;
            break;
         case 3:
         case 4:
         case 7:
         default:
            return;
         case RIGHT:
            keyState |= 8;
            break;
         case DOWN:
            keyState |= 2;
            break;
         case FIRE:
            keyState |= 16;
         }
      }

   }

   /**
    * Each mask is the complement of the bit set in keyPressed. For example, -17 is ~16, so
    * keyState 80 (16+64) becomes 64. Pound, 0, 1 and star have no case here, so they go through
    * the game-action fallback.
    */
   public final void keyReleased(int keyCode) {
      switch(keyCode) {
      case -22:
      case 22:
      case KEY_NUM3:
         keyState &= -65;
         break;
      case -21:
      case 21:
         keyState &= -33;
         break;
      case -20:
      case 20:
      case KEY_NUM5:
         keyState &= -17;
         break;
      case -6:
      case 6:
      case KEY_NUM8:
         keyState &= -3;
         break;
      case -5:
      case 5:
      case KEY_NUM6:
         keyState &= -9;
         break;
      case -2:
      case 2:
      case KEY_NUM4:
         keyState &= -5;
         break;
      case -1:
      case 1:
      case KEY_NUM2:
         keyState &= -2;
         break;
      default:
         switch(this.getGameAction(keyCode)) {
         case UP:
            keyState &= -2;
            break;
         case LEFT:
            keyState &= -5;
            break;
         case 3:
         case 4:
         case 7:
         default:
            break;
         case RIGHT:
            keyState &= -9;
            break;
         case DOWN:
            keyState &= -3;
            break;
         case FIRE:
            keyState &= -17;
         }
      }

   }

   /**
    * Every bit in mask must be held. For example, mask 5 (up+left) is true only while both keys
    * are held, and mask 0 is always true.
    */
   public static boolean isKeyHeld(int mask) {
     return (keyState & mask) == mask;
   }

   public static void clearKeys() {
      keyState = 0;
   }

   /**
    * Only one earlier state survives. For example, pushing 7 onto [5,5] gives [7,5], and pushing 9
    * then gives [9,7], which loses the 5.
    */
   public static void pushState(byte newState) {
      stateHistory[1] = stateHistory[0];
      stateHistory[0] = newState;
   }

   /**
    * Slot 1 is left unchanged, so a second pop without a push in between returns the same state
    * again.
    */
   public static void popState() {
      stateHistory[0] = stateHistory[1];
   }

   static {
      // Runs once when the class loads, before any instance exists, so every static field here is
      // ready when the constructor and the engine thread use it.
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      canvasWidth = 0;
      canvasHeight = 0;
      buffer = Image.createImage(screenWidth, screenHeight);
      bufferGraphics = buffer.getGraphics();
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      stateHistory = new byte[2];
      keyState = 0;
   }
}
