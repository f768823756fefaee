/*
 * Carries one record that Gson fills from snake_case JSON keys and that Android can pass between
 * components as a Parcelable. writeToParcel and the CREATOR companion must stay in step: both
 * handle the seven strings in constructor order, then the selection flag.
 */
package rmg.droid.montecarlo.network.entity

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Item(
    @SerializedName("publicated_at") val publicatedDate: String,
    @SerializedName("strip_body") val stripBody: String,
    @SerializedName("picture_path") val picturePath: String,
    val name: String,
    @SerializedName("rss_picture_path") val rssPicturePath: String,
    val id: String,
    val body: String,
    var isSelected: Boolean = false
) : Parcelable {
    /**
     * Zero: no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(publicatedDate)
        out.writeString(stripBody)
        out.writeString(picturePath)
        out.writeString(name)
        out.writeString(rssPicturePath)
        out.writeString(id)
        out.writeString(body)
        // The flag is stored as an int; createFromParcel treats any nonzero value as true.
        out.writeInt(if (isSelected) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<Item> {
        override fun createFromParcel(parcel: Parcel): Item {
            // Reads in the write order; a null string in the parcel makes !! throw
            // NullPointerException.
            return Item(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Item?> {
            return arrayOfNulls(size)
        }
    }
}
