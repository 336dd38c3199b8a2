/*
 * Parcelable holder for a category: a string type plus three Int values for name, description and
 * image drawable, so it can be passed between Android components.
 */
package money.funpay.client.model

import android.os.Parcel
import android.os.Parcelable

data class Category(
        var name: Int,
        var description: Int,
        var type: String,
        var imageDrawable: Int
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them: name, description, type, imageDrawable.
     * Changing one order without the other mixes up the values.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(name)
        writeInt(description)
        writeString(type)
        writeInt(imageDrawable)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {
            override fun createFromParcel(source: Parcel): Category = Category(source)
            override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)
        }
    }
}
