package com.calviria.sociomall.utils.parsers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import com.calviria.sociomall.R;

import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.domain.Bundle;
import com.calviria.sociomall.domain.Category;
import com.calviria.sociomall.domain.Comment;
import com.calviria.sociomall.domain.Country;
import com.calviria.sociomall.domain.PagedSearchResults;
import com.calviria.sociomall.domain.Price;
import com.calviria.sociomall.domain.PurchaseAction;
import com.calviria.sociomall.domain.State;
import com.calviria.sociomall.domain.TimeZone;
import com.calviria.sociomall.domain.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class parses the responses from the server expressed in different formats. Please make
 * sure that once you introduce a new parser it won't be confusing.
 *
 */
public class Parser 
{
	private static Parser instance;
	
	//JSON categories array
	private static final String CATEGORIES_ARRAY = "categories";
	private static final String CATEGORY_NAME = "name";
	
	//JSON bundles array
	private static final String BUNDLES_ARRAY = "bundles";
	private static final String BUNDLE_NAME = "name";
	private static final String BUNDLE_DESCRIPTION = "description";
	private static final String BUNDLE_LOGO = "logo";
	
	//JSON applications array
	private static final String PAGEABLE_METADATA = "pageableMetadata";
	private static final String ITEM_COUNT = "itemCount";
	
	private static final String APPLICATIONS_ARRAY = "applications";
	private static final String APPLICATION_ID = "@id";
	private static final String APP_ID = "id";
	private static final String APP_NAME = "name";
	private static final String APP_SDK_LEVEL = "sdkLevel";
	private static final String APP_PACKAGE_NAME = "packageName";
	private static final String APP_VERSION_CODE = "versionCode";
	private static final String APP_VERSION_NAME = "versionName";
	private static final String APP_IS_PAID = "paid";
	private static final String APP_IS_ADULT = "adult";
	private static final String APP_DEVICE_TYPE = "deviceType";
	private static final String APP_ICON_URL = "iconUrl";
	private static final String APP_DESCRIPTION = "description";
	private static final String APP_RATING = "ratting";
	private static final String APP_PERMISSIONS = "permissions";
	private static final String APP_SCREENSHOTS = "screenshotUrls";
	private static final String APP_COMMENTS = "comments";
	private static final String APP_CATEGORY_NAME = "category";
	private static final String APP_PUBLISHER_NAME = "publisherName";
	private static final String APP_RELEASE_ID = "releaseId";
	private static final String APP_RELEASE_DATE = "releaseDate";
	
	private static final String COMMENT_CONTENT = "comment";
	private static final String COMMENT_USERNAME = "username";
	
	//JSON Price object
	private static final String  PRICES_ARRAY = "prices";
	private static final String PRICE_CURRENCY = "currency";
	private static final String PRICE_AMMOUNT = "ammount";
	private static final String PRICE_DEFAULT = "default";

	//JSON books array
	private static final String BOOKS_ARRAY = "books";
	private static final String BOOK_ID = "id";
	private static final String BOOK_ISBN = "isbn";
	private static final String BOOK_TITLE = "name";
	private static final String BOOK_DESCRIPTION = "description";
	private static final String BOOK_PUBLISHER_NAME = "publisherName";
	private static final String BOOK_AUTHOR = "author";
	private static final String BOOK_RELEASE_YEAR = "releaseYear";
	private static final String BOOK_GENRE = "genre";
	private static final String BOOK_LANGUAGE = "language";
	private static final String BOOK_SCREENSHOTS = "screenshotUrls";
	private static final String BOOK_IS_PAID = "paid";
	private static final String BOOK_IS_ADULT = "adult";
	private static final String BOOK_RATING = "ratting";
	private static final String BOOK_ICON_URL = "iconUrl";

	//JSON user object
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String IS_APP_STORE_USER = "migratedAasUserFirstAccess";
	private static final String GENDER = "gender";
	private static final String USER_PHONE = "userPhone";
	private static final String ADDRESS = "address";
	private static final String CITY = "city";
	private static final String ZIP_CODE = "zipCode";
	private static final String EMAIL = "email";
	private static final String USER_PAGE = "userPage";
	private static final String DATE_OF_BIRTH = "dateOfBirth";
	private static final String USER_TIMEZONE = "timeZone";
	private static final String USER_COUNTRY = "country";
	
	//JSON timezone object
	private static final String TIMEZONES_ARRAY = "timezones";
	private static final String TIMEZONE_NAME = "@name";
	private static final String TIMEZONE_CODE = "@code";
	
