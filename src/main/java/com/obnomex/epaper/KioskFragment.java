/*
 * Shows a kiosk screen: one issue of the selected region's PDF group as a large cover, two
 * horizontally paged rows of related documents, a banner ad and a login/logout button.
 * onCreateView inflates one of two layouts, chosen by whether the brochure widget is enabled, and
 * binds the views. onResume then registers for app events, attaches the adapters and calls
 * reloadContent, updateLoginState and reloadAds, in that order. reloadContent picks the issue to
 * show and passes it to reloadAdditionalContent, which fills the rows from that issue; the
 * calendar popup swaps the issue within the same group. Two dates, mRestoredDate and mLastDate,
 * survive recreation through onSaveInstanceState.
 */
package com.obnomex.epaper;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.gui.PageControlLayout;
import com.obnomex.epaper.gui.PageSnapHelper;
import com.obnomex.epaper.gui.PagedLinearLayoutManager;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.AdTagManager;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.GA;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import de.sollazo.weekliwebwidgets.services.WISBrochureService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives app events through uiEvent once onResume has registered it, and handles clicks on the
 * region and login buttons in onClick.
 */
public class KioskFragment extends BaseFragment implements EvReceiver, View.OnClickListener {

    /**
     * The document this holder shows drives the related rows and the calendar; it stays null until
     * reloadContent finds a document.
     */
    private MainDocumentViewHolder mMainDocumentHolder;
    /**
     * Visibility of this view and mSupplementView is set by reloadAdditionalContent and then read
     * back to decide whether mAdditionalIssuesView is shown.
     */
    private View mBeilageView;
    private View mSupplementView;

    private DocumentAdapter mBeilageAdapter;
    private RecyclerView mBeilageRecyclerView;
    /**
     * Created only when the brochure widget is off; in widget mode this and
     * mSupplementRecyclerView stay null.
     */
    private DocumentAdapter mSupplementAdapter;

    private RecyclerView mSupplementRecyclerView;

    private PageControlLayout mBeilagePageControl;
    private PageControlLayout mSupplementPageControl;

    private View mBeilageProgressView;
    private View mSupplementProgressView;

    private View mRegionButton;
    private FrameLayout mAdContainer;

    private Button mLoginButton;

    /**
     * Optional in the layout, so every use is null-guarded.
     */
    private View mAdditionalIssuesView;

    private PublisherAdView mAdView;
    private View mAdLayout;
    /**
     * Set true only by the ad listener on success; while true, reloadAds does nothing. It is reset
     * on load failure and in onDestroyView.
     */
    private boolean mAdIsLoaded = false;

    /**
     * Read from saved state in onCreateView, consumed by the next reloadContent and then cleared.
     */
    private Date mRestoredDate = null;
    /**
     * Release date of the group's latest document at the last reload; reloadContent uses it to
     * notice a newly published issue.
     */
    private Date mLastDate = null;

    /**
     * Assigned only in brochure widget mode.
     */
    private WebView mSupplementWebView;

