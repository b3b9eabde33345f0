/*
 * Turns a list of image URLs into data-URI strings for vision input, keeping the input order. For
 * each entry, extractFilePath takes the file-service path from a "path" query parameter,
 * readImageBytes loads that file through the attachment file service under a 10 MB cap,
 * validateImage asks ImageValidator for the image type, and the bytes are Base64-encoded behind a
 * "data:<mime>;base64," prefix. The first failing entry throws a RuntimeException or
 * IllegalArgumentException, so callers get either every image or none.
 */
package kd.ai.gai.core.flow.multimodel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 图片Base64编码器
 *
 *
 **/
public class ImageBase64Encoder {

    /**
     * Size of each read chunk; it only affects how many read calls are made, not the result.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, compared with the running total during reading.
     */
    private static final int MAX_IMAGE_SIZE = 10 * 1024 * 1024;

    public static List<String> encodeImagesToBase64(List<String> imagePaths) {
        // A null or empty input gives a new empty list rather than null.
        if (imagePaths == null || imagePaths.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> base64Images = new ArrayList<>(imagePaths.size());
        for (String imagePathWithToken : imagePaths) {
            String bosImagePath;
            try {
                bosImagePath = extractFilePath(imagePathWithToken);
            } catch (Exception e) {
                // Any failure while parsing the URL, including a malformed address, is reported
                // with one localized message and the original error kept as the cause.
                throw new RuntimeException(ResManager.loadKDString("视觉理解输入为非法URL地址。", "ImageBase64Encoder_0", "ai-gai-core", new Object[0]), e);
            }
            byte[] imageBytes = readImageBytes(bosImagePath);
            ImageValidator.ImageType imageType = validateImage(imageBytes);
            // Bytes that ImageValidator does not recognise as a supported image reject the whole
            // call, even if earlier entries were fine.
            if (!imageType.isValid()) {
                throw new RuntimeException(ResManager.loadKDString("视觉理解输入仅支持图片类型的文件。", "ImageBase64Encoder_1", "ai-gai-core", new Object[0]));
            }
            String base64Content = Base64.getEncoder().encodeToString(imageBytes);
            // The MIME type comes from the detected content, not from the file name in the URL.
            base64Images.add(String.format("data:%s;base64,%s", imageType.getMimeType(), base64Content));
        }
        return base64Images;
    }

    /**
     * Returns the value of the first "path" query parameter, URL-decoded. Without one, the
     * whole string is returned unchanged. Input that is not an absolute URL makes the URL
     * constructor throw.
     */
    private static String extractFilePath(String fullPath) {
        try {
            URL url = new URL(fullPath);
            String query = url.getQuery();
            if (query != null && !query.isEmpty()) {
                for (String param : query.split("&")) {
                    // The limit of 2 keeps any later '=' in the value, so "path=a=b" yields "a=b";
                    // the length check skips a bare "path" with no '='.
                    String[] parts = param.split("=", 2);
                    if ("path".equals(parts[0]) && parts.length > 1) {
                        // Only the first "path" parameter counts, and it is percent-decoded as
                        // UTF-8, so "%2F" becomes "/".
                        return URLDecoder.decode(parts[1], "UTF-8");
                    }
                }
            }
            // With no query or no "path" parameter, the whole URL string itself is handed to the
            // file service as the path.
            return fullPath;
        } catch (Exception e) {
            throw new RuntimeException("extract fail: " + fullPath, e);
        }
    }

    private static byte[] readImageBytes(String filePath) {
        try {
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] data = new byte[BUFFER_SIZE];
                    int nRead;
                    int totalRead = 0;
                    while ((nRead = inputStream.read(data)) != -1) {
                        totalRead += nRead;
                        // The total is checked before the chunk is buffered, so an oversized file
                        // fails after at most 8192 bytes past the cap. This
                        // IllegalArgumentException is not an IOException, so it passes the catch
                        // below unwrapped.
                        if (totalRead > MAX_IMAGE_SIZE) {
                            throw new IllegalArgumentException(ResManager.loadKDString("图片文件超过最大限制: %s 字节", "ImageBase64Encoder_3", "ai-gai-core", new Object[]{MAX_IMAGE_SIZE}));
                        }
                        buffer.write(data, 0, nRead);
                    }
                    return buffer.toByteArray();
                }
            }
        } catch (IOException e) {
            // Covers errors from opening, reading and closing the stream; the path is put into the
            // message.
            throw new RuntimeException(ResManager.loadKDString("读取图片文件失败: %1$s", "ImageBase64Encoder_4", "ai-gai-core", new Object[]{filePath}), e);
        }
    }

    private static ImageValidator.ImageType validateImage(byte[] imageBytes) {
        // The byte array is wrapped again because detectImageType reads a stream; closing a
        // ByteArrayInputStream releases nothing.
        try (InputStream inputStream = new ByteArrayInputStream(imageBytes)) {
            return ImageValidator.detectImageType(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(ResManager.loadKDString("验证图片格式失败", "ImageBase64Encoder_5", "ai-gai-core", new Object[0]), e);
        }
    }
}
