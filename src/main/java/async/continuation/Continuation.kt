package async.continuation

/**
 * Receives the result of a suspended computation that produces a value of type `T`.
 */

public interface Continuation<in T> {
    /**
     * The context that belongs to this continuation.
     */

    public val context: CoroutineContext

    /**
     * Resumes execution, passing the given result.
     */
    public fun resumeWith(result: Any?): Unit
}
