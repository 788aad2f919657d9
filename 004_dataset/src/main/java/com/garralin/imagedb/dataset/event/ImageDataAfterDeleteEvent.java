/*
 * Spring application event published after image data is permanently removed. It carries the
 * removed dataIds, the datasetId when a whole dataset's data went, and the unpacked snapshot
 * paths, so listeners can clean up their own copies. All three are final and only set once, in the
 * constructor.
 */
package com.garralin.imagedb.dataset.event;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * @ClassName ImageDataAfterDeleteEvent  影像数据彻底删除后事件
 **/
public class ImageDataAfterDeleteEvent extends ApplicationEvent {
    /**影像数据标识集合*/
    private final List<String> dataIdList;
    /**影像数据集标识（删除整个数据集的数据时）*/
    private final String datasetId;
    /**解压后的快视图路径集合*/
    private final List<String> snapshotUrlList;

    /**
     * The two lists are stored as given, not copied, so later changes to them by the publisher are
     * seen by listeners.
     */
    public ImageDataAfterDeleteEvent(Object source, List<String> dataIdList, String datasetId, List<String> snapshotUrlList) {
        super(source);
        this.dataIdList = dataIdList;
        this.datasetId = datasetId;
        this.snapshotUrlList = snapshotUrlList;
    }

    public List<String> getDataIdList() {
        return dataIdList;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public List<String> getSnapshotUrlList() {
        return snapshotUrlList;
    }
}
