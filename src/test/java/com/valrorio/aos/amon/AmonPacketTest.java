/*
 * Feeds datagrams built by AmonSender into an AmonPacket and decodes them with an
 * AmonMapperStrategy, checking header, message and table contents. receive fills the packet as a
 * socket receive would, so decode only sees the length it is given. One test traces every column
 * type through a two-message datagram. The other covers decode's three outcomes: false for corrupt
 * input, true for good input and null when the mapper drops the packet.
 */
package com.valrorio.aos.amon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.AmonSender;

class AmonPacketTest {

	/**
	 * The bytes go into the buffer returned by getData, so the datagram must fit in it. The length
	 * set on the DatagramPacket, not the buffer size, bounds decoding.
	 */
	static AmonPacket receive(byte[] datagram) throws Exception {
		AmonPacket packet = new AmonPacket();
		System.arraycopy(datagram, 0, packet.getData().array(), 0, datagram.length);
		packet.getDatagramPacket().setLength(datagram.length);
		// decode reports this address as the source when the header carries none.
		packet.getDatagramPacket().setAddress(InetAddress.getLoopbackAddress());
		return packet;
	}

	@Test
	void decodesBuiltDatagram() throws Exception {
		// Type 65535 has no name in the default mapper, so its table is called type_65535;
		// likewise, column 99 is titled col_99.
		byte[] datagram = AmonSender.build(new JSONObject("{'source': '10.0.0.1', 'messages': [{'type': 65535, 'timestamp': 5, 'sequence': 9,"
				+ "'columns': [{'id': 1, 'size': 6, 'type': 'mac'}, {'id': 2, 'size': 4, 'type': 'ipv4'}, {'id': 13, 'size': 18, 'type': 'afip'},"
				+ "{'id': 5, 'size': 8, 'type': 'string'}, {'id': 6, 'size': 1, 'type': 'enum'}, {'id': 10, 'size': 4, 'type': 'uint'},"
				+ "{'id': 9, 'size': 2, 'type': 'int'}, {'id': 16, 'size': 3, 'type': 'bytes'}, {'id': 99, 'size': 2, 'type': 'uint'}],"
				+ "'rows': [['00:1a:2b:3c:4d:5e', '10.1.1.2', '2001:db8::1', 'ab', 255, 4294967295, -2, '0a0b0c', 65535]]},"
				+ "{'type': 1, 'columns': [{'id': 4, 'size': 3, 'type': 'bytes'}], 'rows': [['000000']]}]}"));
		AmonPacket packet = receive(datagram);
		assertTrue(packet.decode(new AmonMapperStrategy()));
		assertEquals("10.0.0.1", packet.getAmonHeader().getSourceIp());
		AmonMessage message = packet.getAmonMessages()[0];
		assertEquals(65535, message.getType());
		assertEquals(9, message.getSequenceNumber());
		AmonTable table = message.getTable();
		assertEquals("type_65535", table.getName());
		assertEquals("10.0.0.1", table.getSource());
		// Cloned so that nulling the bytes cell, once it has been checked on its own, leaves the
		// table's own row unchanged.
		Object[] row = table.getElementsAtRow(0).clone();
		assertArrayEquals(new byte[] { 10, 11, 12 }, (byte[]) row[7]);
		row[7] = null;
		// Decoded values: the IPv6 address in uncompressed form, the 4-byte uint 4294967295 as int
		// -1, the 2-byte int as -2 and the 2-byte uint 65535 as 65535.
		assertArrayEquals(new Object[] { "00:1a:2b:3c:4d:5e", "10.1.1.2", "2001:db8:0:0:0:0:0:1", "ab", 255, -1, -2, null, 65535 }, row);
		assertEquals("col_99", table.getColumn(8).getTitle());
		// a timestamp column of 3 bytes is an error, and the next message still lines up
		AmonTable second = packet.getAmonMessages()[1].getTable();
		assertEquals("ap", second.getName());
		// The error text takes the place of the value in row 0, column 0.
		assertEquals("__bad timestamp: size != 4 or 8__", second.getErrorData(0, 0));
	}

	@Test
	void refusesCorruptDatagrams() throws Exception {
		// With no 'source' key, the built header carries no source.
		byte[] datagram = AmonSender.build(new JSONObject("{'messages': [{'type': 1, 'columns': [{'id': 7, 'size': 1, 'type': 'uint'}], 'rows': [[1]]}]}"));
		// shorter than the packet header
		assertFalse(receive(Arrays.copyOf(datagram, 8)).decode(new AmonMapperStrategy()));
		// a message longer than the datagram, even with stale bytes left in the buffer
		AmonPacket packet = receive(datagram);
		packet.getDatagramPacket().setLength(datagram.length - 1);
		assertFalse(packet.decode(new AmonMapperStrategy()));
		// the source comes from the datagram when the header has none
		packet.getDatagramPacket().setLength(datagram.length);
		assertTrue(packet.decode(new AmonMapperStrategy()));
		assertEquals("127.0.0.1", packet.getAmonMessages()[0].getTable().getSource());
		// the #drop mapper drops the whole packet
		AmonMapperStrategy drop = new AmonMapperStrategy();
		drop.updateMapper("", "#drop", System.out);
		// null, unlike false, marks a dropped packet rather than a corrupt one.
		assertNull(packet.decode(drop));
	}
}
