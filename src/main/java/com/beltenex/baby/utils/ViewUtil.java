package com.beltenex.baby.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.beltenex.baby.views.CircleSelectedView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * View helpers: grayscale filters, alpha, placeholder colour, image memory and the shared dialogs.
 */
public class ViewUtil {

    /** Setting read by the baby book screens: "1" opens the list view, anything else the grid. */
    private static final String PREF_IS_LIST_VIEW = "preferenceis_list_view";

    /** Colour drawn where an image is not loaded yet. */
    private static final int PLACEHOLDER_COLOR = Color.rgb(0xE6, 0xE6, 0xE6);

    private ViewUtil() {
    }

    public static int getPlaceHolderColor() {
        return PLACEHOLDER_COLOR;
    }

    /** A filter that removes all colour saturation. */
    public static ColorFilter grayScale() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return new ColorMatrixColorFilter(matrix);
    }

    public static void setImageViewGray(ImageView imageView) {
        if (imageView != null) {
            imageView.setColorFilter(grayScale());
        }
    }

    public static void setAllChildrenGrayscale(CircleSelectedView view) {
        if (view != null) {
            view.setColorFilter(grayScale());
        }
    }

    public static void removeAllChildrenGrayscale(CircleSelectedView view) {
        if (view != null) {
            view.setColorFilter(null);
        }
    }

    public static void changeAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    public static float convertPixelsToDp(int px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /** A mirror image of the drawable's bitmap. */
    public static BitmapDrawable flipHorizontally(BitmapDrawable drawable) {
        Bitmap source = drawable.getBitmap();
        if (source == null) {
            return drawable;
        }
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        Bitmap flipped = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        // Drawn at the screen density, like a drawable created from the activity's resources.
        return new BitmapDrawable(Resources.getSystem(), flipped);
    }

    /** Detaches the image so its bitmap can be collected while the view is hidden. */
    public static void freeImageViewMemory(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        imageView.setImageDrawable(null);
    }

    /**
     * Shows the "no memories yet" welcome view: it becomes visible and takes the touches meant for
     * the baby book behind it; its pictures are restored if an earlier hide freed them.
     */
    public static void configureNoMemories(Activity activity, View welcome) {
        if (welcome == null) {
            return;
        }
        welcome.setVisibility(View.VISIBLE);
        welcome.setClickable(true);
        if (welcome instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) welcome;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lets the user choose how the baby book opens (grid or list), stores the choice and then calls
     * the proceed listener. The remove listener (may be null) is called on cancel.
     */
    public static Dialog getViewBabyBookDialog(final Activity activity,
                                               final DialogInterface.OnClickListener proceedListener,
                                               final DialogInterface.OnClickListener removeListener) {
        final Settings settings = Settings.singleton(activity);
        final int[] choice = {"1".equals(settings.getSetting(PREF_IS_LIST_VIEW, "0")) ? 1 : 0};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("View Baby Book as");
        builder.setSingleChoiceItems(new CharSequence[]{"Grid", "List"}, choice[0],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choice[0] = which;
                    }
                });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settings.saveSetting(PREF_IS_LIST_VIEW, choice[0] == 1 ? "1" : "0");
                if (proceedListener != null) {
                    proceedListener.onClick(dialog, which);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (removeListener != null) {
                    removeListener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
        return builder.create();
    }

    /**
     * A date dialog for the baby's birth date, set to the calendar's date. Returns the dialog at
     * index 0 and its DatePicker at index 1 (the positive listener reads the picked date from it).
     */
    public static List<Object> getChooseBabyBirthDate(Activity activity, Calendar calendar,
                                                      DialogInterface.OnClickListener positiveListener,
                                                      DialogInterface.OnClickListener negativeListener,
                                                      DatePicker.OnDateChangedListener dateChangedListener) {
        DatePicker datePicker = new DatePicker(activity);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), dateChangedListener);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Baby's Birth Date")
                .setView(datePicker)
                .setPositiveButton("Done", positiveListener)
                .setNegativeButton("Cancel", negativeListener)
                .create();
        List<Object> result = new ArrayList<Object>(2);
        result.add(dialog);
        result.add(datePicker);
        return result;
    }
}
