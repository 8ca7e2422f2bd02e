package com.zenraren.logger;

/**
 * Turns a received character into readable ASCII: printable characters as
 * themselves, control characters as their mnemonic and other bytes as hex,
 * each in angle brackets.
 */
public class AsciiFormat {
	private static final String[] CONTROL_NAMES = { "NUL", "SOH", "STX",
			"ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF", "VT", "FF",
			"CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN",
			"ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US" };

	/** Format 0, readable ASCII, is the only one. */
	public AsciiFormat(int format)
	{
	}

	public String parseChar(char c)
	{
		if (c >= ' ' && c <= '~')
			return String.valueOf(c);
		if (c < ' ')
			return "<" + CONTROL_NAMES[c] + ">";
		if (c == 127)
			return "<DEL>";
		return String.format("<%02X>", c & 0xFF);
	}
}
