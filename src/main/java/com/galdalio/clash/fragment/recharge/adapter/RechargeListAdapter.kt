/*
 * Binds recharge grades into rows of a quick adapter, showing days, total amount and monthly
 * price, and highlighting the one row whose position matches selectorPosition.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Grade

class RechargeListAdapter(layoutResId: Int) : BaseQuickAdapter<Grade, BaseViewHolder>(layoutResId) {
    /**
     * -1 means no row is highlighted; a change shows only after rows are rebound.
     */
    var selectorPosition = -1
    override fun convert(holder: BaseViewHolder, item: Grade) {
        val itemLayout = holder.getView<RelativeLayout>(R.id.rl_item_layout)
        val rechargeItem = holder.getView<RelativeLayout>(R.id.rl_recharge_item)
        val totalTime = holder.getView<TextView>(R.id.tv_total_time)
        val totalAmount = holder.getView<TextView>(R.id.tv_total_amount)
        val amountPer = holder.getView<TextView>(R.id.tv_amount_per)

        // Both branches set the flags because recycled holders keep the previous row's selected
        // state.
        if (holder.layoutPosition == selectorPosition) {
            rechargeItem.isSelected = true
            amountPer.isSelected = true
        } else {
            rechargeItem.isSelected = false
            amountPer.isSelected = false
        }
        // For 30 days this reads 30天VIP; amountPer becomes CYN25/月 for a monthlyAmount of 25.
        totalTime.text = "${item.days}天VIP"
        totalAmount.text = item.amount.toString()
        amountPer.text = "CYN${item.monthlyAmount}/月"
    }
}
