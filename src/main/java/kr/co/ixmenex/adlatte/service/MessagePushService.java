/*
 * Checks a server for a targeted ad push and shows a notification when the push applies to this
 * user. When pushes are allowed, onStartCommand runs PushLookupTask, which downloads an XML
 * document in the background and reads its first ANDROIDPUSH element. The task compares that
 * element's version with the stored "my_push_ver" and its targeting attributes with the user's
 * "UserProfile" values, and publishes the version and text on a match. onProgressUpdate then
 * records the version and posts the notification built in onCreate. onPostExecute stops the
 * service, so each start performs at most one lookup.
 */
package kr.co.ixmenex.adlatte.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.ixmenex.adlatte.AdUtils;
import kr.co.ixmenex.adlatte.LoadingActivity;
import kr.co.ixmenex.adlatte.R;
import kr.co.ixmenex.adlatte.pref.PrefInfos;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MessagePushService extends Service {

	SharedPreferences prefGeneral;
	SharedPreferences prefUserProfile;

	/**
	 * Built once in onCreate with sound and vibration defaults and reused for every post; only its
	 * event info and time change per notification.
	 */
	private Notification noti;
	private PushLookupTask lastLookup = null;

	String c2dm_want_push = "";
	
	@Override
	public void onCreate() {

		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);

		// specify what the Notification should look like
		int icon = R.drawable.icon;
		String tickerText = this.getString(R.string.adlatte_alarm); 
		long when = System.currentTimeMillis();
		noti = new Notification(icon, tickerText, when);
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// c2dm check
        String c2dm_want_push = prefUserProfile.getString("user_c2dm_want_push", "1");
        AdUtils.setLog("MessagePushService", "adlatte", "c2dm_want_push : " + c2dm_want_push);
        
        // A missing preference counts as "1", so lookups run unless the user has stored another
        // value.
        if("1".equals(c2dm_want_push)) {

    		AdUtils.setLog("MessagePushService", "adlatte", "");
        	taskRun();
        	
        }
    	
        return START_NOT_STICKY;
    }	
    
	private void taskRun() {
		// A task that is still pending or running is left alone, so repeated starts during one
		// download add nothing. A finished AsyncTask cannot be executed again, hence the fresh
		// instance.
		if (lastLookup == null || lastLookup.getStatus().equals(AsyncTask.Status.FINISHED)) {
			lastLookup = new PushLookupTask();
			lastLookup.execute((Void[])null);
		}
	}
	
	private class PushLookupTask extends AsyncTask<Void, String, Void> {
			
		@Override
		protected Void doInBackground(Void... params) {

			String addr = "http://push.example/ad_mobile/c2dm/ad_android_new_push_xml.php";
			// The download and the parsing both run on the background thread. DomParser hands its
			// result to the main thread only through publishProgress.
			String xmlString = AdUtils.DownloadHtml(addr);
			DomParser (xmlString);

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {

			// values[0] always comes from an int converted to a string, so the parse below
			// succeeds. values[1] is the CONT attribute text.
			String server_push_num = values[0];

			// The version is stored only after a match. The same push is therefore not shown
			// twice, while a push that failed the targeting leaves my_push_ver unchanged and is
			// checked again on the next run.
			SharedPreferences.Editor edit = prefUserProfile.edit();
	        try {
	            edit.putInt("my_push_ver", Integer.parseInt(server_push_num));
	        } catch(NumberFormatException e) {};
	    	edit.commit();

			AdUtils.setLog("MessageLookupTask", "adlatte","server_push_num : " + server_push_num);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Context ctx = getApplicationContext();
			String expandedTitle = "AdLatte";
			String expandedText = getString(R.string.got_a_new_advertisement);
			// An empty CONT attribute falls back to the stock new-ad text.
			if (!"".equals(values[1]))
				expandedText = values[1];

			Intent notificationIntent = new Intent(MessagePushService.this, LoadingActivity.class);
			// If LoadingActivity is already in the task, the activities above it are closed rather
			// than another copy being stacked on top.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 1, as C2DMReceiver's ad notification uses: both are new-ad taps that open
			// LoadingActivity without the chat flag, and each notification replaces the other.
			PendingIntent pd = PendingIntent.getActivity(ctx, 1,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			noti.setLatestEventInfo(ctx, expandedTitle, expandedText, pd);
			noti.when = System.currentTimeMillis();

			notificationManager.notify(PrefInfos.NOTIFICATION_ID, noti);

		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground returns, whether or not a notification
			// was posted, and ends the service started for this lookup.
			stopSelf();
		}

		private void DomParser (String xml) {
	    	try {

	    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    		// refuse DOCTYPE declarations so no external entities get resolved
	    		try {
	    			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    		} catch (ParserConfigurationException e) {
	    			// feature not supported by this parser
	    		}
	    		factory.setExpandEntityReferences(false);
	    		DocumentBuilder builder = factory.newDocumentBuilder();
	    		
		    	// The string is re-encoded as UTF-8 bytes for the parser. If the download returned
		    	// null, this throws, and the final catch only logs it.
		    	InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
		    	Element push_element = builder.parse(istream).getDocumentElement();
		        // getElementsByTagName on the document element searches its descendants, so
		        // ANDROIDPUSH must be nested under the root; only the first match is read.
		        NodeList push_nodelist = push_element.getElementsByTagName("ANDROIDPUSH");

		        if (push_nodelist.getLength() > 0) {

					NamedNodeMap attr = push_nodelist.item(0).getAttributes();
					Node attr_PUSHVERSION = attr.getNamedItem("PUSHVERSION");
					Node attr_FATAL = attr.getNamedItem("FATAL");
					Node attr_CONT = attr.getNamedItem("CONT");
					
					Node attr_SYEARS = attr.getNamedItem("SYEARS");
					Node attr_EYEARS = attr.getNamedItem("EYEARS");
					Node attr_LOCATION1 = attr.getNamedItem("LOCATION1");
					Node attr_LOCATION2 = attr.getNamedItem("LOCATION2");
					Node attr_SEX = attr.getNamedItem("SEX");
					Node attr_MARRIED = attr.getNamedItem("MARRIED");
					Node attr_CAR = attr.getNamedItem("CAR");
					Node attr_JOB = attr.getNamedItem("JOB");
					Node attr_INTEREST = attr.getNamedItem("INTEREST");
					
					// getNamedItem returns null for an absent attribute, so each of these
					// attributes must be present. Otherwise getNodeValue throws and the lookup
					// ends in the generic catch without a notification.
					String push_ver = attr_PUSHVERSION.getNodeValue();
					String fatal = attr_FATAL.getNodeValue();
					String cont = attr_CONT.getNodeValue();
					
					String syears = attr_SYEARS.getNodeValue();
					String eyears = attr_EYEARS.getNodeValue();
					String location1 = attr_LOCATION1.getNodeValue();
					String location2 = attr_LOCATION2.getNodeValue();
					String sex = attr_SEX.getNodeValue();
					String married = attr_MARRIED.getNodeValue();
					String car = attr_CAR.getNodeValue();
					String job = attr_JOB.getNodeValue();
					String interest = attr_INTEREST.getNodeValue();
					
					// Each attribute is a comma list, and an empty attribute splits to a single
					// empty string, which the checks below treat as no restriction. For example,
					// "11, 12" becomes ["11", " 12"], and each piece is trimmed before comparing.
					String[] arrLocation2 = location2.trim().split(",");
					String[] arrJob = job.trim().split(",");
					String[] arrInterest = interest.trim().split(",");
					
					// The stored version is 0 until a push has been accepted, so any positive
					// server version counts as new. The profile defaults apply when the user has
					// not saved a value.
					int my_push_ver = prefUserProfile.getInt("my_push_ver", 0);

					String my_years = prefUserProfile.getString("user_years", "0");
					String my_location1 = prefUserProfile.getString("user_location1", "0");
					String my_location2 = prefUserProfile.getString("user_location2", "0");
					String my_sex = prefUserProfile.getString("user_sex", "M");
					String my_married = prefUserProfile.getString("user_married", "0");
					String my_car = prefUserProfile.getString("user_car", "0");
					String my_job = prefUserProfile.getString("user_job", "0");
					String[] arrMyInterest = prefUserProfile.getString("user_interest", "0").trim().split(",");
					
					boolean isLoc2Push = false;
					boolean isJobPush = false;
					boolean isInterestPush = false;
					
	    			// A non-numeric PUSHVERSION, SYEARS, EYEARS or stored user_years lands in the
	    			// empty catch below and skips this push without any log entry.
	    			try {
	    		        int server_push_ver = Integer.parseInt(push_ver);
	    		        AdUtils.setLog("MessageLookupTask", "adlatte","server_push_ver : " + server_push_ver);
	
	    				if (server_push_ver > my_push_ver) {
	
	    					// FATAL must be exactly "TRUE"; any other value skips the push without
	    					// storing its version.
	    					if (fatal.equals("TRUE")) {
	    						
	    						// isPush starts true and any failing single-value condition clears
	    						// it. The three list flags start false and need a match, or an
	    						// empty list, to be set.
	    						boolean isPush = true;
	    						
	    						/* 보내야 되는 조건 */
	    						
	    						// 1. 나이
	    						if (!"".equals(syears) && !"".equals(eyears))
	    							if (Integer.parseInt(my_years) < Integer.parseInt(syears)
	    									|| Integer.parseInt(my_years) > Integer.parseInt(eyears))
	    								isPush = false;
	    						
	    						// 2. 지역1
	    						if (!"".equals(location1)) {
	    							AdUtils.setLog("MessageLookupTask", "adlatte","location1 : " + location1);
	    							if (!my_location1.equals(location1))
	    								isPush = false;
	    						}
	    						
	    						// 3. 지역2
	    						if (arrLocation2.length > 0 && !"".equals(arrLocation2[0])) {
	    							AdUtils.setLog("MessageLookupTask", "adlatte","arrLocation2.length : " + arrLocation2.length);
	        						for(int i=0; i<arrLocation2.length; i++) {
	        							if (my_location2.equals(arrLocation2[i].trim()))
	        								isLoc2Push = true;
	        						}
	    						} else
	    							isLoc2Push = true;
	    						
	    						// 4. 성별
	    						if (!"".equals(sex))
	    							if (!my_sex.equals(sex))
	    								isPush = false;
	    						
	    						// 5. 결혼
	    						if (!"".equals(married))
	    							if (!my_married.equals(married))
	    								isPush = false;

	    						// 6. 차량
	    						if (!"".equals(car))
	    							if (!my_car.equals(car))
	    								isPush = false;
	    						
	    						// 7. job
	    						if (arrJob.length > 0 && !"".equals(arrJob[0])) {
	        						for(int i=0; i<arrJob.length; i++) {
	        							if (my_job.equals(arrJob[i].trim()))
	        								isJobPush = true;
	        						}
	    						} else
	        						isJobPush = true;
	    						
	    						// 8. interest
	    						if (arrInterest.length > 0 && !"".equals(arrInterest[0])) {
	        						for(int i=0; i<arrInterest.length; i++) {
	        							
	        							// Passes when the two interest lists share at least one
	        							// trimmed entry; for example, server "3,5" and user "5,8"
	        							// match on 5. A user whose stored list is empty never
	        							// matches a non-empty server list.
	        							if (arrMyInterest.length > 0 && !"".equals(arrMyInterest[0])) {
	        								
		        							for(int j=0; j<arrMyInterest.length; j++) {
		        								
		        								if (arrMyInterest[j].trim().equals(arrInterest[i].trim()))
		        									isInterestPush = true;
		        								
		        							}
		        							
	        							}
	        							
	        						}
	    						} else
	        						isInterestPush = true;
	    						
	    						if (isPush && isLoc2Push && isJobPush && isInterestPush) {
	    							
	    							// The version goes out as a string alongside CONT, and
	    							// onProgressUpdate on the main thread stores it and posts the
	    							// notification.
	    							publishProgress(server_push_ver+"", cont);
	    							
	    						}
	    					}
	    				}
	    			} catch(NumberFormatException e) {
	    				
	    			}
	    	    }
	    	} catch (ParserConfigurationException e) {
	    		AdUtils.setLog("MessageLookupTask", "Domparser","Failed to parse XML, ParserConfigurationException : "+ e.getMessage());
	    	} catch (UnsupportedEncodingException e) {
	    		AdUtils.setLog("MessageLookupTask", "Domparser","Failed to parse XML, UnsupportedEncodingException : "+ e.getMessage());
	    	} catch (SAXException e) {
	    		AdUtils.setLog("MessageLookupTask", "Domparser","Failed to parse XML, SAXException : "+ e.getMessage());
	    	} catch (Exception e) {
	    		AdUtils.setLog("MessageLookupTask", "Domparser","Failed to parse XML, Exception : "+ e.getMessage());
	    	}
		}
		
	}
	
}
