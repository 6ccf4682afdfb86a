/*
 * Sends HTML email over SMTP through JavaMail, reading and writing the server settings through the
 * shared EmailServerConfig singleton. Each send overload fills its missing arguments with null and
 * forwards, ending at the overload that takes a Properties object. That overload builds a Session,
 * sets recipients and sender, assembles a multipart body from text, inline images and attachments,
 * connects, sends to TO, CC and BCC together, and records the outcome. Mail properties come from
 * an EmailProcessor registered with the ExtraCore plugin agent, or from DefaultEmailProcessor when
 * none is registered. Properties for the configured server are cached in mailProperties until
 * resetMailProperties clears them.
 */
package com.fr.base;

import com.fr.config.EmailServerConfig;
import com.fr.config.utils.UniqueKey;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.locale.InterProviderFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.log.message.EmailMessage;
import com.fr.plugin.injectable.PluginModule;
import com.fr.record.analyzer.EnableMetrics;
import com.fr.record.analyzer.Track;
import com.fr.stable.ArrayUtils;
import com.fr.stable.CodeUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.EmailProcessor;
import com.fr.stable.fun.impl.AbstractEmailProcessor;
import com.fr.stable.plugin.ExtraClassManagerProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Email管理器
 */
@EnableMetrics
public class EmailManager extends UniqueKey implements EmailManagerProvider {
    /**
     * Prefix for the Content-IDs of inline images; a random UUID is appended per message, so each
     * message gets fresh IDs.
     */
    private static final String DEFAULT_NAME = "templateImage";
    /**
     * Selects the Q form of MIME encoded-word in MimeUtility.encodeText; it applies to the
     * subject, the sender display name and attachment file names unless a plugin processor does
     * the encoding.
     */
    private static final String EMAIL_SUBJECT_ENCODING = "Q";

    static {
        // These are JVM-wide system properties set once when the class loads, so they affect every
        // JavaMail use in the process. Disabling splitting keeps long parameters, such as encoded
        // file names, in one piece. The charset property makes UTF-8 the default for text JavaMail
        // encodes without an explicit charset.
        System.setProperty("mail.mime.splitlongparameters", "false");
        System.setProperty("mail.mime.charset", "UTF-8");
    }

    /**
     * 实例
     */
    private static EmailManager emailManager = new EmailManager();
    /**
     * Cached properties for the configured server, built lazily by asMailProperties and set back
     * to null by resetMailProperties; transient keeps it out of Java serialization.
     */
    private transient Properties mailProperties;

    /**
     * 取得Email配置单实例
     * @return Email配置单实例
     */
    public static EmailManager getInstance() {
        // Returns the instance created eagerly at class load.
        return emailManager;
    }

    /**
     * The accessors below keep no state here: each one reads or writes EmailServerConfig, so
     * changes are seen by every caller. They do not clear mailProperties, so sends that use the
     * cache keep the old server values until resetMailProperties is called.
     */
    public String getPort() {
        return EmailServerConfig.getInstance().getPort();
    }

    public void setPort(String port) {
        EmailServerConfig.getInstance().setPort(port);
    }

    public String getEncryptionMethod() {
        return EmailServerConfig.getInstance().getEncryptionMethod();
    }

    public void setEncryptionMethod(String encryptionMethod) {
        EmailServerConfig.getInstance().setEncryptionMethod(encryptionMethod);
    }

    public String getMailHost() {
        return EmailServerConfig.getInstance().getMailHost();
    }

    public void setMailHost(String mailHost) {
        EmailServerConfig.getInstance().setMailHost(mailHost);
    }

    public String getUser() {
        return EmailServerConfig.getInstance().getUser();
    }

    public void setUser(String user) {
        EmailServerConfig.getInstance().setUser(user);
    }

    public String getPassword() {
        return EmailServerConfig.getInstance().getPassword();
    }

    public void setPassword(String password) {
        EmailServerConfig.getInstance().setPassword(password);
    }

    public String getFromEmailAddress() {
        return EmailServerConfig.getInstance().getFromEmailAddress();
    }

    public void setFromEmailAddress(String fromEmailAddress) {
        EmailServerConfig.getInstance().setFromEmailAddress(fromEmailAddress);
    }

    @Override
    public boolean isEmailConfigValid() {
        return EmailServerConfig.getInstance().isEmailConfigValid();
    }

