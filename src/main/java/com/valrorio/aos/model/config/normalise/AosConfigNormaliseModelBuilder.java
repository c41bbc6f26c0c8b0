/*
 * Turns configuration text into nodes of an AosConfigNormaliseModel. build runs the inherited
 * processPhase1, and the overrides track one current node: an R line opens a node, C lines append
 * to it, and a bang appends "!" and closes it.
 */
package com.valrorio.aos.model.config.normalise;

import com.valrorio.aos.model.config.AosConfigModelBuilder;
import com.valrorio.aos.model.config.AosConfigNode;

import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AosConfigNormaliseModelBuilder extends AosConfigModelBuilder {

    private static final Logger logger = LoggerFactory.getLogger(AosConfigNormaliseModelBuilder.class);

    private Reader reader;

    private AosConfigNormaliseModel model;

    private AosConfigNode currentNode;

    public AosConfigNormaliseModelBuilder(Reader reader, AosConfigNormaliseModel model) {
        this.reader = reader;
        this.model  = model;
    }

    @Override
    public void build() {
        processPhase1();
    }

	@Override
	protected void initParser() {
		// Clearing the current node makes any C line before the first R line fail.
		currentNode = null;
	}

    /**
     * After a bang currentNode is null, so a following C line throws until the next R line opens a
     * node.
     */
    @Override
    protected void processBang() {
        if (currentNode != null) {
            currentNode.addContent("!");
        }
        currentNode = null;
    }

    @Override
    protected void processRLine(String line) {
		logger.debug("RLINE: "+line);
        // The whole line becomes the kind with an empty name, so the map key is the line plus a
        // trailing space, and a repeated line replaces the earlier node.
        currentNode = model.addNode(line, "");
		logger.debug("NODE: "+currentNode);
    }

    @Override
    protected void processCLine(String line) {
		logger.debug("CLINE: "+line);
        if (currentNode != null) {
            currentNode.addContent(line+"\n");
        } else {
        	// Content outside any node stops the parse with an unchecked exception.
        	throw new RuntimeException("Configuration line: \""+line+"\"  is not within a profile");
        }
    }

    @Override
    protected void processEOL() {
    }

	protected Reader getReader() {
		return this.reader;
	}

	protected Logger getLogger() {
		return logger;
	}

}
