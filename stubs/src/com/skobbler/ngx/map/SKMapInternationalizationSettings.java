// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKMaps;

/** Label languages of the map. */
public class SKMapInternationalizationSettings {
    public enum SKMapInternationalizationOption { MAP_INTERNATIONALIZATION_OPTION_LOCAL, MAP_INTERNATIONALIZATION_OPTION_INTL }

    private SKMaps.SKLanguage primaryLanguage = SKMaps.SKLanguage.LANGUAGE_EN;
    private SKMaps.SKLanguage fallbackLanguage = SKMaps.SKLanguage.LANGUAGE_EN;
    private boolean showBothLabels;
    private boolean backupTranslit;
    private SKMapInternationalizationOption firstLabelOption = SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL;
    private SKMapInternationalizationOption secondLabelOption = SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL;

    public void setPrimaryLanguage(SKMaps.SKLanguage language) { primaryLanguage = language; }

    public void setFallbackLanguage(SKMaps.SKLanguage language) { fallbackLanguage = language; }

    public void setShowBothLabels(boolean show) { showBothLabels = show; }

    public void setBackupTranslit(boolean translit) { backupTranslit = translit; }

    public void setFirstLabelOption(SKMapInternationalizationOption option) { firstLabelOption = option; }

    public void setSecondLabelOption(SKMapInternationalizationOption option) { secondLabelOption = option; }
}
