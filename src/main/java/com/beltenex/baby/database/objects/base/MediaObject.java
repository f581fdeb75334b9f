/*
 * Declares the accessors a media record exposes, of which only its memory guid, memory id and baby
 * id can be set.
 */
package com.beltenex.baby.database.objects.base;

public interface MediaObject
{
  long getId();
  String getGuid();
  String getMemoryGuid();
  void setMemoryGuid(String mediaId);
  int getMemoryId();
  void setMemoryId(int mediaId);
  long getTimestamp();
  int getAssociationMask();
  int getBabyId();
  void setBabyId(int babyId);
}
