package app.dialog

import androidx.appcompat.app.AlertDialog

/** The app's alert dialogs: AlertDialog.Builder(context, themeRes). */
typealias AlertBuilder = AlertDialog.Builder
