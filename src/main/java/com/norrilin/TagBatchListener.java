/*
 * Receives a batch of tag reads as one TagReadRecord array per call.
 */
package com.norrilin;

public interface TagBatchListener {

    // tagDatas 标签数据
    void onTags(TagReadRecord[] tagDatas);
}
