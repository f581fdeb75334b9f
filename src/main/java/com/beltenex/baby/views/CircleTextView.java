package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/************************************************************************************************************************************************
 *  Draws a circle view on the screen which is outlined if not selected, and is filled in if selected.   The PADDING_TO_AVOID_EDGE_DISTORTION
 *  variable is an adjustment to how much the radius decreases so it doesn't look like stairs when scaled.  The selected circle's stroke width
 *  is a percent of the view's width.  The unselected stroke width is also percentage based which can be modified by setting the
 *  unselectedStrokeWidthModifer.  This changes the percentage from the default of 0.03f.
 *  
 *  setText() will draw the text in that is given to the view.  If setScaleText() is set to true then the textSize will always be adjusted
 *  to be the correct size so it is centered and does not go outside the circle.  This enables you to supply a larger than needed text
 *  size ( like 1000) and it will be scaled down so it will display in the correct location.  The padding value sets the amount, in pixels, of
 *  padding around the longest axis of the text in case you want to scale the text but make it smaller than the circle.  If the
 *  maxLargestDimension is set to a value other than -1 ( skip this check)  then the scaled text, in pixels, won't go larger than that
 *  size.  This enables views to have a maximum textSize.  If setScaledText is set to false then the largestDimensionPadding is ignored
 *  and the maxLargestDimension is ignored.
 *  
 *  Setting up the circle can be done by calling setSelectedCircleColor().  This variable defaults to -1 which draws a white
 *  circle.   If the circles are being changed from the default color of -1 then this value
 *  needs to be reset by calling setSelectedCircleColor().  The unselectedCircleColor can be set by calling
 *  setUnselectedCircleColor().  
 *  
 *  The textColor of the text is set with the setTextColor().
 *  
 *  The text its textFont can be set by calling setTextFont().
 */
public class CircleTextView extends View {
    /**
     * Subtracted from the radius. Width 100 gives radius 50 - 3 = 47.
     */
    private static final float PADDING_TO_AVOID_EDGE_DISTORTION = 3f;
    private Paint textPaint;
    private int textColor = Color.BLACK,
            selectedTextColor = Color.BLACK,
            unselectedTextColor = Color.BLACK,
            unselectedCircleColor = Color.BLACK,
            selectedCircleColor = Color.WHITE,
            width,
            height;
    private boolean shouldScaleText = false,
            useCacheScaledText = false;
    private float largestDimensionPadding = 0.0f,
            unselectedStrokeWidthModifier = 0.03f;
    private int maxLargestDimension = -1;
    private String text;
    private Paint circlePaint = new Paint();

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        circlePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // The scaled text size depends on width and height, so a resize forces a new search on the
        // next draw.
        useCacheScaledText = false;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius comes from width alone, so the circle fits only when width is no larger than
        // height.
        int xPoint = width / 2;
        int yPoint = height / 2;
        float strokeWidth = width * 0.06f;

        //Add padding so the stroke doesn't look like stairs on scale
        float paddingToAvoidEdge = PADDING_TO_AVOID_EDGE_DISTORTION;

        if(isSelected()){
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(selectedCircleColor);
            circlePaint.setStrokeWidth(strokeWidth);
        }else{
            // The unselected ring is a fraction of width. Width 117 with modifier 0.015 gives
            // about 1.76 px.
            strokeWidth = width * unselectedStrokeWidthModifier;
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setColor(unselectedCircleColor);
            circlePaint.setStrokeWidth(strokeWidth);
        }

        textPaint.setColor(textColor);

        //Draw Circle
        canvas.drawCircle(xPoint, yPoint, (width / 2) - paddingToAvoidEdge, circlePaint);

