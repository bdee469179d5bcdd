/*
 * Holds one dated message with a title, description and link; dates are parsed and printed in one
 * RFC-822-style English pattern, and compareTo sorts newest first.
 */
package kr.co.ixmenex.adlatte;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Message implements Comparable<Message> {
		/**
		 * Shared by every instance; parse and format both go through this one object.
		 */
		static SimpleDateFormat FORMATTER = 
				new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		private Date date;
		private String title;
		private String description;
		private URL link;
		
		public void setLink(String link) {
			try {
				this.link = new URL(link);
				} catch (MalformedURLException e) {
				throw new RuntimeException(e);
				}
			}
		
		public String getDate() {
			return FORMATTER.format(date);
			}
		
		public void setDate(String date) {
			// Pads the zone suffix until it ends in "00"; for example "+09" becomes "+090" and
			// then "+0900", which the Z pattern accepts.
			while(!date.endsWith("00")){
				date +="0";
			}
			
			try {
				try {
					this.date = FORMATTER.parse(date.trim());
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			} catch (android.net.ParseException e) {
				throw new RuntimeException(e);
				}
			}
		
		@Override
		public int compareTo(Message another) {
			// A null argument sorts after this one; otherwise the two dates are compared in
			// reverse.
			if (another == null) return 1;
				// sort descending, most recent first
				return another.date.compareTo(this.date);
			}
		}
