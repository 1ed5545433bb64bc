/*
 * Runs the game loop on its own thread, sharing all game data through static fields that
 * GameCanvas, GameResources and the MIDlet also read and write. Each pass reads the current state,
 * swaps screen images when that state has changed, clears the back buffer, draws the screen and
 * repaints, then sleeps frameTimeUnit milliseconds. Screens other than play take one key and clear
 * it, while play reads held keys. 退出 copies a live game into the saved fields before
 * GameResources.saveGame writes them, and 继续游戏 copies them back when no game is live.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game thread. Each frame it handles the state in GameCanvas.stateHistory[0], draws into
 * GameCanvas.bufferGraphics and repaints the canvas. States: 2 paused, 3 menu, 5 title, 6 play,
 * 7 game over, 8 rich list, 9 help, 15 name form. The girl catches falling shoes and money, and a
 * level is passed when more items are caught than missed in 60 seconds.
 */
public final class GameEngine implements Runnable {
   /**
    * Milliseconds slept per frame, and also the clock's divisor: at 50, play takes a second off
    * after 1000 / 50 = 20 frames.
    */
   public static int frameTimeUnit = 50;
   public static final String defaultName = "无名";
   public static int[] highScores = new int[5];
   public static String[] highScoreNames = new String[5];
   /**
    * Rank of the entry endGame last wrote under defaultName; set only when the money places on the
    * list.
    */
   public static int nameEntryIndex = 0;
   // [0] is the highest level reached.
   public static byte[] bestLevelRecord = new byte[1];
   // [0] counts the games played.
   public static byte[] gamesPlayedRecord = new byte[1];
   /**
    * Set by startGame and cleared by endGame; 继续游戏 restores the saved game only when this is
    * false, and 退出 saves only when it is true.
    */
   public static boolean gameInProgress = false;
   /**
    * Cleared by endGame; together with gameInProgress it decides whether the menu lists 继续游戏.
    */
   public static boolean resumeAvailable = false;
   // The game that 退出 saves and 继续游戏 restores.
   public static int savedLevel = 0;
   public static int savedMoney = 0;
   public static int savedSeconds = 0;
   public static int savedGirlX = 0;
   public static int savedCaught = 0;
   public static int savedMissed = 0;
   public static byte[] savedItemKinds = new byte[5];
   public static boolean savedFacingLeft = false;
   // Frames counted towards the next second of the clock.
   public static int frameCounter = 0;

   // The live game.
   public static int level = 1;
   public static int money = 0;
   public static int seconds = 60;
   /**
    * Left edge of the girl's 40-wide box, kept between 0 and screenWidth - 40 by play.
    */
   public static int girlX = 100;
   public static boolean facingLeft = false;
   public static int caught = 0;
   public static int missed = 0;
   /**
    * Each kind is an index into itemWorth and itemImages, drawn from random.nextInt(7), so 0 to 6.
    */
   public static byte[] itemKinds = new byte[5];
   public static int[] itemX = new int[5];
   public static int[] itemY = new int[5];
   public static int effectX = 0;
   public static int effectY = 0;
   /**
    * Frames left to show the catch effect: a catch sets it to 6, and each frame that draws the
    * effect takes one off.
    */
   public static int effectFrames = 0;
   /**
    * Indexes the listed items, not menuItems, so the same value can mean different entries when
    * 继续游戏 is hidden.
    */
   public static int menuIndex = 0;

   /**
    * Top of the girl's 40x60 catch box; items are tested against this box.
    */
   public static final int girlY = 236;
   private static final String[] menuItems = new String[]{"开始游戏", "继续游戏", "富豪榜", "帮助", "退出"};
   private static final String[] helpLines = new String[]{"左右键: 移动女孩", "接住鞋子和钱可得分", "每关60秒, 接住的比漏掉的多", "才能过关", "#键: 回到菜单", "按任意键返回"};
   // Item kinds 0-4 are shoe0-4.png, 5 and 6 are money0-1.png.
   private static final int[] itemWorth = new int[]{10, 20, 30, 40, 50, 100, 200};
   /**
    * Image id for each item kind, in the same order as itemWorth.
    */
   private static final byte[] itemImages = new byte[]{6, 7, 8, 9, 10, 31, 32};
   // The image ids each screen acquires on entry and releases on leaving, indexed by state.
   private static final byte[][] screenImages = new byte[][]{{}, {}, {}, {30, 0, 1}, {}, {}, {11, 6, 7, 8, 9, 10, 31, 32, 12, 2, 3, 5, 4, 23, 24}, {13, 4}, {26, 4}, {25}};

