/*
 * Getter-only contract for a photo record, implemented by PhotoDataObject and passed to
 * PhotoDataAPI calls.
 */
package com.beltenex.photo_data;

public interface PhotoData {
    public String getRemotePath();
    public String getLocalPath();
    public String getGuid();
    public String getFileType();
    public Object getData();
    public String getFileName();
    /**
     * An int, so sizes are capped at Integer.MAX_VALUE bytes.
     */
    public int sizeBytes();
    public String getMimeType();
    public String getHash();
    public String getCreatorId();
    public String getUpdatedBy();
    public String getOwnerId();
    public long getCreateDate();
    public long getUpdateDate();
}
