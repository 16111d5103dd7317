package com.synerel.two_d_online.keypad

// UI models
data class UiEntry(
    val numLabel: String,
    val amount: Int,
    val id: Long,
    val batchId: Long // parent batch id
)
