/*
 * Shows the user's expense records as a paged list with pull-to-refresh and automatic load-more. A
 * refresh resets the shared PageInfo and asks the view model for the first page; load-more asks
 * for whatever page PageInfo points at next. Results come back through the base class's
 * httpLoading, httpSuccess and httpFailure callbacks, and only those tagged EXPENSES_RECORD are
 * handled. On success, rows replace the list while PageInfo reports the first page and are
 * appended otherwise, and PageInfo then advances. PageInfo advances only after a non-empty page,
 * so a failed, null or empty load leaves the same page to be requested again.
 */
package com.galdalio.clash.act

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galdalio.clash.R
import com.galdalio.clash.act.MemberRechargeActivity.PageInfo
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.ExpensesRecordAdapter

class ExpensesRecordActivity : BaseActivity() {

    private lateinit var expensesRecordAdapter: ExpensesRecordAdapter
    private lateinit var expensesRecordRv: RecyclerView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var aiBack: AppCompatImageView
    /**
     * Shared page cursor: refresh resets it, a successful non-empty page advances it, and the
     * success and loading callbacks read it to tell a first-page load from a load-more.
     */
    private val mPageInfo = PageInfo()
    private lateinit var expensesRecordVM: ExpensesRecordVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses_record)
        // The view model is observed before any request is made, so its first request's status
        // reaches the callbacks below.
        expensesRecordVM = ViewModelProvider(this).get(ExpensesRecordVM::class.java)
        observe(this, expensesRecordVM)
        initView()
        // Must run after initView, since it attaches the adapter to the RecyclerView found there,
        // and before initLoadMore, which uses this adapter's loadMoreModule.
        initAdapter()
        initRefreshLayout()
        initLoadMore()
    }

    private fun initView() {
        swipeLayout = findViewById(R.id.swipeLayout)
        expensesRecordRv = findViewById(R.id.rv_expenses_record)
        expensesRecordRv.layoutManager = LinearLayoutManager(this)
        aiBack=findViewById(R.id.aiBack)
        aiBack.setOnClickListener {
            finish()
        }
    }

    private fun initAdapter() {
        expensesRecordAdapter = ExpensesRecordAdapter()
        expensesRecordAdapter.animationEnable = true
        expensesRecordRv.adapter = expensesRecordAdapter
    }

    private fun initRefreshLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(0x2f, 0xdf, 0xbd))
        swipeLayout.setOnRefreshListener {
            refresh()
        }
    }

    private fun initLoadMore() {
        expensesRecordAdapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        expensesRecordAdapter.loadMoreModule.isAutoLoadMore = true
        // Load-more is not triggered when the loaded rows do not fill the screen.
        expensesRecordAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the screen, not just on creation, so the list is reloaded from
        // the first page each time.
        refresh()
    }

    private fun refresh() {
        // Switched off so a scroll cannot fire loadMore while the reset first page is still
        // loading; httpSuccess and httpFailure switch it back on.
        expensesRecordAdapter.loadMoreModule.isEnableLoadMore = false
        mPageInfo.reset()
        loadFirstPage()
    }

    private fun loadFirstPage() {
        expensesRecordVM.getExpensesRecord(mPageInfo)
    }

    private fun loadMore() {
        expensesRecordVM.getExpensesRecord(mPageInfo)
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        // The pull-to-refresh spinner is shown only for first-page loads; later pages use the
        // adapter's load-more footer instead.
        if (httpStatus.reqType == HttpReqType.EXPENSES_RECORD && mPageInfo.isFirstPage()) {
            swipeLayout.isRefreshing = true
        }
    }

    // the adapter's data setter is internal to the adapter library
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType == HttpReqType.EXPENSES_RECORD) {
            if (mPageInfo.isFirstPage()) {
                swipeLayout.isRefreshing = false
            }
            expensesRecordAdapter.loadMoreModule.isEnableLoadMore = true
            val response = httpStatus.rsp
            if (response is ExpensesRecordRsp) {
                if (response.code == "1000") {
                    // Completes the footer without advancing PageInfo, so the next load-more asks
                    // for the same page again.
                    if (response.data == null) {
                        expensesRecordAdapter.loadMoreModule.loadMoreComplete()
                    } else {
                        val orders = response.data?.expensesRecords
                        if (orders == null || orders.isEmpty()) {
                            // An empty page marks the end; false keeps the "no more" footer
                            // visible. An empty first page clears the list.
                            if (mPageInfo.isFirstPage()) expensesRecordAdapter.setList(null)
                            expensesRecordAdapter.loadMoreModule.loadMoreEnd(false)
                        } else {
                            if (mPageInfo.isFirstPage()) {
                                expensesRecordAdapter.setList(orders)
                            } else {
                                expensesRecordAdapter.addData(orders)

                            }
                            // Advances only after rows were shown; for example, after a full first
                            // page of 5, the next loadMore requests the following page.
                            mPageInfo.nextPage()
                            // a page shorter than the requested size means there is nothing more to load
                            if (orders.size < 5) {
                                expensesRecordAdapter.loadMoreModule.loadMoreEnd(false)
                            } else {
                                // Exactly 5 rows may mean more exist, so the footer resets to
                                // allow the next load. The 5 must match the pageSize sent by
                                // ExpensesRecordVM.
                                expensesRecordAdapter.loadMoreModule.loadMoreComplete()
                            }
                        }
                    }
                } else {
                    // Any code other than "1000" is shown as the code followed directly by the
                    // server message, with no separator.
                    RxToast.error("${response.code}${response.message}")
                    // PageInfo is left unchanged, so a retry from the footer requests the same
                    // page.
                    expensesRecordAdapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (httpStatus.reqType == HttpReqType.EXPENSES_RECORD) {
            // A failed load-more leaves the spinner alone, since only first-page loads turned it
            // on.
            if (mPageInfo.isFirstPage()) {
                swipeLayout.isRefreshing = false
            }
            RxToast.error(resources.getString(R.string.AAEr))
            // Re-enables load-more that refresh turned off, so the footer can offer a retry.
            expensesRecordAdapter.loadMoreModule.isEnableLoadMore = true
            expensesRecordAdapter.loadMoreModule.loadMoreFail()
        }
    }
}
