package app.suppression

import java.lang.reflect.Method

open class ReflectiveSuppressor {

    /** Attaches [exception] as a suppressed exception of [cause] through reflection, when available. */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no matching method was found this does nothing, so the suppressed exception is
        // silently dropped rather than throwing.
        AddSuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Holder for the reflective [Throwable.addSuppressed] method; null when unavailable.
     * Also looks up getSuppressed, whose result is not kept.
     */
    private object AddSuppressedMethodHolder {
        val addSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            var found: Method? = null
            for (method in methods) {
                // Only the first public method with that name whose mapped parameter types equal
                // Throwable is kept; later overloads are ignored.
                if (method.name == "addSuppressed" &&
                    method.parameterTypes.singleOrNull() == Throwable::class.java
                ) {
                    found = method
                    break
                }
            }
            addSuppressedMethod = found

            // This loop only stops at getSuppressed and keeps nothing, so it has no effect on
            // addSuppressedMethod.
            for (method in methods) {
                if (method.name == "getSuppressed") break
            }
        }
    }
}
