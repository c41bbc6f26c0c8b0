package com.valrorio.airrecorder.support.ctb;

import com.valrorio.aos.cli.ctb.CtbHttpsClient;
import com.valrorio.aos.cli.ctb.CtbHttpsClientFactory;
import com.valrorio.aos.cli.ctb.CtbJobFuture;
import com.valrorio.aos.cli.ctb.CtbJobResult;
import com.valrorio.aos.cli.ctb.CtbProvider;
import com.valrorio.aos.common.Controller;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support action "get show tech" through Central's troubleshooting API: finds the devices by
 * serial or by group, label and site in each device class, runs "show tech-support" on each one
 * that is up and writes each output to "air-recorder-<serial>-show-tech-support.log" in the
 * current folder. The provider is not registered, so the clients are built here.
 */
public class SupportActionsCtbRunnable implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(SupportActionsCtbRunnable.class);

	private static final String COMMAND = "show tech-support";
	private static final String[] DEVICE_CLASSES = { "AP", "GW", "ASW", "ACX" };
	private static final long[] DEVICE_CLASS_FLAGS = { Controller.FLAG_CTB_AP, Controller.FLAG_CTB_GW, Controller.FLAG_CTB_ASW, Controller.FLAG_CTB_ACX };

	private PrintStream printStream;
	private CtbProvider ctbProvider;
	private String[] groups, labels, sites, serials;
	private int timeout;

	public SupportActionsCtbRunnable(PrintStream printStream, CtbProvider ctbProvider, String[] groups, String[] labels,
			String[] sites, String[] serials, int timeout) {
		this.printStream = printStream;
		this.ctbProvider = ctbProvider;
		this.groups = groups;
		this.labels = labels;
		this.sites = sites;
		this.serials = serials;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		ExecutorService esSchedule = Executors.newFixedThreadPool(4);
		ExecutorService esCollect = Executors.newFixedThreadPool(4);
		Map<String, ShowTechJob> jobs = new LinkedHashMap<>();
		Set<String> found = new HashSet<>();
		try {
			for (int c = 0; c < DEVICE_CLASSES.length; c++) {
				Controller controller = new Controller("CTB-" + DEVICE_CLASSES[c], "ctb", 0, "", "", null, timeout);
				controller.setFlags(DEVICE_CLASS_FLAGS[c]);
				CtbHttpsClient client = CtbHttpsClientFactory.getClient(controller, printStream, ctbProvider);
				Map<String, JSONObject> devices = findDevices(DEVICE_CLASSES[c], client);
				if (devices.isEmpty()) {
					continue;
				}
				Map<String, JSONObject> commands = new HashMap<>();
				client.getDeviceTroubleshootingCommands(commands);
				// ACX sends the command text, so it runs without a listed id
				int commandId = commands.containsKey(COMMAND) ? commands.get(COMMAND).getInt("command_id") : -1;
				found.addAll(devices.keySet());
				for (String serial : devices.keySet()) {
					if (!devices.get(serial).optString("status").equalsIgnoreCase("up")) {
						printStream.println(serial + ": " + DEVICE_CLASSES[c] + " is not up, skipped");
					} else if (commandId < 0 && !DEVICE_CLASSES[c].equals("ACX")) {
						printStream.println(serial + ": " + COMMAND + " is not offered for " + DEVICE_CLASSES[c]);
					} else if (!jobs.containsKey(serial)) {
						ShowTechJob job = new ShowTechJob(esSchedule, esCollect, client, serial, commandId);
						jobs.put(serial, job);
						job.start();
					}
				}
			}
			if (serials != null) {
				for (String serial : serials) {
					if (!found.contains(serial)) {
						printStream.println(serial + ": not found");
					}
				}
			}
			for (ShowTechJob job : jobs.values()) {
				CtbJobResult result = job.get();
				if (result.status == 0) {
					printStream.println(job.serial() + ": " + COMMAND + " written to " + job.filename());
				} else {
					printStream.println(job.serial() + ": " + COMMAND + " failed (" + result.status + "): " + result.deviceOutput);
				}
			}
		} catch (Throwable t) {
			logger.error("support actions failed", t);
			printStream.println("FAILED: " + t.getMessage());
		} finally {
			esSchedule.shutdownNow();
			esCollect.shutdownNow();
		}
	}

	private Map<String, JSONObject> findDevices(String deviceClass, CtbHttpsClient client) {
		Map<String, JSONObject> devices = new LinkedHashMap<>();
		for (String group : groups == null ? new String[0] : groups) {
			listed(deviceClass, "group " + group, client.getDeviceList(group, null, null, null, devices));
		}
		for (String label : labels == null ? new String[0] : labels) {
			listed(deviceClass, "label " + label, client.getDeviceList(null, label, null, null, devices));
		}
		for (String site : sites == null ? new String[0] : sites) {
			listed(deviceClass, "site " + site, client.getDeviceList(null, null, site, null, devices));
		}
		for (String serial : serials == null ? new String[0] : serials) {
			listed(deviceClass, "serial " + serial, client.getDeviceList(null, null, null, serial, devices));
		}
		return devices;
	}

	private void listed(String deviceClass, String filter, int rcode) {
		if (rcode != 200) {
			printStream.println(deviceClass + " list by " + filter + " failed: " + rcode);
		}
	}

	/**
	 * Writes the command's output to its file when the session completes.
	 */
	private class ShowTechJob extends CtbJobFuture {

		ShowTechJob(ExecutorService esSchedule, ExecutorService esCollect, CtbHttpsClient client, String serial, int commandId) {
			super(SupportActionsCtbRunnable.this.printStream, esSchedule, esCollect, client, serial, COMMAND, commandId, timeout, ctbProvider.isClearOutput());
		}

		String serial() {
			return ctbSerial;
		}

		String filename() {
			return "air-recorder-" + ctbSerial + "-show-tech-support.log";
		}

		@Override
		public void process(long ts, JSONObject ctbJob) {
			super.process(ts, ctbJob);
			try {
				dumpArOutput(filename(), ctbCommand, ctbJob.optString("output"));
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
