package com.zenraren.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.junit.After;
import org.junit.Test;

/**
 * The jobs that live in the window's handlers, each through the real window
 * with logger.ini prepared beforehand, on the serial lines of Line.
 */
public class LoggerAppTest {
	private static final String A_FOLDER = "_tmp_mcdi-test-a__Serial";
	private static final String B_FOLDER = "_tmp_mcdi-test-b__Exprecium";
	private static final String A_KEY = "/tmp/mcdi-test-a: Serial";

	private Window window;
	private File logs;

	@After
	public void close() throws Exception {
		if (window != null)
			window.close();
	}

	private void start() throws Exception {
		logs = Files.createTempDirectory("mcdilogs").toFile();
		Line.write("logger.ini", "LogLocation=" + logs + "\n");
		window = new Window();
	}

	private void connect(Line line) throws Exception {
		line.received(99, 300);
		window.select(window.combo(0), line.path, true);
		assertEquals("06", line.received(1, 5000));
	}

	private static Properties settings() throws Exception {
		Properties settings = new Properties();
		FileInputStream is = new FileInputStream("logger.ini");
		settings.load(is);
		is.close();
		return settings;
	}

	static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "ISO-8859-1") : "";
	}

	/** The port's log files under the log location, once they hold the text. */
	private String logUntil(File location, String folder, String text) throws Exception {
		String log = "";
		for (int i = 0; i < 100 && log.indexOf(text) < 0; i++) {
			Thread.sleep(100);
			log = "";
			File[] files = new File(location, folder).listFiles();
			for (int f = 0; files != null && f < files.length; f++)
				log += read(files[f]);
		}
		assertTrue(text + " not in " + log, log.indexOf(text) >= 0);
		return log;
	}

	private String screenUntil(String text) throws Exception {
		String screen = "";
		for (int i = 0; i < 100 && screen.indexOf(text) < 0; i++) {
			Thread.sleep(100);
			screen = window.screenText();
		}
		assertTrue(text + " not on screen: " + screen.length() + screen.substring(Math.max(0, screen.length() - 300)), screen.indexOf(text) >= 0);
		return screen;
	}

	private String text(final Combo combo) {
		return (String) window.call(new Window.Call() {
			Object run() {
				return combo.getText();
			}
		});
	}

	/** The buttons, then the combos: port, interval, day of month and of week, hour, minute. */
	private Control[] controls() {
		return new Control[] { window.button("Log Directory..."), window.button("Auto-Ack"),
				window.button("Acknowledge"), window.button("Disconnect"), window.combo(0),
				window.combo(1), window.combo(2), window.combo(3), window.combo(4), window.combo(5) };
	}

	/** Which of the controls are enabled, as "1" or "0" each. */
	private String enabled() {
		Control[] controls = controls();
		String enabled = "";
		for (int i = 0; i < controls.length; i++)
			enabled += window.enabled(controls[i]) ? "1" : "0";
		return enabled;
	}

	@Test
	public void firstStartAsksForTheLogFolderAgainUntilChosen() throws Exception {
		new File("logger.ini").delete();
		window = new Window();
		window.key("Escape");
		window.click(100, 48); // Yes: do you want to retry?
		String folder = Files.createTempDirectory("mcdilogs").toString();
		window.chooseFolder(folder);
		assertEquals(folder, settings().getProperty("LogLocation"));
		assertEquals(" MCDI Logger 1.1", window.call(new Window.Call() {
			Object run() {
				return window.shell.getText();
			}
		}));
		Control[] controls = controls();
		for (int i = 0; i < controls.length; i++)
			assertTrue("control " + i + " is hidden", i == 4 || i == 5 || window.shown(controls[i]));
	}

	@Test
	public void firstStartQuitsWhenRetryIsRefused() throws Exception {
		new File("logger.ini").delete();
		window = new Window();
		window.key("Escape");
		window.click(-100, 48); // No
		window.thread.join(5000);
		assertEquals(Integer.valueOf(0), window.exitStatus);
		assertNull(settings().getProperty("LogLocation"));
	}

	@Test
	public void connectOpensPortAndLogAndSwitchesPorts() throws Exception {
		start();
		// the file of the current interval (Hourly from minute 00) is appended to
		String previous = new SimpleDateFormat("yyyy-MM-dd__HH").format(new Date()) + "-00.log";
		Line.write(logs + "/" + A_FOLDER + "/" + previous, "old\n");
		connect(Line.A);
		logUntil(logs, A_FOLDER, "old\n\n# Opened /tmp/mcdi-test-a: Serial at ");
		assertEquals(1, new File(logs, A_FOLDER).list().length);
		assertEquals("Hourly", text(window.combo(1)));
		assertEquals("00", text(window.combo(5)));
		assertEquals("1111110001", enabled());

		window.select(window.combo(0), Line.B.path, true);
		assertEquals("06", Line.B.received(1, 5000));
		logUntil(logs, A_FOLDER, "#  Closed  /tmp/mcdi-test-a: Serial at ");
		logUntil(logs, B_FOLDER, "# Opened /tmp/mcdi-test-b: Exprecium at ");
		assertTrue(text(window.combo(0)).startsWith(Line.B.path));
		screenUntil("# Opened /tmp/mcdi-test-b");
		Line.B.send("from b\n");
		assertTrue(logUntil(logs, B_FOLDER, "from b<DC4>").matches(
				"(?s).*\n\\d{4}/\\d\\d/\\d\\d  \\d\\d:\\d\\d\tfrom b<DC4>\n"));
	}

	@Test
	public void receivedCharactersAreShownAndMessagesLogged() throws Exception {
		start();
		connect(Line.A);
		Line.A.send("5012 181234E13001003\n@\n5012 181234E13001003\nA\u0002\u007f\u009b\rlast\n");
		String log = logUntil(logs, A_FOLDER, "last<DC4>");
		assertTrue(log, log.matches("(?s).* at [^\n]*\n"
				+ "\\d{4}/\\d\\d/\\d\\d  \\d\\d:\\d\\d\t5012 181234E13001003<DC4>\n"
				+ "[^\n]*\tA<STX><DEL><9B><CR>\n[^\n]*\tlast<DC4>\n"));
		screenUntil("\n5012 181234E13001003<DC4>\n@<DC4>\n5012 181234E13001003<DC4>\n"
				+ "A<STX><DEL><9B><CR>\nlast<DC4>\n");
		String separator = System.setProperty("line.separator", "\r\n");
		try {
			Line.A.send("crlf\n");
			assertTrue(logUntil(logs, A_FOLDER, "crlf<DC4>").endsWith("\tcrlf<DC4>\r\n"));
		} finally {
			System.setProperty("line.separator", separator);
		}
	}

	@Test
	public void acknowledgeSendsOneAckAfterTheNextMessage() throws Exception {
		start();
		connect(Line.A);
		window.press(window.button("Acknowledge"), true);
		assertEquals("", Line.A.received(1, 700));
		Line.A.send("one\n");
		assertEquals("06", Line.A.received(1, 5000));
		Line.A.send("two\n");
		assertEquals("", Line.A.received(1, 1000));
	}

	@Test
	public void autoAckAcksEveryMessageWhileOn() throws Exception {
		start();
		connect(Line.A);
		window.press(window.button("Auto-Ack"), true);
		assertFalse(window.enabled(window.button("Acknowledge")));
		Line.A.send("one\ntwo\n");
		assertEquals("06 06", Line.A.received(2, 5000));
		window.press(window.button("Auto-Ack"), true);
		assertTrue(window.enabled(window.button("Acknowledge")));
		Line.A.send("three\n");
		assertEquals("", Line.A.received(1, 1000));
	}

	@Test
	public void disconnectClosesPortAndResetsControls() throws Exception {
		start();
		connect(Line.A);
		window.press(window.button("Disconnect"), true);
		logUntil(logs, A_FOLDER, "#  Closed  /tmp/mcdi-test-a: Serial at ");
		screenUntil("#  Closed  /tmp/mcdi-test-a: Serial at ");
		assertEquals("", text(window.combo(0)));
		assertEquals("1000100000", enabled());
		connect(Line.A); // the port was closed, so it opens again
	}

	@Test
	public void logDirectoryIsUsedFromTheNextConnection() throws Exception {
		start();
		connect(Line.A);
		File chosen = Files.createTempDirectory("mcdilogs").toFile();
		window.press(window.button("Log Directory..."), false);
		window.chooseFolder(chosen.toString());
		assertEquals(chosen.toString(), settings().getProperty("LogLocation"));
		window.press(window.button("Disconnect"), true);
		connect(Line.A);
		logUntil(chosen, A_FOLDER, "# Opened /tmp/mcdi-test-a: Serial at ");
		window.press(window.button("Log Directory..."), false);
		window.key("Escape");
		assertEquals(chosen.toString(), settings().getProperty("LogLocation"));
	}

	@Test
	public void intervalIsSavedPerPortAndEnablesItsCombos() throws Exception {
		start();
		connect(Line.A);
		window.select(window.combo(1), "Daily", false);
		window.key("Return"); // To activate changes, please reconnect.
		assertEquals("Daily", settings().getProperty(A_KEY + "_LogInterval"));
		assertTrue(enabled().endsWith("0011"));
	}

	@Test
	public void intervalStartIsSavedAndRestoredOnConnect() throws Exception {
		start();
		connect(Line.A);
		window.select(window.combo(1), "Weekly", false);
		window.key("Return");
		window.select(window.combo(3), "Wed", false);
		window.key("Return");
		window.select(window.combo(4), "08", false);
		window.key("Return");
		assertEquals("0000-00-02-08-00", settings().getProperty(A_KEY + "_LogIntervalStart"));
		window.press(window.button("Disconnect"), true);
		connect(Line.A);
		assertEquals("Weekly Wed 08 00", text(window.combo(1)) + " " + text(window.combo(3)) + " "
				+ text(window.combo(4)) + " " + text(window.combo(5)));
		assertTrue(enabled().endsWith("0111"));
	}

	@Test
	public void screenKeepsTheNewestTextAndStepsFontSize() throws Exception {
		start();
		connect(Line.A);
		Line.A.send("m10\nm11\nm12\nm13\nm14\n");
		screenUntil("m14<DC4>\n");
		// earlier text, written the program's way, up to just below the limit
		ConnectionThread connection = null;
		Object[] threads = Thread.getAllStackTraces().keySet().toArray();
		for (int i = 0; i < threads.length; i++)
			if (threads[i] instanceof ConnectionThread)
				connection = (ConnectionThread) threads[i];
		for (int length = window.screenText().length(); length < 24570; length += 100)
			connection.updateScreenMessage(new String(new char[Math.min(99, 24569 - length)])
					.replace('\0', 'x') + "\n");
		StringBuffer messages = new StringBuffer();
		for (int i = 20; i < 40; i++)
			messages.append("m" + i + "\n");
		Line.A.send(messages.toString());
		String screen = screenUntil("xx\nm20<DC4>\n");
		screen = screenUntil("m39<DC4>\n");
		assertTrue(screen.length() <= 24575);
		assertTrue(screen.indexOf("# Opened") < 0 && screen.indexOf("m14<DC4>") < 0);
		assertEquals(Integer.valueOf(screen.length()), window.call(new Window.Call() {
			Object run() {
				return Integer.valueOf(window.screen().getCaretOffset());
			}
		}));
		logUntil(logs, A_FOLDER, "\tm39<DC4>");
		window.press(window.button("Disconnect"), true);
		screenUntil("Closed");

		Window.Call height = new Window.Call() {
			Object run() {
				return Integer.valueOf(window.screen().getFont().getFontData()[0].getHeight());
			}
		};
		assertEquals(Integer.valueOf(10), window.call(height));
		for (int i = 0; i < 5; i++)
			window.press(window.menuItem(0), true);
		assertEquals(Integer.valueOf(18), window.call(height));
		for (int i = 0; i < 7; i++)
			window.press(window.menuItem(1), true);
		assertEquals(Integer.valueOf(6), window.call(height));
	}

	@Test
	public void closingTheWindowDisconnectsAndExits() throws Exception {
		start();
		connect(Line.A);
		window.close();
		assertEquals(Integer.valueOf(0), window.exitStatus);
		logUntil(logs, A_FOLDER, "#  Closed  /tmp/mcdi-test-a: Serial at ");
		window = null;
	}
}
