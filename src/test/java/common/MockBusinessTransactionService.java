/*
 * Provides a business transaction service that persists nothing and reports nothing, so code under
 * test can run workflows without the real engine. Each lookup returns null and each update,
 * complete and terminate does nothing. save hands back its argument, and trigger publishes an
 * event through the injected Spring context, so listeners in that context still react.
 */
package common;

import com.citrix.cpbm.core.workflow.event.TriggerTransaction;
import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.core.workflow.service.NoSuchBusinessTransactionException;
import com.vmops.event.PortalEvent;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.prepost.PreAuthorize;

public class MockBusinessTransactionService implements BusinessTransactionService {

    @Autowired
    ApplicationContext context;

    /**
     * This lookup and the query methods below return null rather than an empty list, so callers
     * that iterate over the result would throw.
     */
    public BusinessTransaction locate(Long businessTransactionId) throws NoSuchBusinessTransactionException {
        return null;
    }

    /**
     * Hands back the same object unchanged; no id is assigned.
     */
    @Override
    public BusinessTransaction save(BusinessTransaction businessTransaction) {
        return businessTransaction;
    }

    /**
     * Wraps the transaction's id in a TriggerTransaction and publishes it as a PortalEvent with a
     * null second argument. The caller gets back the same transaction object.
     */
    public BusinessTransaction trigger(BusinessTransaction businessTransaction) {
        TriggerTransaction triggerTransaction = new TriggerTransaction(businessTransaction.getId());
        context.publishEvent(new PortalEvent(businessTransaction, null, triggerTransaction));
        return businessTransaction;
    }

    public void update(BusinessTransaction businessTransaction) {

    }

    public void complete(BusinessTransaction businessTransaction) {

    }

    public BusinessTransaction getBusinessTransaction(String workflowId) {
        return null;
    }

    public List<BusinessTransaction> getAllBusinessTransactions(Tenant tenant, Integer page, Integer perPage) {
        return null;
    }

    @Override
    @PreAuthorize("hasPermission(#tenant,'write')")
    public void terminate(Tenant tenant) {

    }

    @Override
    @PreAuthorize("hasPermission(#subscription.user,'write')")
    public void terminate(Subscription subscription) {

    }

    @PreAuthorize("hasPermission(#tenant,'read')")
    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states,
            BusinessTransaction.Scope scope, Integer page, Integer perPage) {
        return null;
    }

    @PreAuthorize("hasPermission(#subscription.user,'read')")
    public String getWorkflowUuid(Subscription subscription) {
        return null;
    }

    @Override
    public List<BusinessTransaction> getBusinessTransactions(Long discriminator, BusinessTransaction.Type type,
            BusinessTransaction.State[] states, int pageNo, int pageSize) {
        return null;
    }

    public Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction) {
        return null;
    }

}
