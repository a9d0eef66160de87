/*
 * Holds the ad server's base address and the string names that request forms and JSON replies use,
 * one Java constant per wire name. Callers pass these strings to form and JSON builders, so the
 * string value is what the server sees; several Java names differ from their wire names, so search
 * by the string value when tracing a field. Only baseUrl is mutable, and the tests point it at
 * another server or path while they run and restore it afterwards.
 */
package com.sensetime.sensear.constant;

/**
 * Wire names of the ad server's protocol, one name per concept, and the server's address.
 */
public class ApiKeys {
    /**
     * Address of the ad server; ApiClient appends its paths to it.
     */
    public static String baseUrl = "https://ar-ad.example";

    // request form fields
    public static final String appKeyKey = "appKey";
    /**
     * These request form fields are sent beside appKey; renaming a value changes what the server
     * receives.
     */
    public static final String userTokenKey = "userToken";
    public static final String versionKey = "version";
    public static final String timestampKey = "timestamp";
    public static final String dataKey = "data";

    // reply fields
    public static final String STATUS = "status";
    /**
     * These names are read from server replies; result_code and status_info are separate keys from
     * status.
     */
    public static final String RESULT_CODE = "result_code";
    public static final String SIGN_KEY = "sign_key";
    public static final String STATUS_INFO = "status_info";
    public static final String CLIENT_TYPES = "client_types";
    public static final String REPORT = "report";
    public static final String NAME = "name";

    // groups and materials
    public static final String GROUP_ID = "group_id";
    /**
     * Group and material keys; a group's materials arrive under MATERIALS, and each entry uses the
     * keys below.
     */
    public static final String MATERIAL_ID = "material_id";
    public static final String MATERIAL_NAME = "material_name";
    public static final String MATERIAL_INSTRUCTIONS = "material_instructions";
    public static final String THUMBNAIL = "thumbnail";
    public static final String MATERIALS = "materials";
    public static final String TYPE = "type";
    public static final String PRICING_TYPE = "pricing_type";
    public static final String PRICE = "price";
    public static final String USING_INFO = "using_info";
    public static final String USING_TIME = "using_time";
    public static final String AUDIENCE_COUNT = "audience_count";
    public static final String INTERVAL_TIME = "interval_time";
    public static final String TRIGGER_ACTION = "trigger_action";
    /**
     * The wire names are action_id and action_tip, not trigger_action_id, even though the Java
     * names carry the TRIGGER_ACTION prefix.
     */
    public static final String TRIGGER_ACTION_ID = "action_id";
    public static final String TRIGGER_ACTION_TIP = "action_tip";
    public static final String EXTEND_INFO = "extend_info";
    public static final String MD5 = "md5";
    public static final String EFFECT_TIME = "effect_time";

    // hot links
    public static final String HOTLINK_DATA = "hotlink_data";
    /**
     * In the frame info the render test builds, hotlink_data maps a region key to an object whose
     * link_points is a list of [x, y] pairs and whose link_type holds the link a click returns.
     */
    public static final String LINK_POINTS = "link_points";
    public static final String LINK_TYPE = "link_type";

    // broadcaster and audience profiles
    public static final String userIdKey = "user_id";
    /**
     * In the requests the session tests check, user_id carries the broadcaster's id, including in
     * the audience's fans/quit call.
     */
    public static final String BROADCASTER_ID = "broadcaster_id";
    public static final String BROADCASTER_NAME = "broadcaster_name";
    /**
     * The audience id goes on the wire as fan_id, and its name as fan_name.
     */
    public static final String AUDIENCE_ID = "fan_id";
    public static final String AUDIENCE_NAME = "fan_name";
    public static final String BIRTHDAY = "birthday";
    public static final String GENDER = "gender";
    public static final String AREA = "area";
    public static final String FOLLOW_COUNT = "follow_count";
    public static final String FANS_COUNT = "fans_count";
    public static final String DEVICE_ID = "device_id";
    public static final String SUPPORT_TYPE = "support_type";
    public static final String OS_NAME = "os_name";
    public static final String NETWORK_TYPE = "network_type";
    public static final String TELEPHONE = "telephone";
    public static final String EMAIL = "email";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String POSTCODE = "postcode";

    // ad reports
    public static final String adIdKey = "ad_id";
    /**
     * In the broadcaster ad reports the tests check, action_type is 1 when a material is shown and
     * 2 when it ends, and position is sent as an "x,y" string such as "40.0,130.0".
     */
    public static final String actionTypeKey = "action_type";
    public static final String durationKey = "duration";
    public static final String screenSizeKey = "screen_size";
    public static final String frameSizeKey = "frame_size";
    public static final String positionKey = "position";
    public static final String offsetKey = "offset";
    public static final String faceIndexKey = "face_index";
}
