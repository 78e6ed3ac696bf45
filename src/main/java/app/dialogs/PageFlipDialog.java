/*
 * Offers eleven page-flip animation choices and reports the tapped one by index to a
 * PageFlipListener before closing. onActivityCreated attaches this dialog as the click listener of
 * each view in animationIds, and onClick maps the clicked view's id back to its position in that
 * array.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

public class PageFlipDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Array order defines the index passed to the listener: animation_0 gives 0 and animation_10
     * gives 10.
     */
    public final int[] animationIds = {
            R.id.animation_0,
            R.id.animation_1,
            R.id.animation_2,
            R.id.animation_3,
            R.id.animation_4,
            R.id.animation_5,
            R.id.animation_6,
            R.id.animation_7,
            R.id.animation_8,
            R.id.animation_9,
            R.id.animation_10
    };

    /**
     * Must be assigned before a choice is tapped, since onClick calls it without a check.
     */
    public PageFlipListener listener;

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_page_flip_dialog, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view == null) {
            return;
        }

        for (int id : animationIds) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public final void onClick(View v) {
        // Searches the array for the view id in order. For example, a tap on animation_3 matches
        // at i = 3, reports 3 and dismisses. An id not in the array leaves the dialog open.
        for (int i = 0; i < animationIds.length; i++) {
            if (animationIds[i] == v.getId()) {
                listener.onPageSelected(i);
                dismiss();
                return;
            }
        }
    }
}