    /**
     * Any failure here, such as malformed mapping JSON, a non-String parameter or a missing web
     * view, is caught and printed, and the supplement area is left as it was. For example, group
     * id 42 looks up the key "42".
     */
    private void loadSollazoProspects(PdfGroup currentGroup)
    {
        String sollazoRegionId = null;

        try
        {
            // The mapping is a JSON object keyed by the PdfGroup id as a decimal string; a missing
            // key gives null, so the widget runs with an empty region.
            String sollazoMappingJson = (String)App.get().getState().getMainJSON().getParameters().get("sollazoMapping");

            // Without the parameter, parsing is skipped and the region id stays null.
            if (sollazoMappingJson != null)
            {
                JSONObject jsonObject = new JSONObject(sollazoMappingJson);
                sollazoRegionId = jsonObject.optString(Integer.toString(currentGroup.getGroupId()), null);
            }

            WISBrochureService wisBrochureService = WISBrochureService.getInstance();
            // Binds the widget to this fragment's activity and the supplement web view, and reads
            // further attributes from a query string resource.
            WISBrochureService.BrochureWebView brochureWebView = wisBrochureService.widget().activity(this.getActivity()).webView(mSupplementWebView).attrFromQueryString(getString(R.string.sollazoQueryString));

            if (sollazoRegionId != null)
            {
                brochureWebView.region(sollazoRegionId);
            }
            else
            {
                brochureWebView.region("");
            }

            brochureWebView.execute();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the region model for the two lists of documents that belong to the current main
     * document, hands them to the adapters and shows or hides each block. It is called from
     * reloadContent and after a calendar pick, so it always reflects whatever document the main
     * holder has at that moment.
     */
    private void reloadAdditionalContent()
    {
        BaseRegionModel model = BaseApp.get().regionModel();

        List<PdfDocument> beilagenDocs = model.getBeilagenDocs(mMainDocumentHolder.getDocument());
        // setDocuments turns a null or empty list into an empty one, so the adapter never holds
        // null.
        mBeilageAdapter.setDocuments(beilagenDocs);

        if (beilagenDocs != null && beilagenDocs.size() != 0)
        {
            mBeilageView.setVisibility(View.VISIBLE);

            if (mBeilageAdapter.getItemCount() > 0)
            {
                mBeilageProgressView.setVisibility(View.INVISIBLE);
            }
            else
            {
                mBeilageProgressView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            mBeilageView.setVisibility(View.GONE);
        }

        // With the brochure widget the supplement block is always visible and its content comes
        // from loadSollazoProspects; the supplement adapter and progress view are never created in
        // that mode.
        if (BaseApp.get().hasSollazoWidget())
        {
            mSupplementView.setVisibility(View.VISIBLE);
        }
        else
        {
            List<PdfDocument> prospektDocs = model.getProspekteDocs(mMainDocumentHolder.getDocument());
            mSupplementAdapter.setDocuments(prospektDocs);

            if (prospektDocs != null && prospektDocs.size() != 0)
            {
                mSupplementView.setVisibility(View.VISIBLE);

                if (mSupplementAdapter.getItemCount() > 0)
                {
                    mSupplementProgressView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mSupplementProgressView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                mSupplementView.setVisibility(View.GONE);
            }
        }

        // The wrapper is hidden only when both blocks are GONE. For example, with no Beilagen in
        // widget mode the supplement block is VISIBLE, so the wrapper stays visible.
        if(mAdditionalIssuesView != null) {
            if(mSupplementView.getVisibility() == View.GONE && mBeilageView.getVisibility() == View.GONE) {
                mAdditionalIssuesView.setVisibility(View.GONE);
            } else {
                mAdditionalIssuesView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Once an ad has loaded, further calls do nothing. Otherwise the ad view is created the first
     * time an ad unit id exists, and every call attaches a fresh listener and sends a new request.
     * With no ad view and no id, the ad area is hidden.
     */
    private void reloadAds()
    {
        if(!mAdIsLoaded)
        {
            String adId = BaseApp.get().getGoogleAdUnitId("HOME", "inlist-banner-1");

            if(mAdView == null && adId != null)
            {
                // The area is shown before loading; the failure callback hides it again.
                mAdLayout.setVisibility(View.VISIBLE);
                mAdView = new PublisherAdView(getContext());
                mAdContainer.addView(mAdView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                mAdView.setAdSizes(new AdSize(300,100));
                mAdView.setAdUnitId(adId);
            }

            if(mAdView != null)
            {
                mAdLayout.setVisibility(View.VISIBLE);

                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Leaving the flag false means the next onResume sends another request.
                        mAdIsLoaded = false;
                        mAdLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        mAdIsLoaded = true;
                    }
                });
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

                // With tracking off, the AdMob "npa" extra set to "1" asks for non-personalized
                // ads, and the same choice is also sent to the ad server as custom targeting.
                if(!AdTagManager.get().trackingEnabled()) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    builder.addCustomTargeting("gdpr","dnt");
                    builder.addCustomTargeting("npa","1");
                }

                mAdView.loadAd(builder.build());
            }
            else
            {
                mAdLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses which issue to show by date. The current document's date is overridden by a restored
     * date, and both are dropped when the group's latest issue is newer than mLastDate. For
     * example, if the Monday issue is shown, mLastDate is Monday and a Tuesday issue appears,
     * releaseDate becomes null and Tuesday is shown. The date is then matched to a document by
     * day, falling back to the latest document.
     */
    private void reloadContent()
    {
        BaseRegionModel model = BaseApp.get().regionModel();
        PdfGroup currentGroup = model.getSelectedRegionPdfGroup();
        // The widget is reloaded on every content reload, not only when the region changes.
        if (BaseApp.get().hasSollazoWidget()) loadSollazoProspects(currentGroup);

        Date releaseDate = null;

        if(mMainDocumentHolder.getDocument() != null) {
            releaseDate = mMainDocumentHolder.getDocument().getReleaseDateFull();
        }

        // restore document date (used when orientation changes)
        if(mRestoredDate != null) {
            releaseDate = mRestoredDate;
        }

        // last date (used when a new document is published)
        if(mLastDate != null && currentGroup != null) {
            PdfDocument latest = currentGroup.getLatestDoc();
            if(latest != null && latest.getReleaseDateFull().after(mLastDate)) {
                releaseDate = null;
            }
        }
        // Cleared so a restored date wins only on the first reload after recreation; later reloads
        // follow the document actually shown.
        mRestoredDate = null;


        PdfDocument selectedDoc = null;

        if(currentGroup != null) {

            if(releaseDate != null) {
                for(PdfDocument doc : currentGroup.getDocuments()) {
                    // Matching is by calendar day rather than exact timestamp, so issues whose
                    // times differ within a day still match.
                    if(DateUtils.isSameDay(doc.getReleaseDateFull(), releaseDate)) {
                        selectedDoc = doc;
                        break;
                    }
                }
            }

            if(selectedDoc == null) {
                // Used when no date is known or no issue falls on that day; it can still be null
                // for a group without documents.
                selectedDoc = currentGroup.getLatestDoc();
            }

            // set last buffered date.
            if(currentGroup.getLatestDoc() != null) {
                // Updated on every reload, so a newer issue forces a jump to it only once.
                mLastDate = currentGroup.getLatestDoc().getReleaseDateFull();
            }
        }

        // The region chooser only makes sense when the model has more than one region group.
        if (model.getRegionGroups().size() > 1)
        {
            mRegionButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mRegionButton.setVisibility(View.GONE);
        }

        // selectedDoc is null when no region group is selected.
        mMainDocumentHolder.setPdfDocument(selectedDoc);

        // This must follow setPdfDocument, because reloadAdditionalContent reads the holder's
        // document.
        reloadAdditionalContent();
    }

    /**
     * Lists the release dates of every document in the current issue's group in a popup shown
     * below the anchor. Picking a date swaps the main document and refreshes the related rows.
     * Without a document or group it returns before building anything. calendarButton stays
     * activated while the popup is open.
     */
    private void showCalendar(View anchor, final View calendarButton)
    {
        if(mMainDocumentHolder.getDocument() == null)
        {
            return;
        }

        if(mMainDocumentHolder.getDocument().getGroup() == null) {
            return;
        }

        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the popup window hosts this view.
        View dateView = layoutInflater.inflate(R.layout.kiosk_calendar_popup, null);

        final List<Date> dates = new ArrayList<>();

        for(PdfDocument doc : mMainDocumentHolder.getDocument().getGroup().getDocuments()) {
            dates.add(doc.getReleaseDateFull());
        }


        ListView listView = dateView.findViewById(R.id.kiosk_calendar_listView);
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return dates.size();
            }

            @Override
            public Object getItem(int position) {
                return dates.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Epoch milliseconds serve as the row id.
                return dates.get(position).getTime();
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if(view == null) {
                    view = layoutInflater.inflate(R.layout.kiosk_calendar_item, parent, false);
                }
                TextView tv = view.findViewById(R.id.kiosk_calendarItem_title);
                Date currentDate = (Date) getItem(position);

                tv.setText(simpleDateFormat.format(currentDate));

                boolean isActive = false;
                // Exact Date equality, not same-day matching, decides which row is the current
                // issue; that row is disabled.
                if(mMainDocumentHolder.getDocument() != null
                        && currentDate.equals(mMainDocumentHolder.getDocument().getReleaseDateFull())) {
                    isActive = true;
                }

                view.setEnabled(!isActive);
                return view;
            }
        });


        PopupsHelper.AnchoredPopup builder = BaseApp.get().popups().windowPopup(
                dateView,
                getResources().getDimensionPixelSize(R.dimen.popup_width),
                getResources().getDimensionPixelSize(R.dimen.popup_height),
                getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical),
                getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal)
        );

        final PopupWindow window = builder.build(getActivity(), anchor);

        // A tap on the popup content outside the list closes it.
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                calendarButton.setActivated(false);
            }
        });

