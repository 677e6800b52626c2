/*
 * Checks period arithmetic for month, quarter, half-year and year frequencies, each looked up from
 * its code. The data date is the last day of the period, prev moves one period back, and
 * getFirstDate gives the first day of the period that holds its argument.
 */
package jes.tools.frequence;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrequenceTest {

	/**
	 * Looked up from its own code string, the same path the Q, H and Y types take below.
	 */
	private final FrequenceType month = FrequenceType.getTypeByString(FrequenceType.month.getValueString());

	@Test
	public void dataDateIsLastDayOfThePeriod() {
		assertEquals("2024-02-29", Frequence.getInstance("2024-02-10", month).getDataDate());
		// Compact yyyyMMdd input is accepted too, and February 2023 ends on the 28th.
		assertEquals("2023-02-28", Frequence.getInstance("20230201", month).getDataDate());
		assertEquals("2024-06-30", Frequence.getInstance("2024-05-05", FrequenceType.getTypeByString("Q")).getDataDate());
		assertEquals("2024-12-31", Frequence.getInstance("2024-01-01", FrequenceType.getTypeByString("Y")).getDataDate());
	}

	@Test
	public void prevGoesBackOnePeriodAcrossTheYear() {
		assertEquals("2023-12-31", Frequence.getInstance("2024-01-15", month).prev().getDataDate());
		assertEquals("2024-02-29", Frequence.getInstance("2024-03-31", month).prev().getDataDate());
		assertEquals("2023-12-31", Frequence.getInstance("2024-02-01", FrequenceType.getTypeByString("Q")).prev().getDataDate());
	}

	@Test
	public void firstDateIsFirstDayOfThePeriodOfTheGivenDate() {
		// The result follows the argument, not the instance: prev is February, yet 2024-03-31
		// gives March 1.
		assertEquals("2024-03-01", Frequence.getInstance("2024-03-31", month).prev().getFirstDate("2024-03-31"));
		assertEquals("2024-07-01", Frequence.getInstance("2024-09-30", FrequenceType.getTypeByString("Q")).getFirstDate("2024-09-30"));
		assertEquals("2024-07-01", Frequence.getInstance("2024-09-30", FrequenceType.getTypeByString("H")).getFirstDate("2024-12-31"));
	}
}
