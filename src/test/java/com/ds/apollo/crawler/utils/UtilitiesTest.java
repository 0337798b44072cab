/*
 * Tests the logging helpers. MDCAwareRunnable and MDCAwareCallable run on a worker thread with the
 * SLF4J MDC of the thread that created them, then put back whatever context the worker had before.
 * LogUncaughtExceptionHandler logs the exception types it was given at trace level and all others
 * at error. A single-thread executor runs every task on the same worker, so a context left behind
 * by one task shows in the next.
 */
package com.ds.apollo.crawler.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.invocation.Invocation;
import org.slf4j.Logger;
import org.slf4j.MDC;

class UtilitiesTest {

    /**
     * There is only one thread, so the MDC state each task leaves on it is what the next task
     * starts with.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @AfterEach
    void stopWorker() {
        worker.shutdownNow();
        // MDC is per thread. Clearing the test thread's map keeps "request" from carrying into the
        // next test.
        MDC.clear();
    }

    @Test
    void runnableRunsWithCallerContextAndLeavesNoneBehind() throws Exception {
        // Starts the worker thread before the caller's MDC is filled. The worker then begins with
        // its own empty context, so any value the task sees must come from the wrapper.
        worker.submit(() -> { }).get();
        MDC.put("request", "r1");
        AtomicReference<String> seen = new AtomicReference<>();
        worker.submit(new MDCAwareRunnable() {
            @Override
            protected void _run() {
                seen.set(MDC.get("request"));
            }
        }).get();

        assertEquals("r1", seen.get());
        Map<String, String> after = worker.submit(MDC::getCopyOfContextMap).get();
        // Once the task ends the worker holds no context; a null map and an empty map both count.
        assertEquals(true, after == null || after.isEmpty());
    }

    private static MDCAwareCallable<String> readContext() {
        return new MDCAwareCallable<String>() {
            @Override
            protected String _call() {
                // "worker" is only ever set on the worker thread. Reading "null" for it shows
                // that, during the call, the worker's own context is replaced by the caller's
                // rather than merged with it.
                return MDC.get("request") + "/" + MDC.get("worker");
            }
        };
    }

    @Test
    void callableRunsWithCallerContextAndRestoresWorkerContext() throws Exception {
        worker.submit(() -> { }).get();
        MDC.put("request", "r2");

        assertEquals("r2/null", worker.submit(readContext()).get());
        Map<String, String> after = worker.submit(MDC::getCopyOfContextMap).get();
        assertEquals(true, after == null || after.isEmpty());

        // Gives the worker a context of its own. The next call still sees only the caller's map,
        // and afterwards the worker's map is back as it was.
        worker.submit(() -> MDC.put("worker", "w")).get();
        assertEquals("r2/null", worker.submit(readContext()).get());
        assertEquals(Map.of("worker", "w"), worker.submit(MDC::getCopyOfContextMap).get());
    }

    @Test
    void listedExceptionsAreLoggedAtTraceOthersAtError() {
        Logger logger = mock(Logger.class);
        // IllegalStateException is the only type given to the handler.
        LogUncaughtExceptionHandler handler = new LogUncaughtExceptionHandler(logger, IllegalStateException.class);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("swallowed"));
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("reported"));

        // Checks the logger calls in order by method name: trace for the listed type, then error
        // for the other exception.
        assertEquals("[trace, error]", mockingDetails(logger).getInvocations().stream()
                .map(Invocation::getMethod).map(method -> method.getName()).toList().toString());
    }
}
