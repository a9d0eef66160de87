package com.sensetime.sensear;

/**
 * 公开类：短视频客户端
 */
public class SenseArShortVideoClient extends SenseArClient {

    public SenseArShortVideoClient() {
    }

    /**
     * A short video has no broadcast or watch session, so rendering always runs for it.
     */
    @Override
    boolean isActive() {
        return true;
    }
}
