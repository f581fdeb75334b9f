/*
 * A dialog with no title bar, built from the custom_dialog layout. It has setters for a title, a
 * top and a bottom message and an image, and getters for two buttons, a date picker and a list.
 * The bottom message, image, date picker and list become visible only when their setter or getter
 * is called. The left button also serves as an OK button that dismisses the dialog.
 */
package com.beltenex.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.comscore.R;

public class CustomDialog extends Dialog implements View.OnClickListener {

	private TextView mTitle = null;
	private TextView mMessageTop = null;
	private TextView mMessageBottom = null;
	private ImageView mImageView = null;
	private Button buttonLeft = null;
	private Button buttonRight = null;
	private ListView lvDialog = null;
	
	private Context mContext;
	private Button okButton;
	private DatePicker mDP;

	public CustomDialog(Context context) {
		super(context);
		mContext = context;
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.custom_dialog);
		mTitle = (TextView) findViewById(com.beltenex.baby.R.id.dialogTitle);
		mMessageTop = (TextView) findViewById(com.beltenex.baby.R.id.dialogMessage);
		mMessageBottom = (TextView) findViewById(com.beltenex.baby.R.id.dialogMessage2);
		mImageView = (ImageView) findViewById(com.beltenex.baby.R.id.dialog_image);
		buttonLeft = (Button) findViewById(com.beltenex.baby.R.id.button1);
		buttonRight = (Button) findViewById(com.beltenex.baby.R.id.button2);
		// Same view as buttonLeft, so the left button dismisses the dialog until a caller replaces
		// its click listener through getLeftButton.
		okButton = (Button) findViewById(com.beltenex.baby.R.id.button1);
		mDP = (DatePicker) findViewById(com.beltenex.baby.R.id.dialog_date_picker);
		lvDialog = (ListView) findViewById(com.beltenex.baby.R.id.lvDialog);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == okButton) {
			this.dismiss();
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// FEATURE_NO_TITLE hides the window title, so the text is also copied into the layout's
		// own title view.
		super.setTitle(title);
		mTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		mTitle.setText(mContext.getResources().getString(titleId));
	}

	public void setMessageTop(CharSequence message) {
		mMessageTop.setText(message);
	}

	public void setMessageTopHeight(int pHeight) {
		// TextView.setHeight takes pixels.
		mMessageTop.setHeight(pHeight);
	}

	public void setMessageTop(int messageId) {
		mMessageTop.setText(mContext.getResources().getString(messageId));
	}
	
	public void setMessageTopFontSize(int size) {
		// The int is taken as scaled pixels (sp), the default unit of setTextSize.
		mMessageTop.setTextSize(size);
	}
	
	public void setMessageBottomFontSize(int size) {
		mMessageBottom.setTextSize(size);
	}
	
	public void setMessageBottom(CharSequence message) {
		mMessageBottom.setVisibility(View.VISIBLE);
		mMessageBottom.setText(message);
	}

	public void setMessageBottom(int messageId) {
		mMessageBottom.setVisibility(View.VISIBLE);
		mMessageBottom.setText(mContext.getResources().getString(messageId));
	}
	
	public void setImageView(int drawableId){
		mImageView.setVisibility(View.VISIBLE);
		mImageView.setBackgroundResource(drawableId);
	}
	
	public Button getLeftButton(){
		return buttonLeft;
	}

	public Button getRightButton(){
		return buttonRight;
	}
	
	public DatePicker getDatePicker(){
		// Fetching the picker also shows it, so call this only when the picker should appear;
		// getListView does the same for the list.
		mDP.setVisibility(View.VISIBLE);
		return mDP;
	}
	
	public ImageView getImageView(){
		return mImageView;
	}
	
	public ListView getListView(){
		lvDialog.setVisibility(View.VISIBLE);
		return lvDialog;
	}
}