    /**
     * Builds fresh properties from the given values and, unlike asMailProperties, neither reads
     * nor fills the cache. Without the ExtraCore agent it returns an empty Properties.
     */
    public Properties createMailProperties(String mailHost, String encryption, String port, String fromEmailAddress, String password) {
        Properties properties = new Properties();
        ExtraClassManagerProvider xPluginManager = PluginModule.getAgent(PluginModule.ExtraCore);
        if (xPluginManager != null) {
            // A processor registered as "EmailProcessor" replaces the default property layout.
            EmailProcessor processor = (EmailProcessor) xPluginManager.getSingle("EmailProcessor");
            if (processor == null) {
                processor = DefaultEmailProcessor.getInstance();
            }
            properties.putAll(processor.loadMailProperties(mailHost, encryption, port, fromEmailAddress, password));
        }
        return properties;
    }


    /**
     * 测试发送邮件。
     * @param receiver 接收邮件的地址。
     * @param locale 地域
     * @throws MessagingException
     */
    @Override
    public void sendTestMail(String receiver, Locale locale) throws MessagingException {
        String title = "Email Test";
        // The title is fixed English, while the body is a localized message for the given locale.
        String text = InterProviderFactory.getProvider().getLocText("Fine-Engine_ReportServerP_Congratulation_Email_Test_Success", locale);
        // Goes through the cached properties of the configured server.
        send(receiver, title, text);
    }

    public void sendTestMail(String receiver, Locale locale, Properties properties) throws MessagingException {
        String title = "Email Test";
        String text = InterProviderFactory.getProvider().getLocText("Fine-Engine_ReportServerP_Congratulation_Email_Test_Success", locale);
        // Uses the caller's properties instead of the cache, so settings built by
        // createMailProperties can be tried without storing them.
        send(receiver, null, null, null, title, text, null, null, null, null, properties);
    }


    /**
     * Email发送。
     * @param sendTo             发往
     * @param title              标题
     * @param text               文本
     * @throws MessagingException 发送时发生错误
     */
    @Override
    public void send(String sendTo, String title, String text) throws MessagingException {
        // The short overloads pass null for the parts they lack; null arrays add no parts, and a
        // null charset means UTF-8 HTML.
        send(sendTo, null, null, title, text, null);
    }

    /**
     * Email发送。
     * @param sendTo             发往
     * @param title              标题
     * @param text               文本
     * @param charset           邮件发送文本字符集
     * @throws MessagingException 发送时发生错误
     */
    @Override
    public void send(String sendTo, String title, String text, String charset) throws MessagingException {
        send(sendTo, null, null, null, title, text, null, charset, null);
    }

    /**
     * Email发送。
     * @param sendTo             发往
     * @param copyTo             抄送
     * @param blindCopyTo        密送
     * @param title              标题
     * @param text               文本
     * @param res 附件
     * @throws MessagingException 发送时发生错误
     */
    @Override
    public void send(String sendTo, String copyTo, String blindCopyTo, String title, String text, EmailAttachment[] res)
            throws MessagingException {
        send(sendTo, copyTo, blindCopyTo, null, title, text, res, null);
    }


