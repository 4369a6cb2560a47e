// Stand-in for the maker's common library (com.tds.common), which no registry serves:
// the payment dialog's base class, on which it calls nothing beyond the framework's DialogFragment.
package com.tds.common.widgets.dialog;

import android.app.DialogFragment;

public class SafeDialogFragment extends DialogFragment {
}
