/*
 * Persistence of sales ledger debit records; declares nothing beyond GenericDAO's operations.
 */
package com.vmops.persistence.billing;

import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.persistence.GenericDAO;

public interface SalesLedgerDebitRecordDAO extends GenericDAO<SalesLedgerDebitRecord> {
}
