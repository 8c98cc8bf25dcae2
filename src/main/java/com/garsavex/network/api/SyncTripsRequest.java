/*
 * Sends local trip data to the server for synchronisation as a raw XML POST body. The constructor
 * keeps references to five entity lists and the last sync time, and it adds device and app query
 * parameters. buildMethod later turns those lists into a single DOM document under a sync root,
 * with one wrapper element for each non-empty list, serialises it and attaches it as a UTF-8
 * string entity. The lists are read at build time rather than at construction, so changes made in
 * between are sent. All timestamps go out as whole seconds since the epoch.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.io.StringWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Request implementation for the sync trips API method.
 */
public class SyncTripsRequest extends APIRequest<SyncTripsResponse> {

	/*-********************************************
	 *                 Constants                  *
	 **********************************************/

	public static final String ELEMENT_SYNC = "sync";
	/**
	 * These are the element and attribute names that buildMethod writes into the sync document.
	 */
	public static final String ELEMENT_PLS = "pls";
	public static final String ELEMENT_PL = "pl";
	public static final String ELEMENT_PL_DATAS = "pl_datas";
	public static final String ELEMENT_PL_DATA = "pl_data";
	public static final String ELEMENT_PL_TO_PLIS = "pl_to_plis";
	public static final String ELEMENT_PL_TO_PLI = "pl_to_pli";
	public static final String ELEMENT_PLIS = "plis";
	public static final String ELEMENT_PLI = "pli";
	public static final String ELEMENT_PLI_DATAS = "pli_datas";
	public static final String ELEMENT_PLI_DATA = "pli_data";
	public static final String ATTRIBUTE_CURRENT_TIME = "current_time";
	public static final String ATTRIBUTE_LAST_SYNCED = "last_synced";
	public static final String ATTRIBUTE_PLI_DATA_ID = "pli_data_id";
	public static final String ATTRIBUTE_USER_ID = "user_id";
	public static final String ATTRIBUTE_GUIDE_ID = "guide_id";
	public static final String ATTRIBUTE_COLOR = "color";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_LANGUAGE = "language";
	public static final String ATTRIBUTE_MODIFIED = "modified";
	public static final String ATTRIBUTE_CREATED = "created";
	public static final String ATTRIBUTE_SEQUENCE = "sequence";
	public static final String ATTRIBUTE_TYPE_ID = "type_id";
	public static final String ATTRIBUTE_IS_DELETED = "is_deleted";
	public static final String ATTRIBUTE_PL_ID = "pl_id";
	public static final String ATTRIBUTE_PLI_ID = "pli_id";
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_PL_TO_PLI_ID = "pl_to_pli_id";

	/*-********************************************
	 *                 Members                    *
	 **********************************************/

	private List<PlaceList> mPlaceLists;
	/**
	 * All five lists must be non-null when buildMethod runs, because each is sized without a null
	 * check. Empty lists are allowed and simply leave out their wrapper element.
	 */
	private List<PlaceListData> mListData;
	private List<PlaceListItem> mPlaceListItems;
	private List<PlaceListToPlaceListItem> mMappings;
	private List<PlaceListItemData> mItemData;
	/**
	 * This value is in seconds, not milliseconds, and is written unchanged into the last_synced
	 * attribute.
	 */
	private long mLastSyncedSeconds;

	/*-********************************************
	 *               Constructors                 *
	 **********************************************/

	public SyncTripsRequest(final List<PlaceList> placeLists, final List<PlaceListData> listData, final List<PlaceListItem> placeListItems,
			final List<PlaceListToPlaceListItem> mappings, final List<PlaceListItemData> itemData, final long lastSyncedSeconds,
			final boolean triggeredByPush, final Context context, final Language language) {
		super(context, language);
		this.mPlaceLists = placeLists;
		this.mListData = listData;
		this.mPlaceListItems = placeListItems;
		this.mMappings = mappings;
		this.mItemData = itemData;
		this.mLastSyncedSeconds = lastSyncedSeconds;

		// These query parameters are fixed at construction, and triggeredByPush is encoded as 1 or
		// 0.
		addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
		addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
		addQueryParams("triggered_by_push", triggeredByPush ? "1" : "0");
	}

