/*
 * Turns a list of chat message items into a JSON array string during fastjson serialization. Each
 * item is converted to a JSONObject, and its userImages key is removed. When the item has images,
 * they replace its content value. The resulting array text is written straight to the serializer's
 * output.
 */
package kd.ai.gai.core.domain.llm.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;

public class UserInputSerializer implements ObjectSerializer{

    @Override
    public void write(JSONSerializer jsonSerializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        SerializeWriter out = jsonSerializer.getWriter();
        JSONArray array = new JSONArray();
        // The field value must be a List of message items to pass this cast; a null list skips the
        // loop and writes "[]".
        List<MessageItem4AzureBaiduTencentXf> list = (List<MessageItem4AzureBaiduTencentXf>)object;
        if(list!=null){
            for(MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf:list){
                // Images are read from the item before conversion, so they are still available
                // after the userImages key is removed from the JSON copy.
                JSONArray userImages = messageItem4AzureBaiduTencentXf.getUserImages();
                JSONObject jsonObject = (JSONObject) JSON.toJSON(messageItem4AzureBaiduTencentXf);
                // Removing the key means images appear only under content, never as a separate
                // userImages key.
                jsonObject.remove("userImages");
                // Null or empty image arrays keep the converted content; for example, two images
                // replace the content with a two-element array.
                if (userImages != null && userImages.size() > 0) {
                    jsonObject.put("content", JSON.toJSON(userImages));
                }
                array.add(jsonObject);
            }
        }
        out.write(array.toString());
    }
}
