package com.valrorio.aos.cli;

import com.valrorio.aos.common.Writer;

import java.util.concurrent.CompletableFuture;

/**
 * Runs queries through a connector and hands the results to the writers.
 */
public interface Processor {

	Result process(Query query);

	Result process(Query query, boolean useWriter);

	/** A null writer means the default writer of the processor options. */
	Result process(Query query, boolean useWriter, Writer writer);

	boolean supportsProcessAsync();

	CompletableFuture<Result> processAsync(Query query, boolean useWriter, Writer writer);

	void shutdown();

}
