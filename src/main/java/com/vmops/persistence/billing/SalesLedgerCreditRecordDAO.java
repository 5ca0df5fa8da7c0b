/*
 * Persistence of sales ledger credit records; declares nothing beyond GenericDAO's operations.
 */
package com.vmops.persistence.billing;

import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.persistence.GenericDAO;

public interface SalesLedgerCreditRecordDAO extends GenericDAO<SalesLedgerCreditRecord> {
}
