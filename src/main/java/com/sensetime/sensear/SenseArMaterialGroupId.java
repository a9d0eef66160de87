package com.sensetime.sensear;

/**
 * 素材分组
 */
public class SenseArMaterialGroupId {
    /**
     * 分组id
     */
    public String mId;
    /**
     * 分组名称
     */
    public String mName;
}
