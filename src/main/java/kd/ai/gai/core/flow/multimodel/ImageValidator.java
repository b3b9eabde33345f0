/*
 * Reads at most the first twelve bytes of a stream and compares them with the JPEG, PNG, GIF, BMP,
 * WEBP and TIFF signatures. It returns the matching ImageType with its MIME type. detectImageType
 * fills the header, and detect tests the signatures in a fixed order, each only when enough bytes
 * were read.
 */
package kd.ai.gai.core.flow.multimodel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the image format of data from its first bytes (its signature), whatever the file is
 * called.
 */
public class ImageValidator {

    /** Bytes read for the longest signature (WEBP: "RIFF" size "WEBP"). */
    private static final int HEADER_SIZE = 12;

    private ImageValidator() {
    }

    /** The detected image type; UNKNOWN (not valid) for data that is no supported image. */
    public static ImageType detectImageType(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return ImageType.UNKNOWN;
        }
        // The stream is advanced by the bytes read and is not reset or closed here; a caller that
        // wants the image must reread it.
        byte[] header = new byte[HEADER_SIZE];
        int read = 0;
        // read may return fewer bytes than asked, so the loop keeps reading until the header is
        // full or the stream ends. A stream shorter than 12 bytes is still checked against what
        // arrived.
        while (read < HEADER_SIZE) {
            int n = inputStream.read(header, read, HEADER_SIZE - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return detect(header, read);
    }

    private static ImageType detect(byte[] h, int length) {
        // Each test checks the length first, so the zero bytes of an unfilled header never match.
        if (length >= 3 && u(h[0]) == 0xFF && u(h[1]) == 0xD8 && u(h[2]) == 0xFF) {
            return ImageType.JPEG;
        }
        if (length >= 8 && u(h[0]) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G' && u(h[4]) == 0x0D
                && u(h[5]) == 0x0A && u(h[6]) == 0x1A && u(h[7]) == 0x0A) {
            return ImageType.PNG;
        }
        if (length >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8' && (h[4] == '7' || h[4] == '9')
                && h[5] == 'a') {
            return ImageType.GIF;
        }
        // Only two bytes are compared, so any data starting with "BM" counts as BMP.
        if (length >= 2 && h[0] == 'B' && h[1] == 'M') {
            return ImageType.BMP;
        }
        // Bytes 4 to 7 hold the RIFF size and are not checked.
        if (length >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'W' && h[9] == 'E'
                && h[10] == 'B' && h[11] == 'P') {
            return ImageType.WEBP;
        }
        // "II" is followed by 42, 0 and "MM" by 0, 42, the two byte orders of the same marker.
        if (length >= 4 && ((h[0] == 'I' && h[1] == 'I' && h[2] == 42 && h[3] == 0)
                || (h[0] == 'M' && h[1] == 'M' && h[2] == 0 && h[3] == 42))) {
            return ImageType.TIFF;
        }
        return ImageType.UNKNOWN;
    }

    /**
     * Widens a byte to 0–255: as a signed byte, 0xFF is -1 and would never equal 0xFF.
     */
    private static int u(byte b) {
        return b & 0xFF;
    }

    /**
     * An image format with its MIME type.
     */
    public enum ImageType {
        JPEG("image/jpeg"),
        PNG("image/png"),
        GIF("image/gif"),
        BMP("image/bmp"),
        WEBP("image/webp"),
        TIFF("image/tiff"),
        /**
         * UNKNOWN has a null MIME type.
         */
        UNKNOWN(null);

        private final String mimeType;

        ImageType(String mimeType) {
            this.mimeType = mimeType;
        }

        public boolean isValid() {
            return this != UNKNOWN;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}
