/*
 * Parcelable sales time; leaving out id gives each instance a fresh random UUID string.
 */
package com.synerel.two_d_online

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.UUID

@Parcelize
data class SalesTime(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val commission: Double,
    val multiplier: Int
) : Parcelable
