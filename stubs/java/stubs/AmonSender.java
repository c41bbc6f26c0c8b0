package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an AMON sender: reads a JSON description of packets and sends each as one UDP
 * datagram, in the wire format the recorder decodes, to a port on 127.0.0.1.
 * Description: [{"source": "10.0.0.1" (optional, header source address), "count": 3 (optional,
 * the message count the header announces; default: the messages given), "messages": [
 *   {"type": 1, "timestamp": 1700000000, "sequence": 1,
 *    "columns": [{"id": 1, "size": 6, "type": "mac"}, ...], "rows": [["00:11:22:33:44:55", ...], ...]}]}]
 * Column types: mac ipv4 ipv6 timestamp uint int string enum afip bytes (hex text).
 * Usage: AmonSender <port> <description.json>
 */
public class AmonSender {

	public static void main(String[] args) throws IOException {
		JSONArray packets = new JSONArray(Files.readString(Paths.get(args[1])));
		send(Integer.parseInt(args[0]), packets);
		System.out.println("sent " + packets.length() + " datagrams to 127.0.0.1:" + args[0]);
	}

	public static void send(int port, JSONArray packets) throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			for (int i = 0; i < packets.length(); i++) {
				byte[] datagram = build(packets.getJSONObject(i));
				socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
			}
		}
	}

	/**
	 * Packet header: u8 major, u8 minor, u16 header length 12, u16 message count, u16 reserved,
	 * u32 source IPv4 (0: none), then the messages.
	 */
	public static byte[] build(JSONObject packet) throws IOException {
		JSONArray messages = packet.getJSONArray("messages");
		ByteBuffer data = ByteBuffer.allocate(65536);
		data.put((byte) 1).put((byte) 0).putShort((short) 12).putShort((short) packet.optInt("count", messages.length())).putShort((short) 0);
		data.put(packet.has("source") ? InetAddress.getByName(packet.getString("source")).getAddress() : new byte[4]);
		for (int m = 0; m < messages.length(); m++) {
			putMessage(data, messages.getJSONObject(m));
		}
		byte[] datagram = new byte[data.position()];
		data.flip().get(datagram);
		return datagram;
	}

	/**
	 * Message header (24 bytes): u8 major, u8 minor, u16 header length, u16 total length, u16
	 * type, s32 timestamp, u16 column count, u16 reserved, s64 sequence number; then per column
	 * u16 id and u16 size, then the rows.
	 */
	private static void putMessage(ByteBuffer data, JSONObject message) throws IOException {
		int start = data.position();
		JSONArray columns = message.getJSONArray("columns");
		data.put((byte) 1).put((byte) 0).putShort((short) 24).putShort((short) 0).putShort((short) message.getInt("type"));
		data.putInt((int) message.optLong("timestamp", System.currentTimeMillis() / 1000));
		data.putShort((short) columns.length()).putShort((short) 0).putLong(message.optLong("sequence"));
		for (int c = 0; c < columns.length(); c++) {
			data.putShort((short) columns.getJSONObject(c).getInt("id")).putShort((short) columns.getJSONObject(c).getInt("size"));
		}
		JSONArray rows = message.getJSONArray("rows");
		for (int r = 0; r < rows.length(); r++) {
			for (int c = 0; c < columns.length(); c++) {
				putCell(data, columns.getJSONObject(c), rows.getJSONArray(r).get(c));
			}
		}
		data.putShort(start + 4, (short) (data.position() - start));
	}

	private static void putCell(ByteBuffer data, JSONObject column, Object value) throws IOException {
		int size = column.getInt("size");
		switch (column.getString("type")) {
			case "mac":
			case "bytes":
				put(data, HexFormat.of().parseHex(value.toString().replace(":", "")), size);
				break;
			case "ipv4":
			case "ipv6":
				put(data, InetAddress.getByName(value.toString()).getAddress(), size);
				break;
			case "string":
				put(data, value.toString().getBytes(StandardCharsets.US_ASCII), size);
				break;
			case "afip": {
				byte[] address = InetAddress.getByName(value.toString()).getAddress();
				data.putShort((short) (address.length == 4 ? 2 : 10));
				put(data, address, 16);
				}
				break;
			default: // timestamp uint int enum
				long number = ((Number) value).longValue();
				for (int i = size - 1; i >= 0; i--) {
					data.put((byte) (i < 8 ? number >> (8 * i) : 0));
				}
		}
	}

	// the bytes, cut or padded with zeros to size
	private static void put(ByteBuffer data, byte[] bytes, int size) {
		for (int i = 0; i < size; i++) {
			data.put(i < bytes.length ? bytes[i] : 0);
		}
	}
}
