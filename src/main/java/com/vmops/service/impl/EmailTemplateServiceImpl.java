/*
 * Stores, lists and renders email templates kept per locale through the templates DAO. Rendering
 * merges the caller's model with the portal base URL and an images URL and evaluates the stored
 * text with Velocity; updating stamps the template with the injected clock. A test send builds a
 * model holding only the user, hands it to the email service and records an event only when the
 * send reports success.
 */
package com.vmops.service.impl;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import com.vmops.internal.service.EmailService;
import com.vmops.internal.service.EventService;
import com.vmops.model.EmailTemplates;
import com.vmops.model.EmailTemplates.Category;
import com.vmops.model.User;
import com.vmops.persistence.EmailTemplatesDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.Configuration.Names;
import com.vmops.service.DateTimeService;
import com.vmops.service.EmailTemplateService;

@Service
@Transactional
public class EmailTemplateServiceImpl implements EmailTemplateService {

    @Autowired
    private EmailTemplatesDAO emailTemplatesDAO;

    @Autowired
    private VelocityEngine velocityEngine;

    @Autowired
    private EmailService emailService;

    @Autowired
    private EventService eventService;

    @Autowired
    private Configuration config;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public String getEmailTemplateAsStringByLocale(String templateName, Map<String, Object> model, String locale) {
        EmailTemplates template = emailTemplatesDAO.findTemplateNameByLocale(templateName, locale);
        // A missing template, or one with no text, yields null instead of rendered text.
        if (template == null || template.getTemplateText() == null) {
            return null;
        }
        // The model is copied into a new map, so the keys added below are not written into the
        // caller's map; they do override model entries of the same names.
        VelocityContext context = new VelocityContext(new HashMap<String, Object>(model));
        String baseUrl = config.getValue(Names.com_citrix_cpbm_portal_url);
        context.put("baseUrl", baseUrl);
        // The images URL is the base URL with /images appended; a null base URL concatenates to
        // the text null/images.
        context.put("imageURL", baseUrl + "/images");
        StringWriter text = new StringWriter();
        // The template name is passed as Velocity's log tag, used when reporting errors in the
        // template text.
        velocityEngine.evaluate(context, text, templateName, template.getTemplateText());
        return text.toString();
    }

    @Override
    public EmailTemplates getEmailTemplateByLocale(String templateName, String locale) {
        return emailTemplatesDAO.findTemplateNameByLocale(templateName, locale);
    }

    @Override
    public void updateTemplate(String templateName, String templateText, Locale locale, String localeCode) {
        // An explicit locale code wins over the Locale; when both are null, locale.toString()
        // throws a NullPointerException.
        String code = localeCode != null ? localeCode : locale.toString();
        EmailTemplates template = emailTemplatesDAO.findTemplateNameByLocale(templateName, code);
        if (template == null) {
            // An unknown template is rejected, not created.
            throw new IllegalArgumentException("No email template " + templateName + " in " + code);
        }
        template.setTemplateText(templateText);
        template.setLastUpdatedAt(dateTimeService.getCurrentDate());
        emailTemplatesDAO.save(template);
    }

    @Override
    public List<EmailTemplates> getAllTemplatesByLocale(String category, int page, int perPage, String locale) {
        // The category is either ALL, meaning no category filter (passed as null), or the decimal
        // code of a Category; any other text makes Integer.parseInt throw NumberFormatException.
        return emailTemplatesDAO.findByCategoryAndLocale(
                "ALL".equals(category) ? null : Category.fromCode(Integer.parseInt(category)), locale, page, perPage);
    }

    @Override
    public void sendTestEmail(String templateName, String to, User user, String locale) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", user);
        // The template name is passed both as the template and as the third argument, and the
        // Locale comes from Spring's parsing of the locale string.
        if (emailService.sendEmail(templateName, model, templateName, new String[] { to }, null,
                StringUtils.parseLocaleString(locale))) {
            eventService.createEvent(user, "event.subject.user.test.mail.sent", templateName);
        }
    }
}
