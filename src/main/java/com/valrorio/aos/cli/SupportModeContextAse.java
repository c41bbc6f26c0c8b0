package com.valrorio.aos.cli;

import java.util.Properties;

/**
 * A support-mode session read from sm.properties (username, csrftoken, session). The device is
 * handed the session with: support-mode &lt;username&gt; &lt;csrftoken&gt; &lt;session&gt;
 */
public class SupportModeContextAse {

	private Properties properties;

	public SupportModeContextAse(Properties properties) {
		this.properties = properties;
	}

	public String getSupportModeCommand() {
		return "support-mode " + properties.getProperty("username") + " " + properties.getProperty("csrftoken") + " " + properties.getProperty("session");
	}

}
