/*
 * Stand-in of the app's servers (not the app's code): the in-memory state of StubServer, seeded
 * from its own small catalogue (channels, albums, programs, official and market hosts), the users
 * and what they saved, and the static files it serves itself (generated WAV tones, subtitle JSON
 * as the app's subtitle parser reads it, one-colour PNG images, uploaded images).
 */
package com.cynolin.laifufm.stub

import com.google.gson.GsonBuilder
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

class HostRec(
    val id: Long, var name: String, var headUrl: String, var personality: String, val type: Int,
    val ownerId: Long? = null, var voiceUrl: String? = null, var voiceId: Int? = null, var voiceNote: String? = null,
    var gender: Int = 0, var tag: String = "",
)

class AlbumRec(
    val id: Long, var name: String, var intro: String, val channelId: Int, val ownerId: Long? = null,
    var cover: String = "", var updateTime: Long = System.currentTimeMillis(), var playCount: Int = 0,
    var subscribeCount: Int = 0,
)

class ProgramRec(
    val id: Long, var name: String, val albumId: Long, val tags: List<String>, val shownotes: String,
    val seconds: Int, val hostIds: List<Long>, val ownerId: Long? = null, var isPublic: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(), var deleted: Boolean = false, val en: Boolean = false,
)

class UserRec(val id: Long, val phone: String) {
    var nickname = "听友${phone.takeLast(4)}"
    var avatar = ""
    var gender = 0
    var birthday = ""
    var guideFinished = false
    var mute = false
    var playSpeed = 1f
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    val subscriptions = LinkedHashMap<Long, Long>()      // album id -> time, oldest first
    val collects = LinkedHashMap<Long, Long>()           // program id -> time
    val history = LinkedHashMap<Long, Long>()            // program id -> position ms, last listened last
    val laterPlay = LinkedHashSet<Long>()
    val selectedHosts = mutableListOf<Pair<Long, Int>>()
    val tipsReported = HashMap<String, Int>()
    val onboarding = HashMap<Int, List<String>>()
    val creates = LinkedHashMap<String, Long>()          // create id -> program id
    val unpolled = mutableListOf<Long>()                 // created programs not polled yet
    val invites = LinkedHashMap<Long, Long>()            // invite id -> host id
    var hostGuideHidden = false
    var ownAlbumId: Long? = null
    var seenStats = 0 to 0                              // play and subscribe counts last shown
    var coffeePos = listOf<Map<String, Any?>>()
    var coffeeNeg = listOf<Map<String, Any?>>()
    var coffeeDurationIdx: Int? = null
    val reports = mutableListOf<Pair<Long, List<Int>>>()
}

class StubState {
    var baseUrl = "http://127.0.0.1"
    private var nextId = 100_000L
    fun newId() = ++nextId

    val channels = linkedMapOf(0 to "推荐", 1 to "科技", 2 to "生活", 3 to "故事")
    var scrollStyle: String? = null                      // channel/list scroll_style ("vertical" shows the scroll hint)
    val hosts = LinkedHashMap<Long, HostRec>()
    val albums = LinkedHashMap<Long, AlbumRec>()
    val programs = LinkedHashMap<Long, ProgramRec>()
    /** English versions of Chinese programs, made on first ask and kept out of every list: original id -> version. */
    val translations = HashMap<Long, ProgramRec>()
    val users = LinkedHashMap<Long, UserRec>()
    val tokens = HashMap<String, Long>()
    val smsCodes = HashMap<String, String>()
    val uploads = HashMap<String, ByteArray>()
    val hostShares = HashMap<String, Long>()             // share uuid -> host id
    val deviceReports = mutableListOf<String>()
    var clickEvents = 0
    var clickPosts = 0
    var shareTracks = 0
    val clickLog = mutableListOf<String>()               // click-log bodies as text (their strings readable)
    var latestVersion = "1.0.0"                          // what appinfo/get and channel/list's update prompt offer
    var updateForced = false                             // channel/list: an update is forced (type 0), else soft (type 1)
    var grayBuckets = listOf<Int>()                      // uid last digits in the gray release (config report_nums)
    val log = mutableListOf<String>()

