package com.vmops.persistence;

import java.util.List;

import com.vmops.model.EmailTemplates;
import com.vmops.model.EmailTemplates.Category;

/**
 * Look-ups of mail templates. A locale is given as text ("en_US", "en", "EN"); only its language
 * counts, in any case.
 */
public interface EmailTemplatesDAO extends GenericDAO<EmailTemplates> {

    /** The template of the name in the language of the locale, or null. */
    EmailTemplates findTemplateNameByLocale(String templateName, String locale);

    /**
     * The templates in the language of the locale, of the category (all if null), by id; page is
     * 1-based, and perPage 0 gives all.
     */
    List<EmailTemplates> findByCategoryAndLocale(Category category, String locale, int page, int perPage);
}
