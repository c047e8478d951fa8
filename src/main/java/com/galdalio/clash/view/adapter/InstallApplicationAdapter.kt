/*
 * Lists installed apps with a label, a Base64 icon and a chosen or unchosen mark, and reports row
 * taps to an optional listener. The adapter holds a single backing list: notifyAdapter appends to
 * it and refreshes, setInstallApplicationList swaps in a copy without refreshing, and choose hands
 * out the live list. One of the two setters must run before any rows are created, because they
 * supply the lateinit context used for inflation. The adapter never flips isChoose itself, so a
 * listener that changes items must notify the adapter to redraw them.
 */
package com.galdalio.clash.view.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.galdalio.clash.R
import com.galdalio.clash.entity.AppInfoEntity

class InstallApplicationAdapter : RecyclerView.Adapter<InstallApplicationAdapter.InstallApplicationViewHolder>() {
    private lateinit var context: Context

    private var listener: onItemClickListener? = null

    private var appInfoList = mutableListOf<AppInfoEntity>()

    /**
     * This appends rather than replaces, so calling it twice with the same list shows every app
     * twice.
     */
    fun notifyAdapter(infoList: List<AppInfoEntity>, context: Context) {
        appInfoList.addAll(infoList)
        this.context = context
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, so callers read the current isChoose flags, and any change
     * they make shows up on the next bind.
     */
    val choose: MutableList<AppInfoEntity> get() {
        if (appInfoList == null) {
            appInfoList = emptyList<AppInfoEntity>().toMutableList()
        }
        return appInfoList
    }

    inner class InstallApplicationViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val iconIv: AppCompatImageView = itemView.findViewById(R.id.IvAppInfoIcon)
        val labelTv: TextView = itemView.findViewById(R.id.TVAppInfoTxt)
        val chooseIv: ImageView = itemView.findViewById(R.id.AppInfoCheckBox)
        val clBox: ConstraintLayout = itemView.findViewById(R.id.clBox)

    }


    /**
     * Stores a copy of the given list; the caller must notify the adapter afterwards for the rows
     * to change.
     */
    fun setInstallApplicationList(
        appInfoList: List<AppInfoEntity>,
        context: Context
    ) {
        this.appInfoList = appInfoList.toMutableList()
        this.context = context
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): InstallApplicationViewHolder {

        val view =
            LayoutInflater.from(context).inflate(R.layout.install_application_item_layout, parent, false)
        return InstallApplicationViewHolder(view)

    }

    override fun getItemCount() = appInfoList.size

    override fun onBindViewHolder(
        holder: InstallApplicationViewHolder,
        position: Int
    ) {
        // adapterPosition is read here and again when a row is clicked, so the listener gets the
        // row's current position even after items move.
        val infoEntity = appInfoList[holder.adapterPosition]
        holder.labelTv.text = infoEntity.label
        // When the icon string is under 10 characters, getImage returns null and the background is
        // cleared.
        holder.iconIv.setBackgroundDrawable(getImage(infoEntity.icon))
        if (infoEntity.isChoose) {
            holder.chooseIv.setImageResource(R.drawable.ic_xianzhong)
        } else {
            holder.chooseIv.setImageResource(R.drawable.ic_weixianzhong)
        }

        holder.clBox.setOnClickListener {
            listener?.onItemClick(
                appInfoList, holder.adapterPosition
            )
        }

    }

    // Decodes a Base64-encoded icon; strings shorter than 10 chars mean no icon
    fun getImage(data: String): Drawable? {
        // Decoding uses Base64.DEFAULT, the default alphabet with line breaks allowed.
        if (data.length < 10) {
            return null
        }
        val bytes: ByteArray = Base64.decode(data, Base64.DEFAULT)
        val bmp: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return BitmapDrawable(bmp)
    }

    fun setListener(listener: onItemClickListener?) {
        this.listener = listener
    }

    interface onItemClickListener {
        fun onItemClick(
            appInfoList: MutableList<AppInfoEntity>,
            position: Int
        )
    }
}
