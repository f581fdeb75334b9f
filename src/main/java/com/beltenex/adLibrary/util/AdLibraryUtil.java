/*
 * Walks a view tree depth first, visiting each parent before its children and passing every view
 * to a visitor. findAdViews uses this walk to collect each PublisherAdView under a root view.
 */
package com.beltenex.adLibrary.util;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.List;

public class AdLibraryUtil {
    public interface OnViewVisited{

        void onViewVisited(View view);
    }

    /**
     * Returns an empty list for a null root. The root itself is included if it is an ad view, and
     * the search also descends into each ad view found, in visit order.
     */
    public static List<Object> findAdViews(View view){
        final List<Object> returnable=new ArrayList<>();
        depthFirstSearch(view, new OnViewVisited() {
            @Override
            public void onViewVisited(View view) {
                if(view instanceof PublisherAdView){
                    returnable.add(view);
                }
            }
        });
        return returnable;
    }

    /**
     * The tree is still walked when the visitor is null, only without any callbacks.
     */
    public static void depthFirstSearch(View view, OnViewVisited viewVisited){
        if(view!=null){
            if(viewVisited!=null){
                viewVisited.onViewVisited(view);
            }
            if(view instanceof ViewGroup){
                ViewGroup viewGroup=(ViewGroup)view;
                for(int i=0;i<viewGroup.getChildCount();i++){
                    depthFirstSearch(viewGroup.getChildAt(i),viewVisited);
                }
            }
        }
    }
}
