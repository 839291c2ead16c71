/*
 * Stand-in of the app's servers (not the app's code): the app server's content endpoints
 * (/app-server/api/...) of StubServer, working on StubState: album pages and subscriptions,
 * programs (collect, history, delete, creation polling), the later-play list, and the channel
 * list, recommend feed, discover and search over its own catalogue. A program the app asks to be
 * made is a plain one titled from the request, ready at the first poll.
 */
package com.cynolin.laifufm.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Each route below is registered under APP plus its path. Its handler runs with StubState as
 * receiver and reads request fields through the Call (str, int, arr, el). It either throws
 * ApiError with a status and message or returns plain maps, lists, true or null as the reply.
 * Programs and albums are looked up through program() and album(), which answer 404 for anything
 * missing. program() also answers 404 for a program the caller may not see, so hidden content
 * looks absent. create_chat/create in the user routes makes a program and queues it, and
 * program/poll here hands it back.
 */
internal const val APP = "/app-server/api/"

/**
 * For an object, reads the value under key; for anything else, reads the element itself. Parsing
 * goes through Double, so "12", 12 and 12.0 all give 12, and 12.7 gives 12. A missing key, JSON
 * null or non-numeric text gives null.
 */
internal fun JsonElement.idOf(key: String): Long? =
    if (isJsonObject) (asJsonObject.get(key)?.takeUnless { it.isJsonNull }?.asString?.toDoubleOrNull()?.toLong())
    else asString.toDoubleOrNull()?.toLong()

/**
 * The prefixes are stripped in order, so "pid_42", "c42", "pid_c42" and "42" all give 42. "c42-en"
 * does not parse and reaches program as null.
 */
internal fun StubState.program(c: Call, key: String = "program_id"): ProgramRec {
    val id = c.str(key)?.removePrefix("pid_")?.removePrefix("c")?.toLongOrNull()
    return program(id)?.takeIf { visibleTo(it, c.userOrNull) } ?: throw ApiError(404, "节目不存在")
}

/**
 * Parses through Double, so "7" and "7.0" both find album 7. album/detail parses with toLongOrNull
 * instead, where "7.0" fails.
 */
internal fun StubState.album(c: Call): AlbumRec =
    albums[c.str("album_id")?.toDoubleOrNull()?.toLong()] ?: throw ApiError(404, "专辑不存在")

/**
 * Makes the user's creation album on first need, stores it in albums and points ownAlbumId at it,
 * so later calls reuse it. If ownAlbumId names an album no longer in albums, a new one replaces
 * it.
 */
private fun StubState.ownAlbum(u: UserRec): AlbumRec = albums[u.ownAlbumId] ?: AlbumRec(newId(), "${u.nickname}的创作",
    "我创作的节目", 0, ownerId = u.id, cover = img("album-mine-${u.id}")).also { albums[it.id] = it; u.ownAlbumId = it.id }

/** Programs of an album as its page lists them: newest first, filtered by visibility 1 public / 2 private. */
private fun StubState.albumList(a: AlbumRec, u: UserRec?, visibility: Int?) = albumPrograms(a.id, u)
    .filter { visibility == null || visibility == 0 || it.isPublic == (visibility == 1) }
    .sortedByDescending { it.createdAt }

/** Items around the track in a list: forward = after it (mode 1; the list from its head for a track outside it), backward = before it (mode 0). */
private fun StubState.sequence(c: Call, list: List<ProgramRec>, track: ProgramRec): Map<String, Any?> {
    // Worked example: list [A,B,C,D,E], track C (i = 2), page_size 2, modes ["0","1"] gives
    // forward [D,E] and backward [A,B]. Modes are compared as strings, and a JSON number 1 reads
    // as "1".
    val u = c.userOrNull
    val size = c.int("page_size") ?: 10
    val modes = c.arr("modes").map { it.asString }
    // i is -1 for a track outside the list. drop(0) then starts forward at the head, and the i > 0
    // check leaves backward empty.
    val i = list.indexOfFirst { it.id == track.id }
    return mapOf(
        "track_program" to programJson(track, u),
        "forward_list" to if ("1" in modes) list.drop(i + 1).take(size).map { programJson(it, u) } else emptyList(),
        "backward_list" to if ("0" in modes && i > 0) list.take(i).takeLast(size).map { programJson(it, u) } else emptyList(),
    )
}

