/*
 * Starts a GreenMail SMTP server on a free loopback port with one user, then the program's modules
 * from email-modules.xml on a temporary web app folder; all three tests share both. configure
 * stores host, port, sender and password in a configuration transaction and then resets the
 * manager's mail properties. Each test empties the mailboxes first, then checks the message
 * GreenMail received and the newest EmailMessage record in the metric registry.
 */
package com.fr.base;

import com.fr.module.TestWebApp;
import com.fr.config.EmailServerConfig;
import com.fr.intelli.record.MetricRegistry;
import com.fr.log.message.EmailMessage;
import com.fr.module.Module;
import com.fr.record.analyzer.FineAnalyzer;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Mail sent through the program's mail manager, with its settings in the database of the modules
 * started as the program does, to GreenMail on 127.0.0.1.
 */
public class EmailManagerTest {

    private static final String FROM = "sender@localhost";
    /**
     * The password SMTP auth checks for the GreenMail user, whose login and address are both FROM;
     * configuring any other value gets the send refused.
     */
    private static final String PASSWORD = "secret";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static GreenMail greenMail;
    private static Module root;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // the agent must be in place before the mail manager loads, as the analyzer module does
        FineAnalyzer.init();
        // freePort closes its socket before returning, so the port is only likely to be free when
        // GreenMail binds it.
        port = freePort();
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.setUser(FROM, FROM, PASSWORD);
        greenMail.start();
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        // The modules are started on a web app folder that contains a WEB-INF directory.
        root = TestWebApp.start("com/fr/base/email-modules.xml", webapp);
    }

    @AfterClass
    public static void stop() {
        root.stop();
        greenMail.stop();
    }

    @Before
    public void purge() throws Exception {
        // Emptied before each test so that getReceivedMessages()[0] is the mail the current test
        // sent.
        greenMail.purgeEmailFromAllMailboxes();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static void configure(final int smtpPort, final String password) {
        Configurations.update(new WorkerAdaptor(EmailServerConfig.class) {
            @Override
            public void run() {
                EmailManager manager = EmailManager.getInstance();
                manager.setMailHost("127.0.0.1");
                manager.setPort(String.valueOf(smtpPort));
                manager.setFromEmailAddress(FROM);
                manager.setUser(FROM);
                manager.setPassword(password);
            }
        });
        // Called after the update commits so that the manager's mail properties follow the values
        // just stored.
        EmailManager.getInstance().resetMailProperties();
    }

    private static EmailMessage lastRecord() {
        List<Object> records = MetricRegistry.getRecords();
        // Walks backwards so the newest EmailMessage is returned and records of other types are
        // skipped; if there is none, the test fails with an AssertionError.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i) instanceof EmailMessage) {
                return (EmailMessage) records.get(i);
            }
        }
        throw new AssertionError("no mail record");
    }

    @Test
    public void mailWithAttachmentAndInlineImageArrivesWithStoredSettingsAfterARestart() throws Exception {
        configure(port, PASSWORD);
        // The restart shows that the settings are read back from the database, not only held in
        // memory.
        root.stop();
        root.start();
        EmailManagerProvider provider = root.findSingleton(EmailManagerProvider.class);
        assertSame(EmailManager.getInstance(), provider);
        assertTrue(provider.isEmailConfigValid());

        // The subject and attachment name hold non-ASCII characters so their encoding is tested;
        // the second array holds the inline image, whose bytes begin like a PNG file.
        provider.send("reader@localhost", null, null, null, "Monthly report \u00fc", "Hello\nWorld",
                new EmailAttachment[]{new EmailAttachment("r\u00e9sum\u00e9.txt", "numbers".getBytes(StandardCharsets.UTF_8))},
                new EmailAttachment[]{new EmailAttachment("chart.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'})});

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Monthly report \u00fc", message.getSubject());
        assertEquals(FROM, ((javax.mail.internet.InternetAddress) message.getFrom()[0]).getAddress());
        MimeMultipart parts = (MimeMultipart) message.getContent();
        // Three parts in order: the HTML body, the inline image and the attachment.
        assertEquals(3, parts.getCount());
        String html = (String) parts.getBodyPart(0).getContent();
        // The newline in the text becomes <br>, and the body is followed by an img that refers to
        // the inline image by cid.
        assertTrue(html, html.startsWith("Hello<br>World<br /> <img src=\"cid:templateImage"));
        BodyPart image = parts.getBodyPart(1);
        assertEquals(Part.INLINE, image.getDisposition());
        String cid = image.getHeader("Content-ID")[0];
        // The Content-ID header is wrapped in angle brackets, such as "<x1>", and the substring
        // strips them so the HTML can be searched for "cid:x1".
        assertTrue(html.contains("cid:" + cid.substring(1, cid.length() - 1)));
        BodyPart attachment = parts.getBodyPart(2);
        // The attachment name arrives MIME-encoded because of its non-ASCII letters, and
        // decodeText restores it.
        assertEquals("r\u00e9sum\u00e9.txt", MimeUtility.decodeText(attachment.getFileName()));
        assertEquals("numbers", GreenMailUtil.getBody(attachment));

        EmailMessage record = lastRecord();
        assertEquals(FROM, record.getFrom());
        assertEquals("reader@localhost", record.getTo());
        assertEquals("Monthly report \u00fc", record.getTitle());
        assertTrue(record.isSuccess());
    }

    @Test
    public void testMailUsesTheUnsavedSettings() throws Exception {
        // the stored settings name a port nothing listens on
        configure(freePort(), PASSWORD);
        EmailManager manager = EmailManager.getInstance();

        // The properties passed in carry GreenMail's real port, so the test mail arrives even
        // though the stored settings point elsewhere.
        manager.sendTestMail("tester@localhost", Locale.ENGLISH,
                manager.createMailProperties("127.0.0.1", "", String.valueOf(port), FROM, PASSWORD));

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Email Test", message.getSubject());
        assertTrue(GreenMailUtil.getBody(message).contains("Congratulations"));
    }

    @Test
    public void wrongPasswordIsRefusedBySmtpAuth() throws Exception {
        configure(port, "wrong");
        try {
            // The AuthenticationFailedException is expected to come out of send.
            EmailManager.getInstance().send("reader@localhost", "Refused", "text");
            fail();
        } catch (AuthenticationFailedException expected) {
        }
        // Nothing was delivered, yet a record of the attempt is still written and marked as
        // failed.
        assertEquals(0, greenMail.getReceivedMessages().length);
        EmailMessage record = lastRecord();
        assertFalse(record.isSuccess());
        assertEquals("Refused", record.getTitle());
    }
}
