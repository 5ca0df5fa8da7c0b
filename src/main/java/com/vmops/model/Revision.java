package com.vmops.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A version of a channel's price list, in effect from its start date until a later revision of the
 * channel starts. The revision being prepared has no start date yet, or one still to come. A
 * revision lists the prices it sets; a price it does not set is that of an earlier revision.
 */
@Entity
@Table(name = "revisions")
public class Revision implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(nullable = false)
    private Channel channel;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    /**
     * Saving or deleting a revision does the same to its charges. A charge's own revision field
     * owns the link, so a charge added here needs this revision set on it.
     */
    @OneToMany(mappedBy = "revision", cascade = CascadeType.ALL)
    private List<ProductBundleCharge> charges = new ArrayList<ProductBundleCharge>();

    protected Revision() {
    }

    public Revision(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Null while the revision is being prepared.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<ProductBundleCharge> getCharges() {
        return charges;
    }

    /** The revision's price of the bundle in the currency, recurring or one-time; null if it sets none. */
    public ProductBundleCharge getCharge(ProductBundle bundle, CurrencyValue currency, boolean recurring) {
        // Linear scan; if two charges match, the first wins. Matches by id rather than identity,
        // so bundles and currencies loaded in another session still match, but both arguments need
        // ids.
        for (ProductBundleCharge charge : charges) {
            if (charge.getProductBundle().getId().equals(bundle.getId())
                    && charge.getCurrency().getId().equals(currency.getId()) && charge.isRecurring() == recurring) {
                return charge;
            }
        }
        return null;
    }
}