	//JSON countries and states
	private static final String COUNTRIES_ARRAY = "countries";
	private static final String COUNTRY_NAME = "@name";
	private static final String COUNTRY_CODE = "@code";
	
	private static final String STATES_ARRAY = "states";
	private static final String STATE = "state";
	
	//json purchase object
	private static final String PURCHASE_REDIRECT_URL = "redirectURL";
	private static final String PURCHASE_STATUS = "status";
	private static final String PURCHASE_JSESSIONID = "jsessionid";
	
	/**
	 * Instances come only through getInstance; no parse method keeps state between calls, so all
	 * results depend only on the arguments.
	 */
	private Parser() {}
	
	/**
	 * Singleton implementation for this class
	 * @return - the instance of this class
	 */
	public static Parser getInstance()
	{
		if(instance == null)
		{
			synchronized(Parser.class)
			{
				instance = new Parser();
			}
		}
		
		return instance;
	}
	

	/**
	 * Parse the categories representation received from the server.
	 * @param jsonString - the JSON representation of the categories.
	 * @return - the categories from the JSON string formatted as a list.
	 * @throws JSONException - if the string is not a valid representation of the categories.
	 * @throws NullPointerException - if the string is null.
	 */
	public List<Category> parseCategories(String jsonString) throws JSONException
	{
		// The server sends either an array or a single object under "categories". Unlike the
		// application and book parsers, there is no has() check, so a missing key throws
		// JSONException instead of returning an empty list.
		List<Category> allCategories = new LinkedList<Category>();
		JSONObject json = new JSONObject(jsonString);
		
		//check if an array of categories received
		if(json.optJSONArray(CATEGORIES_ARRAY) != null)
		{
			//array is present
			JSONArray categories = json.getJSONArray(CATEGORIES_ARRAY);
			
			//iterate and parse
			for(int i=0;i<categories.length();i++)
			{
				Category category = new Category(categories.getJSONObject(i).getString(CATEGORY_NAME));
				allCategories.add(category);
			}
			
			return allCategories;
		}
		else
		{
			//only one category to parse for this case
			Category category = new Category(json.getJSONObject(CATEGORIES_ARRAY).getString(CATEGORY_NAME));
			allCategories.add(category);
			
			return allCategories;
		}
	}
	
	/**
	 * Parse the application bundles received from the server.
	 * @param jsonString - the JSON representation of the application bundles.
	 * @return - the bundles from the JSON string formatted as a list.
	 * @throws JSONException - if the string is not a valid representation of the application bundles.
	 * @throws NullPointerException - if the string is null.
	 */
	public List<Bundle> parseBundles(String jsonString) throws JSONException
	{
		List<Bundle> allBundles = new LinkedList<Bundle>();
		
		// The bundles key must always hold an array. A single object or a missing key throws
		// JSONException; there is no single-object fallback here.
		JSONArray bundles = new JSONObject(jsonString).getJSONArray(BUNDLES_ARRAY);
		
		//append each bundle to the list
		for(int i=0;i<bundles.length();i++)
		{
			JSONObject bundleObject = bundles.getJSONObject(i);
			
			Bundle bundle = new Bundle();
			bundle.setName(bundleObject.getString(BUNDLE_NAME));
			bundle.setDescription(bundleObject.getString(BUNDLE_DESCRIPTION));
			
			// The logo is optional, while name and description are required. A bundle without a
			// logo leaves the logo URL at whatever Bundle starts with.
			if(bundleObject.has(BUNDLE_LOGO))
			{
				bundle.setLogoURL(bundleObject.getString(BUNDLE_LOGO));
			}
			
			allBundles.add(bundle);
		}
		
		return allBundles;
	}
	
	/**
	 * Parse the applications search result.
	 * @param jsonString - the string representation of the search result.
	 * @return - the applications of the search result together with the total results count.
	 * @throws JSONException - if the string is not a valid representation of the applications.
	 */
	public PagedSearchResults<Application> parseApplicationsSearchResults(String jsonString)throws JSONException
	{
		// The string is parsed twice, once inside parseApplications and once for the count.
		// Applications are parsed first, so a missing "pageableMetadata" or "itemCount" still
		// throws after the list is built, and nothing is returned.
		PagedSearchResults<Application> pagedSearchResults = new PagedSearchResults<Application>();
		
		//add the results to the object
		pagedSearchResults.setSearchResults(parseApplications(jsonString));
		
		//set the results count
		pagedSearchResults.setSearchResultsCount(new JSONObject(jsonString).getJSONObject(PAGEABLE_METADATA).getLong(ITEM_COUNT));
		
		return pagedSearchResults;
	}
	
