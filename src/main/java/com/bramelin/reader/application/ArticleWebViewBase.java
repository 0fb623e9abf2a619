package com.bramelin.reader.application;

/**
 * Activity that shows a single article (and, with the navigation drawer, the print pages) with horizontal swiping.
 * All behaviour is in ContentWebViewBase; the own class lets the manifest and host apps theme or override it apart.
 */
public class ArticleWebViewBase extends ContentWebViewBase {
}
