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
	/** Starts the MIDlet once per JVM (surefire forks one per test class), the gateway on loopback. */
	static void start(String gateway, String... impls) throws Exception {
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("target/browser.jad")))
			if (!line.startsWith("WAP-Gateway")) jad.append(line).append('\n');
		jad.append("WAP-Gateway: ").append(gateway).append('\n');
		File f = File.createTempFile("browser", ".jad");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(jad.toString());
		w.close();
		Vector<String> args = new Vector<String>(Arrays.asList("--appclassloader", "system", "--rms", "memory"));
		for (String impl : impls) args.addAll(Arrays.asList("--impl", impl));
		args.addAll(Arrays.asList("--propertiesjad", f.getPath(), "com.jalrenex.SSC"));
		org.microemu.app.Headless.main(args.toArray(new String[0]));
	}

	/** Starts the MIDlet, agrees to the first run's disclaimer and waits for the start page. */
	static void browser(String gateway, String... impls) throws Exception {
		start(gateway, impls);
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
		javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
		l.setSelectedIndex(index, true);
		((CommandListener) l).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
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

	/** Texts of the links on the current page, in order. */
	static Vector<String> linkTexts(PageData p) {
		Vector<String> texts = new Vector<String>();
		for (Object o : p.tables) {
			PageItem item = (PageItem) o;
			if (item.kind == 16) texts.add(((StringItem2) p.images.elementAt(item.itemIndex)).visibleText(-1).trim());
		}
		return texts;
	}
}
