package task;

/**
 * A piece of work whose result a promise gives.
 */
public interface Task<T> {
    /**
     * May throw. The exception is the task's failure in place of a result.
     */
    T call() throws Exception;
}
