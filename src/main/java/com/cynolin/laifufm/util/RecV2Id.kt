/*
 * Identifies content by an optional string contentId and an optional numeric programId.
 */
package com.cynolin.laifufm.util

class RecV2Id(
    val contentId: String? = null,
    val programId: Long? = null,
)
