/*
 * Fills in the fixed characters of a mask such as "##.##" while the user types, where '#' marks a
 * typed position. It skips deletions, and isRunning stops its own edits from re-entering, because
 * append and insert trigger afterTextChanged again.
 */
package app.competition

import android.text.Editable
import android.text.TextWatcher

class MaskTextWatcher(private val mask: String) : TextWatcher {
    private var isRunning = false
    private var isDeleting = false

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        // The text is being shortened when more characters are removed than added.
        isDeleting = count > after
        if (charSequence.length == mask.length) {
            isRunning = false
        }
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable) {
        if (isRunning || isDeleting) {
            return
        }
        isRunning = true
        var editableLength = editable.length
        if (editableLength > 0 && editableLength < mask.length) {
            // With the mask "##.##", typing "12" appends '.' to give "12.". If the text instead
            // reaches "123", the '.' is inserted before the last character to give "12.3".
            if (mask[editableLength] != '#') {
                editable.append(mask[editableLength])
            } else if (mask[editableLength - 1] != '#') {
                editable.insert(editableLength - 1, mask, editableLength - 1, editableLength)
            }
        }
        isRunning = false
    }

}
