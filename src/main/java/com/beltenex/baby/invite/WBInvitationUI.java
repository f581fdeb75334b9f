/*
 * Sets up circular activity icons inside inflated Android layouts, where each icon container holds
 * a CircleTextView, an ImageView and a subtitle TextView. The per-activity entry points pass fixed
 * colours and either an icon-font glyph or a drawable resource down to two workers. The
 * configureIcon overloads draw the glyph as circle text in the icon font. The view-based
 * configureIconWithImage blanks the circle text and shows the drawable over the circle. Sizes come
 * from a parent dimension through getCircleHeightAndWidth or, for the icon row, from a sixth of
 * the parent width, and every alpha fraction is turned into 0–255 by getAlpha. It also builds a
 * BabyCellView, looking up the baby's photo thumbnail first.
 */
package com.beltenex.baby.invite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.FontManager;
import com.beltenex.baby.views.BabyCellView;
import com.beltenex.baby.views.CircleTextView;

abstract public class WBInvitationUI {

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Circle Icon Configuration
    /////////////////////////////////////////////////////////////////////////////////////////////

    public static void configureSleep(Context context, View inflatedView, int parentHeight) {
        // Sleep goes through the eight-argument image overload, so its drawable takes the default
        // half of the circle's side at full opacity.
        configureIconWithImage(context, inflatedView, parentHeight, R.id.journal_icon,
                Color.parseColor("#ff79b5"), Color.parseColor("#767676"),
                R.drawable.zzz_icon, "Sleep");
    }

    /**
     * Diaper is the only entry point whose container id comes from the caller; the others are
     * fixed to R.id.journal_icon.
     */
    public static void configureDiaper(Context context, View inflatedView, int parentHeight, int containerId) {
        configureIcon(context, inflatedView, parentHeight, containerId,
                Color.parseColor("#3bbf98"), Color.parseColor("#767676"),
                "v", "Diaper", 1.0f);
    }

    public static void configureFeeding(Context context, View inflatedView, int parentHeight) {
        configureIcon(context, inflatedView, parentHeight, R.id.journal_icon,
                Color.parseColor("#f37f6d"), Color.parseColor("#767676"),
                "a", "Feeding", 1.0f);
    }

    /**
     * Nursing passes 0.6 instead of the 0.5 default, so its drawable is a little larger relative
     * to the circle than the sleep drawable.
     */
    public static void configureNursing(Context context, View inflatedView, int parentHeight) {
        // Nursing is drawn with an image rather than an icon font glyph.
        configureIconWithImage(context, inflatedView, parentHeight, R.id.journal_icon,
                Color.parseColor("#eac149"), Color.parseColor("#767676"),
                R.drawable.mother_icon, "Nursing", 0.6f, 1.0f);
    }

    public static void configureIconRow(Context context, View inflatedView, int parentWidth, int textColor) {

        Resources resources = context.getResources();

        // Integer division, so a 600 px width gives space 100 and textSize 50. Any width under 6
        // gives 0 and collapses every circle.
        int space = parentWidth / 6;
        int textSize = (int) (space * .5f);
        int circlePadding = (int) (space * .60f);

        // The sleep circle is space pixels square, and its drawable is circlePadding pixels
        // square, for example 60 px when space is 100.
        configureIconWithImage(inflatedView, space, circlePadding, R.id.invite_icons_sleep_icon,
                Color.parseColor("#F05F71"), textColor,
                "Sleep", resources.getDrawable(R.drawable.zzz_icon), 1.0f);

        // The feeding circle is space pixels square, and its glyph is scaled with textSize, which
        // is half of space.
        configureIcon(context, inflatedView, space, textSize, R.id.invite_icons_feeding_icon,
                Color.parseColor("#F16856"), textColor,
                "a", "Feeding", 1.0f);

        // Horizontal margins are added only around the feeding and diaper icons. The sleep and
        // nursing icons keep their layout margins.
        addPadding(context, inflatedView, R.id.invite_icons_feeding_icon);

        // Nursing is drawn with an image rather than an icon font glyph.
        configureIconWithImage(inflatedView, space, textSize, R.id.invite_icons_nursing_icon,
                Color.parseColor("#eac149"), textColor,
                "Nursing", resources.getDrawable(R.drawable.mother_icon), 1.0f);

        configureIcon(context, inflatedView, space, textSize, R.id.invite_icons_diaper_icon,
                Color.parseColor("#47B585"), textColor,
                "v", "Diaper", 1.0f);

        addPadding(context, inflatedView, R.id.invite_icons_diaper_icon);
    }

