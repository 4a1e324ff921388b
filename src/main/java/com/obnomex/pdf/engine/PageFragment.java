package com.obnomex.pdf.engine;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of one page in the reader's pager.
 */
public class PageFragment extends Fragment {

    private ViewPage mViewPage;

    /** The reader's page this fragment shows, or null. */
    public ViewPage getViewPage() {
        return mViewPage;
    }

    /**
     * One page of the reader: a PDF page (rawIdx >= 0) or an inserted page (rawIdx -1), shown by
     * a fragment of the given class with the given arguments.
     */
    public static class ViewPage {

        public final int rawIdx;
        private final Class<? extends PageFragment> mFragmentClass;
        private final Bundle mArgs;

        public ViewPage(int rawIdx, Class<? extends PageFragment> fragmentClass, Bundle args) {
            this.rawIdx = rawIdx;
            mFragmentClass = fragmentClass;
            mArgs = args;
        }

        public PageFragment createFragment() {
            try {
                PageFragment f = mFragmentClass.newInstance();
                f.setArguments(mArgs);
                f.mViewPage = this;
                return f;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
