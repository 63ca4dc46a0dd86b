/*
 * Serializable holder of twelve int counters, one boolean flag and four Properties tables, all
 * protected and starting at zero, false or empty, so code in this package or subclasses updates
 * them directly.
 */
package com.ralnoro.email.server.history;

import java.io.Serializable;
import java.util.Properties;

public class LinkCounterObject implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Metrics - Protected class members.
     */
    protected int count = 0;

    protected int mcount = 0;

    protected int preview = 0;

    protected int mpreview = 0;

    protected int unique = 0;

    protected int punique = 0;

    protected int munique = 0;

    protected int pmunique = 0;

    protected int rcount = 0;

    protected int wcount = 0;

    protected int rpcount = 0;

    protected int wpcount = 0;

    protected boolean negative = false;

    /**
     * These tables are serialized along with the counters, since Properties is itself
     * Serializable.
     */
    protected Properties uniqueTable = new Properties();

    protected Properties uniqueMobileTable = new Properties();

    protected Properties puniqueMobileTable = new Properties();

    protected Properties puniqueTable = new Properties();

}
