package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.epaper.R;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageFragment.ViewPage;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PlainPageFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of an unpacked issue (intent extra {@link #EXTRA_DIR}): shows one page at a time, with
 * buttons for the previous and next page.
 */
public class PdfReaderActivity extends AppCompatActivity {

    public static final String EXTRA_DIR = "dir";

    private static PdfReaderActivity sInstance;

    protected final List<ViewPage> mPages = new ArrayList<>();
    private PdfLib mPdfLib;
    private ViewPage mShown;
    private int mCurrent;

    /** The reader that is open, or null. */
    public static PdfReaderActivity get() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.pdf_reader_activity);
        try {
            mPdfLib = new PdfLib(new File(getIntent().getStringExtra(EXTRA_DIR)));
        } catch (Exception e) {
            finish();
            return;
        }
        buildPages();
        findViewById(R.id.pdfReader_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mCurrent - 1);
            }
        });
        findViewById(R.id.pdfReader_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mCurrent + 1);
            }
        });
        showPage(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /** Fills the page list: one plain page per PDF page. */
    protected void buildPages() {
        for (int i = 0; i < mPdfLib.getPageCount(); i++) {
            Bundle args = new Bundle();
            args.putInt(PlainPageFragment.ARG_PAGE, i);
            mPages.add(new ViewPage(i, PlainPageFragment.class, args));
        }
    }

    public PdfLib getPdfLib() {
        return mPdfLib;
    }

    protected void showPage(int pos) {
        if (pos < 0 || pos >= mPages.size()) {
            return;
        }
        mCurrent = pos;
        mShown = mPages.get(pos);
        final PageFragment f = mShown.createFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.pdfReader_page, f)
                .runOnCommit(new Runnable() {
                    @Override
                    public void run() {
                        onPageShown(f);
                    }
                }).commitAllowingStateLoss();
    }

    /** Called once a page's fragment is shown. */
    protected void onPageShown(PageFragment page) {
    }

    /** Shows the page of the given PDF page index (pages[0]). */
    public void selectRawPageIdx(int[] pages, boolean animate) {
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).rawIdx == pages[0]) {
                showPage(i);
                return;
            }
        }
    }

    public void removePage(ViewPage page) {
        mPages.remove(page);
    }

    /** After pages were removed: shows the page now at the current place if the shown one is gone. */
    public void notifyPagesDataChanged() {
        int i = mPages.indexOf(mShown);
        if (i >= 0) {
            mCurrent = i;
        } else {
            showPage(Math.min(mCurrent, mPages.size() - 1));
        }
    }
}
