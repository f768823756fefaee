package async.continuation

/**
 * Context element that can wrap continuations.
 */

public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * The key under which the interceptor is stored in a context.
     */

    public companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    /**
     * Returns a wrapper for the [continuation].
     */
    public fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    /**
     * Releases a continuation that was wrapped by [interceptContinuation].
     */
    public fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        /* do nothing by default */
    }
}
