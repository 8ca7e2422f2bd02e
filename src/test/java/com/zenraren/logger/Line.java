package com.zenraren.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The receiver's end of a serial line: a pseudo-terminal pair made by socat,
 * whose other end, at "path", is named to nrjavaserial. The lines A to D are
 * made once for the whole run, before the port list is read, and the registry
 * folder says that A is a Serial port, B an Exprecium, C a USB Decrypta.
 */
class Line {
	static final Line A = new Line("/tmp/mcdi-test-a");
	static final Line B = new Line("/tmp/mcdi-test-b");
	static final Line C = new Line("/tmp/mcdi-test-c");
	static final Line D = new Line("/tmp/mcdi-test-d");

	static {
		// Names the four links as the serial ports to list. This runs when Line is first used, so
		// callers touch Line.A before any port list is read.
		System.setProperty("gnu.io.rxtx.SerialPorts",
				A.path + ":" + B.path + ":" + C.path + ":" + D.path);
		// Backslashes are escaped twice, for Java and then for Properties, so the value name read
		// back is \Device\Serial0.
		write("registry/HKEY_LOCAL_MACHINE/HARDWARE/DEVICEMAP/SERIALCOMM/values.properties",
				"\\\\Device\\\\Serial0=" + A.path + "\n\\\\Device\\\\Oxser0=" + B.path
						+ "\n\\\\Device\\\\VCP0=" + C.path + "\n");
		write("registry/HKEY_LOCAL_MACHINE/SYSTEM/CurrentControlSet/Services/mcdi/decrypta2/Parameters/0000/values.properties",
				"PortName=" + C.path + "\nSerial_N=4711\n");
	}

	final String path;
	final InputStream in;
	final OutputStream out;

	private Line(String path) {
		this.path = path;
		// Stale links from an earlier run are removed so the wait below sees only the new ones.
		new File(path).delete();
		new File(path + ".dev").delete();
		try {
			// raw with echo=0 passes bytes unchanged and echoes nothing back.
			final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path,
					"pty,raw,echo=0,link=" + path + ".dev").start();
			// socat would otherwise outlive the JVM.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					socat.destroy();
				}
			});
			File device = new File(path + ".dev");
			// Waits at most 100 x 50 ms = 5 s for socat. If the link never appears, the stream
			// opens fail and the constructor throws.
			for (int i = 0; i < 100 && !device.exists(); i++)
				Thread.sleep(50);
			in = new FileInputStream(device);
			out = new FileOutputStream(device);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sends each message ended by DC4. */
	void send(String messages) throws IOException {
		out.write(messages.replace('\n', (char) 0x14).getBytes("ISO-8859-1"));
	}

	/** The bytes the logger sent, as "06 06 ...": up to count, within the time. */
	String received(int count, long millis) throws Exception {
		StringBuffer bytes = new StringBuffer();
		long end = System.currentTimeMillis() + millis;
		// Each byte takes three chars ("06 "), so count 2 stops at 6 chars. It gives "" if nothing
		// arrives in time.
		while (System.currentTimeMillis() < end && bytes.length() < 3 * count) {
			if (in.available() > 0)
				bytes.append(String.format("%02X ", in.read()));
			else
				Thread.sleep(20);
		}
		return bytes.toString().trim();
	}

	static void write(String name, String text) {
		try {
			File file = new File(name).getAbsoluteFile();
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			os.write(text.getBytes("ISO-8859-1"));
			os.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
