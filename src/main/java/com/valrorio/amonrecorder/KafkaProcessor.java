/*
 * Wraps one Kafka producer that sends string records to a partition the caller chooses, with
 * string serializers filled in only where the given properties name none.
 */
package com.valrorio.amonrecorder;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import java.util.Properties;

/**
 * Sends results to Kafka through one producer; records still buffered are flushed when the
 * program exits.
 */
public class KafkaProcessor {

	private final Producer<String, String> producer;

	public KafkaProcessor(Properties props) {
		// putIfAbsent writes into the caller's own Properties object.
		props.putIfAbsent("key.serializer", StringSerializer.class.getName());
		props.putIfAbsent("value.serializer", StringSerializer.class.getName());
		this.producer = new KafkaProducer<String, String>(props);
		Runtime.getRuntime().addShutdownHook(new Thread(producer::close));
	}

	public int getPartitionCount(String topic) {
		// Never below 1; a topic listing no partitions yields 1.
		return Math.max(1, producer.partitionsFor(topic).size());
	}

	public void process(String topic, String key, int partition, String value) {
		// KafkaProducer.send returns without waiting for the broker's reply.
		producer.send(new ProducerRecord<String, String>(topic, partition, key, value));
	}

}
