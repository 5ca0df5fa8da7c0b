package com.vmops.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.vmops.model.EmailTemplates;
import com.vmops.model.User;

/**
 * The stored mail templates: look-up, listing, editing and rendering with Velocity. A locale given
 * as text counts only by its language, in any case ("en_US", "en" and "EN" are the same).
 */
public interface EmailTemplateService {

    /**
     * The template rendered with the model plus baseUrl (the portal URL setting) and imageURL (its
     * images folder); null if the template or its text is missing.
     */
    String getEmailTemplateAsStringByLocale(String templateName, Map<String, Object> model, String locale);

    /** The template, or null. */
    EmailTemplates getEmailTemplateByLocale(String templateName, String locale);

    /** Replaces the text of the template in localeCode (or, if null, in locale). */
    void updateTemplate(String templateName, String templateText, Locale locale, String localeCode);

    /** The templates of the category code ("ALL" for every one); page is 1-based, perPage 0 gives all. */
    List<EmailTemplates> getAllTemplatesByLocale(String category, int page, int perPage, String locale);

    /**
     * Sends the template, rendered for the user, to the address, and tells the user with an event;
     * nothing if the template has no text.
     */
    void sendTestEmail(String templateName, String to, User user, String locale);
}
