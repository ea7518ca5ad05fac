/*
 * Shows a loader layout in a bottom sheet that the user cannot cancel. In onStart its peek height
 * is set to the display height so it covers the screen. It keeps a view id map that onDestroyView
 * empties.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import util.Logger

import `in`.welrotro.cashboss.R

class LoaderBottomSheet : BottomSheetDialogFragment() {

    /**
     * Any failure, such as having no dialog or no bottom sheet container, is logged and keeps the
     * default peek height.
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

    var viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside taps no longer close the sheet, so only a dismiss call from
        // code removes it.
        setCancelable(false)
        return inflater.inflate(R.layout.bottomsheet_loaderview, container, false)
    }


    override fun onStart() {
        super.onStart()
        // The sheet's container exists once the dialog has its content, which is only now.
        setFullHeight()
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the map so no views from the destroyed hierarchy are held.
        clearViewCache()
    }

}
