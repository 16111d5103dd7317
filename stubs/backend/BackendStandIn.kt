// Stand-in for the app's PHP backend (a server that cannot be had here): a small in-memory HTTP server on
// 127.0.0.1 that serves every endpoint the app calls under /backend/. Sub-users and vouchers are kept as the
// app sends them and every total is computed from the stored vouchers; what only an admin sets (sales times,
// closed and front numbers, break limits, winning numbers) comes from a seed file or the caller's own calls.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Binds its own port, where 0 lets the OS choose, and answers requests from construction until
 * close; all state sits in the collections below, and every admin call and every request take the
 * instance lock.
 */
class BackendStandIn(port: Int = 0) : AutoCloseable {
    /**
     * commissionRate is a percent of sales, while compensation and tutRatio multiply direct and
     * tut winning amounts in the range summary.
     */
    class SubUser(
        val id: Int, val parentUserId: Int, val displayId: Int, var username: String, var commissionRate: Int,
        var compensation: Int, var tutRatio: Int, var password: String, var isActive: Int
    )
    /**
     * commission is a percent of sales, ratio and tutRatio multiply winning amounts in the
     * summary, and defaultBreak caps a number's total stake per session and day when it has no
     * break limit.
     */
    class Session(val id: Int, val time: String, val commission: Int, val ratio: Int, val tutRatio: Int, val defaultBreak: Int)
    /**
     * sessionName is copied from the session's time when the voucher is made, empty if the session
     * is unknown; items may grow later through add_voucher_items.php.
     */
    class Voucher(
        val id: Int, val subUserId: Int, val parentUserId: Int, val sessionId: Int, val sessionName: String,
        val date: String, val items: MutableList<Pair<String, Int>>
    )

    val subUsers = mutableListOf<SubUser>()
    val sessions = mutableListOf<Session>()
    val vouchers = mutableListOf<Voucher>()
    /**
     * closed, front and breakLimits are keyed by session id; winning is keyed by date string and
     * session id.
     */
    private val closed = mutableMapOf<Int, MutableSet<String>>()
    private val front = mutableMapOf<Int, MutableSet<String>>()
    private val breakLimits = mutableMapOf<Int, MutableMap<String, Int>>()
    private val winning = mutableMapOf<Pair<String, Int>, String>()
    /**
     * One counter for sub-user and voucher ids, so the two kinds never share an id and both start
     * at 1.
     */
    private var lastId = 0

    /**
     * Backlog 0 takes the system default; the one context catches every path under /backend/, and
     * the server starts at once, so requests can arrive before loadSeed runs.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/backend/") { exchange -> respond(exchange) }
        start()
    }
    /**
     * Reads the bound port, so with port 0 this gives the port the OS picked.
     */
    val url: String get() = "http://127.0.0.1:${server.address.port}/backend/"

    /**
     * Delay 0 stops without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)

    // --- what an admin sets (seed file or a test's own calls) ---

    @Synchronized fun addSession(id: Int, time: String, commission: Int, ratio: Int, tutRatio: Int = 0, defaultBreak: Int = 50000) {
        // Duplicate session ids are not checked; every lookup by id takes the first match.
        sessions += Session(id, time, commission, ratio, tutRatio, defaultBreak)
    }
    /**
     * Closed numbers and front digits are sets, so repeating a call changes nothing; setBreakLimit
     * and setWinningNumber replace an earlier value.
     */
    @Synchronized fun closeNumber(sessionId: Int, number: String) { closed.getOrPut(sessionId) { mutableSetOf() } += number }
    @Synchronized fun closeFront(sessionId: Int, digit: String) { front.getOrPut(sessionId) { mutableSetOf() } += digit }
    @Synchronized fun setBreakLimit(sessionId: Int, number: String, amount: Int) { breakLimits.getOrPut(sessionId) { mutableMapOf() }[number] = amount }
    @Synchronized fun setWinningNumber(date: String, sessionId: Int, number: String) { winning[date to sessionId] = number }

    /**
     * The display id is computed before the new user is added, e.g. a parent whose users have
     * display ids 1 and 3 gives the next one 4; no username uniqueness check happens here.
     */
    @Synchronized fun addSubUser(parentUserId: Int, username: String, commissionRate: Int = 0, compensation: Int = 500, tutRatio: Int = 0, password: String = "", isActive: Int = 1): SubUser =
        SubUser(++lastId, parentUserId, nextDisplayId(parentUserId), username, commissionRate, compensation, tutRatio, password, isActive).also { subUsers += it }

