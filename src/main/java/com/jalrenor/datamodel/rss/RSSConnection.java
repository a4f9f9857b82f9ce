/*
 * Talks to the event server's endpoints: it builds request URLs or form fields, sends them through
 * Apache HttpClient with this instance's credentials, and parses the replies into event listings,
 * banners, configuration objects and result objects. Read requests go through queryEventListing,
 * queryBanners or queryRSSConfig. Each checks hasNetworkConnection, can save the reply into an
 * RSSFile from rssCache and read it back, and falls back to that file when the host cannot be
 * reached. Write requests go through updateGET or updatePOST and return parsed RSSResults, or
 * throw when the reply reports an error. Public methods rethrow ConnectionException unchanged and
 * wrap any other failure in one whose message names the request.
 */
package com.jalrenor.datamodel.rss;

import com.jalrenor.datamodel.Admission;
import com.jalrenor.datamodel.Banner;
import com.jalrenor.datamodel.BannerList;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Event;
import com.jalrenor.datamodel.EventListing;
import com.jalrenor.datamodel.Graphic;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.GuestList;
import com.jalrenor.datamodel.IConnection;
import com.jalrenor.datamodel.Promoter;
import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.datamodel.RSSResults;
import com.jalrenor.datamodel.ResponseException;
import com.jalrenor.datamodel.Venue;
import com.jalrenor.datamodel.parsers.BannerParser;
import com.jalrenor.datamodel.parsers.EventParser;
import com.jalrenor.datamodel.parsers.RSSConfigParser;
import com.jalrenor.datamodel.parsers.RSSResultParser;
import com.jalrenor.utils.DateUtils;
import com.jalrenor.utils.HTTPUtils;
import com.jalrenor.utils.Version;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.SAXException;

/**
 * Acts as its own CredentialsProvider. Every HttpClient it creates is handed this object, so all
 * requests share the single credentials field, whatever auth scope the server asks for.
 */
