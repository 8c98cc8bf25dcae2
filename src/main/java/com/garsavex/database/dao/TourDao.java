package com.garsavex.database.dao;

import com.garsavex.models.Tour;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of the Tours table (related tours cached in a guide database).
 */
public class TourDao extends BaseDaoImpl<Tour, Void> {

    public TourDao(ConnectionSource connectionSource, Class<Tour> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
