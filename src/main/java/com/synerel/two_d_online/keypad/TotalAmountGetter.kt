/*
 * Returns the current total by reading the shared totalAmount state through totalAmountOf.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class TotalAmountGetter(private val totalAmount: MutableState<Int>) : () -> Int {
    override fun invoke(): Int {
        return totalAmountOf(totalAmount)
    }
}
