package promise;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The result of a task that runs in the background.
 */
public interface Promise<T> {
    /**
     * Waits for the task's result; a failure of the task is the cause of the ExecutionException.
     */
    T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
