/*
 * Base for the client kinds: a subclass sets role, which isActive() consults, and the Type enum
 * maps a type name such as "live" to the client classes it covers.
 */
package com.sensetime.sensear;

import java.util.ArrayList;

/**
 * 公开类：客户端
 */
public class SenseArClient {
    /**
     * Null until a subclass sets it, and isActive() is false while it is null.
     */
    protected ClientRole role = null;

    boolean reportEnabled = false;


    protected SenseArClient() {
    }

    boolean matchesType(Type targetType) {
        return targetType.matchesClient(this);
    }

    boolean isActive() {
        return role == null ? false : role.isActive();
    }

    /**
     * 枚举：客户端类型
     */
    public enum Type {
        /**
         * 主播
         */
        Broadcaster(0, "live", SenseArBroadcasterClient.class),
        /**
         * 观众
         */
        Audience(1, "live", SenseArAudienceClient.class),
        /**
         * 短视频
         */
        ShortVideo(2, "smallvideo", SenseArShortVideoClient.class),
        Others(3, "others", SenseArClient.class),;


        private boolean isReport;
        private String typeName;
        private Class clientClass;

        Type(int value, String typeName, Class<?> clientClass) {
            this.typeName = typeName;
            this.clientClass = clientClass;
        }

        boolean matchesName(String targetName) {
            return (typeName.equals(targetName));
        }

        boolean matchesClient(SenseArClient client) {
            if (clientClass != null) {
                // Exact class match, so a subclass of a listed client matches no type, and Others
                // matches only a plain SenseArClient.
                return (client.getClass().equals(clientClass));
            }
            return false;
        }

        /**
         * "live" yields Broadcaster and Audience, while no match yields null rather than an empty
         * list. The report flag is stored on the shared enum constants, so it holds for every
         * later caller.
         */
        public static ArrayList<Type> getClientType(String name, boolean isReport) {
            Type[] types = values();
            ArrayList<Type> arrays = new ArrayList<>();
            for (Type type : types) {
                if (type.matchesName(name)) {
                    type.setIsReport(isReport);
                    arrays.add(type);
                }
            }
            return arrays.size() > 0 ? arrays : null;
        }

        public void setIsReport(boolean isReport) {
            this.isReport = isReport;
        }

        public boolean getIsReport() {
            return isReport;
        }
    }
}
