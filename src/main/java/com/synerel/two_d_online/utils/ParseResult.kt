/*
 * Serializable grouping of parsed items with the accepted and rejected input lines.
 */
package com.synerel.two_d_online.utils

import java.io.Serializable

data class ParseResult(
    val rawItems: List<ParsedItem>,
    val successfulItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val successfulLines: List<String> = emptyList(),
    val total: Int = 0
) : Serializable
