package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.ProcessorFactory;
import com.valrorio.aos.cli.ProcessorOptions;
import com.valrorio.aos.common.Controller;
import com.valrorio.aos.common.Writer;

/**
 * manages the processor to the Wireless Network servers.
 *
 */
public class ProcessorManager  {
	/**
	 * Volatile so a processor swapped in by checkHealth is seen by threads calling getProcessor.
	 * It is null after shutdown or a failed connect.
	 */
	private volatile Processor masterProcessor;
	private Controller controller;
	private ProcessorOptions processorOptions;
	/**
	 * Any value above zero makes checkHealth reconnect; only a successful reconnect resets it to
	 * zero.
	 */
	public volatile long errorCount;

	public ProcessorManager (Controller controller, ProcessorOptions processorOptions) {
		this.controller = controller;
		this.processorOptions = processorOptions;
	}

	public void start() {
		// A failed connect leaves the processor null here; there is no retry.
		masterProcessor = connectWithController();
	}

	/**
	 * get the dedicated processor for this network server.
	 *
	 * @return (Processor) to be used for processing data from a network server
	 */
	public Processor getProcessor () {
		return masterProcessor;
	}

	/**
	 * get the writer associated with this processor.
	 *
	 * @return (Writer) for the data sent from network server
	 */
	public Writer getWriter () {
		return processorOptions.writer;
	}

	/**
	 * check health and if errors were seen -- shutdown the processor and
	 * keep reconnecting until it succeeds.
	 */
	public void checkHealth() {
		if (errorCount > 0) {
			processorOptions.printStream.println("Too many errors seen. Suspending recording and reconnecting");
			shutdown();
			// Blocks the calling thread until a connection succeeds and never gives up; an
			// interrupt only cuts the current sleep short.
			while (true) {
				Processor processor = null;
				try {
					processor = connectWithController();
				} catch (Throwable t) {
					// retried below
				}

				if (processor != null) {
					// On connection success, reset error count
					errorCount = 0;
					masterProcessor = processor;

					processorOptions.printStream.println("Reconnected. Recording resumed");
					return;
				}

				// On failure to re-connect -- sleep, and try again
				try {
					// The timeout is taken as seconds: a timeout of 30 sleeps 30000 ms.
					Thread.sleep(controller.getTimeout() * 1000);
				} catch (InterruptedException e) {
					// no-op
				}
			}
		}
	}

	/**
	 * shutdown the processor.
	 */
	public void shutdown () {
		if (masterProcessor != null) {
			try {
				masterProcessor.shutdown();
			}
			catch (Throwable t) {
				// no-op
			}
		}
		masterProcessor = null;
	}

	//
	// Internals
	//

	// optimistically try to connect with the controller
	private Processor connectWithController () {
		processorOptions.printStream.println("Connecting to controller with hostname: " + controller.getHostname() + ", protocol: " + controller.getProtocol() + ", port: " + controller.getPort() + ", username: " + controller.getUsername());

		try {
			return ProcessorFactory.getProcessor(controller, processorOptions);
		} catch (RuntimeException e) {
			processorOptions.printStream.println("Failed to connect: " + e.getMessage());
		}

		return null;
	}

}
