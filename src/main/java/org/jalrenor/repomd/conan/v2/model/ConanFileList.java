/*
 * JSON body holding a nested string map under files; isFileListEmpty is hidden from Jackson
 * serialization and reports true when that map is null or has no entries.
 */
package org.jalrenor.repomd.conan.v2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class ConanFileList {
    private Map<String, Map<String, String>> files;

    @JsonIgnore
    public boolean isFileListEmpty() {
        return files == null || files.isEmpty();
    }
}
