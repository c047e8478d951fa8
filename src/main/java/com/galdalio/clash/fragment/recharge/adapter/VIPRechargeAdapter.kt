/*
 * Lists VIP grades as selectable cards: setGradeList supplies the data and the context used for
 * inflating and string lookup, each bind fills price, discount and duration text, and tapping a
 * card reports it to the listener, moves the selection and redraws every row. The first card
 * starts selected and is reported to the listener when it is bound.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Grade

class VIPRechargeAdapter : RecyclerView.Adapter<VIPRechargeAdapter.VIPRechargeViewHolder>() {
    private var vipList: MutableList<Grade> = mutableListOf()
    private var context: Context? = null
    private var selectorPosition = 0

    /**
     * Must be called before rows are created, because onCreateViewHolder inflates with the stored
     * context.
     */
    fun setGradeList(grades: List<Grade>, context: Context) {
        this.vipList = grades.toMutableList()
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VIPRechargeViewHolder {
        return VIPRechargeViewHolder(
            LayoutInflater.from(context).inflate(R.layout.vip_recharge_list_item_layout, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return vipList.size
    }

    override fun onBindViewHolder(holder: VIPRechargeViewHolder, position: Int) {
        holder.tvDayAverage.text = " ￥" + vipList[position].amount
        // Discount and duration are filled only when days is set; the $ in the Discount string is
        // replaced by monthlyAmount, so a monthlyAmount of 20 puts 20 where $ was.
        if (null !=  vipList[position].days) {
            holder.tvDiscount.text = " ￥" + context!!.resources.getString(R.string.Discount)
                .replace("$", vipList[position].monthlyAmount.toString())

            if (context != null) {
                val type = vipList[position].days
                if (null != type) {
                    // Known durations use their own strings; any other value, such as 60, shows 60
                    // followed by the day string.
                    when (type) {
                        30 -> {
                            holder.tvDayTxt.text = context!!.resources.getString(R.string.price30)
                        }

                        90 -> {
                            holder.tvDayTxt.text = context!!.resources.getString(R.string.price90)
                        }

                        180 -> {
                            holder.tvDayTxt.text = context!!.resources.getString(R.string.price180)
                        }

                        365 -> {
                            holder.tvDayTxt.text = context!!.resources.getString(R.string.price365)
                        }

                        else -> {
                            holder.tvDayTxt.text = "$type" + context!!.resources.getString(R.string.day)
                        }
                    }
                }
            }
        }


        if (selectorPosition == position) {
            holder.rechargeItemRl.isSelected = true
            // Only the first row reports itself on bind, so the default selection reaches the
            // listener without a tap, and again on each rebind of that row while it stays
            // selected.
            if (selectorPosition == 0) {
                listener?.onItemClick(vipList[position])
            }
        } else {
            holder.rechargeItemRl.isSelected = false
        }
        // The lambda captures the bound position; the full notify redraws every row so the old
        // card loses its highlight and the new one gains it.
        holder.rechargeItemRl.setOnClickListener {
            Log.i("TESSS position:$position")

            listener?.onItemClick(vipList[position])

            selectorPosition = position
            notifyDataSetChanged()
        }

    }

    inner class VIPRechargeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rechargeItemRl: ConstraintLayout = itemView.findViewById(R.id.rl_recharge_item)
        val tvDayTxt: TextView = itemView.findViewById(R.id.tvDayTxt)
        val tvDayAverage: TextView = itemView.findViewById(R.id.tvDayAverage)
        val tvDiscount: TextView = itemView.findViewById(R.id.tvDiscount)
    }

    private var listener: VIPRechargeItemClickListener? = null

    fun setListener(listener: VIPRechargeItemClickListener?) {
        this.listener = listener
    }

    interface VIPRechargeItemClickListener {
        fun onItemClick(noteItem: Grade)
    }
}
