/*
 * Robolectric tests of the issue reader, run on an issue that open writes to disk. open writes an
 * issue.json with one page per given ressort into the app's files directory and starts the reader
 * on that directory. The tests check that the ressort index groups pages and jumps to the right
 * page. They also check that a failed ad page hands over to the next real page. Each test builds
 * its reader through open, then reads the shown page with shown.
 */
package com.obnomex.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class MOLPdfReaderActivityTest {

    @BeforeClass
    public static void noBackend() {
        // Points the backend at loopback port 1, where nothing in these tests listens.
        System.setProperty("maz.backend", "http://127.0.0.1:1");
    }

    /** Opens an unpacked issue whose pages have these ressorts. */
    static MOLPdfReaderActivity open(String... ressorts) throws Exception {
        // Every call reuses the same "issue" directory and overwrites its issue.json.
        File dir = new File(App.get().getFilesDir(), "issue");
        dir.mkdirs();
        JSONArray pages = new JSONArray();
        for (String ressort : ressorts) {
            // Each page object carries only its ressort name.
            pages.put(new JSONObject().put("ressort", ressort));
        }
        FileWriter out = new FileWriter(new File(dir, "issue.json"));
        out.write(new JSONObject().put("pages", pages).toString());
        out.close();
        Intent intent = new Intent(App.get(), MOLPdfReaderActivity.class).putExtra(PdfReaderActivity.EXTRA_DIR, dir.getPath());
        MOLPdfReaderActivity reader = Robolectric.buildActivity(MOLPdfReaderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return reader;
    }

    static PageFragment shown(MOLPdfReaderActivity reader) {
        // Pending fragment transactions are run first, so a page fragment that was committed
        // asynchronously is found.
        reader.getSupportFragmentManager().executePendingTransactions();
        return (PageFragment) reader.getSupportFragmentManager().findFragmentById(R.id.pdfReader_page);
    }

    static void click(MOLPdfReaderActivity reader, int id) {
        reader.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theIndexListsOneEntryPerRessortRunAndATapMovesToItsPage() throws Exception {
        // Six pages give four index entries. Positions 1 to 3 read Titel, Lokales, Sport, so
        // "lokales" joins the Lokales run despite its case, and the empty ressort adds no entry of
        // its own. Sport starts at raw page 4.
        MOLPdfReaderActivity reader = open("Titel", "Lokales", "lokales", "", "Sport", "Sport");
        click(reader, R.id.pdfReader_indexButton);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pdfReader_index).getVisibility());

        RecyclerView list = reader.findViewById(R.id.pdfIndex_recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(4, adapter.getItemCount());
        String titles = "";
        TextView sport = null;
        // Position 0 is skipped. Holders are created and bound through the adapter directly
        // instead of read from laid-out children.
        for (int i = 1; i < 4; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            sport = holder.itemView.findViewById(R.id.pdfIndexRessort_text);
            titles += sport.getText() + ";";
        }
        assertEquals("Titel;Lokales;Sport;", titles);

        // sport now holds the last bound entry. Tapping it shows raw page 4, the first Sport page,
        // and hides the index.
        sport.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, shown(reader).getViewPage().rawIdx);
        assertEquals(View.GONE, reader.findViewById(R.id.pdfReader_index).getVisibility());
    }

    @Test
    public void aFailedAdPageLeavesTheReader() throws Exception {
        MOLPdfReaderActivity reader = open("Titel", "Lokales", "Sport");
        // The click is made without idling the looper, so the ad fragment is seen before its load
        // fails.
        reader.findViewById(R.id.pdfReader_next).performClick();
        assertTrue(shown(reader) instanceof MOLPdfAdPageFragment);

        // Once the looper runs, the ad has failed and raw page 1 is shown. Prev and next then move
        // between pages 0 and 1.
        ShadowLooper.idleMainLooper();
        assertEquals(1, shown(reader).getViewPage().rawIdx);
        click(reader, R.id.pdfReader_prev);
        assertEquals(0, shown(reader).getViewPage().rawIdx);
        click(reader, R.id.pdfReader_next);
        assertEquals(1, shown(reader).getViewPage().rawIdx);
    }
}
