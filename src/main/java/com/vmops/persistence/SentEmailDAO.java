/*
 * Persistence of sent e-mails; declares nothing beyond GenericDAO's operations.
 */
package com.vmops.persistence;

import com.vmops.model.SentEmail;

public interface SentEmailDAO extends GenericDAO<SentEmail> {
}
