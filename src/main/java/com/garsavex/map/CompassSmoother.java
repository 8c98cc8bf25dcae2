package com.garsavex.map;

/**
 * Smooths compass headings: the average of the last {@link #WINDOW_SIZE} headings, taken over
 * their unit vectors so that headings on both sides of ±180 degrees (for example 179 and -179)
 * average to 180 and not to 0.
 */
public class CompassSmoother {

	static final int WINDOW_SIZE = 10;

	private final double[] mSines = new double[WINDOW_SIZE];
	private final double[] mCosines = new double[WINDOW_SIZE];
	private int mCount;
	private int mNext;

	/**
	 * Adds a heading and returns the smoothed heading, both in degrees; the result lies in
	 * (-180, 180].
	 */
	public double average(float azimuthDegrees) {
		double radians = Math.toRadians(azimuthDegrees);
		mSines[mNext] = Math.sin(radians);
		mCosines[mNext] = Math.cos(radians);
		mNext = (mNext + 1) % WINDOW_SIZE;
		mCount = Math.min(mCount + 1, WINDOW_SIZE);

		double sineSum = 0;
		double cosineSum = 0;
		for (int i = 0; i < mCount; i++) {
			sineSum += mSines[i];
			cosineSum += mCosines[i];
		}
		// Opposite headings cancel out; the newest one is kept then.
		if (Math.abs(sineSum) < 1e-9 && Math.abs(cosineSum) < 1e-9) {
			return azimuthDegrees;
		}
		return Math.toDegrees(Math.atan2(sineSum, cosineSum));
	}
}
