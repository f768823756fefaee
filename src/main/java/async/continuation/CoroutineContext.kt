package async.continuation

/**
 * Context whose elements are looked up by [Key].
 */

public interface CoroutineContext {
    /**
     * Returns the element with the given [key] from this context or `null`.
     */
    public operator fun <E : Element> get(key: Key<E>): E?

    /**
     * Key for the elements of [CoroutineContext]. [E] is a type of element with this key.
     */

    public interface Key<E : Element>

    /**
     * An element of the [CoroutineContext]. An element is a context by itself.
     */

    public interface Element : CoroutineContext

}
