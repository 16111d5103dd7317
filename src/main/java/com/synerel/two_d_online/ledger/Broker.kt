package com.synerel.two_d_online.ledger

/**
 * A broker that numbers can be handed on to, known by its name.
 */
data class Broker(val name: String)
