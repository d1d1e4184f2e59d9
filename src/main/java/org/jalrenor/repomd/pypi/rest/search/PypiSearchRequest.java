/*
 * Parses an XML-RPC methodCall body into a search request. fromStream parses the XML with DOCTYPE
 * declarations disallowed and secure processing on, checks that methodName is "search", then reads
 * the first param's struct into a field-to-string map and the optional second param as the
 * operator. The private helpers look only at direct child elements and skip text and whitespace
 * nodes. Malformed XML, another method or no first param become a WebApplicationException carrying
 * status 400 and a text message.
 */
package org.jalrenor.repomd.pypi.rest.search;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XML-RPC call search(spec, operator): spec maps a field to a string or an array of strings
 * (the first one counts), the operator is "and" (default) or "or".
 */
public class PypiSearchRequest {

    public enum OperatorType {AND, OR}

    /**
     * Keeps the struct's member order; a repeated member name keeps its first position but takes
     * the last value.
     */
    private final Map<String, String> searchParams = Maps.newLinkedHashMap();
    private OperatorType operatorType = OperatorType.AND;

    /**
     * A body that is no search call gives 400.
     */
    public static PypiSearchRequest fromStream(InputStream stream) {
        PypiSearchRequest request = new PypiSearchRequest();
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations refused, the body cannot declare external entities or
            // entity expansions, and such a body fails in parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(stream);
        } catch (Exception e) {
            throw badRequest("Cannot parse the search request: " + e.getMessage());
        }
        Element call = document.getDocumentElement();
        List<Element> methodName = children(call, "methodName");
        if (methodName.isEmpty() || !"search".equals(methodName.get(0).getTextContent().trim())) {
            throw badRequest("Only the search method is supported");
        }
        List<Element> params = children(call, "params");
        // A missing params element is treated like a missing param and ends in the 400 below.
        List<Element> param = params.isEmpty() ? List.of() : children(params.get(0), "param");
        if (param.isEmpty()) {
            throw badRequest("search needs a spec");
        }
        // A spec that is not a struct, such as a bare string, is not an error; the map just stays
        // empty.
        Element spec = valueContent(first(param.get(0), "value"));
        if (spec != null && "struct".equals(spec.getTagName())) {
            for (Element member : children(spec, "member")) {
                Element name = first(member, "name");
                String value = stringOf(first(member, "value"));
                // Members with no name, a struct value or an empty array are skipped.
                if (name != null && value != null) {
                    request.searchParams.put(name.getTextContent().trim(), value);
                }
            }
        }
        // Example: a second param of <value><string>OR</string></value> selects OR, while "and",
        // any other text or no second param keeps AND.
        if (param.size() > 1 && "or".equalsIgnoreCase(stringOf(first(param.get(1), "value")))) {
            request.operatorType = OperatorType.OR;
        }
        return request;
    }

    /**
     * Returns the live map, so a caller's changes show in this request.
     */
    public Map<String, String> getSearchParams() {
        return searchParams;
    }

    public OperatorType getOperatorType() {
        return operatorType;
    }

    /**
     * A string value (typed or bare), or the first string of an array.
     */
    private static String stringOf(Element value) {
        if (value == null) {
            return null;
        }
        Element content = valueContent(value);
        // No element child means a bare value: "<value> foo </value>" gives "foo".
        if (content == null) {
            return value.getTextContent().trim();
        }
        if ("array".equals(content.getTagName())) {
            Element data = first(content, "data");
            // Recurses into the array's first value, so a nested array yields its first string. An
            // array with no data or no values gives null.
            return data == null ? null : stringOf(first(data, "value"));
        }
        // Any other typed element gives its trimmed text, so "<int>3</int>" gives "3".
        return "struct".equals(content.getTagName()) ? null : content.getTextContent().trim();
    }

    private static Element valueContent(Element value) {
        if (value == null) {
            return null;
        }
        // Returns the first element child whatever its tag, or null when there is none.
        for (Node node = value.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element first(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static WebApplicationException badRequest(String message) {
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
    }
}
