/*
 * Counts the non-deleted photos of the current user's non-deleted babies off the main thread and
 * sends the total as a bucketed tracking value. The value sent under "prop20" is the given metric
 * prefix followed by the label from getBucket; any exception is logged and nothing is sent.
 */
package com.beltenex.baby;

import android.content.Context;
import android.os.AsyncTask;

import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class TotalPhotosMetricTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private String metricString;
	
	public TotalPhotosMetricTask(Context context, String metricString) {
		this.context = context;
		this.metricString = metricString;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			int total = 0;
			if(this.context != null){
				if(this.context.getApplicationContext() != null){
					// Switches to the application context so the task holds no activity reference
					// while it runs.
					this.context = this.context.getApplicationContext();
				}
				for (Babies babies : BabyDataManager.getCurrentUserBabiesNotDeleted(context)) {
					// Counts each baby's photos with a where clause on its id and the deleted
					// flag, then adds them up.
					total += Photos.getCount(Application.get().getDatabaseManager(), "baby_id = " + babies.getId() + " AND is_deleted = 0");
				}
				String bucket = getBucket(total);
				
   				Hashtable<String,String> metrics = new Hashtable<String,String>();
					
				metrics.put("prop20", metricString + bucket);

				Tracking.getInstance(context).OmnitureTrackingAdHoc(metrics);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Maps a count to the upper bound of its range. Examples: 7 gives "10", 26 gives "50", 1000
	 * gives "1000", 1001 gives "1001+"; negative counts are treated as 0.
	 */
	public String getBucket(int total){
		if(total < 0){
			total = 0;
		}
		if(total == 0){
			return "0";	
		}else if(total == 1){
			return "1";
		}else if(total >= 2 && total <= 10){
			return "10";
		}else if(total >= 11 && total <= 25){
			return "25";
		}else if(total >= 26 && total <= 50){
			return "50";
		}else if(total >= 51 && total <= 100){
			return "100";
		}else if(total >= 101 && total <= 250){
			return "250";
		}else if(total >= 251 && total <= 500){
			return "500";
		}else if(total >= 501 && total <= 1000){
			return "1000";
		}else{
			return "1001+";
		}
	}
}
