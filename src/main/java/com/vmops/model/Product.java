/*
 * Maps a product to the products table, linking it to a category and to the service instance whose
 * usage it charges for. It holds its charges and mediation rules, which cascade with it; both
 * lists are the inverse side of the product field on ProductCharge and MediationRule.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "products")
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @ManyToOne
    private ProductCategory category;

    /** The service instance whose usage the product charges for. */
    @ManyToOne
    private ServiceInstance serviceInstance;

    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL)
    private List<ProductCharge> charges = new ArrayList<ProductCharge>();

    /**
     * Package-private so the MediationRule constructor can add each new rule to it directly.
     */
    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL)
    List<MediationRule> mediationRules = new ArrayList<MediationRule>();

    public Long getId() {
        return id;
    }

    public ProductCategory getCategory() {
        return category;
    }

    public void setCategory(ProductCategory category) {
        this.category = category;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    /**
     * Sets the charge's product before adding it, so both sides agree; the charge's product field
     * owns the link, and without it the charge would not be saved against this product.
     */
    public void addCharge(ProductCharge charge) {
        charge.setProduct(this);
        charges.add(charge);
    }
}