   private GameCanvas canvas;
   private Random random = new Random();
   private SpriteAnimation girl;
   /**
    * Starts at 0, whose row is empty, so the first change of state releases nothing.
    */
   private int shownState = 0;
   private boolean running = true;

   public GameEngine(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public void run() {
      // Reading the store before the first frame lets the menu and the rich list see the saved
      // scores and game.
      GameResources.loadGame();
      this.girl = new SpriteAnimation("/girl.dat");

      while(this.running) {
         byte state = GameCanvas.stateHistory[0];
         // Paused (2) and the name form (15) leave everything as it is.
         if(state != 2 && state != 15) {
            // The old screen's images are released before the new screen's are acquired; recording
            // shownState afterwards makes this run once per change.
            if(state != this.shownState) {
               swapImages(this.shownState, false);
               swapImages(state, true);
               this.shownState = state;
            }

            Graphics g = GameCanvas.bufferGraphics;
            // The whole buffer is cleared each frame, so every screen must draw all it shows.
            GameCanvas.fillScreen(g, 0);
            g.setColor(0xFFFFFF);
            switch(state) {
            case 3:
               this.menu(g);
               break;
            case 5:
               // The title draws the canvas's own sprite instead of an id from screenImages.
               g.drawImage(GameCanvas.gameSprite.image, 0, 0, 0);
               g.drawString("按任意键开始", GameCanvas.centerX, 270, Graphics.HCENTER | Graphics.TOP);
               if(takeKey() != 0) {
                  GameCanvas.pushState((byte)3);
               }
               break;
            case 6:
               this.play(g);
               break;
            case 7:
               g.drawImage(GameResources.getImage((byte)13), GameCanvas.centerX, 80, Graphics.HCENTER | Graphics.TOP);
               GameResources.drawDigits(GameResources.getImage((byte)4), g, String.valueOf(money), 85, 170, 10, 14);
               if(takeKey() != 0) {
                  // Any key on the game-over screen records the result and moves on.
                  endGame();
               }
               break;
            case 8:
               this.richList(g);
               break;
            case 9:
               g.drawImage(GameResources.getImage((byte)25), 0, 0, 0);
               for(int i = 0; i < helpLines.length; ++i) {
                  // Lines are 36 pixels apart from y = 60, so the sixth line sits at 240.
                  g.drawString(helpLines[i], 20, 60 + i * 36, 0);
               }

               if(takeKey() != 0) {
                  GameCanvas.pushState((byte)3);
               }
            }

            // Paused and name-form passes skip this, leaving the last drawn frame on screen.
            this.canvas.repaint();
         }

         try {
            // The thread sleeps on every pass, paused or not, so waiting states don't spin.
            Thread.sleep(frameTimeUnit);
         } catch (InterruptedException e) {
         }
      }

   }

   /**
    * Loads (acquire true) or releases every image id listed for the given state.
    */
   private static void swapImages(int state, boolean acquire) {
      for(int i = 0; i < screenImages[state].length; ++i) {
         if(acquire) {
            GameResources.acquireImage(screenImages[state][i]);
         } else {
            GameResources.releaseImage(screenImages[state][i]);
         }
      }

   }

   // A screen takes one key, then the keys are cleared.
   private static int takeKey() {
      // Any set bit counts as a key; clearing only when one is set leaves an empty state
      // untouched.
      int key = GameCanvas.keyState;
      if(key != 0) {
         GameCanvas.clearKeys();
      }

      return key;
   }

   private void menu(Graphics g) {
      // With no game to resume, shown becomes {0, 2, 3, 4} and count is 4, so menuIndex 1 points
      // at 富豪榜.
      int[] shown = new int[menuItems.length];
      int count = 0;

      int i;
      for(i = 0; i < menuItems.length; ++i) {
         // 继续游戏 is offered only while there is a game to go back to.
         if(i != 1 || gameInProgress || resumeAvailable) {
            shown[count++] = i;
         }
      }

      // When 继续游戏 has just disappeared, an index past the shorter list goes back to the first
      // item.
      if(menuIndex >= count) {
         menuIndex = 0;
      }

      g.drawImage(GameResources.getImage((byte)30), 0, 0, 0);
      for(i = 0; i < count; ++i) {
         int y = 60 + i * 40;
         g.drawImage(GameResources.getImage((byte)0), GameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP);
         if(i == menuIndex) {
            g.drawImage(GameResources.getImage((byte)1), GameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP);
         }

         g.drawString(menuItems[shown[i]], GameCanvas.centerX, y + 2, Graphics.HCENTER | Graphics.TOP);
      }

      int key = takeKey();
      // Bit 1 moves up with wrap-around: from 0 with count 5, (0 + 5 - 1) % 5 = 4 selects 退出;
      // adding count first keeps the value non-negative. Bit 2 moves down, and bit 16 or 32
      // chooses.
      if((key & 1) != 0) {
         menuIndex = (menuIndex + count - 1) % count;
      } else if((key & 2) != 0) {
         menuIndex = (menuIndex + 1) % count;
      } else if((key & 48) != 0) {
         // shown maps the listed position back to its fixed menuItems index, so choose always sees
         // 0 to 4.
         this.choose(shown[menuIndex]);
      }

   }

   private void choose(int item) {
      int i;
      switch(item) {
      case 0:
         level = 1;
         money = 0;
         seconds = 60;
         girlX = 100;
         facingLeft = false;
         caught = 0;
         missed = 0;
         for(i = 0; i < itemKinds.length; ++i) {
            // A new game gets fresh random kinds; positions are set by startGame.
            itemKinds[i] = (byte)this.random.nextInt(itemWorth.length);
         }

         this.startGame();
         GameCanvas.pushState((byte)6);
         break;
      case 1:
         // With no live game, the saved one is restored.
         if(!gameInProgress) {
            level = savedLevel;
            money = savedMoney;
            seconds = savedSeconds;
            girlX = savedGirlX;
            caught = savedCaught;
            missed = savedMissed;
            System.arraycopy(savedItemKinds, 0, itemKinds, 0, itemKinds.length);
            facingLeft = savedFacingLeft;
            // Only kinds are restored; startGame drops every item from the top again, so saved
            // positions are not needed.
            this.startGame();
         }

         // With a live game left through the # key, state 6 resumes it exactly as it was, with no
         // reset.
         GameCanvas.pushState((byte)6);
         break;
      case 2:
         GameCanvas.pushState((byte)8);
         break;
      case 3:
         GameCanvas.pushState((byte)9);
         break;
      default:
         // With no live game, the saved fields keep their earlier values and saveGame writes those
         // again.
         if(gameInProgress) {
            savedLevel = level;
            savedMoney = money;
            savedSeconds = seconds;
            savedGirlX = girlX;
            savedCaught = caught;
            savedMissed = missed;
            System.arraycopy(itemKinds, 0, savedItemKinds, 0, itemKinds.length);
            savedFacingLeft = facingLeft;
         }

         GameResources.saveGame();
         // Ends the run loop after this pass, before the MIDlet is destroyed.
         this.running = false;
         appMIDlet.midlet.notifyDestroyed();
      }

   }

   // The items start again at the top, one above the other.
   private void startGame() {
      for(int i = 0; i < itemKinds.length; ++i) {
         // Item i starts at -24 - i * 60, so item 0 is at -24 and item 4 at -264, and they enter
         // the screen one after another.
         this.dropItem(i, -24 - i * 60);
      }

      if(level > bestLevelRecord[0]) {
         bestLevelRecord[0] = (byte)level;
      }

      // Clearing frameCounter gives the first second its full 20 frames.
      frameCounter = 0;
      effectFrames = 0;
      gameInProgress = true;
   }

   private void dropItem(int index, int y) {
      // x runs from 0 to screenWidth - 25, keeping the 24-wide item inside the screen.
      itemX[index] = this.random.nextInt(GameCanvas.screenWidth - 24);
      itemY[index] = y;
   }

   private void play(Graphics g) {
      boolean walking = false;
      // Left wins when both are held; each frame moves 6 pixels, clamped at the edges.
      if(GameCanvas.isKeyHeld(4)) {
         facingLeft = true;
         walking = true;
         girlX = Math.max(0, girlX - 6);
      } else if(GameCanvas.isKeyHeld(8)) {
         facingLeft = false;
         walking = true;
         girlX = Math.min(GameCanvas.screenWidth - 40, girlX + 6);
      }

      // Sequences: 0 stand right, 1 walk right, 2 stand left, 3 walk left.
      this.girl.playSequence((facingLeft ? 2 : 0) + (walking ? 1 : 0), true);

      for(int i = 0; i < itemKinds.length; ++i) {
         // Items fall 2 + level pixels a frame: 3 on level 1, which is 60 pixels a second at 20
         // frames.
         itemY[i] += 2 + level;
         // A 24x24 item box touching the girl's box counts as caught before the bottom edge is
         // checked.
         if(GameResources.rectsOverlap(itemX[i], itemY[i], 24, 24, girlX, girlY, 40, 60)) {
            money += itemWorth[itemKinds[i]];
            ++caught;
            effectX = itemX[i];
            effectY = itemY[i];
            effectFrames = 6;
         } else if(itemY[i] > GameCanvas.screenHeight) {
            ++missed;
         } else {
            // An item still falling is drawn, and continue skips the respawn below.
            g.drawImage(GameResources.getImage(itemImages[itemKinds[i]]), itemX[i], itemY[i], 0);
            continue;
         }

         // A caught or missed item comes back as a new random kind just above the top.
         itemKinds[i] = (byte)this.random.nextInt(itemWorth.length);
         this.dropItem(i, -24);
      }

      g.drawImage(GameResources.getImage((byte)11), girlX, girlY + 56, 0);
      this.girl.drawFrame(g, girlX, girlY);
      // The clip is reset to the full screen before the effect and HUD are drawn.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(effectFrames > 0) {
         --effectFrames;
         g.drawImage(GameResources.getImage((byte)12), effectX, effectY, 0);
      }

      g.drawImage(GameResources.getImage((byte)2), 0, 0, 0);
      g.drawImage(GameResources.getImage((byte)3), 4, 5, 0);
      // Seconds are padded to 2 digits and money to 7.
      GameResources.drawDigitsPadded(GameResources.getImage((byte)5), g, String.valueOf(seconds), 36, 5, 10, 14, 2, true);
      GameResources.drawDigitsPadded(GameResources.getImage((byte)4), g, String.valueOf(money), 64, 5, 10, 14, 7, false);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.drawImage(GameResources.getImage((byte)23), 150, 5, 0);
      GameResources.drawDigits(GameResources.getImage((byte)24), g, String.valueOf(level), 184, 5, 10, 14);
      // Each second's worth of frames takes one second off the clock.
      if(++frameCounter >= 1000 / frameTimeUnit) {
         frameCounter = 0;
         if(--seconds <= 0) {
            // Passing needs strictly more catches: 5 caught and 5 missed ends the game. Money
            // carries over to the next level, but the counts start again.
            if(caught > missed) {
               ++level;
               seconds = 60;
               caught = 0;
               missed = 0;
               if(level > bestLevelRecord[0]) {
                  bestLevelRecord[0] = (byte)level;
               }
            } else {
               // gameInProgress stays true until the game-over screen takes a key and endGame
               // runs.
               GameCanvas.pushState((byte)7);
            }
         }
      }

   }

