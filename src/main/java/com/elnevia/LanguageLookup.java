package com.elnevia;

/**
 * Lookup over a SearchIndex with the block order of one language.
 */
public final class LanguageLookup implements Lookup {
    private final SearchIndex index;
    private final String languageCode;

    public LanguageLookup(SearchIndex index, String languageCode) {
        this.index = index;
        this.languageCode = languageCode;
    }

    @Override
    public long offset(int column, int row) {
        return index.offsetOf(index.rowsByLanguage.get(languageCode), column, row);
    }

    @Override
    public GridPosition find(long index) {
        return this.index.locate(this.index.rowsByLanguage.get(languageCode), index);
    }
}
