package com.valrorio.airrecorder.jexl;

import com.valrorio.airrecorder.ProcessorManager;
import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;

/**
 * Declare JEXL CLI processor
 *
 */
public class CliProcessor {
    private ProcessorManager processorManager;

    /**
     * Construct JEXL CLI processor
     *
     * @param processorManager processor manager
     */
    public CliProcessor(ProcessorManager processorManager) {
        this.processorManager = processorManager;
    }

    /**
     * Process query
     *
     * @param query query
     * @return result
     */
    public Result process(Query query) {
        // The processor is fetched from the manager on every call rather than cached, so each
        // query uses whatever the manager returns at that moment.
        Processor processor = processorManager.getProcessor();
        // With no processor this returns null instead of throwing, so scripts must check the
        // result.
        if (processor == null) {
            return null;
        }
        return processor.process(query, false);
    }

    /**
     * Process query command
     *
     * @param command query command
     * @return result
     */
    public Result process(String command) {
        // Wraps the raw command text in a Query and shares the null-when-no-processor behavior.
        Query query = new Query(command);
        return process(query);
    }
}
