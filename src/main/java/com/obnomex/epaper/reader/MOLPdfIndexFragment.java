/*
 * Builds the table of contents of the open PDF as a RecyclerView list. Each onResume rebuilds the
 * list from the MOLPdfReaderActivity: the cover URL comes first, then one Ressort entry for every
 * run of consecutive pages that share a ressort name. The adapter maps each entry's type to a
 * layout resource id, and that same id chooses the view holder. Tapping a ressort row jumps to its
 * first page, hides the index and logs an analytics event. Article rows, selection and expansion
 * are hooks with empty defaults that subclasses override.
 */
package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MOLPdfIndexFragment extends Fragment {
  protected PdfIndexAdapter mAdapter;

  protected RecyclerView mRecyclerView;

  public MOLPdfIndexFragment() {
  }

  /**
   * Decodes HTML in the "title" content, turns line breaks into spaces and trims the result.
   * Returns null when the article, its title or the cleaned text is missing or empty.
   */
  public static String getTitleForArticle(PdfMedia.PdfArticleJson article) {
    if (article != null) {
      String title = article.getContent("title");

      if (title != null) {
        title = Html.fromHtml(title.trim()).toString().replace("\n", " ").trim();
      }
      if (title != null && title.length() > 0) {
        return title;
      }
    }
    return null;
  }

  protected PdfIndexAdapter createAdapter() {
    return new PdfIndexAdapter();
  }

  protected String getCoverUrl() {
    if (getActivity() instanceof MOLPdfReaderActivity) {
      return ((MOLPdfReaderActivity) getActivity()).getCoverUrl();
    }
    return null;
  }

  protected boolean isBeilagePdf() {
    if (getActivity() instanceof MOLPdfReaderActivity) {
      return ((MOLPdfReaderActivity) getActivity()).isBeilagePdf();
    }
    return false;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.pdf_index_fragment, container, false);
    mRecyclerView = (RecyclerView) view.findViewById(R.id.pdfIndex_recyclerView);
    return view;
  }

  /**
   * The activity receives the one-element page array. The index is then hidden, and a
   * "buttonClick" event in category "Zeitung" is sent with the ressort title and the activity's
   * tracking label.
   */
  protected void onRessortClicked(final Ressort ressort) {
    if (getActivity() instanceof MOLPdfReaderActivity) {
      ((MOLPdfReaderActivity) getActivity()).selectRawPageIdx(ressort.getStartingPage(), true);
      ((MOLPdfReaderActivity) getActivity()).hideIndex();
      BaseApp.get().getGA()
          .trackEvent("buttonClick", "Zeitung", ressort.mTitle,
              ((MOLPdfReaderActivity) getActivity()).getGATrackingLabel());
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Initialize the ThumbsManager if it has not been set up yet
    try {
      ThumbsManager.get();
    } catch (Throwable t) {
      ThumbsManager.DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1000;
      ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 1000;
      ThumbsManager.init(App.get().getApplicationContext(), App.get().getExternalCacheDir());
    }
    if (mAdapter == null) {
      mAdapter = createAdapter();
    }
    // The adapter is attached only once per RecyclerView, but the content is reloaded on every
    // resume.
    if (mRecyclerView.getAdapter() == null) {
      mRecyclerView.setAdapter(mAdapter);
    }
    reloadContent();
  }

  public void reloadContent() {
    if (mAdapter != null) {
      mAdapter.reloadContent();
    }
  }

  protected boolean isArticleSelected(PdfMedia.PdfArticleJson article) {
    return false;
  }

  protected void onArticleClicked(PdfMedia.PdfArticleJson article) {

  }

  protected class PdfIndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Position 0 holds the cover URL, which may be null, followed by Ressort objects. The list is
     * replaced as a whole by reloadContent rather than edited in place.
     */
    protected List<Object> mObjects = new ArrayList<>();

    public PdfIndexAdapter() {
      setHasStableIds(true);
    }

    /**
     * Returns null for out-of-range positions, and callers then treat that position as a cover
     * row.
     */
    private Object getItem(int position) {
      return position >= 0 && position < mObjects.size() ? mObjects.get(position) : null;
    }

    /**
     * Walks every page and starts a new Ressort when the name differs, ignoring case, from the
     * last non-empty one. Pages with a null or empty ressort are skipped without breaking a run.
     * For example, names "Sport", "sport", "", "Lokal", "Sport" on pages 0 to 4 give Sport at 0,
     * Lokal at 3 and Sport at 4. Returns an empty list when the activity or its PDF library is
     * missing.
     */
    private Collection<Object> parseContent() {
      final List<Object> result = new ArrayList<>();

      if (getActivity() instanceof MOLPdfReaderActivity && ((MOLPdfReaderActivity) getActivity()).getPdfLib() != null) {
        String lastRessort = null;
        for (int index = 0; index < ((MOLPdfReaderActivity) getActivity()).getPdfLib().getPageCount(); index++) {
          final String ressort = ((MOLPdfReaderActivity) getActivity()).getRessortForPage(index);
          if (ressort != null && ressort.length() > 0 && !ressort.equalsIgnoreCase(lastRessort)) {
            lastRessort = ressort;
            result.add(new Ressort(ressort, index));
          }
        }
      }
      return result;
    }

    @Override
    public int getItemCount() {
      return mObjects.size();
    }

    @Override
    public long getItemId(int position) {
      // The cover and any other item keep id 0; article ids come from the article itself.
      long result = 0;
      Object item = getItem(position);
      if (item instanceof Ressort) {
        // Ressort ids are the negated starting page less one, e.g. page 3 gives -4, so page 0
        // gives -1, apart from the cover's id 0.
        result = -((Ressort) item).getStartingPage()[0] - 1;
      } else if (item instanceof PdfMedia.PdfArticleJson) {
        result = ((PdfMedia.PdfArticleJson) item).getArticleId();
      }

      return result;
    }

    @Override
    public synchronized int getItemViewType(int position) {
      final Object item = getItem(position);
      if (item instanceof Ressort) {
        return getRessortItemLayoutId();
      } else if (item instanceof PdfMedia.PdfArticleJson) {
        return getArticleItemLayoutId();
      } else {
        return isBeilagePdf() ? getBeilageCoverItemLayoutId() : getCoverItemLayoutId();
      }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      Object item = getItem(position);
      // The cover sits at position 0, so hideSeparator is true for the first ressort row at
      // position 1. A null cover URL matches none of the branches, so no setter runs for it.
      if (item instanceof Ressort && holder instanceof PdfIndexRessortViewHolder) {
        ((PdfIndexRessortViewHolder) holder).setRessort((Ressort) item, position <= 1, isExpanded((Ressort) item));
      } else if (item instanceof PdfMedia.PdfArticleJson && holder instanceof PdfIndexArticleViewHolder) {
        ((PdfIndexArticleViewHolder) holder).setArticle((PdfMedia.PdfArticleJson) item, isArticleSelected((PdfMedia.PdfArticleJson) item));
      } else if (item instanceof String && holder instanceof PdfIndexCoverViewHolder) {
        ((PdfIndexCoverViewHolder) holder).setCover((String) item);
      }
    }

    protected boolean isExpanded(Ressort ressort) {
      return false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // viewType is already a layout id, so it is inflated directly and then compared to pick the
      // holder class.
      final View v = LayoutInflater.from(getContext()).inflate(viewType, parent, false);

      if (viewType == getRessortItemLayoutId()) {
        return new PdfIndexRessortViewHolder(v);
      } else if (viewType == getArticleItemLayoutId()) {
        return new PdfIndexArticleViewHolder(v);
      } else {
        return new PdfIndexCoverViewHolder(v);
      }
    }

    /**
     * Returns -1 here because this adapter itself never adds article items.
     */
    protected int getArticleItemLayoutId() {
      return -1;
    }

    protected int getCoverItemLayoutId() {
      return R.layout.pdf_index_cover_item;
    }

    protected int getBeilageCoverItemLayoutId() {
      return R.layout.pdf_index_beilage_cover_item;
    }

    protected int getRessortItemLayoutId() {
      return R.layout.pdf_index_ressort_item;
    }

    /**
     * The cover URL is added first so it sits at position 0. The new list is built completely
     * before it replaces mObjects, and notifyDataSetChanged then redraws every row.
     */
    public void reloadContent() {
      List<Object> newObjects = new ArrayList<>();
      newObjects.add(getCoverUrl());
      newObjects.addAll(parseContent());
      mObjects = newObjects;
      notifyDataSetChanged();
    }
  }

  protected class Ressort {

    /**
     * Holds the starting page as a one-element array, the form passed to selectRawPageIdx and read
     * by getItemId.
     */
    private int[] mStartingPage;
    private String mTitle;

    public Ressort(String title, int startingPage) {
      mTitle = title;
      mStartingPage = new int[]{startingPage};
    }

    public int[] getStartingPage() {
      return mStartingPage;
    }

    public String getTitle() {
      return mTitle;
    }
  }

  protected class PdfIndexRessortViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {

    private TextView mTitleTextView;
    private View mSeparatorView;
    private Ressort mRessort;

    public PdfIndexRessortViewHolder(View itemView) {
      super(itemView);
      mTitleTextView = (TextView) itemView.findViewById(R.id.pdfIndexRessort_text);
      mTitleTextView.setOnClickListener(this);
      mSeparatorView = itemView.findViewById(R.id.pdfIndexRessort_separator);
    }

    @Override
    public void onClick(View v) {
      onRessortClicked(mRessort);
    }

    /**
     * hideSeparator makes the separator INVISIBLE, so it keeps its space; highlight is shown
     * through the activated state.
     */
    public void setRessort(Ressort ressort, boolean hideSeparator, boolean highlight) {
      mRessort = ressort;
      mTitleTextView.setText(ressort.getTitle());
      mTitleTextView.setActivated(highlight);
      if (hideSeparator) {
        mSeparatorView.setVisibility(View.INVISIBLE);
      } else {
        mSeparatorView.setVisibility(View.VISIBLE);
      }
    }
  }

  protected class PdfIndexArticleViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {

    private TextView mTitleTextView;
    private View     mSelectedView;
    private PdfMedia.PdfArticleJson mArticle;

    public PdfIndexArticleViewHolder(View itemView) {
      super(itemView);
      mTitleTextView = (TextView) itemView.findViewById(R.id.pdfIndexArticle_text);
      mTitleTextView.setOnClickListener(this);
      mSelectedView = itemView.findViewById(R.id.pdfIndexArticle_selectedView);
    }

    @Override
    public void onClick(View v) {
      onArticleClicked(mArticle);
    }

    public void setArticle(PdfMedia.PdfArticleJson article, boolean selected) {
      mArticle = article;
      mTitleTextView.setText(getTitleForArticle(article));
      // The selection marker is made invisible rather than gone, so the row keeps the same layout
      // either way.
      mSelectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
  }

  protected class PdfIndexCoverViewHolder extends PdfDocumentViewHolder {

    public PdfIndexCoverViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    protected String getDateText(PdfDocument pdfDocument) {
      // The cover row shows no date text.
      return null;
    }

    /**
     * Cover rows ignore clicks.
     */
    @Override
    public void onViewClicked(View v) {
    }

    @Override
    protected Fragment getFragment() {
      return MOLPdfIndexFragment.this;
    }

    /**
     * The image is cleared first so a recycled holder does not show the previous cover. The
     * progress bar is shown while ThumbsManager loads the URL and hidden when there is no URL.
     */
    public void setCover(String coverUrl) {
      mCoverImageView.setImageDrawable(null);
      if (coverUrl != null && coverUrl.length() > 0) {
        mCoverProgressBar.setVisibility(View.VISIBLE);
        ThumbsManager.get().loadImage(getFragment(), coverUrl, coverUrl, mCoverImageView, this);
      } else {
        mCoverProgressBar.setVisibility(View.GONE);
      }
    }
  }
}
