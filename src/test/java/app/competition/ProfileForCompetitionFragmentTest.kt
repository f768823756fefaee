/*
 * Robolectric tests of the competition entry form: the phone mask, the validation dialog, and the
 * send flow. Sending first uploads the picked photo, then posts the form with the file id the
 * upload returns. Each test hosts a new fragment in a new activity, with the API property pointing
 * at a mock server. The server answers with its queued responses in request order. Helpers fill
 * the fields, pass a photo back through the document picker's result, and wait for a new alert.
 */
package app.competition

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.ui.activity.waitFor
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProfileForCompetitionFragmentTest {
    private val server = MockWebServer()
    private lateinit var activity: AppCompatActivity
    private lateinit var view: View

    @Before
    fun setUp() {
        server.start()
        // Set after start, since server.url needs the bound port.
        System.setProperty("api.url", server.url("/api/").toString())
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ProfileForCompetitionFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        view = fragment.requireView()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("api.url")
    }

    private fun field(id: Int) = view.findViewById<EditText>(id)!!

    /**
     * Appends one character at a time, so text watchers see each keystroke the way they would
     * during typing.
     */
    private fun type(id: Int, text: String) = text.forEach { field(id).text.append(it) }

    private fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    private fun fillAndPickPhoto() {
        field(R.id.name).setText("Ann")
        field(R.id.email).setText("ann@example.org")
        // The phone field gets focus first, because focus is what inserts the "+7(" prefix.
        field(R.id.phone).requestFocus()
        type(R.id.phone, "9123456789")
        field(R.id.coment).setText("My photo")
        pick(ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // The delete button becoming visible marks the photo as loaded.
        waitFor(5000) { view.findViewById<View>(R.id.deletePhoto)!!.visibility == View.VISIBLE }
    }

    private fun pick(photo: InputStream) {
        val uri = Uri.parse("content://media/photo/1")
        // Registers the stream under a content URI, so the resolver returns it when the fragment
        // opens the picked photo.
        shadowOf(activity.contentResolver).registerInputStream(uri, photo)
        view.findViewById<View>(R.id.choosePhoto)!!.performClick()
        // Tapping "choose photo" starts an open-document request for a result. The test answers it
        // with the URI.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun send(): ShadowAlertDialog {
        // Remembers the current alert and waits for a different one, so a dialog left from an
        // earlier step doesn't count.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        view.findViewById<View>(R.id.sendButton)!!.performClick()
        waitFor(5000) { ShadowAlertDialog.getLatestAlertDialog() !== shown }
        return alert()
    }

    @Test
    fun phoneMaskFillsPrefixAndSeparatorsOnTypingButNotOnDeleting() {
        val phone = field(R.id.phone)
        phone.requestFocus()
        assertEquals("+7(", phone.text.toString())
        type(R.id.phone, "9123456789")
        // Ten digits fill the mask: the prefix, then the brackets and dashes around 912, 345, 67
        // and 89.
        assertEquals("+7(912)345-67-89", phone.text.toString())
        // Removing four characters (9, 8, the dash, 7) leaves "+7(912)345-6"; deleting adds no
        // separators back.
        repeat(4) { phone.text.delete(phone.length() - 1, phone.length()) }
        assertEquals("+7(912)345-6", phone.text.toString())
        repeat(2) { phone.text.delete(phone.length() - 1, phone.length()) }
        assertEquals("+7(912)345", phone.text.toString())
        // Typing after "345" adds the dash back before the 6.
        type(R.id.phone, "6")
        assertEquals("+7(912)345-6", phone.text.toString())
    }

    @Test
    fun validationDialogListsEveryBadField() {
        view.findViewById<View>(R.id.sendButton)!!.performClick()
        // An empty form names every field in the dialog message.
        assertEquals("Проверьте правильность заполнения полей Ваше имя email Номер телефона Текст к фото Файл с фото",
            alert().message)

        field(R.id.name).setText("Ann")
        field(R.id.email).setText("ann.example.org")
        field(R.id.phone).setText("+7(912)345-67-8")
        field(R.id.coment).setText("My photo")
        view.findViewById<View>(R.id.sendButton)!!.performClick()
        // The name and comment pass. The email lacks an @, the phone is one digit short, and no
        // photo is picked.
        assertEquals("Проверьте правильность заполнения полей email Номер телефона Файл с фото", alert().message)
        // An invalid form sends nothing.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun fullEntryUploadsThePhotoSendsTheFormAndClearsIt() {
        // Queued in order: the upload answers with file id 42, then the form is accepted.
        server.enqueue(MockResponse().setBody("""{"id": "42", "path": "/files/42.jpg"}"""))
        server.enqueue(MockResponse().setBody("{}"))
        fillAndPickPhoto()
        view.findViewById<View>(R.id.sendButton)!!.performClick()
        waitFor(5000) { ShadowAlertDialog.getLatestAlertDialog() != null }

        assertEquals("Данные успешно отправлены", alert().title)
        // The first request is the multipart upload, with a file part whose name starts with
        // JPEG_.
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8().contains("name=\"file\"; filename=\"JPEG_"))
        val entry = server.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8()
        // The second request carries the phone as digits only and the picture id taken from the
        // upload's answer.
        assertTrue(entry, entry.contains("\"phone\":\"79123456789\"") && entry.contains("\"picture_id\":\"42\""))
        // After success the text fields are empty and the photo is hidden.
        assertEquals("", field(R.id.name).text.toString() + field(R.id.email).text + field(R.id.coment).text)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.photo)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress)!!.visibility)
    }

    @Test
    fun failedUploadOrRejectedEntryShowsItsDialogAndKeepsTheForm() {
        // The connection drops before any response, so the upload fails at network level.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        fillAndPickPhoto()
        view.findViewById<View>(R.id.sendButton)!!.performClick()
        waitFor(5000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(activity.getString(R.string.title_error_send_file), alert().title)
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress)!!.visibility)
        // Only the upload reached the server; the form is never posted after a failed upload.
        assertEquals(1, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(500))
        // An upload answered with status 500 shows the same file error dialog.
        assertEquals(activity.getString(R.string.title_error_send_file), send().title)
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress)!!.visibility)

        server.enqueue(MockResponse().setBody("""{"id": "42", "path": "/files/42.jpg"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        // The upload succeeds but the form gets a 500, which shows a different title. The form and
        // the photo are kept.
        assertEquals("Ошибка при отправке данных", send().title)
        assertEquals("Ann", field(R.id.name).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.photo)!!.visibility)
    }

    @Test
    fun anUnreadablePhotoOrLeavingDuringTheUploadCrashesNothing() {
        val uncaught = mutableListOf<Throwable>()
        // Collects uncaught exceptions from any thread while the unreadable photo is handled.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            pick(object : InputStream() { override fun read(): Int = throw IOException("unreadable") })
            val end = System.currentTimeMillis() + 500
            waitFor { System.currentTimeMillis() > end }
            assertEquals(listOf<Throwable>(), uncaught)
            // After the failed read the photo stays hidden.
            assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.photo)!!.visibility)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }

        // A 300 ms delay keeps the upload pending while the fragment is removed.
        server.enqueue(MockResponse().setBody("""{"id": "42", "path": "/files/42.jpg"}""").setBodyDelay(300, TimeUnit.MILLISECONDS))
        fillAndPickPhoto()
        view.findViewById<View>(R.id.sendButton)!!.performClick()
        activity.supportFragmentManager.beginTransaction().remove(activity.supportFragmentManager.fragments[0]).commitNow()
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        // Only the upload reached the server; the form was never posted after the fragment left.
        assertEquals(1, server.requestCount)
    }
}
