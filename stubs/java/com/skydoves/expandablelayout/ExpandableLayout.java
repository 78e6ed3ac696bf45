/*
 * Stand-in for com.skydoves.expandablelayout, which no registry here serves: only what
 * MixerDialog calls. A vertical layout whose first child is the parent layout, always shown with
 * a spinner arrow, and whose second child is the part that expands and collapses.
 */
package com.skydoves.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableLayout extends LinearLayout {
    public View parentLayout;
    public View secondLayout;
    private TextView spinner;
    private boolean expanded;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        parentLayout = getChildAt(0);
        secondLayout = getChildAt(1);
        spinner = new TextView(getContext());
        if (parentLayout instanceof ViewGroup) {
            ((ViewGroup) parentLayout).addView(spinner, 0);
        }
        collapse();
    }

    public void setSpinnerColor(int color) {
        spinner.setTextColor(color);
    }

    public void setSpinnerGravity(SpinnerGravity gravity) {
        if (parentLayout instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parentLayout;
            group.removeView(spinner);
            group.addView(spinner, gravity == SpinnerGravity.START ? 0 : group.getChildCount());
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (secondLayout != null) {
            secondLayout.setVisibility(expanded ? VISIBLE : GONE);
        }
        spinner.setText(expanded ? "\u25B2" : "\u25BC");
    }
}
