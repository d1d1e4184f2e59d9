/*
 * Holds one fixed error message, which Jackson writes under the JSON key "message"; the getter
 * returns it as given.
 */
package org.jalrenor.repomd.puppet.rest;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An error answer: {"message":"..."}.
 */
public class ErrorResponseModel {

    @JsonProperty("message")
    private final String message;

    public ErrorResponseModel(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