	/**
	 * Parse the books search result.
	 * @param context - the context used to determine the screen density.
	 * @param jsonString - the string representation of the search result.
	 * @return - the books of the search result together with the total results count.
	 * @throws JSONException - if the string is not a valid representation of the books.
	 */
	public PagedSearchResults<Book> parseBookSearchResults(Context context, String jsonString)throws JSONException
	{
		// Same layout as the application results. The context is needed because every book's
		// default cover URL depends on the screen density.
		PagedSearchResults<Book> pagedSearchResults = new PagedSearchResults<Book>();
		
		//add the results to the object
		pagedSearchResults.setSearchResults(parseBooks(context, jsonString));
		
		//set the results count
		pagedSearchResults.setSearchResultsCount(new JSONObject(jsonString).getJSONObject(PAGEABLE_METADATA).getLong(ITEM_COUNT));
		
		return pagedSearchResults;
	}
	
	/**
	 * Parse the applications representation received from the server.
	 * @param jsonString - the JSON representation of the applications.
	 * @return - the applications from the JSON string formatted as a list.
	 * @throws JSONException - if the string is not a valid representation of the applications.
	 * @throws NullPointerException - if the string is null.
	 */
	public List<Application> parseApplications(String jsonString) throws JSONException
	{
		// A missing "applications" key gives an empty list. A present key holds either an array of
		// objects or one object. Any invalid element throws and drops the whole list, not just
		// that entry.
		List<Application> allApplications = new LinkedList<Application>();
		JSONObject json = new JSONObject(jsonString);
		
		//check if items
		if(json.has(APPLICATIONS_ARRAY)){
			//check if an array of applications received
			if(json.optJSONArray(APPLICATIONS_ARRAY) != null)
			{
				//array is present
				JSONArray applications = json.getJSONArray(APPLICATIONS_ARRAY);

				//parse all objects
				int len = applications.length();
				for(int i=0;i<len;i++)
				{
					allApplications.add(parseApplication(applications.getJSONObject(i)));
				}

				return allApplications;
			}
			else
			{
				//only one application to parse for this case
				allApplications.add(parseApplication(json.getJSONObject(APPLICATIONS_ARRAY)));

				return allApplications;
			}
		}
		return allApplications;
	
	}
	
	/**
	 * Parse an application details representation received from the server.
	 * @param jsonString - the JSON representation of an application.
	 * @return - the application represented by the JSON object.
	 * @throws JSONException - if the string is not a valid representation of the application.
	 * @throws NullPointerException - if the string is null.
	 */
	public Application parseApplication(String jsonString) throws JSONException
	{
		return parseApplication(new JSONObject(jsonString));		
	}
	
