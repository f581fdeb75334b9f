/*
 * Supplies the share dialog's grid, turning each ResolveInfo in the list into a label and an icon
 * on a row view. Delegate overrides are tried first, and then the application info's label and
 * icon. For custom entries those come from the supplied text and drawable.
 */
package com.beltenex.baby.share;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenex.baby.R;

import java.util.List;

public class ShareGridAdapter extends BaseAdapter
{
	private Activity activity;
	/**
	 * The same list object that the dialog's click handler indexes, so adapter positions and click
	 * positions always agree.
	 */
	private List<ResolveInfo> data;
	private ShareActionProviderHelper.ShareDelegate delegate;
	
	public ShareGridAdapter(Activity activity, List<ResolveInfo> data, ShareActionProviderHelper.ShareDelegate delegate)
	{
		this.activity = activity;
		this.data = data;
		this.delegate = delegate;
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Items are never read through the adapter; the click handler reads the shared list
		// directly.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        if(convertView == null)
        {
            // A recycled convertView is reused; both views are rewritten below on every call, so a
            // reused row shows the current entry.
            convertView = activity.getLayoutInflater().inflate(R.layout.social_share, null);
        }
        TextView txtDesc = (TextView)convertView.findViewById(R.id.shareName);
        ImageView imageIcon = (ImageView)convertView.findViewById(R.id.shareImage);
        
        ResolveInfo rInfo = data.get(position);
        txtDesc.setText(getText(rInfo, delegate));
        imageIcon.setImageDrawable(getDrawable(rInfo, delegate));
        
		return convertView;
	}
	
	private Drawable getDrawable(ResolveInfo rInfo, ShareActionProviderHelper.ShareDelegate delegate)
	{
		Drawable out = null;
		
		if(rInfo != null)
		{
			if(delegate != null)
			{
				// The delegate gets the first say; a null result moves on to the application icon.
				out = delegate.modifyIcon(rInfo);
			}
			
			if(out == null && rInfo.activityInfo != null && rInfo.activityInfo.applicationInfo != null)
			{
				out = rInfo.activityInfo.applicationInfo.loadIcon(activity.getPackageManager());
			}
		}
		return out;
	}
	
	private String getText(ResolveInfo rInfo, ShareActionProviderHelper.ShareDelegate delegate)
	{
		String out = "";
		if(rInfo != null)
		{
			if(delegate != null)
			{
				out = delegate.modifyText(rInfo);
			}
			
			// An empty override counts as missing, as does null, and both fall back to the
			// application label.
			if((out == null || out.isEmpty()) && rInfo.activityInfo != null && rInfo.activityInfo.applicationInfo != null)
			{
				out = rInfo.activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();
			}
		}
		// Never returns null, so a missing label shows as empty text.
		return out != null ? out : "";
	}
}
