package common;

/**
 * The base of the tests of services that reach outside systems through the mock connector
 * management: the payment gateway is the MockOSSInstance that ServiceTestsBase registers before
 * each test, which completes charges of positive amounts.
 */
public abstract class MockServiceConnectorMgtTestBase extends ServiceTestsBase {
}
