/*
 * Spring repository for sales ledger debit records; every operation is inherited unchanged from
 * the generic Hibernate DAO it extends.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.persistence.billing.SalesLedgerDebitRecordDAO;

@Repository
public class SalesLedgerDebitRecordDAOImpl extends GenericHibernateDAO<SalesLedgerDebitRecord> implements
        SalesLedgerDebitRecordDAO {
}
