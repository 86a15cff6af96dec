/*
 * Holder of the raw-string callback: onLoad gets the body, onError the status.
 */
package ru.sytario.common.data;

public class ResponseObject {

    public interface LoaderAll {
        void onLoad(String response);

        void onError(int code);
    }
}
