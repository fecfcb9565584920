/*
 * Holds one station's data as parsed from the download: ID, address, last check time, bike and
 * slot counts, and its position. The position is kept both as the given strings and as parsed
 * doubles. It is Serializable, so whole packages can go into the saved instance state.
 */
package net.sydavik.valenbisi;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class StationEntry implements Serializable {
	
	private static final long serialVersionUID = -5702465509216078518L;
	private String ID		= "";
	private String address	= "";
	private String lastCheck= "";
	private String lati		= "";
	private String longi	= "";
	private int available   =0;
	private int free		=0;
	double  latitude;
	double longitude;
	
	public void setID(String id){
		ID=id;
	}

	public String getID(){
		return fixString(ID,"");
		
	}
	
	public void setAddress(String add){
		address=add;
	}

	public String getAddress(){
		return fixString(address,"");

	}

	
	/**
	 * Takes longitude first. The strings are kept and parsed right away, so getLatLng reflects the
	 * last call and gives 0,0 before any call.
	 */
	public void setlonglat(String lo, String la){
		lati=la;
		longi=lo;
		
		this.latitude=Double.parseDouble(getLati());
		this.longitude=Double.parseDouble(getLongi());
	}
	
	public String getLongi(){
		return fixString(longi,"");

	}
	
	public String getLati(){
		return fixString(lati,"");

	}
	
	public void setAvailable(int av){
		available=av;
	}
	
	public int getAvailable(){
		return available;
	}
	
	public void setfree(int f){
		free=f;
	}
	
	public int getfree(){
		return free;
	}
	
	public void setUpdated(String last){
		lastCheck=last;
	}
	
	public String getUpdated(){
		return lastCheck;
	}
	
	public StationEntry(){
		
	}
	
	public LatLng getLatLng(){
		return new LatLng(latitude, longitude);
	}

	/**
	 * Returns s unless it is empty, in which case r is returned.
	 */
	private String fixString(String s, String r){		
		if (s.length()>0){
			return s;
		}
		else {
			return r;
		}
	}
}
