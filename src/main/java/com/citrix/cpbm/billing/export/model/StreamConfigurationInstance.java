package com.citrix.cpbm.billing.export.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Where the export of a stream goes: the name is the stream's name, the output location a
 * directory (relative paths count from the working directory).
 */
@Entity
@Table(name = "stream_configuration_instances")
public class StreamConfigurationInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so getStreamConfiguration finds at most one row per stream, and DailyStream accepts
     * only the row carrying its own name.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /**
     * The directory is made on export if it does not exist.
     */
    @Column(nullable = false)
    private String outputLocation;

    public String getName() {
        return name;
    }

    public String getOutputLocation() {
        return outputLocation;
    }
}
