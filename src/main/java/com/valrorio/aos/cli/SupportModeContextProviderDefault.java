package com.valrorio.aos.cli;

import com.valrorio.aos.common.Controller;

/**
 * Enters support mode the same way on every device, with one support-mode session.
 */
public class SupportModeContextProviderDefault implements SupportModeContextProvider {

	private SupportModeContextAse supportModeContextAse;

	public SupportModeContextProviderDefault(SupportModeContextAse supportModeContextAse) {
		this.supportModeContextAse = supportModeContextAse;
	}

	@Override
	public String getSupportModeCommand(Controller controller) {
		return supportModeContextAse.getSupportModeCommand();
	}

}
