package persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.BeanWrapperImpl;

import com.vmops.persistence.GenericDAO;

import common.TestsBase;

/**
 * The create, update and copy tests every DAO test shares, driven by the entity hooks of the
 * subclass; the closure carries the expected values from one hook to the next.
 */
public abstract class DAOTestBase<T> extends TestsBase {

    /**
     * Built once and shared by all tests. A Bean Validation Validator can be reused across calls.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private GenericDAO<T> dao;

    /**
     * JUnit makes a new instance for each test, so the closure starts empty in every test.
     */
    protected Map<String, Object> closure = new HashMap<String, Object>();

    public void setDao(GenericDAO<T> dao) {
        this.dao = dao;
    }

    protected abstract T createEntity() throws Exception;

    protected abstract T copyEntity(T entity) throws Exception;

    protected abstract void updateEntity(T entity) throws Exception;

    protected abstract void validate(T entity) throws Exception;

    protected abstract void validateUpdate(T entity) throws Exception;

    @Test
    public void testCreateEntity() throws Exception {
        Long id = saveNew();
        validate(dao.find(id));
    }

    @Test
    public void testUpdateEntity() throws Exception {
        Long id = saveNew();
        // Update stamps that are stored to the second must come out later than the create stamps.
        Thread.sleep(1100);
        T entity = dao.find(id);
        updateEntity(entity);
        dao.save(entity);
        dao.flush();
        // Clearing the session makes the next find load the row from the database instead of
        // returning the object just updated.
        dao.clear();
        validateUpdate(dao.find(id));
    }

    @Test
    public void testCopyEntity() throws Exception {
        T entity = createEntity();
        dao.save(entity);
        dao.flush();
        // Only checks that copyEntity returns something, so returning the argument itself passes.
        Assert.assertNotNull(copyEntity(entity));
    }

    /** Saves a new entity, clears the session and returns its id. */
    private Long saveNew() throws Exception {
        T entity = createEntity();
        dao.save(entity);
        dao.flush();
        dao.clear();
        // The id is read by property name, so every entity under test needs an id property holding
        // a Long.
        return (Long) new BeanWrapperImpl(entity).getPropertyValue("id");
    }

    /**
     * Passes only if some violation matches both the property path and the simple name of the
     * constraint annotation, e.g. "NotNull". The value is used only in the failure message.
     */
    protected void verifyInvalid(String field, Object value, String constraintSimpleName, T entity) {
        for (ConstraintViolation<T> violation : VALIDATOR.validate(entity)) {
            if (violation.getPropertyPath().toString().equals(field)
                    && violation.getConstraintDescriptor().getAnnotation().annotationType().getSimpleName()
                            .equals(constraintSimpleName)) {
                return;
            }
        }
        Assert.fail("No " + constraintSimpleName + " violation of " + field + " for the value " + value);
    }

    /**
     * Fails on any violation at all. The value only labels the message.
     */
    protected void verifyValid(T entity, Object value) {
        Set<ConstraintViolation<T>> violations = VALIDATOR.validate(entity);
        Assert.assertTrue("Violations for the value " + value + ": " + violations, violations.isEmpty());
    }
}
