/*
 * Walks a controller's CLI help tree over one connection and prints every complete command it
 * finds, along with its help text. main fills the connection settings from up to five arguments,
 * builds a Controller and connects. processTree then requests help for each command prefix,
 * starting from the empty one, and parseResult turns each listing into child commands, which are
 * explored depth first. Prefixes that start with an entry of exceptions are skipped. Commands the
 * help marks as complete are collected in showCommands, and dumpShowCommands prints them at the
 * end together with the exception list.
 */
package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.cli.ConnectorFactory;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowCommands {
  private static final Logger logger = LoggerFactory.getLogger(ShowCommands.class);

  /**
   * Prefixes that are never explored. Matching uses startsWith, so an entry also excludes any
   * longer command that begins with the same text, including all of its sub-commands.
   */
  private static final String[] exceptions = {"configure", "local-userdb", "show ap database",
      "show ap monitor ap-list", "show ap monitor client-list", "show ap monitor mesh-list",
      "show ap radio-database", "show ap spectrum ap-list", "show ap spectrum client-list",
      "show ap spectrum device-list", "show global-user-table", "show mgmt-user",
      "show network-storage shares", "show spanning-tree", "show station-table", "show voice"};
  
  
  /**
   * These are static fields shared by every method. main must set controller and
   * connectWithController must set connector before processTree sends anything.
   */
  private static Controller controller;
  private static Connector connector;
  /**
   * Complete commands, kept in the order they are found; a repeated entry ends the run in
   * addCliCommand.
   */
  private static List<CliCommand> showCommands = new LinkedList<>();
  
  /**
   * A command path and its help text. The path is made of words joined by single spaces and is
   * empty for the root. equals and hashCode use both fields, and the duplicate check in
   * addCliCommand relies on that. help stays mutable because parseResult appends continuation
   * lines to it.
   */
  public static class CliCommand {
    
    public CliCommand(String command, String help) {
      this.command = command;
      this.help = help;
    }

    public String command;
    public String help;
    
    @Override
    public boolean equals(Object other) {
      if (!(other instanceof CliCommand)) {
        return false;
      }
      CliCommand otherCliCommand = (CliCommand)other;
      return command.equals(otherCliCommand.command) &&
          help.equals(otherCliCommand.help);
    }
    
    @Override
    public int hashCode() {
      return command.hashCode() + help.hashCode();
    }
    
    @Override
    public String toString() {
      return "CLI COMMAND: " + command + " " + help;
    }
  }
  
  public static void main(String[] args) throws IOException, InterruptedException {
    System.out.println("ShowCommands (c) 2011 Jane Doe, Example Corp");
    
    // arguments: [hostname [port [username [password [enable password]]]]]
    String[] values = {"192.168.0.193", "22", "admin", "PASSWORD_PLACEHOLDER", "enable"};
    // Positional arguments override the defaults in order and arguments beyond five are ignored;
    // for example, two arguments replace only the host and the port.
    System.arraycopy(args, 0, values, 0, Math.min(args.length, values.length));
    // Integer.parseInt throws NumberFormatException if the port argument is not numeric, before
    // any connection is attempted.
    controller = new Controller(values[0], "ssh", Integer.parseInt(values[1]), values[2], values[3], values[4], 60);
    
    connectWithController();
    
    runCommands();
  }

  private static void connectWithController() {
    System.out.println("Connecting to controller with hostname: " + controller.getHostname() + ", username: " + controller.getUsername());
    connector = ConnectorFactory.getConnector(controller);
    try {
      connector.connect();
    } catch (IOException e) {
      // A connection failure is rethrown unchecked, so main ends before any command is queried.
      throw new RuntimeException(e);
    }
  }
  
  private static void runCommands() throws InterruptedException, IOException {
    // The empty root command makes the first help request list the top-level commands, and it also
    // makes parseResult name those children without a leading space.
    processTree(new CliCommand("", ""));
    dumpShowCommands();
  }

  /**
   * Depth first: a command's help is fetched and fully parsed before its first child is explored,
   * so commands are collected in tree order.
   */
  private static void processTree(CliCommand cliCommand) throws IOException, InterruptedException {
    // skip configuration and db commands
    if (isException(cliCommand)) {
      return;
    }
    
    // create query
    Query query = new Query(cliCommand.command);
    
    // request help for the command and get result
    Result result = new Result(query);
    connector.sendHelp(result);
    
    // newline, and empty line to recover after pressing '?'
    Result dummy = new Result(new Query(""));
    connector.send(dummy);
    
    List<CliCommand> cliSubCommands = parseResult(cliCommand, result);
    
    for (CliCommand cliSubCommand : cliSubCommands) {
      processTree(cliSubCommand);
    }
  }
  
  /**
   * The root command "" never matches, because no entry is empty.
   */
  private static boolean isException(CliCommand cliCommand) {
    for (String exception : exceptions) {
      if (cliCommand.command.startsWith(exception)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the help output line by line; the first blank line ends the listing, and a blank first
   * line means the command has no children and is recorded as complete. Lines starting with '|'
   * are skipped, and '<cr>' marks the current command itself as complete. A line of the form "word
   * help" becomes a child unless its word ends in "..", and any other line is appended to the
   * previous child's help. For example, under "show ap", the line "active   Show active APs"
   * yields the child "show ap active" with help "Show active APs".
   */
  private static List<CliCommand> parseResult(CliCommand cliCommand, Result result) throws IOException {
    List<CliCommand> commands = new LinkedList<>();
    BufferedReader br = new BufferedReader(new StringReader(result.getStdout()));
    String line;
    int lineNo = 0;
    CliCommand currentSubCommand = null;
    LOOP:
      while ((line = br.readLine()) != null) {
        lineNo++;
        
        if (line.equals("")) {
          if (lineNo == 1) {
            /* end of the tree */
            addCliCommand(cliCommand);
          }
          break LOOP;
        } else if (line.startsWith("|")) {
          /* ignore output modifiers */
        } else if (line.startsWith("<cr>")) {
          /* end of sub/leaf */
          addCliCommand(cliCommand);
        } else if (line.matches("\\S+\\s+.*")) {
          // The limit of 2 splits only at the first whitespace run, keeping the rest of the help
          // text intact.
          String[] columns = line.split("\\s+", 2);
          if (columns.length != 2) {
            System.err.println("BARK BARK!!");
            System.exit(1);
          }
          /* valid line */
          if (columns[0].endsWith("..")) {
            /* is a node */
          } else {
            // Children of the root are named by their word alone, while deeper children get the
            // parent path plus a space plus the word.
            currentSubCommand = new CliCommand(cliCommand.command.equals("") ? columns[0] : cliCommand.command + " " + columns[0], columns[1]);
            commands.add(currentSubCommand);
          }
        } else {
          /* might be extended help from the previous line */
          if (currentSubCommand != null) {
            line = line.trim();
            // The continuation is trimmed and joined to the help with one space.
            currentSubCommand.help = currentSubCommand.help + " " + line;
          }
        }
      }
    
    br.close();
    return commands;
  }

  /**
   * Records a complete command. If the same command with the same help is reported twice, the
   * whole run stops with exit status 1.
   */
  private static void addCliCommand(CliCommand cliCommand) {
    System.out.println("TERMINAL COMMAND: [" + cliCommand.command + "]");
    if (showCommands.contains(cliCommand)) {
      System.err.println("DUPLICATE COMMAND: " + cliCommand);
      System.exit(1);
    }
    showCommands.add(cliCommand);
  }
  
  /**
   * Prints the commands as "command,help" lines, then each exception followed by a comma, with
   * dashed rules between the sections. Help text is not quoted, so any commas inside it appear as
   * they are.
   */
  private static void dumpShowCommands() {
    System.out.println("-----------------\n");
    for (CliCommand cliCommand : showCommands) {
      System.out.println(cliCommand.command + "," + cliCommand.help);
    }
    System.out.println("-----------------\n");
    for (String exception : exceptions) {
      System.out.println(exception + ",");
    }
    System.out.println("-----------------\n");
  }

}
