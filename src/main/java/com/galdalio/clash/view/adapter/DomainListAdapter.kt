package com.galdalio.clash.view.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.radiobutton.MaterialRadioButton
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.entity.DomainItemBean

class DomainListAdapter(
    layoutResId: Int
) : BaseQuickAdapter<DomainItemBean, BaseViewHolder>(layoutResId),LoadMoreModule {

    var addressIndex = 1

    /**
     * Changing this alone does not redraw any rows; the caller must notify the adapter so that
     * convert runs again for the old and new rows.
     */
    @JvmField var selectedPosition = -1

    override fun convert(holder: BaseViewHolder, item: DomainItemBean) {
        val domainRecommendTv = holder.getView<TextView>(R.id.domain_selected_tv)
        val domainCheckedIcon = holder.getView<MaterialRadioButton>(R.id.domain_item_checked)


        // Both branches set the check state and the label visibility, so a recycled view never
        // keeps another row's state; INVISIBLE keeps the label's space in the layout.
        if (holder.layoutPosition == selectedPosition) {
            domainCheckedIcon.setChecked(true)
            domainRecommendTv.setVisibility(View.VISIBLE)

        } else {
            domainCheckedIcon.setChecked(false)
            domainRecommendTv.setVisibility(View.INVISIBLE)
        }

        val tvAddressName = holder.getView<TextView>(R.id.domain_list_item_tv_address_name)



        // Rows with an empty address show no name, not the one a recycled view last showed.
        if (!TextUtils.isEmpty(item.address)) {
            val mmkv = MMKV.defaultMMKV()
            val first = mmkv.decodeString("first_host", "")
            val key = item.address.replace("https://","")
            // The first host is marked as recommended
            if (item.address == first){
                tvAddressName.text = "$key (推荐)"
            }else{
                tvAddressName.text = key
            }
        } else tvAddressName.text = ""
        addressIndex++
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

}
