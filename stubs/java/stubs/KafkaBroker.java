package stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Stand-in for the Kafka broker of the result log store (--log-store kafka): one KRaft node
 * (broker and controller) of the served Kafka server package, on 127.0.0.1:9092 (controller
 * 127.0.0.1:9093), with its data in a new temporary folder. Topics are created on first use.
 *
 * stubs/run KafkaBroker              starts the node
 * stubs/run KafkaBroker read [topic] prints partition, key and value of each record of the topic
 *                                    (default AR_CLI_JSON), from the beginning
 */
public class KafkaBroker {

	public static void main(String[] args) throws IOException {
		if (args.length > 0 && args[0].equals("read")) {
			read(args.length > 1 ? args[1] : "AR_CLI_JSON");
			return;
		}
		File dir = Files.createTempDirectory("kafka-broker").toFile();
		File config = new File(dir, "server.properties");
		try (FileWriter fw = new FileWriter(config)) {
			fw.write("process.roles=broker,controller\n"
					+ "node.id=1\n"
					+ "controller.quorum.voters=1@127.0.0.1:9093\n"
					+ "listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093\n"
					+ "advertised.listeners=PLAINTEXT://127.0.0.1:9092\n"
					+ "controller.listener.names=CONTROLLER\n"
					+ "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT\n"
					+ "log.dirs=" + new File(dir, "data").getAbsolutePath() + "\n"
					+ "offsets.topic.replication.factor=1\n"
					+ "transaction.state.log.replication.factor=1\n"
					+ "transaction.state.log.min.isr=1\n"
					+ "group.initial.rebalance.delay.ms=0\n");
		}
		int rc = kafka.tools.StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c", config.getPath() }, System.out);
		if (rc != 0) {
			System.exit(rc);
		}
		System.out.println("Kafka broker on 127.0.0.1:9092, data in " + dir);
		kafka.Kafka.main(new String[] { config.getPath() });
	}

	private static void read(String topic) {
		Properties props = new Properties();
		props.put("bootstrap.servers", "127.0.0.1:9092");
		props.put("group.id", "stub-reader-" + System.nanoTime());
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
			consumer.subscribe(List.of(topic));
			while (true) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
					System.out.println("partition " + record.partition() + " key " + record.key() + ": " + record.value());
				}
			}
		}
	}

}
