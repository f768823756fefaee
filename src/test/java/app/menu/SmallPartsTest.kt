/*
 * Covers several small helpers in one Robolectric class: a menu wrapper cache, a promise built on
 * a task, two suppressed-exception helpers, a digest updater, and an empty drawable.
 */
package app.menu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Menu
import androidx.appcompat.view.menu.MenuBuilder
import app.digest.NullDigestUpdater
import app.suppression.ReflectiveSuppressor
import app.suppression.platform.DirectSuppressor
import drawable.EmptyDrawable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import promise.Promises
import task.Task
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SmallPartsTest {

    @Test
    fun menuCacheGivesOneWrapperPerItemAndRemovesByGroupAndId() {
        val context = RuntimeEnvironment.getApplication()
        val menu = MenuBuilder(context)
        val cache = object : MenuWrapperCache<Menu>(context, menu) {}
        val a = menu.add(1, 10, 0, "a")
        val b = menu.add(2, 20, 0, "b")
        val c = menu.add(2, 30, 0, "c")
        val sub = menu.addSubMenu("s")
        val wrapped = listOf(a, b, c).map { cache.wrapMenuItem(it) }
        assertEquals(listOf("a", "b", "c"), wrapped.map { it.title })
        // Wrapping the same item again returns the cached wrapper.
        assertSame(wrapped[0], cache.wrapMenuItem(a))
        assertSame(cache.wrapSubMenu(sub), cache.wrapSubMenu(sub))

        // Removing group 2 drops only the wrappers for b and c, so a keeps its wrapper and b gets
        // a new one.
        cache.removeGroup(2)
        assertSame(wrapped[0], cache.wrapMenuItem(a))
        assertNotSame(wrapped[1], cache.wrapMenuItem(b))
        cache.removeItem(10)
        assertNotSame(wrapped[0], cache.wrapMenuItem(a))
    }

    @Test
    fun promiseGivesItsTasksResultOrFailure() {
        // The task's value, 6 × 7 = 42, comes back through get.
        assertEquals(42, Promises.create(Task { 6 * 7 }).get(5, TimeUnit.SECONDS))
        val failure = IOException("no")
        val thrown = assertThrows(ExecutionException::class.java) {
            Promises.create<Int>(Task { throw failure }).get(5, TimeUnit.SECONDS)
        }
        // The task's own exception arrives unwrapped, as the cause of the ExecutionException.
        assertSame(failure, thrown.cause)
    }

    @Test
    fun suppressorsDigestUpdaterAndEmptyDrawable() {
        for (suppressor in listOf(ReflectiveSuppressor(), DirectSuppressor())) {
            val cause = IllegalStateException()
            val extra = IOException()
            suppressor.addSuppressed(cause, extra)
            // Each suppressor leaves the extra exception as the only suppressed one on the cause.
            assertArrayEquals(arrayOf<Throwable>(extra), cause.suppressed)
        }

        val digest = MessageDigest.getInstance("SHA-256")
        NullDigestUpdater.getInstance().updateDiskCacheKey(digest)
        // The digest matches a digest of empty input, so the updater fed it no bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest.digest())

        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        EmptyDrawable().draw(Canvas(bitmap))
        // The pixel stays 0, so drawing left the new bitmap untouched.
        assertEquals(0, bitmap.getPixel(1, 1))
    }
}
