package com.valrorio.aos.cli;

import com.valrorio.aos.common.Controller;

/**
 * Tells a connector how to detect and run support-mode commands (--instant-support-mode).
 */
public interface SupportModeContextProvider {

	/** The command that enters support mode on the controller's device. */
	String getSupportModeCommand(Controller controller);

}
