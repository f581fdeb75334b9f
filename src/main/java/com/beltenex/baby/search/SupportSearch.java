/*
 * Searches two data sources by text: searchDisplayController filters all library content in memory
 * and returns title-prefix matches first, then title-substring matches, then keyword matches, with
 * no URL repeated. searchMemoryController runs two SQL LIKE queries on memories by title, prefix
 * matches first and then the remaining substring matches. Both read their database managers
 * through Application.get(); no state is kept between calls.
 */
package com.beltenex.baby.search;

import android.util.Log;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.database.objects.Memories;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SupportSearch {

	/**
	 * search query against library and add results to resultList.
	 * @param query text to search for in titles and keywords
	 * @return results
	 */
	public static List<Content> searchDisplayController(String query){
		
		List<Content> resultList = new ArrayList<Content>();
		List<Content> prefectMatch = null;
		List<Content> subStringMatch = null;
		List<Content> keywordsMatch = null;
		Set<String> urlSet = null;
		List<Content> list = null;

		// A null or empty query skips all work and returns an empty, non-null list.
		if(query != null && !query.equals("")){

			prefectMatch = new ArrayList<Content>();
			subStringMatch = new ArrayList<Content>();
			keywordsMatch = new ArrayList<Content>();
			urlSet = new HashSet<String>();

			// Rows come back sorted by title ignoring case, so each of the three buckets below
			// keeps alphabetical order.
			list = LibraryDataManager.findManyForSearch(Application.get().getContentDbManager(), null, "title COLLATE NOCASE ASC;", null);
			Log.d("","" +" list size =  =" +list.size());
			for (Content content : list) {
				// Entries without a title or content URL, and those in the Summary or Tip
				// categories, are never returned.
				if(content.getTitle() == null || content.getTitle().length() == 0){
					continue;
				}
				if(content.getCategory() != null && content.getCategory().equalsIgnoreCase("Summary")){
					continue;
				}
				if(content.getCategory() != null && content.getCategory().equalsIgnoreCase("Tip")){
					continue;
				}
				if(content.getContentUrl() == null || content.getContentUrl().length() == 0){
					continue;
				}
				
				String contentTitle = content.getTitle().toLowerCase();
				query = query.toLowerCase();
				
				if(contentTitle.contains(query)){		
					Log.d("","" +"in title  getTitle = " +content.getTitle());
					// urlSet holds trimmed URLs already taken, so a second entry with the same URL
					// is dropped and the first in title order wins; this check comes before the
					// bucket choice, so a duplicate is dropped whichever bucket it would join.
					if(!urlSet.add(content.getContentUrl().trim())){
						Log.e("","" +"in title  getTitle =" +"Already added ");
						continue;
					}	
					// Example with query "sleep": "Sleep schedules" starts with it and goes to
					// prefectMatch, while "Baby sleep" only contains it and goes to
					// subStringMatch.
					if(contentTitle.startsWith(query)){
						prefectMatch.add(content);
					}else{
						subStringMatch.add(content);
					}
				}else if(content.getKeywords() != null && content.getKeywords().toLowerCase().contains(query)){
					if(!urlSet.add(content.getContentUrl().trim())){
						Log.e("","" +"in title  getTitle =" +"Already added ");
						continue;
					}	
					Log.e("","" +"match  keyword  = ");
					keywordsMatch.add(content);
				}
			}
			// Concatenating the buckets in this order ranks prefix matches above substring matches
			// above keyword-only matches.
			resultList.addAll(prefectMatch);
			Log.e("","resultList size = " +resultList.size());
			resultList.addAll(subStringMatch);
			Log.e("","resultList size = " +resultList.size());
			resultList.addAll(keywordsMatch);
			Log.e("","resultList size = " +resultList.size());
			Log.e("","startsWith size = " + prefectMatch.size());
			Log.e("","contains size = " + subStringMatch.size());
			Log.e("","keywords size = " + keywordsMatch.size());
			Log.e("","resultList size = " + resultList.size());
		}
		return resultList;	
	}

	public static List<Memories> searchMemoryController(String query){

		// escape quotes so the query cannot break out of the SQL string literal
		String escaped = query == null ? null : query.replace("'", "''");
		String where = "title like '"+escaped+"%'";
		List<Memories> resultList = Memories.getByMemoryTitle(Application.get().getDatabaseManager(), where);
		where = "title like '%"+escaped+"%'  Except SELECT * FROM memories where title like '"+escaped+"%'";
		resultList.addAll(Memories.getByMemoryTitle(Application.get().getDatabaseManager(), where));
		return resultList;
	}

}
