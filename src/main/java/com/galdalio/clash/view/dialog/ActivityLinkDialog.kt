package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Activity_

/**
 * Detail of one promotion (layout activity_dialog_view_layout) with a close icon and one action
 * button: type 1 = go recharge, 2 = bind account, any other = claim the reward. A non-empty text
 * replaces that button's label.
 */
class ActivityLinkDialog(context: Activity) : RxDialog(context) {

    private var listener: ActivityLinkListener? = null

    fun showDialog(bean: Activity_, text: String, type: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.activity_dialog_view_layout, null)
        view.findViewById<TextView>(R.id.tvActivityTitle).text = bean.title
        view.findViewById<TextView>(R.id.tv_activity_information).text =
            context.getString(R.string.ActivityContent) + bean.content + "\n" +
                    context.getString(R.string.RewardTime) + bean.awardDay + context.getString(R.string.day)
        view.findViewById<TextView>(R.id.tvActivityTimer).text =
            listOfNotNull(bean.startTime, bean.endTime).joinToString(" - ")
        // Only the button for this type shows; the listener is read at click time, as the
        // caller sets it after showDialog.
        val buttons = listOf(R.id.recharge_but, R.id.tv_band, R.id.tvReceive).map { view.findViewById<TextView>(it) }
        // Any type other than 1 or 2, including 0 or a negative value, picks the claim button.
        val shown = buttons[if (type == 1) 0 else if (type == 2) 1 else 2]
        buttons.forEach { it.visibility = if (it === shown) View.VISIBLE else View.GONE }
        if (text.isNotEmpty()) shown.text = text
        // All three buttons get listeners even when hidden; only the visible one can be tapped.
        buttons[0].setOnClickListener { listener?.onGORechargeClickListener() }
        buttons[1].setOnClickListener { listener?.onBingClickListener() }
        buttons[2].setOnClickListener { listener?.onFinishClickListener(bean) }
        // The close icon only notifies the listener and does not dismiss; without a listener it
        // does nothing.
        view.findViewById<View>(R.id.icActivityClose).setOnClickListener {
            listener?.onCancelClickListener()
        }
        setContentView(view)
        setFullScreenWidth()
        show()
    }

    fun setOnDialogClickListener(listener: ActivityLinkListener) {
        this.listener = listener
    }

    interface ActivityLinkListener {
        fun onGORechargeClickListener()
        fun onBingClickListener()
        fun onCancelClickListener()
        fun onFinishClickListener(bean: Activity_)
    }
}