    init {
        listOf(
            HostRec(1, "小来", "", "温和、爱讲故事的主持人", TYPE_OFFICIAL, gender = 2, tag = "官方"),
            HostRec(2, "阿福", "", "幽默的科技迷", TYPE_OFFICIAL, gender = 1, tag = "官方"),
            HostRec(3, "Nova", "", "English speaking co-host", TYPE_OFFICIAL, gender = 2, tag = "官方"),
            HostRec(11, "老周", "", "爱聊城市与历史", TYPE_MARKET, gender = 1, tag = "热门"),
            HostRec(12, "星星", "", "睡前故事讲述人", TYPE_MARKET, gender = 2, tag = "热门"),
        ).forEach { hosts[it.id] = it.also { h -> h.headUrl = img("host-${h.id}") } }
        val seed = listOf(
            Triple(AlbumRec(101, "科技早知道", "每天十分钟，聊聊科技新闻", 1), listOf(1L, 2L), listOf("人工智能", "芯片", "太空")),
            Triple(AlbumRec(102, "城市漫步", "走进一座城市的街巷与味道", 2), listOf(1L, 11L), listOf("咖啡", "老街", "市集")),
            Triple(AlbumRec(103, "睡前故事", "温柔的声音陪你入睡", 3), listOf(12L), listOf("月亮", "森林", "小船")),
            Triple(AlbumRec(104, "English Corner", "Short talks in easy English", 1), listOf(3L, 2L), listOf("Travel", "Music", "Food")),
            Triple(AlbumRec(1000, "科技早咖啡", "按你的口味定制的科技早报", 1), listOf(2L), listOf("今日要闻")),
        )
        val now = System.currentTimeMillis()
        var pid = 2000L
        seed.forEachIndexed { ai, (album, hostIds, topics) ->
            album.cover = img("album-${album.id}")
            album.playCount = 100 * (ai + 1)
            album.subscribeCount = 10 * (ai + 1)
            albums[album.id] = album
            topics.forEachIndexed { i, topic ->
                val en = album.id == 104L
                val name = if (en) "$topic talk" else "${album.name}：$topic"
                val notes = if (en) "A short talk about $topic." else "本期聊聊「$topic」。"
                val p = ProgramRec(++pid, name, album.id, listOf(channels[album.channelId]!!, topic), notes,
                    4 + (pid % 4).toInt(), hostIds, createdAt = now - (ai * 3 + i) * 3_600_000L, en = en)
                programs[p.id] = p
            }
            album.updateTime = programs.values.filter { it.albumId == album.id }.maxOf { it.createdAt }
        }
    }

    /** Image URLs are kept relative (the port is known only after start()); abs() completes them. */
    fun img(name: String) = "/static/img/$name.png"

    fun abs(url: String?) = if (url != null && url.startsWith("/static/")) baseUrl + url else url ?: ""

    fun userByToken(token: String?): UserRec? = token?.let { tokens[it] }?.let { users[it] }

    fun visibleTo(p: ProgramRec, u: UserRec?) = !p.deleted && (p.isPublic || (u != null && p.ownerId == u.id))

    fun publicFeed(channelId: Int?): List<ProgramRec> = programs.values
        .filter { !it.deleted && it.isPublic && it.ownerId == null }
        .filter { channelId == null || channelId == 0 || albums[it.albumId]?.channelId == channelId }

    fun albumPrograms(albumId: Long, u: UserRec?) = programs.values.filter { it.albumId == albumId && visibleTo(it, u) }

    // ----- JSON as the app's classes read it (snake_case names) -----

    fun hostInPlay(h: HostRec) = mapOf("host_id" to h.id, "host_type" to h.type, "head_url" to abs(h.headUrl), "host_name" to h.name)

