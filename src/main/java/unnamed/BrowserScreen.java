/*
 * Main browser screen of a MIDP application. loadSettings reads or creates the "ssinfo" settings
 * record, and applySettings turns its twelve-digit flag string, colour list and limits into static
 * font, layout and colour state. It then opens the first tab on the home page and starts a
 * UiTickThread. Key presses and touches all end up in handleKey, which acts on the current
 * BrowserCanvas or on the two 4x3 menus, the exit prompt or an image list, depending on which is
 * open. paint draws the current tab and then those overlays, plus a timed message box, a calendar
 * panel and a touch button column. tick steps the message and repaint countdowns once per call,
 * and applySettings has to run before anything measures text or draws icons.
 */
package unnamed;

import com.jalrenex.SSC;

import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BrowserScreen extends Canvas {
   /**
    * Lower-cased once when the class loads. deviceClass searches it for maker names only when the
    * screen is exactly 240 pixels wide.
    */
   private static String platform = System.getProperty("microedition.platform").toLowerCase();
   /**
    * The exit prompt shows these byte counters divided by 1000 as KB, with directBytes and
    * cachedBytes added together into one figure.
    */
   public static long directBytes = 0L;
   public static long cachedBytes = 0L;
   public static long compressedBytes = 0L;
   public static long imageBytes = 0L;
   public static int requestOverheadBytes = 1000;
   static boolean animating = true;
   public static boolean readAhead = true;
   public static int imageMode = 0;
   private static int brightness = 4;
   public static int backlightCountdown = 120;
   public static long imageCacheBytes = 300000L;
   public static int gcCounter = 0;
   public static int lastCount = 0;
   public static int maxWindows = 10;
   public static int gcInterval = 3;
   public static int rowSpacing = 0;
   public static int rowOffset = 0;
   public static int transcoder;
   public static int networkMode;
   public static Font font;
   public static boolean showUnderline = true;
   public static boolean officialStartPage = true;
   public static boolean cookiesEnabled = true;
   public static int lineHeight;
   public static int rowHeight;
   private static int poolSize = 3;
   public static Image leftIcon;
   public static Image rightIcon;
   public static Image homeIcon;
   public static Image separatorImage;
   public static String clipboard = "";
   public static int textColor;
   public static int bgColor;
   public static int accentColor;
   public static int borderColor;
   public static int frameColor;
   public static int linkColor;
   public static int visitedColor;
   public static int selectColor;
   public static int pressColor;
   private static int altColor;
   public static int lineColor;
   public static int iconColor;
   public static int highlightColor;
   public static int sideMargin = 2;
   public BrowserCanvas currentTab;
   public static boolean keysEnabled = false;
   public static Vector fetchQueue = new Vector();
   public static Vector fetcherPool;
   public static Vector autoRefreshTabs = null;
   static Vector pendingList = new Vector();
   private static UiTickThread worker = null;
   /**
    * Text of the centred message box. messageTimer counts the tick calls left before it hides, and
    * -1 means no countdown is running.
    */
   private static String message = "Пожалуйста, подождите";
   private static int messageTimer = -1;
   static boolean messageVisible = false;
   private static boolean showCalendar = false;
   /**
    * Pixel widths of character codes 0 to 127 in the current font, filled by applySettings with 0
    * for codes below 32. textWidth and charWidth read it so they need not measure each character.
    */
   private static int[] charWidths = new int[128];
   public static final TimeZone timeZone = TimeZone.getDefault();
   /**
    * Index of currentTab within tabs. newTab, closeCurrentTab, closeOtherTabs and the '3' key keep
    * it in step. openTab inserts after it, so it leaves this index valid.
    */
   private static int currentWindow = 0;
   public static Vector tabs = new Vector();
   /**
    * Flags for the main and extra menu grids. paint checks softMenuOpen first, and handleKey reads
    * both to decide what each digit does.
    */
   private static boolean softMenuOpen = false;
   private static boolean secondaryMenuOpen = false;
   private int pendingX;
   private int pendingY;
   /**
    * Key reported held by keyRepeated, or 1000 when none is held. repeatLastKey replays it and
    * keyReleased clears it.
    */
   private int lastKey;
   public static int wideCharWidth;
   public static int checkBoxWidth;
   public static int redrawDelay = 500;
   private String eventTitle;
   private long expiryTime;
   private int daysLeft;
   public static boolean keyHeld = false;
   private boolean exitPrompt;
   private boolean listVisible;
   private String[] listItems;
   private boolean pointerActive;
   private int touchStartX;
   private int touchStartY;
   static boolean pointerSupported;
   /**
    * Reset to 0 on each press and raised by every tick call. On release, a tap that lasted two or
    * more ticks opens the link in a new tab instead of activating it.
    */
   private int tapCount;
   private int lastDragY;
   private long lastDragTime;
   private boolean actionHandled;
   /**
    * Scroll position of the current tab when the finger went down. It is used to undo a vertical
    * drag.
    */
   private int startState;
   public static boolean autoRepeat = true;
   public static int repeatCount = 5;
   /**
    * Key that repeatCurrentKey feeds to keyRepeated. 1000 means none, which keyRepeated stores as
    * lastKey, so nothing gets replayed.
    */
   private static int repeatKey = 1000;
   /**
    * True only while paint runs, so repeatLastKey does not change tab state in the middle of a
    * paint.
    */
   private static boolean painting;
   public boolean firstRun;
   public char indexFlag;
   /**
    * Drawn from the bottom up in the right-hand button column. pointerReleased maps the same four
    * cells, bottom first, to the main menu, '*', '0' and '3'.
    */
   private static String[] buttonLabels = new String[]{"Овощи", "Кисть", "Первый", "Окно"};
   /**
    * Input sets this to 2. Each tick lowers it, and when it reaches 0 the next tick clears
    * needsRepaint, repaints and leaves it at -1, which is the idle value.
    */
   int touchState;
   boolean needsRepaint;
   static boolean fullScreen = true;
   static int bottomOffset = 0;
   /**
    * Read row by row into a 4x3 grid laid out like a keypad. The symbol before the dash in each
    * label is the key that handleKey maps to that entry while this menu is open. In the extra
    * menu, the null slots stay blank and handleKey returns at once for '8' and '9'.
    */
   private static final String[] mainMenuItems = new String[]{"1-в новом окне", "2-Закладки", "3-Стоп", "4-одобрение", "5-поиск", "6-закр. окно", "7-файл", "8-копия", "9-вкл-но", "*-Фото", "0-Открытый", "#-Полн. экр."};
   private static final String[] extraMenuItems = new String[]{"1-после открытия", "2-кэш", "3-звоните", "4-SMS", "5-ночь", "6-полностью закрыта", "7-от кисти", null, null, "*-Яркость", "0-более", "#-Выход"};

   /**
    * 1000 is the no-key value for lastKey, indexFlag stays '0' until buildSettings finds
    * /index.txt, and touchState -1 means no repaint countdown is running.
    */
   public BrowserScreen() {
      this.lastKey = 1000;
      this.pendingX = 0;
      this.pendingY = 0;
      this.firstRun = false;
      this.indexFlag = '0';
      this.touchState = -1;
   }

   /**
    * The message is set and a repaint requested before the record stores are saved, so the notice
    * can show while saving runs. Every tab is disposed but left in the tabs vector.
    */
   public final void closeAll() {
      showMessage(10000, "Сохранить и закрыть окно");
      this.repaint();
      CookieJar.getInstance().save();
      FormStore.getInstance().save();
      TextPageLoader.closeStreams();
      BrowserCanvas tab = null;

      for(int i = 0; i < tabs.size(); ++i) {
         tab = (BrowserCanvas)tabs.elementAt(i);
         tab.dispose();
      }

   }

   /**
    * The menus take over the whole overlay layer and cancel the calendar. Otherwise the message
    * box, calendar, exit prompt, list and button bar are stacked in that order over the tab.
    */
   public final void paint(Graphics g) {
      painting = true;
      g.setFont(font);
      this.currentTab.paint(g);
      if (softMenuOpen) {
         showCalendar = false;
         drawMenuGrid(g, mainMenuItems, 0);
      } else if (secondaryMenuOpen) {
         showCalendar = false;
         drawMenuGrid(g, extraMenuItems, 1);
      } else {
         if (messageVisible) {
            // The box is 10 pixels wider than the text and centred on screen. For example, text
            // 100 wide with lineHeight 16 gives a 110x32 box. Anchor 36 is BOTTOM|LEFT, so the
            // text bottom sits 26 pixels below the box top.
            int boxW = textWidth(message) + 10;
            int boxH = lineHeight + 16;
            int boxX = SSC.width - boxW >> 1;
            int boxY = SSC.height - boxH >> 1;
            g.setColor(accentColor);
            g.fillRoundRect(boxX - 2, boxY - 2, boxW + 4, boxH + 4, 6, 6);
            g.setColor(bgColor);
            g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
            g.setColor(textColor);
            g.drawString(message, boxX + 5, boxY + 10 + lineHeight, 36);
         }

         if (showCalendar) {
            // Uses the time zone captured when the class loaded. The panel is centred on width
            // minus 5, like the strings drawn into it.
            Calendar now = Calendar.getInstance(timeZone);
            // MONTH is 0-based, hence the +1.
            int month = now.get(Calendar.MONTH) + 1;
            int day = now.get(Calendar.DAY_OF_MONTH);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
            int year = now.get(Calendar.YEAR);
            int boxW = lineHeight * 6 + 10;
            int boxH = lineHeight * 5 + 10;
            int boxX = SSC.width - 5 - boxW >> 1;
            int boxY = SSC.height - boxH >> 1;
            g.setColor(borderColor);
            g.fillRoundRect(boxX - 2, boxY - 2, boxW + 4, boxH + 4, 6, 6);
            g.setColor(frameColor);
            g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
            g.setColor(bgColor);
            String dateStr = new StringBuffer().append(String.valueOf(year)).append('-').append(month).append('-').append(day).toString();
            g.drawString(dateStr, SSC.width - 5 - textWidth(dateStr) >> 1, boxY + 7 + lineHeight, 36);
            // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 1 to 6 for Monday to Saturday
            // and 0 for Sunday, which is shown as a fixed character instead of a digit.
            String timeStr = new StringBuffer().append(StringUtil.padNumber(hour)).append(':').append(StringUtil.padNumber(minute)).append("Неделя").append(dayOfWeek - 1 == 0 ? String.valueOf('日') : String.valueOf(dayOfWeek - 1)).toString();
            g.drawString(timeStr, SSC.width - 5 - textWidth(timeStr) >> 1, boxY + 7 + (lineHeight << 1), 36);
            String title = this.eventTitle;
            g.drawString(title, SSC.width - 5 - textWidth(title) >> 1, boxY + 7 + lineHeight * 3, 36);
            String daysStr;
            // daysLeft is negative once the stored time has passed, and the digits are then
            // printed without the sign after a different prefix.
            if (this.daysLeft < 0) {
               daysStr = new StringBuffer().append("Прошел").append(-this.daysLeft).append('天').toString();
            } else {
               daysStr = new StringBuffer().append("Так же").append(this.daysLeft).append('天').toString();
            }

            g.drawString(daysStr, SSC.width - 5 - textWidth(daysStr) >> 1, boxY + 7 + (lineHeight << 2), 36);
            Runtime rt = Runtime.getRuntime();
            // Tab position, then free and total heap in thousands of bytes. For example, tab 2 of
            // 3 with 512000 free of 2048000 reads "2/3 512/2048k".
            String memStr = new StringBuffer().append(String.valueOf(tabs.indexOf(this.currentTab) + 1)).append('/').append(tabs.size()).append(' ').append(rt.freeMemory() / 1000L).append('/').append(rt.totalMemory() / 1000L).append('k').toString();
            int memY = boxY + 7 + lineHeight * 5;
            int memX = SSC.width - 5 - textWidth(memStr) >> 1;
            g.drawString(memStr, memX, memY, 36);
            g.setColor(highlightColor);
            // The tab part is drawn again from the same start point in highlightColor, so it is
            // overprinted in a different colour than the memory figures.
            String tabStr = new StringBuffer().append(String.valueOf(tabs.indexOf(this.currentTab) + 1)).append('/').append(tabs.size()).toString();
            g.drawString(tabStr, memX, memY, 36);
         }

         if (this.exitPrompt) {
            g.setColor(textColor);
            // The panel is five rows plus 5 pixels tall and sits on the bottom of the screen.
            // Sizes are whole thousands of bytes, so 2500 bytes shows as 2KB.
            g.fillRect(0, SSC.height - rowHeight * 5 - 5, SSC.width, rowHeight * 5 + 5);
            g.setColor(bgColor);
            g.drawString("Закрыть браузер?", 2, SSC.height - rowHeight * 5, 20);
            String compStr = new StringBuffer().append("Сжатие потока:").append(compressedBytes / 1000L).append("KB").toString();
            g.drawString(compStr, 2, SSC.height - (rowHeight << 2), 20);
            compStr = new StringBuffer().append("Прямой поток доступа:").append((directBytes + cachedBytes) / 1000L).append("KB").toString();
            g.drawString(compStr, 2, SSC.height - rowHeight * 3, 20);
            compStr = new StringBuffer().append("Изображение потока:").append(imageBytes / 1000L).append("KB").toString();
            g.drawString(compStr, 2, SSC.height - (rowHeight << 1), 20);
            g.setColor(frameColor);
            g.fillRect(0, SSC.height - rowHeight, SSC.width, rowHeight);
            drawSoftKeys(g, "*-Выход", "#-Отменить");
         }

         if (this.listVisible) {
            this.drawList(g);
         }

         // The button column appears only while a finger is down and the tab is not loading,
         // because the matching hit test in pointerReleased also requires loadState 0.
         if (this.pointerActive && this.currentTab.loadState == 0) {
            drawButtonBar(g);
         }
      }

      painting = false;
   }

   /**
    * Builds the default record as fields joined by "__|__". Field 0 is the 12-digit flag string
    * read by applySettings, 1 holds fourteen hex colors, 2 a time in milliseconds, 3 a title, 4
    * maxWindows, and 5 imageCacheBytes in kilobytes. indexFlag becomes flag 6; it is '1' when
    * /index.txt is bundled, which turns the official start page off so goHome opens that file.
    */
   final byte[] buildSettings() {
      // The stream is opened only to test whether the resource exists. If the stream is missing or
      // the probe fails, indexFlag keeps its current value.
      try {
         InputStream is = this.getClass().getResourceAsStream("/index.txt");
         if (is != null) {
            this.indexFlag = '1';
            is.close();
         }
      } catch (Exception e) {
      }

      StringBuffer sb = new StringBuffer();
      // deviceClass returns only 0, 1 or 2, so each case adds a full 12-digit flag string. Class 1
      // with indexFlag '0' gives 011000010134: font 1, imageMode 1, pool 1, row spacing 3 and
      // margin 4. Class 2 on a screen taller than 400 gives 011000010394, with pool 3 and spacing
      // 9.
      switch(deviceClass()) {
      case 0:
      case 1:
         sb.append("011000").append(this.indexFlag).append("10134").append("__|__");
         break;
      case 2:
         sb.append("011000").append(this.indexFlag).append("103").append(SSC.height > 400 ? "9" : "5").append("4").append("__|__");
      }

      sb.append("000000/FBFBFF/FF531A/aaaaaa/999999/1874CD/D02090/009933/CCFF99/DFF1FB/B2DFF5/FFF8D9/FCF9A1/FFDDDD").append("__|__");
      sb.append("1304179200000").append("__|__");
      sb.append("День труда 2011").append("__|__");
      // Fields 4 and 5 rise with deviceClass: 2 windows and 50 KB, then 4 and 100, then 6 and 200.
      switch(deviceClass()) {
      case 0:
         sb.append("2").append("__|__");
         sb.append("50");
         break;
      case 1:
         sb.append("4").append("__|__");
         sb.append("100");
         break;
      case 2:
         sb.append("6").append("__|__");
         sb.append("200");
      }

      // The title is not ASCII, so the record is stored as UTF-8 bytes, and loadSettings and
      // changeTheme decode it the same way.
      return StringUtil.encodeUtf8(sb.toString());
   }

   /**
    * Cell i sits i+1 rows of rowHeight+2 up from the bottom, less bottomOffset. With height 320,
    * rowHeight 19 and full screen, the bottom box starts at y 299 and the next at 278. These are
    * the same bands pointerReleased tests.
    */
   private static void drawButtonBar(Graphics g) {
      for(int i = 0; i < buttonLabels.length; ++i) {
         g.setColor(accentColor);
         g.fillRoundRect(SSC.width - (rowHeight + 2), SSC.height - (rowHeight + 2) * (i + 1) - bottomOffset, lineHeight + 2, lineHeight + 2, 4, 4);
         g.setColor(bgColor);
         g.drawString(buttonLabels[i], SSC.width - (rowHeight + 1), SSC.height - (rowHeight + 1) * (i + 1) - bottomOffset, 20);
      }

   }

   /**
    * Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT and 17 is TOP|HCENTER. So the labels hug the two sides
    * at sideMargin and the clock is centred. rowOffset, half of rowSpacing, centres the text
    * vertically in the row.
    */
   public static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
      g.setColor(frameColor);
      g.fillRect(0, SSC.height - rowHeight, SSC.width, rowHeight);
      g.setColor(bgColor);
      g.drawString(leftLabel, sideMargin, SSC.height - rowHeight + rowOffset, 20);
      g.drawString(rightLabel, SSC.width - sideMargin, SSC.height - rowHeight + rowOffset, 24);
      Calendar cal = Calendar.getInstance(timeZone);
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int minute = cal.get(Calendar.MINUTE);
      g.drawString(new StringBuffer().append(StringUtil.padNumber(hour)).append(':').append(StringUtil.padNumber(minute)).toString(), SSC.width >> 1, SSC.height - rowHeight + rowOffset, 17);
   }

   /**
    * The list stays open until handleKey receives the next key or tap, which always closes it.
    */
   final void setList(String[] items) {
      this.listItems = items;
      this.listVisible = true;
   }

   /**
    * The box width comes from listItems[0] alone, and the box is centred on screen with one row
    * per item. An empty array throws here.
    */
   private void drawList(Graphics g) {
      int w = textWidth(this.listItems[0]);
      int h = rowHeight * this.listItems.length;
      int x = SSC.width - w >> 1;
      int y = SSC.height - h >> 1;
      g.setColor(accentColor);
      g.fillRoundRect(x - 4, y - 4, w + 8, h + 8, 6, 6);
      g.setColor(bgColor);
      g.fillRoundRect(x - 2, y - 2, w + 4, h + 4, 6, 6);
      g.setColor(textColor);

      for(int i = 0; i < this.listItems.length; ++i) {
         g.drawString(this.listItems[i], x, y + rowHeight * i, 20);
      }

   }

   /**
    * Passes the new size to SSC.updateScreen. Layout values such as height_move are not recomputed
    * here.
    */
   protected final void sizeChanged(int w, int h) {
      SSC.updateScreen(w, h);
   }

   /**
    * Wide screens and large free heap win first. For example, width 176 with 500000 bytes free
    * gives class 1 and width 128 gives class 0. Only a width of exactly 240 reaches the maker
    * check on the platform string.
    */
   private static int deviceClass() {
      if (SSC.width > 240) {
         return 2;
      } else if (Runtime.getRuntime().freeMemory() > 1000000L) {
         return 2;
      } else if (SSC.width <= 128) {
         return 0;
      } else if (SSC.width < 240) {
         return 1;
      } else {
         return platform.indexOf("nokia") >= 0 || platform.indexOf("sonyericsson") >= 0 || platform.indexOf("mot") >= 0 || platform.indexOf("lg") >= 0 || platform.indexOf("samsung") >= 0 || platform.indexOf("htc") >= 0 ? 2 : 1;
      }
   }

   /**
    * Settings have to be applied before the first tab is created and navigated, because layout,
    * font and colours come from them. The worker thread is started last.
    */
   public final void loadSettings() {
      this.setFullScreenMode(true);
      pointerSupported = this.hasPointerEvents();
      byte[] defaultSettings = null;
      RecordStore rs = null;
      String info = null;

      try {
         // Opening with true creates the store if missing. An empty store marks a first run and
         // gets the default record, which becomes record 1, the first id the record store hands
         // out.
         rs = RecordStore.openRecordStore("ssinfo", true);
         if (rs.getNumRecords() <= 0) {
            this.firstRun = true;
            defaultSettings = this.buildSettings();
            rs.addRecord(defaultSettings, 0, defaultSettings.length);
         }

         info = StringUtil.decodeUtf8(rs.getRecord(1));
      } catch (Exception e) {
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception ignored) {
         }

      }

      // Any failure above, or a record shorter than 10 characters, falls back to defaults built in
      // memory. These are not written back.
      if (info == null || info.length() < 10) {
         defaultSettings = this.buildSettings();
         info = StringUtil.decodeUtf8(defaultSettings);
      }

      String[] parts = StringUtil.split(info, "__|__");
      this.applySettings(parts);
      this.currentTab = new BrowserCanvas();
      // The first tab goes in at index 0, which matches the initial currentWindow of 0.
      tabs.addElement(this.currentTab);
      this.currentTab.loadState = 0;
      this.goHome(false);
      // The thread object is created only once. start is called on every call of this method.
      if (worker == null) {
         worker = new UiTickThread();
      }

      worker.start();
   }

   /**
    * The theme is applied in memory first, so the screen changes even if the record update fails.
    * On success, field 1 of the stored record is replaced and the new colours survive a restart.
    */
   public final void changeTheme(String newColor) {
      RecordStore rs = null;

      try {
         applyColors(newColor);
         rs = RecordStore.openRecordStore("ssinfo", true);
         String prefs = StringUtil.decodeUtf8(rs.getRecord(1));
         String[] parts = StringUtil.split(prefs, "__|__");
         StringBuffer sb = new StringBuffer();

         // Every field, the last included, is followed by the separator, so the rewritten record
         // ends with "__|__", unlike the one buildSettings makes.
         for(int i = 0; i < parts.length; ++i) {
            if (i == 1) {
               sb.append(newColor);
            } else {
               sb.append(parts[i]);
            }

            sb.append("__|__");
         }

         byte[] updated = StringUtil.encodeUtf8(sb.toString());
         rs.setRecord(1, updated, 0, updated.length);
         showMessage(1000, "Тема успешно заменена");
      } catch (Exception e) {
         return;
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception ignored) {
         }

      }

   }

   /**
    * Expects at least fourteen hex fields, and a bad or missing field throws out of this method.
    * The separator line and the three icons are rebuilt from the new colours, so both depend on
    * SSC.width and lineHeight already being set.
    */
   private static void applyColors(String colorString) {
      String[] cols;
      // 124 is the code of '|'. The test requires the bar after position 0, otherwise '/' is used,
      // as in the stored defaults.
      if (colorString.indexOf(124) > 0) {
         cols = StringUtil.split(colorString, "|");
      } else {
         cols = StringUtil.split(colorString, "/");
      }

      textColor = Integer.parseInt(cols[0], 16);
      bgColor = Integer.parseInt(cols[1], 16);
      accentColor = Integer.parseInt(cols[2], 16);
      lineColor = Integer.parseInt(cols[3], 16);
      altColor = Integer.parseInt(cols[4], 16);
      selectColor = Integer.parseInt(cols[5], 16);
      pressColor = Integer.parseInt(cols[6], 16);
      frameColor = Integer.parseInt(cols[7], 16);
      borderColor = Integer.parseInt(cols[8], 16);
      linkColor = Integer.parseInt(cols[9], 16);
      visitedColor = Integer.parseInt(cols[10], 16);
      iconColor = Integer.parseInt(cols[11], 16);
      Integer.parseInt(cols[12], 16);
      highlightColor = Integer.parseInt(cols[13], 16);
      // The separator is a bgColor line overdrawn with lineColor dashes 4 px long every 5 px.
      // The loop runs width/5 + 5 times, so it goes past the right edge; for width 240 the last
      // dash starts at 260 and is clipped.
      separatorImage = Image.createImage(SSC.width, 1);
      Graphics sg = separatorImage.getGraphics();
      sg.setColor(bgColor);
      sg.drawLine(0, 0, SSC.width, 0);
      sg.setColor(lineColor);

      // Dash i covers pixels 5i to 5i+3, so each 5-pixel step has four lineColor pixels and one
      // bgColor gap.
      for(int i = 0; i < SSC.width / 5 + 5; ++i) {
         sg.drawLine(i * 5, 0, i * 5 + 3, 0);
      }

      // Three icons with the same shape are made in different fill colours: accentColor, altColor
      // and frameColor.
      leftIcon = makeIcon(accentColor);
      rightIcon = makeIcon(altColor);
      homeIcon = makeIcon(frameColor);
   }

   /**
    * The icon is lineHeight-4 pixels square. For lineHeight 16 that is 12, with seg 3 and
    * arrowWidth 2: two 3x3 outlines, a vertical line and two diagonals from its lower end. All are
    * drawn in bgColor over the fill.
    */
   private static Image makeIcon(int fillColor) {
      int iconSize = lineHeight - 4;
      int seg = iconSize / 4;
      int arrowWidth = seg * 7 / 10;
      Image icon = Image.createImage(iconSize, iconSize);
      Graphics ig = icon.getGraphics();
      ig.setColor(fillColor);
      ig.fillRect(0, 0, iconSize, iconSize);
      ig.setColor(bgColor);
      // The translate moves every shape one pixel up and left. The second translate undoes it,
      // though the Graphics object is not used again.
      ig.translate(-1, -1);
      ig.drawRect(seg, seg, 2, 2);
      ig.drawRect(seg * 3, seg, 2, 2);
      ig.drawLine(seg << 1, seg << 1, seg << 1, seg * 3);
      ig.drawLine(seg << 1, seg * 3, (seg << 1) - arrowWidth, seg * 3 + arrowWidth);
      ig.drawLine(seg << 1, seg * 3, (seg << 1) + arrowWidth, seg * 3 + arrowWidth);
      ig.translate(1, 1);
      return icon;
   }

   /**
    * The alert stays until dismissed.
    */
   public static void showAlert(String title, String text) {
      Alert a = new Alert(title, text, null, AlertType.CONFIRMATION);
      a.setTimeout(Alert.FOREVER);
      SSC.display.setCurrent(a);
   }

   /**
    * prefs needs at least 6 fields and prefs[0] at least 12 digits. Flag 0 is networkMode. Flag 1
    * is the font: 0 default, 1 to 3 plain small, medium and large, 4 to 6 bold, and any other value bold
    * large. Flag 2 is imageMode. Flags 3, 4, 6 and 8 switch cookies, read-ahead, the official start
    * page and underlines on when 0. Flag 5 is transcoder, 7 is full screen when 0, 9 is pool size, 10
    * row spacing and 11 side margin.
    */
   public final void applySettings(String[] prefs) {
      // A non-digit character leaves 0 in its slot and in every slot after it, because parseDigits
      // stops at the first failure. prefs[0] must still be at least 12 characters.
      int[] flags = parseDigits(prefs[0]);
      networkMode = flags[0];
      if (flags[1] == 0) {
         font = Font.getDefaultFont();
      } else if (flags[1] == 1) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      } else if (flags[1] == 2) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      } else if (flags[1] == 3) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      } else if (flags[1] == 4) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      } else if (flags[1] == 5) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      } else {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      }

      // All text measurement in this class rests on these values. wideCharWidth, the width of a
      // two-letter string, is what textWidth charges for each character outside 1 to 127.
      lineHeight = font.getHeight();
      wideCharWidth = font.stringWidth("Ах");
      checkBoxWidth = Math.max(font.stringWidth("Да"), font.stringWidth("Нет"));

      for(int i = 0; i < charWidths.length; ++i) {
         if (i < 32) {
            charWidths[i] = 0;
         } else {
            char c = (char)i;
            String str = String.valueOf(c);
            charWidths[i] = font.stringWidth(str);
         }
      }

      imageMode = flags[2];
      if (flags[3] == 0) {
         cookiesEnabled = true;
      } else {
         cookiesEnabled = false;
      }

      if (flags[4] == 0) {
         readAhead = true;
      } else {
         readAhead = false;
      }

      transcoder = flags[5];
      if (flags[6] == 0) {
         officialStartPage = true;
      } else {
         officialStartPage = false;
      }

      if (flags[7] == 0) {
         fullScreen = true;
      } else {
         fullScreen = false;
      }

      if (flags[8] == 0) {
         showUnderline = true;
      } else {
         showUnderline = false;
      }

      // acquireSlot compares against this limit, and the vector is replaced, so applying settings
      // again lets poolSize new fetchers be created.
      poolSize = flags[9];
      fetcherPool = new Vector(poolSize);
      rowSpacing = flags[10];
      // rowOffset is half of rowSpacing and centres text in a row. For example, lineHeight 16 and
      // spacing 3 give rowHeight 19 and rowOffset 1.
      rowOffset = rowSpacing >> 1;
      rowHeight = lineHeight + rowSpacing;
      // Screen height rounded down to whole rows. For height 320 and rowHeight 19, 320 % 19 is 16,
      // so this is 304. updateLayout at the end sets it again for the chosen mode.
      SSC.height_move = SSC.height - SSC.height % rowHeight;
      sideMargin = flags[11];
      // Colours are applied only after lineHeight is known, because makeIcon sizes the icons from
      // it.
      applyColors(prefs[1]);
      this.expiryTime = Long.parseLong(prefs[2]);
      this.eventTitle = prefs[3];
      // Milliseconds become whole seconds and then days, and integer division truncates toward
      // zero. A time 3 days ahead gives 259200 / 86400 = 3, and one 1.5 days past gives -1.
      this.daysLeft = (int)((this.expiryTime - System.currentTimeMillis()) / 1000L) / 86400;
      maxWindows = Integer.parseInt(prefs[4]);
      // Kilobytes become bytes in int arithmetic, so values above 2147483 overflow before
      // widening.
      imageCacheBytes = Integer.parseInt(prefs[5]) * 1000;
      // gcInterval rises with deviceClass, from 1 through 2 to 3.
      switch(deviceClass()) {
      case 0:
         gcInterval = 1;
         break;
      case 1:
         gcInterval = 2;
         break;
      case 2:
         gcInterval = 3;
      }

      updateLayout();
   }

   /**
    * Each character is parsed as its own digit. The array is allocated first, so a bad character
    * stops the loop and leaves zeros after it: "01a" gives [0, 1, 0]. Only a null string returns
    * null.
    */
   public static int[] parseDigits(String s) {
      int[] digits = null;

      try {
         digits = new int[s.length()];

         for(int i = 0; i < s.length(); ++i) {
            digits[i] = Integer.parseInt(String.valueOf(s.charAt(i)));
         }
      } catch (Exception e) {
      }

      return digits;
   }

   /**
    * The timeout becomes tick counts at 500 ms per step, rounded down. 1000 gives 2, so the box
    * hides on the third following tick call, and anything under 500 hides on the next one.
    */
   public static void showMessage(int timeoutMs, String text) {
      message = text;
      messageTimer = timeoutMs / 500;
      messageVisible = true;
   }

   /**
    * Records where the touch began and the scroll position then. The button column becomes
    * visible, and a tick-driven repaint is armed.
    */
   protected final void pointerPressed(int x, int y) {
      applyBrightness();
      this.tapCount = 0;
      this.touchState = 2;
      this.needsRepaint = true;
      this.pointerActive = true;
      this.touchStartX = x;
      this.lastDragY = this.touchStartY = y;
      this.lastDragTime = System.currentTimeMillis();
      this.startState = this.currentTab.getScrollY();
      this.touchState = 2;
      this.needsRepaint = true;
      this.repaint();
   }

   /**
    * Drags scroll only when no overlay is open, and at most once per 70 ms. The scroll is by the
    * negated movement since the last accepted point, so a finger moving 30 pixels up gives
    * scrollBy(30).
    */
   protected final void pointerDragged(int x, int y) {
      this.touchState = 2;
      if (!softMenuOpen && !secondaryMenuOpen && !showCalendar && !this.listVisible && !this.exitPrompt) {
         int dy = y - this.lastDragY;
         long timeSinceDrag = System.currentTimeMillis() - this.lastDragTime;
         if (timeSinceDrag > 70L) {
            this.lastDragTime = System.currentTimeMillis();
            this.lastDragY = y;
            this.currentTab.scrollBy(-dy);
            this.pointerActive = true;
            this.needsRepaint = true;
            this.repaint();
         }
      }
   }

   /**
    * Touches are turned into the same key codes as the keypad, so handleKey does the real work.
    * Every path sets actionHandled and calls keyReleased(0), and keyReleased clears any held-key
    * repeat.
    */
   protected final void pointerReleased(int x, int y) {
      this.pointerActive = false;
      int thirdW = SSC.width / 3;
      // Height of one menu-grid row, matching drawMenuGrid. For height 320 and rowHeight 20 it is
      // 75, so the soft-key row starts below y 300.
      int quarterH = SSC.height - rowHeight >> 2;
      if (!softMenuOpen && !secondaryMenuOpen) {
         if (showCalendar) {
            showCalendar = false;
            this.repaint();
         } else if (this.listVisible) {
            // The hit rows assume a three-row list centered the way drawList centers it. Top sends
            // '2', middle sends '5', bottom sends '8'. With the list open, '2' and '5' call
            // handleImageMenu with false and true. '8' calls it only if its game action is UP or
            // FIRE; otherwise it just closes the list.
            int listTop = SSC.height - rowHeight * 3 >> 1;
            if (y > listTop + (rowHeight << 1)) {
               this.handleKey(Canvas.KEY_NUM8, false);
            } else if (y > listTop + rowHeight) {
               this.handleKey(Canvas.KEY_NUM5, false);
            } else {
               this.handleKey(Canvas.KEY_NUM2, false);
            }
         } else if (this.exitPrompt) {
            // Only the soft-key row reacts. The right third sends -7, which handleKey treats as
            // close, cancelling the prompt. Elsewhere -6, if it has no game action, falls through
            // to handleMenuKey, which quits while the prompt is up. This matches the quit-left and
            // cancel-right labels.
            if (y > quarterH << 2) {
               if (x > thirdW << 1) {
                  this.handleKey(-7, false);
               } else {
                  this.handleKey(-6, false);
               }
            }
         } else {
            int dragDistance = Math.abs(y - this.touchStartY);
            // The scroll is clamped before hit testing, so hitTest sees a valid scroll offset.
            this.currentTab.clampScroll();
            // While a page loads, a tap in the right third of the bottom row cancels the load.
            // This sits where checkNotLoading tells the user to stop.
            if (this.currentTab.loadState != 0 && y > SSC.height - rowHeight && x > thirdW << 1) {
               this.currentTab.cancelLoading();
               this.actionHandled = true;
               this.keyReleased(0);
               this.repaint();
               return;
            }

            int hit = this.currentTab.hitTest(x, y);
            // The column is as wide as the drawn buttons. With rowHeight 19, height 320 and full
            // screen, y above 299 opens the main menu, 279 to 299 sends '*', 258 to 278 sends '0'
            // and 237 to 257 sends '3'. Higher taps in the column do nothing but are still
            // consumed.
            if (x > SSC.width - (rowHeight + 2) && y < SSC.height - bottomOffset && this.currentTab.loadState == 0) {
               if (y > SSC.height - bottomOffset - (rowHeight + 2)) {
                  softMenuOpen = true;
               } else if (y > SSC.height - bottomOffset - (rowHeight + 2 << 1)) {
                  this.handleKey(42, false);
               } else if (y > SSC.height - bottomOffset - (rowHeight + 2) * 3) {
                  this.handleKey(48, false);
               } else if (y > SSC.height - bottomOffset - (rowHeight + 2 << 2)) {
                  this.handleKey(51, false);
               }

               this.actionHandled = true;
               this.keyReleased(0);
               this.repaint();
               return;
            }

            // Out of full screen, the soft-key row and the top row act as buttons. In the
            // bottom row, the right third sends '7', the middle opens the calendar and the left
            // opens the main menu. The top row sends '3'.
            if (!fullScreen) {
               if (y > SSC.height - rowHeight) {
                  if (x > thirdW << 1) {
                     this.handleKey(55, false);
                  } else if (x > thirdW) {
                     showCalendar = true;
                  } else {
                     softMenuOpen = true;
                  }

                  this.actionHandled = true;
                  this.keyReleased(0);
                  this.repaint();
                  return;
               }

               if (y < rowHeight) {
                  this.handleKey(51, false);
                  this.actionHandled = true;
                  this.keyReleased(0);
                  this.repaint();
                  return;
               }
            }

            // gesture: 0 tap, 1/2 vertical drag, 3/4 horizontal swipe
            int gesture;
            int dx = x - this.touchStartX;
            int dy = y - this.touchStartY;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            // Movement under 5 pixels on both axes counts as a tap. Otherwise the larger axis
            // decides, with ties counted as vertical: a drag of dx 10 and dy 10 is a downward
            // drag, gesture 1.
            if (absDy < 5 && absDx < 5) {
               gesture = 0;
            } else if (Math.abs(dy) >= Math.abs(dx)) {
               if (dy > 0) {
                  gesture = 1;
               } else {
                  gesture = 2;
               }
            } else if (dx > 0) {
               gesture = 3;
            } else {
               gesture = 4;
            }

            switch(gesture) {
            case 0:
               // A short tap on a focusable item sends '5' to activate it. If the tap lasted two
               // or more tick calls, openTab(null) opens its request in a background tab.
               if (hit >= 0) {
                  if (dragDistance < 8) {
                     if (this.tapCount < 2 || x - this.touchStartX >= 5 || y - this.touchStartY >= 5) {
                        this.handleKey(Canvas.KEY_NUM5, false);
                     } else {
                        this.openTab(null);
                     }
                  }
               } else if (y > SSC.height * 5 / 9) {
                  this.handleKey(Canvas.KEY_NUM6, false);
               } else {
                  this.handleKey(Canvas.KEY_NUM4, false);
               }
               break;
            case 1:
               // When actionHandled is false, a vertical drag puts the scroll back to where the
               // press started.
               if (!this.actionHandled) {
                  this.currentTab.setScrollY(this.startState);
               }
               break;
            case 2:
               if (!this.actionHandled) {
                  this.currentTab.setScrollY(this.startState);
               }
               break;
            case 3:
               // A swipe to the right sends '7', which goes back, and a swipe to the left sends
               // '9', which goes forward.
               this.handleKey(Canvas.KEY_NUM7, false);
               break;
            case 4:
               this.handleKey(Canvas.KEY_NUM9, false);
            }

            this.repaint();
         }
      } else if (y > quarterH << 2) {
         if (x > thirdW << 1) {
            softMenuOpen = false;
            secondaryMenuOpen = false;
         } else {
            // Flipping both flags swaps which menu is shown when exactly one is open, which is the
            // switch label on the left soft key. The right third closes both.
            secondaryMenuOpen = !secondaryMenuOpen;
            softMenuOpen = !softMenuOpen;
         }

         this.repaint();
      } else if (y > quarterH * 3) {
         if (x > thirdW << 1) {
            this.handleKey(35, false);
         } else if (x > thirdW) {
            this.handleKey(48, false);
         } else {
            this.handleKey(42, false);
         }
      } else if (y > quarterH << 1) {
         if (x > thirdW << 1) {
            this.handleKey(Canvas.KEY_NUM9, false);
         } else if (x > thirdW) {
            this.handleKey(Canvas.KEY_NUM8, false);
         } else {
            this.handleKey(Canvas.KEY_NUM7, false);
         }
      } else if (y > quarterH) {
         if (x > thirdW << 1) {
            this.handleKey(Canvas.KEY_NUM6, false);
         } else if (x > thirdW) {
            this.handleKey(Canvas.KEY_NUM5, false);
         } else {
            this.handleKey(Canvas.KEY_NUM4, false);
         }
      } else if (y > 0) {
         if (x > thirdW << 1) {
            this.handleKey(Canvas.KEY_NUM3, false);
         } else if (x > thirdW) {
            this.handleKey(Canvas.KEY_NUM2, false);
         } else {
            this.handleKey(Canvas.KEY_NUM1, false);
         }
      }

      this.actionHandled = true;
      this.keyReleased(0);
   }

   /**
    * True for digits 2, 4, 6, 8 and '#', and for game actions UP (1), DOWN (6), LEFT (2) and RIGHT
    * (5). getGameAction may throw for key codes the device does not know, and that leaves the
    * action at 0.
    */
   private boolean isActionKey(int keyCode) {
      int gameAction = 0;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (keyCode != Canvas.KEY_NUM2 && gameAction != 1 && keyCode != Canvas.KEY_NUM4 && gameAction != 6 && keyCode != Canvas.KEY_NUM6 && gameAction != 2 && keyCode != Canvas.KEY_NUM8 && gameAction != 5 && keyCode != 35) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Central key dispatcher, also fed by pointerReleased and repeatLastKey. The loop runs more
    * than once only when a game action is rewritten as a digit. Menu-dependent keys close the
    * menus at the end, except the keys that just opened them.
    */
   private void handleKey(int keyCode, boolean autoRepeat) {
      while (true) {
         // While keysEnabled is false, every key and tap is ignored.
         if (!keysEnabled) {
            return;
         }

         // An open calendar takes any key just to close it.
         if (showCalendar) {
            showCalendar = false;
            this.repaint();
            return;
         }

         int action = 0;

         try {
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
         }

         // With the list open, '2' sends false, and '5' or the enter-like codes send true.
         // Otherwise UP sends false and FIRE sends true. Any key then closes the list.
         if (this.listVisible) {
            if (keyCode != Canvas.KEY_NUM2 && keyCode != 116) {
               if (keyCode != Canvas.KEY_NUM5 && keyCode != 10 && keyCode != 103) {
                  if (action == 1) {
                     this.currentTab.handleImageMenu(false);
                  } else if (action == 8) {
                     this.currentTab.handleImageMenu(true);
                  }
               } else {
                  this.currentTab.handleImageMenu(true);
               }
            } else {
               this.currentTab.handleImageMenu(false);
            }

            this.listVisible = false;
            this.repaint();
            return;
         }

         // Key 1 opens a new tab from the main menu, or opens the focused target in a background
         // tab from the extra menu. With no menu open, it opens the extra menu, which the cleanup
         // at the end leaves open.
         if (keyCode == Canvas.KEY_NUM1 || keyCode == 114) {
            if (softMenuOpen) {
               secondaryMenuOpen = false;
               this.newTab(false);
            } else if (secondaryMenuOpen) {
               secondaryMenuOpen = false;
               this.openTab(null);
            } else {
               secondaryMenuOpen = !secondaryMenuOpen;
            }
         } else if (keyCode != Canvas.KEY_NUM2 && keyCode != 116) {
            if (keyCode != Canvas.KEY_NUM3 && keyCode != 121) {
               if (keyCode != Canvas.KEY_NUM4 && keyCode != 102) {
                  if (keyCode != Canvas.KEY_NUM6 && keyCode != 104 && keyCode != 32) {
                     if (keyCode != Canvas.KEY_NUM7 && keyCode != 118) {
                        if (keyCode != Canvas.KEY_NUM8 && keyCode != 98) {
                           // This set of back and clear codes closes whatever overlay is open
                           // first. Otherwise it goes back in history, or cancels a load in
                           // progress. It returns before the common cleanup.
                           if (keyCode == -11 || keyCode == -7 || keyCode == 21 || keyCode == -22 || keyCode == -203 || keyCode == 112 || keyCode == 8) {
                              if (softMenuOpen) {
                                 softMenuOpen = false;
                              } else if (secondaryMenuOpen) {
                                 secondaryMenuOpen = false;
                              } else if (this.exitPrompt) {
                                 this.exitPrompt = false;
                              } else if (this.currentTab.loadState == 0) {
                                 this.currentTab.goBack();
                              } else {
                                 this.currentTab.cancelLoading();
                              }

                              this.repaint();
                              return;
                           }

                           // These codes act as the menu soft key.
                           if (keyCode == 22 || keyCode == -21 || keyCode == -202 || keyCode == 113) {
                              this.handleMenuKey(autoRepeat);
                              return;
                           }

                           // With no menu open, '5' follows the focused element. softMenuOpen is
                           // false on that path, so buildRequest always gets false there.
                           if (keyCode == Canvas.KEY_NUM5 || keyCode == 103 || keyCode == 10) {
                              if (softMenuOpen) {
                                 // With few windows allowed, the main menu's '5' searches in the
                                 // current tab rather than opening a new one.
                                 if (maxWindows < 6) {
                                    this.goHome(true);
                                 } else {
                                    this.newTab(true);
                                 }
                              } else if (secondaryMenuOpen) {
                                 if (this.checkNotLoading()) {
                                    // night theme is active: restore the saved theme
                                    if (textColor == 4147541) {
                                       // Field 1 of the stored record holds the saved theme.
                                       // Backlight returns to brightness times 20 after the
                                       // colours are restored.
                                       RecordStore rs = null;

                                       try {
                                          rs = RecordStore.openRecordStore("ssinfo", true);
                                          String info = StringUtil.decodeUtf8(rs.getRecord(1));
                                          String[] parts = StringUtil.split(info, "__|__");
                                          applyColors(parts[1]);
                                       } catch (Exception e) {
                                       } finally {
                                          try {
                                             if (rs != null) {
                                                rs.closeRecordStore();
                                             }
                                          } catch (Exception ignored) {
                                          }

                                       }

                                       StringUtil.setLights(brightness * 20);
                                    } else {
                                       // The first colour here, 3F4955, is 4147541 in decimal,
                                       // which is the value the textColor test above checks to
                                       // know this theme is active.
                                       applyColors("3F4955/0B0C10/4A4D55/151618/323439/264875/6E114C/10243F/151618/111111/222222/000000/000000/333333");
                                       StringUtil.setLights(10);
                                    }

                                    this.repaint();
                                 }
                              } else {
                                 this.currentTab.fromHistory = false;
                                 this.currentTab.navigate(this.currentTab.buildRequest(softMenuOpen));
                              }
                           } else if (keyCode != 57 && keyCode != 110) {
                              if (keyCode != 48 && keyCode != 109) {
                                 if (keyCode != 35 && keyCode != 106) {
                                    if (keyCode != 42 && keyCode != 117) {
                                       // Game actions are rewritten as digits and dispatched
                                       // again: UP to '2', DOWN to '8', LEFT to '4', RIGHT to '6'
                                       // and FIRE to '5'.
                                       if (action == 1) {
                                          keyCode = 50;
                                          continue;
                                       }

                                       if (action == 6) {
                                          keyCode = 56;
                                          continue;
                                       }

                                       if (action == 2) {
                                          keyCode = 52;
                                          continue;
                                       }

                                       if (action == 5) {
                                          keyCode = 54;
                                          continue;
                                       }

                                       if (action == 8) {
                                          keyCode = 53;
                                          continue;
                                       }

                                       // -8 closes the current tab. Any other unmatched key acts
                                       // as the soft key through handleMenuKey.
                                       if (keyCode != -8) {
                                          this.handleMenuKey(autoRepeat);
                                          return;
                                       }

                                       this.closeCurrentTab();
                                    } else {
                                       // imageMode cycles 0, 1, 2, 0.
                                       if (softMenuOpen) {
                                          if (imageMode == 2) {
                                             imageMode = 0;
                                          } else {
                                             ++imageMode;
                                          }

                                          if (imageMode == 0) {
                                             showMessage(1000, "Открыть карту (плата потока)");
                                          } else if (imageMode == 1) {
                                             showMessage(1000, "Нажмите, чтобы открыть карту");
                                          } else if (imageMode == 2) {
                                             showMessage(1000, "Щит картина");
                                          }
                                       } else if (secondaryMenuOpen) {
                                          // Brightness cycles 0 to 5, and backlight is set to
                                          // brightness times 20, so 0 to 100 in steps of 20.
                                          if (brightness == 5) {
                                             brightness = 0;
                                          } else {
                                             ++brightness;
                                          }

                                          StringUtil.setLights(brightness * 20);
                                          showMessage(1000, new StringBuffer().append("Яркость уровня:").append(brightness).toString());
                                       } else if (this.exitPrompt) {
                                          this.exitPrompt = false;
                                          SSC.midlet.exitMIDlet();
                                       } else if (this.currentTab.getUrl() != null && this.currentTab.getUrl().startsWith("ff:")) {
                                          showMessage(1000, "Не обновляйте на местном языке");
                                       } else if (this.checkNotLoading()) {
                                          this.currentTab.refresh();
                                          showMessage(1000, "Начало свежие");
                                       }
                                    }
                                 } else if (softMenuOpen) {
                                    // Toggling full screen reruns updateLayout, so height_move and
                                    // bottomOffset follow at once.
                                    softMenuOpen = false;
                                    fullScreen = !fullScreen;
                                    updateLayout();
                                 } else if (secondaryMenuOpen) {
                                    this.exitPrompt = true;
                                 } else if (this.exitPrompt) {
                                    this.exitPrompt = false;
                                 } else {
                                    // '#' with nothing open opens the main menu. The cleanup below
                                    // keeps it open, since the key is '#'.
                                    softMenuOpen = true;
                                 }
                              } else if (softMenuOpen) {
                                 // '0' opens the access method list from the main menu and the
                                 // more-options list from the extra menu. With no menu open it
                                 // goes to the home page.
                                 AccessMethodList sl = new AccessMethodList();
                                 SSC.display.setCurrent(sl);
                              } else if (secondaryMenuOpen) {
                                 MoreOptionsList sl = new MoreOptionsList();
                                 SSC.display.setCurrent(sl);
                              } else {
                                 showMessage(1000, "Перейти на главную страницу");
                                 this.goHome(false);
                              }
                           } else if (softMenuOpen) {
                              // '9' with the extra menu open returns at once, so that menu stays
                              // open and no repaint is requested.
                              this.currentTab.toggleScrollEnd();
                           } else {
                              if (secondaryMenuOpen) {
                                 return;
                              }

                              if (this.checkNotLoading()) {
                                 this.currentTab.goForward();
                              }
                           }
                        } else if (softMenuOpen) {
                           // '8' opens the copy list from the main menu, and with the extra menu
                           // open it returns without closing it.
                           CopyListScreen copyList = new CopyListScreen();
                           SSC.display.setCurrent(copyList);
                        } else {
                           if (secondaryMenuOpen) {
                              return;
                           }

                           this.currentTab.moveFocusDown(autoRepeat);
                           // A lower redrawDelay is set while focus moves by key. keyReleased puts
                           // it back to 500.
                           redrawDelay = 85;
                           messageVisible = false;
                        }
                     } else if (softMenuOpen) {
                        // '7' opens the file browser or the auto-refresh form, and otherwise goes
                        // back when nothing is loading.
                        FileBrowser fb = FileBrowser.getInstance();
                        SSC.display.setCurrent(fb);
                     } else if (secondaryMenuOpen) {
                        AutoRefreshForm ar = new AutoRefreshForm();
                        SSC.display.setCurrent(ar);
                     } else if (this.checkNotLoading()) {
                        this.currentTab.goBack();
                     }
                  } else if (softMenuOpen) {
                     // '6' closes this tab or all other tabs from the menus, and otherwise pages
                     // down.
                     this.closeCurrentTab();
                  } else if (secondaryMenuOpen) {
                     this.closeOtherTabs();
                  } else {
                     this.currentTab.pageDown();
                  }
               } else if (secondaryMenuOpen) {
                  // '4' opens the SMS form or a bookmark editor for the current page, and
                  // otherwise pages up.
                  SmsForm sf = new SmsForm(null, null, (byte)0);
                  SSC.display.setCurrent(sf);
               } else if (softMenuOpen) {
                  BookmarkEditForm bf = new BookmarkEditForm(this.currentTab.getPageTitle(), this.currentTab.getUrl());
                  SSC.display.setCurrent(bf);
               } else {
                  this.currentTab.pageUp();
               }
            } else if (softMenuOpen) {
               // '3' stops loading from the main menu, which is the key checkNotLoading refers to.
               this.currentTab.cancelLoading();
            } else if (secondaryMenuOpen) {
               // Only URLs starting with "http:" open in the external page form.
               if (this.currentTab.getUrl() == null || !this.currentTab.getUrl().startsWith("http:")) {
                  showMessage(1000, "Эта страница не нужно звонить");
               } else {
                  ExternalPageForm pf = new ExternalPageForm("Веб-страница", this.currentTab.getUrl());
                  SSC.display.setCurrent(pf);
               }
            } else {
               int count;
               // '3' with no menu open cycles through tabs and wraps from the last to the first.
               // With 3 tabs and currentWindow 2, it goes to 0. With a single tab the message
               // reads 1/1.
               if ((count = tabs.size()) > 1) {
                  if (currentWindow == count - 1) {
                     currentWindow = 0;
                  } else {
                     ++currentWindow;
                  }

                  this.currentTab = (BrowserCanvas)tabs.elementAt(currentWindow);
               }

               showMessage(500, new StringBuffer().append("Переключить на:").append(currentWindow + 1).append("/").append(count).toString());
            }
         } else if (softMenuOpen) {
            // '2' opens bookmarks from the main menu. From the extra menu it toggles the resource
            // cache, and the cache is cleared whenever it is switched off.
            BookmarkList sl = new BookmarkList();
            SSC.display.setCurrent(sl);
         } else if (secondaryMenuOpen) {
            ResourceCache.disabled = !ResourceCache.disabled;
            if (ResourceCache.disabled) {
               showMessage(1000, "Временно отключить кэширование");
               ResourceCache.clear();
            } else {
               showMessage(1000, "Снова откройте кэш");
            }
         } else {
            this.currentTab.moveFocusUp(autoRepeat);
            redrawDelay = 60;
         }

         // The menu keys themselves are exempt, so '#' can open the main menu and '1' the extra
         // menu without this cleanup closing them again.
         if (softMenuOpen && keyCode != 35 && keyCode != 106) {
            softMenuOpen = false;
         }

         if (secondaryMenuOpen && keyCode != Canvas.KEY_NUM1 && keyCode != 114) {
            secondaryMenuOpen = false;
         }

         this.repaint();
         return;
      }
   }

   /**
    * Every key press or touch resets backlightCountdown to 120 and, if the lights are on, restores
    * brightness*20.
    */
   private static void applyBrightness() {
      backlightCountdown = 120;
      if (StringUtil.lightsAvailable) {
         StringUtil.setLights(brightness * 20);
      }

   }

   /**
    * With the main menu open, it closes it and sends '1', which then opens the extra menu. With
    * the exit prompt up, it quits. With nothing open, it sends '#', which opens the main menu.
    */
   private void handleMenuKey(boolean repeated) {
      if (softMenuOpen) {
         softMenuOpen = false;
         this.handleKey(Canvas.KEY_NUM1, repeated);
      } else if (secondaryMenuOpen) {
         secondaryMenuOpen = false;
      } else if (this.exitPrompt) {
         this.exitPrompt = false;
         SSC.midlet.exitMIDlet();
      } else {
         this.handleKey(Canvas.KEY_POUND, repeated);
      }

      this.repaint();
   }

   /**
    * Out of full screen, two extra rows are reserved and the button column is lifted by one
    * row. For example, height 320 with rowHeight 19 gives 266 and bottomOffset 19.
    */
   private static void updateLayout() {
      // Both modes round the height down to whole rows. The non-full mode also reserves two rows
      // and raises the button column by one row.
      if (fullScreen) {
         SSC.height_move = SSC.height - SSC.height % rowHeight;
         bottomOffset = 0;
      } else {
         SSC.height_move = SSC.height - SSC.height % rowHeight - (rowHeight << 1);
         bottomOffset = rowHeight;
      }

   }

   /**
    * Ends any hold: key repeat stops, redrawDelay returns to 500, and when autoRepeat is off the
    * simulated repeat key is cleared too.
    */
   protected final void keyReleased(int keyCode) {
      if (!autoRepeat) {
         repeatCount = 5;
         repeatKey = 1000;
      }

      this.lastKey = 1000;
      redrawDelay = 500;
      keyHeld = false;
   }

   /**
    * Holding '#' right after it opened the main menu swaps the menu for the calendar. Any other
    * held key is recorded so repeatLastKey can replay it.
    */
   protected final void keyRepeated(int keyCode) {
      if (keyCode == 35) {
         if (softMenuOpen) {
            softMenuOpen = false;
            showCalendar = !showCalendar;
         }

      } else {
         this.lastKey = keyCode;
         keyHeld = true;
         this.touchState = 2;
         this.needsRepaint = true;
      }
   }

   /**
    * Each press wakes the backlight, arms the repaint countdown and dispatches the key. With
    * autoRepeat off, navigation keys are also stored as repeatKey for repeatCurrentKey.
    */
   protected final void keyPressed(int keyCode) {
      applyBrightness();
      if (!autoRepeat) {
         if (this.isActionKey(keyCode)) {
            repeatCount = 1;
            repeatKey = keyCode;
         } else {
            repeatKey = 1000;
         }
      }

      this.touchState = 2;
      this.needsRepaint = true;
      this.handleKey(keyCode, false);
   }

   /**
    * Returns a new PageFetcher only while fewer than poolSize have been created, and null after
    * that, so callers must handle null. applySettings takes poolSize from flag 9 and replaces
    * fetcherPool with an empty vector.
    */
   protected static PageFetcher acquireSlot() {
      PageFetcher slot = null;
      if (fetcherPool.size() < poolSize) {
         slot = new PageFetcher();
         fetcherPool.addElement(slot);
      }

      return slot;
   }

   /**
    * Each round removes the first tab, unless it is the current tab, in which case the last tab is
    * removed instead. This repeats until one tab remains, and currentWindow is reset to 0 to index
    * it.
    */
   private void closeOtherTabs() {
      tabs.elementAt(0);
      BrowserCanvas remove = null;
      int idx = 0;

      while(tabs.size() != 1) {
         idx = 0;
         if ((remove = (BrowserCanvas)tabs.firstElement()) == this.currentTab) {
            remove = (BrowserCanvas)tabs.lastElement();
            idx = tabs.size() - 1;
         }

         remove.cancelLoading();
         remove.dispose();
         tabs.removeElementAt(idx);
      }

      currentWindow = 0;
      showMessage(2000, "Другие успешные близко");
   }

   /**
    * Refused once more than maxWindows / 2 tabs exist, so maxWindows 10 allows at most 6. A null
    * url takes the focused target of the current tab, and if buildRequest returns null, nothing
    * opens.
    */
   final void openTab(String url) {
      if (tabs.size() > maxWindows / 2) {
         showMessage(1500, "Закрыть дополнительные окна");
      } else {
         StoredItem req = null;
         if (url == null) {
            req = this.currentTab.buildRequest(true);
         } else {
            req = new StoredItem(url, "GET", null, false, false, false);
         }

         if (req != null) {
            BrowserCanvas tab = new BrowserCanvas();
            // The new tab goes right after the current one and loads in the background. currentTab
            // and currentWindow stay where they are, which is why the message points to the '3'
            // key.
            tabs.insertElementAt(tab, currentWindow + 1);
            tab.navigate(req);
            showMessage(2000, "Жми 3 для переключения окон");
         }

      }
   }

   /**
    * Uses the same limit as openTab. The new tab is inserted after the current one and becomes
    * current before its home page is opened.
    */
   private void newTab(boolean silent) {
      if (tabs.size() > maxWindows / 2) {
         showMessage(1500, "Чтобы ограничить окно");
      } else {
         BrowserCanvas tab = new BrowserCanvas();
         tabs.insertElementAt(tab, currentWindow + 1);
         ++currentWindow;
         this.currentTab = tab;
         this.currentTab.loadState = 0;
         this.goHome(silent);
         if (!silent) {
            showMessage(1500, "Открыл новое окно");
         }

      }
   }

   /**
    * The neighbour slides into the freed index. If the closed tab was last, the index steps back
    * one. With 3 tabs, closing index 2 selects index 1, and closing index 0 shows the former index
    * 1 at index 0.
    */
   private void closeCurrentTab() {
      if (this.checkNotLoading()) {
         int count;
         if ((count = tabs.size()) > 1) {
            BrowserCanvas tab = this.currentTab;
            tabs.removeElement(tab);
            if (currentWindow == count - 1) {
               --currentWindow;
            }

            this.currentTab = (BrowserCanvas)tabs.elementAt(currentWindow);
            tab.dispose();
            showMessage(500, "Успешно закрыть окно");
         } else {
            showMessage(500, "Только одно окно");
         }
      }

   }

   static void showWebPage(String url) {
      ExternalPageForm extForm = new ExternalPageForm("Веб-страница", url);
      SSC.display.setCurrent(extForm);
   }

   /**
    * With search true it opens the search page. Otherwise it opens the official start page if
    * set, else the bundled /index.txt, else the official start page. Nothing happens while a load
    * runs.
    */
   public final void goHome(boolean search) {
      if (this.checkNotLoading()) {
         if (search) {
            if (this.checkNotLoading()) {
               showMessage(1000, "В новом окне поиска");
               this.currentTab.navigate(new StoredItem("ss://rms/search100", "GET", null, false, false, false));
            }

            return;
         }

         if (officialStartPage) {
            this.currentTab.navigate(new StoredItem("ss://rms/history105", "GET", null, false, false, false));
            return;
         }

         // The bundled file is probed on every call, and the stream is closed right away because
         // only its presence matters.
         InputStream is = this.getClass().getResourceAsStream("/index.txt");
         if (is == null) {
            this.currentTab.navigate(new StoredItem("ss://rms/history105", "GET", null, false, false, false));
            return;
         }

         try {
            is.close();
         } catch (Exception e) {
         }

         this.currentTab.navigate(new StoredItem("ss://file/index.txt", "GET", null, false, false, false));
      }
   }

   /**
    * Returns true only for an idle tab. Otherwise it shows a message and the caller does nothing.
    */
   private boolean checkNotLoading() {
      if (this.currentTab.loadState != 0) {
         showMessage(2000, "Жми № 3, чтобы остановить подключение");
         return false;
      } else {
         return true;
      }
   }

   /**
    * Cells are a third of the width and a quarter of the height above the soft-key row. With width
    * 240, height 320 and rowHeight 20, each cell is 80x75. colorIndex picks the edge, fill and
    * label colours.
    */
   private static void drawMenuGrid(Graphics g, String[] labels, int colorIndex) {
      int colW = BrowserScreen.thirdWidth();
      int cellH = SSC.height - rowHeight >> 2;
      int edgeColor = 0;
      int fillColor = 0;
      int labelColor = 0;
      // The width of labels[11] sets the box size for every cell, and each box is centred in its
      // cell from that width.
      int maxLabelW = textWidth(labels[11]);
      switch(colorIndex) {
      case 0:
         edgeColor = borderColor;
         fillColor = frameColor;
         labelColor = bgColor;
         break;
      case 1:
         edgeColor = frameColor;
         fillColor = borderColor;
         labelColor = textColor;
         break;
      case 2:
         edgeColor = lineColor;
         fillColor = accentColor;
         labelColor = bgColor;
      }

      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 3; ++col) {
            g.setColor(edgeColor);
            g.fillRoundRect(col * colW + (colW - maxLabelW) / 2 - 2, row * cellH + (cellH - lineHeight) / 2 - 2, maxLabelW + 4 + 4, lineHeight + 4 + 4, 6, 6);
            g.setColor(fillColor);
            g.fillRoundRect(col * colW + (colW - maxLabelW) / 2 - 2 + 2, row * cellH + (cellH - lineHeight) / 2 - 2 + 2, maxLabelW + 4, lineHeight + 4, 6, 6);
            g.setColor(labelColor);
            if (labels[row * 3 + col] != null) {
               g.drawString(labels[row * 3 + col], col * colW + (colW - maxLabelW) / 2 + 2, row * cellH + (cellH - lineHeight) / 2 + 2, 20);
            }
         }
      }

      drawSoftKeys(g, "Перекл.", "Отмена");
   }

   private static int thirdWidth() {
      return SSC.width / 3;
   }

   /**
    * Replays the held key with the repeat flag set. This is skipped during paint and when lastKey
    * is 1000.
    */
   final void repeatLastKey() {
      if (painting) {
         return;
      }

      // 1000 means no key is held
      if (this.lastKey != 1000) {
         this.handleKey(this.lastKey, true);
      }
   }

   /**
    * Each call steps the message countdown and the touch countdown. A message with timer 2 hides
    * on the third call, and touchState 2 triggers its repaint on the third call.
    */
   final void tick() {
      if (messageTimer == 0) {
         --messageTimer;
         messageVisible = false;
         SSC.hb.repaint();
      } else if (messageTimer > 0) {
         --messageTimer;
      } else {
         messageTimer = -1;
      }

      ++this.tapCount;
      if (this.touchState > 0) {
         --this.touchState;
      } else if (this.touchState == 0) {
         --this.touchState;
         this.needsRepaint = false;
         SSC.hb.repaint();
      }

   }

   /**
    * Characters 1 to 127 use the cached widths, and everything else, including code 0, adds
    * wideCharWidth. For example, "ab" plus one Cyrillic letter costs charWidths['a'] +
    * charWidths['b'] + wideCharWidth.
    */
   public static int textWidth(String s) {
      int width = 0;

      for(int i = 0; i < s.length(); ++i) {
         char c;
         if ((c = s.charAt(i)) < 128 && c > 0) {
            width += charWidths[c];
         } else {
            width += wideCharWidth;
         }
      }

      return width;
   }

   public static int charWidth(char c) {
      return c < 128 && c > 0 ? charWidths[c] : wideCharWidth;
   }

   /**
    * Lets a caller simulate platform key repeat. With repeatKey at 1000, keyRepeated stores 1000
    * as lastKey, so nothing gets replayed.
    */
   final void repeatCurrentKey() {
      this.keyRepeated(repeatKey);
   }
}
