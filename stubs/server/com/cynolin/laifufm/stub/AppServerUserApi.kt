/*
 * Stand-in of the app's servers (not the app's code): the app server's user endpoints
 * (/app-server/api/...) of StubServer, working on StubState: hosts (created, selected, shared),
 * voice-record invites (a cloned voice is a plain stand-in: the invite counts as recorded),
 * page texts, personal settings, onboarding answers, config and tips, reports, logs, and
 * create_chat (a new program titled from the request).
 */
package com.cynolin.laifufm.stub

import java.util.UUID

/**
 * User routes go into the same path map under APP. Hosts live in StubState.hosts as created,
 * market or official; only created hosts have an owner, and each user keeps selected hosts as (id,
 * type) pairs. A voice invite maps an invite id to a host: check reports every invite complete,
 * and receive removes the invites and, when accepted, gives the host a voice. create_chat/create
 * makes a program with makeProgram and records it in creates and unpolled for program/poll to
 * return. pageMeta answers page ids 1 to 5; any other id gets 404.
 */
private fun StubState.pageMeta(id: Int, u: UserRec?): Map<String, Any?> {
    val durations = listOf(5, 10, 15)
    val styles = listOf("轻松闲聊", "深度解读", "讲故事")
    val meta: Any = when (id) {
        1 -> mapOf("is_first" to true, "bg_url" to abs(img("page-bg")), "title" to "创建你的节目",
            "subtitle" to "说出你想听的", "content" to listOf("选择主持人", "说出主题", "几分钟后就能收听"))
        2 -> mapOf("title" to "创作节目", "subtitle" to "选择主持人，说出你想听的内容", "create_host_text" to "创建主持人",
            "unfished_host_name" to "未完成", "create_host_guide_text" to "创建一个属于你的主持人",
            "should_show_create_host_guide" to (u?.hostGuideHidden != true), "empty_host_text" to "还没有主持人",
            "max_selected_hosts_num" to 3, "max_created_hosts_num" to MAX_CREATED,
            "exceeded_select_num_toast" to "最多选择3位主持人", "exceeded_create_num_toast" to "最多创建${MAX_CREATED}位主持人",
            "empty_host_toast" to "请先选择主持人", "few_shots" to listOf("聊聊今天的科技新闻", "讲一个关于月亮的故事"),
            "duration_minutes_options" to durations, "duration_minutes_default" to 10,
            "style_options" to styles, "style_default" to styles[0])
        3 -> mapOf("title" to "创建主持人", "headshot_title" to "头像", "nickname_title" to "名字", "clone_title" to "声音",
            "clone_button_text" to "录制声音", "invite_button_text" to "邀请好友录制", "personality_title" to "性格",
            "personality_hint" to "描述一下主持人的性格", "headshot_required" to true, "nickname_required" to true,
            "voice_required" to false, "personality_required" to false)
        4 -> mapOf("title_default" to "录制声音", "title_recording" to "录制中", "title_inspecting" to "检查中",
            "note" to "请在安静的环境中朗读下面的文字", "voice_text" to "今天天气很好，我们一起去公园散步吧。",
            "example_title" to "示例", "example_audio" to "$baseUrl/static/audio/voice-example.wav")
        5 -> mapOf("title" to "声音克隆协议", "agreement_title" to "《声音克隆服务协议》",
            "agreement_url" to "$baseUrl/static/agreement/voice.html")
        else -> throw ApiError(404, "unknown page $id")
    }
    // Every page reply also carries the duration and style options at top level, beside
    // page_meta_<id>.
    return mapOf("page_meta_$id" to meta, "duration_minutes_options" to durations, "style_options" to styles,
        "duration_minutes_default" to 10, "style_default" to styles[0])
}

/**
 * Page ids are not contiguous: 9 and 11–13 are absent, so asking for them gives 404. The ids in
 * pages 4–6 are what submit later receives, and page 6 numbers its topics from 11.
 */
