// Stand-in for the YouTube API client's service manager, which needs YouTube's servers: its content
// service is a LocalContentService that answers from what was put into it.
package com.liskovsoft.youtubeapi.service;

import com.liskovsoft.mediaserviceinterfaces.ContentService;

public final class YouTubeServiceManager {
    private static final YouTubeServiceManager sInstance = new YouTubeServiceManager();
    private final ContentService mContentService = new LocalContentService();

    private YouTubeServiceManager() {}

    public static YouTubeServiceManager instance() {
        return sInstance;
    }

    public ContentService getContentService() {
        return mContentService;
    }
}
