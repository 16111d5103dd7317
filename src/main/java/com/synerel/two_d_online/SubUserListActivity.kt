/*
 * Lists the signed-in user's sub-users for the session and date stored in the "UserPrefs"
 * preferences, and lets the user search, add, edit and delete them. onCreate and onResume load
 * those preferences and call fetchSubUsers, which runs an HTTP GET on a background executor and
 * posts the response body to the main thread. parseSubUsers turns that body into allSubUsers,
 * applySearch filters it, and bindSubUsers builds a new SubUserAdapter from the result. Adding and
 * editing open AddSubUserActivity with intent extras, and deleting goes through a confirmation
 * dialog and a POST, then fetches the list again. The add, edit and delete actions are all blocked
 * while the account-active flag in preferences is false.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class SubUserListActivity : AppCompatActivity() {

    /**
     * Endpoint file names are appended straight onto this value, so it must already end with the
     * path separator.
     */
    private val BASE_URL = BACKEND_URL
    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var etSearchName: EditText
    /**
     * Holds the last list fully parsed from the server. Search always filters this list, not the
     * adapter's list, so clearing the query brings back every row.
     */
    private var allSubUsers: List<SubUser> = emptyList()
    /**
     * The value 0 means no user is stored, and onCreate then closes the activity.
     */
    private var parentUserId = 0
    /**
     * The value 0 leaves session_id out of the list query.
     */
    private var sessionId = 0
    private var sessionName = ""
    private var isSessionActive = true
    private var isAccountActive = true
    private var selectedDate = ""
    /**
     * Stays null until the first successful parse, which is why onResume uses a safe call on it.
     */
    private var subUserAdapter: SubUserAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_user_list)

        // UserPrefs မှ User ID နှင့် Session ID ကို ယူခြင်း
        val sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        parentUserId = sharedPref.getInt("USER_ID", 0)
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        sessionName = sharedPref.getString("SELECTED_SESSION_NAME", "") ?: ""
        isSessionActive = sharedPref.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
        isAccountActive = sharedPref.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
        // Read selected date, fallback to today's date if not present
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        // A missing date falls back to the device's current day in year-month-day form, so the
        // query always carries a date.
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // Calling finish() in onCreate skips onStart and onResume, so the views declared lateinit
        // are never used uninitialised after this early return.
        if (parentUserId == 0) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Init Views
        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        etSearchName = findViewById(R.id.etSearchName)
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        
        // Back Button Logic
        btnBack.setOnClickListener {
            finish()
        }

        // Add Button Logic
        fabAdd.setOnClickListener {
            if (!isAccountActive) {
                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(this, AddSubUserActivity::class.java)
            // Only the parent id is sent here, while the edit path also sends the sub-user's own
            // fields.
            intent.putExtra("parent_user_id", parentUserId) // Parent ID ကို ပို့ပေးရမယ်
            startActivity(intent)
        }

        // Search by name: simple filter on each text change
        etSearchName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit and filters in memory, so typing never causes a network call.
            override fun afterTextChanged(s: Editable?) {
                applySearch()
            }
        })

        // Data Fetch
        fetchSubUsers()
    }

    override fun onResume() {
        super.onResume()
        // Reload preferences in case session changed while this activity was stopped
        val sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // Only session, account and date values are re-read here. parentUserId keeps its value
        // from onCreate.
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        sessionName = sharedPref.getString("SELECTED_SESSION_NAME", "") ?: ""
        isSessionActive = sharedPref.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
        isAccountActive = sharedPref.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // Pushes the new session values into the current adapter so they apply before the re-fetch
        // finishes. This does nothing on the first resume, because no adapter exists yet.
        subUserAdapter?.updateSession(sessionId, sessionName, isSessionActive, isAccountActive)

        // Re-fetch list with new session
        fetchSubUsers()
    }

    private fun fetchSubUsers() {
        // Each call creates its own executor. The shutdown below lets the submitted task run to
        // completion and then releases the thread.
        val executor = Executors.newSingleThreadExecutor()
        // Results are posted through this handler so that toasts and view updates happen on the
        // main thread.
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Query: get_sub_users.php?parent_user_id=1&session_id=X&date=YYYY-MM-DD
                var endpoint = "${BASE_URL}get_sub_users.php?parent_user_id=$parentUserId"
                if (sessionId > 0) {
                    endpoint += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    endpoint += "&date=$selectedDate"
                }

                val url = URL(endpoint)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // If no connection is made within 5 seconds, an exception is thrown and the catch
                // below shows the network toast.
                conn.connectTimeout = 5000

                // For any status other than 200, the body is not read and only the code is shown.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseSubUsers(response) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                // Catches any failure in building the URL, connecting or reading, and leaves the
                // current list on screen.
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    private fun parseSubUsers(jsonString: String) {
        try {
            val jsonObject = JSONObject(jsonString)
            // If status is missing or is not "success", nothing happens and the previous list
            // stays shown.
            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                val dataArray = jsonObject.getJSONArray("data")
                val list = ArrayList<SubUser>()

                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // The keys id, parent_user_id, username and commission_rate are required. If
                    // one is missing in any element, a JSONException is thrown, the catch below
                    // discards the whole response, and allSubUsers is left unchanged.
                    val id = obj.getInt("id")
                    val parentId = obj.getInt("parent_user_id")
                    val username = obj.getString("username")
                    val commRate = obj.getInt("commission_rate")

                    // Only is_active equal to 1 counts as active. Any other number counts as
                    // inactive, and a missing key counts as active.
                    val isActive = if (obj.has("is_active")) obj.getInt("is_active") == 1 else true
                    val totalSales = if (obj.has("total_sales")) obj.getDouble("total_sales") else 0.0
                    val commissionAmount = if (obj.has("commission_amount")) obj.getDouble("commission_amount") else 0.0
                    val netAmount = if (obj.has("net_amount")) obj.getDouble("net_amount") else 0.0
                    // If display_id is missing or null, the element's position plus one is used.
                    // For example, the third element gets 3.
                    val displayId = if (obj.has("display_id") && !obj.isNull("display_id")) obj.getInt("display_id") else (i + 1)

                    // compensation, tut_ratio and password fields are optional
                    val compensation = if (obj.has("compensation")) obj.getInt("compensation") else 500
                    val tutRatio = if (obj.has("tut_ratio")) obj.getInt("tut_ratio") else 0
                    val password = if (obj.has("password")) obj.getString("password") else ""

                    // Constructor: id, parent, displayId, username, commissionRate, compensation, tutRatio, password, isActive, totalSales, commissionAmount, netAmount
                    list.add(SubUser(id, parentId, displayId, username, commRate, compensation, tutRatio, password, isActive, totalSales, commissionAmount, netAmount))
                }

                // The list is swapped in only after every element has parsed, so a failure partway
                // through never leaves a partial list.
                allSubUsers = list
                applySearch()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    private fun applySearch() {
        // Leading and trailing spaces are trimmed, so a query made only of spaces shows every
        // sub-user.
        val q = etSearchName.text.toString().trim()
        val filtered = if (q.isEmpty()) allSubUsers else {
            // Exact matches win over partial ones. With users "An" and "Andy", the query "an"
            // shows only "An", while "nd" falls through to the contains filter and shows "Andy".
            val exact = allSubUsers.filter { it.username.equals(q, ignoreCase = true) }
            if (exact.isNotEmpty()) exact else allSubUsers.filter { it.username.contains(q, ignoreCase = true) }
        }
        bindSubUsers(filtered)
    }

    private fun bindSubUsers(subUserList: List<SubUser>) {
        // Initialize CommissionActivity subusers from fetched data
        CommissionActivity.initializeFromSubUsers(allSubUsers)
        // A new adapter is built on each call and stored, so that onResume's updateSession reaches
        // the one currently shown.
        subUserAdapter = SubUserAdapter(
            subUserList,
            { subUser ->
                if (!isAccountActive) {
                    Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                } else {
                    // Edit Logic: 
                    // Click ရင် AddSubUserActivity ကို ပြန်သုံးပြီး Data ပို့မယ်
                    val intent = Intent(this, AddSubUserActivity::class.java)
                    // These extras carry the sub-user's current values to the edit screen.
                    // is_active is sent as 1 or 0, matching the server's format.
                    intent.putExtra("id", subUser.id)
                    intent.putExtra("display_id", subUser.displayId)
                    intent.putExtra("parent_user_id", parentUserId)
                    intent.putExtra("username", subUser.username)
                    intent.putExtra("commission_rate", subUser.commissionRate)
                    intent.putExtra("compensation", subUser.compensation)
                    intent.putExtra("tut_ratio", subUser.tutRatio)
                    intent.putExtra("password", subUser.password)
                    intent.putExtra("is_active", if (subUser.isActive) 1 else 0)
                    startActivity(intent)
                }
            },
            { subUser ->
                if (!isAccountActive) {
                    Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                } else {
                    // Delete confirmation
                    showDeleteConfirmation(subUser)
                }
            },
            sessionId, sessionName, isSessionActive, isAccountActive
        )

        recyclerView.adapter = subUserAdapter
    }

    private fun showDeleteConfirmation(subUser: SubUser) {
        // The positive button starts the delete. The negative button has a null listener, so it
        // only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("ထိုးသားဖျက်မည်")
            .setMessage("${subUser.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteSubUser(subUser.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun deleteSubUser(id: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Sends the id as a form-encoded POST body.
                val url = URL("${BASE_URL}delete_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The id is an integer, so the body needs no encoding. For example, id 12 gives
                // "id=12".
                val postData = "id=$id"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                // The writer is closed before responseCode is read, so the whole body has been
                // sent when the response is awaited.
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            // On success the list is fetched again from the server rather than
                            // having the row removed locally. On failure, the server's message is
                            // shown, or a built-in text if it has none.
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                fetchSubUsers() // Refresh list
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Posts the new active state for one sub-user. Only exceptions produce a toast, and a non-200
     * status is not reported.
     */
    private fun toggleSubUserStatus(id: Int, isActive: Boolean) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}toggle_sub_user_status.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // For example, id 5 with isActive false gives "id=5&status=0".
                val postData = "id=$id&status=${if (isActive) 1 else 0}"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Sends the request; the response is not used
                conn.responseCode
            } catch (e: Exception) {
                // Any failure in connecting or writing ends here, and the failure toast is posted
                // to the main thread.
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Update Failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }
}
