/*
 * Runs MyString's self-check with System.out captured and compares the printed text whole; the
 * finally restores System.out even if main throws.
 */
package com.zenraren.logger;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class MyStringTest {
	@Test
	public void selfCheckPrintsTheSplitPartsAndTheReplacement() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MyString.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("112\n234\n42324\n2-3-3\n789\n\n\nHelloWorld\n\n>>XHelloWorldX>>\n", printed.toString());
		// A leading separator gives an empty first part.
		assertEquals("[, a, b]", Arrays.asList(MyString.split("-a-b", "-")).toString());
		// Matches are taken from the left without overlap: "a---b" splits at the first "--",
		// leaving "-b".
		assertEquals("[a, -b]", Arrays.asList(MyString.split("a---b", "--")).toString());
	}
}
