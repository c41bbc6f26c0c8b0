/*
 * Extends Capi3Provider with one boolean setting, ctb3_clear_output, read from the profile
 * properties.
 */
package com.valrorio.aos.cli.ctb3;

import com.valrorio.central.Capi3Provider;

import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ctb3Provider extends Capi3Provider {
    private static final Logger logger = LoggerFactory.getLogger(Ctb3Provider.class);

    private static final String DEFAULT_CLEAR_OUTPUT = "false";

    public Ctb3Provider(String profileName, Path confPath, Properties centralInfo) {
        super(profileName, confPath, centralInfo);
    }

    /**
     * Defaults to false when the property is absent; Boolean.valueOf is true only for "true" in
     * any letter case, so any other text reads as false.
     */
    public boolean isClearOutput() {
        return Boolean.valueOf(this.centralInfo.getProperty("ctb3_clear_output", DEFAULT_CLEAR_OUTPUT));
    }
}
