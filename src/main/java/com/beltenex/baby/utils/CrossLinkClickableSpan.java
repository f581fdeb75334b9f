package com.beltenex.baby.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.beltenex.baby.native_article.CrossLinkListener;

/**
 * A link inside a native article to another article, identified by its chronic id. A click is
 * handed to the context when it is a {@link CrossLinkListener} (the article screen).
 */
public class CrossLinkClickableSpan extends ClickableSpan {

    private final String mChronicId;
    private final Context mContext;

    public CrossLinkClickableSpan(String chronicId, Context context) {
        mChronicId = chronicId;
        mContext = context;
    }

    @Override
    public void onClick(View widget) {
        if (mContext instanceof CrossLinkListener) {
            ((CrossLinkListener) mContext).onLinkClicked(mChronicId);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Links keep the link colour but are not underlined.
        ds.setUnderlineText(false);
    }
}
