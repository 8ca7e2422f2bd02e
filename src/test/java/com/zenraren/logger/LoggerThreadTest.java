/*
 * Tests LoggerThread's log files and their rotation for a port named "rot". Each case writes
 * logger.ini with an interval and start, builds a LoggerThread into a fresh temporary log folder,
 * writes through its log stream, then calls doTask or run. Expected file names are worked out with
 * LocalDateTime and NAME. The time the next rotation was scheduled for is read back from
 * System.out, which capture redirects into printed. restore puts back System.out and the default
 * Locale, which the locale case changes.
 */
package com.zenraren.logger;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Log files and their rotation, for a port "rot" with the settings of logger.ini. */
public class LoggerThreadTest {
	/**
	 * File names hold date and time to the minute, with a double underscore between them, under
	 * the folder logs/rot.
	 */
	private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd__HH-mm");

	/**
	 * JUnit makes a new instance for each test, so these hold the stream and locale as they were
	 * before that test.
	 */
	private PrintStream out = System.out;
	private Locale locale = Locale.getDefault();
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private File logs;

	@Before
	public void capture() throws Exception {
		// A fresh folder for each test, so no case appends to a file left by another.
		logs = Files.createTempDirectory("mcdilogs").toFile();
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restore() {
		System.setOut(out);
		Locale.setDefault(locale);
	}

	private LoggerThread logger(String interval, String start) {
		// Written before Settings is made and opened, so the logger sees this interval; the start
		// is year-month-date-hour-min, e.g. "0000-00-02-08-00".
		Line.write("logger.ini", "rot_LogInterval=" + interval + "\nrot_LogIntervalStart=" + start + "\n");
		Settings settings = new Settings();
		settings.open();
		return new LoggerThread(settings, logs.toString(), "rot");
	}

	/** When the last task was registered for, to the minute. */
	private String registered() throws Exception {
		String text = printed.toString();
		// 10 is the length of "exec'd at "; what follows is in Date.toString's form, whose English
		// names are parsed with Locale.US whatever the default locale.
		String line = text.substring(text.lastIndexOf("exec'd at ") + 10).trim();
		Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(line);
		// Reformatted to NAME's shape so it compares directly with an expected start.
		return new SimpleDateFormat("yyyy-MM-dd__HH-mm").format(date);
	}

	private File file(LocalDateTime time) {
		return new File(logs, "rot/" + time.format(NAME) + ".log");
	}

	@Test
	public void rotationOpensANewLogAndSchedulesTheNext() throws Exception {
		// Truncated because names hold only minutes, so file(now) names the log that rotation
		// opens.
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		LocalDateTime monthStart = now.withDayOfMonth(1).withHour(0).withMinute(0);
		// A log already exists for the current monthly interval, so the logger appends to it.
		Line.write(file(monthStart).getPath(), "old\n");
		LoggerThread logger = logger("Monthly", "0000-00-01-00-00");
		logger.getLogStream().writeBytes("before\n");
		// Rotation: "before" stays in the old file, "after" goes to a new file named for now, and
		// the next task falls a month after the interval start.
		logger.doTask();
		logger.getLogStream().writeBytes("after\n");
		logger.interrupt();
		assertEquals("old\nbefore\n", LoggerAppTest.read(file(monthStart)));
		assertEquals("after\n", LoggerAppTest.read(file(now)));
		assertEquals(monthStart.plusMonths(1).format(NAME), registered());
	}

	@Test
	public void eachIntervalStartsAtItsDayAndTimeInAnyLocale() throws Exception {
		// German day and month names differ from US ones, so the starts must not depend on locale
		// names.
		Locale[] locales = { Locale.US, Locale.GERMANY };
		for (int i = 0; i < locales.length; i++) {
			Locale.setDefault(locales[i]);
			LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
			// Example: at 14:10 the minute is 40; 14:40 is still ahead, so the previous start is
			// 13:40 and the next one 14:40.
			int minute = (now.getMinute() + 30) % 60;
			LocalDateTime hour = now.withMinute(minute);
			if (hour.isAfter(now))
				hour = hour.minusHours(1);
			assertStarts("Hourly", "0000-00-00-00-" + minute, hour, hour.plusHours(1));
			LocalDateTime day = now.withHour(8).withMinute(30);
			if (day.isAfter(now))
				day = day.minusDays(1);
			assertStarts("Daily", "0000-00-00-08-30", day, day.plusDays(1));
			LocalDateTime week = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.WEDNESDAY))
					.withHour(0).withMinute(0);
			if (week.isAfter(now))
				week = week.minusWeeks(1);
			// Going by this case and the Sunday one, the day field of a weekly start counts from
			// Monday as 00.
			assertStarts("Weekly", "0000-00-02-00-00", week, week.plusWeeks(1));
			LocalDateTime sunday = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
					.withHour(0).withMinute(0);
			if (sunday.isAfter(now))
				sunday = sunday.minusWeeks(1);
			assertStarts("Weekly", "0000-00-06-00-00", sunday, sunday.plusWeeks(1));
			// Monthly from the 15th at 08:00; before that point in this month, the previous start
			// lies in the month before.
			LocalDateTime month = now.withDayOfMonth(15).withHour(8).withMinute(0);
			if (month.isAfter(now))
				month = month.minusMonths(1);
			assertStarts("Monthly", "0000-00-15-08-00", month, month.plusMonths(1));
		}
	}

	/** The previous start's log is the one appended to; the next start is scheduled. */
	private void assertStarts(String interval, String start, LocalDateTime previous,
			LocalDateTime next) throws Exception {
		// An empty log at the previous start, so the logger appends to it and creates no new file.
		Line.write(file(previous).getPath(), "");
		LoggerThread logger = logger(interval, start);
		logger.getLogStream().writeBytes("x");
		// Called directly rather than started, so the checks run once it returns.
		logger.run();
		logger.interrupt();
		// Labels a failure with the interval, start and locale.
		String name = interval + " " + start + " " + Locale.getDefault();
		assertEquals(name, "x", LoggerAppTest.read(file(previous)));
		assertEquals(name, next.format(NAME), registered());
		// Removed so the next pass, in another locale, starts without it.
		file(previous).delete();
	}
}
