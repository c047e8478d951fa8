/*
 * One page of expense records: a total count plus the rows Gson reads from the JSON.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class ExpensesRecordData(
    @SerializedName("total")
    val total: Int? = null,
    @SerializedName("rows")
    val expensesRecords: List<ExpensesRecord>? = null
) {
    /**
     * Prints the list under its JSON key "rows" rather than its property name.
     */
    override fun toString(): String {
        return "ExpensesRecordData(total=$total, rows=$expensesRecords)"
    }
}
