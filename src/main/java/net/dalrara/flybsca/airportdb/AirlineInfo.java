/*
 * Resolves an airline code into a display name and two drawable resource ids, one for a small tag
 * and one for a logo, all set at construction and read through getters. The code may be a
 * two-letter designator or an uppercase full name, and the cases grouped together yield the same
 * values.
 */
package net.dalrara.flybsca.airportdb;

import java.io.Serializable;

import net.dalrara.flybsca.R;

public class AirlineInfo implements Serializable {

	private String code;
	private String name;
	private int tagDrawable;
	private int logoDrawable;

	/**
	 * Matching is exact and case-sensitive, so "fr" or "Ryanair" fall through to the default, and
	 * a null code makes the string switch throw NullPointerException.
	 */
	public AirlineInfo(String code) {
		super();
		this.code = code;

		switch (code) {
			case "RYANAIR":
			case "FR":
				this.name = "Ryanair";
				this.tagDrawable = R.drawable.tag_ryanair;
				this.logoDrawable = R.drawable.logo_ryanair;
				break;
			case "AIR ALGERIE":
			case "AH":
				this.name = "Air Algerie";
				this.tagDrawable = R.drawable.tag_airalgerie;
				this.logoDrawable = R.drawable.logo_airalgerie;
				break;
			case "AIR CORSICA":
			case "XK":
				this.name = "Air Corsica";
				this.tagDrawable = R.drawable.tag_aircorsica;
				this.logoDrawable = R.drawable.logo_aircorsica;
				break;
			case "B2":
				this.name = "Belavia";
				this.tagDrawable = R.drawable.tag_belavia;
				this.logoDrawable = R.drawable.logo_belavia;
				break;
			case "KF":
				this.name = "Air Belgium";
				this.tagDrawable = R.drawable.tag_airbelgium;
				this.logoDrawable = R.drawable.logo_airbelgium;
				break;
			case "PC":
			case "PEGASUS":
				this.name = "Pegasus";
				this.tagDrawable = R.drawable.tag_pegasus;
				this.logoDrawable = R.drawable.logo_pegasus;
				break;
			case "JETAIR TUI":
			case "JAF":
				this.name = "Jetair TUI";
				this.tagDrawable = R.drawable.tag_jetairfly_tui;
				this.logoDrawable = R.drawable.logo_tui;
				break;
			// Uses the same tag and logo drawables as the case above; only the name differs.
			case "TUIFLY":
			case "TB":
				this.name = "TUI Fly";
				this.tagDrawable = R.drawable.tag_jetairfly_tui;
				this.logoDrawable = R.drawable.logo_tui;
				break;
			case "W6":
			case "WIZZAIR":
				this.name = "WizzAir";
				this.tagDrawable = R.drawable.tag_wizzair;
				this.logoDrawable = R.drawable.logo_wizzair;
				break;
			// An unmatched code still gets a name and placeholder drawables, so callers get no
			// nulls from the getters.
			default:
				this.name = "Unknown";
				this.tagDrawable = R.drawable.tag_unknown;
				this.logoDrawable = R.drawable.logo_unknown;
				break;
		}
	}

	public int getTagDrawable() {
		return tagDrawable;
	}

	public int getLogoDrawable() {
		return logoDrawable;
	}

	public String getName() {
		return name;
	}
}
