/*
 * Reads troubleshooting settings from the centralInfo properties. The per-day and per-second call
 * limits override the inherited ones, and a flag says whether device output is cleared after
 * collection.
 */
package com.valrorio.aos.cli.ctb;

import com.valrorio.central.Capi2Provider;

import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central API provider with troubleshooting-specific call limits
 * and output clearing setting.
 */
public class CtbProvider extends Capi2Provider
{
	private static final Logger logger = LoggerFactory.getLogger(CtbProvider.class);

	private static final String DEFAULT_CLEAR_OUTPUT = "true";

	public CtbProvider(final String name,
					   final Path statePath,
					   final Properties centralInfo)
	{
	    super(name,
		      statePath,
		      centralInfo);
	}

	@Override
	public long getMaxCallsPerDay()
	{
		// Defaults to 5000 when ctb_max_cpd is unset, and a non-numeric value makes Long.valueOf
		// throw NumberFormatException.
		return Long.valueOf(centralInfo.getProperty("ctb_max_cpd", "5000"));
	}

	@Override
	public long getMaxCallsPerSecond()
	{
		// Defaults to 7 calls per second when ctb_max_cps is unset.
		return Long.valueOf(centralInfo.getProperty("ctb_max_cps", "7"));
	}

	public boolean isClearOutput()
	{
		// An unset property gives true; any value other than "true", ignoring case, gives false.
		return Boolean.valueOf(centralInfo.getProperty("ctb_clear_output", DEFAULT_CLEAR_OUTPUT));
	}
}
