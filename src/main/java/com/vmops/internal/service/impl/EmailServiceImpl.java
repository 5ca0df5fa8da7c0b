/*
 * Sends HTML emails rendered from named templates and can keep a record of each sent message. The
 * public send methods all funnel into send and differ only in sender alias, subject handling and
 * attachment: support mails go out from the OUTBOUND alias, sendEmail from HELP_DESK. A message is
 * recorded only after the mail sender accepts it, and only when outgoing email recording is
 * switched on. The locate methods read those records back.
 */
package com.vmops.internal.service.impl;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import com.vmops.internal.service.EmailService;
import com.vmops.model.SentEmail;
import com.vmops.model.User;
import com.vmops.persistence.SentEmailDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.Configuration.Names;
import com.vmops.portal.config.EmailAlias;
import com.vmops.service.EmailTemplateService;

@Service
@Transactional
public class EmailServiceImpl implements EmailService {

    private static final Logger logger = Logger.getLogger(EmailServiceImpl.class);

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private EmailTemplateService emailTemplateService;

    @Autowired
    private SentEmailDAO sentEmailDAO;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private Configuration config;

    @Override
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User user) {
        // The subject is a message key built from the template name: template WELCOME gives
        // email.subject.welcome. It is resolved in the JVM default locale.
        send(template.name(), model, "email.subject." + template.name().toLowerCase(Locale.ENGLISH),
                EmailAlias.OUTBOUND, new String[] { user.getEmail() }, null, null, Locale.getDefault());
    }

    @Override
    public void sendSupportEmailAttachment(EmailTemplate template, Map<String, Object> model, String to,
            String subject, String text, File attachment) {
        // Copying leaves the caller's map unchanged while adding the text the template shows under
        // the key text.
        Map<String, Object> textModel = new HashMap<String, Object>(model);
        textModel.put("text", text);
        // Here the subject is passed as given; send still tries it as a message key first.
        send(template.name(), textModel, subject, EmailAlias.OUTBOUND, new String[] { to }, null, attachment,
                Locale.getDefault());
    }

    @Override
    public boolean sendEmail(String templateName, Map<String, Object> model, String subject, String[] to,
            String[] cc) {
        return sendEmail(templateName, model, subject, to, cc, Locale.getDefault());
    }

    @Override
    public boolean sendEmail(String templateName, Map<String, Object> model, String subject, String[] to,
            String[] cc, Locale locale) {
        return send(templateName, model, subject, EmailAlias.HELP_DESK, to, cc, null, locale);
    }

    /** Renders and sends one HTML message, single-part unless a file is attached, then stores a copy. */
    private boolean send(String templateName, Map<String, Object> model, String subject, EmailAlias alias,
            String[] to, String[] cc, File attachment, Locale locale) {
        String body = emailTemplateService.getEmailTemplateAsStringByLocale(templateName, model, locale.toString());
        // A null or empty rendering is treated as no template text for that locale, so nothing is
        // sent and false is returned.
        if (body == null || body.isEmpty()) {
            logger.warn("No text of email template " + templateName + " in " + locale + "; nothing sent");
            return false;
        }
        String from = config.getEmailAlias(alias);
        // The subject argument doubles as its own default, so text that is not a message key is
        // used literally.
        String subjectText = messageSource.getMessage(subject, null, subject, locale);
        MimeMessage message = mailSender.createMimeMessage();
        try {
            // Multipart mode is only requested when there is an attachment; UTF-8 covers non-ASCII
            // subjects and bodies.
            MimeMessageHelper helper = new MimeMessageHelper(message, attachment != null, "UTF-8");
            helper.setFrom(from);
            helper.setTo(to);
            if (cc != null && cc.length > 0) {
                helper.setCc(cc);
            }
            helper.setSubject(subjectText);
            // true marks the body as HTML.
            helper.setText(body, true);
            if (attachment != null) {
                helper.addAttachment(attachment.getName(), attachment);
            }
            mailSender.send(message);
        } catch (MessagingException | MailException e) {
            logger.error("Could not send email template " + templateName + " to "
                    + StringUtils.arrayToCommaDelimitedString(to), e);
            return false;
        }
        // Reached only after a successful send; send always stores a null bcc.
        storeEmail(from, StringUtils.arrayToCommaDelimitedString(to), StringUtils.arrayToCommaDelimitedString(cc),
                null, subjectText, body);
        return true;
    }

    @Override
    public void storeEmail(String from, String to, String cc, String bcc, String subject, String body) {
        // Boolean.parseBoolean gives false for null or for anything other than true in any letter
        // case, so recording is off unless the setting reads true.
        if (Boolean.parseBoolean(config.getValue(Names.com_citrix_cpbm_portal_settings_record_outgoing_email))) {
            sentEmailDAO.save(new SentEmail(from, to, cc, bcc, subject, body));
        }
    }

    @Override
    public List<SentEmail> locateSentEmailBySubject(String subject) {
        // Exact match on the stored subject field; an empty list means no record was kept.
        return sentEmailDAO.findByCriteria(null, Collections.<String, Object> singletonMap("subject", subject));
    }

    @Override
    public List<SentEmail> locateSentEmailByToEmailAddress(String toAddress) {
        return sentEmailDAO.findByCriteria(null, Collections.<String, Object> singletonMap("toAddress", toAddress));
    }

    @Override
    public List<SentEmail> locateAllSentEmail() {
        return sentEmailDAO.findAll(null);
    }
}
