/*
 * Search criteria for Conan references: a blank name, version, user or channel matches any value,
 * and properties defaults to an empty map.
 */
package org.jalrenor.repomd.conan.search;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchParams {
    private String packageId;
    private String version;
    private String user;
    private String channel;
    private Map<String, String> properties = new HashMap<>();
}
