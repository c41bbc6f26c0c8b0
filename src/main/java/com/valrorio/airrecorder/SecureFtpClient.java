/*
 * Uploads files over SFTP on top of an SSH connection from the ch.ethz.ssh2 library. connect() has
 * to succeed first: it opens the connection with host keys checked against
 * SshConnector.KNOWN_HOSTS, authenticates by password or keyboard-interactive, and only then
 * creates the SFTP client that uploadFile() and disconnect() use.
 */
package com.valrorio.airrecorder;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3FileHandle;

import com.valrorio.aos.cli.ssh.SshConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureFtpClient {
    private final static Logger logger = LoggerFactory.getLogger(SecureFtpClient.class);
    /**
     * Seconds; multiplied by 1000 for the connect and key-exchange timeouts of 60000 ms each.
     */
    private static final int TIMEOUT = 60;
    /**
     * Upload chunk size of 16 KiB.
     */
    private static final int BUFSIZE = 16384;
    private Connection sftpServer;
    private SFTPv3Client sftpClient;

    public void connect(String hostname, int port, String username, String password) throws IOException {
      logger.debug("attempting to connect to sFTP: {} with username: {}", hostname, username);
      sftpServer = new Connection(hostname, port);
      sftpServer.connect(SshConnector.KNOWN_HOSTS, 1000 * TIMEOUT, 1000 * TIMEOUT);

      try {
        Map<String,Boolean> authMethods = new HashMap<String,Boolean>();
        // Password is used when the server offers it, keyboard-interactive is the fallback, and
        // any other set of methods fails.
        String[] authenticationMethods = sftpServer.getRemainingAuthMethods(username);
        for (String authenticationMethod : authenticationMethods) {
          authMethods.put(authenticationMethod, Boolean.TRUE);
        }

        boolean isAuthenticated = false;
        if (authMethods.get("password")!=null && authMethods.get("password").booleanValue() == true) {
          isAuthenticated = sftpServer.authenticateWithPassword(username, password);
        } else if (authMethods.get("keyboard-interactive")!=null && authMethods.get("keyboard-interactive").booleanValue() == true) {
          isAuthenticated = sftpServer.authenticateWithKeyboardInteractive(username, new KeyboardInteractive(password));
        } else {
          throw(new IOException("Unsupported authentication method"));
        }

        if (!isAuthenticated) {
            throw(new IOException("Authentication failed."));
        }
      } catch (IOException e) {
        // The connection is closed on any authentication failure, so sftpClient is never created
        // for an unauthenticated connection.
        sftpServer.close();
        throw e;
      }
      logger.debug("username: {} authenticated successfully", username);
      sftpClient = new SFTPv3Client(sftpServer);
    }

    /**
     * Creates the remote file or truncates an existing one, then writes the stream in chunks at
     * increasing offsets and returns the number of bytes written. The input stream is not closed
     * here.
     */
    public long uploadFile(String fileName, InputStream inputStream) throws IOException {
      byte[] buffer = new byte[BUFSIZE];
      int len;
      long fileOffset = 0;
      logger.debug("uploading file {} to sFTP", fileName);
      SFTPv3FileHandle fileHandle = sftpClient.createFileTruncate(fileName);
      try {
        // The loop ends when read returns -1 at end of stream, or 0.
        while ((len = inputStream.read(buffer, 0, BUFSIZE)) > 0) {
          sftpClient.write(fileHandle, fileOffset, buffer, 0, len);
          fileOffset += len;
        }
      } finally {
        // The remote handle is closed even if a read or a write fails.
        sftpClient.closeFile(fileHandle);
      }
      logger.debug("uploaded {} bytes to sFTP", fileOffset);
      return fileOffset;
    }
  
    /**
     * Both fields are set only by a successful connect(), so that call has to come first.
     */
    public void disconnect() {
      sftpClient.close();
      sftpServer.close();
    }

    private class KeyboardInteractive implements InteractiveCallback
    {
      private String password;

      public KeyboardInteractive(String password)
      {
        this.password = password;
      }

      @Override
      public String[] replyToChallenge(String name, String instruction,int numPrompts, String[] prompt, boolean[] echo) 
        throws Exception 
      {
        // Only a single prompt is answered, with the password; for any other number of prompts the
        // reply holds nulls.
        String[] reply = new String[numPrompts];
        if (reply.length==1) {
          reply[0] = this.password;
        }
        return reply;
      }
    }
}
