/*
 * Static entry point that wraps a Task in a Promise via PromiseFactory.
 */
package promise;

import task.Task;

public final class Promises extends PromiseBase {
    public static <T> Promise<T> create(Task<? extends T> task) {
        return PromiseFactory.create(task);
    }
}
