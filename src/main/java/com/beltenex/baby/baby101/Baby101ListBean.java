/*
 * Holds one list row's display name, image resource id and content URL, which start as empty
 * strings and 0, and supports a shallow clone through Object.clone.
 */
package com.beltenex.baby.baby101;

public class Baby101ListBean implements Cloneable {
    private String  babyTextName = "";
    private int     babyImageID  = 0;
    private String  contentUrl = "";
	
	public String getBabyTextName() {
		return babyTextName;
	}
	
	public void setBabyTextName(String babyName) {
		this.babyTextName = babyName;
	}
	
	public int getBabyImageResource() {
		return babyImageID;
	}
	
	/**
	 * Stores the int as the image resource id that getBabyImageResource returns.
	 */
	public void setBabyImageName(int imageID) {
		this.babyImageID = imageID;
	}
	
	public Baby101ListBean clone() throws CloneNotSupportedException{
		return (Baby101ListBean) super.clone();
	}

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
