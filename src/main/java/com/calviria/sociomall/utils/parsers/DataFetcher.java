/*
 * Wraps the store's HTTP API in one process-wide object. Most public methods build a POST to the
 * base URL resource plus an endpoint resource, send it through executeParameterizedRequest, and
 * hand the response text to the shared Parser to build domain objects. executeParameterizedRequest
 * adds the stored credentials, device id and device type ahead of any call-specific form fields
 * and sets a User-Agent. It turns a 403 or a network failure into an empty string and sends a
 * CREDENTIALS_ERROR broadcast. transportRequest makes the actual call on the shared client and
 * broadcasts SERVER_TIMEOUT_ERROR on network errors. Login, raw downloads and the flag check skip
 * this path and return raw results.
 */
package com.calviria.sociomall.utils.parsers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.domain.Bundle;
import com.calviria.sociomall.domain.Category;
import com.calviria.sociomall.domain.Country;
import com.calviria.sociomall.domain.PagedSearchResults;
import com.calviria.sociomall.domain.PurchaseAction;
import com.calviria.sociomall.domain.TimeZone;
import com.calviria.sociomall.domain.User;
import com.calviria.sociomall.utils.data.HttpClientFactory;
import com.calviria.sociomall.utils.data.PreferencesUtil;
import com.calviria.sociomall.utils.login.AuthenticationController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Obtain the object through getInstance. The private constructor means the HTTP client and parser
 * are created once per process and shared by every caller.
 */
public class DataFetcher
{
   /**
    * Broadcast action sent when a request comes back 403 or gets no response at all. Receivers
    * register for this exact action string to react to rejected credentials.
    */
   public static final String CREDENTIALS_ERROR = "com.calviria.sociomall.CREDENTIALS_ERROR";
   /**
    * Broadcast action sent by handleTimeout when transportRequest catches a timeout, a socket
    * error or an IllegalArgumentException.
    */
   public static final String SERVER_TIMEOUT_ERROR = "com.calviria.sociomall.SERVER_TIMEOUT";
   /**
    * Compared with the text transportRequest returns, which is the numeric status code as a string
    * for any non-200 response.
    */
   private static final String FORBIDDEN_ACCESS = "403";
   /**
    * Created lazily from the Context passed to the first executeParameterizedRequest call and then
    * reused for later calls. It is only read there to get the device type.
    */
   private PreferencesUtil prefs;
   
   private Parser parser;
   private HttpClient client;
   /**
    * volatile lets the double-checked locking in getInstance publish a fully constructed instance
    * to other threads.
    */
   private static volatile DataFetcher instance;
   
   /**
    * Sent as the c form field on paged searches and book listings, with the page index in the t
    * field.
    */
   private static final int PAGE_SIZE = 15;

   private DataFetcher()
   {
      // This client serves every request except getSocioMallFlag, so it must tolerate concurrent
      // use from several threads.
      client = HttpClientFactory.getInstance().produceThreadSafeClient();
      parser = Parser.getInstance();
   }

   public static DataFetcher getInstance()
   {
      // Checked once without the lock to keep later calls cheap, and again inside the lock, so two
      // threads racing on first use still create only one instance.
      if (instance == null)
      {
         synchronized (DataFetcher.class)
         {
            if (instance == null)
            {
               instance = new DataFetcher();
            }
         }
      }
      return instance;
   }

   private void handleTimeout(Context context)
   {
      context.sendBroadcast(new Intent(SERVER_TIMEOUT_ERROR));
   }
   
   /**
    * Sends the request unchanged on the shared client, with no credentials and no User-Agent
    * added. The caller owns the response and must consume its entity so the connection goes back
    * to the pool.
    */
   public HttpResponse executeDownloadRequest(HttpUriRequest request) throws ClientProtocolException, IOException
   {
      return client.execute(request);
   }
   
