package com.vmops.internal.service;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.vmops.model.SentEmail;
import com.vmops.model.User;

/**
 * Sends the portal's mail, one message per call, rendered from the stored templates, and keeps a
 * copy of each while the record-outgoing-email setting is "true". A template that is missing or
 * renders to nothing sends nothing; a mail that cannot be delivered is logged, not thrown.
 */
public interface EmailService {

    /** The templates the portal sends by itself; the subject key is "email.subject." + lower-case name. */
    enum EmailTemplate {
        /**
         * The subject key is built from the lower-case name, for example RESET_PASSWORD gives
         * "email.subject.reset_password".
         */
        RESET_PASSWORD, VERIFY_EMAIL, WELCOME_EMAIL, ACCOUNT_ACTIVATE
    }

    /** Sends the template to the user, from the OUTBOUND alias. */
    void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User user);

    /**
     * Sends the template, with the text added to the model as "text" and the file attached, from the
     * OUTBOUND alias; the subject is a message key or the subject itself.
     */
    void sendSupportEmailAttachment(EmailTemplate template, Map<String, Object> model, String to, String subject,
            String text, File attachment);

    /**
     * Sends the template in the default locale from the HELP_DESK alias; the subject is a message
     * key or the subject itself, cc may be null. Returns whether a mail went out.
     */
    boolean sendEmail(String templateName, Map<String, Object> model, String subject, String[] to, String[] cc);

    /** As above, with the template and the subject in the locale. */
    boolean sendEmail(String templateName, Map<String, Object> model, String subject, String[] to, String[] cc,
            Locale locale);

    /** Keeps a copy of an outgoing mail if the portal records outgoing mail. */
    void storeEmail(String from, String to, String cc, String bcc, String subject, String body);

    /**
     * These find only the copies storeEmail kept, so mail sent while recording was off is never
     * found. The support sends return nothing, and a failed delivery is only logged.
     */
    List<SentEmail> locateSentEmailBySubject(String subject);

    List<SentEmail> locateSentEmailByToEmailAddress(String toAddress);

    List<SentEmail> locateAllSentEmail();
}