   // Ends the game. Money that beats an entry of the rich list goes in there under the default
   // name, and the name form opens over the rich list.
   private static void endGame() {
      gameInProgress = false;
      resumeAvailable = false;
      ++gamesPlayedRecord[0];
      int rank = 0;
      // rank ends at the first entry that money beats; a tie doesn't beat it. With scores {500,
      // 400, 300, 200, 100} and money 300, rank is 3; with money 50, rank is 5, the list length,
      // so nothing is inserted.
      while(rank < highScores.length && money <= highScores[rank]) {
         ++rank;
      }

      if(rank < highScores.length) {
         // Entries from rank down move one place lower, and the last entry is dropped.
         for(int i = highScores.length - 1; i > rank; --i) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
         }

         highScores[rank] = money;
         highScoreNames[rank] = defaultName;
         nameEntryIndex = rank;
      }

      // The list is stored at once, so the score is kept even if no name is ever entered.
      GameResources.saveGame();
      GameCanvas.pushState((byte)8);
      if(rank < highScores.length) {
         // The name form is pushed after the rich list, and run draws nothing while it shows; once
         // the form closes, the state goes back to 8.
         GameCanvas.pushState((byte)15);
         appMIDlet.midlet.showNameEntry();
      }

   }

   private void richList(Graphics g) {
      g.drawImage(GameResources.getImage((byte)26), 0, 0, 0);
      Image digits = GameResources.getImage((byte)4);
      for(int i = 0; i < highScores.length; ++i) {
         // Rows are 34 pixels apart from 56, so the fifth row sits at 192, above the two totals.
         int y = 56 + i * 34;
         g.drawString(highScoreNames[i], 30, y, 0);
         GameResources.drawDigits(digits, g, String.valueOf(highScores[i]), 130, y + 2, 10, 14);
         // The clip is reset after each row's digits before the next row is drawn.
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

      g.drawString("最高关数: " + bestLevelRecord[0], 30, 232, 0);
      g.drawString("游戏次数: " + gamesPlayedRecord[0], 30, 262, 0);
      if(takeKey() != 0) {
         GameCanvas.pushState((byte)3);
      }

   }
}
