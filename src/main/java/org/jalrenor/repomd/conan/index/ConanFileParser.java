/*
 * Pulls recipe metadata out of recipe source text with one multiline regular expression per field,
 * namely author, url, license and vendor. Each pattern runs independently against the whole text,
 * and only the first match fills the matching setter on a fresh ConanRecipeMetadata. A field with
 * no match is left unset, so partial recipes still yield an object.
 */
package org.jalrenor.repomd.conan.index;

import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConanFileParser {

    private static final Pattern AUTHOR_PATTERN = getPattern("author");
    private static final Pattern URL_PATTERN = getPattern("url");
    private static final Pattern LICENSE_PATTERN = getPattern("license");
    private static final Pattern VENDOR_PATTERN = getPattern("vendor");

    /**
     * Matches a line that starts with optional spaces, the field name, optional spaces around '=',
     * then a quote. The value runs greedily to the last quote on that line. Because '.' does not
     * cross newlines, the value never spans lines, and the opening and closing quotes may differ.
     * A field name as a suffix, such as "homepage_url", cannot match, because the name must open
     * the line.
     */
    private static Pattern getPattern(String fieldName) {
        return Pattern.compile("^\\s*" + fieldName +"\\s*=\\s*['\"](?<value>.+)['\"]", Pattern.MULTILINE);
    }

    public static ConanRecipeMetadata parseMetadata(String text){
        ConanRecipeMetadata conanRecipeMetadata = new ConanRecipeMetadata();
        setConanRecipeMetadata(conanRecipeMetadata, AUTHOR_PATTERN, text, (v, crm) -> crm.setAuthor(v));
        setConanRecipeMetadata(conanRecipeMetadata, URL_PATTERN, text, (v, crm) -> crm.setUrl(v));
        // The greedy value can hold inner quotes. For license = "MIT", "BSD" the captured value is
        // MIT", "BSD, and stripping every quote turns it into MIT, BSD.
        setConanRecipeMetadata(conanRecipeMetadata, LICENSE_PATTERN, text, (v, crm) -> crm.setLicense(v.replace("\"", "").replace("'", "")));
        setConanRecipeMetadata(conanRecipeMetadata, VENDOR_PATTERN, text, (v, crm) -> crm.setVendor(v));

        return conanRecipeMetadata;
    }

    private static void setConanRecipeMetadata(ConanRecipeMetadata crm, Pattern p, String text, BiConsumer<String,  ConanRecipeMetadata> onSuccess) {
        Matcher m = p.matcher(text);
        // find() takes only the first match, so a repeated field keeps its earliest value.
        if (m.find()) {
            onSuccess.accept( m.group("value"), crm);
        }
    }
}
