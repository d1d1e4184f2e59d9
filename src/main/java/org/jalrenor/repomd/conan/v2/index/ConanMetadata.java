/*
 * Package metadata holding one formatted timestamp string; the no-args form leaves it null.
 */
package org.jalrenor.repomd.conan.v2.index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.repomd.PackageMetadata;

@Data
@AllArgsConstructor
@NoArgsConstructor
class ConanMetadata implements PackageMetadata {
    private String timestamp;
}
