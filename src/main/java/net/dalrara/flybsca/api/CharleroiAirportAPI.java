/*
 * Fetches arrival and departure lists from the airport portal and turns them into Flight objects.
 * Each search runs a fixed chain: getAuthCookie reads a form-token name and value from an XML
 * config, authorize posts them with an anonymous login and replaces them with the pair the reply
 * returns, then getFlights posts a JSON search carrying that pair and converts each raw flight.
 * The token fields and the default CookieHandler installed by the constructor are state shared
 * across these steps, so cookies set by one request are sent with the next. The public methods
 * report every error through ApiResponse instead of throwing.
 */
package net.dalrara.flybsca.api;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dalrara.flybsca.api.charleroi2021.RawFlight;
import net.dalrara.flybsca.api.charleroi2021.RawFlightConverter;
import net.dalrara.flybsca.api.charleroi2021.RawResponse;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CharleroiAirportAPI {

    /**
     * The same manager the constructor installs as the process-wide default CookieHandler;
     * HttpURLConnection consults that default, which is how cookies from the config and login
     * calls reach the search request.
     */
    CookieManager cookieManager;

    /**
     * Created lazily by getInstance.
     */
    private static CharleroiAirportAPI mInstance;

    /**
     * Form-token pair: filled first from the config document, then overwritten by authorize with
     * the pair from the login reply; getFlights adds the final pair as an extra JSON key. A key
     * missing from the config leaves the previous value in place, null on the first run, and that
     * value is concatenated as text.
     */
    private String requestVerificationTokenName;
    private String requestVerificationToken;

    /**
     * flightType is spliced unquoted into the JSON as the SearchMode number; the callers pass "2"
     * for arrivals and "1" for departures. A full token exchange runs before every search, and
     * FlightDate is the current UTC LocalDateTime in ISO text with a literal Z appended.
     */
    private ArrayList<Flight> getFlights(String flightType) throws IOException, ParserConfigurationException, SAXException {

        getAuthCookie();

        String url = portal() + "/Portal/Render/TemplateRequest";
        String jsonString = "{\n" +
                "    \"cmd\": \"SearchFlights\",\n" +
                "    \"urlSuffix\": \"///Airport/_mobility/_repository/Flightsearchengine/Blank/MD/testflightlist1\",\n" +
                "    \"DocumentQualifier\": \"WPQ1_DOCQ1\",\n" +
                "    \"FullSearch\": \"\",\n" +
                "    \"SearchMode\": " + flightType + ",\n" +
                "    \"FlightDate\": \"" + LocalDateTime.now(DateTimeZone.UTC) + "Z\",\n" +
                "    \"" + requestVerificationTokenName + "\": \"" + requestVerificationToken + "\"\n" +
                "}";

        String jsonResponse = httpPostJson(url, jsonString);
        RawResponse response = new Gson().fromJson(jsonResponse, RawResponse.class);

        ArrayList<Flight> flights = new ArrayList<>();
        // The returned list keeps the order of the response's data array, one Flight per raw
        // entry.
        for (RawFlight rawFlight : response.getData()) {
            flights.add(RawFlightConverter.convert(rawFlight));
        }
        return flights;
    }

    /**
     * The portal's address: the system property airport.portal, read on every request, so that a
     * run or a test can point the app at this machine.
     */
    private static String portal() {
        return System.getProperty("airport.portal", "https://airportportal.charleroi-airport.com");
    }

    /**
     * Creates the shared instance on the first call; because construction installs a new default
     * CookieHandler, building further instances directly swaps the cookie store used by every
     * connection.
     */
    public static CharleroiAirportAPI getInstance() {
        if (mInstance == null) {
            mInstance = new CharleroiAirportAPI();
        }
        return mInstance;
    }

    /**
     * Replaces the JVM-wide default CookieHandler, which affects every HttpURLConnection in the
     * process, not just this class's.
     */
    public CharleroiAirportAPI() {
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        this.cookieManager = cookieManager;
    }

    /**
     * Reads the whole body as UTF-8 text; the finally block disconnects even when reading throws.
     */
    private String httpGet(String urlToRead) throws IOException {
        URL url = new URL(urlToRead);
        // instrument wraps the connection so Firebase Performance records the request; the result
        // is then used as an ordinary HttpURLConnection.
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        try {
            BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
            return readStream(stream);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Parses the body straight into a DOM Document; a body that is not well-formed XML raises
     * SAXException.
     */
    private Document httpGetXml(String urlToRead) throws IOException, ParserConfigurationException, SAXException {
        URL url = new URL(urlToRead);

        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        try {
            BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Never resolve external entities from the response
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(stream);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Content-Length is the UTF-8 byte count, matching what writeStream sends, not the character
     * count: "é" is one char but two bytes.
     */
    String httpPostJson(String urlString, String jsonString) throws IOException {

        HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
        con.setRequestMethod("POST");
        try {
            con.setDoOutput(true);
            con.setRequestProperty("Content-type", "application/json");
            con.setRequestProperty("Content-Length", String.valueOf(jsonString.getBytes(StandardCharsets.UTF_8).length));

            OutputStream stream = con.getOutputStream();
            writeStream(stream, jsonString);

            // Calling getInputStream after the body is written completes the request and reads the
            // reply; an HTTP error status makes it throw IOException, which the public callers
            // return as a failed ApiResponse.
            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            return readStream(in);
        } finally {
            con.disconnect();
        }
    }

    /**
     * Same request pattern as httpPostJson but with a form-encoded body and an XML reply;
     * formfields is sent exactly as given, so it must already be encoded.
     */
    Document httpPostFormReadXml(String urlString, String formfields) throws IOException, ParserConfigurationException, SAXException {

        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        con.setRequestMethod("POST");
        try {
            con.setDoOutput(true);
            con.setRequestProperty( "Content-type", "application/x-www-form-urlencoded");
            con.setRequestProperty( "Content-Length", String.valueOf(formfields.getBytes(StandardCharsets.UTF_8).length));

            OutputStream stream = con.getOutputStream();
            writeStream(stream, formfields);

            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Never resolve external entities from the response
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(in);
        } finally {
            con.disconnect();
        }
    }

    /**
     * Decodes UTF-8 in 1024-char chunks until read returns -1 at end of stream; a 2500-char body
     * is read as 1024, 1024 and 452 chars.
     */
    String readStream(InputStream in) throws IOException {
        final int CHAR_BUFFER_SIZE = 1024;
        char buffer[] = new char[CHAR_BUFFER_SIZE];
        StringBuilder result = new StringBuilder();
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        while (true) {
            int charsRead = reader.read(buffer, 0, CHAR_BUFFER_SIZE);
            if (charsRead <= 0)
                break;
            result.append(buffer, 0, charsRead);
        }
        return result.toString();
    }

    void writeStream(OutputStream out, String message) throws IOException {
        out.write(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Scans every add element for the keys FormTokenName and FormTokenValue and keeps their value
     * attributes; if a key repeats, the last one wins. It must finish before authorize, which
     * sends this pair.
     */
    void getAuthCookie() throws IOException, ParserConfigurationException, SAXException {
        Document doc = httpGetXml(portal() + "/MobilityConfig.asp?userLanguage=en");
        NodeList addList = doc.getElementsByTagName("add");
        for (int i = 0; i < addList.getLength(); ++i) {
            Element element = (Element)addList.item(i);
            if (element.getAttribute("key").equals("FormTokenName")) {
                requestVerificationTokenName = element.getAttribute("value");
            }
            if (element.getAttribute("key").equals("FormTokenValue")) {
                requestVerificationToken = element.getAttribute("value");
            }
        }

        authorize();
    }

    /**
     * Posts the login form with the current token pair, then replaces both fields with the text of
     * the first FormTokenName and FormTokenValue elements in the reply. If either element is
     * absent, item(0) is null and the next call throws NullPointerException, which getArrivals and
     * getDepartures catch.
     */
    void authorize() throws IOException, ParserConfigurationException, SAXException {
        String url = portal() + "/MobilityAuthentication.asp";
        // The token name and value are appended as received, without further encoding.
        String params = "userName=anonymous&passWord=anonymous&MobilityDeviceID=&MobilityDevice=android&MobilityPushToken=&userLanguage=en-GB&" + requestVerificationTokenName + "=" + requestVerificationToken;

        Document doc = httpPostFormReadXml(url, params);
        Element mobilityController = doc.getDocumentElement();

        Element formToken = (Element) mobilityController.getElementsByTagName("FormTokenName").item(0);
        requestVerificationTokenName = formToken.getTextContent();
        Element formTokenValue = (Element) mobilityController.getElementsByTagName("FormTokenValue").item(0);
        requestVerificationToken = formTokenValue.getTextContent();
    }

    /**
     * SearchMode 2 selects arrivals; any exception from the token, HTTP, XML or JSON steps,
     * runtime ones included, comes back inside the ApiResponse.
     */
    public ApiResponse<Flight[]> getArrivals() {
        try {
            ArrayList<Flight> flights = getFlights("2");
            return new ApiResponse<>(flights.toArray(new Flight[0]));
        } catch (Exception ex) {
            return new ApiResponse<>(ex);
        }
    }

    /**
     * SearchMode 1 selects departures; errors are handled as in getArrivals.
     */
    public ApiResponse<Flight[]> getDepartures() {
        try {
            ArrayList<Flight> flights = getFlights("1");
            return new ApiResponse<>(flights.toArray(new Flight[0]));
        } catch (Exception ex) {
            return new ApiResponse<>(ex);
        }
    }

    /**
     * Fetches the whole arrivals list for ARRIVING and the departures list for any other action,
     * null included, then returns the first flight whose number equals flightNumber exactly,
     * case-sensitive. No match yields a failed response holding a FileNotFoundException.
     */
    public ApiResponse<Flight> getFlight(String flightNumber, String searchDate, FlightAction action) {
        ApiResponse<Flight[]> response = null;
        if (action == FlightAction.ARRIVING) {
            response = getArrivals();
        } else {
            response = getDepartures();
        }
        // isSuccesful logs a warning on failure, so a failed fetch is logged here before its
        // exception is passed on.
        if (!response.isSuccesful()) {
            return new ApiResponse<>(response.getException());
        }
        for (Flight flight: response.getData()) {
            if (flight.getFlightNumber().equals(flightNumber)) {
                return new ApiResponse<>(flight);
            }
        }
        return new ApiResponse<>(new FileNotFoundException("Flight " + flightNumber + " could not be found"));
    }
}
