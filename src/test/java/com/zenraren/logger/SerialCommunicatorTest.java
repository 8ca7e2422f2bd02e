/*
 * Tests SerialCommunicator on the socat lines of Line: the port list with each port's type from
 * the file-based registry, and on line D an acked write, a plain write, readAcked answering ACKs,
 * and readExpect on a NAK.
 */
package com.zenraren.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The port list and the acknowledged byte exchange, on the serial lines of Line. */
public class SerialCommunicatorTest {
	@Test
	public void portListShowsEachPortsTypeFromTheRegistry() {
		// Touching Line runs its static setup, so the lines, property and registry files exist
		// before the list is read.
		Line.A.toString();
		// D has no registry entry, so it is Unknown; C's Serial_N shows in braces.
		assertEquals("[/tmp/mcdi-test-a: Serial, /tmp/mcdi-test-b: Exprecium, "
				+ "/tmp/mcdi-test-c: USB Decrypta {4711}, /tmp/mcdi-test-d: Unknown]",
				Arrays.asList(new SerialCommunicator().getPortNames()).toString());
	}

	@Test
	public void bytesAreExchangedWithAnAckForEach() throws Exception {
		Line.D.toString();
		SerialCommunicator comm = new SerialCommunicator();
		// Index 3 is the fourth port in the list, line D.
		comm.open(3);
		try {
			final StringBuffer got = new StringBuffer();
			// Plays the device: reads each byte and answers ACK (06) for it.
			Thread receiver = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 3; i++) {
							got.append(Line.D.in.read());
							Line.D.out.write(6);
						}
					} catch (Exception e) {
						got.append(e);
					}
				}
			};
			receiver.start();
			Vector bytes = new Vector();
			bytes.add(Byte.valueOf((byte) 1));
			bytes.add(Byte.valueOf((byte) 2));
			bytes.add(Byte.valueOf((byte) 3));
			comm.writeAcked(bytes);
			receiver.join(5000);
			assertEquals("123", got.toString());

			comm.write("AB".getBytes());
			assertEquals("41 42", Line.D.received(2, 5000));

			Line.D.out.write("XYZ".getBytes());
			// Waits until all three bytes have arrived before readAcked reads them.
			for (int i = 0; i < 100 && comm.is.available() < 3; i++)
				Thread.sleep(50);
			comm.readAcked();
			// 88, 89 and 90 are the ASCII codes of X, Y and Z.
			assertEquals("[88, 89, 90]", comm.getResponse().toString());
			assertEquals("06 06 06", Line.D.received(3, 5000));

			Line.D.out.write(0x15);
			for (int i = 0; i < 100 && comm.is.available() < 1; i++)
				Thread.sleep(50);
			// 0x15 is ASCII NAK, so expecting ACK (6) yields false.
			assertFalse(comm.readExpect((byte) 6));
		} finally {
			comm.close();
		}
	}
}
