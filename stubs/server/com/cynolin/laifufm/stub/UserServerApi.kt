/*
 * Stand-in of the app's servers (not the app's code): the user server's endpoints
 * (/user/api/v1/...: SMS login with a code it issues and logs, profile, image upload, logout,
 * account deletion; one-tap carrier login hands out the SDK key but refuses any token, as the SDK
 * stand-in never gives one),
 * the click log (/v1/clicklog, protobuf body: events are counted) and the share tracking
 * (/api/blessing_2026/api/v1/track: counted) of StubServer.
 */
package com.cynolin.laifufm.stub

import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

private const val USER = "/user/api/v1/"

/** The bytes of the multipart part named [name], or null. */
private fun multipartPart(c: Call, name: String): ByteArray? {
    val boundary = c.ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        ?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
    val text = String(c.raw, Charsets.ISO_8859_1)
    return text.split("--$boundary").firstOrNull { part ->
        part.substringBefore("\r\n\r\n").lines().any { it.startsWith("Content-Disposition", true) && Regex("name=\"?$name\"?(;|$)").containsMatchIn(it) }
    }?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
}

/** Number of top-level field-1 entries (ClickLogBody.list) in a protobuf message. */
private fun countProtoItems(b: ByteArray): Int {
    var i = 0
    var n = 0
    fun varint(): Long {
        var r = 0L
        var s = 0
        while (i < b.size) { val x = b[i++].toInt(); r = r or ((x and 0x7f).toLong() shl s); s += 7; if (x and 0x80 == 0) break }
        return r
    }
    while (i < b.size) {
        val key = varint()
        when ((key and 7).toInt()) {
            0 -> varint()
            1 -> i += 8
            2 -> { val len = varint().toInt(); if ((key shr 3) == 1L) n++; i += len }
            5 -> i += 4
            else -> return n
        }
    }
    return n
}

fun userServerRoutes(r: MutableMap<String, Handler>) {
    fun on(path: String, h: Handler) { r[USER + path] = h }

    on("auth/sms/send") { c -> with(c.state) {
        val phone = c.str("phone")?.trim() ?: ""
        if (!phone.matches(Regex("1\\d{10}"))) throw ApiError(400, "请输入正确的手机号")
        val code = "%04d".format(Random.nextInt(10_000))
        smsCodes[phone] = code
        log.add("sms $phone $code")
        println("[StubServer] SMS code for $phone: $code")
        null
    } }
    on("auth/sms/verify") { c -> with(c.state) {
        val phone = c.str("phone")?.trim() ?: ""
        if (smsCodes[phone] == null || smsCodes[phone] != c.str("code")?.trim()) throw ApiError(40001, "验证码错误")
        smsCodes.remove(phone)
        val u = users.values.firstOrNull { it.phone == phone } ?: UserRec(newId(), phone).also { users[it.id] = it }
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        userJson(u, token)
    } }
    // The number-auth SDK key, AES/CTR under SHA-256(salt + the caller's User-Agent), hex of iv + cipher text.
    on("auth/mobilecertify/getkey") { c ->
        val salt = UUID.randomUUID().toString().replace("-", "")
        val iv = Random.nextBytes(16)
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest((salt + (c.ex.requestHeaders.getFirst("User-Agent") ?: "")).toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }
        val data = iv + cipher.doFinal("stub-number-auth-sdk-info".toByteArray())
        c.state.log.add("getkey")
        mapOf("key" to data.joinToString("") { "%02x".format(it) }, "salt" to salt)
    }
    on("auth/mobilecertify/verify") { _ -> throw ApiError(40010, "本机号码一键登录不可用，请使用验证码登录") }
    on("users/info") { c -> c.state.userJson(c.user, c.token) }
    on("users/update") { c ->
        val u = c.user
        c.str("avatar")?.let { u.avatar = it }
        c.int("gender")?.takeIf { it in 0..2 }?.let { u.gender = it }
        u.updatedAt = System.currentTimeMillis()
        mapOf<String, Any>()
    }
    on("users/upload/image") { c -> with(c.state) {
        c.user
        val bytes = multipartPart(c, "image")?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "没有收到图片")
        val name = "${newId()}.${if (bytes[0] == 0x89.toByte()) "png" else "jpg"}"
        uploads[name] = bytes
        mapOf("url" to "$baseUrl/static/upload/$name")
    } }
    on("users/logout") { c -> c.user; c.state.tokens.remove(c.token); "ok" }
    on("users/delete") { c -> with(c.state) {
        val u = c.user
        tokens.values.removeAll { it == u.id }
        users.remove(u.id)
        programs.values.filter { it.ownerId == u.id }.forEach { it.deleted = true }
        hosts.values.removeAll { it.ownerId == u.id }
        "ok"
    } }

    r["/v1/clicklog"] = { c -> c.state.clickPosts++; c.state.clickLog.add(String(c.raw)); c.state.clickEvents += countProtoItems(c.raw); null }
    r["/api/blessing_2026/api/v1/track"] = { c ->
        c.state.shareTracks++
        c.state.log.add("track ${c.str("event")} uid=${c.str("uid")} fr=${c.str("fr")}")
        mapOf("count" to c.state.shareTracks)
    }
}
