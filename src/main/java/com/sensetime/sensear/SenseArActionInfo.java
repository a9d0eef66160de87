/*
 * Holds action results and is passed in an array to SenseArJni.getActionInfo; it has ten face
 * action and id slots and one hand action slot.
 */
package com.sensetime.sensear;

public class SenseArActionInfo {
    public int[] faceAction = new int[10];// 人脸动作
    public int faceCount;
    public int handCount;
    public int[] faceIds = new int[10];
    public int[] handAction = new int[1];// 手势
}