        //Draw Text
        drawText(canvas, xPoint, yPoint);
    }
    
    private void drawText(Canvas canvas, int xPoint, int yPoint){
        if(text != null && !text.isEmpty()){
            // The search runs once. Its result stays in textPaint until a resize or setTextSize
            // clears the cache.
            if (shouldScaleText && !useCacheScaledText) {
                scaleTextToLargest();
            }
            int textXPoint = xPoint;
            // Ascent is negative. With ascent -30 and descent 8 the baseline moves 11 px down,
            // which centers the glyphs vertically on yPoint.
            int textYPoint = (int) (yPoint - (textPaint.descent() + textPaint.ascent()) / 2) ;

            canvas.drawText(text, textXPoint, textYPoint, textPaint);
        }
    }

    // Binary search for the text size whose largest dimension fits the target
    private void scaleTextToLargest() {
        if (text != null && !text.isEmpty()) {
            // 0 means the text is at least as wide as it is tall at size 1000. A tie counts as
            // width.
            boolean widthIsLarger = findLargestDimension() == 0;
            
            //The target is the largest dimension less the padding
            float targetDimension = widthIsLarger ? width - largestDimensionPadding : height - largestDimensionPadding;
            // The search range is 2 to 1000 px and it stops once the range is 2 or less. The 998
            // px range halves about 9 times. The paint keeps the last midpoint tried, which is
            // within 2 px of the boundary size.
            float initialValue = 1000;
            float finalValue = 2;
            float tolerance = 2;
            
            //Prevent text from getting too large
            if (maxLargestDimension > 0 && targetDimension > maxLargestDimension) {
                targetDimension = maxLargestDimension;
            }


            while (initialValue - finalValue > tolerance) {
                float currentTextSize = (initialValue + finalValue) / 2;

                textPaint.setTextSize(currentTextSize);


                Rect bounds = measureTextBounds();

                int measuredDimension = widthIsLarger ? bounds.width() : bounds.height();

                // Strict comparison, so a size whose bounds exactly equal the target counts as too
                // large.
                if (measuredDimension < targetDimension) {
                    finalValue = currentTextSize;
                } else {
                    initialValue = currentTextSize;
                }
            }

            useCacheScaledText = true;
        }
    }
    
    private int findLargestDimension(){
        // Leaves the paint at size 1000. The search that follows overwrites it.
        textPaint.setTextSize(1000);
        Rect bounds = measureTextBounds();
        return bounds.width() >= bounds.height() ? 0 : 1;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        useCacheScaledText = false;
    }

    public void setTextFont(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public Rect measureTextBounds() {
        Rect bounds = new Rect();

        // Null or empty text yields an empty Rect of size 0x0.
        if (text != null && text.length() > 0) {
            textPaint.getTextBounds(text, 0, text.length(), bounds);
        }

        return bounds;
    }

    public void setScaleText(boolean scaleText, float largestDimensionPadding) {
        // -1 turns off the maximum size cap.
        setScaleText(scaleText, largestDimensionPadding, -1);
    }

    public void setScaleText(boolean scaleText, float largestDimensionPadding, int maxLargestDimension) {
        shouldScaleText = scaleText;
        this.largestDimensionPadding = largestDimensionPadding;
        this.maxLargestDimension = maxLargestDimension;
        useCacheScaledText = false;
    }

    /**
     * NOTE:  Any changes to the textSize will invalidate the cache for scaledTextSize
     */
    public void setTextSize(float textSize) {
        // When scaling is on, this size only lasts until the next draw, where the search replaces
        // it.
        textPaint.setTextSize(textSize);

        if (shouldScaleText) {
            useCacheScaledText = false;
        }
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }
    
    /**
     * Nothing is invalidated here, so the new color appears on the next draw.
     */
    public void setSelectedCircleColor(int selectedCircleColor) {
        this.selectedCircleColor = selectedCircleColor;
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setUnselectedTextColor(int unselectedTextColor) {
        this.unselectedTextColor = unselectedTextColor;
    }

    public void setUnselectedCircleColor(int unselectedCircleColor) {
        this.unselectedCircleColor = unselectedCircleColor;
    }

    public void setUnselectedStrokeWidthModifier(float unselectedStrokeWidthModifier) {
        this.unselectedStrokeWidthModifier = unselectedStrokeWidthModifier;
    }
}
