/*
 * Compound LinearLayout that inflates page_flip_item into itself and fills its image and label
 * children from the image and text XML attributes. Its selected state tints both children:
 * selected uses light_brand, and unselected uses white. init applies this once, so a new view
 * starts with the right colors.
 */
package co.ixtara.reader.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.ixtara.reader.R;

public class PageFlipItemView extends LinearLayout {

    private ImageView imageView;
    private TextView label;
    private Drawable image;
    private String text;
    /**
     * Kept for the color lookup in setSelected.
     */
    private Context context;

    public PageFlipItemView(Context context) {
        super(context);
        init(context, null);
    }

    public PageFlipItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PageFlipItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // With no attributes, as from the code-only constructor, image and text stay null and the
        // children are left empty.
        if (attrs != null) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.PageFlipItemView, 0, 0);
            try {
                image = attributes.getDrawable(R.styleable.PageFlipItemView_image);
                text = attributes.getString(R.styleable.PageFlipItemView_text);
            } finally {
                // Recycled in finally so the typed array is released even if reading a value
                // throws.
                attributes.recycle();
            }
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes this view the parent of the inflated layout, which is why
        // findViewById on this view finds the children.
        inflater.inflate(R.layout.page_flip_item, this, true);
        imageView = findViewById(R.id.image);
        label = findViewById(R.id.label);
        label.setText(text);
        imageView.setImageDrawable(image);
        // Re-applies the current state through the override so the tint is set once the children
        // exist.
        setSelected(isSelected());
    }

    @Override
    public final void setSelected(boolean selected) {
        super.setSelected(selected);
        imageView.setSelected(selected);
        if (selected) {
            int color = ContextCompat.getColor(context, R.color.light_brand);
            imageView.setColorFilter(color);
            label.setTextColor(color);
        } else {
            imageView.setColorFilter(Color.WHITE);
            label.setTextColor(Color.WHITE);
        }
    }
}
