/*
 * Serializes search results as an XML-RPC methodResponse holding one array. asXml writes the whole
 * document into a StringWriter in list order, one struct per result with an int _pypi_ordering and
 * the string members name, version and summary. Only values pass through XML escaping, because
 * member names are fixed.
 */
package org.jalrenor.repomd.pypi.rest.search;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The XML-RPC answer to search(): an array of structs with _pypi_ordering, name, version, summary.
 */
public class PypiSearchResponse {

    private final List<PypiSearchResult> results;

    public PypiSearchResponse(List<PypiSearchResult> results) {
        this.results = results;
    }

    /**
     * The returned writer already holds the complete document; toString gives the text.
     */
    public Writer asXml() {
        StringWriter writer = new StringWriter();
        writer.append("<?xml version='1.0'?>\n<methodResponse><params><param><value><array><data>\n");
        for (PypiSearchResult result : results) {
            writer.append("<value><struct>")
                    .append("<member><name>_pypi_ordering</name><value><int>").append(String.valueOf(result.getOrdering()))
                    .append("</int></value></member>");
            member(writer, "name", result.getName());
            member(writer, "version", result.getVersion());
            member(writer, "summary", result.getSummary());
            writer.append("</struct></value>\n");
        }
        writer.append("</data></array></value></param></params></methodResponse>\n");
        return writer;
    }

    private static void member(StringWriter writer, String name, String value) {
        // Escaping keeps characters such as < and & in a summary from breaking the document.
        writer.append("<member><name>").append(name).append("</name><value><string>")
                .append(StringEscapeUtils.escapeXml(value)).append("</string></value></member>");
    }
}
