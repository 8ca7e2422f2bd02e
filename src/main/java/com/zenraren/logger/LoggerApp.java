/*
 * Runs a desktop window (SWT) that connects to a serial port chosen from a combo and keeps log
 * files for it. Selecting a port creates a LoggerThread and a ConnectionThread and starts the
 * ConnectionThread. The remaining controls handle acknowledgement, choose the log directory, and
 * set how often a new log file starts and when. Interval choices are stored per port in Settings
 * under the keys "<port>_LogInterval" and "<port>_LogIntervalStart", and are read back into the
 * combos on the next connect. The constructor redirects output, builds the widgets, makes sure
 * settings and a log directory exist, and then blocks in the event loop until the window closes.
 */
package com.zenraren.logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Owns all widgets and the two worker threads; connectionThread and loggerThread are non-null only
 * from a port selection until cleanupDisconnect runs.
 */
public class LoggerApp {
	private Display display = null;
	private Shell shell = null;
	private SerialCommunicator communicator = null;
	private Settings settings = null;
	private String logLocation = null;
	/**
	 * connect_Evt checks this to decide whether an earlier connection must be torn down first;
	 * cleanupDisconnect sets it back to null.
	 */
	private ConnectionThread connectionThread = null;
	private StyledText screen;
	private Button settingsButton;
	private Button autoButton;
	private Button ackButton;
	private Button disconnectButton;
	private Combo portCombo;
	private Combo intervalCombo;
	private Combo domCombo;
	private Combo dowCombo;
	private Combo hourCombo;
	private Combo minCombo;
	private LoggerThread loggerThread;
	private Menu screenMenu;
	private MenuItem screenIncreaseFontItem;
	private MenuItem screenDecreaseFontItem;

	/**
	 * Style code for printScreenMessage(String, int) that colours the appended text blue; any
	 * other value leaves the text unstyled.
	 */
	public static final int STYLE_INFO = 0;

	/**
	 * Ask user for the directory location where logs should be stored;
	 * 
	 * If user cancels the dialog, null is returned.
	 */
	public String selectLogDir() {
		DirectoryDialog dialog = new DirectoryDialog(shell);
		dialog.setMessage("Please select the log directory");
		return dialog.open();
	}

	/**
	 * Append a message to the screen and color it according to the given
	 * style.
	 */
	public void printScreenMessage(String string, int style) {
		if (screen.isDisposed()) {
			return;
		}
		// The text is appended first, so that the style range below can be measured back from the
		// new end of the content.
		printScreenMessage(string);

		switch (style) {
		case STYLE_INFO:
			StyleRange styleRange = new StyleRange();
			styleRange.length = string.length();
			// The range covers the last string.length() characters. For example, 100 characters on
			// screen plus a 20-character message gives 120, so start = 100 and length = 20. This
			// holds even when top lines were trimmed during the append.
			styleRange.start = screen.getCharCount() - styleRange.length;
			styleRange.foreground = display.getSystemColor(SWT.COLOR_BLUE);
			screen.setStyleRange(styleRange);
			break;
		}
	}

	/**
	 * Append a message to the screen and scroll to its end.
	 */
	public void printScreenMessage(String string) {
		if (screen.isDisposed()) {
			return;
		}

		StyledTextContent content = screen.getContent();
		int strlen = string.length();

		/* Removes top lines if the screen content would grow too long */
		if (screen.getCharCount() + strlen > 24575) {
			String topLinesToDelete = new String();
			int index = 0;
			while (topLinesToDelete.length() < strlen) {
				topLinesToDelete = topLinesToDelete
						.concat(content.getLine(index++))
						.concat(Text.DELIMITER);
			}
			content.replaceTextRange(0, topLinesToDelete.length(), "");
		}
		screen.append(string);
		// Placing the caret at the end and showing the selection scrolls the view to the newest
		// text.
		screen.setCaretOffset(screen.getCharCount());
		screen.showSelection();
	}

