/*
 * Holds one airport's names, descriptions and cities in three languages, plus its location,
 * website and airlines, all final once built. getName picks the name to show from the three-letter
 * language code given at construction, so one object answers in a single language for its whole
 * life.
 */
package net.dalrara.flybsca.airportdb;

import java.io.Serializable;

public class Airport implements Serializable {
    private final String iata;
    private final String nameFr;
    private final String nameNl;
    private final String nameEn;

    private final String descriptionFr;
    private final String descriptionNl;
    private final String descriptionEn;

    private final String cityFr;
    private final String cityNl;
    private final String cityEn;

    /**
     * Three-letter code of the kind Locale.getISO3Language() returns, such as "fra" or "nld"; any
     * other value selects English.
     */
    private final String language;

    private final String zipCode;
    private final String countryCode;
    private final double latitude;
    private final double longitude;
    private final double altitude;

    private final String website;

    /**
     * Null when built by the short constructor.
     */
    private final AirlineInfo[] airlines;

    /**
     * Builds a minimal airport from one label: every name, description and city is that label,
     * zip, country, website and airlines are null, and coordinates and altitude are 0.
     */
    public Airport(String language, String iata, String name) {
        this.iata = iata;
        this.nameFr = name;
        this.nameNl = name;
        this.nameEn = name;
        this.descriptionFr = name;
        this.descriptionNl = name;
        this.descriptionEn = name;
        this.cityFr = name;
        this.cityNl = name;
        this.cityEn = name;
        this.language = language;
        this.zipCode = null;
        this.countryCode = null;
        this.latitude = 0;
        this.longitude = 0;
        this.altitude = 0;
        this.website = null;
        this.airlines = null;
    }

    public Airport(String language, String iata, String nameNl, String nameFr, String nameEn,
                   String descriptionNl, String descriptionFr, String descriptionEn,
                   String cityNl, String cityFr, String cityEn,
                   String website, AirlineInfo[] airlines,
                   String zipCode, String countryCode,
                   double latitude, double longitude, double altitude) {
        super();
        this.iata = iata;
        this.nameFr = nameFr;
        this.nameNl = nameNl;
        this.nameEn = nameEn;
        this.descriptionFr = descriptionFr;
        this.descriptionNl = descriptionNl;
        this.descriptionEn = descriptionEn;
        this.cityFr = cityFr;
        this.cityNl = cityNl;
        this.cityEn = cityEn;
        this.language = language;
        this.zipCode = zipCode;
        this.countryCode = countryCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.website = website;
        this.airlines = airlines;
    }

    public String getIata() {
        return iata;
    }

    /**
     * A null language would make this switch throw NullPointerException; a code such as "deu"
     * returns nameEn.
     */
    public String getName() {
        switch (this.language) {
            case "fra":
                return nameFr;
            case "nld":
                return nameNl;
            default:
                return nameEn;
        }
    }
}
