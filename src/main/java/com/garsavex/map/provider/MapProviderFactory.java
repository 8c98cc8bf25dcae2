package com.garsavex.map.provider;

import android.content.Context;

import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.map.provider.skobbler.SkobblerMapProvider;

import java.util.EnumMap;
import java.util.Map;

/**
 * Picks and creates the map provider: one instance per provider name, for the configured name,
 * else the one selected in the preferences, else Skobbler.
 */
public class MapProviderFactory {

	public enum MapProviderName {
		SKOBBLER(1);

		/** The id the server knows the provider by. */
		public final int id;

		MapProviderName(int id) {
			this.id = id;
		}
	}

	private static final Map<MapProviderName, MapProvider> sProviders = new EnumMap<>(MapProviderName.class);
	private static MapProviderName sConfiguredMapProviderName;

	private MapProviderFactory() {
	}

	public static synchronized MapProvider getMapProvider(Context context) {
		MapProviderName name = sConfiguredMapProviderName != null ? sConfiguredMapProviderName : getSelectedMapProviderName();
		MapProvider provider = sProviders.get(name);
		if (provider == null) {
			provider = createMapProvider(name, context.getApplicationContext() != null ? context.getApplicationContext() : context);
			sProviders.put(name, provider);
		}
		return provider;
	}

	/** The provider chosen in the preferences; Skobbler when none is stored. */
	public static MapProviderName getSelectedMapProviderName() {
		MapProviderName name = UserSharedPreferences.get().getMapProviderName();
		return name != null ? name : MapProviderName.SKOBBLER;
	}

	public static synchronized void setConfiguredMapProviderName(MapProviderName name) {
		sConfiguredMapProviderName = name;
	}

	private static MapProvider createMapProvider(MapProviderName name, Context applicationContext) {
		switch (name) {
			case SKOBBLER:
			default:
				return new SkobblerMapProvider(applicationContext);
		}
	}
}
