package com.zenraren.logger;

import java.security.Permission;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * The program's window, started by LoggerApp.main in a thread of its own
 * under Xvfb and driven as a user would: widgets are found from the
 * Display's shells and sent Selection events; its native dialogs get keys
 * and clicks through the X server.
 */
class Window {
	/** The status LoggerApp gave System.exit, or null while it runs. */
	volatile Integer exitStatus;
	final Thread thread;
	Display display;
	Shell shell;
	Point center;

	static {
		// Allows everything, but turns System.exit on the thread "LoggerApp" into an exception, so
		// the test JVM keeps running and the status can be read.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				if (Thread.currentThread().getName().equals("LoggerApp"))
					throw new SecurityException("exit " + status);
			}
		});
	}

	/** Starts the program and waits until its window answers. */
	Window() throws Exception {
		Line.A.toString(); // the serial lines exist before the port list is read
		thread = new Thread("LoggerApp") {
			public void run() {
				try {
					LoggerApp.main(new String[0]);
				} catch (SecurityException e) {
					// "exit 0".substring(5) gives "0".
					exitStatus = Integer.valueOf(e.getMessage().substring(5));
				} finally {
					// A Display is disposed from its own thread, so it happens here even after an
					// exit.
					Display current = Display.getCurrent();
					if (current != null && !current.isDisposed())
						current.dispose();
				}
			}
		};
		thread.start();
		// Each wait lasts up to 200 x 50 ms = 10 s. If it times out, the field stays null and
		// later calls fail.
		for (int i = 0; i < 200 && display == null; i++) {
			Thread.sleep(50);
			display = Display.findDisplay(thread);
		}
		for (int i = 0; i < 200 && shell == null; i++) {
			Thread.sleep(50);
			shell = (Shell) call(new Call() {
				Object run() {
					Shell[] shells = display.getShells();
					// The window is taken only once it is visible, and its centre is kept as the
					// origin for key and click.
					if (shells.length == 0 || !shells[0].isVisible())
						return null;
					Rectangle bounds = shells[0].getBounds();
					center = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
					return shells[0];
				}
			});
		}
	}

	abstract static class Call {
		abstract Object run();
	}

	/** Runs on the window's thread and returns what it gives. */
	Object call(final Call call) {
		// An array, because the Runnable cannot assign a local.
		final Object[] result = new Object[1];
		display.syncExec(new Runnable() {
			public void run() {
				result[0] = call.run();
			}
		});
		return result[0];
	}

	Combo combo(int index) {
		return (Combo) find(Combo.class, index);
	}

	Button button(String text) {
		// There is no bound: once the buttons run out, find gives null and getText throws.
		for (int i = 0;; i++) {
			Button button = (Button) find(Button.class, i);
			if (text.equals(call(new Call() {
				Object run() {
					return button.getText();
				}
			})))
				return button;
		}
	}

	StyledText screen() {
		return (StyledText) find(StyledText.class, 0);
	}

	/**
	 * Depth first, parent before children. index counts only controls of the type, and count is a
	 * field, so it runs across the whole recursion.
	 */
	private Control find(final Class type, final int index) {
		return (Control) call(new Call() {
			int count = 0;

			Object run() {
				return find(shell);
			}

			Control find(Control control) {
				if (type.isInstance(control) && count++ == index)
					return control;
				if (control instanceof Composite) {
					Control[] children = ((Composite) control).getChildren();
					for (int i = 0; i < children.length; i++) {
						Control found = find(children[i]);
						if (found != null)
							return found;
					}
				}
				return null;
			}
		});
	}

	/** Selects the combo's item that starts with the text, as a user would. */
	void select(final Combo combo, final String text, boolean wait) {
		// Every item that starts with the text is selected in turn, so the last one wins. The
		// event is sent even when none matches.
		run(new Runnable() {
			public void run() {
				String[] items = combo.getItems();
				for (int i = 0; i < items.length; i++)
					if (items[i].startsWith(text))
						combo.select(i);
				combo.notifyListeners(SWT.Selection, new Event());
			}
		}, wait);
	}

	/** Presses the button or menu item; a toggle button changes its state. */
	void press(final Widget widget, boolean wait) {
		run(new Runnable() {
			public void run() {
				// notifyListeners changes no state, so the toggle is flipped first, as a click
				// would do.
				if (widget instanceof Button && (widget.getStyle() & SWT.TOGGLE) != 0)
					((Button) widget).setSelection(!((Button) widget).getSelection());
				widget.notifyListeners(SWT.Selection, new Event());
			}
		}, wait);
	}

	MenuItem menuItem(final int index) {
		return (MenuItem) call(new Call() {
			Object run() {
				return screen().getMenu().getItem(index);
			}
		});
	}

	/** Without wait, for handlers that open a dialog: it answers later. */
	void run(Runnable runnable, boolean wait) {
		// syncExec blocks until the handler returns, and a handler that opens a modal dialog
		// returns only when that dialog is answered.
		if (wait)
			display.syncExec(runnable);
		else
			display.asyncExec(runnable);
	}

	String screenText() {
		return (String) call(new Call() {
			Object run() {
				return screen().getText();
			}
		});
	}

	/** Whether the control is shown whole: at its own size, inside its parents. */
	boolean shown(final Control control) {
		return ((Boolean) call(new Call() {
			Object run() {
				Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				boolean shown = control.getSize().x >= size.x && control.getSize().y >= size.y;
				// A bounds rectangle lies inside its parent's client area only if the union leaves
				// that area unchanged.
				for (Control c = control; c != shell; c = c.getParent())
					shown &= c.getParent().getClientArea().union(c.getBounds())
							.equals(c.getParent().getClientArea());
				return Boolean.valueOf(shown);
			}
		})).booleanValue();
	}

	boolean enabled(final Control control) {
		return ((Boolean) call(new Call() {
			Object run() {
				return Boolean.valueOf(control.getEnabled());
			}
		})).booleanValue();
	}

	/**
	 * Presses keys (xdotool's names) in the native dialog over the window,
	 * with the pointer on it: without a window manager the focus follows it.
	 */
	void key(String key) throws Exception {
		xdotool("mousemove " + center.x + " " + center.y + " key " + key);
	}

	/**
	 * Chooses an empty folder in the open folder dialog: its path is typed at
	 * once, as the dialog completes names while one types.
	 */
	void chooseFolder(String path) throws Exception {
		// The path must be absolute: its first "/" is sent as a key and the rest is typed.
		key("slash");
		xdotool("type --delay 0 " + path.substring(1));
		xdotool("key Return");
	}

	/** Clicks at the given offset from the window's centre. */
	void click(int x, int y) throws Exception {
		xdotool("mousemove " + (center.x + x) + " " + (center.y + y) + " click 1");
	}

	private static void xdotool(String command) throws Exception {
		// The fixed waits give the dialog time to appear and take the input. The command is split
		// on spaces, so no argument may contain one.
		Thread.sleep(1000);
		new ProcessBuilder(("xdotool " + command).split(" ")).inheritIO().start().waitFor();
		Thread.sleep(500);
	}

	/** Closes the window as its close box does, and waits for the program to end. */
	void close() throws Exception {
		// Sent asynchronously, as closing may open a dialog or end the program. This is skipped
		// once the program has ended.
		if (!display.isDisposed())
			run(new Runnable() {
				public void run() {
					shell.close();
				}
			}, false);
		// Waits up to 10 s, then returns whether or not the program has ended.
		thread.join(10000);
	}
}