    @Synchronized fun addVoucher(subUserId: Int, sessionId: Int, items: List<Pair<String, Int>>, date: String = today()): Voucher {
        // first throws for an unknown sub-user; unlike addVoucherFromApp, no closed, front or
        // break limit is checked, so a seed can place any stake.
        val subUser = subUsers.first { it.id == subUserId }
        val sessionName = sessions.firstOrNull { it.id == sessionId }?.time.orEmpty()
        return Voucher(++lastId, subUserId, subUser.parentUserId, sessionId, sessionName, date, items.toMutableList()).also { vouchers += it }
    }

    /** Seed: {sessions:[{id,time,commission,ratio,tut_ratio,default_break,closed:[],front:[],break_limits:{}}],
     *  winning_numbers:[{date,session_id,number}], sub_users:[{parent_user_id,username,...,vouchers:[{session_id,date?,items:{}}]}]};
     *  a voucher without a date is today's. */
    @Synchronized fun loadSeed(seed: JSONObject) {
        // Sessions load first so seeded vouchers find their session names, and each sub-user is
        // added before its vouchers because addVoucher looks it up.
        seed.optJSONArray("sessions")?.objects()?.forEach { s ->
            val id = s.getInt("id")
            // A missing id, time, commission or ratio throws; tut_ratio defaults to 0 and
            // default_break to 50000.
            addSession(id, s.getString("time"), s.getInt("commission"), s.getInt("ratio"), s.optInt("tut_ratio"), s.optInt("default_break", 50000))
            s.optJSONArray("closed")?.strings()?.forEach { closeNumber(id, it) }
            s.optJSONArray("front")?.strings()?.forEach { closeFront(id, it) }
            s.optJSONObject("break_limits")?.let { limits -> limits.keys().forEach { setBreakLimit(id, it, limits.getInt(it)) } }
        }
        seed.optJSONArray("winning_numbers")?.objects()?.forEach { setWinningNumber(it.getString("date"), it.getInt("session_id"), it.getString("number")) }
        seed.optJSONArray("sub_users")?.objects()?.forEach { u ->
            val subUser = addSubUser(u.getInt("parent_user_id"), u.getString("username"), u.optInt("commission_rate"),
                u.optInt("compensation", 500), u.optInt("tut_ratio"), u.optString("password"), u.optInt("is_active", 1))
            u.optJSONArray("vouchers")?.objects()?.forEach { v ->
                val items = v.getJSONObject("items").let { o -> o.keys().asSequence().map { it to o.getInt(it) }.toList() }
                addVoucher(subUser.id, v.getInt("session_id"), items, v.optString("date").ifEmpty { today() })
            }
        }
    }

    // --- HTTP ---

