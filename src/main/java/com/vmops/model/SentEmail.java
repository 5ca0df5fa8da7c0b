/*
 * Stores the sender, recipients, subject and body of one outgoing mail. The public constructor
 * sets every field and none has a setter, while the protected no-argument constructor serves JPA.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A copy of an outgoing mail, kept while the portal records outgoing mail. Addresses of several
 * recipients are separated by commas.
 */
@Entity
@Table(name = "sent_emails")
public class SentEmail implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String fromAddress;

    /**
     * Holds up to 4000 characters of comma-separated addresses; the cc and bcc columns below share
     * this limit.
     */
    @Column(length = 4000)
    private String toAddress;

    @Column(length = 4000)
    private String ccAddress;

    @Column(length = 4000)
    private String bccAddress;

    private String subject;

    /**
     * A length of 65535 lets the body go far past the usual default string column length of 255.
     */
    @Column(length = 65535)
    private String body;

    protected SentEmail() {
    }

    public SentEmail(String fromAddress, String toAddress, String ccAddress, String bccAddress, String subject,
            String body) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.ccAddress = ccAddress;
        this.bccAddress = bccAddress;
        this.subject = subject;
        this.body = body;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    /**
     * Lists the id, addresses and subject but leaves out the body, which can be long.
     */
    @Override
    public String toString() {
        return "SentEmail[" + id + ", from " + fromAddress + ", to " + toAddress + ", cc " + ccAddress + ", bcc "
                + bccAddress + ", subject " + subject + "]";
    }
}