    fun programJson(p: ProgramRec, u: UserRec?): Map<String, Any?> {
        val album = albums[p.albumId]
        val speakers = p.hostIds.mapNotNull { hosts[it] }
        val audio = "$baseUrl/static/audio/${p.id}.wav"
        return linkedMapOf(
            "program_id" to p.id, "program_name" to p.name, "tags" to p.tags,
            "album_id" to p.albumId, "album_name" to (album?.name ?: ""),
            "album_cover" to abs(album?.cover), "album_cover_thumbnail" to abs(album?.cover),
            "shownotes" to p.shownotes, "program_notes" to p.shownotes, "render_shownotes" to true,
            "is_like" to false, "is_collect" to (u?.collects?.containsKey(p.id) == true),
            "is_program_deleted" to p.deleted, "is_talvi_nix" to (u?.laterPlay?.contains(p.id) == true),
            "program_time_length" to p.seconds * 1000L, "program_current_time" to (u?.history?.get(p.id) ?: 0L),
            "speaker_data_map" to speakers.associate { it.id.toString() to hostInPlay(it) },
            "program_audios" to listOf(mapOf("hls_url" to "", "url" to audio, "duration" to p.seconds * 1000,
                "speakers" to p.hostIds, "deepdive_id" to null)),
            "sources" to listOf(sentences(p).map {
                mapOf("start_time" to it["start"], "speaker_id" to it["speaker_id"], "text_cn" to it["text_cn"],
                    "text_en" to it["text_en"], "speaker_name" to it["speaker_name"])
            }),
            "update_time" to p.createdAt, "show_time_in_feed" to true,
            "content_id" to "c${p.id}", "content_id_cn" to (if (p.en) original(p)?.let { "c${it.id}" } else "c${p.id}"),
            "content_id_en" to (if (p.en) "c${p.id}" else "c${p.id}-en"), "is_en_program" to p.en,
            "app_cache" to 0, "display_mode" to 0, "refers" to emptyList<Any>(),
            "subtitle_url" to "$baseUrl/static/subtitle/${p.id}.json",
            "splited_subtitle_url" to "$baseUrl/static/subtitle/${p.id}-split.json",
            "opening_duration" to 0, "is_personal_tech_mc_configurable" to (p.albumId == 1000L),
            "is_public" to p.isPublic, "is_own_program" to (u != null && p.ownerId == u.id),
            "is_visibility_configurable" to (u != null && p.ownerId == u.id), "is_streaming" to false,
        )
    }

    /** The English version of Chinese program [p] ("c<id>-en"): a plain stand-in for a translation, the same talk under an English mark. */
    fun translation(p: ProgramRec) = translations.getOrPut(p.id) {
        ProgramRec(newId(), "[EN] ${p.name}", p.albumId, p.tags, p.shownotes, p.seconds, p.hostIds, en = true)
    }

    private fun original(p: ProgramRec) = translations.entries.firstOrNull { it.value === p }?.let { programs[it.key] }

    fun program(id: Long?) = programs[id] ?: translations.values.firstOrNull { it.id == id }

    fun albumJson(a: AlbumRec, u: UserRec?, list: List<ProgramRec> = emptyList()) = linkedMapOf(
        "album_id" to a.id, "album_name" to a.name, "album_intro" to a.intro,
        "album_cover" to abs(a.cover), "album_cover_thumbnail" to abs(a.cover),
        "is_subscribe" to (u?.subscriptions?.containsKey(a.id) == true),
        "subscribe_time" to (u?.subscriptions?.get(a.id) ?: 0L), "update_time" to a.updateTime,
        "list" to list.map { programJson(it, u) },
        "hosts" to albumPrograms(a.id, u).flatMap { it.hostIds }.distinct().mapNotNull { hosts[it] }.map(::hostInPlay),
        "creator" to (a.ownerId?.let { users[it] }?.let { listOf(mapOf("host_id" to it.id, "host_type" to 0,
            "head_url" to abs(it.avatar), "host_name" to it.nickname)) } ?: emptyList()),
        "has_update" to (u?.subscriptions?.get(a.id)?.let { it < a.updateTime } ?: false),
        "play_count" to a.playCount, "last_play_count" to a.playCount,
        "subscribe_count" to a.subscribeCount, "last_subscribe_count" to a.subscribeCount,
        "type" to (if (u != null && a.ownerId == u.id) 1 else 0),
    )