    private fun respond(exchange: HttpExchange) {
        val body = try {
            // Query string and body are merged, and on a repeated name the body wins because map
            // plus keeps the right-hand value.
            val params = parseForm(exchange.requestURI.rawQuery) + parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            // Only the last path segment picks the endpoint, so any deeper path under /backend/
            // ending in the same name reaches the same handler.
            synchronized(this) { handle(exchange.requestURI.path.substringAfterLast('/'), params) }
        } catch (e: Exception) {
            // Any exception, such as malformed items JSON or a bad date, becomes an error reply
            // that still has a status key.
            JSONObject().put("status", "error").put("message", e.toString())
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // An unknown endpoint yields an empty object with neither key and so answers 404; every
        // other reply, errors included, answers 200.
        exchange.sendResponseHeaders(if (body.has("status") || body.has("success")) 200 else 404, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(endpoint: String, p: Map<String, String>): JSONObject {
        // A missing or non-numeric parameter reads as 0, so an absent sub-user or voucher id
        // matches nothing, since stored ids start at 1.
        fun int(name: String) = p[name]?.toIntOrNull() ?: 0
        val sessionId = int("session_id")
        // session_id is read once for all endpoints; 0 means every session to vouchersOf and all
        // sessions' numbers to get_closed_numbers.php.
        return when (endpoint) {
            "get_next_sub_user_id.php" -> success().put("next_id", nextDisplayId(int("parent_user_id")))
            "add_sub_user.php" -> {
                val parentId = int("parent_user_id")
                val name = p["username"].orEmpty().trim()
                when {
                    // parentId 0 covers both a missing and a non-numeric parent id.
                    name.isEmpty() || parentId == 0 -> error("username and parent_user_id are required")
                    // Names are unique per parent only and compared exactly, after trimming the
                    // new name.
                    subUsers.any { it.parentUserId == parentId && it.username == name } -> error("$name already exists")
                    else -> {
                        // compensation and is_active fall back to 500 and 1 instead of int's 0, so
                        // omitting them does not zero them.
                        addSubUser(parentId, name, int("commission_rate"), p["compensation"]?.toIntOrNull() ?: 500, int("tut_ratio"),
                            p["password"].orEmpty(), p["is_active"]?.toIntOrNull() ?: 1)
                        success()
                    }
                }
            }
            "update_sub_user.php" -> subUsers.firstOrNull { it.id == int("id") }?.let { u ->
                p["username"]?.let { u.username = it }
                // Only fields sent are changed; a non-numeric value for a number field is skipped,
                // and username and password are stored untrimmed.
                p["commission_rate"]?.toIntOrNull()?.let { u.commissionRate = it }
                p["compensation"]?.toIntOrNull()?.let { u.compensation = it }
                p["tut_ratio"]?.toIntOrNull()?.let { u.tutRatio = it }
                p["password"]?.let { u.password = it }
                p["is_active"]?.toIntOrNull()?.let { u.isActive = it }
                success()
            } ?: error("Sub-user not found")
            "delete_sub_user.php" -> if (subUsers.removeIf { it.id == int("id") }) success() else error("Sub-user not found")
            "get_sub_users.php" -> success().put("data", JSONArray(subUsers.filter { it.parentUserId == int("parent_user_id") }.map { u ->
                val sales = vouchersOf(u.id, sessionId, p["date"]).sumOf { v -> v.items.sumOf { it.second } }
                // Totals are computed per request, never stored; e.g. sales 1500 at rate 10 give
                // commission 150.0 and net_amount 1350.0.
                val commission = sales * u.commissionRate / 100.0
                JSONObject().put("id", u.id).put("parent_user_id", u.parentUserId).put("display_id", u.displayId)
                    .put("username", u.username).put("commission_rate", u.commissionRate).put("compensation", u.compensation)
                    .put("tut_ratio", u.tutRatio).put("password", u.password).put("is_active", u.isActive)
                    .put("total_sales", sales).put("commission_amount", commission).put("net_amount", sales - commission)
            }))
            "get_closed_numbers.php" -> numberList(if (sessionId > 0) closed[sessionId].orEmpty() else closed.values.flatten().toSet())
            "get_front_numbers.php" -> numberList(front[sessionId].orEmpty())
            "get_break_amounts.php" -> success().put("default_amount", session(sessionId)?.defaultBreak ?: 50000)
                .put("data", JSONObject(breakLimits[sessionId].orEmpty() as Map<*, *>))
            "get_admin_aggregated_numbers.php" -> JSONObject().put("success", true)
                .put("data", JSONObject(taken(sessionId, p["date"] ?: today()) as Map<*, *>))
            "add_voucher.php" -> addVoucherFromApp(int("sub_user_id"), sessionId, items(p["items"]))
            "add_voucher_items.php" -> vouchers.firstOrNull { it.id == int("voucher_id") }?.let { v ->
                v.items += items(p["items"])
                // Appended items skip the closed, front and break-limit checks that
                // add_voucher.php applies.
                success()
            } ?: error("Voucher not found")
            "get_vouchers.php" -> success().put("data", JSONArray(vouchersOf(int("sub_user_id"), sessionId, p["date"]).map { v ->
                JSONObject().put("id", v.id).put("voucher_no", v.id).put("total_amount", v.items.sumOf { it.second })
                    .put("date", v.date).put("session_name", v.sessionName)
                    .put("items", JSONArray(v.items.map { JSONObject().put("number", it.first).put("amount", it.second) }))
            }))
            "get_time_settings.php" -> JSONObject().put("success", true).put("data", JSONArray(sessions.map {
                // Only id, time, commission and ratio are sent; tutRatio and defaultBreak stay on
                // this side.
                JSONObject().put("id", it.id).put("time", it.time).put("commission", it.commission).put("ratio", it.ratio)
            }))
            "get_winning_numbers.php" -> success().put("data", winning[p["date"].orEmpty() to sessionId]?.let { JSONObject().put("number", it) } ?: JSONObject())
            "get_summary_data.php" -> summary(p)
            "get_range_summary.php" -> rangeSummary(int("sub_user_id"), p["base_date"]?.let(LocalDate::parse) ?: LocalDate.now())
            else -> JSONObject()
        }
    }

    // --- the work behind the endpoints ---

    private fun addVoucherFromApp(subUserId: Int, sessionId: Int, items: List<Pair<String, Int>>): JSONObject {
        // An unknown sub-user is answered before any item is checked.
        if (subUsers.none { it.id == subUserId }) return error("Sub-user not found")
        // Items are checked in order against today's per-number totals for the session, and each
        // accepted item raises its running total, so a later item on the same number can be
        // refused.
        val used = taken(sessionId, today()).toMutableMap()
        val limits = breakLimits[sessionId].orEmpty()
        val refused = mutableListOf<String>()
        val accepted = items.filter { (number, amount) ->
            val reason = when {
                number in closed[sessionId].orEmpty() -> "closed"
                // front holds leading digits: a number of two or more characters whose first
                // character is a closed front digit is refused, e.g. front 3 refuses 345.
                number.length >= 2 && number.take(1) in front[sessionId].orEmpty() -> "front closed"
                // The limit is the number's break limit, else the session default, else 50000;
                // e.g. with 45000 taken and limit 50000, an amount of 6000 is refused and 5000
                // accepted.
                used.getOrDefault(number, 0) + amount > (limits[number] ?: session(sessionId)?.defaultBreak ?: 50000) -> "over its break limit"
                else -> null
            }
            // Refusal reasons reach the caller only when nothing is accepted; a partly accepted
            // voucher answers success without them.
            reason?.let { refused += "$number $it" }
            if (reason == null) used[number] = used.getOrDefault(number, 0) + amount
            reason == null
        }
        // The rejected reply has a status key, so it still answers 200.
        if (accepted.isEmpty()) return JSONObject().put("status", "rejected").put("message", refused.joinToString("\n"))
        // The voucher is dated today and holds only the accepted items, and total_amount is their
        // sum.
        val voucher = addVoucher(subUserId, sessionId, accepted)
        return success().put("voucher_no", voucher.id).put("total_amount", accepted.sumOf { it.second })
    }

    private fun summary(p: Map<String, String>): JSONObject {
        val userId = p["user_id"]?.toIntOrNull() ?: 0
        val sessionId = p["session_id"]?.toIntOrNull() ?: 0
        val start = p["start_date"].orEmpty()
        val end = p["end_date"].orEmpty()
        // is_admin 1 takes every parent's vouchers, else only those of user_id; session 0 takes
        // all sessions; dates compare as strings, inclusive, which follows calendar order for ISO
        // dates such as those LocalDate.toString writes.
        val list = vouchers.filter {
            (p["is_admin"] == "1" || it.parentUserId == userId) && (sessionId == 0 || it.sessionId == sessionId) && it.date in start..end
        }
        // With session_id 0 no session matches unless one has id 0, so the rate and both ratios
        // are 0 and payouts vanish.
        val session = session(sessionId)
        val sales = list.sumOf { v -> v.items.sumOf { it.second } }
        val rate = session?.commission ?: 0
        // Integer division: sales 1050 at 10 percent give 105, and 999 give 99.
        val commission = sales * rate / 100
        // Only the end date's winning number counts, even when the range spans several days.
        val number = winning[end to sessionId].orEmpty()
        val (direct, tut) = winningAmounts(list, number)
        // E.g. 200 staked on winning 123 at ratio 80 pays 16000, and 100 on 321 at tut ratio 10
        // pays 1000.
        val directPayout = direct * (session?.ratio ?: 0)
        val tutPayout = tut * (session?.tutRatio ?: 0)
        return JSONObject().put("success", true).put("data", JSONObject()
            .put("total_sales", sales).put("commission", commission).put("commission_rate", rate)
            .put("net_after_commission", sales - commission).put("winning_number", number)
            .put("winning_amount", direct).put("winning_ratio", session?.ratio ?: 0).put("winning_payout", directPayout)
            .put("tut_amount", tut).put("tut_ratio", session?.tutRatio ?: 0).put("tut_payout", tutPayout)
            .put("net_profit_loss", sales - commission - directPayout - tutPayout).put("voucher_count", list.size))
    }

    private fun rangeSummary(subUserId: Int, baseDate: LocalDate): JSONObject {
        val subUser = subUsers.firstOrNull { it.id == subUserId } ?: return error("Sub-user not found")
        // Seven rows, oldest first, from six days before base_date up to it; each day takes the
        // sub-user's vouchers from every session.
        val rows = (6 downTo 0).map { baseDate.minusDays(it.toLong()).toString() }.map { date ->
            val day = vouchersOf(subUserId, 0, date)
            val sales = day.sumOf { v -> v.items.sumOf { it.second } }
            // Each voucher is matched to its own session's winning number for that date, and
            // payouts use the sub-user's compensation and tutRatio, not the session ratios.
            val payouts = day.sumOf { v ->
                val (direct, tut) = winningAmounts(listOf(v), winning[date to v.sessionId].orEmpty())
                direct * subUser.compensation + tut * subUser.tutRatio
            }
            // Commission uses integer division, e.g. sales 1000 at rate 15 with no payouts give
            // profit 850.
            JSONObject().put("date", date).put("total_sales", sales).put("profit", sales - sales * subUser.commissionRate / 100 - payouts)
        }
        // range_start and range_end are the first and last row dates, and total_profit sums the
        // seven profits.
        return JSONObject().put("success", true).put("data", JSONObject()
            .put("range_start", rows.first().getString("date")).put("range_end", rows.last().getString("date"))
            .put("total_profit", rows.sumOf { it.getInt("profit") }).put("rows", JSONArray(rows)))
    }

    /** The amounts on the winning number itself and on its other orderings (tut). */
    private fun winningAmounts(list: List<Voucher>, number: String): Pair<Int, Int> {
        if (number.isEmpty()) return 0 to 0
        val items = list.flatMap { it.items }
        // Tut takes other orderings of the same digits: with winning 123, items on 132 and 321
        // count as tut and 124 as neither; a winner 112 matches 121 and 211.
        return items.filter { it.first == number }.sumOf { it.second } to
            items.filter { it.first != number && it.first.toList().sorted() == number.toList().sorted() }.sumOf { it.second }
    }

    /**
     * Sums amounts per number over every sub-user's vouchers for the session and date, e.g. 300
     * and 200 on 12 in two vouchers give 12 mapped to 500.
     */
    private fun taken(sessionId: Int, date: String): Map<String, Int> =
        vouchers.filter { it.sessionId == sessionId && it.date == date }.flatMap { it.items }
            .groupingBy { it.first }.fold(0) { sum, item -> sum + item.second }

    /**
     * sessionId 0 and a null or empty date each skip their filter.
     */
    private fun vouchersOf(subUserId: Int, sessionId: Int, date: String?) =
        vouchers.filter { it.subUserId == subUserId && (sessionId == 0 || it.sessionId == sessionId) && (date.isNullOrEmpty() || it.date == date) }

    /**
     * One above the parent's highest display id, not a count, so ids freed by deletion are not
     * reused; a parent's first user gets 1.
     */
    private fun nextDisplayId(parentUserId: Int) = (subUsers.filter { it.parentUserId == parentUserId }.maxOfOrNull { it.displayId } ?: 0) + 1
    private fun session(id: Int) = sessions.firstOrNull { it.id == id }
    private fun today() = LocalDate.now().toString()
    private fun success() = JSONObject().put("status", "success")
    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)
    private fun numberList(numbers: Collection<String>) = success().put("data", JSONArray(numbers.map { JSONObject().put("number", it) }))
    /**
     * A null items parameter gives an empty list; an object without number or amount throws.
     */
    private fun items(json: String?) = JSONArray(json ?: "[]").objects().map { it.getString("number") to it.getInt("amount") }
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    /**
     * Pairs without = are dropped, keys and values are URL-decoded so + becomes a space, and on a
     * repeated key the later pair wins.
     */
    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
}

/** Runs the stand-in alone: `main [seed.json] [port]`. */
fun main(args: Array<String>) {
    // The port is the second argument, defaulting to 8080; the seed path is the first.
    val backend = BackendStandIn(args.getOrNull(1)?.toInt() ?: 8080)
    // The server is already answering while the seed loads, so an early request can see empty
    // data.
    backend.loadSeed(JSONObject(File(args.getOrNull(0) ?: "stubs/backend/seed.json").readText()))
    println("Backend stand-in at ${backend.url}")
}
