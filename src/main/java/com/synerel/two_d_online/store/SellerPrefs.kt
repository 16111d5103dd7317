/*
 * Reads and writes seller settings in the "seller_prefs" SharedPreferences file, opening it on
 * each call; the string getters return an empty string when a key is absent.
 */
package com.synerel.two_d_online.store

import android.content.Context

/**
 * SellerPrefs - Local SharedPreferences storage for Seller settings
 */
object SellerPrefs {
    
    fun getSelectedDate(context: Context): String {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        return prefs.getString("selected_date", "") ?: ""
    }

    fun getCurrentSalesTimeId(context: Context): String {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        return prefs.getString("current_sales_time_id", "") ?: ""
    }

    fun getMorningResult(context: Context): String {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        return prefs.getString("morning_result", "") ?: ""
    }

    fun getEveningResult(context: Context): String {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        return prefs.getString("evening_result", "") ?: ""
    }
    
    // Break amount stored per sales time
    fun getBreakAmount1ForTime(context: Context, timeId: String): Int {
        // The key embeds the time id, so time "3" reads "break_amount_1_time_3", and an unset time
        // gives 0.
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        return prefs.getInt("break_amount_1_time_$timeId", 0)
    }
    
    fun setBreakAmount1ForTime(context: Context, timeId: String, amount: Int) {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        // apply saves asynchronously; the setter builds the same key as the getter so the two stay
        // paired.
        prefs.edit().putInt("break_amount_1_time_$timeId", amount).apply()
    }
}
