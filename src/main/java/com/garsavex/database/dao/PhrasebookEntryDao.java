package com.garsavex.database.dao;

import com.garsavex.models.Language;
import com.garsavex.models.PhrasebookEntry;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the PhrasebookEntry table of a guide's phrasebook database.
 */
public class PhrasebookEntryDao extends BaseDaoImpl<PhrasebookEntry, Integer> {

    public PhrasebookEntryDao(ConnectionSource connectionSource, Class<PhrasebookEntry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return whether the phrasebook has phrases in this language
     */
    public boolean hasAny(Language language) throws SQLException {
        return queryBuilder().where().eq(PhrasebookEntry.COLUMN_LANGUAGE, language).countOf() > 0;
    }

    /**
     * @return the phrases in this language, by position
     */
    public List<PhrasebookEntry> getForLanguage(Language language) throws SQLException {
        return queryBuilder().orderBy(PhrasebookEntry.COLUMN_POSITION, true)
                .where().eq(PhrasebookEntry.COLUMN_LANGUAGE, language).query();
    }
}
