/*
 * Maps a platform message to a row and back. The constructor copies a message into a new row with
 * a random UUID id and the current time, and toMessage rebuilds a message from the stored fields.
 * The jump type is stored by its enum name, and the phone JSON is stored as encoded text, or null
 * when the message has none.
 */
package com.fr.message.impl;

import com.fr.json.JSONObject;
import com.fr.json.revise.EmbedJson;
import com.fr.message.BaseMessage;
import com.fr.message.MessageJumpType;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Id;
import com.fr.third.javax.persistence.Lob;
import com.fr.third.javax.persistence.Table;

import java.util.UUID;

/**
 * A row of the message pool: one platform message and when it came.
 */
@Entity
@Table(name = "fine_base_message")
public class BaseMessageEntity {

    @Id
    @Column(name = "id", length = 64)
    private String id;

    @Column(name = "create_time")
    private long createTime;

    @Lob
    @Column(name = "content")
    private String content;

    @Column(name = "jump_path", length = 1000)
    private String jumpPath;

    @Column(name = "jump_type", length = 32)
    private String jumpType;

    @Lob
    @Column(name = "phone_json")
    private String phoneJSON;

    /**
     * The no-argument constructor is what the persistence layer uses to create entities for rows
     * it loads.
     */
    protected BaseMessageEntity() {
    }

    BaseMessageEntity(BaseMessage message) {
        this.id = UUID.randomUUID().toString();
        this.createTime = System.currentTimeMillis();
        this.content = message.getContent();
        this.jumpPath = message.getJumpPath();
        this.jumpType = message.getJumpType().name();
        this.phoneJSON = message.getPhoneJSONObject() == null ? null : EmbedJson.encode(message.getPhoneJSONObject());
    }

    BaseMessage toMessage() {
        BaseMessage message = BaseMessage.createBaseMessage(content, jumpPath);
        // valueOf throws IllegalArgumentException if the stored name matches no MessageJumpType
        // constant.
        message.setJumpType(MessageJumpType.valueOf(jumpType));
        // A null column means the message had no phone JSON, so the rebuilt message gets none
        // either.
        if (phoneJSON != null) {
            message.setPhoneJSONObject(new JSONObject(phoneJSON));
        }
        return message;
    }
}
