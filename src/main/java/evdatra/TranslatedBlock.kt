/*
 * A Parcelable result block carried in the result page's intent. writeToParcel and CREATOR must
 * keep the same field order: text, translation, status, bounds, package. A change to one needs the
 * same change to the other.
 */
package evdatra

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

/**
 * One block of the result page: the source text, its translation, its status (1 translated, -1
 * failed), its place on the screen and, from accessibility, the package it came from.
 */
class TranslatedBlock(
    val originalText: String,
    var translatedText: String?,
    val status: Int,
    val bounds: Rect,
    val packageName: String?,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(originalText)
        dest.writeString(translatedText)
        dest.writeInt(status)
        // The Rect writes its four edges here, and Rect.CREATOR reads them back at the same
        // position.
        bounds.writeToParcel(dest, flags)
        dest.writeString(packageName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TranslatedBlock> {
            override fun createFromParcel(source: Parcel) = TranslatedBlock(
                source.readString() ?: "",
                source.readString(),
                source.readInt(),
                Rect.CREATOR.createFromParcel(source),
                source.readString(),
            )

            override fun newArray(size: Int) = arrayOfNulls<TranslatedBlock>(size)
        }
    }
}
