/*
 * A round view that draws a filled centre, rim and contour rings, a bar arc and centred multi-line
 * text, either as a spinner or as a fixed progress arc. Sizes and colours come from XML attributes
 * in the constructor. onSizeChanged then computes all bounds from the view size and padding and
 * sets up the paints, so setters that change widths update the paints but not the bounds until the
 * next size change. While spinning, each onDraw advances progress and posts the next redraw after
 * delayMillis, forming a self-scheduling draw loop. setProgress ends that loop and shows a static
 * arc from the top.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import tv.galsania.edu.art.R;

public class ProgressWheel extends View {
	
	/**
	 * These fields replace View's padding through the overridden getters. calculateBounds
	 * overwrites them on each size change, from the view's own padding.
	 */
	public int paddingTop = 5;
	public int paddingBottom = 5;
	public int paddingLeft = 5;
	public int paddingRight = 5;
	
	/**
	 * In pixels once read from XML as a dimension.
	 */
	public int textSize = 20;
	public int textColor = 0xFF000000;
	public String text= "";
	public String[] splitText = {};
	
	/**
	 * Sweep of the spinning arc, in degrees.
	 */
	public int barLength = 60;
	public int barWidth = 20;
	public int rimWidth = 20;
	/**
	 * How far the bar arc sits inside circleBounds on each side.
	 */
	public int innerInset = 0;

	public int barColor = 0xAA000000;
	public int contourColor = 0xAA000000;
	public float contourSize = 0.0f;

	
	public int circleRadius = 80;
	public int circleColor = 0x00000000;
	public int rimColor = 0xAADDDDDD;

	public int spinSpeed = 2; // the number of degrees per frame
	public int delayMillis = 0;
	/**
	 * In degrees. While spinning it offsets the bar's start angle; otherwise it is the bar's sweep
	 * from the top.
	 */
	public int progress = 0;
	public boolean spinning = false;
	
	public Paint barPaint = new Paint();	
	public Paint circlePaint = new Paint();
	public Paint rimPaint = new Paint();
	public Paint textPaint = new Paint();
	public Paint contourPaint = new Paint();
	public Paint centerPaint = new Paint();
	
	public RectF circleBounds = new RectF();
	public RectF barBounds = new RectF();
	public RectF outerContourBounds = new RectF();
	public RectF centerBounds = new RectF();
	
	public int centerColor = 0x00000000;
	/**
	 * The last size given to onSizeChanged, which calculateBounds uses to fit a square.
	 */
	public int width = 0;
	public int height = 0;
	public int centerX = 100;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(context.obtainStyledAttributes(attrs,R.styleable.ProgressWheel));	
	}

	/**
	 * Adds spinSpeed and wraps to 0 once progress is past 360; with speed 2 the values run ...,
	 * 358, 360, 0. The delayed invalidate leads to another onDraw, which calls this again while
	 * spinning is true.
	 */
	private void incrementSpin() {
		progress += spinSpeed;
		if (progress > 360) {
			progress = 0;
		}

		postInvalidateDelayed(delayMillis);
	}

	// Indices are positions within R.styleable.ProgressWheel.
	private void parseAttributes(TypedArray attributes) {
		barWidth = (int) attributes.getDimension(R.styleable.ProgressWheel_barWidth, barWidth);
		rimWidth = (int) attributes.getDimension(R.styleable.ProgressWheel_rimWidth, rimWidth);
		innerInset = (int)attributes.getDimension(R.styleable.ProgressWheel_rimInset, innerInset);
		// Read as a dimension, so a dp value is converted to pixels and truncated, and that number
		// is used as degrees per frame.
		spinSpeed = (int) attributes.getDimension(R.styleable.ProgressWheel_spinSpeed, spinSpeed);
		delayMillis = attributes.getInteger(R.styleable.ProgressWheel_delayMillis, delayMillis);
		// A negative XML delay is raised to 0.
		if(delayMillis < 0) {
			delayMillis = 0;
		}
		
		centerColor = attributes.getColor(R.styleable.ProgressWheel_barCenterColor, centerColor);
		barColor = attributes.getColor(R.styleable.ProgressWheel_barColor, barColor);		
		barLength = (int)attributes.getDimension(R.styleable.ProgressWheel_barLength, barLength);
		
		textSize = (int) attributes.getDimension(R.styleable.ProgressWheel_textSize, textSize);
		textColor = attributes.getColor(R.styleable.ProgressWheel_textColor, textColor);
		
		// Text is set only when the attribute is present; otherwise splitText stays empty and no
		// text is drawn.
		if (attributes.hasValue(R.styleable.ProgressWheel_text)) {
			setText(attributes.getString(R.styleable.ProgressWheel_text));
		}

		rimColor = attributes.getColor(R.styleable.ProgressWheel_rimColor, rimColor);
		circleColor = attributes.getColor(R.styleable.ProgressWheel_circleColor, circleColor);

		contourColor = attributes.getColor(R.styleable.ProgressWheel_contourColor, contourColor);
		contourSize = attributes.getDimension(R.styleable.ProgressWheel_contourSize, contourSize);


		// Recycle
		attributes.recycle();
	}

	private void calculateBounds() {
		// Fits a square into the view by splitting the longer side's surplus as extra padding on
		// both sides. For 200 by 120, minValue is 120 and xOffset 80, so 40 is added to both the
		// left and the right padding.
		int minValue = Math.min(width, height);
		int xOffset = width - minValue;
		int yOffset = height - minValue;
		
		paddingTop = super.getPaddingTop() + (yOffset / 2);
		paddingBottom = super.getPaddingBottom() + (yOffset / 2);
		paddingLeft = super.getPaddingLeft() + (xOffset /2);
		paddingRight = super.getPaddingRight() + (xOffset /2);
		
		int width = getWidth();
		int height = getHeight();
				
		RectF circleOuterRect = new RectF(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
		// circleBounds lies barWidth inside the padded square. The rim and circle are stroked and
		// filled along it, and barBounds is this rect shrunk by innerInset.
		circleBounds = new RectF(paddingLeft + barWidth, paddingTop + barWidth, width - paddingRight - barWidth, height - paddingBottom - barWidth);
		barBounds = new RectF(circleBounds);
		barBounds.inset(innerInset, innerInset);
		// Strokes are centred on their path, so moving by half the rim plus half the contour
		// reaches the rim's inner edge here and its outer edge in the next rect. With rimWidth 20
		// and contourSize 0, each side moves 10.
		centerBounds = new RectF(circleBounds.left + rimWidth / 2.0f + contourSize / 2.0f, circleBounds.top + rimWidth / 2.0f + contourSize / 2.0f, circleBounds.right - rimWidth / 2.0f - contourSize / 2.0f, circleBounds.bottom - rimWidth / 2.0f - contourSize / 2.0f);
		outerContourBounds = new RectF(circleBounds.left - rimWidth/2.0f - contourSize / 2.0f, circleBounds.top - rimWidth/2.0f - contourSize / 2.0f, circleBounds.right + rimWidth/2.0f + contourSize / 2.0f, circleBounds.bottom + rimWidth/2.0f + contourSize / 2.0f);
		centerX = (width - paddingRight - barWidth) / 2;
		circleRadius = centerX - barWidth + 1;
	}

	/**
	 * Copies the colour and width fields into the paints; it runs from onSizeChanged, so XML
	 * values reach the paints only at the first size change.
	 */
	private void setupPaints() {
		barPaint.setColor(barColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		
		rimPaint.setColor(rimColor);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
		
		circlePaint.setColor(circleColor);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Style.FILL);
		
		textPaint.setColor(textColor);
		textPaint.setStyle(Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		
		contourPaint.setColor(contourColor);
		contourPaint.setAntiAlias(true);
		contourPaint.setStyle(Style.STROKE);
		contourPaint.setStrokeWidth(contourSize);
		
		centerPaint.setColor(centerColor);
		centerPaint.setStyle(Style.FILL);
		centerPaint.setAntiAlias(true);
	}
	
	public void startSpinning() {
		spinning = true;		
		// postInvalidate may be called from any thread; the draw it triggers starts the
		// incrementSpin loop.
		postInvalidate();
	}
	
	public int getBarColor() {
		return barColor;
	}
	
	public int getBarLength() {
		return barLength;
	}
	
	public int getBarWidth() {
		return barWidth;
	}

	public int getCircleColor() {
		return circleColor;
	}
	
	public int getCircleRadius() {
		return circleRadius;
	}
	
	public int getContourColor() {
		return contourColor;
	}
	
	public float getContourSize() {
		return contourSize;
	}
	
	public int getDelayMillis() {
		return delayMillis;
	}	
	
	@Override
	public int getPaddingBottom() {
		return paddingBottom;
	}

	@Override
	public int getPaddingLeft() {
		return paddingLeft;
	}

	@Override
	public int getPaddingRight() {
		return paddingRight;
	}

	@Override
	public int getPaddingTop() {
		return paddingTop;
	}

	public int getRimColor() {
		return rimColor;
	}

	public Shader getRimShader() {
		return rimPaint.getShader();
	}

	public int getRimWidth() {
		return rimWidth;
	}

	public int getSpinSpeed() {
		return spinSpeed;
	}

	public int getTextColor() {
		return textColor;
	}
	
	public int getTextSize() {
		return textSize;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int contentWidth = getWidth();
		int contentHeight = getHeight();
		
		canvas.drawOval(centerBounds, centerPaint);
		// A start of 360 with a sweep of 360 draws a full ring, the same as starting at 0.
		canvas.drawArc(circleBounds, 360, 360, false, circlePaint);		
		canvas.drawArc(circleBounds, 360, 360, false, rimPaint);				
		canvas.drawArc(outerContourBounds, 360, 360, false, contourPaint);
		canvas.drawArc(centerBounds, 360, 360, false, contourPaint);
		
		if(this.spinning) {
			// Angles run clockwise from three o'clock, so -90 is the top: spinning draws a
			// barLength arc whose start moves with progress, and otherwise progress is the sweep
			// from the top.
			canvas.drawArc(barBounds, progress - 90, barLength, false, barPaint);
		} else {
			canvas.drawArc(barBounds, -90, progress, false, barPaint);
		}
		
		float textHeight = textPaint.descent() - textPaint.ascent();
		// Shifts the baseline so the text's ascent-to-descent box is vertically centred. Each line
		// goes one text height below the one before, and the block of lines is centred.
		float verticalTextOffset = (textHeight/2) - textPaint.descent() - (splitText.length - 1) * textHeight / 2;
		for(String line : splitText) {
			float horizontalTextOffset = textPaint.measureText(line)/2;
			// Each line is centred on its own measured width.
			canvas.drawText(line, contentWidth/2 - horizontalTextOffset, contentHeight/2 + verticalTextOffset, textPaint);
			verticalTextOffset += textHeight;
		}
		
		if(this.spinning) {
			// Advancing after the draw schedules the next frame, which keeps the spin going.
			incrementSpin();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The overridden padding getters return the fields: the defaults of 5 before the first
		// size change, and the centred values after it.
		int viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
				
		// Makes the view square: the smaller content side is used for both sides, and padding is
		// added back.
		int size = (viewWidth > viewHeight) ? viewHeight : viewWidth;
				
		setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Stored first because calculateBounds reads these fields.
		this.width = w;
		this.height = h;
		calculateBounds();
		setupPaints();
		invalidate();		
	}

	/**
	 * Colour and width setters update both the field and its paint but request no redraw, so the
	 * change shows at the next draw.
	 */
	public void setBarColor(int barColor) {
		this.barColor = barColor;
		
		if(barPaint != null) {
			barPaint.setColor(this.barColor);
		}
	}
	
	/**
	 * Read on every spinning draw, so no bounds need recomputing.
	 */
	public void setBarLength(int barLength) {
		this.barLength = barLength;
	}
	
	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
		
		if(barPaint != null) {
			barPaint.setStrokeWidth(this.barWidth);
		}
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
		
		if(circlePaint != null) {
			circlePaint.setColor(this.circleColor);
		}
	}
	
	public void setCircleRadius(int circleRadius) {
		this.circleRadius = circleRadius;
	}
	
	public void setContourColor(int contourColor) {
		this.contourColor = contourColor;
		
		if(contourPaint != null) {
			contourPaint.setColor(this.contourColor);
		}
	}
	
	public void setContourSize(float contourSize) {
		this.contourSize = contourSize;
		
		if(contourPaint != null) {
			contourPaint.setStrokeWidth(this.contourSize);
		}
	}
	
	public void setDelayMillis(int delayMillis) {
		this.delayMillis = delayMillis;
	}	
	
	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	/**
	 * Switches to the fixed-arc mode; progress is the sweep in degrees, so 90 draws a quarter
	 * circle from the top.
	 */
	public void setProgress(int progress) {
		this.spinning = false;
		this.progress = progress;
		postInvalidate();
	}
	
	public void setRimColor(int rimColor) {
		this.rimColor = rimColor;
		
		if(rimPaint != null) {
			rimPaint.setColor(this.rimColor);
		}
	}
	
	public void setRimShader(Shader shader) {
		this.rimPaint.setShader(shader);
	}
	
	public void setRimWidth(int rimWidth) {
		this.rimWidth = rimWidth;
		
		if(rimPaint != null) {
			rimPaint.setStrokeWidth(this.rimWidth);
		}
	}
	
	public void setSpinSpeed(int spinSpeed) {
		this.spinSpeed = spinSpeed;
	}
	
	public void setText(String text) {
		this.text = text;
		// Lines are split on a newline, and text without one gives a single line. No redraw is
		// requested, so the new text shows at the next draw.
		this.splitText = this.text.split("\n");
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		
		if(textPaint != null) {
			textPaint.setColor(this.textColor);
		}
	}
	
	/**
	 * In pixels, applied straight to the text paint.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
		
		if(textPaint != null) {
			textPaint.setTextSize(this.textSize);
		}
	}

}
