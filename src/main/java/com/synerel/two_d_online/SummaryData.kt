/*
 * Immutable holder for a summary's integer sales, payout, ratio and profit figures, its winning
 * number as text and a voucher count.
 */
package com.synerel.two_d_online

/**
 * Every field has a default, so SummaryData() yields zeros and an empty winningNumber.
 */
data class SummaryData(
    val totalSales: Int = 0,
    val commission: Int = 0,
    val commissionRate: Int = 0,
    val netAfterCommission: Int = 0,
    val winningPayout: Int = 0,
    val winningAmount: Int = 0,
    val winningRatio: Int = 0,
    val tutAmount: Int = 0,
    val tutPayout: Int = 0,
    val tutRatio: Int = 0,
    val netProfitLoss: Int = 0,
    val breakTotal: Int = 0,
    val breakCommission: Int = 0,
    val breakNet: Int = 0,
    val breakPayout: Int = 0,
    val breakProfitLoss: Int = 0,
    val finalNet: Int = 0,
    val winningNumber: String = "",
    val voucherCount: Int = 0
)
