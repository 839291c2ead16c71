/*
 * Keeps search terms as a list of strings, empty by default.
 */
package com.cynolin.laifufm.util

data class SearchHistory(
    val terms: List<String> = listOf()
)
