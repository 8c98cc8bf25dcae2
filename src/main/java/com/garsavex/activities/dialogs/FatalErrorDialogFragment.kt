package com.garsavex.activities.dialogs

import android.content.DialogInterface
import android.os.Bundle

/**
 * An error after which the screen cannot go on: closing the dialog finishes the host activity.
 */
class FatalErrorDialogFragment : AlertDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        activity?.finish()
    }

    companion object {
        fun newInstance(args: Bundle): FatalErrorDialogFragment {
            val fragment = FatalErrorDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
