/*
 * Keeps one shared AirportDbHelper; getInstance returns null until init has run.
 */
package net.dalrara.flybsca.airportdb;

import android.content.Context;

public class AirportDbHolder {

	private static AirportDbHelper instance;


	public static AirportDbHelper getInstance(){
		return instance;
	}


	public static void init(Context context){

		instance = new AirportDbHelper(context);

	}
}
