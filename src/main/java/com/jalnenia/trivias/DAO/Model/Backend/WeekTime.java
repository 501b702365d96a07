/*
 * Holds a countdown as separate tens and units digits for days, hours, minutes and seconds, plus
 * the total number of seconds left. updateWithSeconds splits a total into the digits, and
 * substractOneSecond then steps the digits down one second at a time, borrowing from the next
 * unit. The digit fields start at -1 until one of updateWithSeconds or resetModel has been called.
 * substractOneSecond never recomputes the digits from totalRemainingSeconds, so the two are only
 * in step if every change goes through these methods.
 */
package com.jalnenia.trivias.DAO.Model.Backend;

public class WeekTime {
	private int numDaysFirst = -1;
	private int numDaysSecond = -1;
	
	private int numHoursFirst = -1;
	private int numHoursSecond = -1;
	
	private int numMinutesFirst = -1;
	private int numMinutesSecond = -1;
	
	private int numSecondsFirst = -1;
	private int numSecondsSecond = -1;
	
	long totalRemainingSeconds = -1;
	
	/**
	 * Sets the digits to 0,6 days, 2,3 hours, 5,9 minutes and 5,9 seconds, which is 6 days
	 * 23:59:59, without touching totalRemainingSeconds.
	 */
	void resetModel(){
		
		numDaysFirst = 0;
		numDaysSecond = 6;
		
		numHoursFirst = 2;
		numHoursSecond = 3;
		
		numMinutesFirst = 5;
		numMinutesSecond = 9;
		
		numSecondsFirst = 5;
		numSecondsSecond = 9;
		
	}

	/**
	 * Splits the total with integer division, taking days first, then hours, minutes and seconds
	 * from what is left. For example, 93784 gives 1 day, 2 hours, 3 minutes and 4 seconds, stored
	 * as 0,1 / 0,2 / 0,3 / 0,4.
	 */
	public void updateWithSeconds(long seconds){
		totalRemainingSeconds = seconds;
		long sec = 60;
		long rest = 0;
		long mins = 0;
		long hours = 0;
		long days = 0;
		
		days = seconds / (24 * 3600);
		rest = seconds - days * (24 * 3600);
		hours = rest / ((sec * sec));
		rest = rest - hours * (sec * sec);
		
	    mins = rest / sec;
	    rest = rest - mins * sec;
	    seconds = rest;

	    // Each pair is tens then units: value / 10, and value minus its tens times ten. A day
	    // count over 99 leaves numDaysFirst above 9.
	    numDaysFirst = (int)days / 10;
		numDaysSecond = (int)days - ((int)days / 10 * 10);
		
		numHoursFirst = (int)hours / 10;
		numHoursSecond = (int)hours - ((int)hours / 10 * 10); 
		
		numMinutesFirst = (int)mins / 10;
		numMinutesSecond = (int)mins - ((int)mins / 10 * 10);
		
		numSecondsFirst = (int)seconds / 10;
		numSecondsSecond = (int)seconds - ((int)seconds / 10 * 10);
	}
	
	/**
	 * Each digit that drops below zero wraps to its highest value and borrows from the digit to
	 * its left: seconds units wrap to 9, seconds tens to 5, minutes likewise, hours units to 9.
	 * For example, 10:00:00 becomes 09:59:59.
	 */
	public void substractOneSecond(){
		totalRemainingSeconds--;
		numSecondsSecond--;
		if(numSecondsSecond < 0){
			numSecondsSecond = 9;
			numSecondsFirst--;
			if(numSecondsFirst < 0){
				numSecondsFirst = 5;
				numMinutesSecond--;
				if(numMinutesSecond < 0){
					numMinutesSecond = 9;
					numMinutesFirst--;
					if(numMinutesFirst < 0){
						numMinutesFirst = 5;
						numHoursSecond--;
						if(numHoursSecond < 0){
							numHoursSecond = 9;
							numHoursFirst--;
							// Hours below 00 wrap to 23, and a day is taken from numDaysSecond.
							// For example, days 0,1 at 00:00:00 become days 0,0 at 23:59:59.
							if(numHoursFirst < 0){
								numHoursFirst = 2;
								numHoursSecond = 3;
								numDaysSecond--;
							}
						}
					}
				}
			}
		}
	}
	
	public int getNumDaysFirst() {
		return numDaysFirst;
	}

	public void setNumDaysFirst(int numDaysFirst) {
		this.numDaysFirst = numDaysFirst;
	}

	public int getNumDaysSecond() {
		return numDaysSecond;
	}

	public void setNumDaysSecond(int numDaysSecond) {
		this.numDaysSecond = numDaysSecond;
	}

	public int getNumHoursFirst() {
		return numHoursFirst;
	}

	public void setNumHoursFirst(int numHoursFirst) {
		this.numHoursFirst = numHoursFirst;
	}

	public int getNumHoursSecond() {
		return numHoursSecond;
	}

	public void setNumHoursSecond(int numHoursSecond) {
		this.numHoursSecond = numHoursSecond;
	}

	public int getNumMinutesFirst() {
		return numMinutesFirst;
	}

	public void setNumMinutesFirst(int numMinutesFirst) {
		this.numMinutesFirst = numMinutesFirst;
	}

	public int getNumMinutesSecond() {
		return numMinutesSecond;
	}

	public void setNumMinutesSecond(int numMinutesSecond) {
		this.numMinutesSecond = numMinutesSecond;
	}

	public int getNumSecondsFirst() {
		return numSecondsFirst;
	}

	public void setNumSecondsFirst(int numSecondsFirst) {
		this.numSecondsFirst = numSecondsFirst;
	}

	public int getNumSecondsSecond() {
		return numSecondsSecond;
	}

	public void setNumSecondsSecond(int numSecondsSecond) {
		this.numSecondsSecond = numSecondsSecond;
	}

	public long getTotalRemainingSeconds() {
		return totalRemainingSeconds;
	}

	public void setTotalRemainingSeconds(long totalRemainingSeconds) {
		this.totalRemainingSeconds = totalRemainingSeconds;
	}
		
}
