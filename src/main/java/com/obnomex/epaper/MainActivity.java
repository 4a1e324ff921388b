package com.obnomex.epaper;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.base.NavigationFragment;
import com.obnomex.epaper.menu.RegionMenuFragment;
import com.obnomex.epaper.menu.WebLoginFragment;
import com.obnomex.p4p.model.PdfDocument;

/**
 * The launcher: the kiosk, with a menu above it (region list, login) and a blocking view.
 */
public class MainActivity extends AppCompatActivity {

    private static boolean sActive;

    private NavigationFragment mMenu;
    private View mMenuView;
    private View mBlockingView;

    /** True while the main activity is resumed. */
    public static boolean isActive() {
        return sActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mMenuView = findViewById(R.id.main_menu);
        mBlockingView = findViewById(R.id.main_blockingView);

        BaseApp.get().initOnMainActivityCreate();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, new KioskFragment())
                    .add(R.id.main_menu, new NavigationFragment(), "menu")
                    .commitNow();
        }
        mMenu = (NavigationFragment) getSupportFragmentManager().findFragmentByTag("menu");
    }

    @Override
    protected void onResume() {
        super.onResume();
        sActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        sActive = false;
    }

    /** Opens the menu on a page: "showLogin" or "showRegion". */
    public void showMenu(boolean animate, String page) {
        Fragment fragment = "showLogin".equals(page) ? WebLoginFragment.newInstance() : new RegionMenuFragment();
        mMenuView.setVisibility(View.VISIBLE);
        mMenu.pushFragment(fragment);
    }

    public void hideMenu(boolean animate) {
        mMenuView.setVisibility(View.GONE);
        mMenu.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void showBlockingView() {
        mBlockingView.setVisibility(View.VISIBLE);
    }

    public void hideBlockingView() {
        mBlockingView.setVisibility(View.GONE);
    }

    /** Opens a main issue. */
    public void onDocumentClicked(PdfDocument doc, int page, Fragment from) {
        onDocumentClicked(doc, null, page, from);
    }

    /** Opens a Beilage or Prospekt shown with its main issue. */
    public void onDocumentClicked(PdfDocument doc, PdfDocument mainDoc, int page, Fragment from) {
        // A document the user may not read goes to the purchase; the others are downloaded
        // unless unpacked already, then opened in the reader.
        if (!BaseApp.get().hasAccess(doc)) {
            BaseApp.get().buyDocument(this, doc);
            return;
        }
        com.obnomex.util.download.zip.ZipDir dir = new com.obnomex.util.download.zip.ZipDir(doc);
        final android.content.Intent reader = new android.content.Intent(this, com.obnomex.epaper.reader.MOLPdfReaderActivity.class)
                .putExtra(com.obnomex.epaper.reader.MOLPdfReaderActivity.EXTRA_DOC_ID, doc.getId())
                .putExtra(com.obnomex.pdf.PdfReaderActivity.EXTRA_DIR, dir.getDir().getPath());
        if (dir.isUnpacked()) {
            startActivity(reader);
            return;
        }
        com.obnomex.util.download.zip.ZipDownload dl = com.obnomex.util.download.zip.ZipDlManager.get().download(dir, true);
        if (dl.getZipDir().getStatus() == 0) {
            android.widget.Toast.makeText(this, R.string.pdf_download_failed, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        showBlockingView();
        dl.setListener(new com.obnomex.util.download.zip.ZipDownloadListener() {
            @Override
            public void onZipDownloadProgressUpdate(com.obnomex.util.download.zip.ZipDownload dl, int progress, int max) {
                if (dl.getZipDir().getStatus() == 3) {
                    hideBlockingView();
                    startActivity(reader);
                }
            }

            @Override
            public void onZipDownloadError(com.obnomex.util.download.zip.ZipDownload dl, int error) {
                hideBlockingView();
                android.widget.Toast.makeText(MainActivity.this, R.string.pdf_download_failed, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }
}
