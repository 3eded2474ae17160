/*
 * Shows a search screen that lists either applications or books fetched through DataFetcher,
 * loading further pages as the user scrolls. The intent extras choose the search type and an
 * optional package name. onCreate and onNewIntent both rebuild the layout, reset paging, read the
 * intent, wire the views and then start either a package-name search or a featured-books load.
 * Every user-started search (button, Enter, criteria change, autocomplete pick) goes through
 * performSearchActionHandler, which clears the list and asks for page zero. Async tasks fetch each
 * page off the UI thread and append it in onPostExecute. searchQuery is static, so it outlives an
 * instance and is searched again on resume.
 */
package com.calviria.sociomall.ui.activity.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.domain.PagedSearchResults;
import com.calviria.sociomall.providers.AutoCompleteProvider;
import com.calviria.sociomall.ui.activity.SocioMallFlurryAgent;
import com.calviria.sociomall.ui.activity.adapter.ApplicationListAdapter;
import com.calviria.sociomall.ui.activity.adapter.BookAdapter;
import com.calviria.sociomall.ui.activity.apps.AppDetailsActivity;
import com.calviria.sociomall.ui.activity.books.EbookDetailsActivity;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for the button, the Enter key, list scrolling and clicks, and
 * the book-criteria radio group.
 */
