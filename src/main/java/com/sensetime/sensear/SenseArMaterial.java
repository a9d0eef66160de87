/*
 * Serializable material record: the audience client sets id and the download link in materials,
 * then hands it to MaterialCache and to material listeners.
 */
package com.sensetime.sensear;

import java.io.Serializable;

/**
 * 素材对象
 */
@SuppressWarnings("SpellCheckingInspection")
public class SenseArMaterial implements Serializable {
    public String id;
    public int type;
    public String groupId;
    public String name;
    public String thumbnail;
    public String materials;
    public String extend_info;
    public String price;
    public int pricingType;
    public int audienceCount;
    public String materialInstructions;
    public int triggerActionId;
    public String triggerActionTip;
    public int usingTime;
    public int intervalTime;
    public float score;
}
