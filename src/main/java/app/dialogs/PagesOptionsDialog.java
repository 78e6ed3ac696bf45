/*
 * Shows a choice between pages and percentage that always opens with pages selected. Both the
 * confirm and cancel buttons only close the dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

public class PagesOptionsDialog extends DialogFragment {

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_pages_options_dialog, container, false);

        // Each time the view is created, the radios are reset to pages checked and percentage
        // cleared, regardless of any earlier choice.
        RadioButton pages = view.findViewById(R.id.pages);
        RadioButton percentage = view.findViewById(R.id.percentage);
        pages.setChecked(true);
        percentage.setChecked(false);

        View confirm = view.findViewById(R.id.confirm);
        confirm.setOnClickListener(v -> dismiss());

        View cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> dismiss());

        return view;
    }
}
