/*
 * Customer identity and commission rate, built by AppState from commission records.
 */
package com.synerel.two_d_online.ledger

data class Customer(
    val id: String,
    val name: String,
    val commission: Float
)
