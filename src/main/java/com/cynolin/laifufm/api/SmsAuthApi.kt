/*
 * Wraps the user service's login and profile endpoints as suspend calls, each built from a URL
 * helper and a multipart or empty request handed to the inherited request method, with a TypeToken
 * naming the expected payload. SMS login sends a code and then verifies it for the same phone. The
 * mobilecertify flow fetches an encrypted key and a salt, decrypts them locally into a token, and
 * then verifies that token. Profile calls read and update the user and upload images, with bitmaps
 * first written to a fixed local file.
 */
package com.cynolin.laifufm.api

import android.graphics.Bitmap
import app.api.ApiHeader
import app.deviceid.BuglyReporter
import app.lifecycle.fragment.BitmapSaver
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SmsAuthApi : BaseApi() {
    /**
     * Joins baseUrl(), the version path, the given prefix and the receiver, so
     * "send".buildUrl("auth/sms/") yields baseUrl() + "/user/api/v1/auth/sms/send".
     */
    fun String.buildUrl(prefix: String): String {
        return baseUrl() + "/user/api/v1/" + prefix + this
    }

    override fun apiPrefix(): String = smsPath

    /**
     * Returns null on any failure, including input shorter than one IV or malformed hex, because
     * every exception is caught and printed.
     */
    fun decryptPayload(hexKey: String, appKey: String, salt: String): String? {
        try {
            val data = hexToBytes(hexKey)
            if (data.size < 16) return null

            // The first 16 bytes are the IV and the rest is ciphertext; for example, 48 hex chars
            // give 24 bytes, which split into a 16-byte IV and 8 cipher bytes.
            val iv = data.copyOfRange(0, 16)
            val encryptedData = data.copyOfRange(16, data.size)

            // Key derivation: salt + appKey -> SHA-256
            val rawKey = salt + appKey
            val md = MessageDigest.getInstance("SHA-256")
            // SHA-256 yields 32 bytes, so the key is always AES-256, whatever the lengths of salt
            // and appKey.
            val keyBytes = md.digest(rawKey.toByteArray(Charsets.UTF_8))

            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(iv)

            // CTR needs no padding, so the plaintext is exactly as long as the ciphertext.
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            val decryptedBytes = cipher.doFinal(encryptedData)
            return String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun hexToBytes(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // Each pair of hex chars becomes one byte; an odd length fails on the last substring,
            // and a non-hex char fails in toInt.
            data[i / 2] = ((s.substring(i, i + 2).toInt(16)).toByte())
            i += 2
        }
        return data
    }


    suspend fun sendSmsCode(phone: String): Any? {
        val url = "send".buildUrl(apiPrefix())
        return request(
            url, HttpMethod.Post,
            object : TypeToken<ApiResp<Unit>>() {},
            HttpRequestBuilder().apply {
                setMultipartBody("phone" to phone)
            },
            false
        )
    }


    /**
     * The cast throws if the response payload is not a UserInfo.
     */
    suspend fun verifySmsCode(phone: String, code: String): UserProfile.UserInfo {
        val url = "verify".buildUrl(apiPrefix())
        return request(
            url, HttpMethod.Post,
            object : TypeToken<ApiResp<UserProfile.UserInfo>>() {},
            HttpRequestBuilder().apply {
                setMultipartBody("phone" to phone, "code" to code)
            },
            false
        ) as UserProfile.UserInfo
    }

    suspend fun logout(): Any? {
        val url = "logout".buildUrl("users/")
        return request(
            url, HttpMethod.Post,
            object : TypeToken<ApiResp<String>>() {},
            HttpRequestBuilder(),
            false
        )
    }

    suspend fun deleteUser(): Any? {
        val url = "delete".buildUrl("users/")
        return request(
            url, HttpMethod.Post,
            object : TypeToken<ApiResp<String>>() {},
            HttpRequestBuilder(),
            false
        )
    }

    /**
     * The decrypted string is the returned token; if decryption returns null, the !! throws
     * instead of returning.
     */
    suspend fun getAliAccessToken(): String {
        BuglyReporter.logDiag("AuthApi/getAliAccessToken_start", "start")
        return (request(
            "getkey".buildUrl("auth/mobilecertify/"), HttpMethod.Get,
            object: TypeToken<ApiResp<JsonObject>>() {},
            HttpRequestBuilder(),
            false
        ) as JsonObject).let { data ->
            val key = data["key"].asString
            val salt = data["salt"].asString

            // The user agent serves as the second half of the key material, so it must match what
            // the server encrypted with.
            val appKey = ApiHeader.userAgent()
            decryptPayload(key, appKey, salt)!!.also {
                // Only the token length is logged, not its value.
                BuglyReporter.logDiag("AuthApi/getAliAccessToken_success", "tokenLen=${it.length}")
            }
        }
    }

    suspend fun verifyAliToken(token: String): Any? {
        return request(
            "verify".buildUrl("auth/mobilecertify/"), HttpMethod.Post,
            object : TypeToken<ApiResp<UserProfile.UserInfo>>() {},
            HttpRequestBuilder().apply {
                setMultipartBody("token" to token)
            },
            false
        )
    }

    suspend fun getUserInfo(): UserProfile.UserInfo {
        val info = request(
            "info".buildUrl("users/"), HttpMethod.Get,
            object : TypeToken<ApiResp<UserProfile.UserInfo>>() {},
            HttpRequestBuilder(),
            false
        ) as UserProfile.UserInfo
        // A null or blank server token counts as absent.
        val token = info.token
        if (token != null && !token.isBlank()) {
            return info
        }
        // No token from the server: keep the locally stored one
        info.token = UserProfile.token
        return info
    }

    suspend fun updateUser(avatar: String? = null, gender: UserProfile.UserInfo.Gender? = null): Any? {
        val url = "update".buildUrl("users/")
        return request(
            url, HttpMethod.Put,
            object : TypeToken<ApiResp<JsonElement>>() {},
            HttpRequestBuilder().apply {
                // Gender is sent as its enum ordinal, so reordering the Gender constants changes
                // the values the server receives.
                setMultipartBody(
                    "avatar" to avatar,
                    "gender" to gender?.ordinal
                )
            },
            false
        )
    }

    suspend fun updateAvatar(avatar: String) = updateUser(avatar = avatar)

    /**
     * The response must be a JSON object with a "url" string, which becomes the return value.
     */
    suspend fun uploadImage(file: File): String {
        val result = request(
            "upload/image".buildUrl("users/"), HttpMethod.Post,
            object : TypeToken<ApiResp<JsonObject>>() {},
            HttpRequestBuilder().apply {
                setBody(MultiPartFormDataContent(formData {
                    imagePart(file, this)
                }))
            },
            false
        ) as JsonObject
        return result["url"].asString
    }

    suspend fun uploadBitmap(bitmap: Bitmap): String {
        // Each upload writes to the same avatar path, replacing any file left by an earlier call.
        val file = LocalData.FilePaths.avatarFile
        BitmapSaver.save(bitmap, file)
        return uploadImage(file)
    }

    @JvmField
    val instance = this

    @JvmField
    val smsPath = "auth/sms/"

    private fun imagePart(file: File, formData: FormBuilder) {
        // Reads the whole file into memory before appending it as the "image" form part.
        val imageBytes = file.readBytes()
        val headers = HeadersBuilder()
        headers.append(HttpHeaders.ContentDisposition, "filename=" + file.name)
        formData.append("image", imageBytes, headers.build())
    }
}
