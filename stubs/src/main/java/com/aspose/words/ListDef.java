// Part of the stand-in for com.aspose.words (commercial library, not served): a list definition.
package com.aspose.words;

/**
 * A bullet or numbered list with nine levels, made by ListFormat.applyBulletDefault or
 * applyNumberDefault.
 */
final class ListDef {

    final int id;
    final boolean numbered;

    ListDef(int id, boolean numbered) {
        this.id = id;
        this.numbered = numbered;
    }
}
