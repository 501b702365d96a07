/*
 * Checks that WeekTime splits a count of seconds into two-digit day, hour, minute and second
 * fields, and that taking away one second borrows through every field.
 */
package com.jalnenia.trivias.DAO.Model.Backend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeekTimeTest {

	private static String digits(WeekTime time) {
		return "" + time.getNumDaysFirst() + time.getNumDaysSecond() + ":" + time.getNumHoursFirst()
				+ time.getNumHoursSecond() + ":" + time.getNumMinutesFirst() + time.getNumMinutesSecond()
				+ ":" + time.getNumSecondsFirst() + time.getNumSecondsSecond();
	}

	@Test
	public void countdownSplitsSecondsAndBorrowsAcrossEveryDigit() {
		WeekTime time = new WeekTime();
		// 90061 s is 86400 + 3600 + 60 + 1, so each field should read 01.
		time.updateWithSeconds(90061);
		assertEquals("01:01:01:01", digits(time));

		time.updateWithSeconds(24 * 3600);
		time.substractOneSecond();
		assertEquals("00:23:59:59", digits(time));
		assertEquals(24 * 3600 - 1, time.getTotalRemainingSeconds());
	}
}
