package com.liskovsoft.smartyoutubetv2.common.app.models.data;

import com.liskovsoft.mediaserviceinterfaces.data.MediaItem;

/** A video card's data: its id, its channel when known, and the item it came from. */
public final class Video {
    public String videoId;
    public String channelId;
    public MediaItem mediaItem;
}
