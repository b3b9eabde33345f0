// Stand-in for com.aspose.words.SectionCollection (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * The sections of a document (a document built here has one).
 */
public class SectionCollection extends NodeCollection<Section> {
}
