/*
 * Gson maps a JSON object onto Grade, keeping money figures such as amount, originalPrice and
 * monthlyAmount as strings and flags and ids as nullable Ints. Every constructor parameter has a
 * default, so Kotlin emits a no-argument constructor for Gson to use, and keys absent from the
 * JSON stay null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * creationTime is a nested CreationTime object filled from the same JSON. pageno and pagesize sit
 * in the same object as the product fields.
 */
data class Grade(
    @SerializedName("isUse")
    val isUse: Int? = null,
    @SerializedName("amount")
    val amount: String? = null,
    @SerializedName("gradeId")
    val gradeId: String? = null,
    @SerializedName("creationTime")
    val creationTime: CreationTime? = null,
    @SerializedName("originalPrice")
    val originalPrice: String? = null,
    @SerializedName("agentProduct")
    val agentProduct: Int? = null,
    @SerializedName("customizedProduct")
    val customizedProduct: String? = null,
    @SerializedName("templateId")
    val templateId: Int? = null,
    @SerializedName("agentLevel")
    val agentLevel: Int? = null,
    @SerializedName("totalDistribution")
    val totalDistribution: String? = null,
    @SerializedName("accountId")
    val accountId: Int? = null,
    @SerializedName("templateName")
    val templateName: String? = null,
    @SerializedName("appType")
    val appType: Int? = null,
    @SerializedName("dividedAmount")
    val dividedAmount: String? = null,
    @SerializedName("firstDividedAmount")
    val firstDividedAmount: String? = null,
    @SerializedName("pageno")
    val pageno: Int? = null,
    @SerializedName("grade")
    val grade: Int? = null,
    @SerializedName("pagesize")
    val pagesize: Int? = null,
    @SerializedName("days")
    val days: Int? = null,
    @SerializedName("startTime")
    val startTime: String? = null,
    @SerializedName("endTime")
    val endTime: String? = null,
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("monthlyAmount")
    val monthlyAmount: String? = null,
    @SerializedName("pushName")
    val pushName: String? = null,
    @SerializedName("stripePay")
    val stripePay: String? = null
){
    // Replaces the generated data-class toString. equals, hashCode and copy are still generated
    // from all constructor properties, including stripePay.
    override fun toString(): String {
        // Output is labelled GradeList rather than Grade and lists fields in declaration order
        // through pushName, so stripePay is not printed.
        return "GradeList(isUse=$isUse, amount=$amount, gradeId=$gradeId, creationTime=$creationTime, originalPrice=$originalPrice, agentProduct=$agentProduct, customizedProduct=$customizedProduct, templateId=$templateId, agentLevel=$agentLevel, totalDistribution=$totalDistribution, accountId=$accountId, templateName=$templateName, appType=$appType, dividedAmount=$dividedAmount, firstDividedAmount=$firstDividedAmount, pageno=$pageno, grade=$grade, pagesize=$pagesize, days=$days, startTime=$startTime, endTime=$endTime, id=$id, monthlyAmount=$monthlyAmount, pushName=$pushName)"
    }
}
