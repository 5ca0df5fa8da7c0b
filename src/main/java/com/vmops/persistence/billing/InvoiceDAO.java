/*
 * Persistence of invoices; declares nothing beyond GenericDAO's operations.
 */
package com.vmops.persistence.billing;

import com.vmops.model.Invoice;
import com.vmops.persistence.GenericDAO;

public interface InvoiceDAO extends GenericDAO<Invoice> {
}