private val ONBOARDING = mapOf(
    1 to ("你好，我是小来。我该怎么称呼你？" to emptyList<Any>()),
    2 to ("你是哪个年代的？" to listOf("00后", "90后", "80后", "70后及以前")),
    3 to ("想怎么告诉我你的喜好？" to listOf("语音聊聊", "点选标签")),
    4 to ("你的性别是？" to listOf(mapOf("id" to 1, "name" to "男"), mapOf("id" to 2, "name" to "女"), mapOf("id" to 0, "name" to "不透露"))),
    5 to ("你对哪些话题感兴趣？" to listOf("科技", "生活", "故事", "历史", "音乐", "英语").mapIndexed { i, n -> mapOf("id" to i + 1, "name" to n) }),
    6 to ("还有这些呢？" to listOf("旅行", "美食", "电影", "健康", "商业", "体育").mapIndexed { i, n -> mapOf("id" to i + 11, "name" to n) }),
    7 to ("周末你一般怎么过？" to emptyList()),
    8 to ("最近有什么计划吗？" to emptyList()),
    14 to ("我来为你做一期节目吧。" to emptyList()),
    10 to ("都准备好了，开始收听吧！" to emptyList()),
)

/**
 * The same limit is shown on the host pages and checked by host/save.
 */
private const val MAX_CREATED = 3
/**
 * Each key here becomes one tip entry in config/get.
 */
private val TIP_KEYS = listOf("va", "search", "recommend_poll", "deepdive", "shownotes_tip", "translate", "explore",
    "set_timer", "clone_timbre", "album_play_sequence", "later_play", "blessing_2026", "customize_personalized_tech_mc",
    "mute_tip", "start_generate_guide_tip", "finish_generate_guide_tip")

/** Whether the stand-in's latest version is newer than the app's, which is in its User-Agent ("Laifu/1.0.0 (...)"). */
fun Call.appIsOld(): Boolean {
    // The version is the text between the first '/' and the next space. A missing header gives "".
    val app = ex.requestHeaders.getFirst("User-Agent")?.substringAfter('/')?.substringBefore(' ') ?: ""
    fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
    // Compares part by part and stops at the first difference; non-numbers count as 0. Example:
    // latest "1.3.0" vs app "1.2.9" gives true. zip stops at the shorter version, so "1.2" vs
    // "1.2.1" gives false. With no User-Agent the app reads as 0, so any latest version whose
    // first part is above 0 counts as newer.
    return parts(state.latestVersion).zip(parts(app)).firstOrNull { it.first != it.second }?.let { it.first > it.second } ?: false
}

