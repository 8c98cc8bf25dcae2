/*
 * Lists the image size variants. Each one pairs a path suffix with an expected width and height in
 * pixels, and stores a JPEG byte-size estimate worked out from those two numbers when the constant
 * is built.
 */
package com.garsavex.network.api;

public enum ImageFormat {

	F52x52("/52x52", 52, 52),
	F86x86("/86x86", 86, 86),
	F100x100("/100x100", 100, 100),
	F300x200("/300x200", 300, 200),
	F891x1584("/891x1584", 891, 1584),
	F400_300("/400-300", 400, 300),
	F20("/20", 20, 20),
	F40("/40", 40, 40),
	F60("/60", 60, 60),
	F80("/80", 80, 80),
	F180("/180", 180, 180),
	F240("/240", 240, 240),
	F320("/320", 320, 320),
	F600x400("/600x400", 600, 400),
	F600("/600", 600, 600),
	F120("/120", 120, 120),
	F460("/460", 460, 460),
	F640("/640", 640, 640),
	/**
	 * Unlike the others, this suffix has no leading slash and both dimensions are 0, so its size
	 * estimate is 0.
	 */
	TEMPORARY(".tmp", 0, 0),
	MAP_THUMB("/600x600", 600, 600),
	MAP_THUMB_DOUBLE("/1200x1200", 1200, 1200),
	USER_POI_PHOTO("/2560x1440", 2560, 1440);

	private String urlPart;
	private int expectedWidth;
	private int expectedHeight;
	private long jpegImageAverageSizeBytes;

	ImageFormat(String urlPart, int expectedWidth, int expectedHeight) {
		this.urlPart = urlPart;
		this.expectedWidth = expectedWidth;
		this.expectedHeight = expectedHeight;
		// The product is truncated to int and then integer-divided by 8. For F100x100: 100 × 100 ×
		// 3 = 30000, × 0.75 = 22500, / 8 = 2812 (the .5 is dropped).
		this.jpegImageAverageSizeBytes = (int) (expectedWidth * expectedHeight * 3 * 0.75) / 8;
	}

	public String getUrlPart() {
		return urlPart;
	}

	public int getExpectedWidth() {
		return expectedWidth;
	}

	public int getExpectedHeight() {
		return expectedHeight;
	}

	public long getJpegImageAverageSizeBytes() {
		return jpegImageAverageSizeBytes;
	}
}
