/*
 * A no-op action, usable wherever a parameterless callback is required.
 */
package com.synerel.two_d_online.keypad

object EmptyAction : () -> Unit {
    override fun invoke() {}
}
