/*
 * Holds pieces shared by the report screens: the selected date from preferences, a composable that
 * loads a sub-user's vouchers, and the frame the reports draw into. The loader reads the session
 * and date from UserPrefs each time it starts. It hands the blocking fetch to Dispatchers.IO and
 * returns the latest list to the caller's composition.
 */
package com.synerel.two_d_online

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.synerel.two_d_online.store.CommissionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The selected date from UserPrefs, or today, as yyyy-MM-dd. */
fun selectedDateOf(context: Context): String =
    context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("SELECTED_DATE", "").orEmpty()
        .ifEmpty { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) }

/** A sub-user's vouchers of the selected session and date, read again when [reloadKey] changes; null while loading. */
@Composable
fun subUserVouchers(subUserId: Int, reloadKey: Any = Unit): List<CommissionStore.Voucher>? {
    val context = LocalContext.current
    // Starts as null and is never reset, so null means the first read has not finished.
    // fetchVouchers returns an empty list on failure, never null.
    var vouchers by remember { mutableStateOf<List<CommissionStore.Voucher>?>(null) }
    // Only reloadKey restarts the read. The session and date are read fresh at each start, and
    // subUserId is the value captured when the effect launched.
    LaunchedEffect(reloadKey) {
        // Gives 0 when no session is selected, which fetchVouchers treats as no session filter.
        val sessionId = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("SELECTED_SESSION_ID", 0)
        vouchers = withContext(Dispatchers.IO) { CommissionStore.fetchVouchers(subUserId.toString(), sessionId, selectedDateOf(context)) }
    }
    return vouchers
}

/** The report screens' frame: a top bar with the title and back, over a scrolling column. */
@Composable
fun ReportScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs inside a Column that fills the space under the top bar. It is padded
    // 16dp, scrolls vertically and spaces its children 8dp apart, so callers only emit rows.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}
