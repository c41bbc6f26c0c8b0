package com.valrorio.aos.amon;

/**
 * Added to a negative signed byte or short these give its unsigned value.
 */
public final class AmonConstants {

	public static final int U8_MAX = 256;
	public static final int U16_MAX = 65536;

	private AmonConstants() {
	}
}
