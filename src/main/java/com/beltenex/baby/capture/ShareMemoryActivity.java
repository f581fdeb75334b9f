/*
 * Shows a preview of one saved photo or video, with its thumbnail, date, title and people, and
 * offers to share it by email or through a share dialog. onCreate reads the media id, media type
 * and title from the launching intent. setupUI then loads the matching photo or video row, fills
 * the views and stores the media's local path in mUriString. launchGmail attaches that path when
 * no photo size is chosen. For photos, email first shows a size dialog whose choice selects one of
 * the photo's stored URLs. Leaving the screen returns the media id to the caller, and the preview
 * bitmap is recycled in onPause once the activity is finishing.
 */
package com.beltenex.baby.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.share.ShareActionProviderHelper;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

public class ShareMemoryActivity extends BaseAdsActivity {
	/**
	 * Stays 0 when the intent carries no extras.
	 */
	private Long mediaId = 0l;
	private TextView mNameView;
	private TextView mDateView;
	private TextView mTitleView;
	private ImageView mImageView;
	private String memoryTitle;
	/**
	 * Static, so it keeps the last value written by setupUI, which launchGmail reads.
	 */
	private static String mUriString;
	/**
	 * 1 means photo and 2 means video in share(). It stays -1 without extras, and setupUI treats
	 * any value other than 1 as a video.
	 */
	private int mMediaType = -1;
	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DIALOG_EMAIL_SIZE = 1;

	private final static String PAGE_NAME = "beltenex.com/app-bby-book/bbybookshare";
	private final static String SECTION = "14";
	private final static String SUPER_CENTER_NAME = "app-bby-book";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes fixed ad and section arguments, with a banner ad type, to the ads base class.
		super.onCreate(savedInstanceState, "609", SECTION, "0", "1006", AdType.BANNER_AD, "252319", 0, 0);

		setContentView(R.layout.share_memory);

		findViewById(R.id.baby_header_view_leftbutton).setVisibility(View.GONE);
		findViewById(R.id.baby_header_view_rightbutton).setVisibility(View.GONE);

		TextView text = (TextView) findViewById(R.id.baby_header_view_header_title);
		text.setText("Share");

		mNameView = (TextView) findViewById(R.id.baby_name1);
		mDateView = (TextView) findViewById(R.id.memory_date);
		mTitleView = (TextView) findViewById(R.id.memory_title);
		mImageView = (ImageView) findViewById(R.id.baby_image);

