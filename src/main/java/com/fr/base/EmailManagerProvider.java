/*
 * Defines the email service contract: server setting accessors, a validity check, a test mail,
 * send overloads, a cache reset, JSON export and XML persistence. The send overloads range from
 * recipient, title and text up to CC, BCC, sender, attachments, inline images, charset and session
 * ID. EMPTY is a do-nothing implementation that callers can hold in place of a real manager.
 */
package com.fr.base;

import com.fr.json.JSON;
import com.fr.json.JSONCreator;
import com.fr.json.JSONFactory;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.Locale;

import javax.mail.MessagingException;

public interface EmailManagerProvider extends JSONCreator, XMLable {

    /**
     * Getters return empty strings, setters and sends do nothing and throw nothing, and the
     * configuration is always reported invalid.
     */
    EmailManagerProvider EMPTY = new EmailManagerProvider() {
        @Override
        public String getPort() {
            return "";
        }

        @Override
        public void setPort(String port) {

        }

        @Override
        public String getEncryptionMethod() {
            return "";
        }

        @Override
        public void setEncryptionMethod(String encryptionMethod) {

        }

        @Override
        public String getMailHost() {
            return "";
        }

        @Override
        public void setMailHost(String mailHost) {

        }

        @Override
        public String getUser() {
            return "";
        }

        @Override
        public void setUser(String user) {

        }

        @Override
        public String getPassword() {
            return "";
        }

        @Override
        public void setPassword(String password) {

        }

        @Override
        public String getFromEmailAddress() {
            return "";
        }

        @Override
        public void setFromEmailAddress(String fromEmailAddress) {

        }

        @Override
        public boolean isEmailConfigValid() {
            // Reporting the configuration as invalid lets callers that check before sending skip
            // sending.
            return false;
        }

        // The test mail is dropped silently, so callers get no error and no delivery.
        @Override
        public void sendTestMail(String receiver, Locale locale) throws MessagingException {

        }

        @Override
        public void send(String sendTo, String title, String text) throws MessagingException {

        }

        @Override
        public void send(String sendTo, String title, String text, String charset) throws MessagingException {

        }

        @Override
        public void send(String sendTo, String copyTo, String blindCopyTo, String title, String text, EmailAttachment[] res)
                throws MessagingException {

        }

        @Override
        public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                         EmailAttachment[] inline) throws MessagingException {

        }

        @Override
        public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                         EmailAttachment[] inline, String sessionID) throws MessagingException {

        }

        @Override
        public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                         String charset, EmailAttachment[] inline) throws MessagingException {

        }

        @Override
        public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                         String charset, EmailAttachment[] inline, String sessionID) throws MessagingException {

        }

        @Override
        public void resetMailProperties() {

        }

        @Override
        public JSONObject createJSON() throws Exception {
            // Returns an empty JSON object rather than null.
            return JSONFactory.createJSON(JSON.OBJECT);
        }

        @Override
        public void readXML(XMLableReader reader) {

        }

        @Override
        public void writeXML(XMLPrintWriter writer) {

        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // It holds no state, so returning the same instance is enough.
            return this;
        }
    };

    /**
     * The port is kept as a String, in the same form it is written to XML and mail properties.
     */
    public String getPort();

    public void setPort(String port);

    public String getEncryptionMethod();

    public void setEncryptionMethod(String encryptionMethod);

    public String getMailHost();

    public void setMailHost(String mailHost);

    public String getUser();

    public void setUser(String user);

    public String getPassword();

    public void setPassword(String password);

    public String getFromEmailAddress();

    public void setFromEmailAddress(String fromEmailAddress);

    /**
     * In EmailManager this delegates to EmailServerConfig; EMPTY always returns false.
     */
    public boolean isEmailConfigValid();

    public void sendTestMail(String receiver, Locale locale) throws MessagingException;

    /**
     * In EmailManager each shorter overload fills the missing arguments with null and forwards to
     * a longer one.
     */
    public void send(String sendTo, String title, String text) throws MessagingException;

    public void send(String sendTo, String title, String text, String charset) throws MessagingException;

    public void send(String sendTo, String copyTo, String blindCopyTo, String title, String text, EmailAttachment[] res)
            throws MessagingException;

    public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                     EmailAttachment[] inline) throws MessagingException;

    public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                     EmailAttachment[] inline, String sessionID) throws MessagingException;

    public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                     String charset, EmailAttachment[] inline) throws MessagingException;

    /**
     * The fullest form. In EmailManager, null arrays add no parts, a null charset gives UTF-8
     * HTML, and a blank from falls back to the configured address.
     */
    public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                     String charset, EmailAttachment[] inline, String sessionID) throws MessagingException;

    /**
     * Drops cached mail properties, so the next send rebuilds them from the current settings.
     */
    public void resetMailProperties();
}
