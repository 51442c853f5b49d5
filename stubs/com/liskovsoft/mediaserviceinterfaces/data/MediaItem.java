// Stand-in for the media service interfaces library's MediaItem: only the member the app calls.
package com.liskovsoft.mediaserviceinterfaces.data;

public interface MediaItem {
    FeedbackEndpoint getFeedbackEndpoint();
}
