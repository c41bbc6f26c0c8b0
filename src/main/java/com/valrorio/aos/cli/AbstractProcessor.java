package com.valrorio.aos.cli;

import com.valrorio.airrecorder.nmea.NmeaDevice;
import com.valrorio.aos.cli.https.AosXmlHelper;
import com.valrorio.aos.common.Controller;
import com.valrorio.aos.common.Writer;

import java.util.Map;

/**
 * What every processor shares: the connector, the timing options and the hand-over of results
 * to the writers.
 */
public abstract class AbstractProcessor implements Processor {

	protected Controller controller;
	protected ProcessorOptions options;
	protected Connector connector;
	/** When the connector last connected (ms). */
	protected long lastConnectAttempt;
	/** Without local timing the local begin and end times are cleared. */
	protected boolean localTiming;

	public AbstractProcessor(Controller controller, ProcessorOptions options) {
		this.controller = controller;
		this.options = options;
		this.localTiming = options.localTiming;
	}

	@Override
	public Result process(Query query) {
		return process(query, true, null);
	}

	@Override
	public Result process(Query query, boolean useWriter) {
		return process(query, useWriter, null);
	}

	/**
	 * Applies --xml-conversion to XML replies, adds the label (the command line's, else the
	 * default), the command line's result tags and the latest GPS data, then writes the result to
	 * the given writer (else the default one) and to the ZMQ and Kafka result writers, when
	 * useWriter is set.
	 */
	@SuppressWarnings("unchecked")
	protected void processResult(Result result, boolean useWriter, Writer writer) {
		AosXmlHelper.instance.convert(result, options.xmlConversion);
		Query query = result.getQuery();
		Object label = (query != null && query.getData("label") != null) ? query.getData("label") : options.label;
		if (result.getData("label") == null && label != null) {
			result.setData("label", label);
		}
		if (query != null && query.getData("result-tags") != null) {
			((Map<String, String>) query.getData("result-tags")).forEach(result::addResultTag);
		}
		NmeaDevice nmeaDevice = options.nmeaDevice;
		if (nmeaDevice != null) {
			if (nmeaDevice.getPosition() != null) {
				result.addResultTag("gps.position", nmeaDevice.getPosition().toString());
			}
			if (nmeaDevice.getVelocity() != null) {
				result.addResultTag("gps.speed", nmeaDevice.getVelocity().toString());
			}
			if (nmeaDevice.getTime() != null) {
				result.addResultTag("gps.time", nmeaDevice.getTime().toString());
			}
		}
		if (!useWriter) {
			return;
		}
		Writer resultWriter = writer != null ? writer : options.writer;
		if (resultWriter != null) {
			resultWriter.write(result);
		}
		if (options.zmqWriter != null) {
			options.zmqWriter.write(result);
		}
		if (options.kafkaWriter != null) {
			options.kafkaWriter.write(result);
		}
	}

}
