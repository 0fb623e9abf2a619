/*
 * Lists the content kinds with fixed integer codes 0 to 20 and resolves a kind either from its
 * code or from a type name string.
 */
package com.bramelin.reader.lib.model;

public enum ContentType {

    rootfeed(0),
    issue(1),
    feed(2),
    article(3),
    image(4),
    printPage(5),
    imageTile(6),
    externalUrl(7),
    externalTel(8),
    externalEmail(9),
    externalAudio(10),
    externalVideo(11),
    other(12),
    interstitialAdvert(13),
    bannerAdvert(14),
    advertGroup(15),
    listTemplate(16),
    pdf(17),
    javascriptapp(18),
    tocIndex(19),
    myTagsIssue(20);

    private int id;
    ContentType(int Id) {
        this.id = Id;
    }
    public int getCode() { return id; }

    public static ContentType get(int id) {

        // Linear search over all values; a code outside 0 to 20 returns null.
        for( ContentType e : values() ) {
            if(e.getCode() == id) return e;
        }
        return null;
    }

    public static ContentType get(String contentTypeName) {

        // Switching on a null name throws NullPointerException; unknown names return null.
        switch(contentTypeName) {

            case "Issue":
                return ContentType.issue;

            case "Article":
                return ContentType.article;

            case "Image":
                return ContentType.image;

            case "JavascriptApp":
                // JavascriptApp maps to article, not javascriptapp, and TagIssue and MyTagsIssue
                // below both map to issue, so these names cannot be told apart afterwards.
                return ContentType.article;

            case "Folder":
                return ContentType.feed;

            case "IntersitialAdvertArticle":
                return ContentType.interstitialAdvert;

            case "PrintPage":
                return ContentType.printPage;

            case "TocIndex":
                return ContentType.tocIndex;

            case "TagIssue":
                return ContentType.issue;

            case "MyTagsIssue":
                return ContentType.issue;

            default:
                return null;
        }

    }

}