/**
 * highlights_v2 is filled only when a search query is passed; subscribed is false for an anonymous
 * caller.
 */
private fun StubState.albumObj(a: AlbumRec, u: UserRec?, q: String? = null) = mapOf(
    "album_id" to a.id, "album_name" to a.name, "album_intro" to a.intro,
    "subscribed" to (u?.subscriptions?.containsKey(a.id) == true),
    "album_cover" to abs(a.cover), "album_cover_thumbnail" to abs(a.cover),
    "highlights_v2" to q?.let { highlights(it, a.intro) },
)

/** The search match of [q] in [text] marked <em>...</em>, as the search server marks it; null when absent. */
private fun em(text: String, q: String): String? = Regex(Regex.escape(q), RegexOption.IGNORE_CASE)
    .takeIf { q.isNotEmpty() && it.containsMatchIn(text) }?.replace(text) { "<em>${it.value}</em>" }

/**
 * has_summary is true exactly when the query occurs in text, ignoring case. Example: q "world" in
 * "Hello World" gives summary "Hello <em>World</em>", with the text's own casing kept inside the
 * tags.
 */
private fun highlights(q: String, text: String) =
    mapOf("summary" to mapOf("keywords" to listOf(q), "has_summary" to (em(text, q) != null), "summary" to em(text, q)))

/**
 * Each section shows at most 6 programs; has_more tells the client there are more than those 6.
 */
private fun StubState.section(title: String, list: List<ProgramRec>, u: UserRec?) =
    mapOf("title" to title, "has_more" to (list.size > 6), "items" to list.take(6).map { programJson(it, u) })

/**
 * Shapes a page from c.page as list plus next_id.
 */
private fun pageJson(page: Pair<List<Any?>, String>) = mapOf("list" to page.first, "next_id" to page.second)

/** A new program of the user, titled from what was asked; it is ready at once. */
internal fun StubState.makeProgram(u: UserRec, title: String, minutes: Int?): ProgramRec {
    // Keeps only selected hosts that still exist in hosts. If none are left, it uses host ids 1
    // and 2.
    val album = ownAlbum(u)
    val hostIds = u.selectedHosts.map { it.first }.filter { it in hosts }.ifEmpty { listOf(1L, 2L) }
    // Created private, so program() only finds it for callers that visibleTo accepts for it.
    val p = ProgramRec(newId(), title, album.id, listOf("我的创作"), "根据你的要求生成：$title" +
        (minutes?.let { "（约${it}分钟）" } ?: ""), 6, hostIds, ownerId = u.id, isPublic = false)
    programs[p.id] = p
    // The owner's album takes the new program's creation time as its update time.
    album.updateTime = p.createdAt
    return p
}

/**
 * Handlers go into r keyed by full path; registering a path again replaces its handler.
 */
