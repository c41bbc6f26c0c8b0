/*
 * Publishes each Result as the JSON built by toJSON from the given source and an empty second
 * argument, handing it to the KafkaProcessor with the topic (AR_CLI_JSON by default), AR.RESULT
 * and a partition derived from the result's local begin time.
 */
package com.valrorio.aos.common;

import com.valrorio.amonrecorder.KafkaProcessor;
import com.valrorio.aos.cli.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaResultJsonWriter {

	public static final String KAFKA_TOPIC = "AR_CLI_JSON";

	private static final Logger	logger = LoggerFactory.getLogger(KafkaResultJsonWriter.class);
	
	private static final String TOPIC = "AR.RESULT";

	private String source;
	private KafkaProcessor kafkaProcessor;
	private String kafkaTopic;
	private int partitionCount;
	
	public KafkaResultJsonWriter(String source, KafkaProcessor kafkaProcessor, String kafkaTopic) {

		this.source = source;
		this.kafkaProcessor = kafkaProcessor;
		this.kafkaTopic = kafkaTopic;

		partitionCount = kafkaProcessor.getPartitionCount(kafkaTopic);
		
	}
	
	public KafkaResultJsonWriter(String source, KafkaProcessor kafkaProcessor) {

		this(source, kafkaProcessor, KAFKA_TOPIC);

	}

	public void write(Result result) {
		
		String jsonString = result.toJSON(source, "");
		// Example: begin time 1003 with 4 partitions gives partition 3; a partition count of zero
		// throws ArithmeticException.
		int partition = (int)(result.getLocalBeginTime() % partitionCount);
		kafkaProcessor.process(kafkaTopic, TOPIC, partition, jsonString);
	}

}