    /**
     * Sets the left and right margins to the icon_root_padding dimension, truncated to whole
     * pixels, and sets top and bottom to 0. The cast only works if the icon's parent is a
     * LinearLayout; any other parent throws ClassCastException.
     */
    private static void addPadding(Context context, View parent, int icon) {
        final View iconView = parent.findViewById(icon);
        float padding = context.getResources().getDimension(R.dimen.icon_root_padding);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        params.setMargins((int) padding, 0, (int) padding, 0);
        iconView.setLayoutParams(params);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Baby cell configurations
    /////////////////////////////////////////////////////////////////////////////////////////////

    public static BabyCellView getBabyCellView(Context context, Babies currentBaby, int position) {

        Photos babyPhoto = null;

        // The photo is looked up only for a non-null baby, by matching the Photos "_id" column
        // against the baby's photo id as a string.
        if (currentBaby != null) {
            Integer photoID = currentBaby.getPhotoId();
            babyPhoto = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", photoID.toString());
        }

        // When no baby is given or no Photos row matches, the cell is built with a null thumbnail
        // URL.
        boolean customPhoto = babyPhoto != null;

        BabyCellView babyView;
        if (customPhoto) {
            babyView = new BabyCellView(context, currentBaby, babyPhoto.getThumbnailLocalUrl(), position);
        } else {
            babyView = new BabyCellView(context, currentBaby, null, position);
        }

        return babyView;
    }

    /**
     * Uses defaults of half the circle's side for the drawable and an alpha fraction of 1.0.
     */
    private static void configureIconWithImage(Context context, View inflatedView, int parentHeight, int container,
                                               int iconColor, int subtextColor, int image, String subtext) {
        configureIconWithImage(context, inflatedView, parentHeight, container, iconColor, subtextColor, image, subtext, 0.5f, 1.0f);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Utility
    /////////////////////////////////////////////////////////////////////////////////////////////


    private static void configureIconWithImage(Context context, View inflatedView, int parentHeight, int container,
                                               int iconColor, int subtextColor, int image, String subtext,
                                               float innerImagePaddingDecimal, float alpha) {

        // Truncated to whole pixels: a parentHeight of 230 gives 99.9994, which becomes 99.
        int circleSize = (int) getCircleHeightAndWidth(parentHeight);
        // With the 0.5 default, a 99 px circle gets a 49 px drawable.
        int imageSize = (int) (circleSize * innerImagePaddingDecimal);

        // A null context skips all configuration, because the drawable is resolved through the
        // context's resources.
        if (context != null) {
            configureIconWithImage(inflatedView, circleSize,
                    imageSize,
                    container, iconColor, subtextColor, subtext,
                    context.getResources().getDrawable(image), alpha);
        }

    }


    /**
     * Hides the first icon_subtext_circle_image found anywhere under inflatedView before the glyph
     * is set. The glyph's text size is 60% of the circle, so a 99 px circle gives 59.
     */
    private static void configureIcon(Context context, View inflatedView, int parentHeight, int container, int iconColor, int subtextColor, String icon, String subtext, float alpha) {
        int circleSize = (int) getCircleHeightAndWidth(parentHeight);

        ImageView image = (ImageView) inflatedView.findViewById(R.id.icon_subtext_circle_image);
        image.setVisibility(View.GONE);

        configureIcon(context, inflatedView,
                circleSize, (int) (circleSize * 0.6),
                container, iconColor, subtextColor, icon, subtext, alpha);
    }

    public static void configureIcon(Context context, View inflatedView, int parentWidth, int textSize, int container, int iconColor, int subtextColor, String icon, String subtext, float circleAlpha) {

        Typeface babyIcons = FontManager.getBabyIcons(context);

        View include = inflatedView.findViewById(container);
        CircleTextView circle = (CircleTextView) include.findViewById(R.id.icon_subtext_circle_textview);
        circle.setSelected(true);
        // The circle colour and the white glyph share one alpha from circleAlpha, so 0.5 makes
        // both 127 out of 255.
        circle.setSelectedCircleColor(Color.argb(getAlpha(circleAlpha), Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor)));
        circle.setTextColor(Color.argb(getAlpha(circleAlpha), Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));
        circle.setText(icon);
        // Text scaling uses the icon_connection_text_padding dimension as padding and textSize as
        // the size.
        circle.setScaleText(true, context.getResources().getDimension(R.dimen.icon_connection_text_padding), textSize);
        circle.setTextFont(babyIcons);

        // Size
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circle.getLayoutParams();
        // The circle is made parentWidth pixels square. The cast requires the circle's parent to
        // be a RelativeLayout.
        layoutParams.height = parentWidth;
        layoutParams.width = parentWidth;

        circle.setLayoutParams(layoutParams);

        TextView text = (TextView) include.findViewById(R.id.icon_subtext_subtitle);
        text.setText(subtext);
        // The subtitle keeps the RGB of subtextColor, but its own alpha is replaced by the
        // circleAlpha value.
        text.setTextColor(Color.argb(getAlpha(circleAlpha), Color.red(subtextColor), Color.green(subtextColor), Color.blue(subtextColor)));
    }

    /**
     * Sets colour, empty text and scaling on the given circle only. It sets no font and no size,
     * and it does not touch any image.
     */
    public static void configureSleepCircleView(Context context, CircleTextView sleepCircle, int padding, int fontSize) {
        int sleepIconColor = Color.parseColor("#ff79b5");
        sleepCircle.setSelected(true);
        sleepCircle.setSelectedCircleColor(Color.argb(getAlpha(1.0f), Color.red(sleepIconColor), Color.green(sleepIconColor), Color.blue(sleepIconColor)));
        sleepCircle.setTextColor(Color.argb(getAlpha(1.0f), Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));
        sleepCircle.setText("");
        sleepCircle.setScaleText(true, padding, fontSize);
    }


    /**
     * Unlike the container-based path, the caller supplies padding and font size directly, and the
     * circle keeps its existing layout size.
     */
    public static void configureDiaperCircleView(Context context, CircleTextView circleDiaper, int padding, int fontSize) {
        Typeface babyIcons = FontManager.getBabyIcons(context);
        int diaperColorInt = Color.parseColor("#3bbf98");
        circleDiaper.setSelected(true);
        circleDiaper.setSelectedCircleColor(Color.argb(getAlpha(1.0f), Color.red(diaperColorInt), Color.green(diaperColorInt), Color.blue(diaperColorInt)));
        circleDiaper.setTextColor(Color.argb(getAlpha(1.0f), Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));
        circleDiaper.setText("v");
        circleDiaper.setScaleText(true, padding, fontSize);
        circleDiaper.setTextFont(babyIcons);
    }

    public static void configureFeedCircleView(Context context, CircleTextView circleFeeding, int padding, int fontSize) {
        Typeface babyIcons = FontManager.getBabyIcons(context);
        int feedColorInt = Color.parseColor("#f37f6d");
        circleFeeding.setSelected(true);
        circleFeeding.setSelectedCircleColor(Color.argb(getAlpha(1.0f), Color.red(feedColorInt), Color.green(feedColorInt), Color.blue(feedColorInt)));
        circleFeeding.setTextColor(Color.argb(getAlpha(1.0f), Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));
        circleFeeding.setText("a");
        circleFeeding.setScaleText(true, padding, fontSize);
        circleFeeding.setTextFont(babyIcons);
    }

    public static void configureNursingCircleView(Context context, CircleTextView circleNursing, int padding, int fontSize) {
        Typeface babyIcons = FontManager.getBabyIcons(context);
        int nursingColorInt = Color.parseColor("#eac149");
        circleNursing.setSelected(true);
        circleNursing.setSelectedCircleColor(Color.argb(getAlpha(1.0f), Color.red(nursingColorInt), Color.green(nursingColorInt), Color.blue(nursingColorInt)));
        circleNursing.setTextColor(Color.argb(getAlpha(1.0f), Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));
        circleNursing.setText("");
        circleNursing.setScaleText(true, padding, fontSize);
        circleNursing.setTextFont(babyIcons);
    }

    /**
     * Returns quietly if the root view or the container is missing, and configures each child only
     * if it is found, so a partial layout works. Here circlePadding is the side of the image in
     * pixels.
     */
    public static void configureIconWithImage(View inflatedView, int icon_width, int circlePadding, int container, int iconColor, int subtextColor, String subtext, Drawable drawable, float circleAlpha) {

        // Holders
        if (inflatedView == null) {
            return;
        }

        View circleView = inflatedView.findViewById(container);


        if (circleView == null) {
            return;
        }

        CircleTextView sleepCircle = (CircleTextView) circleView.findViewById(R.id.icon_subtext_circle_textview);

        if (sleepCircle != null) {
            sleepCircle.setSelected(true);
            sleepCircle.setSelectedCircleColor(Color.argb(getAlpha(circleAlpha), Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor)));
            // The circle text is cleared, so the circle only shows colour while the drawable sits
            // in the ImageView.
            sleepCircle.setText("");


            // Size
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sleepCircle.getLayoutParams();
            // The circle is made icon_width pixels square. The cast requires a RelativeLayout
            // parent.
            layoutParams.height = icon_width;
            layoutParams.width = icon_width;

            sleepCircle.setLayoutParams(layoutParams);
        }


        ImageView sleepIcon = (ImageView) circleView.findViewById(R.id.icon_subtext_circle_image);

        if (sleepIcon != null) {

            // Dimensions
            ViewGroup.LayoutParams sleepImageSize = sleepIcon.getLayoutParams();
            sleepImageSize.height = circlePadding;
            sleepImageSize.width = circlePadding;

            // Visibility is reset because the private configureIcon overload may have set this
            // ImageView to GONE.
            sleepIcon.setVisibility(View.VISIBLE);
            sleepIcon.setLayoutParams(sleepImageSize);
            sleepIcon.setImageDrawable(drawable);
            // Uses the integer setAlpha overload of ImageView, which takes the 0–255 value that
            // getAlpha produces.
            sleepIcon.setAlpha(getAlpha(circleAlpha));
        }


        TextView sleepText = (TextView) circleView.findViewById(R.id.icon_subtext_subtitle);

        if (sleepText != null) {
            sleepText.setText(subtext);
            sleepText.setTextColor(Color.argb(getAlpha(circleAlpha), Color.red(subtextColor), Color.green(subtextColor), Color.blue(subtextColor)));
        }
    }

    /**
     * Scales a fraction to 0–255, truncating toward zero and clamping. For example, 0.6 gives 153,
     * 1.5 is capped at 255 and -0.2 becomes 0.
     */
    private static int getAlpha(float value) {
        int alpha = (int) (value * 255f);
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        return alpha;
    }

    /**
     * Returns a float, and callers truncate it to int; a parentHeight of 0 gives 0.
     */
    public static float getCircleHeightAndWidth(int parentHeight) {
        return parentHeight * .43478f;
    }

}
