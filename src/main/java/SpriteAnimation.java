/*
 * Loads a binary animation description from a resource stream: an image id, a table of part
 * rectangles, sequences of (duration, layout) frames, part layouts, and optional extra point
 * lists. The image is registered through GameResources.loadImageOnce and is drawn from
 * GameResources.images by part. playSequence or forceSequence selects a sequence. Each drawFrame
 * call then advances the frame by elapsed time and draws every part of the current layout by
 * clipping its rectangle out of the shared image.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
   public byte imageId = -1;
   /**
    * The index is [sequence][frame]. Element 0 is the frame's duration in timeUnit milliseconds
    * and element 1 is the index into partLayouts.
    */
   public byte[][][] frames;
   public byte currentSequence = 0;
   public byte currentFrame = 0;
   public long lastFrameTime = 0L;
   /**
    * Copied from GameEngine.frameTimeUnit once, when this class is initialized, so later changes
    * to that field do not reach it.
    */
   public static final long timeUnit;
   public boolean looping = false;
   public boolean finished = false;
   /**
    * drawFrame uses element 1 of a part as the clip width, element 0 as the clip height, and
    * elements 2 and 3 as the part's x and y inside the image.
    */
   public short[][] partBounds;
   public byte[] partImageIds;
   /**
    * Each layout entry has 7 shorts. drawFrame reads only element 2 (x offset), element 5 (y
    * offset) and element 6 (part id).
    */
   public short[][][] partLayouts;
   public byte coordMode = 0;
   public byte extraFlag = 0;
   public short[][] extraData;


   public SpriteAnimation(String resourcePath) {
      this.loadResource(resourcePath);
   }

   private void resetSequence(int sequence, boolean loop) {
      this.currentSequence = (byte)sequence;
      this.looping = loop;
      this.lastFrameTime = System.currentTimeMillis();
      this.finished = false;
      this.currentFrame = 0;
   }

   /**
    * Out-of-range sequences are ignored. Asking again for the current sequence does not restart it
    * or change its loop flag, so callers can repeat the request every frame.
    */
   public final void playSequence(int sequence, boolean loop) {
      if(sequence >= 0 && sequence < this.frames.length) {
         if(sequence != this.currentSequence) {
            this.resetSequence(sequence, loop);
         }
      }
   }

   /**
    * Always restarts from frame 0, even on the current sequence, and does not check the range.
    */
   public final void forceSequence(int sequence, boolean loop) {
      this.resetSequence(sequence, loop);
   }

   /**
    * A non-looping sequence stops on its last frame and sets finished. A looping one wraps to
    * frame 0.
    */
   private void advanceFrame() {
      ++this.currentFrame;
      if(this.currentFrame >= this.frames[this.currentSequence].length) {
         if(this.looping) {
            this.currentFrame = 0;
            this.finished = false;
         } else {
            this.currentFrame = (byte)(this.frames[this.currentSequence].length - 1);
            this.finished = true;
         }
      }

   }

   public final void drawFrame(Graphics graphics, int posX, int posY) {
      long currentTime = System.currentTimeMillis();
      // At most one frame advances per call. For example, a duration byte of 3 waits 3 * timeUnit
      // ms, and if drawing is slower than that the animation falls behind rather than skipping
      // frames.
      if(currentTime - this.lastFrameTime >= this.frames[this.currentSequence][this.currentFrame][0] * timeUnit) {
         this.advanceFrame();
         this.lastFrameTime = currentTime;
      }

      byte layoutId = this.frames[this.currentSequence][this.currentFrame][1];

      for(int partIdx = 0; partIdx < this.partLayouts[layoutId].length; ++partIdx) {
         short partId = this.partLayouts[layoutId][partIdx][6];
         short offsetX = this.partLayouts[layoutId][partIdx][2];
         short offsetY = this.partLayouts[layoutId][partIdx][5];
         // The clip is the part's size at its screen position. The image is drawn shifted back by
         // the part's source x and y, so only that part shows. The last clip stays set afterwards.
         graphics.setClip(posX + offsetX, posY + offsetY, this.partBounds[partId][1], this.partBounds[partId][0]);
         graphics.drawImage(GameResources.images[this.partImageIds[partId]], posX + offsetX - this.partBounds[partId][2], posY + offsetY - this.partBounds[partId][3], 0);
      }

   }

   private void loadResource(String path) {
      // The path is resolved through the String class, so it must be absolute. A missing resource
      // returns null and leaves every array null.
      this.readData("a".getClass().getResourceAsStream(path));
   }

   private void readData(InputStream inputStream) {
      if(inputStream == null) {
         return;
      }
      try {
         DataInputStream dataStream = new DataInputStream(inputStream);
         this.imageId = dataStream.readByte();
         // The image gains a reference only if it is not already loaded, so several animations
         // sharing one image add a single reference between them.
         GameResources.loadImageOnce(this.imageId);
         this.extraFlag = dataStream.readByte();
         // part count is stored as an unsigned byte
         int count = dataStream.readByte();
         if(count < 0) {
            count += 256;
         }

         this.partBounds = new short[count][4];
         this.partImageIds = new byte[this.partBounds.length];

         int i;
         int j;
         for(i = 0; i < this.partBounds.length; ++i) {
            for(j = 0; j < 4; ++j) {
               this.partBounds[i][j] = dataStream.readShort();
            }

            this.partImageIds[i] = this.imageId;
         }

         // Sequence, frame and layout counts are read as signed bytes. A value of 128 or more
         // turns negative and throws, which is caught below.
         this.frames = new byte[dataStream.readByte()][][];

         for(i = 0; i < this.frames.length; ++i) {
            this.frames[i] = new byte[dataStream.readByte()][2];

            for(j = 0; j < this.frames[i].length; ++j) {
               this.frames[i][j][0] = dataStream.readByte();
               this.frames[i][j][1] = dataStream.readByte();
            }
         }

         this.partLayouts = new short[dataStream.readByte()][][];

         for(i = 0; i < this.partLayouts.length; ++i) {
            this.partLayouts[i] = new short[dataStream.readByte()][];

            for(j = 0; j < this.partLayouts[i].length; ++j) {
               this.partLayouts[i][j] = new short[7];

               for(int k = 0; k < 7; ++k) {
                  this.partLayouts[i][j][k] = dataStream.readShort();
               }
            }
         }

         if(this.extraFlag > 0) {
            // Mode 1 reads one (x, y) pair per entry, and mode 0 reads a length-prefixed list.
            // Every value is stored minus one, so a stored 1 becomes 0. Any other mode leaves the
            // rows null.
            this.extraData = new short[dataStream.readByte()][];
            this.coordMode = dataStream.readByte();

            for(i = 0; i < this.extraData.length; ++i) {
               if(this.coordMode == 1) {
                  this.extraData[i] = new short[2];
                  this.extraData[i][0] = dataStream.readShort();
                  this.extraData[i][1] = dataStream.readShort();
                  --this.extraData[i][0];
                  --this.extraData[i][1];
               }

               if(this.coordMode == 0) {
                  this.extraData[i] = new short[dataStream.readByte()];

                  for(j = 0; j < this.extraData[i].length; ++j) {
                     this.extraData[i][j] = dataStream.readShort();
                     --this.extraData[i][j];
                  }
               }
            }
         }

         // The stream is closed only when parsing succeeds. The catch path leaves it open.
         inputStream.close();
      } catch (Exception e) {
         System.out.println("read err");
         e.printStackTrace();
      }
   }

   static {
      timeUnit = GameEngine.frameTimeUnit;
   }
}
