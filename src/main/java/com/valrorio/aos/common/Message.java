/*
 * Builds one text message: a bare prefix line, then "///// " header lines for the message type,
 * tags and sections, each ended by CRLF, section bodies copied as given, and a closing "....."
 * line added by toString. MessageReader parses this layout back.
 */
package com.valrorio.aos.common;

public class Message {

	public static final String	MESSAGE_EOL				= "\r\n";
	public static final String	MESSAGE_PREFIX			= "///// ";
	public static final String	MESSAGE_END				= ".....";
	public static final String	MESSAGE_TAG_SEPARATOR	= ": ";
	public static final String	MESSAGE_TAG_MESSAGE		= "Message";
	public static final String	MESSAGE_TAG_SECTION		= "Section";

	public static final String	MESSAGE_TYPE_CONTROLLER	= "CONTROLLER";
	public static final String	MESSAGE_TYPE_QUERY		= "QUERY";
	public static final String	MESSAGE_TYPE_SUB_QUERY	= "SUB-QUERY";
	public static final String	MESSAGE_TYPE_RESULT		= "RESULT";

	private StringBuilder message = new StringBuilder();

	public Message() {
		message.append(MESSAGE_PREFIX + MESSAGE_EOL);
	}
	public Message(String messageType) {
		message.append(MESSAGE_PREFIX + MESSAGE_EOL);
		message.append(MESSAGE_PREFIX + MESSAGE_TAG_MESSAGE + MESSAGE_TAG_SEPARATOR + messageType + MESSAGE_EOL);
	}

	public void addTag(String tagName, String tagValue) {
		message.append(MESSAGE_PREFIX + tagName + MESSAGE_TAG_SEPARATOR + tagValue + MESSAGE_EOL);
	}

	public void addSection(String sectionName, String sectionValue) {
		message.append(MESSAGE_PREFIX + MESSAGE_TAG_SECTION + MESSAGE_TAG_SEPARATOR + sectionName + MESSAGE_EOL);
		message.append(sectionValue);
		// A non-empty body gets CRLF only if it lacks a final newline; an empty body adds nothing.
		if ((sectionValue.length() > 0) && (!sectionValue.endsWith("\n"))) {
			message.append(MESSAGE_EOL);
		}
	}

	@Override
	public String toString() {
		// Each call appends another end line to the builder, so calling it twice yields two end
		// lines.
		message.append(MESSAGE_END + MESSAGE_EOL);
		return message.toString();
	}

}
