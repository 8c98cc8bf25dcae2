package com.garsavex.services.download;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

/***
 * preloads the gallery images of a guide through the PhotoManager
 *
 */
public class GalleryImagePrefetcher {
	
	private final Context mContext;
	
	public GalleryImagePrefetcher( Context context ) {
		 mContext = context;
	}
	
	/**
	 * Returns once the fetches are queued. The images load asynchronously.
	 */
	public void fetch(Guide toPrefetch) {
		prefetchGalleryImages(toPrefetch);
	}
	
	
	/**
	 * pull all gallery medias of the guide asynchronously into the photo cache
	 */
	protected void prefetchGalleryImages(Guide guide) {
		// An exception from the lookup or from any fetch call skips the remaining items. Fetches
		// already queued are not undone.
		try {
			List<ServerSideChapter> galleryItems = DBHelperFactory
					.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao()
					.getChaptersByItemType(guide, ListItemType.GalleryItem);

			
			int mediaId ;
			PhotoManagerInterface pMgr = PhotoManager.getInstance();
			// An empty chapter list queues nothing.
			for ( ServerSideChapter chapter : galleryItems ) {
				// the media id is the gallery chapter's location id minus the gallery id offset
				mediaId = chapter.getLocationId() - ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN;
				// No callback is passed, so the results of individual fetches are not observed
				// here.
				pMgr.fetchMediaAsync(mContext, mediaId, null);
			}
		} catch (Exception ex) {
			// failures are only logged
			TwLog.e(getClass(), "Image prefetch failed", ex);
		}
		
	}
	

}
