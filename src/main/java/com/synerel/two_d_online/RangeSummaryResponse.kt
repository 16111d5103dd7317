/*
 * Pairs range-summary day rows with a total profit and the range bounds as strings.
 */
package com.synerel.two_d_online

data class RangeSummaryResponse(
    val rows: List<RangeDayRow>,
    val totalProfit: Int,
    val rangeStart: String,
    val rangeEnd: String
)
