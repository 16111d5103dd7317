/*
 * Pairs raw keypad text with its parsed number-amount pairs, stamped with a nanosecond id.
 */
package com.synerel.two_d_online.keypad

data class Batch(
    val rawText: String,
    val numbers: MutableList<Pair<String, Int>>,
    val id: Long = System.nanoTime()
)