	/**
	 * Parse an application details representation received from the server.
	 * @param applicationObject - the JSON representation of an application.
	 * @return - the application represented by the JSON object.
	 * @throws JSONException - if the object is not a valid representation of the application.
	 */
	private Application parseApplication(JSONObject applicationObject) throws JSONException
	{
		// Required keys are id, paid, adult, iconUrl, ratting and publisherName; a missing one
		// throws JSONException. Every other field is set only when present and otherwise keeps the
		// Application default.
		Application application = new Application();
		
		//set the application id
		application.setId(applicationObject.getLong(APP_ID));
		//set name
		if(applicationObject.has(APP_NAME)) {
			application.setName(applicationObject.getString(APP_NAME));
		}
		//set description
		if(applicationObject.has(APP_DESCRIPTION)){
			// Only carriage returns are removed, so Windows line endings become plain newlines,
			// e.g. "a\r\nb" becomes "a\nb".
			application.setDescription(applicationObject.getString(APP_DESCRIPTION).replace("\r", ""));
		}
		//set package name
		if(applicationObject.has(APP_PACKAGE_NAME)){
			application.setPackageName(applicationObject.getString(APP_PACKAGE_NAME));
		}
		//set the sdk level
		if(applicationObject.has(APP_SDK_LEVEL)){
			application.setSdkLevel(applicationObject.getInt(APP_SDK_LEVEL));
		}
		//set the app version code
		if(applicationObject.has(APP_VERSION_CODE)){
			application.setVersionCode(applicationObject.getString(APP_VERSION_CODE));
		}
		//set the version name
		if(applicationObject.has(APP_VERSION_NAME)){
			application.setVersionName(applicationObject.getString(APP_VERSION_NAME));
		}
		
		//set if paid
		application.setPaid(applicationObject.getInt(APP_IS_PAID)==1);
		
		//set if adult or not
		application.setAdult(applicationObject.getBoolean(APP_IS_ADULT));
		
		//set the device type
		if(applicationObject.has(APP_DEVICE_TYPE)){
			application.setDeviceType(applicationObject.getInt(APP_DEVICE_TYPE));
		}
		
		//set the application icon
		application.setIconURL(applicationObject.getString(APP_ICON_URL).trim());
		
		//set the application rating
		application.setRating(applicationObject.getDouble(APP_RATING)/2);
			
		//set the application permissions
		List<String> permissions = new ArrayList<String>();
		// Permissions come either as an array of strings or as one string. A missing key still
		// sets an empty list, never null.
		if(applicationObject.has(APP_PERMISSIONS))
		{
			//iterate through the permissions and add each of them
			if(applicationObject.optJSONArray(APP_PERMISSIONS) != null)
			{
				JSONArray permissionsJsonArray = applicationObject.getJSONArray(APP_PERMISSIONS);
	
				int len = permissionsJsonArray.length();
				for(int i=0; i < len;i++)
				{
					permissions.add(permissionsJsonArray.getString(i));
				}
			}
			else
			{
				permissions.add(applicationObject.getString(APP_PERMISSIONS));
			}
		}
		application.setPermissions(permissions);
		
		//set the screenshots of the application
		List<String> screenshotURLs = new ArrayList<String>();
		// Screenshot URLs follow the same array-or-single rule and are trimmed. A missing key
		// gives an empty list.
		if(applicationObject.has(APP_SCREENSHOTS))
		{
			//iterate through the screenshots and add each one to the URLs list
			if(applicationObject.optJSONArray(APP_SCREENSHOTS) != null)
			{
				JSONArray screenshotURLsJsonArray = applicationObject.getJSONArray(APP_SCREENSHOTS);
	
				int len = screenshotURLsJsonArray.length();
				for(int i=0;i<len;i++)
				{
					screenshotURLs.add(screenshotURLsJsonArray.getString(i).trim());
				}
			}
			else
			{
				screenshotURLs.add(applicationObject.getString(APP_SCREENSHOTS).trim());
			}
		}
		application.setScreenshotURLs(screenshotURLs);
	
		//set the comments
		List<Comment> comments = new ArrayList<Comment>();
		// Entries without a "comment" key are skipped rather than parsed, so they never throw for
		// a missing username. Each array element must still be an object.
		if(applicationObject.has(APP_COMMENTS))
		{
			//check if more than one comment
			if(applicationObject.optJSONArray(APP_COMMENTS) != null)
			{
				JSONArray commentsJsonArray = applicationObject.getJSONArray(APP_COMMENTS);
	
				for(int i=0;i<commentsJsonArray.length();i++)
				{
					if(commentsJsonArray.getJSONObject(i).has(COMMENT_CONTENT))
					{
						comments.add(parseComment(commentsJsonArray.getJSONObject(i)));
					}
				}
			}
			else
			{
				//check if actually received a comment
				if(applicationObject.getJSONObject(APP_COMMENTS).has(COMMENT_CONTENT))
				{
					comments.add(parseComment(applicationObject.getJSONObject(APP_COMMENTS)));
				}
			}
		}
		application.setComments(comments);
		
		//set the application category
		if(applicationObject.has(APP_CATEGORY_NAME)){
			// "category" is an object whose "name" holds the category name, not a plain string.
			application.setCategoryName(applicationObject.getJSONObject(APP_CATEGORY_NAME).getString(CATEGORY_NAME));
		}
		//set the publisher of the app
		application.setPublisherName(applicationObject.getString(APP_PUBLISHER_NAME));
		
		//set the release id
		if(applicationObject.has(APP_RELEASE_ID))
		{
			application.setReleaseID(applicationObject.getLong(APP_RELEASE_ID));
		}
		//set release date
		if(applicationObject.has(APP_RELEASE_DATE))
		{
			application.setReleaseDate(applicationObject.getLong(APP_RELEASE_DATE));
		}
		
		//set the applications prices
		if(applicationObject.has(PRICES_ARRAY))
		{
			// With several prices, the last entry flagged default wins and the last non-default
			// entry becomes the alternate price. Each entry must carry the "default" boolean.
			if(applicationObject.optJSONArray(PRICES_ARRAY) != null)
			{
				JSONArray pricesJsonArray = applicationObject.getJSONArray(PRICES_ARRAY);

				int len = pricesJsonArray.length();
				for(int i=0;i<len;i++)
				{
					if(pricesJsonArray.getJSONObject(i).getBoolean(PRICE_DEFAULT))
					{
						//set the default price
						application.setDefaultPrice(parsePrice(pricesJsonArray.getJSONObject(i)));
					}
					else
					{
						//set the alternate price
						application.setAlternatePrice(parsePrice(pricesJsonArray.getJSONObject(i)));
					}
				}
			}
			else
			{
				//only default price to parse in this case
				application.setDefaultPrice(parsePrice(applicationObject.getJSONObject(PRICES_ARRAY)));
			}
		}
		
		return application;
	}
	
