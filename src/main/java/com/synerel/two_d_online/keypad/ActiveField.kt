/*
 * Identifies which of the two keypad fields, number or amount, is active.
 */
package com.synerel.two_d_online.keypad

enum class ActiveField { Number, Amount }
