/*
 * Lists languages with a name, a second text and a chosen or unchosen radio image, and passes row
 * taps to an optional listener together with the backing list. Rows come only from notifyAdapter,
 * which appends to the list, stores the context used for inflation and refreshes the whole view.
 * Until it runs, the count is zero, so no inflation can reach the uninitialised context. Marking a
 * language as chosen is left to the listener, which must notify the adapter to redraw.
 */
package com.galdalio.clash.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.galdalio.clash.R
import com.galdalio.clash.entity.LanguageInfoEntity

class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.LanguageAdapterViewHolder>() {


    private var languageInfoList = mutableListOf<LanguageInfoEntity>()

    private lateinit var context: Context

    private var listener: onItemClickListener? = null

    /**
     * Because this appends, a second call adds duplicates rather than replacing the first list.
     */
    fun notifyAdapter(infoList: List<LanguageInfoEntity>, context: Context) {
        languageInfoList.addAll(infoList)
        this.context = context
        notifyDataSetChanged()
    }

    inner class LanguageAdapterViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        val chooseIv: AppCompatImageView = itemView.findViewById(R.id.AIImg)
        val languageTv: TextView = itemView.findViewById(R.id.LanguageTxt)
        val languageStrTv: TextView = itemView.findViewById(R.id.TVLanguage)
        val clBox: ConstraintLayout = itemView.findViewById(R.id.clBox)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LanguageAdapterViewHolder {

        val view =
            LayoutInflater.from(context).inflate(R.layout.language_item_layout, parent, false)
        return LanguageAdapterViewHolder(view)

    }

    override fun getItemCount() = languageInfoList.size

    override fun onBindViewHolder(
        holder: LanguageAdapterViewHolder,
        position: Int
    ) {

        val infoEntity = languageInfoList[holder.adapterPosition]
        holder.languageTv.text = infoEntity.language
        holder.languageStrTv.text = infoEntity.languageStr

        // Both branches set the image, so a recycled row never keeps the previous language's mark.
        if (infoEntity.isChoose) {
            holder.chooseIv.setImageResource(R.drawable.ic_radio_choose_line)
        }else
        {
            holder.chooseIv.setImageResource(R.drawable.ic_choose_none)
        }

        holder.clBox.setOnClickListener {
            listener?.onItemClick(
                languageInfoList,
                holder.adapterPosition
            )
        }
    }

    fun setListener(listener: onItemClickListener?) {
        this.listener = listener
    }

    /**
     * Because it is a fun interface, it can be passed to setListener as a Kotlin lambda.
     */
    fun interface onItemClickListener {
        fun onItemClick(
            languageInfoList: MutableList<LanguageInfoEntity>,
            position: Int
        )
    }
}
