/*
 * Shows books by title in a list that loads further pages as the user scrolls to its end. Each
 * DataFetcherAsyncTask fetches page currentPageNumber and advances the counter when the fetch does
 * not throw. The first non-null result creates the BookAdapter and sets initialLoad, and later
 * results are appended to it. onScroll starts a new task only after that first page and only while
 * no load is in flight, tracked by loadingMore. Tapping a row opens EbookDetailsActivity with the
 * Book stored in the row's tag.
 */
package com.calviria.sociomall.ui.activity.books;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.ui.activity.SocioMallMenuActivity;
import com.calviria.sociomall.ui.activity.adapter.BookAdapter;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.util.List;

public class BrowseBooksActivity extends SocioMallMenuActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    private static final int PROGRESS_DIALOG = 1;
    private DataFetcher dataFetcher;
    private int currentPageNumber;
    private BookAdapter bookAdapter;
    private boolean loadingMore;
    private boolean initialLoad;

    private AdapterView.OnItemClickListener bookClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(android.widget.AdapterView<?> parent, View row, int position, long id) {
            Intent bookDetailsIntent = new Intent(BrowseBooksActivity.this, EbookDetailsActivity.class);
            // The row view must carry its Book under R.id.books_tag_key, since the book is read
            // from the tag and not from the adapter position.
            bookDetailsIntent.putExtra("book", (Book) row.getTag(R.id.books_tag_key));
            startActivity(bookDetailsIntent);
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_books);
        dataFetcher = DataFetcher.getInstance();
        // Paging starts at page 0.
        currentPageNumber = 0;
        initView();
    }

    private void initView() {
        findViewById(R.id.expand_app_image_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.browse_type_text_view)).setText(getString(R.string.by_title_caps));
        ((ListView) findViewById(R.id.results_list)).setOnScrollListener(this);
        ((ListView) findViewById(R.id.results_list)).setOnItemClickListener(bookClickListener);

        // Loads the first page. Until it completes, initialLoad is false, so onScroll starts no
        // further loads.
        new DataFetcherAsyncTask().execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog tempDialog = null;
        switch (id) {
            case PROGRESS_DIALOG:
                if (dialog == null)
                    dialog = new SocioMallProgressDialog(this, getString(R.string.loading_CAPS));
                tempDialog = dialog;
                break;
            default:
                tempDialog = super.onCreateDialog(id);
                break;
        }
        return tempDialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    SocioMallProgressDialog dialog;

    private class DataFetcherAsyncTask extends AsyncTask<Void, Void, List<Book>> {

        @Override
        protected void onPreExecute() {
            showDialog(PROGRESS_DIALOG);
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            if (dialog != null)
                dialog.dismiss();
            // A failed or empty page ends this load too, so scrolling to the end asks again.
            loadingMore = false;
            if (books != null) {
                // Only the first non-null result creates and attaches the adapter. Every later
                // page goes through the existing bookAdapter.
                if (!initialLoad) {
                    bookAdapter = new BookAdapter(getApplicationContext(), books);
                    ((ListView) findViewById(R.id.results_list)).setAdapter(bookAdapter);
                    initialLoad = true;
                } else {
                    // Appends in the order received, after the rows already shown.
                    for (Book book : books) {
                        bookAdapter.add(book);
                        bookAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected List<Book> doInBackground(Void... params) {
            List<Book> books = null;
            try {
                books = dataFetcher.getBooks(getApplicationContext(), currentPageNumber);
                // The counter moves only when getBooks returns without throwing, so a failed page
                // is requested again next time. For example, after pages 0 and 1 load the counter
                // is 2, and a failure leaves it at 2.
                currentPageNumber = currentPageNumber + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return books;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row reaches the end of the list. For example, first 10,
        // visible 6 and total 16 gives 16 >= 16, so a load is requested.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (loadMore) {
            // Don't start another page load while one is still running
            if (!loadingMore && initialLoad) {

                // Set before execute so that the many onScroll calls fired during the same scroll
                // see a load already running.
                loadingMore = true;
                new DataFetcherAsyncTask().execute();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
