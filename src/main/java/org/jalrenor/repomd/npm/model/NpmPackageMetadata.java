/*
 * Maps the npm package document to public fields through Jackson: unknown properties are dropped
 * on read and null fields are left out on write. The version listing has its own serializer and
 * deserializer pair, so a document holding a "latest" marker instead of version objects reads and
 * writes in that same form. The three collection fields start non-null, so code building a
 * document can add entries to them directly.
 */
package org.jalrenor.repomd.npm.model;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The document of a package: its general fields, dist-tags, times and all version documents. A
 * publish body also carries the tarball in "_attachments".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NpmPackageMetadata {

    @JsonProperty("_id")
    public String id;
    public String name;
    public String description;
    public String homepage;
    public JsonNode maintainers;
    public JsonNode author;
    public JsonNode repository;
    public JsonNode keywords;
    public JsonNode contributors;
    public JsonNode bugs;
    public JsonNode license;
    /**
     * Starts empty, so a document read without "dist-tags" still has an object to add tags to.
     */
    @JsonProperty("dist-tags")
    public Entries distTags = new Entries();
    public Entries time = new Entries();
    public Versions versions = new Versions();
    @JsonProperty("_attachments")
    public Attachments attachments;

    /**
     * A plain JSON object of strings (dist-tags, time), in insertion order.
     */
    public static class Entries extends LinkedHashMap<String, String> {
        public void add(String key, String value) {
            put(key, value);
        }

        /**
         * Returns this object itself, so a putAll through it changes the tags in place.
         */
        public Map<String, String> getMap() {
            return this;
        }
    }

    /**
     * The version documents by version. With {@link #latest} set, the JSON is the legacy listing's
     * {"&lt;latest&gt;": "latest"} instead.
     */
    @JsonSerialize(using = VersionsSerializer.class)
    @JsonDeserialize(using = VersionsDeserializer.class)
    public static class Versions {
        public Map<String, NpmMetadata> map = new LinkedHashMap<String, NpmMetadata>();
        /**
         * A non-blank value makes the serializer ignore map entirely.
         */
        public String latest;
    }

    public static class Attachments extends LinkedHashMap<String, Attachment> {
        public Map<String, Attachment> getMap() {
            return this;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Attachment {
        public String content_type;
        public String data;
        public Long length;
    }

    public static class VersionsSerializer extends JsonSerializer<Versions> {
        @Override
        public void serialize(Versions versions, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeStartObject();
            if (StringUtils.isNotBlank(versions.latest)) {
                // For example, latest "1.2.0" writes {"1.2.0": "latest"} even when map also has
                // entries; a blank latest falls through to the full listing.
                jgen.writeStringField(versions.latest, "latest");
            } else {
                for (Map.Entry<String, NpmMetadata> entry : versions.map.entrySet()) {
                    // Each version goes through the provider's normal NpmMetadata serialization,
                    // so its null fields are left out and its extra properties are written back.
                    provider.defaultSerializeField(entry.getKey(), entry.getValue(), jgen);
                }
            }
            jgen.writeEndObject();
        }
    }

    public static class VersionsDeserializer extends JsonDeserializer<Versions> {
        @Override
        public Versions deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            Versions versions = new Versions();
            // The parser must sit on the object's start token; an array or a scalar here fails as
            // a mapping error.
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                throw ctxt.mappingException(Versions.class);
            }
            while (jp.nextToken() == JsonToken.FIELD_NAME) {
                String key = jp.getCurrentName();
                JsonToken value = jp.nextToken();
                if (value == JsonToken.VALUE_STRING) {
                    // Other strings are dropped; if several keys hold "latest", the last one read
                    // wins.
                    if ("latest".equals(jp.getText())) {
                        versions.latest = key;
                    }
                } else if (value == JsonToken.START_OBJECT) {
                    // readValueAs consumes the whole nested object, so the next nextToken lands on
                    // the following field name or the closing brace.
                    versions.map.put(key, jp.readValueAs(NpmMetadata.class));
                } else {
                    // Arrays are skipped whole and other scalars are ignored, so neither reaches
                    // the result.
                    jp.skipChildren();
                }
            }
            return versions;
        }
    }
}
