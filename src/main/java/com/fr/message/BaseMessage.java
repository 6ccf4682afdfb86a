package com.fr.message;

import com.fr.json.JSONObject;
import com.fr.json.revise.EmbedJson;

/**
 * A message for the platform's administrators: its text, where it leads, and the data a phone
 * client shows.
 */
public class BaseMessage {

    private String content;
    private String jumpPath;
    private MessageJumpType jumpType = MessageJumpType.NONE;
    private JSONObject phoneJSONObject;

    public static BaseMessage createEmptyBaseMessage() {
        return new BaseMessage();
    }

    /**
     * A message that leads to the path, or nowhere when the path is null.
     */
    public static BaseMessage createBaseMessage(String content, String jumpPath) {
        BaseMessage message = new BaseMessage();
        message.setContent(content);
        message.setJumpPath(jumpPath);
        return message;
    }

    public String getContent() {
        return content;
    }

    public String getJumpPath() {
        return jumpPath;
    }

    public MessageJumpType getJumpType() {
        return jumpType;
    }

    public JSONObject getPhoneJSONObject() {
        return phoneJSONObject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setJumpPath(String jumpPath) {
        this.jumpPath = jumpPath;
    }

    public void setJumpType(MessageJumpType jumpType) {
        this.jumpType = jumpType;
    }

    public void setPhoneJSONObject(JSONObject phoneJSONObject) {
        this.phoneJSONObject = phoneJSONObject;
    }

    @Override
    public String toString() {
        return content + " (jump " + jumpType + " " + jumpPath + ", phone " + (phoneJSONObject == null ? null : EmbedJson.encode(phoneJSONObject)) + ")";
    }
}
