package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthNone;
import org.apache.sshd.server.auth.UserAuthNoneFactory;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;

/**
 * Stand-in for a network device (not a device): the DeviceCli command line over SSH and telnet
 * on 127.0.0.1.
 *
 * stubs/run DeviceStub [--hostname device1] [--user admin] [--password secret]
 *     [--enable-password en] [--authorized-keys file] [--none-user manager]
 *     [--ssh-port 2222] [--telnet-port 2323[:user|ap|none]] ... [--https-port 4343 [--flash-dir d]]
 *
 * SSH takes the password, a public key of the authorized keys file, or no authentication for
 * the none user, and also offers the older algorithms of the legacy library. Telnet logins:
 * user ("User: ", the echoed name, "Password: "), ap ("Password: " only), none (straight to the
 * command line).
 */
public class DeviceStub {

	String hostname = "device1";
	String user = "admin";
	String password = "secret";
	String enablePassword;
	String noneUser;
	Path authorizedKeys;
	Path flash;
	private WebUiStub webUi;
	private SshServer sshServer;
	private final List<ServerSocket> telnetServers = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		start(args);
		System.out.println("Device stand-in running; stop it with Ctrl-C");
		Thread.currentThread().join();
	}

	public static DeviceStub start(String... args) throws IOException {
		DeviceStub stub = new DeviceStub();
		List<String> telnetPorts = new ArrayList<>();
		int sshPort = -1;
		int httpsPort = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "--hostname": stub.hostname = value; break;
			case "--user": stub.user = value; break;
			case "--password": stub.password = value; break;
			case "--enable-password": stub.enablePassword = value; break;
			case "--none-user": stub.noneUser = value; break;
			case "--authorized-keys": stub.authorizedKeys = Path.of(value); break;
			case "--ssh-port": sshPort = Integer.parseInt(value); break;
			case "--telnet-port": telnetPorts.add(value); break;
			case "--https-port": httpsPort = Integer.parseInt(value); break;
			case "--flash-dir": stub.flash = Path.of(value); break;
			default: throw new IllegalArgumentException("unknown option: " + args[i]);
			}
		}
		if (sshPort >= 0) {
			stub.startSsh(sshPort);
		}
		for (String telnetPort : telnetPorts) {
			String[] portMode = telnetPort.split(":");
			stub.startTelnet(Integer.parseInt(portMode[0]), portMode.length > 1 ? portMode[1] : "user");
		}
		if (httpsPort >= 0) {
			stub.startHttps(httpsPort);
		}
		return stub;
	}

	/** The HTTPS WebUI front, on the command line of an enabled session. */
	void startHttps(int port) throws IOException {
		try {
			webUi = new WebUiStub(user, password, flash != null ? flash.toFile() : Files.createTempDirectory("stub-flash").toFile(),
					command -> new DeviceCli(hostname, null, password).handle(command));
			System.out.println("WebUI on 127.0.0.1:" + webUi.start(port));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public int httpsPort() {
		return webUi.port();
	}

	DeviceCli newCli() {
		return new DeviceCli(hostname, enablePassword, password);
	}

	public int sshPort() {
		return sshServer.getPort();
	}

	public int telnetPort(int index) {
		return telnetServers.get(index).getLocalPort();
	}

	public void close() throws IOException {
		if (sshServer != null) {
			sshServer.stop(true);
		}
		for (ServerSocket server : telnetServers) {
			server.close();
		}
		if (webUi != null) {
			webUi.stop();
		}
	}

	private void startSsh(int port) throws IOException {
		sshServer = SshServer.setUpDefaultServer();
		// 127.0.0.2 too: the cluster member md1 that show switches lists
		sshServer.setHost(port == 0 ? "127.0.0.1" : "127.0.0.1,127.0.0.2");
		sshServer.setPort(port);
		// the host key kept in stubs/device-hostkey, so the program's known hosts file knows the
		// stand-in across starts
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(Path.of("stubs/device-hostkey"));
		hostKeys.setAlgorithm("RSA");
		sshServer.setKeyPairProvider(hostKeys);
		// the legacy library knows only SHA-1 key exchanges, ssh-rsa and hmac-sha1
		sshServer.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, BuiltinDHFactories.VALUES, ServerBuilder.DH2KEX));
		sshServer.setSignatureFactories(new ArrayList<>(BuiltinSignatures.VALUES));
		sshServer.setMacFactories(new ArrayList<>(BuiltinMacs.VALUES));
		sshServer.setUserAuthFactories(List.of(new UserAuthNoneFactory() {
			@Override
			public UserAuthNone createUserAuth(ServerSession session) {
				return new UserAuthNone() {
					@Override
					public Boolean doAuth(Buffer buffer, boolean init) {
						return getUsername().equals(noneUser);
					}
				};
			}
		}, UserAuthPasswordFactory.INSTANCE, UserAuthPublicKeyFactory.INSTANCE));
		sshServer.setPasswordAuthenticator((username, pw, session) -> username.equals(user) && pw.equals(password));
		if (authorizedKeys != null) {
			sshServer.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
		}
		sshServer.setShellFactory(channel -> new Shell());
		sshServer.start();
		System.out.println("ssh on 127.0.0.1:" + sshServer.getPort());
	}

	private class Shell implements Command, Runnable {
		private InputStream in;
		private OutputStream out;
		private ExitCallback exit;
		private Thread thread;

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
		}

		@Override
		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		@Override
		public void start(ChannelSession channel, Environment env) {
			thread = new Thread(this, "stub-ssh-shell");
			thread.start();
		}

		@Override
		public void destroy(ChannelSession channel) {
			thread.interrupt();
		}

		@Override
		public void run() {
			serve(newCli(), in, out);
			exit.onExit(0);
		}
	}

	private static void serve(DeviceCli cli, InputStream in, OutputStream out) {
		try {
			write(out, cli.start());
			byte[] buffer = new byte[1024];
			int len;
			while (!cli.isClosed() && (len = in.read(buffer)) > 0) {
				write(out, cli.input(new String(buffer, 0, len, StandardCharsets.UTF_8)));
			}
		}
		catch (IOException e) {
			// session gone
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private void startTelnet(int port, String mode) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		telnetServers.add(server);
		System.out.println("telnet (" + mode + " login) on 127.0.0.1:" + server.getLocalPort());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> telnetSession(socket, mode), "stub-telnet").start();
				}
				catch (IOException e) {
					// server closed
				}
			}
		}, "stub-telnet-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void telnetSession(Socket socket, String mode) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String name = user;
			if (mode.equals("user")) {
				write(out, "User: ");
				name = readLine(in, out, true);
			}
			if (!mode.equals("none")) {
				write(out, "Password: ");
				String pw = readLine(in, out, false);
				if (!name.equals(user) || !pw.equals(password)) {
					write(out, "\r\nLogin incorrect\r\n");
					return;
				}
				write(out, "\r\n");
			}
			serve(newCli(), in, out);
		}
		catch (IOException e) {
			// session gone
		}
	}

	/** Reads one line ended by CR, LF or CRLF (a LF right after it is left for the CLI to skip). */
	private static String readLine(InputStream in, OutputStream out, boolean echo) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\r' && c != '\n') {
			line.append((char) c);
		}
		if (echo) {
			write(out, line + "\r\n");
		}
		return line.toString();
	}

}
