/*
 * Turns each Result into a string with toJSON, passing the source and the topic followed by CRLF,
 * and hands that string to the ZmqProcessor.
 */
package com.valrorio.aos.common;

import com.valrorio.amonrecorder.ZmqProcessor;
import com.valrorio.aos.cli.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZmqResultJsonWriter {

	private static final Logger	logger = LoggerFactory.getLogger(ZmqResultJsonWriter.class);
	
	public static final String TOPIC = "AR.RESULT";
	private static final String ZMQ_TOPIC = TOPIC + "\r\n";

	private String source;
	private ZmqProcessor zmqProcessor;
	
	public ZmqResultJsonWriter(String source, ZmqProcessor zmqProcessor) {

		this.source = source;
		this.zmqProcessor = zmqProcessor;
	
	}

	public void write(Result result) {

		String zmqString = result.toJSON(source, ZMQ_TOPIC);
		zmqProcessor.process(zmqString);
		
	}

}
