/*
 * Fills each row of a book list with one entry's title, author, rating, a free or paid caption and
 * a cover image, and opens the book's detail screen when the row or its button is tapped. getView
 * inflates a row only when no recycled one is offered. Each new row's view lookups are cached in a
 * ViewHolder stored as a tag, and every later call rebinds all content and listeners from the
 * entry at that position. Cover loading goes through a single bitmap manager shared by all rows of
 * the adapter.
 */
package com.calviria.sociomall.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;
import com.calviria.sociomall.ui.activity.books.EbookDetailsActivity;

import java.util.List;

/**
 * 
 * The adapter for displaying a list of books
 */

public class BookAdapter extends ArrayAdapter<Book>
{
    
    /**
     * The same list object handed to the superclass, read here directly by position.
     */
    private List<Book> books;
    private LayoutInflater mInflater;
    private SoftReferenceBitmapManager softReferenceBitmapManager;
    
    public BookAdapter(Context context, List<Book> items)
    {
        super(context, R.layout.books_item, items);
        this.books = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One manager for the whole adapter, so every row's cover request goes through it.
        softReferenceBitmapManager = new SoftReferenceBitmapManager(context);
    }
    
    /**
     * Caches the row's child views so recycled rows skip findViewById; kept on the row under
     * holder_tag_key.
     */
    public static class ViewHolder
    {
        
        public TextView authorName;
        public TextView bookTitle;
        public TextView price;
        public TextView formatType;
        public ImageView bookImage;
        public RatingBar rating;
        public Button downloadBook;
        
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Entries may be null. A row for one is emptied, since a recycled row still shows the book
        // it held; the click listeners below still bind and pass a null book.
        final Book bookInfo = books.get(position);
        ViewHolder holder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.books_item, null);
            holder = new ViewHolder();
            holder.bookImage = (ImageView) convertView.findViewById(R.id.bookImage);
            
            holder.bookTitle = (TextView) convertView.findViewById(R.id.bookTitle);
            holder.authorName = (TextView) convertView.findViewById(R.id.authorName);
            holder.rating = (RatingBar) convertView.findViewById(R.id.ratingBooks);
            holder.downloadBook = (Button) convertView.findViewById(R.id.download_ebook);
            // Set only when the row is first built, since a recycled row keeps these flags.
            convertView.setClickable(true);
            convertView.setFocusable(true);
            convertView.setTag(R.id.holder_tag_key, holder);
        }
        else
        {
            // Assumes every recycled row was built by this adapter, so the tag is always a
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag(R.id.holder_tag_key);
        }
        
        if (bookInfo != null)
        {
            holder.bookTitle.setText(bookInfo.getTitle());
            holder.authorName.setText(bookInfo.getAuthor());
            holder.rating.setRating((float) bookInfo.getRating());
            // Unpaid books get the free caption with its icon at the left; paid ones get the paid
            // caption with a cart icon.
            if (!bookInfo.isPaid())
            {
                holder.downloadBook.setText(parent.getContext().getString(R.string.free_caps));
                holder.downloadBook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_free, 0, 0, 0);
            }
            else
            {
                holder.downloadBook.setText(parent.getContext().getString(R.string.paid_caps));
                holder.downloadBook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_cart, 0, 0, 0);
            }
        }
        else
        {
            holder.bookTitle.setText("");
            holder.authorName.setText("");
            holder.rating.setRating(0);
            holder.downloadBook.setText("");
            // Passing 0 on all four sides removes any icon left from the row's previous book.
            holder.downloadBook.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        
        // Listeners are replaced on every call because a recycled row would otherwise open the
        // book it showed before.
        holder.downloadBook.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    final Intent activityIntent = new Intent();
                    // Needed because startActivity is called on the adapter's context, which need
                    // not be an Activity.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The book goes along as an extra under "book" for the detail screen to read.
                    activityIntent.putExtra("book", bookInfo);
                    activityIntent.setClass(getContext(), EbookDetailsActivity.class);
                    getContext().startActivity(activityIntent);
                }
            });
        convertView.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    final Intent activityIntent = new Intent();
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.putExtra("book", bookInfo);
                    activityIntent.setClass(getContext(), EbookDetailsActivity.class);
                    getContext().startActivity(activityIntent);
                }
            });
        
        if (bookInfo != null)
        {
            softReferenceBitmapManager.download(bookInfo.getIconURL(), holder.bookImage, ImageManipulator.MaskType.BOOK);
        }
        else
        {
            // No url: the cover shows the placeholder and a pending earlier cover is not put back.
            softReferenceBitmapManager.download(null, holder.bookImage, ImageManipulator.MaskType.BOOK);
        }
        
        // Separate key from the holder tag so both stay on the row; holds the same entry as
        // bookInfo, null included.
        convertView.setTag(R.id.books_tag_key, books.get(position));
        return convertView;
    }
    
}
