package org.talleto.host.addon;

import org.slf4j.Logger;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.host.RequestGate;

/**
 * Server stand-in: the response the add-on manager answers on. It keeps the first error sent
 * (later ones are ignored) for the request filter to answer with.
 */
public class ResponseRecorder implements ArtifactoryResponse {

    private RequestGate.Refusal refusal;

    @Override
    public void sendError(int status, String reason, Logger log) {
        log.debug("Request refused ({}): {}", status, reason);
        if (refusal == null) {
            refusal = new RequestGate.Refusal(status, reason);
        }
    }

    /** The first error sent, or null when none was. */
    public RequestGate.Refusal refusal() {
        return refusal;
    }
}
