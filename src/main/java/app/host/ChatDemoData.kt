/*
 * Fixed data for creating a program: a draft page meta and a list of preset hosts.
 */
package app.host

import com.cynolin.laifufm.util.HostInfo
import com.cynolin.laifufm.util.PageMeta2

/**
 * A draft meta with a title, status, description and three suggestion prompts.
 */
val createPageMeta = PageMeta2(
	title = "\u6765\u521b\u5efa",
	status = "\u5f85\u5b8c\u5584",
	description = "\u5148\u8bf4\u8bf4\u4f60\u60f3\u542c\u7684\u4e3b\u9898\uff0c\u6765\u798f\u4f1a\u8ffd\u95ee\u7ec6\u8282\u3002",
	isDraft = true,
	suggestions = listOf(
		"\u804a\u804a\u4eca\u5929\u7684\u79d1\u6280\u65b0\u95fb",
		"\u505a\u4e00\u671f\u7761\u524d\u6545\u4e8b",
		"\u7528\u8f7b\u677e\u98ce\u683c\u8bb2\u89e3 AI"
	)
)

/**
 * The list starts with a default HostInfo(), and only host id 1 is marked as the default.
 */
val presetHosts = listOf(
	HostInfo(),
	HostInfo(id = 1L, name = "\u6765\u798f", avatarUrl = "", type = 1, isDefault = true),
	HostInfo(id = 2L, name = "\u5c0f\u64ad\u5ba2", avatarUrl = "", type = 1, isDefault = false),
	HostInfo(id = 3L, name = "\u7814\u7a76\u5458", avatarUrl = "", type = 1, isDefault = false)
)
