/*
 * Lets a parent user create a sub user, or edit an existing one when the launching intent carries
 * an "id" extra. onCreate binds the form and closes the screen if no parent id is passed. In edit
 * mode it fills the fields from intent extras; in add mode it asks the server for the next id to
 * show. Save checks a locally stored active flag, then saveSubUser validates the form and posts
 * form-encoded fields on a background executor. The reply goes back to the main thread, where
 * handleResponse closes the screen on success or shows the server message.
 */
package com.synerel.two_d_online

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.io.OutputStreamWriter
import org.json.JSONObject

class AddSubUserActivity : AppCompatActivity() {

    private lateinit var etUsername: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etTutRatio: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var switchAccountStatus: Switch
    private lateinit var btnSave: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvNextId: TextView
    private lateinit var toolbarTitle: TextView

    /**
     * Zero means no parent was passed; onCreate then finishes and returns, so later code only runs
     * with a nonzero value.
     */
    private var parentUserId: Int = 0
    /**
     * Set together with editId in onCreate when the intent has an "id" extra; they choose the
     * update endpoint and send id instead of parent_user_id.
     */
    private var isEditMode = false
    private var editId = -1

    private val BASE_URL = BACKEND_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sub_user)

        etUsername = findViewById(R.id.etUsername)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etTutRatio = findViewById(R.id.etTutRatio)
        etPassword = findViewById(R.id.etPassword)
        switchAccountStatus = findViewById(R.id.switchAccountStatus)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        tvNextId = findViewById(R.id.tvNextId)

        parentUserId = intent.getIntExtra("parent_user_id", 0)

        // Checked first because neither mode can build its request without a parent id.
        if (parentUserId == 0) {
            Toast.makeText(this, "Parent user ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            // The label falls back to editId when no display_id extra is sent, e.g. id 42 without
            // display_id shows 42.
            val serverDisplayId = intent.getIntExtra("display_id", editId)
            tvNextId.text = serverDisplayId.toString()

            etUsername.setText(intent.getStringExtra("username") ?: "")
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
            // Missing extras use the same fallbacks saveSubUser applies to blank fields: 500 for
            // compensation and 0 for tut ratio.
            etCompensation.setText(intent.getIntExtra("compensation", 500).toString())
            etTutRatio.setText(intent.getIntExtra("tut_ratio", 0).toString())
            etPassword.setText(intent.getStringExtra("password") ?: "")

            val activeStatus = intent.getIntExtra("is_active", 1)
            // Any value other than 1, such as 0, leaves the switch off.
            switchAccountStatus.isChecked = (activeStatus == 1)

        } else {
            fetchNextId()
        }

        btnBack.setOnClickListener { finish() }

        btnSave.setOnClickListener {
            // Read on every tap, so a stored false blocks saving even for a valid form; a missing
            // flag counts as active.
            val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            val isUserActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)

            if (!isUserActive) {
                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
            } else {
                saveSubUser()
            }
        }
    }

    /**
     * Runs the GET on a one-shot background thread and posts label updates to the main looper,
     * since views may only be changed there. A non-200 reply leaves the label unchanged, while a
     * network or parse failure shows 1. shutdown lets the queued task finish and then ends the
     * thread.
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlString = "${BASE_URL}get_next_sub_user_id.php?parent_user_id=$parentUserId"
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            // Any other status leaves the label as it was.
                            if (json.getString("status") == "success") {
                                val nextId = json.getInt("next_id")
                                tvNextId.text = nextId.toString()
                            }
                        } catch (e: Exception) {
                            tvNextId.text = "1"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    tvNextId.text = "1"
                }
            }
        }
        executor.shutdown()
    }

    private fun saveSubUser() {
        val username = etUsername.text.toString().trim()
        val commStr = etCommission.text.toString().trim()
        val compStr = etCompensation.text.toString().trim()
        val tutRatioStr = etTutRatio.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val isActiveInt = if (switchAccountStatus.isChecked) 1 else 0

        // Each check returns early with a toast; show returns Unit, so returning it fits this Unit
        // function.
        if (username.isEmpty()) return Toast.makeText(this, "အမည်ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
        if (commStr.isEmpty()) return Toast.makeText(this, "ကော်မရှင် % ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()

        // Non-numeric text becomes 0, which passes the range check: "abc" saves 0, while "150" is
        // rejected.
        val commission = commStr.toIntOrNull() ?: 0
        if (commission !in 0..100) return Toast.makeText(this, "ကော်မရှင် 0-100 အတွင်း ဖြစ်ရမည်", Toast.LENGTH_SHORT).show()

        // Blank or non-numeric values fall back without any range check.
        val compensation = compStr.toIntOrNull() ?: 500
        val tutRatio = tutRatioStr.toIntOrNull() ?: 0

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val targetUrl = if (isEditMode) {
                    "${BASE_URL}update_sub_user.php"
                } else {
                    "${BASE_URL}add_sub_user.php"
                }

                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only the two free-text fields are encoded; the numbers are plain digits and need
                // no escaping.
                val encodedUsername = URLEncoder.encode(username, "UTF-8")
                val encodedPassword = URLEncoder.encode(password, "UTF-8")

                val postData = StringBuilder()
                postData.append("username=$encodedUsername")
                postData.append("&commission_rate=$commission")
                postData.append("&compensation=$compensation")
                postData.append("&tut_ratio=$tutRatio")
                postData.append("&password=$encodedPassword")
                postData.append("&is_active=$isActiveInt") // Include Status in POST

                // An update names the row by id, while an add ties the new row to its parent.
                if (isEditMode) {
                    postData.append("&id=$editId")
                } else {
                    postData.append("&parent_user_id=$parentUserId")
                }

                // Closing the writer completes the body; reading responseCode below then waits for
                // the server's reply.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData.toString())
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val result = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        handleResponse(result)
                    }
                } else {
                    handler.post {
                        Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. Only a status of exactly success finishes the screen; any other
     * status shows the message field or "Error", and unparsable text shows "Invalid Response",
     * leaving the form open for another try.
     */
    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val msg = if(json.has("message")) json.getString("message") else "Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
