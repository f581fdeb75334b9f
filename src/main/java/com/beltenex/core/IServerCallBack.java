package com.beltenex.core;

import com.beltenex.baby.R;

/**
 * The result codes are generated resource ids, so compare against these constants, never against
 * literal numbers.
 */
public interface IServerCallBack {
	
	public static final int SUCCESS_CODE = R.id.SERVER_SUCCESS_CODE;
	public static final int FAILURE_CODE = R.id.SERVER_FAILURE_CODE;
	public static final int UNKNOWN_ERROR_CODE = R.id.UNKNOWN_ERROR_CODE;
	public static final int NETWORK_ERROR_CODE = R.id.SHOW_NETWORK_ERROR_DIALOG;
	
	
	/**
	 * Interface Call-back method to post the result of requested service
	 * @param eventId integer value indicating the event for which the result is
	 *            posted
	 * @param resultCode integer value representing the result of the operation,
	 *            either success or failure
	 * @param results ServerMessage object contains the actual results of the
	 *            requested operation
	 */
	public void postResult(int eventId, int resultCode, ServerMessage results);
	
	/**
	 * Interface Call-back Method to intimate the container to display a dialog
	 * while other process is executing
	 */
	public void showDialog();
	
	/**
	 * Interface Call-back Method to intimate the container to dismiss the
	 * dialog displayed during running process, while the execution is completed
	 */
	public void dismissDialog();
}
