/*
 * Holds static helpers shared by the main activity: flags kept in a private preferences file, a
 * last-known location with a fixed fallback, and the station download path. DownloadStationsTask
 * fetches API_URL with getHtml off the main thread. parseJSONData turns the body into a
 * StationEntryPackage. onPostExecute then hands a non-empty package to
 * MainActivity.notifyEntriesChanged, or shows a toast when nothing was read. The first-time and
 * version flags share PREFS_NAME, and isANewUpdate stores the current version code itself, so it
 * reports an update once per installed version.
 */
package net.sydavik.valenbisi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {

	/**
	 * Read once when the class loads; a JVM system property with this name replaces the default
	 * URL.
	 */
	public static final String API_URL = System.getProperty("valenbisi.api_url", "http://biciv.com/api/stations/now/");
	public static final String PREFS_NAME = "VALENBISI_PREFS_FILE";
	public static final String FIRST_TIME_NAME="FIRST_TIME";
	public static final String APP_VERSION_NAME="APP_VERSION";	
	public static final String BROADCAST_EVENT_NEWDATA_TAG="EVENT_NEWDATA";
	
	
	/**
	 * True until setIsTheFirstTime has stored false; a missing key counts as the first time.
	 */
	public static boolean isTheFirstTime(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(FIRST_TIME_NAME, true);
	}
	
	
	/**
	 * Asks for the best enabled provider with an empty Criteria and uses that provider's cached
	 * last fix, which may be old. With no enabled provider or no cached fix, it returns the fixed
	 * coordinates set below.
	 */
	public static LatLng getMyLocation(MainActivity mActivity) {
		LatLng myLoc=new LatLng(39.473703,-0.375338);
		
	    // Get the location manager
	    LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
	    Criteria criteria = new Criteria();
	    String bestProvider = locationManager.getBestProvider(criteria, true);
	    Location mLocation = null;
	    if (bestProvider!=null) mLocation = locationManager.getLastKnownLocation(bestProvider);
	    if (mLocation!=null) {
	    	myLoc=new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
	    } 
	    
	    return myLoc;
	}
	
	
	public static void setIsTheFirstTime(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e=settings.edit();
		e.putBoolean(FIRST_TIME_NAME, false);
		e.commit();
	}
	
	
	/**
	 * Compares the stored version code, 0 when never stored, with the installed package's
	 * versionCode. On a newer install it stores the new code before returning true, so a second
	 * call returns false. Equal or older codes, or a failed package lookup, give false.
	 */
	public static boolean isANewUpdate(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int prefsV=settings.getInt(APP_VERSION_NAME, 0);
		 PackageManager manager = c.getPackageManager();
		 try {
			PackageInfo info = manager.getPackageInfo(
			       c.getPackageName(), 0);			
			 int manifestV=info.versionCode;
			 
			 if (prefsV<manifestV){
				 setIsANewUpdate(c);
				 return true;
			 }			
			 
		} catch (PackageManager.NameNotFoundException e) {

		}
		return false;

	}
	
	public static void setIsANewUpdate(Context c)
	{
		PackageManager manager = c.getPackageManager();
		 try {
			PackageInfo info = manager.getPackageInfo(
			       c.getPackageName(), 0);
			 
			 SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor e=settings.edit();
				e.putInt(APP_VERSION_NAME, info.versionCode);
				e.commit();
			
		} catch (PackageManager.NameNotFoundException e) {

		}
	}
	


/**
 * Reads the whole body line by line and ends each line with a newline, so a one-line body x comes
 * back as x followed by a newline. Any failure is printed and gives whatever was read so far,
 * which is the empty string when nothing arrived.
 */
public static String getHtml(String url) {
    	String result = "";
         HttpClient httpClient = new DefaultHttpClient();
         HttpContext localContext = new BasicHttpContext();
         HttpGet httpGet = new HttpGet(url);
         try {
              HttpResponse response = httpClient.execute(httpGet, localContext);
              BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                        response.getEntity().getContent()
                   )
              );
              String line = null;
              while ((line = reader.readLine()) != null){
              result += line + "\n";
              }              
              reader.close();
         } catch (Exception e) {
              e.printStackTrace();
         } finally {
              // Closes the client's connections, also after a failure midway.
              httpClient.getConnectionManager().shutdown();
         }
         // Return result  
         return result;
 }
	
	
	
    /**
     * Must be built with the activity it reports to; onPostExecute runs on the main thread and
     * calls that activity directly.
     */
    public static class DownloadStationsTask extends AsyncTask<String, Integer, String> {
    	
        MainActivity mActivity=null;
        public DownloadStationsTask(MainActivity mainActivity) {
        	mActivity=mainActivity;
		}

		protected String doInBackground(String... urls) {
            return getHtml(API_URL);
        }
        
        /**
         * An empty result is getHtml's failure value and shows the download error toast. A parsed
         * package with no stations is dropped, so the activity keeps its previous data. A body
         * that is not a JSON object is only printed.
         */
        protected void onPostExecute(String result) {
        	if (result!=null && result.length()>0){
        		try {
        			StationEntryPackage pack=parseJSONData(result);
        			if (pack.getEntries().size()>0) {
        				mActivity.notifyEntriesChanged(pack);
        			}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        	else {
        		Toast toast = Toast.makeText(mActivity, mActivity.getString(R.string.download_error), Toast.LENGTH_SHORT);
	        	toast.show();
        	}
        }
        
	    }

    
    
    /**
     * Expects a JSON object whose keys are "0", "1" and so on up to its size minus one, each key
     * holding one station. For an object of three keys it reads 0, 1 and 2. A station with a
     * missing or mistyped field, or an index with no key, throws JSONException inside the loop and
     * is left out while the others are kept.
     */
    public static StationEntryPackage parseJSONData(String result) throws JSONException{
	    
	    
	    ArrayList<StationEntry> entries=new ArrayList<StationEntry>();
	    
        // A body that is not a JSON object throws here and reaches the caller.
        JSONObject jObject = new JSONObject(result);
        
        
        for (int i=0;i<jObject.length();i++){
        	StationEntry entry=new StationEntry();
        	
        	try{
        		JSONObject oneObject = jObject.getJSONObject(String.valueOf(i));
        		int free=oneObject.getInt("free");
        		int available=oneObject.getInt("available");
        		entry.setfree(free);
        		entry.setAvailable(available);
        		
        		
        		String address=oneObject.getString("address");
        		entry.setAddress(address);
        		
        		
        		String id=oneObject.getString("id");
        		entry.setID(id);
        		
        		String lon = oneObject.getString("lng");
        		String lat = oneObject.getString("lat");
        		entry.setlonglat(lon, lat);
        		
        		String lastCheck=oneObject.getString("lastCheck");
        		entry.setUpdated(lastCheck);
        		
        		
        		entries.add(entry);
        		
        	} 
        		catch(JSONException e){
        		
        	}
 
        }
        
        return new StationEntryPackage(entries);
    	
    }

}
