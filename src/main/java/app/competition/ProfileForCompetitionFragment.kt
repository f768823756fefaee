/*
 * Collects a contest entry (name, email, masked phone, a caption and one photo) and submits it in
 * two network steps. A picked image is copied on a background thread into a temp file under the
 * app's external pictures directory, wrapped as a multipart part and previewed with Glide. Send
 * first checks the form, then uploads the photo, then passes the returned file id with the text
 * fields to submitProfile; the form is cleared only when that second call succeeds. The photoPart
 * field is the shared photo state: a pick sets it, remove and a successful send clear it, and
 * validation requires it. Network callbacks return early when the view is gone, since they can
 * arrive after the screen is left.
 */
package app.competition

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import viewmodel.CompetitionViewModel

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import com.bumptech.glide.Glide

import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.ItemFile

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

class ProfileForCompetitionFragment : Fragment() {

    companion object {
        fun newInstance() = ProfileForCompetitionFragment()
    }

    /**
     * Absolute path of the latest temp file, set by createImageFile and read by showPhotoPreview.
     */
    private lateinit var photoPath: String
    private var photoFile: File? = null
    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat(filePattern).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        photoPath = image.absolutePath
        return image
    }

    /**
     * Form field named "file" holding the copied image; null means no photo is attached.
     */
    private var photoPart : MultipartBody.Part? = null
    /**
     * Built on first use, which is the first valid send.
     */
    private val viewModel: CompetitionViewModel by lazy {
         CompetitionViewModel(activity!!.application)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_for_competition, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listener setup needs the inflated view, because setupListeners looks up every widget
        // through requireView.
        setupListeners()
    }

    private fun setupListeners(){
        requireView().findViewById<EditText>(R.id.name).setOnFocusChangeListener { view, hasFocus ->
            onNameFocusChanged(view, hasFocus)
        }

        requireView().findViewById<EditText>(R.id.email).setOnFocusChangeListener { view, hasFocus ->
            onEmailFocusChanged(view, hasFocus)
        }

        requireView().findViewById<EditText>(R.id.phone).addTextChangedListener(MaskTextWatcher(MASK))
        requireView().findViewById<EditText>(R.id.phone).inputType = InputType.TYPE_CLASS_PHONE
        requireView().findViewById<EditText>(R.id.phone).setOnFocusChangeListener { view, hasFocus ->
           onPhoneFocusChanged(view, hasFocus)
        }

        requireView().findViewById<TextView>(R.id.choosePhoto).setOnClickListener {
            onPickPhotoClick(it)
        }
        // The delete icon stays hidden until a photo preview is shown.
        requireView().findViewById<ImageView>(R.id.deletePhoto).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.deletePhoto).setOnClickListener {
            onRemovePhotoClick(it)
        }
        requireView().findViewById<TextView>(R.id.sendButton).setOnClickListener {
            onSendClick(it)
        }
    }

    private fun onNameFocusChanged(view: View, hasFocus: Boolean){
        if(hasFocus) {
            requireView().findViewById<TextView>(R.id.nameHint).visibility = View.VISIBLE
        }
        else{
            requireView().findViewById<TextView>(R.id.nameHint).visibility = View.GONE
        }
    }

    private fun onEmailFocusChanged(view: View, hasFocus: Boolean){
        if(hasFocus) {
            requireView().findViewById<TextView>(R.id.emailHint).visibility = View.VISIBLE
        }
        else{
            requireView().findViewById<TextView>(R.id.emailHint).visibility = View.GONE
        }
    }

    /**
     * Prefills the prefix only into an empty field, with the cursor at its end so typing continues
     * after it. Any existing text is left untouched, and losing focus does nothing.
     */
    private fun onPhoneFocusChanged(view : View, hasFocus: Boolean){
        if(hasFocus) {
            val phone: EditText = requireView().findViewById<EditText>(R.id.phone)
            if(phone.text.toString().isEmpty()){
                phone.setText(PHONE_PREFIX)
                phone.setSelection(phone.text.toString().length)
            }
        }
    }

    private fun onPickPhotoClick(view: View){
        openImagePicker()
    }

    /**
     * Only the preview and photoPart are dropped; the temp file stays on disk and photoPath keeps
     * its value.
     */
    private fun onRemovePhotoClick(view: View){
        requireView().findViewById<ImageView>(R.id.photo).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.deletePhoto).visibility = View.INVISIBLE
        photoPart = null
    }

    /**
     * A valid form starts the upload and shows the progress overlay, and sendForm follows once the
     * upload succeeds. An invalid form gets one alert that appends a label for each failing check,
     * in the same order that isFormValid tests them.
     */
    private fun onSendClick(view: View){
        if(isFormValid()) {
            uploadPhoto()
            requireView().findViewById<ConstraintLayout>(R.id.progress).visibility = View.VISIBLE
        } else{
            var message = "Проверьте правильность заполнения полей "
            if(requireView().findViewById<EditText>(R.id.name).text.isEmpty()){
                message += "Ваше имя "
            }
            if(!isValidEmail(requireView().findViewById<EditText>(R.id.email).text.toString())){
                message += "email "
            }
            if(!isValidPhone(requireView().findViewById<EditText>(R.id.phone).text.toString())){
                message += "Номер телефона "
            }
            if(requireView().findViewById<EditText>(R.id.coment).text.isEmpty()){
                message += "Текст к фото "
            }
            if(photoPart == null) {
                message += "Файл с фото"
            }
            showAlert("Внимание!", message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Cancelling the picker gives a result other than OK, so the current photo stays
        // unchanged.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The Handler is created on the calling UI thread, so the posted preview runs there.
            // The file copy itself runs on a new thread to keep disk and content I/O off the UI
            // thread.
            val handler = Handler()
            val runnable = Runnable {
                if (resultData != null) {
                    // If the file cannot be created, or the picked image cannot be read, the pick
                    // is dropped: the form keeps its earlier photo and no preview is posted.
                    photoFile = try {
                        createImageFile()
                    } catch (e: IOException) {
                        return@Runnable
                    }
                    resultData.data?.also { uri ->
                        try {
                            val input: InputStream? = activity!!.contentResolver.openInputStream(uri)
                            if (input != null) {
                                copyStreamToFile(input, photoFile!!.path)
                            }
                        } catch (e: Exception) {
                            return@Runnable
                        }
                        // The part is built from the copied file, not from the picked URI, so the
                        // upload reads a local file.
                        photoPart = MultipartBody.Part.createFormData("file", photoFile!!.name,
                            RequestBody.create(MediaType.parse("image/*"), photoFile));
                    }
                }
                handler.post {
                    // The user may have left the screen during the copy.
                    if (view != null) showPhotoPreview()
                }
            }
            Thread(runnable).start()
        }
    }

    @Throws(FileNotFoundException::class)
    private fun copyStreamToFile(inputStream: InputStream, file: String) {
        // Both streams are closed by use even if the copy throws; FileOutputStream creates or
        // overwrites the target file.
        inputStream.use { input ->
            FileOutputStream(File(file)).use { output ->
                input.copyTo(output)
            }
        }
    }


    /**
     * The preview shows the copy made in photoPath, so it matches exactly what will be uploaded.
     */
    private fun showPhotoPreview(){
        requireView().findViewById<ImageView>(R.id.deletePhoto).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.photo).visibility = View.VISIBLE
        Glide
            .with(activity)
            .load(photoPath)
            .into(requireView().findViewById<ImageView>(R.id.photo));
    }

    private fun isValidEmail(s: String): Boolean{
        // Only the presence of "@" is checked, so a value such as "a@" passes.
        return (s.isNotEmpty() && s.indexOf("@") != -1)
    }

    // 16 is the length of a fully entered masked number
    private fun isValidPhone(s: String): Boolean{
        // Only the length is tested, not whether the characters are digits.
        return s.isNotEmpty() && s.length == 16
    }

    /**
     * Runs the same checks whose failures onSendClick spells out in its alert, so both places must
     * change together.
     */
    private fun isFormValid(): Boolean{
        return (requireView().findViewById<EditText>(R.id.name).text.isNotEmpty() && isValidEmail(requireView().findViewById<EditText>(R.id.email).text.toString() )
                && isValidPhone(requireView().findViewById<EditText>(R.id.phone).text.toString())
                && requireView().findViewById<EditText>(R.id.coment).text.isNotEmpty()
                && photoPart!= null)
    }

    /**
     * The code that onActivityResult matches to recognize the picker's result.
     */
    private val READ_REQUEST_CODE = 123
    private fun openImagePicker(){
        // OPENABLE limits the picker to documents that can be opened as a stream, which
        // contentResolver.openInputStream needs.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * Counting its characters gives 1+1+1+3+1+3+1+2+1+2 = 16, the length that isValidPhone
     * requires.
     */
    private val MASK = "+7(###)###-##-##"

    private fun uploadPhoto(){
        // The non-null assertion relies on onSendClick calling this only after isFormValid has
        // confirmed photoPart is set.
        viewModel.uploadImage(photoPart!!).enqueue(object: Callback<ItemFile>{
            override fun onResponse(call: Call<ItemFile>, response: Response<ItemFile>) {
                // The user may have left the screen during the upload.
                view ?: return
                val itemFile = response.body()
                if(itemFile != null){
                    // The upload's returned id is what ties the photo to the profile that sendForm
                    // submits.
                    sendForm(itemFile.id)
                } else {
                    // An error status has no body; it fails as a lost connection does.
                    onFailure(call, HttpException(response))
                }
            }
            override fun onFailure(call: Call<ItemFile>, t: Throwable) {
                view ?: return
                requireView().findViewById<ConstraintLayout>(R.id.progress).visibility = View.GONE
                showAlert(getString(R.string.title_error_send_file), getString(R.string.message_error_send_file))
            }

        })
    }

    private fun sendForm(photoId: String){
        // Arguments go in the order comment, email, name, phone, photo id. The phone is sent as
        // digits only, so "+7(912)345-67-89" becomes "79123456789".
        viewModel.submitProfile(
            requireView().findViewById<EditText>(R.id.coment).text.toString(),
            requireView().findViewById<EditText>(R.id.email).text.toString(),
            requireView().findViewById<EditText>(R.id.name).text.toString(),
            stripNonDigits(requireView().findViewById<EditText>(R.id.phone).text.toString()),
            photoId).enqueue(object: Callback<Any>{
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                view ?: return
                // A rejected entry keeps the form and shows the error dialog.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                requireView().findViewById<ConstraintLayout>(R.id.progress).visibility = View.GONE
                // Clearing the part means the next entry must pick a new photo before it can pass
                // validation.
                photoPart = null
                requireView().findViewById<EditText>(R.id.coment).setText("")
                requireView().findViewById<EditText>(R.id.name).setText("")
                requireView().findViewById<EditText>(R.id.email).setText("")
                requireView().findViewById<EditText>(R.id.phone).setText("")
                requireView().findViewById<ImageView>(R.id.deletePhoto).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.photo).visibility = View.INVISIBLE
                showAlert("Данные успешно отправлены", "Спасибо за участие в конкурсе")
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                view ?: return
                requireView().findViewById<ConstraintLayout>(R.id.progress).visibility = View.GONE
                // For an HTTP error raised in onResponse, this message comes from the
                // HttpException built from that response.
                showAlert("Ошибка при отправке данных", t.message.toString())
            }

        })
    }

    /**
     * The timestamp format used in temp image file names.
     */
    private val filePattern = "yyyyMMdd_HHmmss"
    /**
     * Matches the start of MASK, so the prefill and the mask agree.
     */
    private val PHONE_PREFIX = "+7"

    private fun stripNonDigits(value: String): String {
        return value.replace("\\D+".toRegex(), "")
    }

    private fun showAlert(title: String, message: String){
        // Because the dialog is not cancelable, only the Ok button closes it.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Ok"){dialog, which ->
                dismissDialog(dialog, which)
            }.create().show()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int){
        dialog.dismiss()
    }
}