fun appServerRoutes(r: MutableMap<String, Handler>) {
    fun on(path: String, h: Handler) { r[APP + path] = h }

    // ----- album/ -----
    on("album/detail") { c -> with(c.state) {
        // Parses album_id with toLongOrNull, so only a whole-number string matches here. The
        // preview holds the first 10 programs of the chosen visibility.
        val a = albums[c.str("album_id")?.toLongOrNull()] ?: throw ApiError(404, "专辑不存在")
        albumJson(a, c.userOrNull, albumList(a, c.userOrNull, c.int("visibility")).take(10))
    } }
    on("album/programs") { c -> with(c.state) {
        pageJson(c.page(albumList(album(c), c.userOrNull, c.int("visibility")).map { programJson(it, c.userOrNull) }))
    } }
    on("album/my_subscribe") { c -> with(c.state) {
        val u = c.user
        // Subscriptions come in reverse key order, and ids no longer in albums are dropped.
        pageJson(c.page(u.subscriptions.keys.reversed().mapNotNull { albums[it] }.map { albumJson(it, u) }))
    } }
    on("album/my_albums") { c -> with(c.state) {
        val u = c.user
        // Not paged; each owned album carries a preview of its 3 newest programs of every
        // visibility.
        mapOf("list" to albums.values.filter { it.ownerId == u.id }.map { albumJson(it, u, albumList(it, u, 0).take(3)) })
    } }
    on("album/stats") { c -> with(c.state) {
        val u = c.user
        val mine = albums.values.filter { it.ownerId == u.id }
        // Sums plays and subscriptions over all of the caller's albums, then compares them with
        // the pair saved by the last call and stores the new pair. Example: saved (5,2), now (6,2)
        // gives play changed true and subscribe changed false; an immediate repeat gives both
        // false.
        val now = mine.sumOf { it.playCount } to mine.sumOf { it.subscribeCount }
        mapOf("is_play_count_changed" to (now.first != u.seenStats.first),
            "is_subscribe_count_changed" to (now.second != u.seenStats.second)).also { u.seenStats = now }
    } }
    on("album/subscribe/updates") { c -> with(c.state) {
        val u = c.user
        val list = programs.values.filter { it.albumId in u.subscriptions && visibleTo(it, u) }.sortedByDescending { it.createdAt }
        val (items, next) = c.page(list, "cursor", "count")
        // An empty next cursor becomes null, which marks the last page.
        mapOf("cursor" to next.ifEmpty { null }, "list" to items.map { programJson(it, u) })
    } }
    on("album/play_sequence") { c -> with(c.state) {
        val a = album(c)
        // Orders by the album's full list of every visibility; the track comes from
        // track_program_id.
        sequence(c, albumList(a, c.userOrNull, 0), program(c, "track_program_id"))
    } }
    on("album/share") { c -> with(c.state) { album(c).let { shareJson(it.name, it.intro, it.cover, "album/${it.id}") } } }
    on("album/subscribe") { c -> with(c.state) {
        val u = c.user
        val a = album(c)
        // A missing or false is_subscribe means unsubscribe.
        val on = c.bool("is_subscribe") == true
        // The count moves only when membership really changes, so repeated subscribe or
        // unsubscribe calls leave subscribe_count as it was.
        if (on && a.id !in u.subscriptions) { u.subscriptions[a.id] = System.currentTimeMillis(); a.subscribeCount++ }
        if (!on && u.subscriptions.remove(a.id) != null) a.subscribeCount--
        mapOf("is_subscribe" to on, "subscribe_count" to a.subscribeCount)
    } }
    on("album/update") { c -> with(c.state) {
        // Only the album's owner may edit; anyone else gets 403.
        val a = album(c).takeIf { it.ownerId == c.user.id } ?: throw ApiError(403, "不是你的专辑")
        // A blank name is ignored, but description is taken as sent, even when empty.
        c.str("album_name")?.takeIf { it.isNotBlank() }?.let { a.name = it }
        c.str("description")?.let { a.intro = it }
        null
    } }
    on("album/program/visibility") { c -> with(c.state) {
        val p = program(c).takeIf { it.ownerId == c.user.id } ?: throw ApiError(403, "不是你的节目")
        // Any visibility other than 1, including a missing one, makes the program private.
        p.isPublic = c.int("visibility") == 1
        mapOf("program_id" to p.id, "is_public" to p.isPublic)
    } }

    // ----- program/ -----
    on("program/query") { c -> with(c.state) {
        // program_id wins when present; otherwise content_id is used, which may carry the "c" or
        // "pid_" prefix.
        programJson(program(c, if (c.str("program_id") != null) "program_id" else "content_id"), c.userOrNull)
    } }
    on("program/poll_search") { c -> with(c.state) { listOf(programJson(program(c), c.userOrNull)) } }
    on("program/share") { c -> with(c.state) {
        // A program whose album is gone gets an empty cover.
        program(c).let { shareJson(it.name, it.shownotes, albums[it.albumId]?.cover ?: "", "program/${it.id}") }
    } }
    on("program/collect") { c -> with(c.state) {
        val u = c.user
        val p = program(c)
        // Only is_collect true adds or refreshes the time; false or missing removes.
        if (c.bool("is_collect") == true) u.collects[p.id] = System.currentTimeMillis() else u.collects.remove(p.id)
        true
    } }
    on("program/delete") { c -> with(c.state) {
        val p = program(c).takeIf { it.ownerId == c.user.id } ?: throw ApiError(403, "不是你的节目")
        // Soft delete: the record stays in programs with deleted set, which cancel and retry also
        // use.
        p.deleted = true
        true
    } }
    on("program/listen_history/delete") { c -> c.user.history.remove(c.long("program_id")); true }
    on("program/my_listen_history") { c -> with(c.state) {
        val u = c.user
        // History in reverse key order; programs that are gone or not visible are skipped.
        pageJson(c.page(u.history.keys.reversed().mapNotNull { programs[it] }.filter { visibleTo(it, u) }
            .map { programJson(it, u) }))
    } }
    on("program/my_collect_history") { c -> with(c.state) {
        val u = c.user
        pageJson(c.page(u.collects.keys.reversed().mapNotNull { programs[it] }.filter { visibleTo(it, u) }
            .map { programJson(it, u) }))
    } }
    on("program/progress") { c -> with(c.state) {
        val u = c.user
        val p = program(c)
        // Removing and re-adding moves the program to the end of history. The album's play count
        // rises only when the program was not already in the history. Example: the first progress
        // report adds one play, and later reports for the same program only update the position.
        if (u.history.remove(p.id) == null) albums[p.albumId]?.let { it.playCount++ }
        // A missing current_time is stored as position 0.
        u.history[p.id] = c.long("current_time") ?: 0L
        true
    } }
    on("program/personalized_tech_mc/settings") { c ->
        val u = c.user
        val choices = listOf(5, 10, 15)
        if (c.method == "POST") {
            // Each tag may be an object with a name or a bare string, and is tagged from 1. A
            // field that is missing or not an object gives an empty list, so a POST without it
            // clears that side.
            fun tags(k: String) = c.el(k)?.takeIf { it.isJsonObject }?.asJsonObject?.get("tags")
                ?.takeIf { it.isJsonArray }?.asJsonArray
                ?.map { t -> mapOf("name" to (if (t.isJsonObject) t.asJsonObject["name"]?.asString else t.asString), "from" to 1) }
                ?: emptyList()
            u.coffeePos = tags("pos_tags")
            u.coffeeNeg = tags("neg_tags")
            // The index is clamped to the choices: 7 becomes 2 and -1 becomes 0. A missing index
            // clears the choice to null.
            u.coffeeDurationIdx = c.int("duration_choice_idx")?.coerceIn(0, choices.lastIndex)
        }
        val duration = mapOf("title" to "节目时长", "tip" to "每期大约多长", "choices" to choices,
            "selected_choice_idx" to u.coffeeDurationIdx, "default_choice_idx" to 1)
        // POST echoes the saved settings with a toast; GET wraps the same data with titles and
        // tips for the settings page.
        if (c.method == "POST") mapOf("toast" to "已保存，下期节目生效", "pos_tags" to u.coffeePos, "neg_tags" to u.coffeeNeg,
            "duration_setting" to duration)
        else mapOf("title" to "定制你的科技早咖啡", "tip" to "告诉我你想多听什么、少听什么",
            "pos_tags" to mapOf("title" to "多听", "tip" to "感兴趣的话题", "tags" to u.coffeePos),
            "neg_tags" to mapOf("title" to "少听", "tip" to "不想听的话题", "tags" to u.coffeeNeg),
            "duration_setting" to duration, "max_input_length" to 20)
    }
    on("program/personalized_tech_mc/validate_input") { c ->
        c.user
        // A missing text counts as empty. The 20-character limit matches max_input_length in the
        // settings reply and counts UTF-16 chars.
        val text = c.str("text")?.trim() ?: ""
        val tags = c.arr("tags").map { if (it.isJsonObject) it.asJsonObject["name"]?.asString ?: "" else it.asString }
        // Checked in order: empty, too long, then duplicate. Example: text "AI" with tags ["AI"]
        // gives "已经添加过了" and the tags come back unchanged.
        val error = when {
            text.isEmpty() -> "请输入话题"
            text.length > 20 -> "话题不能超过20个字"
            text in tags -> "已经添加过了"
            else -> null
        }
        // Tags come back with the new text appended only when there is no error.
        mapOf("is_sensitive" to false, "error_toast" to error,
            "tags" to (if (error == null) tags + text else tags).map { mapOf("name" to it, "from" to 1) })
    }
    on("program/poll") { c -> with(c.state) {
        val u = c.user
        // Without ids (a creation asked by voice) it is the latest create not polled yet, else a new one.
        val id = c.str("create_id")?.let { u.creates[it] } ?: c.long("stream_program_id")?.takeIf { programs[it]?.ownerId == u.id }
            ?: u.unpolled.lastOrNull() ?: makeProgram(u, "为${u.nickname}定制的节目", null).id
        // Taking the id out of unpolled means the next poll without ids gets the create before it.
        u.unpolled.remove(id)
        // A program cancelled through cancel_create answers 40096 here.
        val p = programs[id]?.takeUnless { it.deleted } ?: throw ApiError(40096, "节目已取消")
        // Always finished at the first poll: status 2, percent 1.0, nothing remaining.
        mapOf("status" to 2, "percent" to 1.0, "next_poll_time" to 1000, "list" to listOf(programJson(p, u)),
            "msg" to "ok", "remain" to 0)
    } }
    on("program/cancel_create") { c -> with(c.state) {
        val u = c.user
        (c.str("create_id")?.let { u.creates.remove(it) } ?: c.long("stream_program_id"))
            ?.let { programs[it] }?.takeIf { it.ownerId == u.id }?.deleted = true
        mapOf<String, Any>()
    } }
    on("program/retry_create") { c -> with(c.state) {
        val u = c.user
        (c.str("create_id")?.let { u.creates[it] } ?: c.long("stream_program_id"))
            ?.let { programs[it] }?.takeIf { it.ownerId == u.id }?.deleted = false
        mapOf<String, Any>()
    } }
    on("program/subtitle/share_image") { c -> with(c.state) {
        val p = program(c)
        // The image name depends on the program id and the number of sentences sent.
        mapOf("share_image_url" to abs(img("subtitle-${p.id}-${c.arr("sentences").size}")))
    } }
    on("program/my_create/save_cover") { c -> with(c.state) {
        val a = album(c).takeIf { it.ownerId == c.user.id } ?: throw ApiError(403, "不是你的专辑")
        a.cover = c.need("cover_url")
        mapOf("success" to true, "album_id" to a.id)
    } }

    // ----- program/later_play/ -----
    on("program/later_play/list") { c -> with(c.state) {
        val u = c.user
        // Later-play items are listed in the list's own order, without programs that are gone or
        // hidden.
        pageJson(c.page(u.laterPlay.mapNotNull { programs[it] }.filter { visibleTo(it, u) }.map { programJson(it, u) }))
    } }
    // The reply is the result of adding the id to laterPlay.
    on("program/later_play/add") { c -> c.user.laterPlay.add(c.state.program(c).id) }
    on("program/later_play/delete") { c ->
        val u = c.user
        // Mode 1 empties the list. Otherwise each entry of program_ids is removed, given either as
        // a bare id or as an object with program_id.
        if (c.int("mode") == 1) u.laterPlay.clear()
        else c.arr("program_ids").forEach { u.laterPlay.remove(it.idOf("program_id")) }
        true
    }
    on("program/later_play/open") { c -> with(c.state) {
        val u = c.user
        val track = program(c, "track_program_id")
        // Only visible later-play items count; a track not among them gets the list from its head
        // as forward.
        sequence(c, u.laterPlay.mapNotNull { programs[it] }.filter { visibleTo(it, u) }, track)
    } }

    // ----- feed: channels, recommend, discover, search -----
    on("channel/list") { c -> with(c.state) {
        // An app older than the latest version gets the update prompt: type 0 forced, 1 soft; none when up to date.
        val old = c.appIsOld()
        // No update prompt when up to date: type and update_message are null, while version always
        // carries latestVersion.
        mapOf("list" to channels.map { (id, name) -> mapOf("channel_id" to id, "channel_name" to name) },
            "type" to if (!old) null else if (updateForced) 0 else 1, "version" to latestVersion,
            "update_message" to if (old) "新版本 $latestVersion 已发布，更新后体验更多新功能。" else null, "pkg" to null, "scroll_style" to scrollStyle)
    } }
    on("v2/program/recommend") { c -> with(c.state) {
        val u = c.userOrNull
        log.add("recommend is_personal=${c.str("is_personal")}")
        // rec_token asks for one content first: a program ("c<id>") or its English version ("c<id>-en").
        val asked = c.str("rec_token")?.let { Regex("c(\\d+)(-en)?").matchEntire(it) }
            ?.let { t -> programs[t.groupValues[1].toLong()]?.let { if (t.groupValues[2].isEmpty()) it else translation(it) } }
        // The asked program goes first, then pending_contents, keeping only visible ones and
        // dropping repeated ids.
        val keep = (listOfNotNull(asked) + c.arr("pending_contents").mapNotNull { it.idOf("program_id") }.mapNotNull { program(it) })
            .filter { visibleTo(it, u) }.distinctBy { it.id }
        // Kept programs are removed from the feed so they are not served twice.
        val feed = publicFeed(c.int("channel_id")).filter { p -> keep.none { it.id == p.id } }
        val cursor = c.str("cursor")?.toIntOrNull() ?: 0
        val count = (c.int("count") ?: 10).coerceAtLeast(1)
        // cursor is an offset into the remaining feed, and count is at least 1. Example: cursor
        // "10", count 5, 12 feed items gives items 10–11 and the next cursor "12".
        val fresh = feed.drop(cursor).take(count)
        val all = (keep + fresh).distinctBy { it.id }
        // Each program appears twice, under "c<id>" and "pid_<id>", with the same JSON.
        val results = all.flatMap { p -> programJson(p, u).let { listOf("c${p.id}" to it, "pid_${p.id}" to it) } }.toMap()
        // pending_contents returns every program served in this reply, so the client can send them
        // back as pending_contents later.
        mapOf("program_results" to results,
            "pending_contents" to all.map { mapOf("content_id" to "c${it.id}", "program_id" to it.id) },
            "cursor" to (cursor + fresh.size).toString(), "echo" to (c.str("echo") ?: ""), "play_idx" to 0)
    } }
    on("discover/main") { c -> with(c.state) {
        val u = c.userOrNull
        val feed = publicFeed(null)
        // Channel 0 is left out of the tabs; the "all" tab is added ahead of the others.
        mapOf("content_tabs" to listOf(mapOf("key" to "all", "title" to "全部")) +
                channels.filterKeys { it != 0 }.map { (id, n) -> mapOf("key" to "$id", "title" to n) },
            "scene_categorys" to mapOf("items" to SCENES.map { (type, title) ->
                mapOf("type" to type, "title" to title, "icon" to abs(img("scene-$type")), "desc" to "适合${title}时听") }),
            "all_listen_programs" to section("大家都在听", feed.sortedByDescending { albums[it.albumId]?.playCount }, u),
            "creation_excellent_programs" to section("优秀创作", creations(), u),
            "excellent_programs" to section("精选节目", feed.sortedByDescending { it.createdAt }, u),
            "banner" to mapOf("items" to albums.values.filter { it.ownerId == null }.take(3).map {
                // The banner takes the first 3 albums that have no owner, in map order.
                mapOf("image_url" to abs(img("banner-${it.id}")), "route_target" to "laifu://album?album_id=${it.id}",
                    "banner_id" to "b${it.id}") }),
            "hot_albums" to albums.values.filter { it.ownerId == null }.sortedByDescending { it.subscribeCount }.let { hot ->
                mapOf("title" to "热门专辑", "has_more" to (hot.size > 3), "items" to hot.take(3).map { albumObj(it, u) }) })
    } }
    on("discover/all_listen") { c -> with(c.state) {
        mapOf("title" to "大家都在听", "list" to publicFeed(null).sortedByDescending { albums[it.albumId]?.playCount }
            .map { programJson(it, c.userOrNull) })
    } }
    on("discover/creation_excellent") { c -> with(c.state) {
        mapOf("title" to "优秀创作", "list" to creations().map { programJson(it, c.userOrNull) })
    } }
    on("discover/scene") { c -> with(c.state) {
        val scene = c.str("scene") ?: ""
        // The channel is the scene's 1-based place in SCENES: commute 1, home 2, sleep 3. An
        // unknown scene gives 0, which becomes null and so the unfiltered feed, with the raw scene
        // as its title.
        val channel = SCENES.keys.indexOf(scene) + 1
        mapOf("title" to (SCENES[scene] ?: scene),
            "list" to publicFeed(channel.takeIf { it > 0 }).map { programJson(it, c.userOrNull) })
    } }
    on("discover/content_tab") { c -> with(c.state) {
        val channel = c.int("tab") ?: 0
        // Tab 0 offers every unowned album as a tag; any other tab offers only that channel's
        // albums.
        val tags = albums.values.filter { it.ownerId == null && (channel == 0 || it.channelId == channel) }
        val tag = c.str("novel_tag")?.takeUnless { it.isEmpty() || it == "all" }
        // A novel_tag other than empty or "all" keeps only programs of the album with that id; 20
        // is passed to c.page.
        val list = publicFeed(channel).filter { t -> tag == null || "${t.albumId}" == tag }
        val (items, next) = c.page(list, "cursor", "count", 20)
        // An empty next cursor becomes null, which marks the last page.
        mapOf("cursor" to next.ifEmpty { null },
            "tags" to listOf(mapOf("key" to "all", "title" to "全部")) + tags.map { mapOf("key" to "${it.id}", "title" to it.name) },
            "list" to items.map { programJson(it, c.userOrNull) })
    } }
    on("v2/search/albums") { c -> with(c.state) {
        log.add("hot albums")
        mapOf("title" to "热门专辑", "icon" to abs(img("hot")), "albums" to albums.values.filter { it.ownerId == null }
            .sortedByDescending { it.subscribeCount }.map { searchAlbum(it) })
    } }
    on("search/explore") { c -> with(c.state) {
        // One entry per channel except 0, each with its unowned albums.
        channels.filterKeys { it != 0 }.map { (id, name) ->
            mapOf("title" to name, "icon" to abs(img("channel-$id")), "albums" to albums.values
                .filter { it.ownerId == null && it.channelId == id }.map { searchAlbum(it) })
        }
    } }
    on("v2/search/search") { c -> with(c.state) {
        val u = c.userOrNull
        // The query is trimmed and lowercased, and hit lowercases each field, so matching is a
        // case-insensitive substring test. An empty query matches nothing.
        val q = c.str("query")?.trim()?.lowercase() ?: ""
        log.add("search \"$q\"")
        // Without fields, both albums and programs are searched; a field type not asked for comes
        // back null.
        val fields = c.arr("fields").map { it.asString }.ifEmpty { listOf("album", "program") }
        fun hit(vararg s: String) = q.isNotEmpty() && s.any { it.lowercase().contains(q) }
        fun <T> paged(list: List<T>, key: String): Pair<List<T>, Int> {
            // from may come as a string or a number, and size defaults to 10. next_id is the next
            // offset, or 0 when there are no more. Example: 25 hits, from 10 size 10 gives hits
            // 10–19 and next_id 20; from 20 gives hits 20–24 and next_id 0.
            val p = c.el(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val from = p["from"]?.asString?.toIntOrNull() ?: 0
            val size = p["size"]?.asInt ?: 10
            return list.drop(from).take(size) to (if (from + size < list.size) from + size else 0)
        }
        // Album hits include unowned albums and the caller's own.
        val albumHits = albums.values.filter { (it.ownerId == null || it.ownerId == u?.id) && hit(it.name, it.intro) }
        val programHits = programs.values.filter { visibleTo(it, u) && hit(it.name, it.shownotes, *it.tags.toTypedArray()) }
        mapOf(
            "album" to if ("album" in fields) paged(albumHits, "album_param").let { (l, n) ->
                mapOf("hits" to l.map { albumObj(it, u, q) }, "next_id" to n) } else null,
            "program" to if ("program" in fields) paged(programHits, "program_param").let { (l, n) ->
                mapOf("hits" to l.map { programJson(it, u) + ("highlights_v2" to highlights(q, it.shownotes)) },
                    "next_id" to n) } else null,
        )
    } }

}

/**
 * The order is kept (linkedMapOf) because discover/scene takes channel numbers from each scene's
 * position.
 */
private val SCENES = linkedMapOf("commute" to "通勤", "home" to "居家", "sleep" to "睡前")

/**
 * Public, undeleted programs of any owner; catalogue programs have no owner and are left out.
 */
private fun StubState.creations() = programs.values.filter { it.ownerId != null && it.isPublic && !it.deleted }

/**
 * The short album form used by the hot albums list and search/explore.
 */
private fun StubState.searchAlbum(a: AlbumRec) =
    mapOf("id" to a.id, "album_name" to a.name, "album_cover_thumbnail" to abs(a.cover), "description" to a.intro)
