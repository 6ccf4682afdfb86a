package com.fr.message;

/**
 * Where messages for the administrators are put.
 */
public interface BaseMessagePool {

    void insertMessage(BaseMessage message);
}
