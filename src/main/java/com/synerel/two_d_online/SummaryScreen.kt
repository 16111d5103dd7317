/*
 * Shows a per-session sales summary for the signed-in user. On first composition the session list
 * is loaded off the main thread, and a session is picked from UserPrefs or else the list's first
 * entry. Each change of the picked session writes it back to UserPrefs and fetches that session's
 * summary, which fetchSummaryData gets by an HTTP GET and parses from JSON. SummaryScreen holds
 * the screen state (session, loading flag, error text, summary) and renders loading, error or a
 * SummaryDataCard, in that priority. SummaryDataCard derives the profit or loss from the fetched
 * payouts, SummaryRow lays out each label and value, and ShowDatePicker and formatDate handle the
 * yyyy-MM-dd date form used in requests.
 */
package com.synerel.two_d_online

import android.app.DatePickerDialog
import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.synerel.two_d_online.store.SalesTimeStore

/**
 * Two effects drive the screen: the first fills salesTimes and sets timeFilter once, and the
 * second reacts to every timeFilter value. So the summary is only fetched after a session id
 * exists.
 */
@Composable
fun SummaryScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current

    val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    var selectedDate by remember { mutableStateOf(today) }
    var salesTimes by remember { mutableStateOf<List<SalesTime>>(emptyList()) }
    var timeFilter by remember { mutableStateOf("") }
    var timeDropdownExpanded by remember { mutableStateOf(false) }
    var summaryData by remember { mutableStateOf<SummaryData?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    // Keyed on Unit, so the session list is loaded only once per entry into composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        salesTimes = withContext(Dispatchers.IO) {
            loadSalesTimes(context)
        }
        // With an empty list, timeFilter stays blank and the reload effect does nothing, so only
        // the filter card is shown, with no spinner, error or summary.
        if (salesTimes.isNotEmpty()) {
            val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // The session id is stored as an Int but SalesTime ids are strings, so it is converted
            // before comparing. A missing key gives "0", which matches only a session whose id is
            // "0".
            val savedId = prefs.getInt("SELECTED_SESSION_ID", 0).toString()
            val match = salesTimes.find { it.id == savedId }
            // Assigning timeFilter changes the key of the next effect, which starts the first
            // summary fetch.
            timeFilter = if (match != null) savedId else salesTimes.first().id
        }
    }

    // When timeFilter changes while a fetch is running, Compose cancels the old coroutine and
    // starts a new one. Picking the session that is already selected does not refetch, because the
    // key is unchanged.
    LaunchedEffect(timeFilter) {
        if (timeFilter.isNotBlank()) {
            isLoading = true
            errorMessage = ""

            val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // The selection is saved before the user check, so it persists even when no fetch
            // follows. toInt requires numeric session ids, and the name falls back to an empty
            // string when the id is not in the list.
            prefs.edit().putInt("SELECTED_SESSION_ID", timeFilter.toInt()).putString("SELECTED_SESSION_NAME", salesTimes.find { it.id == timeFilter }?.name.orEmpty()).apply()
            val currentUserId = prefs.getInt("USER_ID", 0)

            // A missing USER_ID reads as 0, which stops here with a visible message and no network
            // call.
            if (currentUserId == 0) {
                errorMessage = "USER_ID မရှိသေးပါ"
                isLoading = false
                return@LaunchedEffect
            }

            Log.d("SummaryActivity", "Fetching summary for USER_ID: $currentUserId, session: $timeFilter")

            // Any earlier summaryData stays in place until this call returns, but it is hidden
            // while isLoading is true.
            summaryData = withContext(Dispatchers.IO) {
                loadSummaryForUser(context, currentUserId, timeFilter, errorMessage)
            }
            // A null result covers a non-200 response, success=false, malformed JSON and network
            // exceptions; they all collapse into this one message.
            if (summaryData == null) errorMessage = "Error fetching summary"
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ရလဒ် / စုံစမ်းရန်") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Session Filter Only (No Date Filter)
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(4.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "ရလဒ် / စုံစမ်းရန်",
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 8.dp)
                        ) {
                            // The field shows the name of the selected session, or an empty string
                            // until the list has loaded or when the id has no match.
                            OutlinedTextField(
                                value = salesTimes.find { it.id == timeFilter }?.name ?: "",
                                onValueChange = {},
                                readOnly = true,
                                enabled = false, // disabled, so the tap reaches the clickable below and opens the menu
                                colors = OutlinedTextFieldDefaults.colors(disabledTextColor = Color.Black, disabledBorderColor = Color.Gray, disabledLabelColor = Color.DarkGray, disabledTrailingIconColor = Color.DarkGray),
                                label = { Text("စတင်ဖွင့်ပွဲ") },
                                trailingIcon = {
                                    Icon(
                                        if (timeDropdownExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                                        null
                                    )
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(56.dp)
                                    .clickable { timeDropdownExpanded = true },
                                shape = RoundedCornerShape(8.dp)
                            )
                            DropdownMenu(
                                expanded = timeDropdownExpanded,
                                onDismissRequest = { timeDropdownExpanded = false }
                            ) {
                                // Choosing an item only sets timeFilter; the keyed effect above
                                // does the saving and fetching.
                                salesTimes.forEach { time ->
                                    DropdownMenuItem(
                                        text = { Text(time.name) },
                                        onClick = {
                                            timeFilter = time.id
                                            timeDropdownExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Results
            when {
                // The order of the branches matters: the loading state wins over everything else,
                // and an error is shown instead of any summary still held from a previous session.
                isLoading -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                errorMessage.isNotEmpty() -> Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))) {
                    Text(errorMessage, Modifier.padding(16.dp), color = Color.Black, fontWeight = FontWeight.Bold)
                }
                summaryData != null -> {
                    // These preference values are read again on each recomposition of this branch
                    // and handed to the card.
                    val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                    val userCompensation = prefs.getInt("USER_COMPENSATION", 0)
                    val userTutRatio = prefs.getInt("USER_TUT_RATIO", 0)
                    SummaryDataCard(summaryData!!, timeFilter, salesTimes, userCompensation, userTutRatio)
                }
            }
        }
    }
}

/**
 * Opens the platform date dialog as a side effect of entering composition, and reports the pick as
 * a yyyy-MM-dd string.
 */
@Composable
fun ShowDatePicker(
    initialDate: String,
    onDateSelected: (String) -> Unit
) {
    val context = LocalContext.current
    // Calendar.getInstance starts at the current time, so an unparsable initialDate silently
    // leaves today preselected.
    val initialC = Calendar.getInstance()

    try {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date = sdf.parse(initialDate)
        initialC.time = date ?: Date()
    } catch (e: Exception) { }

    // Keyed on Unit, so the dialog is shown once when this composable appears, and is dismissed by
    // onDispose when it leaves composition.
    DisposableEffect(Unit) {
        val picker = DatePickerDialog(
            context,
            { _, year, month, day ->
                val selectedDate = String.format("%04d-%02d-%02d", year, month + 1, day)
                onDateSelected(selectedDate)
            },
            initialC.get(Calendar.YEAR),
            initialC.get(Calendar.MONTH),
            initialC.get(Calendar.DAY_OF_MONTH)
        )
        picker.show()
        onDispose {
            picker.dismiss()
        }
    }
}

/**
 * Renders one summary: the winning number (or "---"), the session name, the sales and commission
 * lines, both payouts, and a closing profit or loss line.
 */
@Composable
fun SummaryDataCard(data: SummaryData, timeFilter: String, salesTimes: List<SalesTime>, userCompensation: Int, userTutRatio: Int) {
    // The session name is looked up again from the id; when there is no match it is blank and the
    // bracketed name line is omitted.
    val timeName = salesTimes.find { it.id == timeFilter }?.name ?: ""

    // Ratios come from the summary data; userCompensation and userTutRatio are not applied
    val actualWinningRatio = data.winningRatio
    val actualTutRatio = data.tutRatio

    // Payouts come directly from the summary data
    val directPayout = data.winningPayout
    val tutPayout = data.tutPayout

    // Payout profit/loss = total payout - net after commission
    val currentTotalPayout = directPayout + tutPayout
    // For example, a net of 90,000 with payouts of 70,000 and 30,000 gives 100,000 - 90,000 =
    // 10,000.
    val payoutProfitLoss = currentTotalPayout - data.netAfterCommission

    // Check if it is loss
    val isPayoutLoss = payoutProfitLoss > 0
    val payoutProfitLabel = if (isPayoutLoss) "အရှုံး" else "အမြတ်"
    val payoutProfitColor = if (isPayoutLoss) Color(0xFFD32F2F) else Color(0xFF2E7D32)

    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(4.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // A blank winning number, meaning the server omitted it or sent an empty value,
                // shows the "---" placeholder in grey.
                if (data.winningNumber.isNotBlank()) {
                    Text(data.winningNumber, color = Color(0xFFD32F2F), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                } else {
                    Text("---", color = Color(0xFF636E72), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                if (timeName.isNotBlank()) {
                    Text("( $timeName )", color = Color(0xFF636E72), fontSize = 14.sp)
                }
            }

            Divider(thickness = 1.dp, color = Color(0xFFB2BEC3))

            // Display Summary Rows
            SummaryRow("စုစုပေါင်းရောင်းကြေး", "${formatCurrency(data.totalSales)} ကျပ်")
            SummaryRow("ကော်မရှင်ခ ( ${data.commissionRate}% )", "${formatCurrency(data.commission)} ကျပ်")
            SummaryRow("ကော်နူတ်ပီးငွေ", "${formatCurrency(data.netAfterCommission)} ကျပ်")
            // Direct win payout, shown in red
            SummaryRow("ဒဲ့ ( ${formatCurrency(actualWinningRatio)}% )", "${formatCurrency(directPayout)} ( ${formatCurrency(data.winningAmount)} ဘိုး )", color = Color(0xFFD32F2F))

            // Tut payout, shown in red
            SummaryRow("တွတ် ( ${actualTutRatio}% )", "${formatCurrency(tutPayout)} ( ${formatCurrency(data.tutAmount)} ဘိုး )", color = Color(0xFFD32F2F))

            Divider(thickness = 2.dp, color = Color(0xFF95A5A6))

            // Display Payout Profit/Loss
            val prefix = if (isPayoutLoss) "-" else "+"
            // The sign is carried by the prefix, so the magnitude is formatted without a minus
            // sign.
            val displayAmount = Math.abs(payoutProfitLoss)
            SummaryRow(payoutProfitLabel, "$prefix ${formatCurrency(displayAmount)} ကျပ်", color = payoutProfitColor, isBold = true)
        }
    }
}

/**
 * Places the label at the start and the value at the end of a full-width row. The color applies
 * only to the value, while isBold applies to both texts.
 */
@Composable
fun SummaryRow(label: String, value: String, color: Color = Color.Unspecified, isBold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal)
        Text(value, color = color, fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * Reorders a yyyy-MM-dd string to dd-MM-yyyy, keeping the digits and dashes. Input that fails to
 * parse is returned unchanged.
 */
fun formatDate(dateStr: String): String {
    return try {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val date = inputFormat.parse(dateStr)
        date?.let { outputFormat.format(it) } ?: dateStr
    } catch (e: Exception) {
        dateStr
    }
}

/**
 * Groups thousands with the default locale's separator, so 1234567 becomes "1,234,567" in a comma
 * locale. A negative value keeps its minus sign.
 */
fun formatCurrency(amount: Int): String {
    return String.format("%,d", amount)
}

/**
 * Runs entirely on Dispatchers.IO and returns null instead of throwing. An explicit userId above 0
 * takes precedence over the stored USER_ID.
 */
suspend fun fetchSummaryData(
    context: Context,
    startDate: String,
    endDate: String,
    sessionId: String,
    isAdmin: Boolean,
    userId: Int = 0
): SummaryData? = withContext(Dispatchers.IO) {
    try {
        val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // For example, a caller passing userId = 0 falls back to the preference, and if that is
        // also missing the request is never sent.
        val finalUserId = if (userId > 0) userId else prefs.getInt("USER_ID", 0)

        if (finalUserId == 0) {
            Log.e("SummaryActivity", "USER_ID is 0, cannot fetch summary")
            return@withContext null
        }

        // Date and session values are form-encoded in UTF-8, so they can be placed directly into
        // the query string. user_id is an Int and needs no encoding.
        val encodedStart = URLEncoder.encode(startDate, "UTF-8")
        val encodedEnd = URLEncoder.encode(endDate, "UTF-8")
        val encodedSession = URLEncoder.encode(sessionId, "UTF-8")
        // BACKEND_URL is joined with the script name with no separator, so it must end with a
        // slash. isAdmin is sent as 1 or 0.
        val urlString = "${BACKEND_URL}get_summary_data.php?user_id=$finalUserId&start_date=$encodedStart&end_date=$encodedEnd&session_id=$encodedSession&is_admin=${if(isAdmin) 1 else 0}"
        Log.d("SummaryActivity", "Fetching summary from: $urlString")

        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        // Only HTTP 200 is read; any other status falls through to the disconnect below and
        // returns null.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val response = connection.getInputStream().bufferedReader().readText()
            connection.disconnect()

            val json = JSONObject(response)
            // getBoolean and getJSONObject throw when "success" or "data" is missing; the catch
            // below turns that into a logged null. success=false returns null without throwing.
            if (json.getBoolean("success")) {
                // Inside data, each field uses an opt getter, so a missing or non-numeric field
                // becomes 0 rather than failing. commission_rate defaults to 10, and
                // winning_number defaults to an empty string.
                val data = json.getJSONObject("data")

                // Safely get values with defaults
                return@withContext SummaryData(
                    totalSales = data.optInt("total_sales", 0),
                    commission = data.optInt("commission", 0),
                    commissionRate = data.optInt("commission_rate", 10),
                    netAfterCommission = data.optInt("net_after_commission", 0),
                    winningPayout = data.optInt("winning_payout", 0),
                    winningAmount = data.optInt("winning_amount", 0),
                    winningRatio = data.optInt("winning_ratio", 0),
                    tutAmount = data.optInt("tut_amount", 0),
                    tutPayout = data.optInt("tut_payout", 0),
                    tutRatio = data.optInt("tut_ratio", 0),
                    netProfitLoss = data.optInt("net_profit_loss", 0),
                    breakTotal = data.optInt("break_total", 0),
                    breakCommission = data.optInt("break_commission", 0),
                    breakNet = data.optInt("break_net", 0),
                    breakPayout = data.optInt("break_payout", 0),
                    breakProfitLoss = data.optInt("break_profit_loss", 0),
                    finalNet = data.optInt("final_net", 0),
                    winningNumber = data.optString("winning_number", ""),
                    voucherCount = data.optInt("voucher_count", 0)
                )
            }
        }
        // Reached only for a non-200 status or success=false; the success path has already
        // disconnected before parsing.
        connection.disconnect()
    } catch (e: Exception) {
        Log.e("SummaryActivity", "Error fetching summary: ${e.message}", e)
    }
    // The common failure result of the block: it is reached after a caught exception or any
    // non-successful response.
    null
}

/**
 * SummaryScreen calls this inside withContext(Dispatchers.IO), so the backend fetch runs off the
 * main thread.
 */
fun loadSalesTimes(context: Context): List<SalesTime> = SalesTimeStore.fetchSalesTimesFromBackend(context)

/** The user's summary for the selected date (UserPrefs SELECTED_DATE, else today) and the given session. */
suspend fun loadSummaryForUser(context: Context, userId: Int, sessionId: String, errorMessage: String): SummaryData? {
    // The same date is passed as both start and end, so the request covers a single day. It is
    // always sent as a non-admin request.
    val date = selectedDateOf(context)
    return fetchSummaryData(context, date, date, sessionId, isAdmin = false, userId = userId)
}
