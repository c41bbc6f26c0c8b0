/*
 * Holds connection settings for one device (host, protocol, port, credentials, timeout, key file),
 * a bitmask of behaviour flags and an optional SupportModeContextProvider. The FLAG_ constants are
 * single bits that setFlag, clearFlag and isFlag combine into flags. clone copies every field into
 * a fresh instance, and toString renders a summary as a Message.
 */
package com.valrorio.aos.common;

import com.valrorio.aos.cli.SupportModeContextProvider;

/**
 * Each FLAG_ constant is a distinct power of two from 0x1 to 0x8000000, so any set of them can be
 * OR-ed together without collision, e.g. FLAG_INSTANT | FLAG_INSTANT_SUPPORT_MODE gives 0x20010.
 */
public class Controller {
    private String hostname;
    /**
     * Default kept by the no-argument constructor; the full constructor replaces it with its
     * argument, even a null one.
     */
    private String protocol = "ssh";
    /**
     * Stays 0 until set; nothing here derives a port from the protocol.
     */
    private int port;
    private String username;
    private String password;
    private String enablePassword;
    private int timeout;
    private String identityFilepath;        // ssh only

    /**
     * AOS-specific options.
     */
    private long flags;

    /**
     * Request AOS CLI extended login mode for passwordless logins.
     */
    public static long FLAG_PASSWORDLESS_ENABLE_MODE = 0x1;

    /**
     * Escalate privilege using support mode.
     */
    public static long FLAG_SUPPORT_MODE = 0x02;

    /**
     * Automatically add a CR to each command.
     */
    public static long FLAG_COMMAND_ADD_CR = 0x04;

    /**
     * Don't bother to check for other prompt prior to enter username/password.
     */
    public static long FLAG_DONT_DETECT_DOUBLE_PROMPT = 0x08;

    // Instant OS-specific options
    public static long FLAG_INSTANT = 0x10;

    // MSR OS-specific options.
    public static long FLAG_MSR = 0x20;

    // AP CLI-specific options.
    public static long FLAG_AP = 0x40;

    // Comware-specific options.
    public static long FLAG_COMWARE = 0x80;
    public static long FLAG_COMWARE_SYSTEM_VIEW = 0x100;
    public static long FLAG_COMWARE_PROBE = 0x200;

    // OS-switch specific options
    public static long FLAG_ARUBA_SWITCH = 0x400;
    public static long FLAG_COMWARE_HIDE = 0x800;

    // OSCX specific options
    public static long FLAG_ARUBA_OSCX = 0x1000;
    /**
     * The constants from here on are final, unlike those above, which are plain public static
     * fields.
     */
    public static final long FLAG_ASW_EDOMTSET = 0x2000;
    public static final long FLAG_ASW_DIAGLEVEL_SUPPORT = 0x4000;
    public static final long FLAG_SEASHELL = 0x8000;
    public static final long FLAG_ARUBA_OSCX_SHELL = 0x10000;
    public static final long FLAG_INSTANT_SUPPORT_MODE = 0x20000;

    // CTB and CTB3 specific options.
    public static final long FLAG_CTB_AP = 0x40000;             // CTB support on APs
    public static final long FLAG_CTB_GW = 0x80000;             // CTB support on gateways
    public static final long FLAG_CTB_ASW = 0x100000;           // CTB support on ASW switches
    public static final long FLAG_CTB_ACX = 0x200000;           // CTB support on ACX switches
    public static final long FLAG_CAPI2_ALL = 0x400000;
    public static final long FLAG_CAPI3_ALL = 0x800000;
    public static final long FLAG_CTB3_AP = 0x1000000;          // CTB3 support on APs
    public static final long FLAG_CTB3_GW = 0x2000000;          // CTB3 support on gateways
    public static final long FLAG_CTB3_ASW = 0x4000000;         // CTB3 support on ASW switches
    public static final long FLAG_CTB3_ACX = 0x8000000;         // CTB3 support on ACX switches

    // how to detect and run support mode commands.
    private SupportModeContextProvider supportModeContextProvider = null;

    /**
     * Builds the copy through the no-argument constructor and assigns each field, so the two
     * objects share the same strings and provider reference.
     */
    @Override
    public Controller clone() {
        Controller copy = new Controller();

        copy.hostname = this.hostname;
        copy.protocol = this.protocol;
        copy.port = this.port;
        copy.username = this.username;
        copy.password = this.password;
        copy.enablePassword = this.enablePassword;
        copy.timeout = this.timeout;
        copy.identityFilepath = this.identityFilepath;

        copy.flags = this.flags;
        
        // The provider is shared rather than copied, so a change to its state is seen through both
        // controllers.
        copy.supportModeContextProvider = this.supportModeContextProvider;

        return copy;
    }

    /**
     * Leaves the defaults in place: protocol "ssh", port and timeout 0, no flags and no provider.
     */
    public Controller() {
    }

    /**
     * Flags, identity file and support-mode provider are not set here and keep their defaults.
     */
    public Controller(String hostname, String protocol, int port, String username, String password, String enablePassword, int timeout) {
        this.hostname = hostname;
        this.protocol = protocol;
        this.port = port;
        this.username = username;
        this.password = password;
        this.enablePassword = enablePassword;
        this.timeout = timeout;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEnablePassword() {
        return this.enablePassword;
    }

    public void setEnablePassword(String enablePassword) {
        this.enablePassword = enablePassword;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getIdentityFilepath() {
        return identityFilepath;
    }

    public void setIdentityFilepath(String identityFilepath) {
        this.identityFilepath = identityFilepath;
    }

    public long getFlags() {
        return flags;
    }

    /**
     * Replaces the whole mask; use setFlag or clearFlag to change single bits without touching the
     * others.
     */
    public void setFlags(long flags) {
        this.flags = flags;
    }

    public void clearFlag(long flag) {
        // AND with the complement clears only the given bits: flags 0x14 with clearFlag(0x04)
        // leaves 0x10.
        this.flags = this.flags & ~flag;
    }

    public void setFlag(long flag) {
        // OR adds the given bits and leaves the rest as they are; setting an already set bit
        // changes nothing.
        this.flags = this.flags | flag;
    }

    public boolean isFlag(long flag) {
        // True when any bit of the argument is set, so a combined mask such as FLAG_CTB3_AP |
        // FLAG_CTB3_GW matches if either one is present.
        return (this.flags & flag) != 0;
    }
    
    public void setSupportModeContextProvider(SupportModeContextProvider supportModeProvider) {
        this.supportModeContextProvider = supportModeProvider;
    }
    
    public SupportModeContextProvider getSupportModeContextProvider() {
        return this.supportModeContextProvider;
    }

    @Override
    public String toString() {
        // The summary tags cover hostname, protocol, port, username and timeout only; passwords,
        // identity file, flags and the provider are left out.
        Message message;
        message = new Message("CONTROLLER");
        message.addTag("Hostname", this.getHostname());
        message.addTag("Protocol", this.getProtocol());
        message.addTag("Port", Integer.toString(this.getPort()));
        message.addTag("Username", this.getUsername());
        message.addTag("Timeout", Integer.toString(this.getTimeout()));
        return message.toString();
    }
}