fun appServerUserRoutes(r: MutableMap<String, Handler>) {
    fun on(path: String, h: Handler) { r[APP + path] = h }

    // ----- hosts, voice invites, page texts -----
    on("host/get_all") { c -> c.state.hostsResp(c.user, false) }
    on("host/get_my_hosts") { c -> c.state.hostsResp(c.user, true) }
    on("host/get") { c -> with(c.state) {
        mapOf("host" to hostEditJson(hosts[c.long("host_id")] ?: throw ApiError(404, "主持人不存在")))
    } }
    on("host/save") { c -> with(c.state) {
        val u = c.user
        // A name is required even when editing, after trimming.
        val name = c.str("name")?.trim().orEmpty().ifEmpty { throw ApiError(400, "请填写名字") }
        // A host_id that is not found, or not the caller's, gives 403. Without an id a new created
        // host is made, up to MAX_CREATED per user, after which the reply is 40097.
        val h = c.long("host_id")?.let { id -> hosts[id]?.takeIf { it.ownerId == u.id } ?: throw ApiError(403, "不能编辑这个主持人") }
            ?: run {
                if (hosts.values.count { it.ownerId == u.id } >= MAX_CREATED) throw ApiError(40097, "最多创建${MAX_CREATED}位主持人")
                HostRec(newId(), name, "", "", StubState.TYPE_CREATED, ownerId = u.id).also { hosts[it.id] = it }
            }
        h.name = name
        // A missing head_url or personality keeps the old value.
        c.str("head_url")?.let { h.headUrl = it }
        c.str("personality")?.let { h.personality = it }
        // The app sends the whole host: no voice means the voice was deleted.
        val v = c.el("voice")?.takeIf { it.isJsonObject }?.asJsonObject
        h.voiceUrl = v?.get("voice_url")?.takeUnless { it.isJsonNull }?.asString
        h.voiceId = v?.get("voice_id")?.takeUnless { it.isJsonNull }?.asInt
        h.voiceNote = v?.get("voice_note")?.takeUnless { it.isJsonNull }?.asString
        mapOf("host_id" to h.id, "host_type" to h.type)
    } }
    on("host/select") { c -> with(c.state) {
        val u = c.user
        u.selectedHosts.clear()
        // The selection is replaced, not merged. Ids not in hosts are dropped, and each type comes
        // from the host record rather than the request.
        c.arr("hosts_selected").forEach { e -> hosts[e.idOf("host_id")]?.let { u.selectedHosts.add(it.id to it.type) } }
        true
    } }
    on("host/delete") { c -> with(c.state) {
        val u = c.user
        val h = hosts[c.long("host_id")]?.takeIf { it.ownerId == u.id } ?: throw ApiError(403, "不能删除这个主持人")
        // Deleting a host also takes it out of the user's selection.
        hosts.remove(h.id)
        u.selectedHosts.removeAll { it.first == h.id }
        true
    } }
    on("host/share") { c -> with(c.state) {
        val h = hosts[c.long("host_id")] ?: throw ApiError(404, "主持人不存在")
        val uuid = UUID.randomUUID().toString()
        // Each share makes a new uuid pointing at the host id; older uuids stay valid.
        hostShares[uuid] = h.id
        shareJson("${c.user.nickname}分享了主持人「${h.name}」", h.personality, h.headUrl, "host?share_uuid=$uuid")
    } }
    on("host/receive") { c -> with(c.state) {
        val u = c.user
        val src = hostShares[c.need("share_uuid")]?.let { hosts[it] } ?: throw ApiError(404, "分享已失效")
        // The copy is skipped when the caller owns the source or already owns a host with the same
        // name. The reply is true either way.
        if (src.ownerId != u.id && hosts.values.none { it.ownerId == u.id && it.name == src.name }) {
            HostRec(newId(), src.name, src.headUrl, src.personality, StubState.TYPE_CREATED, u.id, src.voiceUrl,
                src.voiceId, src.voiceNote, src.gender).also { hosts[it.id] = it }
        }
        true
    } }
    on("voice/record/invite") { c -> with(c.state) {
        val u = c.user
        val h = hosts[c.long("host_id")]?.takeIf { it.ownerId == u.id } ?: throw ApiError(403, "不能邀请录制这个主持人")
        // The invite id is a fresh newId() tied to the host; voice/record/check and
        // voice/record/receive read it back.
        val id = newId()
        u.invites[id] = h.id
        shareJson("帮「${h.name}」录一段声音", "${u.nickname}邀请你为主持人录制声音", h.headUrl, "voice?invite_id=$id")
    } }
    // An invite counts as recorded at the first check: the stand-in clones no voice, it names one.
    on("voice/record/check") { c ->
        mapOf("next_check_time_ms" to 20_000L, "invites" to c.user.invites.keys.map { mapOf("invite_id" to it, "is_complete" to true) })
    }
    // Without invite_id, every pending invite is handled. Each one is removed whether it is
    // accepted or declined, and only is_receive true gives the host a voice. The host returned is
    // the last one accepted, or null.
    on("voice/record/receive") { c -> with(c.state) {
        val u = c.user
        val ids = c.long("invite_id")?.let { listOf(it) } ?: u.invites.keys.toList()
        var host: HostRec? = null
        ids.forEach { id ->
            val h = u.invites.remove(id)?.let { hosts[it] } ?: return@forEach
            if (c.bool("is_receive") == true) {
                h.voiceUrl = "$baseUrl/static/audio/voice-$id.wav"; h.voiceId = id.toInt(); h.voiceNote = "好友录制的声音"
                host = h
            }
        }
        mapOf("host" to host?.let { hostEditJson(it) })
    } }
    on("page/meta_data") { c -> c.state.pageMeta(c.int("page_id") ?: 0, c.userOrNull) }
    on("page/create_host_guide/hide") { c -> c.user.hostGuideHidden = true; true }

    // ----- user settings, onboarding -----
    on("user/personalization") { c -> c.user.let { mapOf("has_init" to true, "mute" to it.mute, "play_speed" to it.playSpeed) } }
    on("user/update") { c ->
        val u = c.user
        // A nickname that is empty after trimming gives 400; a missing nickname leaves it
        // unchanged.
        c.str("nickname")?.let { u.nickname = it.trim().ifEmpty { throw ApiError(400, "昵称不能为空") } }
        c.bool("mute")?.let { u.mute = it }
        // Speed is clamped to 0.5–3, so "5" becomes 3.0; text that does not parse is ignored.
        c.str("play_speed")?.toFloatOrNull()?.let { u.playSpeed = it.coerceIn(0.5f, 3f) }
        u.updatedAt = System.currentTimeMillis()
        mapOf<String, Any>()
    }
    on("v2/onboarding/index") { c -> with(c.state) {
        // A missing page_id means page 1. Page 10 greets the user by nickname, or with an empty
        // name for an anonymous caller.
        val page = c.int("page_id") ?: 1
        val (text, ext) = ONBOARDING[page] ?: throw ApiError(404, "unknown page $page")
        val name = c.userOrNull?.nickname ?: ""
        mapOf("text" to (if (page == 10) "$name，$text" else text), "audio_url" to "$baseUrl/static/audio/onboarding-$page.wav",
            "audio_time_length" to 2, "ext_info" to ext)
    } }
    on("v2/onboarding/submit") { c ->
        val u = c.user
        val page = c.int("page_id") ?: throw ApiError(400, "missing page_id")
        // Answers are stored per page as strings, replacing earlier answers for that page.
        val info = c.arr("info").map { it.asString }
        u.onboarding[page] = info
        // Page 1 sets the nickname from its first answer, and page 4 sets the gender only for ids
        // 0–2, the ids page 4 offers.
        if (page == 1) info.firstOrNull()?.takeIf { it.isNotBlank() }?.let { u.nickname = it }
        if (page == 4) info.firstOrNull()?.toIntOrNull()?.takeIf { it in 0..2 }?.let { u.gender = it }
        // Reaching page 6, 10 or 14 marks the guide finished.
        if (page == 6 || page == 10 || page == 14) u.guideFinished = true
        true
    }

    // ----- app info, config, tips, reports, logs, chat -----
    on("appinfo/get") { c -> with(c.state) {
        mapOf("has_new" to if (c.appIsOld()) 1 else 0, "version" to latestVersion, "pkg" to null)
    } }
    on("config/get") { c -> with(c.state) {
        val u = c.userOrNull
        // Each tip may show 3 times: remain is 3 minus the times reported, floored at 0. Example:
        // reported 5 times gives remain 0. An anonymous caller gets remain 3.
        val tips = TIP_KEYS.associateWith { k ->
            mapOf("type" to 1, "remain" to (3 - (u?.tipsReported?.get(k) ?: 0)).coerceAtLeast(0), "tips" to tipText(k),
                "start_generate_guide_tip" to "说出你想听的，我来生成", "finish_generate_guide_tip" to "节目生成好了") +
                // The New-Year campaign: its banner image and the page it serves itself.
                if (k == "blessing_2026") mapOf("sidebar_url" to abs(img("blessing-2026")),
                    "entrance_url" to "$baseUrl/static/campaign/blessing_2026.html") else emptyMap()
        }
        // The tip keys and the fixed keys share one flat map.
        tips + mapOf(
            "channel_tags" to mapOf("list" to channels.keys.map { mapOf("url" to abs(img("channel-$it")), "channel_id" to it) }),
            "home_page" to mapOf("voice_text" to "按住说话，告诉我你想听什么"),
            "place_holders" to mapOf("home_search_placeholder" to "搜索节目、专辑", "square_search_placeholder" to "搜索你感兴趣的内容"),
            "player_error_report" to mapOf("report_nums" to grayBuckets),
        )
    } }
    // Counts one report per tip type for a signed-in caller; an anonymous report changes nothing
    // but still answers true.
    on("tips/report") { c -> c.userOrNull?.tipsReported?.merge(c.need("type"), 1, Int::plus); true }
    // The raw request body is kept as text.
    on("deviceinfo/report") { c -> c.state.deviceReports.add(c.body.toString()); mapOf<String, Any>() }
    on("reports/list") { _ -> REPORT_TYPES.map { (id, name) -> mapOf("id" to id, "name" to name) } }
    on("reports/add") { c ->
        val p = c.state.program(c)
        // Unknown report type ids are dropped; if none are left the reply is 400.
        val types = c.arr("report_type_ids").map { it.asInt }.filter { it in REPORT_TYPES }
        if (types.isEmpty()) throw ApiError(400, "请选择举报原因")
        // Reports are appended, so the same report may be stored more than once.
        c.user.reports.add(p.id to types)
        true
    }
    on("logs/exposure/program") { c -> c.state.log.add("exposure ${c.str("program_id")}"); mapOf<String, Any>() }
    on("create_chat/create") { c -> with(c.state) {
        val u = c.user
        val minutes = c.int("duration_minutes")
        // Example: nickname "小明", style "讲故事", 10 minutes gives "小明的讲故事 · 10分钟".
        val title = "${u.nickname}的${c.str("style") ?: "节目"}" + (minutes?.let { " · ${it}分钟" } ?: "")
        val p = makeProgram(u, title, minutes)
        // The create_id "cr<id>" and the queued id are what program/poll and cancel_create look
        // up.
        val createId = "cr${p.id}"
        u.creates[createId] = p.id
        u.unpolled.add(p.id)
        // makeProgram has just made sure the album exists, so this lookup finds it.
        val a = albums[p.albumId]!!
        mapOf("album_cover" to abs(a.cover), "album_cover_thumbnail" to abs(a.cover), "album_id" to a.id,
            "album_name" to a.name, "create_id" to createId, "opening_aside_url" to listOf("$baseUrl/static/audio/aside-${p.id}.wav"),
            "stream_program_id" to p.id, "title_placeholder" to title, "is_public" to p.isPublic)
    } }
}

