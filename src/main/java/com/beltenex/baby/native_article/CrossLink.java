/*
 * Plain holder for one cross link's name, target, id, two integer positions and two URLs, with
 * toString joining all of them with colons.
 */
package com.beltenex.baby.native_article;

public class CrossLink {
	public String name = "";
	public String href = "";
	public String chronic_id = "";	
	public int start;
	public int end;

	public String mobileUrl;
	public String baseUrl;

	public CrossLink(){		
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(chronic_id).append(":").append(name).append(":").append(href).append(":").append(start).append(":").append(end).append(":");
		// An unset mobileUrl or baseUrl prints as null.
		sb.append(mobileUrl).append(":").append(baseUrl);
		return sb.toString();
	}
}
