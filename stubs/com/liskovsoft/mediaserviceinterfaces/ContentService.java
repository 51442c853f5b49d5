// Stand-in for the media service interfaces library's ContentService: only the members the app calls.
package com.liskovsoft.mediaserviceinterfaces;

import com.liskovsoft.mediaserviceinterfaces.data.FeedbackEndpoint;

import java.util.Map;

public interface ContentService {
    /** channelId -> avatar URL of the account's subscriptions. */
    Map<String, String> getSubscribedChannelAvatars();

    /** The channel of the video whose menu this is; null when it has none. */
    String getChannelIdFromMenu(FeedbackEndpoint menu);

    /** The channel's avatar URL; null when it has none. */
    String getChannelAvatarUrl(String channelId);
}
