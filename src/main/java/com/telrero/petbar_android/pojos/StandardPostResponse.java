package com.telrero.petbar_android.pojos;

/**
 * The reply of the JSON post endpoints, e.g. {"info":"success"}. Keys other than info are ignored.
 */
public class StandardPostResponse {
    private String info;

    public boolean wasSuccessful() {
        return "success".equals(info);
    }
}
