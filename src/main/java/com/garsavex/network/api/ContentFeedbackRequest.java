/*
 * Serializes a user's POI feedback items into a content_feedback XML document and sends it as a
 * UTF-8 text/xml POST body. buildMethod runs two passes over the same item list. The first pass
 * finds the closed flag, and the second pass uses that flag to decide what each item writes. Title
 * and fact corrections become child elements. Photo, coordinate, note and closed-status values
 * become attributes on the root element. The user email goes in the query string instead.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.activities.placedetail.poi.feedback.ClosedStatusItem;
import com.garsavex.activities.placedetail.poi.feedback.CoordinatesItem;
import com.garsavex.activities.placedetail.poi.feedback.FactItem;
import com.garsavex.activities.placedetail.poi.feedback.PhotosItem;
import com.garsavex.activities.placedetail.poi.feedback.PoiFeedbackItem;
import com.garsavex.activities.placedetail.poi.feedback.PoiFeedbackItemType;
import com.garsavex.models.Language;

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

public class ContentFeedbackRequest extends APIRequest<ContentFeedbackResponse> {
	private static final String ELEMENT_CONTENT_FEEDBACK = "content_feedback";
	private static final String ELEMENT_TITLE = "title";
	private static final String ELEMENT_FACTS = "facts";
	private static final String ELEMENT_FACT = "fact";

	private static final String ATTRIBUTE_LOCATION_ID = "location_id";
	private static final String ATTRIBUTE_LANGUAGE = "language";
	private static final String ATTRIBUTE_GUIDE_ID = "guide_id";
	private static final String ATTRIBUTE_CLOSED = "closed";
	private static final String ATTRIBUTE_COVER_PHOTO_INCORRECT = "cover_photo_incorrect";
	private static final String ATTRIBUTE_UPLOAD_MEDIA_ID = "upload_media_id";
	private static final String ATTRIBUTE_LATITUDE = "latitude";
	private static final String ATTRIBUTE_LONGITUDE = "longitude";
	private static final String ATTRIBUTE_TYPE_ID = "type_id";
	private static final String ATTRIBUTE_CONTENT_SOURCE_ID = "content_source_id";
	private static final String ATTRIBUTE_ORIGINAL_VALUE = "original_value";
	private static final String ATTRIBUTE_CORRECTED_VALUE = "corrected_value";
	private static final String ATTRIBUTE_COMMENT = "comment";
	/**
	 * Guide and location ids are written as root attributes on every request, whatever the items
	 * contain.
	 */
	private final int mGuideId;
	private final int mLocationId;
	private final List<PoiFeedbackItem> mItems;

	public ContentFeedbackRequest(final int locationId, final int guideId,
								  final String userEmail,
								  final List<PoiFeedbackItem> items,
								  final Context context,
								  final Language language) {
		super(context, language);
		this.mLocationId = locationId;
		this.mGuideId = guideId;

		this.mItems = items;
		// The email is attached to the URL, separate from the XML body built later.
		addQueryParams("user_email", userEmail);
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		HttpPost method = new HttpPost(build());
		method.addHeader("Content-Type", "text/xml");

		// XML configuration or serialization failures are rethrown unchecked, so buildMethod
		// surfaces them only as MalformedURLException or a RuntimeException.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (final ParserConfigurationException e) {
			throw new RuntimeException(e);
		}

		// First, get the field that determines if the POI is closed or not
		boolean isClosed = false;

		// This pass must finish before any element is written, because title, fact, photo and
		// coordinate output all depend on isClosed. If the list has no CLOSED_STATUS item, the POI
		// is treated as open.
		for (PoiFeedbackItem item : mItems) {
			// Find the Closed Status field
			if (item.itemType == PoiFeedbackItemType.CLOSED_STATUS) {
				ClosedStatusItem closedItem = (ClosedStatusItem) item;
				isClosed = closedItem.isClosed();

				// Only the first Closed Status field is used
				break;
			}
		}

		// Document object that's going to contain the XML
		Document doc = dBuilder.newDocument();

		// Our root node
		Element rootNode = doc.createElement(ELEMENT_CONTENT_FEEDBACK);

		// The language attribute is the key of the request's language.
		rootNode.setAttribute(ATTRIBUTE_LOCATION_ID, String.valueOf(mLocationId));
		rootNode.setAttribute(ATTRIBUTE_LANGUAGE, getLanguage().getKey());
		rootNode.setAttribute(ATTRIBUTE_GUIDE_ID, String.valueOf(mGuideId));

		// Append the root node to the doc
		doc.appendChild(rootNode);

		// Created at most once, on the first fact that qualifies, so every fact shares one facts
		// element and none is emitted when no fact qualifies.
		Element factsNode = null;

		// Now, for the rest of the items.
		for (PoiFeedbackItem item : mItems) {
			Element destination = null;

			// Root attributes are set with setAttribute, so a later item of the same type
			// overwrites an earlier one. For example, two PHOTOS items leave only the second
			// item's cover flag.
			switch (item.itemType) {
				case TITLE:
					// Skipped when the POI is closed, when the value is unchanged, or when the
					// value was cleared. For an open POI with a changed title and two changed
					// facts, the body is a root holding one title element and one facts element
					// with two fact children.
					if (!isClosed && item.isChanged() && !item.isChangedToEmpty()) {
						destination = doc.createElement(ELEMENT_TITLE);
						rootNode.appendChild(destination);
					}

					break;

				case PHOTOS:
					PhotosItem photosItem = (PhotosItem) item;

					// A closed POI never reports an incorrect cover photo
					rootNode.setAttribute(ATTRIBUTE_COVER_PHOTO_INCORRECT,
							isClosed ? "0" : photosItem.isCoverPhotoIncorrect() ? "1" : "0");

					// If the user took a photo then we send it here
					if (photosItem.getUploadMediaId() != 0) {
						// A media id of 0 means no upload, so the attribute is omitted.
						rootNode.setAttribute(ATTRIBUTE_UPLOAD_MEDIA_ID,
								String.valueOf(photosItem.getUploadMediaId()));
					}

					break;

				case COORDINATES:
					CoordinatesItem coordinatesItem = (CoordinatesItem) item;

					// Coordinates are only sent when changed and the POI is open
					rootNode.setAttribute(ATTRIBUTE_LATITUDE,
							!item.isChanged() || isClosed ? "" : String.valueOf(coordinatesItem.getLatitude()));

					// Unlike the title, these attributes are always written for a COORDINATES
					// item; an empty string stands for "no new position".
					rootNode.setAttribute(ATTRIBUTE_LONGITUDE,
							!item.isChanged() || isClosed ? "" : String.valueOf(coordinatesItem.getLongitude()));

					break;

				case FACT:
					if (!isClosed && item.isChanged() && !item.isChangedToEmpty()) {
						if (factsNode == null) {
							factsNode = doc.createElement(ELEMENT_FACTS);
							rootNode.appendChild(factsNode);
						}

						destination = (Element) doc.createElement(ELEMENT_FACT);
						factsNode.appendChild(destination);
						
						// Each fact records its fact type id alongside the shared
						// source/original/corrected attributes added below.
						destination.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(((FactItem) item).factType.id));
					}

					break;

				case ADDITIONAL_NOTES:
					// The note text is sent as is, with no changed or empty check.
					rootNode.setAttribute(ATTRIBUTE_COMMENT, item.getValue());

					break;

				case CLOSED_STATUS:
					// Sending the CLOSED field for all cases
					rootNode.setAttribute(ATTRIBUTE_CLOSED, item.getValue());
					
					break;
				default:
					break;
			}

			// Only TITLE and qualifying FACT items set destination, so only they carry source id,
			// original and corrected values.
			if (destination != null) {
				destination.setAttribute(ATTRIBUTE_CONTENT_SOURCE_ID, String.valueOf(item.contentSourceId));
				destination.setAttribute(ATTRIBUTE_ORIGINAL_VALUE, item.originalValue);
				destination.setAttribute(ATTRIBUTE_CORRECTED_VALUE, item.getValue());
			}
		}

		// Now generate an XML document representation of the data above
		DOMSource source = new DOMSource(doc);

		// Now, extract the plain text XML from the document
		StringWriter stringWriter = new StringWriter();
		StreamResult result = new StreamResult(stringWriter);
		// A default transformer serializes the DOM unchanged into the string writer.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;

		try {
			transformer = tf.newTransformer();
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		}

		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}

		// Now, create a StringEntity so we can send that as the body of the message
		try {
			// The body is encoded as UTF-8 to match the text/xml header set earlier.
			method.setEntity(new StringEntity(stringWriter.toString(), "UTF-8"));
		} catch (UnsupportedCharsetException e) {
			throw new RuntimeException(e);
		}

		return method;
	}

	@Override
	public ContentFeedbackResponse buildResponse(final HttpResponse httpRresponse, final Exception ex) {
		return new ContentFeedbackResponse(this, httpRresponse, ex);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_content_feedback;
	}
}
