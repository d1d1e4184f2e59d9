/*
 * Describes one page of a listing and builds its first, previous, current and next links from a
 * URL path, module name, optional module groups, limit and offset. Each getter builds its link on
 * first call and caches it in the field. So setUrlPath and setModuleName must come before the
 * first link getter, and later changes to offset or limit do not refresh links already cached.
 * Total only decides whether a next link exists.
 */
package org.jalrenor.repomd.puppet.model;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.puppet.util.PuppetUtils;

@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@JsonPropertyOrder({"limit", "offset", "first", "previous", "current", "next"})
public class Pagination {

    // The three JsonIgnore fields are only inputs for building links and are never serialized.
    @JsonIgnore
    private String moduleName;

    @JsonIgnore
    private String moduleGroups;

    @JsonIgnore
    private String urlPath;

    @JsonProperty("limit")
    private int limit = PuppetUtils.DEFAULT_PAGINATION_LIMIT;

    @JsonProperty("offset")
    private int offset = 0;

    @JsonProperty("first")
    private String first;

    @JsonProperty("previous")
    private String previous;

    @JsonProperty("current")
    private String current;

    @JsonProperty("next")
    private String next;

    // Total is not in the property order list, so it is written after the six ordered fields.
    @JsonProperty("total")
    private int total;

    public void setModuleGroups(String moduleGroups) {
        this.moduleGroups = moduleGroups;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public String getFirst() {
        if (first == null){
            this.first = buildPaginatedUri(0);
        }
        return first;
    }

    public String getCurrent() {
        if (current == null){
            this.current = buildPaginatedUri(offset);
        }

        return current;
    }

    // Steps back one limit, clamped at zero: offset 10 with limit 20 gives a previous offset of 0.
    // On the first page the field is forced to null, overriding any value set before.
    public String getPrevious() {
        int offset = Math.max(this.offset - limit, 0);

        if (this.offset == 0){ // first page, there's no previous
            this.previous = null;
        }else if (this.previous == null){
            this.previous = buildPaginatedUri(offset);
        }

        return previous;
    }

    // A next link exists only while offset + limit < total. With offset 20, limit 20 and total 45
    // it points to offset 40; with total 40 it is null and any stored value is cleared.
    public String getNext() {
        if (!hasNext()) {
            this.next = null;
        }else if (this.next == null){
            this.next = buildPaginatedUri(this.offset + this.limit);
        }
        return next;
    }

    private boolean hasNext() {
        return (offset + limit < total);
    }

    // The link is urlPath, then the name directly after it, then an optional &module_groups= part,
    // then &limit= and &offset=. urlPath must be set, because replaceName calls contains on it.
    private String buildPaginatedUri(int offset) {

        String moduleGroupsParam = moduleGroups == null ? "" : "&module_groups=" + moduleGroups;

        return String.join("",urlPath, replaceName(moduleName), moduleGroupsParam,"&limit=", str(limit),"&offset=", str(offset));
    }

    private static String str(int value){
        return String.valueOf(value);
    }

    public int getTotal() {
        return total;
    }

    //katello-katello --> katello%2Fkatello
    private String replaceName(String moduleName){

        if (urlPath.contains("modules")) {
            return moduleName.replace("-","%2F");
        }

        return moduleName;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }
}
