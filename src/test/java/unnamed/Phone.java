package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import com.jalrenex.SSC;

/** Test helper: starts the MIDlet in MicroEmulator's headless mode and works its screens. */
final class Phone {
	/** Extra start options for the JSR-75 file system, rooted at user.home/.microemulator/filesystem. */
	static final String[] FILES = {"--impl", "org.microemu.cldc.file.FileSystem"};

	/** Starts the MIDlet once per JVM (surefire forks one per test class), the gateway on loopback. */
	static void start(String gateway, String... extra) throws Exception {
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("target/browser.jad")))
			if (!line.startsWith("WAP-Gateway")) jad.append(line).append('\n');
		jad.append("WAP-Gateway: ").append(gateway).append('\n');
		File f = File.createTempFile("browser", ".jad");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(jad.toString());
		w.close();
		org.microemu.app.Headless.main(java.util.stream.Stream.concat(java.util.Arrays.stream(extra), java.util.stream.Stream.of(
				"--appclassloader", "system", "--rms", "memory", "--propertiesjad", f.getPath(), "com.jalrenex.SSC")).toArray(String[]::new));
	}

	/** Starts the MIDlet, agrees to the first run's disclaimer and waits for the start page. */
	static void browser(String gateway, String... extra) throws Exception {
		start(gateway, extra);
		waitFor(DisclaimerForm.class);
		command("\u0421\u043e\u0433\u043b\u0430\u0448\u0430\u0442\u044c\u0441\u044f");
		waitPage("index.txt");
	}

	static Displayable current() {
		return SSC.display == null ? null : SSC.display.getCurrent();
	}

	/** Waits until the current screen is of the given class. */
	static Displayable waitFor(Class<?> c) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (c.isInstance(d)) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("not shown: " + c.getSimpleName() + ", current: " + current());
	}

	/** Waits until the current tab has loaded a page whose address contains the text. */
	static PageData waitPage(String url) throws Exception {
		for (int i = 0; i < 300; i++) {
			PageData p = page();
			if (p != null && p.url != null && p.url.indexOf(url) >= 0 && SSC.hb.currentTab.loadState == 0) return p;
			Thread.sleep(50);
		}
		throw new AssertionError("page not loaded: " + url + ", at: " + (page() == null ? null : page().url));
	}

	static PageData page() throws Exception {
		if (SSC.hb == null || SSC.hb.currentTab == null) return null;
		Field f = BrowserCanvas.class.getDeclaredField("page");
		f.setAccessible(true);
		return (PageData) f.get(SSC.hb.currentTab);
	}

	/** Runs the command with this label on the current screen, as its soft key would. */
	static void command(String label) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object o : (Vector<?>) m.invoke(d)) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				((CommandListener) d).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Picks the entry at this index of the current (implicit) list, as its select key would. */
	static void select(int index) {
		select((javax.microedition.lcdui.List) current(), index);
	}

	/** Opens More options (extra menu, 0) and picks its entry at this index. */
	static MoreOptionsList moreOptions(int item) throws Exception {
		key('1');
		key('0');
		MoreOptionsList list = (MoreOptionsList) waitFor(MoreOptionsList.class);
		select(list, item);
		return list;
	}

	/** Text of a record of a record store, as the program stores it (UTF-8). */
	static String record(String store, int id) throws Exception {
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
		try {
			return StringUtil.decodeUtf8(rs.getRecord(id));
		} finally {
			rs.closeRecordStore();
		}
	}

	/** A phone key press on the browser canvas. */
	static void key(int code) {
		SSC.hb.keyPressed(code);
		SSC.hb.keyReleased(code);
	}

	/** Waits until the condition holds. */
	static void until(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (c.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out: " + what);
	}

	/** Opens the address in the current tab and waits until it has loaded. */
	static PageData open(String url) throws Exception {
		SSC.hb.currentTab.open(url);
		return waitPage(url);
	}

	/** Moves the focus with keys 8 (on) and 2 (back) to the page item at index n of page.items. */
	static PageItem focus(int n) throws Exception {
		for (int i = 0; i < 100 && page().focusIndex != n; i++)
			key(page().focusIndex < n ? '8' : '2');
		if (page().focusIndex != n) throw new AssertionError("focus stays at " + page().focusIndex);
		return (PageItem) page().items.elementAt(n);
	}

	/** Texts of the links on the current page, in order. */
	static Vector<String> linkTexts(PageData p) {
		Vector<String> texts = new Vector<String>();
		for (Object o : p.items) {
			PageItem item = (PageItem) o;
			if (item.kind == 16) texts.add(((TextRun) p.widgets.elementAt(item.itemIndex)).visibleText(-1).trim());
		}
		return texts;
	}

	/** Picks entry i of a List screen, as its select key would. */
	static void select(javax.microedition.lcdui.List l, int i) {
		l.setSelectedIndex(i, true);
		((CommandListener) l).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
	}

	/** The texts a paint of the browser screen draws, one a line (painted on the event thread, as paints are). */
	static String screenText() throws Exception {
		final StringBuilder sb = new StringBuilder();
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		SSC.display.callSerially(() -> {
			SSC.hb.paint(new javax.microedition.lcdui.Graphics() {
				public void drawString(String s, int x, int y, int a) { sb.append(s).append('\n'); }
				public void drawChar(char c, int x, int y, int a) { sb.append(c); }
				public void setColor(int c) {}
				public void setFont(javax.microedition.lcdui.Font f) {}
				public void setClip(int x, int y, int w, int h) {}
				public void translate(int x, int y) {}
				public void fillRect(int x, int y, int w, int h) {}
				public void drawRect(int x, int y, int w, int h) {}
				public void drawLine(int x, int y, int w, int h) {}
				public void fillRoundRect(int x, int y, int w, int h, int a, int b) {}
				public void fillArc(int x, int y, int w, int h, int a, int b) {}
				public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int a) {}
				public int getGrayScale() { return 0; }
			});
			done.countDown();
		});
		if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("no paint");
		return sb.toString();
	}

	/** Moves the focus down ('8'), then up ('2'), to the link with this address. */
	static void focus(String target) {
		for (int i = 0; i < 60 && !target.equals(SSC.hb.currentTab.getLinkUrl()); i++) key(i < 30 ? 56 : 50);
		if (!target.equals(SSC.hb.currentTab.getLinkUrl())) throw new AssertionError("no " + target);
	}

	/** A point of the widget of the link with this address, in screen pixels. */
	static int[] pointOf(String target) throws Exception {
		PageData p = page();
		for (Object o : p.items) {
			PageItem item = (PageItem) o;
			WidgetBase w = (WidgetBase) p.widgets.elementAt(item.itemIndex);
			if (target.equals(item.url)) return new int[] {w.startX + 2, w.startY + 2 - p.offset};
		}
		throw new AssertionError("no " + target);
	}

	/** Sets settings digits 0 (network mode), 5 (WWW transcoder) and 6 (0: official start page) in ssinfo and applies them, as the settings form's save does. */
	static void settings(int network, int www, boolean officialStart) throws Exception {
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("ssinfo", false);
		char[] info = StringUtil.decodeUtf8(rs.getRecord(1)).toCharArray();
		info[0] = (char) ('0' + network);
		info[5] = (char) ('0' + www);
		info[6] = officialStart ? '0' : '1';
		byte[] data = StringUtil.encodeUtf8(new String(info));
		rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
		SSC.hb.applySettings(StringUtil.split(new String(info), "__|__"));
	}

	/** Types an address into the main menu's address form (# 0, WAP or WWW) and opens it. */
	static void go(String address, boolean wap) throws Exception {
		key('#');
		key('0');
		select((javax.microedition.lcdui.List) waitFor(AccessMethodList.class), wap ? 0 : 1);
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) waitFor(UrlInputForm.class);
		((javax.microedition.lcdui.TextField) form.get(0)).setString(address);
		command("\u041e\u0442\u043a\u0440\u044b\u0442\u044c");
		waitFor(BrowserScreen.class);
	}

	/** Focuses the link with this text on the current page and presses 5 on it. */
	static void follow(String text) throws Exception {
		PageData p = page();
		for (int i = 0; i < p.items.size(); i++) {
			PageItem item = (PageItem) p.items.elementAt(i);
			if (item.kind == 16 && ((TextRun) p.widgets.elementAt(item.itemIndex)).visibleText(-1).trim().equals(text)) {
				p.focusIndex = i;
				key('5');
				return;
			}
		}
		throw new AssertionError("no link " + text + " on " + p.url);
	}
}
