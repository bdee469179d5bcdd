/*
 * Polls a server for a number and raises a status bar notification when it is higher than the
 * count stored under "ad_count" and auto-login is enabled. onCreate builds one reusable
 * Notification and the broadcast PendingIntent. Each onStart then either arms a repeating alarm
 * and starts a lookup, or cancels the alarm, depending on "isServiceOn". The AsyncTask fetches in
 * the background, posts the notification from onProgressUpdate on the main thread and stops the
 * service when done. The alarm survives stopSelf, and NotiAlarmReceiver starts the service again
 * on every tick.
 */
package kr.co.ixmenex.adlatte;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotiService extends Service {

	Context context;
	SharedPreferences prefGeneral;

	private Notification noti;
	public static final int NOTIFICATION_ID = 1;

	/**
	 * The alarm interval is this value times 1000, so 5 seconds become 5000 ms for both the first
	 * delay and the repeat.
	 */
	static int updateFreq = 5; // in seconds
	PendingIntent alarmIntent;
	AlarmManager alarms;

	/**
	 * Holds the latest lookup so that onStart never starts a second one while an earlier one is
	 * still pending or running.
	 */
	private NotiTestLookupTask lastLookup = null;

	@Override
	public IBinder onBind(Intent intent) {
		// service not bounded
		return null;
	}

	@Override
	public void onCreate() {
		context = this.getApplicationContext();
		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);

		int icon = android.R.drawable.btn_star_big_on;
		CharSequence tickerText = "AdLatte : " + getString(R.string.new_advertisement);
		long when = System.currentTimeMillis();
		// Built once per service instance; onProgressUpdate only refreshes its event info and time
		// before each notify.
		noti = new Notification(icon, tickerText, when);

		alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(NotiAlarmReceiver.ACTION_NOTI_ALARM);
		// Request code 0 and flags 0 give an equal PendingIntent every time the service is
		// created, so the cancel in onStart matches the alarm an earlier instance registered.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A value that was never stored counts as on.
		boolean isServiceOn = prefGeneral.getBoolean("isServiceOn", true);

		// setRepeating replaces any alarm already set for the same PendingIntent, so calling it on
		// every start reschedules the alarm rather than adding another: first fire at now + 5000
		// ms, then every 5000 ms.
		if (isServiceOn) {
			// this starts alarm
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + updateFreq * 1000, updateFreq * 1000, alarmIntent);

			refreshNotiTest();
		} else
			alarms.cancel(alarmIntent);

	}

	private void refreshNotiTest() {
		// A task in the PENDING or RUNNING state makes this call a no-op, so alarm ticks that come
		// faster than the fetch do not pile up requests.
		if (lastLookup == null || lastLookup.getStatus().equals(AsyncTask.Status.FINISHED)) {
			lastLookup = new NotiTestLookupTask();
			lastLookup.execute((Void[]) null);
		}
	}

	private class NotiTestLookupTask extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				final StringBuilder html = new StringBuilder();
				final String notiTestUri = "http://service-host.example/push/push.txt";

				String returnStr;
				URL url = new URL(notiTestUri);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Stays empty when no connection object is returned.
				returnStr = "";
				if (con != null) {
					con.setConnectTimeout(7000);
					con.setUseCaches(false);
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// Lines are joined with no separator, so a body of "1" and "2" on two
						// lines reads as "12".
						BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
						String line = null;
						while (true) {
							line = br.readLine();
							if (line == null)
								break;
							html.append(line);
						}
						br.close();
					} else {
						// On a non-200 response html stays empty. Integer.parseInt("") then throws
						// NumberFormatException, which lands in the last catch, so nothing is
						// stored or shown.
						con.disconnect();
					}
					returnStr = html.toString();
				}

				int myAdCount = prefGeneral.getInt("ad_count", 0);
				// Example: the server returns "7", the stored count is 5 and auto-login is
				// checked, so 7 is saved and a notification follows; the next poll returning "7"
				// is not greater, so it stays silent.
				if (Integer.parseInt(returnStr) > myAdCount && prefGeneral.getBoolean("isAutoLoginChecked", false)) {
					SharedPreferences.Editor edit = prefGeneral.edit();
					edit.putInt("ad_count", Integer.parseInt(returnStr));
					// The count is committed before publishing, so the next poll compares against
					// the new value even if the notification step fails.
					edit.commit();

					// notify status bar in onProgressUpdate()
					publishProgress(returnStr);
				}
			} catch (MalformedURLException e) {
				// something weird happened with address
			} catch (IOException e) {
				// error occurred retrieving data
			} catch (Exception e) {
				// Do nothing;
			}
			return null;
		}

		// executed in main thread
		@Override
		protected void onProgressUpdate(String... value) {
			// Runs on the main thread, as required for posting through NotificationManager from
			// the task.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Context context = getApplicationContext();

			String expandedText = getString(R.string.got_a_new_advertisement);
			String expandedTitle = "AdLatte";

			// Notification intent
			Intent notificationIntent = new Intent(NotiService.this, TabBarActivity.class);
			// CLEAR_TOP brings back an existing TabBarActivity instance by removing the activities
			// above it instead of stacking a new copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			noti.setLatestEventInfo(context, expandedTitle, expandedText, contentIntent);
			noti.when = System.currentTimeMillis();

			// The fixed NOTIFICATION_ID makes each new alert replace the previous one instead of
			// adding another entry.
			notificationManager.notify(NOTIFICATION_ID, noti);
		}

		@Override
		protected void onPostExecute(Void value) {
			// Stops the service after every lookup, whether or not it succeeded; only the alarm
			// brings it back.
			stopSelf();
		}

	} // end NotiTestLookup

}
