/*
 * Fills each purchase-record row with the VIP day count, order number, payment method, order date,
 * validity and paid amount, using the record layout unless another one is passed.
 */
package com.galdalio.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.ExpensesRecord

class ExpensesRecordAdapter(
    layoutResId:Int=R.layout.expenses_record_item_layout,
): BaseQuickAdapter<ExpensesRecord, BaseViewHolder>(layoutResId), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: ExpensesRecord) {
        holder.setText(R.id.tv_order_title,"${item.rechargeDays}天Vip")
        holder.setText(R.id.tv_order_num,"订单号：${item.orderNumber}")
        // payType is compared as a string: codes 1 to 5 pick a label, and codes 3 to 5 also show
        // the deducted point-card amount, e.g. code 4 with pointCard 10 ends in (-10); any other
        // code shows an empty method.
        var payType = when(item.payType.toString()){
            "1"->"支付宝"
            "2"->"微信"
            "3"->"点卡(-${item.pointCard})"
            "4"->"支付宝+点卡(-${item.pointCard})"
            "5"->"微信+点卡(-${item.pointCard})"
            else->""
        }
        holder.setText(R.id.tv_pay_type,"支付方式：${payType}")
        holder.setText(R.id.tv_order_time,"订单日期：${item.rechargeDate}")
        holder.setText(R.id.tv_vip_validity_time,"会员有效期：${item.rechargeValidity}")
        val actuallyPaid = item.actuallyPaid
        // Null, empty or whitespace-only amounts all show ¥ 0.00; any other text is shown as
        // given, without formatting.
        if(actuallyPaid.isNullOrEmpty()||actuallyPaid.isBlank()){
            holder.setText(R.id.tv_actually_paid,"¥ 0.00")
        }else{
            holder.setText(R.id.tv_actually_paid,"¥ ${item.actuallyPaid}")
        }
    }
}
