package com.valrorio.aos.cli;

/**
 * Tells a connector how to detect and run support-mode commands (--instant-support-mode).
 */
public interface SupportModeContextProvider {

}
