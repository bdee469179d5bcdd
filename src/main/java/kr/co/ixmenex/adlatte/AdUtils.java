/*
 * Shared helpers for blocking network and file work: fetching a page as text, copying a URL's
 * bytes to a file, writing a bitmap to a fixed private temp file, and logging gated by a
 * preference flag. Each helper catches its own exceptions, logs them through setLog, and reports
 * failure through its return value instead of throwing. That value is an empty or partial string,
 * false, or null, so callers such as the sign-up screens run these helpers on a worker thread and
 * branch on the result.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kr.co.ixmenex.adlatte.pref.PrefInfos;

public class AdUtils {
	public AdUtils(){
	}
	
	public static String DownloadHtml(String addr) {
		StringBuilder html = new StringBuilder();  
		try {   
			URL url = new URL(addr);    
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();

			if (conn != null) {        
				conn.setConnectTimeout(7000);   
				conn.setUseCaches(false);    
				
				// Any status other than 200 leaves html empty, so callers get "" and take their
				// failure branch.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {  
					AdUtils.setLog("AdUtils", "http", "connected!!");
				
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					for (;;) {
						String line = br.readLine();     
						if (line == null) break;           
						// A newline is appended to each line, so a one-line reply "COOL" comes
						// back as "COOL\n", which is the form the sign-up screens compare against.
						html.append(line + '\n');     
					}     
					br.close();       
				} 
				else{
					AdUtils.setLog("AdUtils", "http", "not connected : " + conn.getResponseMessage());
					conn.disconnect();   
				}
			} 
		}
		catch(MalformedURLException ex) {   
			ex.printStackTrace();   
			
			AdUtils.setLog("AdUtils", "exception", "HTTP MalformedURLException : " + ex.getMessage());
		}  
		catch(IOException ex) {  
			ex.printStackTrace();   
			
			AdUtils.setLog("AdUtils", "exception", "HTTP IOException : " + ex.getMessage());
		}
		catch(Exception ex) { 
			AdUtils.setLog("AdUtils", "exception", "HTTP Exception : " + ex.getMessage());
		}
		
		// If an exception is thrown mid-read, this returns whatever lines were appended before it.
		return html.toString();  
	}
	
	public static boolean DownloadImage(String Url, String filePath){
		boolean downloaded = false;
		try {
			URL imageurl = new URL(Url);
			HttpURLConnection conn = (HttpURLConnection) imageurl.openConnection(); 
			byte[] raster = new byte[8192];
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(filePath);
			for(;;) {
				int i = is.read(raster);
				// read returns -1 at end of stream. Each chunk is written using the count that
				// read returned, never the full 8192-byte buffer length.
				if (i <= 0)
					break;
				fos.write(raster, 0, i);
			}
			is.close();
			fos.close();
			conn.disconnect(); 
			// Reached only when the whole stream was copied without an exception, so true means
			// the file was fully written.
			downloaded = true;
		}
		catch(MalformedURLException e){
			AdUtils.setLog("AdUtils", "exception", "image download has MalformedURLException : " + e.getMessage());
		}
		catch(FileNotFoundException e){
			AdUtils.setLog("AdUtils", "exception", "image download has FileNotFoundException : " + e.getMessage());
		}
		catch(IOException e){
			AdUtils.setLog("AdUtils", "exception", "image download has IOException : " + e.getMessage());
		}
		catch(Exception e){
			AdUtils.setLog("AdUtils", "exception", "image download has Exception : " + e.getMessage());
		}
		
		return downloaded;
	}
	
	public static String saveTempBitmapFile(Context context, Bitmap bitmap) {
		String path = null;
		FileOutputStream fos = null;
		File myDir = context.getDir("ad_temp_bitmap", Context.MODE_PRIVATE);
		File file = null;
		
		// Every call reuses this one path inside the app-private ad_temp_bitmap directory and
		// deletes the previous file first, so each call replaces the image written by the one
		// before.
		path = myDir.getAbsolutePath() + "/" + "temp.png";
		file = new File(path);
		if (file.exists()){
			file.delete();
		}
		
		try {
			fos = new FileOutputStream(file);
			// Compressed as JPEG at quality 80; the path is returned once the stream closes
			// without an exception.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			
			return path;
		} catch (FileNotFoundException e) {
        	AdUtils.setLog("AdUtils", "exception", "Save FileNotFoundException - " + e.getMessage());
        } catch (SecurityException e) {
        	AdUtils.setLog("AdUtils", "exception", "Save SecurityException - " + e.getMessage());
        } catch (Exception e) {
        	AdUtils.setLog("AdUtils", "exception", "Save Exception - " + e.getMessage());
        }
        return null;
	}
	
	public static void setLog(String classname, String tag, String msg){
		// Nothing is logged unless PrefInfos.isLogView is set. Messages go out at verbose level
		// under the given tag as "classname, msg".
		if (PrefInfos.isLogView){
			Log.v(tag, classname + ", " + msg);
		}
	}
}
