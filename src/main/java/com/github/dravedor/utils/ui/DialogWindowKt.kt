/*
 * Sizes an AlertDialog's window and gives every dialog the same transparent background drawable,
 * which is created lazily on first use.
 */
package com.github.dravedor.utils.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AlertDialog

val transparentDrawable by lazy { createTransparentDrawable() }

private fun createTransparentDrawable() = ColorDrawable(Color.TRANSPARENT)

/**
 * 设置对话框的大小
 * @param width 对话框宽度（可选）
 * @param height 对话框高度（可选）
 */
fun AlertDialog.setDialogSize(width: Int?, height: Int?) {
    window?.setBackgroundDrawable(transparentDrawable)
    window?.let {
        // A null width or height keeps the window's current attribute value; nothing happens when
        // the dialog has no window.
        val currentWidth = width ?: window!!.attributes.width
        val currentHeight = height ?: window!!.attributes.height
        it.setLayout(currentWidth, currentHeight)
    }
}
