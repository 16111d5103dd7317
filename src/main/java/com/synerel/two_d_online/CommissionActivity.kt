package com.synerel.two_d_online

/**
 * Holds the commissions (the sub-users) that the ledger reads; the sub-user list fills it each time
 * it binds its rows.
 */
class CommissionActivity {
    data class Commission(val commissionId: String, val name: String)

    companion object {
        val staticCommissionList = mutableListOf<Commission>()

        fun initializeFromSubUsers(subUsers: List<SubUser>) {
            staticCommissionList.clear()
            // This replaces the whole list, so sub-users absent from the new list are dropped. Ids
            // are kept as strings.
            subUsers.mapTo(staticCommissionList) { Commission(it.id.toString(), it.username) }
        }
    }
}
