package com.valrorio.airrecorder.support;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.https.HttpsConnector;
import com.valrorio.aos.common.Controller;

import java.io.File;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support actions on one controller through its WebUI: builds the crash and log archives with the
 * tar commands and downloads them, and any named flash file, into local files named after the host.
 */
public class SupportActionsRunnable implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(SupportActionsRunnable.class);

	// "tar logs tech-support" can run for minutes
	private static final int MIN_TIMEOUT = 300;

	private PrintStream printStream;
	private Controller controller;
	private boolean gtc;
	private boolean gtl;
	private boolean gtlt;
	private String[] downloadFiles;
	private Thread thread;

	public SupportActionsRunnable(PrintStream printStream, Controller controller, boolean gtc, boolean gtl, boolean gtlt, String[] downloadFiles) {
		this.printStream = printStream;
		this.controller = controller.clone();
		this.controller.setTimeout(Math.max(controller.getTimeout(), MIN_TIMEOUT));
		this.gtc = gtc;
		this.gtl = gtl;
		this.gtlt = gtlt;
		this.downloadFiles = downloadFiles;
	}

	/**
	 * Runs the chosen actions in turn. A failed action is reported and the next one runs; a failed
	 * login ends the run. Nothing is thrown.
	 */
	@Override
	public void run() {
		String host = controller.getHostname();
		HttpsConnector connector = new HttpsConnector(controller);
		try {
			printStream.println(host + ": logging in");
			connector.connect();
			if (gtc) {
				tarAndDownload(connector, "tar crash", "crash.tar", host + "-crash.tar");
			}
			if (gtl) {
				tarAndDownload(connector, "tar logs", "logs.tar", host + "-logs.tar");
			}
			if (gtlt) {
				tarAndDownload(connector, "tar logs tech-support", "logs.tar", host + "-logs-tech.tar");
			}
			if (downloadFiles != null) {
				for (String downloadFile : downloadFiles) {
					download(connector, downloadFile, host + "-" + new File(downloadFile).getName());
				}
			}
			printStream.println(host + ": done");
		} catch (Throwable e) {
			logger.debug("support actions failed: {}", host, e);
			printStream.println(host + ": failed: " + e.getMessage());
		} finally {
			connector.disconnect();
		}
	}

	private void tarAndDownload(HttpsConnector connector, String command, String filename, String localFilename) {
		try {
			printStream.println(controller.getHostname() + ": " + command);
			connector.send(new Result(new Query(command)));
		} catch (Exception e) {
			printStream.println(controller.getHostname() + ": " + command + ": failed: " + e.getMessage());
			return;
		}
		download(connector, filename, localFilename);
	}

	private void download(HttpsConnector connector, String filename, String localFilename) {
		try {
			long size = connector.download(filename, new File(localFilename));
			printStream.println(controller.getHostname() + ": " + filename + ": saved as " + localFilename + " (" + size + " bytes)");
		} catch (Exception e) {
			printStream.println(controller.getHostname() + ": " + filename + ": failed: " + e.getMessage());
		}
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public Thread getThread() {
		return thread;
	}
}
