/*
 * Keeps a shared cache of 33 images loaded by index from fixed resource paths, with a byte
 * reference count per image. It also provides a centre-distance rectangle test, and draws numbers
 * by clipping cells out of a horizontal digit strip. Game progress persists in one record store:
 * loadGame opens, reads and closes it, and saveGame deletes it, recreates it and writes every
 * field in a fixed order that readStore walks by record id. Failures are printed and swallowed, so
 * callers cannot tell whether a load or save succeeded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameResources {
   /**
    * These are three parallel arrays that share one index: a path, its loaded image (or null), and
    * its reference count.
    */
   public static final String[] imagePaths;
   public static final Image[] images;
   public static final byte[] refCounts;
   /**
    * The open, read, write and close helpers all share this field. If openStore fails, the field
    * keeps its previous value, and the next use throws inside a catch block.
    */
   public static RecordStore recordStore = null;
   

   /**
    * A reference is added only when the image is not already in memory. Calling this again while
    * the image is loaded changes nothing and returns false.
    */
   public static boolean loadImageOnce(byte imageId) {
      if(images[imageId] == null) {
         acquireImage(imageId);
         return true;
      } else {
         return false;
      }
   }

   public static Image getImage(byte imageId) {
      return images[imageId];
   }

   /**
    * The count rises even when createImage throws, so a failed load still counts as one reference
    * while its slot stays null.
    */
   public static final void acquireImage(int index) {
      try {
         if(images[index] == null) {
            images[index] = Image.createImage(imagePaths[index]);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      // The count is a byte, so after 127 acquires it wraps to -128.
      refCounts[index] = (byte)(refCounts[index] + 1);
   }

   /**
    * The image is dropped when the count reaches zero or below. For example, at count 0 a release
    * gives -1 and nulls the slot; the next acquire reloads the image and brings the count back to
    * 0, not 1.
    */
   public static final void releaseImage(int index) {
      refCounts[index] = (byte)(refCounts[index] - 1);
      if(refCounts[index] <= 0) {
         images[index] = null;
         System.gc();
      }
   }

   /**
    * The rectangles overlap when the distance between centres is no more than the sum of
    * half-sizes on both axes. For example, (0,0,10,10) and (10,0,10,10) have centres 10 apart
    * against 5+5, so touching edges count as overlapping. Integer halves round odd sizes down, so
    * a width of 5 counts as 2.
    */
   public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return Math.abs(x1 + w1 / 2 - x2 - w2 / 2) <= w1 / 2 + w2 / 2 && Math.abs(y1 + h1 / 2 - y2 - h2 / 2) <= h1 / 2 + h2 / 2;
   }

   // Maps characters to digit atlas cells: '1'..'9' -> 0..8, '-' -> 10, anything else -> 9
   private static byte[] parseDigits(String digitStr) {
      // '0' falls into the default case along with any non-digit, so it shares cell 9 with them.
      byte[] digits = new byte[digitStr.length()];

      for(int i = 0; i < digits.length; ++i) {
         switch(digitStr.charAt(i)) {
         case '-':
            digits[i] = 10;
            break;
         case '1':
            digits[i] = 0;
            break;
         case '2':
            digits[i] = 1;
            break;
         case '3':
            digits[i] = 2;
            break;
         case '4':
            digits[i] = 3;
            break;
         case '5':
            digits[i] = 4;
            break;
         case '6':
            digits[i] = 5;
            break;
         case '7':
            digits[i] = 6;
            break;
         case '8':
            digits[i] = 7;
            break;
         case '9':
            digits[i] = 8;
            break;
         default:
            digits[i] = 9;
         }
      }

      return digits;
   }

   /**
    * Each digit clips to one cell at x and shifts the whole atlas left by its cell index times the
    * width. For example, '3' is cell 2, so with width 8 the atlas is drawn at x-16 and atlas
    * pixels 16 to 23 show through. The last clip stays set afterwards.
    */
   public static final void drawDigits(Image atlas, Graphics g, String digitStr, int x, int y, int digitWidth, int digitHeight) {
      byte[] digits = parseDigits(digitStr);

      for(int i = 0; i < digits.length; ++i) {
         g.setClip(x, y, digitWidth, digitHeight);
         g.drawImage(atlas, x - digits[i] * digitWidth, y, 0);
         x += digitWidth;
      }

   }

   /**
    * The number is right-aligned in totalDigits cells. For example, "42" with 5 cells moves 3
    * cells first, drawing cell 9 in each only when padWithZeros is true. If the string has
    * totalDigits or more characters, nothing is padded and it extends right from x.
    */
   public static final void drawDigitsPadded(Image atlas, Graphics g, String digitStr, int x, int y, int digitWidth, int digitHeight, int totalDigits, boolean padWithZeros) {
      byte[] digits = parseDigits(digitStr);

      int i;
      for(i = 0; i < totalDigits - digits.length; ++i) {
         if(padWithZeros) {
            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(atlas, x - 9 * digitWidth, y, 0);
         }

         x += digitWidth;
      }

      for(i = 0; i < digits.length; ++i) {
         g.setClip(x, y, digitWidth, digitHeight);
         g.drawImage(atlas, x - digits[i] * digitWidth, y, 0);
         x += digitWidth;
      }

   }

   public static void loadGame() {
      openStore();
      readStore();
      closeStore();
   }

   /**
    * writeStore opens and closes the store itself, so no openStore call is needed here.
    */
   public static void saveGame() {
      writeStore();
   }

   /**
    * true creates the store when it is missing, so a first run gets an empty store and readStore
    * falls into its zero-record branch.
    */
   private static void openStore() {
      try {
         recordStore = RecordStore.openRecordStore("rwuGirl", true);
      } catch (Exception e) {
         System.out.println("openRMS: " + e);
      }
   }

   private static void closeStore() {
      try {
         recordStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println("closeRMS: " + e);
      }
   }

   /**
    * The store is deleted only when the device lists at least one store. If the named one does not
    * exist, the exception is printed.
    */
   private static void deleteStore() {
      if(RecordStore.listRecordStores() != null) {
         try {
            RecordStore.deleteRecordStore("rwuGirl");
         } catch (Exception e) {
            System.out.println("deleteRMS: " + e);
         }
      }
   }

   /**
    * The store is deleted and recreated so record ids start again at 1. readStore depends on this
    * exact order: best level, games played, scores, names, progress flag, then the optional resume
    * block.
    */
   private static void writeStore() {
      deleteStore();
      openStore();

      try {
         // 写入基本参数
         recordStore.addRecord(GameEngine.bestLevelRecord, 0, GameEngine.bestLevelRecord.length);
         recordStore.addRecord(GameEngine.gamesPlayedRecord, 0, GameEngine.gamesPlayedRecord.length);

         int i;
         byte[] data;
         for(i = 0; i < GameEngine.highScores.length; ++i) {
            // Scores are stored as decimal text. They are read back through a 12-byte buffer, so
            // each must fit in 12 characters. A longer record makes getRecord throw and ends the
            // load.
            data = String.valueOf(GameEngine.highScores[i]).getBytes();
            recordStore.addRecord(data, 0, data.length);
         }

         for(i = 0; i < GameEngine.highScores.length; ++i) {
            // A default name is written for null entries so that each score always has a name
            // record and the fixed record ids stay aligned.
            if(GameEngine.highScoreNames[i] == null) {
               data = GameEngine.defaultName.getBytes();
               recordStore.addRecord(data, 0, data.length);
            } else {
               // Names go back through the same 12-byte buffer, which holds the form's 4
               // characters at up to 3 bytes each.
               data = GameEngine.highScoreNames[i].getBytes();
               recordStore.addRecord(data, 0, data.length);
            }
         }

         // The flag record is always written, as 0 or 1, and the resume block follows only when it
         // is 1. This matches the branch in readStore.
         data = new byte[1];
         if(GameEngine.gameInProgress) {
            data[0] = 1;
         }

         recordStore.addRecord(data, 0, data.length);
         if(GameEngine.gameInProgress) {
            data = String.valueOf(GameEngine.savedLevel).getBytes();
            recordStore.addRecord(data, 0, data.length);
            data = String.valueOf(GameEngine.savedMoney).getBytes();
            recordStore.addRecord(data, 0, data.length);
            data = String.valueOf(GameEngine.savedSeconds).getBytes();
            recordStore.addRecord(data, 0, data.length);
            data = String.valueOf(GameEngine.savedGirlX).getBytes();
            recordStore.addRecord(data, 0, data.length);
            data = String.valueOf(GameEngine.savedCaught).getBytes();
            recordStore.addRecord(data, 0, data.length);
            data = String.valueOf(GameEngine.savedMissed).getBytes();
            recordStore.addRecord(data, 0, data.length);
            recordStore.addRecord(GameEngine.savedItemKinds, 0, GameEngine.savedItemKinds.length);
            data = new byte[1];
            if(GameEngine.savedFacingLeft) {
               data[0] = 1;
            }

            recordStore.addRecord(data, 0, data.length);
         }

         // An exception part-way leaves a store holding only the records added so far. It is still
         // closed below, and a later readStore stops at the first missing id.
         System.gc();
      } catch (Exception e) {
         System.out.println("writeRMS is err");
      }

      closeStore();
   }

   private static void readStore() {
      // Every text field is read through this 12-byte buffer. Record ids start at 1 because
      // writeStore recreates the store before adding records.
      byte[] buffer = new byte[12];
      int recordId = 1;

      try {
         int i;
         for(i = 0; i < buffer.length; ++i) {
            buffer[i] = 0;
         }

         // On an empty store, only the names are set. Scores, best level and the resume fields
         // keep their current values.
         if(recordStore.getNumRecords() <= 0) {
            for(i = 0; i < GameEngine.highScores.length; ++i) {
               GameEngine.highScoreNames[i] = GameEngine.defaultName;
            }

            return;
         }

         recordStore.getRecord(recordId++, GameEngine.bestLevelRecord, 0);
         recordStore.getRecord(recordId++, GameEngine.gamesPlayedRecord, 0);

         int len;
         String valueStr;
         for(i = 0; i < GameEngine.highScores.length; ++i) {
            for(int j = 0; j < buffer.length; ++j) {
               buffer[j] = 0;
            }

            // Only the returned length is turned into text, so bytes left in the buffer from
            // earlier reads are never parsed. Text that is not a number throws, which ends the
            // load here.
            len = recordStore.getRecord(recordId++, buffer, 0);
            valueStr = new String(buffer, 0, len);
            GameEngine.highScores[i] = Integer.parseInt(valueStr);
         }

         for(i = 0; i < GameEngine.highScores.length; ++i) {
            System.out.println(recordId);

            int j;
            for(j = 0; j < buffer.length; ++j) {
               buffer[j] = 0;
            }

            len = recordStore.getRecord(recordId++, buffer, 0);
            valueStr = new String(buffer, 0, len);
            GameEngine.highScoreNames[i] = valueStr;
         }

         byte[] flag = new byte[1];
         recordStore.getRecord(recordId++, flag, 0);
         // resumeAvailable is only ever set to true here and is never cleared in this method, so a
         // flag of 0 leaves any earlier true value as it was.
         if(flag[0] > 0) {
            GameEngine.resumeAvailable = true;

            int j;
            for(j = 0; j < buffer.length; ++j) {
               buffer[j] = 0;
            }

            len = recordStore.getRecord(recordId++, buffer, 0);
            valueStr = new String(buffer, 0, len);
            GameEngine.savedLevel = Integer.parseInt(valueStr);

            for(j = 0; j < buffer.length; ++j) {
               buffer[j] = 0;
            }

            len = recordStore.getRecord(recordId++, buffer, 0);
            valueStr = new String(buffer, 0, len);
            GameEngine.savedMoney = Integer.parseInt(valueStr);

            for(j = 0; j < buffer.length; ++j) {
               buffer[j] = 0;
            }

            len = recordStore.getRecord(recordId++, buffer, 0);
            valueStr = new String(buffer, 0, len);
            GameEngine.savedSeconds = Integer.parseInt(valueStr);

            for(j = 0; j < buffer.length; ++j) {
               buffer[j] = 0;
            }

            len = recordStore.getRecord(recordId++, buffer, 0);
            valueStr = new String(buffer, 0, len);
            GameEngine.savedGirlX = Integer.parseInt(valueStr);

            for(j = 0; j < buffer.length; ++j) {
               buffer[j] = 0;
            }

            len = recordStore.getRecord(recordId++, buffer, 0);
            valueStr = new String(buffer, 0, len);
            GameEngine.savedCaught = Integer.parseInt(valueStr);

            for(j = 0; j < buffer.length; ++j) {
               buffer[j] = 0;
            }

            len = recordStore.getRecord(recordId++, buffer, 0);
            valueStr = new String(buffer, 0, len);
            GameEngine.savedMissed = Integer.parseInt(valueStr);
            recordStore.getRecord(recordId++, GameEngine.savedItemKinds, 0);
            GameEngine.frameCounter = 0;

            byte[] facingFlag = new byte[1];
            // This last read uses recordId without advancing it, because no record follows.
            recordStore.getRecord(recordId, facingFlag, 0);
            if(facingFlag[0] > 0) {
               GameEngine.savedFacingLeft = true;
            } else {
               GameEngine.savedFacingLeft = false;
            }
         }
      } catch (Exception e) {
         // Any failure stops reading at that record. Fields read before it keep their new values,
         // and the rest keep their old ones.
         System.out.println("readRMS: " + e);
      }
   }

   static {
      // All three arrays get 33 entries, so valid image ids run from 0 to 32.
      imagePaths = new String[33];
      images = new Image[33];
      refCounts = new byte[33];
      imagePaths[0] = "/menubar.png";
      imagePaths[1] = "/menuselect.png";
      imagePaths[2] = "/gametool.png";
      imagePaths[3] = "/timefont.png";
      imagePaths[4] = "/numbercount.png";
      imagePaths[5] = "/numbertime.png";
      imagePaths[6] = "/shoe0.png";
      imagePaths[7] = "/shoe1.png";
      imagePaths[8] = "/shoe2.png";
      imagePaths[9] = "/shoe3.png";
      imagePaths[10] = "/shoe4.png";
      imagePaths[11] = "/shadow.png";
      imagePaths[12] = "/eff.png";
      imagePaths[13] = "/over.png";
      imagePaths[14] = "/girl0.png";
      imagePaths[15] = "/girl1.png";
      imagePaths[16] = "/girl2.png";
      imagePaths[17] = "/girl3.png";
      imagePaths[18] = "/girl4.png";
      imagePaths[19] = "/girl5.png";
      imagePaths[20] = "/girl6.png";
      imagePaths[21] = "/girl7.png";
      imagePaths[22] = "/command.png";
      imagePaths[23] = "/level.png";
      imagePaths[24] = "/levelfont.png";
      imagePaths[25] = "/help.png";
      imagePaths[26] = "/hight.png";
      imagePaths[27] = "/box.png";
      imagePaths[28] = "/right.png";
      imagePaths[29] = "/updown.png";
      imagePaths[30] = "/back.png";
      imagePaths[31] = "/money0.png";
      imagePaths[32] = "/money1.png";
   }
}
