/*
 * Binds one document to a recycled list item. setPdfDocument clears the old cover and starts a
 * ThumbsManager load whose callback, onThumbLoaded, hides the progress view. It also fills the
 * optional date text from the subclass and shows the buy button only for documents the user cannot
 * read. Clicks on the buy button start the purchase; clicks on the cover go to the subclass's
 * onViewClicked. The constructor sets up ThumbsManager the first time it is not yet ready.
 */
package com.obnomex.epaper.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.thumbs.ThumbsManager;

/**
 * Shows one document: its cover, a date text and, for a paid document the user can't read, a buy
 * button. Views: pdfDoc_cover, pdfDoc_coverProgress, optional pdfDoc_date and pdfDoc_buyButton.
 */
public abstract class PdfDocumentViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, ThumbsManager.LoadListener {

    protected ImageView mCoverImageView;
    protected View mCoverProgressBar;
    protected TextView mDateTextView;
    protected View mBuyButton;

    private PdfDocument mDocument;

    public PdfDocumentViewHolder(View itemView) {
        super(itemView);
        // The cover and its progress view are used without null checks, so every item layout must
        // contain them; date and buy button may be absent.
        mCoverImageView = itemView.findViewById(R.id.pdfDoc_cover);
        mCoverProgressBar = itemView.findViewById(R.id.pdfDoc_coverProgress);
        mDateTextView = itemView.findViewById(R.id.pdfDoc_date);
        mBuyButton = itemView.findViewById(R.id.pdfDoc_buyButton);

        mCoverImageView.setOnClickListener(this);
        if (mBuyButton != null) {
            mBuyButton.setOnClickListener(this);
        }

        // set up on first use, as the reader's index does
        try {
            ThumbsManager.get();
        } catch (Throwable t) {
            ThumbsManager.DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1000;
            ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 1000;
            ThumbsManager.init(App.get().getApplicationContext(), App.get().getExternalCacheDir());
        }
    }

    protected abstract Fragment getFragment();

    protected abstract String getDateText(PdfDocument document);

    /** The cover was clicked. */
    public abstract void onViewClicked(View view);

    /** Whether the cover is shown large (the backend has one size). */
    protected boolean bigCover(PdfDocument document) {
        return false;
    }

    public PdfDocument getDocument() {
        return mDocument;
    }

    /** Shows document, or nothing for null. */
    public void setPdfDocument(PdfDocument document) {
        mDocument = document;
        // Cleared first so that a recycled holder does not show the previous document's cover
        // while the new one loads or when there is none.
        mCoverImageView.setImageDrawable(null);
        if (document != null && document.getCoverUrl() != null) {
            mCoverProgressBar.setVisibility(View.VISIBLE);
            ThumbsManager.get().loadImage(getFragment(), document.getCoverUrl(), document.getCoverUrl(), mCoverImageView, this);
        } else {
            mCoverProgressBar.setVisibility(View.GONE);
        }
        if (mDateTextView != null) {
            mDateTextView.setText(document == null ? null : getDateText(document));
        }
        if (mBuyButton != null) {
            // Hidden for a null document and for one the user already has access to.
            mBuyButton.setVisibility(document != null && !App.get().hasAccess(document) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onThumbLoaded(ImageView view) {
        mCoverProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A holder bound to null ignores clicks on both views.
        if (mDocument == null) {
            return;
        }
        if (v == mBuyButton) {
            // The purchase runs in the activity of the fragment that owns the list.
            App.get().buyDocument(getFragment().getActivity(), mDocument);
        } else {
            onViewClicked(v);
        }
    }
}
