/*
 * Builds a tappable circle from an inflated layout: a filled base circle that carries the text, a
 * larger outlined highlight ring shown only while selected, and a centred image. Each size change
 * stores the new width and height and posts a rescale of all three children, all derived from the
 * smaller of the two sides. A click runs the caller's listener first and then, unless disabled,
 * calls setSelected with the opposite of isSelected(). setSelected shows or hides the ring and
 * dims the whole group through the layer alpha of the parent class.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beltenex.baby.R;

/**
 * Wraps two CircleTextViews and an image:
 *  CircleTextView views are drawn.  One is different color for unselected areas and
 *      is scaled larger.  The second is a base view that starts slightly inside
 *      the size of the first and is scaled.
 *  All of them are rescaled when the size of this view changes.
 */
public class CircleSelectedView extends ColorFilterRelativeLayout {
    /**
     * Last size from onSizeChanged, read later by the posted rescale instead of querying the view.
     */
    private int width;
    private int height;
    private CircleTextView highlightView, baseView;
    private ImageView imageView;
    private boolean isDisabled;

    public CircleSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleSelectedView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        postScaleViewsToAvoidLayoutNotUpdatingIssue();
    }

    @Override
    public void setOnClickListener(final OnClickListener click) {
        // The caller's listener is wrapped rather than replaced, so it still runs before the
        // selection changes; a null listener leaves only the selection change.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (click != null) {
                    click.onClick(v);
                }
                // When disabled the caller's listener still runs, and only the selection change is
                // skipped.
                if(!isDisabled){
                    if(isSelected()){
                        setSelected(false);
                    } else {
                        setSelected(true);
                    }
                }
            }
        });
    }

    private void init(){
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below must come after it.
        inflate(getContext(), R.layout.circle_selected_view, this);
        highlightView = (CircleTextView) findViewById(R.id.circle_text_selected_view_highlight);
        // The ring is never marked selected, so CircleTextView draws it as an outline in this
        // colour, and 0.015 makes its stroke half the default 0.03 of its width.
        highlightView.setUnselectedCircleColor(Color.parseColor("#1FAFE4"));
        highlightView.setUnselectedStrokeWidthModifier(0.015f);

        baseView = (CircleTextView) findViewById(R.id.circle_selected_view_base);
        baseView.setSelectedCircleColor(Color.parseColor("#1FAFE4"));
        // Selected makes the base draw as a filled disc in the colour set above, with white text
        // on top.
        baseView.setSelected(true);
        baseView.setTextSize(getResources().getDimension(R.dimen.tracker_circle_text_size));
        baseView.setTextColor(Color.WHITE);

        imageView = (ImageView) findViewById(R.id.circle_text_selected_view_image);

    }

    /**
     * Posts the scaling to the UI thread's message queue so it runs after the current layout pass.
     */
    private void postScaleViewsToAvoidLayoutNotUpdatingIssue() {
        post(new Runnable() {
            @Override
            public void run() {
                // Base first, then ring and image; both of those sizes are multiples of the base
                // size, each recomputed from width and height.
                scaleBaseCircle();
                scaleHighlightCircle();
                scaleImage();
                postInvalidate();
            }
        });
    }

    private void scaleImage() {
        if(imageView != null) {
            // The image is 60% of the base: for a 200 x 100 view the base is 90, so the image is
            // 54 pixels square.
            float imageSize = getBaseViewWidthAndHeight() * 0.6f;
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layout.width = (int) imageSize;
            layout.height = (int) imageSize;

            imageView.setLayoutParams(layout);
        }
    }

    private void scaleBaseCircle() {
        if(baseView != null){
            float baseViewWidthHeight = getBaseViewWidthAndHeight();
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) baseView.getLayoutParams();
            layout.width = (int) baseViewWidthHeight;
            layout.height = (int) baseViewWidthHeight;

            baseView.setLayoutParams(layout);
        }
    }

    private void scaleHighlightCircle() {
        if (highlightView != null) {
            float outerViewWidthHeight = getHighlightCircleWidthHeight();
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) highlightView.getLayoutParams();
            layout.width = (int) outerViewWidthHeight;
            layout.height = (int) outerViewWidthHeight;

            highlightView.setLayoutParams(layout);
        }
    }

    private float getHighlightCircleWidthHeight() {
        // The ring is 30% wider than the base so its outline shows around it, e.g. 90 x 1.3 = 117,
        // which can exceed the view's shorter side of 100.
        return getBaseViewWidthAndHeight() * 1.3f;
    }

    private float getBaseViewWidthAndHeight() {
        // 90% of the shorter side, e.g. min(200, 100) = 100 gives a base of 90.
        return getSmallestDimension() * .9f;
    }

    private float getSmallestDimension(){
        return width < height ? width : height;
    }

    /**
     * Deselecting hides the ring and sets the group's layer alpha to half; the base colour and
     * text are left unchanged.
     */
    public void setSelected(boolean isSelected){
        if(isSelected){
            highlightView.setVisibility(VISIBLE);
            setAlpha(1.0f);
        }else{
            highlightView.setVisibility(INVISIBLE);
            setAlpha(0.5f);
        }
    }

    /**
     * Unlike setSelected, this shows or hides the ring without touching the alpha.
     */
    public void setHighlightVisible(boolean visibility){
        highlightView.setVisibility(visibility ? VISIBLE : INVISIBLE);
    }

    public void setUnselectedCircleColor(int color){
        highlightView.setUnselectedCircleColor(color);
    }

    public void setText(String text) {
        // Looks up the same base view that init stored, by the same id.
        CircleTextView baseView = (CircleTextView) findViewById(R.id.circle_selected_view_base);
        baseView.setText(text);
    }

    public void setBaseColorView(int color){
        baseView.setSelectedCircleColor(color);
    }

    public ImageView getImageView(){
        return imageView;
    }

    /**
     * Also forces the image visible, whatever visibility it had before.
     */
    public void setImageResource(int imageId){
        imageView.setImageResource(imageId);
        imageView.setVisibility(VISIBLE);
    }

    /**
     * Gates only the click-driven toggle; calling setSelected directly still works while disabled.
     */
    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }
}