    /**
     * EMail发送。
     * @param sendTo 发往
     * @param copyTo 抄送
     * @param blindCopyTo 密送
     * @param from 发件人
     * @param title 标题
     * @param text 文本
     * @param res 附件
     * @param inline 内嵌图片
     * @throws MessagingException 发送时发生错误
     */
    @Override
    public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                     EmailAttachment[] inline) throws MessagingException {
        send(sendTo, copyTo, blindCopyTo, from, title, text, res, null, inline);
    }

    /**
     * EMail发送。
     * @param sendTo 发往
     * @param copyTo 抄送
     * @param blindCopyTo 密送
     * @param from 发件人
     * @param title 标题
     * @param text 文本
     * @param res 附件
     * @param inline 内嵌图片
     * @param sessionID sessionID号，用来区分用户。
     * @throws MessagingException 发送时发生错误
     */
    @Override
    public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res,
                     EmailAttachment[] inline, String sessionID) throws MessagingException {
        send(sendTo, copyTo, blindCopyTo, from, title, text, res, null, inline, sessionID);
    }

    /**
     * EMail发送。
     * @param sendTo 发往
     * @param copyTo 抄送
     * @param blindCopyTo 密送
     * @param from 发件人
     * @param title 标题
     * @param text 文本
     * @param res 附件
     * @param charset 文本字符集
     * @param inline 内嵌图片
     * @throws MessagingException 发送时发生错误
     */
    @Override
    public void send(String sendTo, String copyTo, String blindCopyTo, String from,
                     String title, String text, EmailAttachment[] res, String charset, EmailAttachment[] inline) throws MessagingException {
        send(sendTo, copyTo, blindCopyTo, from, title, text, res, charset, inline, null);
    }

    /**
     * Sets TO, CC and BCC from comma-separated address strings, skipping blank ones, then sets
     * From. A malformed list throws AddressException, which is a MessagingException, so send
     * records it as a failed delivery.
     */
    private void checkValidate(Message msg, String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, String charset) throws AddressException, MessagingException {
        //to
        if (StringUtils.isNotBlank(sendTo)) {
            msg.setRecipients(Message.RecipientType.TO, parseAndEncodeAddress(sendTo));
        }
        // cc
        if (StringUtils.isNotBlank(copyTo)) {
            msg.setRecipients(Message.RecipientType.CC, parseAndEncodeAddress(copyTo));
        }
        // bcc
        if (StringUtils.isNotBlank(blindCopyTo)) {
            msg.setRecipients(Message.RecipientType.BCC, parseAndEncodeAddress(blindCopyTo));
        }

        // from
        if (StringUtils.isBlank(from)) {
            // From is chosen in this order: the explicit argument, then the configured
            // from-address, then a localized text.
            from = getFromEmailAddress();
            if (StringUtils.isBlank(from)) {
                from = InterProviderFactory.getProvider().getLocText("FIne-Core_HTML_Report_Mail_Server");
            }
        }

        try {
            // The display name is the configured user, encoded like the subject; if encoding
            // fails, the bare address is used.
            msg.setFrom(new InternetAddress(from, encodeContent(getUser())));
        } catch (UnsupportedEncodingException ue) {
            FineLoggerFactory.getLogger().error(ue.getMessage(), ue);
            msg.setFrom(new InternetAddress(from));
        }
    }

    /**
     * Each attachment becomes its own body part, with its file name encoded; a null or empty array
     * adds nothing.
     */
    private void dealWithAttach(EmailAttachment[] res, Multipart mp) throws MessagingException {
        if (ArrayUtils.isNotEmpty(res)) {
            for (EmailAttachment attachment : res) {
                MimeBodyPart attachPart = new MimeBodyPart();
                attachPart.setDataHandler(new DataHandler(attachment.getByteArrayDataSource()));
                attachPart.setFileName(this.encodeContent(attachment.getFileName()));
                mp.addBodyPart(attachPart);
            }
        }
    }

    /**
     * Builds one HTML part that ends with an img tag for each inline image, then adds one inline
     * image part per entry with a matching Content-ID. The charset argument is appended straight
     * after "text/html;", so it must be a complete parameter such as "charset=GBK"; an empty
     * argument gives charset=utf-8.
     */
    private void dealWithMailContentAttach(EmailAttachment[] res, MimeMultipart mp, String html, String charset) throws MessagingException {
        if (ArrayUtils.isNotEmpty(res)) {
            String charsetStr = "text/html;";
            if (StringUtils.isEmpty(charset)) {
                charsetStr += "charset=utf-8";
            } else {
                charsetStr += charset;
            }

            MimeBodyPart mbp = new MimeBodyPart();
            String dealResText = html;
            //gen image content id
            String cid = DEFAULT_NAME + UUID.randomUUID();
            if (res.length == 1) {
                //set html body and html content
                dealResText += "<br /> <img src=\"cid:" + cid + "\">";
                mbp.setContent(dealResText, charsetStr);

                //add body part
                mp.addBodyPart(mbp);

                //add image part
                addImagePart(mp, res[0], cid);
            } else {
                //set html content, append some images for perfect display
                for (int i = 0; i < res.length; i++) {
                    // For three images the HTML ends with cid:...0, cid:...1 and cid:...2, which
                    // the image parts below reuse exactly.
                    dealResText += "<br /> <img src=\"cid:" + cid + i + "\">";
                    mbp.setContent(dealResText, charsetStr);
                }
                //add html content to body
                mp.addBodyPart(mbp);

                //add mms attachment
                for (int i = 0; i < res.length; i++) {
                    // The suffix must match the one written into the img tag, or the mail client
                    // cannot resolve the image.
                    addImagePart(mp, res[i], cid + i);
                }
            }
        }
    }

    /**
     * A cid: URL in the HTML resolves to the Content-ID header, which is wrapped in angle
     * brackets. The file name is the cid plus ".png" whatever the data is, and the inline
     * disposition asks clients to show the image rather than list it as an attachment.
     */
    private void addImagePart(MimeMultipart mp, EmailAttachment attachment, String cid) throws MessagingException {
        //image message part
        MimeBodyPart imagePart = new MimeBodyPart();
        imagePart.setDataHandler(new DataHandler(attachment.getByteArrayDataSource()));
        imagePart.setHeader("Content-ID", "<" + cid + ">");
        imagePart.setFileName(cid + ".png");
        imagePart.setDisposition(MimeBodyPart.INLINE);
        mp.addBodyPart(imagePart);
    }

    /**
     * EMail发送。
     * @param sendTo 发往
     * @param copyTo 抄送
     * @param blindCopyTo 密送
     * @param from 发件人
     * @param title 标题
     * @param text 文本
     * @param res 附件
     * @param charset 字符编码集
     * @param inline 内嵌图片
     * @param sessionID  sessionID号，用来区分用户。
     * @throws MessagingException 发送时发生错误
     */
    @Override
    public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res, String charset,
                     EmailAttachment[] inline, String sessionID) throws MessagingException {
        // Uses the lazily built and cached properties of the configured server.
        send(sendTo, copyTo, blindCopyTo, from, title, text, res, charset, inline, sessionID, asMailProperties());
    }

    /**
     * 使用指定的mail属性配置发送EMail。
     * @param props mail的属性配置
     * @throws MessagingException 发送时发生错误
     */
    public void send(String sendTo, String copyTo, String blindCopyTo, String from, String title, String text, EmailAttachment[] res, String charset,
                     EmailAttachment[] inline, String sessionID, Properties props) throws MessagingException {
        try {
            // An authenticator is attached only when the properties carry a non-empty
            // mail.password, with mail.user as the login; otherwise the session has no
            // authenticator. A new Session is created on every call.
            Session session = Session.getInstance(props, StringUtils.isNotEmpty(props.getProperty("mail.password")) ? new MailAuthenticator(props.getProperty("mail.user"), props.getProperty("mail.password")) : null);
            Message msg = new MimeMessage(session);

            // Headers must be set before saveChanges, so this runs first.
            checkValidate(msg, sendTo, copyTo, blindCopyTo, from, title, text, charset);

            //标题
            msg.setSubject(encodeContent(title));
            //发送时间
            msg.setSentDate(new Date());
            // The multipart is attached before it is filled. Because the message holds the same
            // object, the parts added afterwards, body first and then attachments, are still sent.
            MimeMultipart mp = new MimeMultipart();
            msg.setContent(mp);

            prepareBody(text, charset, inline, mp);

            //附件
            dealWithAttach(res, mp);
            // Computes the MIME headers from the finished content before sending.
            msg.saveChanges();

            // connect first tries the session settings, then retries with the configured host and
            // account.
            Transport trans = session.getTransport("smtp");
            //打开smtp连接
            connect(trans);
            // getRecipients returns null for a type that was never set, and the empty arrays below
            // keep the concatenation working.
            Address[] toAddress = msg.getRecipients(Message.RecipientType.TO);
            if (toAddress == null) {
                toAddress = new Address[]{};
            }

            Address[] ccAddress = msg.getRecipients(Message.RecipientType.CC);
            if (ccAddress == null) {
                ccAddress = new Address[]{};
            }

            Address[] bccAddress = msg.getRecipients(Message.RecipientType.BCC);
            if (bccAddress == null) {
                bccAddress = new Address[]{};
            }

            // The envelope list is TO, then CC, then BCC; for example, 2 TO, 1 CC and 0 BCC give 3
            // slots, with the CC address at index 2.
            Address[] address = new Address[toAddress.length + ccAddress.length + bccAddress.length];
            System.arraycopy(toAddress, 0, address, 0, toAddress.length);
            System.arraycopy(ccAddress, 0, address, toAddress.length, ccAddress.length);
            System.arraycopy(bccAddress, 0, address, (toAddress.length + ccAddress.length), bccAddress.length);
            //发送，注意                 发送的收件人不能为null
            try {
                // The transport is closed in finally even when sending throws.
                trans.sendMessage(msg, address);
            } finally {
                trans.close();
            }
            //记录的时候要使用提交邮件时输入的user(fromAddress),来记录邮件日志,props不一定都用.
            doRecord(getUser(), sendTo, title, text, true, "", sessionID);
        } catch (MessagingException me) {
            // A failure is recorded with its message and then rethrown. Only MessagingException is
            // caught here, so runtime exceptions pass through without a record.
            doRecord(getUser(), sendTo, title, text, false, me.getMessage(), sessionID);
            throw me;
        }
    }

    /**
     * Newlines become <br> because the body is sent as HTML, and null text becomes empty. With a
     * null inline array the text is a single HTML part; otherwise it goes out together with the
     * images.
     */
    private void prepareBody(String text, String charset, EmailAttachment[] inline, MimeMultipart mp) throws MessagingException {
        String dealTextStr = text == null ? "" : text.replaceAll("\\n", "<br>");
        if (inline == null) {
            MimeBodyPart mbp = new MimeBodyPart();
            // 未指定字符集时使用标准格式"text/html;charset=utf-8"
            mbp.setContent(dealTextStr, StringUtils.isEmpty(charset) ? "text/html;charset=utf-8" : "text/html;" + charset);
            mp.addBodyPart(mbp);
        } else {
            dealWithMailContentAttach(inline, mp, dealTextStr, charset);
        }
    }
    /**
     * 记录发件人,收件人,题目
     */
    @Track
    private EmailMessage doRecord(String from, String to, String title, String body, boolean isSuc,
                                  String error, String sessionID) {
        // Builds an EmailMessage with sender, recipients, title, result and error, tagged with the
        // session ID; the method carries @Track.
        return EmailMessage.build(from, to, title, "", isSuc, error).withSessionID(sessionID);
    }

    /**
     * 标题编码。
     * @param title 标题
     * @return 返回编码
     */
    private String encodeContent(String title) {
        // A registered plugin processor takes over encoding entirely. Otherwise MimeUtility
        // returns plain ASCII text unchanged and turns non-ASCII text into a UTF-8 Q encoded-word.
        ExtraClassManagerProvider xPluginManager = PluginModule.getAgent(PluginModule.ExtraCore);
        if (xPluginManager != null) {
            EmailProcessor processor = (EmailProcessor) xPluginManager.getSingle("EmailProcessor");
            if (processor != null) {
                return processor.encodeEmailText(title);
            }
        }
        try {
            return MimeUtility.encodeText(title, "UTF-8", EMAIL_SUBJECT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            // If the charset is unsupported, the raw text is sent as is.
            return title;
        }
    }


    /**
     * InternetAddress.parse splits the comma-separated list, then each display name is set again
     * so it gets encoded: with the plugin's charset if one is given, otherwise with JavaMail's
     * default. An encoding failure is only logged, and that address keeps its name as parsed.
     */
    private InternetAddress[] parseAndEncodeAddress(String address) throws AddressException {
        String charset = "";
        ExtraClassManagerProvider xPluginManager = PluginModule.getAgent(PluginModule.ExtraCore);
        if (xPluginManager != null) {
            EmailProcessor processor = (EmailProcessor) xPluginManager.getSingle("EmailProcessor");
            if (processor != null) {
                charset = processor.charset();
            }
        }
        InternetAddress[] internetAddresses = InternetAddress.parse(address);
        for (InternetAddress each : internetAddresses) {
            try {
                if (StringUtils.isNotEmpty(charset)) {
                    each.setPersonal(each.getPersonal(), charset);
                } else {
                    each.setPersonal(each.getPersonal());
                }
            } catch (UnsupportedEncodingException e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
        return internetAddresses;
    }


    /**
     * 打开smtp连接
     */
    private void connect(Transport trans) throws MessagingException {
        // 默认连接失败时,使用配置的主机和账号再连接一次.
        try {
            // The first attempt uses the host, user and authenticator from the session properties.
            // On any exception it retries once with the configured host, user and password, and a
            // failure of that retry propagates to send.
            trans.connect();
        } catch (Exception e) {
            trans.connect(getMailHost(), getUser(), getPassword());
        }
    }

    /**
     * 根据配置单生成mail的属性配置。
     * @return mail的属性配置
     */
    private Properties asMailProperties() {
        // The cache is built on first use. Without the ExtraCore agent it stays an empty but
        // non-null Properties until it is reset.
        if (mailProperties == null) {
            mailProperties = new Properties();
            ExtraClassManagerProvider xPluginManager = PluginModule.getAgent(PluginModule.ExtraCore);
            if (xPluginManager != null) {
                EmailProcessor processor = (EmailProcessor) xPluginManager.getSingle("EmailProcessor");
                if (processor == null) {
                    processor = DefaultEmailProcessor.getInstance();
                }
                mailProperties.putAll(processor.loadMailProperties(getMailHost(), getEncryptionMethod(), getPort(), getFromEmailAddress(), getPassword()));
            }
        }
        return mailProperties;
    }

    /**
     * Call this after changing settings, so the next send without explicit properties rebuilds
     * them from EmailServerConfig.
     */
    public void resetMailProperties() {
        mailProperties = null;
    }

    @Override
    public JSONObject createJSON() throws JSONException {
        // The JSON keys differ from the XML attribute names, and the password is included as
        // returned by getPassword.
        JSONObject jo = new JSONObject();
        jo.put("serverName", getMailHost());
        jo.put("serverPort", getPort());
        jo.put("encryptionMethod", getEncryptionMethod());
        jo.put("fromAddress", getFromEmailAddress());
        jo.put("userName", getUser());
        jo.put("passWord", getPassword());
        return jo;
    }

    /**
     * 写入Email配置。
     * @param writer {@link XMLPrintWriter} xml写入对象
     */
    public void writeXML(XMLPrintWriter writer) {
        // The password is stored through CodeUtils.passwordEncode, and readXML reverses it with
        // passwordDecode.
        writer.startTAG("EmailManager");
        writer.attr("mailHost", getMailHost())
                .attr("password", CodeUtils.passwordEncode(getPassword()))
                .attr("user", getUser())
                .attr("fromEmailAddress", getFromEmailAddress())
                .attr("port", getPort())
                .attr("encryption",getEncryptionMethod());
        writer.end();
    }

    /**
     * 读取Email配置。
     * @param reader {@link XMLableReader} xml读取对象
     */
    public void readXML(XMLableReader reader) {
        // Reads only when the reader is on attributes; a missing attribute leaves the current
        // value in EmailServerConfig unchanged.
        if (reader.isAttr()) {
            String v;
            if ((v = reader.getAttrAsString("mailHost", null)) != null) {
                this.setMailHost(v);
            }
            if ((v = reader.getAttrAsString("fromEmailAddress", null)) != null) {
                this.setFromEmailAddress(v);
            }
            if ((v = reader.getAttrAsString("password", null)) != null) {
                this.setPassword(CodeUtils.passwordDecode(v));
            }
            if ((v = reader.getAttrAsString("user", null)) != null) {
                this.setUser(v);
            }
            if ((v = reader.getAttrAsString("port", null)) != null) {
                this.setPort(v);
            }
            if ((v = reader.getAttrAsString("encryption", null)) != null) {
                this.setEncryptionMethod(v);
            }
        }
    }
    
    /**
     * Default property builder, used when the ExtraCore agent is present but no "EmailProcessor"
     * is registered.
     */
    public static class DefaultEmailProcessor extends AbstractEmailProcessor {
        
        private static DefaultEmailProcessor instance = null;
        
        /**
         * A lazily created singleton; synchronized, so concurrent first calls share one instance.
         */
        public static synchronized DefaultEmailProcessor getInstance() {
            if (instance == null) {
                instance = new DefaultEmailProcessor();
            }
            return instance;
        }
        
        @Override
        public Map<String, Object> loadMailProperties(String mailHost, String encryption, String port, String fromEmailAddress, String password) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("mail.smtp.host", mailHost);

            // "TLS" in any case turns on STARTTLS over the plain connection, and "SSL" wraps the
            // socket with SSLSocketFactory on the given port. Any other value, including null,
            // adds neither; for example, "ssl" with port "465" sets socketFactory.port and
            // smtp.port to "465".
            if("TLS".equalsIgnoreCase(encryption)) {
                properties.put("mail.smtp.starttls.enable","true");
            }else if("SSL".equalsIgnoreCase(encryption)) {
                properties.put("mail.smtp.socketFactory.port", port);
                properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                properties.put("mail.smtp.port", port);
            }

            // The from-address doubles as the login user, which send reads as mail.user for its
            // authenticator.
            properties.put("mail.user", fromEmailAddress);
            // mail.password is set only when the password is non-null; send adds an authenticator
            // only when it is also non-empty.
            if (password != null) {
                properties.put("mail.password", password);
            }
            // The port is set for every encryption choice, not only SSL.
            properties.put("mail.smtp.port", port);
            properties.put("mail.transport.protocol", "smtp");
            // Authentication is on only when a password is present; for example, "" gives "false".
            properties.put("mail.smtp.auth", String.valueOf(StringUtils.isNotEmpty(password)));
            // Fixes the host name sent in the SMTP greeting instead of looking up the local host
            // name.
            properties.put("mail.smtp.localhost", "127.0.0.1");

            return properties;
        }
        
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // The settings live in EmailServerConfig, so a clone sees the same values as the original.
        return super.clone();
    }

}