	/**
	 * Parse a price representation received from the server.
	 * @param priceObject - the JSON representation of the price.
	 * @return - the price from the JSON object.
	 * @throws JSONException - if the object is not a valid representation of the price.
	 */
	private Price parsePrice(JSONObject priceObject) throws JSONException
	{
		// Both currency and ammount are required. The amount is read as a double, so a numeric
		// string is also accepted by getDouble.
		Price price = new Price();
		
		//set the currency
		price.setCurrency(priceObject.getString(PRICE_CURRENCY));
		//set the ammount
		price.setAmmount(priceObject.getDouble(PRICE_AMMOUNT));
		
		return price;
	}
	
	/**
	 * Parse a comment representation received from the server.
	 * @param commentObject - the JSON representation of the comment.
	 * @return - the comment from the JSON object.
	 * @throws JSONException - if the object is not a valid representation of the comment.
	 */
	private Comment parseComment(JSONObject commentObject) throws JSONException
	{
		// Both content and username are required here. Callers check for the content key first,
		// but a missing username still throws.
		Comment comment = new Comment();
		
		//set the content of the comment
		comment.setContent(commentObject.getString(COMMENT_CONTENT));
		//set the username of the commenter
		comment.setUsername(commentObject.getString(COMMENT_USERNAME));
		
		return comment;
	}

	/**
	 * Parse a books representation received from the server.
	 * @param context - the context used to determine the screen density.
	 * @param jsonString - the JSON representation of a books collection.
	 * @return - the books collection as a {@linkplain List} of {@linkplain Book}s.
	 * @throws JSONException
	 */
	public List<Book> parseBooks(Context context, String jsonString) throws JSONException
	{
		// Same rules as parseApplications: a missing "books" key gives an empty list, and one
		// invalid book drops the whole list.
		List<Book> books = new LinkedList<Book>();
		JSONObject json = new JSONObject(jsonString);
			
		//check if items
		if(json.has(BOOKS_ARRAY))
		{
			//check if an array of books received
			if(json.optJSONArray(BOOKS_ARRAY) != null)
			{
				//array is present
				JSONArray booksArray = json.getJSONArray(BOOKS_ARRAY);
					
				//parse all objects
				for(int i=0;i<booksArray.length();i++)
				{
					books.add(parseBook(context, booksArray.getJSONObject(i)));
				}
					
				return books;
			}
			else
			{
				//only one book to parse for this case
				books.add(parseBook(context, json.getJSONObject(BOOKS_ARRAY)));		
				
				return books;
			}
		}
		
		return books;
	}
	
	/**
	 * Parse a book representation received from the server.
	 * @param context - the context used to determine the screen density.
	 * @param jsonString - the JSON representation of a book.
	 * @return - the book as a {@linkplain Book} object.
	 * @throws JSONException
	 */
	public Book parseBook(Context context, String jsonString) throws JSONException 
	{
		return parseBook(context, new JSONObject(jsonString));
	}
	