    fun hostJson(h: HostRec, u: UserRec?) = linkedMapOf(
        "host_id" to h.id, "name" to h.name, "head_url" to abs(h.headUrl),
        "greeting_audio" to "$baseUrl/static/audio/host-${h.id}.wav", "tag" to h.tag,
        "status" to (if (h.name.isNotBlank() && h.headUrl.isNotBlank()) 1 else 0), // the required fields of page 3
        "gender" to h.gender, "personality" to h.personality,
        "editable" to (u != null && h.ownerId == u.id), "shareable" to (u != null && h.ownerId == u.id),
        "deleteable" to (u != null && h.ownerId == u.id),
        "creator" to h.ownerId?.let { users[it] }?.let { mapOf("id" to it.id, "name" to it.nickname) },
    )

    fun hostEditJson(h: HostRec) = linkedMapOf(
        "host_id" to h.id, "name" to h.name, "head_url" to abs(h.headUrl), "personality" to h.personality,
        "voice" to mapOf("voice_url" to h.voiceUrl, "voice_id" to h.voiceId, "voice_note" to h.voiceNote),
    )

    fun userJson(u: UserRec, token: String?) = linkedMapOf(
        "user_id" to u.id, "token" to token, "nickname" to u.nickname, "phone" to u.phone,
        "avatar" to abs(u.avatar), "gender" to u.gender, "birthday" to u.birthday, "status" to 0,
        "guide_finished" to u.guideFinished, "invite" to true,
        "created_at" to u.createdAt.toString(), "updated_at" to u.updatedAt.toString(),
    )

    fun shareJson(title: String, desc: String, image: String, path: String) = linkedMapOf(
        "title" to title, "description" to desc, "image_url" to abs(image), "image_thumbnail_url" to abs(image),
        "share_url" to "$baseUrl/static/share/$path", "share_image_url" to abs(image),
    )

    // ----- static files -----

    /** The subtitle sentences of a program: one per line of its text, spread over its length. */
    fun sentences(p: ProgramRec, split: Boolean = false): List<Map<String, Any?>> {
        val speakers = p.hostIds.mapNotNull { hosts[it] }.ifEmpty { hosts.values.take(1) }
        val lines = listOf(p.name, p.shownotes, if (p.en) "Thanks for listening." else "感谢收听，我们下期再见。")
            .flatMap { if (split) it.split('，', '。', ',', '.', '：').filter(String::isNotBlank) else listOf(it) }
        val step = p.seconds * 1000L / lines.size
        return lines.mapIndexed { i, text ->
            val s = speakers[i % speakers.size]
            mapOf("text_cn" to (if (p.en) "" else text), "text_en" to (if (p.en) text else null),
                "speaker_name" to s.name, "speaker_id" to s.id, "start" to i * step)
        }
    }

    fun staticFile(name: String): Pair<String, ByteArray>? {
        val dir = name.substringBefore('/')
        val file = name.substringAfter('/')
        val id = file.substringBefore('.').substringBefore('-')
        return when (dir) {
            "audio" -> "audio/wav" to wav(program(id.toLongOrNull())?.seconds ?: 2, 220 + (file.hashCode() and 7) * 55)
            "img" -> "image/png" to png(file.hashCode())
            "subtitle" -> program(id.toLongOrNull())?.let { p ->
                "application/json" to gson.toJson(mapOf("sentences" to sentences(p, file.contains("-split")))).toByteArray()
            }
            "upload" -> uploads[file]?.let { (if (it.size > 1 && it[0] == 0x89.toByte()) "image/png" else "image/jpeg") to it }
            "share", "agreement", "campaign" -> "text/html; charset=utf-8" to "<html><body><h1>LaifuFM</h1><p>$file</p></body></html>".toByteArray()
            else -> null
        }
    }

    companion object {
        const val TYPE_CREATED = 5
        const val TYPE_MARKET = 6
        const val TYPE_OFFICIAL = 7
        val gson = GsonBuilder().disableHtmlEscaping().create()

        /** A mono 16-bit 8 kHz WAV of a soft tone. */
        fun wav(seconds: Int, freq: Int): ByteArray {
            val rate = 8000
            val n = rate * seconds
            val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
            buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
                .putShort(2).putShort(16)
            buf.put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) buf.putShort((sin(2 * PI * freq * i / rate) * 3000).toInt().toShort())
            return buf.array()
        }

        /** A 16x16 PNG of one colour taken from the seed. */
        fun png(seed: Int): ByteArray {
            val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
            val rgb = 0x404040 or (seed and 0xBFBFBF)
            for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}