public class SearchActivity extends SocioMallFlurryAgent implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnKeyListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * SEARCH_TYPE must carry a SearchType value, since handleIntent casts the extra to that enum.
	 */
	public static class SearchActivityExtras {
		public static final String PACKAGE_NAME = "packageName";
		public static final String SEARCH_TYPE = "searchType";
	}
	
	/**
	 * Chooses the list adapter, the async task and the criteria controls: radio buttons or a
	 * spinner for books, autocomplete for applications.
	 */
	public static enum SearchType {
		APPLICATIONS, BOOKS;
	}
	
	/**
	 * The declaration order must match the spinner positions 0, 1 and 2, because setupSpinner
	 * selects by ordinal.
	 */
	public static enum BookSearchCriteria {
		GENERAL, TITLE, AUTHOR;
	}
	
	/**
	 * Marker result count for the featured-books list: onScroll never pages it, and
	 * refreshResultsText shows no count for it.
	 */
	private static final int FANCY_BOOKS_SPECIAL_PAGING_COUNT = -1;

	private static final int SEARCHING_DIALOG_ID = 0;
	private static final int ERROR_DIALOG_ID = 1;

	/**
	 * The cached progress dialog, built once by onCreateDialog; the search tasks dismiss it only
	 * once it exists.
	 */
	private Dialog dialog;

	/**
	 * Results and empty texts kept so they can be written back after onConfigurationChanged
	 * rebuilds the layout.
	 */
	private String savedResultsText;
	private String savedEmptyText;

	private SearchType searchType;
	/**
	 * When set, this takes priority over searchQuery as the text sent by application searches.
	 */
	private String packageName = null;

	/**
	 * Next page to request: it goes up in doInBackground, goes back down when a fetch fails, and
	 * is reset to 0 for each new search.
	 */
	private int currentPageNumber;
	private boolean loadingMore;
	/**
	 * The total match count reported by the last page; onScroll compares it with the loaded rows
	 * to decide whether more pages exist.
	 */
	private long lastSearchResultsCount;

	/**
	 * Forces performSearchActionHandler to search again even when the query text has not changed.
	 */
	private boolean bookSearchCriteriaChange;
	private BookSearchCriteria bookSearchCriteria;

	/**
	 * Static and public, so it survives recreation of the activity and is also written by
	 * AutoCompleteListAdapter's item click.
	 */
	public static String searchQuery;
	/**
	 * Mirrors the book rows loaded so far, so a rebuilt BookAdapter can start from them.
	 */
	private List<Book> bookSearchResults;

	private ListView resultsListView;

	private AutoCompleteTextView searchField;
	
	/**
	 * Held so that a user search can cancel the featured-books load.
	 */
	private SetFancyBooks setFancyBooksAsyncTask;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.search_layout);

		bootStrapDataStructures();
		
		// handleIntent must run before initView, which switches on searchType. initView must run
		// before populateInitialData, which reads the search field and the adapter.
		handleIntent(getIntent());
		
		initView();
		
		populateInitialData();

	}
	
	/**
	 * Returning false keeps the system search dialog from opening over this screen's own search
	 * field.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	private void bootStrapDataStructures() {
		// Recorded so that onResume can tell whether the configuration changed while the screen
		// was away.
		SearchTabActivity.lastConfiguration = getResources().getConfiguration();
		
		currentPageNumber = 0;
		loadingMore = false;

		bookSearchCriteria = BookSearchCriteria.GENERAL;

		bookSearchResults = new ArrayList<Book>();
	}

	private void populateInitialData() {
		// Application searches start only when a package name was passed; otherwise the list stays
		// empty until the user searches. Books always start with the featured list.
		if (packageName != null && searchType == SearchType.APPLICATIONS) {
			// On first open the field is "" and searchQuery is null, so they differ. The handler
			// then writes searchQuery back into the field and fetches page 0 by package name.
			performSearchActionHandler(true);
		} else if (searchType == SearchType.BOOKS) {
			setFancyBooksAsyncTask = new SetFancyBooks();
			setFancyBooksAsyncTask.execute();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Repeats the whole onCreate sequence using the newly delivered intent.
		setContentView(R.layout.search_layout);
		bootStrapDataStructures();
		handleIntent(intent);
		initView();
		populateInitialData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// When the configuration object is not the one last recorded, the book layout is inflated
		// and wired again. Application screens keep their views.
		if (getResources().getConfiguration() != SearchTabActivity.lastConfiguration) {
			if (searchType == SearchType.BOOKS) {
				setContentView(R.layout.search_layout);
				initView();
			}
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.results_text).setVisibility(View.GONE);
		} else {
			findViewById(R.id.results_text).setVisibility(View.VISIBLE);
		}

		// For example, a new instance with a static searchQuery of "chess" has an empty field.
		// Because the two differ, the field is set to "chess" and the search runs again. When the
		// field already matches, nothing is fetched.
		if (searchQuery != null && searchQuery.length() > 0) {
			performSearchActionHandler(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void  handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// With no extras, searchType stays unset, and the switch in initView depends on it.
			searchType = (SearchType) extras.get(SearchActivityExtras.SEARCH_TYPE);
			packageName = extras.getString(SearchActivityExtras.PACKAGE_NAME);
		} 
	}
	
	private void initView() {

		searchField = (AutoCompleteTextView) findViewById(R.id.searchField);
		findViewById(R.id.searchBtn).setOnClickListener(this);
		// Enter in the search field also starts a search, handled in onKey.
		findViewById(R.id.searchField).setOnKeyListener(this);

		TextView resultText = (TextView) findViewById(R.id.results_text);
		resultsListView = (ListView) findViewById(R.id.results_list);
		resultsListView.setOnScrollListener(this);
		resultsListView.setOnItemClickListener(this);
		// The empty view is shown whenever the adapter has no rows.
		resultsListView.setEmptyView(findViewById(R.id.empty_listview));

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			resultText.setVisibility(View.VISIBLE);
		else
			resultText.setVisibility(View.GONE);

		switch (searchType) {
		case APPLICATIONS: // EBooks use a different adapter
			initAutocomplete();
			// Applications get a fresh empty adapter, so a rebuilt application view does not keep
			// earlier rows.
			resultsListView.setAdapter(new ApplicationListAdapter(getApplicationContext(), ApplicationListAdapter.AdapterAction.SEARCH, new ArrayList<Application>()));
			break;

		case BOOKS:
			// The new adapter starts from a copy of bookSearchResults, so a rebuilt view keeps the
			// books already loaded while later pages are added to the list and the adapter once each.
			resultsListView.setAdapter(new BookAdapter(getApplicationContext(), new ArrayList<Book>(bookSearchResults)));
			
			// Criteria controls depend on orientation: radio buttons in portrait, a spinner in
			// landscape.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				setRadioButtons();
			else
				setupSpinner();
			break;
		}
	}

	private void setupSpinner() {
		// Hides the portrait radio group, which shares the same layout, before showing the
		// spinner.
		findViewById(R.id.book_search_options_layout).setVisibility(View.GONE);
		List<String> spinnerCriteria = new ArrayList<String>();
		spinnerCriteria.add(getString(R.string.general));
		spinnerCriteria.add(getString(R.string.title));
		spinnerCriteria.add(getString(R.string.author));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, spinnerCriteria);
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		Spinner bookSearchOptionsSpinner = (Spinner) findViewById(R.id.criteriaSpinner);
		bookSearchOptionsSpinner.setVisibility(View.VISIBLE);
		bookSearchOptionsSpinner.setAdapter( adapter );
		bookSearchOptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is GENERAL, 1 is TITLE and 2 is AUTHOR. Any other position falls back
				// to GENERAL.
				bookSearchCriteriaChange = true;
				switch (pos) {
				case 0:
					bookSearchCriteria = BookSearchCriteria.GENERAL;
					break;
				case 1:
					bookSearchCriteria = BookSearchCriteria.TITLE;
					break;
				case 2:
					bookSearchCriteria = BookSearchCriteria.AUTHOR;
					break;
				default:
					bookSearchCriteria = BookSearchCriteria.GENERAL;
					break;
				}
				// The criteria are applied at once only when there is a query to search again.
				if (searchQuery != null && searchQuery != "")
					performSearchActionHandler(false);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Restores the spinner to the current criteria after the layout is rebuilt.
		bookSearchOptionsSpinner.setSelection(bookSearchCriteria.ordinal());
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes any open suggestion list before the layout it belongs to is replaced.
		if (searchField != null) searchField.dismissDropDown();

		if (searchType == SearchType.BOOKS) {
			// Only the book screen is rebuilt. Its adapter is refilled from bookSearchResults and
			// the saved texts are restored afterwards.
			setContentView(R.layout.search_layout);
			initView();

			((AutoCompleteTextView) findViewById(R.id.searchField)).setText(searchQuery);
			// Before any search the featured books stay; there is no query to search again.
			if (searchQuery != null)
				performSearchActionHandler(false);
			((TextView) findViewById(R.id.results_text)).setText(savedResultsText);
			((TextView) findViewById(R.id.empty_listview)).setText(savedEmptyText);
		}

		// The results line is hidden in landscape and shown in portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			findViewById(R.id.results_text).setVisibility(View.GONE);
		else
			findViewById(R.id.results_text).setVisibility(View.VISIBLE);
			
		// Recording the new configuration keeps onResume from rebuilding the layout a second time.
		SearchTabActivity.lastConfiguration = newConfig;
	}

	private void setRadioButtons() {
		// Restores the checked button to match bookSearchCriteria after a layout rebuild.
		RadioGroup bookSearchOptionsRadioGroup = (RadioGroup) findViewById(R.id.book_search_options_layout);
		bookSearchOptionsRadioGroup.setVisibility(View.VISIBLE);
		bookSearchOptionsRadioGroup.setOnCheckedChangeListener(this);

		switch (bookSearchCriteria) {
		case GENERAL:
			((RadioButton) findViewById(R.id.general_chk)).setChecked(true);
			break;
		case TITLE:
			((RadioButton) findViewById(R.id.titles_chk)).setChecked(true);
			break;
		case AUTHOR:
			((RadioButton) findViewById(R.id.authors_chk)).setChecked(true);
			break;
		default:
			((RadioButton) findViewById(R.id.general_chk)).setChecked(true);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog; 

		switch (id) { 
		case SEARCHING_DIALOG_ID: 
			// The progress dialog is created only once and reused by every search.
			if (this.dialog == null)
				this.dialog = new SocioMallProgressDialog(this, getString(R.string.searching));

			dialog = this.dialog;
			break; 
		case ERROR_DIALOG_ID: 
			// The connectivity error dialog is built on request and has a single OK button that
			// closes it.
			dialog = new AlertDialog.Builder(this) 
			.setIcon(android.R.drawable.ic_dialog_alert) 
			.setTitle(R.string.error) 
			.setMessage(R.string.connectivity_error) 
			.setPositiveButton(R.string.ok, null) 
			.create(); 
			break; 
		default: 
			dialog = super.onCreateDialog(id); 
			break; 
		} 
		return dialog; 
	} 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchBtn:
			performSearchActionHandler(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Book rows carry a Book and application rows carry an Application, each under its own
		// view tag key.
		if (searchType == SearchType.BOOKS) {
			// Book rows carry their Book under books_tag_key, as BookAdapter's own click opens it.
			Intent bookDetailsIntent = new Intent(getApplicationContext(), EbookDetailsActivity.class);
			bookDetailsIntent.putExtra("book", (Book) view.getTag(R.id.books_tag_key));
			startActivity(bookDetailsIntent);
			return;
		}
		Intent appDetailsIntent = new Intent(getApplicationContext(), AppDetailsActivity.class);
		appDetailsIntent.putExtra("application", (Application) view.getTag(R.id.application_tag_key));
		startActivity(appDetailsIntent);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Example: first visible row 15 with 5 visible and 20 total reaches the end. With a last
		// count of 45, 45 > 20, so the next page loads. With a count of 20 or the -1 marker,
		// nothing loads.
		boolean search = (firstVisibleItem + visibleItemCount >= totalItemCount) &&
				(totalItemCount != 0) && (lastSearchResultsCount != FANCY_BOOKS_SPECIAL_PAGING_COUNT && lastSearchResultsCount > totalItemCount);

		// loadingMore prevents each scroll event from starting another request while one is in
		// flight. It is cleared when the request ends in onPostExecute.
		if (search && !loadingMore) {
			loadingMore = true;
			performSearch();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Reacting only to ACTION_DOWN gives one search per key press, and returning true consumes
		// the Enter key.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			performSearchActionHandler(false);
			return true;
		}
		return false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Set before the criteria are changed so the following handler call searches even with the
		// same query.
		bookSearchCriteriaChange = true;
		switch (checkedId) {
		case R.id.general_chk:
			bookSearchCriteria = BookSearchCriteria.GENERAL;
			break;
		case R.id.titles_chk:
			bookSearchCriteria = BookSearchCriteria.TITLE;
			break;
		case R.id.authors_chk:
			bookSearchCriteria = BookSearchCriteria.AUTHOR;
			break;
		default:
			bookSearchCriteria = BookSearchCriteria.GENERAL;
			break;
		}

		if (searchQuery != null && searchQuery != "")
			performSearchActionHandler(false);
	}

	//************************************ SUPPORT METHODS *************************************************//
	/*
	 * This method controls the logic flow in the case of a user submitting a search
	 */
	private void performSearchActionHandler(boolean historySearch) {
		// Cancelling the featured-books task keeps it from running onPostExecute and appending
		// featured books to a fresh search list.
		if (setFancyBooksAsyncTask != null)
			setFancyBooksAsyncTask.cancel(true);
		
		String newSearchQuery = ((AutoCompleteTextView) findViewById(R.id.searchField)).getText().toString();
		if (!newSearchQuery.equals(searchQuery) || bookSearchCriteriaChange) {
			if (!historySearch && !newSearchQuery.equals("")) {
				searchQuery = newSearchQuery;
			} else {
				((AutoCompleteTextView) findViewById(R.id.searchField)).setText(searchQuery);
			}

			bookSearchCriteriaChange = false;

			// The mirror list and the adapter are cleared together so that a later layout rebuild
			// shows only the new search's rows.
			bookSearchResults.clear();
			((ArrayAdapter<?>) resultsListView.getAdapter()).clear();
			((TextView) findViewById(R.id.empty_listview)).setText("");
			((TextView) findViewById(R.id.results_text)).setText("");
			// Starts the new search from page 0.
			currentPageNumber = 0;
			performSearch();
		}
	}
	
	/*
	 * Starts the async search task that matches the type of list being searched.
	 */
	private void performSearch() {
		switch (searchType) {
		case APPLICATIONS:
			// Logs one analytics event for each page requested, including pages loaded by
			// scrolling.
			FlurryAgent.onEvent("Application Searched");
			//Start the async task searching for an application
			(new PerformAppSearchAsyncTask()).execute();
			break;
		case BOOKS:
			FlurryAgent.onEvent("Book Searched");
			//Start the async task searching for a book
			(new PerformBookSearchAsyncTask()).execute();
			break;
		default:
			break;
		}
	}
	
	/*
	 * Adds the returned results to the list adapter and refreshes the results text.
	 */
	private void refreshResultsList(final PagedSearchResults<?> pagedSearchResults) {
		@SuppressWarnings("unchecked")
		ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) resultsListView.getAdapter();
		for (Object result : pagedSearchResults.getSearchResults()) {
			adapter.add(result);
		}
		adapter.notifyDataSetChanged();

		refreshResultsText(pagedSearchResults);

		lastSearchResultsCount = pagedSearchResults.getSearchResultsCount();
	}
	
	/*
	 * Helper method to refresh the result text on the top of the listView
	 */
	private void refreshResultsText(final PagedSearchResults<?> pagedSearchResults) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			findViewById(R.id.results_text).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.results_text).setVisibility(View.GONE);

		String resultsText = "";

		// An empty adapter shows a "did not match" message naming the package name if one is set,
		// otherwise the query, if any (the featured books come from no query).
		if (resultsListView.getAdapter().isEmpty()) {
			((TextView) findViewById(R.id.empty_listview)).setText(getString(R.string.your_search).concat(" '")
					.concat(packageName != null ? packageName : searchQuery != null ? searchQuery : "").concat("' ")
					.concat(searchType == SearchType.APPLICATIONS ?
							getString(R.string.did_not_match_any_app) :
								getString(R.string.did_not_match_any_ebook)));
		} 
		else if (pagedSearchResults.getSearchResultsCount() == FANCY_BOOKS_SPECIAL_PAGING_COUNT) {
			// results without a count (fancy books) show no results text
		} 
		else {
			String resultTextQueryString = "";
			if (searchQuery != null) {
				resultTextQueryString = searchQuery;
			} else if (packageName != null) {
				resultTextQueryString = packageName;
			}
			resultsText = Long.toString(pagedSearchResults.getSearchResultsCount())
					.concat(" ").concat(getString(R.string.results_for))
					.concat(" ").concat("'").concat(resultTextQueryString).concat("'");
		}

		((TextView) findViewById(R.id.results_text)).setText(resultsText);

		// Kept so that onConfigurationChanged can put these texts back after rebuilding the views.
		savedResultsText = resultsText;
		savedEmptyText = ((TextView) findViewById(R.id.empty_listview)).getText().toString();
	}

	/*
	 * Initializes a cursor adapter to populate values in the autocomplete textview
	 */
	private void initAutocomplete() {
		ContentResolver content = getContentResolver();
		//Get the list of autocomplete items from the autoCompleteprovider
		Cursor cursor = content.query(
				AutoCompleteProvider.CONTENT_URI, AutoCompleteProvider.RESULT_COLS,
				null, null, "name ASC");

		//Populate the autocomplete adapter with a mapping of autocomplete provider definition fields
		AutoCompleteListAdapter adapter = new AutoCompleteListAdapter(this, cursor);

		AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.searchField);
		autoCompleteTextView.setAdapter(adapter);
	}

	//************************************ EOF SUPPORT METHODS ***************************************************************//   

	//************************************ ASYNC CLASSES *******************************************************************//
	/*
	 * This AsyncTask searches applications in the background by package name or by the searchQuery stored as a member variable,
	 * one page at a time.
	 */
	private class PerformAppSearchAsyncTask extends AsyncTask<Void, Void, PagedSearchResults<Application>> {
		private String errorMessage = null;

		@Override
		protected void onPreExecute() {
			showDialog(SEARCHING_DIALOG_ID); 
		}

		@Override
		protected PagedSearchResults<Application> doInBackground(Void... arg0) {
			PagedSearchResults<Application> pagedSearchResults = null;
			try {
				// The page is read first and then the counter goes up. For example, page 0 is
				// fetched and the counter becomes 1.
				pagedSearchResults = DataFetcher.getInstance().getApplicationSearchResults(getApplicationContext(),
						(packageName == null ? searchQuery : packageName), currentPageNumber++);
			} catch (Exception e) {
				errorMessage = e.getMessage();
			}
			return pagedSearchResults;
		}

		@Override
		protected void onPostExecute(PagedSearchResults<Application> pagedSearchResults) {
			// dismissDialog throws when the dialog was never shown, so the error is ignored.
			if (dialog != null) {
				try { dismissDialog(SEARCHING_DIALOG_ID); } catch (Exception e) {}
			}
			// A null page means the fetch threw; the error dialog is shown and paging is unlocked.
			if (pagedSearchResults == null) {
				showDialog(ERROR_DIALOG_ID);
				// The failed page was counted in doInBackground; the next scroll asks for it again.
				currentPageNumber--;
				loadingMore = false;
			} else {
				refreshResultsList(pagedSearchResults);

				loadingMore = false;
			}
		}
	}

	/**
	 * Loads the featured books shown before any query. They get the marker count, so they are
	 * never paged and show no results text.
	 */
	private class SetFancyBooks extends AsyncTask<Void, Void, List<Book>> {

		@Override
		protected List<Book> doInBackground(Void... arg0) {
			List<Book> books = null;
			try {
				// When the fetch fails, null comes back and the list stays empty. No error dialog
				// is shown.
				books = DataFetcher.getInstance().getFancyBooks(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return books;
		}

		@Override
		protected void onPostExecute(List<Book> books) {
			if (books != null) {
				// Added to the mirror too, so a rebuilt BookAdapter keeps showing the featured
				// books.
				bookSearchResults.addAll(books);
				PagedSearchResults<Book> pagedSearchResults = new PagedSearchResults<Book>();
				pagedSearchResults.setSearchResults(books);
				pagedSearchResults.setSearchResultsCount(FANCY_BOOKS_SPECIAL_PAGING_COUNT);
				refreshResultsList(pagedSearchResults);
			}

		}
	}


	/**
	 * Same paging and error handling as the application task, but the fetch method depends on
	 * bookSearchCriteria.
	 */
	private class PerformBookSearchAsyncTask extends AsyncTask<Void, Void, PagedSearchResults<Book>>  {
		private String errorMessage = null;

		@Override
		protected void onPreExecute() {
			showDialog(SEARCHING_DIALOG_ID);
		}

		@Override
		protected PagedSearchResults<Book> doInBackground(Void... arg0) {
			PagedSearchResults<Book> pagedSearchResults = null;
			try {
				switch (bookSearchCriteria) {
				case GENERAL:
					pagedSearchResults = DataFetcher.getInstance().getBookSearchResults(getApplicationContext(), searchQuery, currentPageNumber++);
					break;
				case TITLE:
					pagedSearchResults = DataFetcher.getInstance().getBookTitleResults(getApplicationContext(), searchQuery, currentPageNumber++);
					break;
				case AUTHOR:
					pagedSearchResults = DataFetcher.getInstance().getBookAuthorResults(getApplicationContext(), searchQuery, currentPageNumber++);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				errorMessage = e.getMessage();
			}

			return pagedSearchResults;
		}

		@Override
		protected void onPostExecute(PagedSearchResults<Book> pagedSearchResults) {
			if (dialog != null) {
				try { dismissDialog(SEARCHING_DIALOG_ID); } catch (Exception e) {}
			}

			if (pagedSearchResults == null) {
				try { showDialog(ERROR_DIALOG_ID); } catch (Exception e) {}
				currentPageNumber--;
				loadingMore = false;
			} else {
				// The page goes into the mirror list as well as the adapter, keeping the two in
				// step for a later rebuild.
				bookSearchResults.addAll(pagedSearchResults.getSearchResults());
				refreshResultsList(pagedSearchResults);
				loadingMore = false;
			}
		}
	}
	//************************************ EOF ASYNC CLASSES ****************************************************************//   

	//*************************************** HELPER CLASSES AND METHODS ****************************************************//	 
	public class AutoCompleteListAdapter extends CursorAdapter implements Filterable {
		
		private ContentResolver mContent;

		public AutoCompleteListAdapter(Context context, Cursor c) {
			super(context, c);
			mContent = context.getContentResolver();
		}

		@Override
		public View newView(final Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			TextView appName = (TextView) inflater.inflate(
					R.layout.autocomplete_list_item, parent, false);
			String name = cursor.getString(1);
			appName.setText(name);
			appName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView tv = (TextView)v;
					// searchQuery is set before the handler runs with historySearch true. The
					// field then gets the full name and the search runs, unless the field already
					// held that exact text.
					searchQuery = tv.getText().toString();
					performSearchActionHandler(true);
				}				
			});
			return appName;
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			final TextView appName = (TextView) view;
			appName.setText(cursor.getString(1));
		}

		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(1);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if (getFilterQueryProvider() != null) {
				return getFilterQueryProvider().runQuery(constraint);
			}

			StringBuilder buffer = null;
			String[] args = null;
			if (constraint != null) {
				buffer = new StringBuilder();
				buffer.append("UPPER(");
				buffer.append("name");
				buffer.append(") GLOB ?");
				args = new String[] { constraint.toString().toUpperCase() + "*" };
			}
			return mContent.query(AutoCompleteProvider.CONTENT_URI,
					AutoCompleteProvider.RESULT_COLS,
					buffer == null ? null : buffer.toString(), args,
							"name ASC");
		}
	}

}
