package com.obmenia.sdk.model;

/**
 * The pay server's answer to op=Payquery.
 */
public class WebPayPayquery {
    private Info info;

    public Info getInfo() {
        return info;
    }

    public static class Info {
        /**
         * "1" when the order is paid.
         */
        private String success;

        public String getSuccess() {
            return success;
        }
    }
}
