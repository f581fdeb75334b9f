/*
 * Classifies a Content item into one of six display kinds from its type field and its remote and
 * content URLs.
 */
package com.beltenex.baby.baby101;

import com.beltenex.baby.database.objects.Content;

public class ContentTypeResolver {
	
	public enum ContentType{
		TIPS,
		VIDEO,
		SLIDESHOW,
		ARTICLE,
		QUIZ,
		NONNATIVE
	};
	
	/**
	 * Works out the content type from the content's type and URLs.
	 */
	public static ContentType getContentType(Content content){


		// Check order decides ties. A type of "Parenting Tips" in any case wins first. Then come
		// case-sensitive substring matches on either URL for "video", "slideshow", "quiz" and
		// "/ss/", in that order. A URL holding both "quiz" and "/ss/" gives QUIZ. Anything else,
		// including both URLs null, is ARTICLE.
		if(content.getType()!= null && content.getType().equalsIgnoreCase("Parenting Tips"))
		{
			return ContentType.TIPS;
		}
		else if((content.getRemoteUrl()!=null && (content.getRemoteUrl().contains("video"))) || (content.getContentUrl()!=null && (content.getContentUrl().contains("video"))))
		{
			return ContentType.VIDEO;
		}
		else if((content.getRemoteUrl()!=null && (content.getRemoteUrl().contains("slideshow"))) || (content.getContentUrl()!=null && (content.getContentUrl().contains("slideshow"))))
		{
			return ContentType.SLIDESHOW;
		}
		else if((content.getRemoteUrl()!=null && (content.getRemoteUrl().contains("quiz"))) || (content.getContentUrl()!=null && (content.getContentUrl().contains("quiz"))))
		{
			return ContentType.QUIZ;
		}
		else if((content.getRemoteUrl()!=null && (content.getRemoteUrl().contains("/ss/"))) || (content.getContentUrl()!=null && (content.getContentUrl().contains("/ss/"))))
		{
			return ContentType.NONNATIVE;
		}
		else
		{
			return ContentType.ARTICLE;
		}
	}

}
