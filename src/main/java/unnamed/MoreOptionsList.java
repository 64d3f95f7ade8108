/*
 * A list screen of extra browser actions. Picking an entry runs the action for its index in
 * commandAction: a settings form, a theme color picker, deleting several stored record stores plus
 * clearing the cookie and form holders, toggling a stored home-page update mode, opening a backup
 * page, an SMS form or a help alert. The Back command returns to the HTML browser.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class MoreOptionsList extends List implements CommandListener {
	private Command backCommand = new Command("Назад", Command.BACK, 1);

	public MoreOptionsList() {
		super("Больше возможностей", List.IMPLICIT);
		addCommand(backCommand);
		// The append order fixes the indexes 0 to 6 that the switch in commandAction tests, so
		// inserting or reordering an entry changes which action runs.
		append("Установите параметры", BrowserScreen.leftIcon);
		append("Изменить тему", BrowserScreen.homeIcon);
		append("Очистка конфиденциальности", BrowserScreen.homeIcon);
		append("Домой. Обновление.", BrowserScreen.homeIcon);
		append("Резервное копирование и восстановление", BrowserScreen.homeIcon);
		append("Рассказать другу", BrowserScreen.rightIcon);

		append("Помощь", BrowserScreen.rightIcon);
		setCommandListener(this);
	}

	public final void commandAction(Command commandaction,
			Displayable displayable) {
		// In an IMPLICIT list, choosing a row fires SELECT_COMMAND, and getSelectedIndex gives the
		// row that was chosen.
		if (commandaction == List.SELECT_COMMAND) {
			switch (getSelectedIndex()) {
			case 0:
				SettingsForm settingsform = new SettingsForm(this);
				SSC.display.setCurrent(settingsform);
				break;
			case 1:
				// change theme
				changeTheme();
				break;
			case 2:
				// delete the user's cookies, history and other stored data
				deleteStore("sscookie");
				deleteStore("sshistory");
				deleteStore("sswhis");
				deleteStore("search");
				deleteStore("index98");
				deleteStore("index");
				deleteStore("history");
				deleteStore("history100");
				deleteStore("history102");
				deleteStore("bbsid");
				deleteStore("ssinput");
				// After the stores are deleted, the in-memory cookie and form holders are cleared
				// too.
				CookieJar.clearInstance();
				FormStore.clearInstance();
				BrowserScreen
						.showAlert(
								"Успешная работа",
								"История и Cookie была очищена, возможно, Возможно надо будет войти на некоторые веб-сайты снова!");
				break;

			case 3:
				// toggle the home page update mode
				toggleUpdateMode();
				break;
			case 4:
				SSC.hb.currentTab.open("http://ssl.browser.example/o/backup.jsp");
				SSC.midlet.returnHtmlBrowser();

				break;
			case 5:
				SmsForm smsform = new SmsForm("Я использую браузер, вы можете попробовать http://browser.example/o/ssllq.jsp", null, (byte) 0);
				SSC.display.setCurrent(smsform);
				break;
				
			case 6:
				BrowserScreen
						.showAlert(
								"Помощь",
								(BrowserScreen.officialStartPage ? "" : "Вы используете неофициальный сайт")
										+ "Имя: портативный браузер\n"
										+ "называется: SSLLQ "
										+ "версия: "
										+ SSC.version
										+ "Официальный сайт: browser.example "
										+ "помощь: Это программное обеспечение полностью свободно от "
										+ "личного производства браузер WAP Интернет,\n"
										+ "Пользователям: за то, что вы просматриваете содержание станиц сайтов автор не имеет никакого отношения!"
										+ " Моя цель: меньше трафика! Быстрее! Более личности! В настоящее время есть несколько различных версий программного обеспечения, "
										+ "Поддерживает практически все телефоны JAVA, в том числе с сенсорным дисплеем и Blackberry! " +
												"Начинающие пользователи могут зайти на официальный сайт, чтобы прочитать подробную инструкцию!");
				break;
			}
		} else if (commandaction == backCommand) {
			SSC.midlet.returnHtmlBrowser();
		}
	}

	/**
	 * Any exception is ignored, including the one thrown for a missing store, so callers can
	 * delete unconditionally and get no signal of failure.
	 */
	public static void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ex) {
		}
	}

	private void changeTheme() {
		RecordStore rstemp = null;
		String[] rmsinfo = null;
		try {
			// split the stored settings record into its fields
			rstemp = RecordStore.openRecordStore("ssinfo", true);
			rmsinfo = StringUtil.split(
					StringUtil.decodeUtf8(rstemp.getRecord(1)), "__|__");
			rstemp.closeRecordStore();

		} catch (Exception ex) {
			try {
				if (rstemp != null) {
					rstemp.closeRecordStore();
				}
			} catch (Exception roro) {
			}
		}
		// an unreadable record falls back to the default settings, as loadSettings does
		if (rmsinfo == null) {
			// The built default settings are split on the same separator, so field 1 exists in the
			// same position whichever branch supplied rmsinfo.
			rmsinfo = StringUtil.split(StringUtil.decodeUtf8(SSC.hb.buildSettings()), "__|__");
		}
		// Field 1 of the split settings is given to the picker, along with this list.
		ColorPickerCanvas colorcanvas = new ColorPickerCanvas(
				SSC.display, rmsinfo[1], this);
		SSC.display.setCurrent(colorcanvas);
	}

	private void toggleUpdateMode() {
		// Starting at 1 means a store or record that cannot be read reports the mode as 1.
		byte newLevel = (byte) 1;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("ssupdata", true);
			byte[] bytes = rs.getRecord(1);
			// The first byte of record 1 holds the mode. A stored 1 becomes 2, and any other value
			// becomes 1: a stored 2 writes 1, and a stored 0 also writes 1.
			int level = bytes[0];
			if (level == 1) {
				newLevel = (byte) 2;
			} else {
				newLevel = (byte) 1;
			}
			rs.setRecord(1, new byte[] { newLevel }, 0, 1);
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		// The alert follows the computed newLevel, not a value read back from the store.
		if (newLevel == 1) {
			BrowserScreen
					.showAlert(
							"Успешная работа",
							"Главная обновления переключатель режимов в положение \"Запустить обновление\"");
		} else {
			BrowserScreen
					.showAlert(
							"Успешная работа",
							"Главная обновления\n" +
									"переключатель режимов в\n" +
									"положение \"фонового\n" +
									"обновления\"");
		}
	}
}
