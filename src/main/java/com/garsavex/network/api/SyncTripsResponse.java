package com.garsavex.network.api;

import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The rows the server changed since the request's last_synced time, in the same elements and
 * attributes as the request body (see {@link SyncTripsRequest}), under the envelope:
 * <pre>
 * &lt;response status="OK" last_synced="1700000000"&gt;
 *   &lt;pls&gt;&lt;pl pl_id name color created guide_id is_deleted language modified sequence type_id user_id/&gt;&lt;/pls&gt;
 *   &lt;pl_datas&gt;&lt;pl_data pl_id is_deleted type_id value modified/&gt;&lt;/pl_datas&gt;
 *   &lt;plis&gt;&lt;pli pli_id is_deleted modified type_id/&gt;&lt;/plis&gt;
 *   &lt;pli_datas&gt;&lt;pli_data pli_data_id pli_id is_deleted type_id value modified/&gt;&lt;/pli_datas&gt;
 *   &lt;pl_to_plis&gt;&lt;pl_to_pli pl_to_pli_id pl_id pli_id is_deleted sequence modified/&gt;&lt;/pl_to_plis&gt;
 * &lt;/response&gt;
 * </pre>
 * Times are in seconds. Rows that point to a list or item not in the reply get a reference that
 * carries only its id. The modified times are not taken over: in the local database a modified
 * date marks a change not yet synced, and rows from the server are synced.
 */
public class SyncTripsResponse extends XMLResponse {

	private final List<PlaceList> mPlaceLists = new ArrayList<PlaceList>();
	private final List<PlaceListData> mListDataList = new ArrayList<PlaceListData>();
	private final List<PlaceListItem> mPlaceListItems = new ArrayList<PlaceListItem>();
	private final List<PlaceListItemData> mItemDataList = new ArrayList<PlaceListItemData>();
	private final List<PlaceListToPlaceListItem> mMappings = new ArrayList<PlaceListToPlaceListItem>();
	private final Map<UUID, PlaceList> mPlaceListsById = new HashMap<UUID, PlaceList>();
	private final Map<UUID, PlaceListItem> mPlaceListItemsById = new HashMap<UUID, PlaceListItem>();
	private long mLastSyncedSeconds;

