/*
 * Custom view that draws a badge ring and a reading-progress track divided by chapter marks.
 * Callers push state through setters for chapters, position, total, colors and the two flags. Only
 * setShowBadge invalidates, so after the other setters the view repaints on its next invalidate.
 * onDraw draws the badge if enabled. If progress is shown and chapters are set, it then draws an
 * outlined track, fills it with the brand color from the right end by position over total, and
 * draws one divider per chapter boundary.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderColors;

import book.Chapter;

public class ReaderProgressBar extends View {

    private final int brandColor;
	/**
	 * Static, so every instance shares one Paint, and each draw step sets its color and style
	 * before use.
	 */
	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Field initializers run after the View constructor, so getResources is already available to
	 * dpToPx here.
	 */
	private final int trackBottom = dpToPx(8);
	private final int trackTop = dpToPx(5);

	private final int trackMargin = dpToPx(22);

    private Chapter[] chapters;
	private ReaderColors colors;

    private int position;
    private long total;

	private boolean showProgress;
	private boolean showBadge;

	public ReaderProgressBar(Context context) {
		super(context);
		brandColor = ContextCompat.getColor(context, R.color.brand);
	}

	public ReaderProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		brandColor = ContextCompat.getColor(context, R.color.brand);
	}

	public ReaderProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		brandColor = ContextCompat.getColor(context, R.color.brand);
	}

	private int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

    public final void setChapters(Chapter[] chapters) {
		this.chapters = chapters;
	}

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setTotal(long total) {
        this.total = total;
    }

	public final void setColors(ReaderColors colors) {
		this.colors = colors;
	}

	public final void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();

		// The ring is centered in the right margin at mid-track height, with a radius of half
		// trackBottom.
		if (showBadge) {
			paint.setColor(brandColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(trackTop / 3);

			canvas.drawCircle(
					width - trackMargin / 2,
					(trackTop + trackBottom) / 2,
					trackBottom / 2,
					paint);
		}

		if (!showProgress) {
			return;
		}

		// colors must also be set by this point, because it is dereferenced without a check.
		if (this.chapters == null) {
			return;
		}

		// Fraction read: position 250 of a total of 1000 gives 0.25.
		float ratio = (float) this.position / (float) this.total;

		paint.setColor(colors.getForegroundColor());
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(trackMargin, trackTop, width - trackMargin, trackBottom, paint);

		paint.setColor(colors.getBackgroundColor());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(trackMargin, trackTop, width - trackMargin, trackBottom, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(brandColor);
		// The filled part starts at the right end and grows leftward. With a width of 1000 px and
		// a 22 px margin, the track is 956 px, and a ratio of 0.25 fills from 22 + 956 - 239 = 739
		// to 978.
		float progressWidth = ((float) width - trackMargin * 2);
		canvas.drawRect(
				trackMargin + progressWidth - progressWidth * ratio,
				trackTop,
				width - trackMargin,
				trackBottom,
				paint);

		long end;
		float splitRatio;
		// Skips chapter 0, since each later chapter's offset marks its boundary with the previous
		// one; positions are measured from the right end of the track, like the fill.
		for (int i = 0; i < this.chapters.length - 1; i++) {
			end = chapters[i + 1].offset;
			splitRatio = (float)end / (float)total;
            // Rounded up: offset 500 of a total of 1000 on a 956 px track gives 478, so the line
            // is drawn at 1000 - 22 - 478 = 500.
            int splitWidth = (int) Math.ceil((width - trackMargin * 2) * splitRatio);

            // Boundaries at or past the read fraction lie in the unfilled part and use the
            // foreground color; earlier ones fall inside the brand fill and are drawn white.
            if (splitRatio >= ratio) {
				int from = width - trackMargin - splitWidth;
				paint.setColor(colors.getForegroundColor());
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				canvas.drawLine(from, trackTop, from, trackBottom, paint);
			} else {
				int from = width - trackMargin - splitWidth;
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				canvas.drawLine(from, trackTop, from, trackBottom, paint);
            }
		}
	}

	public final void setShowBadge(boolean showBadge) {
		this.showBadge = showBadge;
		this.invalidate();
	}
}
