/*
 * Answers outpost control from the plugin's own outpost feature. The feature is fetched on the
 * first call and cached in a field for later calls.
 */
package com.fenvalin.kore.integration.outposts;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.OutpostFeature;
import com.fenvalin.kore.featureobjs.outpost.ControlInfo;
import com.fenvalin.kore.object.Outpost;

class KoreOutpostIntegration implements OutpostHook {
    private OutpostFeature outpostFeature;

    protected KoreOutpostIntegration() {}

    @Override
    public boolean factionControlsOutpost(String outpostID, String faction) {
        // If the lookup yields null, the field stays null and the lookup is tried again on the
        // next call.
        if (outpostFeature == null) {
            outpostFeature = FactionsKore.get().getFeature(OutpostFeature.class);
        }

        if (outpostFeature == null || !outpostFeature.isOn()) {
            return false;
        }
        ControlInfo info = outpostFeature.getFactionControlInfo(faction);

        // An outpost ID with no matching outpost gives false, even though the faction's control
        // info was already fetched.
        Outpost theOutpost = outpostFeature.getOutpost(outpostID);
        if (theOutpost != null) {
            return info.doesControl(theOutpost);
        }
        return false;
    }
}
