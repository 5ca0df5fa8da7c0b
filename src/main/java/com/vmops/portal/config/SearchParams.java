/*
 * Holds the sort column, sort direction and result cap of a look-up; setOrderBy sets column and
 * direction together, and maxResults stays null until it is set.
 */
package com.vmops.portal.config;

/**
 * Ordering and paging of a DAO look-up.
 */
public class SearchParams {

    public enum Order {
        ASC, DESC
    }

    private String orderBy;

    /**
     * Ascending until setOrderBy replaces it; a null order passed there leaves getOrder returning
     * null.
     */
    private Order order = Order.ASC;

    private Integer maxResults;

    public void setOrderBy(String orderBy, Order order) {
        this.orderBy = orderBy;
        this.order = order;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public Order getOrder() {
        return order;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }
}
