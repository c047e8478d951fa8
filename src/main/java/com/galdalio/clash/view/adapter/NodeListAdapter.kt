/*
 * Binds node rows with a selection highlight, a delay icon and a country flag chosen from the node
 * name. The highlighted row is the one whose layout position equals selectedPosition, which starts
 * at 0, so the first row is highlighted until it is changed. Row 0 never shows a delay icon, and
 * every other row picks one of three icons from item.delay. Each branch sets the view state
 * explicitly, so recycled views carry nothing over from an earlier row.
 */
package com.galdalio.clash.view.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean

class NodeListAdapter(
    layoutResId: Int,
) : BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    /**
     * Setting this does not redraw anything; the caller must notify the adapter so that the old
     * and new rows rebind.
     */
    var selectedPosition = 0


    @SuppressLint("SetTextI18n")
    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        val rlNodeListConstraintLayout =
            holder.getView<ConstraintLayout>(R.id.rl_node_list_item)

        val mrbNodeCheckedImg =
            holder.getView<AppCompatImageView>(R.id.mrb_node_checked)

        // The row and its check image always get the same selected state, which is true only on
        // the matching row.
        if (holder.layoutPosition == selectedPosition) {
            rlNodeListConstraintLayout.isSelected = true
            mrbNodeCheckedImg.isSelected = true


        } else {
            rlNodeListConstraintLayout.isSelected = false
            mrbNodeCheckedImg.isSelected = false

        }

        holder.getView<TextView>(R.id.node_list_item_tv_node_name).text =
            item.name

        val delayIv = holder.getView<ImageView>(R.id.ivWifi)



        // Position 0 hides the icon with GONE, which frees its space; other rows make the icon
        // visible again because a recycled view may have come from row 0.
        if (holder.layoutPosition == 0) {
            delayIv.visibility = View.GONE
        } else {
            delayIv.visibility = View.VISIBLE
            // Delay maps to icons by range: 0 or below gives the week icon, 1 to 65534 the
            // powerful icon, and 65535 or above the generally icon; e.g. 120 gives powerful and -1
            // gives week.
            if (item.delay > 0) {
                if (item.delay >= 65535) {

                    delayIv.setImageResource(R.drawable.ic_wifi_generally)
                } else {
                    delayIv.setImageResource(R.drawable.ic_wifi_powerful)
                }
            } else {
                delayIv.setImageResource(R.drawable.ic_wifi_week)
            }
        }

        val name = item.name // 获取节点名称
        val flagIv =
            holder.getView<ImageView>(R.id.node_list_item_iv_country)
        // Names are matched by substring in this order and the first hit wins, so a name
        // containing two country words gets the flag of the earlier check. Two of the words share
        // the China flag, and a name with none of the words gets the generic location icon.
        if (name.contains("中国", true)) {
            flagIv.setImageResource(R.drawable.flag_china);
        } else if (name.contains("香港", true)) {
            flagIv.setImageResource(R.drawable.flag_china);
        } else if (name.contains("日本", true)) {
            flagIv.setImageResource(R.drawable.flag_japan);
        } else if (name.contains("韩国", true)) {
            flagIv.setImageResource(R.drawable.flag_korea);
        } else if (name.contains("美国", true)) {
            flagIv.setImageResource(R.drawable.flag_usa);
        } else if (name.contains("德国", true)) {
            flagIv.setImageResource(R.drawable.flag_germany);
        } else if (name.contains("法国", true)) {
            flagIv.setImageResource(R.drawable.flag_france);
        } else if (name.contains("俄罗斯", true)) {
            flagIv.setImageResource(R.drawable.flag_russia);
        } else if (name.contains("新加坡", true)) {
            flagIv.setImageResource(R.drawable.flag_singapore);
        } else if (name.contains("英国", true)) {
            flagIv.setImageResource(R.drawable.flag_uk);
        } else if (name.contains("澳大利亚", true)) {
            flagIv.setImageResource(R.drawable.flag_australia);
        } else if (name.contains("印度", true)) {
            flagIv.setImageResource(R.drawable.flag_india);
        } else if (name.contains("加拿大", true)) {
            flagIv.setImageResource(R.drawable.flag_canada);
        }else if (name.contains("以色列", true)) {
            flagIv.setImageResource(R.drawable.ic_s_il);
        }else if (name.contains("西班牙", true)) {
            flagIv.setImageResource(R.drawable.ic_xibanya);
        }else if (name.contains("荷兰", true)) {
            flagIv.setImageResource(R.drawable.ic_henan);
        }else if (name.contains("意大利", true)) {
            flagIv.setImageResource(R.drawable.ic_yidali);
        }else if (name.contains("塞尔维亚", true)){
            flagIv.setImageResource(R.drawable.ic_sewy);
        } else {
            flagIv.setImageResource(R.drawable.ic_s_location);
        }

    }
}
