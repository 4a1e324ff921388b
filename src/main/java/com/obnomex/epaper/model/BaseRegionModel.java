package com.obnomex.epaper.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The editions (region groups) of the main JSON, the selected one, and the Beilagen and Prospekte
 * that come with an issue. Each brand app tells which groups are which.
 */
public abstract class BaseRegionModel {

    private static final String PREF_SELECTED_REGION = "selectedRegion";

    public abstract boolean isMainGroup(PdfGroup group);

    public abstract boolean isProspekte(PdfGroup group);

    public abstract boolean isBeilage(PdfGroup group);

    private List<PdfGroup> groups() {
        MainJSON json = App.get().getState().getMainJSON();
        return json == null ? Collections.<PdfGroup>emptyList() : json.getGroups();
    }

    private SharedPreferences prefs() {
        return App.get().getSharedPreferences("regions", Context.MODE_PRIVATE);
    }

    /** The editions: the groups that are neither Beilage nor Prospekte. */
    public List<PdfGroup> getRegionGroups() {
        List<PdfGroup> regions = new ArrayList<>();
        for (PdfGroup group : groups()) {
            if (!isBeilage(group) && !isProspekte(group)) {
                regions.add(group);
            }
        }
        return regions;
    }

    /** The stored choice, else the main group. */
    public PdfGroup getSelectedRegionPdfGroup() {
        int selectedId = prefs().getInt(PREF_SELECTED_REGION, -1);
        PdfGroup mainGroup = null;
        for (PdfGroup group : getRegionGroups()) {
            if (group.getGroupId() == selectedId) {
                return group;
            }
            if (mainGroup == null && isMainGroup(group)) {
                mainGroup = group;
            }
        }
        return mainGroup;
    }

    public void setSelectedRegionPdfGroup(PdfGroup group) {
        prefs().edit().putInt(PREF_SELECTED_REGION, group.getGroupId()).apply();
        EV.post("evRegionChanged", group);
    }

    public List<PdfDocument> getBeilagenDocs(PdfDocument mainDoc) {
        return sameDayDocs(mainDoc, true);
    }

    public List<PdfDocument> getProspekteDocs(PdfDocument mainDoc) {
        return sameDayDocs(mainDoc, false);
    }

    /** The documents of the Beilage (or Prospekte) groups released on the day of mainDoc. */
    private List<PdfDocument> sameDayDocs(PdfDocument mainDoc, boolean beilage) {
        List<PdfDocument> docs = new ArrayList<>();
        if (mainDoc == null) {
            return docs;
        }
        for (PdfGroup group : groups()) {
            if (beilage ? isBeilage(group) : isProspekte(group)) {
                for (PdfDocument doc : group.getDocuments()) {
                    if (DateUtils.isSameDay(doc.getReleaseDateFull(), mainDoc.getReleaseDateFull())) {
                        docs.add(doc);
                    }
                }
            }
        }
        return docs;
    }
}
