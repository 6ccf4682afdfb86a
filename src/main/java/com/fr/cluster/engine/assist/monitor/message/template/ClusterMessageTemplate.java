/*
 * Defines the cluster reminder message templates, each wrapping a BaseMessageTemplate built from
 * an ID, locale key, jump type and path. Each constant supplies its own JSON key list. Every call
 * to parseJSONKeys also writes that list back into the wrapped template, so the keys
 * PhoneMessageHandler pairs with parameters come from here.
 */
package com.fr.cluster.engine.assist.monitor.message.template;

import com.fr.message.BaseMessageTemplate;
import com.fr.message.MessageJumpType;
import com.fr.message.MessageTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * 集群各种异常消息模板
 */
public enum ClusterMessageTemplate implements MessageTemplate {
    /**
     * 文件服务器崩溃
     */
    FTP_CRASH_REMINDER_ID("135", "Fine-Core_Cluster_Reminder_File_Server_Crash", MessageJumpType.NONE, "") {
        @Override
        public List<String> parseJSONKeys() {
            List<String> keys = new ArrayList<String>();
            //该模板没有key
            this.template.setJSONKeys(keys);
            return keys;
        }
    },
    /**
     * redis 集群掉节点
     */
    REDIS_NODES_LEFT_REMINDER_ID("134", "Fine-Core_Cluster_Reminder_Redis_Node_Left", MessageJumpType.MODULE, "intelligence/cluster") {
        @Override
        public List<String> parseJSONKeys() {
            List<String> keys = new ArrayList<String>();
            keys.add("#ip_port#");
            this.template.setJSONKeys(keys);
            return keys;
        }
    },

    /**
     * 集群节点崩溃
     */
    CLUSTER_CRASH_REMINDER_ID("64", "Fine-Core_Cluster_Reminder_Crash", MessageJumpType.NONE, "") {
        @Override
        public List<String> parseJSONKeys() {
            List<String> keys = new ArrayList<String>();
            keys.add("#nodename#");
            this.template.setJSONKeys(keys);
            return keys;
        }
    },

    /**
     * 集群节点间时差
     */
    CLUSTER_TIME_REMINDER_ID("63", "Fine-Core_Cluster_Reminder_Time", MessageJumpType.NONE, "") {
        @Override
        public List<String> parseJSONKeys() {
            List<String> keys = new ArrayList<String>();
            // Keys pair with inform's parameters by position: the local node name fills
            // #nodename2#, the other node fills #nodename1#, and the deviation in seconds fills
            // #time_different#.
            keys.add("#nodename2#");
            keys.add("#nodename1#");
            keys.add("#time_different#");

            this.template.setJSONKeys(keys);
            return keys;
        }
    };

    BaseMessageTemplate template;

    ClusterMessageTemplate(String id, String localeKey, MessageJumpType type, String jumpURL) {
        template = new BaseMessageTemplate(id, localeKey, type, jumpURL);
        // This runs after template is assigned, so the constant bodies' writes to this.template
        // succeed during construction.
        template.setJSONKeys(parseJSONKeys());
    }

    @Override
    public String getId() {
        return template.getId();
    }

    @Override
    public String getLocaleKey() {
        return template.getLocaleKey();
    }

    @Override
    public String getJumpPath() {
        return template.getJumpPath();
    }

    @Override
    public MessageJumpType getJumpType() {
        return template.getJumpType();
    }

    @Override
    public abstract List<String> parseJSONKeys();
}
