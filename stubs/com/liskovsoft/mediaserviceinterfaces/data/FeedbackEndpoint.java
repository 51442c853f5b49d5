// Stand-in for the media service interfaces library's FeedbackEndpoint: a video's menu endpoint.
package com.liskovsoft.mediaserviceinterfaces.data;

public interface FeedbackEndpoint {
}
