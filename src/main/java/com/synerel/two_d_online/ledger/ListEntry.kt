/*
 * One submitted list of number-amount pairs with its customer, date, time and total.
 */
package com.synerel.two_d_online.ledger

data class ListEntry(
    val customerId: String,
    val customerName: String,
    val date: String,
    val time: String,
    val totalAmount: Int,
    val items: List<Pair<String, Int>>
)
