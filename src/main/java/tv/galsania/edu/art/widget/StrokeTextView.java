/*
 * Draws outlined text. When the stroke is on, each frame draws the text twice through TextView's
 * own drawing: first thick and bold in the stroke colour, then plain in the inner colour on top.
 * The colour and switch fields come from XML attributes and are read by onDraw.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.galsania.edu.art.R;

public class StrokeTextView extends TextView {

	public boolean strokeEnabled = true;
	public int strokeColor;
	public int textColor;

	public StrokeTextView(Context context) {
		this(context, null);
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Missing colours default to 0.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
		strokeColor = typedArray.getColor(R.styleable.StrokeTextView_textStrokeColor, 0);
		textColor = typedArray.getColor(R.styleable.StrokeTextView_textInnerColor, 0);
		strokeEnabled = typedArray.getBoolean(R.styleable.StrokeTextView_textStroke, true);
		typedArray.recycle();
	}

	/**
	 * Sets TextView's private current-colour field by reflection as well as the paint, because
	 * TextView's drawing sets the paint colour from that field. If the reflection fails, the trace
	 * is printed and only the paint changes.
	 */
	public final void applyTextColor(TextPaint paint, int color) {
		try {
			Field field = TextView.class.getDeclaredField("mCurTextColor");
			field.setAccessible(true);
			field.set(this, color);
			field.setAccessible(false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		paint.setColor(color);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The paint is shared with TextView, so every setting changed for the outline pass is put
		// back before the inner pass. A shadow radius of 0 clears the shadow layer.
		if (strokeEnabled) {
			TextPaint paint = getPaint();
			applyTextColor(paint, strokeColor);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setFakeBoldText(true);
			paint.setShadowLayer(1, 0, 0, 0);
			super.onDraw(canvas);
			applyTextColor(paint, textColor);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setFakeBoldText(false);
			paint.setShadowLayer(0, 0, 0, 0);
		}
		super.onDraw(canvas);
	}


	public void setEnableStroke(boolean enable) {
		strokeEnabled = enable;
		invalidate();
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
	}

	public void setTextColorStroke(int color) {
		strokeColor = color;
	}
}
