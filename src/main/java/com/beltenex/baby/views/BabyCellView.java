/*
 * Builds a square cell for one baby: the four-argument constructor stores the baby, a local image
 * URI and a pixel size, then init inflates the cell layout. The cell shows either a rounded
 * thumbnail of the image or, when none loads, the first letter of the baby's display name, with
 * the name below it. hasValidPhoto records which of the two was shown. setSelected later swaps
 * border drawables, picking a colored border from the baby's color string, and what it changes
 * depends on setSelectedBorderOnlyAroundPhoto having been called beforehand.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.ImageUtil;

public class BabyCellView extends RelativeLayout
{
    /**
     * Side length in pixels of the whole cell; it stays -1 unless the four-argument constructor
     * supplies it.
     */
    private int height = -1;
    private boolean selectBorderOnlyAroundPhoto = false;
    /**
     * Fraction of height used for the inner letter or photo block; with height 150 the block is
     * (int)(150 * 0.6) = 90 pixels square.
     */
    private float blockScaleOfHeight = 0.6f;
    private Babies baby;
    private String localImageUrl;
    /**
     * True only after init attached a rounded thumbnail; configurePlayBlockLook sets it back to
     * false.
     */
    private boolean hasValidPhoto = false;

    /**
     * Only calls the superclass, so init is not run: the cell layout is not inflated, and baby,
     * localImageUrl and height keep their defaults.
     */
    public BabyCellView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BabyCellView(Context context, Babies baby, String localImageUrl, int height)
    {
        super(context);
        this.baby = baby;
        this.localImageUrl = localImageUrl;
        this.height = height;
        init();
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);

        // This branch looks up the photo border view, so it needs init to have inflated the
        // layout.
        if(selectBorderOnlyAroundPhoto)
        {
            // The cell's own background is cleared so that only the photo border shows the
            // selection state.
            setBackgroundResource(0); // 0 clears the resource
            View background = findViewById(R.id.baby_photo_cell_photo_border);
            background.setVisibility(VISIBLE);

            //set the background of the photo to either be selected or the normal square box
            if(selected)
            {
                background.setBackgroundResource(getBorderDrawable());
            }
            else
            {
                background.setBackgroundResource(R.drawable.border_white_rounded);
            }
        }
        else
        {
            //set the background of the view to either be selected or empty
            if(selected)
            {
                setBackgroundResource(getBorderDrawable());
            }
            else
            {
                setBackgroundResource(0); // 0 clears the resource
            }
        }
    }

    /**
     * Maps the baby's color string to a border drawable, lowercasing it first so case is ignored;
     * for example "#379FE3" becomes "#379fe3" and yields baby_cell_border_blue. A null baby, a
     * null color or any unlisted value falls through to border_red.
     */
    private int getBorderDrawable()
    {
        if (baby!=null && baby.getAndroidColor()!=null) {
            String androidColor = baby.getAndroidColor().toLowerCase();

            if (androidColor.equals("#379fe3")) {
                return R.drawable.baby_cell_border_blue;
            } else
            if (androidColor.equals("#fb9ea6")) {
                return R.drawable.border_pink;
            } else
            if (androidColor.equals("#74bb36")) {
                return R.drawable.border_green;
            } else
            if (androidColor.equals("#ff8400")) {
                return R.drawable.border_orange;
            } else
            if (androidColor.equals("#f6c91f")) {
                return R.drawable.border_yellow;
            }
        }

        return R.drawable.border_red;
    }

    private void init()
    {
        // Inflates the cell layout into this view; every findViewById below relies on it.
        inflate(getContext(), R.layout.baby_photo_cell, this);

        // setup the place where the first letter will be if needed
        RelativeLayout babyNameFirstLetter = (RelativeLayout) findViewById(R.id.baby_photo_cell_baby_name_first_letter_root);
        RelativeLayout block = (RelativeLayout) findViewById(R.id.baby_photo_cell_block_line);
        block.setBackgroundResource(R.drawable.baby_cell_border_light_gray);
        
        // Existing layout params are reused when present, so the inflated layout's rules are kept
        // and only the size changes.
        RelativeLayout.LayoutParams babyNameFirstLetterParams = (RelativeLayout.LayoutParams) babyNameFirstLetter.getLayoutParams();
        
        if(babyNameFirstLetterParams == null)
        {
            // default to the square
            babyNameFirstLetterParams = new RelativeLayout.LayoutParams(height, height);
        }

        // scale it using the section of the total view height the inside block should use
        int blockHeight = (int) (height * blockScaleOfHeight);
        babyNameFirstLetterParams.height =  blockHeight;
        babyNameFirstLetterParams.width =  blockHeight;
        babyNameFirstLetter.setLayoutParams(babyNameFirstLetterParams);

        // Use the thumbnail as the cell
        if(localImageUrl != null && !localImageUrl.isEmpty())
        {
            // get the new rounded corner thumb
            RoundedCornerDrawable roundedCornerDrawable = getRoundedCornerDrawable(blockHeight);

            // Null covers every failure inside getRoundedCornerDrawable, so the letter look is
            // used instead.
            if (roundedCornerDrawable != null) {
                // there is a photo for this baby
                ImageView baby_photo_cell_baby_name_first_letter_image = (ImageView) findViewById(R.id.baby_photo_cell_baby_name_first_letter_image);
                baby_photo_cell_baby_name_first_letter_image.setImageDrawable(roundedCornerDrawable);
                baby_photo_cell_baby_name_first_letter_image.setVisibility(VISIBLE);

                //set up the text view
                findViewById(R.id.baby_photo_cell_baby_name_first_letter).setVisibility(INVISIBLE);
                // Like the letter above, the stamp-out is made INVISIBLE, which keeps its space in
                // the layout behind the photo.
                findViewById(R.id.baby_photo_cell_photo_border_white_stampout).setVisibility(INVISIBLE);

                // set up and show the photo border
                View baby_photo_cell_photo_border = findViewById(R.id.baby_photo_cell_photo_border);
                baby_photo_cell_photo_border.setBackgroundResource(R.drawable.border_white_rounded);
                baby_photo_cell_photo_border.setVisibility(VISIBLE);

                hasValidPhoto = true;
            }
            else
            {
                configurePlayBlockLook();
            }
        }
        else
        {
           configurePlayBlockLook();
        }

        // set the baby's name
        TextView textView = (TextView)findViewById(R.id.baby_photo_cell_baby_name);
        textView.setText((baby != null ? baby.getDisplayScreenName() : ""));

        // configure the height and width of the entire view
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // When the view has no params yet, new ones are created; either way width and height are
        // forced to height so the cell is square.
        if(params == null)
        {
            params = new RelativeLayout.LayoutParams(height, height);
        }
        params.height = height;
        params.width = height;
        setLayoutParams(params);


    }

    /**
     * Loads the image at localImageUrl, scales it to dimension by dimension, and wraps it with the
     * corner radius and border width from the dimension resources. Returns null when loading or
     * scaling gives null, and also when any exception is thrown, after printing its stack trace.
     */
    private RoundedCornerDrawable getRoundedCornerDrawable(int dimension)
    {
        try
        {
            Drawable cachedPlayer = ImageUtil.getAssetImage(getContext(), Uri.parse(localImageUrl), 1);

            // if the image loaded, scale it and add it to where it should go
            if(cachedPlayer != null)
            {
                Bitmap thumbnail = ImageUtil.getThumbnailDrawableForBitmap(getContext(), cachedPlayer, dimension, dimension);
                if(thumbnail != null)
                {
                    // show the rounded version
                    float radius = getContext().getResources().getDimension(R.dimen.baby_cube_rounded_radius);
                    int borderWidth = (int) getContext().getResources().getDimension(R.dimen.baby_cube_rounded_width);
                    return new RoundedCornerDrawable(thumbnail, radius, borderWidth);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Shows the first character of the display name in gray, or an empty label when there is no
     * baby or the name is null or empty. It also marks the cell as having no photo.
     */
    private void configurePlayBlockLook()
    {
        // the baby does not have a photo, so show the first letter of the name
        TextView tv = (TextView) findViewById(R.id.baby_photo_cell_baby_name_first_letter);

        tv.setTextColor(Color.parseColor("#898989"));

        String firstOffPlayerName = getScreenName(baby);

        if(firstOffPlayerName != null && firstOffPlayerName.length() > 0)
        {
            tv.setText(firstOffPlayerName.charAt(0) + "");
        }
        else
        {
            tv.setText("");
        }
        hasValidPhoto = false;
    }

    private String getScreenName(Babies baby)
    {
        // Returns "" for a null baby; a non-null baby's name is passed through as is, so the
        // caller still checks for null.
        return (baby != null ? baby.getDisplayScreenName() : "");
    }

    public Babies getBaby()
    {
        return baby;
    }

    /**
     * The value is only stored here and takes effect on the next setSelected call.
     */
    public void setSelectedBorderOnlyAroundPhoto(boolean selectedBorderOnlyAroundPhoto)
    {
        this.selectBorderOnlyAroundPhoto = selectedBorderOnlyAroundPhoto;
    }

    public void hideSubtitleText()
    {
        // GONE, unlike INVISIBLE, also frees the label's space in the layout.
        findViewById(R.id.baby_photo_cell_baby_name).setVisibility(GONE);

    }

    public boolean isHasValidPhoto()
    {
        return hasValidPhoto;
    }
}