	/**
	 * Parse a book representation received from the server.
	 * @param context - the context used to determine the screen density.
	 * @param bookObject - the JSON representation of a book.
	 * @return - the book as a {@linkplain Book} object.
	 * @throws JSONException
	 */
	private Book parseBook(Context context, JSONObject bookObject) throws JSONException
	{
		// Required keys are id, name, paid, adult, ratting, publisherName, author, isbn, language
		// and releaseYear. Only genre, description, screenshots and comments are optional.
		Book book = new Book();
		
		book.setId(bookObject.getLong(BOOK_ID));
		book.setTitle(bookObject.getString(BOOK_TITLE));
		
		//set if paid
		book.setPaid((bookObject.getInt(BOOK_IS_PAID)==1));
		
		//set if adult content
		book.setAdult(bookObject.getBoolean(BOOK_IS_ADULT));
		
		//set the rating
		book.setRating(bookObject.getDouble(BOOK_RATING)/2);
		
		//set the book publisher name
		book.setPublisherName(bookObject.getString(BOOK_PUBLISHER_NAME));
		
		//set the book Author
		book.setAuthor(bookObject.getString(BOOK_AUTHOR));
		
		book.setIsbn(bookObject.getString(BOOK_ISBN));
		
		book.setLanguage(bookObject.getString(BOOK_LANGUAGE));
		
		book.setReleaseYear(bookObject.getString(BOOK_RELEASE_YEAR));
		
		//set genre
		if(bookObject.has(BOOK_GENRE))
		{
			book.setGenre(bookObject.getString(BOOK_GENRE));
		}
		//set the description if one was received
		if(bookObject.has(BOOK_DESCRIPTION))
		{
			book.setDescription(bookObject.getString(BOOK_DESCRIPTION));
		}
		//set the default book cover
		book.setIconURL(generateDefaultBookCoverURL(context, book.getId(), determineScreenDensity(context)));
		
		//set the screenshots of the book
		List<String> screenshotURLs = new ArrayList<String>();
		if(bookObject.has(BOOK_SCREENSHOTS))
		{
			//iterate through the screenshots and add each one to the URLs list
			if(bookObject.optJSONArray(BOOK_SCREENSHOTS) != null)
			{
				JSONArray screenshotURLsJsonArray = bookObject.getJSONArray(BOOK_SCREENSHOTS);

				for(int i=0;i<screenshotURLsJsonArray.length();i++)
				{
					String screenshotURL = screenshotURLsJsonArray.getString(i).trim();
					screenshotURLs.add(screenshotURL);
					
					//use the screenshot as the thumbnail of the book
					book.setIconURL(screenshotURL.replace(".jpg", "_s.jpg"));
				}
			}
			else
			{
				String screenshotURL = bookObject.getString(BOOK_SCREENSHOTS).trim();
				screenshotURLs.add(screenshotURL);
				
				//set the thumbnail
				book.setIconURL(screenshotURL.replace(".jpg", "_s.jpg"));
			}
		}
		book.setScreenshotURLs(screenshotURLs);

		//set the comments
		List<Comment> comments = new ArrayList<Comment>();
		// Book comments use the same key and the same skip-if-no-content rule as application
		// comments.
		if(bookObject.has(APP_COMMENTS))
		{
			//check if more than one comment
			if(bookObject.optJSONArray(APP_COMMENTS) != null)
			{
				JSONArray commentsJsonArray = bookObject.getJSONArray(APP_COMMENTS);

				for(int i=0;i<commentsJsonArray.length();i++)
				{
					if(commentsJsonArray.getJSONObject(i).has(COMMENT_CONTENT))
					{
						comments.add(parseComment(commentsJsonArray.getJSONObject(i)));
					}
				}
			}
			else
			{
				//check if actually received a comment
				if(bookObject.getJSONObject(APP_COMMENTS).has(COMMENT_CONTENT))
				{
					comments.add(parseComment(bookObject.getJSONObject(APP_COMMENTS)));
				}
			}
		}
		book.setComments(comments);
		
		return book;
	}
	
	/**
	 * For example, id 42 on a high-density screen ends in "?id=42&s=medium". Low and medium
	 * density both map to "small", and every other density to "medium". The base comes from the
	 * string socio_mall_base_icon_url.
	 */
	private String generateDefaultBookCoverURL(Context context, long bookID, int screenDensity)
	{
		StringBuilder defaultBookIconUrl = new StringBuilder();
		
		//build the base cover URL
		defaultBookIconUrl.append(context.getString(R.string.socio_mall_base_icon_url))
			.append("?id=").append(Long.toString(bookID))
			.append("&s=");

		//append the screen density
		switch(screenDensity)
		{
			// The cases are the DisplayMetrics density constants, compared against densityDpi from
			// determineScreenDensity.
			case DisplayMetrics.DENSITY_LOW:
			{
				defaultBookIconUrl.append("small");
				break;
			}
			case DisplayMetrics.DENSITY_MEDIUM:
			{
				defaultBookIconUrl.append("small");
				break;
			}
			case DisplayMetrics.DENSITY_HIGH:
			default:
			{
				defaultBookIconUrl.append("medium");
				break;
			}
		}
		
		return defaultBookIconUrl.toString();		
	}
	
