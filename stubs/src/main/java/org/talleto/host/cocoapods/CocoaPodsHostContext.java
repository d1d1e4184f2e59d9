package org.talleto.host.cocoapods;

import java.util.List;

import org.jalrenor.repomd.cocoapods.CocoaPodsWorkContext;
import org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the CocoaPods work context. The index lives under .specs; a pod's licences go
 * to its pods.licenses attribute (an empty or null list removes it).
 */
public class CocoaPodsHostContext extends HostWorkContext implements CocoaPodsWorkContext {

    public static final String PODS_LICENSES_PROP = "pods.licenses";

    public CocoaPodsHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
    }

    @Override
    public String getIndexPath() {
        return CocoaPodsConstants.SPECS_PATH;
    }

    @Override
    public void setLicensesOnPath(String path, List<String> licenses) {
        Object[] values = licenses == null ? new Object[0] : licenses.toArray();
        getStorage().repo(this).setAttributes(path, PODS_LICENSES_PROP, values);
    }
}
