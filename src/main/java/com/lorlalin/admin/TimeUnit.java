package com.lorlalin.admin;

/**
 * A duration split into hours, minutes and seconds.
 */
public class TimeUnit {

	private int mHours;
	private int mMin;
	private int mSec;

	public int getHours() {
		return mHours;
	}

	public void setHours(int hours) {
		mHours = hours;
	}

	public int getMin() {
		return mMin;
	}

	public void setMin(int min) {
		mMin = min;
	}

	public int getSec() {
		return mSec;
	}

	public void setSec(int sec) {
		mSec = sec;
	}
}
