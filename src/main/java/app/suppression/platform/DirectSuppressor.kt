/*
 * Attaches suppressed exceptions by calling addSuppressed directly, without reflection.
 */
package app.suppression.platform

import app.suppression.ReflectiveSuppressor

class DirectSuppressor : ReflectiveSuppressor() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
