/*
 * Gson fills this from the /gift/list reply; gifts stays null if the field is absent, and each
 * entry pairs a gift id with the code the user holds, or null.
 */
package com.pelrovio.mobile.dyh5sdk.sdk.net.model;

import java.util.List;

// 礼包列表的返回
public class GiftFragmentJBean {

    private List<GiftDatas> gifts;

    public List<GiftDatas> getGifts() {
        return gifts;
    }

    public static class GiftDatas {
        // 礼包id
        private String hd;
        // 用户已领取的礼包码，未领取时为 null
        private String code;

        public GiftDatas(String hd, String code) {
            this.hd = hd;
            this.code = code;
        }

        public String getHd() {
            return hd;
        }

        public String getCode() {
            return code;
        }
    }
}
