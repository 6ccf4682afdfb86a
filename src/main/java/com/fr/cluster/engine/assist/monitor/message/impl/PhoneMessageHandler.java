/*
 * Attaches a JSON object to the message that maps the template's keys to the parameters by
 * position and always carries the template ID.
 */
package com.fr.cluster.engine.assist.monitor.message.impl;

import com.fr.cluster.engine.assist.monitor.message.BaseMessageHandler;
import com.fr.json.JSONObject;
import com.fr.log.FineLoggerFactory;
import com.fr.message.BaseMessage;
import com.fr.message.MessageTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneMessageHandler implements BaseMessageHandler {
    private static volatile PhoneMessageHandler handler = new PhoneMessageHandler();

    public static PhoneMessageHandler getInstance() {
        return handler;
    }

    @Override
    public void handle(MessageTemplate template, BaseMessage message, List<String> params) {
        //默认塞入一个模板id处理
        final JSONObject jsonObject = parseJSONObject(template.parseJSONKeys(), params);
        // The ID is added after parsing, so it is present even when a key and parameter count
        // mismatch leaves the object otherwise empty.
        jsonObject.put("#template_id#", template.getId());
        message.setPhoneJSONObject(jsonObject);
    }

    /**
     * keys --values 映射到jsonobject
     *
     * @param keys   key
     * @param values value
     * @return json 对象
     */
    private JSONObject parseJSONObject(List<String> keys, List<String> values) {
        // Example: the time template has three keys, so exactly three params are needed; two would
        // log an error and yield an empty object.
        if (keys.size() != values.size()) {
            FineLoggerFactory.getLogger().error("message is not matched");
            return JSONObject.create();
        }

        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keys.size(); ++i) {
            // Keys pair with values by index, and a repeated key keeps the last value.
            params.put(keys.get(i), values.get(i));
        }

        return JSONObject.create(new HashMap(params));
    }

}
