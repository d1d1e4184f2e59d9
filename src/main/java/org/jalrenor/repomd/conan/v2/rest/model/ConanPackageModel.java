package org.jalrenor.repomd.conan.v2.rest.model;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Coordinates of a recipe or package as given by a request; fields not in the request stay null.
 */
@Builder(toBuilder = true)
@Getter
@Setter
@ToString
public class ConanPackageModel {

    private String packageName;
    private String version;
    private String user;
    private String channel;
    private String rRev;
    private String packageId;
    private String pRev;
    private String packageFilePath;

    /**
     * @return name/version@user/channel, for messages
     */
    public String toRecipeCoordinatesString() {
        return packageName + "/" + version + "@" + user + "/" + channel;
    }
}
