/*
 * Represents one data period of a frequency by the first day of that period: a date string is
 * parsed, then rounded down to the start of its month, quarter, half-year or year block, while a
 * day period is the date itself. prev steps back one period length and getDataDate gives the
 * period's last day, both formatted as yyyy-MM-dd.
 */
package jes.tools.frequence;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * 数据期：按频度划分的日期区间，日期格式 yyyy-MM-dd（也接受 yyyyMMdd）
 */
public class Frequence {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	private static final DateTimeFormatter COMPACT_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	private final FrequenceType type;

	private final LocalDate firstDay;

	private Frequence(FrequenceType type, LocalDate firstDay) {
		this.type = type;
		this.firstDay = firstDay;
	}

	public static Frequence getInstance(String date, FrequenceType type) {
		if (type == null) {
			throw new IllegalArgumentException("频度不能为空");
		}
		return new Frequence(type, firstDayOf(parse(date), type));
	}

	public Frequence prev() {
		LocalDate prevFirstDay = type == FrequenceType.day ? firstDay.minusDays(1) : firstDay.minusMonths(monthsOf(type));
		return new Frequence(type, prevFirstDay);
	}

	public String getDataDate() {
		// For a quarter that starts on the first of July, adding 3 months and subtracting one day
		// gives the last day of September.
		LocalDate last = type == FrequenceType.day ? firstDay : firstDay.plusMonths(monthsOf(type)).minusDays(1);
		return last.format(DATE);
	}

	public String getFirstDate(String date) {
		return firstDayOf(parse(date), type).format(DATE);
	}

	private static int monthsOf(FrequenceType type) {
		switch (type) {
		case month:
			return 1;
		case quarter:
			return 3;
		case halfyear:
			return 6;
		case year:
			return 12;
		default:
			return 0;
		}
	}

	private static LocalDate firstDayOf(LocalDate d, FrequenceType type) {
		if (type == FrequenceType.day) {
			return d;
		}
		int months = monthsOf(type);
		// Integer division rounds the month down to its block: for quarter, month 8 gives
		// (8-1)/3*3+1 = 7, so the period starts on the first of July.
		int firstMonth = (d.getMonthValue() - 1) / months * months + 1;
		return LocalDate.of(d.getYear(), firstMonth, 1);
	}

	private static LocalDate parse(String date) {
		if (date == null) {
			throw new IllegalArgumentException("日期不能为空");
		}
		String d = date.trim();
		try {
			// An input of exactly 8 characters is read as yyyyMMdd; any other length is read as
			// yyyy-MM-dd.
			return LocalDate.parse(d, d.length() == 8 ? COMPACT_DATE : DATE);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("日期格式应为 yyyy-MM-dd：" + date, e);
		}
	}
}
