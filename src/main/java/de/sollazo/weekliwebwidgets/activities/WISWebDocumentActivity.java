/*
 * Shows one document full screen in the activity's WebView, choosing between a stored copy and a
 * web load. The URL, numeric identifier, product type and browser configuration come from the
 * launching intent on first creation and from the saved bundle after recreation;
 * onSaveInstanceState writes them back under the same keys. onCreate then looks up the stored
 * documents for the product type. When the identifier is among them and the configuration asks for
 * offline loading, the brochure or publication service fills the WebView; otherwise the document
 * browser loads the URL into the same view.
 */
package de.sollazo.weekliwebwidgets.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;
import de.sollazo.weekliwebwidgets.services.WISPublicationService;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;

import java.util.HashMap;

public class WISWebDocumentActivity extends AppCompatActivity {
    /**
     * These keys name both the intent extras and the saved-state entries, so one constant serves
     * both read paths in onCreate.
     */
    public static final String BROCHURE_URL_TAG = "brochureUrlTag";
    public static final String IDENTIFIER_TAG = "identifierTag";
    public static final String PRODUCT_TYPE_TAG = "productTypeTag";
    public static final String DOCUMENT_BROWSER_CONF_TAG = "documentBrowserConf";

    private String url;
    private int identifier;
    private int productType;

    private WISDocumentBrowserConf documentConf;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_brochure_view);
        // A null bundle means a fresh launch, so values come from the intent; after recreation the
        // bundle written by onSaveInstanceState is used instead.
        if(savedInstanceState == null) {
            url = getIntent().getStringExtra(BROCHURE_URL_TAG);
            // A missing extra yields 0 for the identifier and the product type.
            identifier = getIntent().getIntExtra(IDENTIFIER_TAG, 0);
            productType = getIntent().getIntExtra(PRODUCT_TYPE_TAG, 0);
            documentConf = getIntent().getParcelableExtra(DOCUMENT_BROWSER_CONF_TAG);
        } else{
            url = savedInstanceState.getString(BROCHURE_URL_TAG);
            identifier = savedInstanceState.getInt(IDENTIFIER_TAG);
            productType = savedInstanceState.getInt(PRODUCT_TYPE_TAG);
            documentConf = savedInstanceState.getParcelable(DOCUMENT_BROWSER_CONF_TAG);

        }

        // Stored documents for this product type, keyed by identifier; the key test below decides
        // whether an offline copy exists.
        HashMap<Integer, Object> productDocument = WISProductServices.getProductDocument(this, WISDefinitions.ProductType.fromInt(productType));
        // Offline loading stays off unless a configuration was passed and its flag is set; a null
        // configuration always takes the web path.
        boolean loadOffline = false;
        if(documentConf != null)
            loadOffline = documentConf.isLoadOfflineDocumentOnOpenDocumentViewer();

        // Both tests must hold. For example, with identifier 5 stored but the flag false, the else
        // branch loads the URL. The else pairs with this if, because the switch is a single
        // statement.
        if(productDocument.containsKey(identifier) && loadOffline)
            switch (WISDefinitions.ProductType.fromInt(productType)){
                case WISProductTypeBrochure:
                    WISBrochureService.getInstance().documentWebView(this, findViewById(R.id.wvBrochureView), identifier);
                    break;
                case WISProductTypePublication:
                    WISPublicationService.getInstance().documentWebView(this, findViewById(R.id.wvBrochureView), identifier);
                    break;
                // Any other product type matches neither case and calls no loader.
                default:
                    break;
            }
        else
            WISWebDocumentBrowser.getInstance()
                    .activity(this)
                    .webView(findViewById(R.id.wvBrochureView))
                    .documentBrowserConf(documentConf)
                    .url(url)
                    .start();
    }


    /**
     * name : onSaveInstanceState
     *
     * @brief save important informations when the state of the activity change
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // A null URL is not stored, so a restored bundle yields null for it, as on a fresh launch
        // without the extra.
        if(url != null)
            outState.putString(BROCHURE_URL_TAG, url);
        outState.putInt(IDENTIFIER_TAG, identifier);
        outState.putInt(PRODUCT_TYPE_TAG, productType);
        // The configuration is put only when present; restoring then reads null and onCreate falls
        // back to the web path.
        if(documentConf != null)
            outState.putParcelable(DOCUMENT_BROWSER_CONF_TAG, documentConf);
        // The fields are written before the superclass call, which completes the bundle.
        super.onSaveInstanceState(outState);
    }
}
