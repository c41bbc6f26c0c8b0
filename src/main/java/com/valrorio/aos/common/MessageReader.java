/*
 * Reads the layout written by Message back into a Result with its Query for each message in a
 * character stream. hasNext does the parsing: it reads lines up to the next "....." line and
 * leaves the filled Result for next, so each next must follow one hasNext, and a second hasNext
 * moves on to the following message. A bare prefix line starts a new Result, prefixed lines set
 * fields or open a section, and plain lines collect into the open section's body. The line reader
 * is closed when input runs out.
 */
package com.valrorio.aos.common;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

public class MessageReader<T extends Message> extends Message implements Iterator<T> {

	private Query					query;
	private Result					result;

	private String					section;
	private StringBuilder			lines = new StringBuilder();

	private BufferedReader			lineReader;

	public MessageReader(Reader reader) {
		this.lineReader = new BufferedReader(reader);
	}

	@Override
	public boolean hasNext() {
		try {
			result = null;
			return readNextResult();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T next() {
		return (T)result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * True only for a stream whose first two lines are a bare prefix line and the end line, the
	 * empty header Writer puts at the top of each new file; it reads at most two lines and closes
	 * the given reader.
	 */
	public static boolean isContainer(Reader reader) {
    	BufferedReader br = new BufferedReader(reader);
    	
    	try {
    		String firstLine = br.readLine();
    		String secondLine = br.readLine();
    		br.close();
    		
    		return ((firstLine != null) && (secondLine != null) && firstLine.equals(MESSAGE_PREFIX) && secondLine.equals(MESSAGE_END));
    	}
    	catch (IOException e) {
    		return false;
    	}		
	}
	
	private boolean readNextResult() throws IOException {

		String line;
		
		while ((line = lineReader.readLine()) != null) {

			if (line.equals(MESSAGE_PREFIX)) {
				
				// new query
				lines.setLength(0);
				// The empty header at the top of a Writer file also starts a Result here, which is
				// then returned with no fields set.
				query = new Query(null);
				result = new Result(query);
				
			} else if (line.startsWith(MESSAGE_PREFIX)) {

				// completes the previous section
				_endSection(section, result, lines);

				// new tag
				line = line.trim();
				// Example: "///// Status: 0" gives header ["Status:", "0"]; tags whose values may
				// contain spaces take the rest of the line instead of header[1].
				String header[] = line.substring(MESSAGE_PREFIX.length()).split(" ", 0);
				String tag = header[0];
				
				if (tag.startsWith(MESSAGE_TAG_MESSAGE + ":")) {
					// ignore message type
				} else if (tag.startsWith("Status:")) {
					result.setStatus(Integer.parseInt(header[1]));
				} else if (tag.startsWith("LocalBeginTime:")) {
					result.setLocalBeginTime(Long.parseLong(header[1]));
				} else if (tag.startsWith("LocalEndTime:")) {
					result.setLocalEndTime(Long.parseLong(header[1]));
				} else if (tag.startsWith("RemoteBeginTime:")) {
					result.setRemoteBeginTime(Long.parseLong(header[1]));
				} else if (tag.startsWith("RemoteEndTime:")) {
					result.setRemoteEndTime(Long.parseLong(header[1]));
				} else if (tag.startsWith("RemoteRawTime:")) {
					result.setRemoteRawTime(line.substring(MESSAGE_PREFIX.length() + "RemoteRawTime: ".length()));
				} else if (tag.startsWith("ResultTag:")) {
					// Split limit 2 keeps later '=' signs in the value, so "a=b=c" gives name "a"
					// and value "b=c"; a line with no '=' throws ArrayIndexOutOfBoundsException.
					String resultTagRaw[] = line.substring(MESSAGE_PREFIX.length() + "ResultTag: ".length()).split("=", 2);
					result.addResultTag(resultTagRaw[0], resultTagRaw[1]);
				} else if (tag.startsWith("QueryTag:")) {
					String queryTagRaw[] = line.substring(MESSAGE_PREFIX.length() + "QueryTag: ".length()).split("=", 2);
					result.getQuery().addTag(queryTagRaw[0], queryTagRaw[1]);
				} else if (tag.startsWith("Command:")) {
					result.getQuery().setCommand(line.substring(MESSAGE_PREFIX.length() + "Command: ".length()));
				} else if (tag.startsWith(MESSAGE_TAG_SECTION + ":")) {
					// The section name is the first word after "Section: ", and its body runs
					// until the next prefixed line or the end line.
					section = header[1];
				}

			} else if (line.equals(MESSAGE_END)) {
				
				// completes the previous section
				_endSection(section, result, lines);
				
				// end of the query (and success)
				return true;
			}
			else {
				// Lines are joined with '\n' because readLine drops the CRLF; lines outside any
				// section are dropped.
				if (section != null) {
					lines.append(line);
					lines.append('\n');
				}
			}

		}

		// end of input reached without a complete message
		lineReader.close();
		return false;
		
	}

	/**
	 * Stores the collected body by section name prefix (Stdout, Stderr, or Cause as a Throwable
	 * message), then clears the open section and the buffer; with no open section it does nothing.
	 */
	private void _endSection(String section, Result result, StringBuilder lines) {
		
		if (section != null) {
			if (section.startsWith("Stdout")) {
				result.setStdout(lines.toString());
			} else if (section.startsWith("Stderr")) {
				result.setStderr(lines.toString());
			} else if (section.startsWith("Cause")) {
				result.setThrowable(new Throwable(lines.toString()));
			}

			this.section = null;
			lines.setLength(0);
		}

	}
	
}
