/*
 * Shows a bottom sheet that describes moving the cashback balance to a bank account, with text
 * built from the withdrawal limits CashBoss reports. Views are found by id through a map cache
 * that onDestroyView empties, so lookups after the view is rebuilt reach the new views. In onStart
 * the sheet's peek height is set to the display height, so the collapsed sheet already spans the
 * whole screen.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import util.Logger

import app.common.ViewIds

import `in`.welrotro.cashboss.CashBoss
import `in`.welrotro.cashboss.R
import `in`.welrotro.cashboss.widgets.textviews.RobotoMediumTextView
import `in`.welrotro.cashboss.widgets.textviews.RobotoRegularTextView

/**
 * Bottom sheet explaining bank transfer. Proceed calls listener.onProceed() and then dismisses;
 * close only dismisses. A sheet the system recreates has no listener, so its proceed only
 * dismisses.
 */
class CashbackWithdrawSheet(private val listener: Listener? = null) : BottomSheetDialogFragment() {

    /**
     * Sets the peek height to the display's height in pixels. Any failure, such as having no
     * dialog yet or no bottom sheet container in it, is logged and leaves the default height.
     */
    private fun setFullHeight() {
        try {
            val dialog: Dialog = this.dialog!!
            val bottomSheet: View =
                dialog.findViewById(R.id.design_bottom_sheet)!!
            val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
            val displayMetrics = DisplayMetrics()
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
            behavior.setPeekHeight(displayMetrics.heightPixels)
        } catch (e: Exception) {
            Logger.log("alex", "exc $e")
        }
    }

    /**
     * Maps a view id to the view found for it. Ids that are not found are never stored, so they
     * are searched for again on each call.
     */
    var viewCache = mutableMapOf<Int, View>()

    fun clearViewCache() {
        viewCache.clear()
    }


    /**
     * Returns the cached view for id, or else searches the fragment's view and caches a hit.
     * Returns null before the view exists or when the layout has no such id.
     */
    fun findCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id)
            if (cached != null) {
                viewCache[id] = cached
            }
        }
        return cached
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_bank_transfer_info, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // If reading the limits throws, the text falls back to the same wording without the limits
        // sentence. With min 100, max 5000 and daily 10000, the middle line reads "Min ₹100, Max
        // ₹5000, Daily Limit ₹10000."
        try {
            (findCachedView(ViewIds.infoText) as RobotoRegularTextView?)?.text = Html.fromHtml(
                "You can transfer your cashback balance to your bank account." +
                        "<br><br>Min ₹" + CashBoss.getWithdrawalLimits().minLimit +
                        ", Max ₹" + CashBoss.getWithdrawalLimits().maxLimit +
                        ", Daily Limit ₹" + CashBoss.getWithdrawalLimits().dailyLimit +
                        ".<br><br>There are no extra charges for withdrawing your balance. It usually takes 5-7 business days for the transferred amount to appear in your account."
            )
        } catch (e: Exception) {
            (findCachedView(ViewIds.infoText) as RobotoRegularTextView?)?.text = Html.fromHtml(
                "You can transfer your cashback balance to your bank account." +
                        "<br><br>There are no extra charges for withdrawing your balance. It usually takes 5-7 business days for the transferred amount to appear in your account."
            )
        }

        (findCachedView(ViewIds.proceedButton) as RobotoMediumTextView?)?.setOnClickListener {
            // The listener runs before dismiss, so it is called while the sheet is still showing.
            listener?.onProceed()
            dismiss()
        }

        (findCachedView(ViewIds.closeButton) as FrameLayout?)?.setOnClickListener() {
            dismiss()
        }

    }

    override fun onStart() {
        super.onStart()
        // The sheet's container exists once the dialog has its content, which is only now.
        setFullHeight()
    }

    /**
     * This style is the theme for the dialog that the fragment creates.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after the view is destroyed so the cache keeps no views from the old hierarchy
        // and later lookups search the new one.
        clearViewCache()
    }

    /**
     * Implemented by the host to act on a tap of the proceed button.
     */
    interface Listener {
        fun onProceed()
    }
}
