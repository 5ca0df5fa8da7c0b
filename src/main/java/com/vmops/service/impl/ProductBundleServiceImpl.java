/*
 * Finds product bundles and keeps their prices on channel revisions. A price is a charge held by a
 * revision per bundle, currency and recurring flag; updatePriceForBundle writes into a given
 * revision of the channel, and getPrice reads the charge of the latest revision in force on a
 * date.
 */
package com.vmops.service.impl;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.ProductBundle;
import com.vmops.model.ProductBundleCharge;
import com.vmops.model.Revision;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.service.ProductBundleService;

@Service
@Transactional
public class ProductBundleServiceImpl implements ProductBundleService {

    @Autowired
    private ProductBundleDAO productBundleDAO;

    @Override
    public ProductBundle getProductBundleById(Long id) {
        return productBundleDAO.find(id);
    }

    @Override
    public ProductBundle locateProductBundleById(String id) {
        return productBundleDAO.find(id);
    }

    @Override
    public void updatePriceForBundle(ProductBundle productBundle, Channel channel, CurrencyValue currency,
            BigDecimal price, Revision revision, boolean recurring, boolean replace) {
        // The revision must belong to the channel, compared by id.
        if (!revision.getChannel().getId().equals(channel.getId())) {
            throw new IllegalArgumentException("The revision is not one of channel " + channel.getId());
        }
        ProductBundleCharge charge = revision.getCharge(productBundle, currency, recurring);
        // A missing charge is added; an existing one is overwritten only when replace is set, so
        // replace false keeps a price already there.
        if (charge == null) {
            revision.getCharges().add(new ProductBundleCharge(revision, productBundle, currency, price, recurring));
        } else if (replace) {
            charge.setPrice(price);
        }
    }

    @Override
    public BigDecimal getPrice(ProductBundle productBundle, Channel channel, CurrencyValue currency,
            boolean recurring, Date date) {
        BigDecimal price = BigDecimal.ZERO;
        // Zero, not null, is the price for a missing bundle or channel, and also when no revision
        // dated on or before the date has a matching charge.
        if (productBundle == null || channel == null) {
            return price;
        }
        Date effective = null;
        for (Revision revision : channel.getRevisions()) {
            ProductBundleCharge charge = revision.getCharge(productBundle, currency, recurring);
            Date start = revision.getStartDate();
            // A revision counts when it has a charge and a start that is not after the date and is
            // later than the best so far. With revisions starting on days 1 and 10, day 15 picks
            // day 10's price and day 5 picks day 1's; undated pending revisions never count, and
            // among equal starts the first one wins.
            if (charge != null && start != null && !start.after(date)
                    && (effective == null || start.after(effective))) {
                effective = start;
                price = charge.getPrice();
            }
        }
        return price;
    }
}
