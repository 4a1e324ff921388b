/*
 * Works in two stages. The @BeforeClass method sets the system properties the backend and billing
 * need. The test then waits on the app through MAZAppTest.awaitLoaded and a fixed looper-pumping
 * loop before it reads the views. All printed output comes from the laid-out view tree and the app
 * state, and names() and shown() turn rows and buttons into text. The screenshot is drawn at the
 * same 720 by 1280 size the layout uses.
 */
package com.branetra.epaper.maz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.BackendServer;

/**
 * The start command (see README): starts the backend stand-in with a data folder, boots the app
 * from its manifest, prints what the kiosk shows and writes a screenshot to target/kiosk.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskLauncher {

    @BeforeClass
    public static void startBackend() throws Exception {
        // data defaults to stubs/data and port to 0; the backend URL below uses getPort, not the
        // requested value.
        BackendServer server = new BackendServer(new File(System.getProperty("data", "stubs/data")),
                Integer.getInteger("port", 0));
        server.start();
        // Keeps a catalogue path given on the command line and falls back to the default only when
        // none is set.
        System.setProperty("billing.catalogue", System.getProperty("billing.catalogue", "stubs/data/billing-catalogue.json"));
        System.setProperty("maz.backend", "http://127.0.0.1:" + server.getPort());
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns once the app's status code leaves 0, or after about five seconds.
        MAZAppTest.awaitLoaded();
        // the covers load on worker threads
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 25 ms give the workers about one second, and each round idles the
            // main looper to run the callbacks they posted.
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        // Exact 720 by 1280 specs give the window the same size as the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);

        System.out.println("Backend:   " + System.getProperty("maz.backend") + " (status " + App.get().getState().getStatusCode() + ")");
        PdfGroup region = MAZApp.get().regionModel().getSelectedRegionPdfGroup();
        System.out.println("Region:    " + (region == null ? "-" : region.getName()));
        System.out.println("Issue:     " + ((TextView) root.findViewById(R.id.pdfDoc_date)).getText());
        System.out.println("Beilagen:  " + names(root, R.id.kiosk_beilageRecyclerView));
        // With the Sollazo widget, prints the brochure web view's last loaded URL through its
        // Robolectric shadow; otherwise prints the names in the supplements row.
        System.out.println("Prospekte: " + (MAZApp.get().hasSollazoWidget()
                ? "brochure widget " + shadowOf((WebView) root.findViewById(R.id.wvBrochureWidget)).getLastLoadedUrl()
                : names(root, R.id.kiosk_supplementsRecyclerView)));
        // The buy button is searched for inside the main item only.
        System.out.println("Buttons:   region " + shown(root, R.id.kiosk_regionButton) + ", login " + shown(root, R.id.kiosk_loginButton)
                + ", buy " + shown(root.findViewById(R.id.kiosk_mainItem), R.id.pdfDoc_buyButton));

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/kiosk.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Returns "-" for a hidden row. Otherwise maps each adapter item id to its document in the
     * main JSON and joins the names with commas.
     */
    private static String names(View root, int recyclerViewId) {
        RecyclerView recyclerView = root.findViewById(recyclerViewId);
        if (recyclerView.getVisibility() != View.VISIBLE || !recyclerView.isShown()) {
            return "-";
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            PdfDocument doc = App.get().getState().getMainJSON().getDocumentById(recyclerView.getAdapter().getItemId(i));
            names.append(i == 0 ? "" : ", ").append(doc.getName());
        }
        return names.toString();
    }

    private static String shown(View root, int id) {
        View view = root.findViewById(id);
        // A missing view counts as hidden, and so does one inside a hidden parent, since isShown
        // checks ancestors.
        return view != null && view.isShown() ? "shown" : "hidden";
    }
}
