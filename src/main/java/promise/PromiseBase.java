package promise;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the promise classes share: the threads that run the tasks.
 */
public class PromiseBase {
    /**
     * The pool is unbounded: a thread is made whenever none is idle, and idle threads end after a
     * minute.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}