	public SyncTripsResponse(final SyncTripsRequest request, final HttpResponse response, final Exception exception) {
		super(request, response, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (ELEMENT_RESPONSE.equals(localName)) {
					// last_synced is the server's time of this reply; current_time is accepted too.
					String lastSynced = attributes.getValue(SyncTripsRequest.ATTRIBUTE_LAST_SYNCED);
					mLastSyncedSeconds = parseLong(lastSynced != null ? lastSynced : attributes.getValue(SyncTripsRequest.ATTRIBUTE_CURRENT_TIME), 0);
				} else if (SyncTripsRequest.ELEMENT_PL.equals(localName)) {
					PlaceList placeList = placeList(uuid(attributes, SyncTripsRequest.ATTRIBUTE_PL_ID));
					placeList.setName(attributes.getValue(SyncTripsRequest.ATTRIBUTE_NAME));
					placeList.setColor(color(attributes.getValue(SyncTripsRequest.ATTRIBUTE_COLOR)));
					placeList.setCreatedDate(date(attributes, SyncTripsRequest.ATTRIBUTE_CREATED));
					placeList.setGuideId(parseInt(attributes.getValue(SyncTripsRequest.ATTRIBUTE_GUIDE_ID), 0));
					placeList.setDeleted(deleted(attributes));
					placeList.setLanguage(Language.nullableValueOf(attributes.getValue(SyncTripsRequest.ATTRIBUTE_LANGUAGE)));
					placeList.setSequence(parseInt(attributes.getValue(SyncTripsRequest.ATTRIBUTE_SEQUENCE), 0));
					placeList.setTypeId(parseInt(attributes.getValue(SyncTripsRequest.ATTRIBUTE_TYPE_ID), 0));
					placeList.setUserId(parseLong(attributes.getValue(SyncTripsRequest.ATTRIBUTE_USER_ID), 0));
					mPlaceLists.add(placeList);
				} else if (SyncTripsRequest.ELEMENT_PL_DATA.equals(localName)) {
					PlaceListData data = new PlaceListData();
					data.setPlaceList(placeList(uuid(attributes, SyncTripsRequest.ATTRIBUTE_PL_ID)));
					data.setDeleted(deleted(attributes));
					data.setTypeId(parseInt(attributes.getValue(SyncTripsRequest.ATTRIBUTE_TYPE_ID), 0));
					data.setValue(attributes.getValue(SyncTripsRequest.ATTRIBUTE_VALUE));
					mListDataList.add(data);
				} else if (SyncTripsRequest.ELEMENT_PLI.equals(localName)) {
					PlaceListItem item = placeListItem(uuid(attributes, SyncTripsRequest.ATTRIBUTE_PLI_ID));
					item.setDeleted(deleted(attributes));
					item.setTypeId(parseInt(attributes.getValue(SyncTripsRequest.ATTRIBUTE_TYPE_ID), 0));
					mPlaceListItems.add(item);
				} else if (SyncTripsRequest.ELEMENT_PLI_DATA.equals(localName)) {
					PlaceListItemData data = new PlaceListItemData();
					data.setPlaceListItemDataId(uuid(attributes, SyncTripsRequest.ATTRIBUTE_PLI_DATA_ID));
					data.setPlaceListItem(placeListItem(uuid(attributes, SyncTripsRequest.ATTRIBUTE_PLI_ID)));
					data.setDeleted(deleted(attributes));
					data.setTypeId(parseInt(attributes.getValue(SyncTripsRequest.ATTRIBUTE_TYPE_ID), 0));
					data.setValue(attributes.getValue(SyncTripsRequest.ATTRIBUTE_VALUE));
					mItemDataList.add(data);
				} else if (SyncTripsRequest.ELEMENT_PL_TO_PLI.equals(localName)) {
					PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem();
					mapping.setPlaceListToPlaceListItemId(uuid(attributes, SyncTripsRequest.ATTRIBUTE_PL_TO_PLI_ID));
					mapping.setPlaceList(placeList(uuid(attributes, SyncTripsRequest.ATTRIBUTE_PL_ID)));
					mapping.setPlaceListItem(placeListItem(uuid(attributes, SyncTripsRequest.ATTRIBUTE_PLI_ID)));
					mapping.setDeleted(deleted(attributes));
					mapping.setSequence(parseInt(attributes.getValue(SyncTripsRequest.ATTRIBUTE_SEQUENCE), 0));
					mMappings.add(mapping);
				}
			}
		};
	}

	/** @return the list with this id read so far, or a new one carrying only the id. */
	private PlaceList placeList(UUID id) {
		PlaceList placeList = mPlaceListsById.get(id);
		if (placeList == null) {
			placeList = new PlaceList();
			placeList.setPlaceListId(id);
			mPlaceListsById.put(id, placeList);
		}
		return placeList;
	}

	/** @return the item with this id read so far, or a new one carrying only the id. */
	private PlaceListItem placeListItem(UUID id) {
		PlaceListItem item = mPlaceListItemsById.get(id);
		if (item == null) {
			item = new PlaceListItem();
			item.setPlaceListItemId(id);
			mPlaceListItemsById.put(id, item);
		}
		return item;
	}

	private static UUID uuid(Attributes attributes, String name) throws SAXException {
		String value = attributes.getValue(name);
		try {
			return UUID.fromString(value);
		} catch (RuntimeException e) {
			throw new SAXException("Invalid " + name + ": " + value, e);
		}
	}

	private static Date date(Attributes attributes, String name) {
		return new Date(parseLong(attributes.getValue(name), 0) * 1000);
	}

	private static boolean deleted(Attributes attributes) {
		return parseInt(attributes.getValue(SyncTripsRequest.ATTRIBUTE_IS_DELETED), 0) == 1;
	}

	/** Reads the color as the request writes it: "#" and the hex of the int, e.g. "#ffff0000". */
	private static int color(String value) {
		if (value == null || !value.startsWith("#")) {
			return 0;
		}
		try {
			return (int) Long.parseLong(value.substring(1), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public List<PlaceList> getPlaceLists() {
		return mPlaceLists;
	}

	public List<PlaceListData> getListDataList() {
		return mListDataList;
	}

	public List<PlaceListItem> getPlaceListItems() {
		return mPlaceListItems;
	}

	public List<PlaceListItemData> getItemDataList() {
		return mItemDataList;
	}

	public List<PlaceListToPlaceListItem> getMappings() {
		return mMappings;
	}

	/** @return the server time to send as last_synced on the next sync, in seconds. */
	public long getLastSyncedSeconds() {
		return mLastSyncedSeconds;
	}
}
