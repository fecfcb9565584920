/*
 * Wraps one download's station list with the time the package was made. The list is held and
 * returned as given, so changes to it show through the package.
 */
package net.sydavik.valenbisi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class StationEntryPackage implements Serializable {

	private static final long serialVersionUID = -811383713761698458L;
	private ArrayList<StationEntry> entries;
	private Date lastTimeUpdated;
	
	public StationEntryPackage(ArrayList<StationEntry> e){
		entries=e;
		lastTimeUpdated=new Date();
	}
	
	public ArrayList<StationEntry> getEntries(){
		return entries;
	}

	public Date getLastTimeUpdated() {
		return lastTimeUpdated;
	}

	/**
	 * Resets the timestamp to now without touching the entries.
	 */
	public void updateLastTimeUpdated() {
		this.lastTimeUpdated = new Date();
	}
	
}
