package com.vmops.service;

import java.math.BigDecimal;
import java.util.Date;

import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.ProductBundle;
import com.vmops.model.Revision;

/**
 * Product bundles and their prices in the channels' price lists.
 */
public interface ProductBundleService {

    /**
     * The bundle of the numeric id; locateProductBundleById takes the id as text and gives null
     * when there is none. Prices written to a channel's future revision apply only after
     * ChannelService.setRevisionDate.
     */
    ProductBundle getProductBundleById(Long id);

    /**
     * Sets the bundle's recurring or one-time price in the currency in the revision of the channel.
     * A price the revision sets already is replaced only if replace is true.
     */
    void updatePriceForBundle(ProductBundle productBundle, Channel channel, CurrencyValue currency,
            BigDecimal price, Revision revision, boolean recurring, boolean replace);

    /**
     * The bundle's recurring or one-time price in the currency on the date: the one set by the
     * latest revision of the channel in effect by then that sets it. Zero if none does, or if
     * bundle or channel is null.
     */
    BigDecimal getPrice(ProductBundle productBundle, Channel channel, CurrencyValue currency, boolean recurring,
            Date date);

    /** The bundle with the id, or null. */
    ProductBundle locateProductBundleById(String id);
}
