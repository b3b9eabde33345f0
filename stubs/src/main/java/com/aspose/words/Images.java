// Part of the stand-in for com.aspose.words (commercial library, not served): picture data.
package com.aspose.words;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.Document;

/**
 * Reads a picture's format and natural size. PNG, JPEG, GIF and BMP are kept as they are; any
 * other format ImageIO reads is converted to PNG.
 */
final class Images {

    private Images() {
    }

    static Shape picture(com.aspose.words.Document document, byte[] data) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) {
            throw new IOException("unsupported or damaged image data");
        }
        int type = type(data);
        if (type < 0) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            data = png.toByteArray();
            type = Document.PICTURE_TYPE_PNG;
        }
        // pixels at 96 dpi → points
        return Shape.picture(document, data, type, img.getWidth() * 0.75, img.getHeight() * 0.75);
    }

    private static int type(byte[] d) {
        if (d.length > 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return Document.PICTURE_TYPE_PNG;
        }
        if (d.length > 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            return Document.PICTURE_TYPE_JPEG;
        }
        if (d.length > 4 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8') {
            return Document.PICTURE_TYPE_GIF;
        }
        if (d.length > 2 && d[0] == 'B' && d[1] == 'M') {
            return Document.PICTURE_TYPE_BMP;
        }
        return -1;
    }
}
