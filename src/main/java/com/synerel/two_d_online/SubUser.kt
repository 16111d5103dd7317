/*
 * Sub-user linked to a parent user id with rate and sales figures; only isActive is mutable, and
 * compensation defaults to 500.
 */
package com.synerel.two_d_online

data class SubUser(
    val id: Int,
    val parentUserId: Int,
    val displayId: Int,
    val username: String,
    val commissionRate: Int = 0,
    val compensation: Int = 500,
    val tutRatio: Int = 0,
    val password: String = "",
    var isActive: Boolean = true,
    val totalSales: Double = 0.0,
    val commissionAmount: Double = 0.0,
    val netAmount: Double = 0.0
)
