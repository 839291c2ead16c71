/*
 * Resolves app storage directories lazily on first use and then caches them. They are the external
 * cache and internal files roots, plus avatar and store subfolders created through
 * ensureDirectory.
 */
package app.ui

import app.lifecycle.fragment.application
import app.lifecycle.fragment.ensureDirectory
import java.io.File

/**
 * The !! throws on first access if the platform returns null, as it does when external storage is
 * unavailable.
 */
private val externalCacheDirLazy = lazy { application.externalCacheDir!! }
private val externalFilesDirLazy = lazy { application.getExternalFilesDir(null)!! }
private val internalFilesDirLazy = lazy { application.filesDir }
private val avatarDirLazy = lazy { File(getCacheDirectory(), "avatar").ensureDirectory() }
private val storeDirLazy = lazy { File(getFilesDirectory(), "store").ensureDirectory() }

fun getAvatarDirectory(): File = avatarDirLazy.value

fun getStoreDirectory(): File = storeDirLazy.value

fun getCacheDirectory(): File = externalCacheDirLazy.value

fun getFilesDirectory(): File = internalFilesDirLazy.value
