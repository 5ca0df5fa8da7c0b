/*
 * Looks up e-mail templates by base name and locale. Each template stores a combined
 * templateNameLocale key. Both look-ups derive a language suffix from the locale string with
 * languageSuffix. findTemplateNameByLocale matches the key exactly. findByCategoryAndLocale keeps,
 * in HQL, the templates whose key equals their own name plus that suffix. Either way only the
 * language part of the locale matters.
 */
package com.vmops.persistence.hibernate;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

import com.vmops.model.EmailTemplates;
import com.vmops.model.EmailTemplates.Category;
import com.vmops.persistence.EmailTemplatesDAO;

@Repository
public class EmailTemplatesDAOImpl extends GenericHibernateDAO<EmailTemplates> implements EmailTemplatesDAO {

    @Override
    public EmailTemplates findTemplateNameByLocale(String templateName, String locale) {
        // With locale "fr_FR", template "welcome" is sought under the key "welcome_FR".
        return findUnique("templateNameLocale", templateName + languageSuffix(locale));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<EmailTemplates> findByCategoryAndLocale(Category category, String locale, int page, int perPage) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("suffix", languageSuffix(locale));
        String condition = "";
        // A null category lists the templates of every category.
        if (category != null) {
            parameters.put("category", category);
            condition = " and t.category = :category";
        }
        Query query = createQuery("from EmailTemplates t where t.templateNameLocale = concat(t.templateName, :suffix)"
                + condition + " order by t.id", parameters);
        // A page below 1 counts as page 1; a perPage of 0 or less returns every matching template.
        if (perPage > 0) {
            query.setFirstResult((Math.max(page, 1) - 1) * perPage).setMaxResults(perPage);
        }
        return query.list();
    }

    /** "_" and the upper-case language of the locale: "en_US" gives "_EN". */
    private static String languageSuffix(String locale) {
        // A locale without an underscore is used whole: "de" gives "_DE". The locale must not be
        // null. English case rules keep the suffix independent of the default locale.
        int end = locale.indexOf('_');
        return "_" + (end < 0 ? locale : locale.substring(0, end)).toUpperCase(Locale.ENGLISH);
    }
}
