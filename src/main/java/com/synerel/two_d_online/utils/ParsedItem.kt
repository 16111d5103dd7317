/*
 * Serializable record of one parsed number, its integer amount and its source text.
 */
package com.synerel.two_d_online.utils

import java.io.Serializable

data class ParsedItem(
    val number: String,
    val amount: Int,
    val originalText: String
) : Serializable
