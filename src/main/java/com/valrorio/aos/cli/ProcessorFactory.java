/*
 * Chooses ProcessorAsync for the ctb, ctb3, capi2 and capi3 protocols and ProcessorDefault for
 * every other one, comparing with case-sensitive equals, so CAPI3 gets the default processor.
 */
package com.valrorio.aos.cli;

import com.valrorio.aos.common.Controller;

public class ProcessorFactory {
	
	public static Processor getProcessor(Controller controller, ProcessorOptions options) {
		Processor processor = null;
		if (controller.getProtocol().equals("ctb") ||
			controller.getProtocol().equals("ctb3") ||
			controller.getProtocol().equals("capi2") ||
			controller.getProtocol().equals("capi3")) {
			processor = new ProcessorAsync(controller, options);
		} else {
			processor = new ProcessorDefault(controller, options);
		}
		return processor;
	}
}
