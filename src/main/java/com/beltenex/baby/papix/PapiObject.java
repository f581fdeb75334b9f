/*
 * Contract for records exchanged with the service: a JSON form plus get/set pairs for owner,
 * server dates, deletion flag and guid.
 */
package com.beltenex.baby.papix;

import org.json.JSONObject;

public interface PapiObject {
	public JSONObject getPapiJson();
	public String getUserId();
	public void setUserId( String userId );
	public String getServerCreateDate();
	public void setServerCreateDate( String date );
	public String getServerUpdateDate();
	public void setServerUpdateDate( String date );
	public int getIsDeleted();
	public void setIsDeleted( int deleted );
	public String getGuid();
	public void setGuid( String guid );
}