/**
 * The keys also serve as the set of allowed ids in reports/add.
 */
private val REPORT_TYPES = mapOf(1 to "内容不实", 2 to "低俗色情", 3 to "侵权", 4 to "其他")
private val TIP_TEXTS = mapOf("va" to "按住说话，点播你想听的", "search" to "搜索你感兴趣的节目", "later_play" to "加入稍后听，空闲时再听",
    "translate" to "点击切换中英字幕", "set_timer" to "可以设置定时关闭", "clone_timbre" to "录一段声音，做一个你的主持人",
    "mute_tip" to "已静音，点击恢复声音")
/**
 * Tip keys without their own text get a general fallback line.
 */
private fun tipText(key: String) = TIP_TEXTS[key] ?: "试试新功能"

/**
 * Created hosts are listed only for their owner. With mineOnly, created hosts stay while market
 * and official hosts are cut to those the user selected.
 */
private fun StubState.hostsResp(u: UserRec, mineOnly: Boolean): Map<String, Any?> {
    val selected = u.selectedHosts.map { it.first }
    fun cluster(type: Int) = mapOf("host_type" to type, "hosts" to hosts.values
        .filter { it.type == type && (type != StubState.TYPE_CREATED || it.ownerId == u.id) }
        .filter { !mineOnly || type == StubState.TYPE_CREATED || it.id in selected }.map { hostJson(it, u) })
    return mapOf("hosts_selected" to u.selectedHosts.map { mapOf("host_id" to it.first, "host_type" to it.second) },
        "hosts_created" to cluster(StubState.TYPE_CREATED), "hosts_market" to cluster(StubState.TYPE_MARKET),
        "hosts_official" to cluster(StubState.TYPE_OFFICIAL), "max_created_hosts_num" to MAX_CREATED,
        "exceeded_create_num_toast" to "最多创建${MAX_CREATED}位主持人")
}
