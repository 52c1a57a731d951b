/*
 * Shows a bottom sheet with two tappable rows from the options layout and reports which one was
 * tapped through OptionsListener. onCreateDialog inflates the layout and sends both rows to
 * onClick, which closes the sheet and then calls the matching listener method. The sheet also
 * closes itself when paused.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.beltavan.boomerangmaker.R;

public class OptionsSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    public interface OptionsListener {
        public void onFirstOptionClicked();
        public void onSecondOptionClicked();
    }

    private View rootView;
    private LinearLayout firstOption;
    private LinearLayout secondOption;
    private OptionsListener listener;

    /**
     * Can stay unset, in which case a tap only closes the sheet.
     */
    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Rows are told apart by view id, so any other view wired to this listener falls to the
        // default case and only closes the sheet.
        switch (v.getId()) {
            case R.id.op_1:
                dismiss();
                if (listener != null) {
                    listener.onFirstOptionClicked();
                }
                break;
            case R.id.op_2:
                dismiss();
                if (listener != null) {
                    listener.onSecondOptionClicked();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Inflated with no parent and then given to the dialog as its whole content.
        rootView = View.inflate(getContext(), R.layout.sheet_options, null);
        dialog.setContentView(rootView);

        firstOption = rootView.findViewById(R.id.op_1);
        secondOption = rootView.findViewById(R.id.op_2);

        firstOption.setOnClickListener(this);
        secondOption.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sheet is not left open when the host goes to the background.
        dismiss();
    }
}
