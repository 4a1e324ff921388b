/*
 * Shows a single 300x250 ad as a page inside the PDF reader. onCreateView builds the ad view once
 * per view lifetime and keeps it invisible. The first onResume after that makes it visible and
 * sends the ad request, while later resumes only resume it. A failed load removes this page from
 * the reader activity, and a successful one hides the info text. Impressions are counted manually
 * through recordImpression, and onDestroyView destroys the ad view so the next view gets a fresh
 * one.
 */
package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.epaper.R;
import com.obnomex.epaper.model.AdTagManager;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;

public class MOLPdfAdPageFragment extends PageFragment {
  private final static boolean DBG = false;

  public final static String ARG_ADUNIT_ID = "adUnitId";

  protected String        mAdUnitId;
  private PublisherAdView mAdView;
  private FrameLayout     mAdContainer;
  private TextView        mInfoTextView;

  public MOLPdfAdPageFragment() {
  }

  public MOLPdfReaderActivity getPdfActivity() {
    return (MOLPdfReaderActivity) PdfReaderActivity.get();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requires an arguments bundle; the ad unit id taken from it is applied to the ad view in
    // onCreateView.
    mAdUnitId = getArguments().getString(ARG_ADUNIT_ID);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.pdf_ad_page, container, false);
    mAdContainer = (FrameLayout) v.findViewById(R.id.pdfAdContainer);

    // mAdView is null on first creation and after onDestroyView, so each new view hierarchy gets
    // its own ad view.
    if (mAdView == null) {
      mAdView = new PublisherAdView(getContext());
      mAdContainer.addView(mAdView, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      // With manual impressions on, an impression is reported only when recordImpression is
      // called.
      mAdView.setManualImpressionsEnabled(true);
      // Invisibility marks that no request has been made yet for this ad view; onResume checks it
      // to decide whether to load.
      mAdView.setVisibility(View.INVISIBLE);

      mAdView.setAdSizes(new AdSize(300, 250));
      mAdView.setAdUnitId(mAdUnitId);
    }

    mInfoTextView = (TextView) v.findViewById(R.id.pdfAdInfo);

    mAdView.setAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(final int errorCode) {
        if (getPdfActivity() == null) {
          return;
        }
        // Drop the ad page from the reader when no ad could be loaded
        getPdfActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Checked again inside the runnable because the activity or the page may be gone by
            // the time it runs.
            if (getPdfActivity() != null && getViewPage() != null) {
              getPdfActivity().removePage(getViewPage());
              getPdfActivity().notifyPagesDataChanged();
            }
          }
        });
      }

      @Override
      public void onAdLoaded() {
        mAdView.post(new Runnable() {
          @Override
          public void run() {
            mInfoTextView.setVisibility(View.INVISIBLE);
          }
        });
      }
    });
    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (mAdView != null) {
      mAdView.destroy();
      mAdView = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mAdView != null) {
      mAdView.pause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Only the first resume after the view is created loads an ad, because that run also sets the
    // view visible; later resumes take the else branch and just resume it.
    if (getActivity() != null && mAdView != null && mAdView.getVisibility() != View.VISIBLE) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mAdView.setVisibility(View.VISIBLE);
          final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
          // Request non-personalized ads when tracking is disabled
          if (!AdTagManager.get().trackingEnabled()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            builder.addCustomTargeting("gdpr", "dnt");
            builder.addCustomTargeting("npa", "1");
          }
          mAdView.loadAd(builder.build());
          mAdView.resume();
        }
      });
    } else if (mAdView != null) {
      mAdView.resume();
    }
  }

  /**
   * Does nothing once the ad view has been destroyed.
   */
  public void recordImpression() {
    if (mAdView != null) {
      mAdView.recordManualImpression();
    }
  }
}
