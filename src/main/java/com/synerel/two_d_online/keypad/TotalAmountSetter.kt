/*
 * Writes a new total into the shared totalAmount state, the write side that matches
 * TotalAmountGetter's read.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class TotalAmountSetter(private val totalAmount: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(it: Int) {
        setTotalAmount(totalAmount, it)
    }
}
