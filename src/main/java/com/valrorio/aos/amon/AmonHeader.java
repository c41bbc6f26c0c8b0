package com.valrorio.aos.amon;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The packet header in front of the messages of a datagram. Its layout is this project's own
 * framing, big-endian like the message header: u8 major version, u8 minor version, u16 header
 * length (at least 12), u16 message count, u16 reserved, u32 source IPv4 address (0: none, the
 * datagram's sender address is used), then header length - 12 bytes that are skipped.
 */
public class AmonHeader {

	public final static int AMON_HEADER_MIN_LENGTH = 12;

	private int messageCount;
	private String sourceIp;

	private AmonHeader() {
	}

	public int getMessageCount() {
		return messageCount;
	}

	/**
	 * The text form of the source address, or "" when the header carries none.
	 */
	public String getSourceIp() {
		return sourceIp;
	}

	/**
	 * Reads the header from the start of the datagram last received and leaves the position at
	 * the first message. Returns null for a corrupt header.
	 */
	public static AmonHeader get(AmonPacket packet) {
		ByteBuffer data = packet.getData();
		// the buffer is shared by every datagram: read only what this one holds
		data.clear();
		data.limit(packet.getDatagramPacket().getLength());
		try {
			data.getShort(); // major and minor version
			int headerLength = data.getShort() & 0xFFFF;
			if (headerLength < AMON_HEADER_MIN_LENGTH || headerLength > data.limit()) {
				return null;
			}
			AmonHeader amonHeader = new AmonHeader();
			amonHeader.messageCount = data.getShort() & 0xFFFF;
			data.getShort(); // reserved
			byte[] address = new byte[4];
			data.get(address);
			amonHeader.sourceIp = (data.getInt(8) == 0) ? "" : InetAddress.getByAddress(address).getHostAddress();
			data.position(headerLength);
			return amonHeader;
		}
		catch (BufferUnderflowException | UnknownHostException e) {
			return null;
		}
	}
}
