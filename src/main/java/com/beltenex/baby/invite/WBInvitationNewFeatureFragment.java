/*
 * Sizes the new-feature screen to the root view once the root has a positive height and width,
 * then forwards taps on its close area and invite button to an events listener. The top and middle
 * blocks each take a quarter of the root height. The close target is sized from the top block
 * height, and the button spans 87% of the width. Layout passes keep resizing until both dimensions
 * are known, and taps are ignored while no events listener is set.
 */
package com.beltenex.baby.invite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.R;

public class WBInvitationNewFeatureFragment extends Fragment
{
    /**
     * Set by the host through setFragmentEvents; it may stay null, so both click handlers check
     * it.
     */
    private WBInvitationNewFeatureFragmentEvents events;
    private boolean isHeightKnown = false;
    private boolean isWidthKnown = false;

    public WBInvitationNewFeatureFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.invite_new_feature, container, false);

        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (!rootView.getViewTreeObserver().isAlive())
                {
                    return;
                }

                // A pass with a dimension still at 0 resizes using that 0; a later pass with both
                // sizes positive sets the final sizes and stops further passes.
                if (!(isHeightKnown && isWidthKnown))
                {
                    int height = rootView.getHeight();

                    if (height > 0)
                    {
                        isHeightKnown = true;
                    }

                    int width = rootView.getWidth();

                    if (width > 0)
                    {
                        isWidthKnown = true;
                    }


                    configureTop(rootView, height);
                    configureMiddle(rootView, width, height);
                    configureInviteButton(rootView, width);
                }
            }
        });



        return rootView;
    }

    private void configureTop(View rootView, int height)
    {
        View topView = rootView.findViewById(R.id.invite_new_feature_top);
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams)topView.getLayoutParams();
        topParams.height = height / 4;
        topView.setLayoutParams(topParams);

        // The close target is sized from the top block height, so it must follow the configureTop
        // result.
        configureClose(height, topView);
    }

    private void configureClose(final int height, View topView)
    {
        View close = topView.findViewById(R.id.invite_new_feature_easier_to_click_close);
        // Passes the top block height, which is a quarter of the root height.
        sizeCloseLayout(close, height/4);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (events != null)
                {
                    events.onClose();
                }
            }
        });
    }

    private void sizeCloseLayout(View close, int height)
    {
        RelativeLayout.LayoutParams targetParams = (RelativeLayout.LayoutParams)close.getLayoutParams();
        // The square's side is a third of the value passed in, e.g. for a 1920 root: 1920 / 4 =
        // 480, then 480 / 3 = 160 px.
        targetParams.width = targetParams.height = (height/3);

        close.setLayoutParams(targetParams);
    }

    private void configureMiddle(View rootView, int width, int height)
    {
        View middleView = rootView.findViewById(R.id.invite_new_feature_middle);
        RelativeLayout.LayoutParams middleParams = (RelativeLayout.LayoutParams)middleView.getLayoutParams();
        middleParams.height = height / 4;
        middleView.setLayoutParams(middleParams);

        // The icon row is looked up on the root; its colour and width go to the shared
        // WBInvitationUI helper.
        View iconRoot = rootView.findViewById(R.id.invite_new_feature_icon_root);


        WBInvitationUI.configureIconRow(getActivity(), iconRoot, width, Color.parseColor("#535353"));
    }

    private void configureInviteButton(View rootView, int width)
    {
        Button invite = (Button)rootView.findViewById(R.id.invite_new_feature_send_invite_button);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams)invite.getLayoutParams();
        // 87% of the root width, truncated, e.g. 1080 gives 939.
        btnParams.width = (int)(width * .87f);
        invite.setLayoutParams(btnParams);
        invite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (events != null)
                {
                    events.onSendInvite();
                }
            }
        });
    }


    public void setFragmentEvents(WBInvitationNewFeatureFragmentEvents events)
    {
        this.events = events;
    }

    /**
     * Implemented by the host activity: onClose is called for the close area and onSendInvite for
     * the invite button.
     */
    public interface WBInvitationNewFeatureFragmentEvents
    {
        public void onSendInvite();
        public void onClose();
    }
}
