/*
 * Spring repository for payment transactions; every operation is inherited unchanged from the
 * generic Hibernate DAO it extends.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.billing.PaymentTransactionDAO;

@Repository
public class PaymentTransactionDAOImpl extends GenericHibernateDAO<PaymentTransaction> implements
        PaymentTransactionDAO {
}