	/*-********************************************
	 *                  Methods                   *
	 **********************************************/

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		// The sync document travels in the POST body with a text/xml content type instead of as
		// form parameters.
		HttpPost post = new HttpPost(build());
		post.addHeader("Content-Type", "text/xml");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		DocumentBuilder builder;
		try {
			// Parser setup failures are rethrown as unchecked exceptions, because buildMethod may
			// only declare MalformedURLException.
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			throw new RuntimeException(pce);
		}

		Document doc = builder.newDocument();

		// The root element gets last_synced right away, while current_time is stamped only after
		// all the children have been built.
		Element element = doc.createElement(ELEMENT_SYNC);
		doc.appendChild(element);

		// Set Last Synced timestamp
		element.setAttribute(ATTRIBUTE_LAST_SYNCED, String.valueOf(mLastSyncedSeconds));

		// Place List
		int count = mPlaceLists.size();
		// A wrapper element is created only for a non-empty list, so an empty list of place lists
		// produces no pls element at all.
		if (count > 0) {
			Element plsElement = doc.createElement(ELEMENT_PLS);
			element.appendChild(plsElement);

			for (int i = 0; i < count; i++) {
				PlaceList pl = mPlaceLists.get(i);

				Element plElement = doc.createElement(ELEMENT_PL);
				plsElement.appendChild(plElement);

				// Ids are written through toString, so every entity passed in must already have a
				// non-null id.
				plElement.setAttribute(ATTRIBUTE_PL_ID, pl.getPlaceListId().toString());
				plElement.setAttribute(ATTRIBUTE_NAME, pl.getName());
				// The color is written as a hash sign followed by unpadded lowercase hex of the
				// int. For example, 0xFF3366CC gives #ff3366cc, and 0x0000FF00 gives #ff00 because
				// leading zeros are dropped.
				plElement.setAttribute(ATTRIBUTE_COLOR, "#" + Integer.toHexString(pl.getColor()));
				// Dates become epoch seconds by integer division of the milliseconds, so
				// 1500000123456 ms gives 1500000123 and the sub-second part is lost.
				plElement.setAttribute(ATTRIBUTE_CREATED, String.valueOf(pl.getCreatedDate().getTime() / 1000));
				plElement.setAttribute(ATTRIBUTE_GUIDE_ID, String.valueOf(pl.getGuideId()));
				// Boolean flags are written as 1 or 0 throughout the document.
				plElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(pl.isDeleted() ? 1 : 0));
				plElement.setAttribute(ATTRIBUTE_LANGUAGE, pl.getLanguage().getKey());
				plElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(pl.getModifiedDate().getTime() / 1000));
				plElement.setAttribute(ATTRIBUTE_SEQUENCE, String.valueOf(pl.getSequence()));
				plElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(pl.getTypeId()));
				plElement.setAttribute(ATTRIBUTE_USER_ID, String.valueOf(pl.getUserId()));
			}
		}

		// Place List Data
		count = mListData.size();
		if (count > 0) {
			Element plDatasElement = doc.createElement(ELEMENT_PL_DATAS);
			element.appendChild(plDatasElement);

			for (int i = 0; i < count; i++) {
				PlaceListData data = mListData.get(i);

				Element plDataElement = doc.createElement(ELEMENT_PL_DATA);
				plDatasElement.appendChild(plDataElement);

				// A data row refers to its owning list only through that list's id, so the list
				// object must be set on each row.
				plDataElement.setAttribute(ATTRIBUTE_PL_ID, data.getPlaceList().getPlaceListId().toString());
				plDataElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(data.isDeleted() ? 1 : 0));
				plDataElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(data.getTypeId()));
				plDataElement.setAttribute(ATTRIBUTE_VALUE, data.getValue());
				plDataElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(data.getModifiedDate().getTime() / 1000));
			}
		}

		// Place List Items
		count = mPlaceListItems.size();
		if (count > 0) {
			Element plisElement = doc.createElement(ELEMENT_PLIS);
			element.appendChild(plisElement);

			for (int i = 0; i < count; i++) {
				PlaceListItem pli = mPlaceListItems.get(i);

				Element pliElement = doc.createElement(ELEMENT_PLI);
				plisElement.appendChild(pliElement);

				// Items carry only their id, flags, type and modification time. Their links to
				// lists are sent separately in the mappings section.
				pliElement.setAttribute(ATTRIBUTE_PLI_ID, pli.getPlaceListItemId().toString());
				pliElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(pli.isDeleted() ? 1 : 0));
				pliElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(pli.getModifiedDate().getTime() / 1000));
				pliElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(pli.getTypeId()));
			}
		}

		// Place List Item Data
		count = mItemData.size();
		if (count > 0) {
			Element pliDatasElement = doc.createElement(ELEMENT_PLI_DATAS);
			element.appendChild(pliDatasElement);

			for (int i = 0; i < count; i++) {
				PlaceListItemData data = mItemData.get(i);
				Element pliDataElement = doc.createElement(ELEMENT_PLI_DATA);

				pliDatasElement.appendChild(pliDataElement);

				pliDataElement.setAttribute(ATTRIBUTE_PLI_DATA_ID, data.getPlaceListItemDataId().toString());
				// Each item data row names both its own id and the id of the item it belongs to.
				pliDataElement.setAttribute(ATTRIBUTE_PLI_ID, data.getPlaceListItem().getPlaceListItemId().toString());
				pliDataElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(data.isDeleted() ? 1 : 0));
				pliDataElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(data.getTypeId()));
				pliDataElement.setAttribute(ATTRIBUTE_VALUE, data.getValue());
				pliDataElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(data.getModifiedDate().getTime() / 1000));
			}
		}

		// Mappings
		count = mMappings.size();
		// Mappings are written last, after the item data. Each one links a list id to an item id
		// and carries its position in the list as a sequence.
		if (count > 0) {
			Element plToPlisElement = doc.createElement(ELEMENT_PL_TO_PLIS);
			element.appendChild(plToPlisElement);

			for (int i = 0; i < count; i++) {
				PlaceListToPlaceListItem mapping = mMappings.get(i);

				Element plToPliElement = doc.createElement(ELEMENT_PL_TO_PLI);
				plToPlisElement.appendChild(plToPliElement);

				plToPliElement.setAttribute(ATTRIBUTE_PL_TO_PLI_ID, mapping.getPlaceListToPlaceListItemId().toString());
				plToPliElement.setAttribute(ATTRIBUTE_PL_ID, mapping.getPlaceList().getPlaceListId().toString());
				plToPliElement.setAttribute(ATTRIBUTE_PLI_ID, mapping.getPlaceListItem().getPlaceListItemId().toString());
				plToPliElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(mapping.isDeleted() ? 1 : 0));
				plToPliElement.setAttribute(ATTRIBUTE_SEQUENCE, String.valueOf(mapping.getSequence()));
				plToPliElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(mapping.getModifiedDate().getTime() / 1000));
			}
		}

		// Set Current Time of POST creation
		element.setAttribute(ATTRIBUTE_CURRENT_TIME, String.valueOf(System.currentTimeMillis() / 1000));

		// The finished DOM is copied into a string by an identity Transformer, that is,
		// newTransformer called with no stylesheet.
		DOMSource domSource = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		// Transformer failures are likewise wrapped as unchecked exceptions, so the build aborts
		// rather than sending a partial body.
		try {
			transformer = tf.newTransformer();
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		}
		try {
			transformer.transform(domSource, result);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}

		try {
			// The serialised XML text is sent as the body, encoded as UTF-8.
			post.setEntity(new StringEntity(writer.toString(), "UTF-8"));
		} catch (UnsupportedCharsetException e) {
			throw new RuntimeException(e);
		}

		return post;
	}

	@Override
	public SyncTripsResponse buildResponse(final HttpResponse response, final Exception exception) {
		// The response receives this request along with the reply or the error that ended the
		// exchange.
		return new SyncTripsResponse(this, response, exception);
	}

	/*-********************************************
	 *            Implemented Methods             *
	 **********************************************/

	@Override
	protected int getMethodNameResourceId() {
		// The API method name is taken from a string resource rather than set in code.
		return R.string.network_api_tripcloud_sync_trips;
	}
}
