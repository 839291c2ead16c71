/*
 * Carries one page's flag, background, title, subtitle and content lines through an Android
 * Parcel, writing and reading the fields by hand in a fixed order.
 */
package com.cynolin.laifufm.util

import android.os.Parcel
import android.os.Parcelable

class PageMeta1(
    val isFirst: Boolean = true,
    val bgUrl: String = "",
    val title: String = "",
    val subtitle: String = "",
    val content: List<String> = emptyList()
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in createFromParcel, because moving one field
     * misreads every field after it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isFirst) 1 else 0) // 布尔值写为 int
        dest.writeString(bgUrl)
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeStringList(content)
    }

    // CREATOR 是必须的，它指向一个实现 Parcelable.Creator 的对象
    companion object CREATOR : Parcelable.Creator<PageMeta1> {
        /**
         * Each !! throws on a null string, but the constructor's non-null types keep writeToParcel
         * from writing one.
         */
        override fun createFromParcel(parcel: Parcel): PageMeta1 {
            // 从 Parcel 中读取数据并创建一个 PageMeta1 对象
            return PageMeta1(
                isFirst = parcel.readInt() != 0, // Int to Boolean
                bgUrl = parcel.readString()!!,
                title = parcel.readString()!!,
                subtitle = parcel.readString()!!,
                content = parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<PageMeta1?> {
            return arrayOfNulls(size)
        }

    }

}
