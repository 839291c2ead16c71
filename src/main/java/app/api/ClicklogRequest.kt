package app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Batch of [ClicklogItem]s.
 */
@Serializable
@SerialName("com.cynolin.laifufm.api.ClicklogRequest")
data class ClicklogRequest(
    val items: List<ClicklogItem>,
)
