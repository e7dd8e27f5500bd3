/*
 * Holds one hours entry (a text value, a Type display style and a mutable selected flag) and lets
 * it travel in a Parcel. The fields are written and read back in the same order: value, type
 * ordinal, selected byte.
 */
package com.rennevan.boater.beans

import android.os.Parcel
import android.os.Parcelable

data class Hours(
    val value: String = "",
    val type: Type = Type.Greyed,
    var selected: Boolean = false
) : Parcelable {
    /**
     * A null string reads back as empty, and the type comes back through Type.valueOf(Int), so an
     * unknown ordinal becomes Greyed.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        Type.valueOf(parcel.readInt()),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeInt(type.ordinal)
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Hours> {
        override fun createFromParcel(parcel: Parcel): Hours {
            return Hours(parcel)
        }

        override fun newArray(size: Int): Array<Hours?> {
            return arrayOfNulls(size)
        }
    }

}
