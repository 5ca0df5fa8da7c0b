/*
 * Exercises outgoing mail and email templates. Mail is sent through EmailService and
 * EmailTemplateService and then read back from the wiser SMTP capture, the SentEmail store, the
 * template DAO and the event DAO. Several tests first switch the record-outgoing-email setting,
 * which decides whether storeEmail and the send methods leave SentEmail rows. The template tests
 * save, edit, empty or delete EmailTemplates rows and then check how sending and lookup react. The
 * class implements Runnable so that the concurrency test can run its own send loop from two
 * threads, each inside a rolled-back transaction.
 */
package service;

import com.vmops.internal.service.EmailService;
import com.vmops.internal.service.EmailService.EmailTemplate;
import com.vmops.internal.service.EventService;
import com.vmops.model.EmailTemplates;
import com.vmops.model.EmailTemplates.Category;
import com.vmops.model.Event;
import com.vmops.model.SentEmail;
import com.vmops.model.User;
import com.vmops.persistence.EmailTemplatesDAO;
import com.vmops.persistence.EventDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.EmailAlias;
import com.vmops.service.ConfigurationService;
import com.vmops.service.EmailTemplateService;

import common.ServiceTestsBase;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.LocaleUtils;
import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.matchers.JUnitMatchers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.subethamail.wiser.WiserMessage;

/**
 * Test cases for email send.
 * 
 *
 */
public class EmailServiceTest extends ServiceTestsBase implements Runnable {

    @Autowired
    EmailService service;
    @Autowired
    EmailTemplateService emailTemplateService;
    @Autowired
    EmailTemplatesDAO emailtemplateDAO;
    @Autowired
    EventDAO eventDAO;
    @Autowired
    EventService eventService;
    /**
     * Portal-level configuration, distinct from the model Configuration rows edited through
     * configurationService; here it is only read for sender aliases.
     */
    @Autowired
    Configuration config;
    @Resource(name = "messageSource")
    MessageSource messageSource;

    @Autowired
    ConfigurationService configurationService;
    /**
     * Lets the worker threads in the concurrency test open their own transactions, since a thread
     * they start does not take part in the test's transaction.
     */
    @Autowired
    PlatformTransactionManager transactionManager;

    /**
     * Static and run once before any test in the class; the tests below read delivered messages
     * from wiser.
     */
    @BeforeClass
    public static void initMail() {
        // setupMail is static and comes from the base class, which is why this hook can call it
        // without an instance.
        setupMail();
    }

    /**
     * Tests email storage facility in the sent mail table.
     * 
     */
    @Test
    public void testSentEmailWithStorageOn() {
        // set configuration for record outgoing email
        com.vmops.model.Configuration conf = this.configurationService
                .locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                        .toString().replace('_', '.'));
        // The constant's name is turned into the stored key by replacing each underscore with a
        // dot, so a constant named a_b_c is looked up as "a.b.c". The value is the string "true",
        // not a boolean.
        conf.setValue("true");
        this.configurationService.update(conf);

        // With recording on, each storeEmail call adds a row; the counts below assume none existed
        // when the test started.
        service.storeEmail("from@xyz.com", "to@xyz.com", "cc@xyz.com", "bcc@xyz.com", "subject", "This is email");

        // One store so far with subject "subject", so exactly one row matches.
        List<SentEmail> sentEmailList = service.locateSentEmailBySubject("subject");
        Assert.assertEquals(1, sentEmailList.size());
        Assert.assertEquals("from@xyz.com", sentEmailList.get(0).getFromAddress());
        Assert.assertEquals("to@xyz.com", sentEmailList.get(0).getToAddress());

        service.storeEmail("from1@xyz.com", "to@xyz.com", "cc1@xyz.com", "bcc@xyz.com", "subject", "This is email");
        // The second store reuses the to-address, so the lookup by to-address finds 2 rows: the
        // first store plus this one.
        sentEmailList = service.locateSentEmailByToEmailAddress("to@xyz.com");
        Assert.assertEquals(2, sentEmailList.size());

