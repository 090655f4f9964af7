/*
 * Runs the game's frame loop on a MIDP canvas and loads its packed binary resources. A thread
 * calls tick about every 80 ms. tick repaints, and paint runs renderFrame, which latches the keys
 * gathered since the last frame. It then runs GamePlay's input, update and render steps and
 * applies any pending level change, unlock or continue request. Key callbacks only OR bits into
 * pending masks, so input is seen once per frame. The data loaders read indexed files through
 * openDataStream and keep the results in static tables. A pool of 75 Element objects is then
 * filled from scene records, with elementSlots linking each record to its live slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameCanvas extends Canvas implements Runnable {
   /**
    * When set, tick skips serviceRepaints, stops the loop and destroys the MIDlet.
    */
   public static boolean exitRequested = false;
   // 大字体
   public static Font largeFont = null;
   // 小字体
   public static Font smallFont = null;
   // 默认字体：通用系统字体
   public static Font defaultFont = null;
   // 小字体行高
   public static int smallFontHeight;
   // 大字体行高
   public static int largeFontHeight;
   public static LianpoMidlet midlet = null;
   public Thread gameThread = null;
   public static Graphics currentGraphics = null;
   public static boolean pauseShown = false;
   public GamePlay gameState;
   /**
    * Keys currently held, kept up to date by the press and release callbacks between frames.
    */
   private static int keysHeld = 0;
   /**
    * Bits pressed since the last latch; latchKeys moves them into keysPressedFrame and zeroes
    * this.
    */
   private static int keysPressedNew = 0;
   private static int keysReleasedNew = 0;
   public static int keysCurrent = 0;
   private static int keysPressedFrame = 0;
   private static int keysReleasedFrame = 0;
   public static boolean keyInputEnabled = true;
   public Camera camera = null;
   public static final String[] resourceSuffixes = new String[]{".png", ".i"};
   /**
    * 0 loads plain PNG resources; 1 loads packed files with the suffix at index 1 of
    * resourceSuffixes and rebuilds a PNG from them (logo paths excepted).
    */
   public static int resourceMode = 0;
   public static short[][] modelData;
   public static byte[][] imageDataChunks;
   public static short[] imageFlags;
   /**
    * One bit set per stage: bit i of word w stands for tile image w*64+i. imageMaskPrev holds the
    * set that was last applied.
    */
   public static long[][] imageMaskFrames;
   public static long[] imageMaskPrev;
   /**
    * Per-stage actor bit sets, indexed the same way as imageMaskFrames. actorMaskPrev is the set
    * that was last applied.
    */
   public static long[][] actorMasks;
   public static long[] actorMaskPrev;
   public static byte[] mapIndexes;
   /**
    * MIDP anchor values: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 3 is HCENTER|VCENTER.
    */
   public static int anchorTopLeft = 20;
   public static int anchorBottomLeft = 36;
   public static int anchorCenter = 3;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   private static Random random = new Random();
   /**
    * The first 16 bytes are copied in front of packed image data and the last 12 after it.
    * Together they add the 28 bytes counted in total = 28 + dataLength.
    */
   public static final byte[] pngTemplate = new byte[]{
   (byte)-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
   };
   public static Image[] cachedImages = null;
   public static boolean hidden;
   public static long frameStartTime;
   public static long frameDuration;
   public static long sleepTime;
   public int lastKeyCode = 0;
   public static SpriteData[] actors = null;
   public static Image[] tileImages = null;
   public static Element[] elements = null;
   /**
    * For each scene record, the pool slot of its live Element, or -1 while the record is inactive.
    */
   public static byte[] elementSlots = null;
   public static byte activeElementCount = 0;
   /**
    * Raw scene bytes. Each record's state is written back here when its element is removed or
    * saved, so reactivating the record resumes that state.
    */
   public static byte[] sceneData = null;
   public static int[] sceneOffsets = null;
   public static int elementCount;
   public static String[] stringTable;
   public static int stageIndex = 0;
   public static Element tempElement;
   public static int sceneOffset;
   public static int sceneFlags;
   public int activationLeft;
   public int activationRight;
   public int activationBottom;
   public int activationTop;
   public int elemX;
   public int elemY;
   public byte[] scratchBytes = new byte[]{0, 0, 0, 0};
   /**
    * Pool indices in draw order, sized to match the 75-element pool.
    */
   public static int[] drawOrder = new int[75];
   public int sortIdA = 0;
   public int sortIdB = 0;
   public int sortKeyA;
   public int sortKeyB;
   public int swapTemp;
   private static byte[] indexData;
   private static int indexCount = 0;
   /**
    * A long 1, so shifts up to 63 reach every bit of a 64-bit mask word.
    */
   public static long bitOne = 1L;
   /**
    * Scratch buffer shared by readInt16, readInt32 and readLong, so each read overwrites the
    * previous bytes.
    */
   private static byte[] readBuffer = new byte[8];
   public static int clipW;
   public static int clipH;
   public static short[] tableA = new short[400];
   public static short[] tableB = new short[200];
   public static short[] tableC = new short[200];

   /**
    * Order matters: fonts come first, then GamePlay, then the element pool, camera and data tables
    * that GamePlay later uses.
    */
   public GameCanvas(LianpoMidlet owner) {
      this.setFullScreenMode(true);
      midlet = owner;
      this.initFonts();
      this.gameState = new GamePlay(this);
      this.initGameObjects();
   }

   private void initFonts() {
      // 64 is FACE_PROPORTIONAL, 0 is STYLE_PLAIN, and 16 and 8 are SIZE_LARGE and SIZE_SMALL.
      largeFont = Font.getFont(64, 0, 16);
      smallFont = Font.getFont(64, 0, 8);
      defaultFont = Font.getDefaultFont();
      smallFontHeight = smallFont.getHeight();
      largeFontHeight = largeFont.getHeight();
      GamePlay.updateViewSize();
   }

   public void updateScreenSize() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.recalcCenter();
   }

   /**
    * Halves the screen with shifts; for example, a 176x208 screen gives a centre of 88,104. The
    * text area and camera view are then resized from the new values.
    */
   public void recalcCenter() {
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      GamePlay.updateTextAreaHeight();
      Camera.setViewSize(screenWidth, screenHeight);
   }

   /**
    * Both bounds are inclusive, which needs max >= min, since max+1 == min makes the modulus zero.
    * Example: min 2, max 5 gives abs(n) % 4 + 2, in the range 2..5.
    */
   public static int randomInt(int min, int max) {
      return Math.abs(random.nextInt()) % (max + 1 - min) + min;
   }

   public static boolean isLogoPath(String path) {
      return path.startsWith("/logo");
   }

   /**
    * Makes the path absolute before loading. On any failure it logs the error and returns null
    * instead of throwing.
    */
   public static Image loadImage(String path) {
      try {
         Image image;
         if (path.indexOf("/") != 0) {
            path = "/" + path;
         }

         if (isLogoPath(path) || resourceMode != 1) {
            image = Image.createImage(path);
            return image;
         } else {
            image = loadCompressedImage(path);
            return image;
         }
      } catch (Exception e) {
         logMessage("loadImage error!  path: " + path);
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Loads a PNG, either whole (mode 0) or rebuilt from a packed file (mode 1), and overwrites its
    * palette chunk's data with the palette bytes before decoding. Returns null if no valid palette
    * chunk is met before IEND, or on any exception.
    */
   public static Image createPaletteImage(String path, byte[] palette) {
      try {
         if (resourceMode == 1) {
            path = resolveResourcePath(path);
         }

         InputStream in = path.getClass().getResourceAsStream(path);
         byte[] png;
         if (resourceMode == 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;
            while((read = in.read()) != -1) {
               out.write(read);
            }

            png = out.toByteArray();
            out.close();
         } else {
            // Packed layout: one skipped byte, a 16-bit data length, a 16-bit header length, that
            // many header bytes, then the data. Example: a data length of 1000 gives a 1028-byte
            // PNG, with file bytes at 16..1015 and the template tail at 1016..1027.
            skipBytes(in, 1);
            int dataLength = readInt16(in);
            skipBytes(in, readInt16(in));
            int total = 28 + dataLength;
            png = new byte[total];
            System.arraycopy(pngTemplate, 0, png, 0, 16);
            readFully(in, png, 16, dataLength);
            System.arraycopy(pngTemplate, 16, png, total - 12, 12);
         }
         in.close();

         // walk the PNG chunks, replacing the PLTE payload, until IEND
         int pos = 8;
         int chunkType;
         do {
            int chunkLength = readInt(png, pos);
            chunkType = readInt(png, pos + 4);
            switch (chunkType) {
               case 1347179589:
                  // A palette holds 3 bytes per entry, so a length that isn't a multiple of 3 is
                  // rejected.
                  if (chunkLength % 3 != 0) {
                     logMessage("MainView createByPlt() error: no plte data found");
                     return null;
                  }

                  System.arraycopy(palette, 0, png, pos + 8, palette.length);
                  break;
               default:
                  break;
            }

            pos += 12 + chunkLength;
         } while(pos < png.length && chunkType != 1229278788);

         return Image.createImage(png, 0, png.length);
      } catch (Exception e) {
         logMessage("MainView createByPlt() error: createImage error");
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Swaps the extension at the first dot for the packed suffix, so "/i3.png" is read as "/i3.i".
    * It then rebuilds the PNG the same way as createPaletteImage's mode-1 branch.
    */
   public static Image loadCompressedImage(String path) throws IOException {
      int dot = path.indexOf(".");
      String resPath = path.substring(0, dot) + resourceSuffixes[1];
      InputStream in = resPath.getClass().getResourceAsStream(resPath);
      skipBytes(in, 1);
      int dataLength = readInt16(in);
      int headerSkip = readInt16(in);
      skipBytes(in, headerSkip);
      int total = 28 + dataLength;
      byte[] png = new byte[total];
      // PNG signature and IHDR prefix come from the template, the IEND chunk is appended
      System.arraycopy(pngTemplate, 0, png, 0, 16);
      readFully(in, png, 16, dataLength);
      System.arraycopy(pngTemplate, 16, png, total - 12, 12);
      Image image = Image.createImage(png, 0, total);
      in.close();
      return image;
   }

   public void showNotify() {
      this.startThread();
   }

   /**
    * Pauses sound and the engine and drops all key state, so no key stays stuck down after the
    * canvas regains focus.
    */
   public void hideNotify() {
      GamePlay.updateSound();
      GamePlay.pauseEngine();
      hidden = true;
      clearKeys();
   }

   /**
    * Called from paint on the repaint that tick forces each frame. While paused it only draws the
    * prompt. Otherwise it runs one full game step against this frame's Graphics.
    */
   private void renderFrame(Graphics g) {
      g.setFont(Font.getFont(64, 0, 8));
      if (pauseShown) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         ++GamePlay.frameTick;
         // Blinks the prompt (press the centre or 5 key to continue): it shows on 8 of every 10
         // ticks. Anchor 17 is HCENTER|TOP.
         if (GamePlay.frameTick % 10 < 8) {
            g.drawString("按中心键（或5键）继续", centerX, centerY, 17);
         }

         // Runs on every paused frame, so sound stays paused and keys pressed during the pause are
         // discarded.
         this.hideNotify();
      } else {
         currentGraphics = g;
         // Must come before handleInput, so the isKeyPressedNow and isKeyReleasedNow checks see
         // exactly the edges gathered since the previous frame.
         latchKeys();
         GamePlay.screenGraphics = g;
         Camera.cameraDirty = false;
         this.gameState.handleInput();
         this.gameState.updateAll();
         this.gameState.render();
         // The flash lasts a few frames. flashStep moves 0 to 1 at once, then advances on ticks
         // divisible by 3, and is reset and the flash ended once it passes 2.
         if (Element.flashing) {
            if (Element.flashStep == 0) {
               ++Element.flashStep;
            } else if (GamePlay.frameTick % 3 == 0) {
               ++Element.flashStep;
            }

            if (Element.flashStep > 2) {
               Element.flashStep = 0;
               Element.flashing = false;
            }
         }

         if (GamePlay.levelChangePending) {
            GamePlay.levelChangePending = false;
            // Level 0 means the main menu: menu state and cursors are reset, and scene 2 and menu
            // state 0 are entered.
            if (GamePlay.nextLevel == 0) {
               GamePlay.menuOpen = false;
               clearKeys();
               GamePlay.menuMode = 0;
               GamePlay.cursorIndex = 0;
               this.gameState.changeLevel(0);
               this.gameState.enterScene(2);
               this.gameState.setMenuState(0);
            } else {
               this.gameState.changeLevel(GamePlay.nextLevel);
            }
         }

         if (GamePlay.newUnlock) {
            GamePlay.newUnlock = false;
            this.gameState.setMenuState(2);
            // The level and story step come from the card grids, at the row subCursor and the
            // column cursorIndex.
            this.gameState.changeLevel(this.gameState.cardValues[GamePlay.subCursor][GamePlay.cursorIndex]);
            GamePlay.storyStep = this.gameState.cardColumns[GamePlay.subCursor][GamePlay.cursorIndex];
         }

         // Tries to load record 13. Only if that restores a saved scene does it jump to the saved
         // stage with the intro skipped. The request flag is cleared either way.
         if (GamePlay.continueSelected) {
            GamePlay.loadRecord(13);
            if (GamePlay.savedSceneLoaded) {
               GamePlay.skipIntro = true;
               this.gameState.changeLevel(GamePlay.stageIndex);
            }

            GamePlay.continueSelected = false;
         }

      }
   }

   public void paint(Graphics g) {
      this.renderFrame(g);
   }

   /**
    * A new thread starts only when none is running. Since stopThread nulls the field, a later
    * showNotify can start a fresh loop.
    */
   public void startThread() {
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   public void stopThread() {
      this.gameThread = null;
   }

   /**
    * Aims for one frame per 80 ms. Example: a 30 ms tick sleeps 50 ms, and a 95 ms tick does not
    * sleep. Nulling gameThread ends the loop after the current frame.
    */
   public void run() {
      try {
         while(this.gameThread != null) {
            frameStartTime = System.currentTimeMillis();
            this.tick();
            frameDuration = System.currentTimeMillis() - frameStartTime;
            sleepTime = 80L - frameDuration;
            if (sleepTime > 0L) {
               Thread.sleep(sleepTime);
            }
         }
      } catch (InterruptedException e) {
         printException(e);
      }

   }

   /**
    * serviceRepaints blocks until paint has run, so each frame is drawn before the timing in run
    * is measured.
    */
   public void tick() {
      this.repaint();
      if (!exitRequested) {
         this.serviceRepaints();
      }

      if (exitRequested) {
         this.stopThread();

         try {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
         } catch (MIDletStateChangeException e) {
         }
      }

   }

   /**
    * Records the key and, while paused, lets the listed codes or any key mapped to bit 16 resume
    * play. On resume it stops an active target of type 1 or 29 and clears all keys. It then issues
    * releases for the dismiss codes, so their held bits are cleared and they show as released on
    * the next latch.
    */
   public final void keyPressed(int keyCode) {
      this.lastKeyCode = keyCode;
      int mask = this.mapKeyCode(keyCode);
      pressKeyMask(mask);
      // Any of these codes, or a key that maps to the select bit, dismisses the pause screen.
      if (pauseShown && (keyCode == -5 || keyCode == 53 || keyCode == 20 || keyCode == -20 || keyCode == 103 || (mask & 16) != 0)) {
         pauseShown = false;

         hidden = true;
         if (Element.activeTarget != null && (Element.activeTarget.type == 1 || Element.activeTarget.type == 29)) {
            Element.activeTarget.stop();
         }

         clearKeys();
         this.keyReleased(-5);
         this.keyReleased(53);
         this.keyReleased(103);
         this.keyReleased(-3);
         this.keyReleased(-4);
         this.keyReleased(-20);
         this.keyReleased(20);
      }

   }

   /**
    * While input is disabled, any press wipes all key state instead of being recorded.
    */
   public static void pressKeyMask(int mask) {
      if (!keyInputEnabled) {
         clearKeys();
      } else {
         keysPressedNew |= mask;
         keysHeld |= mask;
      }
   }

   public static void releaseKeyMask(int mask) {
      if (!keyInputEnabled) {
         clearKeys();
      } else {
         keysReleasedNew |= mask;
         keysHeld &= ~mask;
      }
   }

   public final void keyReleased(int keyCode) {
      releaseKeyMask(this.mapKeyCode(keyCode));
   }

   public static final void clearKeys() {
      keysHeld = 0;
      keysPressedNew = 0;
      keysReleasedNew = 0;
      keysPressedFrame = 0;
      keysCurrent = 0;
   }

   /**
    * Snapshots the pending edges and the held set for this frame, then starts collecting new
    * edges. Keys pressed and released within one frame still show as pressed.
    */
   private static final void latchKeys() {
      keysPressedFrame = keysPressedNew;
      keysCurrent = keysHeld;
      keysReleasedFrame = keysReleasedNew;
      keysPressedNew = 0;
      keysReleasedNew = 0;
   }

   /**
    * Tests the bits newly pressed this frame, not the keys held down.
    */
   public static final boolean isKeyPressedNow(int mask) {
      return (keysPressedFrame & mask) != 0;
   }

   public static final boolean anyKeyPressedNow() {
      return keysPressedFrame != 0;
   }

   public static final boolean isKeyReleasedNow(int mask) {
      return (keysReleasedFrame & mask) != 0;
   }

   public static final boolean isKeyDown(int mask) {
      return (keysCurrent & mask) != 0;
   }

   public static boolean anyKeyDown() {
      return keysCurrent != 0;
   }

   public static final int leftSoftKey(){ return 0x20; }
   public static final int rightSoftKey(){ return 0x40; }

   /**
    * Soft keys map to 0x20 and 0x40, and a fixed list of raw codes maps straight to single bits.
    * Other keys go through the MIDP game action: UP gives 4, LEFT 1, RIGHT 2, DOWN 8 and FIRE 16.
    * Anything else, including codes getGameAction rejects, gives 0.
    */
   private int mapKeyCode(int keyCode) {
      if (keyCode == -6) {
         return leftSoftKey();
      } else if (keyCode == -7) {
         return rightSoftKey();
      } else {
         mapping:
         switch (keyCode) {
            case 98:
               return 8;
            case 102:
               return 1;
            case 103:
               return 16;
            case 104:
               return 2;
            case 106:
               return 0x40000;
            case 109:
               return 0x80;
            case 110:
               return 0x10000;
            case 114:
               return 0x100;
            case 116:
               return 4;
            case 117:
               return 0x20000;
            case 118:
               return 0x4000;
            case 121:
               return 0x400;
            default:
               int action;
               try {
                  action = this.getGameAction(keyCode);
               } catch (IllegalArgumentException e) {
                  return 0;
               }

               switch (action) {
                  case 1:
                     return 4;
                  case 2:
                     return 1;
                  case 3:
                  case 4:
                  case 7:
                  default:
                     // Unmapped actions leave the labelled switch and reach the shared return 0.
                     break mapping;
                  case 5:
                     return 2;
                  case 6:
                     return 8;
                  case 8:
                     return 16;
               }
         }

         return 0;
      }
   }

   public static void printException(Exception e) {
      e.printStackTrace();
   }

   public static void logMessage(String message) {
      System.out.println(message);
   }

   /**
    * The pool is allocated once, here. Later spawns and activations reuse these objects instead of
    * allocating new ones.
    */
   public void initGameObjects() {
      elements = new Element[75];

      for(int i = 0; i < 75; ++i) {
         elements[i] = new Element(this);
      }

      this.camera = new Camera();
      this.loadAllData();
   }

   /**
    * The first failing loader stops the rest. Its exception is only printed, so later tables stay
    * null.
    */
   private void loadAllData() {
      try {
         this.loadImageTable();
         this.loadModelData();
         this.loadAdditionalData();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Layout: a 16-bit image count, one 16-bit flag per image, a 16-bit chunk count, then each
    * chunk as a 16-bit length followed by its bytes. Images start empty and are loaded on demand.
    */
   public void loadImageTable() throws Exception {
      String path = "/img.bin";
      InputStream in = this.openDataStream(path, 0);
      getDataLength(0);
      int imageCount = readInt16(in);
      imageFlags = new short[imageCount];
      tileImages = new Image[imageCount];

      for(int i = 0; i < imageCount; ++i) {
         imageFlags[i] = (short)readInt16(in);
      }

      int chunkCount = readInt16(in);
      imageDataChunks = new byte[chunkCount][];

      for(int i = 0; i < chunkCount; ++i) {
         int length = readInt16(in);
         imageDataChunks[i] = new byte[length];
         readFully(in, imageDataChunks[i], 0, length);
      }

      this.closeDataStream(in);
   }

   /**
    * Activates every inactive record that passes the visibility test before any element logic runs
    * this frame.
    */
   public void updateElements() {
      for(int i = 0; i < elementCount; ++i) {
         if (elementSlots[i] == -1 && this.isElementVisible(i)) {
            activateElement(i);
         }
      }

      this.runElementLogic();
      Camera.setActive(true);
   }

   public void runElementLogic() {
      // Runs from the top slot down. An element that removes itself during update has the last
      // element swapped into its slot, and that element was already updated. Elements spawned
      // mid-loop are appended above the start and wait for the next frame.
      for(int i = activeElementCount - 1; i >= 0; --i) {
         elements[i].update();
      }

   }

   /**
    * Returns the live element for a record, activating it if needed, or null when the index is out
    * of range. Setting bit 16 in the record's flag byte marks it active, and isElementVisible
    * requires that bit. The bit is set even when the pool-full check then returns null.
    */
   public static Element activateElement(int sceneIndex) {
      if (sceneIndex >= 0 && sceneIndex < elementCount) {
         if (elementSlots[sceneIndex] == -1) {
            sceneData[sceneOffsets[sceneIndex] + 4] |= 16;
            // Three slots are held back, so at most 72 elements can be active.
            if (activeElementCount >= elements.length - 3) {
               System.out.println("too many element");
               return null;
            }

            tempElement = elements[activeElementCount];
            tempElement.index = (short)activeElementCount;
            tempElement.dataIndex = sceneIndex;
            tempElement.initFrom(sceneData, sceneOffsets[sceneIndex]);
            elementSlots[sceneIndex] = (byte)activeElementCount;
            ++activeElementCount;
            return tempElement;
         } else {
            return elements[elementSlots[sceneIndex]];
         }
      } else {
         return null;
      }
   }

   /**
    * dataIndex 9999 marks an element with no scene record: it is never saved back, and
    * elementSlots is not touched. The 72-slot check makes the 75 check the looser one.
    */
   public static Element spawnElement(int type, int x, int y, int state, boolean flag, int param) {
      if (activeElementCount >= 75) {
         return null;
      } else if (activeElementCount >= elements.length - 3) {
         System.out.println("too many element");
         return null;
      } else {
         tempElement = elements[activeElementCount];
         tempElement.index = (short)activeElementCount;
         tempElement.dataIndex = 9999;
         tempElement.initNew(type, x, y, state, flag, param);
         ++activeElementCount;
         return tempElement;
      }
   }

   /**
    * Keeps active elements packed in slots 0..activeElementCount-1 by moving the last one into the
    * freed slot. Example: with 5 active, removing slot 1 moves slot 4 into 1, updates its
    * elementSlots entry and puts the removed object in slot 4 to be cleared. A record-backed
    * element writes its state to sceneData first. Nothing changes if no scene is loaded.
    */
   public void removeElement(Element element) {
      int dataIndex = element.dataIndex;
      if (sceneData == null) {
         return;
      }

      if (dataIndex != 9999) {
         element.saveTo(sceneData, sceneOffsets[dataIndex]);
         elementSlots[dataIndex] = -1;
      }

      --activeElementCount;
      if (element.index != activeElementCount) {
         short slot = element.index;
         elements[slot] = elements[activeElementCount];
         elements[slot].index = slot;
         elements[activeElementCount] = element;
         if (elements[slot].dataIndex != 9999) {
            elementSlots[elements[slot].dataIndex] = (byte)slot;
         }
      }

      element.clear();
   }

   /**
    * Writes each record-backed element's current state into sceneData without deactivating it.
    */
   public static void saveElementPositions() {
      for(int i = 0; i < activeElementCount; ++i) {
         int dataIndex = elements[i].dataIndex;
         if (dataIndex != 9999) {
            elements[i].saveTo(sceneData, sceneOffsets[dataIndex]);
         }
      }

   }

   public static void resetElements() {
      for(int i = 0; i < 75; ++i) {
         elements[i].clear();
      }

      activeElementCount = 0;
   }

   /**
    * A record must have the active bit set to be a candidate; bit 8 forces visibility, and many
    * types are always visible once a camera image exists. Other records pass when their activation
    * span overlaps the camera view horizontally.
    */
   public boolean isElementVisible(int sceneIndex) {
      // 9999 is the record-less marker used by spawnElement, which is always treated as visible.
      if (sceneIndex == 9999) {
         return true;
      } else if (sceneData == null) {
         return false;
      } else {
         int type = Element.readAttr(sceneIndex, 2, 1);
         int subType = Element.readAttr(sceneIndex, 3, 1);
         sceneOffset = sceneOffsets[sceneIndex];
         sceneFlags = sceneData[sceneOffset + 4];
         if ((sceneFlags & 16) == 0) {
            return false;
         } else if ((sceneFlags & 8) != 0) {
            return true;
         } else if (Camera.cameraImage == null) {
            return false;
         } else if (type == 7) {
            return true;
         } else if (type == 8) {
            return true;
         } else {
            if (type == 2) {
               // On stage 19 these types skip their shortcut and use the range test.
               if (GamePlay.stageIndex != 19) {
                  if (subType == 7) {
                     return true;
                  }

                  if (GamePlay.dialogMode != 0) {
                     return true;
                  }
               }
            } else if (type == 9) {
               if (GamePlay.stageIndex != 19) {
                  if (subType == 8) {
                     return true;
                  }

                  if (GamePlay.dialogMode != 0) {
                     return true;
                  }
               }
            } else if (type == 4) {
               if (GamePlay.stageIndex != 19) {
                  if (subType == 5) {
                     return true;
                  }

                  if (GamePlay.dialogMode != 0) {
                     return true;
                  }
               }
            } else if (type == 29) {
               return true;
            } else if (type == 3) {
               return true;
            } else if (type == 30) {
               return true;
            } else if (type == 34) {
               return true;
            } else if (type == 33) {
               return true;
            } else if (type == 35) {
               return true;
            } else if (type == 36) {
               return true;
            } else if (type == 57) {
               return true;
            } else if (type == 56) {
               return true;
            } else if (type == 50) {
               return true;
            } else if (type == 6) {
               return true;
            } else if (type == 10) {
               return true;
            }

            // The test below uses only activationLeft and activationRight. The other fields read
            // here are stored on the instance.
            this.elemX = readShort(sceneData, sceneOffset + 6);
            this.elemY = readShort(sceneData, sceneOffset + 8);
            this.activationLeft = readShort(sceneData, sceneOffset + 10);
            this.activationTop = readShort(sceneData, sceneOffset + 12);
            // Only the horizontal extent is tested: the activation left and right edges against the
            // view's left edge.
            if (Camera.viewX + Camera.viewHeight < this.activationLeft) {
               return false;
            } else {
               this.activationRight = readShort(sceneData, sceneOffset + 14);
               this.activationBottom = readShort(sceneData, sceneOffset + 16);
               return Camera.viewX > this.activationRight ? false : true;
            }
         }
      }
   }

   /**
    * Builds drawOrder as identity, then runs repeated adjacent passes. A pass swaps a pair when
    * the later entry has a smaller depth and also a higher pool index. Example: slots 0 and 1 with
    * depths 5 and 3 start as [0,1]; the pair swaps to [1,0], so slot 1 is drawn first.
    */
   private void sortByKey() {
      int i;
      for(i = 0; i < activeElementCount; ++i) {
         drawOrder[i] = i;
      }

      int j;
      for(i = 0; i < activeElementCount; ++i) {
         for(j = activeElementCount - 1; j > 0; --j) {
            this.sortIdA = drawOrder[j];
            this.sortIdB = drawOrder[j - 1];
            this.sortKeyA = elements[this.sortIdA].depth;
            this.sortKeyB = elements[this.sortIdB].depth;
            if (this.sortKeyA < this.sortKeyB && this.sortIdA > this.sortIdB) {
               this.swapOrder(j, j - 1);
            }
         }
      }

   }

   public void swapOrder(int first, int second) {
      this.swapTemp = drawOrder[first];
      drawOrder[first] = drawOrder[second];
      drawOrder[second] = this.swapTemp;
   }

   /**
    * Draws in three passes, each in sorted order: elements reporting isFront, then the rest, then
    * type 30 only when sceneType is 2. Later draws land on top. Types 50 and 57 are never drawn
    * here.
    */
   public void drawElements() {
      this.sortByKey();

      int i;
      for(i = 0; i < activeElementCount; ++i) {
         if (elements[drawOrder[i]].isFront() && elements[drawOrder[i]].type != 30 && elements[drawOrder[i]].type != 50 && elements[drawOrder[i]].type != 57) {
            elements[drawOrder[i]].draw(currentGraphics, Camera.viewX, Camera.viewY);
         }
      }

      for(i = 0; i < activeElementCount; ++i) {
         if (!elements[drawOrder[i]].isFront() && elements[drawOrder[i]].type != 30 && elements[drawOrder[i]].type != 50 && elements[drawOrder[i]].type != 57) {
            elements[drawOrder[i]].draw(currentGraphics, Camera.viewX, Camera.viewY);
         }
      }

      if (GamePlay.sceneType == 2) {
         for(i = 0; i < activeElementCount; ++i) {
            if (elements[drawOrder[i]].type == 30) {
               elements[drawOrder[i]].draw(currentGraphics, Camera.viewX, Camera.viewY);
            }
         }
      }

   }

   /**
    * Indexed files start with a 16-bit entry count and one 4-byte cumulative end offset per entry,
    * counted from the end of the index. Entry e starts at entry e-1's end (0 for the first); -1
    * selects the last entry. Example: ends 100 and 250 give entry 1 a skip of 100 and a length of
    * 150.
    */
   private InputStream openDataStream(String path, int entry) throws IOException {
      InputStream in = path.getClass().getResourceAsStream(path);
      indexCount = readInt16(in);
      // The index stays in a static field until closeDataStream, so getDataLength only works
      // between opening and closing the same file.
      indexData = new byte[indexCount * 4];
      readFully(in, indexData, 0, indexCount * 4);
      int offset = 0;
      if (entry == -1) {
         entry = indexCount - 1;
      }

      if (entry > 0) {
         offset = readInt(indexData, (entry - 1) * 4);
      }

      in.skip(offset);
      return in;
   }

   private int getDataLength(int entry) {
      int start = 0;
      if (entry > 0) {
         start = readInt(indexData, (entry - 1) * 4);
      }

      return readInt(indexData, entry * 4) - start;
   }

   private void closeDataStream(InputStream in) throws Exception {
      in.close();
      indexData = null;
   }

   /**
    * Layout: one byte each for stage count, image mask words and actor mask words, then for each
    * stage its image masks, actor masks and a map index byte. The prev arrays start at zero, so
    * the first applyFrameMask loads everything in the stage's masks.
    */
   public void loadAdditionalData() throws Exception {
      String path = "/addi.bin";
      InputStream in = this.openDataStream(path, 0);
      int stageCount = readByte(in);
      GamePlay.stageCount = (byte)stageCount;
      int imageWords = readByte(in);
      int actorWords = readByte(in);
      imageMaskFrames = new long[stageCount][imageWords];
      imageMaskPrev = new long[imageWords];
      mapIndexes = new byte[stageCount];
      actorMasks = new long[stageCount][actorWords];
      actorMaskPrev = new long[actorWords];

      for(int i = 0; i < stageCount; ++i) {
         int j;
         for(j = 0; j < imageWords; ++j) {
            imageMaskFrames[i][j] = readLong(in);
         }

         for(j = 0; j < actorWords; ++j) {
            actorMasks[i][j] = readLong(in);
         }

         mapIndexes[i] = (byte)readByte(in);
      }

      this.closeDataStream(in);
   }

   /**
    * Each model is a 16-bit frame count followed by four 16-bit values per frame, stored flat.
    */
   public void loadModelData() throws Exception {
      String path = "/mod.bin";
      InputStream in = this.openDataStream(path, 0);
      getDataLength(0);
      int modelCount = readInt16(in);
      modelData = new short[modelCount][];

      for(int i = 0; i < modelCount; ++i) {
         int frameCount = readInt16(in);
         modelData[i] = new short[frameCount * 4];

         for(int j = 0; j < frameCount * 4; ++j) {
            modelData[i][j] = (short)readInt16(in);
         }
      }

      this.closeDataStream(in);
      // Slots for the 58 actors that applyFrameMask loads and unloads per stage.
      actors = new SpriteData[58];
   }

   public void loadActor(InputStream in, int index) throws Exception {
      actors[index] = new SpriteData();
      actors[index].load(in);
   }

   public void unloadActor(int index) throws Exception {
      actors[index].release();
      actors[index] = null;
   }

   /**
    * Stages share map entries through mapIndexes, which is the index looked up in map.bin.
    */
   public void loadSceneMap(int stage) throws Exception {
      byte mapIndex = mapIndexes[stage];
      InputStream in = this.openDataStream("/map.bin", mapIndex);
      getDataLength(mapIndex);
      this.camera.load(in);
      this.closeDataStream(in);
   }

   /**
    * A saved scene copy, if present, is used once and the flag is cleared, so the next load reads
    * the file. Otherwise scn.bin entry scene is read. A record table is then built from the data.
    */
   public void loadScene(int scene) throws Exception {
      if (GamePlay.savedSceneLoaded && GamePlay.savedScene != null) {
         int length = GamePlay.savedScene.length;
         sceneData = new byte[length];
         System.arraycopy(GamePlay.savedScene, 0, sceneData, 0, length);
         GamePlay.savedSceneLoaded = false;
      } else {
         InputStream in = this.openDataStream("/scn.bin", scene);
         sceneData = new byte[getDataLength(scene)];
         readFully(in, sceneData, 0, sceneData.length);
         this.closeDataStream(in);
      }

      int offset = 0;
      elementCount = readShort(sceneData, 0);
      sceneOffsets = new int[elementCount];
      elementSlots = new byte[elementCount];

      for(int i = 0; i < elementCount; ++i) {
         elementSlots[i] = -1;
      }

      offset += 2;

      // each record is a 2-byte length followed by its payload
      for(int i = 0; i < elementCount; ++i) {
         sceneOffsets[i] = offset;
         int recordLength = readShort(sceneData, offset);
         offset += 2;
         offset += recordLength;
      }

   }

   /**
    * The flag's high byte picks the file and its low byte minus one picks a palette chunk.
    * Example: 0x0302 loads "/i3.png" with chunk 1, while a low byte of 0 loads the plain image. A
    * failed load leaves the slot null, so it is retried on the next call.
    */
   public static int loadTileImage(int index) {
      if (tileImages[index] != null) {
         return index;
      } else {
         int fileIndex = imageFlags[index] >> 8 & 255;
         int chunkIndex = (imageFlags[index] & 255) - 1;
         String path = "/i" + fileIndex + ".png";
         if (chunkIndex < 0) {
            tileImages[index] = loadImage(path);
         } else {
            tileImages[index] = createPaletteImage(path, imageDataChunks[chunkIndex]);
         }

         return index;
      }
   }

   public static Image getTileImage(int index) {
      if (tileImages[index] == null) {
         loadTileImage(index);
      }

      return tileImages[index];
   }

   public static String resolveResourcePath(String path) {
      if (!isLogoPath(path) && resourceMode == 1) {
         int dot = path.indexOf(".");
         path = path.substring(0, dot) + resourceSuffixes[1];
      }

      return path;
   }

   public static int getTileWidth(int index) {
      return tileImages[index].getWidth();
   }

   /**
    * Indices past the table are ignored; dropping the reference lets the image be collected.
    */
   public static void unloadTileImage(int index) {
      if (index < tileImages.length) {
         if (tileImages[index] != null) {
            tileImages[index] = null;
         }

      }
   }

   /**
    * Moves from the last applied masks to this stage's. Bits only in the old set are unloaded,
    * bits only in the new set are loaded, and shared bits are kept. Example: old 0110 and new 0011
    * give changed 0101, removed 0100 (image 2) and added 0001 (image 0).
    */
   public void applyFrameMask(int stage) throws Exception {
      long[] mask = imageMaskFrames[stage];

      int word;
      int bit;
      long changed;
      long removed;
      for(word = 0; word < mask.length; ++word) {
         changed = imageMaskPrev[word] ^ mask[word];
         removed = changed & imageMaskPrev[word];
         long added = changed & mask[word];

         for(bit = 0; bit < 64; ++bit) {
            if ((removed & bitOne << bit) != 0L) {
               int index = bit + word * 64;
               unloadTileImage(index);
            } else if ((added & bitOne << bit) != 0L) {
               int index = bit + word * 64;
               loadTileImage(index);
            }
         }
      }

      System.arraycopy(mask, 0, imageMaskPrev, 0, imageMaskPrev.length);
      mask = actorMasks[stage];
      // anim.bin entry 0 holds every actor's data in order, each behind a 32-bit size. Each one is
      // either skipped or loaded, so the stream stays aligned only if loadActor reads exactly size
      // bytes.
      InputStream in = this.openDataStream("/anim.bin", 0);
      getDataLength(0);
      System.out.println("ACTOR_NUMS=" + 58);

      for(int actor = 0; actor < 58; ++actor) {
         // 58 actors fit in word 0, so bit equals the actor index.
         word = actor / 64;
         bit = actor % 64;
         changed = actorMaskPrev[word] ^ mask[word];
         removed = changed & actorMaskPrev[word];
         long added = changed & mask[word];
         int size = readInt32(in);
         if ((removed & bitOne << bit) != 0L) {
            in.skip(size);
            this.unloadActor(actor);
         } else if ((added & bitOne << bit) != 0L) {
            this.loadActor(in, actor);
         } else {
            in.skip(size);
         }
      }

      System.arraycopy(mask, 0, actorMaskPrev, 0, actorMaskPrev.length);
      this.closeDataStream(in);
   }

   public static void resetScene() {
      stringTable = null;
      sceneData = null;
      if (elementSlots != null) {
         for(int i = 0; i < elementSlots.length; ++i) {
            elementSlots[i] = -1;
         }
      }

      resetElements();
      activeElementCount = 0;
   }

   /**
    * Big-endian. Stream errors give -1, but an end of stream reads as 0xFF bytes rather than -1.
    */
   public static int readInt32(InputStream in) {
      int value;
      try {
         for(int i = 0; i < 4; ++i) {
            readBuffer[i] = (byte)in.read();
         }

         value = readInt(readBuffer, 0);
      } catch (Exception e) {
         return -1;
      }

      return value;
   }

   public static int readInt16(InputStream in) {
      int value;
      try {
         for(int i = 0; i < 2; ++i) {
            readBuffer[i] = (byte)in.read();
         }

         value = readShort(readBuffer, 0);
      } catch (Exception e) {
         return -1;
      }

      return value;
   }

   public static int readByte(InputStream in) {
      try {
         return in.read();
      } catch (Exception e) {
         return -1;
      }
   }

   public static int readFully(InputStream in, byte[] buffer, int offset, int length) {
      try {
         for(int i = 0; i < length; ++i) {
            buffer[offset + i] = (byte)in.read();
         }

         return length;
      } catch (Exception e) {
         return -1;
      }
   }

   public static int skipBytes(InputStream in, int count) {
      try {
         for(int i = 0; i < count; ++i) {
            in.read();
         }
      } catch (Exception e) {
      }

      return -1;
   }

   /**
    * Big-endian signed 16-bit value: the high byte keeps its sign and the low byte is made
    * unsigned. Example: 01 F4 gives 256-12+256 = 500; FF FF gives -256-1+256 = -1.
    */
   public static final int readShort(byte[] data, int offset) {
      int value = (data[offset++] << 8) + data[offset];
      if (data[offset] < 0) {
         value += 256;
      }

      return value;
   }

   /**
    * Shifts in four big-endian bytes, each made unsigned. Example: 00 00 01 2C gives 300.
    */
   public static final int readInt(byte[] data, int offset) {
      int value = 0;

      for(int i = 0; i < 4; ++i) {
         value = (value << 8) + data[offset];
         if (data[offset] < 0) {
            value += 256;
         }

         ++offset;
      }

      return value;
   }

   /**
    * Reads a modified-UTF-8 string with a 2-byte length prefix starting at offset, returning "" on
    * any error.
    */
   public static final String readUTFAt(byte[] data, int offset) {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         in.skip(offset);
         return in.readUTF();
      } catch (Exception e) {
         return "";
      }
   }

   public static long readLong(InputStream in) {
      try {
         readFully(in, readBuffer, 0, 8);
         return decodeLong(readBuffer, 0);
      } catch (Exception e) {
         return -1L;
      }
   }

   /**
    * The first byte keeps its sign for the top bits; the other seven are masked to unsigned.
    */
   public static final long decodeLong(byte[] data, int offset) {
      long value = (long)data[0] << 56;
      value += (long)(data[1] & 255) << 48;
      value += (long)(data[2] & 255) << 40;
      value += (long)(data[3] & 255) << 32;
      value += (long)(data[4] & 255) << 24;
      value += ((long)data[5] & 255L) << 16;
      value += ((long)data[6] & 255L) << 8;
      value += ((long)data[7] & 255L) << 0;
      return value;
   }

   /**
    * Packs the arguments as bits 0, 1 and 2. Example: true, false, true gives 5.
    */
   public static int packFlags(boolean first, boolean second, boolean third) {
      if (!first && !second) {
         return third ? 4 : 0;
      } else if (first && !second) {
         return third ? 5 : 1;
      } else if (!first && second) {
         return third ? 6 : 2;
      } else {
         return third ? 7 : 3;
      }
   }

   public static void drawImageRegion(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g, int transform) {
      drawRegionTransformed(x, y, width, height, srcX, srcY, image, g, transform);
   }

   /**
    * Converts the caller's transform codes to the MIDP Sprite ones by swapping 1 and 2, 4 and 5,
    * and 6 and 7. Codes 4 to 7 turn the region sideways, so the clip uses height by width.
    * Negative sizes draw nothing. The clip is left set, so later full-screen drawing must reset
    * it.
    */
   public static void drawRegionTransformed(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g, int transform) {
      if (width >= 0 && height >= 0) {
         clipW = width;
         clipH = height;
         switch (transform) {
            case 1:
               transform = 2;
               break;
            case 2:
               transform = 1;
               break;
            case 3:
               transform = 3;
               break;
            case 4:
               clipW = height;
               clipH = width;
               transform = 5;
               break;
            case 5:
               clipW = height;
               clipH = width;
               transform = 4;
               break;
            case 6:
               clipW = height;
               clipH = width;
               transform = 7;
               break;
            case 7:
               clipW = height;
               clipH = width;
               transform = 6;
         }

         g.setClip(x, y, clipW, clipH);
         // With no transform, the whole image is drawn shifted by the source offset and the clip
         // cuts it down to the region.
         if (transform == 0) {
            g.drawImage(image, x - srcX, y - srcY, 20);
         } else {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
         }

      }
   }

   /**
    * Resets the clip first, because region draws leave a small clip behind.
    */
   public static void clearScreen(Graphics g, int color) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }
}
