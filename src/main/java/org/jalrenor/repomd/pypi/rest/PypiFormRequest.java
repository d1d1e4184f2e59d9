package org.jalrenor.repomd.pypi.rest;

import com.google.common.collect.ImmutableSet;

import java.io.InputStream;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import org.jalrenor.repomd.pypi.model.PypiMetadata;

/**
 * The non-metadata fields of a distutils/twine form post; the metadata fields are parsed apart.
 */
@Builder
@ToString(exclude = "content")
public class PypiFormRequest {

    /**
     * The form fields that go to this request rather than to the metadata.
     */
    public static final Set<String> FORM_REQUEST_FIELDS = ImmutableSet.of(
            ":action", "md5_digest", "filetype", "protocol_version", "comment", "content");

    private final String action;
    @Getter
    private final String md5Digest;
    private final String fileType;
    private final String protocolVersion;
    private final String comment;
    private final InputStream content;
    @Getter
    private final String filename;
    @Getter
    private final PypiMetadata metadata;

    public Action getAction() {
        return Action.fromString(action);
    }

    public InputStream getFileContent() {
        return content;
    }

    public enum Action {
        Upload("file_upload"), Submit("submit"), SubmitForm("submit_form"), Unsupported(null);

        private final String value;

        Action(String value) {
            this.value = value;
        }

        /**
         * Unsupported for any other or a missing value, never null.
         */
        static Action fromString(String value) {
            for (Action action : values()) {
                if (action.value != null && action.value.equals(value)) {
                    return action;
                }
            }
            return Unsupported;
        }
    }
}
