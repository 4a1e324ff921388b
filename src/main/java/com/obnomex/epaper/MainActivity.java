/*
 * Hosts the kiosk and a menu layer above it. On first creation it adds a NavigationFragment that
 * serves as the menu stack, then adds the kiosk either at once, if the app state already has a
 * status code, or when the "evAppInitDone" event arrives. showMenu pushes a login or region page
 * onto that stack, and hideMenu hides the menu view and empties the stack. A document click checks
 * access and hands unreadable ones to the purchase. It opens unpacked ones directly, and otherwise
 * starts a download behind a progress bar and the blocking view, opening the reader once the
 * download reports its final status. The static active flag is what the push service checks.
 */
package com.obnomex.epaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.base.NavigationFragment;
import com.obnomex.epaper.menu.RegionMenuFragment;
import com.obnomex.epaper.menu.WebLoginFragment;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;

/**
 * The launcher: the kiosk, with a menu above it (region list, login) and a blocking view.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so that the push service can read it without an activity reference.
     */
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

        // Runs on every creation, including recreation after a configuration change, so the
        // purchase restore repeats then.
        BaseApp.get().initOnMainActivityCreate();

        // After recreation the fragment manager restores the menu and the kiosk itself; adding
        // them again here would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_menu, new NavigationFragment(), "menu")
                    .commitNow();
            // The kiosk's layout follows the main JSON (hasSollazoWidget), so the kiosk is shown
            // once the app has loaded its content, or failed to.
            if (BaseApp.get().getState().getStatusCode() != 0) {
                showKiosk();
            } else {
                EV.register("evAppInitDone", new EvReceiver() {
                    @Override
                    public boolean uiEvent(String event, Object data) {
                        showKiosk();
                        return false;
                    }
                });
            }
        }
        // This works on first creation only because commitNow above adds the fragment
        // synchronously; a plain commit would leave mMenu null here.
        mMenu = (NavigationFragment) getSupportFragmentManager().findFragmentByTag("menu");
    }

    private void showKiosk() {
        // Allows state loss because the init event can arrive after the activity's state has been
        // saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_content, new KioskFragment())
                .commitAllowingStateLoss();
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
        // Any page other than "showLogin", including null, opens the region list.
        Fragment fragment = "showLogin".equals(page) ? WebLoginFragment.newInstance() : new RegionMenuFragment();
        mMenuView.setVisibility(View.VISIBLE);
        mMenu.pushFragment(fragment);
    }

    public void hideMenu(boolean animate) {
        mMenuView.setVisibility(View.GONE);
        // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, so the next showMenu starts
        // from an empty stack.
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
        ZipDir dir = new ZipDir(doc);
        final Intent reader = new Intent(this, MOLPdfReaderActivity.class)
                .putExtra(MOLPdfReaderActivity.EXTRA_DOC_ID, doc.getId())
                .putExtra(PdfReaderActivity.EXTRA_DIR, dir.getDir().getPath());
        // An already unpacked issue opens without the progress bar or the blocking view.
        if (dir.isUnpacked()) {
            startActivity(reader);
            return;
        }
        ZipDownload dl = ZipDlManager.get().download(dir, true);
        // A status of 0 right after the download is requested ends here with a toast, and no
        // listener is attached.
        if (dl.getZipDir().getStatus() == 0) {
            Toast.makeText(this, R.string.pdf_download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        final ProgressBar progressBar = findViewById(R.id.main_downloadProgress);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // Blocks input until either listener callback hides the view again.
        showBlockingView();
        dl.setListener(new ZipDownloadListener() {
            @Override
            public void onZipDownloadProgressUpdate(ZipDownload dl, int progress, int max) {
                progressBar.setProgress(progress);
                // Only a progress update that carries status 3 closes the progress UI and opens
                // the reader; other updates just move the bar.
                if (dl.getZipDir().getStatus() == 3) {
                    progressBar.setVisibility(View.GONE);
                    hideBlockingView();
                    startActivity(reader);
                }
            }

            @Override
            public void onZipDownloadError(ZipDownload dl, int error) {
                progressBar.setVisibility(View.GONE);
                hideBlockingView();
                Toast.makeText(MainActivity.this, R.string.pdf_download_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
