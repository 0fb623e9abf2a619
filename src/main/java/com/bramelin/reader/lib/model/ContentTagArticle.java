/*
 * Models an article that carries tag and group metadata on top of ContentArticle, in eight string
 * fields filled after construction. mapRepresentation turns the shared article data and these
 * fields into a string-keyed map, sending each plain string through Util.safeString.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.HashMap;

public class ContentTagArticle extends ContentArticle {

    /**
     * Package-private fields, so other classes in this package can read and write them directly as
     * well as through the getters and setters.
     */
    String groupColor;
    String groupId;
    String groupName;
    String originalSourceIssueId;
    String originalSourceIssueName;
    String parentId;
    String tagColor;
    String tagName;

    // Constructor
    public ContentTagArticle(DownloadedContentSetManager dcsm, String id) {
        super(dcsm, id);
    }

    // Getters
    public String getGroupColor() {
        return groupColor;
    }
    public String getGroupId() {
        return groupId;
    }
    public String getGroupName() {
        return groupName;
    }
    public String getOriginalSourceIssueId() {
        return originalSourceIssueId;
    }
    public String getOriginalSourceIssueName() {
        return originalSourceIssueName;
    }
    public String getParentId() {
        return parentId;
    }
    public String getTagColor() {
        return tagColor;
    }
    public String getTagName() {
        return tagName;
    }


    // HashMap
    @Override
    public HashMap<String, Object> mapRepresentation() {

        // The map is built from scratch rather than extending super.mapRepresentation(), so it
        // holds only the keys put in this method; the originalSourceIssue fields are not among
        // them.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", Util.safeString(contentTypeString));
        map.put("link", Util.safeString(url));
        map.put("title", Util.safeString(title));
        map.put("summary", Util.safeString(summary));
        map.put("published", Util.safeString(publishDate));
        // The image and contains entries are whatever the inherited helpers return and do not pass
        // through Util.safeString.
        map.put("image", this.imageMapRepresentation());
        map.put("contains", this.containsMapRepresentation());

        map.put("groupColor", Util.safeString(groupColor));
        map.put("tagColor", Util.safeString(tagColor));
        map.put("groupId", Util.safeString(groupId));
        map.put("groupName", Util.safeString(groupName));
        map.put("tagName", Util.safeString(tagName));
        // tagId and id come from the inherited getTagID and getID; no field in this class holds
        // them.
        map.put("tagId", Util.safeString(getTagID()));
        map.put("parentId", Util.safeString(parentId));
        map.put("id", Util.safeString(getID()));
        map.put("issueId", Util.safeString(issueId));

        return map;
    }


    // Setters
    public void setGroupColor(String groupColor) {
        this.groupColor = groupColor;
    }
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    public void setGroupName(String groupName) { this.groupName = groupName;}
    public void setOriginalSourceIssueId(String originalSourceIssueId) {
        this.originalSourceIssueId = originalSourceIssueId;
    }
    public void setOriginalSourceIssueName(String originalSourceIssueName) {
        this.originalSourceIssueName = originalSourceIssueName;
    }
    public void setParentId(String parentId) {this.parentId = parentId;}
    public void setTagColor(String tagColor) {this.tagColor = tagColor;}
    public void setTagName(String tagName){this.tagName = tagName;}

}