		// Grab media info from the extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key gives 0 for both the id and the type. A type of 0 is then treated as a
			// video by setupUI.
			mediaId = extras.getLong("com.beltenex.baby.babyProfile.BABY_PHOTO_ID");
			mMediaType = extras.getInt("com.beltenex.baby.EXTRA_MEDIA_TYPE");
			memoryTitle = extras.getString("com.beltenex.baby.capture.EXTRA_MEMORY_TITLE");
		}

		setupUI();
		TrackerTotalUIHelper.configureHeaderColorWithCurrentSelectedBaby(this, findViewById(R.id.baby_header_viewLayout));
	}

	/**
	 * Left empty: this screen takes no action on list scrolling or ad visibility changes.
	 */
	@Override
	protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	protected void onAdsGone() {
	}

	@Override
	protected void onAdsVisible() {
	}

	@Override
	public void onResume() {
		super.onResume();

		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("pageName", PAGE_NAME);
		data.put("prop37", SUPER_CENTER_NAME);
		Tracking.getInstance(this).OmnitureTrackingPage(data);
	}

	public void onBackPressed() {
		// Sets the result and finishes first, so the superclass's back handling closes a screen
		// that already carries the media id.
		onNoThanksClick();
		super.onBackPressed();
	}

	public void onRightButtonClick(View view) {
		onNoThanksClick();
	}

	public void onPause() {
		super.onPause();

		// Recycling only when finishing keeps the bitmap usable if the activity is merely paused.
		// The drawable is cleared first so the view never draws a recycled bitmap.
		if (isFinishing()) {
			Drawable drawable = mImageView.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				mImageView.setImageDrawable(null);
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	private void setupUI() {
		// Media type 1 is a photo, anything else is treated as a video
		if (mMediaType == 1) {
			Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), mediaId.intValue());
			if (photo != null) {
				mUriString = photo.getLocalUrl();
				// The preview uses the photo's thumbnail URL, while mUriString keeps the full
				// local file for sharing.
				Drawable image = ImageUtil.getAssetImage(this, Uri.parse(photo.getThumbnailLocalUrl()), 1);
				mImageView.setImageDrawable(image);
				String date = "MMM dd, yyy";
				mDateView.setText(DateFormat.format(date, photo.getTimestamp()).toString());
			}
		} else {
			Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(), mediaId.intValue());
			if (video != null) {
				mUriString = video.getLocalUrl();
				// MICRO_KIND gives a small square thumbnail taken from the video's local path.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(Uri.parse(video.getLocalUrl()).toString(), MediaStore.Images.Thumbnails.MICRO_KIND);
				mImageView.setImageBitmap(bitmap);
				String date = "MMM dd, yyy";
				mDateView.setText(DateFormat.format(date, video.getTimestamp()).toString());
			}
		}
		
		//make title invisible for missing, placeholder or empty titles
		if (memoryTitle == null || memoryTitle.equalsIgnoreCase("Enter Title") || memoryTitle.equalsIgnoreCase(""))
		{
			mTitleView.setVisibility(View.GONE);
		}
		else
		{
			mTitleView.setText(memoryTitle);
		}

		String who = getIntent().getStringExtra("com.beltenex.baby.capture.EXTRA_MEMORY_WHO");
		if (who != null) {
			// Names are split on commas without trimming. "Ann,Ben,Cal,Dee" shows "Ann, Ben, + 2",
			// counting the names beyond the first two.
			String[] whoArr = who.split(",");
			if (whoArr.length == 1) {
				mNameView.setText(whoArr[0]);
			} else if (whoArr.length == 2) {
				mNameView.setText(whoArr[0] + ", " + whoArr[1]);
			} else {
				mNameView.setText(whoArr[0] + ", " + whoArr[1] + ", + " + (whoArr.length - 2));
			}
		}
	}

	private void onNoThanksClick() {
		// A cancel event is queued on the app beacon before the screen closes.
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/bbybookshare_cncl");
		// Pass along photo id
		setResult(RESULT_OK, getIntent().putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", mediaId));
		finish();
	}

	public void onEmailClick(View view) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("pageName", PAGE_NAME);
		data.put("prop37", SUPER_CENTER_NAME);
		data.put("prop20", "beltenex.com/app-bby-book/bbybookshare_bby-share_email");
		Tracking.getInstance(this).OmnitureTrackingAdHoc(data);

		// Photos go through the size dialog. Any other type calls launchGmail with a null
		// photoUri, so the file in mUriString is attached.
		if (mMediaType == 1) {
			showDialog(DIALOG_EMAIL_SIZE);
		} else {
			launchGmail("<br /><br /><b>Download BelteNex <span style=\"color:#558ED5\">B</span><span style=\"color:#E46C0A\">a</span><span style=\"color:#77933C\">b</span><span style=\"color:#D99694\">y</span> for Android</b><br /><a href=\"http://play.google.com/store/apps/details?id=com.beltenex.baby\">http://play.google.com/store/apps/details?id=com.beltenex.baby</a>", getResources().getString(
					R.string.memory_share_email_video_subject), "", ShareMemoryActivity.this, null);
		}
	}

	public void onFacebookClicked(View view) {
		share();
	}

	private void share()
	{
		// The helper calls these hooks: metrics are sent once the share intent is finalized, the
		// payload is filled from the media type and id, and the label text can be adjusted per
		// target app.
		ShareActionProviderHelper.ShareDelegate delegate = new ShareActionProviderHelper.ShareDelegate() {

			@Override
			public void onIntentFinalized(Intent intent) {
				ShareActionProviderHelper.sendShareBabyBookMetrics(ShareMemoryActivity.this, intent);
				
			}

			@Override
			public void modifyLaunchIntent(Activity parent, Intent intent) {
				ShareActionProviderHelper.modifyPayloadForPhotoOrVideo(intent, mMediaType, mediaId);
				
			}

			@Override
			public Drawable modifyIcon(ResolveInfo info) {
				return null;
			}

			@Override
			public String modifyText(ResolveInfo info) {
				return ShareActionProviderHelper.disambiguateTwitter(info);
			}

			@Override
			public void modifyActivityList(List<ResolveInfo> infos) {
			}
			
		};
		
		// 1 is a photo, 2 is a video
		if (mMediaType == 1)
		{
			ShareActionProviderHelper.showShareDialogForPhoto(this, delegate);
		}
		else if (mMediaType == 2)
		{
			ShareActionProviderHelper.showShareDialogForVideo(this, delegate);
		}
	}
	

	public void onInstagramClicked(View view) {
		share();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids that the superclass handles return its dialog. Only other ids are built here.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog != null)
			return dialog;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		
		case DIALOG_EMAIL_SIZE:
			// The photo is looked up once, when the dialog is first built. Dialogs shown through
			// showDialog are kept and reused, so later uses share this lookup.
			final Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), mediaId.intValue());
			String[] items = getResources().getStringArray(R.array.share_photo_size);
			builder.setTitle("Choose a Size:").setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (photo != null) {
						try {
							String photoUrl = null;

							String subject = getResources().getString(R.string.memory_share_email_subject);

							// which follows the order of R.array.share_photo_size, so 2 picks the
							// large URL. An index above 3 leaves photoUrl null, and launchGmail
							// then falls back to mUriString.
							switch (which) {
							case 0:
								photoUrl = photo.getSmallUrl();
								break;
							case 1:
								photoUrl = photo.getMediumUrl();
								break;
							case 2:
								photoUrl = photo.getLargeUrl();
								break;
							case 3:
								photoUrl = photo.getLocalUrl();
								break;
							}

							launchGmail("<br /><br /><b>Download BelteNex <span style=\"color:#558ED5\">B</span><span style=\"color:#E46C0A\">a</span><span style=\"color:#77933C\">b</span><span style=\"color:#D99694\">y</span> for Android</b><br /><a href=\"http://play.google.com/store/apps/details?id=com.beltenex.baby\">http://play.google.com/store/apps/details?id=com.beltenex.baby</a>", subject, "", ShareMemoryActivity.this, photoUrl);
						} catch (Exception e) {
							// Any failure while building or starting the email intent is only
							// printed, and the dialog has already closed.
							e.printStackTrace();
						}
					}
				}
			});
			dialog = builder.create();
			break;
		
		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	/**
	 * Sends a generic ACTION_SEND through a chooser. The attachment is photoUri when given,
	 * otherwise mUriString. If both are null, this throws.
	 */
	public void launchGmail(String textBody, String subjectString, String emailToSend, Context context, String photoUri)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		// EXTRA_EMAIL takes an array, here holding the single address given. Both callers here
		// pass "".
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
		{ emailToSend });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectString);
		// The HTML body is converted to styled text, so apps that read EXTRA_TEXT get formatting
		// rather than raw tags.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(textBody));

		String uri = mUriString;
		if (photoUri != null)
			uri = photoUri;

		Uri parsed = Uri.parse(uri);
		// A value without a scheme, such as a plain path like "/storage/pic.jpg", becomes a file
		// Uri. Values that already have a scheme, such as content or http URIs, are passed through
		// as parsed.
		Uri myUri = parsed.getScheme() != null ? parsed : Uri.fromFile(new File(uri));
		emailIntent.putExtra(Intent.EXTRA_STREAM, myUri);

		// The chooser lists every app that accepts ACTION_SEND with text/html.
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

	}
}
