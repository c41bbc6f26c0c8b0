/*
 * Sends queries through a controller connector and post-processes replies, either blocking or
 * asynchronously. The constructor reads the controller's timeout and connects at once, so the
 * connector is ready before any query runs. The synchronous process waits on processAsync, and
 * processAsync chains a callback onto the connector's send. The callback adjusts timing and status
 * on the locally built Result and returns the connector's value unchanged. shutdown closes the
 * connector.
 */
package com.valrorio.aos.cli;

import com.valrorio.aos.common.Controller;
import com.valrorio.aos.common.Writer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorAsync extends AbstractProcessor implements Processor {

    private static final Logger logger = LoggerFactory.getLogger(ProcessorAsync.class);

    private int timeout;

    public ProcessorAsync(Controller controller, ProcessorOptions options) {
        super(controller, options);
        timeout = controller.getTimeout();
        // Connecting here means a failed connection stops construction instead of surfacing on the
        // first query.
        connectController(controller, options.printStream);
    }

    // Synchronous process
    @Override
    public Result process(Query query, boolean useWriter, Writer writer) {
        Future<Result> future = processAsync(query, useWriter, writer);
        try {
            logger.debug("process wait: {}", future);
            // Waits at most the controller's timeout in seconds. Interruption, a failed send and a
            // timeout are each rethrown as RuntimeException, so callers see one unchecked type.
            Result result = future.get(timeout, TimeUnit.SECONDS);
            logger.debug("process done: {}", future);
            return result;
        } catch (InterruptedException e) {
            logger.debug("process interrupted: {}", e);
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            logger.debug("process exception: {}", e);
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            logger.debug("process timeout: {}", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean supportsProcessAsync() {
        return true;
    }

    // Asynchronous process with result
    @Override
    public CompletableFuture<Result> processAsync(Query query, boolean useWriter, Writer writer) {
        logger.debug("processAsync thread {}", Thread.currentThread().getName());

        Result result = new Result(query);

        CompletableFuture<Result> connectorFuture = connector.sendAsync(result);

        // Runs only after the connector's future completes, on whichever thread completes it.
        Function<Result, Result> postProcessResult = r -> {

            logger.debug("processAsync postProcessResult in {}", result.getStatus());

            if (r == null) {
                // A null reply is marked with status -1 and skips processResult.
                result.setStatus(-1);
                // with local timing, fill in missing local times; otherwise clear them
                if (localTiming) {
                    long now = System.currentTimeMillis();
                    // A value of 0L is treated as not yet set, so only missing times get the
                    // current time.
                    if (result.getLocalBeginTime() == 0L) {
                        result.setLocalBeginTime(now);
                    }
                    if (result.getLocalEndTime() == 0L) {
                        result.setLocalEndTime(now);
                    }
                } else {
                    result.setLocalBeginTime(0L);
                    result.setLocalEndTime(0L);
                }
            } else {
                // without local timing, local begin and end times are cleared
                if (!localTiming) {
                    result.setLocalBeginTime(0L);
                    result.setLocalEndTime(0L);
                }
                processResult(result, useWriter, writer);

                logger.debug("processAsync postProcessResult out {}", result.getStatus());
            }

            return r;
        };

        return connectorFuture.thenApply(postProcessResult);
    }

    // Disconnects the controller connection
    @Override
    public void shutdown() {
        connector.disconnect();
    }

    private void connectController(Controller controller, PrintStream printStream) {
        connector = ConnectorFactory.getConnector(controller, printStream);
        try {
            connector.connect();
            // Recorded only after a successful connect, because an IOException is rethrown before
            // this line.
            lastConnectAttempt = System.currentTimeMillis();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
