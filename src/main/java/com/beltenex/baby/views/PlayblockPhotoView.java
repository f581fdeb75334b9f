/*
 * Picks the home header photo: the stork picture whenever the baby is not yet born, else the
 * thumbnail of the photo row the baby points to, else the default blank picture.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.ImageUtil;

/**
 * The baby photo in the home header: the baby's thumbnail, the stork picture before birth, or the
 * blank baby picture when there is no photo.
 */
public class PlayblockPhotoView extends ImageView {

    public PlayblockPhotoView(Context context) {
        super(context);
    }

    public PlayblockPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayblockPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSelectedBabyPhoto(Babies baby, boolean isPrebirth) {
        // Prebirth wins before any lookup, even when a baby with a photo is given.
        if (isPrebirth) {
            setImageResource(R.drawable.stork_thumbnail_baby_blank);
            return;
        }

        Drawable photo = null;
        // A photo id of 0 or less is treated as no photo, and no database lookup is made.
        if (baby != null && baby.getPhotoId() > 0) {
            // Looks up the photo row whose "_id" column matches the baby's photo id, passed as
            // text.
            Photos babyPhoto = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id",
                    String.valueOf(baby.getPhotoId()));
            if (babyPhoto != null && babyPhoto.getThumbnailLocalUrl() != null
                    && !babyPhoto.getThumbnailLocalUrl().isEmpty()) {
                photo = ImageUtil.getAssetImage(getContext(), babyPhoto.getThumbnailLocalUrl(), ImageUtil.TYPE_URI);
            }
        }

        // A missing row, an empty thumbnail path or a failed image load all leave photo null and
        // fall back to the default picture.
        if (photo != null) {
            setImageDrawable(photo);
        } else {
            setImageResource(R.drawable.default_baby_blank);
        }
    }
}
