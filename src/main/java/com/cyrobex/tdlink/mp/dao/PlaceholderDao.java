/*
 * Extends the shared table helper with neither a database handle nor a table name.
 */
package com.cyrobex.tdlink.mp.dao;

import java.util.List;

public class PlaceholderDao extends BaseTableDao {

    protected PlaceholderDao() {
        super(null, null);
    }

    public List<Object> loadAll(boolean readonly) {
        throw null;
    }

}
