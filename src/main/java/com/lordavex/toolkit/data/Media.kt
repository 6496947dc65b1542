/*
 * Carries one media item's path, name, MIME type, size, dimensions and duration, and writes them
 * to a Parcel field by field; the nested Creator reads the same seven values back in the same
 * order.
 */
package com.lordavex.toolkit.data

import android.os.Parcel
import android.os.Parcelable

data class Media(
    val path: String = "",
    val name: String = "",
    val mimeType: String = "",
    val size: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Long = 0
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel must read in exactly this order, because swapping two writes of the same
     * type would silently swap their values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeString(name)
        parcel.writeString(mimeType)
        parcel.writeLong(size)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeLong(duration)
    }

    companion object {
        /**
         * JvmField makes CREATOR a static Java field, which is where Android's Parcel machinery
         * looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Media> = Creator()
    }

    class Creator : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media = Media(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readLong()
        )

        override fun newArray(size: Int): Array<Media?> {
            return arrayOfNulls(size)
        }
    }
}
