/*
 * Creates and queries a local SQLite table of airports, filled from a JSON file bundled as a raw
 * resource. The first open of the database runs onCreate, which builds the table and calls
 * importAirports; a changed DATABASE_VERSION, up or down, drops the table and repeats both steps.
 * The finders open the database, run a one-row query over the columns from getAirportColumns, and
 * pass the cursor to readAirports, which turns rows into Airport objects in the device language.
 */
package net.dalrara.flybsca.airportdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import net.dalrara.flybsca.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirportDbHelper extends SQLiteOpenHelper {
	/**
	 * Any difference from the version stored on the device triggers onUpgrade or onDowngrade, and
	 * both rebuild the table.
	 */
	private static final int DATABASE_VERSION = 18070100;
	private static final String DATABASE_NAME = "airports.db";
	private final Context context;

	AirportDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Reads the whole resource, then inserts one row per element of its "airports" array. A
	 * missing key or bad JSON throws; the catch logs it and stops the loop, and rows already
	 * inserted stay in place.
	 */
	private void importAirports(final SQLiteDatabase db) {
		Trace myTrace = FirebasePerformance.startTrace("fillAirportsDb");
		try (Scanner scan = new Scanner(context.getResources().openRawResource(R.raw.airports), StandardCharsets.UTF_8.name())) {
			// "\\A" matches only at the start of input, so next() returns the entire stream as one
			// token.
			String airportsJson = scan.useDelimiter("\\A").next();
			JSONObject airportObject = new JSONObject(airportsJson);
			JSONArray airports = airportObject.getJSONArray("airports");

			Log.d("database", airports.length() + " airports will be imported to the database");

			for (int i = 0; i < airports.length(); i++) {
				JSONObject airport = airports.getJSONObject(i);
				ContentValues airportvalues = new ContentValues();
				airportvalues.put("IATA", airport.getString("iata"));
				airportvalues.put("ICAO", airport.getString("icao"));
				airportvalues.put("name_api", airport.getString("uid"));
				airportvalues.put("name_nl", airport.getString("name_nl"));
				airportvalues.put("name_fr", airport.getString("name_fr"));
				airportvalues.put("name_en", airport.getString("name_en"));
				airportvalues.put("description_nl", airport.getString("description_nl"));
				airportvalues.put("description_fr", airport.getString("description_fr"));
				airportvalues.put("description_en", airport.getString("description_en"));
				airportvalues.put("city_nl", airport.getString("city_nl"));
				airportvalues.put("city_fr", airport.getString("city_fr"));
				airportvalues.put("city_en", airport.getString("city_en"));
				airportvalues.put("zip_code", airport.getString("zip"));
				airportvalues.put("country_code", airport.getString("country_code"));
				// Coordinates arrive as strings; the REAL column affinity stores numeric text as a
				// number.
				airportvalues.put("latitude", airport.getString("lat"));
				airportvalues.put("longitude", airport.getString("lon"));
				// Elevation is given in feet and stored in metres, e.g. 614 ft × 0.3048 ≈ 187.1 m.
				airportvalues.put("altitude", airport.getDouble("elevation") * 0.3048);
				List<String> companiesList = new ArrayList<>();
				JSONArray companies = airport.getJSONArray("companies");
				for (int c = 0; c < companies.length(); c++) {
					companiesList.add(companies.getString(c));
				}
				// Airline codes are flattened into one comma-separated text, e.g. ["FR","W6"]
				// becomes "FR,W6".
				airportvalues.put("companies", TextUtils.join(",", companiesList));
				airportvalues.put("website", airport.getString("website"));
				airportvalues.put("incoming_searches", airport.getString("incoming_searches"));
				airportvalues.put("timezone", airport.getString("timezone"));

				// IATA is the primary key, so a duplicate code makes this row's insert fail while
				// the loop goes on.
				db.insert("airports", null, airportvalues);
			}
		} catch (Exception e) {
			Log.e("database", "FAILED TO IMPORT DB: " + e.getMessage());
		} finally {
			// Runs on success and failure alike, so the performance trace always ends.
			myTrace.stop();
		}
	}

	/**
	 * Returns an array sized to the cursor's row count, or an empty array when the cursor is
	 * closed or has no rows. Descriptions get a placeholder and airlines get null because the
	 * query columns include neither.
	 */
	private Airport[] readAirports(Cursor cursor) {
		if (cursor.isClosed()) {
			//Cursor is somehow closed already, this could cause a crash
			FirebaseCrashlytics.getInstance().log("Tried to load closed cursor");
			return new Airport[0];
		}

		if (cursor.getCount() == 0) {
			FirebaseCrashlytics.getInstance().log("Tried to load cursor with 0 results!");
			return new Airport[0];
		}

		//Wind back to start
		cursor.moveToFirst();

		Airport[] airports = new Airport[cursor.getCount()];
		int i = 0;

		// Read once per call, so every airport in one result uses the same language.
		String language = Locale.getDefault().getISO3Language();

		while (!cursor.isAfterLast()) {
			// Each column name looked up here must be in getAirportColumns, or the index lookup
			// finds no column.
			String iata = cursor.getString(cursor.getColumnIndex("IATA"));
			String nameNL = cursor.getString(cursor.getColumnIndex("name_nl"));
			String nameFR = cursor.getString(cursor.getColumnIndex("name_fr"));
			String nameEN = cursor.getString(cursor.getColumnIndex("name_en"));
			String cityNL = cursor.getString(cursor.getColumnIndex("city_nl"));
			String cityFR = cursor.getString(cursor.getColumnIndex("city_fr"));
			String cityEN = cursor.getString(cursor.getColumnIndex("city_en"));
			String website = cursor.getString(cursor.getColumnIndex("website"));
			String zipCode = cursor.getString(cursor.getColumnIndex("zip_code"));
			String countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			double altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));

			Airport airport = new Airport(
					language,
					iata,
					nameNL,
					nameFR,
					nameEN,
					"Not loaded!",
					"Not loaded!",
					"Not loaded!",
					cityNL,
					cityFR,
					cityEN,
					website,
					null,
					zipCode,
					countryCode,
					latitude,
					longitude,
					altitude
			);

			cursor.moveToNext();
			airports[i++] = airport;
		}
		return airports;
	}

	/**
	 * Turns spaces into wildcards and adds one at the end, so "new york" becomes "new%york%" and
	 * matches a name_api that starts "New York…"; LIKE ignores ASCII case. Returns the first
	 * match, or null when there is none.
	 */
	public Airport findByName(String name) {
		// Opens the database through a fresh helper instance, which uses the same database file.
		AirportDbHelper db = new AirportDbHelper(context);
		SQLiteDatabase database = db.getReadableDatabase();
		String query = name.replace(" ", "%");
		Cursor cursor = database.query("airports", getAirportColumns(), "name_api LIKE ?", new String[]{query + "%"}, null, null, null, "1");
		if (cursor.getCount() < 1) {
			cursor.close();
			database.close();
			Log.w("SQLiteAirportProvider", "Airport not found: " + query);
			FirebaseCrashlytics.getInstance().log("Airport not found: " + query);
			return null;
		}
		Airport[] airport = this.readAirports(cursor);

		if (airport.length < 1) {
			return null;
		}

		Airport a = airport[0];

		cursor.close();
		database.close();

		return a;
	}

	/**
	 * Exact match on IATA, which the NOCASE collation makes case-insensitive, so "abc" finds
	 * "ABC"; returns null when no row matches.
	 */
	public Airport findByIata(String iata) {
		AirportDbHelper db = new AirportDbHelper(context);
		SQLiteDatabase database = db.getReadableDatabase();
		Cursor cursor = database.query("airports", getAirportColumns(), "IATA=?", new String[]{iata}, null, null, null, "1");
		Airport[] airports = readAirports(cursor);

		if (airports.length < 1) {
			cursor.close();
			database.close();
			return null;
		}

		Airport a = airports[0];

		cursor.close();
		database.close();

		return a;
	}

	/**
	 * readAirports reads each of these columns by name, so this list and that method must change
	 * together.
	 */
	public String[] getAirportColumns() {
		return new String[]{
				"IATA", "name_nl", "name_fr", "name_en", "city_nl", "city_fr", "city_en", "zip_code",
				"country_code", "latitude", "longitude", "altitude", "website"
		};
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		FirebaseCrashlytics.getInstance().log("Creating airports database");

		// Text columns use NOCASE, so comparisons on them, including the IATA key lookup, ignore
		// ASCII case.
		String sql = ""
				+ "CREATE TABLE airports ("
				+ "id TEXT,"
				+ "IATA TEXT COLLATE NOCASE PRIMARY KEY,"
				+ "ICAO TEXT COLLATE NOCASE,"
				+ "name_api TEXT COLLATE NOCASE,"
				+ "name_nl TEXT COLLATE NOCASE,"
				+ "name_fr TEXT COLLATE NOCASE,"
				+ "name_en TEXT COLLATE NOCASE,"
				+ "description_nl TEXT COLLATE NOCASE,"
				+ "description_fr TEXT COLLATE NOCASE,"
				+ "description_en TEXT COLLATE NOCASE,"
				+ "city_nl TEXT COLLATE NOCASE,"
				+ "city_fr TEXT COLLATE NOCASE,"
				+ "city_en TEXT COLLATE NOCASE,"
				+ "country_code TEXT COLLATE NOCASE,"
				+ "zip_code TEXT COLLATE NOCASE,"
				+ "timezone TEXT COLLATE NOCASE,"
				+ "longitude REAL,"
				+ "latitude REAL,"
				+ "altitude REAL,"
				+ "incoming_searches TEXT COLLATE NOCASE,"
				+ "website TEXT COLLATE NOCASE,"
				+ "companies TEXT COLLATE NOCASE"
				+ "); "
				+ "CREATE INDEX index_name ON airports (name_api);"
				+ "CREATE INDEX index_iata ON airports (IATA);";

		db.execSQL(sql);

		FirebaseCrashlytics.getInstance().log("Filling airports database");
		// Fills the table through the same db handle, inside onCreate, before the helper hands the
		// database to callers.
		importAirports(db);

		FirebaseCrashlytics.getInstance().log("Airports database ready");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A lower version is handled exactly like a higher one: drop and recreate.
		this.onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table and calling onCreate rebuilds the schema and reimports the resource
		// from scratch.
		db.execSQL("DROP TABLE IF EXISTS airports");
		onCreate(db);
	}
}