	private void createComponents() {
		display = Display.getDefault();
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setBounds(280, 170, 455, 400);
		shell.setText(" MCDI Logger 1.1");
		// The window icon is loaded from a classpath resource next to this class.
		shell.setImage(new Image(display, getClass().getResourceAsStream(
				"/com/zenraren/logger/logger.gif")));

		// Closing the window stops any running worker threads through the same cleanup that the
		// Disconnect button uses.
		shell.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				cleanupDisconnect();
			}
		});

		// The shell's single-column GridLayout, set at the end of this method, stacks its children
		// in creation order: this control group, then the screen, then the status label.
		final Group group = new Group(shell, SWT.NONE);

		GridData groupData = new GridData(GridData.FILL_HORIZONTAL);
		groupData.grabExcessHorizontalSpace = true;
		group.setLayoutData(groupData);

		screen = new StyledText(shell, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.READ_ONLY);

		Font font = new Font(display, "Courier New", 10, SWT.NORMAL);
		screen.setFont(font);

		GridData screenData = new GridData(GridData.FILL_BOTH);
		screenData.grabExcessHorizontalSpace = true;
		screenData.grabExcessVerticalSpace = true;
		screen.setLayoutData(screenData);

		// Right-click menu on the screen; both items share one listener and are told apart by
		// their source.
		screenMenu = new Menu(screen);
		screen.setMenu(screenMenu);

		screenIncreaseFontItem = new MenuItem(screenMenu, SWT.CASCADE);
		screenIncreaseFontItem.setText("Increase Font Size");

		screenDecreaseFontItem = new MenuItem(screenMenu, SWT.CASCADE);
		screenDecreaseFontItem.setText("Decrease Font Size");

		Label status = new Label(shell, SWT.BORDER | SWT.LEFT);
		GridData statusData = new GridData(GridData.FILL_HORIZONTAL);
		statusData.heightHint = 12;
		statusData.grabExcessHorizontalSpace = true;
		status.setLayoutData(statusData);

		// Three columns: port and interval selection, the interval start combos, and the buttons.
		GridLayout groupLayout = new GridLayout(3, false);
		groupLayout.horizontalSpacing = 25;
		group.setLayout(groupLayout);

		Composite controlComposite = new Composite(group, SWT.NONE);
		Composite intervalComposite = new Composite(group, SWT.NONE);
		Composite buttonComposite = new Composite(group, SWT.NONE);

		GridLayout controlLayout = new GridLayout();
		controlComposite.setLayout(controlLayout);

		GridData controlData = new GridData();
		controlData.horizontalAlignment = SWT.FILL;
		controlData.grabExcessHorizontalSpace = true;
		controlData.grabExcessVerticalSpace = true;
		controlComposite.setLayoutData(controlData);

		GridLayout intervalLayout = new GridLayout(2, false);
		intervalLayout.verticalSpacing = 2;
		intervalLayout.marginHeight = 3;
		intervalComposite.setLayout(intervalLayout);

		GridData intervalData = new GridData();
		intervalData.verticalSpan = 2;
		intervalComposite.setLayoutData(intervalData);

		RowLayout buttonLayout = new RowLayout(SWT.VERTICAL);
		buttonLayout.spacing = 5;
		buttonLayout.justify = true;
		buttonLayout.pack = false;
		buttonComposite.setLayout(buttonLayout);

		GridData buttonData = new GridData();
		buttonData.horizontalAlignment = SWT.FILL;
		buttonComposite.setLayoutData(buttonData);

		Label portLabel = new Label(controlComposite, SWT.RIGHT);
		portLabel.setText("Port:");
		portLabel.setLayoutData(new GridData());
		portCombo = new Combo(controlComposite, SWT.READ_ONLY);
		GridData portData = new GridData();
		portData.horizontalAlignment = SWT.FILL;
		portData.grabExcessHorizontalSpace = true;
		portCombo.setLayoutData(portData);
		// Ports are listed once, at startup. The selection index is later passed to
		// ConnectionThread as portIndex, so the combo order must match the getPortNames order.
		String portNames[] = communicator.getPortNames();
		for (int i = 0; i < portNames.length; ++i) {
			portCombo.add(portNames[i]);
		}
		// Choosing a port connects at once; there is no separate Connect button.
		portCombo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				connect_Evt(e);
			}
		});

		Label intervalLabel = new Label(controlComposite, SWT.RIGHT);
		intervalLabel.setText("Interval:");
		intervalLabel.setLayoutData(new GridData());
		intervalCombo = new Combo(controlComposite, SWT.READ_ONLY);
		// The selection index of this combo is used directly as the interval type and compared
		// with the LoggerThread.INTERVAL_* constants. The item order must therefore stay in line
		// with those constants.
		intervalCombo.setItems(new String[] { "Hourly", "Daily", "Weekly",
				"Monthly" });
		intervalCombo.setLayoutData(new GridData());
		intervalCombo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				setinterval_Evt(e);
			}
		});

		// Interval controls stay disabled until a port is connected.
		intervalCombo.setEnabled(false);

		Label domLabel = new Label(intervalComposite, SWT.RIGHT);
		domCombo = new Combo(intervalComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		domCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label dowLabel = new Label(intervalComposite, SWT.RIGHT);
		dowCombo = new Combo(intervalComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		dowCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label hourLabel = new Label(intervalComposite, SWT.RIGHT);
		hourCombo = new Combo(intervalComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		hourCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label minLabel = new Label(intervalComposite, SWT.RIGHT);
		minCombo = new Combo(intervalComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		minCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		domLabel.setText("Day of month:");
		dowLabel.setText("Day of week:");
		hourLabel.setText("Hour:");
		minLabel.setText("Minute:");
		// Two-digit items ("00" to "59") match the two-digit fields of the stored interval start
		// string, so setCombosWithIntervalStart can find them with indexOf.
		DecimalFormat numberFormat = new DecimalFormat("00");
		for (int i = 1; i <= 31; ++i)
			domCombo.add(numberFormat.format(i));

		for (int i = 0; i <= 23; ++i)
			hourCombo.add(numberFormat.format(i));

		for (int i = 0; i <= 59; ++i)
			minCombo.add(numberFormat.format(i));

		// Weekdays are stored by index, so Mon is 00 and Sun is 06 in the interval start string.
		dowCombo.setItems(new String[] { "Mon", "Tue", "Wed", "Thu", "Fri",
				"Sat", "Sun" });

		domCombo.setEnabled(false);
		dowCombo.setEnabled(false);
		hourCombo.setEnabled(false);
		minCombo.setEnabled(false);

		SelectionListener intervalParametersListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				setIntervalParameters_Evt(e);
			}
		};

		domCombo.addSelectionListener(intervalParametersListener);
		dowCombo.addSelectionListener(intervalParametersListener);
		hourCombo.addSelectionListener(intervalParametersListener);
		minCombo.addSelectionListener(intervalParametersListener);

		settingsButton = new Button(buttonComposite, SWT.PUSH);
		settingsButton.setLayoutData(new RowData());
		settingsButton.setText("Log Directory...");
		settingsButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				settings_Evt(e);
			}

		});

		// A toggle button: its selection state is the auto-acknowledge flag read in autoack_Evt.
		autoButton = new Button(buttonComposite, SWT.TOGGLE);
		autoButton.setLayoutData(new RowData());
		autoButton.setText("Auto-Ack");
		autoButton.setEnabled(false);
		autoButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				autoack_Evt(e);
			}
		});

		ackButton = new Button(buttonComposite, SWT.PUSH);
		ackButton.setText("Acknowledge");
		ackButton.setLayoutData(new RowData());
		ackButton.setEnabled(false);
		ackButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				ack_Evt(e);
			}

		});

		disconnectButton = new Button(buttonComposite, SWT.PUSH);
		disconnectButton.setLayoutData(new RowData());
		disconnectButton.setText("Disconnect");
		disconnectButton.setEnabled(false);
		disconnectButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				disconnect_Evt(e);
			}
		});

		intervalCombo
				.setToolTipText("A new log file will be created every interval");

		settingsButton
				.setToolTipText("Choose the location where the logs will be stored");

		SelectionListener fontSizeListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				screenFontSize_Evt(e);
			}
		};
		screenDecreaseFontItem.addSelectionListener(fontSizeListener);
		screenIncreaseFontItem.addSelectionListener(fontSizeListener);
		// The layout is set and applied last, once every child exists; then the window is shown.
		GridLayout windowLayout = new GridLayout();
		windowLayout.verticalSpacing = 2;
		windowLayout.marginHeight = 1;
		windowLayout.marginWidth = 1;
		shell.setLayout(windowLayout);
		shell.layout();
		shell.setVisible(true);

	}

	/**
	 * Used whenever the values of the combos storing the date / time of the
	 * interval are changed.
	 * 
	 * @param e
	 *            <code>SelectionEvent</code> object
	 */
	protected void setIntervalParameters_Evt(SelectionEvent e) {
		// Builds a five-field, dash-separated start string, with zero placeholders for fields the
		// interval does not use. Each case reads only combos that updateCombos left enabled and
		// selected. Example: weekly, Wed, 14:05 gives "0000-00-02-14-05"; hourly at minute 30
		// gives "0000-00-00-00-30".
		int intervalType = intervalCombo.getSelectionIndex();
		String intervalStartString = null;

		switch (intervalType) {
		case LoggerThread.INTERVAL_HOURLY:
			intervalStartString = "0000-00-00-00-"
					+ minCombo.getItem(minCombo.getSelectionIndex());
			break;
		case LoggerThread.INTERVAL_DAILY:
			intervalStartString = "0000-00-00-"
					+ hourCombo.getItem(hourCombo.getSelectionIndex()) + "-"
					+ minCombo.getItem(minCombo.getSelectionIndex());
			break;
		case LoggerThread.INTERVAL_WEEKLY:
			DecimalFormat formatter = new DecimalFormat("00");
			intervalStartString = "0000-00-"
					+ formatter.format(dowCombo.getSelectionIndex()) + "-"
					+ hourCombo.getItem(hourCombo.getSelectionIndex()) + "-"
					+ minCombo.getItem(minCombo.getSelectionIndex());
			break;
		case LoggerThread.INTERVAL_MONTHLY:
			intervalStartString = "0000-00-"
					+ domCombo.getItem(domCombo.getSelectionIndex()) + "-"
					+ hourCombo.getItem(hourCombo.getSelectionIndex()) + "-"
					+ minCombo.getItem(minCombo.getSelectionIndex());
			break;
		}
		// A port is always selected here, because the interval combos are enabled only after
		// connect_Evt.
		String portName = portCombo.getItem(portCombo.getSelectionIndex());
		String intervalStartKey = portName + "_LogIntervalStart";
		settings.setProperty(intervalStartKey, intervalStartString);
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION
				| SWT.OK);
		// The saved value is not pushed to the running threads; the user is asked to reconnect
		// instead.
		messageBox.setMessage("To activate changes, please reconnect.");
		messageBox.open();
	}

	protected void settings_Evt(SelectionEvent e) {
		String dirname = selectLogDir();
		if (dirname != null) {
			// The new directory is persisted and is passed to the next LoggerThread created in
			// connect_Evt.
			settings.setProperty("LogLocation", dirname);
			logLocation = dirname;
		}
	}

	protected void setinterval_Evt(SelectionEvent e) {
		String intervalStringKey = portCombo.getItem(portCombo
				.getSelectionIndex())
				+ "_LogInterval";
		// Stores the item text, for example "Daily". connect_Evt maps it back with indexOf, so the
		// stored text must equal an item.
		settings.setProperty(intervalStringKey, intervalCombo
				.getItem(intervalCombo.getSelectionIndex()));
		// All parameter combos are reset to their first item; updateCombos then deselects those
		// the new interval does not use. The start string itself is saved only when one of these
		// combos is changed.
		dowCombo.select(0);
		domCombo.select(0);
		hourCombo.select(0);
		minCombo.select(0);
		updateCombos(intervalCombo.getSelectionIndex());
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION
				| SWT.OK);
		messageBox.setMessage("To activate changes, please reconnect.");
		messageBox.open();
	}

	public void start() {
		// Standard SWT event loop. It runs until the shell is disposed, then ends the process, so
		// the constructor that calls this never returns normally.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		System.exit(0);
	}

	protected void connect_Evt(SelectionEvent e) {
		// The index is saved first because disconnect_Evt deselects portCombo; it is restored just
		// below.
		int portIndex = portCombo.getSelectionIndex();
		if (connectionThread != null) {
			disconnect_Evt(null);
			portCombo.select(portIndex);
		}
		disconnectButton.setEnabled(true);
		ackButton.setEnabled(true);
		// Auto-acknowledge always starts off on a new connection.
		autoButton.setSelection(false);
		autoButton.setEnabled(true);
		intervalCombo.setEnabled(true);

		String portName = portCombo.getItem(portCombo.getSelectionIndex());

		loggerThread = new LoggerThread(settings, logLocation, portName);

		// Update interval combo and its interval start parameters
		String intervalString = loggerThread.getIntervalString();
		// With no stored interval, the first item (Hourly) is selected.
		if (intervalString == null)
			intervalCombo.select(0);
		else
			intervalCombo.select(intervalCombo.indexOf(intervalString));
		int intervalIndex = intervalCombo.getSelectionIndex();
		String intervalStart = loggerThread.getIntervalStart();
		setCombosWithIntervalStart(intervalIndex, intervalStart);

		// The ConnectionThread receives this window, the communicator, the port's position in
		// getPortNames order and the logger thread.
		connectionThread = new ConnectionThread(this, communicator, portIndex,
				portName, loggerThread);
		connectionThread.start();

	}

	private void setCombosWithIntervalStart(int intervalType,
			String intervalStart) {
		// Expects five fields, for example "0000-00-02-14-05". Any other count returns without
		// touching or enabling the combos. Field 2 is a day-of-month item for monthly and a
		// weekday index for weekly; field 3 is the hour and field 4 the minute.
		String[] parts = MyString.split(intervalStart, "-");
		if (parts.length != 5)
			return;
		System.out.println("Reading from ini: start of interval");
		if (intervalType == LoggerThread.INTERVAL_MONTHLY)
			domCombo.select(domCombo.indexOf(parts[2]));
		else if (intervalType == LoggerThread.INTERVAL_WEEKLY)
			dowCombo.select(Integer.parseInt(parts[2]));
		hourCombo.select(hourCombo.indexOf(parts[3]));
		minCombo.select(minCombo.indexOf(parts[4]));
		// After the selections are restored, the combos the interval does not use are disabled and
		// cleared.
		updateCombos(intervalType);
	}

	private void updateCombos(int intervalType) {
		// Each interval enables the combos it needs and deselects those it disables. Any other
		// value, such as the -1 passed by disconnect_Evt, clears and disables all four.
		switch (intervalType) {
		case LoggerThread.INTERVAL_HOURLY:
			domCombo.setEnabled(false);
			dowCombo.setEnabled(false);
			hourCombo.setEnabled(false);
			minCombo.setEnabled(true);
			domCombo.deselectAll();
			dowCombo.deselectAll();
			hourCombo.deselectAll();
			break;
		case LoggerThread.INTERVAL_DAILY:
			domCombo.setEnabled(false);
			dowCombo.setEnabled(false);
			hourCombo.setEnabled(true);
			minCombo.setEnabled(true);
			domCombo.deselectAll();
			dowCombo.deselectAll();
			break;
		case LoggerThread.INTERVAL_WEEKLY:
			domCombo.setEnabled(false);
			dowCombo.setEnabled(true);
			hourCombo.setEnabled(true);
			minCombo.setEnabled(true);
			domCombo.deselectAll();
			break;
		case LoggerThread.INTERVAL_MONTHLY:
			domCombo.setEnabled(true);
			dowCombo.setEnabled(false);
			hourCombo.setEnabled(true);
			minCombo.setEnabled(true);
			dowCombo.deselectAll();
			break;
		default:
			domCombo.deselectAll();
			dowCombo.deselectAll();
			hourCombo.deselectAll();
			minCombo.deselectAll();
			domCombo.setEnabled(false);
			dowCombo.setEnabled(false);
			hourCombo.setEnabled(false);
			minCombo.setEnabled(false);
			break;
		}
	}

	protected void disconnect_Evt(SelectionEvent e) {
		disconnectButton.setEnabled(false);
		ackButton.setEnabled(false);
		autoButton.setEnabled(false);
		portCombo.deselectAll();
		intervalCombo.deselectAll();
		intervalCombo.setEnabled(false);
		updateCombos(-1);
		// connectionThread is non-null here, because the Disconnect button is enabled only while
		// connected and connect_Evt calls this only when a thread exists.
		connectionThread.setAutoAck(false);
		cleanupDisconnect();
	}

	protected void cleanupDisconnect() {
		System.out.println("++ Disconnecting...");
		// The null checks make this safe to call twice, as happens when a Disconnect is followed
		// by closing the window. interrupt only signals the threads and does not wait for them to
		// end.
		if (connectionThread != null) {
			System.out.println(" (1) Stopping connection thread...");
			connectionThread.interrupt();
			connectionThread = null;
		}
		if (loggerThread != null) {
			System.out.println(" (2) Stopping logger thread...");
			loggerThread.interrupt();
			loggerThread = null;
		}

		System.out.println("++ Disconnected.");
	}

	protected void autoack_Evt(SelectionEvent e) {
		boolean autoAck = autoButton.getSelection();
		// Manual acknowledgement is disabled while auto-acknowledge is on.
		ackButton.setEnabled(!autoAck);
		connectionThread.setAutoAck(autoAck);
	}

	protected void ack_Evt(SelectionEvent e) {
		connectionThread.queueAck();
	}

	protected void screenFontSize_Evt(SelectionEvent e) {
		MenuItem src = (MenuItem) e.getSource();
		FontData[] fontData = screen.getFont().getFontData();

		// Only the first FontData entry is used. The size steps by 2 within 5 to 18. Example: from
		// 10, increases give 12, 14, 16, 18, and a further step to 20 is refused; decreases give
		// 8, 6, and 4 is refused.
		int newHeight = fontData[0].getHeight();
		if (src == screenIncreaseFontItem)
			newHeight += 2;
		else if (src == screenDecreaseFontItem)
			newHeight -= 2;

		if (newHeight > 18 || newHeight < 5)
			return;

		fontData[0].setHeight(newHeight);

		// A new Font is built from the changed FontData, since SWT fonts cannot be resized in
		// place.
		screen.setFont(new Font(display, fontData[0]));
	}

	private void redirectStreams() {
		try {
			// All standard output and error go to debug.txt in the working directory, and any
			// earlier content is replaced. If the file cannot be opened, output stays on the
			// console.
			PrintStream out = new PrintStream(new FileOutputStream("debug.txt"));
			System.setOut(out);
			System.setErr(out);
		} catch (FileNotFoundException e) {

		}
	}

	public LoggerApp() {
		// Output is redirected first so that every later println lands in the file. The
		// communicator is created before createComponents, which reads its port names.
		redirectStreams();
		communicator = new SerialCommunicator();
		settings = new Settings();
		createComponents();

		// Open settings, or create default if needed
		if (!settings.open()) {
			settings.create();
			settings.open();
		}

		// With no stored log location, the user is asked repeatedly until a directory is chosen.
		// Answering No exits the program.
		if ((logLocation = settings.getLogLocation()) == null) {
			String dirname = null;
			do {
				dirname = selectLogDir();
				if (dirname == null) {
					MessageBox messageBox = new MessageBox(shell,
							SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					messageBox
							.setMessage("In order for the logger to work, you must specify the location for the logs.\n"
									+ "Do you want to retry?");
					int ret = messageBox.open();
					if (ret == SWT.NO) {
						System.exit(0);
					}
				}
			} while (dirname == null);
			settings.setProperty("LogLocation", dirname);
			logLocation = dirname;
		}
		// Blocks in the event loop until the window closes.
		start();
	}

	public static void main(String args[]) {
		new LoggerApp();
	}

	/**
	 * Returns the directory used for new logger threads; settings_Evt can change it while the
	 * program runs.
	 */
	public String getLogLocation() {
		return logLocation;
	}
}
