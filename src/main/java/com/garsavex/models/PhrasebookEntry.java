package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PhrasebookEntryDao;

import java.io.Serializable;

/**
 * One phrase of a guide's phrasebook: the phrase in the user's language, its translation into
 * the target language and the name of its audio file, in the phrasebook database of the guide.
 */
@DatabaseTable(tableName = PhrasebookEntry.TABLE_NAME, daoClass = PhrasebookEntryDao.class)
public class PhrasebookEntry implements Serializable {

    private static final long serialVersionUID = -5551424306880924161L;

    public static final String TABLE_NAME = "PhrasebookEntry";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_POSITION = "position";

    @DatabaseField(columnName = COLUMN_ID, id = true)
    private int id;

    /**
     * The language of the phrase (the user's language).
     */
    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    /**
     * The name of the language the phrase is translated into.
     */
    @DatabaseField
    private String targetLanguage;

    @DatabaseField
    private String sectionName;

    @DatabaseField
    private String sectionCommonName;

    @DatabaseField(columnName = COLUMN_POSITION)
    private int position;

    @DatabaseField
    private String phrase;

    @DatabaseField
    private String translation;

    @DatabaseField
    private String transliteration;

    @DatabaseField
    private String fileName;

    public int getId() {
        return id;
    }

    public Language getLanguage() {
        return language;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getSectionCommonName() {
        return sectionCommonName;
    }

    public int getPosition() {
        return position;
    }

    public String getPhrase() {
        return phrase;
    }

    public String getTranslation() {
        return translation;
    }

    public String getTransliteration() {
        return transliteration;
    }

    /**
     * @return the audio file name in the phrasebook files folder, or null
     */
    public String getFileName() {
        return fileName;
    }
}