   /**
    * Posts the login form directly rather than through executeParameterizedRequest. No stored
    * credentials or dt field are added, no broadcasts are sent, and the raw response goes back for
    * the caller to read.
    */
   public HttpResponse authenticateUser(Context context, String username, String password) throws URISyntaxException, IOException, GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.socio_mall_login_checker_url))));
      
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      nameValuePairs.add(new BasicNameValuePair("u", username));
      nameValuePairs.add(new BasicNameValuePair("p", password));
      // getDeviceId returns null when no device id is available, so an empty d field is sent
      // instead of failing.
      String deviceId=((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      if (deviceId==null) {
    	  deviceId = "";
      }      
      nameValuePairs.add(new BasicNameValuePair("d", deviceId));
      // Fields are form-encoded as UTF-8, so a username such as a b is sent as u=a+b in the body.
      request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

      request.setHeader("User-Agent", getUserAgent(context));
      return client.execute(request);
   }

   /**
    * Lists top-level categories. The same resource with a parent name appended returns that
    * parent's subcategories.
    */
   public List<Category> getAllCategories(Context context) throws URISyntaxException, JSONException, GeneralSecurityException, IOException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_all_categories))));
      
      return parser.parseCategories(executeRequest(context, request));
      
   }

   public List<Category> getAllSubcategories(Context context, String parentName) throws URISyntaxException, JSONException, IOException, GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      // Only spaces are escaped, as %20. For example, parent Social Games becomes
      // .../Social%20Games. Other characters that are illegal in a URI make the URI constructor
      // throw URISyntaxException.
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_all_categories).concat("/").concat(parentName.replace(" ", "%20")))));
      
      return parser.parseCategories(executeRequest(context, request));
      
   }

   public List<Application> getAllApplicationsForCategory(Context context, String parentName, String categoryName)
         throws URISyntaxException, IOException, JSONException,  GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      // The path is categories/parent/category, and in both names only spaces are escaped.
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_all_categories).concat("/").concat(parentName.replace(" ", "%20")).concat(
                  "/").concat(categoryName.replace(" ", "%20")))));
      
      return parser.parseApplications(executeRequest(context, request));

   }

   public Application getApplicationDetails(Context context, long appID) throws URISyntaxException, JSONException, IOException,  GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      // The id is appended straight after the details resource, with no separator added here. For
      // example, id 42 gives base + resource + 42.
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_app_details).concat(Long.toString(appID)))));
      
      return parser.parseApplication(executeRequest(context, request));

   }

   public List<Bundle> getBundles(Context context) throws URISyntaxException, JSONException, IOException,  GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_all_bundles))));
      
      return parser.parseBundles(executeRequest(context, request));
   }

   public List<Application> getApplicationsForBundle(Context context, String bundleName) throws JSONException, IOException, URISyntaxException,  GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      // Same space-only escaping as the category paths, applied to the bundle name.
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_all_bundles).concat("/").concat(bundleName.replace(" ", "%20")))));
      
      return parser.parseApplications(executeRequest(context, request));

   }

   public PagedSearchResults<Application> getApplicationSearchResults(Context context, String searchCriteria, int searchPageNumber)
         throws URISyntaxException, JSONException, IOException,  GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_search_apps))));
      // Sends q, t and c in that order after the credential fields. The page number is passed as
      // given, with no offset computed here, and c is always PAGE_SIZE.
      return parser.parseApplicationsSearchResults(executeParameterizedRequest(context, request,  Arrays.asList((NameValuePair) new BasicNameValuePair("q", searchCriteria), (NameValuePair) new BasicNameValuePair("t", Integer.toString(searchPageNumber)), (NameValuePair) new BasicNameValuePair("c", Integer.toString(PAGE_SIZE)))));
   }

   public List<Application> getRecommendedApps(Context context, String installedApps) throws IOException,  GeneralSecurityException, URISyntaxException, JSONException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_recommended))));

      // installedApps goes out as a single form field, in whatever format the caller built it.
      return parser.parseApplications(executeParameterizedRequest(context, request,  Arrays.asList((NameValuePair) new BasicNameValuePair("installedApplications", installedApps))));
   }
   
   public List<Application> getMyApps(Context context) throws JSONException, IOException, GeneralSecurityException, URISyntaxException
   {
      HttpPost request = new HttpPost();
      // The body carries only the credential fields. With no stored credentials the POST body is
      // empty.
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_my_apps))));
      
      return parser.parseApplications(executeRequest(context, request));

   }
   
   public void postApplicationComment(Context context, long appID, String comment) throws URISyntaxException, IOException, GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_post_app_comment).concat(Long.toString(appID)))));
      
      // The response is discarded, so failures are reported only through the broadcasts sent by
      // executeParameterizedRequest and transportRequest.
      executeParameterizedRequest(context, request,  Arrays.asList((NameValuePair) new BasicNameValuePair("text", comment)));

   }
   
   public void voteForApplication(Context context, long appID, float rating) throws URISyntaxException, IOException, GeneralSecurityException 
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_vote_app).concat(Long.toString(appID)))));
      
      // The rating is doubled and truncated to an int. For example, 3.5 gives v=7, and 4.25 gives
      // 8.5, which is sent as 8.
      executeParameterizedRequest(context, request,  Arrays.asList((NameValuePair) new BasicNameValuePair("v", Integer.toString((int) (2 * rating)))));
   }
   
   public PurchaseAction purchaseApplication(Context context, long appID) throws URISyntaxException, IOException, GeneralSecurityException, JSONException
   {
      HttpPost request = new HttpPost();
      // The concatenation order differs from the other methods but gives the same URL: base +
      // resource + id.
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_payment)).concat(Long.toString(appID))));

      return parser.parsePurchaseAction(executeRequest(context, request));
   }
   
   public PagedSearchResults<Book> getBookSearchResults(Context context, String searchCriteria, int searchPageNumber)
         throws JSONException, IOException,  GeneralSecurityException, URISyntaxException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_search_books))));
      // The three book searches differ only in the endpoint resource. Each sends the same q, t and
      // c fields and uses the same parser method.
      return parser.parseBookSearchResults(context, executeParameterizedRequest(context, request, Arrays.asList((NameValuePair) new BasicNameValuePair("q", searchCriteria), (NameValuePair) new BasicNameValuePair("t", Integer.toString(searchPageNumber)),  (NameValuePair) new BasicNameValuePair("c", Integer.toString(PAGE_SIZE)))));
   }
   
   public PagedSearchResults<Book> getBookAuthorResults(Context context, String searchCriteria, int searchPageNumber)
         throws JSONException, IOException,  GeneralSecurityException, URISyntaxException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_search_authors))));
      return parser.parseBookSearchResults(context, executeParameterizedRequest(context, request, Arrays.asList((NameValuePair) new BasicNameValuePair("q", searchCriteria), (NameValuePair) new BasicNameValuePair("t", Integer.toString(searchPageNumber)),  (NameValuePair) new BasicNameValuePair("c", Integer.toString(PAGE_SIZE)))));
   }
   
   public PagedSearchResults<Book> getBookTitleResults(Context context, String searchCriteria, int searchPageNumber)
         throws JSONException, IOException,  GeneralSecurityException, URISyntaxException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_search_titles))));
      return parser.parseBookSearchResults(context, executeParameterizedRequest(context, request, Arrays.asList((NameValuePair) new BasicNameValuePair("q", searchCriteria), (NameValuePair) new BasicNameValuePair("t", Integer.toString(searchPageNumber)),  (NameValuePair) new BasicNameValuePair("c", Integer.toString(PAGE_SIZE)))));
   }
   
   public Book getBookDetails(Context context, long bookID) throws URISyntaxException, JSONException, IOException,  GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_book_details).concat(Long.toString(bookID)))));
      
      // Unlike the application parsers, parseBook also receives the context.
      return parser.parseBook(context, executeRequest(context, request));

   }

   public List<Book> getBooks(Context context, int pageNumber) throws JSONException, IOException,  GeneralSecurityException, URISyntaxException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_all_books))));
      
      // The server's page is filtered after parsing, so a page can hold fewer than PAGE_SIZE
      // books.
      return filterBooks(context, parser.parseBooks(context, executeParameterizedRequest(context, request, Arrays.asList((NameValuePair) new BasicNameValuePair("t", Integer.toString(pageNumber)),  (NameValuePair) new BasicNameValuePair("c", Integer.toString(PAGE_SIZE))))));

   }

   public List<Book> getFancyBooks(Context context) throws JSONException, IOException,  GeneralSecurityException, URISyntaxException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_fancy_books))));
      
      // This always asks for page 0, so the result holds at most one page of PAGE_SIZE books
      // before filtering.
      return filterBooks(context, parser.parseBooks(context,  executeParameterizedRequest(context, request, Arrays.asList((NameValuePair) new BasicNameValuePair("t", Integer.toString(0)),  (NameValuePair) new BasicNameValuePair("c", Integer.toString(PAGE_SIZE))))));

   }

   public void postBookComment(Context context, long bookID, String comment) throws URISyntaxException, IOException, GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_post_book_comment).concat(Long.toString(bookID)))));
      
      // As with application comments, the result is discarded, and failures surface only as
      // broadcasts or thrown exceptions.
      executeParameterizedRequest(context, request,  Arrays.asList((NameValuePair) new BasicNameValuePair("text", comment)));

   }
   
   public void voteForBook(Context context, long bookID, float rating) throws URISyntaxException, IOException, GeneralSecurityException 
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
            context.getString(R.string.rest_vote_book).concat(Long.toString(bookID)))));
      
      // The same doubling and truncation as voteForApplication, so a rating of 2.5 is sent as v=5.
      executeParameterizedRequest(context, request,  Arrays.asList((NameValuePair) new BasicNameValuePair("v", Integer.toString((int) (2 * rating)))));

   }
   
   /**
    * Sends the registration fields after any stored credential fields. A true result only means
    * the reply was neither an empty string nor a three-digit status code.
    */
   public boolean registerUser(Context context, String username, String password,String firstName,
			String lastName, String email,String birthday,String country,
			String state) throws URISyntaxException, IOException, GeneralSecurityException
     {
       HttpPost request = new HttpPost();
       request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
       				context.getString(R.string.rest_register_user))));
       
       // A 403 or network error arrives here as "", and any other non-200 status as its code;
       // the return statement below treats both as failure.
       String executeString = executeParameterizedRequest(context, request,  Arrays.asList(
			(NameValuePair) new BasicNameValuePair("username", username),
			(NameValuePair) new BasicNameValuePair("password", password),
			(NameValuePair) new BasicNameValuePair("firstName", firstName),
			(NameValuePair) new BasicNameValuePair("lastName", lastName),
			(NameValuePair) new BasicNameValuePair("email", email),
			(NameValuePair) new BasicNameValuePair("birthDay", birthday),
			(NameValuePair) new BasicNameValuePair("country", country),
			(NameValuePair) new BasicNameValuePair("state", state)));
       
			 // "" from a 403 or a network error, or the code of any other non-200 status such as
			 // "400", counts as failure. Any other body is reported as success.
			 return (!executeString.matches("\\d{3}")  &&  !executeString.equals(""));       

}
      /**
       * Posts all profile fields in one form after the credential fields. The result follows the
       * same rule as registerUser.
       */
      public boolean changeProfileSettings(Context context,String password,String timezone,
			String userPhone,String phone, String gender,String birthDay,
			String address,String country,String state,String zipcode,
			String city,String userpage) throws URISyntaxException, IOException, GeneralSecurityException
		 {
			 HttpPost request = new HttpPost();
		       request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(
		       				context.getString(R.string.rest_profile))));
		       
		       String executeString = executeParameterizedRequest(context, request,  Arrays.asList(
		    	(NameValuePair) new BasicNameValuePair("password", password),
		    	(NameValuePair) new BasicNameValuePair("timezone", timezone),
				(NameValuePair) new BasicNameValuePair("userPhone", userPhone),
				(NameValuePair) new BasicNameValuePair("phone", phone),
				(NameValuePair) new BasicNameValuePair("gender", gender),
				(NameValuePair) new BasicNameValuePair("birthDay", birthDay),
				(NameValuePair) new BasicNameValuePair("address", address),
				(NameValuePair) new BasicNameValuePair("country", country),
				(NameValuePair) new BasicNameValuePair("state", state),
				(NameValuePair) new BasicNameValuePair("zipcode", zipcode),
				(NameValuePair) new BasicNameValuePair("city", city),
				(NameValuePair) new BasicNameValuePair("userpage", userpage)
				));
		       
		       	 // As in registerUser, "" and a non-200 status code such as "400" or "500" make this
		       	 // return false.
		       	 return (!executeString.matches("\\d{3}")  &&  !executeString.equals(""));       
		       
			
		}

		
      public List<Country> getAllCountries(Context context) throws URISyntaxException, IOException, GeneralSecurityException, JSONException
      {
         HttpPost request = new HttpPost();
         request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_countries))));
        
         List<Country> allCountries = parser.parseCountries(executeRequest(context, request));
     	 // Sorts the parser's list in place. String.compareTo is case-sensitive, so a name
     	 // starting with Z sorts before one starting with a lowercase letter, and a null name
     	 // throws NullPointerException.
     	 Collections.sort(allCountries, new Comparator<Country>() {
    		   public int compare(Country country1, Country country2){
    		    return country1.getName().compareTo(country2.getName());
    		   }
    		  });
         return allCountries;	
         
      }
   
      public List<TimeZone> getTimeZones(Context context) throws URISyntaxException, IOException, GeneralSecurityException, JSONException
      {
         HttpPost request = new HttpPost();
         request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_timezone))));
         
         List<TimeZone> allTimeZone = parser.parseTimeZones(executeRequest(context, request));
         // Sorted by offset, highest first
     	 Collections.sort(allTimeZone, new Comparator<TimeZone>() {
    		   public int compare(TimeZone timeZone1, TimeZone timeZone2){
    		     // Each code must parse as a float, or the sort throws NumberFormatException. For
    		     // example, codes 5.5 and -3 parse and compare as numbers.
    		     return Float.compare(Float.parseFloat(timeZone2.getCode()), Float.parseFloat(timeZone1.getCode()));
    		   }
    		  });
        return allTimeZone;
         
      }
   
      
     public User getUser(Context context) throws URISyntaxException, JSONException, IOException, 
     GeneralSecurityException, DatatypeConfigurationException
     {
        HttpPost request = new HttpPost();
        request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_get_profile))));
        
      	// parseUser can throw DatatypeConfigurationException, which is why this method declares
      	// it.
      	User user = parser.parseUser(executeRequest(context, request));
        return user;	
        
     }
   
      
      
   /**
    * Equivalent to executeParameterizedRequest with no extra fields, so the body holds only the
    * credential fields, if any.
    */
   private String executeRequest(Context context, HttpPost request) throws IOException, GeneralSecurityException
   {
      return executeParameterizedRequest(context, request, null);
   }
   
   
   private String executeParameterizedRequest(Context context, HttpPost request, List<NameValuePair> parameters) throws IOException, GeneralSecurityException
   {
      // Initialised on first use because a Context is needed, and none is available in the private
      // constructor.
      if (prefs == null)
      {
         prefs = new PreferencesUtil(context);
      }
      // When no user is signed in this is null, and none of u, p, d or dt are sent.
      AuthenticationController.UserCredentials credentials = AuthenticationController.getUserCredentials(context);
      
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      if (credentials!=null){
    	  nameValuePairs.add(new BasicNameValuePair("u", credentials.username));
          nameValuePairs.add(new BasicNameValuePair("p", credentials.password));
          String deviceId=((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
          if (deviceId==null) {
        	  deviceId = "";
          }
          nameValuePairs.add(new BasicNameValuePair("d", deviceId));
          nameValuePairs.add(new BasicNameValuePair("dt", String.valueOf(prefs.getDeviceType())));      	  
      }

      
      // The caller's fields follow the credential fields, so the body order is u, p, d, dt and
      // then the call-specific fields.
      if (parameters != null)
      {
         nameValuePairs.addAll(parameters);
      }
      
      // The form becomes the POST body even when the list is empty.
      request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
      request.setHeader("User-Agent", getUserAgent(context));
      String responseString = transportRequest(context, request); 
      // Null means transportRequest hit a network error and has already broadcast a timeout, so in
      // that case both broadcasts go out. Either way the caller gets an empty string instead of
      // null, while any other status, such as 500, is returned as its text.
      if (responseString == null || responseString.equals(FORBIDDEN_ACCESS)) {
    	  notifyErrorCredentials(context);
    	  responseString = "";    	  
      }      
      return responseString;
   }
   private void notifyErrorCredentials(Context context) {
		Intent broadcastIntent = new Intent(CREDENTIALS_ERROR);
		context.sendBroadcast(broadcastIntent);
	}

   /**
    * Executes the request and returns the body on HTTP 200, the status code
    * otherwise, or null on a network error.
    */
   private String transportRequest(Context context, HttpPost request) throws IOException
   {
      // Stays null when one of the caught exceptions is thrown before it is assigned.
      String result = null;

      try
      {
         // ClientProtocolException and other IOExceptions not caught below propagate to the caller
         // of the public method.
         HttpResponse response = client.execute(request);
         if (response.getStatusLine().getStatusCode() == 200) {
        	 // The body is decoded with the platform default charset. readLine drops line
        	 // terminators, so the lines are joined into one string without newlines.
        	 BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        	 StringBuffer sb = new StringBuffer();
        		 String line = new String();
        		 while ((line = in.readLine()) != null) {
                  sb.append(line);
                  }
        	 in.close();
        	 result = sb.toString();     	 
         } else {
        	 result = Integer.toString(response.getStatusLine().getStatusCode());  
        	 // The error body is not read, but consuming it hands the connection back to the pool.
        	 EntityUtils.consume(response.getEntity());
         }
         
      }
      catch (InterruptedIOException ex)
      {
         // The stack trace is printed and a timeout broadcast is sent, and null is returned so
         // executeParameterizedRequest treats it as a failure.
         ex.printStackTrace();
         handleTimeout(context);
      }
      catch (SocketException ex)
      {
    	   ex.printStackTrace();
           handleTimeout(context);
      }
      
	  catch (IllegalArgumentException ex)
      {
         // IllegalArgumentException is handled like a network error and also broadcasts a timeout.
         ex.printStackTrace();
         handleTimeout(context);
      }
      
      return result;
   }

   private String getUserAgent(Context context)
   {
      // Builds a browser-style string such as Name/1.0 (Linux; U; Android release; en-US;
      // product). Unknown stands in for the version when the package lookup fails.
      StringBuffer buffer = new StringBuffer();

      buffer.append(context.getString(R.string.httpclient_app_name) + "/");
      try
      {
         PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         buffer.append(pi == null ? "Unknown" : pi.versionName);
      }
      catch (PackageManager.NameNotFoundException e)
      {
         buffer.append("Unknown");
      }
      buffer.append(" (Linux; U; Android ");
      buffer.append(android.os.Build.VERSION.RELEASE);
      buffer.append("; ");
      Locale locale = Locale.getDefault();
      // Language and country are joined with a hyphen. With no country set, the result ends in a
      // bare hyphen, such as en-.
      if (locale != null)
      {
         buffer.append(locale.getLanguage());
         buffer.append('-');
         buffer.append(locale.getCountry());
      }
      buffer.append("; ");
      // Build.PRODUCT is the product name rather than Build.MODEL.
      buffer.append(android.os.Build.PRODUCT);
      buffer.append(')');

      return buffer.toString();
   }

   /**
    * The single filtering step applied to book listings. It delegates to the adult-content filter.
    */
   private List<Book> filterBooks(Context context, List<Book> unfilteredBooks)
   {
      return filterBooksAdult(context, unfilteredBooks);
   }

   private List<Book> filterBooksAdult(Context context, List<Book> unfilteredBooks)
   {
      // isAdult is read from preferences on each call, so a changed setting applies to the next
      // listing fetched.
      PreferencesUtil preferencesUtil = new PreferencesUtil(context);
      // Removals go to this copy while the loop walks the original list, which avoids a
      // ConcurrentModificationException. When the preference is off, the copy is returned
      // untouched.
      List<Book> filteredBooks =  new ArrayList<Book>(unfilteredBooks);
      if (preferencesUtil.isAdult())
      {
    	 for (Book book: unfilteredBooks) {
    		    if (book.isAdult()==preferencesUtil.isAdult())
    		    	filteredBooks.remove(book);
    	 }
    	  
    	  return filteredBooks;
      }
      else
         return filteredBooks;
   }
   
   public List<Application> getAppForPackage(Context context, String packageName) throws URISyntaxException, JSONException, IOException, GeneralSecurityException
   {
      HttpPost request = new HttpPost();
      request.setURI(new URI(context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.rest_package))));
      
      // The package name is sent as the q field, and the reply is parsed as a list of
      // applications.
      return parser.parseApplications(executeParameterizedRequest(context, request, Arrays.asList((NameValuePair) new BasicNameValuePair("q", packageName))));
   }
   
   /**
    * Uses its own DefaultHttpClient as a GET rather than the shared client, with no credentials or
    * User-Agent. Its connection manager is shut down before returning.
    */
   public boolean getSocioMallFlag(Context context) throws ClientProtocolException, IOException {
  	 DefaultHttpClient httpClient = new DefaultHttpClient(); 
       String url = context.getString(R.string.socio_mall_andappstore_url).concat(context.getString(R.string.flag_sociomall)); 
       HttpGet httpget = new HttpGet(url); 
       HttpResponse response = httpClient.execute(httpget); 
       boolean flagSocioMall = false;
 		  // A missing response or any non-200 status yields false.
 		  if (response==null || response.getStatusLine().getStatusCode() != 200) {
	      	   flagSocioMall = false;
	         } else {
	      	   	InputStreamReader is = new InputStreamReader(response.getEntity().getContent()); 
	      	    char [] buffer = new char[100];
	            int charsRead = 0;
	             StringBuffer result = new StringBuffer(); 
	              while((charsRead = is.read(buffer))>0) {          
	            	    result.append(buffer);
	             }
	              String results = result.toString();
	              // new Boolean(String) is true only for text equal to true ignoring case, so any
	              // other content yields false.
	              flagSocioMall = new Boolean((results.trim())).booleanValue();
	         }
 		 httpClient.getConnectionManager().shutdown();  
         return flagSocioMall;

   }   
}
