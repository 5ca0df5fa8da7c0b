/*
 * Spring repository for sales ledger credit records; every operation is inherited unchanged from
 * the generic Hibernate DAO it extends.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.persistence.billing.SalesLedgerCreditRecordDAO;

@Repository
public class SalesLedgerCreditRecordDAOImpl extends GenericHibernateDAO<SalesLedgerCreditRecord> implements
        SalesLedgerCreditRecordDAO {
}
