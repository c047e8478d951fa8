/*
 * Shows VIP grade options as a list in which one row at a time is selected. Each row shows the
 * amount, a label for the period and the average price per day. setGradeList supplies both the
 * data and the Context that inflation and every string lookup use, so it has to run before
 * binding. selectorPosition is shared by all rows and decides which row's layout is selected.
 * Taps, and the default selection of row 0, are reported through VIPRechargeItemClickListener.
 */
package com.galdalio.clash.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Grade

class VIPRechargeAdapter : RecyclerView.Adapter<VIPRechargeAdapter.VIPRechargeViewHolder>() {

    private var vipList: MutableList<Grade> = arrayListOf()
    /**
     * Index of the selected row; it starts at 0, so the first grade is selected before any tap.
     */
    private var selectorPosition = 0
    private var context: Context? = null
    private var listener:VIPRechargeItemClickListener?=null

    /**
     * Stores a copy of grades and the Context that onCreateViewHolder and onBindViewHolder read;
     * this call does not itself notify the adapter.
     */
    fun setGradeList(grades: List<Grade>, context:Context) {
        this.vipList=grades.toMutableList()
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VIPRechargeViewHolder {
        return VIPRechargeViewHolder(LayoutInflater.from(context).inflate(R.layout.vip_recharge_list_item_layout, parent, false))
    }

    override fun getItemCount(): Int = vipList.size

    /**
     * Texts are filled only when the grade has a day count; with null days, a recycled holder
     * keeps the text it already had. Selection state and the click handler are set for every row.
     */
    override fun onBindViewHolder(holder: VIPRechargeViewHolder, position: Int) {
        if (vipList[position].days != null) {
            // The amount sits between the laPay string and the Yuan string, with the "$"
            // placeholder removed from the Yuan string.
            holder.tvDiscount.text = context!!.resources.getString(R.string.laPay) + vipList[position].amount + context!!.resources.getString(R.string.Yuan).replace("$", "")
            holder.cyn.text = context!!.resources.getString(R.string.everyDay)

            if (context != null) {
                val days: Int? = vipList[position].days
                // 30, 90, 180 and 365 days each get their own label resource, and any other count
                // shows the number followed by the day string. Every branch computes the average
                // the same way.
                if (days != null && days == 30) {
                    holder.tvDayTxt.text = context!!.resources.getString(R.string.price30)
                    if (vipList[position].amount != null) {
                        // Average per day is amount / days, formatted to two decimals, and it
                        // replaces "$" in the Yuan string; e.g. amount 45 over 30 days gives 1.5,
                        // shown as "1.50".
                        val counter =
                            (vipList[position].amount!!.toDouble() / (days ?: 7)).let { String.format("%.2f", it) }
                        holder.tvDayAverage.text =
                            context!!.resources.getString(R.string.Yuan).replace("$", "$counter")
                    }
                }else if (days != null && days == 90) {
                    holder.tvDayTxt.text = context!!.resources.getString(R.string.price90)
                    if (vipList[position].amount != null) {
                        val counter =
                            (vipList[position].amount!!.toDouble() / (days ?: 7)).let { String.format("%.2f", it) }
                        holder.tvDayAverage.text =
                            context!!.resources.getString(R.string.Yuan).replace("$", "$counter")
                    }
                }else if (days != null && days == 180) {
                    holder.tvDayTxt.text = context!!.resources.getString(R.string.price180)
                    if (vipList[position].amount != null) {
                        val counter =
                            (vipList[position].amount!!.toDouble() / (days ?: 7)).let { String.format("%.2f", it) }
                        holder.tvDayAverage.text =
                            context!!.resources.getString(R.string.Yuan).replace("$", "$counter")
                    }
                }else if (days != null && days == 365) {
                    holder.tvDayTxt.text = context!!.resources.getString(R.string.price365)
                    if (vipList[position].amount != null) {
                        val counter =
                            (vipList[position].amount!!.toDouble() / (days ?: 7)).let { String.format("%.2f", it) }
                        holder.tvDayAverage.text =
                            context!!.resources.getString(R.string.Yuan).replace("$", "$counter")
                    }
                }else {
                    holder.tvDayTxt.text = days.toString() + context!!.resources.getString(R.string.day)
                    if (vipList[position].amount != null) {
                        val counter =
                            (vipList[position].amount!!.toDouble() / (days ?: 7)).let { String.format("%.2f", it) }
                        holder.tvDayAverage.text =
                            context!!.resources.getString(R.string.Yuan).replace("$", "$counter")
                    }
                }
            }
        }

        if (selectorPosition == position) {
            holder.rechargeItemRl.isSelected = true
            // A selected row 0 reports itself on every bind, so the listener learns the default
            // choice without a tap; this repeats whenever row 0 is rebound, such as after the
            // notifyDataSetChanged below.
            if (selectorPosition == 0) {
                listener?.onItemClick(vipList[position])
            }
        } else {
            holder.rechargeItemRl.isSelected = false
        }
        // The captured position stays correct because notifyDataSetChanged rebinds every row and
        // replaces these listeners; the tap is reported before the selection moves.
        holder.rechargeItemRl.setOnClickListener {
            listener?.onItemClick(vipList[position])
            selectorPosition = position
            notifyDataSetChanged()
        }
    }

    fun setListener(listener: VIPRechargeItemClickListener?) {
        this.listener=listener
    }

    inner class VIPRechargeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rechargeItemRl: ConstraintLayout = itemView.findViewById(R.id.rl_recharge_item)
        val tvDayTxt: TextView = itemView.findViewById(R.id.tvDayTxt)
        val tvDayAverage: TextView = itemView.findViewById(R.id.tvDayAverage)
        val tvDiscount: TextView = itemView.findViewById(R.id.tvDiscount)
        val cyn: TextView = itemView.findViewById(R.id.cyn)
    }

    interface VIPRechargeItemClickListener{
        fun onItemClick(noteItem: Grade)
    }

}
