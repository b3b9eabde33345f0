// Stand-in for com.aspose.words.RunCollection (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * The runs of a paragraph.
 */
public class RunCollection extends NodeCollection<Run> {
}
