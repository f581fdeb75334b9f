/*
 * Mutable holder implementing PhotoData: each getter returns a private field and the matching
 * setter overwrites it, storing the argument as given. Callers build an instance with the
 * no-argument constructor, then fill in through the setters whatever fields they need.
 */
package com.beltenex.photo_data;

public class PhotoDataObject implements PhotoData {

    private String remotePath;
    private String localPath;
    private String guid;
    private String fileType;
    /**
     * Untyped payload; code reading getData must know its runtime type to use it.
     */
    private Object data;
    private String fileName;
    /**
     * Independent of data: it stays 0 until setSizeBytes is called, even after setData.
     */
    private int sizeBytes;
    private String mimeType;
    private String hash;
    private String creatorId;
    private String updatedBy;
    private String ownerId;
    /**
     * Both dates are raw longs; their unit is whatever the caller passes, and each is 0 until set.
     */
    private long createDate;
    private long updateDate;

    /**
     * Leaves every field at its Java default: null for references, 0 for the int and longs.
     */
    public PhotoDataObject() {
        super();
    }

    @Override
    public String getRemotePath() {
        return remotePath;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getFileType() {
        return fileType;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public int sizeBytes() {
        return sizeBytes;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public String getCreatorId() {
        return creatorId;
    }

    @Override
    public String getUpdatedBy() {
        return updatedBy;
    }

    @Override
    public String getOwnerId() {
        return ownerId;
    }

    @Override
    public long getCreateDate() {
        return createDate;
    }

    @Override
    public long getUpdateDate() {
        return updateDate;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Keeps the reference itself, so later changes to the passed object show through getData.
     */
    public void setData(Object data) {
        this.data = data;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSizeBytes(int sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    /**
     * Set separately from createDate; nothing keeps the two in order.
     */
    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
