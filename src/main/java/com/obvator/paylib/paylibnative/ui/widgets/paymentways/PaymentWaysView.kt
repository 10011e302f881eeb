/*
 * A RecyclerView that shows payment ways driven by a controller. bind stores the controller, gives
 * the adapter a bridge to the controller's states and a coroutine scope, and adds spacing
 * decoration. It then collects the list flow into the adapter and the scroll flow into visibility
 * checks. onStart starts the controller only after bind has set it, and does nothing before that.
 */
package com.obvator.paylib.paylibnative.ui.widgets.paymentways

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import paylibdesign.Dimens
import paymentwaysadapter.PaymentWaysAdapter
import paymentwaysadapter.PaymentWaysItemDecoration
import paymentwayscontroller.PaymentWaysController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PaymentWaysView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle), DefaultLifecycleObserver {
    private var controller: PaymentWaysController? = null
    private val adapter = PaymentWaysAdapter()

    init {
        setupAdapter()
    }

    private fun setupAdapter() {
        setAdapter(adapter)
    }

    // Scrolls to the position when it lies outside the visible range.
    private fun ensurePositionVisible(pos: Int) {
        // Needs a LinearLayoutManager to be set before any scroll position arrives, or this cast
        // throws.
        val lm = layoutManager as LinearLayoutManager
        val fcvIndex = lm.findFirstCompletelyVisibleItemPosition()
        val lcvIndex = lm.findLastCompletelyVisibleItemPosition()
        // If rows 2..5 are fully visible, position 7 scrolls and position 3 does nothing. When no
        // row is fully visible, both indices are -1, so any position from 0 upward scrolls.
        if (pos < fcvIndex || pos > lcvIndex) {
            // Defers the smooth scroll to a later main-thread message instead of running it inside
            // the collector.
            Handler(Looper.getMainLooper()).post {
                smoothScrollToPosition(pos)
            }
        }
    }

    fun bind(controller: PaymentWaysController, scope: CoroutineScope) {
        this.controller = controller
        adapter.setController(ControllerBridge(controller, scope))

        addItemDecoration(
            PaymentWaysItemDecoration(
                context.resources.getDimensionPixelSize(Dimens.paymentWaySpacing),
                context.resources.getDimensionPixelSize(Dimens.paymentWaysPadding),
            )
        )

        // Each flow gets its own coroutine, because collect on an endless flow never returns and
        // would block a second collect. Both run for as long as the given scope lives.
        scope.launch {
            controller.paymentWaysFlow.collect { config ->
                adapter.submitList(config)
            }
        }
        scope.launch {
            controller.scrollPositionFlow.collect { position ->
                ensurePositionVisible(position)
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        controller?.start()
    }

    // Exposes the controller's states and the scope to the adapter.
    class ControllerBridge(
        private val controller: PaymentWaysController,
        override val scope: CoroutineScope
    ) : PaymentWaysAdapter.Controller {
        /**
         * These getters read the controller on each access and keep no copy.
         */
        override val waysState get() = controller.waysState
        override val methodsState get() = controller.methodsState
        override val settingsState get() = controller.settingsState
        override val limitsState get() = controller.limitsState
        override val selectionState get() = controller.selectionState
        override val detailsState get() = controller.detailsState
    }
}
