/*
 * Lets the user pick a host from the set stored in MMKV under router_host, highlighting the one
 * saved as current_host. Every constructor runs initView, which inflates the layout, wires the
 * buttons and list, and loads the data. Tapping a host saves it as current_host, updates the
 * highlight and immediately calls tryButton. onTryListener has to be set before any button or row
 * is tapped.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.entity.DomainItemBean
import com.galdalio.clash.view.adapter.DomainListAdapter

/**
 * 选择域名地址的弹窗
 */
open class DialogDoMainChoose : RxDialog {

    /**
     * 使用自定义主题
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initView()
    }

    constructor(
        context: Context?,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context!!, cancelable, cancelListener) {
        initView()
    }

    /**
     * 在默认主题中使用对话框
     */
    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Activity?) : super(context!!) {
        initView()
    }


    /**
     * 创建对话框，并指定Alpha和Gravity。
     */
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    lateinit var domainRecyclerView: RecyclerView
        private set
    lateinit var titleView: TextView
        private set
    lateinit var but_try: TextView
        private set
    lateinit var but_cancel: TextView
        private set
    lateinit var onTryListener: OnTryButtonListener
    /**
     * Initialized before any constructor body runs, so initView can already attach it.
     */
    var domainListAdapter = DomainListAdapter(R.layout.domain_list_item_layout)

    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_domain_choose, null)
        titleView = view.findViewById(R.id.tv_title)
        but_try = view.findViewById(R.id.but_try)
        but_cancel = view.findViewById(R.id.but_cancel)
        domainRecyclerView = view.findViewById(R.id.domian_list)
        but_try.setOnClickListener {
            onTryListener.tryButton()
        }
        but_cancel.setOnClickListener {
            onTryListener.cancel()
        }
        initAdapter()
        setContentView(view)
        // Back presses and outside touches cannot close the dialog; its buttons only call the
        // listener and never dismiss it themselves.
        setCancelable(false)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Each host string in the stored set becomes one DomainItemBean row.
        setNewData(MMKV.defaultMMKV().decodeStringSet("router_host", emptySet())?.map {
            DomainItemBean(it)
        })
    }

    /**
     * Null input changes nothing. The row whose address equals the saved current_host is
     * highlighted; with several matches the last one wins, and with none the previous
     * selectedPosition is kept.
     */
    private fun setNewData(nodes: List<DomainItemBean>?) {
        nodes?.let {
            domainListAdapter.setNewInstance(nodes.toMutableList())
            val currentHost = MMKV.defaultMMKV().decodeString("current_host", "")
            nodes.forEachIndexed { index, value ->
                if (value.address == currentHost) {
                    domainListAdapter.selectedPosition = index
                }
            }
            domainListAdapter.notifyDataSetChanged()
        }
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }

    private fun initAdapter() {
        domainRecyclerView.layoutManager = LinearLayoutManager(context)
        domainRecyclerView.adapter = domainListAdapter
        domainListAdapter.setOnItemClickListener { adapter, view, position ->
            val item: DomainItemBean = adapter.getItem(position) as DomainItemBean
            MMKV.defaultMMKV().encode("current_host", item.address)
            // The old row is redrawn first, then the selection toggles: tapping the selected row
            // clears it to -1, and any other row takes the selection. E.g. with row 2 selected,
            // tapping 4 redraws rows 2 and 4 and selects 4, and tapping 4 again leaves no row
            // selected. current_host is written on every tap, including one that clears the
            // selection.
            domainListAdapter.notifyItemChanged(domainListAdapter.selectedPosition)
            domainListAdapter.selectedPosition =
                if (domainListAdapter.selectedPosition == position) {
                    -1
                } else {
                    position
                }
            domainListAdapter.notifyItemChanged(position)
            onTryListener.tryButton()
        }
    }

}