        // Printed only for inspection; nothing is asserted on these lines.
        System.err.println(sentEmailList.get(0));
        System.err.println(sentEmailList.get(1));

        service.storeEmail("from1@xyz.com", "to@xyz.com", "cc1@xyz.com", "bcc@xyz.com", "subject", "This is email");
        sentEmailList = service.locateAllSentEmail();
        // Third store with the same fields: the count of all rows reaches 3 (1 + 1 + 1).
        Assert.assertEquals(3, sentEmailList.size());
    }

    /**
     * Negative test for email publishing store.
     * 
     */
    @Test
    public void testSentEmailWithStorageOff() {
        // set configuration for record outgoing email
        com.vmops.model.Configuration conf = this.configurationService
                .locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                        .toString().replace('_', '.'));
        // With recording off, none of the three storeEmail calls below may leave a row, so every
        // lookup must return an empty list.
        conf.setValue("false");
        this.configurationService.update(conf);
        service.storeEmail("from@xyz.com", "to@xyz.com", "cc@xyz.com", "bcc@xyz.com", "subject", "This is email");

        List<SentEmail> sentEmailList = service.locateSentEmailBySubject("subject");
        Assert.assertEquals(0, sentEmailList.size());

        service.storeEmail("from1@xyz.com", "to@xyz.com", "cc1@xyz.com", "bcc@xyz.com", "subject", "This is email");
        sentEmailList = service.locateSentEmailByToEmailAddress("to@xyz.com");
        Assert.assertEquals(0, sentEmailList.size());

        service.storeEmail("from1@xyz.com", "to@xyz.com", "cc1@xyz.com", "bcc@xyz.com", "subject", "This is email");
        sentEmailList = service.locateAllSentEmail();
        Assert.assertEquals(0, sentEmailList.size());
    }

    /**
     * Tests for proper reset email send. Checks if the correct template name is
     * checked or not.
     * 
     */
    @Test()
    public void testSendResetPassword() throws Exception {
        // set configuration for record outgoing email
        com.vmops.model.Configuration conf = this.configurationService
                .locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                        .toString().replace('_', '.'));
        conf.setValue("true");
        this.configurationService.update(conf);

        // User with id 2 from the fixture data; its email is the expected envelope receiver.
        User user = userDAO.find(2L);

        Map<String, Object> model = new HashMap<>();
        model.put("user", user);
        // The link value is a distinctive string that validateSentEmail later looks for in the
        // body, proving the model was merged into the template.
        model.put("resetPasswordLink", "RESET_LINK_MARKER");
        // The expected subject comes from the key "email.subject." plus the lowercased enum name,
        // e.g. RESET_PASSWORD gives "email.subject.reset_password"; args and locale are passed as
        // null.
        String subject = messageSource.getMessage("email.subject."
                + EmailTemplate.RESET_PASSWORD.name().toLowerCase(), null, null);
        service.sendSupportEmail(EmailTemplate.RESET_PASSWORD, model, user);

        // Support mail is expected from the OUTBOUND alias. Because recording was switched on
        // above, exactly one SentEmail row must also exist.
        validateSentEmail(this.config.getEmailAlias(EmailAlias.OUTBOUND), user.getEmail(), subject, "RESET_LINK_MARKER");
    }

    /**
     * Tests for proper verify email send. Checks if the correct template name
     * is checked or not.
     * 
     */
    @Test()
    public void testSendVerifyEmail() throws Exception {
        // set configuration for record outgoing email
        com.vmops.model.Configuration conf = this.configurationService
                .locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                        .toString().replace('_', '.'));
        conf.setValue("true");
        this.configurationService.update(conf);

        User user = userDAO.find(2L);

        Map<String, Object> model = new HashMap<>();
        model.put("user", user);
        model.put("verifyEmailLink", "VERIFY_LINK_MARKER");
        String subject = messageSource.getMessage("email.subject."
                + EmailTemplate.VERIFY_EMAIL.name().toLowerCase(), null, null);
        service.sendSupportEmail(EmailTemplate.VERIFY_EMAIL, model, user);

        validateSentEmail(this.config.getEmailAlias(EmailAlias.OUTBOUND), user.getEmail(), subject, "VERIFY_LINK_MARKER");
    }

    @Test
    public void testSupportEmailSubjectsAreResolved() throws Exception {
        // No recording setting is changed here; only the two captured messages are checked.
        User user = userDAO.find(4L);
        Map<String, Object> model = new HashMap<>();
        model.put("user", user);
        service.sendSupportEmail(EmailTemplate.WELCOME_EMAIL, model, user);
        service.sendSupportEmail(EmailTemplate.ACCOUNT_ACTIVATE, model, user);
        // Two sends must produce exactly two captured messages, one per template.
        Assert.assertEquals(2, wiser.getMessages().size());
        for (WiserMessage message : wiser.getMessages()) {
            // A subject still starting with the key prefix would mean the subject key was sent
            // unresolved instead of its message text.
            Assert.assertFalse(message.getMimeMessage().getSubject().startsWith("email.subject."));
        }
    }

    /**
     * Starts two threads and waits for both to finish. Each sends in a transaction of its own,
     * rolled back at the end, and a failure in either fails the test.
     * 
     */
    @Test
    public void testInitializeTemplateSynchronization() {
        // A Vector, whose methods are synchronized, so both worker threads can add to it safely.
        final List<Throwable> failures = new Vector<Throwable>();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each thread builds its own TransactionTemplate, so each runs in a separate
                    // transaction.
                    new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus status) {
                            // Marked rollback-only before sending, so whatever the sends write is
                            // undone when the callback ends.
                            status.setRollbackOnly();
                            // Calls the outer class's run, the ten-second send loop, not the
                            // anonymous Runnable's own run.
                            EmailServiceTest.this.run();
                        }
                    });
                } catch (Throwable e) {
                    // Throwable is caught so that assertion errors and runtime failures in a
                    // worker reach the main thread. An exception left in a worker thread would not
                    // fail the test.
                    failures.add(e);
                }
            }
        };
        Thread t1 = new Thread(task);
        Thread t2 = new Thread(task);
        t1.start();

        t2.start();
        try {
            // Both threads are joined before the check, so failures holds everything either thread
            // recorded.
            t1.join();
            t2.join();
        } catch (InterruptedException e) {
            Assert.fail("Exception Occured :" + e.getMessage());
        }
        // The collected exceptions become the assertion message, so a failure shows what each
        // thread threw.
        Assert.assertTrue(failures.toString(), failures.isEmpty());
    }

    /**
     * Test to check if we are not getting null value when getting the template
     * for some locale.
     * 
     * @throws Exception
     */
    @Test
    public void testgetEmailTemplateAsString() throws Exception {
        Map<String, Object> model = new HashMap<>();
        // An empty model is enough here; only a non-null rendering for the en_US locale is
        // required.
        String text = emailTemplateService.getEmailTemplateAsStringByLocale(EmailTemplate.WELCOME_EMAIL.name(), model,
                "en_US");
        Assert.assertNotNull(text);
    }

    /**
     * Test to check if templates are being updated properly.
     * 
     */
    @Test
    public void testupdateTemplate() {
        String templateText = "TEST";
        EmailTemplates emailTemplate = emailTemplateService.getEmailTemplateByLocale(EmailTemplate.WELCOME_EMAIL.name(),
                "en_US");
        emailTemplate.setTemplateText(templateText);

        // The template is updated by name with a Locale built from "en_US" and the string form
        // passed alongside it.
        emailTemplateService.updateTemplate(emailTemplate.getTemplateName(), emailTemplate.getTemplateText(),
                LocaleUtils.toLocale("en_US"), "en_US");
        Assert.assertEquals(templateText, emailTemplate.getTemplateText());
        // Fetched again from the service, so the assertion below checks the stored text and not
        // just the in-memory object changed above.
        emailTemplate = emailTemplateService.getEmailTemplateByLocale(EmailTemplate.WELCOME_EMAIL.name(),
                "en_US");

        Assert.assertEquals(emailTemplate.getTemplateText(), templateText);

    }

    /**
     * Test to check if we are not getting null value when searching for a
     * template.
     * 
     */
    @Test
    public void testgetTemplate() throws Exception {
        EmailTemplates emailTemplate = new EmailTemplates();
        emailTemplate.setTemplateName(EmailTemplate.WELCOME_EMAIL.name());
        emailTemplate.setTemplateText("TEST");

        // Looks the template up by name and the en_US locale; the stored text must be non-null.
        String templateText = emailTemplateService.getEmailTemplateByLocale(emailTemplate.getTemplateName(),
                "en_US").getTemplateText();
        Assert.assertNotNull(templateText);
    }

    /**
     * Test to check if we are not getting null value when listing all
     * templates.
     * 
     */
    @Test
    public void testgetAllTemplates() {
        // using ALL
        List<EmailTemplates> list = emailTemplateService.getAllTemplatesByLocale("ALL", 1, 1,
                "en_US");
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        list = emailTemplateService.getAllTemplatesByLocale("1", 1, 1, "en_US");
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        list = emailTemplateService.getAllTemplatesByLocale("2", 1, 1, "en_US");
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
    }

    /**
     * Every captured message must match the sender, receiver, subject and body marker. The store
     * must then hold exactly one SentEmail row, which requires recording to be on and one send per
     * test.
     */
    private void validateSentEmail(final String senderEmail, final String receiverEmail, final String subject,
            final String contentMatchString) throws MessagingException, IOException {
        for (WiserMessage message : wiser.getMessages()) {
            MimeMessage msg = message.getMimeMessage();
            Assert.assertEquals(senderEmail, message.getEnvelopeSender());
            Assert.assertEquals(receiverEmail, message.getEnvelopeReceiver());
            Assert.assertEquals(subject, msg.getSubject());
            Assert.assertThat((String) msg.getContent(), JUnitMatchers.containsString(contentMatchString));
        }

        List<SentEmail> sentEmailList = service.locateAllSentEmail();
        Assert.assertEquals(1, sentEmailList.size());
    }

    /**
     * Sends verify emails repeatedly for ten seconds.
     * 
     */
    @Override
    public void run() {
        // Start time in milliseconds; the loop runs until 10,000 ms have passed, so the number of
        // sends depends on how fast each one completes.
        Long currenttime = new Date().getTime();
        while (new Date().getTime() - currenttime < 10000L) {
            // The user is re-read on every pass, so each send happens in the calling thread's
            // transaction.
            User user = userDAO.find(2L);

            Map<String, Object> model = new HashMap<>();
            model.put("user", user);
            model.put("verifyEmailLink", "VERIFY_LINK_MARKER");
            service.sendSupportEmail(EmailTemplate.VERIFY_EMAIL, model, user);
        }
    }

    /**
     * Check proper email send.
     * 
     * @throws MessagingException
     * @throws IOException
     */
    @Test
    public void testSendEMail() throws MessagingException, IOException {
        User user = userDAO.find(2L);

        Map<String, Object> model = new HashMap<>();
        model.put("user", user);
        model.put("verifyEmailLink", "VERIFY_LINK_MARKER");
        String subject = messageSource.getMessage("email.subject."
                + EmailTemplate.VERIFY_EMAIL.name().toLowerCase(), null, null);
        // Here the template name and the subject key are passed as strings, with one recipient and
        // null as the last argument.
        service.sendEmail("VERIFY_EMAIL", model, "email.subject.verify_email", new String[] { user.getEmail() }, null);

        for (WiserMessage message : wiser.getMessages()) {
            MimeMessage msg = message.getMimeMessage();
            // Unlike sendSupportEmail in the tests above, this path is expected to send from the
            // HELP_DESK alias.
            Assert.assertEquals(this.config.getEmailAlias(EmailAlias.HELP_DESK), message.getEnvelopeSender());
            Assert.assertEquals(user.getEmail(), message.getEnvelopeReceiver());
            Assert.assertEquals(msg.getSubject(), subject);
            logger.debug(msg.getContent());

            // This checks for proper content replacement.
            Assert.assertThat((String) msg.getContent(), JUnitMatchers.containsString("VERIFY_LINK_MARKER"));
            // This checks that no unresolved variables remain in the email.
            Assert.assertThat((String) msg.getContent(), CoreMatchers.not(JUnitMatchers.containsString("${baseUrl}")));
            Assert.assertThat((String) msg.getContent(), CoreMatchers.not(JUnitMatchers.containsString("${imageURL}")));

        }
    }

    /**
     * Test custom email template creation.
     * 
     */
    @Test
    public void testCustomEmailTemplateCreation() {

        // Saving one new template must raise the row count by exactly one.
        int beforeCount = emailtemplateDAO.count();
        EmailTemplates emailTemplate = new EmailTemplates();
        // The entity locale is stored upper-case as "EN_US", while the edit test below updates and
        // looks the template up with Locale.ENGLISH.
        emailTemplate.setLocale("EN_US");
        emailTemplate.setTemplateName("CUSTOM_EMAIL_TEMPLATE");
        emailTemplate.setTemplateNameLocale("CUSTOM_EMAIL_TEMPLATE_EN");
        emailTemplate.setLastUpdatedAt(new Date());
        emailTemplate.setTemplateText("Email Template Text");
        emailTemplate.setCategory(Category.EMAILS);
        emailtemplateDAO.save(emailTemplate);
        int afterCount = emailtemplateDAO.count();
        Assert.assertEquals(beforeCount + 1, afterCount);
    }

    /**
     * Test for proper edit of custom email template.
     * 
     */
    @Test
    public void testCustomEmailTemplateEdit() {

        int beforeCount = emailtemplateDAO.count();
        EmailTemplates emailTemplate = new EmailTemplates();
        emailTemplate.setLocale("EN_US");
        emailTemplate.setTemplateName("CUSTOM_EMAIL_TEMPLATE");
        emailTemplate.setTemplateNameLocale("CUSTOM_EMAIL_TEMPLATE_EN");
        emailTemplate.setLastUpdatedAt(new Date());
        emailTemplate.setTemplateText("Email Template Text");
        emailTemplate.setCategory(Category.EMAILS);
        emailtemplateDAO.save(emailTemplate);
        int afterCount = emailtemplateDAO.count();
        Assert.assertEquals(beforeCount + 1, afterCount);

        // The new text is the old text plus " Edited", i.e. "Email Template Text Edited".
        emailTemplateService.updateTemplate(emailTemplate.getTemplateName(), emailTemplate.getTemplateText()
                + " Edited", Locale.ENGLISH, "EN");

        // Locale.ENGLISH.toString() is "en", so the lookup uses the same language key the update
        // wrote under.
        EmailTemplates emailtemplateEdited = emailtemplateDAO.findTemplateNameByLocale(emailTemplate.getTemplateName(),
                Locale.ENGLISH.toString());
        Assert.assertEquals("Email Template Text Edited", emailtemplateEdited.getTemplateText());

    }

    /**
     * Test trigger of events during test mail sending.
     * 
     */
    @Test
    public void testCustomEmailTemplateSendTestMail() {

        int beforeCount = emailtemplateDAO.count();
        EmailTemplates emailTemplate = new EmailTemplates();
        emailTemplate.setLocale("EN_US");
        emailTemplate.setTemplateName("CUSTOM_EMAIL_TEMPLATE");
        emailTemplate.setTemplateNameLocale("CUSTOM_EMAIL_TEMPLATE_EN");
        emailTemplate.setLastUpdatedAt(new Date());
        emailTemplate.setTemplateText("Email Template Text");
        emailTemplate.setCategory(Category.EMAILS);
        emailtemplateDAO.save(emailTemplate);
        int afterCount = emailtemplateDAO.count();
        Assert.assertEquals(beforeCount + 1, afterCount);

        // Sending a test mail must record exactly one new event.
        int beforeEventsCount = eventDAO.count();

        emailTemplateService.sendTestEmail(emailTemplate.getTemplateName(), "test@test.com", getRootUser(),
                Locale.ENGLISH.toString());

        int afterEventCount = eventDAO.count();
        Assert.assertEquals((beforeEventsCount + 1), afterEventCount);

        // The first page of up to 10 events for the root user must hold only the event just
        // created. Its arguments carry the template name.
        List<Event> eventList = eventService.getEvents(getRootUser(), 1, 10);
        Assert.assertEquals(1, eventList.size());
        Event generatedEvent = eventList.get(0);
        Assert.assertEquals("event.subject.user.test.mail.sent", generatedEvent.getMessage());
        Assert.assertEquals(emailTemplate.getTemplateName(), generatedEvent.getMessageArguments());

    }

    /**
     * Test check proper file attachment.
     * 
     * @throws IOException
     */
    @Test
    public void testSendSupportEmailAttachment() throws IOException {
        Map<String, Object> model = new HashMap<>();
        // Created in the current working directory, since the file must exist on disk to be
        // attached; it is removed after the check.
        File file = new File("Somedummyfile.txt");
        file.createNewFile();
        service.sendSupportEmailAttachment(EmailTemplate.ACCOUNT_ACTIVATE, model, "test@example.com",
                "Some dummy test", "Some dummy text", file);
        Assert.assertEquals(1, wiser.getMessages().size());
        file.delete();
    }

    /**
     * Test for retrieving email templates of particular content type.
     * 
     */
    @Test
    public void testContentTemplates() {
        // Unlike the listing test above, this call must return exactly 4 templates.
        List<EmailTemplates> list = emailTemplateService.getAllTemplatesByLocale("4", 0, 0,
                "en_US");

        Assert.assertNotNull(list);
        Assert.assertEquals(4, list.size());
    }

    @Test
    public void testEmptyEmailTemplate() {
        // Template with id 1 from the fixture data; the steps below change its text and finally
        // delete it.
        EmailTemplates emailTemplate = emailtemplateDAO.find(1L);

        Map<String, Object> model = new HashMap<>();
        model.put("user", getRootUser());

        // stored template is sent
        service.sendEmail(emailTemplate.getTemplateName(), model, "dummy subject", new String[] { getRootUser()
                .getEmail() }, new String[] {});
        Assert.assertEquals(1, wiser.getMessages().size());
        // Captured messages are cleared after each step, so each count below covers only that
        // step's send.
        wiser.getMessages().clear();

        // null template text sends nothing
        emailTemplate.setTemplateText(null);
        emailtemplateDAO.save(emailTemplate);

        emailTemplateService.sendTestEmail(emailTemplate.getTemplateName(), "test@test.com", getRootUser(),
                Locale.ENGLISH.toString());
        Assert.assertEquals(0, wiser.getMessages().size());
        wiser.getMessages().clear();

        // empty template text sends nothing
        emailTemplate.setTemplateText("");
        emailtemplateDAO.save(emailTemplate);
        service.sendEmail(emailTemplate.getTemplateName(), model, "dummy subject", new String[] { getRootUser()
                .getEmail() }, new String[] {});
        Assert.assertEquals(0, wiser.getMessages().size());
        wiser.getMessages().clear();

        // in case template does not exist
        emailtemplateDAO.delete(emailTemplate);
        service.sendEmail(emailTemplate.getTemplateName(), model, "dummy subject", new String[] { getRootUser()
                .getEmail() }, new String[] {});
        Assert.assertEquals(0, wiser.getMessages().size());
    }
}