public class RSSConnection
	implements IConnection, CredentialsProvider
{
	/*** PUBLIC CONSTANTS ***/
	public static final String DEFAULT_LOCALHOST = "http://10.0.2.2";
	/**
	 * Base address that initDefaults copies into SiteURL. The endpoint URIs below each start with
	 * a slash and are appended to it directly.
	 */
	public static final String DEFAULT_SITE = "http://www.events.example";
	public static final String DEFAULT_QUERY_LISTING_URI = "/rss/ShowEvents.php";
	public static final String DEFAULT_QUERY_HISTORY_URI = "/rss/ShowGuestEvents.php";
	public static final String DEFAULT_ADD_GUEST_URI = "/rss/AddGuest.php";
	public static final String DEFAULT_REGISTER_GUEST_URI = "/rss/RegisterGuest.php";
	public static final String DEFAULT_BANNER_URI = "/rss/ShowBanners.php";
	public static final String DEFAULT_BANNER_UPDATE_URI = "/rss/UpdateBanner.php";
	public static final String DEFAULT_EVENT_UPDATE_URI = "/rss/UpdateEvent.php";
	public static final String DEFAULT_STAT_UPDATE_URI = "/rss/UpdateStats.php";
	public static final String DEFAULT_RANK_EVENT_URI = "/rss/RankEvent.php";
	public static final String DEFAULT_CONFIG_URI = "/rss/GetConfig.php";
	public static final String DEFAULT_EMAIL_GUESTLISTS_URI = "/rss/EmailGuestlists.php";
	/**
	 * Charset used in three places: URL-encoding query values, building form bodies, and decoding
	 * raw replies in getResultStream.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * initDefaults installs this login and the password constant below on every instance; the
	 * login/password constructors then replace them.
	 */
	public static final String DEFAULT_LOGIN = "droid";
	public static final String DEAULT_PASSWORD = "<PASSWORD>";
	
	/*** PUBLIC FIELDS ***/
	public static Version Version = new Version( 1, 0, 0 );
	/**
	 * Static, so a change affects every connection. It is sent as the UserAgent field of every
	 * update, together with AppName and Version.
	 */
	public static String UserAgent = "Android";
	public static String AppName = "EventApp";
	
	/**
	 * Prefix for every request URL. Endpoint URIs are concatenated onto it with no separator
	 * added, so a URI without a leading slash would run into the host name.
	 */
	public String SiteURL;
	public String QueryListingURI;
	public String QueryHistoryURI;
	public String AddGuestURI;
	public String RegisterGuestURI;
	public String BannerURI;
	public String BannerUpdateURI;
	public String StatUpdateURI;
	public String RankEventURI;
	public String GetConfigURI;
	public String EventUpdateURI;
	public String EmailGuestlistsURI;
	
	/**
	 * Null by default, and then no timeout is set and HttpClient keeps its own defaults. When set,
	 * the same value is used as both the connect timeout and the socket read timeout in openURL
	 * and updateGET, but not in jsonUpdateGET.
	 */
	public Integer HttpTimeoutMillis;
	/**
	 * Set to true by initDefaults. It selects updatePOST over updateGET for banner, stat, rank and
	 * add-guest updates. updateEvent and registerGuest always POST whatever its value.
	 */
	public boolean UsePOSTforUpdates;
	
	/**
	 * When true, getCalendarEvents stores each reply in a per-date RSSFile and can serve later
	 * requests from it. Without it a calendar query has no cache to fall back on when offline.
	 */
	public boolean CacheEvents;
	/**
	 * When true, getEventHistory routes the history reply through rssCache's history file. Both
	 * flags are false until setOfflineMode or a caller sets them.
	 */
	public boolean CacheHistory;
	
	
	/**
	 * Makes updateGET and updatePOST read the whole reply into a string first and pass it to
	 * logDebug before parsing.
	 */
	public boolean DebugRSSResults = false;
	/**
	 * When true, update replies are never parsed, and the update methods return null instead of
	 * RSSResults.
	 */
	public boolean SkipRSSResults;
	/**
	 * Field initializers run before the constructor body, so banners and configuration are cached
	 * by default while events and history are not.
	 */
	public boolean CacheBanners = true;
	public boolean CacheConfig = true;
	
	/**
	 * No-op here. Only the DebugRSSResults paths call it, with the tag "RSSResults" and the raw
	 * reply text.
	 */
	protected void logDebug( String tag, String msg )
	{
		//Does nothing, hook for sub-classes
	}
	
	/**
	 * Always true here, so the offline branches run only when an override returns false. When
	 * false, queries are served from an existing cache file or raise ConnectionException, and
	 * updates always raise it.
	 */
	protected boolean hasNetworkConnection()
	{
		return true;
	}
	
	/**
	 * Called only after a successful live load in queryEventListing. It is not called for
	 * cache-only reads, for offline fallbacks, or for the early cache return in getCalendarEvents.
	 */
	protected void onEventsLoaded( EventListing events )
	{
	}
	
	/**
	 * Turns event and history caching on or off together. Banner and configuration caching are
	 * left as they are.
	 */
	public void setOfflineMode( boolean value )
	{
		this.CacheEvents = value;
		this.CacheHistory = value;
	}
	
	/*** PRIVATE FIELDS ***/
	private RSSCache rssCache;
	/**
	 * Shared by every request this instance makes. It is null after clear(), and requests then go
	 * out without credentials.
	 */
	private Credentials credentials;
	
	/*** CONSTRUCTOR METHODS ***/
	public RSSConnection()
	{
		// Uses a fresh RSSCache and the default login installed by initDefaults.
		this( new RSSCache() );
	}
	
	public RSSConnection( String login, String password )
	{
		// Same as the default constructor, except that the given login replaces the default
		// credentials.
		this( new RSSCache(), login, password );
	}
	
	public RSSConnection( RSSCache rssCache )
	{
		// initDefaults must run first. It sets the URIs, the default credentials and
		// UsePOSTforUpdates, which every request relies on.
		initDefaults();
		this.rssCache = rssCache;
	}
	
	public RSSConnection( RSSCache rssCache, String login, String password )
	{
		initDefaults();
		// Must come after initDefaults, which would otherwise overwrite these credentials with the
		// defaults.
		setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( login, password ));
		this.rssCache = rssCache;
	}
	
	/*** PRIVATE METHODS ***/
	private void initDefaults()
	{
		this.SiteURL = DEFAULT_SITE;
		this.QueryListingURI = DEFAULT_QUERY_LISTING_URI;
		this.QueryHistoryURI = DEFAULT_QUERY_HISTORY_URI;
		this.AddGuestURI = DEFAULT_ADD_GUEST_URI;
		this.RegisterGuestURI = DEFAULT_REGISTER_GUEST_URI;
		this.BannerURI = DEFAULT_BANNER_URI;
		this.BannerUpdateURI = DEFAULT_BANNER_UPDATE_URI;
		this.StatUpdateURI = DEFAULT_STAT_UPDATE_URI;
		this.RankEventURI = DEFAULT_RANK_EVENT_URI;
		this.GetConfigURI = DEFAULT_CONFIG_URI;
		this.EventUpdateURI = DEFAULT_EVENT_UPDATE_URI;
		this.EmailGuestlistsURI = DEFAULT_EMAIL_GUESTLISTS_URI;
		
		// Every instance starts with the default login, so requests authenticate even when the
		// caller gives none.
		setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( DEFAULT_LOGIN, DEAULT_PASSWORD ));
		
		// POST is the default for updates. Set this to false to send update fields as a GET query
		// string through the build*Params methods.
		this.UsePOSTforUpdates = true;
	}
	
	//URL-encodes a query parameter value, leaving null as is
	private static String encodeParam( String value )
	throws UnsupportedEncodingException
	{
		// Encodes with URLEncoder in UTF-8, so "a b&c" becomes "a+b%26c". A null email is passed
		// on as null, and StringBuffer.append then writes the text "null".
		return value == null ? null : URLEncoder.encode( value, DEFAULT_ENCODING );
	}
	
	/**
	 * Builds a site link for the event from SiteURL plus fixed page and event_id query fields.
	 * event.EventID is appended without encoding.
	 */
	@Override
	public String getWebsiteEventURL( Event event )
	{
		return SiteURL + "?page_id=267&event_id=" + event.EventID;
	}
	
	private URL getQueryInterfaceURL( String interfaceType, String queryParams )
	throws MalformedURLException, UnsupportedEncodingException
	{
		URL url;
		// The query string is joined with "?" only when one is given. Callers that send form
		// fields pass null here and get the bare endpoint.
		if( queryParams != null )
			url = new URL( SiteURL + interfaceType + "?" + queryParams );
		else
			url = new URL( SiteURL + interfaceType );
		
		return url;
	}
	
	/**
	 * The four builders below follow the same pattern. The GET paths pass an already-escaped query
	 * string, and the POST paths pass null so the fields travel in the request body instead.
	 */
	private URL getBannerUpdateURL( String getParams )
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL url;
		if( getParams != null )
			url = new URL( SiteURL + BannerUpdateURI + "?" + getParams );
		else
			url = new URL( SiteURL + BannerUpdateURI );
		
		return url;
	}
	
	private URL getStatUpdateURL( String getParams )
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL url;
		if( getParams != null )
			url = new URL( SiteURL + StatUpdateURI + "?" + getParams );
		else
			url = new URL( SiteURL + StatUpdateURI );
		
		return url;
	}
	
	private URL getRankEventURL( String getParams )
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL url;
		if( getParams != null )
			url = new URL( SiteURL + RankEventURI + "?" + getParams );
		else
			url = new URL( SiteURL + RankEventURI );
		
		return url;
	}
	
	private URL getAddGuestURL( String getParams )
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL url;
		if( getParams != null )
			url = new URL( SiteURL + AddGuestURI + "?" + getParams );
		else
			url = new URL( SiteURL + AddGuestURI );
		
		return url;
	}
	
	/**
	 * Registration always POSTs, so this URL never carries a query string.
	 */
	private URL getRegisterGuestURL()
		throws MalformedURLException
	{
		return new URL( SiteURL + RegisterGuestURI );
	}
	
	/**
	 * Event updates always POST, so no query-string variant exists.
	 */
	private URL getEventUpdateURL()
		throws MalformedURLException
	{
		return new URL( SiteURL + EventUpdateURI );
	}
	
	private URL getQueryBannerURL( String queryParams )
	throws MalformedURLException
	{
		URL url;
		
		// queryBanners always passes getBannerParams' result, which is never null, so in that flow
		// the URL always gets a "?" even when no filters are set.
		if( queryParams == null )
			url = new URL( SiteURL + BannerURI );
		else
			url = new URL( SiteURL + BannerURI + "?" + queryParams );
		
		return url;
	}
	
	private URL getRSSConfigURL( String queryParams )
	throws MalformedURLException
	{
		URL url;
		
		if( queryParams == null )
			url = new URL( SiteURL + GetConfigURI );
		else
			url = new URL( SiteURL + GetConfigURI + "?" + queryParams );
		
		return url;
	}
	
	/**
	 * Convenience form for plain GET queries: no form fields, no cache file and no registered
	 * guest.
	 */
	private EventListing queryEventListing( String interfaceType, String queryParams, boolean sortByRank )
		throws ClientProtocolException, IOException, ParserConfigurationException, SAXException, URISyntaxException, ConnectionException
	{
		return queryEventListing( interfaceType, queryParams, null, null, null, sortByRank );
	}
	
	/**
	 * Shared by every event query. When params is non-null the request becomes a form POST and
	 * queryParams still goes into the URL. When cache is given, the reply is written to the file
	 * and the listing is read back from it, so a later offline call can reuse it. Only
	 * SocketException and UnknownHostException fall back to the cache; any other IOException,
	 * including timeouts, propagates to the public caller and is wrapped there.
	 */
	private EventListing queryEventListing( String interfaceType,
			String queryParams, List<NameValuePair> params,
			RSSFile cache, Guest registeredGuest, boolean sortByRank )
			throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException, URISyntaxException,
			ConnectionException
	{
		EventListing eventList;
		// Offline with no existing cache file is an error, not an empty listing.
		if( !hasNetworkConnection())
		{
			if( cache != null && cache.exists())
				eventList = cache.getEvents( registeredGuest );
			else
				throw new ConnectionException( "This operation requires an active internet connection!" );
		}
		else
		{
			URL url = getQueryInterfaceURL( interfaceType, queryParams );
			
			try
			{
				if( cache != null )
				{
					// The reply is saved before parsing, so a reply that fails to parse still
					// replaces the previous cache file.
					cache.saveFile( openURL(url,params));
					eventList = cache.getEvents( registeredGuest );
				}
				else
					eventList = new EventParser( registeredGuest, sortByRank ).parseRSS( openURL(url,params));
				
				// sortByRank only reaches the EventParser path. Cached reads go through
				// RSSFile.getEvents, which takes only the guest.
				onEventsLoaded( eventList );
			}
			catch( SocketException ex )
			{
				//No Live Connection: Return Cached Events Instead
				if( cache != null && cache.exists())
					eventList = cache.getEvents( registeredGuest );
				else
					throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
			catch( UnknownHostException ex )
			{
				//No Live Connection: Return Cached Events Instead
				if( cache != null && cache.exists())
					eventList = cache.getEvents( registeredGuest );
				else
					throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
		}
		
		// Reached with a listing from a live load, the offline cache or the fallback cache. Every
		// other path has thrown.
		return eventList;
	}
	
	/**
	 * Each filter is added with a leading "&" and only when its list is non-null. With both lists
	 * null the result is "", not null.
	 */
	private String getBannerParams( List<Integer> eventGenres, List<Integer> venueRegions )
	{
		StringBuffer params = new StringBuffer();
		
		if( eventGenres != null )
			params.append( "&query_genre=" + DateUtils.join( eventGenres, "," ));
		
		if( venueRegions != null )
			params.append( "&query_region=" + DateUtils.join( venueRegions, "," ));
		
		return params.toString();
	}
	
	/**
	 * loadFromCache forces the cache branch even with a live connection. When caching is off
	 * (cache null) and loadFromCache is true, this throws ConnectionException even though the
	 * network is up.
	 */
	private BannerList queryBanners( RSSFile cache, List<Integer> eventGenres, List<Integer> venueRegions, boolean loadFromCache )
	throws ClientProtocolException, IOException, ParserConfigurationException, SAXException, URISyntaxException, ConnectionException
	{
		BannerList bannerList;
		// Either condition alone is enough to skip the server.
		if( !hasNetworkConnection() || loadFromCache )
		{
			//a cache-only load without a cache file gives null, so the caller can load from the server
			if( cache != null && ( cache.exists() || loadFromCache ))
				bannerList = cache.getBanners();
			else
				throw new ConnectionException( "This operation requires an active internet connection!" );
		}
		else
		{
			// Banner queries are plain GETs; filters go in the query string and there is no form
			// body.
			String queryParams = getBannerParams( eventGenres, venueRegions );
			URL url = getQueryBannerURL( queryParams );
			
			try
			{
				if( cache != null )
				{
					cache.saveFile( openURL(url));
					bannerList = cache.getBanners();
				}
				else
					bannerList = new BannerParser().parseRSS( openURL(url));
			}
			catch( SocketException ex )
			{
				//No Live Connection: Return Cached Banners Instead
				if( cache != null && cache.exists())
					bannerList = cache.getBanners();
				else
					throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
			catch( UnknownHostException ex )
			{
				//No Live Connection: Return Cached Banners Instead
				if( cache != null && cache.exists())
					bannerList = cache.getBanners();
				else
					throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
		}
		
		return bannerList;
	}
	
	/**
	 * Builds the config query. The "&" before show_all is added only when something precedes it.
	 * For example, no date, null lists and showAll true give "show_all=YES", while a date plus
	 * showAll gives "query_date=<date>&show_all=YES".
	 */
	private String getRSSConfigParams( Date configDt, List<Integer> eventGenres, List<Integer> venueRegions, boolean showAll )
	{
		StringBuffer params = new StringBuffer();
		if( configDt != null )
			params.append( "query_date=" + DateUtils.getDateString( configDt ));
		
		if( eventGenres != null )
			params.append( "&query_genre=" + DateUtils.join( eventGenres, "," ));
		
		if( venueRegions != null )
			params.append( "&query_region=" + DateUtils.join( venueRegions, "," ));
		
		if( showAll )
		{
			// Without this check the string could start with a stray "&" when show_all is the only
			// field.
			if( params.length() > 0 )
				params.append( "&" );
			
			params.append( "show_all=YES" );
		}
		
		return params.toString();
	}
	
	/**
	 * Same live, cache and fallback flow as queryEventListing, but always a GET, with no
	 * loadFromCache option and no onEventsLoaded hook.
	 */
	private RSSConfig queryRSSConfig( Date configDt, List<Integer> eventGenres, List<Integer> venueRegions, boolean showAll, RSSFile cache )
	throws ClientProtocolException, IOException, ParserConfigurationException, SAXException, URISyntaxException, ConnectionException
	{
		RSSConfig rssConfig;
		if( !hasNetworkConnection())
		{
			if( cache != null && cache.exists())
				rssConfig = cache.getRSSConfig();
			else
				throw new ConnectionException( "This operation requires an active internet connection!" );
		}
		else
		{
			String queryParams = getRSSConfigParams( configDt, eventGenres, venueRegions, showAll );
			URL url = getRSSConfigURL( queryParams );
			
			try
			{
				if( cache != null )
				{
					cache.saveFile( openURL(url));
					rssConfig = cache.getRSSConfig();
				}
				else
					rssConfig = RSSConfigParser.parseRSS( openURL(url));
			}
			catch( SocketException ex )
			{
				//No Live Connection: Return Cached Config Instead
				if( cache != null && cache.exists())
					rssConfig = cache.getRSSConfig();
				else
					throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
			catch( UnknownHostException ex )
			{
				//No Live Connection: Return Cached Config Instead
				if( cache != null && cache.exists())
					rssConfig = cache.getRSSConfig();
				else
					throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
		}
		
		return rssConfig;
	}
	
	/**
	 * A null params list makes this a plain GET through the other overload. Otherwise the fields
	 * are form-encoded in UTF-8 and POSTed to the URL, which may still carry its own query string.
	 */
	@Override
	public InputStream openURL( URL url, List<NameValuePair> params )
	throws URISyntaxException, ClientProtocolException, IOException
	{
		InputStream input;
		
		if( params == null )
			input = openURL( url );
		else
		{
			// toURI throws URISyntaxException for a URL with characters that are not legal in a
			// URI, such as an unescaped space in a query value.
			HttpPost httpRequest = new HttpPost( url.toURI());
			HttpParams httpParams = new BasicHttpParams();
			
			if( HttpTimeoutMillis != null )
			{
				HttpConnectionParams.setConnectionTimeout( httpParams, HttpTimeoutMillis );
				HttpConnectionParams.setSoTimeout( httpParams, HttpTimeoutMillis );
			}
			
			// A new client is built for every request, so the timeouts and credentials read here
			// are the values current at call time.
			DefaultHttpClient httpclient = new DefaultHttpClient( httpParams );
			httpclient.setCredentialsProvider( this);
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity( params, DEFAULT_ENCODING );
			httpRequest.setEntity( ent );
			
			HttpResponse response = httpclient.execute( httpRequest );
			
			HttpEntity resEntity = response.getEntity();
			// Unlike the GET overload, the body is not buffered. The caller reads straight from
			// the live connection and must consume it for the request to finish.
			input = resEntity.getContent();
		}
		
		return input;
	}
	
	/**
	 * Sends a GET and buffers the whole reply in memory before returning it. Callers can then read
	 * the stream after the request has finished, with no open connection.
	 */
	@Override
	public InputStream openURL( URL url )
		throws IOException, URISyntaxException
	{
		HttpGet httpRequest = new HttpGet( url.toURI());
		HttpParams httpParams = new BasicHttpParams();
		
		if( HttpTimeoutMillis != null )
		{
			HttpConnectionParams.setConnectionTimeout( httpParams, HttpTimeoutMillis );
			HttpConnectionParams.setSoTimeout( httpParams, HttpTimeoutMillis );
		}

		DefaultHttpClient httpclient = new DefaultHttpClient( httpParams );
		httpclient.setCredentialsProvider( this);
		
		HttpResponse response = httpclient.execute( httpRequest );
		
		HttpEntity entity = response.getEntity();
		
		// BufferedHttpEntity reads the full body now, so network errors surface here and not later
		// while the stream is being parsed.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity( entity );
		return bufHttpEntity.getContent();
	}
	
	/*** PUBLIC METHODS ***/
	@Override
	public EventListing searchEvents( String query, Date fromDt, Date toDate, boolean ticketsOnly,
		List<Integer> eventGenres, List<Integer> venueRegions )
		throws ConnectionException
	{
		// Sends the free-text query as a form POST to the listing endpoint. Each optional filter
		// is added only when non-null, and tickets only when ticketsOnly is true. There is no
		// cache, so an offline call throws.
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// query_search is always sent, even when query is null.
			params.add( new BasicNameValuePair( "query_search", query ));
			if( fromDt != null ) params.add( new BasicNameValuePair( "query_date", DateUtils.getDateString( fromDt ).toString()));
			if( toDate != null ) params.add( new BasicNameValuePair( "end_date", DateUtils.getDateString( toDate ).toString()));
			if( eventGenres != null ) params.add( new BasicNameValuePair( "query_genre", DateUtils.join( eventGenres, "," )));
			if( venueRegions != null ) params.add( new BasicNameValuePair( "query_region", DateUtils.join( venueRegions, "," )));
			if( ticketsOnly ) params.add( new BasicNameValuePair( "tickets", "YES" ));
			
			// A null queryParams keeps the URL bare; all fields travel in the POST body.
			return queryEventListing( QueryListingURI, null, params, null, null, false );
		}
		catch( ConnectionException ex )
		{
			// Passed through unchanged so its connection-specific message is not replaced by the
			// generic search message below.
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load search results for '" + query + "'!", ex );
		}
	}
	
	@Override
	public EventListing searchEventsByArtist( String artist, Date fromDt, Date toDate, boolean ticketsOnly,
		List<Integer> eventGenres, List<Integer> venueRegions )
		throws ConnectionException
	{
		// Same as searchEvents except that the key field is query_artist.
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add( new BasicNameValuePair( "query_artist", artist ));
			if( fromDt != null ) params.add( new BasicNameValuePair( "query_date", DateUtils.getDateString( fromDt ).toString()));
			if( toDate != null ) params.add( new BasicNameValuePair( "end_date", DateUtils.getDateString( toDate ).toString()));
			if( eventGenres != null ) params.add( new BasicNameValuePair( "query_genre", DateUtils.join( eventGenres, "," )));
			if( venueRegions != null ) params.add( new BasicNameValuePair( "query_region", DateUtils.join( venueRegions, "," )));
			if( ticketsOnly ) params.add( new BasicNameValuePair( "tickets", "YES" ));
			
			return queryEventListing( QueryListingURI, null, params, null, null, false );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load search results for '" + artist + "'!", ex );
		}
	}
	
	@Override
	public EventListing searchEventsByVenue( String venue, Date fromDt, Date toDate, boolean ticketsOnly,
		List<Integer> eventGenres, List<Integer> venueRegions )
		throws ConnectionException
	{
		// Same as searchEvents except that the key field is query_venue.
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add( new BasicNameValuePair( "query_venue", venue ));
			if( fromDt != null ) params.add( new BasicNameValuePair( "query_date", DateUtils.getDateString( fromDt ).toString()));
			if( toDate != null ) params.add( new BasicNameValuePair( "end_date", DateUtils.getDateString( toDate ).toString()));
			if( eventGenres != null ) params.add( new BasicNameValuePair( "query_genre", DateUtils.join( eventGenres, "," )));
			if( venueRegions != null ) params.add( new BasicNameValuePair( "query_region", DateUtils.join( venueRegions, "," )));
			if( ticketsOnly ) params.add( new BasicNameValuePair( "tickets", "YES" ));
			
			return queryEventListing( QueryListingURI, null, params, null, null, false );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load search results for '" + venue + "'!", ex );
		}
	}
	
	/**
	 * The one search sent as a GET with the ID in the query string. eventId is appended as given,
	 * without encoding.
	 */
	@Override
	public EventListing searchEventsByID( String eventId )
		throws ConnectionException
	{
		try
		{
			StringBuffer queryParams = new StringBuffer();
			queryParams.append( "event_id=" + eventId );
			
			return queryEventListing( QueryListingURI, queryParams.toString(), false);
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load search results for PventID'" + eventId + "'!", ex );
		}
	}

	@Override
	public EventListing searchEventsByPromoter( String promoter, Date fromDt, Date toDate, boolean tickets,
		List<Integer> eventGenres, List<Integer> venueRegions )
		throws ConnectionException
	{
		// Same as searchEvents except that the key field is query_promoter.
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add( new BasicNameValuePair( "query_promoter", promoter ));
			if( fromDt != null ) params.add( new BasicNameValuePair( "query_date", DateUtils.getDateString( fromDt ).toString()));
			if( toDate != null ) params.add( new BasicNameValuePair( "end_date", DateUtils.getDateString( toDate ).toString()));
			if( eventGenres != null ) params.add( new BasicNameValuePair( "query_genre", DateUtils.join( eventGenres, "," )));
			if( venueRegions != null ) params.add( new BasicNameValuePair( "query_region", DateUtils.join( venueRegions, "," )));
			if( tickets ) params.add( new BasicNameValuePair( "tickets", "YES" ));
			
			return queryEventListing( QueryListingURI, null, params, null, null, false );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load search results for promoter '" + promoter + "'!", ex );
		}
	}
	
	@Override
	public EventListing searchEventsByPromoterID( String promoter, Date fromDt, Date toDate, boolean tickets,
		List<Integer> eventGenres, List<Integer> venueRegions )
		throws ConnectionException
	{
		// Same as searchEvents except that the key field is promoter_id, holding the ID given as a
		// string.
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add( new BasicNameValuePair( "promoter_id", promoter ));
			if( fromDt != null ) params.add( new BasicNameValuePair( "query_date", DateUtils.getDateString( fromDt ).toString()));
			if( toDate != null ) params.add( new BasicNameValuePair( "end_date", DateUtils.getDateString( toDate ).toString()));
			if( eventGenres != null ) params.add( new BasicNameValuePair( "query_genre", DateUtils.join( eventGenres, "," )));
			if( venueRegions != null ) params.add( new BasicNameValuePair( "query_region", DateUtils.join( venueRegions, "," )));
			if( tickets ) params.add( new BasicNameValuePair( "tickets", "YES" ));
			
			return queryEventListing( QueryListingURI, null, params, null, null, false );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load search results for promoter ID '" + promoter + "'!", ex );
		}
	}
	
	@Override
	public EventListing searchEventsByName( String event, Date fromDt, Date toDate, boolean tickets,
		List<Integer> eventGenres, List<Integer> venueRegions )
		throws ConnectionException
	{
		// Same as searchEvents except that the key field is query_event.
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add( new BasicNameValuePair( "query_event", event ));
			if( fromDt != null ) params.add( new BasicNameValuePair( "query_date", DateUtils.getDateString( fromDt ).toString()));
			if( toDate != null ) params.add( new BasicNameValuePair( "end_date", DateUtils.getDateString( toDate ).toString()));
			if( eventGenres != null ) params.add( new BasicNameValuePair( "query_genre", DateUtils.join( eventGenres, "," )));
			if( venueRegions != null ) params.add( new BasicNameValuePair( "query_region", DateUtils.join( venueRegions, "," )));
			if( tickets ) params.add( new BasicNameValuePair( "tickets", "YES" ));
			
			return queryEventListing( QueryListingURI, null, params, null, null, false );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load search results for '" + event + "'!", ex );
		}
	}
	
	/**
	 * Fetches a guest's past events by email, limited to maxEvents, as a GET. The guest is also
	 * passed to the parser or cache reader, so entries can be matched to that guest.
	 */
	@Override
	public EventListing getEventHistory( Guest guest, int maxEvents )
	throws ConnectionException
	{
		RSSFile cache = null;
		
		try
		{
			if( CacheHistory )
				cache = rssCache.getHistoryFile();
			
			// The email is URL-encoded; maxEvents is appended as a plain integer, so 20 gives
			// "&query_max=20".
			return queryEventListing( QueryHistoryURI, "query_email=" + encodeParam( guest.getEmail()) + "&query_max=" + maxEvents,
				null, cache, guest, false );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load event history for " + guest + "!", ex );
		}
	}
	
	/**
	 * The cache file is used only when CacheBanners is set. With loadFromCache true and caching
	 * on, no request is sent.
	 */
	@Override
	public BannerList getBanners( List<Integer> eventGenres, List<Integer> venueRegions, boolean loadFromCache )
	throws ConnectionException
	{
		RSSFile cache = null;
		
		try
		{
			if( CacheBanners )
				cache = rssCache.getBannerFile();

			return queryBanners( cache, eventGenres, venueRegions, loadFromCache );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load banners!", ex );
		}
	}
	
	/**
	 * Passes the caller's filter lists through. Null lists leave their query fields out entirely.
	 */
	@Override
	public RSSConfig getRSSConfig( Date configDt, List<Integer> eventGenres, List<Integer> venueRegions )
	throws ConnectionException
	{
		RSSFile cache = null;
		
		try
		{
			if( CacheConfig )
				cache = rssCache.getConfigFile();
			
			return queryRSSConfig( configDt, eventGenres, venueRegions, false, cache );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load rss configuration!", ex );
		}
	}
	
	/**
	 * Passes empty lists, not null, so the query_genre and query_region keys are still appended,
	 * with whatever DateUtils.join yields for an empty list.
	 */
	@Override
	public RSSConfig getRSSConfig( Date configDt, boolean showAll )
	throws ConnectionException
	{
		RSSFile cache = null;
		
		try
		{
			if( CacheConfig )
				cache = rssCache.getConfigFile();
			
			return queryRSSConfig( configDt, new ArrayList<Integer>(), new ArrayList<Integer>(), showAll, cache );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to load rss configuration!", ex );
		}
	}
	
	/**
	 * Defaults to a live load. The cache is still written when CacheEvents is set.
	 */
	@Override
	public EventListing getCalendarEvents( Date eventDt, boolean sortByRank, List<Integer> eventGenres, List<Integer> venueRegions )
	throws ConnectionException
	{
		return getCalendarEvents( eventDt, sortByRank, eventGenres, venueRegions, false );
	}
	
	/**
	 * With CacheEvents set, the cache file is keyed by date and filters. loadFromCache returns
	 * that file's events when it exists, with no request and no onEventsLoaded call. Otherwise the
	 * server is queried and its reply replaces the file.
	 */
	@Override
	public EventListing getCalendarEvents( Date eventDt, boolean sortByRank, List<Integer> eventGenres, List<Integer> venueRegions, boolean loadFromCache )
	throws ConnectionException
	{
		try
		{
			// The date string is used both as the cache key and as the query_date value, so a
			// cached file matches exactly the query that produced it.
			final String dateStr = DateUtils.getDateString( eventDt ).toString();
			String queryStr;
			RSSFile cache = null;
			
			//load events from cached calendar if available
			if( CacheEvents )
			{
				// Keyed by the same genre and region lists, so different filters for one date get
				// separate files.
				cache = rssCache.getRSSFile( dateStr, eventGenres, venueRegions );
				
				//if no cached load requested or no cache file exists, query the server...
				if( !loadFromCache || !cache.exists())
					queryStr = "query_date=" + dateStr;
				//..otherwise return events from cache file
				else
					return cache.getEvents();
			}
			else
				queryStr = "query_date=" + dateStr;
			
			// Filters are added after the cache decision. They already took part in choosing the
			// cache file.
			if( eventGenres != null )
				queryStr += "&query_genre=" + DateUtils.join( eventGenres, "," );
			
			if( venueRegions != null )
				queryStr += "&query_region=" + DateUtils.join( venueRegions, "," );
			
			// The cache file is passed on even after a live load was chosen, so the reply
			// refreshes it and can serve as a fallback.
			return queryEventListing( QueryListingURI, queryStr, null, cache, null, sortByRank );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			// The message names the month of eventDt, not the full date.
			throw new ConnectionException( DateUtils.getMonthString( eventDt ) + " events failed to load!", ex );
		}
	}
	
	/**
	 * GET form of a banner update. Text values are escaped with HTTPUtils.escapeURLParams and the
	 * email with encodeParam. BannerID, clicks and impressions are appended as plain numbers.
	 */
	private String buildBannerUpdateParams( Banner banner, Guest guest, int impressions, int clicks )
	throws UnsupportedEncodingException
	{
		StringBuffer params = new StringBuffer();
		params.append( "query_ID=" ).append( banner.BannerID );
		params.append( "&query_Clicks=" ).append( clicks );
		params.append( "&query_Impressions=" ).append( impressions );
		params.append( "&AppVersion=" ).append( HTTPUtils.escapeURLParams( Version.toString()));
		params.append( "&AppName=" ).append( HTTPUtils.escapeURLParams( AppName ));
		params.append( "&UserAgent=" ).append( HTTPUtils.escapeURLParams( UserAgent ));
		if( guest != null )
			params.append( "&email=" ).append( encodeParam( guest.getEmail()));
		return params.toString();
	}
	
	/**
	 * POST form of the same fields, left unescaped because UrlEncodedFormEntity encodes them.
	 */
	private List<NameValuePair> getBannerUpdatePOST( Banner banner, Guest guest, int impressions, int clicks )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair( "query_ID", "" + banner.BannerID ));
		params.add( new BasicNameValuePair( "query_Clicks", "" + clicks ));
		params.add( new BasicNameValuePair( "query_Impressions", "" + impressions ));
		params.add( new BasicNameValuePair( "AppVersion", Version.toString()));
		params.add( new BasicNameValuePair( "AppName", AppName ));
		params.add( new BasicNameValuePair( "UserAgent", UserAgent ));
		
		// guest.getEmail() + "" turns a null email into the text "null".
		if( guest != null )
			params.add( new BasicNameValuePair( "email", guest.getEmail() + "" ));
		
		return params;
	}
	
	/**
	 * Carries the event ID, the impression count and two click counters, listed and tickets, plus
	 * the app identity fields.
	 */
	private String buildStatUpdateParams( Event event, Guest guest, int impressions, int listed, int tickets )
	throws UnsupportedEncodingException
	{
		StringBuffer params = new StringBuffer();
		params.append( "query_ID=" ).append( event.EventID );
		params.append( "&query_Impressions=" ).append( impressions );
		params.append( "&clicks_listed=" ).append( listed );
		params.append( "&clicks_tickets=" ).append( tickets );
		params.append( "&AppVersion=" ).append( HTTPUtils.escapeURLParams( Version.toString()));
		params.append( "&AppName=" ).append( HTTPUtils.escapeURLParams( AppName ));
		params.append( "&UserAgent=" ).append( HTTPUtils.escapeURLParams( UserAgent ));
		if( guest != null )
			params.append( "&email=" ).append( encodeParam( guest.getEmail()));
		
		return params.toString();
	}
	
	/**
	 * POST twin of buildStatUpdateParams with the same field names.
	 */
	private List<NameValuePair> getStatUpdatePOST( Event event, Guest guest, int impressions, int listed, int tickets )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair( "query_ID", "" + event.EventID ));
		params.add( new BasicNameValuePair( "query_Impressions", "" + impressions ));
		params.add( new BasicNameValuePair( "clicks_listed", "" + listed ));
		params.add( new BasicNameValuePair( "clicks_tickets", "" + tickets ));
		params.add( new BasicNameValuePair( "AppVersion", Version.toString()));
		params.add( new BasicNameValuePair( "AppName", AppName ));
		params.add( new BasicNameValuePair( "UserAgent", UserAgent ));
		
		if( guest != null )
			params.add( new BasicNameValuePair( "email", guest.getEmail() + "" ));
		
		return params;
	}
	
	/**
	 * GET form of a rating. Only the comment and the app fields are escaped. A promoter_id is
	 * added when the event has a Promoter.
	 */
	private String buildRankEventParams( Event event, Guest guest, float rank, String comment )
	throws UnsupportedEncodingException
	{
		StringBuffer params = new StringBuffer();
		params.append( "event_id=" ).append( event.EventID );
		// The float is appended as Java prints it, so 4.5f gives "4.5" and 4f gives "4.0".
		params.append( "&guest_rank=" ).append( rank );
		params.append( "&guest_comment=" ).append( HTTPUtils.escapeURLParams( comment ));
		params.append( "&AppVersion=" ).append( HTTPUtils.escapeURLParams( Version.toString()));
		params.append( "&AppName=" ).append( HTTPUtils.escapeURLParams( AppName ));
		params.append( "&UserAgent=" ).append( HTTPUtils.escapeURLParams( UserAgent ));
		if( guest != null )
			params.append( "&email=" ).append( encodeParam( guest.getEmail()));
		if( event.Promoter != null )
			params.append( "&promoter_id=" ).append( event.Promoter.PromoterID + "" );
		
		return params.toString();
	}
	
	/**
	 * POST twin of buildRankEventParams. Here the comment goes unescaped into the form entity.
	 */
	private List<NameValuePair> getRankEventPOST( Event event, Guest guest, float rank, String comment )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair( "event_id", "" + event.EventID ));
		params.add( new BasicNameValuePair( "guest_rank", "" + rank ));
		params.add( new BasicNameValuePair( "guest_comment", comment ));
		params.add( new BasicNameValuePair( "AppVersion", Version.toString()));
		params.add( new BasicNameValuePair( "AppName", AppName ));
		params.add( new BasicNameValuePair( "UserAgent", UserAgent ));
		
		if( guest != null )
			params.add( new BasicNameValuePair( "email", guest.getEmail() + "" ));
		if( event.Promoter != null )
			params.add( new BasicNameValuePair( "promoter_id", event.Promoter.PromoterID + "" ));
		
		return params;
	}
	
	/**
	 * Sends an update as a GET, buffers the reply and parses it as RSSResults. An error reply
	 * becomes a ResponseException. The two unreachable-host exceptions become ConnectionException,
	 * with no cache to fall back on.
	 */
	private RSSResults updateGET( URL url )
	throws ClientProtocolException, IOException, ParserConfigurationException, SAXException, URISyntaxException, ConnectionException
	{
		RSSResults results;
		if( !hasNetworkConnection())
			throw new ConnectionException( "This operation requires an active internet connection!" );
		else
		{
			try
			{
				HttpGet httpRequest = new HttpGet( url.toURI());
				HttpParams httpParams = new BasicHttpParams();
				
				if( HttpTimeoutMillis != null )
				{
					HttpConnectionParams.setConnectionTimeout( httpParams, HttpTimeoutMillis );
					HttpConnectionParams.setSoTimeout( httpParams, HttpTimeoutMillis );
				}
				
				DefaultHttpClient httpclient = new DefaultHttpClient( httpParams );
				httpclient.setCredentialsProvider( this);
				HttpResponse response = httpclient.execute( httpRequest );
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity( entity );
				InputStream input = bufHttpEntity.getContent();
	
				// With SkipRSSResults set, the reply is at most logged and never parsed, and the
				// method returns null.
				if( !SkipRSSResults )
				{
					if( DebugRSSResults )
					{
						StringBuffer buffer = getResultStream( input );
						logDebug( "RSSResults", buffer.toString());
						// The stream was already consumed to build the log text, so the parser
						// reads a UTF-8 copy of that text instead.
						results = new RSSResultParser().parseRSS( new ByteArrayInputStream( buffer.toString().getBytes( "UTF-8" )));
						if( results.isError())
							throw new ResponseException( results );
					}
					else
					{
						results = new RSSResultParser().parseRSS( input );
						if( results.isError())
							throw new ResponseException( results );
					}
				}
				else
				{
					if( DebugRSSResults )
						logDebug( "RSSResults", getResultStream( input ).toString());
					
					// Callers of the update methods receive this null when results are skipped.
					results = null;
				}
			}
			catch( SocketException ex )
			{
				throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
			catch( UnknownHostException ex )
			{
				throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
		}
		return results;
	}
	
	@Override
	public RSSResults bannerUpdate( Banner banner, Guest guest, int impressions, int clicks )
	throws ConnectionException
	{
		try
		{
			// UsePOSTforUpdates chooses between the escaped query-string form and the form-body
			// form. Both reach the same endpoint and the same reply parsing.
			return !UsePOSTforUpdates
				? updateGET( getBannerUpdateURL( buildBannerUpdateParams( banner, guest, impressions, clicks )))
				: updatePOST( getBannerUpdateURL( null ), getBannerUpdatePOST( banner, guest, impressions, clicks ));
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to update banner impressions/clicks: " + banner, ex );
		}
	}
	
	@Override
	public RSSResults updateStats( Event event, Guest guest, int impressions, int listed, int tickets )
	throws ConnectionException
	{
		try
		{
			// Same GET/POST switch as bannerUpdate, against the stats endpoint.
			return !UsePOSTforUpdates
				? updateGET( getStatUpdateURL( buildStatUpdateParams( event, guest, impressions, listed, tickets )))
				: updatePOST( getStatUpdateURL( null ), getStatUpdatePOST( event, guest, impressions, listed, tickets ));
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to update event stats: " + event, ex );
		}
	}
	
	@Override
	public RSSResults rankEvent( Event event, Guest guest, float rank, String comment )
	throws ConnectionException
	{
		try
		{
			// Same GET/POST switch, against the rank endpoint.
			return !UsePOSTforUpdates
				? updateGET( getRankEventURL( buildRankEventParams( event, guest, rank, comment )))
				: updatePOST( getRankEventURL( null ), getRankEventPOST( event, guest, rank, comment ));
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to rank event: " + event, ex );
		}
	}
	
	/**
	 * Defaults to Event.CreateMode.Overwrite and no duplicate detection.
	 */
	public RSSResults updateEvent( Event event )
	throws ConnectionException
	{
		return updateEvent( event, Event.CreateMode.Overwrite );
	}
	
	/**
	 * Keeps the given create mode and sets duplicate detection to Event.DupeDetection.None.
	 */
	public RSSResults updateEvent( Event event, Event.CreateMode createMode )
	throws ConnectionException
	{
		return updateEvent( event, createMode, Event.DupeDetection.None );
	}
	
	public RSSResults updateEvent( Event event, Event.CreateMode createMode, Event.DupeDetection dupeMode )
	throws ConnectionException
	{
		try
		{
			// Always POSTs, whatever UsePOSTforUpdates says, because the event's full field set
			// goes in the form body.
			return updatePOST( getEventUpdateURL(), getEventUpdatePOST( event, createMode, dupeMode ));
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to update event: " + event, ex );
		}
	}
	
	/**
	 * Flattens the event, its venue, genre, admissions, graphics and promoters into form fields.
	 * Venue fields are sent only when a venue is set, and region fields only when the venue has a
	 * Region. Fixed event fields are always added, even when their getters return null.
	 */
	private List<NameValuePair> getEventUpdatePOST( Event event, Event.CreateMode createMode, Event.DupeDetection dupeMode )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		Venue venue = event.Venue;
		if( venue != null )
		{
			params.add( new BasicNameValuePair( "venue_id", "" + venue.VenueID ));
			params.add( new BasicNameValuePair( "venue_name", venue.getName()));
			params.add( new BasicNameValuePair( "venue_address", venue.getAddress()));
			params.add( new BasicNameValuePair( "venue_city", venue.getCity()));
			params.add( new BasicNameValuePair( "venue_state", venue.getState()));
			params.add( new BasicNameValuePair( "venue_zip", venue.getZip()));
			params.add( new BasicNameValuePair( "venue_country", venue.getCountry()));
			params.add( new BasicNameValuePair( "venue_phone", venue.getPhone()));
			params.add( new BasicNameValuePair( "venue_website", venue.getWebsite()));
			params.add( new BasicNameValuePair( "venue_private", venue.getPrivate()));
			
			if( venue.Region != null )
			{
				// A region ID of 0 is omitted, while the region code and name are still sent.
				if( venue.Region.getID() != 0 )
					params.add( new BasicNameValuePair( "region_id", "" + venue.Region.getID()));
				params.add( new BasicNameValuePair( "venue_region", "" + venue.Region.getCode()));
				params.add( new BasicNameValuePair( "region_name", "" + venue.Region.getValue()));
			}
		}
		
		params.add( new BasicNameValuePair( "event_name", event.getName()));
		// The dates are joined with "" before use, so a date string value becomes plain text.
		params.add( new BasicNameValuePair( "event_date", "" + DateUtils.getDateString( event.getEventDate())));
		params.add( new BasicNameValuePair( "expire_date", "" + DateUtils.getDateString( event.getExpireDate())));
		params.add( new BasicNameValuePair( "publish_date", "" + DateUtils.getDateString( event.getPublishDate())));
		params.add( new BasicNameValuePair( "event_time", event.getEventTime()));
		params.add( new BasicNameValuePair( "event_details", event.getEventDetails()));
		params.add( new BasicNameValuePair( "event_content", event.getContent()));
		params.add( new BasicNameValuePair( "event_source", event.getSource()));
		params.add( new BasicNameValuePair( "event_auto", event.getAuto()));
		params.add( new BasicNameValuePair( "event_private", event.getPrivate()));
		params.add( new BasicNameValuePair( "event_locked", event.getLocked()));
		params.add( new BasicNameValuePair( "event_active", event.getActive()));
		params.add( new BasicNameValuePair( "ticket_url", event.getTicketURL()));
		params.add( new BasicNameValuePair( "ticket_source", event.getTicketSource()));
		params.add( new BasicNameValuePair( "age_limit", event.getAgeLimit()));
		
		if( event.Timezone != null )
			params.add( new BasicNameValuePair( "event_timezone", event.Timezone ));
		
		if( event.Genre != null )
		{
			params.add( new BasicNameValuePair( "event_genre", "" + event.Genre.getID()));
			params.add( new BasicNameValuePair( "genre_name", "" + event.Genre.getValue()));
		}
		
		// The admission list is sent only when getAdmission() returns non-null. Its size is read
		// from event.Admissions, which must then be non-null.
		Admission admission = event.getAdmission();
		if( admission != null )
		{
			params.add( new BasicNameValuePair( "event_price", admission.getPriceInfo()));
			
			List<Admission> admissions = event.Admissions;
			// Numbered fields follow, one group per admission. Two admissions give admissions=2,
			// then admission0_info, admission0_desc, optional admission0_price and
			// admission0_charge, then the same for admission1.
			params.add( new BasicNameValuePair( "admissions", "" + admissions.size()));
			
			for( int i = 0; i < admissions.size(); i++ )
			{
				Admission admissionItem = admissions.get( i );
				params.add( new BasicNameValuePair( "admission" + i + "_info", admissionItem.getInfo()));
				params.add( new BasicNameValuePair( "admission" + i + "_desc", admissionItem.getDescription()));
				if( admissionItem.Price != null )
					params.add( new BasicNameValuePair( "admission" + i + "_price", admissionItem.Price.toString()));
				if( admissionItem.ServiceCharge != null )
					params.add( new BasicNameValuePair( "admission" + i + "_charge", admissionItem.ServiceCharge.toString()));
			}
		}
		
		// An EventID of 0 sends no event_id field.
		if( event.EventID != 0 )
			params.add( new BasicNameValuePair( "event_id", "" + event.EventID ));
		
		if( event.DJLineup != null )
			params.add( new BasicNameValuePair( "event_lineup", "" + event.getDJLineup()));
		
		Graphic flyer = event.Flyer;
		if( flyer != null )
			params.add( new BasicNameValuePair( "event_flyer_filename", flyer.getFilename()));
		
		Graphic thumbnail = event.Thumbnail;
		if( thumbnail != null )
			params.add( new BasicNameValuePair( "event_thumb_filename", thumbnail.getFilename()));
		
		// getPromoters() is joined with "" and sent as one field, whatever type it returns.
		params.add( new BasicNameValuePair( "promoter_list", "" + event.getPromoters()));
		
		params.add( new BasicNameValuePair( "AppVersion", Version.toString()));
		params.add( new BasicNameValuePair( "AppName", AppName ));
		params.add( new BasicNameValuePair( "UserAgent", UserAgent ));
		
		// Both modes are sent by their enum toString names, so renaming a constant changes what
		// the server receives.
		params.add( new BasicNameValuePair( "DupeDetection", dupeMode.toString()));
		params.add( new BasicNameValuePair( "CreateMode", createMode.toString()));
		
		return params;
	}
	
	/**
	 * GET form of a guest-list signup. The string starts with "&email=", so the URL reads
	 * "...?&email=...".
	 */
	private String buildAddGuestParams( Guest guest, Event event, Promoter promoter, GuestList guestList )
		throws UnsupportedEncodingException
	{
		StringBuffer params = new StringBuffer();
		
		params.append( "&email=" ).append( HTTPUtils.escapeURLParams( guest.getEmail()));
		params.append( "&password=" ).append( HTTPUtils.escapeURLParams( guest.getPassword()));
		params.append( "&code=" ).append( HTTPUtils.escapeURLParams( guest.getCode()));
		
		// Only one promoter_id is emitted: the guest list's when it has one, otherwise the
		// promoter argument's.
		boolean promoterIdSet = false;
		
		if( guestList != null )
		{
			// Only the exact empty string falls through to the promoter argument; any other
			// PromoterID value, null included, counts as set.
			if( !"".equals( guestList.PromoterID ))
			{
				params.append( "&promoter_id=" ).append( guestList.PromoterID );
				promoterIdSet = true;
			}
			
			params.append( "&list_type=" ).append( guestList.getListType());
		}
		
		// With no guest list, or one whose PromoterID is "", the promoter argument supplies the ID
		// if it is non-null.
		if( !promoterIdSet && promoter != null )
			params.append( "&promoter_id=" ).append( promoter.PromoterID );
		
		// Note the field name event_ID, with capitals, as opposed to event_id in the rank and
		// update requests.
		params.append( "&event_ID=" ).append( event.EventID );
		
		params.append( "&AppVersion=" ).append( HTTPUtils.escapeURLParams( Version.toString()));
		params.append( "&AppName=" ).append( HTTPUtils.escapeURLParams( AppName ));
		params.append( "&UserAgent=" ).append( HTTPUtils.escapeURLParams( UserAgent ));

		return params.toString();
	}
	
	/**
	 * POST twin of buildAddGuestParams, with the same promoter precedence and field names.
	 */
	private List<NameValuePair> getAddGuestPOST( Guest guest, Event event, Promoter promoter, GuestList guestList )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add( new BasicNameValuePair( "email", guest.getEmail()));
		params.add( new BasicNameValuePair( "password", guest.getPassword()));
		params.add( new BasicNameValuePair( "code", guest.getCode()));
		
		boolean promoterIdSet = false;
		
		if( guestList != null )
		{
			// Same rule as the GET builder: only "" lets the promoter argument's ID be used.
			if( !"".equals( guestList.PromoterID ))
			{
				params.add( new BasicNameValuePair( "promoter_id", guestList.PromoterID ));
				promoterIdSet = true;
			}
			
			params.add( new BasicNameValuePair( "list_type", guestList.getListType()));
		}
		
		if( !promoterIdSet && promoter != null )
			params.add( new BasicNameValuePair( "promoter_id", promoter.PromoterID + "" ));
		
		params.add( new BasicNameValuePair( "event_ID", event.EventID + "" ));
		
		params.add( new BasicNameValuePair( "AppVersion", Version.toString()));
		params.add( new BasicNameValuePair( "AppName", AppName ));
		params.add( new BasicNameValuePair( "UserAgent", UserAgent ));

		return params;
	}
	
	/**
	 * Builds the registration fields from the guest object as given. Null values are passed
	 * through to the form entity unchanged.
	 */
	private List<NameValuePair> getRegisterGuestPOST( Guest guest )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add( new BasicNameValuePair( "first_name", guest.getFirstName()));
		params.add( new BasicNameValuePair( "last_name", guest.getLastName()));
		params.add( new BasicNameValuePair( "email", guest.getEmail()));
		params.add( new BasicNameValuePair( "password", guest.getPassword()));
		params.add( new BasicNameValuePair( "verified", guest.getVerified()));
		params.add( new BasicNameValuePair( "notifications", guest.getNotifications()));
		params.add( new BasicNameValuePair( "code", guest.getCode()));
		
		params.add( new BasicNameValuePair( "AppVersion", Version.toString()));
		params.add( new BasicNameValuePair( "AppName", AppName ));
		params.add( new BasicNameValuePair( "UserAgent", UserAgent ));
		
		return params;
	}
	
	/**
	 * POST counterpart of updateGET, sharing its parsing, debug and skip logic. It reads from
	 * openURL's unbuffered POST stream, so the reply is parsed while the connection is still open.
	 */
	private RSSResults updatePOST( URL url, List<NameValuePair> params )
	throws ClientProtocolException, IOException, URISyntaxException, ParserConfigurationException, SAXException, ConnectionException
	{
		RSSResults results;
		if( !hasNetworkConnection())
			throw new ConnectionException( "This operation requires an active internet connection!" );
		else
		{
			try
			{
				// A non-null params list is what makes openURL send a POST rather than a GET.
				InputStream input = openURL( url, params );
				
				// The same SkipRSSResults and DebugRSSResults handling as updateGET, so changes
				// should be made in both places.
				if( !SkipRSSResults )
				{
					if( DebugRSSResults )
					{
						StringBuffer buffer = getResultStream( input );
						logDebug( "RSSResults", buffer.toString());
						results = new RSSResultParser().parseRSS( new ByteArrayInputStream( buffer.toString().getBytes( "UTF-8" )));
						if( results.isError())
							throw new ResponseException( results );
					}
					else
					{
						results = new RSSResultParser().parseRSS( input );
						if( results.isError())
							throw new ResponseException( results );
					}
				}
				else
				{
					if( DebugRSSResults )
						logDebug( "RSSResults", getResultStream( input ).toString());
					
					results = null;
				}
			}
			catch( SocketException ex )
			{
				throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
			catch( UnknownHostException ex )
			{
				throw new ConnectionException( "This operation requires an active internet connection!", ex );
			}
		}
		
		return results;
	}

	/**
	 * Decodes the whole stream as UTF-8 into a buffer, one character at a time, until read()
	 * returns -1. The stream is not closed here.
	 */
	private StringBuffer getResultStream( InputStream input )
	throws IOException
	{
		StringBuffer buffer = new StringBuffer();
		InputStreamReader bin = new InputStreamReader( new BufferedInputStream( input ), DEFAULT_ENCODING );
		
		int b;
		// read() returns a UTF-16 code unit from 0 to 65535, or -1 at the end, so the cast below
		// never loses data.
		while(( b = bin.read()) != -1 )
		{
			char c = (char)b;
			buffer.append( c + "" );
		}
		return buffer;
	}
	
	/**
	 * Registers the guest and copies values from the reply's data array back into the same Guest
	 * object, so the caller sees the new ID and codes on its own instance.
	 */
	@Override
	public RSSResults registerGuest( Guest guest )
	throws ConnectionException
	{
		try
		{
			RSSResults res = updatePOST( getRegisterGuestURL(), getRegisterGuestPOST( guest ));
			
			// A null result, which happens when SkipRSSResults is set, is treated as an empty
			// array, so no guest fields change.
			String [] data = res == null ? new String[0] : res.getDataArray();
			// For example, data {"42", "K9", "YES"} sets GuestID to 42, sets both Password and
			// GuestCode to "K9", and sets Verified to true. A non-numeric first element makes
			// parseInt throw, and the error is wrapped in ConnectionException.
			if( data.length > 0 )
				guest.GuestID = Integer.parseInt( data[0] );
			
			if( data.length > 1 )
				guest.Password = guest.GuestCode = data[1];
			
			// Any value other than the exact text "YES" sets Verified to false.
			if( data.length > 2 )
				guest.Verified = "YES".equals( data[2] );
			
			return res;
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to register " + guest + " with EventApp!", ex );
		}
	}

	/**
	 * Same GET/POST switch as the other updates, against the add-guest endpoint.
	 */
	@Override
	public RSSResults addGuest( Guest guest, Event event, Promoter promoter, GuestList guestList )
	throws ConnectionException
	{
		try
		{
			return !UsePOSTforUpdates
				? updateGET( getAddGuestURL( buildAddGuestParams( guest, event, promoter, guestList )))
				: updatePOST( getAddGuestURL( null ), getAddGuestPOST( guest, event, promoter, guestList ));
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to register " + guest + " for '" + event + "'!", ex );
		}
	}
	
	/**
	 * Returns the raw reply text from the guest-list mail endpoint; nothing is parsed.
	 */
	public String emailGuestlists(Date configDt) throws ConnectionException
	{
		try
		{
			return queryEmailGuestlists( configDt );
		}
		catch( ConnectionException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new ConnectionException( "Failed to email guestlists.", ex );
		}
	}
	
	/**
	 * A null query leaves the URL bare. The only caller always passes a string, possibly empty.
	 */
	private URL getEmailGuestlistsURL( String queryParams )
	throws MalformedURLException
	{
		URL url;
		
		if( queryParams == null )
			url = new URL( SiteURL + EmailGuestlistsURI );
		else
			url = new URL( SiteURL + EmailGuestlistsURI + "?" + queryParams );
		
		return url;
	}
	
	/**
	 * Adds query_date only when configDt is non-null; otherwise it returns "".
	 */
	private String getEmailGuestlistsParams( Date configDt )
	{
		StringBuffer params = new StringBuffer();
		if( configDt != null )
			params.append( "query_date=" + DateUtils.getDateString( configDt ));
		
		return params.toString();
	}	
	
	/**
	 * Unlike the other queries, it does not check hasNetworkConnection and uses no cache.
	 */
	private String queryEmailGuestlists( Date configDt )
	throws ClientProtocolException, IOException, URISyntaxException, ConnectionException
	{
		String json;
		String queryParams = getEmailGuestlistsParams( configDt );
		URL url = getEmailGuestlistsURL( queryParams );
			
		try
		{
			json = jsonUpdateGET(url);
		}
		catch( SocketException ex )
		{
			throw new ConnectionException( "This operation requires an active internet connection!", ex );
		}
		catch( UnknownHostException ex )
		{
			throw new ConnectionException( "This operation requires an active internet connection!", ex );
		}

		return json;
	}
	
	/**
	 * Sends a GET, buffers the whole reply and returns it decoded as UTF-8 text.
	 */
	private String jsonUpdateGET( URL url )
	throws ClientProtocolException, IOException, URISyntaxException, ConnectionException
	{
		try
		{
			HttpGet httpRequest = new HttpGet( url.toURI());
			
			// Built without HttpParams, so HttpTimeoutMillis is not applied and HttpClient's
			// default timeouts govern this request.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCredentialsProvider( this);
			HttpResponse response = httpclient.execute( httpRequest );
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity( entity );
			InputStream input = bufHttpEntity.getContent();
			
			return getResultStream( input ).toString();
		}
		catch( SocketException ex )
		{
			throw new ConnectionException( "This operation requires an active internet connection!", ex );
		}
		catch( UnknownHostException ex )
		{
			throw new ConnectionException( "This operation requires an active internet connection!", ex );
		}
	}
	
	/**
	 * Part of CredentialsProvider. Every later request from this instance is sent without
	 * credentials until setCredentials is called again.
	 */
	@Override
	public void clear()
	{
		credentials = null;
	}
	
	/**
	 * Ignores the requested scope and returns the one shared credentials object, or null after
	 * clear().
	 */
	@Override
	public Credentials getCredentials( AuthScope authscope )
	{
		return credentials;
	}
	
	/**
	 * The scope argument is not stored, so any later call replaces the credentials for all scopes.
	 */
	@Override
	public void setCredentials( AuthScope authscope, Credentials credentials )
	{
		this.credentials = credentials;
	}
}
