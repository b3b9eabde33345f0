// Stand-in for com.aspose.words.Shape (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.awt.Color;

/**
 * An inline picture (made by DocumentBuilder.insertImage) or a floating WordArt text shape (made
 * with ShapeType.TEXT_PLAIN_TEXT). Sizes are in points.
 */
public class Shape extends Node {

    final int shapeType;
    double width;
    double height;
    /** Picture data and its POI picture type; null for WordArt. */
    byte[] imageData;
    int pictureType;
    final TextPath textPath = new TextPath();
    double rotation;
    Color strokeColor;
    Color fillColor;
    int relativeHorizontalPosition = RelativeHorizontalPosition.PAGE;
    int relativeVerticalPosition = RelativeVerticalPosition.PAGE;
    int wrapType = WrapType.NONE;
    int verticalAlignment = VerticalAlignment.CENTER;
    int horizontalAlignment = HorizontalAlignment.CENTER;
    boolean behindText;
    /** Fill opacity 0-1 of WordArt. */
    double opacity = 1.0;
    double fontSize;

    public Shape(Document document, int shapeType) {
        super(document);
        // Only WordArt text shapes can be built here, while Aspose Words accepts any ShapeType.
        // Pictures come only from the private constructor, through picture.
        if (shapeType != ShapeType.TEXT_PLAIN_TEXT) {
            throw new IllegalArgumentException("unsupported shape type: " + shapeType);
        }
        this.shapeType = shapeType;
    }

    private Shape(Document document, byte[] imageData, int pictureType, double width, double height) {
        super(document);
        this.shapeType = -1;
        this.imageData = imageData;
        this.pictureType = pictureType;
        this.width = width;
        this.height = height;
    }

    static Shape picture(Document document, byte[] data, int pictureType, double width, double height) {
        return new Shape(document, data, pictureType, width, height);
    }

    boolean isPicture() {
        return imageData != null;
    }

    public void setWidth(double points) {
        this.width = points;
    }

    public void setHeight(double points) {
        this.height = points;
    }

    public TextPath getTextPath() {
        return textPath;
    }

    /** Rotation in degrees, clockwise. */
    public void setRotation(double degrees) {
        this.rotation = degrees;
    }

    public void setStrokeColor(Color color) {
        this.strokeColor = color;
    }

    public void setFillColor(Color color) {
        this.fillColor = color;
    }

    public void setRelativeHorizontalPosition(int value) {
        this.relativeHorizontalPosition = value;
    }

    public void setRelativeVerticalPosition(int value) {
        this.relativeVerticalPosition = value;
    }

    public void setWrapType(int value) {
        this.wrapType = value;
    }

    public void setVerticalAlignment(int value) {
        this.verticalAlignment = value;
    }

    public void setHorizontalAlignment(int value) {
        this.horizontalAlignment = value;
    }

    public void setBehindText(boolean behindText) {
        this.behindText = behindText;
    }

    @Override
    int nodeType() {
        return T_SHAPE;
    }

    @Override
    String text() {
        return "";
    }
}
