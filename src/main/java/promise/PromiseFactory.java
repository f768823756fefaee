package promise;

import java.util.concurrent.Future;

import task.Task;

/**
 * Starts a task and gives the promise of its result.
 */
final class PromiseFactory {

    private PromiseFactory() {
    }

    static <T> Promise<T> create(Task<? extends T> task) {
        Future<? extends T> result = PromiseBase.EXECUTOR.submit(task::call);
        // Only the timed get is exposed, so the task cannot be cancelled through the promise.
        return result::get;
    }
}