        // Covers every dismissal, including outside touches, so the button never stays activated.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                calendarButton.setActivated(false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Date date = (Date) parent.getAdapter().getItem(position);

                // Looks up by the exact Date taken from the list, which came from this same
                // group's documents.
                PdfDocument doc = mMainDocumentHolder.getDocument().getGroup().getDocumentByDate(date);

                mMainDocumentHolder.setPdfDocument(doc);

                // Only the rows are refreshed: reloadContent is not called, so mLastDate and the
                // region button keep their state.
                reloadAdditionalContent();
                window.dismiss();

                calendarButton.setActivated(false);
            }
        });


        builder.showAsDropdown(getActivity(), anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        calendarButton.setActivated(true);
    }

    /**
     * Shows three states: hidden without external SSO, logout text when any external subscription
     * is logged in, otherwise login text.
     */
    private void updateLoginState()
    {
        if (mLoginButton != null)
        {
            if (!BaseApp.get().hasExternalSSO())
            {
                mLoginButton.setVisibility(View.GONE);
            }
            else if (!ExternalAbo.getAllAbos().isEmpty())
            {
                mLoginButton.setText(R.string.kiosk_logout_button);
            }
            else
            {
                mLoginButton.setText(R.string.kiosk_login_button);
            }
        }
    }

    /**
     * Shared by every instance and built once, with the device locale, on the first onCreateView.
     * Both the main cover's date text and the calendar rows format with it.
     */
    static SimpleDateFormat simpleDateFormat;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built here rather than at class load because getString needs an attached context.
        if(simpleDateFormat == null)
            simpleDateFormat = new SimpleDateFormat(getString(R.string.kiosk_date_format), Locale.getDefault());

        int layoutResId;

        if (BaseApp.get().hasSollazoWidget())
        {
            layoutResId = R.layout.kiosk_fragment;
        }
        else
        {
            layoutResId = R.layout.kiosk_fragment_without_sollazo;
        }

        // The widget layout holds the brochure web view; the other layout holds a supplement
        // RecyclerView with a progress bar and page control.
        View result = inflater.inflate(layoutResId, container, false);

        // Kioskansicht
        View mainItemView = result.findViewById(R.id.kiosk_mainItem);
        mMainDocumentHolder = new MainDocumentViewHolder(mainItemView);

        mRegionButton = result.findViewById(R.id.kiosk_regionButton);
        if (mRegionButton != null)
            mRegionButton.setOnClickListener(this);

        mLoginButton = result.findViewById(R.id.kiosk_loginButton);
        if (mLoginButton != null)
        {
            mLoginButton.setOnClickListener(this);

            if (!BaseApp.get().hasExternalSSO())
            {
                mLoginButton.setVisibility(View.GONE);
            }
        }

        mAdditionalIssuesView = result.findViewById(R.id.kiosk_addtionalIssuesLayout);

        // Beilagen
        mBeilageView = result.findViewById(R.id.kiosk_beilageLayout);
        mBeilageRecyclerView = result.findViewById(R.id.kiosk_beilageRecyclerView);
        mBeilageProgressView = result.findViewById(R.id.kiosk_beilageProgressBar);

        mBeilagePageControl = result.findViewById(R.id.kiosk_beilagePageControl);
        // The cast assumes the layout declares a PagedLinearLayoutManager on this RecyclerView;
        // any other manager throws ClassCastException.
        mBeilagePageControl.attachToLayoutManager((PagedLinearLayoutManager) mBeilageRecyclerView.getLayoutManager());

        // Prospekte
        mSupplementView = result.findViewById(R.id.kiosk_supplementsLayout);


        PageSnapHelper beilageSnapHelper = new PageSnapHelper();
        beilageSnapHelper.attachToRecyclerView(mBeilageRecyclerView);


        if (BaseApp.get().hasSollazoWidget())
        {
            mSupplementWebView = mSupplementView.findViewById(R.id.wvBrochureWidget);
            // A transparent background lets the layout behind the widget show through.
            mSupplementWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        else
        {
            mSupplementRecyclerView = result.findViewById(R.id.kiosk_supplementsRecyclerView);
            mSupplementProgressView = result.findViewById(R.id.kiosk_supplementsProgressBar);

            mSupplementPageControl = result.findViewById(R.id.kiosk_supplementsPageControl);
            mSupplementPageControl.attachToLayoutManager((PagedLinearLayoutManager) mSupplementRecyclerView.getLayoutManager());

            PageSnapHelper supplementSnapHelper = new PageSnapHelper();
            supplementSnapHelper.attachToRecyclerView(mSupplementRecyclerView);
        }

        // Ad Layout if there is one
        mAdLayout = result.findViewById(R.id.kiosk_bottomLayout);
        mAdContainer = result.findViewById(R.id.kiosk_adViewContainer);

        // restore Stuff
        if(savedInstanceState != null && savedInstanceState.containsKey("mainDocDate")) {
            mRestoredDate = new Date(savedInstanceState.getLong("mainDocDate"));
        }

        if(savedInstanceState != null && savedInstanceState.containsKey("lastDate")) {
            mLastDate = new Date(savedInstanceState.getLong("lastDate"));
        }

        return result;
    }

    /**
     * Releases the ad view together with the fragment's views. Clearing the flag lets reloadAds
     * build a new ad view in the next view's container.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if(mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        mAdIsLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume, so events can reach this fragment only after it has resumed
        // at least once.
        EV.register("evAppInitDone", this);
        EV.register("evRegionChanged", this);
        EV.register("evLoginStateChanged", this);
        EV.register("evDocAccessUpdated", this);

        // Adapters outlive the views and are reattached to the current RecyclerViews each time.
        // They must exist before reloadContent, because reloadAdditionalContent writes into them.
        if (mBeilageAdapter == null)
            mBeilageAdapter = new DocumentAdapter(R.layout.kiosk_beilage_item);
        mBeilageRecyclerView.setAdapter(mBeilageAdapter);

        if (!BaseApp.get().hasSollazoWidget())
        {
            if (mSupplementAdapter == null)
                mSupplementAdapter = new DocumentAdapter(R.layout.kiosk_supplement_item);
            mSupplementRecyclerView.setAdapter(mSupplementAdapter);
        }

        reloadContent();
        updateLoginState();
        reloadAds();
    }

    /**
     * Saves the shown issue's date and mLastDate as epoch milliseconds so that reloadContent can
     * restore the same issue after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        if(mMainDocumentHolder != null && mMainDocumentHolder.getDocument() != null && mMainDocumentHolder.getDocument().getReleaseDateFull() != null) {
            out.putLong("mainDocDate", mMainDocumentHolder.getDocument().getReleaseDateFull().getTime());
        }

        if(mLastDate != null) {
            out.putLong("lastDate", mLastDate.getTime());
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == mRegionButton)
        {
            getMainActivity().showMenu(true, "showRegion");
            BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", "Lokalausagbe wählen", null);
        }
        else if (v == mLoginButton)
        {
            // The list is read once at click time, so confirming logs out exactly the
            // subscriptions that existed when the dialog opened.
            final List<ExternalAbo> abos = ExternalAbo.getAllAbos();
            if (abos.isEmpty())
            {
                getMainActivity().showMenu(true, "showLogin");
            }
            else
            {
                BaseApp.get().popups().newMsg(R.string.logout_question)
                        .setNegativeBtn(getString(R.string.nein), null)
                        .setPositiveBtn(getString(R.string.ja), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (ExternalAbo abo : abos)
                                {
                                    abo.logout();
                                }
                            }
                        }).show(getActivity());
            }

            // Tracked with the same label for both the login and the logout path.
            BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", "Anmelden", null);
        }
    }

    /**
     * Returns false while the fragment is not added and true for a null init state; otherwise it
     * returns whether the fragment is resumed and visible. Region and access changes reload all
     * content, while a login change only updates the button text.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if(!isAdded())
            return false;

        if(event.equals("evAppInitDone")) {
            AppState state = (AppState) data;
            if(state == null) return true;

            if (state.getStatusCode() == 1
                    || state.getStatusCode() == 2)
            {
                reloadContent();
            }
        }
        else if (event.equals("evRegionChanged") || event.equals("evDocAccessUpdated"))
        {
            reloadContent();
        }
        else if (event.equals("evLoginStateChanged"))
        {
            updateLoginState();
        }

        return (isResumed() && isVisible());
    }

    /**
     * Uses the item layout resource id passed to the constructor as the view type, so
     * onCreateViewHolder can inflate it directly.
     */
    private class DocumentAdapter extends RecyclerView.Adapter<DocumentViewHolder>
    {
        private List<PdfDocument> documents = new ArrayList<>();

        private int viewType;

        public DocumentAdapter(int viewType)
        {
            super();
            this.viewType = viewType;
            // Stable ids come from PdfDocument.getId, which lets the RecyclerView keep item views
            // across notifyDataSetChanged.
            setHasStableIds(true);
        }

        public PdfDocument documentAt(int index)
        {
            // Out-of-range positions give null, which getItemId turns into NO_ID.
            if (index >= 0 && index < documents.size())
                return documents.get(index);
            else
                return null;
        }

        @Override
        public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position)
        {
            holder.setPdfDocument(documentAt(position));
        }

        @Override
        @NonNull
        public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return new DocumentViewHolder(view);
        }

        public void setDocuments(List<PdfDocument> documents)
        {
            if (documents != null && documents.size() > 0)
            {
                // The caller's list is stored by reference, not copied.
                this.documents = documents;
            }
            else
            {
                this.documents = new ArrayList<>();
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            return documents.size();
        }

        @Override
        public long getItemId(int position)
        {
            PdfDocument document = documentAt(position);
            if (document != null)
            {
                return document.getId();
            }
            else
            {
                return RecyclerView.NO_ID;
            }
        }

        /**
         * Every position has the same type, the layout resource id.
         */
        @Override
        public synchronized int getItemViewType(int position)
        {
            return viewType;
        }
    }

    /**
     * A row item; unlike the main cover, it shows the document's name instead of a formatted date.
     */
    private class DocumentViewHolder extends PdfDocumentViewHolder
    {

        public DocumentViewHolder(View itemView)
        {
            super(itemView);
        }

        @Override
        protected Fragment getFragment()
        {
            return KioskFragment.this;
        }

        @Override
        protected String getDateText(PdfDocument document)
        {
            return document.getName();
        }

        @Override
        public void onViewClicked(View view) {

            try
            {
                // The current main document is passed along with the clicked related document.
                getMainActivity().onDocumentClicked(getDocument(), mMainDocumentHolder.getDocument(), -1, KioskFragment.this);
                BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", GA.getDocumentType(getDocument()), GA.getDocumentTrackingLabel(getDocument()));
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The large cover for the selected issue, with a date label and optional calendar button that
     * open the calendar popup.
     */
    private class MainDocumentViewHolder extends PdfDocumentViewHolder
    {

        private View mCalendarButton;

        public MainDocumentViewHolder(View itemView)
        {
            super(itemView);

            mCalendarButton = itemView.findViewById(R.id.kiosk_mainCover_dateButton);
            if (mCalendarButton != null)
            {
                mCalendarButton.setOnClickListener(this);
            }

            // mDateTextView comes from the base holder; it opens the calendar only if the layout
            // makes it clickable.
            if(mDateTextView != null && mDateTextView.isClickable()) {
                mDateTextView.setOnClickListener(this);
            }
        }

        @Override
        protected Fragment getFragment()
        {
            return KioskFragment.this;
        }

        @Override
        protected String getDateText(PdfDocument document)
        {
            // Relies on the static formatter that onCreateView builds before it creates this
            // holder.
            return simpleDateFormat.format(document.getReleaseDateFull());
        }

        @Override
        public void onViewClicked(View view)
        {
            try
            {
                getMainActivity().onDocumentClicked(getDocument(), -1, KioskFragment.this);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean bigCover(PdfDocument document)
        {
            return true;
        }

        @Override
        public void onClick(View v) {
            if(v == mCalendarButton || v == mDateTextView)
            {
                // The popup is always anchored to the date text; when there is no calendar button,
                // the date text itself is the view that gets activated.
                showCalendar(mDateTextView, (mCalendarButton == null ? mDateTextView : mCalendarButton));
            }
            else if (v == mBuyButton)
            {
                // Buying is handled by the base holder; only the tracking label differs from other
                // clicks.
                super.onClick(v);
                BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", "Kaufen", null);
            }
            else
            {
                super.onClick(v);
                BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", GA.getDocumentType(getDocument()), GA.getDocumentTrackingLabel(getDocument()));
            }
        }
    }


}
