/*
 * Classifies a PdfGroup by the unique key in its properties. Each check returns false when the
 * group, its properties or the key is null. The main group needs an exact match with its code.
 * Prospekte and Beilage groups only need their code to appear anywhere in the key.
 */
package com.branetra.epaper.maz;

import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.p4p.model.PdfGroup;

public class MAZRegionModel extends BaseRegionModel {

    private static final String GROUP_CODE_PREFFIX_MAIN = "MAZBS";
    private static final String GROUP_CODE_PREFFIX_PROSPEKTE = "PROSPEKTE";
    private static final String GROUP_CODE_PREFFIX_BEILAGEN = "BEILAGE";

    @Override
    public boolean isMainGroup(PdfGroup group) {

        // Exact match: a key such as MAZBS2 is not treated as the main group.
        return group != null && group.getProperties() != null && group.getProperties().getUniqueKey() != null
                && group.getProperties().getUniqueKey().equals(
                GROUP_CODE_PREFFIX_MAIN
        );
    }

    @Override
    public boolean isProspekte(PdfGroup group) {

        // A key that contains both PROSPEKTE and BEILAGE passes this check and isBeilage as well.
        return group != null && group.getProperties() != null && group.getProperties().getUniqueKey() != null
                && group.getProperties().getUniqueKey().contains(GROUP_CODE_PREFFIX_PROSPEKTE);
    }

    @Override
    public boolean isBeilage(PdfGroup group) {

        return group != null && group.getProperties() != null && group.getProperties().getUniqueKey() != null
                && group.getProperties().getUniqueKey().contains(GROUP_CODE_PREFFIX_BEILAGEN);
    }
}
