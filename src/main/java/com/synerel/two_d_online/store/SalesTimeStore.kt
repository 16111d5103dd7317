/*
 * Keeps the list of sales times at three levels: a list in memory, a JSON array under one key in
 * the "sales_time_store" SharedPreferences file, and the backend's get_time_settings.php.
 * getSalesTimes serves the memory list or fills it from storage, and saveSalesTimes writes both.
 * addSalesTime and deleteSalesTime read through getSalesTimes and write through saveSalesTimes.
 * fetchSalesTimesFromBackend replaces only the memory list and falls back to getSalesTimes when it
 * gets nothing.
 */
package com.synerel.two_d_online.store

import android.content.Context
import android.util.Log
import com.synerel.two_d_online.BACKEND_URL
import com.synerel.two_d_online.SalesTime
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * SalesTimeStore - Storage for Sales Time
 * Data is fetched from the backend API and kept locally in SharedPreferences.
 */
object SalesTimeStore {
    private const val PREFS_NAME = "sales_time_store"
    private const val KEY_SALES_TIMES = "sales_times"

    // In-memory cache
    private var salesTimesCache: MutableList<SalesTime>? = null

    /**
     * Get Sales Times - from cache, otherwise from local storage
     */
    fun getSalesTimes(context: Context): List<SalesTime> {
        // Return cache if available
        salesTimesCache?.let { return it }

        // Reached only while the memory list is null, at first use or after clearCache; a missing
        // key reads as an empty array.
        val salesTimes = mutableListOf<SalesTime>()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SALES_TIMES, "[]")
        try {
            val jsonArray = JSONArray(json ?: "[]")
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                salesTimes.add(
                    SalesTime(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        commission = obj.getDouble("commission"),
                        multiplier = obj.getInt("multiplier")
                    )
                )
            }
        } catch (e: Exception) {
            // A malformed entry stops parsing, but the entries read before it are kept and cached
            // below.
            e.printStackTrace()
        }
        salesTimesCache = salesTimes
        return salesTimes
    }
    
    /**
     * Fetch Sales Times from Backend API and update cache
     */
    fun fetchSalesTimesFromBackend(context: Context): List<SalesTime> {
        val salesTimes = mutableListOf<SalesTime>()
        
        try {
            // Get admin_id from SharedPreferences
            val sharedPrefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // A stored value of 0, which is also the default when none is stored, sends the
            // request without a filter; for example 7 gives get_time_settings.php?admin_id=7.
            val adminId = sharedPrefs.getInt("ADMIN_ID", 0)
            
            val urlString = if (adminId > 0) {
                "${BACKEND_URL}get_time_settings.php?admin_id=$adminId"
            } else {
                "${BACKEND_URL}get_time_settings.php"
            }
            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                
                val jsonObj = JSONObject(response)
                if (jsonObj.getBoolean("success")) {
                    // A success reply with an empty data array still sets the memory list to
                    // empty, so the fallback at the end returns that empty list rather than the
                    // stored one.
                    val dataArray = jsonObj.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val obj = dataArray.getJSONObject(i)
                        // Backend fields map differently from stored ones: the numeric id becomes
                        // a string, "time" becomes the name, the integer commission a double and
                        // "ratio" the multiplier.
                        salesTimes.add(
                            SalesTime(
                                id = obj.getInt("id").toString(),
                                name = obj.getString("time"),
                                commission = obj.getInt("commission").toDouble(),
                                multiplier = obj.getInt("ratio")
                            )
                        )
                    }
                    // Update cache with backend data
                    salesTimesCache = salesTimes
                }
            } else {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // If an error hits partway through the loop, the entries parsed before it are still
            // returned, and the memory list is not updated.
            Log.e("SalesTimeStore", "Error fetching sales times: ${e.message}", e)
        }
        
        // Fall back to cached or locally stored data if nothing was fetched
        return if (salesTimes.isEmpty()) getSalesTimes(context) else salesTimes
    }
    
    /**
     * Save Sales Times to cache and local storage
     */
    fun saveSalesTimes(context: Context, salesTimes: List<SalesTime>) {
        // Update cache
        salesTimesCache = salesTimes.toMutableList()
        // The memory list is a copy of the argument; apply then writes storage asynchronously
        // while reads are already served from memory.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        salesTimes.forEach { st ->
            val obj = JSONObject()
            obj.put("id", st.id)
            obj.put("name", st.name)
            obj.put("commission", st.commission)
            obj.put("multiplier", st.multiplier)
            jsonArray.put(obj)
        }
        prefs.edit().putString(KEY_SALES_TIMES, jsonArray.toString()).apply()
    }
    
    /**
     * Add new Sales Time
     */
    fun addSalesTime(context: Context, salesTime: SalesTime) {
        // Appends without checking ids, so an id can appear twice; deleteSalesTime then removes
        // every copy.
        val salesTimes = getSalesTimes(context).toMutableList()
        salesTimes.add(salesTime)
        saveSalesTimes(context, salesTimes)
    }
    
    /**
     * Delete Sales Time
     */
    fun deleteSalesTime(context: Context, id: String) {
        val salesTimes = getSalesTimes(context).filter { it.id != id }
        saveSalesTimes(context, salesTimes)
    }
    
    /**
     * Clear cache
     */
    fun clearCache() {
        // Only the memory list is dropped; stored data stays and is reread on the next
        // getSalesTimes.
        salesTimesCache = null
    }
}
