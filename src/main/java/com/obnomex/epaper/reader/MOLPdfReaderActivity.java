/*
 * Shows one issue in the base PDF reader, looked up in the loaded main JSON by the id in
 * EXTRA_DOC_ID, and adds a toggled index panel, an ad page after the first page and per-page
 * tracking helpers. The document is resolved before super.onCreate runs, and the panel setup is
 * skipped when the base activity is already finishing. mDoc stays null when the main JSON is not
 * loaded, so every helper that reads it checks for null first.
 */
package com.obnomex.epaper.reader;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.model.GA;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;

import org.json.JSONObject;

import java.io.File;

/**
 * The MAZ reader: an issue (extra {@link #EXTRA_DOC_ID}) with its index panel and an ad page.
 */
public class MOLPdfReaderActivity extends PdfReaderActivity {

    public static final String EXTRA_DOC_ID = "docId";

    private PdfDocument mDoc;
    private View mIndexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainJSON json = App.get().getState().getMainJSON();
        mDoc = json != null ? json.getDocumentById(getIntent().getLongExtra(EXTRA_DOC_ID, 0)) : null;
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        mIndexView = findViewById(R.id.pdfReader_index);
        findViewById(R.id.pdfReader_indexButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIndexView.getVisibility() == View.VISIBLE) {
                    hideIndex();
                } else {
                    showIndex();
                }
            }
        });
        // Only on a first start: after recreation the fragment manager restores the index fragment
        // itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pdfReader_index, new MOLPdfIndexFragment()).commit();
        }
    }

    /** Inserts the ad page after the first page. */
    @Override
    protected void buildPages() {
        super.buildPages();
        // With three PDF pages the list becomes page 1, ad, page 2, page 3; a single-page issue or
        // a missing ad unit id gets no ad page.
        String adUnitId = BaseApp.get().usesGoogleAdsInPdfReader()
                ? BaseApp.get().getGoogleAdUnitId("EPAPER", "page-ad-1") : null;
        if (adUnitId != null && mPages.size() > 1) {
            Bundle args = new Bundle();
            args.putString(MOLPdfAdPageFragment.ARG_ADUNIT_ID, adUnitId);
            mPages.add(1, new PageFragment.ViewPage(-1, MOLPdfAdPageFragment.class, args));
        }
    }

    @Override
    protected void onPageShown(PageFragment page) {
        // Impressions are counted when the ad page is shown, not when it is built.
        if (page instanceof MOLPdfAdPageFragment) {
            ((MOLPdfAdPageFragment) page).recordImpression();
        }
    }

    public void showIndex() {
        mIndexView.setVisibility(View.VISIBLE);
    }

    public void hideIndex() {
        mIndexView.setVisibility(View.GONE);
    }

    /** The issue's own cover.png, or null. */
    public String getCoverUrl() {
        File cover = new File(getPdfLib().getDir(), "cover.png");
        return cover.exists() ? Uri.fromFile(cover).toString() : null;
    }

    public boolean isBeilagePdf() {
        return mDoc != null && BaseApp.get().regionModel().isBeilage(mDoc.getGroup());
    }

    public String getGATrackingLabel() {
        return mDoc != null ? GA.getDocumentTrackingLabel(mDoc) : null;
    }

    public String getRessortForPage(int idx) {
        JSONObject page = getPdfLib().getPage(idx);
        // optString gives an empty string when the page has no ressort; null means there is no
        // such page.
        return page != null ? page.optString("ressort") : null;
    }
}
