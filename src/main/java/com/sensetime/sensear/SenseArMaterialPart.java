package com.sensetime.sensear;

/**
 * 素材部件类
 */
public class SenseArMaterialPart {
    /**
     * 部件id
     */
    public int partId;
    /**
     * 部件名称
     */
    public String partName;
    /**
     * 部件是否启用
     */
    public boolean partEnable;
    /**
     * 触发动作类型
     */
    public int triggerType;
}
