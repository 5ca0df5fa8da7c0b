/*
 * Maps one language version of a mail template to the email_templates table: its name, locale,
 * lookup key, text of up to 65535 characters, category and last update time, each set through its
 * own setter. The setters never derive templateNameLocale from the name and locale, so callers
 * keep the three in step; the key is unique, so a second row with the same key is rejected by the
 * database.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The Velocity text of a mail template in one language. A template is found by templateNameLocale:
 * its name, an underscore and the upper-case language code (WELCOME_EMAIL_EN).
 */
@Entity
@Table(name = "email_templates")
public class EmailTemplates implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The groups the template screens list, by code. */
    public enum Category {
        NOTIFICATIONS(1), INVOICES(2), EMAILS(4);

        private final int code;

        Category(int code) {
            this.code = code;
        }

        /** The category of the code, or an IllegalArgumentException. */
        public static Category fromCode(int code) {
            // Compares each constant's code in declaration order: fromCode(2) returns INVOICES,
            // while fromCode(3) matches none and throws.
            for (Category category : values()) {
                if (category.code == code) {
                    return category;
                }
            }
            throw new IllegalArgumentException("No email template category " + code);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String templateName;

    private String locale;

    @Column(nullable = false, unique = true)
    private String templateNameLocale;

    @Column(length = 65535)
    private String templateText;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdatedAt;

    /**
     * Stored as the constant's name, not its numeric code; within this class the code is read only
     * by fromCode.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private Category category;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTemplateNameLocale(String templateNameLocale) {
        this.templateNameLocale = templateNameLocale;
    }

    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }

    /**
     * Changes only when called; setTemplateText does not update it.
     */
    public void setLastUpdatedAt(Date lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
