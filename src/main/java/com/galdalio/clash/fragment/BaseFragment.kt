/*
 * Gives every subclass a shared screen shell: it inflates one layout holding a title bar and a
 * content frame, finds the bar's views and the frame, and passes them to the subclass through init
 * once the view exists. observe subscribes a fragment to a view model's status stream and routes
 * each HttpStatus to one of three hooks, which do nothing unless overridden.
 */
package com.galdalio.clash.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpStatus

abstract class BaseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_base, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val titleBarRl = view.findViewById<RelativeLayout>(R.id.rl_title_bar)
        val backIv = view.findViewById<ImageView>(R.id.iv_back)
        val moreIv = view.findViewById<TextView>(R.id.iv_more)
        val titleTv = view.findViewById<TextView>(R.id.tv_title)
        val container = view.findViewById<FrameLayout>(R.id.fl_container)
        // The non-null assertions throw if fragment_base lacks any of these ids, so init always
        // receives real views.
        init(titleBarRl!!,backIv!!,moreIv!!,titleTv!!,container!!)
    }
    abstract fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout
    )

    open fun observe(fragment: BaseFragment ,viewMode: BaseViewMode)
    {
        // Returns when the stream already has an active observer, so calling again while one is
        // active does not add a second handler.
        if(viewMode.statusData.hasActiveObservers())
        {
            return
        }
        // The given fragment is both the lifecycle owner and the receiver of the hooks, so it may
        // differ from this.
        viewMode.statusData.observe(fragment)
        {
            when(it)
            {
                is HttpStatus.Loading->
                {
                    fragment.httpLoading(it)
                }
                is HttpStatus.Success->
                {
                    fragment.httpSuccess(it)
                }
                is HttpStatus.Failure->
                {
                    fragment.httpFailure(it)
                }
            }
        }
    }
    /**
     * Empty defaults let subclasses override only the states they handle.
     */
    open fun httpLoading(httpStatus: HttpStatus.Loading) {
    }
    open fun httpSuccess(httpStatus: HttpStatus.Success) {
    }
    open fun httpFailure(httpStatus: HttpStatus.Failure) {
    }
}
