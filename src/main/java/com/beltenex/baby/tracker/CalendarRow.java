/*
 * Holds one row of the calendar list: its text, whether it is a section header or a clickable
 * entry, and the entry's date in milliseconds, where -1 makes a click return the current time.
 */
package com.beltenex.baby.tracker;

public class CalendarRow
	{
		private String mEntry;
		private boolean isHeader;
		private long mEntryDate;

		public CalendarRow(String entry, boolean _isHeader, long _entryDate)
		{
			mEntry = entry;
			isHeader = _isHeader;
			mEntryDate = _entryDate;
		}

		public String getEntry()
		{
			return mEntry;
		}

		public void setEntry(String mEntry)
		{
			this.mEntry = mEntry;
		}
		
		public boolean isHeader()
		{
			return isHeader;
		}

		public void setHeader(boolean isHeader)
		{
			this.isHeader = isHeader;
		}

		public long getEntryDate()
		{
			return mEntryDate;
		}

		public void setEntryDate(long t)
		{
			this.mEntryDate = t;
		}
	}
