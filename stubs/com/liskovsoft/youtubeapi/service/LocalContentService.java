// Stand-in for the YouTube API client's content service: no network, it answers from the channels,
// videos and subscriptions put into it. What it doesn't know throws, as YouTube's error answer would.
package com.liskovsoft.youtubeapi.service;

import com.liskovsoft.mediaserviceinterfaces.ContentService;
import com.liskovsoft.mediaserviceinterfaces.data.FeedbackEndpoint;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItem;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class LocalContentService implements ContentService {
    private final Map<String, String> mAvatarUrls = new HashMap<>();     // channelId -> URL or null
    private final Map<String, String> mVideoChannels = new HashMap<>();  // videoId -> channelId or null
    private final Set<String> mSubscriptions = new LinkedHashSet<>();
    // Handed out again until the subscriptions change.
    private Map<String, String> mSubscribedAvatars;

    /** A channel that it knows; a null URL is a channel without avatar. */
    public synchronized void putChannel(String channelId, String avatarUrl) {
        mAvatarUrls.put(channelId, avatarUrl);
        if (mSubscriptions.contains(channelId)) mSubscribedAvatars = null;
    }

    /** Adds a known channel to the account's subscriptions. */
    public synchronized void subscribe(String channelId) {
        if (mSubscriptions.add(channelId)) mSubscribedAvatars = null;
    }

    /** A video that it knows (a null channelId: a video without channel), as its media item. */
    public synchronized MediaItem putVideo(String videoId, String channelId) {
        mVideoChannels.put(videoId, channelId);
        Menu menu = new Menu(videoId);
        return () -> menu;
    }

    @Override
    public synchronized Map<String, String> getSubscribedChannelAvatars() {
        if (mSubscribedAvatars == null) {
            mSubscribedAvatars = new HashMap<>();
            for (String channelId : mSubscriptions) {
                String url = mAvatarUrls.get(channelId);
                if (url != null) mSubscribedAvatars.put(channelId, url);
            }
        }
        return mSubscribedAvatars;
    }

    @Override
    public synchronized String getChannelIdFromMenu(FeedbackEndpoint menu) {
        String videoId = menu instanceof Menu ? ((Menu) menu).videoId : null;
        if (!mVideoChannels.containsKey(videoId)) throw new IllegalStateException("unknown menu");
        return mVideoChannels.get(videoId);
    }

    @Override
    public synchronized String getChannelAvatarUrl(String channelId) {
        if (!mAvatarUrls.containsKey(channelId)) throw new IllegalStateException("unknown channel " + channelId);
        return mAvatarUrls.get(channelId);
    }

    private static final class Menu implements FeedbackEndpoint {
        final String videoId;

        Menu(String videoId) {
            this.videoId = videoId;
        }
    }
}
