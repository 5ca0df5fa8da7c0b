/*
 * Tracks one user's spend within one account statement: a running total and a map of spend by day.
 * getUserSpend and reset both pass dates through DateUtils.truncate, so anyone writing to the live
 * map must key entries the same way for lookups to find them. With mappedBy on the statement side,
 * this class's accountStatement field stores the link.
 */
package com.vmops.model.billing;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.MapKeyTemporal;
import javax.persistence.Table;
import javax.persistence.TemporalType;

import com.vmops.model.User;
import com.vmops.utils.DateUtils;

/**
 * What one user of the tenant spent in the period of an account statement.
 */
@Entity
@Table(name = "user_spend_summaries")
public class UserSpendSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(nullable = false)
    private AccountStatement accountStatement;

    @ManyToOne
    @JoinColumn(nullable = false)
    private User user;

    /**
     * Has no setter; within this class only reset changes it.
     */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal spendToMonth = BigDecimal.ZERO;

    @ElementCollection
    @CollectionTable(name = "user_spend_summary_daily_spends", joinColumns = @JoinColumn(name = "user_spend_summary_id"))
    @MapKeyColumn(name = "spend_date")
    @MapKeyTemporal(TemporalType.DATE)
    @Column(name = "amount", precision = 19, scale = 4)
    private Map<Date, BigDecimal> dailyUserSpend = new HashMap<Date, BigDecimal>();

    protected UserSpendSummary() {
    }

    /**
     * Sets the link that is stored; the statement's in-memory list gains this summary only if the
     * caller adds it there.
     */
    public UserSpendSummary(AccountStatement accountStatement, User user) {
        this.accountStatement = accountStatement;
        this.user = user;
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public User getUser() {
        return user;
    }

    public BigDecimal getSpendToMonth() {
        return spendToMonth;
    }

    /** The user's spend by day of the period. */
    public Map<Date, BigDecimal> getDailyUserSpend() {
        return dailyUserSpend;
    }

    /** The user's spend on the day of the date, or null. */
    public BigDecimal getUserSpend(Date date) {
        // Returns null when no entry has that key, as HashMap.get does.
        return dailyUserSpend.get(DateUtils.truncate(date));
    }

    /** Starts the spend again from the day of the date, at zero. */
    public void reset(Date date, BigDecimal zero) {
        // The caller supplies the zero, so it chooses the scale. The same immutable BigDecimal
        // then serves as both the total and the day's entry.
        spendToMonth = zero;
        // After clearing, the map holds exactly one entry: the day of the date, at zero.
        dailyUserSpend.clear();
        dailyUserSpend.put(DateUtils.truncate(date), zero);
    }
}
