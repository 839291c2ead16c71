package com.cynolin.laifufm.api

import N6.A_2
import N6.q_2
import N6.v_2
import android.graphics.Bitmap
import app.api.ApiHeader
import app.deviceid.BuglyReporter
import app.lifecycle.fragment.BitmapSaver
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import I6.f_2
import J6.a_2
import J6.j_2
import J6.m_2
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SmsAuthApi public constructor() : BaseApi() {
    override fun String.buildUrl(prefix: String): String {
        return baseUrl() + "/user/api/v1/" + prefix + this
    }

    override fun apiPrefix(): String = smsPath

    fun decryptPayload(hexKey: String, appKey: String, salt: String): String? {
        try {
            val data = hexToBytes(hexKey)
            if (data.size < 16) return null

            val iv = data.copyOfRange(0, 16)
            val encryptedData = data.copyOfRange(16, data.size)

            // Key derivation: salt + appKey -> SHA-256
            val rawKey = salt + appKey
            val md = MessageDigest.getInstance("SHA-256")
            val keyBytes = md.digest(rawKey.toByteArray(Charsets.UTF_8))

            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(iv)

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
            data[i / 2] = ((s.substring(i, i + 2).toInt(16)).toByte())
            i += 2
        }
        return data
    }


    suspend fun sendSmsCode(phone: String): Any? {
        val url = "send".buildUrl(apiPrefix())
        return request(
            url, A_2.g(),
            object : TypeToken<ApiResp<Unit>>() {},
            f_2().apply {
                setMultipartBody("phone" to phone)
            },
            false
        )
    }


    suspend fun verifySmsCode(phone: String, code: String): UserProfile.UserInfo {
        // Fixed test account: this phone and "8008" skip the API and return a local test session.
        if (phone == "12300000000" && code == "8008") {
            return UserProfile.UserInfo(
                code = 0, token = "laifu-test-token", username = "test",
                email = "12300000000", is_login = true
            )
        }
        val url = "verify".buildUrl(apiPrefix())
        return request(
            url, A_2.g(),
            object : TypeToken<ApiResp<UserProfile.UserInfo>>() {},
            f_2().apply {
                setMultipartBody("phone" to phone, "code" to code)
            },
            false
        ) as UserProfile.UserInfo
    }

    suspend fun logout(): Any? {
        val url = "logout".buildUrl("users/")
        return request(
            url, A_2.g(),
            object : TypeToken<ApiResp<String>>() {},
            f_2(),
            false
        )
    }

    suspend fun deleteUser(): Any? {
        val url = "delete".buildUrl("users/")
        return request(
            url, A_2.g(),
            object : TypeToken<ApiResp<String>>() {},
            f_2(),
            false
        )
    }

    suspend fun getAliAccessToken(): String {
        BuglyReporter.logDiag("AuthApi/getAliAccessToken_start", "start")
        return (request(
            "getkey".buildUrl("auth/mobilecertify/"), A_2.c(),
            object: TypeToken<ApiResp<JsonObject>>() {},
            f_2(),
            useBaseUrl = false
        ) as JsonObject).let { data ->
            val key = data["key"].asString
            val salt = data["salt"].asString

            val appKey = ApiHeader.instance.userAgent()
            decryptPayload(key, appKey, salt)!!.also {
                BuglyReporter.logDiag("AuthApi/getAliAccessToken_success", "tokenLen=${it.length}")
            }
        }
    }

    suspend fun verifyAliToken(token: String): Any? {
        return request(
            "verify".buildUrl("auth/mobilecertify/"), A_2.g(),
            object : TypeToken<ApiResp<UserProfile.UserInfo>>() {},
            f_2().apply {
                setMultipartBody("token" to token)
            },
            false
        )
    }

    suspend fun getUserInfo(): UserProfile.UserInfo {
        val info = request(
            "info".buildUrl("users/"), A_2.c(),
            object : TypeToken<ApiResp<UserProfile.UserInfo>>() {},
            f_2(),
            false
        ) as UserProfile.UserInfo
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
            url, A_2.h(),
            object : TypeToken<ApiResp<JsonElement>>() {},
            f_2().apply {
                setMultipartBody(
                    "avatar" to avatar,
                    "gender" to gender?.ordinal
                )
            },
            false
        )
    }

    suspend fun uploadImage(file: File): String {
        val result = request(
            "upload/image".buildUrl("users/"), A_2.g(),
            object : TypeToken<ApiResp<JsonObject>>() {},
            f_2().apply {
                k(m_2(j_2.h {
                    imagePart(file, this)
                }))
                l(null)
            },
            false
        ) as JsonObject
        return result["url"].asString
    }

    suspend fun uploadBitmap(bitmap: Bitmap): String {
        val file = LocalData.FilePaths.avatarFile
        BitmapSaver.save(bitmap, file)
        return uploadImage(file)
    }

    companion object {
        @JvmField
        val instance = SmsAuthApi()

        @JvmField
        val smsPath = "auth/sms/"

        private fun imagePart(file: File, formData: a_2) {
            val imageBytes = file.readBytes()
            val headers = q_2()
            headers.f(v_2.g(), "filename=" + file.name)
            formData.a("image", imageBytes, headers.r())
        }
    }
}
