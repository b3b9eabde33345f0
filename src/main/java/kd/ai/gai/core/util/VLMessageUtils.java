/*
 * Builds multimodal user content in which each non-empty image URL becomes an object of type
 * "image_url" holding that URL, and these image objects are followed by one "text" object carrying
 * the user input. The LLMMessage overload returns this array as a JSON string, or the plain user
 * input when the message has no images. The list overload returns a JSONArray, which stays empty
 * when there are no images.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.engine.message.LLMMessage;

import org.apache.commons.lang3.StringUtils;

public class VLMessageUtils {

    public static String getUserInput(LLMMessage message) {

        String userInput = message.getUserInput();

        List<String> images = message.getImages();
        // A non-empty list whose entries are all empty still takes this branch, giving a JSON
        // array with only the text entry instead of plain text.
        if (images != null && images.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (String image : images) {
                if (StringUtils.isNotEmpty(image)) {
                    JSONObject jsonObjectImage = new JSONObject();
                    jsonObjectImage.put("type", "image_url");

                    JSONObject jsonObjectImageValue = new JSONObject();
                    jsonObjectImageValue.put("url", image);

                    jsonObjectImage.put("image_url", jsonObjectImageValue);
                    jsonArray.add(jsonObjectImage);
                }
            }

            JSONObject jsonObjectUserInput = new JSONObject();
            jsonObjectUserInput.put("type", "text");
            jsonObjectUserInput.put("text", userInput);
            // The text entry always comes last, after the images in their list order.
            jsonArray.add(jsonObjectUserInput);
            return jsonArray.toJSONString();
        } else {
            return userInput;
        }
    }

    public static JSONArray getUserInput(List<String> images, String userInput) {
        JSONArray jsonArray = new JSONArray();

        // Without images the array stays empty and userInput is left out entirely, unlike the
        // LLMMessage overload, which returns it as plain text.
        if (images != null && images.size() > 0) {
            for (String image : images) {
                if (StringUtils.isNotEmpty(image)) {
                    JSONObject jsonObjectImage = new JSONObject();
                    jsonObjectImage.put("type", "image_url");

                    JSONObject jsonObjectImageValue = new JSONObject();
                    jsonObjectImageValue.put("url", image);

                    jsonObjectImage.put("image_url", jsonObjectImageValue);
                    jsonArray.add(jsonObjectImage);
                }
            }


            JSONObject jsonObjectUserInput = new JSONObject();
            jsonObjectUserInput.put("type", "text");
            jsonObjectUserInput.put("text", userInput);
            jsonArray.add(jsonObjectUserInput);
        }

        return jsonArray;

    }
}
