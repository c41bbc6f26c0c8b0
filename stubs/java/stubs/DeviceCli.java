package stubs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for a device's command line (not a device): one object per session, shared by the
 * ssh, telnet, WebUI and RCS fronts of the stand-ins.
 *
 * API: new DeviceCli(hostname, enablePassword, supportPassword) (an enable password starts the
 * session in user mode "(host) &gt;"; null starts enabled "(host) #"); start() gives the banner and
 * prompt; input(keys) takes typed characters and returns what the terminal shows (echo, output,
 * prompt; "?" lists help for the line typed so far); handle(line) runs one command and returns
 * its output only; prompt(); isClosed() after "exit".
 *
 * Commands: enable, the setup commands of AbstractConnector (no paging, no page, screen-length
 * disable, edomtset, diag-level support, start-shell, system-view, probe, _hide, support,
 * support-mode &lt;user&gt; &lt;csrftoken&gt; &lt;session&gt;), show clock (the real time), show clock timezone,
 * show version, show switches, show aps, show gsm lookup channel &lt;ch&gt; key &lt;key&gt; &lt;value&gt;,
 * clear counters (asks y/n), tar logs|crash|logs tech-support (for the WebUI), exit.
 */
public class DeviceCli {

	private static final Map<String, String> HELP = new LinkedHashMap<>();
	static {
		HELP.put("", "no              Negate a command\r\nshow            Show running system information\r\n");
		HELP.put("show", "aps             Access points of the cluster\r\nclock           Show the system clock\r\nswitches        Controllers of the cluster\r\nversion         Show the software version\r\n");
		HELP.put("show clock", "<cr>\r\ntimezone        Show the time zone\r\n|               Output modifiers\r\n");
		HELP.put("show clock timezone", "<cr>\r\n");
		HELP.put("show aps", "<cr>\r\n");
		HELP.put("show switches", "<cr>\r\n");
		HELP.put("show version", "<cr>\r\n");
		HELP.put("clear", "counters        Clear the counters\r\n");
		HELP.put("clear counters", "<cr>\r\n");
		HELP.put("no", "paging          Turn paging off\r\n");
		HELP.put("no paging", "<cr>\r\n");
	}

	private final String hostname;
	private final String enablePassword;
	private final String supportPassword;
	private boolean enabled;
	private boolean closed;
	/** What the next line answers: null for a command, else "enable", "support" or "confirm". */
	private String pending;
	private final StringBuilder line = new StringBuilder();
	private boolean skipLf;

	public DeviceCli(String hostname, String enablePassword, String supportPassword) {
		this.hostname = hostname;
		this.enablePassword = enablePassword;
		this.supportPassword = supportPassword;
		this.enabled = enablePassword == null;
	}

	public String prompt() {
		return "(" + hostname + ") " + (enabled ? "#" : ">");
	}

	public boolean isClosed() {
		return closed;
	}

	public String start() {
		return "\r\nDevice stand-in " + hostname + "\r\n\r\n" + prompt();
	}

	public String input(String keys) {
		StringBuilder out = new StringBuilder();
		for (char c : keys.toCharArray()) {
			if (c == '\n' && skipLf) {
				skipLf = false;
				continue;
			}
			skipLf = c == '\r';
			if (c == '\r' || c == '\n') {
				out.append("\r\n");
				String typed = line.toString();
				line.setLength(0);
				boolean answer = pending != null;
				String output = handle(typed);
				out.append(output);
				if (closed) {
					break;
				}
				if (pending == null || answer) {
					out.append(pending == null ? prompt() : "");
				}
			} else if (c == '?' && pending == null) {
				String help = HELP.get(line.toString().trim());
				out.append("?\r\n").append(help != null ? help : "% No help\r\n").append("\r\n").append(prompt()).append(line);
			} else if (c == 3) {
				line.setLength(0);
				out.append("^C\r\n").append(prompt());
			} else if (c == 8 || c == 127) {
				if (line.length() > 0) {
					line.setLength(line.length() - 1);
					out.append("\b \b");
				}
			} else {
				line.append(c);
				if (pending == null) {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	/** Runs one line; the output ends with CRLF when it is not empty. */
	public String handle(String typed) {
		String command = typed.trim().replaceAll("\\s+", " ");
		if (pending != null) {
			String question = pending;
			pending = null;
			switch (question) {
			case "enable":
				if (command.equals(enablePassword)) {
					enabled = true;
					return "";
				}
				return "% Bad passwords\r\n";
			case "support":
				return command.equals(supportPassword) ? "Support mode entered.\r\n" : "% Bad passwords\r\n";
			default:
				return command.toLowerCase().startsWith("y") ? "Counters cleared.\r\n" : "Cancelled.\r\n";
			}
		}
		if (command.isEmpty()) {
			return "";
		}
		if (command.equals("enable")) {
			if (enabled) {
				return "";
			}
			pending = "enable";
			return "Password:";
		}
		if (command.equals("support")) {
			pending = "support";
			return "Password:";
		}
		if (command.equals("clear counters")) {
			pending = "confirm";
			return "Do you want to continue (y/n): ";
		}
		if (command.equals("exit")) {
			closed = true;
			return "";
		}
		if (command.matches("no paging|no page|screen-length disable|edomtset|diag-level support|start-shell|system-view|probe|_hide")) {
			return "";
		}
		if (command.matches("support-mode \\S+ \\S+ \\S+")) {
			return "Support mode session " + command.split(" ")[3] + " accepted.\r\n";
		}
		if (!enabled && !command.startsWith("show")) {
			return "% Enable mode required\r\n";
		}
		if (command.equals("show clock")) {
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format(new Date()) + "\r\n";
		}
		if (command.equals("show clock timezone")) {
			return "clock timezone UTC 0\r\n";
		}
		if (command.equals("show version")) {
			return "Device stand-in, Version 1.0.0\r\n";
		}
		if (command.equals("show switches")) {
			return "\r\nAll Switches\r\n------------\r\n"
					+ "IP Address  Name       Type       Status\r\n"
					+ "----------  ----       ----       ------\r\n"
					+ "127.0.0.1   " + pad(hostname, 11) + "conductor  up\r\n"
					+ "127.0.0.2   md1        MD         up\r\n\r\nTotal Switches:2\r\n";
		}
		if (command.equals("show aps")) {
			return "\r\n2 Access Points\r\n---------------\r\n"
					+ "Name   IP Address  Mode\r\n"
					+ "----   ----------  ----\r\n"
					+ "iap1   127.0.0.1*  access\r\n"
					+ "iap2   127.0.0.2   access\r\n\r\n";
		}
		if (command.matches("show gsm lookup channel \\S+ key \\S+ .+")) {
			String[] words = command.split(" ", 8);
			return "\r\nchannel :: " + words[4] + "\r\n" + words[6] + " :: " + words[7].replace("\"", "") + "\r\nstate :: active\r\n";
		}
		if (command.matches("tar (logs|crash|logs tech-support)")) {
			return "Archive created.\r\n";
		}
		return "\r\n% Invalid input detected at '^' marker.\r\n\r\n";
	}

	private static String pad(String text, int width) {
		StringBuilder padded = new StringBuilder(text);
		while (padded.length() < width) {
			padded.append(' ');
		}
		return padded.append(' ').toString();
	}

}