	private int determineScreenDensity(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// This needs a context that provides the window service. The reported value is the
		// display's densityDpi, not the scale factor.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		return metrics.densityDpi;		
	}
	
	/**
	 * Parse a countries representation received from the server.
	 * @param jsonString - the JSON representation of the countries. 
	 * @return - the countries from the JSON string formatted as a list.
	 * @throws JSONException - if the string is not a valid representation of the countries.
	 * @throws NullPointerException - if the string is null.
	 */
	public List<Country> parseCountries(String jsonString) throws JSONException
	{
		//use an intermediary set to avoid duplicates 
		Set<Country> countries = new HashSet<Country>();
		// A missing "countries" key gives an empty list. A present key must hold an array; a
		// single object throws here.
		JSONObject json = new JSONObject(jsonString);
		
		//check if items
		if(json.has(COUNTRIES_ARRAY)){

			JSONArray countriesArray = json.getJSONArray(COUNTRIES_ARRAY);
			
			for(int i=0;i<countriesArray.length();i++)
			{
				countries.add(parseCountry(countriesArray.getJSONObject(i)));
			}
		}
		
		// Duplicates are dropped only as far as Country's equals and hashCode define them. The
		// list follows HashSet iteration order, not the server's order.
		return new ArrayList<Country>(countries);
	}
	
	/**
	 * Parse a country representation received from the server.
	 * @param countryObject - the JSON representation of the country. 
	 * @return - the country from the JSON object, including its states.
	 * @throws JSONException - if the object is not a valid representation of the country.
	 */
	private Country parseCountry(JSONObject countryObject) throws JSONException
	{
		Country country = new Country();
		
		country.setName(countryObject.getString(COUNTRY_NAME));
		country.setCode(countryObject.getString(COUNTRY_CODE));
		
		List<State> states = new ArrayList<State>();
		// States follow the array-or-single-object rule. A country without states gets an empty
		// list, never null.
		if(countryObject.has(STATES_ARRAY))
		{
			if(countryObject.optJSONArray(STATES_ARRAY) != null)
			{
				//parse entire collection
				JSONArray statesJsonArray = countryObject.getJSONArray(STATES_ARRAY);

				for(int i=0;i<statesJsonArray.length();i++)
				{
					states.add(parseState(statesJsonArray.getJSONObject(i)));
				}
			}
			else
			{
				states.add(parseState(countryObject.getJSONObject(STATES_ARRAY)));
			}
		}
		country.setStates(states);
		
		return country;
	}
	
