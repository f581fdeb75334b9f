/*
 * Asynchronous contract for reading, adding and listing a user's baby data; results arrive through
 * a BabyPapiXCallback, not return values.
 */
package com.beltenex.baby.papix;

public interface BabyPapiXAPI {

  public void getData(
          String userId, String dataType, String filter,
          String authToken, BabyPapiXCallback callback);

  public void addData(
          Object dataObject, String generatedJSON,
          String userId, String dataType, String authToken,
          BabyPapiXCallback callback);

  public void getAllBabyProfileData( String userId, BabyPapiXCallback callback );

}