	/**
	 * Parse an user representation received from the server.
	 * @param jsonString - the JSON representation of an user.
	 * @return - the user represented by this JSON string.
	 * @throws JSONException - if the string is not a valid representation of the user.
	 * @throws DatatypeConfigurationException 
	 * @throws NullPointerException - if the string is null.
	 */
	public User parseUser(String jsonString) throws JSONException, DatatypeConfigurationException
	{
		// Every user field is optional. Absent keys leave the User defaults, so an empty JSON
		// object gives a blank User.
		User user = new User();
		
		JSONObject json = new JSONObject(jsonString);
		
		if(json.has(USER_COUNTRY))
		{
			String country = json.getString(USER_COUNTRY);
			
			user.setCountry(country);
		}
		
		if(json.has(IS_APP_STORE_USER))
		{
			// Boolean.parseBoolean yields true only for the text "true" in any case; anything
			// else, including "1", gives false.
			boolean isOldAppStoreUser = Boolean.parseBoolean(json.getString(IS_APP_STORE_USER));
			
			user.setOldAppStoreUser(isOldAppStoreUser);
		}
		
		if(json.has(GENDER))
		{
			String genderString = json.getString(GENDER);
			
			if(genderString != null)
			{
				// The raw text is passed to the Gender lookup as it stands; no trimming or case
				// change happens here.
				user.setGender(User.Gender.getGenderByType(genderString));
			}
		}
		
		if(json.has(USER_PHONE))
		{
			user.setUserMobileNumber(json.getString(USER_PHONE));
		}
		
		if(json.has(ADDRESS))
		{
			user.setAddress(json.getString(ADDRESS));
		}
		
		if(json.has(CITY))
		{
			user.setCity(json.getString(CITY));
		}
		
		if(json.has(ZIP_CODE))
		{
			user.setZipCode(json.getString(ZIP_CODE));
		}
		
		if(json.has(USER_PAGE))
		{
			user.setUserPage(json.getString(USER_PAGE));
		}
		
		if(json.has(DATE_OF_BIRTH))
		{
			String jsonDate = json.getString(DATE_OF_BIRTH);
			// The birth date is sent as epoch milliseconds, e.g. "0" gives 1970-01-01 UTC.
			// Non-numeric text throws NumberFormatException, not JSONException.
			user.setBirthDate(new Date(Long.parseLong(jsonDate)));
		}
		
		if(json.has(USER_TIMEZONE))
		{
			// Only the code is known for a user's time zone, so the name stays unset.
			TimeZone timeZone = new TimeZone();
			timeZone.setCode(json.getString(USER_TIMEZONE));
			
			user.setTimeZone(timeZone);
		}
		
		return user;
	}
	
	
	/**
	 * Parse a timezones representation received from the server.
	 * @param jsonString - the JSON representation of the timezones. 
	 * @return - the timezones from the JSON string formatted as a list.
	 * @throws JSONException - if the string is not a valid representation of the timezones.
	 * @throws NullPointerException - if the string is null.
	 */
	public List<TimeZone> parseTimeZones(String jsonString) throws JSONException
	{
		//use an intermediary set to avoid duplicates 
		Set<TimeZone> timeZones = new HashSet<TimeZone>();
		// The time zone list has the same rules as countries: a missing key gives an empty list,
		// the array is required, and the order is lost through the HashSet.
		JSONObject json = new JSONObject(jsonString);
		
		//check if items
		if(json.has(TIMEZONES_ARRAY)){

			JSONArray timeZoneArray = json.getJSONArray(TIMEZONES_ARRAY);
			
			for(int i=0;i<timeZoneArray.length();i++)
			{
				timeZones.add(parseTimeZone(timeZoneArray.getJSONObject(i)));
			}
		}
		
		return new ArrayList<TimeZone>(timeZones);
	}
	
	/**
	 * Parse a timezone representation received from the server.
	 * @param timeZoneObject - the JSON representation of a timezone.
	 * @return - the timezone represented by the JSON object.
	 * @throws JSONException - if the JSON object passed in is not a valid representation of a timezone.
	 */
	private TimeZone parseTimeZone(JSONObject timeZoneObject) throws JSONException
	{
		TimeZone timeZone = new TimeZone();
		
		timeZone.setName(timeZoneObject.getString(TIMEZONE_NAME));
		timeZone.setCode(timeZoneObject.getString(TIMEZONE_CODE));
		
		return timeZone;
	}
	
	/**
	 * Parse a state representation received from the server.
	 * @param stateObject - the JSON representation of a state.
	 * @return - the state represented by the JSON object.
	 * @throws JSONException - if the JSON object passed in is not a valid representation of a state.
	 */
	private State parseState(JSONObject stateObject) throws JSONException
	{
		State state = new State();
		
		// States are read with the same "@name" and "@code" keys as time zones and countries.
		state.setName(stateObject.getString(TIMEZONE_NAME));
		state.setCode(stateObject.getString(TIMEZONE_CODE));
		
		return state;
	}
	
	/**
	 * Parse the representation of a purchase action returned from the server.
	 * @param jsonString - a JSON representation of the purchase action.
	 * @return - a {@linkplain PurchaseAction} object representing the purchase action.
	 * @throws JSONException - if the string is not a valid representation of a purchase action.
	 * @throws NullPointerException - if the string passed in is null.
	 */
	public PurchaseAction parsePurchaseAction(String jsonString) throws JSONException
	{
		// Status is required. The redirect URL and the session id are set only when the server
		// sends them, so callers must handle them being unset.
		JSONObject purchaseObject = new JSONObject(jsonString);
		
		PurchaseAction purchaseAction = new PurchaseAction();
		
		purchaseAction.setStatus(purchaseObject.getString(PURCHASE_STATUS));
		
		if(purchaseObject.has(PURCHASE_REDIRECT_URL))
		{
			purchaseAction.setRedirectURL(purchaseObject.getString(PURCHASE_REDIRECT_URL));
		}
		
		if(purchaseObject.has(PURCHASE_JSESSIONID))
		{
			purchaseAction.setjSessionID(purchaseObject.getString(PURCHASE_JSESSIONID));
		}

		
		return purchaseAction;
	}

}
